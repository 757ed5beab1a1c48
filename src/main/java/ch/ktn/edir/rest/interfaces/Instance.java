/*
 * Represents one directory object in a response: its DN, its attribute values keyed by attribute
 * name, and a nested list of further objects. For Jackson, the type annotations wrap each instance
 * in an object keyed by its type name, so an entry serializes as {"Object": {"dn": ..., "Content":
 * {...}, "BackContent": [...]}}. XStream writes the same fields under the aliased element names.
 */
package ch.ktn.edir.rest.interfaces;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@XStreamAlias("Object")
@JsonTypeName("Object")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class Instance {
        @XStreamAlias("dn")
        @JsonProperty("dn")
        public String dn = "";
        @XStreamAlias("Content")
        @JsonProperty("Content")
        public Map<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
        @XStreamAlias("BackContent")
        @JsonProperty("BackContent")
        public InstanceList<Instance> backContent = new InstanceList<Instance>();
        
        
        /**
         * Fills sample values. cn gets one value and givenName gets two, which shows how a
         * multi-valued attribute looks as one key with a longer list.
         */
        public void template() {
            this.dn = "cn=anObject,ou=anOrgUnit,o=Org";
            ArrayList<String> cns = new ArrayList<String>();
            cns.add("anObject");
            this.values.put("cn", cns);
            
            ArrayList<String> givenNames = new ArrayList<String>();
            givenNames.add("My Name");
            givenNames.add("My Other Name");
            this.values.put("givenName", givenNames);
            
        }

    }
