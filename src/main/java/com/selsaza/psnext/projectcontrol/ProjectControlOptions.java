/*
 * Serializable options record for project control, holding an opaque byte array and an enabled
 * flag that defaults to true. writeExternal writes an int 0, then the array, then the flag.
 * readExternal reads the same three values in that order and discards the int. accepts approves
 * every sandbox, and the sandbox constructor ignores its argument.
 */
package com.selsaza.psnext.projectcontrol;

import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ProjectControlOptions implements Externalizable
{
    public static final long serialVersionUID = 1L;

    private byte[]           data;
    public boolean           enabled          = true;

    public ProjectControlOptions()
    {
    }

    public ProjectControlOptions(Sandbox sandbox)
    {
        this();
    }

    public boolean accepts(Sandbox zed)
    {
        return true;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        int sub = 0;
        out.writeInt(sub); // subversion
        out.writeObject(data);
        out.writeBoolean(enabled);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // subversion
        data = (byte[]) in.readObject();
        enabled = in.readBoolean();
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean getEnabled()
    {
        return enabled;
    }
};
