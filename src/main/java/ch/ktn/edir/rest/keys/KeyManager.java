package ch.ktn.edir.rest.keys;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Keeps the server's key and certificate chain: writes the keystore the HTTPS servers use and
 * makes certificate signing requests for the stored key
 */
public class KeyManager {

	private static final String ALIAS = "ldaprest"; //$NON-NLS-1$
	private static final String SIGNATURE = "SHA256withRSA"; //$NON-NLS-1$

	private DaoInterface _dao;

	public KeyManager(DaoInterface dao) {
		_dao = dao;
	}

	/**
	 * Writes a keystore with the stored key and chain. When either is missing, a key pair and a
	 * self-signed certificate are made and stored first.
	 * 
	 * @param sPath path of the keystore file
	 * @param sPassword password of the keystore and of the key
	 */
	public void createKeystore(String sPath, String sPassword) {
		try {
			String sKey = _dao.loadPrivateKey();
			String sCerts = _dao.loadCerts();
			if (sKey == null || sKey.trim().length() == 0 || sCerts == null || sCerts.trim().length() == 0) {
				System.out.println("No key or certificate stored. Create a self-signed pair"); //$NON-NLS-1$
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
				kpg.initialize(2048);
				KeyPair kp = kpg.generateKeyPair();
				X500Name oName = new X500Name("CN=localhost"); //$NON-NLS-1$
				Date dNow = new Date();
				Date dUntil = new Date(dNow.getTime() + 10L * 365 * 24 * 60 * 60 * 1000);
				ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE).build(kp.getPrivate());
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(oName,
						BigInteger.valueOf(dNow.getTime()), dNow, dUntil, oName, kp.getPublic()).build(signer));
				sKey = toPem(kp.getPrivate());
				sCerts = toPem(cert);
				_dao.savePrivateKey(sKey);
				_dao.saveCerts(sCerts);
			}

			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setKeyEntry(ALIAS, readPrivateKey(sKey), sPassword.toCharArray(), createKeyChain(sCerts));
			try (FileOutputStream fos = new FileOutputStream(sPath)) {
				ks.store(fos, sPassword.toCharArray());
			}
		} catch (Exception e) {
			System.out.println("Unable to create the keystore " + sPath + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}
	}

	/**
	 * Makes a PKCS#10 request for the stored key
	 * 
	 * @param oCSR the subject of the request
	 * @return the request as PEM text
	 */
	public String generateCSR(AdminCSR oCSR) throws Exception {
		X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
		addRdn(nb, BCStyle.C, oCSR.Country);
		addRdn(nb, BCStyle.ST, oCSR.State);
		addRdn(nb, BCStyle.L, oCSR.Locality);
		addRdn(nb, BCStyle.O, oCSR.Organization);
		addRdn(nb, BCStyle.OU, oCSR.OrganizationalUnit);
		addRdn(nb, BCStyle.CN, oCSR.CommonName);
		X509Certificate cert = createKeyChain(_dao.loadCerts())[0];
		ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE).build(readPrivateKey(_dao.loadPrivateKey()));
		return toPem(new JcaPKCS10CertificationRequestBuilder(nb.build(), cert.getPublicKey()).build(signer));
	}

	/**
	 * Reads every PEM certificate of a text
	 * 
	 * @param sCerts PEM certificates
	 * @return the certificates in their order, none for an empty text
	 */
	public static X509Certificate[] createKeyChain(String sCerts) throws Exception {
		if (sCerts == null || sCerts.trim().length() == 0) {
			return new X509Certificate[0];
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		return cf.generateCertificates(new ByteArrayInputStream(sCerts.getBytes("US-ASCII"))).toArray(new X509Certificate[0]); //$NON-NLS-1$
	}

	private static void addRdn(X500NameBuilder nb, ASN1ObjectIdentifier oid, String sValue) {
		if (sValue != null && sValue.length() > 0) {
			nb.addRDN(oid, sValue);
		}
	}

	private static PrivateKey readPrivateKey(String sKey) throws Exception {
		try (PEMParser parser = new PEMParser(new StringReader(sKey))) {
			Object o = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			if (o instanceof PEMKeyPair) {
				return converter.getKeyPair((PEMKeyPair) o).getPrivate();
			}
			return converter.getPrivateKey((PrivateKeyInfo) o);
		}
	}

	private static String toPem(Object o) throws Exception {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
			writer.writeObject(o);
		}
		return sw.toString();
	}
}
