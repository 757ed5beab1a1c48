/*
 * Keeps a shared pool of authenticated LDAP connections, split into a normal list and a paged
 * list, each swept by its own CleanupTask thread that getInstance starts and destroy interrupts.
 * Passwords are stored first with addSecret, then getConnection or getPagedConnection hand out a
 * free pooled connection for the same config and user, or open and bind a new one host by host.
 * The lists and user data are guarded by locking on the list objects, the same lock CleanupTask
 * takes.
 */
package ch.ktn.edir.rest.ldap;

import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.Connection;
import ch.ktn.edir.rest.keys.KeyManager;
import ch.ktn.edir.rest.keys.myX509TrustManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public class LdapManager {
	private static LdapManager oInstance = null;
	private ArrayList<ManagedLdapConn> alLdapConns = new ArrayList<ManagedLdapConn>();
	private ArrayList<ManagedLdapConn> alPagedLdapConns = new ArrayList<ManagedLdapConn>();
	private ArrayList<UserData> alUserData = new ArrayList<UserData>();
	private Thread _ctNormal;
	private Thread _ctPaged;
	
	protected LdapManager() {
		//keep protected
	}
	
	/**
	 * Replaces any entry for the same config and user, compared without case, so a second call for
	 * a pair overwrites its password instead of adding a duplicate; the given array itself is
	 * stored.
	 */
	public void addSecret(String sUsername, String sConfigname, char[] caSecret) {
		synchronized (alUserData) {
			UserData oUserData = new UserData();
			oUserData.sConfigname = sConfigname;
			oUserData.sUsername = sUsername;
			oUserData.caPassword = caSecret;
			
			for(UserData ud : alUserData) {
				if(ud.sConfigname.equalsIgnoreCase(sConfigname) && ud.sUsername.equalsIgnoreCase(sUsername)) {
					alUserData.remove(ud);
					// Leaving the loop right after the removal keeps the for-each from stepping on
					// over the list it just changed, which would throw
					// ConcurrentModificationException.
					break;
				}
			}
			
			alUserData.add(oUserData);
		}
		
	}
	
	/**
	 * After this call the next getInstance builds a fresh manager with empty lists and two new
	 * cleanup threads.
	 */
	public static synchronized void destroy() {
		if(oInstance != null) {
			// The cleanup threads end with the manager
			oInstance._ctNormal.interrupt();
			oInstance._ctPaged.interrupt();
		}
		oInstance = null;
	}
	
	/**
	 * Returns the shared instance and starts the cleanup threads on first use
	 * 
	 * @return Static Instance of <code>LdapManager</code>
	 */
	public static synchronized LdapManager getInstance() {
		if(oInstance == null) {
			oInstance = new LdapManager();
			oInstance._ctNormal =new Thread(new CleanupTask(oInstance.alLdapConns));
			oInstance._ctNormal.start();
			oInstance._ctPaged =new Thread(new CleanupTask(oInstance.alPagedLdapConns));
			oInstance._ctPaged.start();
		}
		return oInstance;
	}
	
	/**
	 * Matches the cookie without case and skips entries that have none; a match gets its use time
	 * refreshed so the sweep keeps it, but its in-use flag is left as it is, and no match gives
	 * null.
	 */
	public ManagedLdapConn getPagedConnection(String sCookie) {
		synchronized (alPagedLdapConns) {
			for(ManagedLdapConn mlc : alPagedLdapConns) {
				if(mlc.sCookie != null && mlc.sCookie.length() > 0) {
					if(mlc.sCookie.equalsIgnoreCase(sCookie)) {
						mlc.lUsedTime = new Date().getTime();
						return mlc;
					}
				}
			}
		}
		return null;
		
	}
	
	public ManagedLdapConn getPagedConnection(Config oConfig, String sUsername) throws LdapException {
		// For each host in configured order the pool is searched first, and a new connection is
		// opened only when no free pooled one exists; an empty host list returns null at once.
		for (Connection oHost : oConfig.getalLdapServers().alHosts) {
			synchronized (alPagedLdapConns) {
				for(ManagedLdapConn mlc : alPagedLdapConns) {
					if(mlc.sConfig.equalsIgnoreCase(oConfig.getsConfigName())
					  && mlc.sUser.equalsIgnoreCase(sUsername)) {
						synchronized (mlc) {
							// A busy connection is skipped and the search goes on; checking and
							// claiming under the connection's own lock makes the two steps one.
							if(mlc.isInUse()) continue;
							mlc.lUsedTime = new Date().getTime();
							mlc.setInUse();
						}
						return mlc;
					}
				}
			}
			//No connection for this configs
			//Create new connection
			ManagedLdapConn newmlc = new ManagedLdapConn();
			
			//Create Config for Connection
			LdapConnectionConfig lcc = new LdapConnectionConfig();
			lcc.setLdapHost(oHost.Host);
			lcc.setLdapPort(oHost.Port);
			//SSl/TLS support
			if(oConfig.isbLdapSSL()) {
				lcc.setUseSsl(true);
				lcc.setSslProtocol("TLSv1.2");
			}
			if(oConfig.isbLdapTLS()) {
				lcc.setUseTls(true);
			}
			
			
			if(oConfig.isbLdapSSL() || oConfig.isbLdapTLS()) {
				//Read CA-Certificates
				try {
					String sCaCerts = oConfig.getsLdapCacerts();
					lcc.setTrustManagers(new myX509TrustManager(null, KeyManager.createKeyChain(sCaCerts)));
				} catch (Exception e) {
					throw new LdapException(e.getMessage(), e);
				}
			}
			newmlc.oConnection = new LdapNetworkConnection(lcc);
			newmlc.oConnection.setTimeOut(0); //No Timeout
			newmlc.sConfig = oConfig.getsConfigName();
			newmlc.sUser = sUsername;
			char[] caPassword = new char[0];
			
			synchronized (alUserData) {
				for(UserData ud : alUserData) {
					if(ud.sConfigname.equalsIgnoreCase(newmlc.sConfig)
				       && ud.sUsername.equalsIgnoreCase(newmlc.sUser)){
						caPassword = ud.caPassword;
						break;
					}
				}
			}
		
			//On failure try the next host
			if(connect(newmlc, oHost, oConfig)) {
				// A bind that throws leaves the method with that exception after the finally block
				// closes the connection; one that returns unauthenticated is closed too and the
				// loop moves on to the next host.
				try {
					newmlc.oConnection.bind(newmlc.sUser, new String(caPassword));
				} finally {
					// Nothing else holds a connection whose bind failed
					if(!newmlc.oConnection.isAuthenticated()) close(newmlc);
				}
				// Only an authenticated connection is pooled, already marked in use for this
				// caller.
				if(newmlc.oConnection.isAuthenticated()) {
					newmlc.setInUse();
					synchronized (alPagedLdapConns) {
						alPagedLdapConns.add(newmlc);
					}
					return newmlc;
				}
			}
		}	
		return null;
	}

	/**
	 * Works like the paged variant but over the normal pool, and prints each host it binds against
	 * to standard output.
	 */
	public ManagedLdapConn getConnection(Config oConfig, String sUsername) throws LdapException {
		for (Connection oHost : oConfig.getalLdapServers().alHosts) {
			synchronized (alLdapConns) {
				for(ManagedLdapConn mlc : alLdapConns) {
					if(mlc.sConfig.equalsIgnoreCase(oConfig.getsConfigName())
					  && mlc.sUser.equalsIgnoreCase(sUsername)) {
						synchronized (mlc) {
							if(mlc.isInUse()) continue;
							mlc.lUsedTime = new Date().getTime();
							mlc.setInUse();
						}
						return mlc;
					}
				}
			}
			//No connection for this configs
			//Create new connection
			ManagedLdapConn newmlc = new ManagedLdapConn();
			
			//Create Config for Connection
			LdapConnectionConfig lcc = new LdapConnectionConfig();
			lcc.setLdapHost(oHost.Host);
			lcc.setLdapPort(oHost.Port);
			//SSl/TLS support
			if(oConfig.isbLdapSSL()) {
				lcc.setUseSsl(true);
				lcc.setSslProtocol("TLSv1.2");
			}
			if(oConfig.isbLdapTLS()) {
				lcc.setUseTls(true);
			}
			
			
			if(oConfig.isbLdapSSL() || oConfig.isbLdapTLS()) {
				//Read CA-Certificates
				try {
					String sCaCerts = oConfig.getsLdapCacerts();
					lcc.setTrustManagers(new myX509TrustManager(null, KeyManager.createKeyChain(sCaCerts)));
				} catch (Exception e) {
					throw new LdapException(e.getMessage(), e);
				}
			}
			newmlc.oConnection = new LdapNetworkConnection(lcc);
			newmlc.oConnection.setTimeOut(0); //No Timeout
			newmlc.sConfig = oConfig.getsConfigName();
			newmlc.sUser = sUsername;
			char[] caPassword = new char[0];
			
			synchronized (alUserData) {
				for(UserData ud : alUserData) {
					if(ud.sConfigname.equalsIgnoreCase(newmlc.sConfig)
				       && ud.sUsername.equalsIgnoreCase(newmlc.sUser)){
						caPassword = ud.caPassword;
						break;
					}
				}
			}
		
			//On failure try the next host
			if(connect(newmlc, oHost, oConfig)) {
				System.out.println("Try with: " + newmlc.oConnection.getConfig().getLdapHost() + ":" + newmlc.oConnection.getConfig().getLdapPort());
				try {
					newmlc.oConnection.bind(newmlc.sUser, new String(caPassword));
				} finally {
					// Nothing else holds a connection whose bind failed
					if(!newmlc.oConnection.isAuthenticated()) close(newmlc);
				}
				if(newmlc.oConnection.isAuthenticated()) {
					newmlc.setInUse();
					synchronized (alLdapConns) {
						alLdapConns.add(newmlc);
					}
					return newmlc;
				}
			}
		}	
		return null;
	}
	
	/**
	 * Closes a connection that is not pooled
	 */
	private static void close(ManagedLdapConn mlc) {
		// The IOException is printed and swallowed, so inside the bind's finally block it cannot
		// replace the bind's own exception.
		try {
			mlc.oConnection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects to one host; a host that does not answer is skipped unless it is the last one
	 */
	private boolean connect(ManagedLdapConn mlc, Connection oHost, Config oConfig) throws LdapException {
		try {
			return mlc.oConnection.connect();
		} catch (LdapException e) {
			ArrayList<Connection> alHosts = oConfig.getalLdapServers().alHosts;
			// Hosts are compared by identity with the last list entry. Example: with hosts A and
			// B, a failure on A returns false and B is tried, while a failure on B is thrown.
			if(oHost == alHosts.get(alHosts.size() - 1)) throw e;
			return false;
		}
	}
	
}
