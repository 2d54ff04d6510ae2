package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A block of data, consisting of a numeric value and a currency.
 */
public class CostData {
    /**
     * Constructor for a cost value with no saved currency code.
     *
     * @param aCostValue a cost value
     *
     * @throws PSException in case of an invalid value
     */
    public CostData(double aCostValue) throws PSException {
        // Rejects NaN and both infinities. Any finite value is accepted, including zero and
        // negatives.
        if (Double.isNaN(aCostValue)
                || aCostValue == Double.POSITIVE_INFINITY
                || aCostValue == Double.NEGATIVE_INFINITY) {
            throw new PSException(res.getString("Invalid_cost"));
        } else {
            value = aCostValue;
        }
    }

    /**
     * Constructor for a cost value and currency code.
     *
     * @param aCostValue    a cost value
     * @param aCurrencyCode a currency code.  While it is valid to
     * construct a CostData with any currency code, this method
     * will thrown an excepttion if the currency code doesn't
     * exist within the system.
     *
     * @throws PSException in case of an invalid value
     */
    public CostData(double aCostValue, String aCurrencyCode)
            throws PSException {
        this(aCostValue);
        // The currency is checked only after the value passes. A bad value is therefore reported
        // before an unknown currency.
        if (FieldCostData.findFormatByCode(Util.getSandbox(), aCurrencyCode) != null) {
            currencyCode = aCurrencyCode;
        } else {
            throw new PSException(MessageFormat.format(res.getString("Unknown_currency"),
                    aCurrencyCode));
        }
    }

    /**
     * Constructor for a cost value and currency code.
     *
     * @param aCostValue    a cost value
     * @param aCurrencyCode a currency code.  While it is valid to
     * construct a CostData with any currency code, this method
     * will thrown an excepttion if the currency code doesn't
     * exist within the system.
     *
     * @throws PSException in case of an invalid value
     */
    public CostData(Double aCostValue, String aCurrencyCode)
            throws PSException {
        // A null Double throws NullPointerException when unboxed, before any validation runs.
        this(aCostValue.doubleValue(), aCurrencyCode);
    }

    /**
     * Constructor for a cost value.
     *
     * @param aCostValue a cost value
     *
     * @throws PSException in case of an invalid value
     */
    public CostData(Double aCostValue) throws PSException {
        this(aCostValue.doubleValue());
    }

    /**
     * Constructor for a cost value.
     *
     * @param aCostValue a cost value
     *
     * @throws PSException in case of an invalid value
     */
    public CostData(String aCostValue) throws PSException {
        // A null string becomes "", so parseDouble throws NumberFormatException rather than
        // NullPointerException. "12.5" gives 12.5, and "NaN" parses but is then rejected with a
        // PSException.
        this(Double.parseDouble((aCostValue != null) ? aCostValue : ""));
    }

    /**
     * Constructor for a cost value and currency code.
     *
     * @param aCostValue a cost value
     * @param aCurrencyCode currency code. An error will be thrown if
     * a currency code is nit existing within the system.
     *
     * @throws PSException in case of an invalid value
     * @throws java.lang.NumberFormatException in case of an invalid cost number
     *
     */
    public CostData(String aCostValue, String aCurrencyCode)
            throws java.lang.NumberFormatException, PSException {
        this(Double.parseDouble((aCostValue != null) ? aCostValue : ""),
                aCurrencyCode);
    }

    /**
     * Creates empty cost and currency code.
     */
    public CostData() {
        // The empty currency code here skips the currency lookup that the two-argument
        // constructors do.
        value = 0;
        currencyCode = "";
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public double getValue() {
        return value;
    }

    /**
     * Sets The value of the CostData.
     *
     * @param aValue the value to set this CostData
     */
    public void setValue(double aValue) {
        // Unlike the constructors, the setters do not reject NaN or infinite values.
        value = aValue;
    }

    /**
     * Sets The value of the CostData.
     *
     * @param aValue the value to set this CostData
     */
    public void setValue(Double aValue) {
        setValue(aValue.doubleValue());
    }

    /**
     * Sets The value of the CostData.
     *
     * @param aValue the value to set this CostData
     */
    public void setValue(String aValue) {
        // A null string makes parseDouble throw NullPointerException.
        setValue(Double.parseDouble(aValue));
    }

    /**
     * Gets The currency code of the CostData.
     * If no currency is specified, an empty String is returned
     *
     * @return currencyCode The currency code
     */
    public String getCurrencyCode() {
        // currencyCode stays null after the one-argument constructors or setCurrencyCode(null).
        // Callers still get "".
        return (currencyCode == null) ? "" : currencyCode;
    }


    /**
     * Sets The currency code of the CostData.
     *
     * @param aCurrencyCode The currency code
     */
    public void setCurrencyCode(String aCurrencyCode) {
        // The code is not checked against the system currencies here, and null is accepted.
        currencyCode = aCurrencyCode;
    }


    /**
     * Gets the cost value as a Double object.
     *
     * @return the cost value as a Double object
     */
    public Double getDouble() {
        // Returns a new Double on each call.
        return new Double(value);
    }

    /**
     * The cost value
     */
    private double value = 0.0;

    /**
     * The currency code
     */
    private String currencyCode;

    /**
     * Multi-lingual support
     */
    public static ResourceBundle res =
            ExtResourceBundle.getBundle("api.CostData");
} // end of class CostData
