/*
 * Serves the admin settings and certificate signing requests over REST as JSON. GET loads an
 * AdminConfig from the database and writes it out through XStream with the Jettison JSON driver.
 * PUT parses a JSON body back into an AdminConfig under the type whitelist from restrictTypes and
 * saves it. OPTIONS parses an AdminCSR the same way and returns the text the shared key manager
 * builds from it. Each call creates its own XStream, so requests share no converter state.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.AdminConfig;
import ch.ktn.edir.rest.keys.AdminCSR;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class AdminRessource extends ServerResource {

    @Get
    public Representation getSettings() {
        LdapRest.getInstance().getLogger().addLog(Messages.getString("AdminRessource.LoadAdminConfig"), 3, null); //$NON-NLS-1$
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        // Annotations on AdminConfig decide the JSON element names, so reading and writing must
        // both register it to agree on the format.
        xstream.processAnnotations(AdminConfig.class);
        AdminConfig oac = new AdminConfig();
        oac.loadFromDB();
        String sOutput = xstream.toXML(oac);
        return new StringRepresentation(sOutput, MediaType.APPLICATION_JSON);
    }

    @Put
    public Representation putSettings(Representation rep) throws IOException {
        String sSettings = rep.getText();
        LdapRest.getInstance().getLogger().addLog(Messages.getString("AdminRessource.SaveAdminConfig"), 3, sSettings); //$NON-NLS-1$
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(AdminConfig.class);
        // The whitelist must be in place before fromXML. Permissions only apply when reading,
        // which is why getSettings can serialize without them.
        restrictTypes(xstream);
        AdminConfig newConfig = (AdminConfig) xstream.fromXML(sSettings);
        newConfig.saveToDB();
        return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON); //$NON-NLS-1$
    }

    @Options
    public Representation getCSR(Representation rep) throws Exception {
        String sOptions = rep.getText();
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(AdminCSR.class);
        restrictTypes(xstream);
        AdminCSR newCSR = (AdminCSR) xstream.fromXML(sOptions);
        // The CSR comes back as plain text of any text type, not wrapped in JSON.
        return new StringRepresentation(LdapRest.getInstance().getKeyManager().generateCSR(newCSR),MediaType.TEXT_ALL);
    }

    static void restrictTypes(XStream xstream) {
        // NONE clears every earlier permission first, so only the types added below can be built
        // from input. The wildcard admits classes in ch.ktn.edir.rest and all its subpackages.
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
