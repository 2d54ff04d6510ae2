package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Holds an ordered list of FieldSets; lookups scan from the end, so a later FieldSet takes
 * precedence over an earlier one whose filter also matches.
 */
public class GanttLabelStyle implements Externalizable {
    private LinkedNodeList fieldSets;

    public static ResourceBundle s_resources = ExtResourceBundle.getBundle("projectplanner.GanttLabelStyle");

    /**
     * Default constructor.
     */
    public GanttLabelStyle() {
    }

    /**
     * Constructs a GanttLabelStyle holding one default FieldSet, built either from the unscheduled or from the
     * scheduled label defaults of the sandbox.
     */
    public GanttLabelStyle(Sandbox sandbox, boolean unscheduled) {
        // Only the matching label default is used: field positions 2 and 3 take the label and
        // sub-label, positions 0 and 1 stay empty.
        fieldSets = new LinkedNodeList();
        if (unscheduled) {
            // The first argument to findField differs from the scheduled branch (1 here, 2 there);
            // when no filter is found the style is left with no FieldSet at all.
            FilterField filter = (FilterField) sandbox.createFilterField(1, s_resources.getString("_No_Filter_"));
            if (filter != null) {
                FieldSet fieldSet = new FieldSet();
                fieldSet.setFilterField(filter);
                fieldSet.setField(2, sandbox.getUnscheduledLabelDefaults().unscheduledLabel);
                fieldSet.setField(3, sandbox.getUnscheduledLabelDefaults().unscheduledSubLabel);
                fieldSets.add(fieldSet);
            }
        } else {
            FilterField filter = (FilterField) sandbox.createFilterField(2, s_resources.getString("_No_Filter_"));
            if (filter != null) {
                FieldSet fieldSet = new FieldSet();
                fieldSet.setFilterField(filter);
                fieldSet.setField(2, sandbox.getScheduledLabelDefaults().scheduledLabel);
                fieldSet.setField(3, sandbox.getScheduledLabelDefaults().scheduledSubLabel);
                fieldSets.add(fieldSet);
            }
        }
    }

    /**
     * Copy constructor.
     */
    public GanttLabelStyle(GanttLabelStyle other) {
        // Each FieldSet is cloned so that edits to the copy do not reach the source, but the
        // cloned FieldSets still share their Field and Font objects.
        fieldSets = new LinkedNodeList();
        ExtIterator it = other.fieldSets.extIterator();
        it.toFirst();
        while (it.hasNext()) {
            FieldSet otherSet = (FieldSet) it.next();
            fieldSets.add(otherSet.clone());
        }
    }

    /**
     * Create and return a copy of this GanttLabelStyle; each FieldSet is cloned.
     */
    @Override
    public Object clone() {
        return new GanttLabelStyle(this);
    }

    // External methods
    public static final long serialVersionUID = -8004940376699497594L;
    /**
     * Write this GanttLabelStyle to the specified ObjectOutput.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Leading format version written ahead of the data; readExternal reads and discards it, so
        // the layout after it must stay unchanged.
        out.writeInt(0);
        out.writeObject(fieldSets);
    }

    /**
     * Read data from the specified ObjectInput and use it to construct this GanttLabelStyle.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is consumed only to keep the stream aligned.
        in.readInt();
        fieldSets = (LinkedNodeList) in.readObject();
    }

    /**
     * Apply the given Font to every FieldSet of this GanttLabelStyle.
     */
    public void applyFont(Font font) {
        ExtIterator it = fieldSets.extIterator();
        it.toFirst();
        while (it.hasNext()) {
            FieldSet fieldSet = (FieldSet) it.next();
            FieldSet.assignFont(fieldSet, font);
        }
    }

    /**
     * Get a FieldSet for this GanttLabelStyle. Note that there may be any number of FieldSets associated with a
     * GanttLabelStyle.
     */
    public FieldSet getFieldSet(int num) {
        // Indexes beyond the end give null instead of an exception; a negative index is passed on
        // to the list unchecked.
        if (num < fieldSets.size()) {
            return (FieldSet) fieldSets.get(num);
        } else {
            return null;
        }
    }

    /**
     * Add a FieldSet to the end of those already defined for this GanttLabelStyle.
     */
    public void addFieldSet(FieldSet fieldSet) {
        fieldSets.add(fieldSet);
    }

    /**
     * Add a new FieldSet to this GanttLabelStyle at position num.
     */
    public void insertFieldSet(int num, FieldSet fieldSet) {
        // Unlike removeFieldSet, the index here is not range-checked before being handed to the
        // list.
        fieldSets.add(num, fieldSet);
    }

    /**
     * Remove the specified FieldSet from this GanttLabelStyle.
     */
    public void removeFieldSet(int num) {
        // Out-of-range indexes at or past the end are ignored silently.
        if (num < fieldSets.size()) {
            fieldSets.remove(num);
        }
    }

    /**
     * Get the number of FieldSets currently assigned to this GanttLabelStyle.
     */
    public int getFieldSetCount() {
        return fieldSets.size();
    }

    /**
     * Remove any FieldSet that has no filter field from this GanttLabelStyle.
     */
    public void removeEmptySets() {
        ExtIterator it = fieldSets.extIterator();
        it.toFirst();
        while (it.hasNext()) {
            FieldSet fieldSet = (FieldSet) it.next();
            // Removal goes through the iterator so that the walk stays valid while elements are
            // dropped.
            if (fieldSet.filterField == null) {
                it.remove();
            }
        }
    }

    /**
     * Find and return the last <CODE>FieldSet</CODE> whose filter matches the values described by
     * <CODE>provider</CODE> and <CODE>iterator</CODE>. An empty FieldSet is returned when none matches.
     */
    public FieldSet findMatchingFieldSet(FieldSandbox sandbox, FieldDataProvider provider, ExtIterator iterator) {
        FieldBooleanData data;
        ExtIterator it = fieldSets.extIterator();
        // Walks backwards, so the last matching FieldSet wins, as the method comment states.
        it.toLast();
        while (it.hasPrevious()) {
            FieldSet fieldSet = (FieldSet) it.previous();
            if (fieldSet.getFilterField() == null) {
                continue;
            }
            try {
                // A filter that belongs to a different data provider than the one given is treated
                // as matching; a null provider always evaluates the filter itself.
                if (provider != null && fieldSet.getFilterField().getDataProviderId() != provider.getFieldDataProviderId()) {
                    data = new FieldBooleanData(sandbox, true);
                } else {
                    data = (FieldBooleanData) (fieldSet.getFilterField()).getData(sandbox, provider, null, iterator, null);
                }
                if (data != null && data.isTrue()) {
                    return fieldSet;
                }
            } catch (FieldGetDataException e) {
            }
        }
        // Return a empty FieldSet
        return new FieldSet();
    }

    /**
     * Check to see if the parameter field is used by this GanttLabelStyle.
     */
    public boolean containsField(Field field) {
        ExtIterator it = fieldSets.extIterator();
        it.toFirst();
        while (it.hasNext()) {
            FieldSet fieldSet = (FieldSet) it.next();
            if (fieldSet.containsField(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronize all Fields assigned to this GanttLabelStyle with a specific Sandbox. FieldSets whose filter field
     * cannot be found in the Sandbox are removed.
     */
    public boolean updateFieldSets(FieldSandbox sandbox) {
        // success is never set to false, so this always returns true; callers see failures only as
        // FieldSets that have been removed.
        boolean success = true;
        ExtIterator it = fieldSets.extIterator();
        it.toFirst();
        while (it.hasNext()) {
            FieldSet fieldSet = (FieldSet) it.next();
            if (!fieldSet.refreshFields(sandbox)) {
                // A FieldSet is dropped only when its filter cannot be resolved in the sandbox; it
                // is kept even if some of its label fields become null.
                it.remove();
            }
        }
        return success;
    }

    /**
     * Four label field slots plus an optional filter and font; the array length is fixed at 4 by
     * every constructor.
     */
    public static class FieldSet implements Externalizable {
        private Field[] fields;
        public Field filterField;
        private Font font;

        /**
         * Default constructor.
         */
        public FieldSet() {
            filterField = null;
            fields = new Field[4];
            for (int i = 0; i < 4; i++)
                fields[i] = null;
            font = null;
            initFont();
        }

        /**
         * Assign a default Font to this FieldSet. The assignment only takes place when
         * Util.isGraphicsEnvironment() returns true.
         */
        private void initFont() {
            // In a headless environment the font stays null, and getFont will retry each time it
            // is called.
            if (Util.isGraphicsEnvironment()) {
                font = new Font("SansSerif", Font.PLAIN, 12);
            }
        }

        /**
         * Copy constructor.
         */
        public FieldSet(FieldSet other) {
            // A shallow copy: the Field and Font references are shared, not duplicated.
            filterField = other.filterField;
            fields = new Field[4];
            for (int i = 0; i < 4; i++)
                fields[i] = other.fields[i];
            font = other.font;
        }

        /**
         * Get the current Font associated with this FieldSet. If no Font has been assigned, initFont() will be called
         * to assign the default Font.
         */
        public Font getFont() {
            if (font == null) {
                initFont();
            }
            return font;
        }

        /**
         * Assign a new Font to this FieldSet.
         */
        public void setFont(Font font) {
            this.font = font;
        }

        /**
         * Determine if this FieldSet is equal to another.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof FieldSet) {
                FieldSet otherSet = (FieldSet) other;
                // Fields are compared by identity, not equals, so equal FieldSets must refer to
                // the very same Field instances.
                if (filterField != otherSet.filterField) {
                    return false;
                }
                for (int i = 0; i < 4; i++) {
                    if (fields[i] != otherSet.fields[i]) {
                        return false;
                    }
                }
                if (font == null) {
                    return otherSet.font == null;
                } else {
                    return font.equals(otherSet.font);
                }
            } else {
                return false;
            }
        }

        /**
         * Create and return a copy of this FieldSet.
         */
        @Override
        public Object clone() {
            return new FieldSet(this);
        }

        // External mapping methods
        public static final long serialVersionUID = 3525642954219309453L;
        /**
         * Write this FieldSet to the specified ObjectOutput.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Version 1 adds the font after the fields; readExternal skips the font for version 0
            // streams.
            out.writeInt(1);
            out.writeObject(filterField);
            out.writeObject(fields);
            out.writeObject(font);
        }

        /**
         * Read data from the specified ObjectInput and use it to construct this FieldSet.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            // The stored filter must be a FilterField, otherwise the cast throws
            // ClassCastException.
            filterField = (FilterField) in.readObject();
            fields = (Field[]) (Field[]) in.readObject();
            // Version 0 streams carry no font, so font stays null until getFont assigns the
            // default.
            if (version > 0) {
                Font font = (Font) in.readObject();
                this.font = Util.normalizeFont(font);
            }
        }

        /**
         * Determine if the parameter field is used by this FieldSet.
         */
        public boolean containsField(Field field) {
            for (int i = 0; i < 4; i++) {
                if (fields[i] != null) {
                    if (fields[i].dependsOn(field)) {
                        return true;
                    }
                }
            }
            if (filterField != null) {
                return filterField.dependsOn(field);
            }
            return false;
        }

        /**
         * Synchronize all Fields in this FieldSet with the specified Sandbox.
         */
        public boolean refreshFields(FieldSandbox sandbox) {
            for (int i = 0; i < 4; i++) {
                if (fields[i] != null) {
                    // inSandbox may return null, in which case that label slot becomes empty
                    // without failing the refresh.
                    fields[i] = (Field) fields[i].inSandbox(sandbox);
                }
            }
            if (filterField != null) {
                filterField = (Field) filterField.inSandbox(sandbox);
                if (filterField == null) {
                    return false;
                }
                // A filter without a field id is a formula of its own: it is validated in the
                // sandbox now.
                if (filterField.getFieldId() < 0) {
                    filterField.validate(sandbox);
                }
            }
            return true;
        }

        /**
         * Return the array of Fields for this FieldSet.
         */
        public Field[] getFields() {
            // Returns the internal array itself; changes made to it alter this FieldSet directly.
            return fields;
        }

        /**
         * Get the Field that has been assigned to the specified position in this FieldSet.
         */
        public Field getField(int num) {
            // num must lie between 0 and 3, or an ArrayIndexOutOfBoundsException is thrown.
            return fields[num];
        }

        /**
         * Assign a Field to (or remove a Field from) this FieldSet. Passing null to this method will remove any Field
         * that is currently assigned at that position.
         */
        public void setField(int num, Field field) {
            fields[num] = field;
        }

        /**
         * Get the FilterField that is currently assigned to this FieldSet.
         */
        public FilterField getFilterField() {
            return (FilterField) filterField;
        }

        /**
         * Assign a FilterField to this FieldSet.
         */
        public void setFilterField(FilterField filterField) {
            this.filterField = filterField;
        }

        /**
         * Associate a pre-existing Font with the parameter FieldSet.
         */
        public static Font assignFont(FieldSet fieldSet, Font font) {
            fieldSet.font = font;
            return font;
        }
    }
}
