package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * A check box that presents the option of showing a category panel.
 */
public class ShowCategoryPanel extends ExtJCheckBox {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.ShowCategoryPanel");

    /**
     * Empty marker interface; it declares no members.
     */
    public interface Pref {

    }

    
    
}
