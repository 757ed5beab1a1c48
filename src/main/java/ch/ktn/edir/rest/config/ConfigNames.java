/*
 * Wraps a list of configuration names, written by XStream as repeated ConfigName elements under
 * ConfigNames.
 */
package ch.ktn.edir.rest.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("ConfigNames")
public class ConfigNames
{
	@XStreamImplicit(itemFieldName="ConfigName")
	public ArrayList<String> alConfigName;
}
