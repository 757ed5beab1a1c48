/*
 * Describes a delete request. It names the target either by DN or by a search attribute and value,
 * and ProcessMultiMatch says whether more than one search hit may be processed.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Delete {
    @XStreamAlias("dn")
    public String dn;
    @XStreamAlias("SearchAtttribute")
    public String SearchAtttribute;
    @XStreamAlias("SearchValue")
    public String SearchValue;
    @XStreamAlias("Service")
    public String Service;
    /**
     * Defaults to false, so a request that leaves out ProcessMultiMatch keeps the single-match
     * behaviour.
     */
    @XStreamAlias("ProcessMultiMatch")
    public boolean MultiMatch = false;
    
    
    /**
     * Sets placeholder text for an example document. MultiMatch is not touched and stays false.
     */
    public void template() {
        this.dn = "DN of the Object to Delete";
        this.SearchAtttribute = "Attributename to search on and delete finds";
        this.SearchValue = "Value you search for. Results will be Deleted";
        this.Service = "User";
        
    }
}
