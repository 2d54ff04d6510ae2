/*
 * Lets an administrator edit the organization tree and, when reorganization is enabled, a parallel
 * tree of pending organizations mapped onto it. When pending organizations exist, four grids share
 * a tabbed pane: the edited tree, the inactive tree, a historical tree reloaded for a chosen view
 * date, and the pending tree. Editing works on deep copies of the sandbox roots built by
 * refreshRootsAndMappings. applyChanges writes them back and rebuilds fresh copies, and onFinish
 * copies flags back and unlocks. Access lists are snapshotted when editing starts and compared
 * when it ends, to decide what to invalidate. Static methods check who is logged in before asking
 * the server to reorganize or initialize a reorganization.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessDialogListener;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.CategoryGrid;
import com.selsaza.psnext.framework.CategoryGridDataModel;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationDefGridDataModel;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.ReOrganizationProcessor;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.SampleOrganization;
import com.selsaza.psnext.framework.SampleReOrganization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to the tabbed pane for tab switches and to the view date field for focus loss and Enter.
 * The grid it acts on is held in activeGrid rather than the base grid.
 */
public class OrganizationDefinitionPlugin extends CategoryTreeDefinitionPlugin implements ChangeListener, FocusListener, KeyListener {
	/**
	 * Static, so the inner actions and the static reorganize and initReorg methods read their
	 * texts from the same bundle.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.OrganizationDefinitionPlugin");
	/**
	 * Served by getHelpInfo, and its title is what toString returns.
	 */
	private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Organizations");
	
	@Override
	public void destroy() {
		super.destroy();
		
		if (reOrganizeAction!=null)
			reOrganizeAction.clearListeners();
		if (initReOrgAction!=null)
			initReOrgAction.clearListeners();
		mapPermissionsAction = null;
		saveAsOriginalAction = null;
		setPermissionsAction = null;
		calDateAction = null;
		reOrganizeAction = null;
		initReOrgAction = null;
	}

	/**
	 * Holds the four grids only when hasPendingOrganizations is true. Otherwise setupGridPanel
	 * defers to the base panel.
	 */
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

	/**
	 * Created in createGrid and handed to the pending grid's data model. In applyChanges it is
	 * written with the collected pending tree, and its entries are then reparented to -99999. It
	 * is cleared in onFinish.
	 */
	private LinkedNodeList pendingOrgList;
	/**
	 * Null unless hasPendingOrganizations was true when createGrid ran. canModifyGrid and
	 * enterEditMode test for that.
	 */
	public CategoryGrid pendingGrid;
	public CategoryGrid inactiveGrid;
	public CategoryGrid historicalGrid;
	/**
	 * Set by setActiveGrid: first to the base grid in initialize, then to whichever grid tab is
	 * selected.
	 */
	private CategoryGrid activeGrid;
	/**
	 * The working copy built by refreshRootsAndMappings. It is null before that and after
	 * onFinish, and getPendingRootOrDefault then falls back to the sandbox's pending root.
	 */
	private ReOrganization pendingRoot = null;
	private ExtJButton calendarButton = new ExtJButton(ImageUtil.loadMenuIcon("calendar.png"));
	/**
	 * Enabled only while the historical tab is active. Its text is parsed into viewDate by
	 * applyViewDateText.
	 */
	private ExtJTextField viewDateField = new ExtJTextField();
	/** date = time millis.*/
	private long viewDate;

	/**
	 * Lazily created by getDefaultRoot. It is the root of the historical grid, and
	 * reloadOrganizations refills it.
	 */
	private Organization defaultRoot;
	/**
	 * Passed to selectOrganizationBlobs during reloads. Its parent id, -99999, is the same value
	 * applyChanges gives to nodes taken from the node lists.
	 */
	private Organization unassignedRoot;

	/**
	 * The old ACL maps are used to see if anything has changed.  If nothing has
	 * the event would be not dispatched
	 */
	private HashMap costAclSnapshot;
	/**
	 * Keyed by each organization's internal id as a Long, with the ACL's string form as the value.
	 * Null outside a capture and compare cycle.
	 */
	private HashMap resourceAclSnapshot;
	/**
	 * Both flags start true and are reset to false by captureAccessControl. compareAccessControl
	 * sets a flag true again when a difference or a removed organization is found.
	 */
	public boolean costAclChanged = true;
	public boolean resourceAclChanged = true;

	public OrganizationDefinitionPlugin(Sandbox sandbox, SetupComponent component, String name) {
		super(sandbox, component, name);
		// initialize runs after the superclass constructor, so it can read the base grid field.
		initialize();
	}

	private void initialize() {
		tabbedPane.setName("tbpOrgDefinitionPlug");
		// attach the stored column models to this sandbox
		SetupGridColumnModel orgColumnModel = Client.getUser().getUserOptions().getOrgColumnModel();
		if (orgColumnModel != null) {
			orgColumnModel.resolve(getSandbox());
		}
		SetupGridColumnModel pendingColumnModel = Client.getUser().getUserOptions().getPendingOrgColumnModel();
		if (pendingColumnModel != null) {
			pendingColumnModel.resolve(getSandbox());
		}
		SetupGridColumnModel inactiveColumnModel = Client.getUser().getUserOptions().getInactiveOrgColumnModel();
		if (inactiveColumnModel != null) {
			inactiveColumnModel.resolve(getSandbox());
		}
		SetupGridColumnModel historicalColumnModel = Client.getUser().getUserOptions().getHistoricalOrgColumnModel();
		if (historicalColumnModel != null) {
			historicalColumnModel.resolve(getSandbox());
		}
		try {
			// Errors from these two calls are reported, not thrown, so construction still
			// completes. viewDate starts at the current time, and buildMenus later formats that
			// value into the field.
			setActiveGrid(grid);
			setViewDate(Util.currentTime());
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in OrganizationDefinitionPlugin");
		}
	}

	/**
	 * Locks every historical organization, resets the edited tree and the inactive root, and then
	 * saves and resynchronizes. The confirmation text says this replaces the existing historical
	 * structures.
	 */
	class SaveAsOriginalCommand extends ExtActionListenerAdapter {

		@Override
		public void actionPerformed(ActionEvent e) {
			//popup confirm dialog
			int decision = MessageDialog.showYesNoConfirm(resourceBundle, "All_existing_historical_structural", "PSNext");
			
			// A dialog result of 2 ends the command before any lock is requested.
			if (decision == 2)
				return;
		
			try {
				// The lock is taken before anything is reset. If it fails, the message is shown
				// and no tree has been touched.
				HCProcessor.requestLockAllHistoricalOrgs(Client.getDatabase(), Client.getSession());
			} catch (LockException x) {
				x.showMessage();
				return;
			} catch (ExtException x) {
				ErrorProcessing.report(x);
				return;
			}
			
			// getRootCategory is overridden to return the sandbox's inactive root, so this drops
			// every inactive organization from it.
			getCategory().resetRecursive();
			getRootCategory().removeAllChildren();
			
			if (getCategory() instanceof HierarchicalCategory) {
				((HierarchicalCategory)getCategory()).markSubtreesLoaded();
				((HierarchicalCategory)getRootCategory()).markSubtreesLoaded();
			}
			
			// Nodes held in the node list are reset as well, so applyChanges saves them in their
			// reset state.
			if (!getNodeList().isEmpty()) {
				Iterator it = getNodeList().iterator();
				while (it.hasNext()) {
					BasicHierarchicalCategory cat = (BasicHierarchicalCategory) it.next();
					cat.resetRecursive();
				}
			}
			
			//now write changes
			try {
				// The wait cursor is pushed inside the try, so the finally block pops it on
				// success, on cancellation and on error alike.
				CursorMgr.pushWaitCursor();
				applyChanges();
				// After the save, both trees are detached from the global sandbox.
				// Client.synchronizeData then reloads from the server with this plugin as the
				// caller.
				getCategory().detachSubtreeFromSandbox(Util.getSandbox());
				getRootCategory().detachSubtreeFromSandbox(Util.getSandbox());
				onEdited(false);
				Client.synchronizeData(true, OrganizationDefinitionPlugin.this);
			} catch (SetupComponent.SaveCancelException x) {
			} catch (Throwable x) {
				ErrorProcessing.report(x);
			} finally { CursorMgr.popCursor(); }
			
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only while the plugin is pending, that is, during an edit session.
			action.setEnabled(isPending());
		}
		
		@Override
		public Component getFocusComponent() {
			return getActiveGrid();
		}
		
		@Override
		public Container getContainer() {
			return OrganizationDefinitionPlugin.this;
		}
	}
	
	/**
	 * Opens the permission dialog for the first selected organization. As the dialog's listener,
	 * it applies item-level changes to that organization's other access lists while the dialog is
	 * open.
	 */
	class SetPermissionsCommand extends ExtActionListenerAdapter implements AccessDialogListener {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the first selected row is used. A null provider ends the command, and a row
			// that is not an Organization does nothing.
			ExtIterator itr = getActiveGrid().getDataModel().iterateRows(
					getActiveGrid().getSelectedRows(true), false);
			itr.reset();
			if (itr.hasNext()) {
				FieldDataProvider fd = (FieldDataProvider) itr.next();
				if (fd==null) 
					return;
				if (fd instanceof Organization) {
					Organization org = (Organization)fd;
		
					AccessControlManager acm = AccessControlManager.getOrganizationAccessManager();
					acm.setHelpId("dlgPermissions");
					
					// In read-only mode the dialog opens with its read-only argument set and no
					// listener, and its result is ignored.
					if (isReadOnly()) {
						acm.showDialog(org.getPermissionAcl(),  org.getName(), true, true,
								2, false, true, 
								org, org.getFieldDataProviderId()); 
						 
					} else {
						// The backup lets restoreAccess undo both the dialog's edits and anything
						// onItemChanged applied, whenever the dialog is not confirmed with a
						// change.
						org.backupAccess();
					
						acm.setDialogListener(this);
						// The listener is attached only while the dialog is shown and cleared
						// right after, so callbacks never reach a different selection.
						int w =acm.showDialog(org.getPermissionAcl(),  org.getName(), false, true,
								2, false, true, 
								org, org.getFieldDataProviderId()); 
						acm.clearDialogListener();
								
						// A result of 1 with a detected access change marks the plugin edited,
						// clears the organization's dirty flag and marks it changed for saving.
						// Any other outcome restores the backup.
						if (w == 1 && org.isAccessChanged()) {
							onEdited(true);
							org.setAccessDirty(false);
							org.markChanged();
							// check for children
							if (org.hasChildren()) {
								int n = MessageDialog.showConfirm(resourceBundle.getString("Would_you_like_to_propagate"), resourceBundle.getString("Change_Organization_ACL"));
								if (n == JOptionPane.OK_OPTION) {
									org.propagateAccess(false);
								}
							}
						} else {
							org.restoreAccess();
						}
					}
				}
			}
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled for exactly one selected row whose provider at column 0 is not null.
			int[] rows = getActiveGrid().getSelectedRowIndices(
					false);
			action.setEnabled((rows != null && rows.length == 1) && getActiveGrid().getDataModel().getProvider(rows[0], 0, false) != null);
		}
		
		@Override
		public Component getFocusComponent() {
			return getActiveGrid();
		}
		
		@Override
		public Container getContainer() {
			return OrganizationDefinitionPlugin.this;
		}
		
		/**
		 * type picks the lists, as the branches show: -1 all, 0 resource, 1 cost item, 4 user, 3
		 * document, 2 issue. An item already in a list is offered for removal unless removeOnly is
		 * set. Otherwise it is added, or an existing entry's flags are set to 65535. For example,
		 * type 0 with the item absent adds AccessItem(item, 65535L) to the resource list. With
		 * removeOnly true, the else branch runs even for a present item and resets its flags.
		 */
		@Override
		public boolean onItemChanged(Component component, AccessItem item, int type, boolean removeOnly) {
			// get the edited item
			Organization org = null;
			ExtIterator itr = getActiveGrid().getDataModel().iterateRows(
					getActiveGrid().getSelectedRows(true), false);
			itr.reset();
			// Returns false only when the first selected provider is null. Every path past this
			// point returns true.
			if (itr.hasNext()) {
				FieldDataProvider fd = (FieldDataProvider) itr.next();
				if (fd==null) 
					return false;
				if (fd instanceof Organization)
				  org = (Organization)fd;
			}
			
			// add/remove the items as necessary
			if (type == -1 || type == 0) { // do resource
				if (!removeOnly && org.getResourceAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read"), item.getName()), resourceBundle.getString("Resource_ACL"));
					// Declining the confirmation leaves the entry and its flags unchanged.
					if (w == JOptionPane.OK_OPTION) {
						org.getResourceAcl().removeItem(item);
					}
				} else {
					AccessItem existing = org.getResourceAcl().findItem(item);
					if (existing != null) {
						existing.setAccessFlags(65535L);
					} else {
						org.getResourceAcl().addItem(new AccessItem(item, 65535L));	
					}
				}
			}
			// Type -1 falls through every block, so a single call can prompt up to five times,
			// once per list that already holds the item.
			if (type == -1 || type == 1) { 
				// do cost item
				if (!removeOnly && org.getCostAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read1"), item.getName()), resourceBundle.getString("Cost_Item_ACL"));
					if (w == JOptionPane.OK_OPTION) {
						org.getCostAcl().removeItem(item);
					}
				} else {
					AccessItem existing = org.getCostAcl().findItem(item);
					if (existing != null) {
						existing.setAccessFlags(65535L);
					} else {
						org.getCostAcl().addItem(new AccessItem(item, 65535L));	
					}
				}
			}
			if (type == -1 || type == 4) { // do user
				if (!removeOnly && org.getUserAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read2"), item.getName()), resourceBundle.getString("User_ACL"));
					if (w == JOptionPane.OK_OPTION) {
						org.getUserAcl().removeItem(item);
					}
				} else {
					AccessItem existing = org.getUserAcl().findItem(item);
					if (existing != null) {
						existing.setAccessFlags(65535L);
					} else {
						org.getUserAcl().addItem(new AccessItem(item, 65535L));	
					}
				}
			}
			if (type == -1 || type == 3) { 
				// do document
				if (!removeOnly && org.getDocumentAcl().containsItem(item)) {
					int w = MessageDialog.showFormattedConfirm(component, resourceBundle, "Remove_all_docs0", new Object[] {item.getName()}, "Document_ACL");
					if (w == JOptionPane.OK_OPTION) {
						org.getDocumentAcl().removeItem(item);
					}
				} else {
					AccessItem existing = org.getDocumentAcl().findItem(item);
					if (existing != null) {
						existing.setAccessFlags(65535L);
					} else {
						org.getDocumentAcl().addItem(new AccessItem(item, 65535L));	
					}
				}
			}
			if (type == -1 || type == 2) {
				// do issue
				if (!removeOnly && org.getIssueAcl().containsItem(item)) {
					int w = MessageDialog.showFormattedConfirm(component, resourceBundle, "Remove_all_issues0", new Object[] {item.getName()}, "Issue_ACL");
					if (w == JOptionPane.OK_OPTION) {
						org.getIssueAcl().removeItem(item);
					}
				} else {
					AccessItem existing = org.getIssueAcl().findItem(item);
					if (existing != null) {
						existing.setAccessFlags(65535L);
					} else {
						org.getIssueAcl().addItem(new AccessItem(item, 65535L));	
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Each list follows one bit of type: 1 resource, 2 cost item, 0x10 user, 8 document, 4
		 * issue. A set bit adds the item or overwrites its flags. A clear bit removes a present
		 * item after confirmation. For example, type 0x13 gives resource and cost item flags 3 and
		 * user flags 1, and offers to remove the item from the document and issue lists.
		 */
		@Override
		public boolean onItemChangedAt(Component component, AccessItem item, long type) {
			Organization org = null;
			ExtIterator itr = getActiveGrid().getDataModel().iterateRows(
					getActiveGrid().getSelectedRows(true), false);
			itr.reset();
			if (itr.hasNext()) {
				FieldDataProvider fd = (FieldDataProvider) itr.next();
				if (fd==null) 
					return false;
				if (fd instanceof Organization)
				  org = (Organization)fd;
			}

			// do resource
			boolean resourceCb = (type & 1L) != 0L;
			if (!resourceCb) {
				if (org.getResourceAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read"), item.getName()), resourceBundle.getString("Resource_ACL"));
					if (w == JOptionPane.OK_OPTION) {
						org.getResourceAcl().removeItem(item);
					}
				}
			} else {
				AccessItem existing = org.getResourceAcl().findItem(item);
				if (existing != null) {
					// Resource and cost item entries get flags 3, user entries 1, and document and
					// issue entries 15. An existing entry is overwritten, not merged.
					existing.setAccessFlags(3L);
				} else {
					org.getResourceAcl().addItem(new AccessItem(item, 3L));					
				}
			}

			// do cost item
			boolean costItemCb = (type & 2L) != 0L;
			if (!costItemCb) {
				if (org.getCostAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read1"), item.getName()), resourceBundle.getString("Cost_Item_ACL"));
					if (w == JOptionPane.OK_OPTION) {
						org.getCostAcl().removeItem(item);
					}
				}
			} else {
				AccessItem existing = org.getCostAcl().findItem(item);
				if (existing != null) {
					existing.setAccessFlags(3L);
				} else {
					org.getCostAcl().addItem(new AccessItem(item, 3L));					
				}
			}

			// do user
			boolean userCb = (type & 0x10L) != 0L;
			if (!userCb) {
				if (org.getUserAcl().containsItem(item)) {
					int w = MessageDialog.showConfirmOn(component, MessageFormat.format(resourceBundle.getString("Would_you_like_to_remove_read2"), item.getName()), resourceBundle.getString("User_ACL"));
					if (w == JOptionPane.OK_OPTION) {
						org.getUserAcl().removeItem(item);
					}
				}
			} else {
				AccessItem existing = org.getUserAcl().findItem(item);
				if (existing != null) {
					existing.setAccessFlags(1L);
				} else {
					org.getUserAcl().addItem(new AccessItem(item, 1L));					
				}
			}

			// do document
			boolean documentCb = (type & 8L) != 0L;
			if (!documentCb) {
				if (org.getDocumentAcl().containsItem(item)) {
					int w = MessageDialog.showFormattedConfirm(component, resourceBundle, "Remove_all_docs0", new Object[] {item.getName()}, "Document_ACL");
					if (w == JOptionPane.OK_OPTION) {
						org.getDocumentAcl().removeItem(item);
					}
				}
			} else {
				AccessItem existing = org.getDocumentAcl().findItem(item);
				if (existing != null) {
					existing.setAccessFlags(15L);
				} else {
					org.getDocumentAcl().addItem(new AccessItem(item, 15L));					
				}
			}

			// do issue
			boolean issueCb = (type & 4L) != 0L;
			if (!issueCb) {
				if (org.getIssueAcl().containsItem(item)) {
					int w = MessageDialog.showFormattedConfirm(component, resourceBundle, "Remove_all_issues0", new Object[] {item.getName()}, "Issue_ACL");
					if (w == JOptionPane.OK_OPTION) {
						org.getIssueAcl().removeItem(item);
					}
				}
			} else {
				AccessItem existing = org.getIssueAcl().findItem(item);
				if (existing != null) {
					existing.setAccessFlags(15L);
				} else {
					org.getIssueAcl().addItem(new AccessItem(item, 15L));					
				}
			}

			return true;
		}
	}
	
	/**
	 * Picks a historical view date from a calendar seeded with the field's current text, writes
	 * the chosen date back and reloads the historical tree. If the dialog returns no date, nothing
	 * changes.
	 */
	class CalDateCommand extends ExtActionListenerAdapter {

		@Override
		public void actionPerformed(ActionEvent e) {
			CalendarDialog dlg = CalendarDialog.showFromText(OrganizationDefinitionPlugin.this, getSandbox(), getSandbox().getDefaultWorkSchedule(), getViewDateField(OrganizationDefinitionPlugin.this).getText());
		    dlg.show();
		    // Short date and time with a forced four-digit year, so the written text is what
		    // applyViewDateText parses next.
		    FieldDateData.StyleDateFormat format = new FieldDateData.StyleDateFormat(DateFormat.SHORT, DateFormat.SHORT, false);
	        format.forceFourDigitYear();
	        String selectedDate = dlg.formatSelectedDate(format);
		    if (selectedDate!=null) {
		    	getViewDateField(OrganizationDefinitionPlugin.this).setText(selectedDate);
		    	// The date is applied before reloading so the reload uses the new viewDate. If
		    	// parsing fails, the field is reset and the reload still runs with the old date.
		    	applyViewDateFromField(OrganizationDefinitionPlugin.this);
		    	reloadOrganizations();
		    }
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only while the historical tab is active.
			action.setEnabled(getActiveGrid()==historicalGrid);
		}
		
		@Override
		public Component getFocusComponent() {
			return getActiveGrid();
		}
		
		@Override
		public Container getContainer() {
			return OrganizationDefinitionPlugin.this;
		}
		
		
	}

	/**
	 * For every selected pending organization, it backs up access, merges the access lists, marks
	 * the plugin edited and the node changed, and offers propagation when the node has children.
	 * Rows that are not ReOrganization are skipped. A null provider ends the loop and leaves later
	 * rows untouched.
	 */
	class MapPermissionsCommand extends ExtActionListenerAdapter {


		@Override
		public void actionPerformed(ActionEvent e) {
			ExtIterator itr = getActiveGrid().getDataModel().iterateRows(getActiveGrid().getSelectedRows(true), false);
			itr.reset();
			while (itr.hasNext()) {
				FieldDataProvider fd = (FieldDataProvider) itr.next();
				if (fd==null) {
					return;
				}
				if (fd instanceof ReOrganization) {
					
					((ReOrganization)fd).backupAccess();
					((ReOrganization)fd).mergeAccessLists();
					onEdited(true);
					
					((ReOrganization)fd).setAccessDirty(false);
					((ReOrganization)fd).markChanged();
					
					// check for children
					if (((ReOrganization)fd).hasChildren()) {
						// The question is asked per selected node that has children. The node's
						// full path is appended to the bundle text, followed by a question mark.
						int w = MessageDialog.showConfirm(resourceBundle.getString("Would_you_like_to_propagate1") + ((ReOrganization)fd).getFullPath() + "?", resourceBundle.getString("Map_Resource_Cost_Item_Collaboration"));
						if (w == JOptionPane.OK_OPTION) {
							((ReOrganization)fd).propagateAccess(false);
						}
					}
					
				}
			
			}
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only on the pending tab when canModifyGrid allows it. For that tab,
			// canModifyGrid means not read-only and holding reorganization rights.
			action.setEnabled( canModifyGrid() && (getActiveGrid() == pendingGrid));
		}
		
		@Override
		public Component getFocusComponent() {
			return getActiveGrid();
		}
		
		@Override
		public Container getContainer() {
			return OrganizationDefinitionPlugin.this;
		}
	}
	
	
	/**
	 * Returns the inactive root, not the active one. SaveAsOriginalCommand and refreshCategory
	 * rely on this.
	 */
	public BasicHierarchicalCategory getRootCategory() {
		return getSandbox().getInactiveOrgRoot();
	}
	
	/**
	 * Before refreshRootsAndMappings has made a working copy, as in createGrid, this yields the
	 * sandbox's own pending root.
	 */
	public ReOrganization getPendingRootOrDefault() {
		if (pendingRoot != null)
			return pendingRoot;
		
		return getSandbox().getPendingOrgRoot();
	}
	
	public Organization getDefaultRoot() {
		// Built once with parent id -1 and bound to this plugin's sandbox. Later calls return the
		// same instance.
		if (defaultRoot==null) {
			defaultRoot = new Organization();
			defaultRoot.setSandbox(getSandbox());
			defaultRoot.setParentId(-1L);
		}
		return defaultRoot;
	}

	public Organization getUnassignedRoot() {
		// Built once with parent id -99999. Later calls return the same instance.
		if (unassignedRoot==null) {
			unassignedRoot = new Organization();
			unassignedRoot.setSandbox(getSandbox());
			unassignedRoot.setParentId(-99999L);
		}
		return unassignedRoot;
	}

	public long getViewDate() {
		return viewDate;
	}

	/**
	 * Parses the field text with a date object that starts at 0. Text that does not parse fully
	 * shows a notice and rewrites the field from the current viewDate, which stays unchanged.
	 * Valid text updates viewDate and, on the historical tab, re-anchors the grid model. It never
	 * reloads; callers decide that.
	 */
	private void applyViewDateText() {
		FieldDateData d = new FieldDateData(getSandbox(), 0L, true);
		if (!d.parsesFully(viewDateField.getText(), (FieldFormat) null)) {
			MessageDialog.showNotice(resourceBundle, "Invalid_date_time");
			d.setDateMillis(getViewDate());
			viewDateField.setText(d.toString());
		} else {
			setViewDate(d.getLongValue());
			if (activeGrid == historicalGrid) {
				((CategoryGridDataModel)activeGrid.getGridModel()).setAnchorId(viewDate);
			}
		}		
	}

	public void reloadOrganizations() {
		try {
			// Children are cleared first so that a reload for a new date replaces the previous one
			// instead of adding to it. The loaded tree is then moved from the global sandbox to
			// this plugin's sandbox.
			getDefaultRoot().removeAllChildren();
			// Fills the default root with the organizations loaded for the current viewDate.
			// Parent id -1 is the top level, and the unassigned root is passed alongside.
			Organization.selectOrganizationBlobs(getDefaultRoot(), -1L, false, getUnassignedRoot(), getViewDate());

			getDefaultRoot().detachSubtreeFromSandbox(Util.getSandbox());
			getDefaultRoot().relinkSandbox(getSandbox(), true);

			// Any failure is reported rather than thrown, so date-field handlers and tab switches
			// carry on.
			repaint();
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	public void setViewDate(long viewDate) {
		this.viewDate = viewDate;
	}

	@Override
	public void refreshCategory() {
		super.refreshCategory();

		getRootCategory().relinkSandbox(getSandbox(), true);
		getDefaultRoot().relinkSandbox(getSandbox(), true);
		
		if (pendingRoot!=null) {
			pendingRoot.refresh();
		}
	}
	
	@Override
	public BasicHierarchicalCategory createRootCategory() {
		// exitEditMode also passes this sandbox root to the pending grid's model as its
		// organization.
		return getSandbox().getOrgRoot();
	}
	
	public ReOrganization getPendingRoot() {
		return pendingRoot;
	}

	public void setPendingRoot(ReOrganization pendingRoot) {
		this.pendingRoot = pendingRoot;
	}

	@Override
	public void onRemove() throws Throwable {
		try {
			if (hasReorganizationRights())
				Client.reloadCaches(524320L, 524320L, 0L, false);
			else 
				Client.reloadCaches(524288L, 524288L, 0L, false);
		} catch (Throwable t) {
			getSandbox().unlockOrganizations(hasReorganizationRights());
			throw t;
		}
		
		refreshRootsAndMappings();
		refreshCategory();
	}
	
	private void refreshRootsAndMappings () {
		
		// A deep copy of the sandbox's organization root becomes the working tree. With parent -1,
		// no modified flags and DB state 1, it starts out as an unedited, saved tree.
		setExplicitCategory((Organization)getSandbox().getOrgRoot().copyTree(null, true));
		getExplicitCategory().setParentId(-1L);
		getExplicitCategory().setModifiedRecursive(false);
		getExplicitCategory().setDBStateRecursive(1, true);
		getGrid().getDataModel().setRootCategory(getExplicitCategory());
		
		// set pending root
		if (hasReorganizationRights()) {
			// The pending tree is copied only with reorganization rights. Each of the four grid
			// models then gets the cross-links between the two working copies.
			setPendingRoot((ReOrganization)getSandbox().getPendingOrgRoot().copyTree(null, false));
			getPendingRoot().setParentId(-1L);
			getPendingRoot().setModifiedRecursive(false);
			getPendingRoot().setDBStateRecursive(1, true);
			pendingGrid.getDataModel().setRootCategory(getPendingRoot());
			
			// update grid data models
			((OrganizationDefGridDataModel)getGrid().getGridModel()).setPendingRoot(getPendingRoot());
			((OrganizationDefGridDataModel)inactiveGrid.getGridModel()).setPendingRoot(getPendingRoot());
			((OrganizationDefGridDataModel)historicalGrid.getGridModel()).setPendingRoot(getPendingRoot());
			
			((OrganizationDefGridDataModel)pendingGrid.getGridModel()).setOrganization((Organization) getExplicitCategory());
			
			// update mappings
			Iterator itr = getExplicitCategory().getSubtreeIterator();
			// Repoints every mapping at the copies. Each working organization with a pending
			// mapping takes the pending copy with the same internal id. That copy's organization
			// list drops the entry sharing the organization's id and gains the working
			// organization. For example, organization 7 mapped to pending node 3 ends with reOrg
			// set to copy 3, and copy 3 lists the working organization 7. validateNames2 later
			// checks this pairing.
			while (itr.hasNext()) {
				Organization org = (Organization) itr.next();
				if (org.getReOrg() != null) {
					ReOrganization reOrg = (ReOrganization) getPendingRoot().getChildById(org.getReOrg().getInternalId(), false);
					org.setReOrg(reOrg);
					Iterator rItr = reOrg.getOrgs().iterator();
					while (rItr.hasNext()) {
						Organization rorg = (Organization) rItr.next();
						if (rorg.getInternalId() == org.getInternalId()) {
							rItr.remove();
							break;
						}
					}
					reOrg.getOrgs().add(org);
				}
			}
		}
	}

	/**
	 * Here is the algorithm:
	 * snapshot the old access control maps (treat as strings for compare
	 * when we need to see if anything has changed, remove them as we check
	 * look at the old maps, if there are left over entries they have been deleted 
	 */
	public void captureAccessControl() {
		costAclChanged = false;
		resourceAclChanged = false;
		// With no working category, both snapshots become null. compareAccessControl then does
		// nothing, both flags stay false and setPending invalidates nothing.
		if (getCategory() != null) {
			Organization newRoot = (Organization)getCategory();
			costAclSnapshot = new HashMap();
			resourceAclSnapshot = new HashMap();
			Iterator itr = newRoot.getSubtreeIterator();
			while (itr.hasNext()) { 
				Organization org = (Organization)itr.next();
				// Stored as strings so compareAccessControl can detect a change with equals,
				// without comparing list contents item by item.
				costAclSnapshot.put(new Long(org.getInternalId()), AccessControlManager.getCostItemAccessManager().toAclString(org.getCostAcl()));
				resourceAclSnapshot.put(new Long(org.getInternalId()), AccessControlManager.getResourceAccessManager().toAclString(org.getResourceAcl()));
			}
		} else {
			costAclSnapshot = null;
			resourceAclSnapshot = null;
		}
	}
	
	/**
	 * Each organization still in the tree removes its own snapshot entry and is compared by ACL
	 * string, with an empty string standing for a null ACL. Organizations added since the capture
	 * have no entry and cause no change. Entries left afterwards belong to removed organizations.
	 * For example, if three organizations were captured, one was deleted and the rest are
	 * unchanged, one entry remains in each map and both flags become true. The snapshots are
	 * always cleared at the end.
	 */
	public void compareAccessControl() {
		// ACL is different or an entry was deleted
		if (costAclSnapshot != null) {
			if (!costAclChanged || !resourceAclChanged) {
				Iterator itr = getCategory().getSubtreeIterator();
				while (itr.hasNext()) { 
					Organization o = (Organization)itr.next();
					if (!resourceAclChanged) {
						Object oldResourceEntry = resourceAclSnapshot.remove(new Long(o.getInternalId()));
						AccessControlList resourceAcl =  o.getResourceAcl();
						String newResourceEntry = "";
						if (resourceAcl != null) {
							// Each ACL is resolved against this sandbox before being stringified,
							// so it is compared in the same resolved form the capture used.
							resourceAcl.resolve(o, getSandbox());
							newResourceEntry = AccessControlManager.getResourceAccessManager().toAclString(resourceAcl);
						}
						if (oldResourceEntry != null && !oldResourceEntry.equals(newResourceEntry)) {
							resourceAclChanged = true;
							// Once both flags are true, nothing more can change, so the walk stops
							// early. The leftover-entry checks below are guarded by the flags for
							// that case.
							if (costAclChanged)	// we are done bail out
								break;
						}
					}
					if (!costAclChanged) {
						Object oldCostEntry = costAclSnapshot.remove(new Long(o.getInternalId()));
						AccessControlList costAcl =  o.getCostAcl();
						String newCostEntry = "";
						if (costAcl != null) {
							costAcl.resolve(o, getSandbox());
							newCostEntry = AccessControlManager.getCostItemAccessManager().toAclString(costAcl);
						}
						if (oldCostEntry != null && !oldCostEntry.equals(newCostEntry)) {
							costAclChanged = true;
							if (resourceAclChanged) // we are done bail out
								break;
						}
					}
				}
				// if there is anything left in the maps, some organizations were removed
				if (!costAclChanged && !costAclSnapshot.isEmpty())
					costAclChanged = true;
				if (!resourceAclChanged && !resourceAclSnapshot.isEmpty())
					resourceAclChanged = true;
			}
		}
		costAclSnapshot = null;
		resourceAclSnapshot = null;
	}
	
	// Mark as ACL has changed for the cost item or resource or both
	@Override
	public void setPending(boolean pending) {
		boolean oldPendingState = isPending();
		super.setPending(pending);
		if (!oldPendingState && pending) {
			captureAccessControl();
		}
		if (oldPendingState && !pending) {
			compareAccessControl();
			// The mask starts with the resource value when resource ACLs changed, and cost changes
			// OR in 0x2001. For example, if only cost ACLs changed, a is 0x2001. If neither
			// changed, a stays 0 and no notice or invalidation happens.
			long a = 0;
			if (resourceAclChanged) 
				a = 4294983744L;
			if (costAclChanged)
				a |= 0x2001L;
			if (a != 0) {
				try {
					MessageDialog.showNotice(resourceBundle, "Permissions_changed");
					CursorMgr.pushWaitCursor();
					getSandbox().invalidate(a, 0, 0, true);
				} catch (Throwable t) {
					ErrorProcessing.report(t);
				} finally {
					CursorMgr.popCursor();
				}
			}
		}
	}

	@Override
	public void onFinish() throws Throwable {

		getSandbox().unlockOrganizations(hasReorganizationRights());

		getNodeList().clear();
		getPendingOrgList().clear();

		BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getOrgRoot());
		
		if (hasReorganizationRights())
			BasicHierarchicalCategory.copyFlagsRecursive(getPendingRoot(), getSandbox().getPendingOrgRoot());

		setExplicitCategory(null);
		
		setPendingRoot(null);

		refreshCategory();
		getSandbox().fireRefresh(true);
	}
	
	@Override
	public SetupGridColumnModel createColumnModel() {
		SetupGridColumnModel columnModel = Client.getUser().getUserOptions().getOrgColumnModel();
		if (columnModel == null) {
			columnModel = new SetupGridColumnModel(
					getSandbox().getOrgFieldList(),
					SampleOrganization.columnIds);
			Client.getUser().getUserOptions().setOrgColumnModel(columnModel);
		}
		return columnModel;
	}
	
	/**
	 * Same caching as createColumnModel, but built from the pending field list and the pending
	 * sample column ids.
	 */
	public SetupGridColumnModel getPendingColumnModel() {
		SetupGridColumnModel columnModel = Client.getUser().getUserOptions().getPendingOrgColumnModel();
		if (columnModel == null) {
			columnModel = new SetupGridColumnModel(
					getSandbox().getPendingOrgFieldList(),
					SampleReOrganization.columnIds);
			Client.getUser().getUserOptions().setPendingOrgColumnModel(columnModel);
		}
		return columnModel;
	}
	
	/**
	 * Same caching, with its own stored model so the inactive tab's columns are kept apart from
	 * the others.
	 */
	public SetupGridColumnModel getInactiveColumnModel() {
		SetupGridColumnModel columnModel = Client.getUser().getUserOptions().getInactiveOrgColumnModel();
		if (columnModel == null) {
			columnModel = new SetupGridColumnModel(
					getSandbox().getOrgFieldList(),
					SampleOrganization.columnIds);
			Client.getUser().getUserOptions().setInactiveOrgColumnModel(columnModel);
		}
		return columnModel;
	}

	/**
	 * Same caching, with its own stored model for the historical tab.
	 */
	public SetupGridColumnModel getHistoricalColumnModel() {
		SetupGridColumnModel columnModel = Client.getUser().getUserOptions().getHistoricalOrgColumnModel();
		if (columnModel == null) {
			columnModel = new SetupGridColumnModel(
					getSandbox().getOrgFieldList(),
					SampleOrganization.columnIds);
			Client.getUser().getUserOptions().setHistoricalOrgColumnModel(columnModel);
		}
		return columnModel;
	}
	
	@Override
	public DefaultFieldListProvider createFieldListProvider() {
		// The same field list is handed directly to the inactive and historical grids in
		// createGrid.
		return getSandbox().getOrgFieldList();
	}
	
	@Override
	public boolean validateNames() {
		if (!super.validateNames())
            return false;
		if (!hasReorganizationRights())
            return true;

		if (!validateNames2())
			throw new SetupComponent.SaveCancelException();
        
		return true;
	}

	/**
	 * Stops at the first problem and shows its message: a blank root name, a blank node name, or
	 * an organization listed under a pending node whose reOrg is missing or has a different
	 * internal id. For example, node 3 listing an organization whose reOrg has id 5 fails, and
	 * both full paths are shown.
	 */
	private boolean validateNames2() {
		if (getPendingRoot().getName().length() == 0) {
            MessageDialog.showNotice(resourceBundle, "Blank_names_are_not_allowed_2");
            return false;
        }

        ExtIterator itr = getPendingRoot().getSubtreeIterator();
        itr.reset();
        while (itr.hasNext())  {
        	ReOrganization node = (ReOrganization)itr.next();
        	if (node.getName().length() == 0) {
        		MessageDialog.showNotice(resourceBundle, "Blank_names_are_not_allowed_3");
        		return false;
        	}
        	
        	LinkedNodeList<Organization> orgs = node.getOrgs();
        	Iterator orgItr = orgs.iterator();
        	while(orgItr.hasNext()) {
        		Organization org = (Organization) orgItr.next();
        		if (org.getReOrg() == null || org.getReOrg().getInternalId() != node.getInternalId()) {
        			MessageDialog.showFormattedMessage(
        				resourceBundle, 
						"A_mismatch_in_the_mapping", 
						new Object[] { org.getFullPath(), node.getFullPath() });
        			return false;
        		}
        	}
        }
        
		return true;
	}
	
	@Override
	public void onApply() throws Throwable {
		// Validation comes before any write. On a false result only a sandbox refresh fires, and
		// the working copies remain for further edits.
		if (validateNames()) {
			applyChanges();
			onFinish();
		} else {
			getSandbox().fireRefresh(true);
		}
	}

	@Override
	public void applyChanges() throws Throwable {
		if (getExplicitCategory() == null) {
            Verify.check(false, "Trying to save organizations while working root is null");
            return;
		}

		if (hasReorganizationRights() && getPendingRoot() == null) {
			Verify.check(false, "Trying to save pending organizations while working root is null");
			return;
		}
		
		// The whole working tree gets DB state 3 before being collected. Nodes that are saved are
		// set back to 1 afterwards.
		getExplicitCategory().setDBStateRecursive(3, true);
		
		LinkedNodeList triaged = new LinkedNodeList();
		// reference holds the node list as it was before saveOrganizations. These nodes are
		// reparented to -99999, the unassigned root's parent id, before being merged into the
		// sandbox.
		LinkedNodeList reference = new LinkedNodeList(getNodeList());

		BasicHierarchicalCategory.collectNodes(getExplicitCategory(), triaged, true);
		
		Iterator itr = triaged.iterator();
		while (itr.hasNext()) {
			Organization org = (Organization) itr.next();
			// Access is updated on every collected node and every node-list node before the save,
			// so the written records carry their current access.
			org.updateAccessSelf(true, true);
		}

		itr = getNodeList().iterator();
		while (itr.hasNext()) {
			Organization org = (Organization) itr.next();
			org.updateAccessSelf(true, true);
		}
		
		getSandbox().saveOrganizations(triaged, getNodeList());

		itr = reference.iterator();
		while (itr.hasNext()) {
			Organization org = (Organization)itr.next();
			org.setParentId(-99999L);
		}
		reference.addAll(triaged);
		
		// The saved nodes and the reparented node-list nodes are merged into the sandbox root,
		// with the inactive root passed as the second target. The tree and access structures are
		// then rebuilt from the result.
		BasicHierarchicalCategory.mergeIntoList(reference, getSandbox().getOrgRoot(), false, getSandbox().getInactiveOrgRoot(), -1L, false);

		getSandbox().rebuildOrgTree();
		getSandbox().rebuildOrgAccess();
		
		itr = triaged.iterator();
		while (itr.hasNext()) {
			Organization org = (Organization) itr.next();
			org.setDBstate(1);
		}
		
		// The pending tree goes through the same collect, write, reparent and merge sequence, but
		// only with reorganization rights. Its access is updated per list node and across the
		// whole tree first.
		if (hasReorganizationRights()) {
			BasicHierarchicalCategory.copyFlagsRecursive(getPendingRoot(), getSandbox().getPendingOrgRoot());
			itr = getPendingOrgList().iterator();
			while (itr.hasNext()) {
				ReOrganization org = (ReOrganization) itr.next(); 
				org.updateAccessSelf(false, true);
			}
			getPendingRoot().updateAccessTree(false, true);
			getPendingRoot().setDBStateRecursive(3, true);
		
			LinkedNodeList pendTriaged = new LinkedNodeList();
			LinkedNodeList pendRef = new LinkedNodeList(getPendingOrgList());

			BasicHierarchicalCategory.collectNodes(getPendingRoot(), pendTriaged, true);
			
			ReOrganization.writeListsToServer(pendTriaged, getPendingOrgList());

			itr = pendRef.iterator();
			while (itr.hasNext()) {
				ReOrganization org = (ReOrganization)itr.next();
				org.setParentId(-99999L);
			}
			pendRef.addAll(pendTriaged);
			
			itr = pendTriaged.iterator();
			while (itr.hasNext()) {
				ReOrganization org = (ReOrganization) itr.next();
				org.setDBstate(1);
			}
			
			BasicHierarchicalCategory.mergeIntoList(pendRef, getSandbox().getPendingOrgRoot(), false, null, -1L, false);
			getSandbox().rebuildPendingOrgTree();
		}

		BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getOrgRoot());
		
		// Replaces both working copies with fresh copies of the just-saved sandbox roots, which
		// resets modified flags and relinks the mappings.
		refreshRootsAndMappings();
	}

	@Override
	public String getTitleFor(PersistentObject obj) {
		HierarchicalCategory cat = (HierarchicalCategory) obj;
		if (obj instanceof ReOrganization) {
			if (cat != null)
				return MessageFormat.format(resourceBundle.getString("Pending_Organization_0_"), cat.getName());
			else
				return getTitle(); 
		} else {
			if (cat != null)
				return MessageFormat.format(resourceBundle.getString("Organization_0_"), cat.getName());
			else
				return getTitle(); 
		}
	}
	

	@Override
	public String getTitle() {
		return resourceBundle.getString("Organization1");
	}
	
	/** The grid of the selected tab (organizations, inactive, historical or pending); the base class edits its own grid. */
	public CategoryGrid getActiveGrid() {
		return activeGrid;
	}
	
	/**
	 * Every switch to the historical grid re-anchors its model at viewDate and reloads the tree.
	 * Other grids get anchor -1, and the date field is disabled for them.
	 */
	private void setActiveGrid(CategoryGrid grid) {
		this.activeGrid = grid;
		if (activeGrid == historicalGrid) {
			viewDateField.setEnabled(true);
			((CategoryGridDataModel)activeGrid.getGridModel()).setAnchorId(viewDate);
			reloadOrganizations();
		} else {
			viewDateField.setEnabled(false);
			((CategoryGridDataModel)activeGrid.getGridModel()).setAnchorId(-1L);
		}
	}

	public LinkedNodeList getPendingOrgList() {
		return pendingOrgList;
	}

	private void setPendingOrgList(LinkedNodeList pendingOrgList) {
		this.pendingOrgList = pendingOrgList;
	}

	/**
	 * Decides whether the tabbed layout and the pending grid exist at all.
	 */
	private boolean hasPendingOrganizations() {
		return Client.isReorganizationEnabled() && Client.hasPendingOrganizations();
	}
	
	/**
	 * Decides whether the pending tree is copied, validated, saved and editable, and whether the
	 * mapping action exists.
	 */
	private boolean hasReorganizationRights() {
		return Client.isReorganizationEnabled() && Client.canReorganize();
	}

	@Override
	public void createGrid() {
		
		OrganizationDefGridDataModel dataModel = new OrganizationDefGridDataModel(getCategory(), getNodeList(), getSandbox(), createColumnModel());
		grid = new CategoryGrid(getSandbox(), getGridPanel(), dataModel, createColumnModel(), createFieldListProvider());
		grid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
		grid.setExpandedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		grid.setCollapsedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		grid.setLeafIcon(ImageUtil.loadIcon("orgtreechild.png"));
		grid.setGridName("gridSystemOrgs");
		dataModel.setPendingRoot(getPendingRootOrDefault());

		OrganizationDefGridDataModel inactiveDataModel = new OrganizationDefGridDataModel(getSandbox().getInactiveOrgRoot(), null, getSandbox(), getInactiveColumnModel());
		inactiveGrid = new CategoryGrid(getSandbox(), getTabbedPane(), inactiveDataModel, getInactiveColumnModel(), getSandbox().getOrgFieldList());
		inactiveGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
		inactiveGrid.setExpandedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		inactiveGrid.setCollapsedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		inactiveGrid.setLeafIcon(ImageUtil.loadIcon("orgtreechild.png"));
		inactiveGrid.setGridName("gridSystemInactiveOrgs");
		inactiveDataModel.setPendingRoot(getPendingRootOrDefault());
		inactiveGrid.setEditable(true);

		OrganizationDefGridDataModel historicalDataModel = new OrganizationDefGridDataModel(getDefaultRoot(), null, getSandbox(), getHistoricalColumnModel());
		historicalGrid = new CategoryGrid(getSandbox(), getTabbedPane(), historicalDataModel, getHistoricalColumnModel(), getSandbox().getOrgFieldList());
		historicalGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
		historicalGrid.setExpandedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		historicalGrid.setCollapsedIcon(ImageUtil.loadIcon("aclorgtree.png"));
		historicalGrid.setLeafIcon(ImageUtil.loadIcon("orgtreechild.png"));
		historicalGrid.setGridName("gridSystemHistoricalOrgs");
		historicalGrid.setEditable(true);
		historicalDataModel.setPendingRoot(getPendingRootOrDefault());

		// The list is created before the pending model so the model receives a non-null list.
		// onFinish can clear it even when no pending grid exists.
		setPendingOrgList(new LinkedNodeList());

		if (hasPendingOrganizations()) {
			OrganizationDefGridDataModel dataModel2 = new OrganizationDefGridDataModel(getSandbox().getPendingOrgRoot(), getPendingOrgList(), getSandbox(), getPendingColumnModel());
			pendingGrid = new CategoryGrid(getSandbox(), getTabbedPane(), dataModel2, getPendingColumnModel(), getSandbox().getPendingOrgFieldList());
			pendingGrid.setGridName("gridSystemPendingOrgs");
			pendingGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
			pendingGrid.setExpandedIcon(ImageUtil.loadIcon("aclorgtree.png"));
			pendingGrid.setCollapsedIcon(ImageUtil.loadIcon("aclorgtree.png"));
			pendingGrid.setLeafIcon(ImageUtil.loadIcon("orgtreechild.png"));
			
		}
	}

	@Override
	public void createActions() {
		super.createActions();

		setPermissionsAction = getActionList().register(new SetPermissionsAction());
		calDateAction = getActionList().register(new CalDateAction());
		saveAsOriginalAction = getActionList().register(new SaveAsOriginalAction());
		if (hasReorganizationRights())
			mapPermissionsAction = getActionList().register(new MapPermissionsAction());
		
		if (canInitReorg()) {
			initReOrgAction = getActionList().register(new InitReOrgAction());
			reOrganizeAction = getActionList().register(new ReOrganizeAction());
		}
	}

	@Override
	public void setupBorder() {
		if (!hasPendingOrganizations()) {
			super.setupBorder();
		} else {
			border = BorderFactory.createEmptyBorder(12, 0, 12, 0);
			setBorder(border);
		}
	}

	/**
	 * The field is initialized eagerly, so a new pane is built here only if the field has been set
	 * to null.
	 */
	public ExtJTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new ExtJTabbedPane();
			tabbedPane.setName("tbpOrgDefinitionPlug");
		}
		return tabbedPane;
	}

	@Override
	public void setupGridPanel() {
		if (hasPendingOrganizations()) {
			getTabbedPane().addBundleTab(resourceBundle, "Organization", grid);
			getTabbedPane().addBundleTab(resourceBundle, "Inactive", inactiveGrid);
			getTabbedPane().addBundleTab(resourceBundle, "Historical", historicalGrid);
			getTabbedPane().addBundleTab(resourceBundle, "Pending_Organization", pendingGrid);
			getTabbedPane().addChangeListener(this);
		} else {
			super.setupGridPanel();
		}
	}

	@Override
	public Container getGridPanel() {
		if (hasPendingOrganizations()) {
			return getTabbedPane();
		}
		return super.getGridPanel();
	}

	/**
	 * Each listener field holds the instance added to its static action in addNotify, so
	 * removeNotify can remove exactly that instance.
	 */
	private ExtActionListener setPermissionsListener;
	public static ExtAction setPermissionsAction;
	private ExtActionListener calDateListener;
	public static ExtAction calDateAction;
	private ExtActionListener saveAsOriginalListener;
	public static ExtAction saveAsOriginalAction;
	
	private ExtActionListener mapPermissionsListener;
	public static ExtAction mapPermissionsAction;

	
	@Override
	public void addNotify() {
		super.addNotify();
		
		setPermissionsListener = new SetPermissionsCommand();
		setPermissionsAction.addListener(setPermissionsListener);
		
		calDateListener = new CalDateCommand();
		calDateAction.addListener(calDateListener);
		
		saveAsOriginalListener = new SaveAsOriginalCommand();
		saveAsOriginalAction.addListener(saveAsOriginalListener);
		
		if (hasReorganizationRights()) {
			mapPermissionsListener = new MapPermissionsCommand();
			mapPermissionsAction.addListener(mapPermissionsListener);
		}
		
	}

	@Override
	public void removeNotify() {
		super.removeNotify();

		setPermissionsAction.removeListener(setPermissionsListener);
		calDateAction.removeListener(calDateListener);
		saveAsOriginalAction.removeListener(saveAsOriginalListener);
		
		if (hasReorganizationRights())
			mapPermissionsAction.removeListener(mapPermissionsListener);
		
	}

	public static ExtAction reOrganizeAction;
	public static ExtAction initReOrgAction;

	/**
	 * Requires reorganization to be enabled and the user to hold the right checked here.
	 */
	public boolean canInitReorg() {
		return Client.isReorganizationEnabled() && Client.getRights().hasRight(Rights.rightBit62Set);
	}

	@Override
	public void buildMenus() {
		super.buildMenus();

		toolBar.add(new ExtJToolBar.Separator(), null, 16);
        toolBar.addActionAt(setPermissionsAction, null, 17);
        if (hasReorganizationRights())
        	toolBar.addActionAt(mapPermissionsAction, null, 18);

         ExtJMenu menu = (ExtJMenu) menuBar.getComponent(0);
        menu.insertActionItem(saveAsOriginalAction, 1);
        menu.insertActionItem(setPermissionsAction, 2);
        
        if (hasReorganizationRights()) {
        	menu.insertActionItem(mapPermissionsAction, 3);
        }
        menu.insertSeparator(2);

        ExtJMenu rootMenu = (ExtJMenu) menuBar.getComponent(3);
       
        if (canInitReorg()) {
       		rootMenu.insertSeparator(2);
        	rootMenu.insertActionItem(initReOrgAction, 3);
        	rootMenu.insertActionItem(reOrganizeAction, 4);
        }
        
        
        if (hasPendingOrganizations()) {
        	// Each grid notifies both its own data model and this plugin. updateActions removes
        	// the same pairs.
        	pendingGrid.addGridDataListener((GridDataListener) pendingGrid.getDataModel());
    		pendingGrid.addGridDataListener((GridDataListener) this);
    	}
		// Each grid notifies both its own data model and this plugin, and updateActions removes
		// the same pairs.
		inactiveGrid.addGridDataListener((GridDataListener) inactiveGrid.getDataModel());
		inactiveGrid.addGridDataListener((GridDataListener) this);
		historicalGrid.addGridDataListener((GridDataListener) historicalGrid.getDataModel());
		historicalGrid.addGridDataListener((GridDataListener) this);
		
		// The field keeps its natural height but is fixed at 100 pixels wide. It shows viewDate
		// formatted, right-aligned, before the field and calendar action are appended to the
		// toolbar.
		int height = viewDateField.getPreferredSize().height; 
		viewDateField.setPreferredSize(new Dimension(100, height));
		FieldDateData d = new FieldDateData(getSandbox(), getViewDate());
		viewDateField.setText(d.toString());
		viewDateField.setHorizontalAlignment(SwingConstants.TRAILING);
		viewDateField.addFocusListener(this);
		viewDateField.addKeyListener(this);
		toolBar.add(viewDateField);
		toolBar.addAction(calDateAction);
		// The bars were laid out by super.buildMenus before these tools were added.
		getSetupComponent().showBars(toolBar, menuBar);
	}

	/**
	 * Static accessors through which the inner CalDateCommand reads the field and applies its
	 * text.
	 */
	public static ExtJTextField getViewDateField(OrganizationDefinitionPlugin p) {
		return p.viewDateField;
	}
	
	public static void applyViewDateFromField(OrganizationDefinitionPlugin p) {
		p.applyViewDateText();
	}
	
	@Override
	public boolean updateActions() {
		super.updateActions();
		
		if (hasPendingOrganizations()) {
			pendingGrid.removeGridDataListener((GridDataListener) pendingGrid.getDataModel());
			pendingGrid.removeGridDataListener(this);
		}
		inactiveGrid.removeGridDataListener((GridDataListener) inactiveGrid.getDataModel());
		inactiveGrid.removeGridDataListener(this);
		historicalGrid.removeGridDataListener((GridDataListener) historicalGrid.getDataModel());
		historicalGrid.removeGridDataListener(this);
		
		viewDateField.removeFocusListener(this);
		viewDateField.removeKeyListener(this);
		calendarButton.removeActionListener(this);
		
		return true;
	}
	
	@Override
	public boolean canDeactivate() {
		return updateActions();
	}

	@Override
	public boolean canModifyGrid() {
		if (isReadOnly())
			return false;

		if (getActiveGrid() == pendingGrid && getActiveGrid() != null)
			return hasReorganizationRights();

		if (getActiveGrid() == inactiveGrid || getActiveGrid() == historicalGrid)
			return false;
		
		return true;
	}
	
	@Override
	public boolean canEdit() {
		return Client.getRights().hasLicenseRight(10);
	}


	@Override
	public void exitEditMode() {

		if (hasPendingOrganizations()) {
			getPendingRootOrDefault().setExpandedRecursive(false);
			pendingGrid.setEditable(true);
			pendingGrid.setSelection(-1, -1, -1, -1);

			pendingGrid.getDataModel().setRootCategory(getSandbox().getPendingOrgRoot());

			((OrganizationDefGridDataModel)pendingGrid.getGridModel()).setOrganization((Organization)createRootCategory());
			((OrganizationDefGridDataModel)getGrid().getGridModel()).setPendingRoot(getSandbox().getPendingOrgRoot());
			((OrganizationDefGridDataModel)inactiveGrid.getGridModel()).setPendingRoot(getSandbox().getPendingOrgRoot());
			((OrganizationDefGridDataModel)historicalGrid.getGridModel()).setPendingRoot(getSandbox().getPendingOrgRoot());
		}
		
		super.exitEditMode();
	}

	@Override
	public void enterEditMode() {
		if (hasReorganizationRights() && pendingGrid != null) {
			getPendingRootOrDefault().setExpandedRecursive(false);
			pendingGrid.setEditable(false);
			pendingGrid.setSelection(-1, -1, -1, -1);
		}
		super.enterEditMode();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof JTabbedPane) {
			if (((JTabbedPane)e.getSource()).getSelectedComponent() instanceof CategoryGrid) {
				setActiveGrid((CategoryGrid)((JTabbedPane)e.getSource()).getSelectedComponent());
				getActiveGrid().setSelection(-1, -1, -1, -1);
				
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// This is reached only through the calendarButton. updateActions detaches this plugin
		// from it.
		if (e.getSource() == calendarButton) {
			CalendarDialog dlg = CalendarDialog.showFromText(this, getSandbox(), getSandbox().getDefaultWorkSchedule(), viewDateField.getText());
		    dlg.show();
		    // Uses the dialog's own date formatting, unlike CalDateCommand, and reloads whichever
		    // tab is active.
		    String selectedDate = dlg.getFormattedDate();
		    if (selectedDate!=null) {
		    	viewDateField.setText(selectedDate);
		    	applyViewDateText();
		    	reloadOrganizations();
		    }
		}
	}
	
	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {
		if (e.getSource() == viewDateField) {
			applyViewDateText();
			if (getActiveGrid() == historicalGrid) {
				reloadOrganizations();
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter applies the date the same way focus loss does.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			applyViewDateText();
			if (getActiveGrid() == historicalGrid) {
				reloadOrganizations();
			}
		}				
	}

	@Override
	public void keyTyped(KeyEvent e) {
	
	}

	/**
	 * Enabled only outside the pending state. The static reorganize runs under a wait cursor, with
	 * a repaint in the finally block.
	 */
	class ReOrganizeAction extends ExtAction {
		
		public ReOrganizeAction() {
			super(resourceBundle, "Reorganize", "Reorganize1", null, null);
			setResourceKey("Reorganize");
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(!isPending());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				CursorMgr.pushWaitCursor();
				reorganize();
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			} finally {
				CursorMgr.popCursor();
				repaint();
			}
		}
	}

	/**
	 * First queries, in the background, which users are logged in, and asks for confirmation if
	 * anyone else is or if the check fails. After a final confirmation, it asks the server to
	 * reorganize, empties the global organization and pending roots, and reloads everything.
	 * Server errors are reported inside the worker, so the reload still runs.
	 */
	public static void reorganize() {
		try {
			// get list of users
			WorkerThreadManager workerThread = new WorkerThreadManager(5000) {
				@Override
				public Object doWork(WorkerThreadManager manager) {
					manager.setStatusMessage(resourceBundle.getString("Checking_to_see_if_anyone1"));
					
					DBMetaData dbmd = Client.getDatabase().getMetaData();
					boolean dataRetrieved = false;
					String selectedObjectTypes = "com.selsaza.psnext.framework.User";
					// Selects users whose person id matches a person record and whose logged-in
					// column is not '0'. Column names come from the database metadata.
					String selectString = "WHERE " + UserTable.personIdColumn.getFullName(dbmd) + " = " + PersonTable.internalId.getFullName(dbmd) + " AND NOT(" + UserTable.loggedInColumn.getFullName(dbmd) + " = '0')";
					ArrayList result = null;
					ArrayList errors = null;
					ServletConnection sc;
					if (!dataRetrieved) {
						try {
							// The select runs through a servlet connection in three steps: begin,
							// fetch the list, end. A non-empty error list from the end step is
							// reported, and the worker returns null.
							sc = PersistentObject.beginRemoteSelect(Client
									.getSession(), Client.getDatabase(),
									selectedObjectTypes, selectString,
									null);
							result = (ArrayList) PersistentObject
									.getRemoteSelectList(sc);
							errors = PersistentObject
									.endRemoteSelect(sc);
							if (!errors.isEmpty()) {
								String s = ServletError
										.errListToString(errors, true,
												true);
								ErrorProcessing.reportMessage(s);
								return null;
							}
							dataRetrieved = true;
						} catch (Throwable t) {
							ErrorProcessing.report(t);
							return null;
						}
					}

					// An interrupted worker returns null, which is handled like a failed query.
					if (Thread.interrupted())
						return null;

					return result;
				}
			};
			
			
			workerThread.executeDefault();
			
			ArrayList remoteUsers = null; 
			
			// A cancelled worker also leaves remoteUsers null, which leads to the "unable to
			// determine" prompt.
			if (!workerThread.isCancelled())
				remoteUsers = (ArrayList) workerThread.getResult();
			
			if (remoteUsers == null) {
				// Only a dialog result of 2 stops here. Any other answer continues to the final
				// confirmation.
				int decision = MessageDialog.showYesNoConfirm(resourceBundle, "Unable_to_determine_if_anyone1", "Users_logged_in");
			
				if (decision == 2)
					return;
					
			} else if (!remoteUsers.isEmpty()) {	
				LinkedNodeList usersLoggedIn = new LinkedNodeList();
				Iterator itr = remoteUsers.iterator();
				
				while (itr.hasNext()) {
					BasicUser user = (BasicUser) itr.next();
					// The current user is excluded by person id, so being the only one logged in
					// raises no question.
					if (user.getPersonID()!=Client.getUser().getPersonID()) {
						usersLoggedIn.addLast(user.getDisplayName2());
					}			
				}
				
				if (!usersLoggedIn.isEmpty()) {
					String strUsersLoggedIn = resourceBundle.getString("The_following_users_currently1");
					ExtIterator it = usersLoggedIn.nodeIterator();
					it.reset();
					// Names are joined with ", " between them. For example, other users B and C
					// give the prefix text, then "B, C", then the suffix text.
					if (it.hasNext()) {
						String name = (String)it.next();
						strUsersLoggedIn += name;
					}
					while (it.hasNext()) {
						String name = (String)it.next();
						strUsersLoggedIn += ", "+name;
					}
					
					strUsersLoggedIn += resourceBundle.getString("_n_Click_OK_to_proceed_with1");
					
					int decision = MessageDialog.showQuestion(strUsersLoggedIn, resourceBundle.getString("Users_logged_in"));
					if (decision == 2)
						return;
				}
			}
			
			// The warning is assembled from ten bundle keys. Only a YES answer proceeds.
			boolean confirmed = (MessageDialog.showYesNoConfirmWithHelp(resourceBundle.getString("Reorganization_will_cause") +
														  resourceBundle.getString("_Where_they_are_set_Pending") +
														  resourceBundle.getString("Cost_Categories_Cost_Items_") +
														  resourceBundle.getString("Where_Pending_Organization") +
														  resourceBundle.getString("that_item_belongs_is_mapped") +
														  resourceBundle.getString("copied_to_the_Organization") + 
														  resourceBundle.getString("_Any_mappings_of_Organizations") +
														  resourceBundle.getString("_The_Pending_Organization") +
														  resourceBundle.getString("_The_Pending_Organization1") +
														  resourceBundle.getString("Do_you_wish_to_continue_1"),
														  resourceBundle.getString("Reorganize_Title"),
														  "dlgReorganization") == JOptionPane.YES_OPTION);

		
			
			if (confirmed) {
				workerThread = new WorkerThreadManager(1000) {

					@Override
					public Object doWork(WorkerThreadManager manager) {
						manager.setStatusMessage(resourceBundle.getString("Reorganizing_"));
						
						try {
							ReOrganizationProcessor.requestReorganize(Client.getSessionData(), Client.getDBReqHeader());
						} catch (Exception e) {
							ErrorProcessing.report(e);
						}
						return null;
					}
				};
				
				workerThread.executeDefault();
				// refresh organizations
				Util.getSandbox().getOrgRoot().removeAllChildren();
				Util.getSandbox().getPendingOrgRoot().removeAllChildren();
				Client.reloadAll(true);
			}
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in UserOrganization.reorganize():");
		}
	}	

	/**
	 * Same enabling and cursor handling as ReOrganizeAction, but it runs initReorg.
	 */
	class InitReOrgAction extends ExtAction {
		
		public InitReOrgAction() {
			super(resourceBundle, "Initialize_Reorganization", "Initialize_Reorganization1", null, null);
			setResourceKey("InitReorg");
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(!isPending());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				CursorMgr.pushWaitCursor();
				initReorg();
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			} finally {
				CursorMgr.popCursor();
				repaint();
			}
		}
		
	}
			
	/**
	 * Follows the same logged-in check as reorganize, with its own message keys. On confirmation
	 * it requests initialization instead, and only the global pending root is emptied before the
	 * reload, leaving the organization tree in place.
	 */
	public static void initReorg() {
		try {
			// get list of users
			WorkerThreadManager workerThread = new WorkerThreadManager(5000) {
				@Override
				public Object doWork(WorkerThreadManager manager) {
					
					manager.setStatusMessage(resourceBundle.getString("Checking_to_see_if_anyone"));
					
					DBMetaData dbmd = Client.getDatabase().getMetaData();
					boolean dataRetrieved = false;
					String selectedObjectTypes = "com.selsaza.psnext.framework.User";
					String selectString = "WHERE " + UserTable.personIdColumn.getFullName(dbmd) + " = " + PersonTable.internalId.getFullName(dbmd) + " AND NOT(" + UserTable.loggedInColumn.getFullName(dbmd) + " = '0')";
					ArrayList result = null;
					ArrayList errors = null;
					ServletConnection sc;
					if (!dataRetrieved) {
						try {
							sc = PersistentObject.beginRemoteSelect(Client
									.getSession(), Client.getDatabase(),
									selectedObjectTypes, selectString,
									null);
							result = (ArrayList) PersistentObject
									.getRemoteSelectList(sc);
							errors = PersistentObject
									.endRemoteSelect(sc);
							if (!errors.isEmpty()) {
								String s = ServletError
										.errListToString(errors, true,
												true);
								ErrorProcessing.reportMessage(s);
								return null;
							}
							dataRetrieved = true;
						} catch (Throwable t) {
							ErrorProcessing.report(t);
							return null;
						}
					}

					if (Thread.interrupted())
						return null;

					return result;
				}
			};
			
			
			workerThread.executeDefault();
			
			ArrayList remoteUsers = null; 
			
			if (!workerThread.isCancelled())
				remoteUsers = (ArrayList) workerThread.getResult();
			
			if (remoteUsers == null) {
				int decision = MessageDialog.showYesNoConfirm(resourceBundle, "Unable_to_determine_if_anyone", "Users_logged_in");
			
				if (decision == 2)
					return;
					
			} else if (!remoteUsers.isEmpty()) {	
				LinkedNodeList usersLoggedIn = new LinkedNodeList();
				Iterator itr = remoteUsers.iterator();
				
				while (itr.hasNext()) {
					BasicUser user = (BasicUser) itr.next();
					if (user.getPersonID()!=Client.getUser().getPersonID()) {
						usersLoggedIn.addLast(user.getDisplayName2());
					}			
				}
				
				if (!usersLoggedIn.isEmpty()) {
					String strUsersLoggedIn = resourceBundle.getString("The_following_users_currently");
					ExtIterator it = usersLoggedIn.nodeIterator();
					it.reset();
					if (it.hasNext()) {
						String name = (String)it.next();
						strUsersLoggedIn += name;
					}
					while (it.hasNext()) {
						String name = (String)it.next();
						strUsersLoggedIn += ", "+name;
					}
					
					strUsersLoggedIn += resourceBundle.getString("_n_Click_OK_to_proceed_with");
					
					int decision = MessageDialog.showQuestion(strUsersLoggedIn, resourceBundle.getString("Users_logged_in"));
					if (decision == 2)
						return;
				}
			}
			
			boolean confirmed = MessageDialog.showYesNoConfirmWithHelp(
					resourceBundle.getString("Initialization_of_reorganization") +
					resourceBundle.getString("_Pending_Organizations_will") +
					resourceBundle.getString("_The_Organization_tree_will") +
					resourceBundle.getString("The_current_Pending_Organization") +
					resourceBundle.getString("Do_you_wish_to_continue_"), 
					
					resourceBundle.getString("Initialize_Reorganization_Title"),
					"dlgInitReorg") == JOptionPane.YES_OPTION;
			
			if (confirmed) {
				workerThread = new WorkerThreadManager(15000) {

					@Override
					public Object doWork(WorkerThreadManager manager) {
						manager.setStatusMessage(resourceBundle.getString("Initializing_Reorganization_"));
						
						try {
							ReOrganizationProcessor.requestInitReorganize(Client.getSessionData(), Client.getDBReqHeader());
						} catch (Exception e) {
							ErrorProcessing.report(e);
						}
						return null;
					}
				};
				
				workerThread.executeDefault();
				// refresh organizations
				Util.getSandbox().getPendingOrgRoot().removeAllChildren();
				Client.reloadAll(true);
			}
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "UserOrganizer.initReorg()");
		}
	}

	/**
	 * Carries no icon. Its behaviour comes from the SaveAsOriginalCommand that addNotify attaches.
	 */
	class SaveAsOriginalAction extends ExtAction {
		
		public SaveAsOriginalAction() {
            super(
		        resourceBundle,
                "Save_As_Earliest_Tree",
                "Save_as_the_earliest_historical",
                null,
                getSetupComponent());
		}
	}
	
	/**
	 * The command attached in addNotify supplies its behaviour and enablement.
	 */
	class SetPermissionsAction extends ExtAction {
	
		public SetPermissionsAction() {
            super(
		        resourceBundle,
                "Set_Permission_Permissions",
                "Set_Permission_Permissions1",
                ImageUtil.loadMenuIcon("orgpermissions.png"),
                getSetupComponent());
                setPrimaryText("tbactionSystemSetPermissionPermissions");
                setResourceKey("SetPermissionPermissions");
		}
	}

	/**
	 * Its command is enabled only on the historical tab.
	 */
	class CalDateAction extends ExtAction {
		
		public CalDateAction() {
            super(
		        resourceBundle,
                "Set_View_Date",
                "Set_View_Date1",
                ImageUtil.loadMenuIcon("calendar.png"),
                getSetupComponent());
		}
	}

	
	/**
	 * Unlike the other actions, it is built without the setup component.
	 */
	class MapPermissionsAction extends ExtAction {
		public MapPermissionsAction() {
            super(
		        resourceBundle,
                "Map_Resource_Cost_Item_Collaboration",
                "Map_Resource_Cost_Item_Collaboration1",
                ImageUtil.loadMenuIcon("maporgpermissions.png"));
                setPrimaryText("tbactionSystemMapPermissions");
                setResourceKey("MapPermissions");
		}
	}
	
	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;	
	}

	@Override
	public String toString() {
		return helpInfo.title;
	}

}
