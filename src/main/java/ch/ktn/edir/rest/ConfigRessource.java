/*
 * Handles named configurations over REST, converting between JSON and Config objects with
 * XStream's Jettison driver. GET returns one config named by the configname route attribute, or
 * the list of names when that attribute is absent. PUT parses a Config under the restrictTypes
 * whitelist and stores it through LdapRest, POST lists names, and DELETE removes a config. Config,
 * ObjectConfig and AttributeConfig annotations are registered on both the read and write paths so
 * the JSON shape matches in each direction.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.config.ConfigNames;
import ch.ktn.edir.rest.config.ObjectConfig;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class ConfigRessource extends ServerResource {

    @Get
    public Representation loadConfig() {
        
        String sConfigName = getAttribute("configname");  //$NON-NLS-1$
        
        // With no configname attribute in the request, GET answers with the same name list that
        // POST returns.
        if (sConfigName == null) {
            return listConfigs();
        }
        
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.LoadingConfig") + " " + sConfigName, 3, null);     //$NON-NLS-1$ //$NON-NLS-2$
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(Config.class);
        xstream.processAnnotations(ObjectConfig.class);
        xstream.processAnnotations(AttributeConfig.class);
        Config c = null;
        // The name template, in any letter case, yields a fresh Config filled by template()
        // instead of a stored one, so a stored config with that name is never returned here.
        if (sConfigName.equalsIgnoreCase("template")) { //$NON-NLS-1$
            c = new Config();
            c.template();
        } else {
            c = LdapRest.getInstance().getConfig(sConfigName);
        }
        
        // Export to JSON
        String sOutput = xstream.toXML(c);
        // Log
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.ConfigLoaded"), 3, sOutput); //$NON-NLS-1$
        return new StringRepresentation(sOutput, MediaType.APPLICATION_JSON);
    }

    @Put
    public Representation saveConfig(Representation rep) throws IOException {
        
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.SavingConfig"), 3, null); //$NON-NLS-1$
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(Config.class);
        xstream.processAnnotations(ObjectConfig.class);
        xstream.processAnnotations(AttributeConfig.class);
        // The whitelist must be in place before fromXML, because the body comes from the client
        // and decides which classes get built.
        restrictTypes(xstream);
        String sConfig = rep.getText();
        Config newConfig = (Config) xstream.fromXML(sConfig);
        // The config is identified by the name inside the parsed body; the URL attribute is not
        // consulted on save.
        LdapRest.getInstance().setConfig(newConfig);
        
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.ConfigSaved") + " " + newConfig.getsConfigName(), 3, sConfig);     //$NON-NLS-1$ //$NON-NLS-2$
        
        return new StringRepresentation("{\"Status\": \"Ok\"}"); //$NON-NLS-1$
    }
    
    
    @Post
    public Representation listConfigs() {
        
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.LoadingConfigList"), 3, null); //$NON-NLS-1$
        // List all available Configs
        ArrayList<String> alConfigNames = LdapRest.getInstance().getConfigList();
        
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        // The list is wrapped in ConfigNames so that its annotations control the JSON field names
        // instead of a bare ArrayList.
        ConfigNames ocn = new ConfigNames();
        ocn.alConfigName = alConfigNames;
        xstream.processAnnotations(ConfigNames.class);
        String sOutput = xstream.toXML(ocn);
        return new StringRepresentation(sOutput, MediaType.APPLICATION_JSON);
    }

    @Delete
    public Representation delConfig() {
        String sConfigName = getAttribute("configname");  //$NON-NLS-1$
        // Logging happens before the null check, so a request without a name still writes a delete
        // entry ending in null.
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConfigRessource.DeleteConfig") + " " + sConfigName, 2, null); //$NON-NLS-1$ //$NON-NLS-2$
        // A missing name yields a Not Found status in the body and deletes nothing.
        if (sConfigName == null) {
            return new StringRepresentation("{\"Status\": \"Not Found\"}"); //$NON-NLS-1$
        }
        
        LdapRest.getInstance().delConfig(sConfigName);

        return new StringRepresentation("{\"Status\": \"Ok\"}");  //$NON-NLS-1$
    }

    /**
     * Same whitelist as in AdminRessource: all permissions are cleared, then null, primitives,
     * arrays, collections, maps, String, Date and the project's own package tree are allowed.
     */
    private static void restrictTypes(XStream xstream) {
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypes(new Class[] { String.class, Date.class });
        xstream.allowTypesByWildcard(new String[] { "ch.ktn.edir.rest.**" }); //$NON-NLS-1$
    }
}
