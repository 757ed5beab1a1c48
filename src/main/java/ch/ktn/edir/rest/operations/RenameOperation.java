package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.Rename;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.ldap.LdapHelper;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * This class is used to do rename operations
 * 
 */
public class RenameOperation extends Operations {

    /**
     * Takes a rename request and does a rename in the ldap
     * @param oRestRestletData The data of the restlet
     * @param rr The rest response object
     * @param re The rest request object
     * @param sUsername The username of the user logged in
     * @return The modified rest response
     */
    public static RestResponse renameRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re, String sUsername) {

        ManagedLdapConn mlc = null;
        try {
            mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
            LdapConnection lc = mlc.getConnection();
            ObjectConfig oObjectConfig = Helpers.getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);

            if (oObjectConfig != null) {
                if (oObjectConfig.isbAddable() && oObjectConfig.isbWrite()) {
                    if (re.oRename.OldDN != null && re.oRename.Newname != null) {
                        if (oObjectConfig.getsCreateDN() != null && isInSubtree(re.oRename.OldDN, oObjectConfig.getsCreateDN())) {
                            re.oRename.Newname = LdapHelper.escapeLdapDnPart(re.oRename.Newname);
                            rr.oAudit.alObjectNames.add(re.oRename.OldDN);
                            rr.oAudit.alObjectNames.add(re.oRename.Newname);
                            RenameOperation.renameEntry(oRestRestletData, lc, oObjectConfig, re.oRename, rr.oRestStatus);
                            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, "OK");
                        }
                        else
                            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.RenameNotAllowedOutsideCreateDN")); //$NON-NLS-1$ 
                    }
                    else
                        Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.RenameNoOldDnOrNewname")); //$NON-NLS-1$ 
                }
                else
                    Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.RenameNotAllowed")); //$NON-NLS-1$ 
            }

        } catch (LdapException e) {
            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ 
            Helpers.addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
        } finally {
            release(mlc, null);
        }

        return rr;
    }

    /**
     * Does the rename in the ldap
     * @param oRestRestletData The data of the restlet
     * @param lc The ldap connection object
     * @param oObjectConfig The object config of the type to modify
     * @param oRename The rest request object for renaming an object
     * @param oRestStatus The rest status object for this operation
     */
    private static void renameEntry(RestRestletData oRestRestletData, LdapConnection lc, ObjectConfig oObjectConfig, Rename oRename, Status oRestStatus) {

        try {
            oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "]" + " " + Messages.getString("RestRestlet.RenameEntry") + " " + oRename.OldDN + " " + Messages.getString("RestRestlet.RenameEntryTo") + " " + oRename.Newname,
                    4, null);

            lc.rename(oRename.OldDN, oRename.Newname, true);

            Helpers.setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_200_OK, Messages.getString("RestRestlet.EntryRenamed")); //$NON-NLS-1$ 
        } catch (LdapException e) {
            Helpers.setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.EntryNotRenamed") + " " + oRename.OldDN + " --> " + oRename.Newname + " -- " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
            Helpers.addExceptionToErrors(oRestRestletData, oRestStatus, e);
        }
    }

}
