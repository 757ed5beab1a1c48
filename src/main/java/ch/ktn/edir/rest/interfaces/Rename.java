/*
 * Describes a rename request: the current DN, the new naming value and the service name.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Rename {
    
    @XStreamAlias("OldDN")
    public String OldDN;
    @XStreamAlias("Newname")
    public String Newname;
    @XStreamAlias("Service")
    public String Service;
    
    /**
     * Newname holds only the new relative name (cn=newname), not a full DN.
     */
    public void template() {
        this.OldDN = "cn=oldname,o=demo";
        this.Newname = "cn=newname";
        this.Service = "User";
        
    }
}
