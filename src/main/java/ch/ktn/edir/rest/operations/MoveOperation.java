package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.Move;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.ldap.LdapHelper;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;

public class MoveOperation extends Operations {
    /**
     * This is the service move. It moves a single object, including its content
     * to a different place in the tree
     * 
     * @param oRestRestletData
     *            the current restlet object
     * @param rr
     *            the current RestResponse
     * @param re
     *            the current rest request
     * @param sUsername
     *            the current username, if we use classic basic auth, null
     *            otherwise
     * @return a restresponse
     * @see ch.ktn.edir.rest.interfaces.RestResponse
     */

    public static RestResponse moveRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re, String sUsername) {
        ManagedLdapConn mlc = null;
        try {
            mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
            final LdapConnection lc = mlc.getConnection();
            // We start with the objects section
            ObjectConfig oObjectConfig = getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);
            if (oObjectConfig != null) {
                // A move requires the object type to be both addable and writable.
                if (oObjectConfig.isbAddable() && oObjectConfig.isbWrite()) {
                    if (re.oMove.OldDN != null && re.oMove.TargetContainer != null) {
                        // Both the old DN and the target container must lie in the subtree of the
                        // create DN, compared component by component without regard to case. A
                        // missing create DN refuses every move. For example, with create DN
                        // "ou=new,o=y", a move from "cn=a,ou=new,o=y" to "ou=b,ou=new,o=y" is
                        // accepted, one from "cn=a,ou=xou=new,o=y" is not.
                        if (oObjectConfig.getsCreateDN() != null
                                && isInSubtree(re.oMove.OldDN, oObjectConfig.getsCreateDN())
                                && isInSubtree(re.oMove.TargetContainer, oObjectConfig.getsCreateDN())) {
                            // Only the target container is escaped. The old DN is passed as
                            // received.
                            re.oMove.TargetContainer = LdapHelper.escapeLdapDnPart(re.oMove.TargetContainer);
                            // The old DN is recorded for audit before the move is attempted.
                            rr.oAudit.alObjectNames.add(re.oMove.OldDN);
                            moveEntry(oRestRestletData, lc, oObjectConfig, re.oMove, rr.oRestStatus);
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, "OK"); //$NON-NLS-1$

                        } else {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.MoveNotAllowedOutsideCreateDn")); //$NON-NLS-1$
                        }
                    } else {
                        setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.MoveNoOldDnOrTargetContainer")); //$NON-NLS-1$

                    }
                } else {
                    setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.MoveNowAllowed")); //$NON-NLS-1$

                }
            }
        } catch (LdapException e) {
            setHtmlStatus(oRestRestletData, rr.oRestStatus,
                    HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
        } finally {
            // Finally we close and release the ldap connection, also after a failure
            release(mlc, null);
        }
        return rr;
    }

    /**
     * This helper private method moves one entry on the server.
     * 
     * @param oRestRestletData
     *            the current RestRestletData
     * @param lc
     *            the current ldap connection
     * @param oObjectConfig
     *            the current object configuration
     * @param oMove
     *            the data as object from the json
     * @param oRestStatus
     *            the previous status
     * @see ch.ktn.edir.rest.interfaces.RestResponse
     */
    private static void moveEntry(RestRestletData oRestRestletData, LdapConnection lc, ObjectConfig oObjectConfig, Move oMove, Status oRestStatus) {
        try {
            oRestRestletData.getAppBundle().getLogger().addLog(
                    "[" + oRestRestletData.sRequestId + "] " + Messages.getString("RestRestlet.MoveEntry") + " " + oMove.OldDN + " " //$NON-NLS-1$ //$NON-NLS-2$
                            + Messages.getString("RestRestlet.MoveEntryTo") + " " + oMove.TargetContainer, 4, null); //$NON-NLS-1$ //$NON-NLS-2$
            // The entry keeps its RDN and gets the target container as its new parent, so the new
            // DN is the RDN plus the target.
            lc.move(oMove.OldDN, oMove.TargetContainer);
            setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_200_OK, Messages.getString("RestRestlet.EntryMoved")); //$NON-NLS-1$
        } catch (LdapException e) {
            // A failed move is reported in the status, with the old DN and the target, rather than
            // thrown to the caller.
            setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.EntryNotMoved") + " " + oMove.OldDN + " --> " //$NON-NLS-1$ //$NON-NLS-2$
                    + oMove.TargetContainer + " -- " + e.getMessage()); //$NON-NLS-1$
            addExceptionToErrors(oRestRestletData, oRestStatus, e);
        }

    }
}
