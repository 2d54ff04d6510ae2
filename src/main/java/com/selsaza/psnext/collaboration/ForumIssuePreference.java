package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class is the preference structure for saving collaboration issue info.
 */
public class ForumIssuePreference extends ForumPreference
		implements Externalizable, ViewPreferences.IndexProvider {

	public static final long serialVersionUID = -8800067635353122349L;

	/**
	 * No-argument constructor needed by Externalizable to rebuild the object before readExternal.
	 */
	public ForumIssuePreference() {
	} // constructor ForumIssuePreference()

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Session information object.
	 */
	public ForumIssuePreference(Sandbox session) {
		super(session, 0x11);
	} // constructor ForumIssuePreference()

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Session information object.
	 * @param name
	 *            Display name of this preference object.
	 */
	public ForumIssuePreference(Sandbox session, String name) {
		super(session, name, 0x11);
	} // constructor ForumIssuePreference()

	/**
	 * Copy the state from another preference object.
	 * 
	 * @param obj
	 *            Preference object to copy from.
	 */
	public void copyFrom(ForumIssuePreference obj) {
		super.copyFrom(obj);
	} // copyFrom()

	/**
	 * Copy constructor.
	 * 
	 * @param obj
	 *            Object to copy from.
	 */
	public ForumIssuePreference(ForumIssuePreference obj) {
		// The copy constructor starts from the default base state and then copies all of obj's
		// state through copyFrom.
		copyFrom(obj);
	} // copy constructor ForumIssuePreference()

	/**
	 * Get an exact copy of this object.
	 * 
	 * @return Exact copy of this object.
	 */
	@Override
	public Object clone() {
		return new ForumIssuePreference(this);
	} // clone()

	/**
	 * The object implements the writeExternal method to save its contents by
	 * calling the methods of DataOutput for its primitive values.
	 * 
	 * @serialData Overriding methods should use this tag to describe the data
	 *             layout of this Externalizable object. List the sequence of
	 *             element types and, if possible, relate the element to a
	 *             public/protected field and/or method of this Externalizable
	 *             class.
	 * @param out
	 *            the stream to write the object to
	 * @exception IOException
	 *                Includes any I/O exceptions that may occur.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading int 0 is written ahead of the base data. readExternal must consume it first,
		// or every later field would be misread.
		out.writeInt(0);
		super.writeExternal(out);
	} // writeExternal()

	/**
	 * The object implements the readExternal method to restore its contents by
	 * calling the methods of DataInput for primitive types and readObject for
	 * objects, strings and arrays. The readExternal method must read the values
	 * in the same sequence and with the same types as were written by
	 * writeExternal.
	 * 
	 * @param in
	 *            the stream to read data from in order to restore the object
	 * @exception IOException
	 *                Includes any I/O exceptions that may occur.
	 * @exception java.lang.ClassNotFoundException
	 *                If the class for an object being restored cannot be found.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			java.lang.ClassNotFoundException {
		// The leading int is read and discarded, and its value is not checked.
		in.readInt();
		super.readExternal(in);
		// Forces the issue object type whatever the base data stored.
		this.objectType = 0x11;
	} // readExternal()

	/**
	 * Get the preference dialog plugin component for this preference object.
	 * 
	 * @return the dialog plugin component for this preference object.
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return new ForumIssueOptionsDialogPlugin(this);
	} // getDialogPlugin()

	/**
	 * Get the index of this preference.
	 * 
	 * @return Index of this preference.
	 */
	@Override
	public int getItemType() {
		return getIndex();
	}

	@Override
	public int getIndex() {
		// Fixed index 16 for this preference type.
		return 16;
	} // getIndex()

	/**
	 * Get the flag bits of this preference type.
	 * 
	 * @return the flag bits.
	 */
	@Override
	public long getTabId() {
		return 64L;
	} // getTabId()
} // class ForumIssuePreference
