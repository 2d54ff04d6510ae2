/*
 * Holds a user-written text attachment: its content, MIME type, a field type and the set of header
 * keys found in the content. parseContent rebuilds the keys from new text through
 * Header.parseString, using the parse list chosen by fieldType, so fieldType must be set before
 * parsing. resolveContent later resolves each key against a Sandbox and may rewrite the content
 * through those keys. referencesItem answers from the same keys, and writeExternal and
 * readExternal must keep the same field order.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ItemReferencer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public class UserDefinedAttachment extends Attachment 
	implements Externalizable, ItemReferencer
{
	public static final long serialVersionUID = -1777776666666655555L;
    public String content = "";
    public String mimeType = "";
    /**
     * Stays -1 until setFieldType or the copy constructor sets it; it selects the parse list in
     * parseContent and resolveHeaders.
     */
    public int fieldType  = -1;
    /**
     * Null until a parse, copy, read or resolve fills it; every reader here treats null as having
     * no keys.
     */
    public Collection headerKeys = null;
	/**
	 * Transient, so writeExternal does not write it, and the copy constructor does not copy it
	 * either.
	 */
	public transient String fileName = "";

    public UserDefinedAttachment()
    {
      super();
    }
    
	/**
	 * A null original leaves all defaults. Header keys are rebuilt one by one into a new TreeSet,
	 * so later changes to the copy's set do not alter the original's set.
	 */
	public UserDefinedAttachment(UserDefinedAttachment original) 
    {
		if (original != null) {
            this.filePath = original.filePath;
            this.displayName = original.displayName;
            this.mimeType = original.mimeType;
            this.content = original.content;
            this.fieldType = original.fieldType;
            if (original.headerKeys != null) {
            	this.headerKeys = copyHeaderKeys(original.headerKeys);
            }
		}
	}

	public String getContent() {
    	return content;
    }

    /**
     * Replaces the text as it is, keeping the header keys parsed before (see parseContent).
     */
    public void setValue(String newContent) {
    	this.content = newContent;
    }

    /**
     * Any keys from an earlier parse are dropped because a fresh TreeSet replaces them. The return
     * value is whatever Header.parseString returns.
     */
    public int parseContent(Sandbox sb, String newContent) {
    	this.content = newContent;
    	this.headerKeys = new TreeSet();
        final boolean convertIndirectFields = true;
        final boolean parseExpressions = false;
    	return Header.parseString(sb, newContent, this.headerKeys, 
                convertIndirectFields, Header.getParseListForId(sb,
                this.fieldType), parseExpressions);
    }

    public String getFileName() {
    	return fileName;
    }

    public void setFileName(String name) {
    	fileName = name;
    }

    @Override
    public long getSize() {
        // Counts the chars of content, not encoded bytes; for example, "abc" gives 3.
        return this.content.length();
    }

    
    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    public int getFieldType() {
        return this.fieldType;
    }
    
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
    
    private Collection copyHeaderKeys(Collection original)
    {
    	// A TreeSet keeps the keys sorted and drops any that compare equal.
    	Collection copy = new TreeSet();
    	if (original != null) {
    		Iterator it = original.iterator();
    		while (it.hasNext()) {
    			Object obj = it.next();
    			copy.add(new Header.Key(obj));
    		}
    	}
    	return copy;
    }
    
    public String toString()
    {
        // super.getClass() still returns the runtime class, so a subclass shows its own name.
        return super.getClass().getName();
    }

    public void writeExternal(ObjectOutput s) throws IOException {
        super.writeExternal(s);
        
        /*  Version.
        *   1       First version.
        */
        int version = 1;
        // The version follows the superclass data, and readExternal reads it back at the same
        // point.
        s.writeInt(version);
        
        s.writeObject(this.mimeType);
        s.writeObject(this.content);
        s.writeInt(this.fieldType);
        s.writeObject(this.headerKeys);
    }

    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        super.readExternal(s);
        
        int version = s.readInt();
        
        this.mimeType = (String)s.readObject();
        this.content = (String)s.readObject();
        // Version 1 is the only value written, so every stream this class writes also carries
        // fieldType and headerKeys.
        if (version >= 1) {
            this.fieldType = s.readInt();
            this.headerKeys = (Collection)s.readObject();
        }
    }
    
    public boolean resolveContent(Sandbox sb, boolean isForReal)
    {
    	StringBuffer buffer = new StringBuffer(content);
    	this.headerKeys = resolveHeaders(sb, buffer, this.headerKeys, isForReal);
    	this.content = buffer.toString();
    	// Always reports success.
    	return true;
    }
    
    /**
     * With isForReal true, each key only resolves its field and the buffer is untouched. With
     * false, the keys are substituted into the buffer and the resulting text is parsed again into
     * the same set. A null set becomes an empty TreeSet.
     */
    private Collection resolveHeaders(Sandbox sb, StringBuffer buffer, Collection headers, boolean isForReal)
    {
    	if (headers == null) {
    		headers = new TreeSet();
    	} else {
    		Iterator it = headers.iterator();
    		while (it.hasNext()) {
    			Header.Key key = (Header.Key)it.next();
    			key.resolveField(sb);
    		}
    		if (!isForReal) {
    			Header.substituteKeys(sb, buffer, headers, Header.getParseListForId(sb, this.fieldType));
    		}
    	}
    	if (!isForReal) {
            final boolean parseExpressions = false;
    		Header.parseString(sb, buffer.toString(), headers, true, Header.getParseListForId(sb, 
                this.fieldType), parseExpressions);
    	}
    	return headers;
    }
    
    public boolean referencesItem(Object item) 
    {
        boolean refers = false;

        if (this.headerKeys != null) {
            Iterator it = this.headerKeys.iterator();
            // Stops at the first key that references the item.
            while (it.hasNext() && (!refers)) {
                final Header.Key key = (Header.Key)it.next();
                if (key.referencesItem(item)) {
                    refers = true;
                }
            }
        }
        return refers;
    }
}
