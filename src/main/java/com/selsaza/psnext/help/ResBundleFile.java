package com.selsaza.psnext.help;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is used to parse the resource bundle for a given locale into a
 * map and to write a map of entries back into the bundle
 */
public class ResBundleFile {
    public String filePath = null;
    public String language = "en";

    public String bundleName = null;
    public File file = null;
    public Map<java.lang.String, ResBundleStringInfo> entries = new HashMap<java.lang.String, ResBundleStringInfo>();;

    /**
     * Constructor
     */
    public ResBundleFile() {
    }
    
    /**
     * Constructor 
     * 
     * @param file
     * @param language 
     */
    public ResBundleFile(File file, String language) {
    	// Entries are parsed only if the path is an existing regular file; otherwise the map stays
    	// empty and saveBundle creates the file.
    	this.language = language;
        this.filePath = file.getAbsolutePath();
        
        this.file = file;
        if (this.file.exists() && this.file.isFile()) {
        	entries = parseBundle(this.filePath, language);
        }
    }

    /**
     * Return the map of all entries in the bundle file
     * @return 		Map<String, StringInfo>
     */
    public Map<java.lang.String, ResBundleStringInfo> getEntries() {
        return entries;
    }
        
    /**
     * ---------------------------------------------------
     * Method:  parseBundle()
     * 
     * Description:
     * Parses the "Object[][] contents =" array of a resource bundle source
     * file into a map keyed by the entry key. Keys are left as they are.
     * If a key is found again, the counter of the entry already in the map is
     * incremented and the duplicate is stored as key_DupX, where X is that counter.
     * A trailing comment after the closing brace of an entry is kept as the note
     * of the entry; a "// REF" comment marks the entry as a string reference.
     *    
     * @param filePath		Path to the ResourceBundle file (Strings.java)
     * @param language		Language code for the ResourceBundle
     * @return 				Map<String, StringInfo>
     */
    public static Map<java.lang.String, ResBundleStringInfo> parseBundle(java.lang.String filePath, java.lang.String language) {
    	Map<String, ResBundleStringInfo> resultMap = new HashMap<String, ResBundleStringInfo>();
        BufferedReader in = null;
        
        java.lang.String key = null;
        java.lang.String value = null;
        File bundleFile = new File(filePath);
        
        try {
            int startIndex = 0;
            int startInx = 0;
            int endIndex = 0;
            java.lang.String separators = ",\t\r\n};\"\\+";
            java.lang.String[] delimArray = new java.lang.String[] {"Object[][]", "contents", "="};           
            java.lang.String line;

            boolean inBlockComm = false, foundArray = false, insideString = false, expectKey = false;
                        
            int lineNum = 0;
            boolean showStartTag = false;
            // Whether the file is read-only is recorded here but not used further in the parse.
            if (bundleFile.exists() && (!bundleFile.canWrite())) {
            	showStartTag = true;
            }
            
            // Only Japanese bundles are read as UTF-8; every other language uses the platform
            // default charset, and saveBundle must use the same rule so a round trip keeps the
            // bytes.
            if (language.equals("ja")) {
            	in = new BufferedReader(new InputStreamReader(new FileInputStream(bundleFile), "UTF-8"));                
            } else {
            	in = new BufferedReader(new InputStreamReader(new FileInputStream(bundleFile)));
            }
                    
            // process every line of .java file
            while ((line = in.readLine()) != null) {
                lineNum++;
                if (line.length() > 0) {
                    // set up the String Tokenizer
                    StringTokenizer toks = new StringTokenizer(line, separators, true);
                    String prev = null;
                
                    if (line.trim().startsWith("//")) {
                        continue;
                    // ignore all the lines until we get to the start of the array
                    } else if (!foundArray) {
                        // See if we have found the start of the array
                        if (!line.trim().startsWith("//")) {
                            // The array is recognised only when "Object[][]", "contents" and "="
                            // appear in this order on one line with no comment before
                            // them; an index of 0 is also treated as not found.
                            if (indexOfTokens(delimArray, line) > 0) {
                               foundArray = true;                                     
                            }
                        }
                        continue;
                    }
                    
                    while (foundArray && toks.hasMoreTokens()) {
                    	String token = toks.nextToken();
                    	if (token.trim().startsWith("//") && !insideString) { // if it's not within quotes, and it starts with //, then move to next line
                    		break;
                    	} else if (token.trim().startsWith("+") && !insideString) { // if it's not within quotes, and it starts with +, then ignore it and move on
                    		continue;
                    	} else if (token.contains("*/")) {
                    		inBlockComm = false;
                    		continue;
                    	}
                    	                    	    
                    	if (inBlockComm || (token.trim().startsWith("/*"))) {
                    		inBlockComm = true;
                    		continue; // this is a block comment, return to the token loop
                    	} 
                  	    
                        if (!insideString && token.trim().startsWith("{")) { // beginning of an entry, the next quote opens the key
                            expectKey = true;
                        } else if (!insideString && token.trim().startsWith("}")) {
                            if ((key != null) && (value != null)) { // check to see the end of an entry
                            	java.lang.String commentTextValue = value;
                            	// The comment search starts after the last brace on the line, so a
                            	// "//" inside the value text is not taken as the note.
                            	int commentEndingBrace = line.lastIndexOf((char)'}');
                            	// The line number times 10000 plus the column packs a position
                            	// into one int, for example line 12, column 40 gives 120040;
                            	// columns of 10000 or more would collide with the next line.
                            	int comtStartInx = lineNum * 10000 + commentEndingBrace;
                            	int commentIndex = line.indexOf("//", commentEndingBrace); // check to see if there's a comment
                            	java.lang.String commentTxt = null;
                            	boolean ifStringRef = false;
                            	if (commentIndex > -1) {
                            		commentTxt = line.substring(commentIndex);
                            		
                            		// Any trailing comment whose text begins with "//", optional
                            		// spaces and "REF" marks the entry as a string reference, so
                            		// "// REFERENCE" matches as well.
                            		if (commentTxt.matches(".*//\\s*REF.*")) {
                            			ifStringRef = true;
                            		}
                            	}
                            	                            	                            	                                
                                commentTextValue = unescapeJava(commentTextValue);
                                
                            	//now that we have the key and the value, add this to the map
                            	// check if there is already an entry with the same key in the map.
                            	ResBundleStringInfo existingKey = resultMap.get(key);
                            	// A second occurrence of a key is stored under key_DupN, where N
                            	// is the counter of the first entry after nextIndex(); for
                            	// example, a third "Save" becomes "Save_Dup2" if the counter
                            	// starts at zero. The stored info still carries the plain key.
                            	if (existingKey != null) {	//The key exists in the map, change the key so as to create a uniqueness
                            		ResBundleStringInfo currentObj = null;	
                            		existingKey.nextIndex();
                            		int dupIndex = existingKey.getCounter();
                            		
                            		java.lang.String newKey = key + "_Dup" + dupIndex;
                            		currentObj = new ResBundleStringInfo(key, commentTextValue, lineNum, ifStringRef);
                            			
                            		// Set the flag for the duplicate, set the note if there is a comment.
                            		currentObj.setFlagged(true);                                		
                                	if (commentTxt != null) {
                                		currentObj.setNote(commentTxt);
                                	}
                                	
                                	resultMap.put(newKey, currentObj);
                            	} else {
                                	ResBundleStringInfo currentObj = new ResBundleStringInfo(key, commentTextValue, lineNum, ifStringRef);
                                	if (commentTxt != null) {
                                		currentObj.setNote(commentTxt);
                                	}
                                	
                                	resultMap.put(key, currentObj);
                                }
                            	key = null;   
                            	value = null;
                            	// After an entry is stored the rest of the line is skipped, so a
                            	// second entry on the same line is never read.
                            	break;                        	                            	                        	
                            }
                            key = null;
                            value = null;
                        } else if (token.equals("\"") ) {	                  
	                    	// The backslash check only applies once a value is open; a quote
	                    	// after an odd run of backslashes is escaped, after an even run it
	                    	// closes the string.
	                    	if ((prev != null) && (prev.equals("\\")) && value.replaceAll("(\\\\\\\\)*$", "").endsWith("\\")) {	// escaped quote inside the value
	                            value += token;                                
	                        } else if (insideString) {	// we are at the closing quote 
	                            insideString = false; 
	                        } else if (expectKey) { // we are at the opening quote of the key, find the end of the string, assign to key
	                            // The key is rebuilt from tokens up to the next quote because
	                            // separators such as commas or plus signs inside the key split it
	                            // into several tokens; a line with no closing quote throws
	                            // NoSuchElementException, which ends the whole parse through the
	                            // outer catch.
	                            key = toks.nextToken();
	                            java.lang.String  s = toks.nextToken();
	                            while (!s.equalsIgnoreCase("\"")) {	                                
	                                key += s;
	                                s = toks.nextToken();
	                            }
	                            startIndex = line.indexOf(key);
	                            startInx = lineNum * 10000 + startIndex;
	                            endIndex = startIndex + key.length();
	                            value = "";
	                            expectKey = false;
	                        } else { // we are at the opening quote of the value
	                            insideString = true;
	                        }
	                    } else if ((key == null) && (token.trim().startsWith(";"))) { // end of the array
	                        foundArray = false;
	                    } else if ((value != null) && insideString) {
	                        // The index found here is never read afterwards; only the value text
	                        // is used.
	                        if (value.length() == 0)
	                        	startIndex = line.indexOf(value, endIndex);
	                        value += token;	                        
	                    }
                        prev = token;
                    } // end token loop
                } // end if
            } // end while                
        } catch (Exception e) {
        	java.lang.String buff = e.getMessage();
        	System.out.println(buff);        	
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            	System.out.println("Exception occured...");
            }
        }
        return resultMap;
    } // end parseBundle


    /**
     * write text without a new line
     * @param out
     * @param text
     * @return
     */
    public static int writeText(BufferedWriter out, String text) {
        // This always returns 0; I/O errors are thrown to the caller as unchecked exceptions.
        return (writeLine(out, text, false));
    }
    
    /**
     * write text with possible new line
     * @param out
     * @param text
     * @param endLine
     * @return
     */
    public static int writeLine(BufferedWriter out, String text, boolean endLine) {
        
        try {
            out.write(text);
            if (endLine) {
                out.newLine();
            }
        } catch (IOException e) {
            System.out.println("Problem writing data.");
            throw new RuntimeException("Problem writing data.", e);
        } catch (Exception e) {
            System.out.println("Problem writing data.");
            e.printStackTrace();
        }
        return 0;
        
    }

    /**
     * Find the index of the last of the given tokens in a String, where all the
     * tokens must appear in the given order. Returns -1 if they don't or if a
     * comment starts before the last token.
     * @param delimArray
     * @param checkString
     * @return
     */
    public static int indexOfTokens(String delimArray[], String checkString) {
        // The result is the start index of the last token, or -1 when any token is missing, out of
        // order, or follows a comment start.
        int lastChar = -1; // The last char must be larger than the previous and all characters must start in order
        if ((checkString != null) && (checkString.length() > 0)) {
            for ( int d = 0; d < delimArray.length; d++) {
                // Each search starts one past the previous match, so the tokens must be in order
                // but may overlap.
                int nextChar = checkString.indexOf(delimArray[d], lastChar+1); // next start can't be the same as previous, 
                if(nextChar > -1 && nextChar > lastChar) {
                    lastChar = nextChar;
                    continue;
                } else {
                    lastChar = -1;
                    break;
                }                
            }
            
            // Check to see whether there is a comment before the extracted string
            int x = checkString.indexOf("//");
            if (x > -1 && x < lastChar) {
                lastChar = -1;
            }else {
                
                x = checkString.indexOf("/*");
                if (x > -1 && x < lastChar) {
                    lastChar = -1;
                }
            }
            
            
        }    
        
        return lastChar;
    } // indexOfTokens() 
    
    
    /**
     * Save the bundle given the new set of entries
     * @param entries
     * @return
     */
    public java.lang.String saveBundle(Map<java.lang.String, ResBundleStringInfo> entries) {

        BufferedReader in = null;
        BufferedWriter out = null;
        File copiedFile = null;
        boolean needSourceCheckout = false;
        boolean needCreate = false;
        
        java.lang.String output = "";
        
        java.lang.String key = null;
        java.lang.String value = null;
        
        if (file == null) {
        	file = new File(this.filePath);
        }
        try {
            // needCreate is true only for an existing file, and it later enables the swap of the
            // .bak file for the original.
            if (file.exists() && file.isFile()) { 
            	needCreate = true;
            	needSourceCheckout = !(file.canWrite());
            } 
            
        	if (!this.language.equals("ja")) {
            	in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));                
            } else {
            	in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));                
            }                                
            
        	java.lang.String backupBundlePath = null;
            	
            	if (file.exists()) {
                	// A read-only file is first opened for edit through P4Util so that it can be
                	// replaced by the rewritten copy.
                	if (needSourceCheckout) {
                        P4Util.openForEdit(filePath);                			
                	} 
                	
                	// The rewritten bundle goes to a sibling .bak path and is only renamed over
                	// the original once the whole copy succeeds. Every ".java" in the path is
                	// replaced, not only the extension.
                	backupBundlePath = filePath.replace(".java", ".bak");
                	
                	try{
                		//And open up a new file to write to.  
                		copiedFile = new File(backupBundlePath);
                		
                		// The file stays in place once it is opened for edit, the backup file replaces it afterwards
                        
                	} catch (Throwable t) {
                		return "ERROR: cannot create backup file: " + filePath;
                	}
                	
                } else if (needCreate || file.isDirectory()) {
                	// nothing to create
                } else {
                	// Need to create file and parent directory
                	try {
                		// A file that does not exist yet is created together with its parent
                		// directories and opened for add; the output stream below still writes to
                		// copiedFile.
                		java.lang.String maybePath = file.getParent();
                		File maybeDir = new File(maybePath);
                		if (!maybeDir.exists() &&  !maybeDir.mkdirs()) {
                			return "ERROR: cannot create dir: " + maybePath;
                		}else if (!file.createNewFile()) {
                			return "ERROR: cannot create file: " + filePath;
                		} else {
                			P4Util.openForAdd(filePath);
                		}                		
                	} catch (IOException e) {                		
                		return "ERROR: Exception creating file: " + filePath + "\n" + e.getMessage();
                	}
            	}

            	if (!this.language.equals("ja")) {
	            	// The writer uses the same charset rule as the reader, UTF-8 only for "ja", so
	            	// unchanged lines keep their encoding.
	            	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copiedFile)));                
	            } else {
	            	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copiedFile), "UTF-8"));                
	            }      
           
            //
            // Set up the String tokenizer variables
            //
            boolean insideString = false;
            java.lang.String separators = ",\t\r\n};\"\\+"; //the defined delimiters to search for.
            java.lang.String line = "";            

                // Array to use to find the start of the string array
                java.lang.String[] delimArray = new java.lang.String[] {"Object[][]", "contents", "="};
                
                boolean inBlockComm = false;
                int lineNum = 0;
                int startIndex = 0;
                int startInx = 0;
                int endIndex = 0;
                java.lang.String lineBeg = null; // text of the line before the '{' of an entry
                java.lang.String keyLine = null; // line where the current key was found
                boolean expectKey = false;
                boolean replaceEntry = false; // the current key is one of the entries to write
                boolean hasBrace = false; // an entry line ended the array with "};"
                boolean foundArray = false;
                
            // process every line of .java file
            while ((line = in.readLine()) != null) {
            	lineNum++;
            	boolean writeFlag = true;
                // set up the String Tokenizer with return tokens
                StringTokenizer toks = new StringTokenizer(line, separators, true);
                String prev = null;

                // Skip line if it is a comment
                if (line.trim().startsWith("//")) {
                	writeLine(out, line, true);                    
                    continue; // write the line back
                // ignore all the lines until we get to the start 
                // of the array
                } else if (!foundArray) {
                    // See if we have found the start of the array
                    if (!line.trim().startsWith("//")) {
                        int resultIndex = indexOfTokens(delimArray, line);
                        if (resultIndex > 0) {
                            foundArray = true;
                        }
                    }
                    writeLine(out, line, true);
                    continue; // write the line back
                }
                  
                // While there is another token in the stream..
                while (foundArray && toks.hasMoreTokens()) {
                  	String token = toks.nextToken();
                  	if (token.trim().startsWith("//") && !insideString) {
                  		break;
                  	} else if (token.trim().startsWith("+") && !insideString) {
                  		continue;
                  	} else if (token.contains("*/")) {
                  		inBlockComm = false;
                  		continue;
                  	}
                  	                    	    
                  	if (inBlockComm || token.trim().startsWith("/*")) {
                  		inBlockComm = true;
	                    continue;
                  	}                  	                    	
                                     
                      // The text in front of the entry's opening brace is kept as indentation for
                      // any entries appended at the end of the array.
                      if (!insideString && (token.trim().startsWith("{"))) {
                          expectKey = true;
                          int arrayTagIndex = line.indexOf('{');
                          lineBeg = line.substring(0, arrayTagIndex);                          
                          prev = token;	                          
                          continue;
                      }
                      if (!insideString && (token.trim().startsWith("}"))) { 	                                 
                          if ((key != null) && (value != null)) {
                              int braceIndex = findClosingBrace(line);
                              int finalBraceIndex = findClosingBrace(line, true);
                              int commaIndex = line.indexOf(',', braceIndex);
                              java.lang.String spacer = "";
                              // A closing brace at the start of the line has no character before
                              // it and gets no spacer.
                              if (braceIndex > 0 && line.charAt(braceIndex - 1) == ' ') {
                                  spacer = " ";
                              }
                              if (finalBraceIndex > -1) {
                                  hasBrace = true;
                              }
                              startInx = lineNum * 10000 + braceIndex;
                              int commentIndex = line.indexOf("//", braceIndex);
                                  
                              // A replaced entry is rebuilt from the original key line up to the
                              // end of the key, then the new escaped value, and always ends with
                              // "},", keeping any trailing comment.
                              if (replaceEntry) {	// re-insert the entry into the file with the new value
                                  // The key must still be in the map here; a key that appears
                                  // twice in the file was removed on its first rewrite, so the
                                  // second lookup returns null and throws.
                                  java.lang.String newValue = escapeJava(entries.get(key).getText());
                                  java.lang.String tagValue = keyLine.substring(0, endIndex);
                                  java.lang.String newLine = tagValue + "\", \"" + newValue + "\"" + spacer + "},";
                                  
                                  if (commentIndex > -1) {
                                      newLine = newLine + " " + line.substring(commentIndex);                                  
                                  }
                                
                                  writeLine(out, newLine, true);
                                  writeFlag = false;
                                  // Every key written back is removed from the map, so only keys
                                  // not yet in the file are left for the append at the end of the
                                  // array; the caller's map is changed by this.
                                  entries.remove(key); //we no longer need it in the list, remove before iterating over everything                                  
                              } else if (finalBraceIndex > -1) {	// last entry of the array, keep the array open for new entries
                                  java.lang.String newLine = line.substring(0, finalBraceIndex) + ",";
                                  if (commentIndex > -1) {
                                      newLine = newLine + " " + line.substring(commentIndex);
                                  }
                                  writeLine(out, newLine, true);
                                  writeFlag = false;
                                  entries.remove(key);
                              } else if (commaIndex < 0 || commaIndex > commentIndex) {	// make sure the entry ends with "},"
                                  java.lang.String newLine = line.substring(0, braceIndex) + "},";
                                  if (commentIndex > -1) {
                                      newLine = newLine + " " + line.substring(commentIndex);
                                  }
                                  writeLine(out, newLine, true);
                                  writeFlag = false;
                              }
                          }
                          key = null;
                          value = null;
                          replaceEntry = false;
                          prev = token;
                          continue;
                      } // if (token.trim().startsWith("}"))
                      if (token.equals("\"") ) {
                      	if ((prev != null) && (prev.equals("\\")) && value.replaceAll("(\\\\\\\\)*$", "").endsWith("\\")) {
                              value += token;
                          } else if (insideString) { 
                              insideString = false; 
                          } else if (expectKey) { // we are at the first parameter -> find the end of the string
                          	key = toks.nextToken();
                              java.lang.String  s = toks.nextToken();
                          	                              	
                              while (!s.equalsIgnoreCase("\"")) {
                              	key += s;	                                  
                              	s = toks.nextToken();
                              }
                              
                              startIndex = line.indexOf(key);
                              startInx = lineNum * 10000 + startIndex;
                              keyLine = line;
                              endIndex = startIndex + key.length();
                              value = "";
                              expectKey = false;
                              // replaceEntry decides whether the original lines of this entry are
                              // written back or suppressed; it is cleared when the entry closes, so
                              // lines between entries are kept.
                              replaceEntry = entries.containsKey(key);
                          } else {
                              insideString = true;
                          }
                          prev = token;
                          continue;
                      } 
                      // Tokens are only added to a value while an entry is open; the array is not
                      // closed until a semicolon is seen with no key open and no "};" already
                      // consumed.
                      if ((key != null) || (!hasBrace && !token.trim().startsWith(";"))) {
                          if ((value != null) && insideString) {
                              if (value.length() == 0)
                                  startIndex = line.indexOf(value, endIndex);
                              value += token;
                          }
                          prev = token;
                          continue;
                      }

                      // End of the array: insert the remaining entries into the bundle
                      if (entries.size() > 0) {
                          // Remaining entries are written in HashMap order, not in input order. A
                          // "//REF" marker is written only for string references whose key ends in
                          // "_Tip".
                          for (Map.Entry<java.lang.String, ResBundleStringInfo> entry : entries.entrySet()) {
                              key = entry.getKey();
                              if (key != null && key.length() > 0) {
                                  ResBundleStringInfo info = entry.getValue();
                                  value = escapeJava(info.getText());
                                  writeText(out, lineBeg + "{ \"" + key + "\", " + "\"" + value + "\" },");
                                  if (info.isStringRef() && key.endsWith("_Tip")) {
                                      writeText(out, " //REF");
                                  }
                                  out.newLine();
                              }
                          }
                      }
                      if (line.trim().startsWith("};")) {
                          writeLine(out, line, true);
                      } else {
                          // If the semicolon came on a line other than the array's closing line, a
                          // fresh closing "};" is written instead of that line.
                          out.write("\t};");
                          out.newLine();
                      }
                      foundArray = false;
                      writeFlag = false;
              } // end token loop
      
                // Lines not already rewritten are copied only when the current entry is not being
                // replaced, so the old lines of a replaced multi-line entry are dropped.
                if (writeFlag && !replaceEntry) {
                  writeLine(out, line, true);
                }
            }
                            
        } 
        catch (Exception e) {
        	output = "ERROR: " + e.getMessage();
        	System.out.println(output);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null) {
                   out.flush(); 
                   out.close();
                }
                // Replace the bundle file with the backup file, or drop the backup on error
                if (needCreate) {
                    // On error the partial .bak file is deleted and the original stays in place;
                    // on success the original is deleted and the copy renamed over it, and either
                    // step failing is reported in the returned text.
                    if (output.startsWith("ERROR")) {
                        if (copiedFile.exists()) {
                            copiedFile.delete();
                        }
                    } else if (copiedFile.exists()) {
                        if (!file.delete()) {
                            output = "ERROR: Bundle file cound not be deleted and was therefore not successfully renamed from *.bak";
                        } else if (!copiedFile.renameTo(file)) {
                            output = "ERROR: File was not successfully renamed from *.bak";
                        }
                    }
                }
			} catch (Exception e) {
				output = "ERROR: " + e.getMessage();
				System.out.println(output);
			}
		}
        // The result is an empty string on success or a message starting with "ERROR" on failure;
        // no exception reaches the caller.
        return (output);
    }


    /**
	 * <pre>
	 * function findClosingBrace:
	 * 
	 * Searches for the first closing brace outside of quotes and returns its index.
	 * If specified, any further closing braces are skipped and the next non-whitespace
	 * character must be a semi-colon; if it is not, -1 is returned.
	 * </pre>
	 * @param checkString The line of code to be scanned
	 * @param findSemi Does the algorithm need to verify the next non whitespace character is a semi-colon
     * @return the index of the closing brace found, or -1
	 */
    public static int findClosingBrace(String checkString) {  
    	return findClosingBrace(checkString, false);
    }
    public static int findClosingBrace(String checkString, boolean findSemi) {  
    	boolean inQuotes = false;
        char pChar = ' ', cChar = ' ';
        int  index = -1; 
                                                                 
        if (checkString != null && checkString.length() > 0) { 
                                                      
	        for (int i = 0; i < checkString.length(); i++) {
	        	cChar = checkString.charAt(i);
	        	// A quote counts as escaped only if the single character before it is a backslash,
	        	// so a value ending in an escaped backslash before the quote confuses the quote
	        	// tracking.
	        	if (cChar == '"' && pChar != '\\') {	// this quote is not escaped
	        		inQuotes = !inQuotes;
	        	} else if (cChar == '}' && !inQuotes) {
		            index = i;
		            
					if (findSemi)	{										
						// The scan starts at the brace itself, so any further braces are absorbed
						// and the index moves to the last of them; only whitespace may appear
						// before the semicolon.
						for (int j = i; j < checkString.length(); j++) {
							char nextChar = checkString.charAt(j);
							if (!Character.isWhitespace(nextChar)) {
								if (nextChar == '}') {
									index = j;
									continue;
								} else if (nextChar ==';'){
									return index;
								} else {  									
									return -1;
								} 
							}
						}
						return -1;
					} 
					return index;	// no need to search for any more braces
		        }
		        pChar = cChar;	        	
	        }
        }
        
        return -1;
    }
	
    /**
     * output the text and escape the double quote and double backslash
     * if they are present
     * @param line the text to escape
     * @return
     */
    public static java.lang.String escapeJava(java.lang.String line) {

      StringBuffer display = new StringBuffer();
      char pChar = ' ';
      char cChar = ' ';
      java.lang.String safeEscapees = "nrtf'\"";

      if (line != null && !"".equals(line)) {
          
          for (int i = 0; i < line.length(); i++) {
              
              cChar = line.charAt(i);
              
              if (cChar == (char)10) {
              	display.append("\\n");              	
              } else if (cChar == (char)9){
              	display.append("\\t");
              } else if (cChar == (char)13) {
              	display.append("\\r");
              } else if (cChar == (char)12) {
              	display.append("\\f");
              } else if (cChar == '\"') { //escape the double quote
        		  display.append("\\\""); 
        	  } else if (cChar == '\\') {
                  // Every backslash is doubled. For example "a\\b" becomes "a\\\\b", and "a\\n"
                  // becomes "a\\\\n".
                  display.append('\\');
                  display.append('\\');
              } else {                  
                  display.append(cChar);
              }  
              pChar = cChar;
          }
          return display.toString();
      }      
      // Both null and empty input give an empty string.
      return "";
  }
    /**
     * <pre>
     * function unescapeJava():
     * 
     * Unescapes the value prior to assignment
     * </pre>
     * @param text
     * @return string with escapables unescaped
     * @throws java.io.IOException
     */
    public static String unescapeJava(String text)throws java.io.IOException {
        if (text == null) {
            return null;
        }

    	boolean hadSlash = false;
    	boolean inUnicode = false;		
    	
        StringWriter writer = new StringWriter();        
        int sz = text.length();
        
        StringBuffer unicode = new StringBuffer();
        StringBuffer unicodeChars = new StringBuffer(4);
        
        for (int i = 0; i < sz; i++) {
            char ch = text.charAt(i);

            // collect the hex digits of a unicode escape
            if (inUnicode) {
                unicodeChars.append(ch);
                if (unicodeChars.length() == 4) {
                    // unicodeChars now contains the four hex digits
                    // which represent our unicode character
                    try {
                        int value = Integer.parseInt(unicodeChars.toString(), 16);
                        writer.write((char) value);
                        unicodeChars.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch (NumberFormatException nfe) {
                    	throw new RuntimeException("Unable to parse unicode value: " + unicodeChars, nfe);
                    }
                }
                continue;
            }

            if (hadSlash) {
            	hadSlash = false;
                switch (ch) {
                    case '\\':
                        writer.write('\\');
                        break;
                    case '\'':
                        writer.write('\'');
                        break;
                    case '\"':
                        writer.write('"');
                        break;
                    case 'r':
                        writer.write('\r');
                        break;
                    case 'f':
                        writer.write('\f');
                        break;
                    case 't':
                        writer.write('\t');
                        break;
                    case 'n':
                        writer.write('\n');
                        break;
                    case 'b':
                        writer.write('\b');
                        break;
                    case 'u': {
                        inUnicode = true;
                        break;
                    }
                    // An unknown escape keeps only the character after the backslash, so "\\q"
                    // becomes "q".
                    default : {
                        writer.write(ch);
                        break;
                    }
                }
                continue;
            } else if (ch == '\\') {
            	hadSlash = true;
                continue;
            }
            writer.write(ch);
        }

        // A lone backslash at the end of the text is kept as it is.
        if (hadSlash) {
            writer.write('\\');
        }
        
        return writer.toString();
    }

}
