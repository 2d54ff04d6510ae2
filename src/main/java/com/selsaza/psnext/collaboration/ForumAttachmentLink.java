/*
 * Names one attachment by id, display name, position and size, for use in attachment lists. Only
 * these four fields travel through writeExternal and readExternal. The transient file reference
 * stays local and is never written.
 */
package com.selsaza.psnext.collaboration;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumAttachmentLink implements Externalizable
{

    public static final long serialVersionUID = -1777722777557777773L;

    /**
     * @uml.property name="attachmentId"
     */
    public long attachmentId;

    /**
     * @uml.property name="position"
     */
    public int position = 1;

    /**
     * @uml.property name="name"
     */
    public String name;

    public long size = 0;

    /* Never persisted. */
    // --------------------------------------------------------------------------
    /**
     * @uml.property name="file"
     */
    public transient File file = null;

    /**
     * Required by Externalizable; readExternal then overwrites every streamed field, including the
     * default position.
     */
    public ForumAttachmentLink()
    {
	// for use by externalizable
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
	out.writeInt(0); // version number
	out.writeLong(attachmentId);
	out.writeObject(name);
	out.writeInt(position);
	out.writeLong(size);
    }

    public void readExternal(ObjectInput in) throws IOException,
	    ClassNotFoundException
    {
	// The version number is read and discarded, so every stream is parsed the same way whatever
	// version it carries.
	in.readInt(); // version number
	attachmentId = in.readLong();
	name = (String) in.readObject();
	position = in.readInt();
	size = in.readLong();
    }

    public String toString()
    {
	// Lists display the name directly; a link without a name yields null.
	return name;
    }

    public ForumAttachmentLink(long attachmentId, String s, int position,
            long size)
    {
        this.attachmentId = attachmentId;
        this.name = s;
        this.position = position;
        this.size = size;
    }

    public long getAttachmentId()
    {
        return attachmentId;
    }

    public String getName()
    {
        return name;
    }

    public int getPosition()
    {
        return position;
    }

    public long getSize()
    {
        return size;
    }
}
