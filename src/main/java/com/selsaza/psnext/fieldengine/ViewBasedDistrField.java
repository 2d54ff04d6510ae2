package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

/**
 * A distributed field whose values come from the records of a custom view: each record gives a
 * value (the data column) spread over its dates, from the start date column to the end date
 * column, or, when the end is computed, over one bucket of the time scale from the start.
 */
public class ViewBasedDistrField extends UserField implements ViewBasedField {
    public static final long serialVersionUID = -8855302714360117207L;

    /** The slot list of one provider's values, marked while it is being edited. */
    public static class ViewDistrFieldDataSlotList extends DistrDoubleSlotList {
        public static final long serialVersionUID = -6083934826124517395L;

        private boolean editing;

        public ViewDistrFieldDataSlotList() {
            super();
        }

        public ViewDistrFieldDataSlotList(ViewDistrFieldDataSlotList other) {
            super(other);
            editing = other.editing;
        }

        public boolean isEditing() {
            return editing;
        }

        public void setEditing(boolean editing) {
            this.editing = editing;
        }

        @Override
        public Object clone() {
            return new ViewDistrFieldDataSlotList(this);
        }
    }

    public Field dataField;
    public Field startDateField;
    public Field endDateField;
    public TimeScale timeScale;
    public boolean endDateIsStart;

    public ViewBasedDistrField() {
    }

    /**
     * @param endDateField null when the end is computed from the start and the time scale
     * @param endDateIsStart whether each record covers only its start date
     */
    public ViewBasedDistrField(Field dataField, Field startDateField, Field endDateField, TimeScale timeScale,
            boolean endDateIsStart, int providerId, int fieldId) {
        super(providerId, fieldId, 8192, dataField != null ? dataField.getDataCopy() : new FieldDoubleData(),
                FieldDataOperator.getSumOperator());
        this.dataField = dataField;
        this.startDateField = startDateField;
        this.endDateField = endDateField;
        this.timeScale = timeScale;
        this.endDateIsStart = endDateIsStart;
        if (dataField != null)
            setDefaultText(MessageFormat.format(UserField.messages.getString("DistrViewFieldName"), dataField.getBaseName()));
    }

    public ViewBasedDistrField(ViewBasedDistrField other) {
        super(other);
        dataField = other.dataField;
        startDateField = other.startDateField;
        endDateField = other.endDateField;
        timeScale = other.timeScale;
        endDateIsStart = other.endDateIsStart;
    }

    @Override
    public Object clone() {
        return new ViewBasedDistrField(this);
    }

    public Field getSourceField() {
        return dataField;
    }

    public Field getDataField() {
        return dataField;
    }

    public Field getStartDateField() {
        return startDateField;
    }

    public Field getEndDateField() {
        return endDateField;
    }

    /** Whether the end of a record's dates comes from the time scale rather than a column. */
    public boolean isEndDateComputed() {
        return endDateField == null;
    }

    public TimeScale getTimeScale() {
        return timeScale;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        super.writeExternal(out);
        out.writeObject(DummyField.toSerializable(dataField));
        out.writeObject(DummyField.toSerializable(startDateField));
        out.writeObject(DummyField.toSerializable(endDateField));
        out.writeObject(timeScale);
        out.writeBoolean(endDateIsStart);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
        dataField = DummyField.readField(in);
        startDateField = DummyField.readField(in);
        endDateField = DummyField.readField(in);
        timeScale = (TimeScale) in.readObject();
        endDateIsStart = in.readBoolean();
    }

    /** The provider's value over the range; a reset value when it has none. */
    @Override
    public FieldData fetchData(FieldSandbox sb, FieldDataProvider fdp, Slot range) {
        UserData ud = getUserData(fdp);
        FieldData fd = null;
        if (ud != null)
            fd = ud.getData(sb, range);
        if (fd == null) {
            fd = getDataCopy();
            fd.resetState();
        }
        return fd;
    }

    @Override
    public boolean hasProviderId(int providerId) {
        return super.hasProviderId(providerId) || (dataField != null && dataField.hasProviderId(providerId));
    }
}
