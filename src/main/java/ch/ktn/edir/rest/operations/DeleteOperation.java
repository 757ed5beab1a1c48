/*
 * Deletes directory entries for a service request, either the one DN sent or the entries a search
 * finds, using an LDAP connection opened for the requesting user. deleteRequest checks the service
 * configuration and collects the target DNs into a list. It applies the single-versus-multiple
 * rules from configuration and request, and only then calls deleteEntry for each target. Every
 * outcome goes into the response's Status through setHtmlStatus, which keeps the highest code
 * seen.
 */
package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * The delete operation for eDirectory. Deletes a object
 *
 */
public class DeleteOperation extends Operations
{
    /**
     * Deletes a object or objects
     * @param oRestRestletData
     * @param rr
     * @param re
     * @return
     */
    public static RestResponse deleteRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re, String sUsername)
    {
        ManagedLdapConn mlc = null;
        SearchCursor cursor = null;
        try
        {
            
            mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
            LdapConnection lc = mlc.getConnection();
            ObjectConfig oObjectConfig = getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);
            if (oObjectConfig != null)
            {
                // Deletion must be enabled for the service; otherwise the answer is 403 before any
                // target is looked at.
                if(oObjectConfig.isbDeletable())
                {
                    ArrayList<String> alObjects = new ArrayList<String>();

                    if (re.oDelete.dn != null)
                    {
                        // A sent DN must lie under the base DN, not the create DN used by creates.
                        // It is then deleted directly, with no search and no multiple-match
                        // checks.
                        if (isInSubtree(re.oDelete.dn, oObjectConfig.getsBaseDN()))
                        {
                            alObjects.add(re.oDelete.dn);
                            rr.oAudit.alObjectNames.add(re.oDelete.dn);
                            deleteEntry(oRestRestletData, lc, re.oDelete.dn, rr.oRestStatus);
                        }
                        else
                        {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.DeleteNotAllowed"));
                        }
                    }
                    else if (re.oDelete.SearchAtttribute != null && re.oDelete.SearchValue != null)
                    {
                        // The attribute and value are escaped, and the configured filter is
                        // wrapped in its own parentheses, so it is expected without outer ones.
                        // For example, filter objectClass=user, attribute cn and value a*b give
                        // (&(objectClass=user)(cn=a\2ab)), where the asterisk is no longer a
                        // wildcard.
                        String sFilter = "(&(" + oObjectConfig.getsFilter() + ")(" + FilterEncoder.encodeFilterValue(re.oDelete.SearchAtttribute) + "=" + FilterEncoder.encodeFilterValue(re.oDelete.SearchValue) + "))";
                        // Create simplest possble search
                        SearchRequest sr = createDefaultSearchRequest();
                        sr.setBase(new Dn(oObjectConfig.getsBaseDN()));
                        sr.setFilter(sFilter);
                        // Only each result's DN is used, so only dn is requested.
                        sr.addAttributes("dn");

                        oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId  + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.DeleteRequestSearch"), 4, sr.toString());

                        cursor = lc.search(sr);

                        // Brws through search results add to array list for
                        // deletion
                        while (cursor.next())
                        {
                            Response response = cursor.get();

                            // process the SearchResultEntry
                            if (response instanceof SearchResultEntry)
                            {

                                Entry resultEntry = ((SearchResultEntry) response).getEntry();
                                oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId  + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.DeleteRequestSearchFound"), 4, resultEntry.toString());
                                String dn = resultEntry.getDn().toString();
                                alObjects.add(dn);
                                rr.oAudit.alObjectNames.add(dn);
                                // Unless multiple deletes are both allowed by configuration and
                                // requested, reading stops at the second match, since two results
                                // are enough to reject the request.
                                if (!(oObjectConfig.isbAllowMultiple()) || !re.oDelete.MultiMatch)
                                {
                                   if (alObjects.size() > 1)
                                   {
                                      break;
                                   }
                                }
                            }
                        }
                        // Closing can throw IOException, which is reported below as 500.
                        cursor.close();

                        // The checks run in this order: configuration forbids multiples (403), no
                        // match (412), request does not ask for multiples (412). Only otherwise is
                        // anything deleted, though every found DN is already in the audit.
                        if (!(oObjectConfig.isbAllowMultiple()) && alObjects.size() > 1)
                        {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.MultiNotAllowedByConfig"));

                        }
                        else if (alObjects.size() == 0)
                        {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_412_PRECONDITION_FAILED, Messages.getString("RestRestlet.NothingFound"));
                        }
                        else if (!re.oDelete.MultiMatch && alObjects.size() > 1)
                        {
                            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_412_PRECONDITION_FAILED, Messages.getString("RestRestlet.MultiNotAllowedByDocument"));
                        }
                        else
                        {
                           // deleteEntry catches its own failures, so one failed delete does not
                           // stop the rest. The 200 set after each delete is ignored once a higher
                           // code has been recorded.
                           for (String dn : alObjects)
                           {
                              deleteEntry(oRestRestletData, lc, dn, rr.oRestStatus);
                              setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, GlobalConst.OK);
                           }

 
                        }

                    }
                    else
                    {
                        // Neither a DN nor a complete attribute and value pair was sent, so the
                        // answer is 400.
                        setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.NoKeyDnOrSearchAttr"));
                    }
              
                }
                else
                {
                    setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.DeleteNotAllowed"));
                }    
            }
        }
        catch (LdapException e1)
        {
            // LDAP failures outside deleteEntry, such as an invalid base DN or a failed search,
            // become 503.
            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + GlobalConst.SPACE + e1.getMessage());
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e1);
        }

        catch (CursorException e1)
        {
            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.LdapCursorError") + GlobalConst.SPACE + e1.getMessage());
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e1);
        }
        catch (IOException e1)
        {
            setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.LdapCursorUnableToClose") + GlobalConst.SPACE + e1.getMessage());
            addExceptionToErrors(oRestRestletData, rr.oRestStatus, e1);
        }
        finally
        {
            // Runs on every path; cursor is still null when no search was made.
            release(mlc, cursor);
        }
        return rr;
    }

    /**
     * Deletes a entry from eDirectory
     * @param oRestRestletData
     * @param lc
     * @param dn
     * @param oRestStatus
     */
    private static void deleteEntry(RestRestletData oRestRestletData, LdapConnection lc, String dn, Status oRestStatus)
    {
        try
        {
            oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId  + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.DeleteEntryWithDn") + dn, 4, null);
                // Deletes by DN string; success sets 200 with a deleted-objects message, unless a
                // higher code is already present.
                lc.delete(dn);
                setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SUCCESS_200_OK, Messages.getString("RestRestlet.ObjectsDeleted"));
        }
        catch (LdapException e1)
        {
                // A failed delete is reported as 500 and not rethrown, so the caller's loop
                // continues with the next DN.
                setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.ObjNotDeleted") + GlobalConst.SPACE + e1.getMessage());

                addExceptionToErrors(oRestRestletData, oRestStatus, e1);
        }
    }

}
