/*
 * Wraps an AccessItem with two flags, modified and deleted, that record pending edits to a
 * security entry, and carries both through Java externalization after the inherited fields.
 */
package com.selsaza.psnext.framework;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class contains all attributes of a security change item.
 *
 */
public class AccessChangeItem extends AccessItem implements Externalizable
{
    public static final long serialVersionUID=-1556665294032095837L;
    private boolean modified;

    /**
     * Copies the given item through the AccessItem copy constructor and starts the copy as
     * unmodified and not deleted.
     */
    public AccessChangeItem(AccessItem item)
    {
        super(item);
        setModified(false);
        setDeleted(false);
    }

    /**
     * Empty constructor,  Used to make this class Externalizable
     *
     * @see java.io.Externalizable
     */
    public AccessChangeItem()
    {
    }

    public void setModified(boolean b)
    {
        modified=b;
    }

    public boolean getModified()
    {
        return(modified);
    }

    private boolean deleted;

    public void setDeleted(boolean b)
    {
        deleted=b;
    }

    public boolean getDeleted()
    {
        return(deleted);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        int Version=0;

        // The order written here (version, inherited data, deleted, modified) must match the read
        // order in readExternal.
        out.writeInt(Version);
        super.writeExternal(out);
        out.writeBoolean(getDeleted());
        out.writeBoolean(getModified());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version is read to keep the stream aligned but is not checked.
        int version=in.readInt();
        super.readExternal(in);
        setDeleted(in.readBoolean());
        setModified(in.readBoolean());
    }
}
