package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserFieldData;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/**
 * A field whose values are kept in the user data block of the task or assignment (its extended
 * field values), not in a member or column of its own. Providers that cache field values (the
 * My Work assignments) answer it from their cache before fetchData is asked.
 */
public class DataBlockField extends DefaultField {
    public static final long serialVersionUID = 1L;

    public DataBlockField() {
        // Serialization only
    }

    /**
     * @param type empty data of the field's type (e.g. FieldBooleanData, FieldDateData)
     */
    public DataBlockField(int providerId, int fieldId, ResourceBundle rb, String name, FieldData type) {
        super(providerId, fieldId, 1, rb, name, type, FieldDataOperator.none());
    }

    /** The user data block of a task or assignment; created when create is set and there is none. */
    static UserDataBlock blockOf(FieldDataProvider fdp, boolean create) {
        if (fdp instanceof Task) {
            Task t = (Task) fdp;
            if (t.userDataBlock == null && create) {
                t.userDataBlock = new UserDataBlock();
            }
            return t.userDataBlock;
        }
        if (fdp instanceof Assignment) {
            Assignment a = (Assignment) fdp;
            if (a.userDataBlock == null && create) {
                a.userDataBlock = new UserDataBlock();
            }
            return a.userDataBlock;
        }
        return null;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
        UserDataBlock block = blockOf(fdp, false);
        FieldData fd = (block != null) ? block.getFieldData(sandbox, this, slot) : null;
        if (fd == null) {
            // no value stored: the empty value of the field's type
            fd = getDataCopy();
            fd.resetState();
        }
        return fd;
    }

    @Override
    public void putData(FieldSandbox sandbox, FieldDataProvider p, FieldData data, Slot slot, FieldContext context)
        throws FieldPutDataException {
        UserDataBlock block = blockOf(p, true);
        if (block == null) {
            super.putData(sandbox, p, data, slot, context);
            return;
        }
        block.setUserData(this, (data == null) ? null : new UserFieldData(data));
        if (p instanceof Task) {
            ((Task) p).markModified();
        }
    }
}
