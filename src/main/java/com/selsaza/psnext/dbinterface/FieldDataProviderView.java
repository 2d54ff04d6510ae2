/*
 * Groups three view types: ViewDefItem and Params add only their own serialization ids to the
 * matching GenerateView types, and Column ties a column definition, a slot and a Field together
 * for serialization.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldDataProviderView {
    public static class ViewDefItem extends GenerateView.ViewDefItem {
        public static final long serialVersionUID = -585555557740921674L;
    }

    public static class Params extends GenerateView.Params {
        public static final long serialVersionUID = -586074357740921674L;
    }

    public static class Column implements Externalizable {
        public static final long serialVersionUID = 5672483278859694162L;
        public ColDef colDef;
        public Slot slot;
        public Field field;

        public Column() {
        }

        /**
         * Writes the field through DummyField.forField rather than as it is, so readExternal gets
         * back that substitute object cast to Field; the three objects must be read in the same
         * order they are written.
         */
        public void writeExternal(ObjectOutput stream) throws IOException {
            stream.writeObject(colDef);
            stream.writeObject(slot);
            stream.writeObject(DummyField.forField(field));
        }

        public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
            colDef = (ColDef) stream.readObject();
            slot = (Slot) stream.readObject();
            field = (Field) stream.readObject();
        }
    }

}
