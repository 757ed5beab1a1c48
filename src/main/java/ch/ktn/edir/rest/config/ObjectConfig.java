/*
 * Describes one service the configuration exposes: where it searches and creates entries in the
 * LDAP tree, which filter and search attribute it uses, and what a caller may do with it. It also
 * carries the service's attribute list and optional input and output scripts. The defaults permit
 * reading only, with write, delete, add and every extra option switched off. template() turns a
 * new instance into a sample "User" service by adding two AttributeConfig entries and delegating
 * to their own template method.
 */
package ch.ktn.edir.rest.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;

@XStreamAlias("Object")
public class ObjectConfig implements Serializable
{
	/** Seri-ID */
	private static final long serialVersionUID = 1L;

	@XStreamAlias("Servicename")
	private String _sServicename = "";
	@XStreamAlias("BaseDN")
	private String _sBaseDN = "";
	@XStreamAlias("CreateDN")
	private String _sCreateDN = "";
	@XStreamAlias("isForceAddInCreateDN")
	private boolean _bForceAddInCreate = false;
	@XStreamAlias("AllowOptions")
	private boolean _bAllowOptions = false;
	@XStreamAlias("LooseRights")
	private boolean _bLooseRights = false;
	@XStreamAlias("AllowSearchFilter")
	private boolean _bAllowSearchFilter = false;
	@XStreamAlias("AllowScope")
	private boolean _bAllowScope = false;
	/**
	 * The default filter has no surrounding parentheses and matches any entry that has an
	 * objectClass attribute.
	 */
	@XStreamAlias("Filter")
	private String _sFilter = "ObjectClass=*";
	/**
	 * Attribute used for searching, "CN" unless configured.
	 */
	@XStreamAlias("searchAttribute")
	private String _sSearchAttr = "CN";
	@XStreamAlias("isReadable")
	private boolean _bRead = true;
	@XStreamAlias("isWriteable")
	private boolean _bWrite = false;
	/**
	 * The XML name is isDeletable and the getter isbDeletable, but the setter is setbDelete.
	 */
	@XStreamAlias("isDeletable")
	private boolean _bDelete = false;
	@XStreamAlias("isAddable")
	private boolean _bAddable = false;
	@XStreamAlias("isSensible")
	private boolean _bSensible = false;
	/**
	 * XML name doMultipleOperation, accessors isbAllowMultiple and setbAllowMultiple.
	 */
	@XStreamAlias("doMultipleOperation")
	private boolean _doAllowMultipleOps = false;
	@XStreamAlias("ClassnameAlias")
	private String _sClassnameAlias = "";
	/**
	 * Implicit collection: each AttributeConfig is written as its own "Attributes" element under
	 * Object, without a wrapping element.
	 */
	@XStreamImplicit(itemFieldName = "Attributes")
	private ArrayList<AttributeConfig> _alAttributes = new ArrayList<>();
	/**
	 * Both scripts default to the empty string rather than null.
	 */
	@XStreamAlias("InputScript")
	private String _sInputScript = "";
	@XStreamAlias("OutputScript")
	private String _sOutputScript = "";

	public String getsServicename()
	{
		return _sServicename;
	}

	public void setsServicename(String sServicename)
	{
		this._sServicename = sServicename;
	}

	public String getsBaseDN()
	{
		return _sBaseDN;
	}

	public void setsBaseDN(String sBaseDN)
	{
		this._sBaseDN = sBaseDN;
	}

	public String getsCreateDN()
	{
		return _sCreateDN;
	}

	public void setsCreateDN(String sCreateDN)
	{
		this._sCreateDN = sCreateDN;
	}

	public String getsFilter()
	{
		return _sFilter;
	}

	public void setsFilter(String sFilter)
	{
		this._sFilter = sFilter;
	}

	public String getsSearchAttr()
	{
		return _sSearchAttr;
	}

	public void setsSearchAttr(String sSearchAttr)
	{
		this._sSearchAttr = sSearchAttr;
	}

	public boolean isbRead()
	{
		return _bRead;
	}

	public void setbRead(boolean bRead)
	{
		this._bRead = bRead;
	}

	public boolean isbWrite()
	{
		return _bWrite;
	}

	public void setbWrite(boolean bWrite)
	{
		this._bWrite = bWrite;
	}

	public boolean isbDeletable()
	{
		return _bDelete;
	}

	public void setbDelete(boolean bDelete)
	{
		this._bDelete = bDelete;
	}

	public boolean isbAddable()
	{
		return _bAddable;
	}

	public void setbAddable(boolean bAddable)
	{
		this._bAddable = bAddable;
	}

	public boolean isbSensible()
	{
		return _bSensible;
	}

	public void setbSensible(boolean bSensible)
	{
		this._bSensible = bSensible;
	}

	public boolean isbForceAddInCreate()
	{
		return _bForceAddInCreate;
	}

	public void setbForceAddInCreate(boolean bForceAddInCreate)
	{
		this._bForceAddInCreate = bForceAddInCreate;
	}

	/**
	 * Returns the live list, so changes by the caller show up when this object is serialized.
	 */
	public ArrayList<AttributeConfig> getAlAttributes()
	{
		return _alAttributes;
	}

	public void setAlAttributes(ArrayList<AttributeConfig> alAttributes)
	{
		this._alAttributes = alAttributes;
	}

	public String getsClassnameAlias()
	{
		return _sClassnameAlias;
	}

	public void setsClassnameAlias(String sClassnameAlias)
	{
		this._sClassnameAlias = sClassnameAlias;
	}

	public String getsInputScript()
	{
		return _sInputScript;
	}

	public void setsInputScript(String sInputScript)
	{
		this._sInputScript = sInputScript;
	}

	public String getsOutputScript()
	{
		return _sOutputScript;
	}

	public void setsOutputScript(String sOutputScript)
	{
		this._sOutputScript = sOutputScript;
	}

	public boolean isbAllowMultiple()
	{
		return _doAllowMultipleOps;
	}

	public void setbAllowMultiple(boolean doAllowMultipleOps)
	{
		this._doAllowMultipleOps = doAllowMultipleOps;
	}

	public boolean isbAllowOptions()
	{
		return _bAllowOptions;
	}

	public void setbAllowOptions(boolean bAllowOptions)
	{
		this._bAllowOptions = bAllowOptions;
	}

	public boolean isbAllowSearchFilter()
	{
		return this._bAllowSearchFilter;
	}

	public void setbAllowSearchFilter(boolean bAllowSearchFilter)
	{
		this._bAllowSearchFilter = bAllowSearchFilter;
	}

	public boolean isbAllowScope()
	{
		return this._bAllowScope;
	}

	public void setbAllowScope(boolean bAllowScope)
	{
		this._bAllowScope = bAllowScope;
	}

	public boolean isbLooseRights()
	{
		return _bLooseRights;
	}

	public void setbLooseRights(boolean bLooseRights)
	{
		this._bLooseRights = bLooseRights;
	}

	/**
	 * Overwrites the service name with "User", appends two attributes, then templates them as "SN"
	 * and "givenName". It relies on an empty attribute list: on a new object the list ends as [SN,
	 * givenName]. If the list already held entries, indices 0 and 1 point at those, and the two
	 * new ones keep their defaults.
	 */
	public void template()
	{
		_sServicename = "User";
		_alAttributes.add(new AttributeConfig());
		_alAttributes.add(new AttributeConfig());
		_alAttributes.get(0).template("SN");
		_alAttributes.get(1).template("givenName");
	}
}
