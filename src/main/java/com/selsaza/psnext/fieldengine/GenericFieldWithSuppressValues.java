package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of the {@link Field} interface with support for {@link SuppressableValues}
 */
public class GenericFieldWithSuppressValues extends DefaultField implements com.selsaza.psnext.util.SuppressableValues {

	public static final long serialVersionUID = 1L;

	private HashSet suppressedValues;

    public GenericFieldWithSuppressValues() {
		super();
	}

    public GenericFieldWithSuppressValues(Field original, boolean calculatedValue) {
        super(original, calculatedValue);
    }

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The leading int is a format marker written before the superclass data; readExternal
		// reads and discards it, so the two methods must keep the same order.
		output.writeInt(0);
		super.writeExternal(output);
		output.writeObject(suppressedValues);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		input.readInt();
		super.readExternal(input);
		// May read back null when no suppressed set was ever assigned.
		suppressedValues = (HashSet) input.readObject();
	}

    /**
     * This method copies all the properties of the "original" field to the
     * current field. This method can be used on a newly constructed field to
     * make its properties match those of the original field.
     *
     * @param original The field to copy from.
     */
    @Override
    public void applyFrom( Field original ) {
        super.applyFrom( original );
        if (original instanceof SuppressableValues) {
        	// The set is shared by reference, not copied, so later changes to it show in both
        	// fields.
        	this.setSuppressed( ((SuppressableValues) original).getSuppressed() );
        }
    }

	@Override
	public Map getValueMap() {
		// Null value map and an empty, fresh value list: this field has no enumerated values of
		// its own.
		return null;
	}

	@Override
	public List getValueList() {
	    return new ArrayList();
	}

	@Override
	public HashSet getSuppressed() {
		return suppressedValues;
	}

	@Override
	public void setSuppressed(HashSet values) {
		suppressedValues = values;
	}

	@Override
	public void setOperator(FieldDataOperator operator) {
		this.operator = operator;
	}

	@Override
	public FieldData fetchData(FieldSandbox as, FieldDataProvider provider, Slot slot) {
		// Has no stored data; always returns null.
		return null;
	}
}
