/*
 * Holds a field list provider id and displays the provider's name, looked up by id in
 * FieldListProvider.names; it is serialized as a leading int, written as 0 and ignored on read,
 * followed by the id.
 */
package com.selsaza.psnext.fieldengine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldListProviderName implements Externalizable
{
    public static final long serialVersionUID = 1L;
    private int providerId;

    public FieldListProviderName()
    {
    }

    public FieldListProviderName(int providerId_)
    {
        providerId = providerId_;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt();  // reserved
        providerId = in.readInt();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(0);  // encoding
        out.writeInt(providerId);
    }

    public String toString()
    {
        // An id outside the names array throws ArrayIndexOutOfBoundsException.
        return FieldListProvider.names[providerId];
    }
}
