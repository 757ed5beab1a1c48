/*
 * Redirects i18n requests with 303 See Other to a static file under res/i18n, chosen by the
 * language setting.
 */
package ch.ktn.edir.rest;

import org.restlet.data.Reference;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class I18NRessource extends ServerResource {

    @Get
    public Representation getI18N() {

        LdapRest.getInstance().getLogger().addLog("I18NRessource Called", 4, null); //$NON-NLS-1$

        // For example, language de and ressource labels.json give root/res/i18n/de/labels.json.
        Reference newRef = new Reference(getRootRef().toString() + "/res/i18n/" + LdapRest.getInstance().getSetting("language") + "/" +  getAttribute("ressource")); //$NON-NLS-1$
        redirectSeeOther(newRef);
        return new EmptyRepresentation();
    }
}
