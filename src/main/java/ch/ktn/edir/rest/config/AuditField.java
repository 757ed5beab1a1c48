package ch.ktn.edir.rest.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Each field is written as its own "AuditFields" element. A new instance is mandatory, with an
 * empty name and an empty alias.
 */
@XStreamAlias("AuditFields")
public class AuditField implements Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAlias("Fieldname")
	private String _sFieldname = ""; //$NON-NLS-1$
	@XStreamAlias("FieldnameAlias")
	private String _sFieldnameAlias = ""; //$NON-NLS-1$
	@XStreamAlias("isMandatory")
	private boolean _bMandatory = true;

	/**
	 * @return Returns the _sFieldname.
	 */
	public String getsFieldName() {
		return _sFieldname;
	}

	/**
	 * @param sFieldname
	 *            The _sFieldname to set.
	 */
	public void setsFieldName(String sFieldname) {
		this._sFieldname = sFieldname;
	}

	public boolean isbMandatory() {
		return _bMandatory;
	}

	/**
	 * @param bMandatory
	 *            The _bMandatory to set.
	 */
	public void setbMandatory(boolean bMandatory) {
		this._bMandatory = bMandatory;
	}

	public String getsFieldNameAlias() {
		return _sFieldnameAlias;
	}

	/**
	 * @param sFieldnameAlias
	 *            The _sFieldnameAlias to set.
	 */
	public void setsFieldNameAlias(String sFieldnameAlias) {
		this._sFieldnameAlias = sFieldnameAlias;
	}

}
