/*
 * Writes audit entries to an Elasticsearch cluster when the config enables auditing; otherwise
 * audit reports success without writing. The constructor builds the transport client from the
 * config's cluster name, port and node names, audit turns each Audit into a field map indexed
 * under a date-expanded index name, and shutdown closes the client.
 */
package ch.ktn.edir.rest.logging;

import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.Audit;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.restlet.Request;

/**
 * Class for handling the Audit-Entries of a LogConfig 
 * 
 *
 */
public class EsAudit {
	private TransportClient oConnection = null;
	private boolean isEnabled = false;
	private String sIndex = "default";
	private int iEsPort = 9300;
	
	/**
	 * A null config leaves auditing disabled, so audit returns true and shutdown does nothing.
	 */
	public EsAudit(Config oConfig) throws UnknownHostException, NoNodeAvailableException {
		if(oConfig == null) {
			return;
		}
		this.isEnabled = oConfig.isbEnableAudit();
		if(isEnabled) {
			Settings settings = ImmutableSettings.settingsBuilder()
					    .put("cluster.name", oConfig.getsEsClustername()).build();
			// Port and index keep 9300 and "default" when the config gives zero or less, or a null
			// or empty index name.
			if(oConfig.getiEsPort() > 0) iEsPort = oConfig.getiEsPort(); 
			if(oConfig.getsElasticAuditIndex() != null && oConfig.getsElasticAuditIndex().length() > 0) sIndex = oConfig.getsElasticAuditIndex();
			
			oConnection = new TransportClient(settings);
			if(oConfig.getAlEsNodenames() != null) {
				try {
					for(String sHostname : oConfig.getAlEsNodenames()) {
						oConnection.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(sHostname), iEsPort));
					}
				} catch (UnknownHostException e) {
					// The caller gets no audit to shut down, so the client is closed here
					oConnection.close();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Closing Elasticsearch-Connections
	 */
	public void shutdown() {
		if(!isEnabled)return;
		this.oConnection.close();
		this.oConnection = null;
	}
	
	/**
	 * Add a new AuditEntry
	 * @param oRequest Request-Object if available
	 * @param oAudit Audit-entry to add
	 * @return true, if successfull, otherwise false
	 */
	public boolean audit(Request oRequest, Audit oAudit) {
		if(!isEnabled) {
			return true;
		}
		Map<String, Object> json = new HashMap<String, Object>();
		if(oRequest != null) {
			json.put("Client IP", oRequest.getClientInfo().getUpstreamAddress());
			json.put("Client Agent", oRequest.getClientInfo().getAgent());
			json.put("Client Port", oRequest.getClientInfo().getPort());
			json.put("Client Method", oRequest.getMethod().getName());
		}
		
		//Add properties of Audit to new index
		json.put("Object DN", oAudit.alObjectNames);
		json.put("Operation", oAudit.sOperation);
		json.put("Modifier", oAudit.sModifier);
		json.put("Connected System", oAudit.sService);
		json.put("postDate", oAudit.dPostDate);
		json.put("request", oAudit.oRequest);
		json.put("response", oAudit.oResponse);
		json.put("Resultcode", oAudit.iResultCode);
		json.put("Resultmessage", oAudit.sResultMessage);
		json.put("Errors", oAudit.oErrors);
		
		// Extra fields are put after the fixed ones, so a key equal to a fixed name such as
		// Operation replaces that value in the map.
		if(oAudit.mAdvAudit != null && oAudit.mAdvAudit.size() > 0) {
			for (Map.Entry<String, ArrayList<String>> entry : oAudit.mAdvAudit.entrySet()) {
			  json.put(entry.getKey(), entry.getValue());
			}
		}
		// The index name is expanded on every call, so a pattern such as audit-[yyyy-MM] gives
		// audit- followed by the current year and month, rolling entries into a new index each
		// month; get() waits for the response and the result says whether a new document was
		// created.
		return oConnection.prepareIndex(EsHelpers.createIndexname(sIndex), "entry").setSource(json).get().isCreated();
	}
	
	
}
