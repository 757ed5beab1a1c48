/*
 * Describes a move request: the current DN of the object, the container to move it into, and the
 * service name.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Move {
    
    @XStreamAlias("OldDN")
    public String OldDN;
    @XStreamAlias("TargetContainer")
    public String TargetContainer;
    @XStreamAlias("Service")
    public String Service;
    
    /**
     * Sets sample values. The target is a container DN, not a full new DN for the object.
     */
    public void template() {
        this.OldDN = "cn=oldname,o=demo";
        this.TargetContainer = "ou=target,o=newname";
        this.Service = "User";
        
    }
}
