package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * Names that the service's Input- and OutputScripts read from the request to choose what they do.
 */
@XStreamAlias("Transformations")
public class Transformations {
    @XStreamImplicit(itemFieldName = "Transformation")
    public ArrayList<String> alTransformations = new ArrayList<String>();

    public void template() {
        this.alTransformations.add("Name of a transformation the scripts know");
    }
}
