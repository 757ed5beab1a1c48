/*
 * Runs as a background loop that wakes every ten seconds and, holding the lock on the shared
 * connection list, closes and removes each connection whose last use plus its timeout lies in the
 * past; an interrupt ends the loop.
 */
package ch.ktn.edir.rest.ldap;

import ch.ktn.edir.rest.LdapRest;
import ch.ktn.edir.rest.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Taskhandler for closing unused ldap-connections 
 * 
 *
 */
public class CleanupTask implements Runnable {

	private ArrayList<ManagedLdapConn> _alLdapConns;
	
	public CleanupTask(ArrayList<ManagedLdapConn> alLdapConns){
		this._alLdapConns = alLdapConns;
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				return;
			}
			
			synchronized (_alLdapConns) {
				//Remove all unused connections from arraylist
				Iterator<ManagedLdapConn> it = _alLdapConns.iterator();
				while(it.hasNext()) {
					ManagedLdapConn mlc= it.next();
					// Example: last used at 1000 ms with the default 60000 ms timeout, the
					// connection expires once the clock passes 61000.
					if(mlc.lUsedTime + mlc.lTimeout < new Date().getTime()){
						mlc.setInUse();
						
						LdapRest.getInstance().getLogger().addLog(Messages.getString("Cleanup.CloseConnection") + " " + mlc.sConfig + " " + Messages.getString("Cleanup.ForUser") + " " + mlc.sUser, 3, null); //$NON-NLS-1$
						try {
							mlc.oConnection.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						it.remove();
					}
					
				}
					
			}
			
			
			
		}
	}

}
