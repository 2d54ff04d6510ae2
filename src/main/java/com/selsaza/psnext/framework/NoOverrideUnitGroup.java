package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class represents the "fake" unit group which stands for no override of the unit group.
 */
public class NoOverrideUnitGroup extends GenericUnitGroup {

  static public ResourceBundle resourceBundle =
    ExtResourceBundle.forBaseName("framework.NoOverrideUnitGroup");

  public NoOverrideUnitGroup(){
    super();
    setInternalId(-99L); // have an internal ID which is not a db id
    setName(resourceBundle.getString("_No_Override_"));
  }

}
