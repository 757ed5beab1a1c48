/*
 * XStream converter that writes an InstanceList as a series of Object elements, passing each
 * element on to XStream's normal conversion. A generic flag picks how each element is started, to
 * suit writers that use type hints.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.path.PathTrackingWriter;

import java.util.ArrayList;

public class InstanceListConverter implements Converter { 
  /**
   * Set through setGeneric before marshalling. The same instance state applies to every list this
   * converter writes.
   */
  boolean _bGeneric = false;
  
@Override
  public boolean canConvert(Class clazz) { 
      // Matches InstanceList and any subclass of it, but not a plain ArrayList.
      return InstanceList.class.isAssignableFrom(clazz); 
  } 

  public void setGeneric(boolean bIsGeneric) {
      _bGeneric = bIsGeneric;
  }

  @Override 
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) { 
      // The cast is unchecked. The loop below treats every element as an Instance, so any other
      // element type fails with a ClassCastException.
      InstanceList<Instance> alInstances = (InstanceList<Instance>)value; 
      
      for (Instance obj : alInstances) { 
          if (this._bGeneric) {
              // Works only when the writer passed in is a PathTrackingWriter. Otherwise the cast
              // throws.
              PathTrackingWriter jsw = (PathTrackingWriter)writer;
              // Gives ArrayList.class as a type hint for the node, which writers that honour hints
              // can use to emit the elements as an array.
              jsw.startNode("Object", ArrayList.class);
              context.convertAnother(obj);
              jsw.endNode();
          } else {
              writer.startNode("Object"); 
              context.convertAnother(obj); 
              writer.endNode(); 
          }
      } 
  } 

  @Override 
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) { 
      return null; 
  } 
}
