/*
 * Response envelope that holds a list of returned objects, a status, an optional paging cookie and
 * an audit record used only on the server. Template methods fill it with sample data for example
 * output, and doSearchRequest starts a search with a newly built response.
 */
package ch.ktn.edir.rest.interfaces;

import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.operations.Helpers;
import ch.ktn.edir.rest.operations.SearchOperation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Output")
@JsonRootName("Output")
public class RestResponse {

    @XStreamAlias("Data")
    @JsonProperty("Data")
    public InstanceList<Instance> alInstances;
    @XStreamAlias("Status")
    @JsonProperty("Status")
    public Status oRestStatus;
    @XStreamAlias("PagedCookie")
    @JsonProperty("PagedCookie")
    public String PagedCookie;

    /**
     * Left out of Jackson output by the annotation.
     */
    @JsonIgnore
    public Audit oAudit = null;
    
    /**
     * Adds two Instances built from the same sample template, so both entries are identical. Also
     * sets a placeholder paging cookie.
     */
    public void createInstanceTemplate() {
        this.alInstances = new InstanceList<Instance>();
        this.alInstances.add(new Instance());
        this.alInstances.add(new Instance());
        
        this.alInstances.get(0).template();
        this.alInstances.get(1).template();
        
        this.PagedCookie = "CookieValue, if there are more Pages to Load.";
        
    }
    
    /**
     * Clears Errors after the template, so a success sample carries no error list.
     */
    public void createSuccessTemplate() {
        this.oRestStatus = new Status();
        this.oRestStatus.template();
        this.oRestStatus.Errors = null;
    }
    
    /**
     * Depends on Status.template leaving Errors as a non-null list, because two entries are added
     * to it directly. The status code is 400.
     */
    public void createErrorTemplate() {
        this.oRestStatus = new Status();
        this.oRestStatus.template();
        this.oRestStatus.StatusCode = HtmlCodes.CLIENT_400_BAD_REQUEST;
        this.oRestStatus.StatusMessage = "Error Message will be here";
        this.oRestStatus.Errors.add("Detailed Error Descriptions will be here");
        this.oRestStatus.Errors.add("Something else, that went wrong");
    }
    
    /**
     * Builds and returns a new RestResponse instead of filling this one. Only the Audit is set
     * here, and the status is left to SearchOperation. sUsername is passed as given, so no Auth
     * section is needed.
     */
    public RestResponse doSearchRequest (RestRestletData oRestRestletData, RestRequest re, String sUsername) {
        RestResponse oRestResponse = new RestResponse();
        oRestResponse.oAudit = new Audit();
        oRestResponse.oAudit.sOperation = Helpers.opNames.SEARCH.getName();
        return SearchOperation.searchRequest(oRestRestletData, oRestResponse, re, sUsername);
    }
    
}
