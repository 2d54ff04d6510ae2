/*
 * Holds an access item as field data, using the item's name as its string value. Serialization
 * writes the base string data followed by the access item, and equality depends only on the access
 * item.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.AccessItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldAccessItemData extends FieldStringData {

    private static final long serialVersionUID = 4213394489592778933L;

    private AccessItem accessItem;

    public FieldAccessItemData() {
        super();
    }

    public FieldAccessItemData(FieldSandbox fieldSandbox, AccessItem item) {
        super(fieldSandbox);
        this.accessItem = item;
        // The displayed string value is the item's name at construction time and does not follow
        // later changes to the item.
        setValue(item.getName());
    }

    public AccessItem getAccessItem() {
        return accessItem;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The access item is written after the base data, and readExternal reads it back in the
        // same order.
        out.writeObject(accessItem);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        accessItem = (AccessItem) in.readObject();
    }

    @Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExtra(in);
        // readExtra also reads the access item after the base class's extra data, matching the
        // order writeExternal uses.
        accessItem = (AccessItem) in.readObject();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FieldAccessItemData) {
            // Two instances are equal when their access items are equal, whatever their string
            // values.
            return ((FieldAccessItemData) obj).accessItem.equals(this.accessItem);
        }
        else {
            return false;
        }
    }

}
