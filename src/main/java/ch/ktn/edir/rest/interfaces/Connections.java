/*
 * Named group of Connection endpoints under connectionName, with the hosts in list order.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;

@XStreamAlias("Connections")
public class Connections implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String connectionName;
	public ArrayList<Connection> alHosts;

}
