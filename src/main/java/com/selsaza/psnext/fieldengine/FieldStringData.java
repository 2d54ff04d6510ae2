/*
 * Holds one text value for the field engine and supplies its parsing, formatting, comparison and
 * combining rules. Text is read either whole through parse2 or as a double-quoted literal with
 * backslash-escaped quotes through tryParse, and formatWithDefault writes that quoted form back.
 * Formatting goes through an optional FieldFormat and falls back to the raw text. WithID adds a
 * numeric reference id, WithEnumValue pairs the text with a value resolved through an
 * EnumValueProvider, and applyEnumValue wraps constant text operands that way. ChartingFieldFormat
 * gives each distinct string a category index for charts.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class FieldStringData extends FieldData {
   
    
    private String value;   

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldStringData");
    
    public static final long serialVersionUID = -640013458707285426L;

    public FieldStringData() {
        this((FieldSandbox)null);
    }
    public FieldStringData(FieldSandbox fieldSandbox) {
        super(fieldSandbox);
        // resetState is overridable, so a subclass override runs here before the subclass's own
        // field initializers and constructor body.
        resetState();
    }
    public FieldStringData(FieldSandbox fieldSandbox, String stringValue) {
        super(fieldSandbox);
        // A null argument is stored as the empty string, so methods that call length() or
        // startsWith() on the value do not meet null from this constructor.
        if (stringValue == null)
            setValue("");
        else
            setValue(stringValue);
    }
    public FieldStringData(FieldStringData data) {
        super(data);
        setValue(data.getValue());
    }
    
    
    /**
     *  This function requests FieldStringData to parse the supplied 
     *  value.
     */
    @Override
    public int parse2(String stringValue, FieldFormat format) {
        // The whole input is taken as the value and the format is ignored, so the consumed count
        // is always the full length.
        setValue(stringValue);
        return stringValue.length();
    }

    /**
     * This function attempts to parse the supplied string. 
     * It returns the number of characters consumed.
     */
    @Override
    public int tryParse(String stringValue, FieldFormat format) {
        // Trace for the input "a\"b" followed by more text: the first quote is at index 0, the
        // escaped quote at index 3 is skipped, and the closing quote is at 5. The value becomes
        // a"b and the method returns 6. Any character other than a quote before the opening quote
        // ends the scan with 0.
        int firstQuote = 0;
        int lastQuote = 0;
        int quoteCount = 0;
        char prevChar = 0;
        // The scan starts at the index skipWhitespace gives, so the returned count includes any
        // skipped leading characters.
        for (int start = skipWhitespace(stringValue); start < stringValue.length(); start ++) {
            char ch = stringValue.charAt(start);
            // A quote counts only when the character just before it is not a backslash; that is
            // how escaped quotes stay inside the literal.
            if (ch == '"' && prevChar != '\\') {
                quoteCount ++;
                if (quoteCount == 1)
                    firstQuote = start;
                else if (quoteCount == 2) {
                    lastQuote = start;
                    break;
                }
            } else if (quoteCount != 1)
                break;
            
            prevChar = ch;
        }

        // Only a closed pair of quotes changes the value; returning 0 leaves the current text
        // untouched.
        if (quoteCount == 2) {
            // The pair of strings turns each backslash-quote inside the literal back into a plain
            // quote, reversing the escaping in formatWithDefault.
            setValue(Util.replaceAll(new String[][] { {"\\\"","\"" } }, stringValue.substring(firstQuote+1, lastQuote), false));
            return lastQuote+1;
        }
        else
            return 0;
    }
    
    /**
     * This always reports success because parse2 accepts any text, and it overwrites the value as
     * a side effect.
     */
    @Override
    public boolean parsesFully(String stringValue, FieldFormat format) {
        parse2(stringValue, format);
        return true;
    }

    @Override
    public String formatWithDefault() {
        // This is the inverse of tryParse: quotes are escaped and the result is wrapped in quotes,
        // so a"b is written as "a\"b".
        String[][] replace = new String[][] {{"\"","\\\"" }};
        return "\"" + Util.replaceAll(replace, format2(getEffectiveFormat()), false) + "\"";
    }

    /**
     * This function returns a string representation of the state as viewed by 
     * a field.
     */
    @Override
    public String format2(FieldFormat format) {
        // A format may decline by returning null, and then the raw text is used. Callers that pass
        // null, as the combining methods below do, always get the raw text.
        if (format != null) {
            String result = format.format(this);
            if (result != null)
                return result;
        }
        return getValue();
    }
    
    /**
     * This function returns the actual string value, presuming the data has one.
     */
    public String getStringValue() {
        return getValue();
    }

    // this method returns _formatted_ display value
    @Override
    public final String toString() {
        // The object's assigned format applies here. The method is final, so subclasses change
        // formatting only through format2.
        return format2(getFormat());
    }
    

    @Override
    public void resetState() {
        setValue("");
    }
    
    public void trimValue() {
        setValue(getValue().trim());
    }
    
    /**
     * This function returns true if the value is empty.
     */
    @Override
    public boolean isEditable() {
    	// Subclasses override this so that a resolved id or enum value counts as not empty.
    	// matches and isAggregatable both depend on it.
    	return value.length() == 0;
    }

    @Override
    public boolean isAggregatable() {
    	return isEditable();
    }

    // Excel style that keeps values starting with "=" as text
    @Override
    public String getDescription() {
        // Returns null when no spreadsheet style is needed.
        if (getValue().startsWith("="))
            return "mso-number-format:\"\\@\";";
        return null;
    }
    
    @Override
    public String getTitle(){
        return null;
    }

    @Override
    public Object clone() {
        // Each subclass overrides clone with its own copy constructor, so the runtime type and its
        // extra state survive copying.
        return new FieldStringData(this);
    }

    @Override
    public FieldData multiply(FieldSandbox fieldSandbox, FieldData d) throws FieldOperateException {
        // This concatenates into a new object and leaves this one unchanged, unlike increment. A
        // null operand raises FieldOperateException.
        if (d == null)
            throw new FieldOperateException();

        return new FieldStringData(fieldSandbox, getValue() + d.format2(null));
    }

    @Override
    public boolean acceptsOperand(FieldData operand) {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Only data reporting type code 2 can be equal, so subclasses compare equal to plain text
        // with the same raw value. The comparison is case-sensitive.
        if (obj instanceof FieldData) {
            FieldData data = (FieldData)obj;
            if (data.getTypeCode() == 2)
                return format2(null).equals(data.format2(null));
        }
        return false;
    }
    
    @Override
    public int compareValues(FieldSandbox fieldSandbox, FieldData d2) {     
        return Util.compareText(format2(null), d2.format2(null));
    }

    @Override
    public FieldData assign(FieldSandbox fieldSandbox, FieldData operand) throws FieldOperateException {
        String valueToApply = operand.format2(null);
        // The value is kept as the smaller of the two under Util.compare. For example, with
        // current "b" and operand "a" it becomes "a". The object is changed in place and returned.
        if (Util.compare(format2(null), valueToApply) > 0)
            setValue(valueToApply);
        return this;
    }

    @Override
    public FieldData append(FieldSandbox fieldSandbox, FieldData operand) throws FieldOperateException {
        String valueToApply = operand.format2(null);
        // This is the mirror of assign and keeps the larger value. With current "a" and operand
        // "b" it becomes "b".
        if (Util.compare(format2(null), valueToApply) < 0)
            setValue(valueToApply);
        return this;
    }

    @Override
    public FieldData increment(FieldSandbox fieldSandbox, FieldData operand) throws FieldOperateException {
    	// This concatenates in place on this object, whereas multiply builds a new one.
    	setValue(getValue() + operand.format2(null));
    	return this;
    }

    @Override
    public FieldBooleanData matches(FieldSandbox fieldSandbox, FieldData a) throws FieldOperateException {
        boolean result = false;
        // Empty text never matches, even an empty search string. Otherwise the test is a
        // case-insensitive substring search, so "Hello" matches "ELL".
        if (!isEditable())
            result = getValue().toLowerCase().indexOf(a.format2(null).toLowerCase()) >= 0;
        return new FieldBooleanData(fieldSandbox, result);
    }

    private static String toBase32(int value) {
        // The digits are the first 32 characters of the table, 0-9 then A-V, and the sign is
        // dropped. For example, 1000 is 31 times 32 plus 8, which gives "V8".
        if (value == 0)
            return "0";
        if (value < 0)
            value = -value;
        StringBuffer stringBuffer = new StringBuffer();
        for (int n = value; n > 0; n /= 32)
            stringBuffer.insert(0, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(n % 32));
        return stringBuffer.toString();
    }

    /**
     * This function increments the string from its last character, using the supplied alphabet if provided 
     * @return  the next value 
     */
    public static String nextValue(String seedString, String alphafbet) {
        // This works like an odometer from the right. A character at the end of its alphabet, or
        // not in it at all, becomes the first letter and carries left. With no alphabet given,
        // each character picks digits, uppercase or lowercase by its own class, so "a9" gives "b0"
        // and "zz" gives "aaa".
        StringBuffer localStringBuffer = new StringBuffer(seedString);
        int n = localStringBuffer.length();
        String localAlphabet = alphafbet;
        for (int i = n - 1; i >= 0; --i) {
            char localCharacter = localStringBuffer.charAt(i);
            if (alphafbet == null)
                if (Character.isDigit(localCharacter))
                    localAlphabet = "0123456789";
                else {
                    if (Character.isUpperCase(localCharacter))
                        localAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    else
                        localAlphabet = "abcdefghijklmnopqrstuvwxyz";
                }
            int j = localAlphabet.indexOf(localCharacter);
            if ((j >= 0) && (j < localAlphabet.length() - 1)) {
                localStringBuffer.setCharAt(i, localAlphabet.charAt(j + 1));
                return localStringBuffer.toString();
            }
            localStringBuffer.setCharAt(i, localAlphabet.charAt(0));
        }

        char c;
        // This is reached only when every position carried. An empty seed with no alphabet gets
        // "a". A digit run gets "1" rather than "0" in front, so "99" becomes "100". A caller's
        // alphabet always gets its first character, so refresh turns "Z" into "00".
        if (localAlphabet == null) {
            c = "abcdefghijklmnopqrstuvwxyz".charAt(0);
        } else {
            c = localAlphabet.charAt(0);
            if ((alphafbet == null) && (c == '0'))
                c = localAlphabet.charAt(1);
        }
        localStringBuffer.insert(0, c);
        return localStringBuffer.toString();
    }

    /**
     * Compare strings by length first, then alphabetically.
     * @param string1 String The first input string
     * @param string2 String The second input string
     * @return int a negative integer, zero, or a positive integer as the first argument is less than, 
     *             equal to, or greater than the second  
     */
    public static int compareStrings(String string1, String string2) {
        // A shorter string always sorts first, so "Z" is before "10". Equal lengths are compared
        // by char code, so "AB" is before "AC".
        int n1 = string1.length();
        int n2 = string2.length();
        if (n1 != n2)
            return n1 - n2;
        for (int i = 0; i < n1; ++i) {
            char c1 = string1.charAt(i);
            char c2 = string2.charAt(i);
            if (c1 != c2)
                return c1 - c2;
        }
        return 0;
    }

    @Override
    public void invalidate() {
        // The epoch seconds are cast to int before encoding in base 32.
        setValue(toBase32((int) (new java.util.Date().getTime() / 1000L)));
    }

    @Override
    public FieldData coalesce(FieldSandbox fieldSandbox, FieldData fieldData) {
    	// Under compareStrings the value becomes the longer or later string, so "9" against "10"
    	// adopts "10". Note that the operand is returned, not this object.
    	String newValue = fieldData.format2(null);
        if (compareStrings(getValue(), newValue) < 0)
            setValue(newValue);
        return fieldData;
    }

    @Override
    public void refresh() {
        // This uses the 36-character alphabet, so "A9" becomes "AA" and "ZZ" becomes "000".
        setValue(nextValue(getValue(), "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    }
        
    /**
     * The default format for string data. derive ignores its arguments and returns a copy.
     */
    public static class Format extends FieldFormat {
        public static final long serialVersionUID = 1575608792936419748L;
        
        public Format() {
            // The default precision of 10 is handed to FieldFormat.
            super(10);
        }
        public Format(int precision) {
            super(precision);
        }
        public Format(Format format) {
            super(format);
        }
        @Override
        public FieldFormat derive(int radix, int styleMask) {
            return new Format(this);
        }
        @Override
        public boolean accepts(FieldData fieldData) {
            return fieldData instanceof FieldStringData;
        }
        
        // Add/Implement for Externalizable
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The version int comes before the superclass state, and readExternal must read the
            // two in the same order.
            out.writeInt(0); // version
            super.writeExternal(out);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt(); // version
            super.readExternal(in);
        }
        
    }

    /** The id of the entry the text names (see WithID); -1 for plain text. */
    public long getId() {
        // Each id getter goes through getReferenceId, so WithID overriding that one method changes
        // all of them.
        return getReferenceId();
    }

    public long getValueId() {
        return getReferenceId();
    }

    /** The id of the entry the text was resolved to, -1 when unresolved. */
    public long getResolvedId() {
        return getReferenceId();
    }

    /**
     * Plain text carries no reference, so -1 is returned.
     */
    public long getReferenceId() {
        return -1L;
    }

    /** The internal id of the object the text names (see WithID); -1 for plain text. */
    public long getInternalId() {
        return getReferenceId();
    }

    /** Sets the text, read in the given format. */
    public void setText(String text, FieldFormat format) {
        // Because this goes through parse2, the whole text is taken and the format has no effect
        // here.
        parse2(text, format);
    }

    @Override
    public int getTypeCode() {
        // equals relies on this code to recognise string data, including subclasses.
        return 2;
    }

    @Override
    public String getText() {
        // This is the localized name of the type, not the value.
        return resourceBundle.getString("string");
    }
    
    @Override
    public FieldFormat getDefaultFormat() {
        return new Format();
    }

    @Override
    public double getNumericValue(FieldFormat format) {
        // Charting maps each distinct string to a category index. For example, "North" gives 0,
        // then "South" gives 1, and "North" again gives 0. Any other format raises
        // UnsupportedOperationException.
        if (format instanceof FieldStringData.ChartingFieldFormat)
            return ((FieldStringData.ChartingFieldFormat)format).addItem(getValue());
        throw new UnsupportedOperationException();
    }

    /**
     * @return Returns the value.
     */
    /** The text. */
    public String getString() {
        return getValue();
    }

    public String getValue() {
        return value;
    }
    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        this.value = value;
    }

    // Add/Implement for Externalizable
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The stream order is: version, then base FieldData state, then the text. readExternal
        // reads them back in that order.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeObject(getValue());
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version
        super.readExternal(in);
        this.setValue((String) in.readObject());
    }

    @Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        // Only the text is read here, with no version int or base state, so this pairs with a
        // stream that holds just the value at this point.
        this.setValue((String) in.readObject());
    }
    /**
     * Maps names to values and back for a field with a fixed set of values.
     */
    public static interface EnumValueProvider {
        /** What parseValue returns for a name that matches no value. */
        public static final Object NO_MATCH = new Object();
        public Object parseValue(FieldSandbox fieldSandbox, String name);
        public String formatValue(FieldSandbox fieldSandbox, Object value);
        /** The provider to use in the given sandbox; a provider bound to none serves every sandbox. */
        public default Object forSandbox(FieldSandbox fieldSandbox) {
            return this;
        }
    }

    /**
     * Prepares the operands of an equality test: a text constant compared with a field that maps
     * values (an enum or value map) is resolved against that field's values, on either side.
     */
    public static void validateOperands(FieldSandbox fieldSandbox, Field left, Field right) {
        // Each side is tried as the provider for the other, so the constant may appear on either
        // side.
        applyEnumValue(fieldSandbox, left, right);
        applyEnumValue(fieldSandbox, right, left);
    }

    public static void applyEnumValue(FieldSandbox fieldSandbox, Object enumProvider, Field field) {
        // Only constant fields of data type 2 are rewritten.
        if (!(field instanceof ConstantField && field.getDataType() == 2))
            return;
        
        final FieldData data = field.getFieldData();
        // Data that is already wrapped is resolved again only when the sandbox resolves by name.
        if (data instanceof WithEnumValue && !((Sandbox)fieldSandbox).resolveByName)
            return;
        
        // An operator field is replaced by its reference field, and the provider is looked up
        // there.
        if (enumProvider instanceof OperatorField)
            enumProvider = ((OperatorField) enumProvider).getReferenceField();
        EnumValueProvider valueResolver = null;
        // A direct EnumValueProvider is used as it is, and a ValueMapProvider is adapted through
        // EnumValueProviderHelper; anything else leaves the field unchanged.
        if (enumProvider instanceof EnumValueProvider)
            valueResolver = (EnumValueProvider) enumProvider;
        else if (enumProvider instanceof ValueMapProvider)
            valueResolver = new EnumValueProviderHelper((ValueMapProvider)enumProvider);
        if (valueResolver != null) {
            // toString applies the data's own format, so the lookup uses the formatted text.
            final String strval = data.toString();
            final Object enumval = valueResolver.parseValue(fieldSandbox, strval);
            // parseValue of EnumValueProviderHelper returns NO_MATCH, never null, on a miss. So for
            // that provider this wraps the text even when no entry matches.
            if (enumval != null)
                field.setFieldData(new WithEnumValue(fieldSandbox, strval, valueResolver));
        }
    }

    /**
     * Adapts a key-to-display map to EnumValueProvider. The lookup scans entries in iteration
     * order and compares the display text case-insensitively. For a map of 1 to "Open" and 2 to
     * "Closed", "closed" gives 2 and "x" gives NO_MATCH.
     */
    public static class EnumValueProviderHelper implements EnumValueProvider, Externalizable {
        public static final long serialVersionUID = -640013458707285429L;
        public ValueMapProvider valueMap;

        public EnumValueProviderHelper() {
        }

        public EnumValueProviderHelper(ValueMapProvider valueMap) {
            this.valueMap = valueMap;
        }

        @Override
        public Object parseValue(FieldSandbox fieldSandbox, String name) {
            Iterator it = valueMap.getValueMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue().toString().equalsIgnoreCase(name))
                    return entry.getKey();
            }
            return NO_MATCH;
        }
        @Override
        public String formatValue(FieldSandbox fieldSandbox, Object value) {
            // A key that is not in the map gives null.
            return (String) valueMap.getValueMap().get(value);
        }
        @Override
        public Object forSandbox(FieldSandbox fieldSandbox) {
            // A map that is a Field is resolved in the sandbox and replaces valueMap on this
            // shared helper. If the result is not a ValueMapProvider, null is returned.
            if (valueMap instanceof Field) {
                final Object tmpObj = ((Field)valueMap).resolveSelf(fieldSandbox);
                if (!(tmpObj instanceof ValueMapProvider))
                    return null;
                valueMap = (ValueMapProvider) tmpObj;
            }
            return this;
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Only the map is stored, with no version int ahead of it.
            valueMap = (ValueMapProvider) in.readObject();
        }
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(valueMap);
        }
    }

    /**
     * Text paired with the value it resolves to and the provider that resolved it; enumValue stays
     * null when the text matched nothing.
     */
    public static class WithEnumValue extends FieldStringData {
        public static final long serialVersionUID = -640013458707285428L;
        public Object enumValue = null;
        public Object provider = null;

        public WithEnumValue() {
        }
        public WithEnumValue(FieldSandbox fieldSandbox, String sval, EnumValueProvider enumValueProvider) {
            super(fieldSandbox, sval);
        // Resolution must follow super, because parseValue reads the text that super just set.
        resolveEnumValue(fieldSandbox, enumValueProvider);
        }
        public WithEnumValue(WithEnumValue fromFieldData) {
            super(fromFieldData);
            // The provider and value references are shared with the source, not copied.
            this.provider = fromFieldData.provider;
            this.enumValue = fromFieldData.enumValue;
        }

        private void resolveEnumValue(FieldSandbox fieldSandbox, EnumValueProvider enumValueProvider) {
            this.provider = enumValueProvider;
            this.enumValue = enumValueProvider.parseValue(fieldSandbox, getValue());
            // NO_MATCH is stored as null, so other methods here test only for null.
            if (this.enumValue == EnumValueProvider.NO_MATCH)
                this.enumValue = null;
        }
        public Object getEnumValue() {
            return enumValue;
        }
        @Override
        public void resetState() {
            super.resetState();
            this.provider = null;
            this.enumValue = null;
        }
        @Override
        public int getTypeId() {
            return 29;
        }
        @Override
        public Object clone() {
            return new WithEnumValue(this);
        }
        // Add/Implement for Externalizable
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The stream order is: the parent's form, then enumValue, then provider. Both objects
            // must be serializable for writeObject to succeed.
            super.writeExternal(out);
            out.writeObject(enumValue);
            out.writeObject(provider);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            this.enumValue = in.readObject();
            this.provider = in.readObject();
        }

        @Override
        public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
            // Matches the parent's readExtra layout and then reads the two extra objects in the
            // order writeExternal uses.
            this.setValue((String) in.readObject());
            this.enumValue = in.readObject();
            this.provider = in.readObject();
        }
        @Override
        public boolean isEditable() {
            // A resolved value makes the data count as non-empty whatever its text.
            if (enumValue == null)
                return super.isEditable();
            return false;
        }
        public void remapIds(Map idsMap, Set idsToRemove) {
            // This is forwarded only when the provider is a Field, and other providers are left
            // alone.
            if (provider instanceof Field)
                ((Field)provider).remapIds(idsMap, idsToRemove);
        }
        public void remapProvider(int oldProviderId, int newProviderId) {
            if (provider instanceof Field)
                ((Field)provider).remapProvider(oldProviderId, newProviderId);
        }

        // re-resolves the provider and keeps the text and the enum value in step
        @Override
        public boolean validate4(FieldSandbox fieldSandbox) {
            // This runs only when base validation passes and both a provider and a value are set,
            // so once enumValue is null no later call resolves it. In name mode the value is
            // derived again from the text, and a miss becomes null. Otherwise the text is rebuilt
            // from the value, and it is kept when no name is found. The method returns true in
            // every case.
            if (super.validate4(fieldSandbox) && provider != null && enumValue != null && provider != null) {
                Object providerVal = ((EnumValueProvider) provider).forSandbox(fieldSandbox);
                if (providerVal instanceof EnumValueProvider) {
                    // When forSandbox does not give a provider, the old one stays in place.
                    provider = (EnumValueProvider) providerVal;
                    if (((Sandbox) fieldSandbox).resolveByName) {
                        // resolve enumValue from value
                        enumValue = ((EnumValueProvider) provider).parseValue(fieldSandbox, getValue());
                        if (enumValue == EnumValueProvider.NO_MATCH) {
                            enumValue = ((EnumValueProvider) provider).parseValue(fieldSandbox, getValue());
                            enumValue = null;
                        }
                    } else {
                        // or reverse
                        String name = ((EnumValueProvider) provider).formatValue(fieldSandbox, enumValue);
                        if (name != null) {
                            setValue(name);
                        }
                    }
                }
            }
            return true;
        }
    }
    
    /**
     * Text paired with a numeric id, where -1 means no id; the id getters return it through
     * getReferenceId.
     */
    public static class WithID  extends FieldStringData {
        public static final long serialVersionUID = -640013458707285427L;
        public long id;
        
        public WithID() {
            this.id = -1;
        }
        public WithID(FieldSandbox fieldSandbox, String value, long id) {
            super(fieldSandbox, value);
            this.id = id;
        }
        /**
         * Copies the text of any string data and attaches the given id.
         */
        public WithID(FieldStringData fromFieldData, long id) {
            super(fromFieldData);
            this.id = id;
        }
        public WithID(WithID fromFieldData) {
            super(fromFieldData);
            this.id = fromFieldData.id;
        }
        @Override
        public void resetState() {
            super.resetState();
            this.id = -1;
        }
        @Override
        public long getReferenceId() {
            return id;
        }
        public void setId(long id) {
            this.id = id;            
        }
        
        @Override
        public int getTypeId() {
            // Each subclass reports its own type id: 19 here, 29 for WithEnumValue.
            return 19;
        }
        @Override
        public Object clone() {
            return new WithID(this);
        }
        // Add/Implement for Externalizable
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The long id comes after the parent's full form, and readExternal reads it last.
            super.writeExternal(out);
            out.writeLong(this.id);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            this.id = in.readLong();
        }

        @Override
        public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
            this.setValue((String) in.readObject());
            this.id = in.readLong();
        }
        @Override
        public boolean isEditable() {
            // A set id makes the data count as non-empty whatever its text.
            if (this.id == -1)
                return super.isEditable();
            return false;
        }
    }
    
    /**
     * Gives each distinct string a category index on a chart axis and turns indexes back into
     * labels.
     */
    public static class ChartingFieldFormat extends FieldFormat {

        @Override
        public FieldFormat derive(int i, int j) {
            // derive returns this same instance, so every derived copy shares the one list of
            // categories.
            return this;
        }

        @Override
        public boolean accepts(FieldData fieldData) {
            return true;
        }

        @Override
        public String format(FieldData fieldData) {
            return fieldData.toString();
        }

        @Override
        public String toString() {
            return "";
        }

        @Override
        public String formatValue(double d) {
            // An index is used only when it is in range and within 0.01 of a whole number. So
            // 2.005 gives item 2, while 1.5 or a negative value gives "".
            if (d < items.size() && d >= 0.0D && Math.abs(d - (int)d) < 0.01D) {
                Object obj = items.get((int)d);
                if (obj != null)
                    return obj.toString();
            }
            return "";
        }

        public double addItem(String s) {
            // Strings are found in entries under Util.STRING_COMPARATOR, so strings it treats as
            // equal share one index. A new string is appended to items, and its index is its
            // position there.
            Entry entry = (Entry)entries.get(s);
            if (entry != null)
                return entry.index;
            entry = new Entry(s, items.size());
            items.add(s);
            entries.put(s, entry);
            return items.size() - 1;
        }

        public Object[] getLabels() {
            return items.toArray();
        }

        public void addItems(Object obj) {
            // Each element gets its array position as its index. Any argument other than an
            // Object[] is ignored.
            if (obj instanceof Object[]) {
                Object aobj[] = (Object[])obj;
                for (int i = 0; i < aobj.length; i++) {
                    Object obj1 = aobj[i];
                    items.add(obj1);
                    entries.put(obj1, new Entry(obj1, i));
                }

            }
        }

        public Object[] getKeys() {
            // These keys come in the comparator's sorted order, whereas getLabels keeps insertion
            // order.
            return entries.keySet().toArray();
        }

        @Override
        public double transformValue(double d) {
            return d;
        }

        @Override
        public String formatLabel(double d) {
            return formatValue(d);
        }

        public static final long serialVersionUID = -7021097087536553293L;
        /**
         * Both are transient, so they are not part of serialized state. entries maps each string
         * to its Entry, and items lists the labels by index.
         */
        public transient TreeMap entries = new TreeMap(Util.STRING_COMPARATOR);
        public transient ArrayList items;

        class Entry {

            @Override
            public String toString() {
                return value.toString();
            }

            public Object value;
            public int index;

            public Entry(Object obj, int i) {
                index = i;
                value = obj;
            }
        }

        public ChartingFieldFormat() {   
            // items is created here, while entries comes from its field initializer.
            items = new ArrayList();
        }
    }
}
