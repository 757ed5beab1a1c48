/*
 * Creates a directory entry for a service request over an LDAP connection opened for the
 * requesting user. createRequest picks the DN: either the one sent, if it lies under the
 * configured create DN, or one built from a naming attribute. addEntry then assembles the
 * configured defaults plus the writable sent values and performs the add. Both methods report into
 * the response's Status through setHtmlStatus, which only raises the code, so an error from
 * addEntry survives the later 200.
 */
package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.Create;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import java.util.ArrayList;
import java.util.Map;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultAttribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * The create operation on an object.
 *
 */
public class CreateOperation extends Operations
{

    /**
     * Creates a object
     * @param oRestRestletData
     * @param rr
     * @param re
     * @return
     */
    public static RestResponse createRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re, String sUsername)
    {
        // Declared before the try so that finally can release it on every path.
        ManagedLdapConn mlc = null;
        try
        {
            mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
             LdapConnection lc = mlc.getConnection();
            // A null configuration means no service matched; then no status is set at all and rr
            // is returned as it came.
            ObjectConfig oObjectConfig = getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);
            if (oObjectConfig != null)
            {
                 
                     
                    if(oObjectConfig.isbAddable())
                    {
                        if (re.oCreate.dn != null)
                        {
                        
                            // A sent DN is accepted only inside the create DN's subtree; otherwise
                            // the answer is 403 and nothing is added.
                            if (isInSubtree(re.oCreate.dn, oObjectConfig.getsCreateDN()))
                            {
                                // Audited before the add, so the DN is recorded even if addEntry
                                // then fails.
                                rr.oAudit.alObjectNames.add(re.oCreate.dn);
                                addEntry(oRestRestletData, lc, oObjectConfig, re.oCreate, rr.oRestStatus);
                                setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, GlobalConst.OK);
                            }
                            else
                            {
                                setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.AddNotAllowed"));
                            }
                        }
                        else
                        {
                             
                            // Without a DN, one is built from a naming attribute's first value
                            // under the create DN. For example, cn with [jdoe] and create DN
                            // ou=users,o=org give cn=jdoe,ou=users,o=org. If several keys are
                            // naming attributes, the last one iterated wins.
                            for (Map.Entry<String,ArrayList<String>> attr : re.oCreate.addvalues.entrySet())
                            {
                               if ( isAttrNaming(oObjectConfig,  attr.getKey()))
                               {
                                  re.oCreate.dn =  attr.getKey() + "=" + attr.getValue().get(0) + "," +  oObjectConfig.getsCreateDN() ;
                               }
                            }
                            
                            // No naming attribute was sent, so the entry cannot be named and the
                            // answer is 400.
                            if (re.oCreate.dn == null)
                            {
                                setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.NoKeyDnOrSearchAttr"));
                            }
                            else
                            { 
                                rr.oAudit.alObjectNames.add(re.oCreate.dn);
                                addEntry(oRestRestletData, lc, oObjectConfig, re.oCreate, rr.oRestStatus);
                                setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, GlobalConst.OK);
                            }
 
                            
                        } 
                    }
                    else
                    {
                        setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.AddNotAllowed"));
                    }
                 
            }
            
        }
        catch (LdapException e1)
        {
             // Only LdapExceptions raised outside addEntry, which catches its own, arrive here;
             // they become 503 with the exception message appended.
             setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + GlobalConst.SPACE + e1.getMessage());
             addExceptionToErrors(oRestRestletData, rr.oRestStatus, e1);
        }
        finally
        {
            release(mlc, null);
        }
        return rr;
    }
 
    
    /**
     * Adds a entry or throws excteptions to the client
     * @param oRestRestletData
     * @param lc
     * @param oObjectConfig
     * @param oAdd
     * @param oRestStatus
     */
    private static void addEntry(RestRestletData oRestRestletData, LdapConnection lc, ObjectConfig oObjectConfig,  Create oAdd, Status oRestStatus)
    {
        DefaultEntry entry = null;
        try
        {
            entry = new DefaultEntry(oAdd.dn);
             
            // Configured defaults go in first; attributes whose default list is null add nothing.
            for (AttributeConfig ac :oObjectConfig.getAlAttributes()) 
            {
                if (ac.getAlDefaultValues() != null)
                {
                    Attribute attribute = new DefaultAttribute(ac.getsAttrname(), ac.getAlDefaultValues().toArray(new String[0]));
                    entry.add(attribute);
                }
            }   
           
            for (Map.Entry<String,ArrayList<String>> attr : oAdd.addvalues.entrySet())
            {
               // Sent attributes not marked writable are dropped without error rather than
               // rejecting the request.
               if ( isAttrWritable(oObjectConfig,  attr.getKey()))
               {
                  Attribute attribute = new DefaultAttribute(attr.getKey(), attr.getValue().toArray(new String[0]));
                  entry.add(attribute);
               }
            }
             
            // For sensitive object types a placeholder replaces the entry text in the log, keeping
            // their values out of it.
            if ( !oObjectConfig.isbSensible())
            {
               oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId  + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.AddEntry"), 4, entry.toString());
            }
            else
            {
               oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId  + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.AddEntry"), 4, Messages.getString("RestRestlet.SensitiveData"));
                
            }
            
            lc.add(entry);
            
        }
        catch (LdapInvalidAttributeValueException e1)
        {
           // Invalid attribute syntax gives 406, with the full entry, indented by three spaces,
           // appended so that the sent values are visible.
           setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.CLIENT_406_NOT_ACCEPTABLE, Messages.getString("RestRestlet.NoValidSyntax") + GlobalConst.SPACE + e1.getMessage() + "\n\n" + entry.toString("   "));
           addExceptionToErrors(oRestRestletData, oRestStatus, e1);
        }
        
        catch (LdapInvalidDnException lide)
        {
           // A malformed DN gives 406; this handler does not read entry, which is still null if
           // the DN could not be parsed.
           setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.CLIENT_406_NOT_ACCEPTABLE, Messages.getString("RestRestlet.AddNotValidDN")  + GlobalConst.SPACE + lide.getMessage());
           addExceptionToErrors(oRestRestletData, oRestStatus, lide);
        }
            
        catch (LdapEntryAlreadyExistsException e)
        {
           // An existing entry gives 409, naming its DN and the server message.
           setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.CLIENT_409_CONFLICT, Messages.getString("RestRestlet.AddAllreadyExists") + GlobalConst.SPACE + entry.getDn() + GlobalConst.SPLIT + e.getMessage());
           addExceptionToErrors(oRestRestletData, oRestStatus, e);
        }
        catch (LdapException e)
        {
           // Must stay last, because the handlers above catch its subclasses and would be
           // unreachable after it. Any other add failure gives 500.
           setHtmlStatus(oRestRestletData, oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.CannotAddObject")  + GlobalConst.SPACE + e.getMessage());              
           addExceptionToErrors(oRestRestletData, oRestStatus, e);
        }
    }   
 
}
