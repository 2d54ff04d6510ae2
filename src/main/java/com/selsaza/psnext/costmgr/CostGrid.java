/*
 * Provides the grid that lists cost items, built on OrganizedPOGrid. The preference manager is
 * created on first use from the definition view's manager, with ids 24 and 8. Deleting walks the
 * selected items and asks the user to confirm each one, silently skipping items that have another
 * "me" or whose organization cannot write costs; each skipped kind gets one notice. A successful
 * delete, a cut and a paste all send message 17 with the data model as source, the same message
 * CostDefinitionView.reloadData sends.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.YesNoAllCancelChooser;

import java.util.ResourceBundle;

/**
 *  Grid listing cost items.
 */
public class CostGrid extends OrganizedPOGrid {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("costmgr.CostGrid");

	public InstanceState.PreferenceManager preferenceManager;


	public CostGrid(OrganizedPODefinitionView view, OrganizedPOGridDataModel model) {
		super(view, model);
		this.setGridName("gridCost");
	}

	@Override
	public InstanceState.PreferenceManager getPreferenceManager() {
		// The manager stays null while there is no definition view, and creation is tried again on
		// the next call.
		if (this.preferenceManager == null && this.getDefinitionView() != null) {
			this.preferenceManager = this.getDefinitionView().getMgr().getInstanceState().createPreferenceManager(24, 8L);
		}
		return this.preferenceManager;
	}
    @Override
    public void deleteSelection() {
        boolean isOtherMeCost = false;
        boolean isErrorLoading = false;
        boolean isDeleted = false;
        boolean answeredToAll = false;
        boolean delete = true;
        // The selected rows are turned into cost items, and the loop reads each one with current()
        // before advancing.
        ExtIterator costItems = ((OrganizedPOGridDataModel) getDataModel()).getSelectedItems(getSelectedRows(true), true);

        costItems.reset();
        while (costItems.hasNext()) {
            // Items linked to another "me" or in an organization where the user may not write cost items are skipped without
            // asking, and a notice is shown once after the loop.
            Cost costItem = (Cost) costItems.current();
            if (costItem != null) {
                if (costItem.getOtherMe() != null) {
                    isOtherMeCost = true;
                } else if (!costItem.getOrganization().canWriteCosts()) {
                    isErrorLoading = true;
                } else {
                    if (!answeredToAll) {
                        int answer = YesNoAllCancelChooser.showYesNoCancel(this,
                                new BundleString(bundle, "You_are_about_to_permanently"),
                                new Object[]{costItem.getDisplayName()},
                                new BundleString(bundle, "Delete_Cost_Item"),
                                "dlgAboutToDeleteCostItem");
                        // Answer 3 ends the loop, but the notices and the reload below still run.
                        // Answer 2 skips this item and answer 0 deletes it. Answer 1 deletes this
                        // item and every later one without asking. Any other answer keeps the
                        // previous decision.
                        if (answer == 3) {
                            break;
                        }
                        if (answer == 2) {
                            delete = false;
                        }
                        if (answer == 0) {
                            delete = true;
                        }
                        if (answer == 1) {
                            answeredToAll = true;
                            delete = true;
                        }
                    }

                    // Because of short-circuit order, a lock is attempted only when deletion was
                    // chosen. The item must then be in state 2 or be locked by the current user;
                    // items that fail this are skipped without a message.
                    if (delete && Locker.Helper.tryLock(costItem) &&
                        (costItem.getDBstate() == 2 || costItem.isLockedByCurrentUser())) {
                        if (((CostGridDataModel) getDataModel()).deleteCost(costItem)) {
                            isDeleted = true;
                        }
                    }
                }
            }
            // The iterator must advance for skipped items as well, or the loop would never end.
            costItems.next();
        }
        if (isOtherMeCost) {
            MessageDialog.showNotice(bundle, "You_cannot_delete_Cost_Items");
        }
        if (isErrorLoading) {
            MessageDialog.showNotice(bundle, "You_cannot_delete_Cost_Items1");
        }
        if (isDeleted) {
            // The reload is sent only when at least one delete succeeded.
            Util.getSandbox().getMessenger().sendMessage(this.getDataModel(), 17);
        }
	}

    @Override
    public void afterCut() {
        // Cut and paste trigger the same reload message as a delete.
        getSandbox().getMessenger().sendMessage(this.getDataModel(), 17);
    }

    @Override
    public void afterPaste() {
        getSandbox().getMessenger().sendMessage(this.getDataModel(), 17);
    }
}
