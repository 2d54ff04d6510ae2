/*
 * Holds one of three labels, taken from the bundle keys FSTxt, SSTxt and FFTxt, as selectedIndex 0
 * to 2. selectedIndex decides equality, ordering and display, while the superclass string keeps
 * the label text. Parsing tries the labels of a LinkLogicFieldFormat in order and takes the first
 * that matches. Combining two values keeps the lower index for assign and the higher for append.
 * Multiply, increment and matches always throw. Serialization writes a version int, then the
 * superclass state, then the index, and readExternal reads them back in that order.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldOperateException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class FieldLinkLogicData extends FieldStringData {

    public static final long serialVersionUID = -976458817779213563L;

    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.FieldLinkLogicData");
    /**
     * Shared default format whose labels are read once when the class loads. Its positions 0, 1
     * and 2 hold the FSTxt, SSTxt and FFTxt texts.
     */
    public static final LinkLogicFieldFormat format4 = new LinkLogicFieldFormat(
                                                resourceBundle.getString("FSTxt"),
                                                resourceBundle.getString("SSTxt"),
                                                resourceBundle.getString("FFTxt"));

    public FieldFormat getDefaultFormat()
    {
        return format4;
    }

    /**
     * Kept in the range 0 to 2 by the constructors and parsing, because each label lookup indexes
     * a three-element array.
     */
    private int selectedIndex;

    public static class LinkLogicFieldFormat extends FieldFormat {

        public static final long serialVersionUID = 6371958561267669065L;

        public String[] labels = new String[3];

        public LinkLogicFieldFormat(String opt1, String opt2, String opt3) {
            labels[0] = opt1;
            labels[1] = opt2;
            labels[2] = opt3;
        }

        /**
         * The given array is kept, not copied, so a derived format shares its labels with the
         * format it came from.
         */
        private LinkLogicFieldFormat(String[] tmp) {
            labels = tmp;
        }

        /**
         * The start and end arguments are not used, and the result has the same labels as this
         * format.
         */
        public FieldFormat derive(int st, int ed) {
            return new LinkLogicFieldFormat(labels);
        }

        /**
         * Always 3, whatever the length of labels after readExternal, and parseIndex loops over
         * exactly this many entries.
         */
        public int size() {
            return 3;
        }

        public String getLabel(int index) {
            return labels[index];
        }

        public boolean appliesTo(FieldData fieldData) {
            return fieldData instanceof FieldLinkLogicData;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            // The label count goes first, so readExternal can size the array before it reads the
            // labels.
            out.writeInt(labels.length);
            for (int i = 0; i < labels.length; i++) {
                out.writeObject(labels[i]);
            }
        }

        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            super.readExternal(in);
            int size = in.readInt();

            labels = new String[size];
            for (int i = 0; i < size; i++) {
                labels[i] = (String) in.readObject();
            }
        }
    }

    public FieldLinkLogicData() {
        // Index 0 with no sandbox, showing the first default label.
        this((FieldSandbox) null);
    }

    public int getTypeId() {
        return 20;
    }

    public FieldLinkLogicData(FieldSandbox s) {
        super(s,format4.getLabel(0));

        selectedIndex = 0;
    }

    public FieldLinkLogicData(FieldSandbox s, int i) {
        // An index outside 0 to 2 makes format4.getLabel throw ArrayIndexOutOfBoundsException
        // before anything is stored.
        super(s,format4.getLabel(i));

        selectedIndex = i;
    }

    public FieldLinkLogicData(FieldLinkLogicData l) {
        super(l);

        selectedIndex = l.selectedIndex;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // A version value of 0, which readExternal reads and discards.
        out.writeInt(0);
        super.writeExternal(out);

        out.writeInt(selectedIndex);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        in.readInt();
        super.readExternal(in);

        selectedIndex = in.readInt();
    }
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        // Unlike readExternal, this reads no version and no superclass state. It expects the label
        // text as an object and then the index.
        setText((String)in.readObject(), (FieldFormat) null);

        selectedIndex = in.readInt();
    }

    public void resetState() {
        // Puts the index back to 0 along with the superclass state.
        super.resetState();

        selectedIndex = 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    // parse a String and set the value of this object, as defined by the
    // specified format.  Return number of beginning characters used
    // constructing the new data.
    public int parse2(String s, FieldFormat format) {

        // The value called index is in fact the count of characters consumed from parseIndex. No
        // match gives -1, which becomes 0 and leaves the value unchanged.
        int index = parseIndex(s,format);
        if (index == -1)
            index = 0;
        return index;

    }

    public int parseIndex(String s, FieldFormat format) {
        // Any other format, or null, falls back to the shared default labels.
        LinkLogicFieldFormat f;
        if (format instanceof LinkLogicFieldFormat)
            f = (LinkLogicFieldFormat) format;
        else
            f = format4;

        // Labels are tried in the order 0, 1, 2 and the first one that matchKeyword accepts wins.
        // For example, a match on label 1 stores the full label text in the superclass, sets
        // selectedIndex to 1 and returns the matched count.
        for (int i = 0; i < f.size(); i++) {
            String item = f.getLabel(i);
            int count = matchKeyword(s, item);
            if (count > 0) {
                super.parse2(item,null);
                selectedIndex = i;
                return count;
            }
        }
        return -1;
    }

    public FieldData multiply(FieldSandbox sb, FieldData data)
            throws FieldOperateException {
        throw new FieldOperateException();
    }

    /**
     * Only another link-logic value is accepted, which matches the instanceof checks in assign and
     * append.
     */
    public boolean acceptsOperand(FieldData data) {
        if (data instanceof FieldLinkLogicData)
            return true;
        return false;
    }

    /**
     * Two values are equal when their indexes are equal, whatever their stored text or sandbox.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FieldLinkLogicData
                && this.selectedIndex == ((FieldLinkLogicData) obj).selectedIndex)
            return true;
        return false;

    }

    /**
     * For two link-logic values the result is the index difference, so 2 compared with 0 gives 2.
     * Against editable data, any index above 0 ranks higher and index 0 ties. Any other data is
     * ordered by type code.
     */
    public int compareValues(FieldSandbox sb, FieldData data) {
        if (data instanceof FieldLinkLogicData)
            return this.selectedIndex
                    - ((FieldLinkLogicData) data).selectedIndex;

        if (data.isEditable())
            return (selectedIndex > 0) ? 1 : 0;

        return this.getTypeCode() - data.getTypeCode();
    }

    public FieldData assign(FieldSandbox sb, FieldData data)
            throws FieldOperateException {
        // Keeps the lower index, so index 2 assigned from index 1 becomes 1. Data of another type
        // leaves this value as it was.
        if (data instanceof FieldLinkLogicData) {
            this.selectedIndex = Math
                    .min(selectedIndex, ((FieldLinkLogicData) data).selectedIndex);
        }

        return this;
    }

    public FieldData append(FieldSandbox sb, FieldData data)
            throws FieldOperateException {
        if (data instanceof FieldLinkLogicData) {
            // Keeps the higher index, so index 0 appended with index 2 becomes 2.
            this.selectedIndex = Math
                    .max(selectedIndex, ((FieldLinkLogicData) data).selectedIndex);
        }

        return this;
    }

    public FieldData increment(FieldSandbox sb, FieldData data)
            throws FieldOperateException {
        throw new FieldOperateException();
    }

    public FieldBooleanData matches(FieldSandbox sb, FieldData data)
            throws FieldOperateException {
        throw new FieldOperateException();
    }

    public String getStringValue() {

        // Built from the index and the default labels, not from the stored superclass text.
        return labelForIndex(selectedIndex);
    }

    public static String labelForIndex(int i) {
        return format4.getLabel(i);
    }

    public String format2(FieldFormat format) {

        // A link-logic format gives its own label for the index, and any other format gives the
        // default label.
        if (format instanceof LinkLogicFieldFormat)
            return ((LinkLogicFieldFormat) format).getLabel(selectedIndex);
        else
            return labelForIndex(selectedIndex);
    }

    public Object clone() {
        return new FieldLinkLogicData(this);
    }
}
