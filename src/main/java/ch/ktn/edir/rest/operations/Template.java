package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.AppBundle;
import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;

import com.thoughtworks.xstream.XStream;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Template operation generates example templates.
 */
public class Template {

	/**
	 * Used to create templates of all possible XML and JSON operations
	 * 
	 * @param xstream
	 *            xstream object used for conversion
	 * @param _ab
	 *            application bundle
	 * @param type
	 *            content type of the templates (JSON or XML)
	 * @return HTML fragment with the request and response templates
	 */
	public static String createTemplates(XStream xstream, AppBundle _ab,
			String type) {

		// **************** Templates ****************
		_ab.getLogger().addLog(
				Messages.getString("RestRestlet.TemplateGenerationCalled"),
				3, null);

		String output = "<hr><br>";

		output = output + Messages.getString("RestRestlet.SetContentType")
				+ " " + type + "<br>";
		output = output
				+ Messages.getString("RestRestlet.UseTemplateFor") + " " + type
				+ ":" + "<br>" + "<br>";

		// Each template starts from a new object so that parts added for one operation never
		// appear in the next.
		RestRequest re;
		// plantilla POST de AUTH TTL
		re = new RestRequest();
		// The AUTH template appears only when both token use and session tokens are enabled.
		if (_ab.getConf().isbUseToken() && _ab.getConf().isbUseSessionToken()) {
			re.createTTLAuthTemplate();
			// incluir la auth solo si no es en modo basic
			if (!_ab.getConf().isbBasicAuth()) {
				// Session flag is passed as false here, unlike the other templates, which pass the
				// configured value.
				re.createAuthTemplate(_ab.getConf().isbUseToken(), false);
			}
			output = output
					+ templateRestHelp(xstream, type, "POST/PUT AUTH", re);
		}

		// plantilla POST de SEARCH
		re = new RestRequest();
		re.createTransformationsTemplate();
		re.createSearchTemplate();
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			// In basic auth mode no auth block is added to any request template.
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output
				+ templateRestHelp(xstream, type, "POST/PUT SEARCH", re);

		// plantilla POST de MODIFY
		re = new RestRequest();
		try {
			// Only the first configured object's isbAllowOptions flag shapes the MODIFY template.
			// If the object list is empty, the exception is swallowed and this template keeps only
			// the auth part, if any.
			re.createModifyTemplate(_ab.getConf().getAlObjects().get(0).isbAllowOptions());
		} catch (Exception e) { // there is not even one item on the list
		}
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output
				+ templateRestHelp(xstream, type, "POST/PUT MODIFY", re);

		// plantilla DELETE de DELETE
		re = new RestRequest();
		re.createDeleteTemplate();
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output
				+ templateRestHelp(xstream, type, "DELETE DELETE", re);

		// Template de CREATE
		re = new RestRequest();
		re.createCreateTemplate();
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output
				+ templateRestHelp(xstream, type, "POST/PUT CREATE", re);

		// Template de RENAME
		re = new RestRequest();
		re.createRenameTemplate();
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output
				+ templateRestHelp(xstream, type, "POST/PUT RENAME", re);

		// Template de MOVE
		re = new RestRequest();
		re.createMoveTemplate();
		// incluir la auth solo si no es en modo basic
		if (!_ab.getConf().isbBasicAuth()) {
			re.createAuthTemplate(_ab.getConf().isbUseToken(), _ab.getConf()
					.isbUseSessionToken());
		}
		output = output + templateRestHelp(xstream, type, "POST/PUT MOVE", re);

		// Mostrar las plantillas de las respuestas
		// Response templates
		output = output + "<hr><br>";

		RestResponse ro;
		// plantilla de respuesta a una operacion de busqueda
		ro = new RestResponse();
		// A search response is shown as instance data followed by the success part.
		ro.createInstanceTemplate();
		ro.createSuccessTemplate();
		output = output
				+ templateRestHelp(xstream, type, Messages.getString("RestRestlet.SearchResponse"), ro);

		// plantilla de respuesta a una operacion exitosa
		ro = new RestResponse();
		ro.createSuccessTemplate();
		output = output
				+ templateRestHelp(xstream, type, Messages.getString("RestRestlet.SuccessResponse"), ro);

		// plantilla de respuesta de error
		ro = new RestResponse();
		ro.createErrorTemplate();
		output = output
				+ templateRestHelp(xstream, type, Messages.getString("RestRestlet.ErrorResponse"), ro);

		return output;
	}

	/**
	 * Pretty print out a template in given language
	 * 
	 * @param xstream
	 *            xstream object used for conversion
	 * @param doctype
	 *            JSON or XML
	 * @param requesttype
	 *            label of the template
	 * @param re
	 *            Request or Response
	 * @return return template as a string
	 */
	private static String templateRestHelp(XStream xstream, String doctype,
			String requesttype, Object re) {

		// The label looks like "JSON POST/PUT SEARCH: ", followed by a line break.
		String output = doctype + " " + requesttype + ":" + " " + "<br>";
		output = output + "<textarea cols=100 rows=5>";
		if (doctype.equalsIgnoreCase("JSON")) {
			try {
				// The toXML output is parsed as JSON text, so for JSON the caller's xstream must
				// write JSON. If it does not, the textarea gets the error message instead of a
				// template. toString(4) indents by four spaces.
				output = output
						+ new JSONObject(xstream.toXML(re)).toString(4);
			} catch (JSONException e) {
				output = output
						+ Messages.getString("RestRestlet.UnabletoPrettyPrint")
						+ " " + e.getMessage();
			}
		} else {
			output = output + xstream.toXML(re);
		}
		output = output + "</textarea>";
		output = output + "<br><br>";
		return output;
	}

}
