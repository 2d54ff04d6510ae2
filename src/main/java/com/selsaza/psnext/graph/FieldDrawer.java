package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ColorDrawerProvider;

/**
 * Combines a field with a color drawer, such as a bar or line drawer, in order to draw the
 * field's values onto a graph.
 */
public interface FieldDrawer extends ColorDrawerProvider, Cloner {

	/**
	 * Returns the Field.
	 * @return Field
	 */
	Field getField();
	
	/**
	 * Sets the Field.
     * @param field Field to be set.
	 */
	void setField(Field field);
	
	/**
	 * Sets ColorDrawer class.
	 * @param colorDrawer Class used directly to draw color.
	 */
	void setColorDrawer(ColorDrawer colorDrawer);
	
	/**
	 * Resolves the internal Field object with the given Sandbox object.
	 * @param sandbox sandbox object used to resolve the field.
	 * @return true if the field was successfully resolved.
	 */
	boolean resolve(FieldSandbox sandbox);
	
	/**
	 * Returns true if the internal field is the same as the passed in field's object id.
	 * @param f Field
	 * @return true if this field shares the same id with the passed in field.
	 */
	boolean usesField(Field f);
	
}
