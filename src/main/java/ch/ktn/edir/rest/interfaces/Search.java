package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Search")
public class Search {
    @XStreamAlias("dn")
    public String dn;
    /**
     * Requests use the alias SearchAtttribute as the element name, as Modify and Delete do.
     */
    @XStreamAlias("SearchAtttribute")
    public String SearchAttribute;
    @XStreamAlias("SearchValue")
    public String SearchValue;
    @XStreamAlias("SearchFilter")
    public String SearchFilter;
    @XStreamAlias("Service")
    public String Service;
    /**
     * E (the entry), C (one level) or S (subtree), where the object allows a scope.
     */
    @XStreamAlias("Scope")
    public String Scope;
    @XStreamAlias("SizeLimit")
    public Long SizeLimit;
    @XStreamImplicit(itemFieldName = "ReadAttributes")
    public ArrayList<String> ReadAttributes;
    @XStreamAlias("PagedSearch")
    public boolean PagedSearch = false;
    @XStreamAlias("ObjectPerPage")
    public int ObjectPerPage;
    @XStreamAlias("PagedCookie")
    public String PagedCookie;

    public void template() {
        this.Service = "User";
        this.SearchAttribute = "Attributename to search on";
        this.SearchValue = "Value you search for";
        this.ReadAttributes = new ArrayList<String>();
        this.ReadAttributes.add("givenName");
        this.ReadAttributes.add("SN");
    }
}
