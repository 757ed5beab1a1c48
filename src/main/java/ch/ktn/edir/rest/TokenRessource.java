/*
 * Exposes the tokens kept by the shared LdapRest instance over REST. GET serialises the whole list
 * to JSON through XStream. PUT and POST read one token and store it with its password. DELETE
 * removes the token named by the request attribute. Each handler builds its own XStream, and the
 * writing handlers answer with a fixed Ok status.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.TokenList;
import ch.ktn.edir.rest.interfaces.Token;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class TokenRessource extends ServerResource {

	/**
	 * gives the tokenlist
	 * 
	 * @return Representation the list of tokens in defined format
	 */

	@Get
	public Representation getTokenList() {
		LdapRest.getInstance().getLogger().addLog(Messages.getString("TokenRessource.TokenlistLoaded"), 3, null); //$NON-NLS-1$
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		xstream.processAnnotations(Token.class);
		xstream.processAnnotations(TokenList.class);
		TokenList oTl = new TokenList();
		// Wrapping the list in TokenList lets its XStream annotations set the JSON element names.
		oTl.alTokens = LdapRest.getInstance().getTokenList();
		String sOutput = xstream.toXML(oTl);
		return new StringRepresentation(sOutput, MediaType.APPLICATION_JSON);
	}

	@Put
	@Post
	/**
	 * Sets a new Token
	 * 
	 * @param rep the new Token in defined format
	 * @return Representation the status 
	 */
	public Representation putpostToken(Representation rep) throws IOException {
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		xstream.processAnnotations(Token.class);
		// Deserialisation denies every type by default, then allows only null, primitives, Token
		// and String, so a body naming any other class is rejected.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { Token.class, String.class });
		// The body must be JSON in Token's alias form; a parse failure or a body of another type
		// throws before anything is stored.
		Token newToken = (Token) xstream.fromXML(rep.getText());
		LdapRest.getInstance().setToken(newToken.Token, newToken.Password);
		LdapRest.getInstance().getLogger().addLog(Messages.getString("TokenRessource.TokenSaved") + newToken.Token, 2, null); //$NON-NLS-1$
		return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON); //$NON-NLS-1$
	}
	
	@Delete
	/**
	 * Deletes the token named by the request attribute "token"
	 * 
	 * @param rep the request entity
	 * @return Representation the status 
	 */
	public Representation delToken(Representation rep) throws IOException  {
		String sToken= getAttribute("token"); //$NON-NLS-1$
		// A missing or empty token attribute skips the delete, yet the response still reports Ok.
		if (sToken!=null && sToken.length()>0) {
			LdapRest.getInstance().delToken(sToken);
			LdapRest.getInstance().getLogger().addLog(Messages.getString("TokenRessource.TokenDeleted") + sToken, 2, null); //$NON-NLS-1$
		}
		return new StringRepresentation("{\"Status\":\"Ok\"}", MediaType.APPLICATION_JSON); //$NON-NLS-1$
	}
}
