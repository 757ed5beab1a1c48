/*
 * Holds the administration settings, mapped to element names by XStream aliases, and copies them
 * to and from the settings store of the shared LdapRest instance. loadFromDB fills all ten fields
 * and substitutes defaults for missing keys. saveToDB writes every field back under the same keys
 * that loadFromDB reads. Only the server ID and license have accessors here.
 */
package ch.ktn.edir.rest.config;

import ch.ktn.edir.rest.LdapRest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Admin")
public class AdminConfig {

	@XStreamAlias("Username")
	private String username;
	@XStreamAlias("Password")
	private String password;
	@XStreamAlias("Adminport")
	private String adminport;
	@XStreamAlias("EnableSSL")
	private boolean adminssl=false;
	@XStreamAlias("DebugSSL")
	private boolean debugssl=false;
	@XStreamAlias("Language")
	private String language;
	@XStreamAlias("Certs")
	private String sCerts;
	@XStreamAlias("PrivKey")
	private String sPrivkey;
	@XStreamAlias("ServerID")
	private String sServerID;
	@XStreamAlias("License")
	private String sLicense;
	



	public void loadFromDB() {
		this.username=LdapRest.getInstance().getSetting("username");
		// Each missing text setting falls back to an empty string, or to the fixed port or
		// language below, so no field is null after loading.
		if (this.username==null) this.username="";
		this.password=LdapRest.getInstance().getSetting("password");
		if (this.password==null) this.password="";
		this.adminport=LdapRest.getInstance().getSetting("adminport");
		if (this.adminport==null) this.adminport="8182";
		// Boolean.parseBoolean returns true only for a case-insensitive true, so a missing or
		// unrecognised value leaves SSL and SSL debugging off.
		this.adminssl=Boolean.parseBoolean(LdapRest.getInstance().getSetting("adminssl"));
		this.debugssl=Boolean.parseBoolean(LdapRest.getInstance().getSetting("debugssl"));
		this.language=LdapRest.getInstance().getSetting("language");
		if (this.language==null) this.language="en";
		this.sCerts=LdapRest.getInstance().getSetting("certs");
		if (this.sCerts==null) this.sCerts="";
		this.sPrivkey=LdapRest.getInstance().getSetting("privkey");
		if (this.sPrivkey==null) this.sPrivkey="";
		this.sServerID=LdapRest.getInstance().getSetting("serverid");
		if (this.sServerID==null) this.sServerID="";
		this.sLicense=LdapRest.getInstance().getSetting("license");
		if (this.sLicense==null) this.sLicense="";
	}

	/**
	 * Booleans are written as true or false text, which the parseBoolean calls in loadFromDB read
	 * back unchanged.
	 */
	public void saveToDB() {
		LdapRest.getInstance().setSetting("username", this.username);
		LdapRest.getInstance().setSetting("password", this.password);
		LdapRest.getInstance().setSetting("adminport", this.adminport);
		LdapRest.getInstance().setSetting("adminssl", Boolean.toString(this.adminssl));
		LdapRest.getInstance().setSetting("debugssl", Boolean.toString(this.debugssl));
		LdapRest.getInstance().setSetting("language", this.language);
		LdapRest.getInstance().setSetting("certs", this.sCerts);
		LdapRest.getInstance().setSetting("privkey", this.sPrivkey);
		LdapRest.getInstance().setSetting("serverid", this.sServerID);
		LdapRest.getInstance().setSetting("license", this.sLicense);
	}

	public String getServerID() {
		return sServerID;
	}

	public String getLicense() {
		return sLicense;
	}

	public void setServerID(String serverID) {
		this.sServerID = serverID;
	}

	public void setLicense(String license) {
		this.sLicense = license;
	}

}
