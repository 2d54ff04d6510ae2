/*
 * Keeps the column layout of one forum grid view as a ForumGridColumnModel and answers per-column
 * questions such as name, field, width and read-only state by delegating to it. A new preference
 * seeds the model from the sandbox's document or issue field list, depending on the view type, and
 * copies clone the model so that column edits do not pass between preferences. Only a version
 * number and the column model are written; the fonts and sandbox are transient, so after reading,
 * the sandbox stays null until setSandbox is called.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implements preferences for a single forum grid view.
 */
public class ForumGridPreference implements Cloner, Externalizable {
        public static final long serialVersionUID = 5937802158232148564L;
        public transient Font headerFont;
        public transient Font cellFont;
        public ForumGridColumnModel columnModel = null;
        public transient Sandbox sandbox = null;
        /** The settings of the columns as a whole, read from the column model when asked. */
        public final transient ColumnPreference columnPreference = new ColumnPreference();

        /**
         * As an inner class it reads the enclosing preference's current column model on each call
         * instead of holding a snapshot.
         */
        public class ColumnPreference {
                /** Per column, whether its cells may be edited (not read-only, see isColumnReadOnly). */
                public boolean[] getEditability() {
                        boolean[] editable = new boolean[getColumnCount()];
                        for (int i = 0; i < editable.length; i++)
                                editable[i] = !isColumnReadOnly(i);
                        return editable;
                }
        }

        public ForumGridPreference () {}
        /**
         * View type 22 starts with document field columns 0,4,10; any other type starts with
         * issue field columns 0,2,5,10.
         */
        public ForumGridPreference (Sandbox sandbox, int viewtype) {
                this.sandbox = sandbox;
                if (viewtype == 22) {
                        int[] TASK_FIELDS = new int[]{ 0,4,10 };
                        this.columnModel = new ForumGridColumnModel (sandbox.getDocumentFieldList(), TASK_FIELDS);
                } else {
                        int[] checkListDefaults = new int[]{ 0,2,5,10 };
                        this.columnModel = new ForumGridColumnModel (sandbox.getIssueFields(), checkListDefaults);
                }
        }

        public void setSandbox (Sandbox sandbox) {
                this.sandbox = sandbox;
        }

        public ForumGridPreference (ForumGridPreference other) {
                copyFrom (other);
        }

        public Object clone () {
                return new ForumGridPreference (this);
        }

        /**
         * Shares the sandbox reference but clones the column model, so other.columnModel must be
         * non-null; the fonts are not copied.
         */
        public void copyFrom (ForumGridPreference other) {
                sandbox = other.sandbox;
                columnModel = (ForumGridColumnModel) other.columnModel.clone ();
        }

        public String getColumnName (int columnIndex) {
                Field field = columnModel.getField (columnIndex);
                if (field == null)
                        return "";
                else
                        return field.getName();
        }

        public Field getColumnField (int columnIndex) {
                return columnModel.getField (columnIndex);
        }

    /**
     * Only fields of join type 22 or 17 can be read-only, and a missing field or any other join
     * type counts as writable. For those two types, a field with flag bit 8 set or one that is not
     * editable is read-only.
     */
    public boolean isColumnReadOnly (int column) {
        Field field = getColumnField (column);

        if (field == null || field.getJoinType() != 22 && field.getJoinType() != 17)
            return false;

        if (field != null && (field.getFlags() & 8) != 0)
            return true;

        if (!field.isEditable())
            return true;

        return false;
    }

        public int getColumnWidth (int col) {
                return columnModel.getColumnWidth (col);
        }

        public void setColumnWidth (int col, int width) {
                columnModel.moveColumn (col, width);
        }

        /**
         * Walks from the last column to the first so that removing column i does not shift the
         * indices still to be visited. Each join-type 22 or 17 field is registered with the
         * matching sandbox list, and a column whose field lacks flag 1048576 is removed even after
         * being registered; the result is what pruneBySandbox reports.
         */
        public boolean syncWithSandbox(Sandbox sandbox) {
                for (int i = columnModel.getFieldCount() - 1; i >= 0; i--) {
                        Field field = columnModel.getColumn(i).getField();
                        if (field.getJoinType() == 22) {
                                sandbox.getDocumentFieldList().register(field);
                        }
                        if (field.getJoinType() == 17) {
                                sandbox.getIssueFields().register(field);
                        }
                        if (!field.hasFlags(1048576) ) {
                                columnModel.removeColumn(i);
                        }
                }
                return columnModel.pruneBySandbox (sandbox);
        }

    public int getColumnCount() {
        return columnModel.getFieldCount();
    }

        /**
         * Externalizable implementation.
         */
        public void writeExternal(ObjectOutput out) throws IOException {
                out.writeInt(2);
                out.writeObject(columnModel);
        }

        /**
         * Externalizable implementation.
         * Versions before 2 also stored the header and cell fonts.
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
                // Version 2 is what writeExternal writes. Older streams hold two fonts before the
                // column model, and these are read and adjusted so that the model is read from the
                // right position.
                int version = in.readInt();
                if (version < 2) {
                        headerFont = Util.adjustFont((Font)in.readObject());
                        cellFont = Util.adjustFont((Font)in.readObject());
                }
                columnModel = (ForumGridColumnModel) in.readObject();
        }
}
