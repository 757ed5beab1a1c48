/*
 * Request envelope that gathers every possible section: options, session token, search, modify,
 * delete, create, rename, move, auth, advanced audit values and transformations. Each section
 * stays null unless it is set, and XStream leaves null fields out of its output, so only the
 * filled sections appear. The create*Template methods each fill one section with sample data to
 * build example documents. doSearchRequest sets up a response with an audit record and passes the
 * search on.
 */
package ch.ktn.edir.rest.interfaces;

import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.operations.Helpers;
import ch.ktn.edir.rest.operations.SearchOperation;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@XStreamAlias("Request")
public class RestRequest {
    @XStreamAlias("Options")
    public Options oOptions = null;
    @XStreamAlias("SessionToken")
    public SessionToken oSessionToken = null;
    @XStreamAlias("Search")
    public Search oSearch = null;
    @XStreamAlias("Modify")
    public Modify oModify = null;
    @XStreamAlias("Delete")
    public Delete oDelete = null;
    @XStreamAlias("Create")
    public Create oCreate = null;
    @XStreamAlias("Rename")
    public Rename oRename = null;
    @XStreamAlias("Move")
    public Move oMove = null;
    @XStreamAlias("Auth")
    public Auth oAuth = null;
    /**
     * Has no initializer, so it stays null until createModifyTemplate or deserialization sets it.
     */
    @XStreamAlias("Audit")
    public Map<String, ArrayList<String>> advauditvalues;
    @XStreamAlias("Transformations")
    public Transformations oTransformations = null;
    
    
    
    /**
     * Setting the field to null drops the Transformations element when this object is serialized
     * again.
     */
    public void flushTransformations() {
        this.oTransformations = null;
    }
    
    public void createTransformationsTemplate() {
        this.oTransformations = new Transformations();
        this.oTransformations.template();
    }
    
    public void createTTLAuthTemplate() {
        this.oSessionToken = new SessionToken();
        this.oSessionToken.template();
    }
    
    public void createSearchTemplate() {
        this.oSearch = new Search();
        this.oSearch.template();
    }
    
    /**
     * Besides the Modify sample, this replaces any existing advauditvalues with a fresh map
     * holding one sample key. The Options section is added only when bAllowOptions is true.
     */
    public void createModifyTemplate(boolean bAllowOptions) {
        this.oModify = new Modify();
        this.oModify.template();
        
        
        this.advauditvalues = new HashMap<String, ArrayList<String>>();
        ArrayList<String> alModifiers = new ArrayList<String>();
        alModifiers.add("If AdvAudit is enabled, you pass values like this");
        alModifiers.add("If an Alias is defined");
        this.advauditvalues.put("advAuditField", alModifiers);
        
        if (bAllowOptions) {
            this.createOptionTemplate();
        }
    }
    
    public void createOptionTemplate() {
        this.oOptions = new Options();
        this.oOptions.template();
    }
    
    public void createDeleteTemplate() {
        this.oDelete = new Delete();
        this.oDelete.template();
    }
    
    public void createCreateTemplate() {
        this.oCreate = new Create();
        this.oCreate.template();
    }
    
    /**
     * Passes both flags through: buseToken chooses token or password, and buseSessionToken adds
     * the TTL token.
     */
    public void createAuthTemplate(boolean buseToken, boolean buseSessionToken) {
        this.oAuth = new Auth();
        this.oAuth.template(buseToken, buseSessionToken);
    }
    
    public void createRenameTemplate() {
        this.oRename = new Rename();
        this.oRename.template();
    }
    
    public void createMoveTemplate() {
        this.oMove = new Move();
        this.oMove.template();
    }
    
    /**
     * Works on the restRequest argument, not on this. restRequest.oAuth must be non-null, or
     * reading Username throws a NullPointerException before the search runs. The response is given
     * a fresh Status and an Audit tagged with the search operation name before SearchOperation
     * fills it in and returns the result.
     */
    public RestResponse doSearchRequest(RestRestletData oRestRestletData, RestRequest restRequest) {
            System.out.println("--doSearchRequest--");
            RestResponse oRestResponse = new RestResponse();
            oRestResponse.oRestStatus = new Status();
        System.out.println("New Rest Response");
        
            oRestResponse.oAudit = new Audit();
            oRestResponse.oAudit.sOperation = Helpers.opNames.SEARCH.getName();
            return SearchOperation.searchRequest(oRestRestletData, oRestResponse, restRequest, restRequest.oAuth.Username);
    }
    
}
