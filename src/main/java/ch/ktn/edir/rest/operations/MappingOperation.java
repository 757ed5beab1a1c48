package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.Instance;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;

public class MappingOperation extends Operations {

    /**
     * Maps all input attributes, parsed in from JSON, to the correct LDAP
     * attributes based on config aliases
     * 
     * @param oObjectConfig The object configuration
     * @param oRestRequest The current request
     */
    public static void mapInput(ObjectConfig oObjectConfig, RestRequest oRestRequest) {
        // Search, modify, create and delete sections are each optional; only the non-null ones are
        // mapped, and a request may carry several.
        if (oRestRequest.oSearch != null) {
            if (oRestRequest.oSearch.ReadAttributes != null)
                for (int iCount = 0; iCount < oRestRequest.oSearch.ReadAttributes.size(); iCount++) {
                    // Aliases are replaced in place by index, so the order of ReadAttributes is
                    // kept.
                    if (hasInputAlias(oObjectConfig, oRestRequest.oSearch.ReadAttributes.get(iCount)))
                        oRestRequest.oSearch.ReadAttributes.set(iCount,
                                getInputAlias(oObjectConfig, oRestRequest.oSearch.ReadAttributes.get(iCount)));
                }
            if (hasInputAlias(oObjectConfig, oRestRequest.oSearch.SearchAttribute))
                oRestRequest.oSearch.SearchAttribute = getInputAlias(oObjectConfig, oRestRequest.oSearch.SearchAttribute);
        }
        if (oRestRequest.oModify != null) {
            // replaceKeys returns a map that is assigned back, so the request holds the mapped
            // keys afterwards.
            if (oRestRequest.oModify.addvalues != null)
                oRestRequest.oModify.addvalues = replaceKeys(oObjectConfig, oRestRequest.oModify.addvalues);
            if (oRestRequest.oModify.remvalues != null)
                oRestRequest.oModify.remvalues = replaceKeys(oObjectConfig, oRestRequest.oModify.remvalues);
            if (oRestRequest.oModify.repvalues != null)
                oRestRequest.oModify.repvalues = replaceKeys(oObjectConfig, oRestRequest.oModify.repvalues);
            if (hasInputAlias(oObjectConfig, oRestRequest.oModify.SearchAttribute))
                oRestRequest.oModify.SearchAttribute = getInputAlias(oObjectConfig, oRestRequest.oModify.SearchAttribute);
        }
        if (oRestRequest.oCreate != null && oRestRequest.oCreate.addvalues != null)
            oRestRequest.oCreate.addvalues = replaceKeys(oObjectConfig, oRestRequest.oCreate.addvalues);
        if (oRestRequest.oDelete != null && hasInputAlias(oObjectConfig, oRestRequest.oDelete.SearchAtttribute))
            oRestRequest.oDelete.SearchAtttribute = getInputAlias(oObjectConfig, oRestRequest.oDelete.SearchAtttribute);
    }

    /**
     * Maps all output attributes to the correct output names based on config
     * aliases
     * 
     * @param oObjectConfig The object configuration
     * @param oRestResponse The current response
     * @param oRestRequest The current request
     */
    public static void mapOutput(ObjectConfig oObjectConfig, RestResponse oRestResponse, RestRequest oRestRequest) {
        String sServicename = null;
        // Only a search request carries a Service name, so a null sServicename means this request
        // did not read data.
        if (oRestRequest.oSearch != null && oRestRequest.oSearch.Service != null) {
            sServicename = oRestRequest.oSearch.Service;
        }
        // We just map if the service is/was search, all other requests
        // have an empty alInstances all other (create, delete, modify,
        // setpassword) do not read data
        if (sServicename != null && oRestResponse.alInstances != null && oObjectConfig.getAlAttributes() != null) {
            for (AttributeConfig oac : oObjectConfig.getAlAttributes()) {
                if (oac.getsAttributeAlias() != null && oac.getsAttributeAlias().length() > 0) {
                    for (Instance oInstance : oRestResponse.alInstances) {
                        // If the alias is the lowercase key itself, renaming would remove the key
                        // just written. For example, with attribute "CN" and alias "cn",
                        // put("cn") followed by remove("cn") would drop the value.
                        if (!oac.getsAttrname().toLowerCase().equals(oac.getsAttributeAlias())) {
                            // Values arrive keyed by lowercase attribute names.
                            if (oInstance.values.containsKey(oac.getsAttrname().toLowerCase()))
                            {
                                // The value is put under the alias before the lowercase key is
                                // removed, so it is never lost between the two calls.
                                oInstance.values.put(oac.getsAttributeAlias(),
                                        oInstance.values.get(oac.getsAttrname().toLowerCase()));
                                oInstance.values.remove(oac.getsAttrname().toLowerCase());
                            }
                        }
                    }
                } else {
                    for (Instance oInstance : oRestResponse.alInstances) {
                        // With no alias, only the configured case is restored, so "givenname"
                        // becomes "givenName". An all-lowercase name is skipped, because putting
                        // and removing the same key would delete the value.
                        if (!oac.getsAttrname().equals(oac.getsAttrname().toLowerCase())) {
                            if (oInstance.values.containsKey(oac.getsAttrname().toLowerCase()))
                            {
                                oInstance.values.put(oac.getsAttrname(), oInstance.values.get(oac.getsAttrname().toLowerCase()));
                                oInstance.values.remove(oac.getsAttrname().toLowerCase());
                            }
                        }
                    }
                }
            }
        }
    }
}
