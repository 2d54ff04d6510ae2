/*
 * Column model for the forum grid: each column wraps one field from a field list provider, chosen
 * by index at construction, and the model can be copied and written to a stream. Serialization
 * puts an int version ahead of the inherited state, so readExternal must consume that int before
 * delegating to the superclass, and the two methods have to change together.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.DefaultFieldColumn;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Defines the column model for forum grid view.
 */
public class ForumGridColumnModel extends DefaultFieldGridColumnModel implements Externalizable {
        public static final long serialVersionUID = 1L;

        /**
         * Constructor for serialization.
         */
        public ForumGridColumnModel () { }

        /**
         * Constructor
         */
        public ForumGridColumnModel (DefaultFieldListProvider provider, int[] indices) {
                super (provider, indices);
        }


    public ForumGridColumnModel (ForumGridColumnModel other) {
            super (other);
    }

    /**
     * Copies through the copy constructor so the result keeps this subclass's type;
     * ForumGridPreference.copyFrom casts the clone back to ForumGridColumnModel.
     */
    public Object clone () {
            return new ForumGridColumnModel(this);
    }

        public FieldColumn createColumn (Field field) {
                return new DefaultFieldColumn (field);
        }

    public void writeExternal(ObjectOutput out) throws IOException {
        final int version = 0;
        out.writeInt (version);
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version number, not used
        super.readExternal(in);
    }
}
