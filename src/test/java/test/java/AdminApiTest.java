/*
 * Exercises the gateway's admin HTTP API end to end against one gateway that is started once for
 * the whole class with -i. Each test sends requests through Gateway.call or Gateway.json to admin
 * URLs. It then checks status codes and the raw response text with plain string or regex matching,
 * not with a JSON parser. Every test shares that running gateway and its settings database, so
 * tests that change admin settings (language, credentials) put the saved admin document back
 * before they finish. Several tests also send names longer than the database takes and expect 500
 * rather than a reported success.
 */
package test.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static test.java.Gateway.admin;
import static test.java.Gateway.call;
import static test.java.Gateway.json;

import ch.ktn.edir.rest.AppBundle;

import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin API of the gateway as LdapRest.main starts it with -i.
 */
public class AdminApiTest {

    /**
     * Runs once before any test; Gateway.start deletes the database files, keystore and logs
     * first, so the gateway begins as on a first start.
     */
    @BeforeClass
    public static void startGateway() throws Exception {
        Gateway.start("-i");
    }

    @Test
    public void firstStartStoresServerIdAndValidLicence() throws Exception {
        // The regex expects a 36-character run of lowercase hex digits and hyphens, which is the
        // length and alphabet of a textual UUID.
        String sAdmin = call("GET", admin("/admin"), null).body();
        assertTrue(sAdmin, sAdmin.matches(".*\"ServerID\":\"[0-9a-f-]{36}\".*"));
        // The gateway runs on a thread of this same JVM, so this AppBundle check is expected to
        // see the licence that this start left valid.
        assertTrue(new AppBundle().checkLicense());
    }

    @Test
    public void adminSettingsAreStored() throws Exception {
        String sAdmin = call("GET", admin("/admin"), null).body();
        // Only the Adminport number is swapped by regex; the rest of the fetched document goes
        // back unchanged, and the next GET must show 9999.
        assertEquals(200, json("PUT", admin("/admin"), sAdmin.replaceAll("\"Adminport\":[0-9]+", "\"Adminport\":9999")).statusCode());
        assertTrue(call("GET", admin("/admin"), null).body().contains("\"Adminport\":9999"));
    }

    @Test
    public void messagesFollowTheStoredLanguage() throws Exception {
        // A config on port 4567 is stored first, so the template page has a service port to put
        // into its message.
        json("PUT", admin("/config"), Gateway.toJson(Gateway.config("Lang", "none", 4567)));
        String sAdmin = call("GET", admin("/admin"), null).body();
        // The replace assumes the stored language is currently en; the untouched sAdmin copy is
        // what gets put back two steps later.
        json("PUT", admin("/admin"), sAdmin.replace("\"Language\":\"en\"", "\"Language\":\"de\""));
        String sTemplate = call("GET", admin("/template"), null).body();
        // Restoring before any assertion runs means a failing check cannot leave German as the
        // stored language for the other tests.
        json("PUT", admin("/admin"), sAdmin);
        assertTrue(sTemplate, sTemplate.contains("läuft auf Port 4567"));
        assertTrue(call("GET", admin("/template"), null).body().contains("running on port 4567"));
    }

    @Test
    public void configsAreListedShownStoredAndDeleted() throws Exception {
        // GET /config/template answers a sample config, whose object carries the service name
        // User.
        assertTrue(call("GET", admin("/config/template"), null).body().contains("\"Servicename\":\"User\""));
        assertEquals(200, json("PUT", admin("/config"), Gateway.toJson(Gateway.config("Crud", "none", 4567))).statusCode());
        assertTrue(call("GET", admin("/config"), null).body().contains("Crud"));
        // POST on /config is expected to list the stored names as GET does.
        assertTrue(call("POST", admin("/config"), null).body().contains("Crud"));
        assertTrue(call("GET", admin("/config/Crud"), null).body().contains("\"BaseDN\":\"ou=users,o=demo\""));
        // The DELETE status is not checked; the listing that follows is what proves the config is
        // gone.
        call("DELETE", admin("/config/Crud"), null);
        assertFalse(call("GET", admin("/config"), null).body().contains("Crud"));
        // A config that the database does not take is not reported as stored
        assertEquals(500, json("PUT", admin("/config"), Gateway.toJson(Gateway.config("x".repeat(151), "none", 4567))).statusCode());
    }

    @Test
    public void connectionsAreStoredListedAndDeleted() throws Exception {
        // Nothing has to listen on 10389, because only storing and listing the connection are
        // checked here.
        Gateway.putConnection("conn1", 10389);
        assertTrue(call("GET", admin("/connections"), null).body().contains("\"connectionName\":\"conn1\""));
        call("DELETE", admin("/connections/conn1"), null);
        assertFalse(call("GET", admin("/connections"), null).body().contains("conn1"));
        // A 151-character connection name is expected to be refused by the database, and the API
        // must answer 500 rather than 200.
        assertEquals(500, json("PUT", admin("/connections"), "{\"Connections\":{\"connectionName\":\"" + "x".repeat(151)
                + "\",\"alHosts\":{\"Connection\":{\"Host\":\"localhost\",\"Port\":10389}}}}").statusCode());
    }

    @Test
    public void tokensAreStoredListedAndDeleted() throws Exception {
        // Tokens are created with POST, and the body nests Token and Password inside a Token
        // object.
        json("POST", admin("/token"), "{\"Token\":{\"Token\":\"tok1\",\"Password\":\"secret\"}}");
        assertTrue(call("GET", admin("/token"), null).body().contains("tok1"));
        call("DELETE", admin("/token/tok1"), null);
        assertFalse(call("GET", admin("/token"), null).body().contains("tok1"));
        // A 21-character token is expected to be refused by the database, which the API must
        // report as 500.
        assertEquals(500, json("POST", admin("/token"), "{\"Token\":{\"Token\":\"" + "t".repeat(21) + "\",\"Password\":\"secret\"}}").statusCode());
    }

    @Test
    public void templateListsStoredConfigs() throws Exception {
        json("PUT", admin("/config"), Gateway.toJson(Gateway.config("Listed", "none", 4567)));
        // The link uses the config name in lower case, so Listed is served under /listed on port
        // 4567.
        assertTrue(call("GET", admin("/template"), null).body().contains("<a href=\"http://localhost:4567/listed\">"));
        // Asked for through a name on the default port, which the Host header gives without a port
        try (Socket s = new Socket("localhost", Gateway.adminPort)) {
            // A raw socket is used because HttpClient sets the Host header itself; here Host
            // carries a name without a port, and the link must keep that name and add the service
            // port.
            s.getOutputStream().write("GET /template HTTP/1.1\r\nHost: gw.example\r\nConnection: close\r\n\r\n".getBytes());
            // Connection: close makes the server end the connection after its answer, so
            // readAllBytes returns instead of waiting.
            String sAnswer = new String(s.getInputStream().readAllBytes());
            assertTrue(sAnswer, sAnswer.contains("<a href=\"http://gw.example:4567/listed\">"));
        }
    }

    @Test
    public void serviceRestartStartsNewConfig() throws Exception {
        // A fresh free port keeps this service apart from port 4567, which the configs of other
        // tests use.
        int iPort = Gateway.freePort();
        json("PUT", admin("/config"), Gateway.toJson(Gateway.config("Fresh", "none", iPort)));
        // A stored config is only served after a restart, and restart polls the new service URL
        // until it answers.
        Gateway.restart("http://localhost:" + iPort + "/fresh");
        HttpResponse<String> r = call("GET", "http://localhost:" + iPort + "/fresh", null);
        assertEquals(200, r.statusCode());
        // The page heading shows the config name as it was stored, with its capital letter.
        assertTrue(r.body().contains("<h1>Fresh</h1>"));
    }

    @Test
    public void indexAndI18nLeadToServedFiles() throws Exception {
        // The root answers 303; the shared client was built with default settings and so does not
        // follow redirects, which is why the Location header is read by hand.
        HttpResponse<String> r = call("GET", admin("/"), null);
        assertEquals(303, r.statusCode());
        String sIndex = call("GET", r.headers().firstValue("Location").get(), null).body();
        assertTrue(sIndex.contains("/i18n/index.json"));
        r = call("GET", admin("/i18n/index.json"), null);
        // The i18n path redirects to the English resource under /res/i18n/en.
        assertEquals(admin("/res/i18n/en/index.json"), r.headers().firstValue("Location").get());
        assertTrue(call("GET", admin("/res/i18n/en/index.json"), null).body().contains("\"servicerestart\""));
    }

    @Test
    public void basicAuthOnceAPasswordIsStored() throws Exception {
        String sAdmin = call("GET", admin("/admin"), null).body();
        // The empty Username and Password of the admin document are filled in, assuming both are
        // empty before this test.
        json("PUT", admin("/admin"), sAdmin.replace("\"Username\":\"\"", "\"Username\":\"boss\"").replace("\"Password\":\"\"", "\"Password\":\"pw\""));
        // Basic auth takes effect only after a restart; waitFor accepts any answer, including 401,
        // so polling /config without credentials still ends.
        Gateway.restart(admin("/config"));
        String sAuth = "Basic " + Base64.getEncoder().encodeToString("boss:pw".getBytes());
        try {
            // Without the header the admin API must now refuse with 401.
            assertEquals(401, call("GET", admin("/admin"), null).statusCode());
            assertEquals(200, call("GET", admin("/admin"), null, "Authorization", sAuth).statusCode());
        } finally {
            // The original document with empty credentials is put back while authenticating with
            // the new ones, and the restart request needs them too, because the old settings stay
            // active until the restart.
            call("PUT", admin("/admin"), sAdmin, "Authorization", sAuth);
            Gateway.restart(admin("/config"), "Authorization", sAuth);
        }
    }
}
