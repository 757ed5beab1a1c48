package ch.ktn.edir.rest;

import java.nio.file.Paths;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.Directory;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.MapVerifier;

/**
 * Handlet den Main Service
 *
 */
public class MainApplication extends Application {

        // URL Path, wo alle Ressorcen gefunden werden koennen
        public static final String ROOT_URI = "file://";

        
        /**
         * Erzeugt die RestletAppklikation
         * 
         * @see org.restlet.Application#createInboundRoot()
         * @return Dei Restletklasse, die die Anfrage evtl. anders behandlen soll
         */
        @Override
        public synchronized Restlet createInboundRoot() {

                // Modus, in welchen die Anfrageverarbeitung gedacht ist
                Router adminrouter = new Router(getContext());
                Router router = new Router(getContext());

                router.setDefaultMatchingMode(Template.MODE_STARTS_WITH);
                adminrouter.setDefaultMatchingMode(Template.MODE_EQUALS);
                
                String sCurrentPath = Paths.get(".").toAbsolutePath().normalize().toUri().toString();

                // A URI takes '/' as its separator on every system
                final Directory dir = new Directory(getContext(), sCurrentPath
                                + "/" + "resources" + "/");
                // Enable or disable directory listing.
                dir.setListingAllowed(true);
                // Allow access to sub directories.
                dir.setDeeplyAccessible(true);
                // Enables or disables automatic content negociation of the variants.
                dir.setNegotiatingContent(true);
                                
                
                // Anhand des Pfades wird dann das letztendliche Ziel gesucht - ohne das Protokoll
                adminrouter.attach("/admin", AdminRessource.class);
                adminrouter.attach("/config", ConfigRessource.class);
                adminrouter.attach("/connections", ConnectionsRessource.class);
                adminrouter.attach("/connections/{connection}", ConnectionsRessource.class);
                adminrouter.attach("/token", TokenRessource.class);
                adminrouter.attach("/token/{token}", TokenRessource.class);
                adminrouter.attach("/config/{configname}", ConfigRessource.class);
                adminrouter.attach("/template", TemplateRessource.class);
                adminrouter.attach("/servicerestart", RestartRessource.class);

                adminrouter.attach("/", IndexRessource.class, Template.MODE_EQUALS);
                adminrouter.attach("/i18n/{ressource}", I18NRessource.class, Template.MODE_EQUALS);

                adminrouter.attach("/res", dir, Template.MODE_STARTS_WITH);

                // Admin section is protected only if a password is set
                if ( (LdapRest.getInstance().getSetting("password") != null) && (LdapRest.getInstance().getSetting("password").length() > 0 )) {
                        final ChallengeAuthenticator guard = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC, Messages.getString("MainApplication.AdminSection"));
                        final MapVerifier mapVerifier = new MapVerifier();
                        // Load MapVerifier with a single user.
                        mapVerifier.getLocalSecrets().put(LdapRest.getInstance().getSetting("username"), LdapRest.getInstance().getSetting("password").toCharArray());
                        // Pruefe immer ob man gueltig ist
                        guard.setVerifier(mapVerifier);
                        // Protect it.
                        guard.setNext(adminrouter);
                        router.attach(guard);
               } else {
                       router.attach(adminrouter);
               }
                
                return router;
        }
}
