/*
 * Appends log lines to a file named from the config's log path, config name and start time, when
 * the config enables a log file.
 */
package ch.ktn.edir.rest.logging;

import ch.ktn.edir.rest.config.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	private boolean isEnabled = false;
	private FileWriter writer;
	private int iLogLevel = 0;
	
	public FileLogger(Config oConfig) throws IOException {
		if(oConfig == null) {
			return;
		}
		this.isEnabled = oConfig.isbEnableLogfile();
		if(isEnabled) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			iLogLevel = oConfig.getiLogfileLogLevel();
			writer = new FileWriter(oConfig.getsLogfilePath() + File.separator + oConfig.getsConfigName() + "_" + sdf.format(new Date()) + ".log", true);
		}
		
		
	}
	
	public void shutdown() {
		try {
			writer.close();
			writer = null;
		} catch (Exception e) {
		}
		
		
	}
	
	public boolean log(String sMessage, int iSeverity, Object sData) throws IOException {
		// Example: with level 3, severity 4 returns early and severity 2 is written; when disabled
		// the level stays 0, so any positive severity returns before the writer is used.
		if(iSeverity > iLogLevel) return true; //Not covered by the configured log level
		
		if(iLogLevel >= iSeverity){
			writer.write(sMessage + System.getProperty("line.separator")); //$NON-NLS-1$
		}
		if(iLogLevel >= 4){
			if(sData != null){
				writer.write(sData.toString() + System.getProperty("line.separator")); //$NON-NLS-1$	
			}
		}
		// Flushing after each entry hands it to the file before the call returns.
		writer.flush();
		return true;
	}
	
}
