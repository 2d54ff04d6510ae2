package com.selsaza.psnext.importexport;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Verify;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

/**
 * @exclude
 * 
 * An input stream filter that only passes the XML data down to a maximum depth.
 */
public class XMLInputStream extends InputStream 
{
    static public ResourceBundle messages = ExtResourceBundle.getBundle("importexport.XMLInputStream");
    public InputStream source;
    private byte []buffer = new byte[2048];
    private int bufferPos = 0;
    private int bufferLen = -1;

    private String skipUntilTag = null;

    private int depth = 0;
    private int maxDepth = 999;
    private int pendingDepth = -1;
    // limitTags cause everything below a matching tag to be skipped
    private HashSet limitTags = new HashSet();
    // wrapperTags will be skipped themselves, but not their contents
    private HashSet wrapperTags = new HashSet();

    private boolean limitReached = false;
    // depth of the limit tag being skipped, and the depth cap to restore when it closes
    private int limitDepth = -1;
    private int savedMaxDepth = 999;
    private boolean inTagClose = false;
    
    private boolean finished = false;
    
    private List positions = null;
    
    /**
     * Offset in the stream of the start of the buffer
     */
    public int offset = 0;
    
    /**
     * Position of start of current tag at depth 3
     */
    public int tagStart = 0;
    
    public XMLInputStream(InputStream is, int maximumDepth)
    {
        this.source = is;   
        this.maxDepth = maximumDepth;
    }
    
    /**
     * Create an input stream that can generate a list of
     * tag start and end positions 
     * @param is input stream
     * @param maximumDepth depth to return data from
     * @param posList
     */
    public XMLInputStream(InputStream is, int maximumDepth, List posList)
    {
        this(is, maximumDepth);   
        
        // Since I'm hard coding level 3 only
        Verify.isTrue(maximumDepth==2, "List generation is hardcoded to level 3 and should only be used for skiplevel 2.");
        
        this.positions = posList;
    }
    
    /**
     * Add the name of a optional wrapper tag to hold a group of records it should be
     * skipped when returning data. 
     * @param wrapperTag
     */
    public void addWrapperTag(String wrapperTag)
    {
        this.wrapperTags.add("<" + wrapperTag + ">");   
    }

    /**
     * Add the name of a section tag whose content is kept out of the returned data: everything
     * below the tag is skipped.
     * @param sectionTag
     */
    public void addSection(String sectionTag)
    {
        this.limitTags.add("<" + sectionTag + ">");
    }
    
    @Override
    public int read() throws IOException
    {
        // After the element at the starting depth has closed, every further read returns end of
        // stream.
        if (finished  &&  maxDepth == 0)
            return -1;
        
        while (true)
        {
            if (bufferPos >= bufferLen)
            {
                bufferLen = source.read(buffer, 0, buffer.length);
                if (bufferLen <= 0)
                    return -1; 
                
                // The old buffer length, held in bufferPos, is added to offset so it stays the
                // stream position of the new buffer's start.
                offset += bufferPos;
                bufferPos = 0;
            }
            
            if (inTagClose)
            {
            	if (buffer[bufferPos] == '>')
            	{
            		finished = true;
            		inTagClose = false;
            	}
            }
            else if (finished)
            {
            	depth--;
            	maxDepth = 0;
            	return -1;
            }
            else if (buffer[bufferPos] == '<') {
                String tag = readTag();
                if (tag.charAt(1) == '/')
                {
                	// The closing tag of the element at which reading started; its bytes are
                	// passed through up to the closing bracket, after which the stream ends.
                	if (pendingDepth == depth) {
                		inTagClose = true;
                		pendingDepth = -1;
                	}
                	else {
                    	// Records the start and end stream positions of each completed element at
                    	// depth 3, but not inside a skipped wrapper.
                    	if (depth == 3 && positions != null && skipUntilTag == null)
                    		positions.add(new Point(this.tagStart, offset + bufferPos + tag.length()));
                		
                		depth--;
                		if (skipUntilTag != null && tag.equalsIgnoreCase(skipUntilTag))
                			skipUntilTag = null;
                		// The limit tag itself closed: its close tag is dropped like its open tag
                		// and the cap in force before it applies again.
                		if (limitReached && depth < limitDepth)
                		{
                			limitReached = false;
                			maxDepth = savedMaxDepth;
                			bufferPos += tag.length();
                			continue;
                		}
                		// Close tags at or above the depth limit fall through so their bytes are
                		// returned; deeper ones are skipped whole.
                		if (depth < maxDepth || skipUntilTag != null)
                		{
	                		// A limit tag ended, so the depth cap set on entry is lifted again.
	                		if (limitReached)
	                		    maxDepth = 999;
	                		// Fall to line below to get the close bracket
                			
                		}
                		else
                		{
                			bufferPos += tag.length();
                			continue;
                		}
                	}
                }
                else if (tag.charAt(1) == '?')
                {
                	// Get encoding from xml preamble into position vector
                    if (positions != null && positions.isEmpty() && tag.toLowerCase().indexOf("encoding") > 0)
                    	positions.add(tag);
                }
                else if (tag.charAt(1) == '!')
                {
                	// Comment or CDATA
                	bufferPos += tag.length() - 1;
                }
                else if (tag.charAt(tag.length()-2) != '/')
                {
                	// Entering a section
                    depth++;
                    if (skipUntilTag == null)
                    {
                    	if (depth == 3)
                    		tagStart = offset + bufferPos;
                    	
	                    if (limitTags.contains(tag) && !limitReached) {
	                        // Skip everything below this node
	                        limitDepth = depth;
	                        savedMaxDepth = maxDepth;
	                        maxDepth = depth - 1;
	                        limitReached = true;
	                    }
	                    // Only depth 2 wrappers are skipped; their contents are passed through
	                    // until the matching close tag.
	                    if (depth ==2 && wrapperTags.contains(tag))
	                    {
	                        skipUntilTag = "</" + tag.substring(1);
	                    }
                    }
                }
            }
            
            // Bytes deeper than the limit are dropped one at a time.
            if (depth > maxDepth && skipUntilTag == null)
            {
                bufferPos++;
                continue;
            }
          
            // Masked so bytes above 127 are not returned as negative values, which would read as
            // end of stream.
            return buffer[bufferPos++] & 0xFF;

        }
    }
    
    /**
     * Assumes the current bufferPos is at the start of a tag.  
     * It will read until it finds the end of the tag.
     * @return string representing the contents of the tag.
     * @throws IOException
     */
    private String readTag() throws IOException 
    {
    	
        int posEnd = bufferPos + 1;

        // Read up the end of tag
        boolean firstPass = true;
        boolean cdata = false;
        String readBuffer = "";
        while(true)
        {

            // A tag is treated as ended only by a '>' that closes it for its kind: "?>" for
            // preambles, "-->" for comments, "]]>" for CDATA.
            if (posEnd < bufferLen)
            {
                if (buffer[posEnd] == '>')
                {
                	if (!cdata)
                	{
	                    if (buffer[bufferPos + 1] == '?')
	                    {
	                        if (buffer[posEnd - 1] == '?')
	                            break;
	                    }
	                    else if (buffer[bufferPos + 1] == '!')
	                    {
	                    	String tag = new String(buffer, bufferPos, posEnd - bufferPos + 1);
	                    	if (tag.startsWith("<!--"))
	                    	{
		                    	int endComment = tag.lastIndexOf("--");
		                    	if (endComment > 2 && (endComment >= tag.length() - 3 || tag.substring(endComment + 2, tag.length() - 1).trim().length() == 0))
		                    		break;
	                    	}
	                    	else if (cdata || tag.startsWith("<![CDATA["))
	                    	{
	                        	cdata = true;
	                        	if (tag.endsWith("]]>"))
	                        		return tag;
	                    	}
	                    	else
	                    		break;
	                    }                    
                    	else
                    		break;
                	}
                	else
                	{
                    	String tag = new String(buffer, bufferPos, posEnd - bufferPos + 1);
                    	if (tag.endsWith("]]>"))
                    		return readBuffer + tag;
                	}
                }
                posEnd++;
            }
            else if (firstPass)
            {
                // On the first overrun the partial tag is moved to the buffer start and the rest
                // is filled, so tags up to the 2048-byte buffer size stay whole.
                posEnd = bufferLen - bufferPos;
                System.arraycopy(buffer, bufferPos, buffer, 0, posEnd);
                
                offset += bufferPos;
                bufferPos = 0;
                
                bufferLen = source.read(buffer, posEnd, buffer.length - posEnd);
                if (bufferLen <= 0)
                    throw new IOException(messages.getString("Ran_out_of_file"));
                bufferLen += posEnd;
                
                firstPass = false;
            }
            else if (posEnd == bufferLen)
            {
            	// Only CDATA may be longer than the buffer; its earlier text is collected in
            	// readBuffer while the buffer is refilled from the start.
            	if (cdata)
            		readBuffer += new String(buffer, 0, bufferLen);
            	posEnd = 0;
            	
            	offset += bufferLen;
            	
                bufferLen = source.read(buffer, posEnd, buffer.length - posEnd);
                bufferPos = 0;
            }
            else
                throw new IOException(messages.getString("Ran_out_of_file"));
        }

        return new String(buffer, bufferPos, posEnd - bufferPos + 1);
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        source.close();
    }
}
