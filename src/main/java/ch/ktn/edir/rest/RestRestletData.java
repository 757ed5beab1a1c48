/*
 * Mutable holder for the app bundle, verifier, scripter and request id that processing a REST
 * request needs. Setters store references unchanged, with no null checks.
 */
package ch.ktn.edir.rest;

/**
 * Holds the data needed to process a REST request
 */
public class RestRestletData {
        // Fuer die eigentliche Verarbeitung benoetigte Daten
        private AppBundle _ab;
        private MyVerifier _mv;
        private Scripter _scripter;
        
        /**
         * Unlike the other values, the request id is a public field with no accessors.
         */
        public String sRequestId;
        
        public AppBundle getAppBundle() {
                return _ab;
        }
        
        public void setAppBundle(AppBundle ab) {
                _ab = ab;
        }
        
        public MyVerifier getVerifier() {
                return _mv;
        }
        
        public void setVerifier(MyVerifier mv) {
                _mv = mv;
        }

        public Scripter getScripter() {
                return _scripter;
        }
        
        public void setScripter(Scripter scripter) {
                _scripter = scripter;
        }
}
