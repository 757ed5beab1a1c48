/*
 * XStream converter that stores a map of attribute name to value list. Non-generic form: each key
 * becomes the element name and each list item a value child. Generic form: each entry becomes an
 * Attribute element with a name child and value children, so keys need not be valid element names.
 * The _bGeneric flag must match between writing and reading, because unmarshal uses it to choose
 * the layout. Reading always builds a HashMap of String to list of String.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.path.PathTrackingWriter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapEntryConverter implements Converter { 
  /**
   * Shared by marshal and unmarshal on this instance, and changed through setGeneric.
   */
  boolean _bGeneric = false;
  
@Override
  public boolean canConvert(Class clazz) { 
      // Matches any AbstractMap subclass, such as HashMap, and so covers every map field in these
      // request classes when the converter is registered.
      return AbstractMap.class.isAssignableFrom(clazz); 
  } 

  public void setGeneric(boolean bIsGeneric) {
      _bGeneric = bIsGeneric;
  }

  @Override 
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) { 
      AbstractMap<?, ?> map = (AbstractMap<?, ?>)value; 
      
      for (Object obj : map.entrySet()) { 


          if (this._bGeneric) {
              @SuppressWarnings("unchecked")
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj; 
              
              // Generic layout, for example key cn with values [a, b], is written as Attribute
              // containing name cn, value a and value b.
              writer.startNode("Attribute");
              
              writer.startNode("name"); 
              writer.setValue(entry.getKey().toString()); 
              writer.endNode(); 
              
              Object val = entry.getValue();
              // A null value still produces an Attribute element, but one holding only its name.
              if (null!=val) {
                  if (val instanceof ArrayList) {
                      for (int x = 0; x < ((ArrayList<?>) val).size(); x++) {
                          // Needs a PathTrackingWriter, since the cast throws for any other
                          // writer. ArrayList.class is a type hint for array-aware writers.
                          PathTrackingWriter jsw = (PathTrackingWriter)writer;
                          jsw.startNode("value",ArrayList.class);
                          jsw.setValue(((ArrayList<?>) val).get(x).toString());
                          jsw.endNode();
                      }
                  } else {
                      // A value that is not an ArrayList is written once through toString, so
                      // other collection types become a single value.
                      writer.startNode("value"); 
                      writer.setValue(val.toString()); 
                      writer.endNode();
                  }
              }
              
              writer.endNode();
          } else {
              @SuppressWarnings("unchecked")
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj; 
              // The key text becomes the element name, so it must be a legal element name for this
              // layout. For example, givenName with [A, B] is written as givenName containing
              // value A and value B.
              writer.startNode(entry.getKey().toString()); 

              Object val = entry.getValue();
              if (null!=val) {
                  if (val instanceof ArrayList) {
                      for (int x = 0; x < ((ArrayList<?>) val).size(); x++) {
                          writer.startNode("value");
                          writer.setValue(((ArrayList<?>) val).get(x).toString());
                          writer.endNode();
                      }
                  } else {
                      // Plain values become the element's text. A null value leaves the element
                      // empty.
                      writer.setValue(val.toString());
                  }
              }
              writer.endNode();
          }
          
      } 
  } 
    
  @Override 
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) { 
      // Always builds a HashMap, whatever map class was written.
      Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>(); 
      while (reader.hasMoreChildren()) { 
          reader.moveDown(); 
          
          // In generic mode, only children named Attribute (case-insensitive) use the name/value
          // layout. Any other child falls through to the element-name layout.
          if (this._bGeneric && reader.getNodeName().equalsIgnoreCase("Attribute")) {
              // If no name child is present, the entry is stored under the key unknown.
              String key = "unknown";
              ArrayList<String> als = new ArrayList<String>();
              while (reader.hasMoreChildren()) { 
                  reader.moveDown();
                  // A repeated name child overwrites the key, so the last one wins. Every child
                  // with another name is taken as a value.
                  if (reader.getNodeName().equalsIgnoreCase("name")) {
                      key = reader.getValue();  
                  } else {
                      als.add(reader.getValue());  
                  }
                  reader.moveUp(); 
              } 
              // Put replaces any earlier entry with the same key, so with duplicate attributes the
              // last one wins.
              map.put(key, als); 
          } else {
              String key = reader.getNodeName(); 
              ArrayList<String> als = new ArrayList<String>();
              // Reads only child elements. An element with plain text and no children, such as the
              // non-list form marshal writes, yields an empty list.
              while (reader.hasMoreChildren()) { 
              
                  reader.moveDown(); 
                  als.add(reader.getValue()); 
                  reader.moveUp(); 
              } 
              map.put(key, als); 
          }
          reader.moveUp(); 
      } 
      return map; 
  } 
}
