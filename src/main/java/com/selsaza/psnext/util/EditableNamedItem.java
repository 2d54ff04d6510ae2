package com.selsaza.psnext.util;

/**
 * Named item that may be edited.
 */
public interface EditableNamedItem extends MutableNamedItem {

	/**
	 * Links the item to the item that holds it.
	 */
	public void setParentItem (EditableNamedItem parent); 

	public interface PossiblyBuiltIn extends EditableNamedItem {
		/**
		 * Lets the caller tell items that ship with the system from ones users made.
		 */
		public boolean isBuiltIn();
	}

}
