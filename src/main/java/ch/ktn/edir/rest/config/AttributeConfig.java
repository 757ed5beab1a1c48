package ch.ktn.edir.rest.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Defaults for a new attribute: readable, writable, searchable, not naming, with an empty name, an
 * empty alias and no default values.
 */
@XStreamAlias("Attribute")
public class AttributeConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAlias("Attributename")
	private String _sAttrname = ""; //$NON-NLS-1$
	@XStreamAlias("isReadable")
	private boolean _bRead = true;
	@XStreamAlias("isWritable")
	private boolean _bWrite = true;
	@XStreamAlias("isSearchable")
	private boolean _bSearchable = true;
	@XStreamAlias("isNaming")
	private boolean _bNaming = false;
	@XStreamAlias("AttributeAlias")
	private String _sAttributeAlias = ""; //$NON-NLS-1$
	/**
	 * Implicit collection, so each default value is its own DefaultValues element with no wrapping
	 * list element.
	 */
	@XStreamImplicit(itemFieldName="DefaultValues")
	private ArrayList<String> _alDefaultValues = new ArrayList<String>();

	/**
	 * @return Returns the _sAttrname.
	 */
	public String getsAttrname() {
		return _sAttrname;
	}

	/**
	 * @param sAttrname
	 *            The _sAttrname to set.
	 */
	public void setsAttrname(String sAttrname) {
		_sAttrname = sAttrname;
	}

	/**
	 * @return Returns the _bRead.
	 */
	public boolean isbRead() {
		return _bRead;
	}

	/**
	 * @param bRead
	 *            The _bRead to set.
	 */
	public void setbRead(boolean bRead) {
		_bRead = bRead;
	}

	/**
	 * @return Returns the _bWrite.
	 */
	public boolean isbWrite() {
		return _bWrite;
	}

	/**
	 * @param bWrite
	 *            The _bWrite to set.
	 */
	public void setbWrite(boolean bWrite) {
		_bWrite = bWrite;
	}

	/**
	 * @return Returns the _bSearchable.
	 */
	public boolean isbSearchable() {
		return _bSearchable;
	}

	/**
	 * @param bSearchable
	 *            The _bSearchable to set.
	 */
	public void setbSearchable(boolean bSearchable) {
		_bSearchable = bSearchable;
	}

	/**
	 * @return Returns the _bNaming.
	 */
	public boolean isbNaming() {
		return _bNaming;
	}

	/**
	 * @param bNaming
	 *            The _bNaming to set.
	 */
	public void setbNaming(boolean bNaming) {
		_bNaming = bNaming;
	}

	/**
	 * @return Returns the _alDefaultValues.
	 */
	public ArrayList<String> getAlDefaultValues() {
		// Returns the stored list itself, so changes through it alter this config.
		return _alDefaultValues;
	}

	/**
	 * @param alDefaultValues
	 *            The _alDefaultValues to set.
	 */
	public void setAlDefaultValues(ArrayList<String> alDefaultValues) {
		// Keeps the given list itself rather than a copy. Null is stored as given.
		_alDefaultValues = alDefaultValues;
	}

	/**
	 * @return Returns the _sAttributeAlias.
	 */
	public String getsAttributeAlias() {
		return _sAttributeAlias;
	}

	/**
	 * @param sAttributeAlias
	 *            The _sAttributeAlias to set.
	 */
	public void setsAttributeAlias(String sAttributeAlias) {
		_sAttributeAlias = sAttributeAlias;
	}
	
	/**
	 * Only the name is set; every flag, the alias and the default values keep their current
	 * values.
	 */
	public void template(String sAttrname) {
		_sAttrname = sAttrname;
	}
}
