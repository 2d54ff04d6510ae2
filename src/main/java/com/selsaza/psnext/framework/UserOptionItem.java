package com.selsaza.psnext.framework;

import java.util.Observable;

/**
 * User-defined item for inclusion in the Options dialog. To use this class, subclass
 * this class and then add the item (or a list of items) to the user option manager.
 */
abstract public class UserOptionItem extends Observable
{

  /**
   * Get the Options Dialog Plugin associated with the option item. 
   * To add an item to the options dialog:
   *   - create the UserOptionItem instance
   *   - add it to the user option manager
   *  
   * @return Dialog plugin to accompany the option item
   */
  abstract public UserOptionsDialogPlugin getDialogPlugin();
  
  /**
   * Return true if the item should be visible in the options dialog.
   * @return true if the item is visible
   */
  public boolean isVisible() {
  	// Visible by default; subclasses override to hide the item from the options dialog.
  	return true;
  }
}
