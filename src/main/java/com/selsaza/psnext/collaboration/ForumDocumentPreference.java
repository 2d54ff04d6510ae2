package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Document view preference; 22 is passed to the superclass constructors, while getIndex returns
 * 15.
 */
public class ForumDocumentPreference extends ForumPreference
	implements  Externalizable, ViewPreferences.IndexProvider {
	public static final long serialVersionUID = -8800067655555122349L;	

	public ForumDocumentPreference () {
		super();
	}

	public ForumDocumentPreference(Sandbox aSandbox) {
		super(aSandbox, 22);
	}

	public ForumDocumentPreference(Sandbox aSandbox, String prefBundleString) {
		super (aSandbox, prefBundleString, 22);
	}


	public void copyFrom(ForumDocumentPreference other) {
		super.copyFrom(other);
	}

	/**
	 * Starts from the no-argument superclass state and then copies all of its content from the
	 * other preference.
	 */
	public ForumDocumentPreference(ForumDocumentPreference other) {
		super();
		copyFrom(other);
	}

	public Object clone() {
		return new ForumDocumentPreference(this);
	}

	// [EXTERNALIZABLE]
	/**
	 * Writes the object contents to an output stream.  This writes an integer
	 * to the stream:
	 * <ol>
	 *    <li>An int, whose value is the fixed value of 0</li>
	 * </ol>
	 * It then writes using the super class.
	 * @param out The stream being written to
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading 0 int; readExternal reads it and discards it before the superclass data.
		out.writeInt(0);
		super.writeExternal(out);
	}

	/**
	 * Reads the object contents from an input stream.  This reads the int written by
	 * writeExternal, then reads using the super class.
	 * @param in The stream being read.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();

		super.readExternal(in);
	}

	@Override
	public UserOptionsDialogPlugin getDialogPlugin()
	{
		return new com.selsaza.psnext.collaboration.ForumDocumentOptionsDialogPlugin(this);
	}

	@Override
	public int getItemType() {
		return getIndex();
	}

	@Override
	public int getIndex() {
		return 15;
	}

	/**
	 * Document flag is 0x20000
	 */
	@Override
	public long getTabId() {
		// This mask is the document flag bit, 0x20000.
		return 0x20000;
	}

}
