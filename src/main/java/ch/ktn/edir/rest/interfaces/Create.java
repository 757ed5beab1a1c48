/*
 * Describes the create section of a request: an optional DN, the service name, and the attribute
 * values to add, keyed by attribute name with a list of values each.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Create {
    @XStreamAlias("dn")
    public String dn;
    @XStreamAlias("Service")
    public String Service;
    /**
     * Attribute name maps to its list of values, so a multi-valued attribute takes several list
     * entries under one key.
     */
    @XStreamAlias("Add")
    public Map<String, ArrayList<String>> addvalues = new HashMap<String, ArrayList<String>>();
    
    
    /**
     * Fills sample values for an example document. The map ends with three keys, givenName, SN and
     * cn, each holding a one-element list. Put replaces any list already stored under the same
     * key.
     */
    public void template() {
        this.dn = "Enter the DN here or Class Default Container and Naming Attribute will be used";
        this.Service = "User";
        
        ArrayList<String> gn = new ArrayList<String>();
        gn.add("givenName");
        this.addvalues.put("givenName", gn);
        
        ArrayList<String> sn = new ArrayList<String>();
        sn.add("Surname");
        this.addvalues.put("SN",sn);
        
        ArrayList<String> cn = new ArrayList<String>();
        cn.add("cn - for dn creation if this is checked as naming");
        this.addvalues.put("cn",cn);
    }
}
