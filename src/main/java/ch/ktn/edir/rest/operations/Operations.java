package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * This class is used to do operations
 * 
 */
public class Operations extends Helpers {

    /**
     * Substitutes the input with the attribute name, if the objectconfig has an alias for it
     * @param oObjectConfig The object config of the object
     * @param sInputName The input, which should be substituted
     * @return The substituted value
     */
    protected static String getInputAlias(ObjectConfig oObjectConfig, String sInputName) {
        String sResult = sInputName;
        for (AttributeConfig oac : oObjectConfig.getAlAttributes()) {
            if (oac.getsAttributeAlias() != null && oac.getsAttributeAlias().equalsIgnoreCase(sInputName)) {
                sResult = oac.getsAttrname();
            }
        }
        return sResult;
    }

    /**
     * Test if the objectconfig has an alias for the input
     * @param oObjectConfig The object config of the object
     * @param sInputName The input, which should be substituted
     * @return True, if an alias exists for the input
     */
    protected static boolean hasInputAlias(ObjectConfig oObjectConfig, String sInputName) {
        if (sInputName != null && oObjectConfig.getAlAttributes() != null) {
            for (AttributeConfig oac : oObjectConfig.getAlAttributes()) {
                if (oac.getsAttributeAlias() != null && oac.getsAttributeAlias().equalsIgnoreCase(sInputName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Replaces the keys of the map, for which the objectconfig has an alias
     * @param oObjectConfig The object config of the object
     * @param inMap The input map, which should be substituted
     * @return The substituted map
     */
    protected static Map<String, ArrayList<String>> replaceKeys(ObjectConfig oObjectConfig, Map<String, ArrayList<String>> inMap) {
        Map<String, ArrayList<String>> tempMap = new HashMap<>();

        for (Map.Entry<String, ArrayList<String>> entry : inMap.entrySet()) {
            if (Operations.hasInputAlias(oObjectConfig, entry.getKey()))
                tempMap.put(Operations.getInputAlias(oObjectConfig, entry.getKey()), entry.getValue());
            else
                tempMap.put(entry.getKey(), entry.getValue());
        }

        return tempMap;
    }

    /**
     * Check if the attribute is searchable for the given objectconfig
     * @param ooc The object config to check
     * @param sAttr The attribute to check, if its searchable
     * @return If true, if the attribute is searchable
     */
    protected static boolean isAttrSearchable(ObjectConfig ooc, String sAttr) {
        for (AttributeConfig ac : ooc.getAlAttributes())
            if (ac.getsAttrname().equalsIgnoreCase(sAttr))
                if (ac.isbSearchable()) {
                    return true;
                }

        return false;
    }

    /**
     * Check if the attribute is writable for the given objectconfig
     * @param ooc The object config to check
     * @param sAttr The attribute to check, if its writable
     * @return If true, if the attribute is writable
     */
    protected static boolean isAttrWritable(ObjectConfig ooc, String sAttr) {
        for (AttributeConfig ac : ooc.getAlAttributes())
            if (ac.getsAttrname().equalsIgnoreCase(sAttr))
                if (ac.isbWrite())
                    return true;

        return false;
    }

    /**
     * Check if the attribute is readable for the given objectconfig
     * @param ooc The object config to check
     * @param sAttr The attribute to check, if its readable
     * @return If true, if the attribute is readable
     */
    protected static boolean isAttrReadable(ObjectConfig ooc, String sAttr) {
        for (AttributeConfig ac : ooc.getAlAttributes())
            if (ac.getsAttrname().equalsIgnoreCase(sAttr))
                if (ac.isbRead())
                    return true;

        return false;
    }

    /**
     * Check if the attribute is the naming attribute for the given objectconfig
     * @param ooc The object config to check
     * @param sAttr The attribute to check, if its naming
     * @return If true, if the attribute is naming
     */
    protected static boolean isAttrNaming(ObjectConfig ooc, String sAttr) {
        for (AttributeConfig ac : ooc.getAlAttributes())
            if (ac.getsAttrname().equalsIgnoreCase(sAttr))
                if (ac.isbNaming())
                    return true;

        return false;
    }

    /**
     * Tells if a DN is a base DN or lies below it, compared component by component without regard
     * to case
     * @param sDn The DN to check
     * @param sBaseDn The base DN
     * @return True, if the DN is in the subtree of the base DN; false also for a DN that is not valid
     */
    protected static boolean isInSubtree(String sDn, String sBaseDn) {
        try {
            return new Dn(sDn.toLowerCase()).isDescendantOf(new Dn(sBaseDn.toLowerCase()));
        } catch (LdapInvalidDnException e) {
            return false;
        }
    }

    /**
     * Closes the cursor and releases the connection of an operation, whatever state they are in
     * @param mlc The connection, or null if none was obtained
     * @param cursor The cursor, or null if no search was made
     */
    protected static void release(ManagedLdapConn mlc, SearchCursor cursor) {
        try {
            if (cursor != null)
                cursor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mlc != null)
            mlc.setUnused();
    }

    protected static SearchRequest createDefaultSearchRequest() {
        SearchRequest sr = new SearchRequestImpl();
        sr.setScope(SearchScope.SUBTREE);
        sr.setTimeLimit(20);
        sr.setSizeLimit(0);
        return sr;
    }

}
