/*
 * Shared string fragments for messages, markup and serialized output.
 */
package ch.ktn.edir.rest.operations;

/**
 * The constant values for this rest service
 *
 */
public class GlobalConst
{
 
    public static final String BR = "<br>";
    public static final String HR = "<hr>";
    public static final String JSON = "JSON";
    public static final String XML = "XML";
    public static final String XMLHEADER = "<?xml version=\"1.0\"?>\n";
    public static final String SPACE = " ";
    public static final String EMPTY = "";
    /**
     * Separator between parts of a status message, such as the DN and server message on a create
     * conflict.
     */
    public static final String SPLIT = " -- ";
    public static final String ARROW = " --> ";
    public static final String OK = "OK";
    public static final String TAB = "\t";
    public static final String DP = ":";
    public static final String AT = "@";

 

}
