/*
 * Exposes the stored connection definitions over REST as JSON. GET serializes the whole list from
 * LdapRest. PUT and POST both parse one Connections object from the body under the restrictTypes
 * whitelist and pass it to LdapRest.setConnection. DELETE removes the connection named by the
 * connection route attribute.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.interfaces.Connection;
import ch.ktn.edir.rest.interfaces.Connections;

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

public class ConnectionsRessource extends ServerResource {

    @Get
    public Representation getConnectionList() {

        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConnectionRessource.ConnectionlistLoaded"), 3, null); //$NON-NLS-1$
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(Connection.class);
        xstream.processAnnotations(Connections.class);
        // The ArrayList itself is the root object, so XStream's default list element wraps the
        // Connections entries in the output.
        ArrayList<Connections> oCn = LdapRest.getInstance().getConnectionList();
        String sOutput = xstream.toXML(oCn);
        return new StringRepresentation(sOutput, MediaType.APPLICATION_JSON);
    }

    /**
     * Both verbs share one handler, so creating and updating a connection take the same path.
     */
    @Put
    @Post
    public Representation putpostConnection(Representation rep) throws IOException {
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        xstream.processAnnotations(Connection.class);
        xstream.processAnnotations(Connections.class);
        // Permissions must be set before fromXML, because the body decides which classes XStream
        // instantiates.
        restrictTypes(xstream);
        Connections newConnections = (Connections) xstream.fromXML(rep.getText());
        LdapRest.getInstance().setConnection(newConnections);
        // The connection name is appended straight after the message text, with no separator added
        // here.
        LdapRest.getInstance().getLogger().addLog(Messages.getString("ConnectionRessource.ConnectionSaved") + newConnections.connectionName, 2, null); //$NON-NLS-1$
        return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON); //$NON-NLS-1$
    }

    @Delete
    public Representation delConnection(Representation rep) throws IOException {
        String sConnection = getAttribute("connection"); //$NON-NLS-1$
        // A missing or empty name skips the deletion, yet the response still reports Ok.
        if (sConnection != null && sConnection.length() > 0) {
            LdapRest.getInstance().delConnection(sConnection);
            LdapRest.getInstance().getLogger().addLog(Messages.getString("ConnectionRessource.ConnectionDeleted") + sConnection, 2, null); //$NON-NLS-1$
        }
        return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON); //$NON-NLS-1$
    }

    /**
     * This whitelist is identical to the other resources: it is cleared first by NONE, then allows
     * basic types, collections, maps and the ch.ktn.edir.rest package tree.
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
