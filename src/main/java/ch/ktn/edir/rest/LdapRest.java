package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.h2.H2Dao;
import ch.ktn.edir.rest.h2.KeyImpl;
import ch.ktn.edir.rest.interfaces.Connections;
import ch.ktn.edir.rest.keys.KeyManager;
import ch.ktn.edir.rest.ldap.LdapManager;
import ch.ktn.edir.rest.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Hauptklasse fuer LDAP-Rest Server (Singleton Pattern)
 * 
 *
 */
public class LdapRest {

        private static LdapRest instance = new LdapRest(); 
 
        private H2Dao _h2Dao;
        private Map<Integer,ComponentBundle> _mComponentBundles = null;
        private LogManager mainlogger = null;
        private volatile boolean bRestart = false;
        // SSL Related
        // Keystore der Private Keys enthaelt
        private KeyManager _keymanager = null;
 
        
        
        /**
         * Initialize Main Instance
         */
        protected LdapRest(){}

        /**
         * Returns an instance
         * 
         * @return Instance of LdapRest
         */
        public static LdapRest getInstance() {
              return instance;
        }
 
        /**
         * Set new Instance
         * 
         * @param newInstance Instance
         */
        public static void setInstance(LdapRest newInstance) {
                instance = newInstance;
        }

        
        /**
         *  Main class method
         *  
         * @param args Commandline Arguments
         */
        public static void main(String[] args) {
                 
                CommandLine cl = instance.parseOptions(args);
                
                System.setProperty("org.eclipse.jetty.LEVEL","WARN");
                System.setProperty("org.mortbay.LEVEL","WARN");
                System.setProperty("org.restlet.LEVEL","WARN");
                System.setProperty("java.util.logging.config.file","logging.properties");
                System.setProperty("org.eclipse.jetty.util.log.class","org.eclipse.jetty.util.log.JavaUtilLog");
                Logger slf4jLogger = LoggerFactory.getLogger("ch.ktn.edir.rest");
                
                instance._h2Dao = H2Dao.getInstance();
                
                slf4jLogger.debug(Messages.getString("LdapRest.Startup"));

                instance.startServers(cl);

                while (true) {
                        try {
                                // KeepAlive Thread
                                Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        if (instance.bRestart) {
                                instance.stopServers();
                                instance.startServers(cl);
                                instance.bRestart = false;
                        }
                }
        }
 
        /**
         * Parses and verifies the Command line options
         * 
         * @param args
         * @return
         */
        private CommandLine parseOptions(String[] args) {
                CommandLineParser parser = new DefaultParser();
                Options options = new Options();
                Option help = new Option("h", "help",false, "print this message");
                Option port = Option.builder("p").longOpt("port").type(Integer.class).hasArg().desc("Override port number of Admin Component").build();
                Option insecure = Option.builder("i").longOpt("insecure").hasArg(false).desc("Force disable of HTTPS on the Service").build();
                options.addOption(help);
                options.addOption(port);
                options.addOption(insecure);
                
                try {
                    CommandLine line = parser.parse( options, args);
                    if( line.hasOption( "h" ) ) {
                        HelpFormatter formatter = new HelpFormatter();
                        formatter.printHelp("java -jar LdapRestApi.jar",options);
                        System.exit(99);
                    }
                    return line;
                } catch( ParseException exp ) {
                    System.out.println( "Unexpected exception:" + exp.getMessage() );
                    System.out.println( "No Commandline could be parsed!!" );
                    System.exit(99);
                    // Unreachable code but needed else the compiler cries
                    return null;
                }
             
        }
        

        
        /**
         * Stop all Servers
         */
        @SuppressWarnings("deprecation")
        private void stopServers() {
                mainlogger.addLog(Messages.getString("LdapRest.StoppingComponents"), 3, null);

                // Gehe durch alle Ports
                for (Integer iKey : _mComponentBundles.keySet() ) {
                        try {
                                ComponentBundle cb = _mComponentBundles.get(iKey);
                                
                                // Stop Component
                                cb.oComponent.stop();
                                cb.oComponent = null;
                                
                                // For each App on this Component
                                for (AppBundle ab : cb.alApps) {
                                        // An app served on an HTTP and an HTTPS component is stopped once
                                        if (ab.getConf() == null) continue;
                                        // Destroy App
                                        ab.app = null;
                                        // Delete reference to Config
                                        ab.setConf(null);
                                        // Take is as granted that for now each app on each port get it's own logmanager
                                        ab.getLogger().shutdown();
                                }
                        } catch (Exception e) {
                                System.out.println("Unable to Stop Component on Port " + _mComponentBundles.get(iKey).iPort + "  " + e.getMessage());
                        }
                }
                // Delete AppBundles
                _mComponentBundles.clear();
                _mComponentBundles = null;
                // Destroy LdapManager == Destroy all LDAP Connections
                LdapManager.destroy();
        }
        

        
        public KeyManager getKeyManager() {
                return _keymanager;
        }

        
        /**
         * Start all Servers
         * 
         * @param cl Commandline Options
         */
        private void startServers(CommandLine cl) {

                boolean bDebugSSL = false;

                // Generate Component and app container
                _mComponentBundles = new HashMap<Integer,ComponentBundle>();
                
                try {
                        bDebugSSL = Boolean.parseBoolean(_h2Dao.getSetting("debugssl"));
                } catch (Exception e) {
                }

                if (bDebugSSL) {
                        System.setProperty("javax.net.debug", "ssl");
                }
                
                // Der Port auf dem der Adminserver lauscht
                int iAdminPort = 8182;
                // Override wegen CommandLine Options
                if (!cl.hasOption("p")) {
                        try {
                                iAdminPort = Integer.parseInt(_h2Dao.getSetting("adminport"));
                        } catch (Exception e) {
                        }
                } else {
                        try {
                                iAdminPort = Integer.parseInt(cl.getOptionValue("port"));
                        } catch (Exception e) {
                                System.out.println("Invalid port " + cl.getOptionValue("port") + ", using " + iAdminPort);
                        }
                }
                
                // Create ComponentBundle fuer Port 
                ComponentBundle ocb = new ComponentBundle();
                
                
                // Generate new Component
                Component component = new Component();
                

                // Stelle die Componente fuer den gegebenen Port
                _mComponentBundles.put(iAdminPort, ocb);

                // Fuege Component zur CB
                ocb.oComponent = component;
                
                // Merke Port
                ocb.iPort = iAdminPort;


                boolean bAdminSSL = false;
                // The keystore is written anew on each start, so its password is made anew too
                String sKeystorePassword = UUID.randomUUID().toString();
                
                // No keystore and no admin SSL if insecure is set
                if (!cl.hasOption("i")) {
                        _keymanager = new KeyManager( new KeyImpl());
                        
                        // Create Keystore
                        _keymanager.createKeystore("./keystore", sKeystorePassword);
                        
                        try {
                                bAdminSSL = Boolean.parseBoolean(_h2Dao.getSetting("adminssl"));
                        } catch (Exception e) {
                        }
                }

                
                if (bAdminSSL) {
                        Server server = ocb.oComponent.getServers().add(Protocol.HTTPS, iAdminPort);
                        // Keystore, Keystorepasswort und Keypasswort setzen
                        server.getContext().getParameters().add("keystorePath", "./keystore");
                        server.getContext().getParameters().add("keystorePassword", sKeystorePassword);
                        server.getContext().getParameters().add("keyPassword", sKeystorePassword);
                } else {
                        component.getServers().add(Protocol.HTTP, iAdminPort);
                }
                
                
                // Add the client protocol
                component.getClients().add(Protocol.FILE);

                // Attach the Admin Application to the host
                // ALl Apps on this component belongs to this AppBundle
                AppBundle ab = new AppBundle();
               
                // Check if license file exists and create it
                ab.checkAndCreateLicense();
                ab.setSessionTokens(new HashMap<>());
                
                // Create a new Configuration instance
                ab.setConf( new Config());
                ab.getConf().setsConfigName("Admin_Server");
                ab.getConf().setiServicePort(iAdminPort);
                ab.getConf().setbEnableAudit(false);
                ab.getConf().setbEnableLogfile(true);
                ab.getConf().setiLogfileLogLevel(5);
                ab.getConf().setsLogfilePath("logs");
                        

                // Check if logging dir exists
                File logdir = new File("logs");
                if (!logdir.exists()) {
                        logdir.mkdir();
                }
                
                
                // Initialize logging
                try {
                        ab.setLogger(new LogManager(ab.getConf()));
                } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(Messages.getString("LdapRest.ErrorInitLoggingForAdmin"));
                        System.exit(99);
                }
                
                // Main Logger is the Adminapp logger
                mainlogger = ab.getLogger();

                
                mainlogger.addLog(Messages.getString("LdapRest.StartRestAdminService"), 3, null);
                
                // Create instance
                ab.app = new MainApplication(); 
                component.getDefaultHost().attach(ab.app);
                ocb.alApps.add(ab);
                
                // Get all Configurations
                for (String sConfigname : _h2Dao.getObjectNames()) {
                        Config oConfig = (Config) _h2Dao.getObject(sConfigname);
                        
                        // Only add them if activated
                        if (oConfig.isbActive()) {
                               
                                String connectionName = oConfig.getsLdapConnectionName();
                                
                                if (connectionName != null) {
                                        Connections ldapServers = (Connections) _h2Dao.getLdapConnection(connectionName);
                                        oConfig.setalLdapServers(ldapServers);
                                }
                                
                                // Create a component for each port of the config that has none yet
                                if (oConfig.isbDoHttpS() && !cl.hasOption("insecure") && !_mComponentBundles.containsKey(oConfig.getiServicePortS())) {
                                        ocb = new ComponentBundle();
                                        ocb.iPort = oConfig.getiServicePort();
                                        ocb.iPortS = oConfig.getiServicePortS();
                                        ocb.oComponent = new Component();
                                        mainlogger.addLog(Messages.getString("LdapRest.EnableHttpsForPort") + ocb.iPortS, 3, null);
                                        Server server = ocb.oComponent.getServers().add(Protocol.HTTPS, ocb.iPortS);
                                        server.getContext().getParameters().add("keystorePath", "./keystore");
                                        server.getContext().getParameters().add("keystorePassword", sKeystorePassword);
                                        server.getContext().getParameters().add("keyPassword", sKeystorePassword);

                                        _mComponentBundles.put(ocb.iPortS, ocb);
                                }
                                        
                                if (oConfig.isbDoHttp() && !_mComponentBundles.containsKey(oConfig.getiServicePort())) {
                                        ocb = new ComponentBundle();
                                        ocb.iPort = oConfig.getiServicePort();
                                        ocb.oComponent = new Component();
                                        ocb.oComponent.getServers().add(Protocol.HTTP, ocb.iPort);
                                        
                                        _mComponentBundles.put(ocb.iPort, ocb);
                                }
                                // Create a new AppBundle
                                ab = new AppBundle();
                                ab.setSessionTokens(new HashMap<>());
                                ab.setConf(oConfig);
                                try {
                                        ab.setLogger(new LogManager(ab.getConf()));
                                        ab.app = new RestApplication(ab); 
                                        ab.setLdap(LdapManager.getInstance());
                                        if (oConfig.isbDoHttp()) {
                                                _mComponentBundles.get(oConfig.getiServicePort()).alApps.add(ab);
                                                _mComponentBundles.get(oConfig.getiServicePort()).oComponent.getDefaultHost().attach("/" + ab.getConf().getsConfigName().toLowerCase(), ab.app);
                                        }
                                        // No HTTPS server exists when insecure is set
                                        if (oConfig.isbDoHttpS() && !cl.hasOption("insecure")) {
                                                _mComponentBundles.get(oConfig.getiServicePortS()).alApps.add(ab);
                                                _mComponentBundles.get(oConfig.getiServicePortS()).oComponent.getDefaultHost().attach("/" + ab.getConf().getsConfigName().toLowerCase(), ab.app);
                                        }
                                } catch (IOException e) {
                                        mainlogger.addLog(Messages.getString("LdapRest.CannotStartLogmanager") + oConfig.getsConfigName(), 1, e.getMessage());
                                        mainlogger.addLog(Messages.getString("LdapRest.ComponentNotStarted") + oConfig.getsConfigName(), 1, e.getMessage());
                                }
                        }
                }
                
                
                // for each servers
                for (Integer iKey : _mComponentBundles.keySet() ) {
                        mainlogger.addLog(Messages.getString("LdapRest.StarComponentOnPort") + _mComponentBundles.get(iKey).iPort, 3, null);
                        // For each app on this server
                        for (AppBundle _tempAb : _mComponentBundles.get(iKey).alApps) {
                                mainlogger.addLog(Messages.getString("LdapRest.ContainApp")  + _tempAb.getConf().getsConfigName(), 3, null);
                        }
                        try {
                                _mComponentBundles.get(iKey).oComponent.start();
                        } catch (Exception e) {
                                e.printStackTrace();
                                mainlogger.addLog(Messages.getString("LdapRest.UnabletoStartComponentOnPort") + _mComponentBundles.get(iKey).iPort, 1, e.getMessage());
                        }
                }
        }
        
 

        
        /**
         * Returns a setting from the h2database
         * 
         * @param sSetting the setting to get
         * @return the seeting as String
         */
        public String getSetting( String sSetting ) {
                try {
                        return _h2Dao.getSetting(sSetting);
                } catch (Exception e) {
                        return null;
                }
        }
        
        
        /**
         * Sets or update a setting in the h2database
         * @param sSettingName
         * @param sSettingValue
         */
        public void setSetting(String sSettingName, String sSettingValue) {
                _h2Dao.setSetting(sSettingName, sSettingValue);
        }

        /**
         * Returns all of the stored settings
         * 
         * @return the map of the settings
         */
        public Map< String, String > getSettings() {
                return _h2Dao.getSettings();
        }

        /**
         * Returns all of the stored Configurations 
         * 
         * @return the array of Configurations
         */
        public ArrayList< String > getConfigList() {
                return _h2Dao.getObjectNames();
        }

 
        /**
         * Returns all the information of the given configuration. Also fetches the
         * LDAP connection information
         * 
         * @param sConfigName the configuration to get
         * @return the configuration as config object
         */
        public Config getConfig(String sConfigName) {
                Config config = (Config)_h2Dao.getObject(sConfigName);
                String connectionName = config.getsLdapConnectionName();
                
                if (connectionName != null) {
                        Connections ldapServers = (Connections) _h2Dao.getLdapConnection(connectionName);
                        config.setalLdapServers(ldapServers);
                }
                
                return config;
        }

        /**
         * Sets or updates a configuration
         * 
         * @param oConfig the configuration to save
         */
        public void setConfig(Config oConfig) {
                _h2Dao.saveObject(oConfig.getsConfigName(), oConfig);
        }

        /**
         * Tries to delete a config
         * 
         * @param sConfigName  the config to delete
         */
        public void delConfig(String sConfigName) {
                _h2Dao.delObject(sConfigName);
        }
        
        /**
         * Sets or updates a LDAP connections Configuration
         * 
         * @param oConnections the connection configuration
         */
        public void setConnection(Connections oConnections) {
                _h2Dao.saveConnection(oConnections.connectionName, oConnections);
        }

        /**
         * Returns a LDAP connection configuration
         * 
         * @param sConnectionName the configuration to get
         * @return the connection configuration
         */
        public Connections getConnection(String sConnectionName) {
                return (Connections)_h2Dao.getLdapConnection(sConnectionName);
        }

        /**
         * Returns all the LDAP connections configurations
         * 
         * @return array of connections
         */
        public ArrayList<Connections> getConnectionList() {
                return _h2Dao.getConnections();
        }

        /**
         * Deletes a connection configuration
         * 
         * @param sConnectionName the connection
         */
        public void delConnection(String sConnectionName) {
                _h2Dao.delConnection(sConnectionName);
        }
        
        /**
         * Returns all existing tokens
         * 
         * @return the array of tokens
         */
        public ArrayList< String > getTokenList() {
                return _h2Dao.getTokens();
        }

        /**
         * Sets or updates a new tokens password
         * 
         * @param sToken the token to save
         * @param sPassword the password this token should have
         */
        public void setToken(String sToken, String sPassword) {
                _h2Dao.setToken(sToken, sPassword);
        }
        
        /**
         * Delete a token
         * 
         * @param sToken the token to delete
         */
        public void delToken(String sToken) {
                _h2Dao.delToken(sToken);
        }

        
        /**
         * Returns the password for a token
         * 
         *
         * @param token the token as sent by the client
         * @return the password stored for this token
         */
        protected String getPasswordForToken(char[] token) {
                return _h2Dao.getPasswordForToken(new String(token));
        }
        
        /**
         * Returns the main Logger (activity of rest admin to h2)
         * 
         * @return the logger
         */
        public LogManager getLogger() {
                return mainlogger;
        }


        public void restart() {
                bRestart = true;
        }
}
