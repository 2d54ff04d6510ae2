/*
 * Holds a file id and file name and writes them in a fixed order: an int written as 0, then the
 * id, then the name. readExternal reads the fields in the same order and discards the leading int.
 */
package com.selsaza.psnext.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumUserFileLocation implements Externalizable {
    public static final long serialVersionUID = -4286127475432944681L;
    public long fileId;
    public String fileName;
    
    /**
     * Externalizable requires this public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public ForumUserFileLocation () {
        super ();
    }    
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt (0);
        out.writeLong (fileId);
        out.writeObject (fileName);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt ();
        fileId = in.readLong ();
        fileName = (String) in.readObject ();
    }
}
