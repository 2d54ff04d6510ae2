/*
 * Holds a MessageFormat pattern object together with its arguments and formats them in toString.
 * It serialises itself as a version number followed by the pattern and the argument array.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

public class FormattedString implements Externalizable {
	public static final long serialVersionUID = 1L;
	private Object value;
    private Object[] arguments;
    
    /**
     * Externalizable needs a public no-argument constructor so that readExternal can fill a fresh
     * instance.
     */
    public FormattedString() {}
    
    public FormattedString(Object value, Object[]arguments) {
        this.value = value;
        this.arguments = arguments;
    }
    /**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version is read only to move past it; the two objects follow in the order
		// writeExternal wrote them.
		int version = in.readInt();
		value = in.readObject();
        arguments = (Object[]) in.readObject();
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		int version = 0;
		out.writeInt(version);
		out.writeObject(value);
        out.writeObject(arguments);
	}

    public String toString() {
        // Formats anew on each call; for example a value of "{0} of {1}" with arguments 3 and 5
        // gives "3 of 5".
        return MessageFormat.format(value.toString(),  arguments);
    }

}
