package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;

/**
 * Implemented by the grid column models used by FieldGrid. Adds the concept of
 * Field to columns.
 */
public interface FieldGridColumnModel extends GridColumnModel, WrapCellProvider,
		AlignmentProvider, ShowGridLinesProvider {

	public int getFieldCount();

	public Field getField(int col);

	/**
	 * Returns the field to use in a column for a specific provider.
	 *
	 * @param col
	 *            the column number.
	 * @param provider
	 *            the FieldDataProvider you are interested in using.
	 * @return the field to use for the provider.
	 */
	public Field getFieldForProvider(int col, FieldDataProvider provider);

	public interface UnchangeableFieldProvider {
		public boolean isUnchangeable(int col);
	}

	/**
	 * Matching is by identity, not equals; the first match wins.
	 */
	public static class Utilities {
		// return the associated index or -1
		public static int indexOfField(FieldGridColumnModel model, Field field) {
			for (int i = 0, nc = model.getFieldCount(); i < nc; i++) {
				if (model.getField(i) == field)
					return i;
			}
			return -1;
		}
	}
}
