/*
 * Looks up user-facing text by key in two resource bundles, both loaded once when the class is
 * first used. German is picked when the LdapRest singleton's "language" setting is "de", ignoring
 * case; any other value, or no value, picks English.
 */
package ch.ktn.edir.rest;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds the translations of all Messages
 *
 */
public class Messages {
        private static final String BUNDLE_NAME = "ch.ktn.edir.rest.messages"; //$NON-NLS-1$

        private static final ResourceBundle RESOURCE_BUNDLE_EN = ResourceBundle.getBundle(
                BUNDLE_NAME, new Locale("en")); //$NON-NLS-1$

        private static final ResourceBundle RESOURCE_BUNDLE_DE = ResourceBundle.getBundle(
                BUNDLE_NAME, new Locale("de")); //$NON-NLS-1$

        private Messages() {
        }

        public static String getString(String key) {
                try {
                        // getSetting returns null when the setting cannot be read, so the null
                        // check comes first and English is the fallback.
                        if ( LdapRest.getInstance().getSetting("language") != null && LdapRest.getInstance().getSetting("language").equalsIgnoreCase("de") ) {
                                return RESOURCE_BUNDLE_DE.getString(key);
                        } else {
                                return RESOURCE_BUNDLE_EN.getString(key);
                        }
                } catch (MissingResourceException e) {
                        // A missing key "Foo" returns "!Foo!", so a missing translation shows up
                        // visibly instead of throwing.
                        return '!' + key + '!';
                }
        }
}
