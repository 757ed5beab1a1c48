package ch.ktn.edir.rest.keys;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The subject of a certificate signing request, as OPTIONS /admin reads it
 */
@XStreamAlias("CSR")
public class AdminCSR {
	@XStreamAlias("CommonName")
	public String CommonName;
	@XStreamAlias("OrganizationalUnit")
	public String OrganizationalUnit;
	@XStreamAlias("Organization")
	public String Organization;
	@XStreamAlias("Locality")
	public String Locality;
	@XStreamAlias("State")
	public String State;
	@XStreamAlias("Country")
	public String Country;
}
