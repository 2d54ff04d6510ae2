package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;

/**
 * Defines a field that carries a constant value.
 * 
 */
public class ConstantField extends Field {
    
    public static final long serialVersionUID = 1365420429464540397L;

    /**
     * No-arg constructor for unmarshaling. Does not set the constant value. 
     */
    public ConstantField() {
        super();
    }
    
    /**
     * Creates a new instance of the object with an invalid type.
     */
    public ConstantField(FieldData constData) {
        this(-1, constData);
    }

    /**
     * Creates a new instance of the object with a specified type.
     */
    public ConstantField(int dataProviderId, FieldData constData) {
        // The field id is -1 and the remaining argument is 0; the constant value is carried as the
        // field data.
        super(-1,dataProviderId,0,constData);
    }
    
    /**
     * Creates a clone of a constant field.
     */
    public ConstantField(ConstantField in) {
        super(in);
    }

    /**
     * This is a synthetic field.
     */
    public boolean isSynthetic() { return true; }
    
    /**
     * Clone this object.
     */
    public Object clone() {
        return new ConstantField(this);
    }
    
    /**
     * Make a copy of this object.
     */
    public Field copy() {
        return new ConstantField(this);
    }
    
    /**
     * Compares two fields and reports if they are equal. Two constant fields
     * are equal if their data are equal.
     */    
    public boolean equals(Object object) {
        // Equality depends only on the constant data, not on field ids or provider ids.
        if (object instanceof ConstantField) {
            return getFieldData().equals(((ConstantField)object).getFieldData());
        } else {
            return false;
        }
    }
    
    /**
     * Gets the constant data value of the field.
     */
    public FieldData fetchData(FieldSandbox theSandbox, FieldDataProvider provider, Slot t) {
        // A copy is returned so callers can change it without altering the stored constant.
        FieldData copy = this.getDataCopy();
        
        // clear accumulated text for embedded language strings
        if (copy instanceof FieldLocalizableStringData) {
            ((FieldLocalizableStringData)copy).getText2().setAccumulatedText("");
        }
        
        return copy;
    }
        
    /**
     * Ignore calls to set the data. The value is always the constant value.
     */
    public void putCurrentData( FieldSandbox theSandbox, FieldDataProvider provider, Slot t, FieldContext theContext )
    		throws FieldPutDataException {
        // Writes are ignored; only a fresh copy is reset, which leaves the stored value unchanged.
        getDataCopy().resetState();
    }

    /**
     * Overrides superclass implementation to return the literal value of the field.
     */
    public String getBaseName()
    {
        return getFieldData().toString();
    }

    /**
     * Customized serialization for persistence of ConstantField.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	// Version 1 is written before the superclass data; version 0 streams carry one extra
    	// boolean after it, which is read and dropped.
    	out.writeInt(1);
    	super.writeExternal(out);
    }
    
    /**
     * Customized deserialization for persistence of ConstantField.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	int vers = in.readInt();
    	super.readExternal(in);
    	if( vers == 0 )
    		in.readBoolean();
    }
    
	/**
	 * A constant field is always directly accessible.
	 */
	public boolean isDirectAccess(FieldSandbox theSandbox,
			FieldDataProvider dataProvider, Slot iterator,
			ExtIterator sublist, FieldDataOperator enclosingOperator) {
		return true;
	}
	
    public boolean remapIds(Map idMappings, Set visitedObjects)
	{
		// The visited set stops a constant from being remapped twice when it is reached by several
		// paths; true means remapping happened now.
		if (!visitedObjects.contains(this)) 
		{
			if (getFieldData() instanceof FieldStringData.WithEnumValue)
				((FieldStringData.WithEnumValue)getFieldData()).remapIds(idMappings,visitedObjects);
			visitedObjects.add(this);
			return true;
		}
		return false;
	}
    
	public void remapProvider(int oldProviderId, int newProviderId)
	{
		if (getFieldData() instanceof FieldStringData.WithEnumValue)
			((FieldStringData.WithEnumValue)getFieldData()).remapProvider(oldProviderId, newProviderId);
	}
}
