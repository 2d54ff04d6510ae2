package com.selsaza.psnext.framework;

import java.awt.Component;

/**
 * Handles events that occur with an AccessDialog component
 *
 */
public interface AccessDialogListener
 {
  /**
   * Handles a checkbox or radio button being selected.
   * @param source The Component that triggered the selection event.
   * @param ai The item used in the event.
   * @param level The permission level.
   * @param active True if this permission is new to the list, false otherwise.
   * @return True if the selection should be allowed, false otherwise.
   */
  public boolean onItemChanged(Component source,
                               AccessItem ai,
                               int level,
                               boolean active);

  /**
   * Handles the click of the Change button for a line item
   * @param source The Component that triggered the click event.
   * @param ai The item used in the event.
   * @param chRights The mask of the permission that was clicked.
   * @return True if the click event should be allowed, false otherwise.
   */
  public boolean onItemChangedAt(Component source, AccessItem ai, long chRights);

}
