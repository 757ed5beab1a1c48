/*
 * Package-private holder grouping a Restlet component, its HTTP and HTTPS ports, and application
 * bundles.
 */
package ch.ktn.edir.rest;

import java.util.ArrayList;

import org.restlet.Component;

class ComponentBundle {
    int iPort; //HTTP Port
    int iPortS; //HTTPS Port
    Component oComponent;
    ArrayList<AppBundle> alApps = new ArrayList<AppBundle>();
}
