/*
 * Serves every request of one configured service: GET returns an HTML page of request and response
 * templates, while POST, PUT and DELETE parse a JSON or XML RestRequest, identify the caller, pick
 * one directory operation from the block the request holds and answer with a serialized
 * RestResponse. A request passes, in order, the license check, the media-type check, parsing,
 * authentication, the mandatory audit fields, the optional InputScript and input mapping, the
 * operation, output mapping, the optional OutputScript and the audit log. Each request gets its
 * own RestRestletData and verifier, while the bundle, its session token store and the scripter are
 * shared by all requests.
 */
package ch.ktn.edir.rest;

import ch.ktn.edir.rest.config.AuditField;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.Audit;
import ch.ktn.edir.rest.interfaces.Auth;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.interfaces.SessionToken;
import ch.ktn.edir.rest.operations.CreateOperation;
import ch.ktn.edir.rest.operations.DeleteOperation;
import ch.ktn.edir.rest.operations.GlobalConst;
import ch.ktn.edir.rest.operations.Helpers;
import ch.ktn.edir.rest.operations.MappingOperation;
import ch.ktn.edir.rest.operations.ModifyOperation;
import ch.ktn.edir.rest.operations.MoveOperation;
import ch.ktn.edir.rest.operations.RenameOperation;
import ch.ktn.edir.rest.operations.SearchOperation;
import ch.ktn.edir.rest.operations.Template;

import com.rits.cloning.Cloner;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.security.Verifier;

/**
 * Answers every request of one configured service
 *
 */
public class RestRestlet extends Restlet {

        // Verbindungsobjekt
        private AppBundle _ab;
        // Made once, loads the scripts library
        private Scripter _scripter;

        /**
         * Constructor
         * 
         * @param ab the bundle of the service
         */
        public RestRestlet(AppBundle ab) {
                _ab = ab;
                // The Scripter is built once per restlet and reused by every call of handle, so
                // all requests of this service share it.
                _scripter = new Scripter(ab.getLogger());
        }

        /**
         * Handles one request: the template page for GET, an operation for POST, PUT and DELETE
         */
        @Override
        public void handle(Request request, Response response) {
                // The base class handles the request first; the status and entity set below come
                // after it.
                super.handle(request, response);

                // Per-request context handed to the operations and scripts; a new MyVerifier is
                // made for every request, and the random request id tags the log line written when
                // an operation fails.
                RestRestletData oData = new RestRestletData();
                oData.setAppBundle(_ab);
                oData.setVerifier(new MyVerifier(_ab));
                oData.setScripter(_scripter);
                oData.sRequestId = UUID.randomUUID().toString();

                // Nothing runs without a valid license
                if (!_ab.checkLicense()) {
                        // Checked before the method is looked at, so without a license even the
                        // GET template page is refused.
                        answerText(response, HtmlCodes.CLIENT_402_PAYMENT_REQUIRED, Messages.getString("RestRestlet.LicenseInvalid")); //$NON-NLS-1$
                        return;
                }

                Config conf = _ab.getConf();
                Method method = request.getMethod();
                // GET never parses or authenticates and only builds the template page; any method
                // other than GET, POST, PUT or DELETE gets 405 as plain text.
                if (Method.GET.equals(method)) {
                        doInfo(response, conf);
                } else if (Method.POST.equals(method) || Method.PUT.equals(method) || Method.DELETE.equals(method)) {
                        doRequest(request, response, oData, conf);
                } else {
                        answerText(response, HtmlCodes.CLIENT_405_METHOD_NOT_ALLOWED, Messages.getString("RestRestlet.MethodNotAllowed")); //$NON-NLS-1$
                }
        }

        /**
         * The HTML page with the request and response templates of each allowed format
         */
        private void doInfo(Response response, Config conf) {
                // With info disabled the page is refused with 403 before any XStream is built.
                if (!conf.isbEnableInfo()) {
                        answerText(response, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.InfoDisabled")); //$NON-NLS-1$
                        return;
                }
                String sPage = "<html><body><h1>" + conf.getsConfigName() + "</h1>"; //$NON-NLS-1$ //$NON-NLS-2$
                // Each enabled format adds its own block of templates, made with the XStream of
                // that format so the samples match what requests of that format look like; with
                // both formats off the page holds only the heading.
                if (conf.isbEnableJson()) {
                        sPage = sPage + Template.createTemplates(createXStream(true, conf), _ab, GlobalConst.JSON);
                }
                if (conf.isbEnableXML()) {
                        sPage = sPage + Template.createTemplates(createXStream(false, conf), _ab, GlobalConst.XML);
                }
                response.setEntity(sPage + "</body></html>", MediaType.TEXT_HTML); //$NON-NLS-1$
        }

        /**
         * Reads the request, checks who asks and runs the operation with its scripts and audit
         */
        private void doRequest(Request request, Response response, RestRestletData oData, Config conf) {
                // A request without entity has media type null, which matches neither flag and so
                // ends in 415; parameters are ignored, so "application/json; charset=UTF-8" counts
                // as JSON.
                MediaType mt = request.getEntity() == null ? null : request.getEntity().getMediaType();
                boolean bJson = MediaType.APPLICATION_JSON.equals(mt, true);
                boolean bXml = MediaType.APPLICATION_XML.equals(mt, true) || MediaType.TEXT_XML.equals(mt, true);
                // A format is accepted only when the request uses it and the service enables it: a
                // JSON body sent to a service with only XML enabled gets 415, naming the received
                // media type.
                if (!(bJson && conf.isbEnableJson()) && !(bXml && conf.isbEnableXML())) {
                        answerText(response, HtmlCodes.CLIENT_415_UNSUPPORTED_MEDIA_TYPE, Messages.getString("RestRestlet.UnsupportedMediaType") + GlobalConst.SPACE + mt); //$NON-NLS-1$
                        return;
                }

                // Parsing and every answer below use this same XStream, so refusals and results
                // come back in the format of the request.
                XStream xstream = createXStream(bJson, conf);
                // Applied before fromXML, so its settings hold for the parse of the body.
                AdminRessource.restrictTypes(xstream);
                RestRequest re;
                // Any parse failure, including a body whose root is not a RestRequest and fails
                // the cast, ends in a plain-text 400 carrying the exception message.
                try {
                        re = (RestRequest) xstream.fromXML(request.getEntity().getText());
                } catch (Exception e) {
                        answerText(response, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.ParseError") + GlobalConst.SPACE + e.getMessage()); //$NON-NLS-1$
                        return;
                }

                // From here on each refusal is a serialized RestResponse in the request's format,
                // and any exception thrown below is logged and answered with 500.
                try {
                        // Who asks
                        String sUser;
                        // With basic auth the caller comes from the challenge response and the
                        // Auth block of the body is not looked at.
                        if (conf.isbBasicAuth()) {
                                // The guard of RestApplication has checked the user already
                                sUser = request.getChallengeResponse().getIdentifier();
                        } else {
                                Auth oAuth = re.oAuth;
                                // Session tokens apply only when both token use and session tokens
                                // are enabled in the configuration.
                                boolean bSession = conf.isbUseToken() && conf.isbUseSessionToken();
                                // A request without Auth block or username is refused with 401
                                // before any token lookup or secret check.
                                if (oAuth == null || oAuth.Username == null) {
                                        refuse(response, xstream, bJson, HtmlCodes.CLIENT_401_UNAUTHORIZED, Messages.getString("RestRestlet.NotAuthorized")); //$NON-NLS-1$
                                        return;
                                }
                                // A non-empty TTLtoken takes the session path, where no password
                                // or token is checked; an empty or missing one falls through to
                                // the secret check.
                                if (bSession && oAuth.TTLtoken != null && oAuth.TTLtoken.length() > 0) {
                                        SessionToken oToken = _ab.getSessionTokenById(oAuth.TTLtoken);
                                        // A token past ValidUntil is removed from the bundle's
                                        // store when it is next presented and then treated as
                                        // unknown, so it is refused just below.
                                        if (oToken != null && oToken.ValidUntil.before(new Date())) {
                                                _ab.removeSessionTokenById(oAuth.TTLtoken);
                                                oToken = null;
                                        }
                                        // The token must belong to the named user, compared
                                        // ignoring case: a token issued to "Alice" is accepted for
                                        // "alice".
                                        if (oToken == null || !oToken.Username.equalsIgnoreCase(oAuth.Username)) {
                                                refuse(response, xstream, bJson, HtmlCodes.CLIENT_401_UNAUTHORIZED, Messages.getString("RestRestlet.SessionTokenInvalid")); //$NON-NLS-1$
                                                return;
                                        }
                                } else {
                                        // With token authentication the Token field is the secret,
                                        // otherwise the Password field; a missing secret is
                                        // refused without calling the verifier.
                                        String sSecret = conf.isbUseToken() ? oAuth.Token : oAuth.Password;
                                        if (sSecret == null || oData.getVerifier().verify(oAuth.Username, sSecret.toCharArray()) != Verifier.RESULT_VALID) {
                                                refuse(response, xstream, bJson, HtmlCodes.CLIENT_401_UNAUTHORIZED, Messages.getString("RestRestlet.NotAuthorized")); //$NON-NLS-1$
                                                return;
                                        }
                                        // The AUTH request: the answer is a new session token
                                        if (bSession && re.oSessionToken != null) {
                                                SessionToken oToken = new SessionToken();
                                                oToken.Token = UUID.randomUUID().toString();
                                                oToken.Username = oAuth.Username;
                                                // The TTL is in seconds: a TTL of 3600 makes the
                                                // token valid one hour from now; the 1000L factor
                                                // keeps the product in long arithmetic.
                                                oToken.ValidUntil = new Date(new Date().getTime() + conf.getiSessionTokenTTL() * 1000L);
                                                _ab.putSessionToken(oToken.Token, oToken);
                                                answer(response, xstream, bJson, oToken, HtmlCodes.SUCCESS_200_OK);
                                                return;
                                        }
                                }
                                sUser = oAuth.Username;
                        }

                        // The operation is picked by the block the request holds
                        Helpers.opNames op = null;
                        // DELETE looks only at the Delete block; POST and PUT take the first
                        // present block in the order Search, Modify, Create, Rename, Move, so a
                        // request holding both Search and Modify runs a search. A DELETE without
                        // Delete block, or another request with none of these blocks, gets 400.
                        if (Method.DELETE.equals(request.getMethod())) {
                                op = re.oDelete != null ? Helpers.opNames.DELETE : null;
                        } else if (re.oSearch != null) {
                                op = Helpers.opNames.SEARCH;
                        } else if (re.oModify != null) {
                                op = Helpers.opNames.MODIFY;
                        } else if (re.oCreate != null) {
                                op = Helpers.opNames.ADD;
                        } else if (re.oRename != null) {
                                op = Helpers.opNames.RENAME;
                        } else if (re.oMove != null) {
                                op = Helpers.opNames.MOVE;
                        }
                        if (op == null) {
                                refuse(response, xstream, bJson, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.NoOperation")); //$NON-NLS-1$
                                return;
                        }

                        // Without an object configuration for the requested service the answer is
                        // 404 naming that service.
                        ObjectConfig oObjectConfig = Helpers.getObjectConfigForService(conf, re);
                        if (oObjectConfig == null) {
                                refuse(response, xstream, bJson, HtmlCodes.CLIENT_404_NOT_FOUND, Messages.getString("RestRestlet.ServiceNotFound") + GlobalConst.SPACE + Helpers.getServiceNameFromRequest(re)); //$NON-NLS-1$
                                return;
                        }

                        // Caller and service are set now; operation, result, response and request
                        // are filled in after the operation has run.
                        Audit oAudit = new Audit();
                        oAudit.sModifier = sUser;
                        oAudit.sService = Helpers.getServiceNameFromRequest(re);
                        if (conf.isbEnableAdvAudit()) {
                                // Each configured field is read from the request under its alias
                                // when one is set, else under its field name, and stored under the
                                // field name: field "costCenter" with alias "cc" reads
                                // advauditvalues["cc"] and stores it as "costCenter". A missing
                                // mandatory field refuses the request with 400 before any script
                                // runs; a missing optional one is skipped.
                                for (AuditField oField : conf.getAlAdvAuditFields()) {
                                        String sKey = oField.getsFieldNameAlias() != null && oField.getsFieldNameAlias().length() > 0 ? oField.getsFieldNameAlias() : oField.getsFieldName();
                                        ArrayList<String> alValues = re.advauditvalues == null ? null : re.advauditvalues.get(sKey);
                                        if (alValues != null) {
                                                oAudit.mAdvAudit.put(oField.getsFieldName(), alValues);
                                        } else if (oField.isbMandatory()) {
                                                refuse(response, xstream, bJson, HtmlCodes.CLIENT_400_BAD_REQUEST, Messages.getString("RestRestlet.AuditFieldMissing") + GlobalConst.SPACE + sKey); //$NON-NLS-1$
                                                return;
                                        }
                                }
                        }

                        // The request as received, handed to the OutputScript
                        RestRequest reReceived = new Cloner().deepClone(re);
                        // Only a RestRequest returned by the InputScript replaces re; any other
                        // result, null included, keeps the current re. The deep clone taken just
                        // before keeps the request as received for the OutputScript.
                        if (oObjectConfig.getsInputScript() != null && oObjectConfig.getsInputScript().length() > 0) {
                                Object oResult = _scripter.runScript(re, oObjectConfig.getsInputScript(), conf.isbDebugScript(), re, oData, null);
                                if (oResult instanceof RestRequest) {
                                        re = (RestRequest) oResult;
                                }
                        }
                        // Input mapping runs after the InputScript, so it works on the request the
                        // script returned.
                        MappingOperation.mapInput(oObjectConfig, re);

                        // The operation gets this response with the audit attached and returns the
                        // response used from then on.
                        RestResponse rr = new RestResponse();
                        rr.oRestStatus = new ch.ktn.edir.rest.interfaces.Status();
                        rr.oAudit = oAudit;
                        oAudit.sOperation = op.getName();
                        // The default branch covers DELETE, the only value op can still hold here.
                        switch (op) {
                        case SEARCH:
                                rr = SearchOperation.searchRequest(oData, rr, re, sUser);
                                break;
                        case MODIFY:
                                rr = ModifyOperation.modifyRequest(oData, rr, re, sUser);
                                break;
                        case ADD:
                                rr = CreateOperation.createRequest(oData, rr, re, sUser);
                                break;
                        case RENAME:
                                rr = RenameOperation.renameRequest(oData, rr, re, sUser);
                                break;
                        case MOVE:
                                rr = MoveOperation.moveRequest(oData, rr, re, sUser);
                                break;
                        default:
                                rr = DeleteOperation.deleteRequest(oData, rr, re, sUser);
                        }

                        // Output mapping works on the processed request; the OutputScript then
                        // gets the response, the received clone and the processed request, and
                        // only a returned RestResponse replaces rr.
                        MappingOperation.mapOutput(oObjectConfig, rr, re);
                        if (oObjectConfig.getsOutputScript() != null && oObjectConfig.getsOutputScript().length() > 0) {
                                Object oResult = _scripter.runScript(rr, oObjectConfig.getsOutputScript(), conf.isbDebugScript(), reReceived, oData, re);
                                if (oResult instanceof RestResponse) {
                                        rr = (RestResponse) oResult;
                                }
                        }

                        // Audit
                        oAudit.iResultCode = rr.oRestStatus.StatusCode;
                        // Filled after the OutputScript, so the audit holds the status, errors and
                        // response of the answer as finally sent.
                        oAudit.sResultMessage = rr.oRestStatus.StatusMessage;
                        oAudit.oErrors = rr.oRestStatus.Errors;
                        oAudit.oResponse = rr;
                        // Called before the request is stored in the audit, so the logged request
                        // is its state after this call.
                        re.flushTransformations();
                        oAudit.oRequest = re;
                        // Refusals above and exceptions thrown before this call write no audit.
                        _ab.getLogger().addAudit(request, oAudit);

                        // The HTTP status stays 200 unless the service mirrors operation codes and
                        // the operation set one: with that option a StatusCode of 404 becomes HTTP
                        // 404, while an unset code (INIT_0_NOT_SET) still gives 200.
                        int iCode = HtmlCodes.SUCCESS_200_OK;
                        if (conf.isbDoHtmlStatus() && rr.oRestStatus.StatusCode != HtmlCodes.INIT_0_NOT_SET) {
                                iCode = rr.oRestStatus.StatusCode;
                        }
                        // The audit is not part of the answer
                        rr.oAudit = null;
                        answer(response, xstream, bJson, rr, iCode);
                } catch (Exception e) {
                        // The request id in brackets links this log line to the request; the 500
                        // answer carries the exception text in its message.
                        _ab.getLogger().addLog("[" + oData.sRequestId + "]" + GlobalConst.SPACE + Messages.getString("RestRestlet.OperationFailed"), 1, request, e.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        refuse(response, xstream, bJson, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.OperationFailed") + GlobalConst.SPACE + e); //$NON-NLS-1$
                }
        }

        /**
         * XStream for the service's requests and answers in JSON or XML
         */
        private static XStream createXStream(boolean bJson, Config conf) {
                // JSON uses the Jettison driver and XML the default driver; each call builds a new
                // instance, so every request and the info page get their own XStream.
                XStream xstream = bJson ? new XStream(new JettisonMappedXmlDriver()) : new XStream();
                Helpers.addAnnotations(xstream, bJson, conf.isbCreateGenericOutput());
                return xstream;
        }

        /**
         * Answers a RestResponse that holds only the status
         */
        private static void refuse(Response response, XStream xstream, boolean bJson, int iCode, String sMessage) {
                // The status in the body and the HTTP status carry the same code, for example 401
                // in both.
                RestResponse rr = new RestResponse();
                rr.oRestStatus = new ch.ktn.edir.rest.interfaces.Status();
                rr.oRestStatus.StatusCode = iCode;
                rr.oRestStatus.StatusMessage = sMessage;
                answer(response, xstream, bJson, rr, iCode);
        }

        private static void answer(Response response, XStream xstream, boolean bJson, Object oAnswer, int iCode) {
                // An XML request sent as text/xml is answered as application/xml.
                response.setStatus(Status.valueOf(iCode));
                response.setEntity(xstream.toXML(oAnswer), bJson ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_XML);
        }

        private static void answerText(Response response, int iCode, String sMessage) {
                // The message goes into both the reason phrase of the status and the plain-text
                // body.
                response.setStatus(Status.valueOf(iCode), sMessage);
                response.setEntity(sMessage, MediaType.TEXT_PLAIN);
        }
}
