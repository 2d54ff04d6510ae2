/*
 * Defines the show-task action from its own bundle with the task icon, using the four-argument
 * super constructor, marks it default-disabled and sets its primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ShowTasksAction  extends ExtAction
{
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.ShowTasksAction");

    public ShowTasksAction()
    {
        super(bundle, "Show_Task", "Add_an_existing_but1", ImageUtil.loadMenuIcon("taskicon.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionShowTask");
    }
}
