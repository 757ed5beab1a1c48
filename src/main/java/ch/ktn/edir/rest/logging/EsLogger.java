package ch.ktn.edir.rest.logging;

import ch.ktn.edir.rest.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.restlet.Request;

/**
 * Class for handling the Log-Entries of a LogConfig 
 * 
 *
 */
public class EsLogger {
	private TransportClient oConnection = null;
	private boolean isEnabled = false;
	private String sIndex = "default";
	private int iEsPort = 9300;
	
	public EsLogger(Config oConfig) throws UnknownHostException, NoNodeAvailableException {
		if(oConfig == null) {
			return;
		}
		
		isEnabled = oConfig.isbEnableLogging();
		if(isEnabled) {
			Settings settings = ImmutableSettings.settingsBuilder()
					    .put("cluster.name", oConfig.getsEsClustername()).build();
			if(oConfig.getiEsPort() > 0) iEsPort = oConfig.getiEsPort(); 
			if(oConfig.getsElasticLoggingIndex() != null && oConfig.getsElasticLoggingIndex().length() > 0) sIndex = oConfig.getsElasticLoggingIndex();
			
			oConnection = new TransportClient(settings);
			if(oConfig.getAlEsNodenames() != null) {
				try {
					for(String sHostname : oConfig.getAlEsNodenames()) {
						oConnection.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(sHostname), iEsPort));
					}
				} catch (UnknownHostException e) {
					// The caller gets no logger to shut down, so the client is closed here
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
		if(this.isEnabled == false) return;
		
		this.oConnection.close();
		this.oConnection = null;
	}
	
	/**
	 * Add a new logentry
	 * @param oRequest Request-Object if available
	 * @param sMessage Message to log
	 * @param iSeverity Severity of message
	 * @param sData Additional Data to add
	 * @return true, if succcessfull, otherwise false
	 */
	public boolean log(Request oRequest, String sMessage, int iSeverity, Object sData) {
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
		
		//Add properties to log
		json.put("message", sMessage);
		json.put("severitycode", iSeverity);
		json.put("severity", LogSeverity.getSeverityString(iSeverity));
		json.put("postDate", new Date());
		json.put("data", sData);
		
		return oConnection.prepareIndex(EsHelpers.createIndexname(sIndex), "entry").setSource(json).get().isCreated();
	}
	
}
