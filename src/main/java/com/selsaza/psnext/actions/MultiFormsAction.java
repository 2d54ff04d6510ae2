/*
 * Abstract view action that brings up forms of one docking affinity from a CargoProviderPort. On
 * trigger it looks up the open cargoes with that affinity: if there are none, it docks a new group
 * through createDockableComponent, and otherwise it focuses each one. isChecked reports whether
 * the port's active cargo has a form provider with the same affinity. The sandbox and delegator
 * are only stored here for subclasses.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.actions.ViewAction;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtActionDelegator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * An action that retrieves forms from a CargoProviderPort.
 */
public abstract class MultiFormsAction extends ViewAction {

    public Sandbox sandbox;
    public CargoProviderPort cargoPort;
    public ExtActionDelegator delegator;
    public CargoFormProvider.DockingAffinity affinity;

    public MultiFormsAction(Sandbox sandbox,ResourceBundle resBundle, String name, String tip,
                            Icon icon,String acceleratorName,Icon buttonPressIcon, Icon disabledIcon,
                            CargoProviderPort cargoPort, ExtActionDelegator delegator,
                            CargoFormProvider.DockingAffinity affinity) {
        super(resBundle, name, tip, icon,acceleratorName,buttonPressIcon, disabledIcon);
        this.sandbox = sandbox;
        this.cargoPort = cargoPort;
        this.delegator = delegator;
        this.affinity = affinity;
    }

    public Component createDockableComponent() {
        // Asks the port to dock a group for this action's affinity and returns the component the
        // port hands back.
        return cargoPort.dockAffinityGroup(affinity);
    }

    @Override
    public boolean isChecked() {
        Cargo cargo = cargoPort.getActiveCargo();
        // If the active cargo has no form provider, the result is false. equals is called on the
        // provider's affinity, so that value must not be null.
        CargoFormProvider cargoAdapter = cargoPort.getFormProvider(cargo);
        if (cargoAdapter != null) {
            CargoFormProvider.DockingAffinity cargoFormAffinity = cargoAdapter.getDockingAffinity();
            if (cargoFormAffinity.equals(affinity)) {
                return true;
            }
        }
        return false;
    }

    public void actionPerformed(ActionEvent event) {
        try {
            // The wait cursor pushed here is popped in the finally block, so it is restored even
            // when docking or focusing throws.
            CursorMgr.pushWaitCursor();

            ArrayList<Cargo> cargoes = cargoPort.findCargosByAffinity(affinity);
            // An empty list means no form of this affinity is open yet, so a new docked group is
            // created and the component it returns is discarded.
            if (cargoes.isEmpty()) {
                createDockableComponent();
            } else {
                // Every matching cargo is focused in list order, so with three matches the third
                // is the one focused last.
                for (Cargo existingCargoFormInstance : cargoes) {
                    cargoPort.focusCargo(existingCargoFormInstance);
                }
            }
        } catch (Throwable t) {
            // Any failure is reported through ErrorProcessing rather than rethrown to the event
            // thread.
            ErrorProcessing.report(t);
        } finally {
            CursorMgr.popCursor();
        }
    }
}
