/*
 * Builds, for one sandbox, the seventeen fields that read task values out of a user data block.
 * The constructor gives each field a fixed id under provider 64 and a data object of the value's
 * kind, bound to the sandbox. InternalField.fetchData then looks the field up in the block of
 * whatever provider it is asked about.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/**
 * The fields under which a "my work" task keeps its own values in its user data block (work, dates, status ...).
 * Each is a key of the block; its value is read back from the block of the object it is asked about.
 */
public class InternalFields {

    /**
     * Shared by every InternalField: the InternalField constructor hands it to DefaultField
     * together with the field's key.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.InternalFields");

    /**
     * The provider id that every InternalField passes to DefaultField; the field ids given in the
     * constructor are numbered within it.
     */
    public static final int PROVIDER_ID = 64;

    public final Field nameField;
    public final Field workField;
    public final Field effortField;
    public final Field durationField;
    public final Field costField;
    public final Field percentCompleteField;
    public final Field startDateField;
    public final Field finishDateField;
    public final Field dueDateField;
    public final Field createdDateField;
    public final Field modifiedDateField;
    public final Field milestoneField;
    public final Field statusField;
    public final Field priorityField;
    public final Field assignmentField;
    public final Field summaryField;
    public final Field noteField;

    /**
     * Each field gets a new data object bound to the given sandbox, so two InternalFields
     * instances share no Field objects. Field ids run from 0 to 16 with no gaps or repeats, so the
     * next free id is 17.
     */
    public InternalFields(Sandbox sandbox) {
        nameField = new InternalField(0, "Name", new FieldStringData(sandbox));
        // Work, effort, duration, cost and percent complete hold doubles; start to modified hold
        // dates; milestone is the only boolean.
        workField = new InternalField(1, "Work", new FieldDoubleData(sandbox));
        effortField = new InternalField(2, "Effort", new FieldDoubleData(sandbox));
        durationField = new InternalField(3, "Duration", new FieldDoubleData(sandbox));
        costField = new InternalField(4, "Cost", new FieldDoubleData(sandbox));
        percentCompleteField = new InternalField(5, "Percent_Complete", new FieldDoubleData(sandbox));
        startDateField = new InternalField(6, "Start", new FieldDateData(sandbox));
        finishDateField = new InternalField(7, "Finish", new FieldDateData(sandbox));
        dueDateField = new InternalField(8, "Due_Date", new FieldDateData(sandbox));
        createdDateField = new InternalField(9, "Created", new FieldDateData(sandbox));
        modifiedDateField = new InternalField(10, "Modified", new FieldDateData(sandbox));
        milestoneField = new InternalField(11, "Milestone", new FieldBooleanData(sandbox));
        statusField = new InternalField(12, "Status", new FieldStringData(sandbox));
        priorityField = new InternalField(13, "Priority", new FieldStringData(sandbox));
        assignmentField = new InternalField(14, "Assignment", new FieldStringData(sandbox));
        summaryField = new InternalField(15, "Summary", new FieldStringData(sandbox));
        noteField = new InternalField(16, "Note", new FieldStringData(sandbox));
    }

    /** A field whose value is the one kept for it in the object's user data block. */
    public static class InternalField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public InternalField() {
        }

        /**
         * The key and the shared bundle go to DefaultField unchanged, together with PROVIDER_ID
         * and the parent operator.
         */
        public InternalField(int fieldId, String key, FieldData data) {
            super(PROVIDER_ID, fieldId, 1, InternalFields.bundle, key, data, FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // Yields null rather than throwing when there is no provider or the provider has no
            // user data block.
            UserDataBlock block = provider != null ? provider.getUserDataBlock() : null;
            // The field itself is the lookup key in the block, and the slot is passed on
            // unchanged.
            return block != null ? block.getFieldData(sandbox, this, slot) : null;
        }
    }
}
