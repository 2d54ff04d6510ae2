/*
 * Reads a license from XML into a LicenseObject and writes one back out as XML. Reading starts
 * from a file path (importLicense), a stream (importXML) or a string (parseXMLString) and goes
 * through a DOM parse with external entities turned off. findLicenseNode then walks the tree to
 * each PSNextLicense element, and readLicenseNode copies its children into the shared license
 * field and signature. Writing is static: toXMLString renders a LicenseObject's known keys as one
 * compact string, while exportLicenseWithSplitId writes an indented file plus a Signature computed
 * from a compact copy of most of its elements.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLLicense {
    /**
     * Every dialog and error text here is looked up in this bundle by key, and a missing key makes
     * getString throw.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("domainconfig.XMLLicense");
	
	private static Log log = Log.getLoggerFor(XMLLicense.class);
	
	/**
	 * Filled by each import, and nothing in this class replaces or clears it, so successive
	 * imports on one instance add to the same object.
	 */
	private LicenseObject license;
	/**
	 * Stays null until a Signature element whose first child is present is read; the same value
	 * also goes into the license map under Signature.
	 */
	private String signature;
	/**
	 * Set by importLicense to the full path given and to its last name component.
	 */
	private String filePath;
	private String fileName;
	
	public XMLLicense() {
		license = new LicenseObject();
        signature = null;
		filePath = "";
		fileName = "";
	}
	
	public LicenseObject getLicense() {
		return license;
	}
	
	public String getSignature() {
		return signature;
	}
	
	/**
	 * Returns importXML's result, or 1 after a dialog when the file cannot be opened or any other
	 * throwable escapes.
	 */
	public int importLicense(String fileName) {
        int status = 0;
		
		try {
            // Recorded before the file is opened, so these fields change even when the file turns
            // out to be missing.
            filePath = fileName;
			File f = new File(fileName);
			this.fileName = f.getName();
			log.debug("Import License from: " + fileName);
			InputStream inputStream = new FileInputStream(fileName);

			status = importXML(inputStream);
            
        } catch (FileNotFoundException fileNotFound) {
        	Object inserts[] = {fileName};
			// The path fills the first insert of the notice text.
			MessageDialog.showNotice(bundle, "File_not_found_Path_name", inserts);
        	status = 1;
		} catch (Throwable e) {
			MessageDialog.showMessage(bundle.getString("Unknown_Error"));
			status = 1;
		}
		return status;
	}
	
	/* returns 0 on success and 1 on a format error */
	public int importXML(InputStream fileStream) {
		int status = 0;
        // These constants fix the parser setup: namespace aware, not validating, comments and
        // whitespace kept, CDATA kept apart from text, and entity references expanded in place.
        final boolean namespaceAware = true;
        final boolean validation = false;
        final boolean xsdValidation = false;
        final boolean ignoreComments = false;
        final boolean ignoreWhitespace = false;
        final boolean putCDATAIntoText = false;
        final boolean createEntityRefs = false;
        
		/* instantiate a document builder factory. Then set some options on it */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();         
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validation || xsdValidation);
		// With xsdValidation false this block does not run; it matters only if that constant
		// changes.
		if (xsdValidation) {
			try {
			    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			} catch (IllegalArgumentException e) {
				ErrorProcessing.reportError(bundle.getString("Exception_caught_in_XMLLicense_importXML_n") + 
						bundle.getString("Error_JAXP_DocumentBuilderFactory") + 
						"http://java.sun.com/xml/jaxp/properties/schemaLanguage" + "\n" + 
						bundle.getString("Check_to_see_if_parser_conforms") + "\n" + e.toString());
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Other exception occurred during setAttribute");
			}
		}
		
		try { 
			factory.setIgnoringComments(ignoreComments);
			factory.setIgnoringElementContentWhitespace(ignoreWhitespace);
			factory.setCoalescing(putCDATAIntoText);
			factory.setExpandEntityReferences(!createEntityRefs); 
			// This must come before newDocumentBuilder, because the builder takes the factory's
			// settings at the moment it is made.
			disableExternalEntities(factory);
						
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fileStream);
			
			// Fills license and signature as a side effect; the status is 0 whether or not a
			// PSNextLicense element was found.
			findLicenseNode(doc); 
			status = 0;
		} catch (SAXParseException spe) {
			MessageDialog.showMessage(bundle.getString("Format_Error") + "\n" + 
						    bundle.getString("Line_number") + spe.getLineNumber() + "\n" + 
					        bundle.getString("Column_number") + spe.getColumnNumber() + "\n" + spe.getMessage());
			status = 1;
		} catch (UnsupportedEncodingException e) {
			MessageDialog.showMessage(bundle.getString("UnsupportedEncodingException") + 
				    "XMLLicense.importXML" + "\n" + e.getMessage());
		} catch (IOException e) {
			MessageDialog.showMessage(bundle.getString("IOException") + 
				    "XMLLicense.importXML" + "\n" + e.getMessage());
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, bundle.getString("Format_Error") + "\n" + t.getMessage());
			status = 1;
		}
		return status;
	}
	
	/* returns 1 on success and 0 on failure */
	public int parseXMLString(String xmlString) {
		int status = 0;
        final boolean namespaceAware = true;
        final boolean validation = false;
        final boolean xsdValidation = false;
        final boolean ignoreComments = false;
        final boolean ignoreWhitespace = false;
        final boolean putCDATAIntoText = false;
        final boolean createEntityRefs = false;
        
		/* instantiate a document builder factory. Then set some options on it */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validation || xsdValidation);
		if (xsdValidation) {
			try {
			    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			} catch (IllegalArgumentException e) {
				MessageDialog.showMessage(bundle.getString("Error_JAXP_DocumentBuilderFactory1") + 
						"http://java.sun.com/xml/jaxp/properties/schemaLanguage" + "\n" + 
						bundle.getString("Check_to_see_if_parser_conforms1"));
			}
		}
		try { 
			factory.setIgnoringComments(ignoreComments);
			factory.setIgnoringElementContentWhitespace(ignoreWhitespace);
			factory.setCoalescing(putCDATAIntoText);
			factory.setExpandEntityReferences(!createEntityRefs); 
			disableExternalEntities(factory);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is handed over as characters, so any encoding named in its prolog does
			// not change how it is decoded.
			BufferedReader reader = new BufferedReader(new StringReader(xmlString));
			InputSource source = new InputSource(reader);
			Document doc = builder.parse(source);
			findLicenseNode(doc); 
			// Success means the text parsed; it is 1 even when no license element was present.
			status = 1;
		} catch (Throwable t) {
			// Any failure, including a parse error, is reported with context and gives 0.
			ErrorProcessing.reportWithContext(t, "Exception caught in XMLLicense:parseXMLString");
			status = 0;
		}
		return status;
	}
	
	/* keeps the parser from reading external entities or DTDs named in the license text */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not know these features; it keeps its defaults
		}
	}
	
	private void findLicenseNode(Node node) {
		// The name is matched ignoring case. The walk does not descend into a match but goes on
		// through its siblings, so every license element not nested inside another is read into
		// the same license.
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().compareToIgnoreCase("PSNextLicense") == 0)
			readLicenseNode(node);
		else {
			Node child = node.getFirstChild();
			while (child != null) {
				findLicenseNode(child);
				child = child.getNextSibling();
			}
		}
	}
		
	private void readLicenseNode(Node node) {
		// Repeats the caller's check, which always holds when called from findLicenseNode.
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().compareToIgnoreCase("PSNextLicense") == 0) {
			Node child = node.getFirstChild();
			while (child != null) {
				// Non-element children such as whitespace text or comments are skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = child.getNodeName();
					Node grandChild = child.getFirstChild();
					// Elements with content carry their value as text; empty ones can only carry
					// attributes, which the Component branch below handles.
					if (grandChild != null) {
						String nodeValue = "";
						// If the first child is not text, for example a comment or a nested
						// element, the value stays the empty string.
						if (grandChild.getNodeType() == Node.TEXT_NODE)
							nodeValue = grandChild.getNodeValue();
					
						// Child names are compared case-sensitively, unlike the root name; unknown
						// names are ignored.
						if (nodeName.equals("Version")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("CustomerName")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("CustomerNumber")) {
							license.put(nodeName, nodeValue);
						} else  if (nodeName.equals("Issued")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("Expires")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("ExpirationTermination")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("Serial")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("InvalidSerials")) {
							// Joins the text of each InvalidSerial child with semicolons, so A1
							// and B2 give A1;B2; nodeValue is not used here, and nothing is stored
							// when no InvalidSerial is found.
							String invalidSerialNums = "";
							Node gChild = child.getFirstChild();
							while (gChild != null) {
								if (gChild.getNodeType() == Node.ELEMENT_NODE &&
									gChild.getNodeName().equals("InvalidSerial")) {
									String invalidSerial = gChild.getFirstChild().getNodeValue();
									if (invalidSerialNums.length() > 0) 
										invalidSerialNums += ";";
									invalidSerialNums += invalidSerial;
								}

								gChild = gChild.getNextSibling();
							}
							if (invalidSerialNums.length() > 0) 
								license.put("InvalidSerialNums", invalidSerialNums);
						} else if (nodeName.equals("InvalidSerialNums")) {
							// Accepts the already-joined form under the same key the nested form
							// uses.
							license.put("InvalidSerialNums", nodeValue);
						} else if (nodeName.equals("SplitId")) {
							license.put(nodeName, nodeValue);
						} else if (nodeName.equals("Tokens")) {
							try {
								// For example, 25 sets tokens to 25 and stores the text; a
								// non-number shows an error and stores neither.
								int tokensNum = Integer.parseInt(nodeValue);
								license.setTokens(tokensNum);
								license.put(nodeName, nodeValue);
							} catch (NumberFormatException e) {
								MessageDialog.showError(bundle, "Token_Format_Error");
							}	
						} else if (nodeName.equals("Signature")) {
							signature = nodeValue;
							license.put(nodeName, nodeValue);
						}
					} else {
						// An empty Component element maps its ID attribute to its Users attribute,
						// so ID=X and Users=10 put key X with value 10; a Component missing either
						// attribute is ignored.
						NamedNodeMap nodeMap = child.getAttributes();
						Node nodeValue1 = null;
						Node nodeValue2 = null;
						if (nodeName.equals("Component")) {
							nodeValue1 = nodeMap.getNamedItem("ID");
							nodeValue2 = nodeMap.getNamedItem("Users");
							
							if (nodeValue1 != null && nodeValue2 != null) {
								String id = nodeValue1.getNodeValue();
								String users = nodeValue2.getNodeValue();
								license.put(id,users);
							}
						}
					}
				}
				child = child.getNextSibling();
			}
		}
	}
	
	/**
	 * Emits only the keys in LicenseObject.element, in that array's order, skipping null values,
	 * with no prolog, indentation or line breaks. Values under these keys must be Strings for the
	 * cast.
	 */
	public static String toXMLString(LicenseObject licObj) {
		String nodeValue = null;
		String s = "<PSNextLicense>";
		for (int i = 0; i < LicenseObject.element.length; i++) {
			String key = LicenseObject.element[i];
			nodeValue = (String)licObj.get(key);
			if(nodeValue != null) {
				s += "<" + key + ">" + Util.escapeXml(nodeValue) + "</" + key + ">";
			} 
		}
		s += "</PSNextLicense>";
		return s;
	}
	
	public static int exportLicense(String fileName, LicenseObject license, int activeUsers) {
		// A null split id means no SplitId element is written.
		return exportLicenseWithSplitId(fileName, license, activeUsers, null);
	}

	/**
	 * Writes the file line by line while building xmlstr1, a compact copy of the same elements
	 * without Version, tabs or line breaks. That copy plus the closing tag goes to
	 * Enigma.encryptString, and its result is written as Signature. The result is 0 on every path;
	 * an IOException is reported through ErrorProcessing instead.
	 */
	public static int exportLicenseWithSplitId(String fileName, LicenseObject license, int activeUsers, String splitID) {
		log.debug("Export XML to : " + fileName);
	    String version = "";
	    String customerName = "";
	    String customerNum = "";
	    String issued = "";
	    String expires = "";
	    String serial = "";
			
	    FileWriter f = null;
	    BufferedWriter out = null;
	    String xmlstr1="";
	    
		try {
			version = license.getVersion();
			customerName = license.getCustomerName();
			customerNum = license.getCustomerNum();
		    issued = license.getIssued();  
		    expires = license.getExpires();
		    serial = license.getSerial();
		    
	        f = new FileWriter(fileName);
	        out = new BufferedWriter(f);
	        String prolog = "<?xml version=\"1.0\" encoding=\"Windows-1250\"?>";
	        out.write(prolog);
	        out.newLine();
	        String root = "<PSNextLicense>";
	        out.write(root);
	        out.newLine();
	        String version_ = "<Version>"+Util.escapeXml(version)+"</Version>";
	        out.write("\t"+version_);
	        out.newLine();
	        // the signed text starts at the root tag and leaves out the version
	        String customerName_ = "<CustomerName>"+Util.escapeXml(customerName)+"</CustomerName>";
	        xmlstr1 = root + customerName_;
	        out.write("\t"+customerName_);
	        out.newLine();
	        String customerNum_ = "<CustomerNumber>"+Util.escapeXml(customerNum)+"</CustomerNumber>";
	        xmlstr1 += customerNum_;
	        out.write("\t"+customerNum_);
	        out.newLine();
	        String issued_ = "<Issued>"+Util.escapeXml(issued)+"</Issued>";
	        xmlstr1 += issued_;
	        out.write("\t"+issued_);
	        out.newLine();
	        String serial_ = "<Serial>"+Util.escapeXml(serial)+"</Serial>";
	        xmlstr1 += serial_;
	        out.write("\t"+serial_);
	        out.newLine();
	        // Written only for a non-empty id, so null and the empty string give the same file and
	        // the same signed text.
	        if (splitID != null && splitID.length() > 0) {
		        String splitID_ = "<SplitId>"+Util.escapeXml(splitID)+"</SplitId>";
	            xmlstr1 += splitID_;
	            out.write("\t"+splitID_);
	            out.newLine();
	        }

		    // Each entry is escaped and wrapped in InvalidSerial inside a single InvalidSerials
		    // element; with an empty list neither tag appears.
		    InstanceList invalidSerialsList = license.getInvalidSerialList();
			if (invalidSerialsList.size() > 0) {
			    String invalidSerialsHdr = "<InvalidSerials>";
		        xmlstr1 += invalidSerialsHdr;
		        out.write("\t"+invalidSerialsHdr);
		        out.newLine();
			    final String hdr = "<InvalidSerial>";
			    final String ftr = "</InvalidSerial>";

			    for (int i=0;i<invalidSerialsList.size();i++) {
			    	// List entries must be Strings for this cast.
			    	final String serialNum = (String)invalidSerialsList.get(i);
			    	final String invalidSerial = hdr + Util.escapeXml(serialNum) + ftr;
			        xmlstr1 += invalidSerial;
			        out.write("\t\t"+invalidSerial);
			        out.newLine();
			    }
			        
			    String invalidSerialsFtr = "</InvalidSerials>";
		        xmlstr1 += invalidSerialsFtr;
		        out.write("\t"+invalidSerialsFtr);
		        out.newLine();
		    }
	        String expires_ = "<Expires>"+Util.escapeXml(expires)+"</Expires>";
	        xmlstr1 +=  expires_;
	        out.write("\t"+expires_); 
	        out.newLine();
	        // The token count comes from activeUsers, not from the license object, and is written
	        // as a plain number without escaping.
	        String tokens_ = "<Tokens>"+activeUsers+"</Tokens>";
	        xmlstr1 +=  tokens_;
	        out.write("\t"+tokens_);
	        out.newLine();
	        String terminator = "</PSNextLicense>";
	        // For example, the text passed on looks like
	        // <PSNextLicense><CustomerName>A</CustomerName>...<Tokens>5</Tokens></PSNextLicense>.
	        // Changing the element order, the escaping or which elements go into xmlstr1 changes
	        // this text and so the Signature.
	        String hashStr = Enigma.encryptString(xmlstr1 + terminator);
	        out.write("\t<Signature>"+hashStr+"</Signature>");
	        out.newLine();
	        out.write(terminator);
	        out.newLine();

	        out.flush();
	        out.close();  // just wrote the license XML out
	        
			log.debug("Export <PSNextLicense> : " + customerName + "," + serial);
		} catch (IOException e) {
			ErrorProcessing.reportWithContext(e, "IOException in XMLLicense.exportLicense()");
		} 
		
		return 0;
	}
}
