/*
 * Holds one domain's configuration as a Hashtable keyed by the string constants declared here.
 * Most values are strings, but LicenseObject, InstanceList and Version objects are stored too. The
 * constructors seed defaults, and the typed getters cast the stored value, turning missing or
 * blank strings into fallback values. The put methods write entries, and several of them remove
 * the key when given null, since Hashtable rejects null values. Static arrays sort the keys:
 * propId lists the editable items that copyParmsFrom walks, internalOnlyProps marks runtime state,
 * and advProps flags which advanced settings are exposed. Helpers derive training-domain paths and
 * JDBC URLs by substituting a %catalog% tag.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.JreParameters;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.util.Util;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * DomainObject is a hashtable with DomainData and connection items as keys that
 * have values consisting of items typed in for a domain.
 */

public class DomainObject extends Hashtable
{
    // Defaults for some items
    static public final long serialVersionUID = 6318724911070446270L;
    /**
     * Starting value for the servlet address; it is not written into the table by either
     * constructor, so callers must put it themselves.
     */
    static public final String DefaultServletURL = "http://localhost:8080/servlet/com.selsaza.psnext.servlet.PSServlet";
    static public final String DefaultLogConfigFile = "PSLogging.properties";
    static public final String ServletURLTerminator = "/PSServlet";
    /**
     * getProtocol returns one of these two prefixes, putProtocol compares its argument against
     * HttpsPrefix ignoring case, and toString prepends the chosen prefix to the servlet URL.
     */
    static public final String HttpPrefix = "http://";
    static public final String HttpsPrefix = "https://";
    static public final String LocalHostURLPrefix = "localhost";
    
    static public final String FileServletMappingPattern = "/help/*";

    /**
     * Default database ports, kept as strings like every other text item so they can be stored
     * directly as table values.
     */
    static public final String DefaultSQLPort = "1433";
    static public final String DefaultOracle10Port = "1521";
    static public final String DefaultProstgrsqlPort = "5432";
    static public final String DefaultDB2Port = "50000";
    
    /**
     * Stored as a string and, like the pool defaults below, only meaningful once a caller parses
     * it.
     */
    static public final String DefaultQueryTimeout = "120";

    // Defaults for PoolConnection properties
    static public final String DefaultPoolInitialConnections = "3";
    /**
     * assignDefaultPoolParms copies each of these defaults into the matching Pool* key,
     * overwriting whatever is stored.
     */
    static public final String DefaultPoolMinConnections = "3";
    static public final String DefaultPoolSizeIsThreshold = "true";
    static public final String DefaultPoolMaxConnections = "100";
    static public final String DefaultPoolConnectionLife = "1200";
    static public final String DefaultPoolConnectionTimeout = "300";
    static public final String DefaultPoolSkimmerFrequency = "660";
    static public final String DefaultPoolShrinkBy = "5";
    /**
     * Boolean-valued items are kept as the text "true" or "false" and read back with
     * Boolean.valueOf or equalsIgnoreCase.
     */
    static public final String DefaultPoolVerboseLogging = "false";         // verbose logging disabled
    
    
    // Connection item constant prop Key ids
    // Remember to include in the Domain list below if added here!
    static public final String Domain = "Domain";
    /**
     * The table key is the string literal, not the constant's name, so stored names can differ
     * from the Java names (CreateFKs is stored as "CreateForeignKeys").
     */
    static public final String ServletURL = "ServletURL";
    static public final String JDBCDriver = "JDBCDriver";
    static public final String JDBCURL = "JDBCURL";
    static public final String Database = "Database";
    static public final String DBUser = "DBUser";
    static public final String DBPassword = "DBPassword";
    /**
     * putSchema has no null guard, unlike putCatalog, so callers pass null only for DBCatalog.
     */
    static public final String DBSchema = "DBSchema";			// can be null depending on DBMS 
    static public final String DBCatalog = "DBCatalog";			// can be null depending on DBMS 
    static public final String QueryTimeout = "QueryTimeout";
    /**
     * Seeded to "true" by both constructors; getCreateFKs treats a missing or non-"true" value as
     * false.
     */
    static public final String CreateFKs = "CreateForeignKeys";
    static public final String UseNCharDataTypes = "UseNCharDataTypes";
    /**
     * Derived from the servlet URL scheme in the five-argument constructor and from putProtocol;
     * read by getUseHTTPS and getProtocol.
     */
    static public final String UseHTTPS = "UseHTTPS";
    
    /**
     * Raw instance text; its presence switches hasInstance from "every instance matches" to
     * checking the parsed InstanceList stored under InstanceList.
     */
    static public final String InstanceString = "Instance";
    /**
     * Raw text that plays the same role for runSchedJobs as InstanceString plays for hasInstance.
     */
    static public final String SchedJobsInstanceString = "SchedJobsInstance";

    /**
     * The alias getters return an empty string, not null, when these are absent.
     */
    static public final String AliasHost = "AliasHost";
    static public final String AliasPort = "AliasPort";
    static public final String AliasContext = "AliasContext";
    /**
     * A non-empty value makes usingDataSource true; copyParmsFrom never copies it between objects.
     */
    static public final String DataSource = "DataSource";
    
    /**
     * Inside this class the name InstanceList means this String field when used as a value and the
     * InstanceList class when used as a type, so get(InstanceList) looks up the literal key
     * "InstanceList".
     */
    static public final String InstanceList = "InstanceList";
    static public final String SchedJobsInstanceList = "SchedJobsInstanceList";

    // Flag for alerts; only "false" disables them
    static public final String EnableAlerts = "EnableAlerts";
    
    // Flag to enable persistent sandboxes
    static public final String EnablePersistentSandbox = "EnablePersistentSandbox";
    
    // Flags for auxiliary password authentication
    static public final String EnableUserPasswords = "EnableAuxUserPasswords";		// valid values: "true" or "false"
    /**
     * Stored as "EnableAuxUserPasswordAuthentication"; enableInternalAuthentication requires both
     * this and EnableUserPasswords to read "true".
     */
    static public final String EnableUserPasswordAuthentication = "EnableAuxUserPasswordAuthentication";	
    /**
     * Read through authenticateWithLocalAppServer, where only a case-insensitive "true" enables
     * it.
     */
    static public final String AuthenticateWithLocalAppServer = "AuthenticateWithLocalAppServer";	
    /**
     * Read through getAuthenticateWithLocalAppServerPort, which hides non-numeric values by
     * returning null.
     */
    static public final String AuthenticateWithLocalAppServerPort = "AuthenticateWithLocalAppServerPort";
    static public final String AuthenticateWithLocalAppServerClientProtocol = "AuthenticateWithLocalAppServerClientProtocol";
    /**
     * getForcedHttpsLoginPort parses this with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException there.
     */
    static public final String ForcedHttpsLoginPort = "ForcedHttpsLoginPort";	
    /**
     * getWebStartOverrideURLForAlias turns an empty value into null.
     */
    static public final String WebStartOverrideURLForAlias = "WebStartOverrideURLForAlias";
    
    // Flags for password hashing
    static public final String PasswordHash = "PasswordHash";    // null or empty defaults to "MD5"
    /**
     * Read by getPasswordSalting, where anything but "true" means no salting.
     */
    static public final String PasswordSalting = "PasswordSalting";
    
    // Database Connection Pool parameters
    static public final String PoolInitialConnections = "PoolInitialConnections";
    /**
     * The pool keys live in propId, so copyParmsFrom carries them between domains.
     */
    static public final String PoolMinConnections = "PoolMinConnections";
    static public final String PoolSizeIsThreshold = "PoolSizeIsThreshold";
    static public final String PoolMaxConnections = "PoolMaxConnections";
    /**
     * The values are copied as text; any units are decided by the code that reads them.
     */
    static public final String PoolConnectionLife = "PoolConnectionLife";
    static public final String PoolConnectionTimeout = "PoolConnectionTimeout";
    static public final String PoolSkimmerFrequency = "PoolSkimmerFrequency";
    static public final String PoolShrinkBy = "PoolShrinkBy";
    static public final String PoolVerboseLogging = "PoolVerboseLogging";
    
    // LicenseObject item Key
    static public final String LicenseAllocation = "LicenseAllocation";
    
    // Training domains
    static public final String NumberOfTrainingDomains = "NumberOfTrainingDomains";
    /**
     * Parsed by getTrainingInactivityTimeout, which returns 0 when the value is missing or empty.
     */
    static public final String TrainingInactivityTimeout = "TrainingInactivityTimeout";

    // Advanced settings
    static public final String JpiMimeType = "JpiMimeType";
    /**
     * These five keys feed getJreParameters, are filled by assignDefaultJREParms and are cleared
     * together by clearJREParms.
     */
    static public final String JpiObjClassid = "JpiObjClassid";
    static public final String JpiObjCodebase = "JpiObjCodebase";
    static public final String JwsVersion = "JwsVersion";
    static public final String JwsHref = "JwsHref";
    
    /**
     * showSavePwd treats an absent value as true, but any stored text other than "true" as false.
     */
    static public final String ShowSavePwd = "ShowSavePwd";
    
    /**
     * isActive treats an absent or empty value as active.
     */
    static public final String Active = "Active";
    /**
     * Semicolon-separated list of language codes; getAvailableLanguages filters it and falls back
     * to Util defaults.
     */
    static public final String AvailableLanguages = "AvailableLanguages";
    /**
     * Not placed in propId or internalOnlyProps, so neither copyParmsFrom nor isInternalOnlyPropId
     * considers it.
     */
    static public final String LanguagesList = "LanguagesList";
    /**
     * Parsed with Boolean.valueOf, so absence reads as false; clearForceCountryByLanguage removes
     * it.
     */
    static public final String ForceCountryByLanguage = "ForceCountryByLanguage";
    
    // Prevent Domain Database modifications
    static public final String PreventDBUpdates = "PreventDBUpdates";
    
    /**
     * Semicolon-separated list maintained by addAuthorizedLoginID and removeAuthorizedLoginID.
     */
    static public final String AuthorizedLoginIDs = "AuthorizedLoginIDs";
    
    /**
     * A value beginning with "*" is replaceable by updateDBEncoding, and getDBEncoding strips that
     * marker.
     */
    static public final String DBEncoding = "DBEncoding";
    static public final String DBSchemaPropPath = "DBSchemaPropPath";
    
    // Charset used for login ID and password during app server authentication.
    static public final String AppServerAuthCharSet = "AppServerAuthCharSet";
    
    /**
     * Internal-only key; it is never copied by copyParmsFrom because it is not in propId.
     */
    static public final String TestConnect = "TestConnect";

    // Items used during configuration
    static public final String LicenseUpdate = "LicenseUpdate";
    /**
     * clearAllocUpdates always removes this key and removes LicenseUpdate unless asked to keep it.
     */
    static public final String InstanceUpdate = "InstanceUpdate";
    static public final String StartupData = "StartupData";
    static public final String StartupError = "StartupError";
    /**
     * Holds a Version object, not a string; putDBVersion removes the key on null.
     */
    static public final String DBVersion = "DBVersion";
    static public final String ServerVersion = "ServerVersion";
    /**
     * removeTables sets this to "true"; isNewDomain accepts only a case-insensitive "true".
     */
    static public final String NewDomain = "NewDomain";
    
    // Items related to authentication login for domain
    static public final String Authenticated = "Authenticated";
    static public final String AuthLoginId = "AuthLoginId";
    /**
     * Stored under "AuthPassword"; clearAuthentication removes it together with Authenticated and
     * AuthLoginId.
     */
    static public final String AuthEncryptedPassword = "AuthPassword";
    static public final String BuiltinAdminEncryptedPassword = "BuiltInAdminPassword";
    /**
     * Holds "true" or other text, which adminPasswordInDB reads; removeTables and
     * removeBuiltinPassword both drop it.
     */
    static public final String BuiltinAdminPasswordInDB = "BuiltinAdminPasswordInDB";
    
    /**
     * getAdminId substitutes a fixed default ID when this is absent or empty.
     */
    static public final String AdminId = "AdminId";
    
    /**
     * Editable items that copyParmsFrom walks. InstanceList and SchedJobsInstanceList are left out
     * because they hold InstanceList objects, which copyParmsFrom copies separately after the
     * loop.
     */
    static public final String [] propId = {
    	Domain,
    	ServletURL,
    	JDBCDriver,
    	JDBCURL,
    	Database,
    	DBUser,
    	DBPassword,
    	DBSchema,
    	DBCatalog,
    	QueryTimeout,
    	CreateFKs,
    	UseNCharDataTypes,
    	PoolInitialConnections,
    	PoolMinConnections,
    	PoolSizeIsThreshold,
    	PoolMaxConnections,
    	PoolConnectionLife,
    	PoolConnectionTimeout,
    	PoolSkimmerFrequency,
    	PoolShrinkBy,
    	PoolVerboseLogging,
    	LicenseAllocation,
    	NumberOfTrainingDomains,
    	TrainingInactivityTimeout,
    	UseHTTPS,
    	InstanceString,
    	AliasHost,
    	AliasPort,
    	AliasContext,
    	JpiMimeType,
    	JpiObjClassid,
    	JpiObjCodebase,
    	JwsVersion,
    	JwsHref,
    	DataSource,
    	EnableAlerts,
    	ShowSavePwd,
    	EnableUserPasswords,
    	AuthenticateWithLocalAppServerClientProtocol,
    	AuthenticateWithLocalAppServerPort,
    	AuthenticateWithLocalAppServer,
    	Active,
    	EnableUserPasswordAuthentication,
    	SchedJobsInstanceString,
    	EnablePersistentSandbox,
    	ForcedHttpsLoginPort,
    	WebStartOverrideURLForAlias,
    	AvailableLanguages,
    	ForceCountryByLanguage,
    	PreventDBUpdates,
    	AuthorizedLoginIDs,
    	DBEncoding,
    	DBSchemaPropPath,
    	PasswordHash,
    	PasswordSalting,
    	AppServerAuthCharSet
    };
    
    /**
     * Runtime and configuration-time state that isInternalOnlyPropId reports; none of these appear
     * in propId.
     */
    static public final String [] internalOnlyProps = {
    	TestConnect,
    	InstanceList,
    	SchedJobsInstanceList,
    	LicenseUpdate,
    	InstanceUpdate,
    	StartupData,
    	StartupError,
    	DBVersion,
    	ServerVersion,
    	Authenticated,
    	AuthLoginId,
    	AdminId,
    	AuthEncryptedPassword,
    	BuiltinAdminEncryptedPassword,
    	BuiltinAdminPasswordInDB,
    	NewDomain
    	};

    /**
     * Case-insensitive linear scan against the stored literal values, so "authpassword" matches
     * AuthEncryptedPassword; id must be non-null because toLowerCase is called on it.
     */
    static public final boolean isInternalOnlyPropId(String id) {
    	for (int i = 0; i < internalOnlyProps.length; ++i) {
    		if (internalOnlyProps[i].toLowerCase().equals(id.toLowerCase()) )
    			return true;
    	}
    	// Reached for any key not in internalOnlyProps, including every key in propId.
    	return false;
    }
    	
    // Advanced properties, each with a flag telling whether it is exposed ("1") or not ("0").
    static public final String [][] advProps = {
    	{AuthorizedLoginIDs, "1"},
    	{AuthenticateWithLocalAppServer, "1"},
    	{AuthenticateWithLocalAppServerPort, "1"},
    	{AuthenticateWithLocalAppServerClientProtocol, "1"},
    	{EnableAlerts, "1"},
    	{EnableUserPasswords, "1"},
    	{EnableUserPasswordAuthentication, "1"},
    	{ForcedHttpsLoginPort, "1"},
    	{WebStartOverrideURLForAlias, "1"},
    	{DBEncoding, "1"},
    	{DBSchemaPropPath, "1"},
    	{ShowSavePwd, "1"},
    	{PasswordHash, "1"},
    	{PasswordSalting, "1"},
    	{AppServerAuthCharSet, "1"},
    	
    	{EnablePersistentSandbox, "0"}
    	};

    /**
     * Counts the rows whose flag is exactly "1"; with the table above that gives 15 of the 16
     * rows, since EnablePersistentSandbox is flagged "0".
     */
    static public final int advPropsExposed() {
    	int numberExposed = 0;
        for (int i = 0; i < advProps.length; ++i) {
        	if (advProps[i][1].equals("1")) 
        		++numberExposed;
        }
        return numberExposed;
    }
    
    /**
     * Matches names case-insensitively; an unknown name returns false, the same answer as a listed
     * but hidden property.
     */
    static public final boolean isAdvPropExposed(String name) {
        for (int i = 0; i < advProps.length; ++i) {
        	// name must be non-null; the first matching row decides the result.
        	if (advProps[i][0].toLowerCase().equals(name.toLowerCase())) {
        		return advProps[i][1].equals("1");
        	}
        }
        return false;
    }
    
    /**
     * Maps any casing to the canonical key, for example "dbencoding" to "DBEncoding", and returns
     * null when the name is not an advanced property.
     */
    static public final String validAdvPropName(String name) {
        for (int i = 0; i < advProps.length; ++i) {
    		String id = advProps[i][0];
        	if (id.toLowerCase().equals(name.toLowerCase())) {
        		return id;
        	}
        }
        return null;
    }
    
    // Lazily created list of custom servlet event info.
    private List customServletEventInfo;
    
    /**
     * Created on first call and kept in a field rather than in the table, so copyParmsFrom does
     * not carry it. Callers add to the returned list directly.
     */
    public List getCustomServletEventInfo() { 
    	if (customServletEventInfo == null)
    		customServletEventInfo = new LinkedList();
    	return customServletEventInfo;
    	}
    
	/**
     *
     * @param domain
     */
    public DomainObject(String domain) {
    	// Minimal constructor: it seeds the license allocation, the default flags and two empty
    	// instance lists, but sets no servlet URL, aliases or authentication items. domain must be
    	// non-null, since Hashtable rejects null values.
    	put(Domain, domain);
    	put(LicenseAllocation, new LicenseObject());
        put(CreateFKs, "true");
        put(UseNCharDataTypes, "false");
        put(UseHTTPS, "false");
        // The lists must exist from the start because hasInstance and runSchedJobs cast and use
        // them without a null check once the matching instance strings are set.
        put(InstanceList, new InstanceList());
        put(SchedJobsInstanceList, new InstanceList());
    }
    
	/**
     *
     * @param domain
     * @param servletURL
     * @param aliasHost
     * @param aliasPort
     * @param aliasContext
     */
    public DomainObject(String domain, String servletURL, String aliasHost, String aliasPort, String aliasContext) {
    	// Every argument must be non-null, since each is put directly into the Hashtable and
    	// startsWith is called on servletURL.
    	put(Domain, domain);
    	put(ServletURL, servletURL);
    	put(AliasHost, aliasHost);
    	put(AliasPort, aliasPort);
    	put(AliasContext, aliasContext);
    	put(LicenseAllocation, new LicenseObject());
    	put(CreateFKs, "true");
        put(UseNCharDataTypes, "false");
    	if (servletURL.startsWith("https")) {
    		put(UseHTTPS, "true");
    	}
    	else {
    		put(UseHTTPS, "false");
    	}
        put(InstanceList, new InstanceList());
        put(SchedJobsInstanceList, new InstanceList());
        
        // make sure internal password fields exist to be changed if appropriate
        enableBuiltInAuthenticationItems();
    }
    
    /**
     * These three return "" when the key is absent, whereas the getters below return null.
     */
    public String getAliasHost() { return get(AliasHost) != null ? (String) get(AliasHost) : ""; }
    public String getAliasPort() { return get(AliasPort) != null ? (String) get(AliasPort) : ""; }
    public String getAliasContext() { return get(AliasContext) != null ? (String) get(AliasContext) : ""; }
    public String getCatalog() { return (String) get(DBCatalog); }
    public String getSchema() { return (String) get(DBSchema); }
    public String getDomain() { return (String) get(Domain); }
    public String getDBVendorName() { return (String) get(Database); }
    public String getServletURL() { return (String) get(ServletURL); }
    public String getJDBCDriver() { return (String) get(JDBCDriver); }
    public String getDataSource() { return (String) get(DataSource); }
    
    /**
     * Both a missing key and an empty string count as not using a data source.
     */
    public boolean usingDataSource() {
    	String source = getDataSource();
    	return (source != null && source.length() > 0);
    }
    
    /**
     * On by default: only a case-insensitive "false" disables alerts, so "no", "0" or an absent
     * value all give true.
     */
    public boolean enableAlerts() {
    	// for backward compatibility neither null nor 0 qualify as "false"
    	String enableAlerts = getEnableAlerts();
    	if (enableAlerts != null && enableAlerts.length() > 0) {
    		if (enableAlerts.equalsIgnoreCase("false")) {
    		    return false;
    		}
    	}
    	return true;
    }
    
    public String getEnableAlerts() {
    	return (String) get(EnableAlerts);
    }
    
    /**
     * EnableBuiltInAuthenticationItems forces this to "true", and
     * disableBuiltInAuthenticationItems removes it unless told to keep it.
     */
    public boolean enableUserPasswords() {
    	// for backward compatibility anything other than "true" is "false"
    	String enableUserPasswords = getEnableUserPasswords();
    	if (enableUserPasswords != null && enableUserPasswords.length() > 0) {
    		if (enableUserPasswords.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getEnableUserPasswords() {
    	return (String) get(EnableUserPasswords);
    }

    public String getStartupData() {
    	return (String) get(StartupData);
    }
    
    /**
     * putStartupData stores the value; only a case-insensitive "true" counts as a passed check.
     */
    public boolean goodStartupData() {
    	// any other value should be regarded as a failed check
    	String startupData = getStartupData();
    	if (startupData != null && startupData.length() > 0) {
    		if (startupData.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public Version getDBVersion() {
    	return (Version) get(DBVersion);
    }
    
    public Version getServerVersion() {
    	return (Version) get(ServerVersion);
    }
    
    /**
     * Returns false when no DB version is stored, which is the state after removeTables or
     * removeDBVersion.
     */
    public boolean isVersionOkToAuthenticate() {
    	// true if version is 3.4 or later
    	Version version = getDBVersion();
    	if (version != null) {
    		if (version.compareTo(new Version(3,4,' ',0)) >= 0)
    			return true;
    		}
    	return false;
    }	
    
    public boolean isAuthenticated() {
    	// for backward compatibility anything other than "true" is "false"
    	String authenticated = getAuthenticated();
    	if (authenticated != null && authenticated.length() > 0) {
    		if (authenticated.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getAuthorizedLoginIDs() {
        return (String) get(AuthorizedLoginIDs);
    }
    
    public String getAuthenticated() {
    	return (String) get(Authenticated);
    }
    
    public String getAuthLoginId() {
    	return (String) get(AuthLoginId);
    }

    public String getAuthEncryptedPassword() {
    	return (String) get(AuthEncryptedPassword);
    }
    
    /**
     * An empty stored ID is treated like a missing one, so the default is also used after
     * putAdminId("").
     */
    public String getAdminId() { 
    	String id = (String) get(AdminId);
    	if (id == null || id.length() == 0)
    		id = "psnextadmin";
    	return id;
    }

    public String getBuiltinAdminEncryptedPassword() {
    	return (String) get(BuiltinAdminEncryptedPassword);
    }
    
    public String getAdminPasswordInDB() {
    	return (String) get(BuiltinAdminPasswordInDB);
    }
    
    public String getNewDomain() {
    	return (String) get(NewDomain);
    }
    
    public boolean isNewDomain() {
    	// for backward compatibility anything other than "true" is "false"
    	String newDomain = getNewDomain();
    	if (newDomain != null && newDomain.length() > 0) {
    		if (newDomain.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public boolean adminPasswordInDB() {
    	// for backward compatibility anything other than "true" is "false"
    	String valuePresent = getAdminPasswordInDB();
    	if (valuePresent != null && valuePresent.length() > 0) {
    		if (valuePresent.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Both the EnableUserPasswords and EnableUserPasswordAuthentication flags must read "true".
     */
    public boolean enableInternalAuthentication() {
        return enableUserPasswords() && enableUserPasswordAuthentication();
    }
    
    public boolean enableUserPasswordAuthentication() {
    	// for backward compatibility anything other than "true" is "false"
    	String enableUserPasswordAuthentication = getEnableUserPasswordAuthentication();
    	if (enableUserPasswordAuthentication != null && enableUserPasswordAuthentication.length() > 0) {
    		if (enableUserPasswordAuthentication.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getEnableUserPasswordAuthentication() {
    	return (String) get(EnableUserPasswordAuthentication);
    }
    
    public boolean authenticateWithLocalAppServer() {
    	// for backward compatibility anything other than "true" is "false"
    	String authenticateWithLocalAppServer = getAuthenticateWithLocalAppServer();
    	if (authenticateWithLocalAppServer != null && authenticateWithLocalAppServer.length() > 0) {
    		if (authenticateWithLocalAppServer.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getAuthenticateWithLocalAppServer() {
    	return (String) get(AuthenticateWithLocalAppServer);
    }
    
    public String getAuthenticateWithLocalAppServerClientProtocol() {
    	return (String) get(AuthenticateWithLocalAppServerClientProtocol);
    }
 
    /**
     * Returns the stored string unchanged when it parses as an int, and null when it is absent,
     * empty or non-numeric; for example "80a" or " 80" with a space gives null. Signed values such
     * as "-1" parse and are returned.
     */
    public String getAuthenticateWithLocalAppServerPort() {
    	String port = (String) get(AuthenticateWithLocalAppServerPort);
    	if (port != null && port.length() > 0) {
    		try {
    			Integer.parseInt(port);
    		}
    		catch (NumberFormatException e) {
    			return null;
    		}
    		return port;
    	}
    	return null;
    }
    
    public String getJDBCURL() { return (String) get(JDBCURL); }
    public String getDBUser() { return (String) get(DBUser); }
    public String getDBPassword() { return (String) get(DBPassword); }
    
    public String getTestConnect() { return (String) get(TestConnect); }
    public LicenseObject getLicenseAllocation() { return (LicenseObject) get(LicenseAllocation); }
    
    public String getInstanceString() { return (String) get(InstanceString); }
    
    public InstanceList getInstanceList() { return (InstanceList) get(InstanceList); }
    
    public String getSchedJobsInstanceString() { return (String) get(SchedJobsInstanceString); }
    
    public InstanceList getSchedJobsInstanceList() { return (InstanceList) get(SchedJobsInstanceList); }
    
    /**
     * An absent or empty setting yields the Util default languages joined with ";". Otherwise the
     * stored list is reparsed and rebuilt keeping only codes Util.isValidLanguage accepts. For
     * example "en;xx;fr" with "xx" rejected gives "en;fr", and a list where every code is rejected
     * gives "" rather than the defaults.
     */
    public String getAvailableLanguages() { 
    	String langs = (String) get(AvailableLanguages);
    	if (langs == null || langs.length() == 0)
    		langs = String.join(";", Util.getDefaultLanguages());
    	else {
    		// make sure only valid language codes are present
    		InstanceList langsIL = new InstanceList();
    		langsIL.parseValidList(langs);
    		langs = "";
    		for (int i = 0; i < langsIL.size(); ++i) {
    			if (Util.isValidLanguage((String)langsIL.get(i))) {
    				if (langs.length() > 0)
    					langs += ";";
    				langs += (String)langsIL.get(i);
    				}
    		}
    	}
    	return langs;
    }

    /**
     * Builds a fresh list on each call from the filtered string, so changes to it do not reach the
     * stored value.
     */
    public InstanceList getLanguagesList() {
    	InstanceList langs = new InstanceList();
    	langs.parseValidList(getAvailableLanguages());
    	return langs;
    }
    
    /**
     * Boolean.valueOf yields false for null, so an absent value means country is not forced.
     */
    public boolean getForceCountryByLanguage() {
    	boolean forceByLang = Boolean.valueOf((String) get(ForceCountryByLanguage)).booleanValue();
    	return forceByLang;
    }
 
    public String getJpiMimeType() { return (String) get(JpiMimeType); }
    public String getJpiObjClassid() { return (String) get(JpiObjClassid); }
    public String getJpiObjCodebase() { return (String) get(JpiObjCodebase); }
    public String getJwsVersion() { return (String) get(JwsVersion); }
    public String getJwsHref() { return (String) get(JwsHref); }

    // If the parameter is not set, a true value is returned.
    public boolean showSavePwd() {
        
    	// ShowSavePwd is read twice: absence gives true, and otherwise Boolean.valueOf makes
    	// anything but a case-insensitive "true" false.
    	return get(ShowSavePwd) == null ? true : Boolean.valueOf((String) get(ShowSavePwd)).booleanValue();
    	
    }
    
    /**
     * A new JreParameters is built on every call from the five current Jpi/Jws values, any of
     * which may be null.
     */
    public JreParameters getJreParameters() { return new JreParameters(getJpiMimeType(), getJpiObjClassid(), getJpiObjCodebase(), getJwsVersion(), getJwsHref()); }
    
    /**
     * No instance string means every instance is served; once one is set, the parsed list stored
     * under InstanceList decides, so it must be kept in step through createInstanceList.
     */
    public boolean hasInstance(String instance) {
    	if (getInstanceString() == null) {
    		return true;
    	}
    	else {
    	    // The cast assumes the value is an InstanceList, which both constructors and
    	    // createInstanceList guarantee.
    	    return ((InstanceList) get(InstanceList)).contains(instance);
    	}
    }
    
    /**
     * Same rule as hasInstance, applied to the scheduled-jobs instance string and list.
     */
    public boolean runSchedJobs(String instance) {
    	if (getSchedJobsInstanceString() == null) {
    		return true;
    	}
    	else {
    	    return ((InstanceList) get(SchedJobsInstanceList)).contains(instance);
    	}
    }
    
    /**
     * Boolean.valueOf gives false for a missing or non-"true" value, so these three never fail on
     * absent keys.
     */
    public boolean getCreateFKs() { return Boolean.valueOf((String) get(CreateFKs)).booleanValue(); }
    public boolean getUseNCharDataTypes() { return Boolean.valueOf((String) get(UseNCharDataTypes)).booleanValue(); }
    public boolean getUseHTTPS() { return Boolean.valueOf((String) get(UseHTTPS)).booleanValue(); }
    
    // convenience methods
    public String getProtocol() { 
    	// The stored UseHTTPS flag picks the prefix, not the servlet URL text itself.
    	if (getUseHTTPS()) {
    	    return HttpsPrefix;
    	}
    	else {
    		return HttpPrefix;
    	}
    }
    /**
     * Missing or empty gives 0, but non-numeric text makes Integer.parseInt throw
     * NumberFormatException, unlike getAuthenticateWithLocalAppServerPort, which returns null.
     */
    public int getNumberOfTrainingDomains() { 
    	return (get(NumberOfTrainingDomains) != null && ((String) get(NumberOfTrainingDomains)).length() > 0) ? 
    			Integer.parseInt((String) get(NumberOfTrainingDomains)) : 0; 
    	}
    /**
     * Same parsing rule: absent or empty gives 0, and any other text must be a valid int.
     */
    public int getTrainingInactivityTimeout() { 
    	return (get(TrainingInactivityTimeout) != null && ((String) get(TrainingInactivityTimeout)).length() > 0) ? 
    			Integer.parseInt((String) get(TrainingInactivityTimeout)) : 0; 
    	}
    /**
     * Same parsing rule; 0 stands for "no forced port".
     */
    public int getForcedHttpsLoginPort() {
    	return (get(ForcedHttpsLoginPort) != null && ((String) get(ForcedHttpsLoginPort)).length() > 0) ? 
    			Integer.parseInt((String) get(ForcedHttpsLoginPort)) : 0; 
    }
    /**
     * Normalises an empty string to null so callers need test only for null.
     */
    public String getWebStartOverrideURLForAlias() {
    	return (get(WebStartOverrideURLForAlias) != null && ((String) get(WebStartOverrideURLForAlias)).length() > 0) ?
    			(String) get(WebStartOverrideURLForAlias) : null;
    }
    
    public boolean isActive() {
    	// null or empty counts as active; otherwise only "true" is active
    	String active = getActive();
    	// Any non-empty value other than "true", such as "false" or "no", makes the domain
    	// inactive.
    	if (active != null && active.length() > 0) {
    		if (active.equalsIgnoreCase("true")) {
    		    return true;
    		}
    		else {
        		return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Only a case-insensitive "true" blocks updates; putPreventDBUpdates stores the flag.
     */
    public boolean preventDBUpdates() {
    	// for backward compatibility anything other than "true" is "false"
    	String prevent = (String) get(PreventDBUpdates);
    	if (prevent != null && prevent.length() > 0) {
    		if (prevent.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getActive() {
    	return (String) get(Active);
    }
    
    /**
     * Returns the value with any leading "*" marker, which updateDBEncoding needs in order to
     * decide whether to overwrite it.
     */
    public String getRawDBEncoding() { 
    	return (String) get(DBEncoding); 
    }
    
    /**
     * For example, a stored "*UTF-8" is returned as "UTF-8", and a stored "UTF-8" is returned as
     * is.
     */
    public String getDBEncoding() {
    	// a leading "*" is a marker and is stripped here
    	String enc = getRawDBEncoding();
    	if (enc != null && enc.startsWith("*"))
    		enc = enc.substring(1);
    	return enc;
    }

    public String getDBSchemaPropPath() { return (String) get(DBSchemaPropPath); }

    /**
     * The raw getters expose null and empty values so the assign*PasswordHashing methods can tell
     * an unset item from a defaulted one.
     */
    public String getRawPasswordHash() {
    	return (String) get(PasswordHash);
    }
    /**
     * A missing or empty value yields "MD5", which assignOldPasswordHashing also writes
     * explicitly.
     */
    public String getPasswordHash() {
    	// "old style" if value null or empty
    	String alg = (String) get(PasswordHash);
    	if (alg == null || alg.length() == 0)
    		alg = "MD5";
    	return alg;
    }
    
    public String getRawPasswordSalting() {
    	return (String) get(PasswordSalting);
    }
    /**
     * A missing value yields false here, while assignDefaultPasswordHashing would store "true" for
     * the same state.
     */
    public boolean getPasswordSalting() {
    	// "old style" if value null or anything other than "true"
    	String useSalting = (String) get(PasswordSalting);
    	if (useSalting != null && useSalting.length() > 0) {
    		if (useSalting.equalsIgnoreCase("true")) {
    		    return true;
    		}
    	}
    	return false;
    }
    
    public String getAppServerAuthCharSet() { 
    	return (String) get(AppServerAuthCharSet); 
    }
    
    // put methods
    public void putServletURL(String url) { put(ServletURL, url); }
    public void putProtocol(String protocol) { 
    	if (protocol.equalsIgnoreCase(HttpsPrefix)) {
    		put(UseHTTPS, "true");
    	}
    	else {
    		put(UseHTTPS, "false");
    	}
    }
    /**
     * A null catalog leaves any stored catalog unchanged rather than removing it.
     */
    public void putCatalog(String catalog) { 
    	if (catalog != null)
    		put(DBCatalog, catalog);
    }
    public void putSchema(String schema) { put(DBSchema, schema); }
    public void putDomain(String domain) { put(Domain, domain); }
    public void putJDBCDriver(String jdbcDriver) { put(JDBCDriver, jdbcDriver); }
    public void putJDBCURL(String jdbcURL) { put(JDBCURL, jdbcURL); }
    public void putDBUser(String dbUser) { put(DBUser, dbUser); }
    
    public void putInstanceString(String instanceString) { put(InstanceString, instanceString); }
    
    public void putSchedJobsInstanceString(String schedJobsInstanceString) { put(SchedJobsInstanceString, schedJobsInstanceString); }
    
    public void putAvailableLanguages(String availLangs) { put(AvailableLanguages, availLangs); }
    
    public void clearForceCountryByLanguage() { remove(ForceCountryByLanguage); }

    public void putTestConnect(String testConnect) { put(TestConnect, testConnect); }
    
    public void putStartupData(String startupData) { put(StartupData, startupData); }
    
    /**
     * Null removes the key because Hashtable cannot store null; later getDBVersion returns null
     * and isVersionOkToAuthenticate returns false.
     */
    public void putDBVersion(Version version) { 
    	if (version != null) 
    	    put(DBVersion, version); 
    	else
    		remove(DBVersion);
    	}
    
    /**
     * Same null-removes rule as putDBVersion, for the server version.
     */
    public void putServerVersion(Version version) { 
    	if (version != null) 
    	    put(ServerVersion, version); 
    	else
    		remove(ServerVersion);
    	}
    
    public void putNewDomain(String newDomain) { 
    	put(NewDomain, newDomain); 
    }
    
    public void putStartupError(String error) { 
    	put(StartupError, error); 
    }

    /**
     * The three authentication setters remove their key on null, matching what clearAuthentication
     * does all at once.
     */
    public void putAuthenticated(String authenticated) { 
    	if (authenticated != null)
    	    put(Authenticated, authenticated); 
    	else
       		remove(Authenticated);
    }
    
    public void putAuthLoginId(String loginId) {
    	if (loginId != null)
    	    put(AuthLoginId, loginId); 
    	else
    		remove(AuthLoginId);
    }
    
    public void putAuthEncryptedPassword(String password) {
    	if (password != null)
    	    put(AuthEncryptedPassword, password); 
    	else
    		remove(AuthEncryptedPassword);
    }
    
    /**
     * No null guard here: the value goes straight to Hashtable.put, so callers must pass a
     * non-null ID.
     */
    public void putAdminId(String id) {
    	put(AdminId, id); 
    }
    
    public void putBuiltinAdminEncryptedPassword(String password) {
    	put(BuiltinAdminEncryptedPassword, password); 
    }
    
    public void putBuiltinAdminPasswordInDB(String status) {
    	put(BuiltinAdminPasswordInDB, status); 
    }
    
    public void putPreventDBUpdates(String prevent) {
    	put(PreventDBUpdates, prevent); 
    }

    public void putAuthorizedLoginIDs(String ids) { 
        put(AuthorizedLoginIDs, ids); 
    }
    
    /**
     * Appends with ";" and does not check for an existing entry. For example, adding "id2" to
     * "id1" gives "id1;id2", and adding "id1" again gives "id1;id2;id1".
     */
    public void addAuthorizedLoginID(String id) {
    	String ids = getAuthorizedLoginIDs();
    	if (ids != null && ids.length() > 0) {
    		ids = ids + ";" + id;
    	}
    	else {
    		ids = id;
    	}
    	put(AuthorizedLoginIDs, ids);
    }
    
    /**
     * Parses the stored list into an InstanceList, removes the ID and writes back the joined list.
     * Nothing is written when the ID is not present.
     */
    public void removeAuthorizedLoginID(String id) { 
    	String ids = getAuthorizedLoginIDs();
    	if (ids == null || ids.length() == 0) {
    		// zero length items can't be removed
    		return;
    	}
    	InstanceList il = new InstanceList(ids);
    	if (il.contains(id)) {
    		il.remove(id);
    		put(AuthorizedLoginIDs, il.joinInstances());
    	}
    }
    
    public void putDBEncoding(String enc) { 
    	put(DBEncoding, enc); 
    }

    /**
     * For example, with nothing stored, "UTF8" is written and true is returned. With "*LATIN1"
     * stored, "UTF8" replaces it without a star, so later updates are refused. With "LATIN1"
     * stored the result is false. An empty enc with "*X" stored removes the key and returns true.
     */
    public boolean updateDBEncoding(String enc) { 
    	// updates only when no value is stored, or the stored value starts with "*" and differs;
    	// an empty new value removes a stored value starting with "*"
    	String oldEnc = getRawDBEncoding();
    	if (enc != null && enc.length() > 0) {
        	// The comparison includes the stored "*", so "*UTF8" against "UTF8" counts as
        	// different and gets replaced by the unmarked value.
        	if (oldEnc == null || (oldEnc != null && oldEnc.startsWith("*") && !enc.equalsIgnoreCase(oldEnc))) {
                put(DBEncoding, enc); 
                return true;
        	}
    	}
    	else {
    		if (oldEnc != null && oldEnc.startsWith("*")) {
    			remove(DBEncoding);
    			return true;
    		}
    	}
    	return false;
    }    
    
    public void putDBSchemaPropPath(String path) { 
    	put(DBSchemaPropPath, path); 
    }    

    /**
     * Null removes the key, after which getPasswordHash reports "MD5" and
     * assignDefaultPasswordHashing would fill in "SHA-256".
     */
    public void putPasswordHash(String algorithm) {
    	if (algorithm == null)
    		remove(PasswordHash); 
    	else
    		put(PasswordHash, algorithm);
    }
    
    /**
     * Null removes the key, after which getPasswordSalting reports false.
     */
    public void putPasswordSalting(String use_flag) {
    	if (use_flag == null)
    		remove(PasswordSalting); 
    	else
    		put(PasswordSalting, use_flag);
    }
 
    public void putAppServerAuthCharSet(String charSet) {
    	put(AppServerAuthCharSet, charSet);
    }
    
    /**
     * Replaces the whole list with one parsed from the text; InstanceString is not updated, so
     * callers set both.
     */
    public void createInstanceList(String instanceListString) {
    	InstanceList il = new InstanceList();
    	il.parseList(instanceListString);
    	put(InstanceList, il);
    }
    
    /**
     * Same as createInstanceList, for the scheduled-jobs list.
     */
    public void createSchedJobsInstanceList(String sjInstanceListString) {
    	InstanceList il = new InstanceList();
    	il.parseList(sjInstanceListString);
    	put(SchedJobsInstanceList, il);
    }
    
    /**
     * Falls back to a new list when none is stored, inserts in sorted position, then puts the list
     * back so the key is present even in the fallback case.
     */
    public void insertSchedJobsInstance(String instance) {
    	InstanceList il = getSchedJobsInstanceList();
    	if (getSchedJobsInstanceList() == null)
    		il = new InstanceList();
    	il.insertSorted(instance);
    	put(SchedJobsInstanceList, il);
    }
    
    /**
     * Removes schema, catalog and the DB password together; getSchema and getCatalog then return
     * null.
     */
    public void clearOptionalDomainItems() {
    	remove(DBSchema); remove(DBCatalog); remove(DBPassword);
    }
    
    /**
     * Removes both the license and instance update markers.
     */
    public void clearAllocUpdates() {
    	clearAllocUpdates(false);
    }
    
    /**
     * InstanceUpdate is always removed; LicenseUpdate survives only when keepLicenseUpdate is
     * true.
     */
    public void clearAllocUpdates(boolean keepLicenseUpdate) {
    	if (!keepLicenseUpdate)
    	    remove(LicenseUpdate);
    	remove(InstanceUpdate);
    }
    
    /**
     * Clears all three login items so isAuthenticated returns false afterwards.
     */
    public void clearAuthentication() {
    	remove(Authenticated);
    	remove(AuthLoginId);
    	remove(AuthEncryptedPassword);
    }
    
    public void removeDBVersion() {
    	remove(DBVersion);
    }
   
    public void removeServerVersion() {
    	remove(ServerVersion);
    }
    
    /**
     * Marks the domain as new and drops the DB version and built-in admin password items.
     * Afterwards isNewDomain is true, isVersionOkToAuthenticate is false and adminPasswordInDB is
     * false.
     */
    public void removeTables() {
    	put(NewDomain, "true");
    	remove(DBVersion);
    	remove(BuiltinAdminEncryptedPassword);
    	remove(BuiltinAdminPasswordInDB);
    }
    
    /**
     * Same removals as the last two steps of removeTables, without marking the domain new or
     * touching the DB version.
     */
    public void removeBuiltinPassword() {
    	remove(BuiltinAdminEncryptedPassword);
    	remove(BuiltinAdminPasswordInDB);
    }
    
    /**
     * Forces both password flags to "true"; the hashing defaults only fill blanks, so an existing
     * "MD5" setting is kept.
     */
    public void enableBuiltInAuthenticationItems() {
    	put(EnableUserPasswords, "true");
    	put(EnableUserPasswordAuthentication, "true");
    	assignDefaultPasswordHashing();
    }
    
    /**
     * Fills only missing or empty values, giving "SHA-256" with salting "true"; values already set
     * are left alone.
     */
    public void assignDefaultPasswordHashing() {
    	if (getRawPasswordHash() == null || getRawPasswordHash().length() == 0)
    		put(PasswordHash, "SHA-256");
    	if (getRawPasswordSalting() == null || getRawPasswordSalting().length() == 0)
    		put(PasswordSalting, "true");
    }
    
    /**
     * Same fill-only rule, but with "MD5" and no salting; a stored "SHA-256" stays.
     */
    public void assignOldPasswordHashing() {
    	if (getRawPasswordHash() == null || getRawPasswordHash().length() == 0)
    		put(PasswordHash, "MD5");
    	if (getRawPasswordSalting() == null || getRawPasswordSalting().length() == 0)
    		put(PasswordSalting, "false");
    }
    
    /**
     * EnableUserPasswordAuthentication is always removed, while EnableUserPasswords survives only
     * when keepUserPasswords is true.
     */
    public void disableBuiltInAuthenticationItems(boolean keepUserPasswords) {
    	if (!keepUserPasswords)
    	    remove(EnableUserPasswords);
    	remove(EnableUserPasswordAuthentication);
    	assignOldPasswordHashing();
    }
    
    /**
     * Removes exactly the five keys assignDefaultJREParms writes, so getJreParameters then gets
     * all nulls.
     */
    public void clearJREParms() {
    	remove(JpiMimeType);
    	remove(JpiObjClassid);
    	remove(JpiObjCodebase);
    	remove(JwsVersion);
    	remove(JwsHref);
    }
    
    // Connection Pool parameters
    public void assignDefaultPoolParms() {
    	// Overwrites every pool setting unconditionally, including values typed in for the domain.
    	put(PoolInitialConnections, DefaultPoolInitialConnections);
    	put(PoolMinConnections, DefaultPoolMinConnections);
    	put(PoolSizeIsThreshold, DefaultPoolSizeIsThreshold);
    	put(PoolMaxConnections, DefaultPoolMaxConnections);
    	put(PoolConnectionLife, DefaultPoolConnectionLife);
    	put(PoolConnectionTimeout, DefaultPoolConnectionTimeout);
    	put(PoolSkimmerFrequency, DefaultPoolSkimmerFrequency);
    	put(PoolShrinkBy, DefaultPoolShrinkBy);
    	put(PoolVerboseLogging, DefaultPoolVerboseLogging);
    }
    
    public void assignDefaultJREParms() {
        // Overwrites all five JRE items with fixed values, unlike the fill-only password defaults.
        put(JpiMimeType, "application/x-java-applet;version=1.8");
        put(JpiObjClassid, "clsid:CAFEEFAC-0018-0000-FFFF-ABCDEFFEDCBA");
        put(JpiObjCodebase, "http://java.sun.com/update/1.8.0/jinstall-8uXX-windows-i586.cab#Version=1,8,0,XX");
        put(JwsVersion, "1.8*");
        put(JwsHref, "http://java.sun.com/products/autodl/j2se");
    }
    
    /**
     * Copies editable settings from update into this object, leaving out the identity and
     * addressing keys. Only non-null values are copied, so a key missing from update keeps this
     * object's value; it cannot clear one. The two instance lists are then taken from update.
     */
    public void copyParmsFrom(DomainObject update) {
    	for (int ii = 0; ii < propId.length; ++ii) {
    		String id = propId[ii];
    		if (id.equals(Domain) || id.equals(ServletURL) || id.equals(UseHTTPS) || id.equals(DataSource) || id.equals(AliasHost) || id.equals(AliasPort) || id.equals(AliasContext) || id.equals(LicenseAllocation)
    				|| id.equals(StartupError)
    				|| id.equals(Authenticated) || id.equals(AuthLoginId) || id.equals(AuthEncryptedPassword)
    		   ) {		
    			// Skipped keys keep this object's own domain, URL, protocol, data source, aliases,
    			// license allocation and login state.
    			continue;
    		}
    		else {
    			// The cast assumes every propId value is a String, which holds for the keys that
    			// reach this line since LicenseAllocation is skipped.
    			String target = (String) update.get(id);
    			if (target != null) {
    				put(id, target);
    			}
    		}
    	}
    	// Hashtable.put stores update's list objects themselves, so both DomainObjects then share
    	// the same lists.
    	put(InstanceList, update.getInstanceList());
    	put(SchedJobsInstanceList, update.getSchedJobsInstanceList());
    }

    /**
     * An absent servlet URL prints as "", so the protocol prefix alone is never returned.
     */
    @Override
    public String toString() { return (getServletURL() == null) ? "" : (getProtocol() + getServletURL()); }

    public String getTrainingDomainPath(int td) { return getTrainingDomainPath(getDomain(), td); }
    
    /**
     * Keeps the text before the first ";" and appends ";" and the number. For example, "Main;2"
     * with td 5 gives "Main;5", and "Main" with td 5 also gives "Main;5". domainPath must be
     * non-null.
     */
    static public String getTrainingDomainPath(String domainPath, int td) {
    	String path;
    	int dot = domainPath.indexOf(';');
    	if (dot == -1) {
    		dot = domainPath.length();
    	}
    	path = domainPath.substring(0,dot) + ";" + td;
    	return path;
    }
    
    public String replaceCatalogTagInJDBCURL(String dbName) {
    	// find %catalog% (any case) in JDBC URL and replace with the given name
    	String url = null;
    	if (getJDBCURL() != null && getJDBCURL().length() > 0) {
    	    int catTag = getJDBCURL().toLowerCase().indexOf("%catalog%");
    	    StringBuffer urlSB = new StringBuffer(getJDBCURL());
    	    if (catTag > -1)
    	    	urlSB.replace(catTag, (catTag + 9), dbName);
    	    url = urlSB.toString();
    	}
    	return url;
    }
    
    /**
     * Writes the substituted URL back, so the tag is gone and later substitutions leave the URL as
     * is.
     */
    public void replaceCatalogTagInThisJDBCURL() {
    	put(JDBCURL, replaceCatalogTagInJDBCURL(getCatalog()));
    }
    
    /**
     * Computes the substituted URL without changing the stored one.
     */
    public String getMasterDomainJDBCURL() { return replaceCatalogTagInJDBCURL(getCatalog()); }

    /**
     * The training number is appended to the catalog name before substitution, so catalog "pm" and
     * td 2 produce "pm2" in the URL.
     */
    public String getTrainingDomainJDBCURL(int td) { return replaceCatalogTagInJDBCURL(getCatalog() + td); }

}
