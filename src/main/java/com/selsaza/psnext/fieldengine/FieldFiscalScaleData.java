package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ResolveMode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 *
 * Implements a fiscal scale data field object.
 */
public class FieldFiscalScaleData extends FieldStringData {
    /**
     * Generated ID for serialization version compatibility
     */
    public static final long serialVersionUID = -3002749977860867507L;

    /**
     * The resource bundle for this class
     */
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("fieldengine.FieldFiscalScaleData");

    /**
     * Null means no scale; a negative internal id marks a scale that is not linked, which format2
     * shows as a quoted label.
     */
    private FiscalTimeScale fiscalScale;

    /**
     * Creates an unlinked fiscal scale field object with no fiscal scale set.
     */
    public FieldFiscalScaleData() {
        this((FieldSandbox) null);
    }

    /**
     * Creates an expression-linked fiscal scale field object.
     *
     * @param exp the expression in which to create the field.
     */
    public FieldFiscalScaleData(FieldSandbox exp) {
        super(exp);
        resetState();
    }

    /**
     * Creates an expression-linked fiscal scale value initialized to the specified scale.
     *
     * @param exp         the expression in which to create the field.
     * @param fiscalScale the new value for the field.
     */
    public FieldFiscalScaleData(FieldSandbox exp, FiscalTimeScale fiscalScale) {
        super(exp);
        this.fiscalScale = fiscalScale;
    }

    /**
     * Copy constructor.
     *
     * @param other the field data object to be copied.
     */
    public FieldFiscalScaleData(FieldFiscalScaleData other) {
        super(other);
        this.fiscalScale = other.fiscalScale;
    }

    /**
     * Writes the internal state to an <code>ObjectOutput</code>.
     *
     * @param output the <code>ObjectOutput</code> to save to.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(0);
        super.writeExternal(output);
        writeValue(output);
    }

    /**
     * Writes the internal state to an <code>ObjectOutput</code>.
     *
     * @param output the <code>ObjectOutput</code> to save to.
     */
    @Override
    public void writeValue(ObjectOutput output) throws IOException {
        output.writeObject(fiscalScale);
    }

    /**
     * Reads the internal state from an <code>ObjectInput</code>.
     *
     * @param input the <code>ObjectInput</code> to read from.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        input.readInt();
        super.readExternal(input);
        readValue(input);
    }

    /**
     * Reads the internal state from an <code>ObjectInput</code>. This version overrides the superclass implementation to get a
     * string from the input stream.
     *
     * @param input the <code>ObjectInput</code> to read from.
     */
    @Override
    public void readExtra(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the string value first, then the scale, the same order that writeExternal writes
        // the subclass value after the superclass.
        String value = (String) input.readObject();

        setValue(value);
        readValue(input);
    }

    /**
     * Reads the internal state from an <code>ObjectInput</code>.
     *
     * @param input the <code>ObjectInput</code> to read from.
     */
    @Override
    public void readValue(ObjectInput input) throws IOException, ClassNotFoundException {
        fiscalScale = (FiscalTimeScale) input.readObject();
    }

    /**
     * Returns the type code for the field.
     *
     * @return the type code for a fiscal scale field.
     */
    @Override
    public int getTypeCode() {
        return 18;
    }

    /**
     * Returns the unique internationalized text label identifying this type of field.
     *
     * @return the localized label stored under the key <code>"fiscal_period"</code>.
     */
    @Override
    public String getText() {
        return bundle.getString("fiscal_period");
    }

    /**
     * Resets the field to contain an empty string and no fiscal scale.
     */
    @Override
    public void resetState() {
        super.resetState();
        fiscalScale = null;
    }

    /**
     * Returns the fiscal scale.
     *
     * @return the current fiscal scale value.
     */
    public FiscalTimeScale getFiscalScale() {
        return fiscalScale;
    }

    /**
     * Parses the value and tells whether the string completely represents a valid value for the field.
     *
     * @param value  the value to be parsed.
     * @param format the format to use in parsing the value (may be null).
     * @return true if the string represents a valid string field value.
     * @see #parse2(String, FieldFormat)
     */
    @Override
    public boolean parsesFully(String value, FieldFormat format) {
        // Blank input clears the scale and counts as a full parse.
        if (value.trim().length() == 0) {
            this.fiscalScale = null;
            return true;
        }
        int i = tryParse(value, format);
        // Full only when the matched name is followed by nothing but whitespace.
        return i > 0 && value.substring(i).trim().length() <= 0;
    }

    /**
     * Parses the specified string to extract a value for the field, modifying its value. The method is applied to fields when the
     * contents must be tentatively parsed at each keystroke in data entry mode.
     *
     * @param value  the value to be parsed
     * @param format the <code>FieldFormat</code> to be applied to the value (may be null)
     * @return the number of characters from the value that were successfully parsed
     * @see #parsesFully
     */
    @Override
    public int parse2(String value, FieldFormat format) {
        // Blank input clears the scale and reports the whole string as consumed.
        if (value.trim().length() == 0) {
            this.fiscalScale = null;
            return value.length();
        }
        return tryParse(value, format);
    }

    /**
     * Attempts to parse the next portion of the string as a fiscal scale name, keeping the best matching scale.
     *
     * @param value  the value to be parsed
     * @param format the <code>FieldFormat</code> to be applied to the value (may be null)
     * @return number of characters from the beginning of the string that were consumed by the parse
     * @see #parsesFully
     * @see #parse2
     */
    @Override
    public int tryParse(String value, FieldFormat format) {
        int score, bestScore = 0;

        // Without a sandbox there is no list to match against, so 0 is returned and the scale is
        // unchanged.
        if (sandbox != null) {
            FiscalTimeScale fiscalScale;
            ExtIterator iter = sandbox.getFiscalPeriodList().extIterator();
            iter.toFirst();
            while (iter.hasNext()) {
                fiscalScale = (FiscalTimeScale) iter.current();
                score = FieldData.matchKeyword(value, fiscalScale.getName());
                // A later scale wins only with a strictly higher score, so of equal matches the
                // first in the list is kept.
                if (score > bestScore) {
                    bestScore = score;
                    this.fiscalScale = fiscalScale;
                }
                iter.next();
            }
        }
        return bestScore;
    }

    /**
     * Looks up an expression link for the fiscal-scale value in the specified expression coding space.
     *
     * @param exp the expression in which to create the field.
     * @return true if a link was successfully established or there was no link on entry.
     */
    @Override
    public boolean validate4(FieldSandbox exp) {
        setSandbox(exp);
        // Nothing to resolve: no sandbox, no scale, or a scale that is not linked.
        if (exp == null || fiscalScale == null || fiscalScale.getInternalId() < 0) {
            return true;
        }

        FiscalTimeScale fiscalScale2;
        ExtIterator iter = sandbox.getFiscalPeriodList().extIterator();
        iter.toFirst();
        while (iter.hasNext()) {
            fiscalScale2 = (FiscalTimeScale) iter.current();
            // Matches by name or by internal id, depending on the sandbox mode; the first match
            // replaces the stored object.
            if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
                if (fiscalScale2.getName().equals(fiscalScale.getName())) {
                    fiscalScale = fiscalScale2;
                    return true;
                }
            } else if (fiscalScale2.getInternalId() == fiscalScale.getInternalId()) {
                fiscalScale = fiscalScale2;
                return true;
            }
            iter.next();
        }
        // Returns true even when no match is found, and the old object is kept.
        return true;
    }

    /**
     * Returns the string value of the fiscal scale data field object, as given by <code>toString</code>.
     *
     * @return the name associated with the fiscal scale data field object .
     */
    @Override
    public String getStringValue() {
        return toString();
    }

    /**
     * Returns a textual representation of the fiscal scale ignoring it's linkage.
     *
     * @param format the string format to apply to the output (may be null)
     * @return the fiscal scale name, a quoted label for unlinked scales, or an empty string
     */
    @Override
    public String format2(FieldFormat format) {
        if (fiscalScale != null) {
            if (fiscalScale.getInternalId() < 0) {
                return "\"" + fiscalScale.getUnitList().getLabel() + "\"";
            } else {
                return fiscalScale.getName();
            }
        }
        return "";
    }

    /**
     * Formats this object according to a specified default format. This implementation returns the result of the <code>toString</code>
     * method.
     */
    @Override
    public String formatWithDefault() {
        return toString();
    }

    /**
     * Makes a copy of this data object.
     *
     * @return a copy of type <code>FieldData</code>.
     */
    @Override
    public Object clone() {
        return new FieldFiscalScaleData(this);
    }

    @Override
    public boolean referencesItem(Object object) {
        // Compares identity, so this is true only after validate4 has put the sandbox's own
        // instance in place.
        return object == fiscalScale;
    }
}
