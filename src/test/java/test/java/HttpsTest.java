/*
 * Covers the gateway's TLS side with a gateway started without -i: the stored private key and
 * certificate, the keystore written from them, HTTPS on services and on the admin API, a CSR for
 * the stored key, and LDAPS trust set through CA certificates in a config. After start, the setup
 * replaces Gateway.client with a client that trusts only the certificate in the certs setting.
 * Every later call in the JVM goes through that client, and the admin test switches
 * Gateway.adminScheme for as long as the admin API runs over TLS. Services reach their new configs
 * only through Gateway.restart.
 */
package test.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static test.java.Gateway.admin;
import static test.java.Gateway.call;
import static test.java.Gateway.json;

import ch.ktn.edir.rest.LdapRest;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.keys.KeyManager;

import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keystore, HTTPS, the CSR and LDAPS, with the gateway started by LdapRest.main without -i.
 */
public class HttpsTest {

    @BeforeClass
    public static void startGateway() throws Exception {
        // The only option is the -p that start adds itself, unlike the other test classes, which
        // pass -i.
        Gateway.start();
        // From now on the client trusts exactly the stored certificate
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls sets up an empty keystore, which must be done before any entry can be
        // added.
        trust.load(null, null);
        trust.setCertificateEntry("gateway", storedCert());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so the client shows no certificate of its own and only checks
        // the server's certificate against the one trusted entry.
        ctx.init(null, tmf.getTrustManagers(), null);
        // Plain-HTTP calls made through this client are not affected by its SSL context.
        Gateway.client = HttpClient.newBuilder().sslContext(ctx).build();
    }

    static X509Certificate storedCert() throws Exception {
        // The certs setting is parsed into a chain, and its first element is taken as the
        // gateway's own certificate, the one an HTTPS listener should present.
        return KeyManager.createKeyChain(LdapRest.getInstance().getSetting("certs"))[0];
    }

    /** The certificate that an HTTPS server shows, which it takes from the keystore. */
    static X509Certificate servedCert(String sUrl) throws Exception {
        // sslSession is present only on HTTPS responses, so calling this with an http URL throws
        // NoSuchElementException.
        return (X509Certificate) call("GET", sUrl, null).sslSession().get().getPeerCertificates()[0];
    }

    @Test
    public void keystoreIsWrittenFromTheStoredKeyAndReused() throws Exception {
        // The private key is stored in the settings as PEM text.
        assertTrue(LdapRest.getInstance().getSetting("privkey").contains("PRIVATE KEY-----"));
        // No well-known password opens the keystore
        try (FileInputStream in = new FileInputStream("keystore")) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // KeyStore.load throws IOException when the password does not match, which is the
            // outcome expected for this common default.
            assertThrows(IOException.class, () -> ks.load(in, "changeme".toCharArray()));
        }
        Config c = Gateway.config("Served", "none", Gateway.freePort());
        // Leaving bDoHttpS at false, as Gateway.config sets it, would mean there is no HTTPS
        // listener to compare certificates against.
        c.setbDoHttpS(true);
        c.setiServicePortS(Gateway.freePort());
        json("PUT", admin("/config"), Gateway.toJson(c));
        String sUrl = "https://localhost:" + c.getiServicePortS() + "/served";
        X509Certificate cert = storedCert();
        // The first restart must serve the stored certificate; the second must show the same
        // certificate again, both stored and served.
        Gateway.restart(sUrl);
        assertEquals(cert, servedCert(sUrl));
        Gateway.restart(sUrl);
        assertEquals(cert, storedCert());
        assertEquals(cert, servedCert(sUrl));
    }

    @Test
    public void adminOverHttpsWithTheStoredCertificate() throws Exception {
        String sAdmin = call("GET", admin("/admin"), null).body();
        // Only EnableSSL is flipped; the restart is then awaited on the https admin URL, which the
        // swapped client already trusts.
        json("PUT", admin("/admin"), sAdmin.replace("\"EnableSSL\":false", "\"EnableSSL\":true"));
        Gateway.restart("https://localhost:" + Gateway.adminPort + "/config");
        // The scheme is switched after the restart has been awaited, because the restart request
        // itself still goes to the plain HTTP listener.
        Gateway.adminScheme = "https";
        try {
            assertEquals(200, call("GET", admin("/config"), null).statusCode());
        } finally {
            // This runs over HTTPS; the scheme goes back to http only after the restart has
            // brought the plain listener back.
            json("PUT", admin("/admin"), sAdmin);
            Gateway.restart("http://localhost:" + Gateway.adminPort + "/config");
            Gateway.adminScheme = "http";
        }
    }

    @Test
    public void servicesShareTheirPorts() throws Exception {
        // Two HTTPS-only configs on one portS
        Config c = Gateway.config("Secure", "none", Gateway.freePort());
        // With HTTP turned off, this service is reachable only on its HTTPS port.
        c.setbDoHttp(false);
        c.setbDoHttpS(true);
        c.setiServicePortS(Gateway.freePort());
        json("PUT", admin("/config"), Gateway.toJson(c));
        // The same object is stored again under a new name, so Secure2 shares Secure's HTTPS port.
        c.setsConfigName("Secure2");
        json("PUT", admin("/config"), Gateway.toJson(c));
        String sUrl = "https://localhost:" + c.getiServicePortS() + "/secure";
        // Two configs on one HTTP port, each with a portS of its own
        Config b = Gateway.config("Both", "none", Gateway.freePort());
        b.setbDoHttpS(true);
        b.setiServicePortS(Gateway.freePort());
        json("PUT", admin("/config"), Gateway.toJson(b));
        // The first HTTPS port is saved before Both2 is given a port of its own, while both keep
        // the same HTTP port.
        int iPortS = b.getiServicePortS();
        b.setsConfigName("Both2");
        b.setiServicePortS(Gateway.freePort());
        json("PUT", admin("/config"), Gateway.toJson(b));
        // One restart starts all four configs, and the wait uses Secure's URL.
        Gateway.restart(sUrl);
        String sHttp = "http://localhost:" + b.getiServicePort();
        for (String sService : new String[] { sUrl, sUrl + "2", "https://localhost:" + iPortS + "/both", sHttp + "/both",
                "https://localhost:" + b.getiServicePortS() + "/both2", sHttp + "/both2" }) {
            HttpResponse<String> r = call("GET", sService, null);
            assertEquals(sService, 200, r.statusCode());
            // The heading is compared in lower case against the last path segment; for example, a
            // URL ending in /secure2 expects <h1>secure2</h1>.
            assertTrue(r.body().toLowerCase().contains("<h1>" + sService.substring(sService.lastIndexOf('/') + 1) + "</h1>"));
        }
    }

    @Test
    public void csrForTheStoredKey() throws Exception {
        // OPTIONS on /admin with a JSON body and no Content-Type header asks for a CSR, which
        // comes back as PEM text.
        String sPem = call("OPTIONS", admin("/admin"), "{\"CSR\":{\"CommonName\":\"gw.example\",\"Organization\":\"Demo\",\"Country\":\"CH\"}}").body();
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(sPem)).readObject();
        // The expected subject lists C, O and CN in the order that toString renders them for this
        // request.
        assertEquals("C=CH,O=Demo,CN=gw.example", csr.getSubject().toString());
        // The CSR's public key must equal the stored certificate's, so it signs for the existing
        // key rather than a newly made one.
        assertArrayEquals(storedCert().getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
    }

    @Test
    public void ldapsTrustsTheConfiguredCaCertificates() throws Exception {
        // This makes a temporary PKCS12 keystore holding a self-signed certificate; the pair gives
        // its file and password.
        ObjectPair<File, char[]> ks = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "PKCS12");
        // The null trust manager is acceptable, because only the server socket factory of this
        // SSLUtil is used.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(ks.getFirst(), ks.getSecond(), "PKCS12", null), null);
        int iLdaps = Gateway.freePort();
        // The returned directory is not kept, so it keeps listening until the JVM ends.
        Gateway.ldap(iLdaps, ssl.createSSLServerSocketFactory());
        KeyStore ldapsStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks.getFirst())) {
            ldapsStore.load(in, ks.getSecond());
        }
        // The certificate under the keystore's first alias is turned into PEM and becomes the CA
        // that the Trusted config accepts.
        String sCa = Gateway.pem(ldapsStore.getCertificate(ldapsStore.aliases().nextElement()).getEncoded());
        Gateway.putConnection("secure", iLdaps);
        int iPort = Gateway.freePort();
        Config c = Gateway.config("Trusted", "secure", iPort);
        c.setbLdapSSL(true);
        // LdapCacerts is set by text replacement on the serialised JSON, which assumes toJson
        // writes it as an empty string; the newlines are escaped as \n so the PEM stays one JSON
        // string.
        json("PUT", admin("/config"), Gateway.toJson(c).replace("\"LdapCacerts\":\"\"", "\"LdapCacerts\":\"" + sCa.replace("\n", "\\n") + "\""));
        c.setsConfigName("Untrusted");
        // Untrusted is the same config without the CA certificate.
        json("PUT", admin("/config"), Gateway.toJson(c));
        Gateway.restart("http://localhost:" + iPort + "/trusted");

        // SearchAtttribute, with three t's, is the field name that the request format uses here.
        String sSearch = "{\"Request\":{\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"cn\",\"SearchValue\":\"jdoe\"},"
                + "\"Auth\":{\"Username\":\"cn=admin,o=demo\",\"Password\":\"secret\"}}}";
        HttpResponse<String> r = json("POST", "http://localhost:" + iPort + "/trusted", sSearch);
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body().contains("cn=jdoe,ou=users,o=demo"));
        // Without the CA, the LDAPS connection is expected to fail, and the service is expected to
        // answer 401.
        assertEquals(401, json("POST", "http://localhost:" + iPort + "/untrusted", sSearch).statusCode());
    }
}
