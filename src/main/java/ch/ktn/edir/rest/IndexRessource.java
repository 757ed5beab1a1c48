/*
 * Sends a GET on the admin index to the static resources folder with a 303 See Other redirect.
 */
package ch.ktn.edir.rest;

import org.restlet.data.Reference;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class IndexRessource extends ServerResource {

    @Get
    public Representation getIndex() {

        LdapRest.getInstance().getLogger().addLog(Messages.getString("IndexRessource.AdminIndexCalled"), 3, null); //$NON-NLS-1$

        // The trailing slash makes the target the res directory itself, resolved against the
        // application's root reference.
        Reference newRef = new Reference(getRootRef().toString() + "/res/"); //$NON-NLS-1$
        redirectSeeOther(newRef);
        return new EmptyRepresentation();
    }
}
