package ch.ktn.edir.rest.interfaces;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

/**
 * Status of an operation. StatusCode starts at HtmlCodes.INIT_0_NOT_SET, so the first
 * Helpers.setHtmlStatus call always sets it.
 */
@XStreamAlias("Status")
public class Status {
    @XStreamAlias("StatusCode")
    public int StatusCode = HtmlCodes.INIT_0_NOT_SET;
    @XStreamAlias("StatusMessage")
    public String StatusMessage;
    @XStreamAlias("Errors")
    public ArrayList<String> Errors = new ArrayList<String>();

    public void template() {
        this.StatusCode = HtmlCodes.SUCCESS_200_OK;
        this.StatusMessage = "OK";
    }
}
