/*
 * Holds one stored password for a user name under a config name.
 */
package ch.ktn.edir.rest.ldap;

public class UserData {

	String sUsername;
	String sConfigname;
	char[] caPassword;
	
}
