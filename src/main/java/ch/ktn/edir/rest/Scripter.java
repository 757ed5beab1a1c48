/*
 * Runs caller-supplied JavaScript in one engine that first evaluates each readable file accepted
 * by jsFileFilter in the scripts directory, so their definitions stay available to later scripts.
 * runScript binds its arguments as engine variables, evaluates the script and returns what it
 * stored in result.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.logging.LogManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Scripter {

	ScriptEngine engine = null;
	LogManager logger=null;

	public Scripter( LogManager lm) {
		this.logger = lm;
		initScripter();
	}
	private void initScripter(){
		engine = new ScriptEngineManager().getEngineByName("javascript");
		// The library's debug() writes through this logger
		engine.put("logger", logger); //$NON-NLS-1$
		
		logger.addLog(Messages.getString("Scripter.LoadScriptsLibrary"), 3, null); //$NON-NLS-1$
		File directory = new File("scripts"); //$NON-NLS-1$
		// listFiles gives null for a missing or unreadable directory, and the null check below
		// then loads nothing.
		File[] files = directory.listFiles(new jsFileFilter());

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isFile() && file.canRead()) {
					try (FileReader reader = new FileReader(file)) {
						logger.addLog(Messages.getString("Scripter.Loading")+ " "+ file.getName(), 4, null); //$NON-NLS-1$ //$NON-NLS-2$
						engine.eval(reader);
						logger.addLog(Messages.getString("Scripter.SuccessLoad"), 4, null); //$NON-NLS-1$
					} catch (IOException | ScriptException e) {
						logger.addLog(Messages.getString("Scripter.ErrorLoad"), 1, e); //$NON-NLS-1$
						e.printStackTrace();
					}
				}
			}
		}		
	}
	public Object runScript(Object obj, String script, boolean bDebug, Object request,Object restletData,Object executedRequest) throws ScriptException {
		if (bDebug==true) {
			logger.addLog(Messages.getString("Scripter.ReloadEngine"), 4, null); //$NON-NLS-1$
			 // Debug mode builds a fresh engine and reloads the library files, dropping all
			 // earlier bindings.
			 initScripter();
		}
		logger.addLog(Messages.getString("Scripter.LoadDataInEngine"), 4, null); //$NON-NLS-1$
		engine.put("data", obj); //$NON-NLS-1$
		engine.put("request", request ); //$NON-NLS-1$
		// Clearing result keeps a script that never assigns it from returning the previous call's
		// value.
		engine.put("result", null ); //$NON-NLS-1$
		engine.put("restletData", restletData ); //$NON-NLS-1$
		engine.put("executedRequest", executedRequest ); //$NON-NLS-1$

		logger.addLog(Messages.getString("Scripter.ApplyScripts"), 4, script); //$NON-NLS-1$

		engine.eval(script);
		
		return engine.get("result"); //$NON-NLS-1$

	}

}
