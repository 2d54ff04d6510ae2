package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class is the generic UnitGroup Implementation.
 */
public class GenericUnitGroup extends DefaultUnitGroup {

  public static final long serialVersionUID = 7668820202733369117L;

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.GenericUnitGroup");

    static public final Unit eachUnit = new DefaultUnit(-5L, bundle.getString("ea"), bundle.getString("Each"), 1.0, "");
    
    static {
      ((DefaultUnit)eachUnit).getLocalizedLabel().setResourceKey("Unit-EachL");
      ((DefaultUnit)eachUnit).getLocalizedDescription().setResourceKey("Unit-EachD");
    }
    /**
     * Creates a generic Unit Group
     */

    public GenericUnitGroup() {
        super(-20L, bundle.getString("Generic"));
        getLocalizableString().setResourceKey("UG-Generic");
    }
    
    /**
    * Creates a generic Unit Group from an existing Unit Group
    */
    public GenericUnitGroup(DefaultUnitGroup defUnitGroup) {
        super(defUnitGroup);
    }


    @Override
    public void addDefaultUnit() {
      addUnit(eachUnit, true);
    }
}
