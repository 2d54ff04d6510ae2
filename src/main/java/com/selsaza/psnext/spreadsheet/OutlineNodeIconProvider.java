/*
 * Supplies collapsed, expanded and other icons for an outline node, each looked up from its user
 * object.
 */
package com.selsaza.psnext.spreadsheet;

import javax.swing.Icon;

//Icons for outline node
public interface OutlineNodeIconProvider {

  public boolean hasIcons();

  public Icon getCollapsedIcon(Object userObject);

  public Icon getExpandedIcon(Object userObject);

  public Icon getIcon4(Object userObject);
}
