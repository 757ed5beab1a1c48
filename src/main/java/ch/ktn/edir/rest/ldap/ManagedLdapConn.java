/*
 * Holds one LDAP connection with its config, user and optional paging cookie, plus the last-use
 * time and idle timeout in milliseconds that CleanupTask checks.
 */
package ch.ktn.edir.rest.ldap;

import java.util.Date;
import java.util.UUID;

import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * Wrapper for an ldap-connection (LdapNetworkConnection)
 * 
 *
 */
public class ManagedLdapConn {

	LdapNetworkConnection oConnection;
	String sConfig;
	String sUser;
	String sCookie;
	
	long lUsedTime = new Date().getTime();
	long lTimeout = 60000;
	/**
	 * Read and written only through the synchronized methods below, whose monitor LdapManager also
	 * locks when it claims a connection.
	 */
	boolean bInUse = false;
	String sConnId = UUID.randomUUID().toString(); 
	static final boolean bDebug = false;
	
	public synchronized boolean isInUse() {
		return this.bInUse;
	}
	
	public synchronized void setUnused() {
		this.bInUse =  false;
	}
	
	public synchronized void setInUse() {
		this.bInUse = true;
	}
	
	public LdapNetworkConnection getConnection() {
		return this.oConnection;
	}
	
	public void setCookie(String sCookie) {
		this.sCookie = sCookie;
	}

}
