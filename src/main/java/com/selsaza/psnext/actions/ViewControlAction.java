/*
 * Opens the view-control dialog for a Sandbox and CargoProviderPort, both stored as public fields
 * at construction. Each action builds a new ViewControlDialog from them, sets its help page from
 * the text at index 1 of this action, and then shows it, so no dialog state carries over between
 * invocations.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewControlDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ViewControlAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.ViewControlAction");
    public Sandbox sandbox;
    public CargoProviderPort cargoProvider;

    public ViewControlAction(Sandbox sandbox, CargoProviderPort cargoProvider) {
        super(bundle, "ViewCntrlMnu", "Control_views_and_forms", ImageUtil
                .loadMenuIcon("viewcontrol.png"));
        this.sandbox = sandbox;
        this.cargoProvider = cargoProvider;
        // Sets a planner-specific primary text key even though the action itself takes any sandbox
        // and provider.
        setPrimaryText("tbactionViewControl_Planner");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewControlDialog dlg = new ViewControlDialog(sandbox, cargoProvider);
        // The help page is set before show so the dialog has it from the moment it appears.
        dlg.setHelpPage(getTextAt(1));
        dlg.show();
    }
}
