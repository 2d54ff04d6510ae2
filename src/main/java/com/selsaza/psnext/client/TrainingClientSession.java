package com.selsaza.psnext.client;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TrainingDomain;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.importexport.XML;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

/**
 * Session on a training domain: login, user name and password hint come from the training label,
 * and saving is disabled.
 */
public class TrainingClientSession extends OnlineClientSession {
  public static ResourceBundle messages = ExtResourceBundle.load("client.Client");
  public String trainingName;
  public int domainId;
  public DBReqHeader reqHeader;
  
  private boolean deferredLoad = false;
  
  public TrainingClientSession(Client.StatusUI statusUI, Sandbox sbox, String tdLabel,
		  URL serverURL, boolean onlineMode, String initialUserName, char[] initialPasswd,
		  String encryptionFile, boolean showHelp) throws ExtException {
	  super(statusUI, sbox, serverURL, onlineMode, initialUserName, initialPasswd, encryptionFile, showHelp);
      trainingName = tdLabel;
  }
  
  public TrainingClientSession(String sessionName, String tdLabel) {
		super(sessionName);
		trainingName = tdLabel;
  }

  @Override
public String getUserName() { return trainingName; }

@Override
public String getPasswordHint() { return trainingName; }
  
  @Override
public boolean isReadyForLogin() { return false; }
  
  @Override
public boolean isSaveEnabled() { return false; }

  @Override
public boolean performLogin() throws Throwable {
	  // Only a domain reset (see onStartup) loads data. Otherwise login succeeds without doing
	  // anything.
	  if (deferredLoad) {
	        statusUI.showSplash();
	        statusUI.setProgressMax(16);
	        statusUI.setStatusText(messages.getString("Preparing_to_load_TD"));

	        
	        if (sandbox == null) {
	            sandboxInit.join();
	            sandbox = sandboxInit.getSandbox();
	            sandbox.initialize();
	        }
	        user.setSandbox(sandbox);
	        user.setUserOptions(new UserOptions(sandbox));

		    initialRefresh();
		    
     	    // User ID 2 is set first so the config and XML imports run as that user. After that,
     	    // the user logging in replaces it.
     	    BasicUser defaultAdminUser = sandbox.getUsers().getUserById(2L);
    	    if (!(defaultAdminUser instanceof User)) {
    	    	defaultAdminUser = sandbox.loadUser(defaultAdminUser);
    	    }
    	    setUser((User) defaultAdminUser);
    	    user.setUserOptions(new UserOptions(sandbox));
    	    sessionData.setInternalPersonID(user.getPersonID());
		    statusUI.setStatusText("");
	        statusUI.setStatusText(messages.getString("Loading_TD_Data"));

		    // The returned flag is ignored, so login goes on even if the config or XML failed to
		    // load.
		    isCredentialsMissing();

		    statusUI.setStatusText("");
		    
	    	// look up the user who is logging in
	    	BasicUser userObj = sandbox.getUsers().getUserByLoginId(userName);    	
	    	if (!(userObj instanceof User)) {
	    	    userObj = sandbox.loadUser(userObj);
	    	}
	    	
	        setUser( (User) userObj);
	        
	        if (user == null) { // training user ID was not found in training domain!
	            Object[] messageArgs = new Object[] { userName, userName };

	        	if (Util.isInteractive()) {
		            MessageDialog.showMessage(messages, "login_ID_not_in_training_domain", messageArgs,
		                    0);
	        	}
	        	
		    	if (Util.isServerMode()){
		            throw new StartupDataProcessor.StartupException(messages.getString(
		                        "login_ID_not_in_training_domain"));
		    	}
		    	
		    	if (Util.isExiting())
		    		return false;
		    	        
		        // Returning true with showLoginDialog set asks for the login dialog again instead
		        // of failing.
		        showLoginDialog = true;  // reshow login dialog
	            return true;	            	            
	        }
	        
	        sessionData.setInternalPersonID(user.getPersonID());
	        sessionData.setLoginID(user.getLoginID());
	        sessionData.setUserName(user.getUserName());
		    
	        if (sandbox == null) {
	            sandboxInit = new SandboxInit();   
	            StaticContainer.register(sandboxInit);
	            sandboxInit.start();
	        }
        }
	  
	  return true;
  }
  

  /**
   * Loads the configuration and XML data for this TD.
   * Returns true if both were loaded.
   */ 
  private boolean isCredentialsMissing() {
    boolean retVal = false;
    boolean cfgDone = false, xmlDone = false;
    
	String preferredLang = Util.getLanguage();
	
	
	cfgDone = loadConfigFile(preferredLang);  
	xmlDone =  loadXmlFiles(preferredLang);
	
	if( cfgDone && xmlDone  ){
		retVal = true;
	}

    return retVal;
  }  
  
  private boolean loadConfigFile(String preferredLang){
		boolean result = true;
		String serverURL = getServerURL();
		String fileSep = properties.getProperty("file.separator");
		// configPath must contain "PSServer.properties", or pos is -1 and substring throws.
		int pos = configPath.indexOf("PSServer.properties");
		String cfgFilePathStart = configPath.substring(0, pos);
		String classCFG = "training";
		String cfgFileEndLang = preferredLang + ".cfg";
		String cfgFileEndEn = "en.cfg";
		String getcfgPath = cfgFilePathStart + classCFG + fileSep + "default_" + cfgFileEndLang;
		InputStream stream = null;		
		// -3 marks "not fetched". Any negative value counts as a failure.
		int readServer = -3; 
		ConfigureServerProcessor cfgProcessor =  new ConfigureServerProcessor();
		try{
			readServer = cfgProcessor.readServerFile(serverURL, getcfgPath);
		}
		catch (ExtException exc){
			readServer = -3; 
		}
		log.debug("Read Server CFG: " + getcfgPath + ", for serverURL: " + serverURL + ", access: " + readServer);
		// Fallback order: server <lang>, server en, jar <lang>, jar en. The en step is skipped
		// when lang is already en.
		if (readServer < 0) {	
			//check for English
			if (preferredLang.equals("en")){
				result = false;
			}
			else{
				//try language = "en"
				String errMsg = messages.getString("Failed_to_load_server_cfg") + getcfgPath;  
				log.error(errMsg);  
				
				getcfgPath = cfgFilePathStart + classCFG + fileSep + "default_" + cfgFileEndEn;
				try{
					readServer = cfgProcessor.readServerFile(serverURL, getcfgPath);
				}
				catch(ExtException exc){
					readServer = -3; 
				}
				if (readServer < 0) {
					result = false;
					errMsg = messages.getString("Failed_to_load_server_cfg") + getcfgPath;  
					log.error(errMsg);  		
				}	
			}

		}
		if(result){
			stream = cfgProcessor.getServerFileStream();
		}
		else{
			//try reading from /com/selsaza/psnext/client if not on server 
			String basePath = "/com/selsaza/psnext/client/";
			getcfgPath = basePath + "default_" + cfgFileEndLang; 

			log.debug("Get CFG: " + getcfgPath + " out of the jar file."); 
			stream = Util.class.getResourceAsStream(getcfgPath); 
			if(stream != null){
				result = true;
			}
			else{
				if (!preferredLang.equals("en")){
					//try English version
					getcfgPath = basePath + "default_" + cfgFileEndEn; 
					log.debug("Get en CFG: " + getcfgPath + " out of the jar file."); 
					stream = Util.class.getResourceAsStream(getcfgPath); 
					if (stream != null) {
						result = true;   
					}
				}
			}
		}
		
		if(result){
			try {	    		    	
		    	ConfigItems cfgItems = new ConfigItems(stream, ConfigItems.allTagSet);			
		    	cfgItems.showLoadWarnings();
		    	// isLoaded() returning true is treated here as an error state.
		    	if (cfgItems.isLoaded() == true){
		    		cfgItems.showLoadError();
		    		result = false;		    		
		    	}
		    	else{
		    		// Dialogs are switched off while the items load, then the previous setting is
		    		// restored, even if the import throws.
		    		boolean doDialog = Util.isShowDialogs();
		    		Util.setShowDialogs(false);
		    		result = true;		    		
		    		try {
		    			cfgItems.importConfig();
		    		} finally {
		    			Util.setShowDialogs(doDialog);
		    		}
		    	}			    
			}
			catch (Throwable inExc) {
				log.error("failed loading training cfg data from: " + getcfgPath);
				result = false;
			}
			finally {
				closeStream(stream);
			}
		}	
		else{
			log.error(messages.getString("Failed_to_load_class_cfg") + getcfgPath);   
			result = false;
		}
		
		return result;
  }

  private boolean loadXmlFiles(String preferredLang){
	    InputStream xmlStream = null;
	    String serverURL = getServerURL();
	    String fileSep = properties.getProperty("file.separator");
	    int pos = configPath.indexOf("PSServer.properties");   
	    String xmlFilePathStart = configPath.substring(0, pos);
	    String baseXmlFileName = "training";
	    String xmlFileName = baseXmlFileName + "_" + preferredLang + ".xml";
	    String classXmlPath = xmlFilePathStart + "training" + fileSep + xmlFileName;
	    
	    StringBuffer xmlParseLog = new StringBuffer();
	    boolean retVal = false;
	    
		boolean importFile = true;
		boolean tryMaster = true;
		boolean useMaster = false;
		boolean readFromJar = false;
		int readServer = -3; 
		int numberedTemplate = 1;
		
		// imports training_<lang>.xml, then training1, training2, ... until one is missing
		while (importFile == true){
			boolean getFile = false;
			xmlStream = null;
			readServer = -3; 
			ConfigureServerProcessor cfgProcessor =  new ConfigureServerProcessor();

			if ((tryMaster == true) || (readFromJar == false)){		
				if(useMaster == false){
					xmlFileName = baseXmlFileName + "_" + preferredLang + ".xml";		  
					classXmlPath = xmlFilePathStart + "training" + fileSep + xmlFileName;
					try{
						readServer = cfgProcessor.readServerFile(serverURL, classXmlPath);
					}
					catch(ExtException exc){
						readServer = -3; 
					}
				}
			    log.debug("read Server XML: " + classXmlPath + ", for serverURL: " + serverURL + ", access: " + readServer);
				if (readServer < 0){			
					//check for English
					if (preferredLang.equals("en")){
						getFile = false;
					}
					else{
						if ((tryMaster == true) || (useMaster == true)){
							String errMsg = messages.getString("Failed_to_load_server_xml") + classXmlPath;  
						    log.info(errMsg);  
	
						    xmlFileName = baseXmlFileName + "_" + "en.xml";		  
							classXmlPath = xmlFilePathStart + "training" + fileSep + xmlFileName;
							try{
								readServer = cfgProcessor.readServerFile(serverURL, classXmlPath);
							}
							catch(ExtException exc){
								readServer = -3; 
							}
					        log.debug("read Server en XML: " + classXmlPath + ", for serverURL: " + serverURL + ", access: " + readServer);
							if (readServer < 0){
								getFile = false;
								errMsg = messages.getString("Failed_to_load_server_xml") + classXmlPath;  
						        log.info(errMsg);  					
							}
							else{
								useMaster = true;
								getFile = true;
							}
						}
					}
			   	}
				else{
					getFile = true;
				}
			}
			if (getFile == true) {
				readFromJar = false;
				xmlStream = cfgProcessor.getServerFileStream();
			}
		    else if ((tryMaster == true) || (readFromJar == true)){
		    	readFromJar = true;
		    	//try reading from /com/selsaza/psnext/client if there is not a xml on the server 
				String basePath = "/com/selsaza/psnext/client/";
				if(useMaster == false){
					xmlFileName = baseXmlFileName + "_" + preferredLang + ".xml";		  
					classXmlPath = basePath + xmlFileName;
					xmlStream = Util.class.getResourceAsStream(classXmlPath);
				}
				log.debug("Read jar XML: " + classXmlPath); 				
				if (xmlStream != null){
					getFile = true;
				}
				else{
					if (!preferredLang.equals("en") && (tryMaster == true || useMaster == true)){
						//try English version
						xmlFileName = baseXmlFileName + "_" + "en.xml";		  
						classXmlPath = basePath + xmlFileName;
						log.debug("Failed to read jar XML, now try en version: " + classXmlPath); 
						xmlStream = Util.class.getResourceAsStream(classXmlPath);
						if (xmlStream != null){
							getFile = true;
						}
						useMaster = true;
					}
				}
		    }

			if (getFile == true) {
				String masterId = null;
				String masterName = null;
				String masterPerson = null;

				boolean isOverwrite = false;
				boolean deepCopy = false;
				long xmlFileOptions = 2117631L;

				try {	    		    			

					XML.setDoRefresh(false);
					ImportXML importer = new ImportXML(sandbox);
			    	importer.importStream(xmlStream, classXmlPath, xmlFileOptions, masterId, masterName, isOverwrite, masterPerson, deepCopy, true);
			    		
			    	if (importer.getProject() != null){
			    		importer.getProject().saveDefault(importer.getProject().getVersion(), Rights.defaultRightsSet, 1);
			    		importer.getProject().commit();
			    	}
			    		
			    	String parseResults = importer.getLogText();
			    	if (parseResults.length() > 0) {
			    		xmlParseLog.append(messages.getString("XML_Message_Header") + "\n");
			    		xmlParseLog.append(messages.getString("XML_Message_File") + classXmlPath + "\n\n");
			    		xmlParseLog.append(parseResults);
			    	}
				}
				catch (Throwable inExc) {
					log.error("failed loading training xml data from: " + classXmlPath);
					xmlParseLog.append(inExc.getMessage());
					getFile = false;
				}
				finally {
					closeStream(xmlStream);
				}
			}
			else{
				// A miss after the first file is the normal end of the sequence, so it is logged
				// at info level, not as an error.
				if (numberedTemplate > 1){
					log.info(messages.getString("Failed_to_load_class_xml") + classXmlPath);   
				}
				else{
					log.error(messages.getString("Failed_to_load_class_xml") + classXmlPath);   
				}
				getFile = false;
			}
			if (getFile == true){
				retVal = true;
				
				//look for the next file
				baseXmlFileName = "training";
				// Example: after training_fr.xml the next base is training1, then training2, each
				// tried as training1_fr.xml and so on.
				baseXmlFileName += numberedTemplate++;
			}
			else{
				importFile = false;
			}
			// Only the first pass may fall back between language and source. Later passes follow
			// the choice made then.
			tryMaster = false;
		}
				  
		if (xmlParseLog.length() > 0) {    
			ScrollableMsgDlg.showMessage(Util.getMainFrame(), xmlParseLog.toString(), messages.getString("XML_Messages_Title"), 1,false);
		}
		
		return retVal;
	}

  
  private static void closeStream(InputStream in) {
	  if (in != null) {
		  try {
			  in.close();
		  } catch (IOException e) {
			  // nothing more to do
		  }
	  }
  }

  @Override
public void saveOnExit() throws ExtException {
	try{
		// Example: if the first call extends the domain, answering 0 calls again with 0 in place
		// of domainId.
		if (TrainingDomain.extendExpiration(trainingName, domainId, Client.getTimeZone(), sessionData, reqHeader)) {
	      	  Object[] messageArgs = new Object[] { new Integer(domainId) };
	      	  int response = MessageDialog.showConfirm(messages, "Are_you_finished_with_TD", messageArgs,
	      			  "PSNext_Exit", "dlgAreYouFinishedWithTD");
	      	  if (response == 0) {
	      		  TrainingDomain.extendExpiration(trainingName, 0, Client.getTimeZone(), sessionData, reqHeader);
	      	  }
	    }		
		super.saveOnExit();
	} catch ( Throwable ex ) {
		  throw ExtException.wrap(ex, "problem exiting");
	}

  }
  
  	@Override
    public void onStartup(StartupDataProcessor processor) {
	  reqHeader = processor.getOriginalDbHeader();
	  // domainId holds the training inactivity timeout, and that value is shown in the exit
	  // prompt.
	  domainId = processor.getTrainingInactivityTimeout();
	  deferredLoad = processor.isDomainReset();
    }
  	
    @Override
	public String getSessionKey() {
    	return messages.getString("_TRAINING_");
    }
}
