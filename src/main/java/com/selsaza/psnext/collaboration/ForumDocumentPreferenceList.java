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
 * Preference list for forum documents. The sandbox is transient, so after deserialization it stays
 * null until setSandbox is called; createItem, createDefaultItem and the options dialogs all
 * depend on it.
 */
public class ForumDocumentPreferenceList extends ActiveItemPreferenceList {

    //-------------------------------------------------------------------------
    // CLASS VARIABLES
    //-------------------------------------------------------------------------
    public static final long serialVersionUID = -3744441320973020791L;

    /**
     * Resource bundle holding the messages of this class.
     */
    public static ResourceBundle resources = ExtResourceBundle.loadBundle("collaboration.ForumDocumentPreferenceList");

    //-------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //-------------------------------------------------------------------------
    private transient Sandbox sandbox;

    //-------------------------------------------------------------------------
    // CONSTRUCTORS
    //-------------------------------------------------------------------------
    /**
     * Creates a new instance of ForumDocumentPreferenceList
     */
    public ForumDocumentPreferenceList() {
    }

    /**
     * Creates a new instance of ForumDocumentPreferenceList
     *
     * @param sb -- The Sandbox to be set on the instance.
     */
    public ForumDocumentPreferenceList(Sandbox sb) {
        // The display name comes from the "Documents" key, while readExternal later renames the
        // list with "Documents1".
        super(resources.getString("Documents"));
        sandbox = sb;
    }

    /**
     * Creates a copy of ForumDocumentPreferenceList.
     *
     * @param list -- The original list being copied.
     * @param criteria -- The criteria of the copy.
     * @param internal -- Flag passed on to the superclass copy constructor.
     */
    public ForumDocumentPreferenceList(ForumDocumentPreferenceList list, Criteria criteria, boolean internal) {
        super(list, criteria, internal);
        // The copy shares the same sandbox reference as the source list, because the transient
        // field is not carried by the superclass copy.
        this.sandbox = list.sandbox;
    }

    //-------------------------------------------------------------------------
    // CLONING AND INITIALIZING METHODS
    //-------------------------------------------------------------------------
    @Override
    public PreferenceList copyFiltered(Criteria criteria, boolean internal) {
        // Keeps the concrete type when copying, so the copy still creates ForumDocumentPreference
        // items with this sandbox.
        return new ForumDocumentPreferenceList(this, criteria, internal);
    }

    @Override
    public void setName(String s) {
        super.setName(s);
    }

    //-------------------------------------------------------------------------
    // ACCESSOR METHODS
    //-------------------------------------------------------------------------
    @Override
    public String getItemListKey(UserOptionsMasterDialog cd, UserOptionsTreeNode node) {
        return "dlgOptions.cmpCollaboration.modDocuments.ItemList";
    }

    /**
     * Create the default item.
     *
     * @return PreferenceItem
     */
    @Override
    public PreferenceItem createDefaultItem() {
        // A default item is built here only when the list is empty; otherwise the superclass
        // decides what the default is.
        if (getItemCount() == 0) { // create default item if empty
            ForumDocumentPreference doc = new ForumDocumentPreference(sandbox);
            doc.setName(resources.getString("Item"));
            addItem(doc);

            // An empty list can still have an active item set, so an existing active item is kept
            // rather than replaced.
            if (getActiveItem() == null) {
                setActiveItem((PreferenceItem) doc);
            }
            return doc;
        } else {
            return super.createDefaultItem();
        }
    }

    /**
     * Writes the object data into the external object output.
     *
     * @param objectOutput - The external object output to write the object into.
     * @throws IOException - If an I/O error occurs.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput)
            throws IOException {
        // Leading int written before the superclass data; readExternal reads and discards it, so
        // both sides must keep it in the same position.
        objectOutput.writeInt(0);
        super.writeExternal(objectOutput);
    }

    /**
     * Loads the object data from the external object input.
     *
     * @param objectInput - The external object input to read the object from.
     * @throws IOException - If an I/O error occurs.
     * @throws ClassNotFoundException - If the class on the stream cannot be
     * resolved.
     */
    @Override
    public void readExternal(ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
        // Consumes the leading int written by writeExternal; its value is not checked.
        objectInput.readInt();
        super.readExternal(objectInput);

        // Name 
        setName(resources.getString("Documents1"));
    }

    /**
     * Sets the specified Sandbox into the instance.
     *
     * @param sb -- The Sandbox to be set on the instance.
     */
    @Override
    public void setSandbox(Sandbox sb) {
        sandbox = sb;
        super.setSandbox(sb);
    }

    /**
     * Creates a new ForumDocumentPreference instance.
     *
     * @return PreferenceItem -- The created ForumDocumentPreference instance.
     */
    @Override
    public PreferenceItem createItem() {
        // Passing a null base name leaves the choice of a unique new item name to getUniqueName.
        return new ForumDocumentPreference(sandbox, getUniqueName((String) null));
    }

    /**
     * Opens the user options dialog on the documents node.
     *
     * @param item -- The PreferenceItem to be edited.
     * @return boolean -- Always true.
     */
    @Override
    public boolean insertItem(PreferenceItem item) {
        UserOptionsMasterDialog options = new UserOptionsMasterDialog();
        // The item argument is ignored; the dialog always opens on the documents folder node.
        options.selectActiveChild(options.documentsFolderNode);
        options.restoreWindowState();
        return true;
    }

    /** Opens the options dialog on the documents folder, as insertItem does. */
    public void showOptionsDialog() {
        UserOptionsMasterDialog options = new UserOptionsMasterDialog();
        options.selectActiveChild(options.documentsFolderNode);
        options.restoreWindowState();
    }

    public void showOptionsPanel() {
        showOptionsDialog();
    }

    /** Lets the panels showing this list reload from its active item. */
    @Override
    public void refresh() {
        refreshView();
    }
}
