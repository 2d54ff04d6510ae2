package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.spreadsheet.FdpCreatedListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Manages the list of Resources shown in the grid and the changes in
 * that list.
 *
 */
public class LaborResourceGridDataModel
		extends
		OrganizedPOGridDataModel
		implements
		FdpCreatedListener {

	static public ResourceBundle resourceBundle = ExtResourceBundle.load("resourcemgr.LaborResourceGridDataModel");

	/**
	 * This initializer runs during super(dv), before the rest of the constructor body, so
	 * getDefinitionView() must already work at that point.
	 */
	private InstanceState.FilterManager filterManager =
			getDefinitionView().getMgr().getInstanceState().createFilterManager(6);

	public LaborResourceGridDataModel(final ResourceDefinitionView dv) {
		super(dv);
		addCreatedListener(this);
	}

	/**
	 * The resource view's own preference: which resource types it lists and whether it shows all
	 * resources or the working subset.
	 */
	@Override
	public ResourceDefinitionView.ViewPreference getViewPreferences() {
		return (ResourceDefinitionView.ViewPreference) super.getViewPreferences();
	}

	// ------------------------
	// Private Methods
	// ------------------------
	/**
	 * get the intended internal resource type based on preferences.
	 * 
	 */
	private int computeResourceType() {
		int resourceType;
		// Active takes precedence over templates; if neither is shown, new resources get type 2.
		if (getViewPreferences().isShowActive()) {
			resourceType = 1;
		} else if (getViewPreferences().isShowTemplates()) {
			resourceType = 3;
		} else {
			resourceType = 2;
		}

		return resourceType;
	}

	// ------------------------
	// Public Methods
	// ------------------------
	/**
	 * Create an empty FieldDataProvider.
	 */
	@Override
	public FieldDataProvider createNewPO() {
		final LaborResource rs; // new resource.

		rs = new LaborResource((Organization) Util
								.getClientManager()
								.getCurrentObject(7, 1L),
				(JobClassification) Util
										.getClientManager()
										.getCurrentObject(8, 1L),
				(Skill) Util.getClientManager().getCurrentObject(9, 1L),
				Util.getClientManager(),
				this.computeResourceType());
		// DB state 2 and version 1 mark the resource as new. deleteSelection can then skip
		// locking, and dragging does not export it.
		rs.setDBstate(2);
		rs.setVersion(1);
		this.addResource(rs);
		return rs;
	}

	/**
	 * Add the specified resource to the list.
	 * 
	 * @param rs
	 *            Resource to add.
	 */
	public void addResource(final LaborResource rs) {
		this.getSandbox().addResource(rs);
		// The resource is always registered with the client manager, but it is listed here only in
		// the all-resources view and when the filter passes.
		if (getViewPreferences().isAllResourcesView()
				&& this.matchesFilter(rs)) {
			this.getAllPOs().addLast2(rs);
			this.getSandbox().getMessageDispatcher().post(this,
					25);

		}
	}

	/*
	 * Refresh the FdpGrid columns
	 */
	@Override
	public void onColumnsChanged() {
		this.getSandbox().getMessageDispatcher().post(this,
				25);
	}

	@Override
	public int getPOCount() {
		return 19;
	}

	@Override
	public void prepareSelection(final OrganizedPO p) {
		if (p instanceof LaborResource) {
			Util
					.getClientManager().setCurrentObject(6, ((LaborResource) p));
			Util.getClientManager().getMessageDispatcher().post
					(p, 106);
		}
	}

	/**
	 * This is the class that gets called by the data manager when caller sends
	 * a registered message.
	 */
	@Override
	public void onMessage(final Object o, final int i) {
		switch (i) {
			case 3:
			case 7:
			case 10:
			case 11:
			case 14:
			case 15:
			case 19:
			case 20:
			case 101:
				this.fireDataChanged();
				this.getGrid().refreshCells(-1, -1, -1, -1);
				break;
			case 4:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().curOrg,
								1L);
				break;
			case 8:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().curPendingOrg,
								1L);
				break;
			case 12:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().curJobClass,
								1L);
				break;
			case 16:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().curSkill,
								1L);
				break;
			// Case 45 falls through into 25 on purpose: it first re-reads the PO list (filtered and sorted), then
			// rebuilds it the same way.
			case 45:
				this.refresh(false);
			case 25:
				// reset the default.
				this.updateDefaultPO();
				this.rebuildVisiblePOs();
				this.fireDataChanged();
				this.getGrid().refreshCells(-1, -1, -1, -1);
				this.restoreSelection();

				break;
			case 29:
			case 165:
				this.fireDataChanged();
				this.getGrid().refreshLayout();
				break;
			case 49:
				this.onPOChanged(this.getPOList().getOwner());
				this.getGrid().refreshCells(-1, -1, -1, -1);
				break;
			case 106:
				// scroll the grid to the current object
				this.getGrid().refreshCells(-1, -1, -1, -1);
				this.getGrid().scrollToRow
						(this.indexOfPO((FieldDataProvider) this.getSandbox().getCurrentObject(6, 1L)));
				break;
			case 210:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().selOrg,
								1L);
				break;
			case 212:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().selJobClass,
								1L);
				break;
			case 213:
				this.onFilterChanged
						(this.filterManager, Util.getSandbox().getGlobal().selSkill,
								1L);
				break;
			default:
				break;
		}
	}

	/**
	 * Discard only newly created Resources.
	 * Removes new Resource from list and creation list.
	 */
	@Override
	public void discardNew(final OrganizedPO pNew) {
		this.getSandbox().getWorkingResources().remove5(pNew);
		this.getAllPOs().remove(pNew);
		this.getSandbox().getMessageDispatcher().post(this,
				25);
	}

	/**
	 * Called when a new FieldDataProvider has been created. Gives a new
	 * Resource without any name a default name.
	 *
	 * @param provider The newly created FieldDataProvider.
	 * @param tableId  The table where the new FieldDataProvider was created.
	 * @param ID       The ID of the new FieldDataProvider
	 */
	@Override
	public void onFieldDataProviderCreated(final FieldDataProvider provider, final int tableId, final int ID) {
		if (!(provider instanceof LaborResource)) {
			return;
		}
		// A default last name is set only when first, middle and last name are all empty, so a
		// partly named resource keeps its name.
		if (((LaborResource) provider).getFirstName().length() == 0 &&
				((LaborResource) provider).getMiddleName().length() == 0 &&
				((LaborResource) provider).getLastName().length() == 0) {
			// the person information
			((LaborResource) provider).getPerson().setLastName(getSandbox(), resourceBundle.getString("Person"));
		}
	}

	/**
	 * Delete the Resource. Doesn't allow the deletion of published
	 * versions.
	 *
	 * @param rs Resource to delete.
	 */
	public boolean deleteResource(final LaborResource rs) {
		// Resources with a counterpart version are refused before anything is marked deleted.
		if (rs.getOtherMe() != null) {
			return false;
		}
		// The resource is marked deleted before the purge runs. If the purge fails or is
		// cancelled, this method returns false without undoing the mark.
		this.getSandbox().getWorkingResources().deleteResource(rs);

		final LinkedNodeList pids = new LinkedNodeList();
		pids.addLast2(new Long(rs.getPersonInternalId()));

		WorkerThreadManager w = new WorkerThreadManager(
				5000, pids, null, null) {
			@Override
			public Object doWork(final WorkerThreadManager wm) {
				wm.setStatusMessage(LaborResourceGridDataModel.resourceBundle.getString("Deleting_resource_"));//$NON-NLS-1$

				try {
					LinkedNodeList pids = (LinkedNodeList) getFirstParam();

					ResourceProcessor.purgeLaborResources(Client.getConnection(), Client.getSessionData(),
							pids);
				} catch (Throwable e) {
					ErrorProcessing.report
							(e);

					return new Boolean(false);
				}

				if (Thread.interrupted()) {
					return new Boolean(false);
				}

				return new Boolean(true);
			}
		};

		w.executeDefault();

		boolean deleted = false;
		// A cancelled worker counts as not deleted, so the resource stays in the grid list.
		if (w.isCancelled()) {
			// Cancelled.
		} else {
			deleted = ((Boolean) w.getResult()).booleanValue();
		}

		if (!deleted) {
			return false;
		}

		// update the POList.
		this.getAllPOs().remove(rs);
		// The current PO is cleared so the grid does not keep pointing at a removed resource.
		if (this.getCurrentPO() == rs) {
			this.setCurrentPO(null);
		}

		// clean up the resource.
		OrganizedPO.Helper.finishSave(rs);

		this.getSandbox().getMessageDispatcher().post(this,
				25);

		return true;
	}

	@Override
	public boolean canAddRow() {
		// the current organization needs create permissions

		Organization o = (Organization) Util
				.getClientManager()
				.getCurrentObject(7, 1L);

		if (o == null) {
			return false;
		}

		if (o.canWriteResources()) {
			return true;
		} else {
			// display a message box to the client how can't get create
			// permissions
			MessageDialog.showNotice(resourceBundle, "You_do_not_have_permission", //$NON-NLS-1$
					new Object[] { // arguments
							o.getDisplayName() },
					"dlgNoPermissionToCreateRes"); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Get the title for the Cancel Create of Resource Dialog
	 *
	 * @return the String title
	 */
	@Override
	public String getCreateTitle() {
		return resourceBundle
				.getString("Cancel_creation_of");//$NON-NLS-1$
	}

	/**
	 * Get the message for the Cancel Create of Resource Dialog
	 *
	 * @return the String message
	 */
	@Override
	public String getCreateMessage() {
		return resourceBundle
				.getString("Cancel_Resource_Create");//$NON-NLS-1$
	}

	/**
	 * Get the title for the Cancel Edit of Resource Dialog
	 *
	 * @return the String title
	 */
	@Override
	public String getEditTitle() {
		return resourceBundle
				.getString("Cancel_edit_of");//$NON-NLS-1$
	}

	/**
	 * Get the message for the Cancel Edit of Resource Dialog
	 *
	 * @return the String message
	 */
	@Override
	public String getEditMessage() {
		return resourceBundle
				.getString("Cancel_Resource_Edit");//$NON-NLS-1$
	}

	@Override
	public OrganizedPOList getPOList() {
		OrganizedPOList result;
		// Every view except the subset view uses the full resource list: the working copies of
		// all the resources (the published copies are the planner's).
		if (getViewPreferences().isAllResourcesView()) {
			result = this.getSandbox().getWorkingResources();
		} else if (getViewPreferences().isSubsetView()) {
			result = this.getSandbox().getWorkingResources();
		} else {
			result = this.getSandbox().getWorkingResources();
		}
		return result;
	}

	@Override
	public OrganizedPO fetchCurrentPO() throws Throwable {
		return getSandbox().reloadResource((LaborResource) getCurrentPO());
	}
	
	@Override
	public String getDataName()
	{
		return getSaveChangesMessage((LaborResource)getCurrentPO());
	}
	
	public static String getSaveChangesMessage(LaborResource res)
	{
		return MessageFormat.format(resourceBundle.getString("Save_changes_to"), res.getResourceName());
	}
	
	/**
	 * @return true if this p matches the visibility criteria of this grid
	 */
	@Override
	public boolean matchesFilter(final OrganizedPO p) {
		LaborResource res = (LaborResource) p;
		if (!res.getOrganization().canReadResources()) {
			return false;
		}
		// DB state 4 hides the resource no matter what the view preferences say.
		if (res.getDBstate() == 4) {
			return false;
		}
		// check based on table view preferences
		if (!this.getViewPreferences().isShowActive()
				&& res.getResourceType() == 1) {
			return false;
		} else if (!this.getViewPreferences().isOptionD()
				&& res.getResourceType() == 2) {
			return false;
		} else if (!this.getViewPreferences().isShowTemplates()
				&& res.getResourceType() == 3) {
			return false;
		}
		if (!this.filterManager.accepts(this.getSandbox(), res, null, 1L)) {
			return false;
		}

		// check the table view preferences -- filters
		if ((getViewPreferences().getFilterFields() != null)
				&& !getViewPreferences()
				.getFilterFields().isEmpty()) {
			for (FilterField ff : (Iterable<FilterField>) getViewPreferences().getFilterFields()) {
				if (!ff.evaluate(this.getSandbox(), res)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends a data model change message for this view.
	 */
	@Override
	public void refreshView() {
		this.getSandbox().getMessageDispatcher().post
				(this,
						19);
	}

	/**
	 * Sends a list change message for this view.
	 */
	@Override
	public void refreshGrid() {
		this.getSandbox().getMessageDispatcher().post(this,
				45);
	}

	/**
	 * Publishes the selected unpublished LaborResources after locking them.
	 */
	@Override
	public void onViewChanged() {

		this.getGrid().stopCellEditing();
		this.onPOSelectionChanged(null);

		// grab the supposed selected rows.
		ExtIterator it = getSelectedItems
				(this.getGrid().getSelectedRows(true),
						false);

		it.reset();

		// holds all the possible resources we can edit without any mucking.
		final LinkedNodeList editable = new LinkedNodeList();
		final LinkedNodeList personPids = new LinkedNodeList();

		while (it.hasNext()) {
			FieldDataProvider fdp = (FieldDataProvider) it.next();
			// A null in the selection ends the whole method, and nothing is locked or published.
			if (fdp == null) {
				return;
			}
			if (fdp instanceof LaborResource) {
				LaborResource r = (LaborResource) fdp;

				if (r.isPublished()) {
					continue;
				}

				// check permissions, make sure we can edit everything
				if (!r.isEditable()) {
					MessageDialog.showMessage(resourceBundle, "You_do_not_have_write", //$NON-NLS-1$
							new Object[] { // arguments
									r.getName() });
					continue;
				}

				editable.addLast2(r);
				personPids.addLast2(new Long(r
						.getPersonInternalId()));
			}
		}

		// we've checked that we have at least one person that can be locked.
		if (personPids.isEmpty()) {
			return;
		}

		WorkerThreadManager w = null;
		int numPublished = 0;

		boolean cannotPublish = false;

		HashMap lockedResources = null;

		w = new WorkerThreadManager(1000,
				personPids, null, null) {
			@Override
			public Object doWork(final WorkerThreadManager wm) {
				wm.setStatusMessage(LaborResourceGridDataModel.resourceBundle.getString("Locking_selected_resources_"));//$NON-NLS-1$

				LinkedNodeList pids = (LinkedNodeList) getFirstParam();
				HashMap lockedResources = null;
				try {
					lockedResources = ResourceProcessor
							.lockLaborResources(Client.getConnection(), Client.getSessionData(),
									pids, LaborResourceGridDataModel.this.getSandbox());
				} catch (ExtException e) {
					ErrorProcessing.report(e);
				}

				if (Thread.interrupted()) {
					return null;
				}

				return lockedResources;
			}
		};

		w.executeDefault();
		String errorMsg = "";

		if (w.isCancelled()) {
			cannotPublish = true;
			errorMsg = resourceBundle.getString("_br_The_publish_operation");//$NON-NLS-1$
		} else {
			lockedResources = (HashMap) w.getResult();

			if (lockedResources == null) {
				cannotPublish = true;
				errorMsg = resourceBundle.getString("_br_A_general_error_occurred");//$NON-NLS-1$
			}
		}

		// Error handling
		it = editable.nodeIterator();

		// Each editable resource must come back in the locked map with person, base resource and
		// personal data locked by the current user. Each failure appends its own line to errorMsg.
		if (lockedResources != null) {
			for (it.reset(); it.hasNext(); ) {
				LaborResource r = (LaborResource) it.next();
				LaborResource rLocked = (LaborResource) lockedResources
						.get(new Long(r.getInternalId()));

				if (rLocked == null) {
					cannotPublish = true;
					errorMsg += MessageFormat.format(resourceBundle
							.getString("_n_Resource_0_ID_1_"), //$NON-NLS-1$
							new Object[] { // arguments
									r.getName(), r.getResourceId() });
					continue;
				} else if (!rLocked.getPerson().isLockedByCurrentUser()) {
					cannotPublish = true;
					errorMsg += MessageFormat.format(resourceBundle
							.getString("_n_Resource_0_ID_1_1"), //$NON-NLS-1$
							new Object[] { // arguments
									r.getName(), r.getResourceId(),
									rLocked.getPerson().getLockHoldingUserName() });
				} else if (!rLocked.getBaseResource().isLockedByCurrentUser()) {
					cannotPublish = true;
					errorMsg += MessageFormat.format(resourceBundle
							.getString("_n_Resource_0_ID_1_2"), //$NON-NLS-1$
							new Object[] { // arguments
									r.getName(), r.getResourceId(),
									rLocked.getBaseResource().getLockHoldingUserName() });
				} else if (!rLocked.getPersonalData().isLockedByCurrentUser()) {
					cannotPublish = true;
					errorMsg += MessageFormat.format(resourceBundle
							.getString("_n_The_calendar_of_Resource"), //$NON-NLS-1$
							new Object[] { // arguments
									r.getName(), r.getResourceId(),
									rLocked.getPersonalData().getLockHoldingUserName() });
				}

				/*
				 * Out Of Date?
				 */
				if (rLocked.getBaseResource().getRevision() > r.getBaseResource().getRevision() ||
						rLocked.getPerson().getRevision() > r.getPerson()
								.getRevision() ||
						rLocked.getPersonalData().getRevision() > r.getPersonalData().getRevision()
				) {
					cannotPublish = true;
					errorMsg += MessageFormat.format(resourceBundle
							.getString("_n_A_newer_version_of_Resource"), //$NON-NLS-1$
							new Object[] { // arguments
									r.getName(), r.getResourceId() });
				}
			}

		}

		// try saving in case we were able to lock the resources
		final LinkedNodeList toPublish = new LinkedNodeList();

		try {
			if (cannotPublish) {
				w = null;
				String msg = "";
				// we have some errors
				msg += errorMsg.length() > 0 ? resourceBundle
						.getString("The_following_errors_were") + errorMsg //$NON-NLS-1$
						: resourceBundle.getString("Errors_were_encountered_during");//$NON-NLS-1$
				msg += resourceBundle.getString("_nPlease_refresh_PSNext_and"); //$NON-NLS-1$
				ScrollableMsgDlg.showMessage(Client.getMainFrame(), msg,
						resourceBundle.getString("Publish_Errors"), 0); //$NON-NLS-1$

				// On error, any parts this user did lock get lock 0, are made read-only and get DB
				// state 3. They are then saved back without publishing.
				if (lockedResources != null) {
					for (it.reset(); it.hasNext(); ) {
						LaborResource r = (LaborResource) it.next();
						LaborResource rLocked = (LaborResource) lockedResources
								.get(new Long(r.getInternalId()));
						if (rLocked == null) {
							continue;
						}
						boolean changed = false;
						if (rLocked.getPerson().isLockedByCurrentUser()) {
							changed = true;
							rLocked.getPerson().setInternalLock(0L);
							rLocked.setWritable(false);
							rLocked.getPerson().setDBstate(3);
						}
						if (rLocked.getBaseResource().isLockedByCurrentUser()) {
							changed = true;
							rLocked.getBaseResource().setInternalLock(0L);
							rLocked.setWritable(false);
							rLocked.getBaseResource().setDBstate(3);
						}
						if (rLocked.getPersonalData().isLockedByCurrentUser()) {
							changed = true;
							rLocked.getPersonalData().setInternalLock(0L);
							rLocked.setWritable(false);
							rLocked.getPersonalData().setDBstate(3);
						}
						if (changed) {
							toPublish.addLast2(rLocked);
						}
					}

					w = new WorkerThreadManager(1000,
							toPublish, this, null) {
						@Override
						public Object doWork(final WorkerThreadManager wm) {
							wm.setStatusMessage(LaborResourceGridDataModel.resourceBundle.getString("Saving_resources_"));//$NON-NLS-1$

							LinkedNodeList res = (LinkedNodeList) getFirstParam();
							try {
								ResourceProcessor.saveLaborResources(Client.getConnection(), Client.getSessionData(), res);
							} catch (ExtException e) {
								ErrorProcessing.report(e);
							}
							return null;
						}
					};
				}
			} else {
				// everything checks out, can commit to updating.
				w = new WorkerThreadManager(1000,
						it, getDefinitionView().getMgr(), null) {
					@Override
					public Object doWork(final WorkerThreadManager wm) {
						wm.setStatusMessage(LaborResourceGridDataModel.resourceBundle.getString("Saving_resources_"));//$NON-NLS-1$
						try {
							return ClientCommands
									.getCommand(
											ClientCommands.PUBLISH_RESOURCE)
									.execute(Util.getClientManager(), (ClientCommandProvider) getSecondParam(),
											(ExtIterator) getFirstParam(), (ExtIterator) getFirstParam());
						} catch (ExtException e) {
							ErrorProcessing.report(e);
							return null;
						}
					}
				};
			}

			if (w != null) {
				w.executeDefault();
				// Only the publish command returns an Integer. The error-path worker returns null, so
				// numPublished stays 0 there.
				Integer num = (Integer) w.getResult();
				if (num != null) {
					numPublished = num.intValue();
				}
			}
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}

		// ensure the grid is cleared from any edits in locations.
		this.getGrid().cancelEditing();

		this.getSandbox().getMessageDispatcher().post(this,
				19);

		// summarize the save.
		if (numPublished == 1) {
			MessageDialog.showNotice(resourceBundle, "One_published_res", //$NON-NLS-1$
					"dlgPublishedResources"); //$NON-NLS-1$
		} else {
			MessageDialog.showNotice(resourceBundle, "Number_of_published_res", //$NON-NLS-1$
					new Object[] { // arguments
							new Integer(numPublished) },
					"dlgPublishedResources"); //$NON-NLS-1$
		}

		this.refreshAll();

		// the error case, make the unlocked resources writable again.
		it = toPublish.nodeIterator();
		for (it.reset(); it.hasNext(); ) {
			((LaborResource) it.next()).setWritable(true);
		}
	}

	@Override
	public void save(OrganizedPO po) throws Throwable {
		ResourceProcessor.saveLaborResourceWithRetry((LaborResource) po, true);
	}
}
