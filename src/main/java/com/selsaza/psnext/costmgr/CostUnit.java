package com.selsaza.psnext.costmgr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class holds a cost unit information.
 * 
 */
public class CostUnit implements Externalizable {
    public static final long serialVersionUID = 210095674291691151L;
    private long unitKey;
    private String unitName;
    private String unitSymbol;
    private double unitRate;

    /**
     * Creates a CostUnit object.
     * 
     * 
     */
    public CostUnit() {
        setUnitName("");
        setUnitSymbol("");
        setUnitRate(1.0);
    }

    /**
     * Returns the unit key.
     * 
     * 
     */
    public long getUnitKey() { return unitKey; }

    /**
     * Sets the unit key.
     * 
     * 
     */
    public void setUnitKey(long newKey) { unitKey = newKey; }

    /**
     * Returns the unit name.
     * 
     * 
     */
    public String getUnitName() { return unitName; }

    /**
     * Sets the unit name.
     * 
     * 
     */
    public void setUnitName(String newName) { unitName = newName; }

    /**
     * Returns the unit symbol.
     * 
     * 
     */
    public String getUnitSymbol() { return unitSymbol; }

    /**
     * Sets the unit symbol.
     * 
     * 
     */
    public void setUnitSymbol(String newSymbol) { unitSymbol = newSymbol; }

    /**
     * Returns the unit rate.
     * 
     * 
     */
    public double getUnitRate() { return unitRate; }

    /**
     * Sets the unit rate.
     * 
     * 
     */
    public void setUnitRate(double newRate) { unitRate = newRate; }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeLong(getUnitKey());
        out.writeObject(getUnitName());
        out.writeObject(getUnitSymbol());
        out.writeDouble(getUnitRate());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // data version
        setUnitKey(in.readLong());
        setUnitName((String) in.readObject());
        setUnitSymbol((String) in.readObject());
        setUnitRate(in.readDouble());
    }

}
