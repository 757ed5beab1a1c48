/*
 * Keeps settings, serialised objects, serialised connection entries and token-password pairs in an
 * embedded H2 database, reached through one lazily built singleton. getInstance must succeed
 * first. It opens the static connection that every other method borrows through oInstance, creates
 * the four tables and seeds a server id and default language. Each save first selects by name or
 * token, then updates the matching rows or inserts a new one. Deletes and reads address rows by
 * that same key.
 */
package ch.ktn.edir.rest.h2;

import ch.ktn.edir.rest.interfaces.Connections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.h2.tools.Server;

/**
 * Single shared access point to the H2 database "./ldaprest". All methods use one static
 * connection and close their statements. They print or swallow SQL errors instead of throwing them,
 * so callers must handle null or status-string results; only saving an object, a connection or a
 * token throws, so that the caller's request fails instead of reporting success.
 */
public class H2Dao {

    /**
     * Set by the first successful getInstance and reset to null on failure; instance methods reach
     * the database through this static field rather than through this.
     */
    private static H2Dao oInstance = null;
    /**
     * TCP server started next to the embedded connection; close stops it.
     */
    private static Server oServer = null;
    /**
     * The one JDBC connection all methods share; close releases it.
     */
    private static Connection oConnection = null;

    /**
     * Protected, so only this class, its package and subclasses can construct it; other callers go
     * through getInstance.
     */
    protected H2Dao() {
        // Exists only to defeat instantiation.
    }

    /**
     * The first call starts the TCP server, opens the database, creates the tables and seeds
     * defaults. If any step throws, what was opened is closed and null is returned, so a later call
     * tries again.
     */
    public static H2Dao getInstance() {
        // Once set, the instance is reused and none of the setup below runs again.
        if (oInstance == null) {
            try {

                // Create Instance
                oInstance = new H2Dao();

                // Start TCP Server
                oServer = Server.createTcpServer().start();

                // Create Connection to ./ldaprest
                Class.forName("org.h2.Driver");
                // The database file path is relative to the working directory, so starting the
                // program from another directory opens or creates a different database.
                oConnection = DriverManager.getConnection("jdbc:h2:./ldaprest", "sa", "<H2_PASSWORD>");

                // isValid takes its timeout in seconds, so this waits at most 1000 seconds; a
                // false result becomes an exception so the catch below tears everything down.
                if (!oConnection.isValid(1000)) {
                    throw new Exception("Unable to Connect to H2 DB");
                } else {
                    System.out.println("Connected");
                }

                // Create Tables.
                Statement oSqlStatement = oInstance.getConnection().createStatement();
                // IF NOT EXISTS makes these statements harmless on every restart, but existing
                // tables keep their old columns even if these definitions change.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Settings (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, OPTION VARCHAR(45), VALUE VARCHAR(32000));");
                // DATA OTHER holds Java objects serialised by H2, so anything saved into Objects
                // or Connections must be serialisable and its class loadable when read back.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Objects (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, NAME VARCHAR(150), DATA OTHER);");
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS Connections (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, NAME VARCHAR(150), DATA OTHER);");
                // TOKEN allows 20 characters and PASSWORD 64; the database rejects longer values,
                // which makes setToken throw.
                oSqlStatement.execute("CREATE TABLE IF NOT EXISTS PassStore (ID INT NOT NULL AUTO_INCREMENT(1,1) PRIMARY KEY, TOKEN VARCHAR(20), PASSWORD VARCHAR(64));");

                // Check Data Exists
                if (!oSqlStatement.executeQuery("SELECT * FROM Settings WHERE OPTION = 'SERVERID'").first()) {
                    // Seeding depends on SERVERID alone: if that row exists, language is not
                    // checked, so a deleted language row is not restored, and a new UUID is only
                    // written into a database without one.
                    oSqlStatement.execute("INSERT INTO Settings (OPTION, VALUE) VALUES ('SERVERID', '" + H2Dao.createUniqueID() + "')");
                    // Set Default Language
                    oSqlStatement.execute("INSERT INTO Settings (OPTION, VALUE) VALUES ('language', 'en')");
                }

            } catch (Exception e) {
                // No half-made instance is kept: callers receive null until a call succeeds.
                System.out.println("Unable to create H2 Instance");
                e.printStackTrace();
                // oInstance was assigned first, so it is never null here; if the connection or
                // server was never created, close swallows the resulting exceptions.
                oInstance.close();
                oInstance = null;
            }
        }

        // Null after a failed setup; the methods below call through oInstance and so work only
        // after a successful call.
        return oInstance;
    }

    /**
     * A random UUID, used once as the SERVERID setting.
     */
    private static String createUniqueID() {
        return UUID.randomUUID().toString();
    }

    public static String getTimestamp() {
        // Formats the current time in the JVM default time zone, on a 24-hour clock to the second;
        // a new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return oSimpleDateFormat.format(new java.util.Date());
    }

    /**
     * Null until getInstance has connected.
     */
    public Connection getConnection() {
        return oConnection;
    }

    /**
     * Separate try blocks let the server still stop when closing the connection fails; both
     * failures are ignored, and oInstance is left as it is.
     */
    public void close() {
        try {
            oConnection.close();
        } catch (Exception ex) {
        }
        try {
            oServer.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Maps every Settings row from option to value; if an option appears twice, the row read last
     * wins. Returns null, not an empty map, on an SQL error.
     */
    public Map<String, String> getSettings() {
        try (Statement oSqlStatement = oInstance.getConnection().createStatement()) {
            Map<String, String> oSettings = new HashMap<String, String>();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT option,value from Settings");
            while (oSqlResultSet.next()) {
                oSettings.put(oSqlResultSet.getString(1), oSqlResultSet.getString(2));
            }

            return oSettings;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setSetting(String sOption, String sValue) {
        // The select only decides between update and insert; a null sValue is stored as SQL NULL.
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT * from Settings where option=?")) {
            oSqlPrepareStatement.setString(1, sOption);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            if (oSqlResultSet.first()) {
                PreparedStatement oSqlUpdateStatement = oInstance.getConnection().prepareStatement("UPDATE Settings set value=? where option = ?");
                oSqlUpdateStatement.setString(1, sValue);
                oSqlUpdateStatement.setString(2, sOption);
                oSqlUpdateStatement.execute();
                oSqlUpdateStatement.close();
            } else {
                PreparedStatement oSqlInsertStatement = oInstance.getConnection().prepareStatement("INSERT INTO Settings (option,value) VALUES (?,?)");
                oSqlInsertStatement.setString(1, sOption);
                oSqlInsertStatement.setString(2, sValue);
                oSqlInsertStatement.execute();
                oSqlInsertStatement.close();
            }
        } catch (Exception e) {
            // Failures are only printed, so the caller cannot tell whether the setting was
            // written.
            e.printStackTrace();
        }
    }

    /**
     * Null when the option is missing, when its stored value is NULL, and when the query fails.
     */
    public String getSetting(String sOption) {
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT value from Settings where option=?")) {
            oSqlPrepareStatement.setString(1, sOption);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            if (oSqlResultSet.first()) {
                return oSqlResultSet.getString(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same select-then-update-or-insert steps as setSetting, on PassStore keyed by TOKEN.
     */
    public void setToken(String sToken, String sPassword) {
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT TOKEN from PassStore where TOKEN=?")) {
            oSqlPrepareStatement.setString(1, sToken);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            if (oSqlResultSet.first()) {
                PreparedStatement oSqlUpdateStatement = oInstance.getConnection().prepareStatement("UPDATE PassStore set PASSWORD=? where TOKEN = ?");
                oSqlUpdateStatement.setString(1, sPassword);
                oSqlUpdateStatement.setString(2, sToken);
                oSqlUpdateStatement.execute();
                oSqlUpdateStatement.close();
            } else {
                PreparedStatement oSqlInsertStatement = oInstance.getConnection().prepareStatement("INSERT INTO PassStore (TOKEN,PASSWORD) VALUES (?,?)");
                oSqlInsertStatement.setString(1, sToken);
                oSqlInsertStatement.setString(2, sPassword);
                oSqlInsertStatement.execute();
                oSqlInsertStatement.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null means no such token or a failed query; otherwise the password comes back exactly as
     * stored.
     */
    public String getPasswordForToken(String sToken) {
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT PASSWORD from PassStore where TOKEN=?")) {
            oSqlPrepareStatement.setString(1, sToken);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            if (oSqlResultSet.first()) {
                return oSqlResultSet.getString(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No ORDER BY, so token order is whatever the query yields; an empty table gives an empty
     * list, an error gives null.
     */
    public ArrayList<String> getTokens() {
        try (Statement oSqlStatement = oInstance.getConnection().createStatement()) {
            ArrayList<String> oTokens = new ArrayList<String>();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT TOKEN from PassStore");
            while (oSqlResultSet.next()) {
                oTokens.add(oSqlResultSet.getString(1));
            }

            return oTokens;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * setObject hands oData to the driver for the OTHER column; the update branch rewrites every
     * row with this name.
     */
    public void saveObject(String sName, Object oData) {
        try (PreparedStatement oSqlSelectStatement = oInstance.getConnection().prepareStatement("SELECT * from Objects where name=?")) {
            PreparedStatement oSqlPrepareStatement = null;

            oSqlSelectStatement.setString(1, sName);
            ResultSet oSqlResultSet = oSqlSelectStatement.executeQuery();
            if (oSqlResultSet.first()) {
                // oConnection is the same object oInstance.getConnection() returns, since both
                // read the static field.
                oSqlPrepareStatement = oConnection.prepareStatement("UPDATE Objects set data=? WHERE name=?");
                oSqlPrepareStatement.setObject(1, oData);
                oSqlPrepareStatement.setString(2, sName);
                oSqlPrepareStatement.executeUpdate();
            } else {
                oSqlPrepareStatement = oConnection.prepareStatement("INSERT INTO Objects (name,data) VALUES (?,?)");
                oSqlPrepareStatement.setString(1, sName);
                oSqlPrepareStatement.setObject(2, oData);
                oSqlPrepareStatement.executeUpdate();
            }
            oSqlPrepareStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * If no row matches, first() returns false and getObject(1) then throws, so a missing name
     * yields the string NODATA, not null; callers must test for it before casting.
     */
    public Object getObject(String sName) {
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT data from Objects where name=?")) {
            oSqlPrepareStatement.setString(1, sName);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            oSqlResultSet.first();
            return oSqlResultSet.getObject(1);
        } catch (Exception e) {
            e.printStackTrace();
            return "NODATA";
        }
    }

    /**
     * sName must not be null, because length() runs outside the try. An empty name, no matching
     * row and an SQL error all return the same No Configname JSON.
     */
    public String delObject(String sName) {
        if (sName.length() > 0) {
            try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("DELETE from Objects where name=?")) {
                oSqlPrepareStatement.setString(1, sName);
                // executeUpdate returns the number of rows removed; a name stored twice loses both
                // rows and still reports OK.
                if (oSqlPrepareStatement.executeUpdate() == 0) {
                    return "{\"Status\" : \"No Configname\"}";
                }

                return "{\"Status\" : \"OK\"}";
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"Status\" : \"No Configname\"}";
            }
        } else {

            return "{\"Status\" : \"No Configname\"}";
        }

    }

    // CONNECTIONS, stored as serialised Objects.

    public void saveConnection(String sName, Object oData) {
        // Mirrors saveObject on the Connections table; getConnections casts every stored object to
        // Connections, so storing any other type breaks that listing.
        try (PreparedStatement oSqlSelectStatement = oInstance.getConnection().prepareStatement("SELECT * from Connections where name=?")) {
            PreparedStatement oSqlPrepareStatement = null;

            oSqlSelectStatement.setString(1, sName);
            ResultSet oSqlResultSet = oSqlSelectStatement.executeQuery();
            if (oSqlResultSet.first()) {
                oSqlPrepareStatement = oConnection.prepareStatement("UPDATE Connections set data=? WHERE name=?");
                oSqlPrepareStatement.setObject(1, oData);
                oSqlPrepareStatement.setString(2, sName);
                oSqlPrepareStatement.executeUpdate();
            } else {
                oSqlPrepareStatement = oConnection.prepareStatement("INSERT INTO Connections (name,data) VALUES (?,?)");
                oSqlPrepareStatement.setString(1, sName);
                oSqlPrepareStatement.setObject(2, oData);
                oSqlPrepareStatement.executeUpdate();
            }
            oSqlPrepareStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same rules as delObject: a null sName throws NullPointerException, and every other failure
     * returns the No ConnectionName status.
     */
    public String delConnection(String sName) {
        if (sName.length() > 0) {
            try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("DELETE from Connections where name=?")) {
                oSqlPrepareStatement.setString(1, sName);
                if (oSqlPrepareStatement.executeUpdate() == 0) {
                    return "{\"Status\" : \"No ConnectionName\"}";
                }

                return "{\"Status\" : \"OK\"}";
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"Status\" : \"No ConnectionName\"}";
            }
        } else {
            return "{\"Status\" : \"No ConnectionName\"}";
        }

    }

    /**
     * Like getObject, but a missing name or a failure prints No Data and returns null instead of a
     * marker string.
     */
    public Object getLdapConnection(String sName) {
        try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("SELECT data from Connections where name=?")) {
            oSqlPrepareStatement.setString(1, sName);
            ResultSet oSqlResultSet = oSqlPrepareStatement.executeQuery();
            oSqlResultSet.first();
            return oSqlResultSet.getObject(1);
        } catch (Exception e) {
            System.out.println("No Data");
            return null;
        }
    }

    /**
     * One row that is not a Connections throws ClassCastException, which the catch turns into null
     * for the whole list.
     */
    public ArrayList<Connections> getConnections() {
        try (Statement oSqlStatement = oInstance.getConnection().createStatement()) {
            ArrayList<Connections> alConnections = new ArrayList<Connections>();
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT data from Connections");
            // Prints the ResultSet object itself, not its rows.
            System.out.println("Res" + oSqlResultSet);
            while (oSqlResultSet.next()) {
                alConnections.add((Connections) oSqlResultSet.getObject(1));
            }
            return alConnections;
        } catch (Exception e) {
            System.out.println("No Data");
            return null;
        }
    }

    /**
     * Same status rules as delObject, with the No Token deleted message; a null token throws
     * before the try.
     */
    public String delToken(String sToken) {
        if (sToken.length() > 0) {
            try (PreparedStatement oSqlPrepareStatement = oInstance.getConnection().prepareStatement("DELETE from PassStore where TOKEN=?")) {
                oSqlPrepareStatement.setString(1, sToken);
                if (oSqlPrepareStatement.executeUpdate() == 0) {
                    return "{\"Status\" : \"No Token deleted\"}";
                }

                return "{\"Status\" : \"OK\"}";
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"Status\" : \"No Token deleted\"}";
            }
        } else {
            return "{\"Status\" : \"No Token deleted\"}";
        }

    }

    /**
     * Unlike the other readers, this returns the names gathered so far on error, so a failure
     * mid-read gives a partial or empty list rather than null.
     */
    public ArrayList<String> getObjectNames() {
        ArrayList<String> alObjectnames = new ArrayList<String>();
        try (Statement oSqlStatement = oInstance.getConnection().createStatement()) {
            ResultSet oSqlResultSet = oSqlStatement.executeQuery("SELECT name from Objects");
            while (oSqlResultSet.next()) {
                alObjectnames.add(oSqlResultSet.getString(1));
            }

            return alObjectnames;

        } catch (Exception e) {
            e.printStackTrace();
            return alObjectnames;
        }
    }

}
