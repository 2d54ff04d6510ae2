package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Raised when a field cannot give a value for a provider. A cell that meets it shows the
 * exception's display text in place of the value.
 */
public class FieldGetDataException extends RuntimeException {
    public static ResourceBundle errorBundle = ExtResourceBundle.forBaseName("fieldengine.FieldGetDataException");

    public FieldGetDataException() {
    }

    public FieldGetDataException(String message) {
        super(message);
    }

    /** The text shown when no value could be had. */
    public String getNoDataMessage() {
        return errorBundle.getString("NoData");
    }

    /** The text a cell shows for this failure: the message given, else the no-data text. */
    public String getDisplayText() {
        String message = getMessage();
        return message != null && message.length() > 0 ? message : getNoDataMessage();
    }

    public String getErrorText() {
        return getDisplayText();
    }

    public String getErrorMessage() {
        return getDisplayText();
    }

    public String getErrorValue() {
        return getDisplayText();
    }

    public String getReason() {
        return getDisplayText();
    }
}
