package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;

/**
 * List of items that may be modified by users.
 */
public abstract class EditableNamedItemList extends NamedItemList implements MutableNamedItemCollection{
	/**
	 * Fixed so serialized lists stay readable as long as the class shape matches.
	 */
	public static final long serialVersionUID = -8227627057149704716L;

	/**
	 * subclasses must override this method to create an item of the appropriate type
	 */
	@Override
	abstract public MutableNamedItem createItem(Sandbox sfb, Object parent);
	
	/**
	 * Saves an item to the sandbox
	 * 
	 * @param sfb
	 * @param nim
	 * @param create
	 */
	@Override
	public abstract boolean storeItem(Sandbox sfb, MutableNamedItem nim, boolean create);

	/**
	 * subclasses must override this method to save an item to the sandbox
	 */
	@Override
	abstract public int saveItem(Sandbox sfb, MutableNamedItem item);
}
