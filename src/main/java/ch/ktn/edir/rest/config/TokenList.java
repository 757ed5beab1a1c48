/*
 * Wraps a list of token strings that XStream writes as repeated Tokens elements under TokenList;
 * the list is null until assigned.
 */
package ch.ktn.edir.rest.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("TokenList")
public class TokenList
{
	@XStreamImplicit(itemFieldName="Tokens")
	public ArrayList<String> alTokens;
}
