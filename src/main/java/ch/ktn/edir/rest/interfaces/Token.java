package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A stored token, which stands for its password when a service uses token authentication.
 */
@XStreamAlias("Token")
public class Token {
    @XStreamAlias("Token")
    public String Token;
    @XStreamAlias("Password")
    public String Password;
}
