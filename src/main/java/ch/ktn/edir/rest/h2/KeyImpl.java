/*
 * Stores and loads a private key and certificates as the privkey and certs rows of the H2 Settings
 * table, through the shared H2Dao.
 */
package ch.ktn.edir.rest.h2;

import ch.ktn.edir.rest.keys.DaoInterface;

public class KeyImpl implements DaoInterface {

    /**
     * Fetched once at class initialisation; if getInstance returned null then, every method here
     * throws NullPointerException.
     */
    private static H2Dao oInstance = H2Dao.getInstance();

    @Override
    public String loadPrivateKey() {
        return oInstance.getSetting("privkey");
    }

    @Override
    public String loadCerts() {
        return oInstance.getSetting("certs");
    }

    @Override
    public void savePrivateKey(String sKey) {
        oInstance.setSetting("privkey", sKey);
    }

    @Override
    public void saveCerts(String sCerts) {
        oInstance.setSetting("certs", sCerts);
    }

}
