/*
 * Holds the column model (which fields appear, their widths and sort mode) for the my-tasks field
 * grid, and supports cloning and externalized persistence. It can be built from the task grid
 * preferences, from a fixed default column list, or from another instance, which clones the column
 * model. Field lookups, widths and the groupable and details tests all delegate to the column
 * model. writeExternal stores a version number and the column model; readExternal also accepts the
 * older layout that stored two fonts first.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Column layout preferences of the my-tasks field grid.
 */
public class MyTaskFieldGridPreferences implements Cloner, Externalizable {

    public static final long serialVersionUID = 5937802158432148564L;

    /**
     * The no-argument constructor leaves this null until readExternal fills it, so copyFrom and
     * the delegating getters need it set first.
     */
    public MyWorkTasksGridColumnModel columnModel = null;

    public Font titleFont, dataFont;
    /**
     * The sandbox is transient, so after deserialization it is null until setSandbox is called.
     */
    public transient Sandbox sandbox = null;

    public MyTaskFieldGridPreferences() {
        super();
    }

    /**
     * Copies the visible columns and their widths from the task grid preferences, position by
     * position, then sets sort order 1.
     */
    public MyTaskFieldGridPreferences(Sandbox sandbox, MyTaskGridPreferences pref) {
        super();
        this.sandbox = sandbox;
        int[] columns = new int[pref.getVisibleCount()];
        // Position i of the new model takes the column index of the i-th visible column; for
        // example, visible indices 5, 0, 7 give the columns {5, 0, 7}, with the widths copied to
        // positions 0 to 2.
        for (int i = 0; i < pref.getVisibleCount(); ++i) {
            columns[i] = pref.getColumnIndex(i);
        }
        columnModel = new MyWorkTasksGridColumnModel(sandbox.getFieldRegistry(), columns);
        for (int i = 0; i < pref.getVisibleCount(); ++i) {
            columnModel.setColumnWidth(i, pref.getWidth(i));
        }
        columnModel.setSortMode(1);

    }

    public MyTaskFieldGridPreferences(Sandbox sandbox) {
        super();
        this.sandbox = sandbox;
        // The default list has 15 field columns. No widths or sort mode are set here, so those
        // keep whatever the column model starts with.
        int[] columns = new int[]{
                    0, 2, 4, 13, 14, 9, 10, 8, 15, 16, 17, 18, 19, 20, 21
                };
        columnModel = new MyWorkTasksGridColumnModel(sandbox.getFieldRegistry(), columns);
    }

    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public MyTaskFieldGridPreferences(MyTaskFieldGridPreferences spaceObjectIn) {
        copyFrom(spaceObjectIn);
    }

    @Override
    public Object clone() {
        return new MyTaskFieldGridPreferences(this);
    }

    public void copyFrom(MyTaskFieldGridPreferences spaceObjectIn) {
        // The sandbox reference is shared and the column model is cloned; the two fonts are not
        // carried over to the copy.
        sandbox = spaceObjectIn.sandbox;

        columnModel = (MyWorkTasksGridColumnModel) spaceObjectIn.columnModel.clone();
    }

    public String getFieldName(int i) {
        Field f = columnModel.getField(i);
        // A missing field yields an empty name, never null.
        if (f == null) {
            return "";
        } else {
            return f.getName();
        }
    }

    public Field getField(int i) {
        return columnModel.getField(i);
    }

    public Field loadField(int i, FieldDataProvider fdp) {
        return columnModel.getFieldForProvider(i, fdp);
    }

    /**
     * @return true if the user may aggregate on this field.
     */
    public boolean isGroupable(int i) {
        Field f = getField(i);
        // A null field fails every test below and ends as false. Otherwise, only fields of
        // providers 16 or 18 can qualify; for example, provider 16 with field id 5 and no flag bit
        // 8 returns false, while the same field with field id 15 returns true.
        if (f != null && f.getProviderId() != 16 && f.getProviderId() != 18) {
            return false;
        }
        if (f != null && f.getFieldId() == 0) {
            return true;
        }
        if (f != null && f.getFieldId() == 8) {
            return true;
        }
        if (f != null && f.getFieldId() == 4) {
            return true;
        }
        if (f != null && f.getFieldId() == 19) {
            return true;
        }
        if (f != null && f.getFieldId() == 18) {
            return true;
        }
        if (f != null && f.getFieldId() == 15) {
            return true;
        }
        if (f != null && f.getFieldId() == 16) {
            return true;
        }
        if (f != null && f.getFieldId() == 17) {
            return true;
        }
        if (f != null && f.getFieldId() == 22) {
            return true;
        }
        if (f != null && f.getFieldId() == 30) {
            return true;
        }
        // Any field of providers 16 or 18 that is not in the id list above still qualifies when
        // flag bit 8 is set.
        if ((f != null && (f.getFlags() & 8) != 0x0000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether column i is in the header's Details section: a field of the task or assignment itself,
     * not of the task inputs (16) or assignment inputs (18) whose fields make the leading Task
     * columns and the trailing Updates (MyTaskGridDataModel edits only those two providers).
     */
    public boolean isDetailsColumn(int i) {
        Field f = getField(i);
        return f != null && f.getProviderId() != 16 && f.getProviderId() != 18;
    }

    public int getColumnWidth(int i) {
        return columnModel.getColumnWidth(i);
    }

    public void setColumnWidth(int i, int w) {
        columnModel.setColumnWidth(i, w);
    }

    public boolean belongsTo(Sandbox p) {
        return columnModel.isValidFor(p);
    }

    public int getColumnCount() {
        return columnModel.getFieldCount();
    }

    // persister impl
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the column model is written after the version; the fonts are never stored in
        // version 2.
        out.writeInt(2); // version
        out.writeObject(columnModel);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Streams older than version 2 carry the title and data fonts before the column model, so
        // these must be read first to reach it. For version 2 the fonts are left as they were.
        if (version < 2) {
            titleFont = Util.resolveFont((Font) in.readObject());
            dataFont = Util.resolveFont((Font) in.readObject());
        }
        columnModel = (MyWorkTasksGridColumnModel) in.readObject();
    }

}
