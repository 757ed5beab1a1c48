package ch.ktn.edir.rest.ldap;

public class UserData {

	String sUserdata;
	String sConfigname;
	char[] sPassword;
	
}
