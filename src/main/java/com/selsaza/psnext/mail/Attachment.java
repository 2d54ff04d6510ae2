package com.selsaza.psnext.mail;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The base class for attachment objects.
 * This class supports filenames and file types, as well as serialization. 
 * 
 */

public class Attachment implements Externalizable {

    public static final long serialVersionUID = -1777777777777755555L;

    /** The table of common MIME types by file extension, with icon name. */
    public static final String [][]fileTypeTable = {
    	{"bmp", "image/bmp",								"attachment_bmp.png"},		// Bitmap Image
    	{"doc", "application/msword",						"attachment_doc.png"},		// Microsoft Word Document
    	{"gif", "image/gif",								"attachment_gif.png"},		// GIF Image
    	{"htm", "text/html",								"attachment_htm.png"},		// HTML File
    	{"html", "text/html",								"attachment_htm.png"},		// HTML File
    	{"ics", "text/calendar",							"attachment_ics.png"},		// vCalendar/iCal File
    	{"jpe", "image/jpeg",								"attachment_jpg.png"},		// JPEG Image
    	{"jpeg", "image/jpeg",								"attachment_jpg.png"},		// JPEG Image
    	{"jpg", "image/jpeg", 								"attachment_jpg.png"},		// JPEG Image
    	{"mp3", "audio/mpeg",								"attachment_mpg.png"},		// Compressed Sound File (MPEG-3 format)
    	{"mpe", "video/mpeg",								"attachment_mpg.png"},		// MPEG Movie Clip
    	{"mpeg", "video/mpeg",								"attachment_mpg.png"},		// MPEG Movie Clip
    	{"mpg", "video/mpeg",								"attachment_mpg.png"},		// MPEG Movie Clip
    	{"odp", "application/vnd.oasis.opendocument.presentation",		"attachment_odp.png"},	// OpenDocument Presentation Document
    	{"ods", "application/vnd.oasis.opendocument.spreadsheet",		"attachment_ods.png"},	// OpenDocument Spreadsheet Document
    	{"odt", "application/vnd.oasis.opendocument.text",				"attachment_odt.png"},	// OpenDocument Text Document
    	{"pdf", "application/pdf",							"attachment_pdf.png"},		// Portable Document Format (PDF)
    	{"png", "image/png",								"attachment_gif.png"},		// PNG Image
    	{"ppt", "application/vnd.ms-powerpoint",			"attachment_ppt.png"},		// Microsoft PowerPoint Presentation
       	{"rtf", "application/rtf",								"attachment_rtf.png"},		// Rich Text Format
    	{"txt", "text/plain",								"attachment_txt.png"},		// Text File
       	{"xls", "application/vnd.ms-excel",					"attachment_xls.png"},		// Microsoft Excel Worksheet
    	{"xml", "application/xml",							"attachment_xml.png"},		// XML File
    	{"zip", "application/zip",							"attachment_zip.png"},		// Zipped File
    };

    public String filePath = "";        // The path to the file 
    public String displayName = "";     // The name to use for display
    
    /** The attachment file, if any. Could be null. */
    public transient File file = null;
    
    /** The size of the attachment content. */
    public transient long size = 0L;

    /**
     * Get the File represented by this attachment.
     * 
     * @return The File object
     */
    public File getFile() {
        // This builds a new File from filePath on every call and does not return the transient
        // file field.
        return new File(filePath);
    }

    /**
     * Get the file path to this attachment.
     * 
     * @return The file path
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Set the file path to this attachment.
     * 
     * @param filePath The file path 
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Return the string representation of this attachment.
     * 
     * @return The class name
     */
    @Override
    public String toString() {
        return getClass().getName();
    }

    /**
     * Get the mime type, based on file extension, or no mime type if unknown.
     * 
     * @param fname The filename
     * @return The mime type
     */
    static public String getMimeType(String fname) {
        // Only the text after the last dot counts, so "report.final.PDF" is looked up as "pdf". A
        // name ending in a dot yields an empty extension and falls through to "". A null name
        // throws.
        int i = fname.lastIndexOf(".");

        // If the file extension was not found, then return empty
        // i.e. "attachment.dataFile"
        if (i != -1) {
            // Otherwise, try to find the extension match
            // i.e. ".doc"
            String q = fname.substring(i+1).toLowerCase();

            // If recognized a file type...
            if (q != null && q.length() > 0) {
                // Loop through the table and find a matching type
                for (i=0; i<fileTypeTable.length; i++) {
                    if (q.equalsIgnoreCase(fileTypeTable[i][0])) {
                        return fileTypeTable[i][1];
                    }
                }
            }
        }

        return "";
    }

    public String getIconName() {
    	return getIconName(filePath);
    }

    /**
     * The lookup works like getMimeType, but an unknown extension, a name without a dot or an
     * empty icon entry all give "attachment.png" and never an empty string.
     */
    static public String getIconName(String fileName) {

        String defaultIcon = "attachment.png";

       	int i = fileName.lastIndexOf(".");

        // If the file extension was not found, then return default icon.
        // i.e. "attachment.dataFile"

        if ( i == -1) return defaultIcon;

        // Otherwise, try to find the extension match
        // i.e. ".doc"
        
        String q = fileName.substring(i+1).toLowerCase();

        // If unrecognized the file extension, then return default icon.
        
        if (q == null || q.length() == 0) return defaultIcon;
        
        // Loop through the table and find a file type matching.
        for (i=0; i < fileTypeTable.length; i++) {
            if (q.equalsIgnoreCase(fileTypeTable[i][0])) {
            	String iconName = fileTypeTable[i][2];
            	if (iconName.length() > 0) return iconName;
            	else return defaultIcon;
            }
        }
        
        return defaultIcon;
    }
    
    public long getSize() {
        return size;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here is the stream format: version int, then filePath, then displayName.
        // readExternal reads in the same order; file and size are transient and are not written,
        // so they come back as null and 0.
        out.writeInt(0); // Current class version is 0
        out.writeObject(filePath);
        out.writeObject(displayName);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // The version int must be consumed before the two strings to keep the stream aligned with
        // writeExternal; its value is not checked, so a stream from any version is read as version
        // 0.
        in.readInt(); // Class version, read and ignored
        filePath = (String) in.readObject();
        displayName = (String) in.readObject();
    }
}
