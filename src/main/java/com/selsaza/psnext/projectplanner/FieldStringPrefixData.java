/*
 * String data made of an optional prefix, a separator and a nested value. The nested value is held
 * in valueData, the prefix in its own field, and the whole combined text in the string superclass.
 * The constructor builds the text from a given prefix and value, and parse2 splits input at the
 * first separator, so the prefix and valueData change together with the text. compareValues orders
 * values by prefix first and by nested value when the prefixes are equal. Serialization adds the
 * separator, nested value and prefix after the superclass state.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/***************
 * FieldStringData subclass that contains an additional prefix.
 */
public class FieldStringPrefixData extends FieldStringData {
    public static final long serialVersionUID = -8444735924811165995L;

    public boolean isValid(FieldSandbox s) { // OVERRIDE
        // Valid only when both the string part and the nested value are valid.
        if (super.isValid(s))
            return valueData.isValid(s);
        return false;
    }

    /**
     * '.' is used only by the no-argument constructor, since the other constructors set the
     * separator passed to them, for example ':' in FieldIdNumData.
     */
    private char separator = '.';
    private FieldData valueData = null ;

    /**
     * Stays null when the constructor gets a null prefix, and compareValues then uses the
     * superclass comparison.
     */
    private String prefix;

    public FieldStringPrefixData() {
        super();
    }

    public FieldStringPrefixData(FieldSandbox s,char separator, FieldData data) {
        this(s,null, separator,data);
    }

    public FieldStringPrefixData(FieldSandbox s,String prefix, char separator, FieldData data) {
        super(s);
        this.separator = separator;
        // data.clone() is stored rather than data itself, and data must be non-null.
        this.valueData = (FieldData) data.clone();
        StringBuffer sb;
        if( prefix==null ) {
            // Only the parameter is set to empty here, so the prefix field stays null, and the
            // string state is reset instead of parsed.
            prefix = "" ;
            this.resetState();
        } else {
            this.prefix = prefix;
            sb = new StringBuffer();
            // An empty prefix adds no separator. For example, prefix "A", separator ':' and a
            // value that formats as "12" give "A:12", while prefix "" gives "12".
            if (prefix.length()>0) {
                sb.append(prefix);
                sb.append(separator);
            }
            sb.append(data.format2(null));
            super.parse2(sb.toString(),null);
        }
    }

    public FieldStringPrefixData(FieldStringPrefixData value) {
        super(value);
        this.separator = value.separator;
        // The nested value is cloned, so the copy does not keep the original's valueData object.
        this.valueData = (FieldData) value.valueData.clone();
        this.prefix = value.prefix;
    }

    public void writeExternal(ObjectOutput dest) throws IOException {
        // A version value of 0, which readExternal reads and discards.
        dest.writeInt(0); // version
        super.writeExternal(dest);

        // writeValue writes the separator, then the nested value, then the prefix, and readValue
        // must read them in that order.
        writeValue(dest);
    }
    public void writeValue(ObjectOutput dest) throws IOException {
        dest.writeChar(this.separator);
        dest.writeObject(this.valueData);
        dest.writeObject(this.prefix);
    }

    public int getTypeId() {
        return 21;
    }

    public void readExternal(ObjectInput src)
            throws IOException, ClassNotFoundException {
        src.readInt(); // version
        super.readExternal(src);

        readValue(src);
    }
    public void readExtra(ObjectInput src)
            throws IOException, ClassNotFoundException {
        // Unlike readExternal, this reads no version and no superclass state, only the text object
        // followed by the value fields.
        setText((String)src.readObject(), (FieldFormat) null);
        readValue(src);
    }
    public void readValue(ObjectInput src) throws IOException, ClassNotFoundException {
        this.separator = src.readChar();
        this.valueData = (FieldData) src.readObject();

        this.prefix = (String) src.readObject();
    }

    // parse a String and set the prefix and value of this object, as defined
    // by the specified format.  Return number of beginning characters used
    // constructing the new data.
    public int parse2(String s,FieldFormat fmt) {
        // For example, with s = "  AB:12" and ':' as separator, offset becomes 2, index is 2,
        // valueString becomes "12" and offset becomes 5. The prefix is then s.substring(2, 4),
        // which is "AB".
        int offset = FieldData.skipWhitespace(s);

        String valueString = s.substring(offset);

        // Only the first separator splits the text, so any later separators are passed on to the
        // nested value.
        int index = valueString.indexOf(separator);
        if (index >= 0) {
            valueString = valueString.substring(index + 1);
            offset = offset + index + 1;
        }

        // An index of 0 means a leading separator, so the prefix is empty. The prefix is cut from
        // s after the leading whitespace, so leading spaces are not part of it.
        if (index > 0) {
            this.prefix = s.substring(offset - index - 1, offset - 1);
        } else
            this.prefix = "";

        // The prefix has already been set before this point, so if the nested value consumes
        // nothing, 0 is returned with the new prefix kept and the superclass text unchanged.
        int length = valueData.parse2(valueString,null);
        if (length > 0)
            return super.parse2(s.substring(0,offset+length),fmt);
        return 0;
    }

    public Object clone() {
        return new FieldStringPrefixData(this);
    }

    public int compareValues(FieldSandbox s, FieldData operand) {
        // compare using prefix with field data compare functions
        if (operand instanceof FieldStringPrefixData) {
            FieldStringPrefixData value2 = (FieldStringPrefixData) operand;
            // A null prefix on either side skips the prefix comparison and uses the superclass
            // comparison.
            if (this.prefix!=null && value2.prefix!=null) {
                // The nested values decide the order only when the prefixes are equal. Otherwise
                // Util.compare orders the prefixes and the nested values are not looked at.
                if (Util.isEqual(this.prefix,value2.prefix))
                    return valueData.compareValues(s,value2.valueData);
                else
                    return Util.compare(this.prefix,value2.prefix);
            }
        }

        // Data of another type, or a null prefix, falls back to the superclass string comparison.
        return super.compareValues(s,operand);

    }
}
