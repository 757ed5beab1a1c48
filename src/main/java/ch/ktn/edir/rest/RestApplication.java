package ch.ktn.edir.rest;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

/**
 * Main Service Class
 *
 */
public class RestApplication extends Application {
        
        // URL
        public static final String ROOT_URI = "file://";

        // LDAP Verbindungen fuer diese Applikation (Verbindungen zu den Servern)
        private AppBundle _ab;
        
        /**
         * Initialize this object
         * 
         * @param ab Objekt mit Verbindungsstatus zu LDAP
         */
        public RestApplication(AppBundle ab) {
                _ab = ab;
        }
 
        
        /**
         * Erzeugt die RestletAppklikation
         * 
         * @see org.restlet.Application#createInboundRoot()
         * @return Dei Restletklasse, die die Anfrage evtl. anders behandlen soll
         */
        @SuppressWarnings("resource")
        @Override
        public synchronized Restlet createInboundRoot() {
        
                // Modus, in welchen die Anfrageverarbeitung gedacht ist
                final Router restrouter = new Router(getContext());
                final Router router = new Router(getContext());
                
                // Anhand des Pfades wird dann das letztendliche Ziel gesucht - ohne das Protokoll
                restrouter.setDefaultMatchingMode(Template.MODE_EQUALS);

                // Multiple here - we want to do that
                RestRestlet oRestRes = new RestRestlet(_ab);
                
                // If someone accesses one resource with an unknown command
                restrouter.attachDefault(oRestRes);

                
                if (_ab.getConf().isbBasicAuth()) {
                        final ChallengeAuthenticator guard = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC, Messages.getString("RestApplication.ProtectedArea"));
                        final MyVerifier myVerifier = new MyVerifier(_ab);
                        // Pruefe immer ob man gueltig ist
                        guard.setVerifier(myVerifier);
                        guard.setNext(restrouter);
                        router.attach(guard);
                } else {
                        router.attach(restrouter);
                }

                return router;
        }
}
