package ch.ktn.edir.rest.logging;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.Audit;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.restlet.Request;

/**
 * Manager for different logging Methods
 * 
 *
 */
public class LogManager {

	EsLogger eslogger;
	EsAudit esaudit;
	FileLogger fileLogger;
	String sLoggername = ""; //$NON-NLS-1$
	
	public LogManager(Config oConfig) throws IOException, UnknownHostException, NoNodeAvailableException {
		this.eslogger = new EsLogger(oConfig);
		this.esaudit = new EsAudit(oConfig);
		this.fileLogger = new FileLogger(oConfig);
		this.sLoggername = oConfig.getsConfigName();
	}
	
	/**
	 * Add an auditentry
	 * @param oRequest Request-Object if available
	 * @param oAudit Audit to add
	 * @return true, if successfull, otherwise false
	 */
	public boolean addAudit(Request oRequest, Audit oAudit) {
		return this.esaudit.audit(oRequest, oAudit);
	}
	
	/**
	 * Add an auditentry
	 * @param oAudit Audit to add
	 * @return true, if successfull, otherwise false
	 */
	public boolean addAudit(Audit oAudit) {
		return addAudit(null, oAudit);
	}
	
	/**
	 * Add a logentry
	 * @param sMessage Message to log
	 * @param iSeverity Severity of message
	 * @param sData Additional data to add
	 * @return true, if succcessfull, otherwise false
	 */
	public boolean addLog(String sMessage, int iSeverity, Object sData) {
		return addLog(sMessage, iSeverity, null, sData);
	}
	
	/**
	 * Add a logentry 
	 * @param sMessage Message to log
	 * @param iSeverity Severity of message
	 * @param oRequest Request-Object if available
	 * @param sData Additional data to add
	 * @return true, if succcessfull, otherwise false
	 */
	public boolean addLog(String sMessage, int iSeverity, Request oRequest, Object sData) {
		
		if(oRequest != null){
			System.out.println(new Timestamp(new Date().getTime()) + "\t" + LogSeverity.getSeverityString(iSeverity) + "\t" + sLoggername + ":" + " " + oRequest.getMethod().getName() + "@" + oRequest.getClientInfo().getUpstreamAddress() + ":" + oRequest.getClientInfo().getPort() + " -- " + sMessage); //$NON-NLS-1$	 //$NON-NLS-2$	
		}else{
			System.out.println(new Timestamp(new Date().getTime()) + "\t" + LogSeverity.getSeverityString(iSeverity) + "\t" + sLoggername + ":" + " " + sMessage); //$NON-NLS-1$	 //$NON-NLS-2$	
		}
		
		
		boolean bResult = this.eslogger.log(oRequest, sMessage, iSeverity, sData);
		
		try {
			if(oRequest != null){
				bResult = this.fileLogger.log(new Timestamp(new Date().getTime()) + "\t" + LogSeverity.getSeverityString(iSeverity) + ":" + " " +  oRequest.getMethod().getName() + "@" + oRequest.getClientInfo().getUpstreamAddress() + ":" + oRequest.getClientInfo().getPort() + " -- " + sMessage, iSeverity, sData) && bResult; //$NON-NLS-1$ //$NON-NLS-2$
			}else{
				bResult = this.fileLogger.log(new Timestamp(new Date().getTime()) + "\t" + LogSeverity.getSeverityString(iSeverity) + ":" + " " + sMessage, iSeverity, sData) && bResult; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} catch (IOException e) {
			System.out.println(new Timestamp(new Date().getTime()) + "\t" + LogSeverity.getSeverityString(1) + "\t" + sLoggername + ":" + " " + Messages.getString("LogManager.ErrorWriteFile")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return bResult;
	}
	
	/**
	 * Closing ES-Connections
	 */
	public void shutdown() {
		this.eslogger.shutdown();
		this.esaudit.shutdown();
		this.fileLogger.shutdown();
		
		this.eslogger = null;
		this.esaudit = null;
		this.fileLogger = null;
	}
	
}
