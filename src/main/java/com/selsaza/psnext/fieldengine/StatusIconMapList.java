package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.setup.StatusIconMapEditDialog;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * StatusIconMapList class contains a list of StatusIconMap classes.
 * StatusIconMapList class inherits EditableNamedItemList class.
 *
 */

public class StatusIconMapList extends EditableNamedItemList {
    /**
     * resources.
     */
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("fieldengine.StatusIconMapList"); //$NON-NLS-1$
	/**
	 * version id used by serializable.
	 */
	public static final long serialVersionUID = 1L;
    
    /**
     * constructor.
     */
    public StatusIconMapList() {

    }

    /**
     * Lightweight constructor to aid in cloning.
     * copyFrom() populates the newly created list by copying data from the
     * other list.
     *
     * @param other the list to be copied
     */
    public StatusIconMapList(StatusIconMapList other) {
        // copy data from other list
        copyFrom(other);
    }

    /**
     * Populate this list by copying the data from another list.
     *
     * @param other list to be copied from
     */
    public void copyFrom(final StatusIconMapList other) {
        try {
            // The list is cleared first so that copying replaces existing contents rather than
            // appending to them.
            clear();
            ExtIterator eit = other.extendedIterator();

            for (eit.reset(); eit.hasNext();) {
                final StatusIconMap src = (StatusIconMap) eit.next();
                // Each map is cloned so the copy and the source never share items.
                final StatusIconMap copy = (StatusIconMap) src.clone();
                insertSorted(copy);
            }
        } catch (Throwable throwable) {
            // Checked exceptions from clone are rethrown unchanged without being declared.
            throw sneakyThrow(throwable);
        }

    }

    /**
     * @return a copy of this list
     */
    @Override
    public Object clone() {
        return new StatusIconMapList(this);
    }

    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // version flag
        oo.writeInt(0);
        super.writeExternal(oo);
    }

    /**
     * Saves this list to the database.
     * @param db the database
     * @param sdata the session data
     * @throws ExtException if saving fails
     */
    public void saveToDatabase(Database db, SessionData sdata) throws ExtException {
        setInternalIds(db, sdata);
    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // read/skip flag
        oi.readInt();
        super.readExternal(oi);
    }

    /**
     * create an item for this list based on given model.
     * This is used when creating a new item in the list.
     * @param sandbox the contextual sandbox.
     * @param model the model object.
     * @return the newly created item.
     */
    @Override
    public MutableNamedItem createItem(Sandbox sandbox, Object model) {
        FieldData data = null;
        if (model instanceof StatusIconMapCriteria) {
            data = ((StatusIconMapCriteria) model).getFieldData();
        }
        // makeUniqueName gives the new map a name that differs from those already in the list, and
        // it inherits the criteria's field data or null.
        return new RangedStatusIconMap(makeUniqueName(resources.getString("DefaultStatusIconName")), data); //$NON-NLS-1$
    }

    /**
     * Edits the item in a dialog, or checks whether it applies to this list.
     * @param sandbox the contextual sandbox.
     * @param item the item.
     * @param editOnly true to open the edit dialog.
     * @return false when editing, otherwise whether the item applies to this list.
     */
    @Override
    public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean editOnly) {
        if (editOnly) {
            if (item instanceof RangedStatusIconMap) {
                new StatusIconMapEditDialog((RangedStatusIconMap) item, sandbox, this, true).show();
            }
            // Editing returns false whether or not the dialog opened, so the edit path never
            // reports that the item applies.
            return false;
        }
        return ((StatusIconMap) item).appliesTo(this);
    }

    /**
     * Remove the given item from the list.
     * Removing an item clears it from all default formats that use it.
     * Warn before delete.
     * 
     * @param sandbox the contextual sandbox.
     * @param item an item to remove.
     * @return -1 if cancelled, otherwise number of formats affected.
     */
    @Override
    public int saveItem(Sandbox sandbox, MutableNamedItem item) {
        int nbAffected = 0;
        final LinkedNodeList affectedFields = new LinkedNodeList();

        // we need to search all fields that use the map on their default format!
        ExtIterator line = sandbox.getFieldListProviders();
        for (line.reset(); line.hasNext();) {
            FieldListProvider fieldList = (FieldListProvider) line.next();
            ExtIterator fi = fieldList.getFieldIterator();
            for (fi.reset(); fi.hasNext();) {
                Field field = (Field) fi.next();
                FieldFormat format = field.getDefaultFormat();
                if (format != null) {
                    // This is an identity comparison, so only this exact map instance counts, not
                    // an equal copy.
                    if (format.getStatusIconMap() == item) {
                        affectedFields.add(field);
                    }
                }
            }
        }

        // warn!
        if (!affectedFields.isEmpty()) {
            nbAffected = affectedFields.size();
            final int rep = MessageDialog.showConfirm(resources, "Icon_Map_0_is_used_by_1_", //$NON-NLS-1$
                new Object[] {item, new Integer(nbAffected)});
            // Any answer other than yes cancels and leaves every format untouched.
            if (rep != JOptionPane.YES_OPTION) {
                return -1;
            }
        }

        for (Iterator fi = affectedFields.iterator(); fi.hasNext();) {
            Field f = (Field) fi.next();
            // Detaching happens only after confirmation; when nothing is affected it returns zero
            // without asking.
            f.getDefaultFormat().setStatusIconMap((StatusIconMap) null);
        }

        return nbAffected;
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
