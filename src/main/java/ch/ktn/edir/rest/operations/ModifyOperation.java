package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.Modify;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapAttributeInUseException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchAttributeException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;

public class ModifyOperation extends Operations {

    /**
     * This is the service modify, it changes, add or removes attributes from
     * the found objects
     * 
     * @param oRestRestletData
     *            the current restful rest-let data object
     * @param rr
     *            the current RestResponse
     * @param re
     *            the current rest request
     * @param sUsername
     *            the current username, if we use classic basic auth, null
     *            otherwise
     * @return a modified response
     * @see ch.ktn.edir.rest.interfaces.RestResponse
     */

    public static RestResponse modifyRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re,
            String sUsername) {
        ManagedLdapConn mlc = null;
        SearchCursor cursor = null;
        try {
            // With classic basic auth the connection is obtained for sUsername, so LDAP applies
            // that user's rights.
            mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
            final LdapConnection lc = mlc.getConnection();
            // We start with the objects section
            ObjectConfig oObjectConfig = getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);
            if (oObjectConfig != null) {
                // We store all found objects, matching our query in an arraylist
                ArrayList<String> alObjects = new ArrayList<String>();
                if (oObjectConfig.isbWrite()) {
                    if (re.oModify.dn != null) {
                        // A given DN is accepted only if it lies in the subtree of the configured
                        // base DN, compared component by component without regard to case. For
                        // example, "cn=a,ou=x,o=y" passes for base "ou=x,o=y", "cn=a,ou=wou=x,o=y"
                        // does not. A DN outside the base is refused with 403 before any LDAP call.
                        if (isInSubtree(re.oModify.dn, oObjectConfig.getsBaseDN())) {
                            // If we have a given DN, we modify just this object
                            alObjects.add(re.oModify.dn);
                            // The DN is recorded for audit before the modify is attempted, so it
                            // is listed even if the modify fails.
                            rr.oAudit.alObjectNames.add(re.oModify.dn);
                            modifyEntry(oRestRestletData, lc, oObjectConfig, re.oModify.dn, re.oModify, oRestRestletData.getAppBundle().getConf().isbPartialOps(),
                                    rr.oRestStatus);
                        } else {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.ModifyNotAllowed")); //$NON-NLS-1$
                        }
                    } else if (re.oModify.SearchAttribute != null && re.oModify.SearchValue != null) {
                        // First we search for our objects which match the
                        // correct attribute and value pair
                        String sFilter = "(&(" + oObjectConfig.getsFilter() + ")(" + FilterEncoder.encodeFilterValue(re.oModify.SearchAttribute) + "=" //$NON-NLS-1$
                                + FilterEncoder.encodeFilterValue(re.oModify.SearchValue) + "))"; //$NON-NLS-1$
                        // The search request is always the same for all object
                        // types.
                        SearchRequest sr = createDefaultSearchRequest();
                        sr.setBase(new Dn(oObjectConfig.getsBaseDN()));
                        sr.setFilter(sFilter);
                        // This is important. We REALLY just want the DN
                        sr.addAttributes("dn"); //$NON-NLS-1$
                        oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "] " + Messages.getString("RestRestlet.ModifyRequestSearch"), 4, //$NON-NLS-1$ //$NON-NLS-2$
                                sr.toString());
                        cursor = lc.search(sr);
                        while (cursor.next()) {
                            final Response response = cursor.get();
                            if (response instanceof SearchResultEntry) {
                                final Entry resultEntry = ((SearchResultEntry) response).getEntry();
                                oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "] " + Messages.getString("RestRestlet.ModifyRequestSearchFound"), //$NON-NLS-1$ //$NON-NLS-2$
                                        4, resultEntry.toString());
                                String dn = resultEntry.getDn().toString();
                                // Add objects until we have two in
                                alObjects.add(dn);
                                rr.oAudit.alObjectNames.add(dn);
                                // If more matches are ok, and
                                // the request wants to add it to more
                                // then one object, we don't end our while
                                // cycle
                                if (!oObjectConfig.isbAllowMultiple() || !re.oModify.MultiMatch)
                                    // If we have moer then one hits...
                                    if (alObjects.size() > 1) {
                                        break;
                                    }
                            }
                        }
                        cursor.close();

                        // The config check comes first, so a config ban answers 403 even when the
                        // document also forbids multiple matches (412).
                        if (!oObjectConfig.isbAllowMultiple() && alObjects.size() > 1) {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.MultiNotAllowedByConfig")); //$NON-NLS-1$
                        } else if (!re.oModify.MultiMatch && alObjects.size() > 1) {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_412_PRECONDITION_FAILED, Messages.getString("RestRestlet.MultiNotAllowedByDocument")); //$NON-NLS-1$
                        } else if (alObjects.size() == 0) {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_412_PRECONDITION_FAILED, Messages.getString("RestRestlet.NothingFound")); //$NON-NLS-1$
                        } else {
                            // We want to modify all found objects.
                            for (String dn : alObjects) {
                                modifyEntry(oRestRestletData, lc, oObjectConfig, dn, re.oModify, oRestRestletData.getAppBundle().getConf().isbPartialOps(),
                                        rr.oRestStatus);
                            }
                        }
                    } else {
                        setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.NoKeyDnOrSearchAttr")); //$NON-NLS-1$
                    }
                } else {
                    setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.ModifyNotAllowed")); //$NON-NLS-1$
                }
            }
        } catch (LdapException e) {
            setHtmlStatus(oRestRestletData, rr.oRestStatus,
                    HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
        } catch (CursorException e) {
            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.LdapCursorError") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
        } catch (IOException e) {
            setHtmlStatus(oRestRestletData, rr.oRestStatus,
                    HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.LdapCursorUnableToClose") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
        } finally {
            // Finally we close and release the ldap connection, also after a failure
            release(mlc, cursor);
        }
        return rr;
    }

    /**
     * This helper method modifies or tries to modify all changes in a modify
     * object
     * 
     * @param oRestRestletData
     *            the current RestRestletData
     * @param lc
     *            the current ldap connection
     * @param oObjectConfig
     *            the current ObjectConfig valid for this entry
     * @param dn
     *            the current DN which should be modified
     * @param oModify
     *            the modify object containing the data for the LDAP server
     * @param bTryFallback
     *            if our modify fails, and this is true, we try to apply each
     *            modification, and then each value, separately
     * @param oRestStatus
     *            the current status object
     * @see ch.ktn.edir.rest.interfaces.RestResponse
     */

    private static void modifyEntry(RestRestletData oRestRestletData, LdapConnection lc, ObjectConfig oObjectConfig, String dn, Modify oModify,
            boolean bTryFallback,
            Status oRestStatus) {
        // These modifications to apply, one per writable attribute
        ArrayList<Modification> oMods = new ArrayList<Modification>();

        // Now we process the write commands...

        if (oModify.addvalues != null) {
            for (Map.Entry<String, ArrayList<String>> pairs : oModify.addvalues.entrySet()) {
                // An attribute that is not writable is skipped with 206 and an error entry, while
                // the other attributes are still applied. Loose rights bypass the writability
                // check entirely.
                if (!isAttrWritable(oObjectConfig, pairs.getKey()) && !oObjectConfig.isbLooseRights()) {
                    oRestStatus.Errors.add(pairs.getKey() + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$
                    setHtmlStatus(oRestRestletData, oRestStatus,
                            HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, pairs.getKey() + " " + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    // All values for one attribute go into a single modification.
                    Modification mod = new DefaultModification(ModificationOperation.ADD_ATTRIBUTE, pairs.getKey(),
                            pairs.getValue().toArray(new String[0]));
                    oMods.add(mod);
                }
            }
        }
        if (oModify.remvalues != null) {
            for (Map.Entry<String, ArrayList<String>> pairs : oModify.remvalues.entrySet()) {
                if (!isAttrWritable(oObjectConfig, pairs.getKey()) && !oObjectConfig.isbLooseRights()) {
                    oRestStatus.Errors.add(pairs.getKey() + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$
                    setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, pairs.getKey() + " " + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    Modification mod = new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE, pairs.getKey(),
                            pairs.getValue().toArray(new String[0]));
                    oMods.add(mod);
                }
            }
        }
        if (oModify.repvalues != null) {
            for (Map.Entry<String, ArrayList<String>> pairs : oModify.repvalues.entrySet()) {
                if (!isAttrWritable(oObjectConfig, pairs.getKey()) && !oObjectConfig.isbLooseRights()) {
                    oRestStatus.Errors.add(pairs.getKey() + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$
                    setHtmlStatus(oRestRestletData, oRestStatus,
                            HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, pairs.getKey() + " " + Messages.getString("RestRestlet.WriteNotAllowed")); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    Modification mod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, pairs.getKey(),
                            pairs.getValue().toArray(new String[0]));
                    oMods.add(mod);
                }
            }
        }

        try {
            // For sensitive object types the modification contents are not logged; only a
            // placeholder message is written.
            if (!oObjectConfig.isbSensible()) {
                for (Modification oTemp : oMods) {
                    oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "] " + Messages.getString("RestRestlet.ModifyCommand"), 4, oTemp.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }

            } else {
                oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "] " + Messages.getString("RestRestlet.ModifyCommand"), 4, //$NON-NLS-1$ //$NON-NLS-2$
                        Messages.getString("RestRestlet.SensitiveData")); //$NON-NLS-1$
            }
            // All modifications go in one LDAP modify request, which the server applies completely
            // or not at all.
            lc.modify(dn, oMods.toArray(new Modification[0]));
            // Success is recorded per entry, so with several DNs the status reflects the last call
            // made.
            setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_200_OK, Messages.getString("RestRestlet.Ok")); //$NON-NLS-1$

        } catch (LdapNoSuchAttributeException | LdapAttributeInUseException e) {
            if (bTryFallback) {
                // The status is lowered to 206 only if it still reads 200, for example after an
                // earlier entry in the same request succeeded.
                if (oRestStatus.StatusCode == HtmlCodes.SUCCESS_200_OK) {
                    setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, Messages.getString("RestRestlet.NotAllObjects")); //$NON-NLS-1$
                }
                // Each modification is retried on its own, so the ones the server accepts are
                // applied even though the combined request failed.
                for (Modification m : oMods) {
                    try {
                        lc.modify(dn, m);
                        setHtmlStatus(oRestRestletData, oRestStatus,
                                HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, Messages.getString("RestRestlet.NotAllAttributesValues")); //$NON-NLS-1$
                    } catch (LdapException e1) {
                        // If a single modification still fails, its values are retried one by one.
                        // Each value that fails is reported in Errors without stopping the
                        // remaining values. Once a value of a replace is applied, the further values
                        // are added to it, so they do not replace each other.
                        ModificationOperation op = m.getOperation();
                        for (Value<?> v : m.getAttribute()) {
                            // Each value is passed as bytes, so the single-value modification is
                            // built the same way for string and binary values.
                            Modification m2 = new DefaultModification(op, m.getAttribute().getId(), new byte[][] { v.getBytes() });
                            try {
                                lc.modify(dn, m2);
                                if (op == ModificationOperation.REPLACE_ATTRIBUTE)
                                    op = ModificationOperation.ADD_ATTRIBUTE;
                                setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_206_PARTIAL_CONTENT, Messages.getString("RestRestlet.NotAllAttributes")); //$NON-NLS-1$

                            } catch (LdapException e2) {
                                oRestStatus.Errors.add(Messages.getString("RestRestlet.FailedProcess") + " " + dn + " -- " //$NON-NLS-1$ //$NON-NLS-2$
                                        + m2.getOperation().name() + " " + Messages.getString("RestRestlet.At") //$NON-NLS-1$ //$NON-NLS-2$
                                        + " " + m2.getAttribute().getId() + Messages.getString("RestRestlet.WithValue") + v.getString() //$NON-NLS-1$ //$NON-NLS-2$
                                        + " -- " + e2.getMessage());
                                addExceptionToErrors(oRestRestletData, oRestStatus, e2);
                            }
                        }
                    }
                }
            } else {
                // With partial operations disabled, nothing is applied for this entry and the
                // request answers 403.
                setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN,
                        Messages.getString("RestRestlet.PartialUpdateDisabled") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (LdapException e) {
            setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.UnknownError") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, oRestStatus, e);
        } catch (IllegalArgumentException e) {
            setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.IllegalArgument") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, oRestStatus, e);
        }
    }
}
