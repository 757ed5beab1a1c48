/*
 * Runs the gateway's LDAP services end to end. The setup starts the gateway with -i and an
 * in-memory directory and stores the connection demo. It stores about a dozen configs on one
 * shared HTTP port, each one turning on a single feature (tokens, basic auth, scripts, partial
 * updates, auditing, failover, paging). A single restart then serves them all. Tests send JSON,
 * XML or raw requests through post, search and the Gateway helpers, and check the status codes,
 * the bodies and the directory entries read straight from ldap. The tests change the shared
 * directory, so most of them add and use entries of their own. failsWithoutHoldingConnections
 * counts established TCP connections to the directory to check that failed requests leave none
 * open.
 */
package test.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static test.java.Gateway.admin;
import static test.java.Gateway.call;
import static test.java.Gateway.json;

import ch.ktn.edir.rest.LicenseManager;
import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.AuditField;
import ch.ktn.edir.rest.config.Config;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services of the gateway, started with -i by LdapRest.main, configured through the admin API,
 * against an in-memory directory.
 */
public class ServiceTest {
    /**
     * A JSON fragment with the directory admin's bind credentials, which post appends to each
     * request.
     */
    static final String AUTH = "\"Auth\":{\"Username\":\"cn=admin,o=demo\",\"Password\":\"secret\"}";
    static InMemoryDirectoryServer ldap;
    /**
     * The one HTTP port that every config in this class listens on.
     */
    static int port;

    @BeforeClass
    public static void startGatewayAndDirectory() throws Exception {
        Gateway.start("-i");
        ldap = Gateway.ldap(Gateway.freePort(), null);
        // An entry whose parent's name merely ends with the text of the base DN
        ldap.add("dn: ou=xou=users,o=demo", "objectClass: organizationalUnit", "ou: xou=users");
        // Its parent DN ends with the same text as the base DN ou=users,o=demo, but the entry is
        // not below that base; the tests expect 403 for it everywhere.
        ldap.add("dn: cn=out,ou=xou=users,o=demo", "objectClass: inetOrgPerson", "cn: out", "sn: Out");
        Gateway.putConnection("demo", ldap.getListenPort());
        port = Gateway.freePort();

        Config c = Gateway.config("Svc", "demo", port);
        c.setbEnableLogfile(true);
        // Level 4 is the one that LogSeverity names DEBUG, so fileLogOfTheService can find search
        // details in the log file.
        c.setiLogfileLogLevel(4);
        put(c);

        c = Gateway.config("Tok", "demo", port);
        c.setbUseToken(true);
        c.setbUseSessionToken(true);
        // The session test waits 2.5 seconds against this TTL of 2 and expects the token to have
        // expired by then.
        c.setiSessionTokenTTL(2);
        put(c);
        // The token is stored with PUT here, while AdminApiTest creates one with POST.
        json("PUT", admin("/token"), "{\"Token\":{\"Token\":\"tok1\",\"Password\":\"secret\"}}");

        c = Gateway.config("Basic", "demo", port);
        c.setbBasicAuth(true);
        put(c);

        c = Gateway.config("Plain", "demo", port);
        // Generic output, no HTTP status mapping and no XML: genericOutputWithoutHtmlStatus and
        // xmlRequestWhereTheConfigAllowsIt rely on these three settings.
        c.setbCreateGenericOutput(true);
        c.setbDoHtmlStatus(false);
        c.setbEnableXML(false);
        put(c);

        c = Gateway.config("Script", "demo", port);
        c.getAlObjects().get(0).setsInputScript("debug(data); if (data.oTransformations != null && data.oTransformations.alTransformations.contains('byMail'))"
                + " { data.oSearch.SearchAttribute = 'mail'; data.oSearch.SearchValue = data.oSearch.SearchValue + '@demo.example'; } result = data;");
        // When the request names the transformation withBob, the output script runs a second
        // search for cn=bbrown. It builds that search as a RestRequest, copies the caller's Auth
        // into it, and adds the instances it finds to the result.
        c.getAlObjects().get(0).setsOutputScript("if (request.oTransformations != null && request.oTransformations.alTransformations.contains('withBob')) {"
                + " var q = new (Java.type('ch.ktn.edir.rest.interfaces.RestRequest'))(); q.createSearchTemplate(); q.oSearch.SearchAttribute = 'cn';"
                + " q.oSearch.SearchValue = 'bbrown'; q.oSearch.ReadAttributes = null; q.oAuth = executedRequest.oAuth;"
                + " data.alInstances.addAll(executedRequest.doSearchRequest(restletData, q).alInstances); } result = data;");
        put(c);

        c = Gateway.config("Partial", "demo", port);
        // With partial operations on, seeAlso is added to the allowed attributes so that a
        // multi-valued replace can be tested.
        c.setbPartialOps(true);
        AttributeConfig a = new AttributeConfig();
        a.setsAttrname("seeAlso");
        c.getAlObjects().get(0).getAlAttributes().add(a);
        put(c);

        c = Gateway.config("Broken", "demo", port);
        // The output script always throws, so every request to Broken fails after the directory
        // operation.
        c.getAlObjects().get(0).setsOutputScript("throw 'broken';");
        put(c);

        c = Gateway.config("Audited", "demo", port);
        AuditField f = new AuditField();
        f.setsFieldName("ticket");
        f.setsFieldNameAlias("Ticket");
        c.getAlAdvAuditFields().add(f);
        // The advanced audit flag is set by text replacement on the JSON, because the Config
        // object is not given that value here; the field ticket is expected as Ticket in requests.
        json("PUT", admin("/config"), Gateway.toJson(c).replace("\"enableAdvElasticAudit\":false", "\"enableAdvElasticAudit\":true"));

        // A host that does not answer comes first
        int iDead = Gateway.freePort();
        // The dead port comes from freePort and has no listener, so the first host refuses the
        // connection; the hosts are given as a JSON array.
        json("PUT", admin("/connections"), "{\"Connections\":{\"connectionName\":\"failover\",\"alHosts\":{\"Connection\":["
                + "{\"Host\":\"localhost\",\"Port\":" + iDead + "},{\"Host\":\"localhost\",\"Port\":" + ldap.getListenPort() + "}]}}}");
        put(Gateway.config("Failover", "failover", port));
        // A config of its own keeps the paging of pagedSearchKeepsItsConnectionWhileAnotherPages
        // apart from svc.
        put(Gateway.config("Paged", "demo", port));

        // One restart starts every config stored above, and the wait uses svc's URL.
        Gateway.restart(url("svc"));
    }

    static void put(Config c) throws Exception {
        json("PUT", admin("/config"), Gateway.toJson(c));
    }

    static String url(String sService) {
        return "http://localhost:" + port + "/" + sService;
    }

    /** POSTs the request blocks with the admin's password to a service. */
    static HttpResponse<String> post(String sService, String sBlocks) throws Exception {
        // For example, post("svc", search("cn", "jdoe")) sends
        // {"Request":{"Search":{...},"Auth":{...}}} with the admin's password.
        return json("POST", url(sService), "{\"Request\":{" + sBlocks + "," + AUTH + "}}");
    }

    static String search(String sAttr, String sValue) {
        return "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"" + sAttr + "\",\"SearchValue\":\"" + sValue + "\"}";
    }

    /** The directory connections that the gateway holds open, from the system's TCP tables. */
    static long ldapConnections() throws Exception {
        // The kernel tables show ports as four uppercase hex digits; for example, port 40000
        // becomes :9C40.
        String sPort = String.format(":%04X", ldap.getListenPort());
        long lCount = 0;
        // On a system without these files no line is read and the count is 0, so the check in
        // failsWithoutHoldingConnections holds trivially there.
        for (String sTable : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String sLine : Files.exists(Paths.get(sTable)) ? Files.readAllLines(Paths.get(sTable)) : List.<String>of()) {
                String[] asColumns = sLine.trim().split("\\s+");
                // Column 2 is the remote address and column 3 the state, where 01 means
                // established; this counts the gateway's side of each connection to the directory
                // port, and the header line never matches.
                if (asColumns[2].endsWith(sPort) && asColumns[3].equals("01")) {
                    lCount++;
                }
            }
        }
        return lCount;
    }

    /** A request that fails three times on svc leaves no further directory connection open. */
    static void failsWithoutHoldingConnections(int iStatus, String sMethod, String sRequest) throws Exception {
        // A successful search comes first, so connections the gateway opens on first use are
        // already in the baseline count.
        assertEquals(200, post("svc", search("cn", "jdoe")).statusCode());
        long lBefore = ldapConnections();
        for (int i = 0; i < 3; i++) {
            HttpResponse<String> r = json(sMethod, url("svc"), "{\"Request\":{" + sRequest + "}}");
            assertEquals(r.body(), iStatus, r.statusCode());
        }
        // The pause gives connections closed by the failing requests time to leave the established
        // state.
        Thread.sleep(500);
        // Using <= lets a run pass when connections were closed during the failures as well.
        assertTrue(ldapConnections() <= lBefore);
    }

    static int count(String sBody, String sPart) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts; for
        // example, "a,b," split on "," gives 3 pieces, which means 2 matches.
        return sBody.split(Pattern.quote(sPart), -1).length - 1;
    }

    @Test
    public void templatePageShowsJsonAndXmlTemplates() throws Exception {
        // A GET without a body answers the template page, which shows JSON and XML examples per
        // operation.
        HttpResponse<String> r = call("GET", url("svc"), null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("JSON POST/PUT SEARCH"));
        assertTrue(r.body().contains("XML DELETE DELETE"));
        assertTrue(r.body().contains("<Request>"));
    }

    @Test
    public void searchByAttributeDnAndFilter() throws Exception {
        // The request uses the alias surname and a trailing wildcard. ReadAttributes limits the
        // output, so givenName is absent, and userPassword is dropped because the config does not
        // list it.
        String sBody = post("svc", "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"surname\",\"SearchValue\":\"Doe*\",\"ReadAttributes\":[\"surname\",\"mail\",\"userPassword\"]}").body();
        assertTrue(sBody, sBody.contains("\"dn\":\"cn=jdoe,ou=users,o=demo\""));
        assertTrue(sBody.contains("\"surname\":{\"value\":\"Doe"));
        assertFalse(sBody.contains("givenName"));
        assertFalse(sBody.contains("userPassword"));

        sBody = post("svc", "\"Search\":{\"Service\":\"User\",\"dn\":\"cn=bbrown,ou=users,o=demo\"}").body();
        assertTrue(sBody, sBody.contains("\"givenName\":{\"value\":\"Bob\"}"));
        // A DN outside the config's BaseDN is refused with 403 even though it exists.
        assertEquals(403, post("svc", "\"Search\":{\"Service\":\"User\",\"dn\":\"cn=admin,o=demo\"}").statusCode());

        sBody = post("svc", "\"Search\":{\"Service\":\"User\",\"SearchFilter\":\"(givenName=Ann*)\"}").body();
        assertEquals(sBody, 1, count(sBody, "\"dn\":"));
        assertTrue(sBody.contains("cn=asmith"));
        // A filter that closes early and opens another group is expected to be answered with 420.
        assertEquals(420, post("svc", "\"Search\":{\"Service\":\"User\",\"SearchFilter\":\"(cn=*))(|(cn=*)\"}").statusCode());
        assertEquals(403, post("svc", "\"Search\":{\"Service\":\"User\",\"dn\":\"cn=out,ou=xou=users,o=demo\"}").statusCode());
        // The bare filter (cn) is not valid, so the search fails with 503, and the check confirms
        // that the failures leave no connections open.
        failsWithoutHoldingConnections(503, "POST", "\"Search\":{\"Service\":\"User\",\"SearchFilter\":\"(cn)\"}," + AUTH);
    }

    @Test
    public void pagedSearchOverTwoPages() throws Exception {
        String sFirst = post("svc", "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"sn\",\"SearchValue\":\"*\",\"PagedSearch\":true,\"ObjectPerPage\":2}").body();
        assertEquals(sFirst, 2, count(sFirst, "\"dn\":"));
        Matcher m = Pattern.compile("\"PagedCookie\":\"([^\"]+)\"").matcher(sFirst);
        assertTrue(sFirst, m.find());
        // The second page sends back the cookie from the first; its first DN must not be among
        // those on page one.
        String sNext = post("svc", "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"sn\",\"SearchValue\":\"*\",\"PagedSearch\":true,\"ObjectPerPage\":2,\"PagedCookie\":\"" + m.group(1) + "\"}").body();
        Matcher dn = Pattern.compile("\"dn\":\"([^\"]+)\"").matcher(sNext);
        assertTrue(sNext, dn.find());
        assertFalse(sFirst.contains(dn.group(1)));
    }

    @Test
    public void pagedSearchKeepsItsConnectionWhileAnotherPages() throws Exception {
        String sA = "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"cn\",\"SearchValue\":\"*\",\"PagedSearch\":true,\"ObjectPerPage\":1";
        String sFirst = post("paged", sA + "}").body();
        Matcher m = Pattern.compile("\"PagedCookie\":\"([^\"]+)\"").matcher(sFirst);
        assertTrue(sFirst, m.find());
        // A second paged search on the same service runs between the two pages of the first one.
        String sOther = post("paged", "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"sn\",\"SearchValue\":\"*\",\"PagedSearch\":true,\"ObjectPerPage\":2}").body();
        assertTrue(sOther, sOther.contains("\"PagedCookie\""));
        // Continuing with the first cookie must still answer 200 with an entry that page one did
        // not have, so the other search did not disturb the first one's state.
        HttpResponse<String> r = post("paged", sA + ",\"PagedCookie\":\"" + m.group(1) + "\"}");
        assertEquals(r.body(), 200, r.statusCode());
        Matcher dn = Pattern.compile("\"dn\":\"([^\"]+)\"").matcher(r.body());
        assertTrue(r.body(), dn.find());
        assertFalse(sFirst.contains(dn.group(1)));
    }

    @Test
    public void nextHostAnswersWhenTheFirstDoesNot() throws Exception {
        // The failover connection lists a dead host first, so each operation must go on to the
        // live directory.
        assertTrue(post("failover", search("cn", "jdoe")).body().contains("cn=jdoe,ou=users,o=demo"));
        String sPaged = post("failover", "\"Search\":{\"Service\":\"User\",\"SearchAtttribute\":\"cn\",\"SearchValue\":\"bbrown\",\"PagedSearch\":true,\"ObjectPerPage\":5}").body();
        assertTrue(sPaged, sPaged.contains("cn=bbrown,ou=users,o=demo"));
        // A modify also goes through failover, and the entry is then checked in the directory
        // itself.
        HttpResponse<String> r = post("failover", "\"Modify\":{\"Service\":\"User\",\"dn\":\"cn=bbrown,ou=users,o=demo\",\"Add\":{\"mail\":{\"value\":\"bob@failover.example\"}}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(ldap.getEntry("cn=bbrown,ou=users,o=demo").hasAttributeValue("mail", "bob@failover.example"));
    }

    @Test
    public void modifyByDnAndBySearch() throws Exception {
        // PUT with a Modify block is accepted as well as POST; the check expects two mail values
        // after the add.
        HttpResponse<String> r = json("PUT", url("svc"), "{\"Request\":{\"Modify\":{\"Service\":\"User\",\"dn\":\"cn=jdoe,ou=users,o=demo\","
                + "\"Replace\":{\"givenName\":{\"value\":\"Johnny\"}},\"Add\":{\"mail\":{\"value\":\"john@x.example\"}}}," + AUTH + "}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertEquals("Johnny", ldap.getEntry("cn=jdoe,ou=users,o=demo").getAttributeValue("givenName"));
        assertEquals(2, ldap.getEntry("cn=jdoe,ou=users,o=demo").getAttributeValues("mail").length);

        // A modify found by search accepts the alias surname both for matching and for the
        // replaced attribute.
        r = post("svc", "\"Modify\":{\"Service\":\"User\",\"SearchAtttribute\":\"surname\",\"SearchValue\":\"Smith\",\"Replace\":{\"surname\":{\"value\":\"Smith-Jones\"}}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertEquals("Smith-Jones", ldap.getEntry("cn=asmith,ou=users,o=demo").getAttributeValue("sn"));

        // A search that matches many entries is refused with 403 for this config, even though
        // ProcessMultiMatch is set.
        r = post("svc", "\"Modify\":{\"Service\":\"User\",\"SearchAtttribute\":\"objectClass\",\"SearchValue\":\"inetOrgPerson\",\"ProcessMultiMatch\":true,\"Replace\":{\"mail\":{\"value\":\"x@y\"}}}");
        assertEquals(403, r.statusCode());

        r = post("svc", "\"Modify\":{\"Service\":\"User\",\"dn\":\"cn=out,ou=xou=users,o=demo\",\"Replace\":{\"sn\":{\"value\":\"In\"}}}");
        assertEquals(403, r.statusCode());
        assertEquals("Out", ldap.getEntry("cn=out,ou=xou=users,o=demo").getAttributeValue("sn"));
        // The attribute name c n, with a space, makes the operation fail with 503 without holding
        // connections.
        failsWithoutHoldingConnections(503, "POST", "\"Modify\":{\"Service\":\"User\",\"SearchAtttribute\":\"c n\",\"SearchValue\":\"x\",\"Replace\":{\"sn\":{\"value\":\"y\"}}}," + AUTH);
    }

    @Test
    public void partialUpdatesOnlyWhereTheConfigAllowsThem() throws Exception {
        ldap.add("dn: cn=part1,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: part1", "sn: Part", "mail: p@demo.example");
        String sModify = "\"Modify\":{\"Service\":\"User\",\"dn\":\"cn=part1,ou=users,o=demo\","
                + "\"Add\":{\"mail\":{\"value\":\"p@demo.example\"}},\"Replace\":{\"givenName\":{\"value\":\"Pat\"}}}";
        // The Add repeats an existing mail value; without partial operations the whole modify is
        // refused, and givenName stays unset.
        assertEquals(403, post("svc", sModify).statusCode());
        assertNull(ldap.getEntry("cn=part1,ou=users,o=demo").getAttributeValue("givenName"));
        // With partial operations the service answers 206 and applies the parts that the directory
        // accepts.
        assertEquals(206, post("partial", sModify).statusCode());
        assertEquals("Pat", ldap.getEntry("cn=part1,ou=users,o=demo").getAttributeValue("givenName"));
        // A replace that the directory refuses whole keeps each value it takes one by one
        sModify = "\"Modify\":{\"Service\":\"User\",\"dn\":\"cn=part1,ou=users,o=demo\",\"Add\":{\"mail\":{\"value\":\"p@demo.example\"}},"
                + "\"Replace\":{\"seeAlso\":{\"value\":[\"cn=a,o=demo\",\"cn=b,o=demo\",\"no dn\"]}}}";
        // The replace with all three values is refused as a whole, so the values are tried one by
        // one; the two valid DNs stay and no dn is dropped.
        assertEquals(206, post("partial", sModify).statusCode());
        assertEquals(2, ldap.getEntry("cn=part1,ou=users,o=demo").getAttributeValues("seeAlso").length);
    }

    @Test
    public void createFromNamingAttributeOrDnUnderCreateDN() throws Exception {
        // Without a dn, the DN is built from the naming attribute cn under the CreateDN; the
        // objectClass values come from the config's defaults.
        HttpResponse<String> r = post("svc", "\"Create\":{\"Service\":\"User\",\"Add\":{\"cn\":{\"value\":\"newbie\"},\"surname\":{\"value\":\"New\"}}}");
        assertEquals(r.body(), 200, r.statusCode());
        // The CreateDN is written ou=Users,o=Demo, but the entry is found under the lowercase DN
        // because the directory compares DNs without regard to case.
        assertNotNull(ldap.getEntry("cn=newbie,ou=users,o=demo"));
        assertTrue(ldap.getEntry("cn=newbie,ou=users,o=demo").hasObjectClass("inetOrgPerson"));

        r = post("svc", "\"Create\":{\"Service\":\"User\",\"dn\":\"cn=newbie2,ou=users,o=demo\",\"Add\":{\"cn\":{\"value\":\"newbie2\"},\"sn\":{\"value\":\"New\"}}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertNotNull(ldap.getEntry("cn=newbie2,ou=users,o=demo"));
        // A dn outside the base is refused with 403.
        assertEquals(403, post("svc", "\"Create\":{\"Service\":\"User\",\"dn\":\"cn=x,o=demo\",\"Add\":{\"sn\":{\"value\":\"X\"}}}").statusCode());
    }

    @Test
    public void deleteByDnAndBySearch() throws Exception {
        ldap.add("dn: cn=del1,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: del1", "sn: Gone");
        ldap.add("dn: cn=del2,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: del2", "sn: Gone");
        // Both del1 and del2 match the search, so the delete is refused; once del1 is gone, the
        // same search matches one entry and succeeds.
        HttpResponse<String> r = json("DELETE", url("svc"), "{\"Request\":{\"Delete\":{\"Service\":\"User\",\"SearchAtttribute\":\"sn\",\"SearchValue\":\"Gone\"}," + AUTH + "}}");
        assertEquals(403, r.statusCode());
        r = json("DELETE", url("svc"), "{\"Request\":{\"Delete\":{\"Service\":\"User\",\"dn\":\"cn=del1,ou=users,o=demo\"}," + AUTH + "}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertNull(ldap.getEntry("cn=del1,ou=users,o=demo"));
        r = json("DELETE", url("svc"), "{\"Request\":{\"Delete\":{\"Service\":\"User\",\"SearchAtttribute\":\"sn\",\"SearchValue\":\"Gone\"}," + AUTH + "}}");
        assertEquals(r.body(), 200, r.statusCode());
        assertNull(ldap.getEntry("cn=del2,ou=users,o=demo"));
        failsWithoutHoldingConnections(503, "DELETE", "\"Delete\":{\"Service\":\"User\",\"SearchAtttribute\":\"c n\",\"SearchValue\":\"x\"}," + AUTH);
    }

    @Test
    public void renameUnderCreateDN() throws Exception {
        ldap.add("dn: cn=ren1,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: ren1", "sn: Ren");
        // Newname is the new RDN, and the entry stays in the same container.
        HttpResponse<String> r = post("svc", "\"Rename\":{\"Service\":\"User\",\"OldDN\":\"cn=ren1,ou=users,o=demo\",\"Newname\":\"cn=ren2\"}");
        assertEquals(r.body(), 200, r.statusCode());
        assertNull(ldap.getEntry("cn=ren1,ou=users,o=demo"));
        assertNotNull(ldap.getEntry("cn=ren2,ou=users,o=demo"));
        assertEquals(403, post("svc", "\"Rename\":{\"Service\":\"User\",\"OldDN\":\"cn=admin,o=demo\",\"Newname\":\"cn=boss\"}").statusCode());
    }

    @Test
    public void moveIntoNestedContainer() throws Exception {
        ldap.add("dn: cn=mov1,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: mov1", "sn: Mov");
        // The target container lies under the base, and the entry moves into it with its RDN kept.
        HttpResponse<String> r = post("svc", "\"Move\":{\"Service\":\"User\",\"OldDN\":\"cn=mov1,ou=users,o=demo\",\"TargetContainer\":\"ou=archive,ou=users,o=demo\"}");
        assertEquals(r.body(), 200, r.statusCode());
        assertNotNull(ldap.getEntry("cn=mov1,ou=archive,ou=users,o=demo"));
        // Moving an entry that is only textually under the base is refused, and the entry stays
        // where it was.
        r = post("svc", "\"Move\":{\"Service\":\"User\",\"OldDN\":\"cn=out,ou=xou=users,o=demo\",\"TargetContainer\":\"ou=archive,ou=users,o=demo\"}");
        assertEquals(403, r.statusCode());
        assertNotNull(ldap.getEntry("cn=out,ou=xou=users,o=demo"));
    }

    @Test
    public void passwordTokenAndBasicAuth() throws Exception {
        assertEquals(200, post("svc", search("cn", "jdoe")).statusCode());
        // A wrong password gets 401, and a request with no Auth block gets 401 too.
        assertEquals(401, json("POST", url("svc"), "{\"Request\":{" + search("cn", "jdoe") + ",\"Auth\":{\"Username\":\"cn=admin,o=demo\",\"Password\":\"wrong\"}}}").statusCode());
        assertEquals(401, json("POST", url("svc"), "{\"Request\":{" + search("cn", "jdoe") + "}}").statusCode());
        // Failed binds must not hold directory connections open either.
        failsWithoutHoldingConnections(401, "POST", search("cn", "jdoe") + ",\"Auth\":{\"Username\":\"cn=nobody,o=demo\",\"Password\":\"wrong\"}");

        String sToken = ",\"Auth\":{\"Username\":\"cn=admin,o=demo\",\"Token\":\"";
        // On the token service the stored token tok1 is accepted in the Token field, while the
        // directory password given there is refused.
        assertEquals(200, json("POST", url("tok"), "{\"Request\":{" + search("cn", "jdoe") + sToken + "tok1\"}}}").statusCode());
        assertEquals(401, json("POST", url("tok"), "{\"Request\":{" + search("cn", "jdoe") + sToken + "secret\"}}}").statusCode());

        // The DN holds commas but no colon, so the Basic header's user:password text splits
        // cleanly at the one colon.
        String sBasic = "Basic " + Base64.getEncoder().encodeToString("cn=admin,o=demo:secret".getBytes());
        String sBody = "{\"Request\":{" + search("cn", "jdoe") + "}}";
        assertEquals(200, call("POST", url("basic"), sBody, "Content-Type", "application/json", "Authorization", sBasic).statusCode());
        assertEquals(401, call("POST", url("basic"), sBody, "Content-Type", "application/json").statusCode());
    }

    @Test
    public void sessionTokenUntilItsTimeIsUp() throws Exception {
        // An empty SessionToken block, authenticated with the stored token, returns a new session
        // token in the body.
        String sBody = json("POST", url("tok"), "{\"Request\":{\"SessionToken\":{},\"Auth\":{\"Username\":\"cn=admin,o=demo\",\"Token\":\"tok1\"}}}").body();
        Matcher m = Pattern.compile("\"SessionToken\":\\{\"Token\":\"([^\"]+)\"").matcher(sBody);
        assertTrue(sBody, m.find());
        // %s is filled with the username; the session token works only together with the user it
        // was issued for.
        String sRequest = "{\"Request\":{" + search("cn", "jdoe") + ",\"Auth\":{\"Username\":\"%s\",\"TTLtoken\":\"" + m.group(1) + "\"}}}";
        assertEquals(200, json("POST", url("tok"), String.format(sRequest, "cn=admin,o=demo")).statusCode());
        assertEquals(401, json("POST", url("tok"), String.format(sRequest, "cn=other,o=demo")).statusCode());
        // After 2.5 seconds the TTL of 2 has passed, so the same request is refused.
        Thread.sleep(2500);
        assertEquals(401, json("POST", url("tok"), String.format(sRequest, "cn=admin,o=demo")).statusCode());
    }

    @Test
    public void scriptsFollowTheTransformations() throws Exception {
        // With both transformations the input script turns the search into a mail search, and the
        // output script adds a second entry.
        String sBody = post("script", search("cn", "asmith") + ",\"Transformations\":{\"Transformation\":[\"byMail\",\"withBob\"]}").body();
        assertTrue(sBody, sBody.contains("cn=asmith,ou=users,o=demo"));
        assertTrue(sBody, sBody.contains("cn=bbrown,ou=users,o=demo"));
        // Without transformations both scripts pass the data through unchanged.
        sBody = post("script", search("cn", "asmith")).body();
        assertTrue(sBody.contains("cn=asmith,ou=users,o=demo"));
        assertFalse(sBody.contains("cn=bbrown"));
    }

    @Test
    public void optionsOverrideBaseDN() throws Exception {
        ldap.add("dn: cn=arch1,ou=archive,ou=users,o=demo", "objectClass: inetOrgPerson", "cn: arch1", "sn: Old");
        // Options may replace the BaseDN because Gateway.config allows options; the search then
        // returns only entries under the archive container.
        String sBody = post("svc", search("sn", "*") + ",\"Options\":{\"BaseDN\":\"ou=archive,ou=users,o=demo\"}").body();
        assertTrue(sBody, sBody.contains("cn=arch1,ou=archive,ou=users,o=demo"));
        assertFalse(sBody.contains("cn=jdoe"));
    }

    @Test
    public void genericOutputWithoutHtmlStatus() throws Exception {
        HttpResponse<String> r = post("plain", search("cn", "jdoe"));
        // Generic output lists attributes as name and value-array pairs.
        assertTrue(r.body(), r.body().contains("{\"name\":\"cn\",\"value\":[\"jdoe\"]}"));
        r = post("plain", search("cn", "nobody"));
        assertEquals(200, r.statusCode());
        // With HTTP status mapping off, "not found" is reported as StatusCode 204 inside a 200
        // response.
        assertTrue(r.body(), r.body().contains("\"StatusCode\":204"));
    }

    @Test
    public void xmlRequestWhereTheConfigAllowsIt() throws Exception {
        String sXml = "<Request><Search><Service>User</Service><SearchAtttribute>cn</SearchAtttribute><SearchValue>asmith</SearchValue></Search>"
                + "<Auth><Username>cn=admin,o=demo</Username><Password>secret</Password></Auth></Request>";
        HttpResponse<String> r = call("POST", url("svc"), sXml, "Content-Type", "application/xml");
        assertEquals(200, r.statusCode());
        assertTrue(r.body(), r.body().contains("<dn>cn=asmith,ou=users,o=demo</dn>"));
        // The same XML is refused with 415 by the Plain service, whose config turns XML off.
        assertEquals(415, call("POST", url("plain"), sXml, "Content-Type", "application/xml").statusCode());
    }

    @Test
    public void malformedOrUnknownRequestsAreRefused() throws Exception {
        // Truncated JSON gets 400, a request with no operation block gets 400, an unknown Service
        // gets 404, and an unsupported content type gets 415.
        assertEquals(400, json("POST", url("svc"), "{\"Request\":{").statusCode());
        assertEquals(400, post("svc", "\"Options\":{\"BaseDN\":\"o=demo\"}").statusCode());
        assertEquals(404, post("svc", "\"Search\":{\"Service\":\"Group\",\"SearchAtttribute\":\"cn\",\"SearchValue\":\"x\"}").statusCode());
        assertEquals(415, call("POST", url("svc"), "x", "Content-Type", "text/plain").statusCode());
    }

    @Test
    public void exceptionsAnswerAStatusNotAnErrorPage() throws Exception {
        HttpResponse<String> r = post("broken", search("cn", "jdoe"));
        assertEquals(500, r.statusCode());
        // The script's exception comes back as a JSON status with code 500 and the exception text,
        // not as a server error page.
        assertTrue(r.body(), r.body().startsWith("{\"Output\":{\"Status\":{\"StatusCode\":500,\"StatusMessage\":\"The operation failed: javax.script.ScriptException: broken"));
    }

    @Test
    public void missingMandatoryAuditFieldIsRefused() throws Exception {
        // The Audited config requires the Ticket field, so a request without an Audit block is
        // refused with 400.
        assertEquals(400, post("audited", search("cn", "jdoe")).statusCode());
        assertEquals(200, post("audited", search("cn", "jdoe") + ",\"Audit\":{\"Ticket\":{\"value\":\"T-1\"}}").statusCode());
    }

    @Test
    public void fileLogOfTheService() throws Exception {
        post("svc", search("cn", "bbrown"));
        String sLog = "";
        // Every log file of the service whose name starts with Svc_ is read and joined, whatever
        // follows the prefix.
        for (File f : new File("logs").listFiles((d, n) -> n.startsWith("Svc_") && n.endsWith(".log"))) {
            sLog += Files.readString(f.toPath());
        }
        assertTrue(sLog, sLog.contains("Search found entry cn=bbrown,ou=users,o=demo"));
    }

    @Test
    public void expiredLicenceAnswers402() throws Exception {
        String sAdmin = call("GET", admin("/admin"), null).body();
        Matcher m = Pattern.compile("\"ServerID\":\"([^\"]+)\"").matcher(sAdmin);
        assertTrue(m.find());
        // One second in the past, in milliseconds, is used for both timestamps passed to
        // createLicense, so the licence is already over.
        String sPast = Long.toString(System.currentTimeMillis() - 1000);
        String sExpired = new LicenseManager().createLicense("Customer", m.group(1), sPast, sPast);
        // The licence is bound to the ServerID read from the admin document and replaces the
        // stored one by regex.
        json("PUT", admin("/admin"), sAdmin.replaceAll("\"License\":\"[^\"]+\"", "\"License\":\"" + sExpired + "\""));
        try {
            // Both the template page and a service request answer 402 while the licence is
            // expired.
            assertEquals(402, call("GET", url("svc"), null).statusCode());
            assertEquals(402, post("svc", search("cn", "jdoe")).statusCode());
        } finally {
            // The original admin document, with its valid licence, is put back even when an
            // assertion fails, and the final check shows the services answering again.
            json("PUT", admin("/admin"), sAdmin);
        }
        assertEquals(200, post("svc", search("cn", "jdoe")).statusCode());
    }
}
