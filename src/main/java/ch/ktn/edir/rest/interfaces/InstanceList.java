/*
 * Subclass of ArrayList with a distinct type, so that converters can match lists of instances by
 * class without catching every ArrayList.
 */
package ch.ktn.edir.rest.interfaces;

import java.util.ArrayList;

public class InstanceList<E> extends ArrayList<E>{

    private static final long serialVersionUID = 1601749983443625700L;

}
