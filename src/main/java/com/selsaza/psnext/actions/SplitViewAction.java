/*
 * Toggles between a split and an unsplit view of the cargos docked through a CargoProviderPort. On
 * each action it fetches the docked cargos from CargoViewAction: with one cargo it asks the
 * provider for that cargo's key and docks a new cargo from it beside the first, and with several
 * it closes every cargo after the first. With none docked nothing happens.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class SplitViewAction extends ExtAction
{

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.SplitViewAction");
    /**
     * Public and set once in the constructor; used both to list docked cargos and to dock or close
     * them.
     */
    public CargoProviderPort cargoProvider;

    public SplitViewAction(CargoProviderPort cargoProvider)
    {
        super(bundle, "SplitUnsplitMnu", "SplitUnsplitToolTip", ImageUtil.loadMenuIcon("splitunsplit.png"), null);
        this.cargoProvider = cargoProvider;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ArrayList<Cargo> docked = CargoViewAction.getDockedCargos(cargoProvider);
        if (!docked.isEmpty())
        {
            // The cargo at index 0 is the one kept in both branches: it is the anchor when
            // splitting and the survivor when unsplitting.
            Cargo top = docked.get(0);
            if (docked.size() == 1)
            {
                // a single view: split it by docking a second view beside it
                CargoProvider provider = cargoProvider.findProvider(top.getKey());
                // If no provider is registered for the key, the view stays unsplit and nothing is
                // reported.
                if (provider != null)
                {
                    // The second cargo comes from provider.getCargo(), not from top, and is docked
                    // against top using a DockingControl built from the constructor arguments 2
                    // and false.
                    cargoProvider.dock(top, provider.getCargo(), new DockingControl(2, false));
                }
            }
            else
            {
                // several views: unsplit by removing all but the first one
                Iterator<Cargo> it = docked.listIterator(1);
                while (it.hasNext())
                    cargoProvider.closeCargo(it.next());
            }
        }
    }
}
