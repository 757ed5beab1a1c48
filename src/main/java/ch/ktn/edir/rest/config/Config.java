/*
 * Holds the whole service configuration as a mutable bean whose fields XStream maps to and from
 * XML. The annotations supply the element names in place of the Java field names. Top-level
 * settings cover the LDAP connection, authentication and tokens, output formats, the HTTP and
 * HTTPS switches, Elasticsearch audit and logging, and a log file. Each exposed service is
 * described by an ObjectConfig in a list. Getters hand out the live lists and objects, so whatever
 * a caller adds to them changes this config directly. template() fills a new instance with sample
 * entries and calls ObjectConfig.template for the first service.
 */
package ch.ktn.edir.rest.config;

import ch.ktn.edir.rest.interfaces.Connections;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The service configuration, mapped by XStream.
 * 
 */
@XStreamAlias("Config")
public class Config implements Serializable
{
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of this configuration, "Default" unless the XML or a setter supplies another.
	 */
	@XStreamAlias("Configname")
	private String _sConfigName = "Default";
	/**
	 * This holds a single connection name, not a list. It is read and written through
	 * getsLdapConnectionName and setsLdapConnectionName.
	 */
	@XStreamAlias("LdapServers")
	private String _alLdapServers = null;
	/**
	 * Carries no alias, so XStream uses the field name as its element name. It is reached through
	 * getalLdapServers and setalLdapServers, not through the accessors named after _alLdapServers.
	 */
	private Connections _alConnections = new Connections();
	@XStreamAlias("LdapUseSSL")
	private boolean _bLdapSSL = false;
	@XStreamAlias("LdapUseTLS")
	private boolean _bLdapTLS = false;
	@XStreamAlias("LdapCacerts")
	private String _sLdapCacerts = "";
	/**
	 * Implicit collection: each ObjectConfig appears as its own "Objects" element directly under
	 * Config, with no wrapping list element.
	 */
	@XStreamImplicit(itemFieldName = "Objects")
	private ArrayList<ObjectConfig> _alObjects = new ArrayList<>();
	/**
	 * Repeated "Users" elements, one string each; template adds one entry in LDAP distinguished
	 * name form.
	 */
	@XStreamImplicit(itemFieldName = "Users")
	private ArrayList<String> _alUsers = new ArrayList<>();
	@XStreamAlias("isActive")
	private boolean _bActive = true;
	@XStreamAlias("isBasicAuth")
	private boolean _bBasicAuth = false;
	@XStreamAlias("useToken")
	private boolean _bUseToken = false;
	@XStreamAlias("useSessionToken")
	private boolean _bUseSessionToken = false;
	/**
	 * This is an int despite its b prefix, which stays because configs are stored as serialized
	 * objects. The default 86400 equals 24 × 60 × 60.
	 */
	@XStreamAlias("sessionTokenTTL")
	private int _bSessionTokenTTL = 86400;
	@XStreamAlias("doInfo")
	private boolean _bEnableInfo = true;
	@XStreamAlias("overwriteSizeLimit")
	private boolean _bOverwriteSizeLimit = false;
	@XStreamAlias("defaultSizeLimit")
	private int _iDefaultSizeLimit = 10000;
	@XStreamAlias("doJson")
	private boolean _bEnableJson = true;
	@XStreamAlias("doXML")
	private boolean _bEnableXML = true;
	/**
	 * The HTTP port defaults to 4567 and the HTTPS port to 4568, each with its own enable flag,
	 * and both flags start true.
	 */
	@XStreamAlias("port")
	private int _iServicePort = 4567;
	@XStreamAlias("doHTTP")
	private boolean _bdoHTTP = true;
	@XStreamAlias("portS")
	private int _iServicePortS = 4568;
	@XStreamAlias("doHTTPS")
	private boolean _bdoHTTPS = true;
	/**
	 * Both Elasticsearch switches start false; their index names default to "audit" and "log".
	 */
	@XStreamAlias("enableElasticAudit")
	private boolean _bEnableAudit = false;
	@XStreamAlias("ElasticAuditIndex")
	private String _sElasticAuditIndex = "audit";
	@XStreamAlias("enableAdvElasticAudit")
	private boolean _bEnableAdvAudit = false;
	/**
	 * Repeated "AuditFields" elements. The class offers only a getter for this list and for the
	 * enableAdvElasticAudit flag, so both change only through the XML or, for the list, by editing
	 * the returned object.
	 */
	@XStreamImplicit(itemFieldName = "AuditFields")
	private ArrayList<AuditField> _alAdvAuditFields = new ArrayList<>();
	@XStreamAlias("enableElasticLogging")
	private boolean _bEnableLogging = false;
	@XStreamAlias("ElasticLoggingIndex")
	private String _sElasticLoggingIndex = "log";
	@XStreamAlias("doAttachStacktrace")
	private boolean _doAttachStacktrace = true;
	@XStreamAlias("EsClustername")
	private String _sEsClustername = "elasticsearch";
	@XStreamAlias("EsPort")
	private int _iEsPort = 9300;
	/**
	 * Repeated "EsNodes" elements; template adds an entry in host:port form, kept apart from the
	 * port held in _iEsPort.
	 */
	@XStreamImplicit(itemFieldName = "EsNodes")
	private ArrayList<String> _alEsNodenames = new ArrayList<>();

	/**
	 * This field and the two log levels below have no initializer, so a Config built with new
	 * starts with the log file off and both log levels at 0.
	 */
	@XStreamAlias("enableFilelog")
	private boolean _bEnableLogfile;
	@XStreamAlias("LogfilePath")
	private String _sLogfilePath = "logs";
	@XStreamAlias("LogfileLogLevel")
	private int _iLogfileLogLevel;
	@XStreamAlias("EsLogLevel")
	private int _iEsLogLevel;

	/**
	 * Read and written as isbPartialOps and setbPartialOps although the XML name is
	 * enablePartialLdapUpdates.
	 */
	@XStreamAlias("enablePartialLdapUpdates")
	private boolean _bPartialUpdates = false;
	@XStreamAlias("enableHtmlStatus")
	private boolean _bHtmlStatus = true;
	@XStreamAlias("doDebugScript")
	private boolean _bDebugScript = false;
	@XStreamAlias("doCreateGenericOutput")
	private boolean _bCreateGenericOutput = false;	

	public String getsElasticAuditIndex()
	{
		return _sElasticAuditIndex;
	}

	public void setsElasticAuditIndex(String sElasticAuditIndex)
	{
		_sElasticAuditIndex = sElasticAuditIndex;
	}

	public String getsElasticLoggingIndex()
	{
		return _sElasticLoggingIndex;
	}

	public void setsElasticLoggingIndex(String sElasticLoggingIndex)
	{
		_sElasticLoggingIndex = sElasticLoggingIndex;
	}
	
	/**
	 * Returns the Connections object held in _alConnections; the String field _alLdapServers is
	 * reached only through getsLdapConnectionName.
	 */
	public Connections getalLdapServers()
	{
		return _alConnections;
	}

	public void setalLdapServers(Connections alLdapServers)
	{
		_alConnections = alLdapServers;
	}

	public String getsLdapConnectionName()
	{
		return _alLdapServers;
	}

	public void setsLdapConnectionName(String sLdapConnectionName)
	{
		_alLdapServers = sLdapConnectionName;
	}

	public int getiEsPort()
	{
		return _iEsPort;
	}

	public void setiEsPort(int iEsPort)
	{
		_iEsPort = iEsPort;
	}

	public String getsConfigName()
	{
		return _sConfigName;
	}

	public void setsConfigName(String sConfigName)
	{
		this._sConfigName = sConfigName;
	}

	/**
	 * Returns the live list, not a copy, so additions by the caller appear in the serialized
	 * config.
	 */
	public ArrayList<ObjectConfig> getAlObjects()
	{
		return _alObjects;
	}

	/**
	 * Replaces the list wholesale; passing null makes template() throw NullPointerException at its
	 * first add.
	 */
	public void setAlObjects(ArrayList<ObjectConfig> alObjects)
	{
		this._alObjects = alObjects;
	}

	public ArrayList<String> getAlUsers()
	{
		return _alUsers;
	}

	public void setAlUsers(ArrayList<String> alUsers)
	{
		this._alUsers = alUsers;
	}

	public boolean isbActive()
	{
		return _bActive;
	}

	public void setbActive(boolean bActive)
	{
		this._bActive = bActive;
	}

	public boolean isbUseToken()
	{
		return _bUseToken;
	}

	public void setbUseToken(boolean bUseToken)
	{
		this._bUseToken = bUseToken;
	}

	public boolean isbUseSessionToken()
	{
		return _bUseSessionToken;
	}

	public void setbUseSessionToken(boolean bUseSessionToken)
	{
		this._bUseSessionToken = bUseSessionToken;
	}

	/**
	 * Reads the int field _bSessionTokenTTL; the getter and setter use the i prefix that matches
	 * its type.
	 */
	public int getiSessionTokenTTL()
	{
		return _bSessionTokenTTL;
	}

	public void setiSessionTokenTTL(int iSessionTokenTTL)
	{
		this._bSessionTokenTTL = iSessionTokenTTL;
	}

	public boolean isbEnableInfo()
	{
		return _bEnableInfo;
	}

	public void setbEnableInfo(boolean bEnableInfo)
	{
		this._bEnableInfo = bEnableInfo;
	}

	public boolean isbEnableJson()
	{
		return _bEnableJson;
	}

	public void setbEnableJson(boolean bEnableJson)
	{
		this._bEnableJson = bEnableJson;
	}

	public void setbOverwriteSizeLimit(boolean bOverwriteSizeLimit)
	{
		this._bOverwriteSizeLimit = bOverwriteSizeLimit;
	}

	public boolean isbOverwriteSizeLimit()
	{
		return _bOverwriteSizeLimit;
	}

	public int getiDefaultSizeLimit()
	{
		return _iDefaultSizeLimit;
	}

	public void setiDefaultSizeLimit(int iDefaultSizeLimit)
	{
		this._iDefaultSizeLimit = iDefaultSizeLimit;
	}

	public boolean isbEnableXML()
	{
		return _bEnableXML;
	}

	public void setbEnableXML(boolean bEnableXML)
	{
		this._bEnableXML = bEnableXML;
	}

	public int getiServicePort()
	{
		return _iServicePort;
	}

	public void setiServicePort(int iServicePort)
	{
		this._iServicePort = iServicePort;
	}

	public int getiServicePortS()
	{
		return _iServicePortS;
	}

	public void setiServicePortS(int iServicePortS)
	{
		this._iServicePortS = iServicePortS;
	}

	public boolean isbEnableAudit()
	{
		return _bEnableAudit;
	}

	public void setbEnableAudit(boolean bEnableAudit)
	{
		this._bEnableAudit = bEnableAudit;
	}

	public boolean isbEnableLogging()
	{
		return _bEnableLogging;
	}

	public void setbEnableLogging(boolean bEnableLogging)
	{
		this._bEnableLogging = bEnableLogging;
	}

	public String getsEsClustername()
	{
		return _sEsClustername;
	}

	public void setsEsClustername(String sEsClustername)
	{
		this._sEsClustername = sEsClustername;
	}

	public ArrayList<String> getAlEsNodenames()
	{
		return _alEsNodenames;
	}

	public void setAlEsNodenames(ArrayList<String> alEsNodenames)
	{
		this._alEsNodenames = alEsNodenames;
	}

	public boolean isbEnableLogfile()
	{
		return _bEnableLogfile;
	}

	public void setbEnableLogfile(boolean bEnableLogfile)
	{
		this._bEnableLogfile = bEnableLogfile;
	}

	public String getsLogfilePath()
	{
		return _sLogfilePath;
	}

	public void setsLogfilePath(String sLogfilePath)
	{
		this._sLogfilePath = sLogfilePath;
	}

	public int getiLogfileLogLevel()
	{
		return _iLogfileLogLevel;
	}

	public void setiLogfileLogLevel(int iLogfileLogLevel)
	{
		this._iLogfileLogLevel = iLogfileLogLevel;
	}

	public int getiEsLogLevel()
	{
		return _iEsLogLevel;
	}

	public void setiEsLogLevel(int iEsLogLevel)
	{
		this._iEsLogLevel = iEsLogLevel;
	}

	public boolean isbLdapSSL()
	{
		return this._bLdapSSL;
	}

	public void setbLdapSSL(boolean bLdapSSL)
	{
		this._bLdapSSL = bLdapSSL;
	}

	public boolean isbLdapTLS()
	{
		return this._bLdapTLS;
	}

	public void setbLdapTLS(boolean bLdapTLS)
	{
		this._bLdapTLS = bLdapTLS;
	}

	public boolean isbBasicAuth()
	{
		return this._bBasicAuth;
	}

	public void setbBasicAuth(boolean bBasicAuth)
	{
		this._bBasicAuth = bBasicAuth;
	}

	public boolean isbPartialOps()
	{
		return this._bPartialUpdates;
	}

	public void setbPartialOps(boolean bPartialUpdates)
	{
		this._bPartialUpdates = bPartialUpdates;
	}

	public boolean isbDoHtmlStatus()
	{
		return _bHtmlStatus;
	}

	public void setbDoHtmlStatus(boolean bHtmlStatus)
	{
		_bHtmlStatus = bHtmlStatus;
	}

	public boolean isbDoAttachStacktrace()
	{
		return _doAttachStacktrace;
	}

	public void setbDoAttachStacktrace(boolean doAttachStacktrace)
	{
		_doAttachStacktrace = doAttachStacktrace;
	}

	/**
	 * The HTTP and HTTPS flags are independent of each other, so any combination of the two can be
	 * set.
	 */
	public boolean isbDoHttp()
	{
		return _bdoHTTP;
	}

	public void setbDoHttp(boolean bdoHTTP)
	{
		_bdoHTTP = bdoHTTP;
	}

	public boolean isbDoHttpS()
	{
		return _bdoHTTPS;
	}

	public void setbDoHttpS(boolean bdoHTTPS)
	{
		_bdoHTTPS = bdoHTTPS;
	}

	public boolean isbDebugScript()
	{
		return _bDebugScript;
	}

	public void setbDebugScript(boolean bDebugScript)
	{
		_bDebugScript = bDebugScript;
	}

	public boolean isbEnableAdvAudit()
	{
		return _bEnableAdvAudit;
	}

	public ArrayList<AuditField> getAlAdvAuditFields()
	{
		return _alAdvAuditFields;
	}

	public boolean isbCreateGenericOutput() {
		return _bCreateGenericOutput;
	}

	public void setbCreateGenericOutput(boolean bCreateGenericOutput) {
		this._bCreateGenericOutput = bCreateGenericOutput;
	}

	/**
	 * Only a getter exists; the value starts as the empty string and otherwise comes from the
	 * LdapCacerts element.
	 */
	public String getsLdapCacerts()
	{
		return _sLdapCacerts;
	}

	/**
	 * Fills a fresh Config with sample values: one service object, one Elasticsearch node, the
	 * connection name "connection1", one user DN, and token use switched on. It expects _alObjects
	 * to be empty, because get(0) must hit the object just added. On a list that already holds
	 * entries, the first existing object is templated again and the new one keeps its defaults.
	 */
	public void template()
	{
		_alObjects.add(new ObjectConfig());
		_alObjects.get(0).template();
		_alEsNodenames.add("localhost:9200");
		// Sets only the connection name string; _alConnections is left as constructed.
		_alLdapServers = "connection1";
		_alUsers.add("cn=admin,ou=sa,o=system");
		// Every other flag keeps its field default.
		_bUseToken = true;
	}
}
