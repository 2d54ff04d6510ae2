package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 * Shared mutable configuration state: these statics are reassigned while config data is read, so
 * every reader in the process sees the last file loaded.
 */
public class DomainConfigStatics
{
    static private Log 				log = Log.getLoggerFor(DomainConfigStatics.class);

    public static String  serverPropertiesFile = "PSServer.properties";             // config file name
    public static String  configDirectory      = "C:\\PSNextConfig\\";             // config file directory
    /**
     * Built once at class load; assigning configDirectory or serverPropertiesFile later does not
     * change this, and readDomainConfigFile overwrites it directly.
     */
    public static String  configFilePath       = configDirectory+serverPropertiesFile;  // path concatenation from the two above
    public static String  logConfigFile        = "PSLogging.properties";            // logging configuration file name
    public static String  fileSignature        = "";
    /**
     * Sticky flag: set on codes 4, 5 and 6 here and on write failures, but never reset to false in
     * this class.
     */
    public static boolean permissionDenied     = false;
    public static boolean configChanged        = false;
    
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("domainconfig.DomainConfigStatics");

    
    // Check to see if a file can be written to
    // Parms:  filePath: path of the file to be tested
    //         createIfMissing: create an empty file if it doesn't exist
    // Returns: 0: file exists and is (probably) writable
    //         -1: file doesn't exist
    //         -2: file didn't exist, but an empty file was created
    //         -3: file didn't exist, and an empty file couldn't be created
    //          4: file is read-only
    //          5: security constraint prevents open
    //          6: file can't be opened for writing
    //        -10: unexpected exception on open
    
    public static int checkFileWritable(String filePath) throws ExtException
    {
    	return checkFileWritable(filePath, false);
    }
    
    /**
     * Codes below zero and codes above zero are distinct families; -2 means a new empty file was
     * created and then passed the write checks.
     */
    public static int checkFileWritable(String filePath, boolean createIfMissing)
    {    	
        int fileExists = 0;
        File file = null;
        try { file = new File(filePath);}
        catch(NullPointerException e){}
        // A null filePath leaves file null, so this dereference throws NullPointerException
        // anyway.
        if (file.exists() == false)    // file doesn't yet exist?
        {
        	if (!createIfMissing)
        		return -1;
        	
            // Try to create an empty file
            try { file.createNewFile(); fileExists = -2;}
            
            // Failed to create file (most likely a read-only filesystem)
            catch (IOException e) { return -3;}
        }
        // A file that can be neither read nor written skips this test and falls through to the
        // open attempt, which reports 6.
        if (file.canRead() == true && file.canWrite() == false) // Does the file have read-only status?
        {
            permissionDenied = true;
            return 4;
        }
        
        // We have WRITE permission -- try to open the file for output
        try  { new FileOutputStream (filePath, true).close();  }  // open and close the file
        catch(FileNotFoundException e) {
        	permissionDenied = true;
            return 6;
        }
        catch(SecurityException sc){ permissionDenied = true; return 5;}
        catch(java.io.IOException x) { return -10;}
        // Only 0 or -2 reach this point.
        return fileExists;    // return "created" or "already existed" status
    }



    public static String readDomainConfig(String domainConfigFilePath, String fileSignature, DomainConfigObject domainConfigObject)
    throws ExtException
    {
    	// An empty server URL selects the local-file branch in readDomainConfigFile.
    	return readDomainConfigFile("", domainConfigFilePath, fileSignature, domainConfigObject);
    }
    
    public static String readDomainConfigFile(String serverUrl, String domainConfigFilePath, String fileSignature, DomainConfigObject domainConfigObject)
    throws ExtException
    {
    	String inError = "";
    	int result = 0;

    	// Set before any check so showPermissionError names this file in its dialogs.
    	DomainConfigStatics.configFilePath = domainConfigFilePath;
    	ConfigureServerProcessor csp = new ConfigureServerProcessor();
    	
    	if (serverUrl != null && serverUrl.length() > 0)
    	{
    		result = csp.readServerFile(serverUrl, domainConfigFilePath);
    	}
    	else
    	{
    		// For a remote load the permission dialogs instead depend on whatever code
    		// loadRemoteConfig returns.
    		result = checkFileWritable(domainConfigFilePath, true); // True causes creation of a replacement file if it is missing
    	}
    	
        // Only -3 yields "EXIT", and that value is not acted on here; reading continues and the
        // result of reading is returned instead.
        inError = showPermissionError(result);
    	
        log.info("Reading domain config data from: " + domainConfigFilePath);
    
        InputStream in = null;
        if (serverUrl != null && serverUrl.length() > 0)
        	in = csp.getServerFileStream();
        else {
	        try
	        {
	            in = new FileInputStream(new File(domainConfigFilePath));
	        }
	        catch (FileNotFoundException ex)
	        {
	            // File could not be read - log it
	            String message =  messages.getString("Configuration_file_not_found_") + domainConfigFilePath + "\n";
	            log.error(message);
	        }
        }
        // A null stream from either branch ends the read with the message text as the error
        // result.
        if (in == null) {
        	String err = messages.getString("Could_not_get_domain_config")+domainConfigFilePath;
        	log.error(err);
        	return err;
        }
        
        return readDomainConfigData(in, domainConfigFilePath, fileSignature, domainConfigObject);
    }
    

	/**
	 * Pops a modal dialog for codes -3, 4, 5 and 6 and returns "" for every other code, including
	 * -1 and -10, which show nothing.
	 */
	public static String showPermissionError(int result)
	{
		String inError = "";
        String message = "";
        if (result == -3)  // file could not be created?
        {
            message = messages.getString("Failed_to_create_config_file") +configFilePath+
                messages.getString("_n_Check_directory_permissions");
            inError = "EXIT";
            MessageDialog.showMessage(message,  JOptionPane.ERROR_MESSAGE);
        }
        else if (result == 4)  // read-only file?
        {
            MessageDialog.showMessage(messages.getString("You_do_not_have_system_permission") + configFilePath
                + messages.getString("_nFile_will_be_displayed_in"),
                JOptionPane.ERROR_MESSAGE);
        }
        else if (result == 5)  // security constraint prevents open?
        {
            MessageDialog.showMessage(messages.getString("You_do_not_have_permission") +configFilePath+
                               messages.getString("_nTherefore_any_changes_can"),  JOptionPane.ERROR_MESSAGE);
        }
        else if (result == 6)  // file can't be opened for writing?
        {
            MessageDialog.showMessage( messages.getString("Write_access_is_not_available")+configFilePath+
                               messages.getString("_nFile_will_be_displayed_in"),
            		JOptionPane.ERROR_MESSAGE);
        }

        return inError;
	}
 

    //////////////////////////////////////////////////////////////////////

    public static boolean writeConfigFile(String fileName, byte[] output)
    {
        boolean ret = true;

        // Write the encoded result to the file
        // (original contents are still intact -- in the backup file)
        int type =  writeFileWithBackup(fileName, output, "PSServerproperties.bak");
        // The backup name is fixed here, so every save replaces the single previous backup beside
        // the config file.
        if (type != 0)
        {
            showPermissionError(type);
            ret = false;
        }
        return ret;
    }

	/**
	 * Returns the checkFileWritable code when it is neither 0 nor -2; a missing file is created
	 * and then written.
	 */
	public static int writeFileWithBackup(String fileName, byte[] output, String backupName)
	{
		int ret = checkFileWritable(fileName, true);
		if (ret == -2) ret = 0;
		if (ret == 0)
		{
	    	try
	    	{
        		// Rename the original file to act as the backup
        		if (backupName != null  &&  backupName.length() > 0 )
        		{
        			File file = new File(fileName);
        			String parent = file.getParent();
        			parent = (parent == null ? "" : parent + File.separatorChar) + backupName;
        			File fileBackup = new File(parent);
        			// The old backup is deleted first because renameTo can fail when the target
        			// exists; rename failure is ignored and the write still truncates the
        			// original.
        			if (fileBackup.exists() == true) fileBackup.delete();
        			file.renameTo(fileBackup);
        		}
        		
        		OutputStream fos = null;
				// If write throws, the stream is still closed; the original is already renamed away,
				// so the backup holds the last good contents.
				fos = new FileOutputStream(new File(fileName));
				try {
	    			fos.write(output);
	    		    fos.flush();
				} finally {
	    		    fos.close();
				}
	    	}
			catch(FileNotFoundException e) {
				DomainConfigStatics.permissionDenied = true;
				// -1 here means open failed, which differs from -1 meaning missing file in
				// checkFileWritable, and showPermissionError shows nothing for it.
				ret = -1;
			}
			catch(SecurityException e) {DomainConfigStatics.permissionDenied = true; ret = 5;}
			catch(java.io.IOException x) {  ret = -10; }
			catch(Throwable x) { ret = -10; }
		}

        return ret;
	}
    //////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////
    // Read the config data and fill the domain config object from it
    // Parms:  inStream: stream of the config properties
    //         domainConfigFilePath: path of the config file, used in messages

    public static String readDomainConfigData(InputStream inStream, String domainConfigFilePath, String fileSignature,
    		DomainConfigObject domainConfigObject)
    throws ExtException
    {
        // null means success; callers see a message string only for a signature mismatch or a
        // number format error; other failures are reported and still return null.
        String inError = null;
        try
        {
        	DomainObjectList domainObjectList = domainConfigObject.getDomainObjects();
        	InstanceObjList instanceObjectList= domainConfigObject.getInstanceObjects();
        	LicenseObjectList licenseObjectList = domainConfigObject.getLicenseObjects();
        	Hashtable attributes = domainConfigObject.getAttributes();
        	
        	Properties rawPropertyList = new Properties();
        	try {
        		rawPropertyList.load(inStream);
        	} finally {
        		// The stream is closed whether or not load succeeds.
        		inStream.close();
        	}
        	
            // Drop the config utility logon ids
            if (rawPropertyList.getProperty("ConfigUtilityLogonIds") != null)
                rawPropertyList.remove("ConfigUtilityLogonIds");

            /**
             * Read in the <attribute name, value> pairs, and perform appropriate error checking
             */
            String propVal = "";
            // Only keys listed in configKeys reach the attributes table; empty values are skipped
            // entirely, so an empty key is not stored.
            for (int counter=0; counter < DomainConfigObject.configKeys.length; counter++)
            {
            	String value = rawPropertyList.getProperty(DomainConfigObject.configKeys[counter]);
            	if (value != null  &&  value.length() > 0)
            	{
            		// Trim any leading or trailing space characters from the value
                	propVal = value.trim();
                	
	                // Check the config file signature against the given one, if there is one
	            	if (DomainConfigObject.configKeys[counter] == "FileSignature")
	            	{
	            		// With no expected signature given, any file signature is accepted and
	            		// just recorded.
	            		if (fileSignature != null && fileSignature.length() > 0)
	            		{
		            		String signature = propVal;
		                    if (fileSignature.equals(signature) == false)
		                    {
		                    	inError =
		    						messages.getString("Given_file_signature_does") +
		    						messages.getString("Config_file_")+domainConfigFilePath+"\n" +
		    						messages.getString("Config_signature_")+signature+"\n" +
		    						messages.getString("Given_signature_")+fileSignature+"\n\n" +
		    						messages.getString("Parameters_could_not_be_refreshed_n");
		    		            log.error(inError);
		    		            // Returning here leaves the attributes and lists partly filled
		    		            // from keys processed before FileSignature.
		    		            return inError;
		                    }
	            		}
	                    
	                    DomainConfigStatics.fileSignature = propVal;
	                }
	            	else if (DomainConfigObject.configKeys[counter] == "LogConfigFile")
	                {
	                	// the logging configuration file
	                	DomainConfigStatics.logConfigFile = propVal;
	                }
	            	else if (DomainConfigObject.configKeys[counter] == "FileInstance")
	                {	
	                	// This is a semi-colon separated list of instance names
	                	instanceObjectList.parseInstances(propVal);
	                }
	                else if (DomainConfigObject.configKeys[counter] == "LastDomain")
	                {	
	                	// The last domain
	                	domainObjectList.setLastDomain(propVal);
	                }
	                else if (DomainConfigObject.configKeys[counter] == "SUConfigLogonPassword")
	                {
	                	// Decode the encrypted su config logon password
	                	propVal = Enigma.decryptString(propVal);
	                }
	                
	                // Add the property to our attributes hash
                	attributes.put(DomainConfigObject.configKeys[counter], propVal);
	            }
            }
            	
        	// Process instance, domain and 'LicInfo' keys
        	Map licenseProperties = new TreeMap();
        	int numDomains = 0;
        	int numLicenses = 0;
        	Enumeration enumx = rawPropertyList.propertyNames();
        	while (enumx.hasMoreElements()) 
        	{
        		// Get the key for an attribute currently being worked on
        		String key = (String)enumx.nextElement();
        		
        		// Check each of the possible <key-value> identifiers for this type 
        		// of Instance Object to see if the current one matches 
	            boolean allDone = false;
	        	for (int counter=0; counter < InstanceObject.propertyNames.length && !allDone; counter++)
	            {
	        		// Prefix match without a dot, so a key like "InsanceNameX" is taken as
	        		// instance "X"; the first matching name wins.
	        		if (key.startsWith(InstanceObject.propertyNames[counter]))
	            	{
	        			// Pull out the name of the instance if there is one
	        			String instance = key.substring(InstanceObject.propertyNames[counter].length());
	        			if (instance.startsWith("."))
	        				instance = instance.substring(1);
	        			
	            		// See if this is an instance property we already have an instance for
	        			InstanceObject instanceObject = null;
	                    // Instances already created from FileInstance are reused by
	                    // case-insensitive name so per-instance properties merge into them.
	                    if (domainConfigObject.getInstanceObjects().isEmpty() == false)
	                    	instanceObject = domainConfigObject.getInstanceObjects().findByName(instance);
	                    
	                    // If we didn't find a match, create a new instance object
	                    if (instanceObject == null)
	                    {
	                    	instanceObject = new InstanceObject(instance);
	                    	domainConfigObject.getInstanceObjects().add(instanceObject);
	                    }
	                	
	    	            propVal = rawPropertyList.getProperty(key).trim();	    	                
		    	            
	                	// Stored under the bare property name, so several keys for one instance
	                	// and property overwrite each other in enumeration order.
	                	instanceObject.put(InstanceObject.propertyNames[counter], rawPropertyList.getProperty(key).trim());
	                	allDone = true;
	            	}
	            }
	        	
	        	// Check each of the possible <key,value> identifiers for this type 
	        	// of Domain Object
	        	for (int counter=0; counter < DomainObject.propId.length && !allDone; counter++)
	            {
	        		// Requires the trailing dot, e.g. "Domain.Prod" with propId "Domain" gives
	        		// domain "Prod".
	        		if (key.startsWith(DomainObject.propId[counter] + "."))
	            	{
	        			// Pull out the name of the domain
	        			String domain = key.substring(DomainObject.propId[counter].length());
	        			if (domain.startsWith("."))
	        				domain = domain.substring(1);
	        			
	            		// See if this is a domain we already have an entry for
	        			DomainObject entry = null;
	        			int domainPos = 0;
	                    if (domainObjectList.isEmpty() == false)
	                    	entry = domainObjectList.findByDomain(domain);
	                    
	                    // If we didn't find a match, create a new domain object
	                    if (entry == null)
	                    {
	                    	entry = new DomainObject(domain);
	                    	domainObjectList.add(entry);
	                    }
	                	
	    	            if (DomainObject.propId[counter] == "LicenseAllocation")
	    	            {
	    	            	// Parse the XML string and remember it on a per-domain-object basis
	    	            	XMLLicense xmlLicense = new XMLLicense();
	    	                String licInfoStr = rawPropertyList.getProperty(key);
	    	                licInfoStr = Enigma.decryptString(licInfoStr);
	    	                // A failed decryption leaves the domain with no LicenseAllocation
	    	                // entry rather than a partial one.
	    	                if (licInfoStr != null && licInfoStr.length() > 0)
	    	                {
	    		                xmlLicense.parseXMLString(licInfoStr);
	    		                LicenseObject licObj = xmlLicense.getLicense();
	    		                entry.put(DomainObject.propId[counter], licObj);
	    	                }
	    	                else
	    	                {
	    	                	String message = messages.getString("Error_decrypting_Domain_license") + 
	    	                	messages.getString("Domain") + domain + "\n";
	    	                	log.warn(message);
	    	                }
	    	            }
	    	            else if (DomainObject.propId[counter] == "DBPassword")
	    	            {
	    	            	// Decode the password before remembering it
	                        propVal = Enigma.decryptString(rawPropertyList.getProperty(key));
	                        if (propVal != null && propVal.length() > 0)
	                        	entry.put(DomainObject.propId[counter], propVal);
	                        else {
	                        	log.warn("Error decrypting password, set to null.");
	                        }
	    	            }
	    	            else if (DomainObject.propId[counter] == "AuthorizedLoginIDs")
	    	            {
	                        propVal = Enigma.decryptString(rawPropertyList.getProperty(key));
	                        if (propVal != null && propVal.length() > 0)
	                        	entry.put(DomainObject.propId[counter], propVal);
	                        else {
	                        	log.warn("Error decrypting password, set to null.");
	                        }
	    	            }
	                    else
	                    {
	                    	// Trim any leading or trailing space characters from the value
	    	            	String value = rawPropertyList.getProperty(key);
	    	            	propVal = value.trim();
		    	            entry.put(DomainObject.propId[counter], propVal);
		    	        }
	                	allDone = true;
	            	}
	        		else if (key.startsWith("LicInfo"))
	                {
	                	// Collect the license information entries
	                    licenseProperties.put(key, rawPropertyList.getProperty(key));
	                    allDone = true;
	                }
	            }
        	}
        	
        	boolean licensesRemoved = false;			
	        // The TreeMap orders LicInfo keys as strings, so "LicInfo10" comes before "LicInfo2".
	        Iterator<String> its = licenseProperties.values().iterator();
	        while (its.hasNext())
	        {
	        	String licenseInformation = its.next();
	        	
	        	// These are numbered, but the Java Properties/Hashtable
	        	// classes code doesn't enumerate them in numbered order, 
	        	// but rather in one which is not discernible to us 
	        	
	        	// Decrypt the license string and put it into a new Property
	        	LicenseObject licenseObject = decodeLicense(licenseInformation);
	        	// a licence that does not decode was refused (decodeLicense logged it): not added
	        	if (licenseObject == null)
	        		continue;

	        	StringBuffer oldLicenseException = new StringBuffer();
	            int rc = licenseObjectList.addLicense(licenseObject, domainObjectList, oldLicenseException);

	            // Create warning messages
	            String message = "";
	            if      (rc ==  10)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc10"), licenseObject.getSerial());
	            else if (rc ==  1)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc1"), licenseObject.getSerial());
	            else if (rc ==  2)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc2"), licenseObject.getSerial());
	            else if (rc ==  3)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc3"), licenseObject.getSerial());
	            else if (rc ==  4)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc4"), licenseObject.getSerial());
	            else if (rc ==  5)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc5"), licenseObject.getSerial());
	            else if (rc ==  6)
	            	message = MessageFormat.format(messages.getString("License_was_not_added_rc6"), oldLicenseException);
	            
	            // Remove the replaced license and remember that one was removed
	            if (rc == 6)
	            {
	            	licenseObjectList.removeLicense(licenseObject, domainObjectList);
	            	licensesRemoved=true; 
	            }
	            
	            // Write out any error messages
	            if (message.length() > 0)
	            	log.warn(message);
	        }
	        
	        // Parse the instance lists of each domain
	        for (Object owner : domainObjectList)
	        {
	        	DomainObject domainObject = (DomainObject)owner;
	        	
	        	// Get the information about instances, and parse it
	        	InstanceList instanceList = domainObject.getInstanceList();
	        	InstanceList schedJobsInstanceList = domainObject.getSchedJobsInstanceList();
	        	// Runs after all keys are read because a domain's instance string may appear in
	        	// any enumeration order.
	        	instanceList.parseList(domainObject.getInstanceString());
	        	schedJobsInstanceList.parseList(domainObject.getSchedJobsInstanceString());
	        	
	        	// Tell the domain whether licenses were removed
	        	domainObject.clearAllocUpdates(licensesRemoved);
	        }
	        
	        // If we have more than one domain
	        if (domainObjectList.size() > 1)
	        {
	        	// Sorting happens after the instance lists are built, so it reorders complete
	        	// domain objects.
	        	domainObjectList.sortEntries();	// sort the domains
	        }
	        
            // Assign the instances that run scheduled jobs to domains that have none set
            if (instanceObjectList.size() > 0)
            {
            	Iterator itt = instanceObjectList.iterator();
            	String instances = "";	
	            while (itt.hasNext())
	            {
	            	// Get this instance's name and build up a semi-colon separated list
	            	InstanceObject instanceObject = (InstanceObject)itt.next();
	            	
	            	// If this instance service at least one concurrent scheduled job
	            	if (instanceObject.getMaxConcurrentJobs() > 0)
	            	{
		            	if (instances.length() > 0)
		            		instances += ";";
		            	instances += instanceObject.getName();
	            	}
	            }
	            
	            for (Object owner : domainObjectList)
	            {
	            	DomainObject domainObject = (DomainObject)owner;
	            	// Only domains with no scheduled-jobs setting in the file get the list; an
	            	// explicit empty value is kept.
	            	if (domainObject.getSchedJobsInstanceString() == null)
	            	{
	            		domainObject.putSchedJobsInstanceString(instances);
	            		domainObject.createSchedJobsInstanceList(instances);
	            	}
	            }
            }
            
        }
        catch (NumberFormatException ex)
        {
            // Reading stops at the first bad number; data already read remains in the passed
            // object.
            inError = messages.getString("Number_format_error");
            log.error(inError);
        }
        catch (Throwable ex)
        {
        	ErrorProcessing.reportWithContext(ex, messages.getString("Failed_while_reading_data")+domainConfigFilePath+
        			" (DomainConfigFrame.readDomainConfigData()).");
        }
        
        return inError;
    }
 
    
    /**
     * Returns null when decryption yields nothing or parseXMLString does not return 1; on success
     * the encrypted text is kept as "Signature".
     */
    public static LicenseObject decodeLicense(String encryptedLicense)
	{
    	int rtCode = 1; // failure
    	LicenseObject ret = null;
		XMLLicense xmlLicense = new XMLLicense();
		String licInfo = Enigma.decryptString(encryptedLicense);
		if (licInfo != null && licInfo.length() > 0)
		{
			if (xmlLicense.parseXMLString(licInfo) == 1)
			{
				/**
				 * Retrieve a License object and keep the encrypted string as its signature
				 */
				ret = xmlLicense.getLicense();
				ret.put("Signature", encryptedLicense);
				rtCode = 0; // success
			}
		}
		
		if (rtCode != 0)
		{
			// An error occurred decrypting the license information
			String message = messages.getString("Error_decrypting_License_information_") +
				messages.getString("You_will_have_to_re_install");
    		log.warn(message);
		}
		
		return ret;

	}
 
}
