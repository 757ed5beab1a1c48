package ch.ktn.edir.rest;

import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.restlet.security.SecretVerifier;

/**
 * Does the actual verification
 *
 */
public class MyVerifier extends SecretVerifier {

        // Verbindungsobjekt
        private AppBundle _ab;

        
        /**
         * Constructor
         * 
         * @param ab  Connectionobject
         */
        public MyVerifier(AppBundle ab){
                _ab = ab;
        }
        

        /**
         * Prueft, ob der Benutzer auf den Server darf
         * 
         * @return RESULT_VALID wenn der Benutzer auf den Server darf, sonst RESULT_INVALID
         */
        @Override
        public int verify(String identifier, char[] secret) {
                
                // 1. Pruefe ob er auf diesen LDAP Server mit diesem LDAP Server soll
                _ab.getLogger().addLog(Messages.getString("MyVerifier.CheckIfUserAllowedForComponent") + " " + identifier ,3 , null);

                // Wenn diese Konfiguration ueberhaupt Benutzer enthaelt
                if (_ab.getConf().getAlUsers() != null && _ab.getConf().getAlUsers().size() > 0) {
                        if (!_ab.getConf().getAlUsers().contains(identifier)){
                                _ab.getLogger().addLog(Messages.getString("MyVerifier.UserNotAllowedForService") + " "  + identifier ,1 , null);
                                return RESULT_INVALID;
                        }
                }else{
                        _ab.getLogger().addLog(Messages.getString("MyVerifier.NoUserInConfigAllAllowed") + " " + identifier, 2, null);
                }

                _ab.getLogger().addLog(Messages.getString("MyVerifier.User") + " " + identifier + " " + Messages.getString("MyVerifier.UsingToken") + " " + _ab.getConf().isbUseToken(), 3, null);
                
                if (_ab.getConf().isbUseToken()) {
                        try {
                                secret = LdapRest.getInstance().getPasswordForToken(secret).toCharArray();
                        } catch (Exception e) {
                                // Token nicht gefunden
                                _ab.getLogger().addLog(Messages.getString("MyVerifier.TokenNotFound"), 1, null);
                                return RESULT_INVALID;
                        }
                }                
                
                // Mache eine Abfrage
                ManagedLdapConn mlc = null;
                LdapConnection lc = null;

                try {
                        _ab.getLdap().addSecret(identifier, _ab.getConf().getsConfigName(), secret);
                        // Try if we can login as so with the provided user on the given servers
                        mlc = _ab.getLdap().getConnection(_ab.getConf(), identifier);
                        lc = mlc.getConnection();
                        // A pooled connection was bound before: bind again, so the given secret is checked
                        lc.bind(identifier, new String(secret));
                        if (lc.isConnected() && lc.isAuthenticated()){
                                mlc.setUnused();
                                return RESULT_VALID;
                        }
                } catch (LdapException e) {
                        _ab.getLogger().addLog("Cannot create LDAP Connection", 1, e.getMessage());
                } catch (NullPointerException e) {
                        try {
                                lc.close();
                        } catch (Exception e2){}
                        _ab.getLogger().addLog("Cannot create LDAP Connection - Null Pointer", 1, null);
                }
                
                _ab.getLogger().addLog(Messages.getString("MyVerifier.UserNotAbleToLogin") + " " + identifier ,1 , null);
                return RESULT_INVALID;
        }
}
