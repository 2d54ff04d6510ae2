package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;

/**
 * Interface for objects that update their exposed fields.
 */
public interface ExposedFieldsUpdater extends FieldDataProvider
{
	/**
	 * Refresh the exposed field values based on other object attributes.
	 *
	 * @param sandbox the sandbox
	 */
	void refreshFields(Sandbox sandbox);

	/**
	 * Validate integrity of changed fields.
	 *
	 * @param sandbox
	 * @param reportErrors an object to call when a field fails validation
	 */
	void validateFields(Sandbox sandbox, ValidateRequirements reportErrors);

	/**
	 * Write to the given persistent object.
	 *
	 * @param d the object to write to
	 */
	void writeThreadKey(DynamicPersistentObject d);

}
