package ch.ktn.edir.rest.keys;

/**
 * Storage of the server's private key and certificate chain, both as PEM text
 */
public interface DaoInterface {

	public String loadPrivateKey();

	public String loadCerts();

	public void savePrivateKey(String sKey);

	public void saveCerts(String sCerts);
}
