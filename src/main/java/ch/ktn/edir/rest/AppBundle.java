package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.AdminConfig;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.SessionToken;
import ch.ktn.edir.rest.ldap.LdapManager;
import ch.ktn.edir.rest.logging.LogManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;

import org.restlet.Application;

/**
 * Per-application state: logger, config, LDAP manager, and session tokens keyed by id.
 */
public class AppBundle {
    Application app;

    private LogManager logger;
    private Config conf;
    private LdapManager ldap;

    private Map<String, SessionToken> sessionTokens;

    /**
     * @return the logger
     */
    public LogManager getLogger() {
        return logger;
    }

    /**
     * @param logger
     *            the logger to set
     */
    public void setLogger(LogManager logger) {
        this.logger = logger;
    }

    /**
     * @return the conf
     */
    public Config getConf() {
        return conf;
    }

    /**
     * @param conf
     *            the conf to set
     */
    public void setConf(Config conf) {
        this.conf = conf;
    }

    /**
     * @return the ldap
     */
    public LdapManager getLdap() {
        return ldap;
    }

    /**
     * @param ldap
     *            the ldap to set
     */
    public void setLdap(LdapManager ldap) {
        this.ldap = ldap;
    }

    /**
     * @return the sessionTokens
     */
    public Map<String, SessionToken> getSessionTokens() {
        return sessionTokens;
    }

    /**
     * @param sessionTokens
     *            the sessionTokens to set
     */
    public void setSessionTokens(Map<String, SessionToken> sessionTokens) {
        this.sessionTokens = sessionTokens;
    }

    /**
     * sessionTokens stays null until setSessionTokens is called, so these three calls throw
     * NullPointerException before that.
     */
    public SessionToken getSessionTokenById(String id) {
        return sessionTokens.get(id);
    }

    public void putSessionToken(String id, SessionToken session) {
        sessionTokens.put(id, session);
    }

    public void removeSessionTokenById(String id) {
        sessionTokens.remove(id);
    }
    
    /**
     * Returns true only when a server ID already exists and the stored license passes checkLicense
     * with the true flag. On the first run it creates and saves a server ID, and an evaluation
     * license if none is stored, yet still returns false.
     */
    public boolean checkAndCreateLicense() {
        AdminConfig oaci = new AdminConfig();
        oaci.loadFromDB();
        
        LicenseManager lm = new LicenseManager();

        // If there is no serverID create one and return false
        if ((oaci.getServerID() == null) || (oaci.getServerID() == "")) {
            String serverId = UUID.randomUUID().toString();
            System.out.println("No ServerID found. Create it: " + serverId);
            oaci.setServerID(serverId);

            // If there is no license save the 45 days license for evaluation
            if ((oaci.getLicense() == null) || (oaci.getLicense() == "") || (oaci.getLicense().length() < 10)) {
                // License for 45 days Evaluation
                Date date = new Date();
                Calendar c = new GregorianCalendar();
                // Validity is 45 calendar days from now. Both dates go to createLicense as epoch
                // milliseconds, e.g. 1700000000000 and 1703888000000.
                c.add(Calendar.DATE, 45);
                Date validityDate = c.getTime();
                String license = lm.createLicense("Customer", oaci.getServerID(), Long.toString(date.getTime()), Long.toString(validityDate.getTime()));
                oaci.setLicense(license);
                System.out.println("No License found. Create 45 days license: " + license);
            }
            
            // Saved even when a license already existed, so the new server ID persists.
            oaci.saveToDB();
            return false;
        }
        
        if ((oaci.getLicense() == null) || (oaci.getLicense() == "") || (oaci.getLicense().length() <= 10)) {
            System.out.println("License NOT Valid");
            return false;
        }
        
        // Validate the license with the serverid
        if (lm.checkLicense(oaci.getServerID(), oaci.getLicense(), true)){
            System.out.println("License is Valid");
            return true;
        }
        
        System.out.println("License NOT Valid");
        return false;
    }

    /**
     * Read-only check: it never creates or saves anything and passes false as the third argument.
     * A missing server ID, or a license of 10 characters or fewer, returns false without calling
     * checkLicense.
     */
    public boolean checkLicense() {
        AdminConfig oaci = new AdminConfig();
        oaci.loadFromDB();
        
        LicenseManager lm = new LicenseManager();

        // Without serverID or license there is nothing to validate
        if ((oaci.getServerID() == null) || (oaci.getServerID() == "") || oaci.getLicense() == null || oaci.getLicense() == "" || oaci.getLicense().length() <= 10) {
            return false;
        }
        
        
        // Validate the license with the serverid
        if (lm.checkLicense(oaci.getServerID(), oaci.getLicense(),false)){
            return true;
        }
        
        System.out.println("License NOT Valid or Expired");
        return false;
    }
}
