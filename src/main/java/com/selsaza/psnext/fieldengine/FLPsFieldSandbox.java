/*
 * Answers field and field list provider lookups by handing this sandbox to FieldSandboxUtilities,
 * which searches by provider id and field id; all other calls are inherited from
 * DelegatingFieldSandbox.
 */
package com.selsaza.psnext.fieldengine;

/**
 * Class FLPsFieldSandbox
 */
public class FLPsFieldSandbox extends DelegatingFieldSandbox {

	/*
	 * @see FieldSandbox#getField(int, int)
	 */
	public Field getField(int fieldDataProviderId, int fieldId) {
		return FieldSandboxUtilities.findFieldByIds(this, fieldDataProviderId, fieldId);
	}
	
	/*
	 * @see FieldSandbox#getFieldListProvider2(int)
	 */
	public FieldListProvider getFieldListProvider2(int providerId) {
		return FieldSandboxUtilities.findProvider(this, providerId);
	}
	
}
