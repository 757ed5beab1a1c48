/*
 * Carries the credentials section of a request: a username plus either a password or a token, and
 * an optional session-token lifetime. These are the XML element names set by the aliases.
 */
package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Auth")
public class Auth {
    @XStreamAlias("Username")
    public String Username;
    @XStreamAlias("Password")
    public String Password;
    @XStreamAlias("Token")
    public String Token;
    @XStreamAlias("TTLtoken")
    public String TTLtoken;

    /**
     * Fills the fields with sample text for an example request. Exactly one of Token or Password
     * is set, chosen by bToken. TTLtoken is set only when buseSessionToken is true and is
     * otherwise left as it was.
     */
    public void template(boolean bToken, boolean buseSessionToken) {
        this.Username = "cn=myuser,ou=technicalusers=o=unit";
        
        if (bToken) {
            this.Token = "Token because Token Authentication is Enabled";
        } else {
            this.Password = "Password because Token Authentication is Disabled";
        }
        
        if (buseSessionToken) {
            this.TTLtoken = "TTLtoken because Session token enabled";
        }
        
    }

}
