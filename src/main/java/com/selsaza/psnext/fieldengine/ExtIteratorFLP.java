package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;

/**
 * Extended version of DefaultFieldListProvider that allows the list of fields
 * to be contained in an ExtIterator.
 */
public class ExtIteratorFLP extends DefaultFieldListProvider {
	private int fieldDataProviderId;

	/**
	 * Constructor.
	 * 
	 * @param fieldDataProviderId
	 * @param it
	 */
	public ExtIteratorFLP(int fieldDataProviderId, ExtIterator it) {
		this.fieldDataProviderId = fieldDataProviderId;
		// The iterator is reset first so every field is added even if it was already partly
		// consumed; the cast requires it to hold only Field objects.
		for (it.reset(); it.hasNext();) {
			Field f = (Field) it.next();
			addField(f);
		}
	}

	/*
	 * @see Object#toString()
	 */
	public String toString() {
		// Provider ids index the names table, so an id outside its range throws
		// ArrayIndexOutOfBoundsException.
		return FieldListProvider.PROVIDER_NAMES[fieldDataProviderId];
	}

	/*
	 * @see FieldListProvider#getFieldDataProviderId()
	 */
	public int getFieldDataProviderId() {
		return fieldDataProviderId;
	}

	/*
	 * @see FieldListProvider#initialize(Sandbox)
	 */
	public void initialize(Sandbox sandbox) {
	}
}
