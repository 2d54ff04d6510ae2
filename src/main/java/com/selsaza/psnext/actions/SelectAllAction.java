/*
 * Defines the select-all action from its own bundle with the selectall.png icon, using the
 * four-argument super constructor, marks it default-disabled and sets its primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SelectAllAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.SelectAllAction");

    public SelectAllAction() {
        super(bundle, "Select_All_ctrlA", "Select_all_items", ImageUtil.loadMenuIcon("selectall.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionSelectAll");
    }
}
