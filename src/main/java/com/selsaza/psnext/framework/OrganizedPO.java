package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.MessageDialog;

import javax.swing.JOptionPane;

/**
 * Interface that must be implemented by any object to fit into the
 * OrganizedPO data model.
 * 
 */
public interface OrganizedPO {

	// Getters and Setters
	public long getInternalID();

	public Organization getOrganization();

	public OrganizedPO getOtherMe(); // This item knows the other item (MAY
										// BE ITSELF)

	public void setOtherMe(OrganizedPO otherMe);

	public int getVersion();

	public boolean isPublished();

	public boolean isEditable();

	public boolean isModified();

	public int getDBstate();

	/**
	 * This method is responsible for persisting all information so that it can
	 * be loaded in the future
	 * 
	 * @param saveOnlyMe -
	 *            true indicates that only ME should be saved
	 */
	public void saveMe(boolean saveOnlyMe) throws Throwable;

	public void removeMe(Sandbox deployData) throws Throwable;

	public OrganizedPO reloadMe(Sandbox deployData) throws Throwable; // the loaded object is also returned

	public void setDBstate(int newState);

	public void setDBstate(int newState, boolean alertOthers);

	public void setInternalLock(long lockID);

	// Groups information that should be stripped prior to writing the object to disk.
	public void prepareForSerialization();

	// Static helper methods shared by OrganizedPO implementations
	public static class Helper {
		public static boolean checkUnsavedChanges(Sandbox deployData,
				OrganizedPO ourPO) {

			// Check if I need to save changes first
			if (ourPO.isPublished() && (ourPO.getOtherMe() != null)
					&& (ourPO.getOtherMe().isModified())) {
				ourPO = ourPO.getOtherMe();
			}
			if (ourPO != null) {
				if (ourPO.isModified()) {
					int choice = MessageDialog
							.showAlertConfirm(
									OrganizedPOGridDataModel.resourceBundle,
									"Save_changes_prompt",
									new Object[] { ourPO },
									"Unsaved_Changes",
									"dlgOrganizerUnsavedChanges");
					// If yes, save it away
					if (choice == JOptionPane.YES_OPTION) {
						try {
							ourPO.saveMe(false);
						} catch (Throwable ex) {
							ErrorProcessing
									.reportWithContext(ex,
											"Error when saving in Organizer.onMgrExit():");
							return false;
						}
					} else {

						if (choice != JOptionPane.NO_OPTION) {
							return false;
						} else {
							try {
								if (ourPO.getDBstate() == 2) {
									ourPO.removeMe(deployData);
								} else if (ourPO.getDBstate() != 4) {
									ourPO.reloadMe(deployData);
								}
							} catch (Throwable ex) {
								ErrorProcessing
										.reportWithContext(ex,
												"Error when loading/saving in Organizer.onMgrExit():");
							}
						}
					}
					deployData.getModelManager().refresh();
				}
			}
			return true;
		}

		public static void finishSave(OrganizedPO po) {
			po.setInternalLock(0);
			po.setDBstate(4);
			if (po instanceof DelayedSaveProvider && ((DelayedSaveProvider) po).getDelayedSave() != null) {
				((DelayedSaveProvider) po).getDelayedSave().resetState(false);
			}
		}		
	}
}
