/*
 * Holds optional settings in a request: a base DN, a DN for creation and a search filter string.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Options")
public class Options {
    @XStreamAlias("BaseDN")
    public String sBaseDN;    
    @XStreamAlias("CreateDN")
    public String sCreateDN;    
    @XStreamAlias("Filter")
    public String sFilter;
    
    /**
     * Sample values. Both DNs point to the same container, and the filter is given without
     * surrounding parentheses.
     */
    public void template() {
        this.sBaseDN = "ou=users,o=data";
        this.sCreateDN = "ou=users,o=data";
        this.sFilter = "objectClass=Person";
    }
}
