/*
 * Test harness shared by the test classes. start clears the settings database, keystore and logs
 * in the working directory, picks a free admin port, runs LdapRest.main on a daemon thread, and
 * polls until the admin API answers. admin builds admin URLs from the static adminScheme and
 * adminPort, and call and json send requests through the static client. HttpsTest replaces that
 * client and switches the scheme. config and toJson build a service config and turn it into JSON,
 * putConnection stores a directory connection, and ldap starts an in-memory LDAP directory loaded
 * from stubs/demo.ldif. All this state is static and shared in the JVM, so start must run before
 * the other helpers.
 */
package test.java;

import ch.ktn.edir.rest.LdapRest;
import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.config.ObjectConfig;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Starts the gateway as LdapRest.main does, in the test's working directory (target/test-run),
 * an in-memory directory with stubs/demo.ldif, and talks HTTP to both.
 */
public class Gateway {
    /**
     * Taken from the basedir system property and used only to locate stubs/demo.ldif; if the
     * property is missing, the path begins with the text null.
     */
    static final String BASEDIR = System.getProperty("basedir");
    /**
     * Set by start to the port passed with -p; admin reads it for every admin URL.
     */
    static int adminPort;
    /**
     * HttpsTest switches this to https while the admin API runs over TLS, and back afterwards.
     */
    static String adminScheme = "http";
    /**
     * Every helper sends through whatever client is current, so swapping it changes the trust
     * settings for all later calls.
     */
    static HttpClient client = HttpClient.newHttpClient();

    /** Starts from an empty settings database and no logs, with -p and the given options. */
    static void start(String... options) throws Exception {
        // These are relative paths, resolved against the working directory; removing the database
        // makes the start behave as a first start.
        for (String f : new String[] { "ldaprest.mv.db", "ldaprest.trace.db", "keystore" }) {
            Files.deleteIfExists(Paths.get(f));
        }
        // listFiles returns null when there is no logs directory, and the loop condition covers
        // that case; only the entries directly in logs are deleted.
        File[] logs = new File("logs").listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        adminPort = freePort();
        // The arguments are -p, the port, then the options; for example, start("-i") with port
        // 50123 gives {"-p", "50123", "-i"}.
        String[] args = new String[options.length + 2];
        args[0] = "-p";
        args[1] = Integer.toString(adminPort);
        System.arraycopy(options, 0, args, 2, options.length);
        Thread t = new Thread(() -> LdapRest.main(args));
        // A daemon thread lets the JVM exit when the tests end, even though the gateway keeps
        // serving.
        t.setDaemon(true);
        t.start();
        // main runs on another thread, so this poll is what makes start return only once the admin
        // API answers.
        waitFor(admin("/config"));
    }

    static String admin(String path) {
        return adminScheme + "://localhost:" + adminPort + path;
    }

    static int freePort() throws Exception {
        // Binding to port 0 lets the operating system pick a free port, and try-with-resources
        // releases it again before the number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static HttpResponse<String> call(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as name and value pairs; an odd number of strings throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        // The call is synchronous, and error statuses come back as responses; only
        // connection-level failures throw.
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> json(String method, String url, String body) throws Exception {
        return call(method, url, body, "Content-Type", "application/json");
    }

    /** Polls until the URL answers at all. */
    static void waitFor(String url) throws Exception {
        // It makes at most 150 tries 200 ms apart, about 30 seconds in all. Any HTTP answer
        // counts, even 401 or 500, and only ConnectException leads to another try.
        for (int i = 0; i < 150; i++) {
            try {
                call("GET", url, null);
                return;
            } catch (ConnectException e) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("no answer from " + url);
    }

    /** GET /servicerestart, then waits until the URL answers again (the restart begins within a second). */
    static void restart(String url, String... headers) throws Exception {
        // The headers are passed on so that a restart also works while the admin API demands basic
        // auth.
        call("GET", admin("/servicerestart"), null, headers);
        // The pause gives the old listener time to go down, so that waitFor does not get its
        // answer from the instance that is about to stop.
        Thread.sleep(2500);
        waitFor(url);
    }

    static String toJson(Object o) {
        // JettisonMappedXmlDriver makes XStream write JSON, and processAnnotations applies the
        // aliases declared on the three config classes.
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(new Class[] { Config.class, ObjectConfig.class, AttributeConfig.class });
        return xstream.toXML(o);
    }

    /** A config with one object "User" on ou=users,o=demo that may do everything. */
    static Config config(String sName, String sConnection, int iPort) {
        Config c = new Config();
        c.setsConfigName(sName);
        c.setsLdapConnectionName(sConnection);
        c.setiServicePort(iPort);
        c.setbDoHttpS(false);
        ObjectConfig o = new ObjectConfig();
        o.setsServicename("User");
        o.setsBaseDN("ou=users,o=demo");
        o.setsCreateDN("ou=Users,o=Demo");
        o.setsFilter("objectClass=inetOrgPerson");
        o.setbWrite(true);
        o.setbDelete(true);
        o.setbAddable(true);
        o.setbAllowSearchFilter(true);
        o.setbAllowOptions(true);
        // The order matters, because the lines below reach the attributes by index: 0 is cn, 1 is
        // sn and 4 is objectClass.
        for (String sAttr : new String[] { "cn", "sn", "givenName", "mail", "objectClass" }) {
            AttributeConfig a = new AttributeConfig();
            a.setsAttrname(sAttr);
            o.getAlAttributes().add(a);
        }
        // cn becomes the naming attribute, sn is exposed as surname, and objectClass gets the
        // default values top and inetOrgPerson.
        o.getAlAttributes().get(0).setbNaming(true);
        o.getAlAttributes().get(1).setsAttributeAlias("surname");
        o.getAlAttributes().get(4).getAlDefaultValues().add("top");
        o.getAlAttributes().get(4).getAlDefaultValues().add("inetOrgPerson");
        c.getAlObjects().add(o);
        return c;
    }

    /** Stores the connection "name" to localhost:port through the admin API. */
    static void putConnection(String sName, int iPort) throws Exception {
        json("PUT", admin("/connections"), "{\"Connections\":{\"connectionName\":\"" + sName
                + "\",\"alHosts\":{\"Connection\":{\"Host\":\"localhost\",\"Port\":" + iPort + "}}}}");
    }

    /** An in-memory directory with stubs/demo.ldif; LDAPS when a server socket factory is given. */
    static InMemoryDirectoryServer ldap(int iPort, SSLServerSocketFactory ssl) throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=demo");
        // A null factory gives plain LDAP; otherwise the listener speaks LDAPS with the given
        // server socket factory.
        cfg.setListenerConfigs(ssl == null ? InMemoryListenerConfig.createLDAPConfig("ldap", iPort)
                : InMemoryListenerConfig.createLDAPSConfig("ldaps", iPort, ssl));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        // The first argument tells the server to clear its entries before importing, so it holds
        // exactly the LDIF contents.
        ds.importFromLDIF(true, BASEDIR + "/stubs/demo.ldif");
        ds.startListening();
        return ds;
    }

    static String pem(byte[] der) {
        // The MIME encoder breaks the Base64 text into 64-character lines separated by byte 10,
        // the newline, which is the usual PEM layout.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { 10 }).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }
}
