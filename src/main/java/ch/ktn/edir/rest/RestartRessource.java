/*
 * Answers a GET by calling restart on the shared LdapRest instance and, once that call returns,
 * sending a fixed JSON Ok status.
 */
package ch.ktn.edir.rest;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RestartRessource extends ServerResource {

	@Get
	public Representation restartService() throws IOException {
		LdapRest.getInstance().restart();
		return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON);
	}

}
