package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

/**
 * A session token handed out by an AUTH request, valid for one user until ValidUntil.
 */
@XStreamAlias("SessionToken")
public class SessionToken {
    @XStreamAlias("Token")
    public String Token;
    @XStreamAlias("Username")
    public String Username;
    @XStreamAlias("ValidUntil")
    public Date ValidUntil;

    public void template() {
        this.Token = "Leave empty: the answer holds the new session token";
    }
}
