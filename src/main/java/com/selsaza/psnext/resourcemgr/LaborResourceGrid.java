package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.YesNoAllCancelChooser;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Displays the list of Resources in a grid
 * 
 */
public class LaborResourceGrid
		extends
		OrganizedPOGrid {
	static public ResourceBundle resourceBundle = ExtResourceBundle.load("resourcemgr.LaborResourceGrid");

	private DataFlavor resourceFlavor;
	public InstanceState.PreferenceManager preferenceManager;

	/**
	 * Constructor.
	 * 
	 * @param dv
	 *            View holding the new grid.
	 * @param dm
	 *            DataModel for the grid.
	 */
	public LaborResourceGrid(final OrganizedPODefinitionView dv, final LaborResourceGridDataModel dm) {
		super(dv, dm);
		setGridName("gridLaborResource");

		// Field type 20 is the flavor this grid accepts on drop; exported resources use field type
		// 6 in addFieldDataToTransfer.
		resourceFlavor = FDPArrayListDataFlavor.forFieldType(20);

		getGridComponent().setTransferHandler(new TransferHandler(this));
		getGridComponent().setDropTarget(new LaborResourceGridDropTarget(this));
	}

	@Override
	public InstanceState.PreferenceManager getPreferenceManager() {
		if (this.preferenceManager == null) {
			OrganizedPODefinitionView view = this.getDefinitionView();
			if (view != null) {
				this.preferenceManager = view.getMgr().getInstanceState()
						.createPreferenceManager(17, 1L);
			}
		}
		return this.preferenceManager;
	}

	// -------------------------------------
	// Public Methods
	// -------------------------------------
	/**
	 * Delete all selected rows. Doesn't allow the deletion of published
	 * versions.
	 */
	@Override
	public void deleteSelection() {
		boolean pubErrors = false;
		boolean permissionErrors = false;
		boolean deleted = false;
		boolean promptAll = true;
		boolean remember = true;

		// don't do the deletion of row-by-row, use the resource provider
		ExtIterator it = ((OrganizedPOGridDataModel) getGridDataModel())
				.getSelectedItems(getSelectedRows(true), true);

		// The iterator is advanced by the for-update clause while the body reads current(), so a
		// continue still moves to the next resource.
		for (it.reset(); it.hasNext(); it.next()) {
			LaborResource r = (LaborResource) it.current();
			if (r == null) {
				continue;
			}

			// A resource with a counterpart version is reported once at the end instead of being
			// deleted; the loop goes on with the rest of the selection.
			if (r.getOtherMe() != null) {
				pubErrors = true;
				continue;
			}
			if (! r.getOrganization().canWriteResources()) {
				permissionErrors = true;
				continue;
			}

			// Once the user picks choice 1, promptAll stays false and the last remember value
			// applies to every remaining resource without another dialog.
			if (promptAll) {
				int choice = YesNoAllCancelChooser.showYesNoCancel(
						this,
						new BundleString(resourceBundle, "You_are_about_to_permanently"), //$NON-NLS-1$
						new Object[] { // arguments
							r.getName() },
						new BundleString(resourceBundle, "Delete_Resource"), "dlgPermanentlyDeleteResource"); //$NON-NLS-1$ //$NON-NLS-2$
				// Choice 3 ends the loop, but resources already deleted stay deleted and the
				// summary notices below still appear.
				if (choice == 3) {
					// break entire loop.
					break;
				}
				if (choice == 2) {
					remember = false;
				}
				if (choice == 0) {
					remember = true;
				}
				if (choice == 1) {
					// apply to all remaining resources without asking again
					remember = true;
					promptAll = false;
				}
			}

			// After choice 2, remember is false, so this resource is skipped; the next prompt can
			// set it back to true.
			if (remember) {
				// only delete if we still remember the previous choice.
				try {
					// Continue if all parts of the resource are new
					// or if the lock call returned 0.
					long lockId = r.lock();
					// Deletion goes ahead if the lock call returned 0, or if person, base resource
					// and personal data all have DB state 2. Otherwise the resource is skipped
					// silently.
					if (
							(r.getPerson().getDBstate() != 2 ||
									r.getBaseResource().getDBstate() != 2 ||
									r.getPersonalData().getDBstate() != 2) &&
									lockId != 0L
					) {
						continue;
					}
				} catch (LockException e) {
					continue;
				}
				if (
						((LaborResourceGridDataModel) getGridDataModel()).deleteResource(r)
				) {
					deleted = true;
				}
			}
		}

		if (pubErrors) {
			MessageDialog.showNotice(resourceBundle, "You_cannot_delete_Resources", "dlgCannotDeletePubRes"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (permissionErrors) {
			MessageDialog.showNotice(resourceBundle, "You_cannot_delete_Resources1", "dlgCannotDelResNoPermission"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The change is broadcast only when at least one deletion succeeded, so a cancelled or
		// fully rejected run leaves listeners untouched.
		if (deleted) {
			this.getSandbox().getMessageDispatcher().post(getGridDataModel(), 19);
		}
	}

	/**
	 * Broadcasts a change of the grid's data model.
	 */
	@Override
	public void afterCut() {
		this.getSandbox().getMessageDispatcher().post(this.getGridDataModel(), 19);
	}

	/**
	 * Broadcasts a change of the grid's data model.
	 */
	@Override
	public void afterPaste() {
		this.getSandbox().getMessageDispatcher().post(this.getGridDataModel(), 19);
	}

	// -------------------------
	// Drag Support Methods
	// -------------------------
	/**
	 * Implemented to export resources so that assignments can be made using
	 * drag & drop.
	 */
	@Override
	public boolean addFieldDataToTransfer(final GridTransferData data) {
		boolean gotResources = false;

		ArrayList selected = null;
		ExtIterator it = ((LaborResourceGridDataModel) getGridDataModel())
				.getSelectedItems
						(getSelectedRows(true), true);

		// it.next() both advances and returns the element here, unlike the reset/current pattern
		// in deleteSelection.
		for (it.reset(); it.hasNext(); ) {
			FieldDataProvider fdp = (FieldDataProvider) it.next();
			// Resources whose version is 1 are never exported by dragging.
			if (fdp instanceof LaborResource
					&& ((LaborResource) fdp).getVersion() != 1) {
				if (selected == null) {
					selected = new ArrayList();
				}

				selected.add(fdp);
			}
		}

		if (selected != null) {
			try {
				// A failure to add the resource item is ignored, so the result still depends on
				// whatever the superclass transfer added.
				data.addItem(FDPArrayListDataFlavor.forFieldType(6),
						selected);
				gotResources = true;
			} catch (Exception e) {
				// ignore
			}
		}

		// The superclass runs first, so its own field data is always added even when resources
		// were exported.
		return super.addFieldDataToTransfer(data) || gotResources;
	}

	@Override
	public boolean acceptsTransferable(final Transferable t) {
		if (t != null) {
			if (t.isDataFlavorSupported(resourceFlavor)) {
				return true;
			}
		}
		return super.acceptsTransferable(t);
	}

	/*
	 * Performs attempt to drop resource requests on the grid, creating
	 * commitments for the resource under the drop location.
	 */
	@Override
	public boolean importFieldData(final Transferable t, final Point p,
			final boolean movingInternally, final DataFlavor importFlavor) {
		boolean result = false;

		if (this.acceptsFlavor(t, importFlavor, resourceFlavor)) {
			int rowIndex = 0;
			if (p != null) {
				rowIndex = getRowAt(p);
			}
			else {
				rowIndex = getSelectedRow();
			}
			// A row outside the grid, a negative index or Integer.MAX_VALUE, rejects the drop.
			if (rowIndex < 0 || rowIndex == Integer.MAX_VALUE) {
				return false;
			}
			FieldDataProvider rs = ((FieldGridDataModel) getGridDataModel()).getFieldDataProvider(rowIndex, 0, false);
			if (rs instanceof LaborResource) {
				LaborResource resource = null;
				/* focus on published resources that can receive assignments. */
				if (((LaborResource) rs).isPublished()) {
					resource = (LaborResource) rs;
				} else {
					resource = (LaborResource) ((LaborResource) rs).getOtherMe();
					if (resource == null) {
						MessageDialog
								.showWarning(resourceBundle, "Only_published_resources_can");//$NON-NLS-1$
						return false;
					}
				}
				/* inactive resources are rejected */
				if (resource.getResourceType() == 2) {
					MessageDialog
							.showWarning(resourceBundle, "Inactive_res_selected");//$NON-NLS-1$
					return false;
				}
				try {
					// Requests are processed in order, and any request that fails a check returns
					// false at once. Commitments already made for earlier requests stay in place.
					for (ResourceRequest request : (ArrayList<ResourceRequest>) t.getTransferData(resourceFlavor)) {
						if (!request.getOrganization().canWriteContracts()) {
							return false;
						}
						int state = request.getState();
						if (state != 1
								&& state != 2
								&& state != 5) {
							return false;
						}
						// The request must be lockable in this grid's lock context before a
						// commitment is created.
						if (!(Locker.Helper.tryLock(request,
								true))) {
							return false;
						}
						if (request != null) {
							boolean actionPerformed = false;
							// Complete modeler mode to create commitment
							this.getSandbox().getEditHistory().beginEdit("Insert_Commitment", //$NON-NLS-1$
									40);
							long id = (NewIDProcessor.getNewId(Util.getSessionData(),
									Util.getDBReqHeader(), 1));
							ResourceCommitment aCommitment = new ResourceCommitment(request, id);
							if (aCommitment.assignResource(resource)) {
								request.addCommitment(aCommitment);
								actionPerformed = true;
							}
							this.getSandbox().getEditHistory().endEdit();
							if (actionPerformed) {
								result = true;
								// The request is moved to state 2 and DB state 3 only after a
								// commitment was actually added.
								request.setState(2);
								request.setDBstate(3);
								this.getSandbox().getMessageDispatcher().post(this, 40);
							}
						}
					}
				} catch (UnsupportedFlavorException e) {
					// just eat
					// exception
				} catch (IOException e) {
					// just eat
					// exception
				} catch (ExtException e) {
					// just eat
					// exception
				}
			}
		} else {
			result = super.importFieldData(t, p, movingInternally, importFlavor);
		}

		return result;
	}

	public static DataFlavor getResourceFlavor(final LaborResourceGrid zis) {
		return zis.resourceFlavor;
	}

	// -----------------------
	// Inner Classes
	// -----------------------
	/**
	 * Drop target that forces drop action 1 unless the current action already
	 * is 1.
	 */
	public static class LaborResourceGridDropTarget
			extends
			GridDropTarget {
		/**
		 * Constructor.
		 */
		public LaborResourceGridDropTarget(final Grid g) {
			super(g);
		}

		/**
		 * Computes the drop action, always passing action 1 to the default
		 * computation.
		 */
		@Override
		public int computeDropAction(int dragOrDrop, final Point p) {
			// Any action other than 1 is replaced by 1 before the default computation; an action
			// already at 1 passes through unchanged.
			if (dragOrDrop != 1) {
				dragOrDrop = 1;
			}

			return super.computeDropAction(dragOrDrop, p);
		}
	}

	// -----------------------
	// Inner Classes
	// -----------------------
	class TransferHandler
			extends
			FieldGrid.FieldGridTransferHandler {
		/**
		 * Creates a new FieldGridTransferHandler for use with the passed in
		 * LaborResourceGrid.
		 */
		public TransferHandler(final FieldGrid g) {
			super(g);
		}

		/*
		 * Added so that assignment to resources can be made using
		 * drag & drop mechanism.
		 */
		@Override
		public int hasStringFlavor(final JComponent src, final DataFlavor[] flavors) {
			// the grid's own flavor is handled here, everything else by FieldGrid.
			for (int i = 0; i < flavors.length; i++) {
				// Return value 3 claims the resource flavor for this grid before FieldGrid looks
				// at the other flavors.
				if (getResourceFlavor(LaborResourceGrid.this).equals(flavors[i])) {
					return 3;
				}
			}
			return super.hasStringFlavor(src, flavors);
		}

		/**
		 * Imports the data with sandboxing turned off.
		 */
		@Override
		public boolean importData(final JComponent c, final Transferable t) {
			return super.importDataWithSandbox(c, t, false);
		}
	}
}
