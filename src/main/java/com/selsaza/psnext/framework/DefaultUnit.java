/*
 * Represents a unit of measure with an id, a localizable label and description, a conversion
 * factor and a symbol, and serializes them in a fixed field order. Label and description are
 * created on first use, so getLabel and getDescription do not fail on an unset field, while
 * getLocalizedLabel and getLocalizedDescription return the raw field.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LocalizableString;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DefaultUnit implements Unit, Externalizable {

    public static final long serialVersionUID = -5777454757293442765L;
    private long internalId;
    private LocalizableString label;
    private LocalizableString description;
    private double factor;
    public String symbol;

    /**
     * Defaults to an empty label and description and a factor of 1.0, while the id stays 0 and the
     * symbol null.
     */
    public DefaultUnit() {
        setLabel("");
        setDescription("");
        setBaseValue(1.0);
    }

    public DefaultUnit(long pInternalId, String pLabel, String pDescription, double pFactor, String symbole) {
        setLabel(pLabel);
        setDescription(pDescription);
        setBaseValue(pFactor);
        setInternalId(pInternalId);
        // The symbol argument is stored as the original text, which getOriginalText returns.
        setOriginalText(symbole);
    }

    public String getOriginalText() {
        return symbol;
    }

    public void setOriginalText(String originalText) {
        this.symbol = originalText;
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long l) {
        internalId = l;
    }

    public String getLabel() {
        if (label == null) {
            label = new LocalizableString();
        }
        return label.getLocalized();
    } 
    
    public LocalizableString getLocalizedLabel() {
        return label;
    }

    public void setLabel(String value) {
        if (label == null) {
            label = new LocalizableString();
        }
        label.setValue(value);
    }
    
    public String getDescription() {
        if (description == null) {
            description = new LocalizableString();
        }
        return description.getLocalized();
    }

    public LocalizableString getLocalizedDescription() {
        return description;
    }

    public void setDescription(String value) {
        if (description == null) {
            description = new LocalizableString();
        }
        description.setValue(value);
    }
    
    public double getBaseValue() {
        return factor;
    }

    public void setBaseValue(double f) {
        factor = f;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream format version 1. readExternal reads the fields back in exactly this order.
        out.writeInt(1);
        out.writeLong(getInternalId());
        out.writeObject(label);
        out.writeObject(description);
        out.writeDouble(getBaseValue());
        out.writeObject(getOriginalText());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        setInternalId(in.readLong());
        Object obj = in.readObject();
        // Older streams hold the label as a plain String, so its kind is chosen by the object's
        // type rather than by the stream version.
        if (obj instanceof String) {
            setLabel((String) obj);
        }
        else {
            label = (LocalizableString) obj;            
        }
        // A version 0 stream stores the description as a String, which is wrapped in a new
        // LocalizableString. Later versions store the LocalizableString itself.
        if (version > 0) {
            description = (LocalizableString) in.readObject();
        }
        else {
            description = new LocalizableString((String)in.readObject());
        }        
        setBaseValue(in.readDouble());
        setOriginalText((String)in.readObject());
    }    
}
