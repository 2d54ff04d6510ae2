package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.api.CostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A field value object holds cost data.
 */
public class FieldCostData extends FieldDoubleData {
    // static
    public static ResourceBundle bundle  = ExtResourceBundle.load("fieldengine.FieldCostData"); // Internationalization

    private static DecimalFormat currencyFormat;
    public static final long serialVersionUID = 5095653651434961911L;

    /**
     * Locales checked first when looking up a country code
     */
    public static final Locale[] presetLocales = new Locale[] {
        Locale.US,
        Locale.FRANCE,
        Locale.GERMANY,
        Locale.CANADA,
        Locale.UK,
        Locale.JAPAN
    };

    /**
     * does this JRE support the Currency class?
     */
    public static final boolean currencySupported;

    /**
     * Indicates what currency this value represents
     */
    public String currencyCode;
    
    /***
     * Cached JRE locales
     */
    private static Locale availableLocales[] = null;

    /**
     * static initializer.
     */
    static {
        // The shared currency format must exist before any costFormat falls back to it.
        initialize();
        boolean supported = false;
        try {
            // A failing Currency lookup for the default locale, of any kind, marks currency
            // support as missing.
            Currency.getInstance(Locale.getDefault());
            supported = true;
        } catch (Throwable ex) {
        }
        currencySupported = supported;
    }

    public static void initialize(){
        currencyFormat=(DecimalFormat)NumberFormat.getCurrencyInstance();
    }

    /**
     * No-argument constructor
     */
    public FieldCostData() {
        this((FieldSandbox)null);
    }

    /**
     * Constructor with sandbox
     *
     */
    public FieldCostData(FieldSandbox sandbox) {
        super(sandbox);
    }

    public FieldCostData(FieldSandbox sandbox, double value) {
        super(sandbox, value);
    }

    /**
     * Constructor taking value and currency
     *
     * @param dData the value
     * @param sCurrencyCode the currency code
     */
    public FieldCostData(FieldSandbox sandbox, double dData, String sCurrencyCode) {
        super(sandbox, dData);
        currencyCode = sCurrencyCode;
    }

    /**
     * Copy Constructor.
     */
    public FieldCostData(FieldCostData source) {
        super(source);
        currencyCode = source.currencyCode;
    }

    /**
     * Construct from a CostData
     */
    public FieldCostData(FieldSandbox sandbox, CostData source) {
        this(sandbox, source.getValue(), source.getCurrencyCode());
    }

    /**
     * Method writeExternal.
     *
     * @param out the serial output stream
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A null code and an empty code are both written as the flag 0 with no string, so after a
        // round trip an empty code reads back as null.
        if (currencyCode == null || currencyCode.isEmpty()) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeObject(currencyCode);
        }
        super.writeExternal(out);
    }

    /**
     * Method readExternal
     *
     * @param in the serial input stream
     * @throws IOException, ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         // The currency flag precedes the base class data; any positive flag means a code string
         // follows.
         if (in.readInt() > 0) {
            currencyCode = (String) in.readObject();
        }
        super.readExternal(in);
    }

    /**
     * Get type code for this class
     */
    @Override
    public int getTypeCode() {
        return 8;
    }

    /**
     * Return a generic user readable string for this class
     */
    @Override
    public String getText() {
        return bundle.getString("cost");
    }
    
    /**
     * Returns the object's sandbox, or the default sandbox when it has none
     */
    public Sandbox getSandbox2(){ 
        if( (sandbox!=null)&&(sandbox instanceof Sandbox) )
            return (Sandbox)sandbox;
        else
            return Util.getDefaultSandbox();
    }    
    
    /**
     * Set the FieldFormat used to describe the contents of this data.
     * An "as stored" format is replaced by the format of this value's currency.
     */
    @Override
    public void setFormat(FieldFormat format){
        // The code "I" marks an as-stored format; it is replaced by a clone of the value's own
        // currency format carrying the requested format's settings, so later display uses this
        // currency.
        if (format instanceof costFormat && "I".equals(((costFormat)format).currencyCode)){
            FieldFormat fieldFormat;
            if (getCurrencyCode().isEmpty()){
                fieldFormat = getSandbox2().getDefaultCostFormat(); 
            } else {
            fieldFormat= getSandbox2().getCostFormat((costFormat)format, getCurrencyCode());            
            }
            // The sandbox format is cloned before copyFrom so the shared sandbox instance is not
            // changed.
            FieldFormat newFormat = (FieldFormat)fieldFormat.clone();
            newFormat.copyFrom(format);
            format = newFormat;                            
        }
        super.setFormat(format);
    }

    public static FieldFormat newInputFormat(Sandbox sandbox){
        costFormat format = new costFormat(bundle.getString("As_Input"), Locale.getDefault());
        format.currencyCode = "I";
        return format;
    }

    /***
     * Get the format that should be used for this type of data
     */
    @Override
    public FieldFormat getDefaultFormat() {
        if (getSandbox2() != null)
            return getSandbox2().getCostDisplayFormat();
        Verify.check(false, "No sandbox for FieldCostData");
        return new costFormat("", Locale.getDefault());
    }

    /**
     * Returns a copy of the default format without grouping, and with a minus sign
     * instead of parentheses for negative values.
     */
    @Override
    public FieldFormat getEffectiveFormat() {
        costFormat format = (costFormat)getDefaultFormat();
        if (format.numberFormat instanceof DecimalFormat) {
            DecimalFormat numformat = (DecimalFormat)format.numberFormat.clone();
            if (numformat.getNegativePrefix().indexOf('(') != -1) {
                numformat.setNegativePrefix("-" + numformat.getPositivePrefix());
                numformat.setNegativeSuffix(numformat.getPositiveSuffix());
            }
            numformat.setGroupingUsed(false);
            format = (costFormat)format.clone();
            format.numberFormat = numformat;
        }
        return format;
    }

    /**
     * Generates a correct duplicate of itself
     */
    @Override
    public Object clone() {
        return new FieldCostData(this);
    }

    /**
     * Returns the raw value, in the data object's currency
     */
    public double getValue(){
        return getDoubleValue(); // NOTE: No currency conversion occurs
    }

    /**
     * Get cost in the specified currency
     *
     * @param sCurrencyCode
     * @return cost
     */
    public double valueIn(String sCurrencyCode) {
        return valueAt( sCurrencyCode, System.currentTimeMillis());
    }

    /**
     * Get cost in the specified currency at a point in time
     * @param sCurrencyCode the code of the currency to convert to
     * @param lTime the time to convert at
     * @return cost
     */
    public double valueAt(String sCurrencyCode, long lTime) {
        return convertCurrency(getSandbox2(), getCurrencyCode(), getDoubleValue(), getFormat(), sCurrencyCode, lTime);
    }

    public boolean isSameCurrency(String currencyCode){
        return equalCurrencies(this.currencyCode,currencyCode);
    }

    /**
     * Compares two currency codes; null and empty codes are equal.
     * @param sCurrencyCode1
     * @param sCurrencyCode2
     */
    public static boolean equalCurrencies(String sCurrencyCode1, String sCurrencyCode2) {
        // Null and empty codes are treated alike, so a value without currency equals another
        // without currency.
        if( (sCurrencyCode1 == null) || (sCurrencyCode1.isEmpty()) )
            return((sCurrencyCode2 == null) || (sCurrencyCode2.isEmpty()));
        if( (sCurrencyCode2 == null) || (sCurrencyCode2.isEmpty()) )
            return false;
        return sCurrencyCode1.equals(sCurrencyCode2);        
    }
    
    /**
     * Converts a value between currencies at the current time, unless the codes are equal
     * @param sandbox
     * @param dData
     * @param sCurrencyCodeFrom
     * @param sCurrencyCodeTo
     */
    public static double convertValue(Sandbox sandbox, String sCurrencyCodeFrom, double dData, String sCurrencyCodeTo) {
        if(equalCurrencies(sCurrencyCodeFrom, sCurrencyCodeTo) )
            return dData;
        
        return convertCurrency(sandbox, sCurrencyCodeFrom, dData, null, sCurrencyCodeTo, System.currentTimeMillis());
    }

    /**
     * Ask the user if they want to change the currency code from its current value to the one
     * given.  Returns 1 when no question is needed, otherwise the index of the selected button.
     * @param sNewCurrencyCode
     */
    public int confirmCurrencyChange(String sNewCurrencyCode) {
        // Without an interactive session 1 is returned, the same index the dialog gives for its
        // second button.
        if (!Util.isInteractive())
            return 1;

        costFormat inputFormat = findFormatByCode(getSandbox2(), sNewCurrencyCode);
        costFormat curFormat = findFormatByCode(getSandbox2(), getCurrencyCode());
        // Both codes resolve through the same sandbox list, so identical references mean the same
        // currency and no question is asked.
        if (inputFormat == curFormat )
            return 1;

        // New Format has a different currency.  Generate the button labels
        String convertASCII = MessageFormat.format(bundle.getString("Convert_Existing_to_0_"), new Object[]{inputFormat.getDisplayName()});
        String convertExisting = MessageFormat.format(bundle.getString("Convert_Input_to_0_"), new Object[]{curFormat.getDisplayName()});
        String cancel = bundle.getString("Cancel");

        // Generate the message for the input dialog
        String msg = MessageFormat.format(bundle.getString("The_currency_for_your_input"), new Object[] {curFormat.getDisplayName(), inputFormat.getDisplayName()});

        // Use default option pane to show message
        return JOptionPane.showOptionDialog(
            null,
            msg,
            bundle.getString("Currency_change"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            new String[] {convertASCII, convertExisting, cancel},
            convertASCII);
    }

    /**
     * Converts an amount from one currency to another at the given time
     * @param sandbox
     * @param sCurrencyCodeFrom
     * @param dData
     * @param fromFormat format of the source currency, if known
     * @param sCurrencyCodeTo
     * @param time
     */
    public static double convertCurrency(Sandbox sandbox, String sCurrencyCodeFrom, double dData, FieldFormat fromFormat, String sCurrencyCodeTo, long time) {
        // A null source code counts as empty, and a missing sandbox returns the amount unchanged.
        double dRet=dData;
        if(sCurrencyCodeFrom==null)
            sCurrencyCodeFrom="";
        if (sCurrencyCodeFrom.equals(sCurrencyCodeTo) || sandbox==null)
            return dRet;
        costFormat costfmtFrom=null;

        // An empty source code means the value is already in the base currency, so only the
        // conversion out of the base is applied.
        if (!sCurrencyCodeFrom.isEmpty()) {
            // The given format is reused only when it holds the same code, which avoids a search
            // of the sandbox formats.
            if( (fromFormat!=null) && (fromFormat instanceof costFormat) && (((costFormat)fromFormat).currencyCode.equals(sCurrencyCodeFrom)) )
                costfmtFrom = (costFormat)fromFormat;
            else
                costfmtFrom=findFormatByCode(sandbox, sCurrencyCodeFrom);
            // An unknown code skips that step, so a missing format on either side leaves the
            // amount in the currency it had at that point.
            if (costfmtFrom != null)
                dRet = costfmtFrom.convertFrom(dRet, time);
        }
        if (sCurrencyCodeTo != null && !sCurrencyCodeTo.isEmpty()){
            costFormat costfmtTo=findFormatByCode(sandbox, sCurrencyCodeTo);
            if (costfmtTo != null)
                dRet = costfmtTo.convertTo(dRet, time);
        }
        return dRet;
    }

    /**
     * Parse the provided text, picking the currency format that matches it
     */
    @Override
    public int parse2(String sValue, FieldFormat format) {
        return parseInput(sValue, format, false);
    }

    /**
     * Just called by resourceInputDialog to check the validity of the entered value
     */
    @Override
    public int tryParse(String sValue, FieldFormat format) {
        return parseInput(sValue, format, true);
    }

    /**
     * Copies the currency code of another cost value, or clears it for other data
     *
     * @param source the other field data object
     */
    @Override
    public void copyFrom(FieldData source) {
        if (source instanceof FieldCostData){
            currencyCode = ((FieldCostData)source).getCurrencyCode();
        }else{
            currencyCode = null;
        }
    }


    /**
     * Try to match the positive or negative prefix and suffix of a format
     * with a string
     * @param fmt the format to try to apply
     * @param sVal the string to match against
     * @param nType the position in the string where the value starts
     * @return true if any portion matches
     */
    private boolean matchesFormat(costFormat fmt, String sVal, int nType) {
        if (fmt == null)
            return false;

        DecimalFormat dfmt = (DecimalFormat)fmt.getNumberFormat();
        String sPrefix, sSuffix;

        sPrefix = dfmt.getPositivePrefix();
        // An empty prefix or suffix always matches, so a format with neither matches any text.
        if (sPrefix.isEmpty()
            || sVal.startsWith(sPrefix, nType)) {
            sSuffix = dfmt.getPositiveSuffix();
            if (sSuffix.isEmpty()
                || sVal.indexOf(sSuffix, nType+1) != -1) {
                return true;
            }
        }
        sPrefix = dfmt.getNegativePrefix();
        if (sPrefix.isEmpty()
            || sVal.startsWith(sPrefix, nType)) {
            sSuffix = dfmt.getNegativeSuffix();
            if (sSuffix.isEmpty()
                || sVal.indexOf(sSuffix, nType+1) != -1)
                return true;
        }
        return false;
    }

    /**
     * Find a format that will match an initial text string: the given format, this
     * value's currency, the format's storage and input codes, then the defaults.
     * @param fmt the format requested for parsing
     * @param sVal the text to parse
     * @param nType the position in the text where the value starts
     */
    public costFormat findFormat(costFormat fmt, String sVal, int nType) {

        // If the current format isn't the 'I' format, see if we meet it's requirements
        if (!"I".equals(fmt.currencyCode)) {
            if (matchesFormat(fmt, sVal, nType))
                return fmt;
        } else {
            costFormat fieldFormat;
            if (!getCurrencyCode().isEmpty()){
                fieldFormat = getSandbox2().getCostFormat((costFormat) null,getCurrencyCode());
            } else {
                fieldFormat = getSandbox2().getDefaultCostFormat();
            }
            if(fieldFormat != null && matchesFormat(fieldFormat, sVal, nType))
                return fieldFormat;
        }

        // If we see a currency code, try it and see what happens
        if (currencyCode != null && currencyCode.length() > 1) {
            costFormat tryFormat = getFormat(currencyCode);
            if (matchesFormat(tryFormat, sVal, nType))
                return tryFormat;
        }

        // Try the storage code of the format
        if (fmt.storageCode != null && !"K".equals(fmt.storageCode)) {
            costFormat tryFormat = getFormat(fmt.storageCode);
            if (matchesFormat(tryFormat, sVal, nType))
                return tryFormat;
        }

        // Try the input codes of the format
        if (fmt.inputCodes != null) {
            for (int ii = 0; ii < fmt.inputCodes.length; ii++) {
                costFormat tryFormat = getFormat(fmt.inputCodes[ii]);
                if (matchesFormat(tryFormat, sVal, nType))
                    return tryFormat;
            }
        }

        // Do we match the default?
        return defaultFormatFor(sVal, nType);
    }
    
    /**
     * Find a format that will match an initial text string: this value's currency,
     * then the defaults.
     * @param sVal the text to parse
     * @param nType the position in the text where the value starts
     */
    public costFormat findFormatFor(String sVal, int nType) {

        // If we see a currency code, try it and see what happens
        if (currencyCode != null && currencyCode.length() > 1) {
            costFormat tryFormat = getFormat(currencyCode);
            if (matchesFormat(tryFormat, sVal, nType))
                return tryFormat;
        }

        return defaultFormatFor(sVal, nType);
    }

    /**
     * Returns the default format or the built-in default if one of them matches the text
     */
    public costFormat defaultFormatFor(String sVal, int nType){
        // Check the built-in default
        costFormat defFormat = (costFormat)getDefaultFormat();
        // An as-stored default format has no symbols of its own, so only the locale's built-in
        // currency format is tried.
        if (!"I".equals(defFormat.currencyCode)) {
            if (matchesFormat(defFormat, sVal, nType))
                return defFormat;
        }

        // Check the internal default format
        costFormat newFormat = new costFormat("", Locale.getDefault());
        if (matchesFormat(newFormat, sVal, nType))
            return newFormat;
        return null;
    }

    /**
     * Parses the input string using the number format for whatever currency starts it.
     * A forced format converts the value and stores it without a currency code.
     * @param sVal the input string.
     * @param format the format that should be used for parsing
     * @param tryParse True if we're just trying the format
     * @return number of characters parsed
     */
    /** The position parsing starts at: the first character of the text that is not white space. */
    public static int getParseStart(String text) {
        int start = 0;
        while (text != null && start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        return start;
    }

    public int parseInput(String sVal, FieldFormat format, boolean tryParse) {
        costFormat currFormat=null;
        NumberFormat mainFmt = currencyFormat;
        int nPos = 0;
        // Parsing starts at the position getParseStart reports, and success means the parser moved
        // past it.
        int typeCode = getParseStart(sVal);

        String forceCode = "";  // Currency code if the user format is variable
        // A plain Format ignores currency: its pattern and symbols, when set, build a fresh
        // DecimalFormat and the currency code is cleared.
        if (format instanceof Format) {
            Format fieldFormat =(Format)format;
            if (Format.patternOf(fieldFormat)!= null || Format.symbolsOf(fieldFormat) != null) {
                DecimalFormat df = new DecimalFormat();

                if (Format.patternOf(fieldFormat) != null) {
                    df.applyPattern(Format.patternOf(fieldFormat));
                }
                if (Format.symbolsOf(fieldFormat) != null) {
                    df.setDecimalFormatSymbols(Format.symbolsOf(fieldFormat));
                }
                mainFmt = df;
            }
            currencyCode="";
        } else if (format instanceof FieldCostData.CostFormatProvider) {
            FieldCostData.costFormat cfmtFieldFormat = ((FieldCostData.CostFormatProvider)format).getCostFormat();
            forceCode = cfmtFieldFormat.storageCode;
            // A forced format is used as is, with no search for another currency matching the
            // text.
            if (cfmtFieldFormat.isForced()) {
                currFormat = cfmtFieldFormat;
            } else {
                currFormat = findFormat(cfmtFieldFormat, sVal, typeCode);
                // When no format matches, the code of the requested format is kept, except for the
                // as-stored code "I", which would give no real currency.
                if ((currFormat == null) && !"I".equals(cfmtFieldFormat.currencyCode)) {    // Don't guess a format if the pattern was 'As Stored'
                    currencyCode = cfmtFieldFormat.currencyCode;
                }
            }
        } else {
            currFormat = findFormatFor(sVal, typeCode);
        }

        // Do we have a known format to use for parsing?
        if (currFormat != null) {
            mainFmt = currFormat.getNumberFormat();
            currencyCode = currFormat.currencyCode;
        }

        // Try to parse with the Java Formatter
        ParsePosition ppos = new ParsePosition(typeCode);
        Number result = mainFmt.parse(sVal, ppos);
        nPos = 0;
        // The Java parser moved the index only if it read a number; otherwise the result is null
        // and must not be used.
        if (ppos.getIndex() > typeCode) {

            // Forced currency?  Use the value and ignore the format code
            if (currFormat != null) {
                super.value = result.doubleValue();
                // A forced format converts the parsed amount into the base currency and drops the
                // code, so the value is stored without currency.
                if (currFormat.isForced()) {
                    super.value = currFormat.convertFrom(super.value, System.currentTimeMillis());
                    currencyCode = "";
                }
            } else {
                super.value = result.doubleValue();
            }
            nPos = ppos.getIndex();
        } else if (!tryParse) {

            // We get here if the Java formatter doesn't like the format
            nPos = super.parse2(sVal, format);
        }

        // If the parse was successful, return the number of characters parsed
        if (nPos > typeCode) {

            // Convert to the storage code of the format, if any
            if (!"K".equals(forceCode)) {
                if (forceCode == null)
                    forceCode = "";
                if (forceCode != currencyCode) {
                    super.value = valueIn(forceCode);
                    currencyCode = forceCode;
                }
            }

            return nPos;
        }

        // Error - didn't parse it as a number
        nPos = 0;
        return nPos;
    }

    /**
     * Returns a copy holding the absolute value of this cost
     *
     * @param sandbox the target sandbox where the computation takes place
     * @return FieldData the result
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData negate(FieldSandbox sandbox) throws FieldOperateException {
        FieldCostData value = (FieldCostData)clone();
        value.setDoubleValue(Math.abs(super.value));
        return value;
    }

    /**
     * Returns the sum of this cost and the given data.  If this cost is zero and has
     * no currency, a copy of the given data is returned.
     * @param data field data
     * @return the result
     */
    public FieldCostData plus(FieldData data) {
        if(data!=null){
            try{
                // A zero value with no currency acts as an empty total, so the other value is
                // copied whole and keeps its own currency.
                if( (super.value == 0) && ((currencyCode == null) || (currencyCode.isEmpty())))
                    return (FieldCostData)data.clone();
                else
                    return ((FieldCostData)multiply(getSandbox(), data));
                }
            catch(FieldOperateException ef){}
        }
        return (FieldCostData)clone();
    }
    
    /**
     * Adds the other cost to THIS object.  If this cost is zero and has no currency,
     * it takes the other's currency.
     * @param other field data
     */
    public void addInPlace(FieldCostData other) {
        if(other!=null){
            try{
                // A zero value with no currency takes the other's code first, so the amount is
                // added without conversion.
                if( (super.value == 0) && ((currencyCode == null) || (currencyCode.isEmpty())))
                    currencyCode = other.currencyCode;
                addData(other);
            }catch(FieldOperateException ef){}
        }
    }

    /**
     * Returns a copy of this cost with the other data added
     */
    @Override
    public FieldData multiply(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        FieldCostData obCost=(FieldCostData)clone();
        obCost.addData(other);
        return obCost;
    }

    /**
     * Adds the other data to this value, converting costs to this currency
     * @param other
     * @throws FieldOperateException
     */
    private void addData(FieldData other) throws FieldOperateException {
        if (other != null){
            // Type code 0 adds an integer, 1 a double and 8 another cost converted to this
            // currency; any other type throws.
            switch (other.getTypeCode()){
                case 0:
                    setDoubleValue(super.value + ((FieldIntegerData)other).getIntegerValue());
                    break;

                case 1:
                    setDoubleValue(super.value + ((FieldDoubleData)other).getDoubleValue());
                    break;

                case 8:
                    // The other cost is converted at the current time, not at any date attached to
                    // the value.
                    setDoubleValue(super.value + ((FieldCostData)other).valueIn(getCurrencyCode()));
                    break;

                default:
                    throw new FieldOperateException();
            }
        }
    }

    /**
     * Returns this cost minus the other data, or the negated cost when there is no other data
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     * @return FieldData the result
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData divide(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        FieldCostData value = (FieldCostData)clone();
        if (other != null){
        switch (other.getTypeCode()){
            case 0:
                value.setDoubleValue(super.value - ((FieldIntegerData)other).getIntegerValue());
                break;

            case 1:
                value.setDoubleValue(super.value - ((FieldDoubleData)other).getDoubleValue());
                break;

            case 8:
                value.setDoubleValue(super.value -((FieldCostData)other).valueIn(value.getCurrencyCode()));
                break;

            default:
                throw new FieldOperateException();
        }
        }else
        value.setDoubleValue(-super.value);
        return value;
    }

    /**
     * Returns this cost multiplied by the other data
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     * @return FieldData the result
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData modulo(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        FieldCostData value = (FieldCostData)clone();

        // A null other value throws a NullPointerException here, unlike divide which accepts null.
        switch (other.getTypeCode()){
            case 0:
                value.setDoubleValue(super.value * ((FieldIntegerData)other).getIntegerValue());
                break;

            case 1:
                value.setDoubleValue(super.value * ((FieldDoubleData)other).getDoubleValue());
                break;

            case 5:
                // Products with duration, rate, effort and cost rate data return the other type,
                // carrying the other's scale, and drop this value's currency.
                return new FieldDurationData(sandbox, (long)(super.value * ((FieldDurationData)other).getDuration()), ((FieldDurationData)other).getTimeScale2());

            case 6:
                return new FieldRateData(sandbox, super.value * ((FieldRateData)other).getRate(), ((FieldRateData)other).getEffortScale(), ((FieldRateData)other).getRateScale());

            case 7:
                return new FieldEffortData(sandbox, super.value * ((FieldEffortData)other).getHours(), ((FieldEffortData)other).getTimeScale3());

            case 8:
                // A cost times a cost uses the other's raw amount without currency conversion.
                value.setDoubleValue(super.value * ((FieldCostData)other).getDoubleValue());
                break;

            case 9:
                return new FieldCostRateData(sandbox, super.value * ((FieldCostRateData)other).getRate(), ((FieldCostRateData)other).getScale());

            default:
                throw new FieldOperateException();
        }

        return value;
    }

    /**
     * Returns this cost divided by the other data; division by zero gives 0
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     * @return FieldData the result
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData power(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        FieldCostData value;
        
        switch (other.getTypeCode()){
            case 0:
                value = (FieldCostData)clone();
                // A zero divisor yields 0 instead of infinity or NaN.
                value.setDoubleValue(((FieldIntegerData)other).getIntegerValue()==0?0:super.value/((FieldIntegerData)other).getIntegerValue());
                break;

            case 1:
                value = (FieldCostData)clone();
                value.setDoubleValue(((FieldDoubleData)other).getDoubleValue()==0.0?0.0:super.value/((FieldDoubleData)other).getDoubleValue());
                break;

            case 5:
                // Cost rates are built from the amount in the base currency, so the result carries
                // no currency of its own.
                return new FieldCostRateData(sandbox, ((FieldDurationData)other).getDuration()==0?0.0:valueIn("")/(double)((FieldDurationData)other).getDuration(), ((FieldDurationData)other).getTimeScale2());

            case 7:
                return new FieldCostRateData(sandbox, ((FieldEffortData)other).getHours()==0.0?0.0:valueIn("")/((FieldEffortData)other).getHours(), ((FieldEffortData)other).getTimeScale3());

            case 8:
                // The zero test uses the other's raw amount while the division uses its converted
                // amount.
                return new FieldDoubleData(sandbox, ((FieldCostData)other).getValue()==0.0?0.0:super.value/((FieldCostData)other).valueIn(getCurrencyCode()));

            case 16:
                FieldUnitData obFragment = (FieldUnitData)other;
                return new FieldCostPerUnitData(sandbox, obFragment.getAmount()==0.0?0.0:valueIn("")/obFragment.getAmount(), obFragment.getUnitGroup(), obFragment.getUnit());

            default:
                throw new FieldOperateException();
        }

        return value;
    }

    /**
     * Keeps the smaller of this cost and the other one
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData assign(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        // Only another cost is accepted; the comparison uses the other converted into this
        // currency, and this object itself is changed and returned.
        if (getTypeCode() == other.getTypeCode()){
            if (super.value>((FieldCostData)other).valueIn(getCurrencyCode())){
                super.value=((FieldCostData)other).valueIn(getCurrencyCode());
            }
            return this;
        }else
        	throw new FieldOperateException();
    }

    /**
     * Keeps the larger of this cost and the other one
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData append(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
    	if (getTypeCode() == other.getTypeCode()){
            if (super.value<((FieldCostData)other).valueIn(getCurrencyCode())){
                super.value=((FieldCostData)other).valueIn(getCurrencyCode());
            }
            return this;
        }else
        	throw new FieldOperateException();
    }

    /**
     * Adds the other cost to this one
     *
     * @param sandbox the target sandbox where the computation takes place
     * @param other field data
     *
     * @throws FieldOperateException
     */
    @Override
    public FieldData increment(FieldSandbox sandbox, FieldData other) throws FieldOperateException {
        if (getTypeCode() == other.getTypeCode()){
            // The other cost is converted into this currency before being added to this object.
            super.value+=((FieldCostData)other).valueIn(getCurrencyCode());
            return this;
        }else
            throw new FieldOperateException();
    }

    /**
     * Return a formatted string representing this object.
     * @param fmt
     */
    @Override
    public String format2(FieldFormat fmt) {
        if (fmt == null){
        	fmt = getDefaultFormat();
        }
        // An as-stored format displays the value in its own currency, or in the sandbox default
        // when it has none.
        if (fmt instanceof costFormat && "I".equals(((costFormat)fmt).currencyCode)){
            FieldFormat fieldFormat;
            if (!getCurrencyCode().isEmpty()){
                fieldFormat = getSandbox2().getCostFormat((costFormat)fmt,getCurrencyCode());
            }else{
                fieldFormat = getSandbox2().getDefaultCostFormat();
            }
            fmt = fieldFormat;
        }

        if (fmt != null)
            return fmt.formatData(this);
        // Reached only when no format could be found; the amount is shown in the base currency
        // with the JVM default currency format.
        return currencyFormat.format(valueIn(""));
    }

    /**
     * Return number of decimal places for a decimal format
     * @param fmt
     */
    @Override
    public int getDecimalPlaces(FieldFormat fmt) {
        return 0;
    }

    /**
     * Return the currency code for this value, or an empty string if nothing is set
     *
     * @return the currency code
     */
    public String getCurrencyCode() {
        // Never returns null, so callers may call isEmpty on the result.
        return currencyCode == null ? "" : this.currencyCode;
    }

    /**
     * Return the FieldDataID for this object
     */
    @Override
    public int getTypeId() {
    	// A value with a currency reports type id 24 so it is told apart from a plain cost.
    	if (currencyCode !=null && !currencyCode.isEmpty())
    		return 24;
        return super.getTypeId();
    }

    /**
     * Load the default currency formats
     */
    public static void loadPresetFormats(LinkedNodeList formats) {
        formats.clear();
        formats.add(new costFormat(true, "US_Dollars", Locale.US));
        // Preset rates are amounts per base unit, with multiply set, so 0.68861 euros equal one
        // base unit.
        formats.add(new costFormat(true, "Euros", 0.68861, Locale.getDefault(), "EUR"));
        formats.add(new costFormat(true, "Pounds", 0.60733, Locale.UK));
        formats.add(new costFormat(true, "CA_Dollars", 0.9556, Locale.CANADA));
        formats.add(new costFormat(true, "Euro_FR_", 0.68861, Locale.FRANCE));
        formats.add(new costFormat(true, "Euro_DE_", 0.68861, Locale.GERMANY));
        formats.add(new costFormat(true, "Yen", 81.799, Locale.JAPAN));
        formats.add(new costFormat(true, "KiloDollars", 1000, "objKD", "P", "$#,##0.00K", false));
        formats.add(new costFormat(true, "PetroDollars", 1000000, "objPD", "P", "$#,##0.00M", false));
    }

    /**
     * Get the Excel mso-number-format style for this value's format
     */
     @Override
     public String getDescription()
     {
         if (getFormat() instanceof costFormat)
         {
             costFormat cost = (costFormat)getFormat();
             String pattern = cost.getPattern();
             String symbol = cost.getSymbol();

             // A percent style format puts its symbol where the pattern's symbol character is;
             // other formats use the currency sign U+00A4, the DecimalFormat placeholder for the
             // currency symbol.
             char percentStar = 0;
             if (cost.isPercent())
             {
                 if (symbol.length() > 0)
                 {
                     percentStar = symbol.charAt(0);
                 }
             } else
             {
                 percentStar = '\u00a4';        // Put the currency sign where it belongs
             }

             boolean first = true;
             StringBuffer output = new StringBuffer();
             output.append("mso-number-format:\"");
             for (int ii = 0; ii < pattern.length(); ii += 1)
             {
                 int ch = pattern.charAt(ii);
                 // Only the first symbol in each pattern section is turned into a bracketed symbol
                 // block; the flag resets after each ';'.
                 if (ch == percentStar && first)
                 {
                     output.append("\\[$");
                     for (int jj = 0; jj < symbol.length(); jj += 1)
                     {
                         char chr = symbol.charAt(jj);
                         // Quotes in the symbol are escaped because the whole format sits inside a
                         // quoted style value.
                         if (chr == '"')
                         {
                             output.append('\\');
                         }
                         output.append(chr);
                     }
                     output.append("\\]");
                     first = false;
                     continue;
                 } else if (ch == ';')
                 {
                     // A negative section in parentheses gets a padding entry so positive numbers
                     // line up with the closing parenthesis.
                     if (((ii + 1) < pattern.length()) && (pattern.charAt(ii + 1) == '('))
                     {
                         output.append("_\\)\\");
                     } else
                     {
                         output.append("\\");
                     }
                     first = true;
                 } else if ((ch == ')') || (ch == '('))
                 {
                     output.append("\\\\\\");
                 } else if (Character.isLetter((char)ch))
                 {
                     output.append("\\\\");
                 } else if (!Character.isDigit((char)ch))
                 {
                     output.append('\\');
                 }
                 output.append((char)ch);
             }
             output.append("\";");
             return output.toString();
         }

         return null;
     }

     /**
      * Get the title attributes to go the the XML for this object in Excel
      */
      @Override
      public String getTitle()
      {
          costFormat cost = (costFormat)getFormat();
          // The number is given in this format's currency at the current rate, starting from the
          // base currency amount.
          return " x:num=\"" + Double.toString(cost.convertTo2(valueIn(""))) + "\"";
      }

     /**
      * Get an appropriate numeric value for saving this object in Excel
      */
      @Override
      public double getNumericValue(FieldFormat format)
      {
          if (format == null)
          {
              format = getDefaultFormat();
          }

          // The value is taken in the base currency and then converted with the format's current
          // rate.
          return format.convertTo2(valueIn(""));
     }

    /***
     * Returns the currency formats of the sandbox
     */
    @Override
    public LinkedNodeList getChoices() {
        return getSandbox2().getCostFormats();
    }

    /**
     * Returns the costFormat object that corresponds to the given currency code
     * @param sCurrencyCode The currency code
     * @return the costFormat object, or NULL if not found
     */
    public costFormat getFormat(String sCurrencyCode){
        return findFormatByCode(getSandbox2(), sCurrencyCode);
    }

    /**
     * Returns the costFormat object that corresponds to the given currency code;
     * an empty code gives the sandbox's first format
     * @param sCurrencyCode The currency code
     * @return the costFormat object, or NULL if not found
     */
    public static costFormat findFormatByCode(Sandbox obSandbox, String sCurrencyCode){
        // An empty or null code maps to the first sandbox format, not to null, so callers get a
        // format even for values without currency.
        if(sCurrencyCode == null || sCurrencyCode.isEmpty())
            return (costFormat)obSandbox.getCostFormats().first();
        LinkedNodeList formats = obSandbox.getCostFormats();
        for( costFormat t : (LinkedNodeList<costFormat>)formats){
            if(t.currencyCode.equals(sCurrencyCode))
                return t;
        }
        return null;
    }

    /**
     * Iterate through the installed JRE locales
     * @return an array of the installed JRE locales
     */
    public static Locale[] getAvailableLocales() {
        // The JRE locale list is fetched once and cached; two threads may both fill it, which
        // gives the same content.
        if (availableLocales == null) {
            availableLocales = Locale.getAvailableLocales();
        }
        return availableLocales;
    }

    public static costFormat formatOf(FieldData value) {
        if (value instanceof FieldStringData) {
            String statusCode = ((FieldStringData)value).getStringValue();
            Sandbox sandbox = (Sandbox)value.getSandbox();
            if (sandbox == null)
                sandbox = Util.getDefaultSandbox();
            if (sandbox != null)
                return sandbox.findCostFormat(statusCode, "");
        }
        return null;
    }

    public static DecimalFormat getDefaultFormat2() {
        return currencyFormat;
    }

    public static class CostFormatIconMap implements StatusIconMap {
        @Override
        public Icon getIcon(FieldData value) {
            costFormat cfmt = formatOf(value);
            if (cfmt != null) {
                return cfmt.getIcon();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public String getName() {
            return bundle.getString("Currency_Icons");
        }

        @Override
        public void setName(String sName) {
        }

        @Override
        public void setParentItem(EditableNamedItem obParent) {
        }

        @Override
        public boolean appliesTo(NamedItemList obContext) {
            return false;
        }

        @Override
        public FieldData getValue() {
            return new FieldStringData();
        }

        @Override
        public Object clone() {
            return new CostFormatIconMap();
        }
    }

    public static class CurrencyFormat extends FieldFormat {
        public StatusIconMap iconMap = new CostFormatIconMap();
        public static final long serialVersionUID = 3214372269968533986L;

        public CurrencyFormat() {
        }

        @Override
        public String formatData(FieldData data) {
            costFormat cfmt = formatOf(data);
            if (cfmt != null)
                return cfmt.name;
            return data.format2(null);
        }

        @Override
        public StatusIconMap getIconMap() {return iconMap;}
        @Override
        public Object clone() {return this;}
        @Override
        public boolean acceptsData(FieldData value) {return true;}
    }

    // A format whose currency code "I" shows values as they are stored
    public static class DefaultCostFormat extends costFormat {
        public static final long serialVersionUID = -2276310628413238032L;

        public DefaultCostFormat() {
            currencyCode = "I";
        }
    }

    // Cost data whose currency code is also stored in the extra data
    public static class WithCode extends FieldCostData {
        public static final long serialVersionUID = 5095653651434961912L;

        public WithCode() {}
        public WithCode(FieldCostData source) {super(source);}

        @Override
        public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExtra(in);
            // The currency code follows the base class extra data, so super.readExtra must run
            // first to keep the stream position aligned.
            currencyCode = (String)in.readObject();
        }

        @Override
        public Object clone() {
            return super.clone();
        }

        @Override
        public FieldData copy() {
            return new WithCode(this);
        }
    }

    // Cost data whose currency code may have been written twice in the extra data
    public static class WithBadCode extends FieldCostData {
        public static final long serialVersionUID = 5095653651434961912L;

        public WithBadCode() {}

        public WithBadCode(FieldCostData source) {super(source);}

        @Override
        public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
            // Read the base class data
            super.readExtra(in);

            // The currency code written by this subclass
            currencyCode = (String)in.readObject();

            // The rewind needs the InputStream mark and reset calls, so the repair is attempted
            // only when the ObjectInput is also an InputStream that supports mark.
            if (in instanceof InputStream) {
                InputStream inStream = (InputStream)in;
                // Use Mark/Reset if it's supported
                if (inStream.markSupported()) {

                    // If the next object repeats the currency code it is a duplicate and
                    // stays consumed; otherwise the stream is reset to before it
                    inStream.mark(1000);
                    boolean badData = false;
                    try {
                        // Any failure while reading the probe object is swallowed, which leaves
                        // badData false and rewinds the stream so the next reader sees the same
                        // bytes.
                        Object testData = in.readObject();
                        if (testData instanceof String && currencyCode.equals(testData))
                            badData = true;
                    } catch (Throwable ex) {}
                    // The stream is rewound only when the probed object is not a repeat of the
                    // currency code, so a duplicate code stays consumed and a genuine following
                    // object is read again by the caller.
                    if (!badData) {
                        inStream.reset();
                    }
                } else
                    Verify.check(false, "FieldCostData fixup: InputStream doesn't support Mark. See comment in code.");
            } else
                Verify.check(false, "FieldCostData fixup: source stream not an input stream. See comment in code.");
        }

        @Override
        public Object clone() {
            return super.clone();
        }

        @Override
        public FieldData copy() {
            return new WithBadCode(this);
        }
    }

    // Record for holding the currency rates.
    public static class costFormat extends FieldFormat implements CostFormatProvider, IconProvider {
        public static final long serialVersionUID = 181397543734165608L;
        public boolean preset;
        public costFormat baseFormat;
        public costFormat() {
            super(15);
            useBundleName = true;
            name = "Default";
            rate = 1;
            multiply = true;
            currencyCode = "US";
            type = "D";
            pattern = "";
            numberFormat = NumberFormat.getCurrencyInstance();
            preset = true;
        }

        public costFormat(costFormat source) {
            super(source);
            copyFrom(source);
        }


        public costFormat(boolean useBundle, String FoodBar, double dRate, String sCurrencyCode, String type, String pattern, boolean multiply) {
            this(FoodBar, dRate, sCurrencyCode, type, pattern, multiply);
            useBundleName = useBundle;
        }

        public costFormat(String FoodBar, double dRate, String sCurrencyCode, String type,String pattern, boolean multiply) {
            this(FoodBar, dRate, sCurrencyCode, type, pattern, multiply, null);
        }

        public costFormat(boolean useBundleName, String strName, Locale userLocale) {
            this(strName, userLocale);
            this.useBundleName = useBundleName;
        }
        /**
         * Constructor for a locale's currency with a rate of 1
         */
        public costFormat(String strName, Locale userLocale) {
            this(strName, 1.0, userLocale);
            preset = true;
        }
        
        public costFormat(boolean useBundleName, String strName, double baseRate, Locale userLocale) {
            this(strName, baseRate, userLocale);
            this.useBundleName = useBundleName;
        }
        /**
         * Constructor for a locale's currency, coded by the locale's country
         */
        public costFormat(String strName, double baseRate, Locale userLocale) {
            this(strName, baseRate, userLocale.getCountry(), "CC", null, true, userLocale);
        }

        /**
         * COSTFORMAT Constructor to create a currency format.
         *
         * @param strName The name of the currency (i.e., "US Dollars")
         * @param baseRate The rate of the currency to the base currency
         * @param userLocale The locale used for formatting
         * @param type The currency code
         */
        public costFormat(boolean useBundleName, String strName, double baseRate, Locale userLocale, String type) {
            this(strName, baseRate, userLocale, type);
            this.useBundleName = useBundleName;
        }
        /**
         * Constructor for a variable currency formatted in the given locale
         */
        public costFormat(String strName, double baseRate, Locale userLocale, String type) {
            this(strName, baseRate, type, "V", null, true, userLocale);
        }

        /**
         * This is just a call to the Copy Constructor
         * @return costFormat The cloned object
         */
        @Override
        public Object clone() {
            return new costFormat(this);
        }

        public void setName5(String strName){
            this.name=strName;
            this.useBundleName=false;
        }
        public void copyFrom(costFormat source) {
            useBundleName = source.useBundleName;
            name = source.name;
            rate = source.rate;
            multiply = source.multiply;
            currencyCode = source.currencyCode;
            type = source.type;
            pattern=source.pattern;
            numberFormat=source.numberFormat;
            preset=source.preset;
            slots = source.slots;
            rate = source.rate;
            icon = source.icon;
            storageCode = source.storageCode;
            // The input code array is copied so the two formats do not share it; the number
            // format, slots and base format are shared.
            inputCodes = source.inputCodes != null ? (String[])source.inputCodes.clone() : null;
            baseFormat = source.baseFormat;
        }

        /**
         * Copies the base format settings, and the storage and input codes of a cost format
         * @param source The format to copy values from
         */
        @Override
        public void copyFrom(FieldFormat source) {
            super.copyFrom(source);
            if (source instanceof costFormat) {
                storageCode = ((costFormat)source).storageCode;
                inputCodes = ((costFormat)source).inputCodes;
            }
        }

        /**
         * Whether parsed values are converted out of this currency and stored without a code
         */
        public boolean isForced() {
            return false;
        }

        /**
         * Checks whether the storage code and the given code resolve to the same format
         *
         * @param sandbox the sandbox to look up the formats in
         * @param typeCode the currency code to compare with
         */
        public boolean isSameFormat(Sandbox sandbox, String typeCode) {
            return findFormatByCode(sandbox, storageCode) == findFormatByCode(sandbox, typeCode);
        }

        @Override
        public String describe() {
            String out = super.describe();
            if (storageCode != null)
                out = (out == null ? "" : out + ", ") + bundle.getString("Cost_Storage");
            if (inputCodes != null)
                out = (out == null ? "" : out + ", ") + bundle.getString("Cost_Inputs");
            return out;
        }

        public String getDisplayName() {
            if ("I".equals(currencyCode))
                return bundle.getString("As_Stored");
            return useBundleName ? bundle.getString(name) : name;
        }

        @Override
        public costFormat getCostFormat() {return this;}

        /**
         *If the icon has been set, return it.  If it is not, look up a flag
         *from the country code.
         */
        @Override
        public Icon getIcon() {
            if (icon != null)
                return icon;
            // Without an icon the first two letters of the code pick a flag image, falling back to
            // an empty image when none exists.
            if (currencyCode != null && currencyCode.length() > 1) {
                ImageIcon flag = ImageUtil.findIcon("flags/" +
                                                          currencyCode.substring(0, 2).toLowerCase() +
                                                          ".png");
                if (flag != null)
                    return flag;
                return ImageUtil.loadIcon("empty16x16.png");
            }
            return null;
        }
        public void setIcon2(Icon icon) {
            this.icon = icon;
        }
        public String getPattern() {
            if(pattern == null||pattern.length()==0)
                return ((DecimalFormat)numberFormat).toPattern();
            return pattern;
        }
        public String name;
        public boolean useBundleName;
        public boolean multiply;
        public String currencyCode;
        private double rate;
        public String type;
        public String pattern;

        public ArrayList slots;
        private Icon icon;

        // Currency code the values are stored in
        public String storageCode;
        // Currency codes accepted on input
        public String[] inputCodes;

        public NumberFormat numberFormat = null;

        transient private costFormat parentFormat = null;

        private costFormat(String strName, double baseRate, String sCurrencyCode, String sType, String pattern, boolean bMultiply, Locale userLocale) {
            super(15);
            setName5(strName);
            rate = baseRate;
            multiply = bMultiply;
            currencyCode = sCurrencyCode;
            type = sType;
            this.pattern = pattern;
            preset = false;
            // With no locale the number format comes from the pattern or code; a bad pattern falls
            // back to the default locale.
            if( userLocale==null )
                try {
                    createNumberFormat();
                } catch (IllegalArgumentException e) {
                    Verify.report(e, "Preset currency format exception.  Using default format instead.");
                    userLocale = Locale.getDefault();
                }
            if(userLocale!=null){
                numberFormat = NumberFormat.getCurrencyInstance(userLocale);
                // Only three letter codes are set as the ISO currency, and only when the JRE
                // supports Currency.
                if( (currencyCode.length()==3) && currencySupported ) 
                    numberFormat.setCurrency(Currency.getInstance(currencyCode));
            }
        }

        /***
         * Returns a copy of the matching format of the sandbox, carrying this
         * format's settings, or null if none matches
         * @param sandbox
         */
        @Override
        public FieldFormat resolve(FieldSandbox sandbox){
            FieldFormat eqvFormat = null;
            costFormat possible;
            LinkedNodeList setup = ((Sandbox)sandbox).getCostFormats();
            for (Iterator eachItem = setup.iterator(); eachItem.hasNext(); ){
                possible=(costFormat)eachItem.next();
                // A matching currency code ends the search; percent style formats without a match
                // may also match by identical pattern, the last one found winning.
                if (possible.currencyCode.equals(currencyCode)) {
                    eqvFormat = possible;
                    break;
                }
                if (!isPercent() || !possible.isPercent())
                    continue;
                if (pattern != null && possible.pattern != null) {
                    if (pattern.equals(possible.pattern))
                        eqvFormat = possible;
                }
            }
            if (eqvFormat != null) {
                // The sandbox format is cloned and then given this format's settings, so the
                // shared one is not changed.
                FieldFormat clonedFormat = (FieldFormat)eqvFormat.clone();
                clonedFormat.copyFrom(this);
                eqvFormat = clonedFormat;
            }
            return eqvFormat;
        }

        @Override
        public FieldFormat withSize(int width, int height) {
            return new costFormat(this);
        }

        public boolean isPercent() {
            return (type.equals("P"));
        }
        
        public boolean isCreditCard() {
            return (type.equals("CC"));
        }
        
        public boolean isVariable() {
            return (type.equals("V"));
        }

        /**
         * Return the symbol used with this format
         */
        public String getSymbol() {
            if (isPercent()) {
                // For percent style formats the symbol is the pattern's first character, or its
                // last when the pattern starts with a digit placeholder; an empty pattern throws
                // here.
                char ch = pattern.charAt(0);    // If there's a leading # or 0, don't say it's the symbol
                if (ch == '#' || ch == '0') {
                    ch = pattern.charAt(pattern.length() - 1);
                    if (ch == '#' || ch == '0') {
                        return "";
                    }
                    return pattern.substring(pattern.length() - 1);
                }
                return pattern.substring(0, 1);
            } else {
                if (numberFormat instanceof DecimalFormat) {
                    return ((DecimalFormat)numberFormat).getDecimalFormatSymbols().getCurrencySymbol();
                }
            }
            return "";
        }

        /**
         * Rebuild the number format
         */
        public void refresh(){
            createNumberFormat();
        }

        /**
         * Create the number formatter from the pattern, or from the currency code
         * depending on the format type.
         */
        public void createNumberFormat() throws IllegalArgumentException{
            numberFormat = null;
            // A pattern, when set, wins over the type and code; an invalid pattern throws
            // IllegalArgumentException, which callers handle.
            if (pattern != null){
                numberFormat = new DecimalFormat(pattern);
                return;
            }else if (this.type.equals("V")) {
                try {
                    // A variable code longer than three characters carries a country after the
                    // first three; a shorter one takes the locale from its first two letters,
                    // except the code "EUR" which uses the default locale.
                    if (currencyCode.length() > 3)
                        numberFormat = findNumberFormat(currencyCode.substring(3));
                    else {
                        if (currencyCode.equals("EUR")) {
                            numberFormat = NumberFormat.getCurrencyInstance();
                        } else {
                            numberFormat = findNumberFormat(currencyCode.substring(0,2));
                        }
                    }
                    // The first three characters are set as the ISO currency; an unknown code
                    // throws and the default currency format is used instead.
                    if (currencyCode.length() > 2 && currencySupported)
                        numberFormat.setCurrency(Currency.getInstance(currencyCode.substring(0,3)));
                } catch (Throwable ex) {
                    numberFormat = FieldCostData.getDefaultFormat2();
                }
            } else if (this.type.equals("CC")) {
                numberFormat = findNumberFormat(currencyCode);
            }else {
                numberFormat = FieldCostData.getDefaultFormat2();
            }
        }

        /**
         * Search for a locale whose country matches the given one.
         * @param country the 2-letter country code
         */
        private static NumberFormat findNumberFormat(String country) {
            int ii;
            // The preset locales are searched before the full JRE list, so common countries
            // resolve to the same locale every time; no match gives the default locale's currency
            // format.
            for (ii = 0; ii < presetLocales.length; ++ii) {
                if (country.equalsIgnoreCase(presetLocales[ii].getCountry())) {
                    return NumberFormat.getCurrencyInstance(presetLocales[ii]);
                }
            }
            Locale[] bigDeck = getAvailableLocales();
            for (ii = 0; ii < bigDeck.length; ++ii) {
                if (country.equalsIgnoreCase(bigDeck[ii].getCountry())) {
                    return NumberFormat.getCurrencyInstance(bigDeck[ii]);
                }
            }
            return NumberFormat.getCurrencyInstance();
        }

        /**
         * Change the type, currency code and pattern, keeping the old values if they give no valid format
         * @param codeStr the format type
         * @param nameStr the currency code
         * @param format the pattern
         */
        public void updatePattern(String codeStr, String nameStr, String format) {
            try{
                // Changes are tried on a copy first, so a pattern that fails to build leaves this
                // format unchanged and shows an error.
                costFormat tmpFormat = new costFormat(this);
                tmpFormat.type=codeStr;
                tmpFormat.currencyCode=nameStr;
                tmpFormat.pattern=format;
                tmpFormat.createNumberFormat();
                copyFrom(tmpFormat);
            }catch(IllegalArgumentException ex){ MessageDialog.showError(bundle.getString("New_pattern_can_not_be_set_n") + ex.getLocalizedMessage());}
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Version of the optional data written below
            int write = useBundleName || slots != null || icon != null || storageCode != null || inputCodes != null ? 4 : 0;
            out.writeInt(write);
            super.writeExternal(out);
            out.writeObject(name);
            out.writeDouble(rate);
            out.writeBoolean(multiply);
            out.writeObject(currencyCode);
            out.writeObject(type);
            out.writeObject(pattern);
            out.writeBoolean(preset);
            // The order here must match readExternal: useBundleName, slots, icon, storageCode,
            // inputCodes, then baseFormat.
            if (write > 0) {
                out.writeBoolean(useBundleName);
                out.writeObject(slots);
                ImageUtil.writeIcon(icon, out);
                out.writeObject(storageCode);
                out.writeObject(inputCodes);
                if (write > 3)
                    out.writeObject(baseFormat);
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The version is read before super.readExternal because writeExternal writes it before
            // the base class data.
            int read = in.readInt();
            super.readExternal(in);
            // setName5 clears useBundleName, and the optional block below restores it only for
            // streams of version 1 or later.
            setName5((String)in.readObject());
            rate = in.readDouble();
            multiply = in.readBoolean();
            currencyCode = (String)in.readObject();
            type = (String)in.readObject();
            pattern = (String)in.readObject();
            preset = in.readBoolean();
            // Each version level adds fields in write order, so a stream of version 1 holds only
            // useBundleName, version 2 adds slots, version 3 adds icon, storageCode and
            // inputCodes, and version 4 adds baseFormat.
            if (read > 0) {
                useBundleName = in.readBoolean();
                if (read > 1) {
                    slots = (ArrayList)in.readObject();
                    if (read > 2) {
                        icon = (Icon)ImageUtil.readIcon(in);
                        storageCode = (String)in.readObject();
                        inputCodes = (String[])in.readObject();
                        if (read > 3)
                            baseFormat = (costFormat)in.readObject();
                    }
                }
            }
            // The number format is not serialized, so it is rebuilt from the pattern, type and
            // code; a bad pattern falls back to the default locale currency format instead of
            // failing the read.
            try {
                createNumberFormat();
            } catch (IllegalArgumentException e) {
                Verify.report(e, "Could not read costFormat, using default format instead.");
                numberFormat = NumberFormat.getCurrencyInstance();
            }
        }

        /**
         * Formats are equal when their currency codes match
         */
        @Override
        public boolean equals(Object other) {
            // Equality looks only at the currency code, and a null code throws here.
            if (other instanceof costFormat)
                return ((costFormat)other).currencyCode.equals(currencyCode);
            return false;
        }

        @Override
        public String toString() {
            if ("I".equals(currencyCode)) {
                return bundle.getString("As_Stored");
            }
            return numberFormat.format(getTotalRate());
        }

        // Apply our exchange rate
        private double applyRate(double dToConvert) {
            double adjustRate = currentRate();
            if (multiply)
                return dToConvert * adjustRate;
            else
                return dToConvert / adjustRate;
        }

        // Convert the supplied amount into the base currency
        public double convertFrom(double amount, long lTime) {
            // With multiply set the rate says how many units of this currency make one base unit,
            // so amounts are divided to reach the base; for example 81.799 turns 817.99 into 10.0.
            double adjustRate = rateAt(new Long(lTime));
            if (multiply)
                return amount / adjustRate;
            else
                return amount * adjustRate;
        }

        // Convert the supplied amount out of the base currency
        public double convertTo(double amount, long lTime) {
            // The inverse of convertFrom: with multiply set, 10.0 base units at rate 0.68861
            // become 6.8861.
            double adjustRate = rateAt(new Long(lTime));
            if (multiply)
                return amount * adjustRate;
            else
                return amount / adjustRate;
        }

         @Override
         public double convertTo2(double amount) {
             return applyRate(amount);
         }

         @Override
         public String formatDouble(double dData) {
            return numberFormat.format(dData);
        }

          @Override
          public String formatData(FieldData data) {
              if (data instanceof FieldCostData){
                  FieldCostData costData = (FieldCostData)data;
                  // A forced format shows the base currency amount through this format's rate;
                  // others show the value converted into this format's code.
                  if (isForced())
                      return formatValue(costData.valueIn(""));
                  return numberFormat.format(costData.valueIn(currencyCode));
              }
              return formatValue(data.getDoubleValue());
          }

          @Override
          public String formatValue(double dData) {
            return numberFormat.format(applyRate(dData));
        }

        @Override
        public boolean acceptsData(FieldData value) {
            return value instanceof FieldCostData;
        }

        /**
         * Returns the java NumberFormat object for this costFormat
         * <p>
         * @return the java NumberFormat object for this costFormat
         */
        public NumberFormat getNumberFormat(){
            if( numberFormat != null )
                return numberFormat;
            return FieldCostData.getDefaultFormat2();
        }

        public LinkedNodeList toSlotList(Sandbox sandbox) {
                LinkedNodeList result = new LinkedNodeList();
                if (slots != null) {
                    for (Iterator eachEntry = slots.iterator(); eachEntry.hasNext(); ) {
                        DatedDoubleSlot entry = (DatedDoubleSlot)eachEntry.next();
                        result.add(new DatedFieldDataSlot(entry.getStart(), entry.getEnd(), new FieldDoubleData(sandbox, entry.getValue())));
                    }
                } else {
                    // A single rate is shown as one slot covering all time.
                    result.add(new DatedFieldDataSlot(0, Long.MAX_VALUE, new FieldDoubleData(sandbox, rate)));
                }
                return result;
            }

        public void setSlots(LinkedNodeList rawSlots) {
                // More than one slot keeps the dated list and sets rate to the value in force now;
                // exactly one slot drops the list and keeps only its value. An empty list makes
                // first() the only source of the rate.
                if (rawSlots.size() > 1) {
                    slots = new ArrayList(rawSlots.size());
                    for (Iterator each = rawSlots.iterator(); each.hasNext(); ){
                        DatedFieldDataSlot slot = (DatedFieldDataSlot)each.next();
                        slots.add(new DatedDoubleSlot(slot.getStart(), slot.getEnd(), slot.getData().getDoubleValue()));
                    }
                    rate = currentRate();
                } else {
                    rate = ((DatedFieldDataSlot)rawSlots.first()).getData().getDoubleValue();
                    slots = null;
                }
            }

        public ExtIterator iterateSlots() {
                if (slots != null) {
                    return new CollectionExtIterator(slots);
                } else {
                    return new OneObjectExtIterator(new DatedDoubleSlot(0, Long.MAX_VALUE, rate));
                }
            }

        /**
         * Gives base units per unit of this currency, so 1/rate when multiply is set; getTotalRate
         * multiplies this with the parent's to chain two conversions.
         */
        private double inverseRate() {
            double adjustRate = currentRate();
            if (multiply)
                return 1.0 / adjustRate;
            return adjustRate;
        }

        public double getRateOn(PlainDate date) {
            return rateAt(date);
        }

        public void setRateOn(double rate, PlainDate date) {
            if (slots == null) {
                if (date == null) {
                    this.rate = rate;
                    return;
                }
                // The first dated rate turns the single rate into a slot list whose first slot
                // covers all time at the old rate, so lookups before the new date still find a
                // value.
                slots = new ArrayList(2);
                slots.add(new DatedDoubleSlot(0, Long.MAX_VALUE, this.rate));
            }
            boolean gotDate = date != null;
            if (!gotDate)
                date = new PlainDate();
            // Slots are kept sorted by start time, which lets binarySearch find them; a negative
            // result is -(insertionPoint) - 1.
            int index = searchSlot(date);
            // With an explicit date that matches no slot start, a new slot starting and ending at
            // that date is inserted at its sorted position; for example a result of -3 gives
            // insertion index 2.
            if (gotDate && index < 0) {
                slots.add(-(index + 1), new DatedDoubleSlot(date.getTimeInMillis(), date.getTimeInMillis(), rate));
            } else {
                // Without a date the slot in force now is updated: a result of -3 maps to index 1,
                // the slot starting before the current time.
                if (index < 0)
                    index = -(index + 2);
                ((DatedDoubleSlot)slots.get(index)).setValue(rate);
            }
        }

        private int searchSlot(Object key) {
            return Collections.binarySearch(slots, key, new Comparator() {

                // The comparator accepts slots and several time types so the same search works for
                // a slot list keyed by Long, PlainDate or Date; any other object counts as time 0.
                private long timeOf(Object obj) {
                    if (obj instanceof Slot)
                        return ((Slot)obj).getStart();
                    if (obj instanceof Long)
                        return ((Long)obj).longValue();
                    if (obj instanceof PlainDate)
                        return ((PlainDate)obj).getTimeInMillis();
                    if (obj instanceof Date)
                        return ((Date)obj).getTime();
                    return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    long t1 = timeOf(o1);
                    long t2 = timeOf(o2);
                    return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
                }
            });
        }

        private double currentRate() {
            return rateAt(new Date());
        }

        public double rateAt(Object at) {
            // Without a number format the rate is treated as 1.0, so conversions leave amounts
            // unchanged.
            if (numberFormat != null) {
                double result = rate;
                if (slots != null) {
                    int index = searchSlot(at);
                    // A miss maps to the slot that starts before the given time, so a result of -3
                    // picks index 1; a time before the first slot start would give index -1.
                    if (index < 0)
                        index = -(index + 2);
                    result = ((DatedDoubleSlot)slots.get(index)).getValue();
                }
                // With a base format the slot rate is passed through the base format's own rate,
                // chaining one currency's rate on another's.
                if (baseFormat != null)
                    return baseFormat.applyRate(result);
                return result;
            } else {
                return 1.0;
            }
        }

        public void setBase(costFormat parentFormat) {
            this.parentFormat = parentFormat;
        }

        public double getTotalRate() {
            if (parentFormat != null)
                return parentFormat.inverseRate() * inverseRate();
            else
                return inverseRate();
        }
    }

    /**
     * A cost format whose isForced method always returns true
     */
    public static class forcingCostFormat extends costFormat {
        public forcingCostFormat() {}
        public forcingCostFormat(String name, double baseRate, String sCurrencyCode, String sType, String pattern, boolean multiply) {
            super(name, baseRate, sCurrencyCode,sType, pattern, multiply, null);
        }
        @Override
        public boolean isForced() {
            return true;
        }
    }

    public interface CostFormatProvider {
        costFormat getCostFormat();
    }

    /**
     * Cost format holding an optional decimal pattern and symbols, used for parsing.
     */
    public static class Format extends FieldFormat {
        public static final long serialVersionUID = -764036609329039857L;

        private String                pattern;
        private DecimalFormatSymbols  symbols;

        public Format() {super(15); pattern = null; symbols = null;}
        @Override
        public FieldFormat withSize(int width, int height) {return this;}
        @Override
        public boolean acceptsData(FieldData value) {return true;}

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0);
            super.writeExternal(out);
            out.writeObject(pattern);
            out.writeObject(symbols);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            super.readExternal(in);
            pattern = (String)in.readObject();
            symbols = (DecimalFormatSymbols)in.readObject();
        }

        public void setPattern(String pattern) {this.pattern = pattern;}
        public void setSymbols(DecimalFormatSymbols symbols) {
        }
        @Override
        public String formatValue(double value) {return getDefaultFormat2().format(value);}
        public static String patternOf(Format f) {return f.pattern;}
        public static DecimalFormatSymbols symbolsOf(Format f) {return f.symbols;}
    }
}
