/*
 * Serializable holder of four public string fields, each initialised to an empty string.
 */
package ch.ktn.edir.rest;

import java.io.Serializable;

public class Asdl  implements Serializable {

    private static final long serialVersionUID = 5944611776279442123L;
    
    public String a = ""; //$NON-NLS-1$
    public String b = ""; //$NON-NLS-1$
    public String c = ""; //$NON-NLS-1$
    public String d = ""; //$NON-NLS-1$
}
