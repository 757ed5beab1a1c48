/*
 * Holds the record of one operation for auditing: the operation and modifier names, the request
 * and response objects, the result code and message, any errors, and extra per-field audit values.
 * Every field is public and set directly by callers.
 */
package ch.ktn.edir.rest.interfaces;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Audit {

    public ArrayList<String> alObjectNames = new ArrayList<String>();
    public String sOperation = "unknown";
    public String sModifier = "unknown";
    public String sService = null;
    /**
     * Set when the object is constructed, so it records when the audit was created, not when the
     * operation finished.
     */
    public Date dPostDate = new Date();
    public Object oRequest = null;
    public Object oResponse = null;
    /**
     * Starts at 500, so an audit whose outcome is never filled in reports a failure rather than
     * success.
     */
    public int iResultCode = HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR;
    public String sResultMessage = "unkown";
    public Object oErrors = null;
    public Map<String, ArrayList<String>> mAdvAudit = new HashMap<String, ArrayList<String>>();


}
