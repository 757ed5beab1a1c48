/*
 * Static helpers shared by the operation classes. They merge result codes into a response Status,
 * attach stack traces, prepare an XStream instance for the request and response types, and resolve
 * the object configuration for the service a request names. getObjectConfigForService relies on
 * getServiceNameFromRequest. When options are allowed, it returns a deep copy with the request's
 * DN and filter overrides applied, so per-request changes leave the shared configuration
 * untouched.
 */
package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.AuditField;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.Audit;
import ch.ktn.edir.rest.interfaces.Create;
import ch.ktn.edir.rest.interfaces.Delete;
import ch.ktn.edir.rest.interfaces.Instance;
import ch.ktn.edir.rest.interfaces.InstanceListConverter;
import ch.ktn.edir.rest.interfaces.MapEntryConverter;
import ch.ktn.edir.rest.interfaces.Modify;
import ch.ktn.edir.rest.interfaces.Move;
import ch.ktn.edir.rest.interfaces.Options;
import ch.ktn.edir.rest.interfaces.Rename;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.Search;
import ch.ktn.edir.rest.interfaces.SessionToken;
import ch.ktn.edir.rest.interfaces.Status;

import com.rits.cloning.Cloner;
import com.thoughtworks.xstream.XStream;

import java.util.Map;

/**
 * This calss helps the operation
 *
 */
public class Helpers
{
    
    /**
     * Pairs each operation with the display name returned by getName.
     */
    public enum opNames 
    {
        SEARCH("Search"),
        MODIFY("Modify"),
        ADD("Add"),
        RENAME("Rename"),
       MOVE("Move"),
      DELETE("Delete");
        
         private String opname;

          private opNames(String opname)
           {
                   this.opname = opname;
           }
          
          public  String getName()
          {
            return opname;
          }
    }
     
    /**
     * Set the status of the operation
     * @param oData
     * @param oStatus
     * @param iCode
     * @param sMessage
     */
    public static void setHtmlStatus (RestRestletData oData, Status oStatus, int iCode, String sMessage)
    {
         
        // The code only ever rises; a code equal to or below the current one is ignored, message
        // included. For example, after 409 a call with 200 changes nothing, while a call with 500
        // replaces both code and message. This is why callers may set 200 after steps that could
        // have failed.
        if (oStatus.StatusCode < iCode)
        {
            oData.getAppBundle().getLogger().addLog(Messages.getString("RestRestlet.SetTempStatus") +  " " + iCode  + " -- " + sMessage, 3, null);
            oStatus.StatusCode = iCode;
            oStatus.StatusMessage = sMessage;
        }
        
    }
    /**
     * Sets the stacktace to error array
     * @param oRestRestletData
     * @param oStatus
     * @param e
     */
    public static void addExceptionToErrors(RestRestletData oRestRestletData, Status oStatus, Exception e)
    {
        // Stack frames are attached only when the configuration asks for them. Each frame becomes
        // one entry in Errors and one log line at level 4; the exception message itself is not
        // added here.
        if (oRestRestletData.getAppBundle().getConf().isbDoAttachStacktrace())
        {
            for (StackTraceElement ste : e.getStackTrace())
            {
                oStatus.Errors.add(ste.toString());
                oRestRestletData.getAppBundle().getLogger().addLog(ste.toString(), 4, null);

            }
        }
    }
    
    /**
     * Adds Elements to the xml serializer. For relevant to the schema classes
     * @param xstream
     * @param bIsJson
     * @param bGeneric
     */
    public static void addAnnotations(XStream xstream, boolean bIsJson, boolean bGeneric)
    {
        // Each annotated type is registered so that XStream applies its aliases when reading
        // requests and writing responses.
        xstream.processAnnotations(RestRequest.class);
        xstream.processAnnotations(RestResponse.class);

        xstream.processAnnotations(Instance.class);
        xstream.processAnnotations(Status.class);
        xstream.processAnnotations(Search.class);
        xstream.processAnnotations(Modify.class);
        xstream.processAnnotations(Delete.class);
        xstream.processAnnotations(Rename.class);
        xstream.processAnnotations(Move.class);
        xstream.processAnnotations(AuditField.class);
        xstream.processAnnotations(Audit.class);
        xstream.processAnnotations(Create.class);
        xstream.processAnnotations(Options.class);
        xstream.processAnnotations(SessionToken.class);
        
        
        
        
        // Both converters receive the caller's bGeneric flag before they are registered.
        MapEntryConverter mapEntryConverter = new MapEntryConverter();
        mapEntryConverter.setGeneric(bGeneric);
        xstream.registerConverter(mapEntryConverter);
        
        InstanceListConverter  instanceListConverter  = new InstanceListConverter();
        instanceListConverter.setGeneric(bGeneric);
        xstream.registerConverter(instanceListConverter);
        
        // Maps are read and written under the element name root.
        xstream.alias("root", Map.class);
        
    }
    
    /**
     * Gets the service name
     * @param oRestRequest
     * @return
     */
    public static String getServiceNameFromRequest(RestRequest oRestRequest)
    {
        // Returns the Service of the first operation block that is present and names one, checked
        // in the order search, modify, create, delete, move, rename. Returns null when none does.
        String sServicename = null;

        // Get the service name
        if (oRestRequest.oSearch != null && oRestRequest.oSearch.Service != null)
        {
            sServicename = oRestRequest.oSearch.Service;
        }
        else if (oRestRequest.oModify != null && oRestRequest.oModify.Service != null)
        {
            sServicename = oRestRequest.oModify.Service;
        }
        else if (oRestRequest.oCreate != null && oRestRequest.oCreate.Service != null)
        {
            sServicename = oRestRequest.oCreate.Service;
        }
        else if (oRestRequest.oDelete != null && oRestRequest.oDelete.Service != null)
        {
            sServicename = oRestRequest.oDelete.Service;
        }
        else if (oRestRequest.oMove != null && oRestRequest.oMove.Service != null)
        {
            sServicename = oRestRequest.oMove.Service;
        }
        else if (oRestRequest.oRename != null && oRestRequest.oRename.Service != null)
        {
            sServicename = oRestRequest.oRename.Service;
        }
        return sServicename;
    }
    
    
    public static ObjectConfig  getObjectConfigForService(Config oConfig, RestRequest oRestRequest )
    {
        // internal reference to a running object config
       ObjectConfig oRunningObjectConfig = null;
       // Without a service name, or with no configuration whose name matches it ignoring case,
       // null is returned and the create and delete operations set no status.
       String sServicename = getServiceNameFromRequest(oRestRequest);

       // Find the service config
       if (sServicename != null)
       {
           
           for (ObjectConfig oObjectConfig : oConfig.getAlObjects())
           {
               if (oObjectConfig.getsServicename() != null && sServicename.equalsIgnoreCase(oObjectConfig.getsServicename()))
               {
                    // Only services that allow options honour request overrides. These get a deep
                    // clone, so setting the create DN, base DN or filter changes this request's
                    // copy and not the configuration shared by other requests. Null or empty
                    // option values keep the configured value.
                    if (oObjectConfig.isbAllowOptions())
                    {
                        Cloner cloner = new Cloner();
                        oRunningObjectConfig = cloner.deepClone(oObjectConfig);
                        
                        if (oRestRequest.oOptions != null)
                        {
                            if ( oRestRequest.oOptions.sCreateDN != null &&  oRestRequest.oOptions.sCreateDN.length() > 0)
                            {
                                oRunningObjectConfig.setsCreateDN( oRestRequest.oOptions.sCreateDN);
                            }
                            if ( oRestRequest.oOptions.sBaseDN != null &&  oRestRequest.oOptions.sBaseDN.length() > 0)
                            {
                                oRunningObjectConfig.setsBaseDN( oRestRequest.oOptions.sBaseDN);
                            }
                            if ( oRestRequest.oOptions.sFilter != null &&  oRestRequest.oOptions.sFilter.length() > 0)
                            {
                                oRunningObjectConfig.setsFilter( oRestRequest.oOptions.sFilter);
                            }
                        }
                       
                    }
                    else
                    {
                        // Without options the shared configuration object itself is returned, so
                        // any change to it would affect later requests.
                        oRunningObjectConfig = oObjectConfig;
                    }
                   // The first matching configuration wins; later ones with the same name are
                   // never reached.
                   break;
               }
           }
       }
      
       return oRunningObjectConfig;
    }
}
