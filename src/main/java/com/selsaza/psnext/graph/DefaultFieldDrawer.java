package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ColorDrawer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Combines a field with a color drawer, such as a bar or line drawer, in order to draw the 
 * field's values onto a graph.
 */
public class DefaultFieldDrawer implements FieldDrawer, Externalizable {
	
	public static final long serialVersionUID = 1L;
	
    /** Field.*/
	private Field field;
	/** Class used directly to draw color.*/
	private ColorDrawer colorDrawer;
	
	/**
	 * Constructs a new instance with no field and no color drawer.
	 */
	public DefaultFieldDrawer() {
		this(null, null);
	}
	
	/**
	 * Constructs a new instance, copying the values of the given instance.
	 * @param drawer field drawer instance.
	 */
	public DefaultFieldDrawer(DefaultFieldDrawer drawer) {
		this.field = drawer.field;
		// The field is shared between copies while the color drawer is cloned; a null color drawer
		// throws here.
		this.colorDrawer = (ColorDrawer) drawer.colorDrawer.clone();
	}

	/**
     * Creates a new instance with the passed in ColorDrawer and Field value.
     * @param field Field value.
     * @param colorDrawer ColorDrawer value.
     */
    public DefaultFieldDrawer(Field field, ColorDrawer colorDrawer) {
		this.field = field;
		this.colorDrawer = colorDrawer;
	}
	
    /**
     * @see FieldDrawer#clone().
     */
	@Override
	public Object clone() {
		return new DefaultFieldDrawer(this);
	}
	
	/**
	 * Saves the field drawer to the given output stream.
	 * @param out the stream to write the object too.
	 * @throws IOException
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput).
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 1 stores the field via toSerializable; readExternal still accepts version 0,
		// which uses DummyField.read.
		final int version = 1;
		
		out.writeInt(version);
		
		// Null is written when there is no field; readExternal then restores a null field.
		out.writeObject((field != null) ? field.toSerializable() : null);
		out.writeObject(colorDrawer);
	}
	
	/**
	 * Loads the field drawer information from the given input stream.
	 * @param in the stream to read data from in order to restore the object.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		
		if (version == 0) {
			field = DummyField.read(in);
		}
		else {
			field = (Field) in.readObject();
		}
		colorDrawer = (ColorDrawer) in.readObject();
	}
	

	/**
	 * Resolves the internal Field object with the given Sandbox object.
	 * @param sandbox sandbox object used to resolve the field.
	 * @return true if the field was successfully resolved
     * @see FieldDrawer#resolve(com.selsaza.psnext.fieldengine.FieldSandbox)
	 */
	@Override
	public boolean resolve(FieldSandbox sandbox) {
		// A negative id is attached to the sandbox in place; otherwise the field is replaced by
		// the sandbox's own instance, which may be null.
		if (this.field.getId() < 0) {
			return field.validate(sandbox);
		}
		else {
			this.field = field.resolveIn(sandbox);
			return field != null;
		}
	}
	
	/**
	 * Returns true if the internal field is the same as the passed in field's object id.
	 * @param field Field.
	 * @return true if this field shares the same id with the passed in field.
     * @see FieldDrawer#usesField(com.selsaza.psnext.fieldengine.Field)
	 */
	@Override
	public boolean usesField(Field field) {
		// Throws if this drawer has no field.
		return this.field.isSameAs(field);
	}
	
    /**
     * Returns the Field.
     * @return Field.
     * @see com.selsaza.psnext.graph.FieldDrawer#getField().
     */
	@Override
	public Field getField() {
		return field;
	}
	
    /**
     * Sets the Field.
     * @param field Field to be set.
     * @see com.selsaza.psnext.graph.FieldDrawer#setField(com.selsaza.psnext.fieldengine.Field).
     */
	@Override
	public void setField(Field field) {
		this.field = field;
	}
	
    /**
     * Returns the ColorDrawer.
     * @return ColorDrawer.
     * @see com.selsaza.psnext.util.ColorDrawerProvider#getDrawer().
     */
	@Override
	public ColorDrawer getDrawer() {
		return colorDrawer;
	}
	
    /**
     * Sets the ColorDrawer.
     * @param colorDrawer Class used to draw the color.
     * @see com.selsaza.psnext.graph.FieldDrawer#setColorDrawer(com.selsaza.psnext.util.ColorDrawer).
     */
	@Override
	public void setColorDrawer(ColorDrawer colorDrawer) {
		this.colorDrawer = colorDrawer;
	}
	
}
