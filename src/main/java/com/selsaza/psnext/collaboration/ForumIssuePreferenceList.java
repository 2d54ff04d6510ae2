package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Class used to handle serialization of the list of preferences for the issue
 * views.
 */
public class ForumIssuePreferenceList extends ActiveItemPreferenceList {
	// localized text
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumIssuePreferenceList");

	public static final long serialVersionUID = -3744441320973020791L;

	// context
	private transient Sandbox sandbox; // of the application

	/**
	 * Constructor.
	 */
	public ForumIssuePreferenceList() {
		super();
	} // constructor ForumIssuePreferenceList()

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Session information object.
	 */
	public ForumIssuePreferenceList(Sandbox session) {
		super(resourceBundle.getString("Issues"));
		sandbox = session;
	} // constructor ForumIssuePreferenceList()

	/**
	 * Constructor.
	 * 
	 * @param obj
	 *            Base object to construct a preference list from.
	 * @param c
	 *            Criteria object that specifies what items to include.
	 * @param emptyIfAllFail
	 *            flag passed on to the base class.
	 */
	public ForumIssuePreferenceList(ForumIssuePreferenceList obj, Criteria c,
			boolean emptyIfAllFail) {
		super(obj, c, emptyIfAllFail);
		// A filtered copy shares the source list's sandbox.
		sandbox = obj.sandbox;
	} // constructor ForumIssuePreferenceList()

	/**
	 * Get a subset copy of this preference list.
	 * 
	 * @param c
	 *            Criteria object that specifies what items to include.
	 * @param emptyIfAllFail
	 *            flag passed on to the base class.
	 * @return a subset copy of this preference list.
	 */
	@Override
	public PreferenceList copyFiltered(Criteria c, boolean emptyIfAllFail) {
		return new ForumIssuePreferenceList(this, c, emptyIfAllFail);
	} // copyFiltered()

	/**
	 * Set the name of the list.
	 * 
	 * @param name
	 *            Display name of this list.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
	} // setName()

	/**
	 * Get the bundle key used to provide a title for the editor for this
	 * preference object.
	 * 
	 * @param section
	 *            Master dialog that is showing this preference object.
	 * @param node
	 *            Tree node associated with this preference object.
	 * @return key used to determine the title of the editor.
	 */
	@Override
	public String getEditorTitle(UserOptionsMasterDialog section,
			UserOptionsTreeNode node) {
		return "dlgOptions.cmpCollaboration.modIssues.ItemList";
	} // getEditorTitle()

	/**
	 * Create the default item associated with the collection type.
	 * 
	 * @return item created.
	 */
	@Override
	public PreferenceItem createDefaultItem() {
		// On an empty list this creates one default item, which becomes active if none is active.
		// Otherwise the base class handles it.
		if (getItemCount() == 0) {
			ForumIssuePreference result = new ForumIssuePreference(sandbox);
			result.setName(resourceBundle.getString("Item"));
			addItem(result);
			if (getActiveItem() == null) {
				setActiveItem((PreferenceItem) result);
			} // if
			return result;
		} // if
		return super.createDefaultItem();
	} // createDefaultItem()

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
		// Writes the same leading int 0 marker as the item class. readExternal skips it.
		out.writeInt(0);
		super.writeExternal(out);
	} // method writeExternal()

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
		in.readInt();
		super.readExternal(in);
		// After reading, the display name always comes from the "Issues1" bundle string, whatever
		// name was stored.
		this.setName(resourceBundle.getString("Issues1"));
	} // readExternal()

	/**
	 * Store the application context and validate the list.
	 * 
	 * @param session
	 *            Session information object.
	 * @return the result of the base class validation.
	 */
	@Override
	public boolean isValid(Sandbox session) {
		// Validation is where the transient sandbox gets restored, so createItem(), reset() and
		// save() depend on isValid() having run first.
		sandbox = session;
		return super.isValid(session);
	} // isValid()

	/**
	 * Create an issue preference item, passing the application context object
	 * into the preference.
	 * 
	 * @return an item appropriate for the preference.
	 */
	@Override
	public PreferenceItem createItem() {
		// A null base name asks the list to generate a unique item name.
		return new ForumIssuePreference(sandbox, getUniqueName((String) null));
	} // createItem()

	/**
	 * Callback to allow the object to open the dialog.
	 * 
	 * @param newItem
	 *            the item being inserted.
	 * @return always true.
	 */
	@Override
	public boolean insertItem(PreferenceItem newItem) {
		// Opens a new options dialog at the collaboration folder and returns true. newItem is not
		// used here.
		UserOptionsMasterDialog section = new UserOptionsMasterDialog();
		section.selectActiveChild(section.collaborationFolderNode);
		section.restoreWindowState();
		return true;
	} // insertItem()

	/**
	 * Restores the component to its saved value, as applicable.
	 */
	@Override
	public void reset() {
		// notify the collaboration views of the change
		sandbox.getViewNotifier().notifyChange(this, 0x9c);
	} // reset()

	/**
	 * Saves the current value of the component.
	 */
	@Override
	public void save() {
		// notify the collaboration views of the change
		sandbox.getViewNotifier().notifyChange(this, 0x9c);
	} // save()

	/** Notifies the collaboration views, as reset does. */
	@Override
	public void refresh() {
		reset();
	}
} // class ForumIssuePreferenceList
