package com.selsaza.psnext.framework;

/**
 * Interface for UnitGrid listener.
 */
public interface UnitGridListener
{
	/**
	 * Notification that the label of base unit has been changed.
	 */
	void baseLabelChanged();

	/**
	 * Notification that the description of base unit has been changed.
	 */
	void baseDescriptionChanged();
}
