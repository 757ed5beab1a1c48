package ch.ktn.edir.rest.logging;

/**
 * Names of the log levels used with addLog
 */
public final class LogSeverity {

	private static final String[] NAMES = { "ERROR", "WARNING", "INFO", "DEBUG", "TRACE" };

	/**
	 * @param iSeverity 1 (ERROR) to 5 (TRACE)
	 * @return the name of the level, or UNKNOWN
	 */
	public static String getSeverityString(int iSeverity) {
		if (iSeverity < 1 || iSeverity > NAMES.length) {
			return "UNKNOWN";
		}
		return NAMES[iSeverity - 1];
	}
}
