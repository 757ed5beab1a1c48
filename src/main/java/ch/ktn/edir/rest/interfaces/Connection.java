/*
 * Serializable host and port pair for one server endpoint, written to XML as a Connection element.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("Connection")
public class Connection implements Serializable {

	private static final long serialVersionUID = 1L;
	@XStreamAlias("Host")
	public String Host;
	@XStreamAlias("Port")
	public Integer Port;
}
