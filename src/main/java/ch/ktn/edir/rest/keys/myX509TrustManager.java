/*
 * Checks certificate chains first with the trust manager built from a given KeyStore, or from the
 * JVM's default CA list when that store is null, and only when it rejects a chain tries a second
 * trust manager built from the given CA certificates. Without extra CA certificates the default
 * result stands alone, and the accepted issuers are the default ones followed by the CA ones.
 */
package ch.ktn.edir.rest.keys;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the default trust managers of a KeyStore trust (null: the JVM's CA list), and
 * chains that lead to one of the given CA certificates
 */
public class myX509TrustManager implements X509TrustManager {

	private X509TrustManager _defaultTm;
	private X509TrustManager _caTm = null;

	public myX509TrustManager(KeyStore oKeyStore, X509Certificate[] aCaCerts) throws Exception {
		_defaultTm = createTrustManager(oKeyStore);
		// Each CA certificate goes under its own alias ca0, ca1 and so on in an in-memory store; a
		// null or empty array leaves _caTm null.
		if (aCaCerts != null && aCaCerts.length > 0) {
			KeyStore oCaStore = KeyStore.getInstance(KeyStore.getDefaultType());
			oCaStore.load(null, null);
			for (int i = 0; i < aCaCerts.length; i++) {
				oCaStore.setCertificateEntry("ca" + i, aCaCerts[i]); //$NON-NLS-1$
			}
			_caTm = createTrustManager(oCaStore);
		}
	}

	private static X509TrustManager createTrustManager(KeyStore oKeyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(oKeyStore);
		// The first X509TrustManager the factory returns is used; a factory without one makes the
		// constructor fail.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new Exception("No X509TrustManager found"); //$NON-NLS-1$
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			_defaultTm.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// Without CA trust manager the default rejection is rethrown; otherwise the CA
			// manager's own exception, if it rejects too, is what the caller sees.
			if (_caTm == null) {
				throw e;
			}
			_caTm.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			_defaultTm.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (_caTm == null) {
				throw e;
			}
			_caTm.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] aDefault = _defaultTm.getAcceptedIssuers();
		if (_caTm == null) {
			return aDefault;
		}
		X509Certificate[] aCa = _caTm.getAcceptedIssuers();
		// Default issuers come first, then the CA ones: 3 default and 2 CA issuers give an array
		// of 5.
		X509Certificate[] aAll = Arrays.copyOf(aDefault, aDefault.length + aCa.length);
		System.arraycopy(aCa, 0, aAll, aDefault.length, aCa.length);
		return aAll;
	}
}
