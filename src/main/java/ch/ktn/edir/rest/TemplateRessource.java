package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.Config;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class TemplateRessource extends ServerResource {

	/**
	 * gives the template index
	 * 
	 * @return Representation the template index
	 */

	@Get
	public Representation getIndex() {
		LdapRest.getInstance().getLogger().addLog(Messages.getString("TemplateRessource.TemplateResourceCalled"), 3, null); //$NON-NLS-1$
		String sURL = getRequest().getRootRef().toString();
		String sRest = sURL.substring(sURL.indexOf(":") + 3); //$NON-NLS-1$
		// The host name ends at the port or, on the default port, at the path
		String sHostname = sRest.split("[:/]")[0]; //$NON-NLS-1$

		String sIndex = ""; //$NON-NLS-1$

		// Each config gets one link per enabled protocol, HTTPS before HTTP, pointing at the
		// lowercased config name. A config with both enabled yields two lines, and one with
		// neither yields none.
		for (String sConfigName : LdapRest.getInstance().getConfigList()) {
			Config oConfig = LdapRest.getInstance().getConfig(sConfigName);

			String sTargProto = "http"; //$NON-NLS-1$
			if (oConfig.isbDoHttpS()) {
				sTargProto = "https"; //$NON-NLS-1$
				sIndex = sIndex + "<a href=\"" + sTargProto + "://" + sHostname + ":" + oConfig.getiServicePortS() + "/" + oConfig.getsConfigName().toLowerCase() + "\"><b>" + sConfigName + Messages.getString("TemplateRessource.RunningOnPort") + oConfig.getiServicePortS() + Messages.getString("TemplateRessource.RunningAtUri") + oConfig.getsConfigName().toLowerCase() + Messages.getString("TemplateRessource.RunningOverProtocol") + sTargProto + "</a>" + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			}
			if (oConfig.isbDoHttp()) {
				sTargProto = "http"; //$NON-NLS-1$
				sIndex = sIndex + "<a href=\"" + sTargProto + "://" + sHostname + ":" + oConfig.getiServicePort() + "/" + oConfig.getsConfigName().toLowerCase() + "\"><b>" + sConfigName + Messages.getString("TemplateRessource.RunningOnPort") + oConfig.getiServicePort() + Messages.getString("TemplateRessource.RunningAtUri") + oConfig.getsConfigName().toLowerCase() + Messages.getString("TemplateRessource.RunningOverProtocol") + sTargProto + "</a>" + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			}
		}
		// With no configs the page body is an empty string.
		return new StringRepresentation(sIndex, MediaType.TEXT_HTML);
	}

}
