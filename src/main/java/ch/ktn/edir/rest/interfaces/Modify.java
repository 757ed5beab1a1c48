/*
 * Describes a modify request. The target is chosen by DN or by a search attribute and value, and
 * three maps give the values to add, remove and replace per attribute. ProcessMultiMatch allows
 * several search hits to be changed.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Modify {
    @XStreamAlias("dn")
    public String dn;
    /**
     * The XML element name is the alias exactly as written, not the Java field name.
     */
    @XStreamAlias("SearchAtttribute")
    public String SearchAttribute;
    @XStreamAlias("SearchValue")
    public String SearchValue;
    @XStreamAlias("Service")
    public String Service;
    /**
     * False by default, so a request that leaves out ProcessMultiMatch keeps the single-match
     * behaviour.
     */
    @XStreamAlias("ProcessMultiMatch")
    public boolean MultiMatch = false;
    /**
     * Each of the add, remove and replace maps is keyed by attribute name with a list of values,
     * and each starts empty.
     */
    @XStreamAlias("Add")
    public Map<String, ArrayList<String>> addvalues = new HashMap<String, ArrayList<String>>();
    @XStreamAlias("Remove")
    public Map<String, ArrayList<String>> remvalues = new HashMap<String, ArrayList<String>>();
    @XStreamAlias("Replace")
    public Map<String, ArrayList<String>> repvalues = new HashMap<String, ArrayList<String>>();
    
    /**
     * Builds an example: add group 1 and group 2 to groups, remove oldgroup 3 from groups, and
     * replace givenName with two new values. This shows that one attribute can appear in both the
     * add and the remove maps.
     */
    public void template() {
        this.dn = "DN of the Object to Modify or a Search";
        this.SearchAttribute = "Attributename to search on if not using DN";
        this.SearchValue = "Value You Search for";
        this.Service = "User";
        
        // Templates
        ArrayList<String> demo = new ArrayList<String>();
        demo.add("group 1");
        demo.add("group 2");
        
        ArrayList<String> demo2 = new ArrayList<String>();
        demo2.add("oldgroup 3");
        
        ArrayList<String> names = new ArrayList<String>();
        names.add("new name");
        names.add("second new name");
        
        this.addvalues.put("groups",demo);
        this.remvalues.put("groups",demo2);
        this.repvalues.put("givenName",names);
    }
}
