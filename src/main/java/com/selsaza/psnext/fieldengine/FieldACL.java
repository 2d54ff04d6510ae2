package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Iterator;

/**
 * Class representing the data model for Field Access Control List object.
 *
 * @see com.selsaza.psnext.framework.AccessControlList
 */
@SuppressWarnings("javadoc")
public class FieldACL extends AccessControlList implements
    EditableNamedItem,
    Externalizable,
    SolutionItem {

    /**
     * Bumped only with a change to the class shape; the stream format itself is versioned by the
     * int written first in writeExternal.
     */
    public static final long serialVersionUID = 1L;


//===========
// variables
//===========
    public LocalizableString localizedName;
    /**
     * -1 means no id assigned yet; resolve() then falls back to lookup by name.
     */
    public long internalId = -1L;


//==============
// constructors
//==============
    /**
     * Default constructor.
     */
    public FieldACL() {
    }

    /**
     * Initializes an empty Access Control List object with
     * a specific name.
     * @param name name of the object.
     */
    public FieldACL(String name) {
        localizedName = new LocalizableString(name);
    }

    /**
     * Initializes an Access Control List object using input object.
     * @param other Field ACL object instance.
     */
    public FieldACL(FieldACL other) {
        super(other);
        // Copies the name rather than sharing it, so renaming the copy leaves the source
        // unchanged. internalId is not copied and stays -1.
        localizedName = new LocalizableString(other.localizedName);
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // write 4-byte version number
        out.writeInt(2);

        // Field order must match readExternal: version, parent data, name, then id.
        super.writeExternal(out);
        out.writeObject(localizedName);
        out.writeLong(internalId);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        int version = in.readInt();

        super.readExternal(in);
        // Version 0 streams hold the name as a plain String; version 1 and later hold a
        // LocalizableString.
        if (version < 1) {
            this.localizedName = new LocalizableString((String) in.readObject());
        }
        else {
            this.localizedName = (LocalizableString) in.readObject();
        }
        // The id is present only from version 2 on; older streams keep the default of -1.
        if (version > 1) {
            internalId = in.readLong();
        }
    }


//==================
// methods override
//==================
    /**
     * Determine if the Field ACL object and input object are equal.
     * @param obj object instance to compare.
     * @return true if input object is equal to current object.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses the localized name plus the parent's entries and ignores internalId.
        // hashCode is not overridden alongside it.
        if (obj instanceof FieldACL) {
            FieldACL other = (FieldACL) obj;

            // Compare names first.
            if (localizedName.getLocalized().equals(other.localizedName.getLocalized())) {
                return super.equals(other);
            }
        }
        return false;
    }

    /**
     * Get the name of the EditableNamedItem.
     * @return the name of the EditableNamedItem.
     */
    public String getName() {
        // Throws NullPointerException when built with the default constructor and no name has been
        // set.
        return localizedName.getLocalized();
    }

    /**
     * Set the name of the EditableNamedItem.
     * @param name the name to set.
     */
    public void setName(String name) {
        // The default constructor leaves the name null, so setName creates it on first use.
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }
        localizedName.setValue(name);
    }

    /**
     * Returns a string representation of the object.
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return getName();
    }


//=======
// misc.
//=======

    public void copyFrom(FieldACL other) {
        // The name is replaced before the parent copies its entries; internalId is kept.
        this.localizedName = new LocalizableString(other.localizedName);
        super.copyFrom(other);
    }


//========
// interface methods
//========

    /*
     * @see com.selsaza.psnext.util.EditableNamedItem#setParentItem(com.selsaza.psnext.util.EditableNamedItem)
     */
    public void setParentItem(EditableNamedItem item) {
        // The parent item must be a FieldACL, otherwise this throws ClassCastException. This
        // instance takes on the parent's name and entries.
        FieldACL acl = (FieldACL) item;
        this.copyFrom(acl);
    }

    /**
     * Make a copy of the object.
     * @return a copy entire instance of the object.
     */
    @Override
    public Object clone() {
        return new FieldACL(this);
    }

    public LocalizableString getLocalizableString() {
        return this.localizedName;
    }

    /**
     * Return localized string properties related to this object.
     *
     * @param parent    the parent of this item
     * @param id        the id of this item
     * @param propPathName  the property path name
     * @param list      result list to fill.
     */
    public void getLocalizableItems(Object parent, long id, String propPathName, List<LocalizableItem> list) {
        // The key is the given path with ".Name" appended, e.g. "Fields.ACL" becomes
        // "Fields.ACL.Name".
        list.add(new LocalizableItem(this, id, propPathName + ".Name", this.localizedName));
    }

    /**
     * Return the serializable reference of this object.
     * @return the serializable reference of the object.
     * @see com.selsaza.psnext.util.SerializableReferenceProvider#getSerializableReference()
     */
    public SerializableReferenceProvider getSerializableReference() {
        // The reference carries only the name and id, enough for resolve() to find the live
        // instance; no entries are copied.
        FieldACL ref = new FieldACL();
        ref.localizedName = new LocalizableString(localizedName);
        ref.internalId = internalId;
        return ref;
    }

    /**
     * Return the resolved reference of this object.
     * @return the resolved reference of the object.
     * @see com.selsaza.psnext.util.SerializableReferenceProvider#resolve(Sandbox)
     */
    public FieldACL resolve(Sandbox sb) {
        FieldACL res = null;
        ResolveMode rm = sb.getResolveMode();
        // BY_NAME mode, or an unassigned id, looks the entry up by name. Any other mode with no id
        // leaves res null.
        if (rm == ResolveMode.BY_NAME || getInternalId() == -1L) {
            res = (FieldACL) sb.getFieldACLs().getByName(getName());
        }
        else if (rm == ResolveMode.BY_ID) {
            res = (FieldACL) sb.getFieldACLs().findByInternalId(getInternalId());
        }
        // When no match is found, this reference object itself is returned.
        return (res == null) ? this : res;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.SolutionItem#getInternalId()
     */
    public long getInternalId() {
        return this.internalId;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.SolutionItem#setInternalId(long)
     */
    public void setInternalId(long itemId) {
        this.internalId=itemId;
    }

    /**
     * Binds this list's item for the user field fieldId of provider type fieldType (e.g. the creator
     * of an issue, the poster of a document) to the current user, who becomes that user of the
     * object being created: the field item is replaced by an item for the current user with the
     * same access, so that binding the list to the still empty object keeps it. An item the user
     * already has keeps precedence. Used on a copy of a shared type list.
     */
    public void bindField(int fieldType, int fieldId) {
        long userId = Client.getCurrentUser().getPersonID();
        long flags = -1L;
        for (Iterator it = iterator(); it.hasNext();) {
            AccessItem item = (AccessItem) it.next();
            if (item.isGeneric() && item.getFieldPosition() == fieldType && item.getAccessId() == fieldId) {
                flags = (flags == -1L) ? item.getFlags() : (flags | item.getFlags());
                it.remove();
            }
        }
        if (flags != -1L && findByInternalId(userId) == null) {
            addItem(new AccessItem(3, userId, flags));
        }
    }

}
