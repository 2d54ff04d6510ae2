/*
 * Externalizes no state beyond a version number: writeExternal writes 1, and readExternal reads
 * that one int back so the stream stays aligned.
 */
package com.selsaza.psnext.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentState
implements Externalizable
{
	public static final long serialVersionUID = -1777777777777777773L;

	public DocumentState() 
	{
	}
		
	@Override
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		int version = 1;
		out.writeInt(version);
	}

	@Override
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		int version = in.readInt();		
	}
}
