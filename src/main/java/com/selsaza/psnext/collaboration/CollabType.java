/*
 * Provides an abstract SettableType for collaboration items that carries a permissions ACL, a
 * responsible ACL and a workflow chosen by id and name. The nested Type*Field classes are virtual
 * grid fields that read and write those three values through a SettableTypeOwner, and ACLEditor is
 * their combo-plus-button cell editor. addDefaultPairs and addColumns publish the fields in the
 * same order, and beforeSetPairs strips them out again. resolveReferences rebinds the ACLs and
 * workflow to the objects of a given sandbox. computeAccessLevel turns access checks into a level
 * from 0 to 4.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowACLList;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * CollabType
 * <HR COLOR="black">
 * A <code>SettableType</code> holding a permissions list, a responsible list and
 * a workflow.
 * <HR COLOR="black">
 */
public abstract class CollabType extends SettableType implements Externalizable {
	private static final long serialVersionUID = -5322647467427039876L;

	public static ResourceBundle resources = ExtResourceBundle.forBaseName("collaboration.CollabType"); //$NON-NLS-1$

	/**
	 * A value of -1 means no workflow is attached; resolveReferences only looks up workflows when
	 * the id is above 0.
	 */
	public long workflowId = -1L;

	public String workflowName;

	/**
	 * Null means no permissions list; getEffectiveAcl then falls back to null, and the workflow
	 * field applies extra checks.
	 */
	public FieldACL permissionsAcl;

	public FieldACL responsibleAcl;

	public CollabType() {
	}

	public CollabType(String newName, int dataProviderId, long dataProviderOID) {
		super(newName, dataProviderId, dataProviderOID);
	}

	abstract public com.selsaza.psnext.framework.AccessControlManager getAccessControlManager();

	public SettableType asProjectType() {
		return this;
	}

	/**
	 * The ACL objects are shared with the source rather than duplicated.
	 */
	public void copyFrom(CollabType from) {
		super.copyFrom(from);
		workflowId = from.workflowId;
		permissionsAcl = from.permissionsAcl;
		responsibleAcl = from.responsibleAcl;
		workflowName = from.workflowName;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Version marker; readExternal accepts 1 and also the older 0 layout.
		out.writeInt(1);
		super.writeExternal(out);
		out.writeLong(workflowId);
		out.writeObject(permissionsAcl);
		out.writeObject(responsibleAcl);
		out.writeObject(workflowName);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final int version = in.readInt();
		super.readExternal(in);
		workflowId = in.readLong();
		// A version 0 stream holds an extra long after the workflow id, which is read and dropped
		// here to stay aligned.
		if (version == 0) {
			in.readLong();
		}
		permissionsAcl = (FieldACL) in.readObject();
		responsibleAcl = (FieldACL) in.readObject();
		workflowName = (String) in.readObject();
		// Version 0 also ends with an extra object, which is read and dropped.
		if (version == 0) {
			in.readObject();
		}
	}

	/**
	 * Get the access control list of this item
	 * 
	 * @return the access control list of this item
	 */
	public FieldACL getPermissions() {
		return permissionsAcl;
	}

	/**
	 * Get the access control lists of this item
	 * 
	 * @return the access control lists of this item
	 */
	public FieldACL getResponsible() {
		return responsibleAcl;
	}

	/**
	 * Picks the ACL in priority order: the start node ACL of the type's workflow, then that
	 * workflow's form ACL, then the type's own permissions, otherwise null.
	 */
	public FieldACL getEffectiveAcl() {
		final Sandbox sbx = Util.getCurrentSandbox();
		final WorkFlowItem wfItem = sbx.getWorkFlowItems(super.fieldDataProviderId).findByInternalId(
				getWorkFlowItemId());
		if (wfItem != null) {
			final WorkFlowNode startNode = wfItem.getStartNode();
			if (startNode != null && startNode.getAcl() != null) {
				return startNode.getAcl();
			}
			if (wfItem.getFormAcl() != null) {
				return wfItem.getFormAcl();
			}
		}
		if (getPermissions() != null) {
			return getPermissions();
		}
		return null;
	}

	/**
	 * Levels nest: each one needs the previous check to pass. For example, if CL1 and CL2 pass,
	 * the license right holds and CL3 fails, the result is 2. Without the license right, a user
	 * passing CL1 gets 1 whatever the other checks say.
	 */
	public int computeAccessLevel(FieldACL userList) {
		boolean isLicensed = Client.getRights().hasLicenseRight(1);
		// Provider 22 checks license right 0 instead of right 1.
		if (super.fieldDataProviderId == 22) {
			isLicensed = Client.getRights().hasLicenseRight(0);
		}
		final AccessControlManager acm = getAccessControlManager();

		if (acm.checkAccess(userList, "CL1")) { //$NON-NLS-1$
			if (acm.checkAccess(userList, "CL2") && isLicensed) { //$NON-NLS-1$
				if (acm.checkAccess(userList, "CL3") && isLicensed) { //$NON-NLS-1$
					if (acm.checkAccess(userList, "CL4") && isLicensed) { //$NON-NLS-1$
						return 4;
					} else {
						return 3;
					}
				}
				return 2;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Get the internal ID
	 * 
	 * @return the internal ID
	 */
	public long getTypeId() {
		return getInternalId();
	}

	/**
	 * Set the project type ID
	 * 
	 * @param k the new project type ID
	 */
	public void setTypeId(long k) {
		setInternalId(k);
	}

	/** 
	 * @see com.selsaza.psnext.framework.SettableType#getWorkFlowItemId()
	 */
	public long getWorkFlowItemId() {
		return workflowId;
	}

	public void setWorkflowId(long newIwId) {
		this.workflowId = newIwId;
	}

	public void setWorkflowName(String newName) {
		this.workflowName = newName;
	}

	/** 
	 * Resolve internal references
	 * 
	 * @see com.selsaza.psnext.framework.SettableType#resolveReferences(com.selsaza.psnext.framework.Sandbox)
	 */
	public boolean resolveReferences(Sandbox sb) {
		// Rebinding only happens when the parent's resolution succeeds; otherwise false is
		// returned and nothing here changes.
		if (super.resolveReferences(sb)) {
			// The ACLs are swapped for the sandbox entries with the same name.
			if (permissionsAcl != null) {
				permissionsAcl = (FieldACL) sb.getPermissionsList(super.fieldDataProviderId)
						.getByName(permissionsAcl.getName());
			}
			if (responsibleAcl != null) {
				responsibleAcl = (FieldACL) sb.getResponsibleList(super.fieldDataProviderId).getByName(
						responsibleAcl.getName());
			}
			if (workflowId > 0) {
				// The workflow is looked up by name first and then by id. On success both id and
				// name are taken from the found item; otherwise the type is detached, with id -1
				// and an empty name.
				WorkFlowItem wfItem = (WorkFlowItem) sb.getWorkFlowItems(super.fieldDataProviderId).getByName(workflowName);
				if (wfItem == null) {

					wfItem = sb.getWorkFlowItems(super.fieldDataProviderId).findByInternalId(workflowId);
				}
				if (wfItem != null) {
					workflowId = wfItem.getInternalId();
					workflowName = wfItem.getName();
				} else {
					workflowId = -1L;
					workflowName = ""; //$NON-NLS-1$
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/** 
	 * Check whether I reference an item
	 * 
	 * @see com.selsaza.psnext.framework.SettableType#referencesItem(java.lang.Object)
	 */
	public boolean referencesItem(Object o) {
		// ACLs are matched by identity, while a workflow item is matched by internal id.
		if (permissionsAcl == o) {
			return true;
		}
		if (responsibleAcl == o) {
			return true;
		}
		if (o instanceof WorkFlowItem) {
			WorkFlowItem wfItem = (WorkFlowItem)o;
			if(wfItem.getInternalId() == workflowId)
			return true;
		}
		return super.referencesItem(o);
	}

	/**
	 * Virtual workflow field
	 */
	static public class TypeWorkflowField extends DefaultField implements FieldGridCellEditorProvider {
		private static final long serialVersionUID = 2600475474435962973L;

		/**
		 * Selects which sandbox workflow list is used; it is the provider id passed in by
		 * addDefaultPairs and addColumns.
		 */
		public int level;

		public TypeWorkflowField() {
		}

		public TypeWorkflowField(int newLevel) {
			super(-1, -1, 0, resources, "Workflow_Optional_", new FieldStringData(), //$NON-NLS-1$
					FieldDataOperator.getParentOperator());
			level = newLevel;
		}

		public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
			return new GridCellComboBoxRenderer();
		}

		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			DefaultComboBoxModel local = new DefaultComboBoxModel();
			// The leading empty entry lets the user choose no workflow, which storeData turns into
			// id -1.
			local.addElement(""); //$NON-NLS-1$
			Iterator it = container.getSandbox().getWorkFlowItems(level).extendedIterator();
			while (it.hasNext()) {
				WorkFlowItem item = (WorkFlowItem) it.next();
				local.addElement(item.getName());
			}
			return new GridCellComboBoxEditor(local);
		}

		public boolean isWritable(FieldSandbox sb, FieldDataProvider item, Slot slot, FieldContext context) {
			return true;
		}

		public FieldData fetchData(FieldSandbox sb, FieldDataProvider item, Slot slot) {
			// Returns null unless the item owns a CollabType.
			if (item instanceof SettableTypeOwner) {
				final SettableType settable = ((SettableTypeOwner) item).getType(sb);
				if (settable instanceof CollabType) {
					CollabType pType = (CollabType) settable;
					return new FieldStringData(sb, pType.workflowName);
				}
			}
			return null;
		}

		public void storeData(FieldSandbox sb, FieldDataProvider item, FieldData data, Slot slot,
				FieldContext context) throws FieldPutDataException {
			if (item instanceof SettableTypeOwner) {
				final SettableType settable = ((SettableTypeOwner) item).getType(sb);
				if (settable instanceof CollabType) {
					CollabType collabType = (CollabType) settable;
					// An empty value detaches the workflow; a name that is not found leaves the
					// type unchanged.
					if (data.toString().length() == 0) {
						collabType.setWorkflowId(-1);
						collabType.setWorkflowName((String) null);
					} else {
						WorkFlowItem wfItem = (WorkFlowItem) ((Sandbox) sb).getWorkFlowItems(level).getByName(
								data.toString());
						if (wfItem != null) {
						    boolean hasPerms = ((collabType.getPermissions() != null) ? true : false);
							// If the type has no permissions and the workflow has no form ACL,
							// every node with a missing or empty ACL is listed. If any exist, the
							// store fails with that list and the workflow is not set.
							if (!hasPerms && (wfItem.getFormAcl() == null)) {
								final StringBuffer buf = new StringBuffer();
								for (WorkFlowNode node : (LinkedNodeList<WorkFlowNode>) wfItem.getNodes()) {
									if (node.getAcl() == null || node.getAcl().isEmpty()) {
										buf.append("   " + node.getDisplayName() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
									}
								}
								if (buf.length() > 0) {
									buf.insert(0, resources.getString("Workflow_states_with_no_permissions")); //$NON-NLS-1$
									throw new FieldPutDataException(buf.toString());
								}
							}
							collabType.setWorkflowId(wfItem.getInternalId());
							collabType.setWorkflowName(wfItem.getName());
						}
					}
				}
			}
		}
	}

	/**
	 * Virtual permissions field
	 */
	static public class TypePermissionsField extends DefaultField implements FieldGridCellEditorProvider {
		private static final long serialVersionUID = -4128389411599050171L;

		public int level;

		public TypePermissionsField() {
		}

		public TypePermissionsField(int newLevel) {
			this(newLevel, resources, "Permissions"); //$NON-NLS-1$
		}

		public TypePermissionsField(int newLevel, ResourceBundle bundle, String key) {
			super(-1, -1, 0, bundle, key, new FieldStringData(), FieldDataOperator.getParentOperator());
			level = newLevel;
		}

		public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
			return new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
		}

		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			return new ACLEditor(level, false, resources.getString("Permissions"), //$NON-NLS-1$
					"dlgAccessManager"); //$NON-NLS-1$
		}

		public boolean isWritable(FieldSandbox sb, FieldDataProvider item, Slot slot, FieldContext context) {
			return true;
		}

		public AccessControlList getAcl(CollabType collabType) {
			return collabType.permissionsAcl;
		}

		public void setAcl(CollabType collabType, FieldACL newAcl) throws FieldPutDataException {
			// Clearing permissions while a workflow is attached is refused if any workflow node
			// lacks a non-empty ACL, because nodes would be left without access rules.
			if ((newAcl == null) && (collabType.getWorkFlowItemId() > 0)) {
				final WorkFlowItem wfItem = Util.getCurrentSandbox().getWorkFlowItems(level).findByInternalId(
						collabType.getWorkFlowItemId());
				if (wfItem != null) {
					final StringBuffer buf = new StringBuffer();
					for (WorkFlowNode node : (LinkedNodeList<WorkFlowNode>) wfItem.getNodes()) {
						if (node.getAcl() == null || node.getAcl().isEmpty()) {
							buf.append("   " + node.getDisplayName() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					if (buf.length() > 0) {
						buf.insert(0, resources.getString("Type_using_WF_with_missing_state_permissions")); //$NON-NLS-1$
						throw new FieldPutDataException(buf.toString());
					}
				}
			}
			collabType.permissionsAcl = newAcl;
		}

		public FieldData fetchData(FieldSandbox sb, FieldDataProvider fdp, Slot slot) {
			if (fdp instanceof SettableTypeOwner) {
				final SettableType settable = ((SettableTypeOwner) fdp).getType(sb);
				if (settable instanceof CollabType) {
					final AccessControlList acl = getAcl((CollabType) settable);
					// A missing ACL is shown as an empty string.
					return new FieldStringData(sb, acl != null ? acl.toString() : ""); //$NON-NLS-1$
				}
			}
			return null;
		}

		public WorkFlowACLList getAclList(FieldSandbox sandbox) {
			return ((Sandbox) sandbox).getPermissionsList(level);
		}

		public void storeData(FieldSandbox sb, FieldDataProvider fdp, FieldData data, Slot slot,
				FieldContext context) throws FieldPutDataException {
			if (fdp instanceof SettableTypeOwner) {
				final SettableType settable = ((SettableTypeOwner) fdp).getType(sb);
				if (settable instanceof CollabType) {
					CollabType collabType = (CollabType) settable;
					FieldACL newAcl;
					// A blank or whitespace-only value clears the ACL. Any other value must name
					// an entry in the level's list, and a name that is not found fails the store.
					if (data.toString().trim().length() == 0) {
						newAcl = null;
					} else {
						newAcl = (FieldACL) getAclList(sb).getByName(data.toString());
						if (newAcl == null) {
							throw new FieldPutDataException(data.toString()
									+ resources.getString("_not_found")); //$NON-NLS-1$
						}
					}
					setAcl(collabType, newAcl);
				}
			}
		}
	}

	/**
	 * Virtual responsible field
	 */
	static public class TypeResponsibleField extends TypePermissionsField {
		private static final long serialVersionUID = -5383740894771392556L;

		public TypeResponsibleField() {
		}

		public TypeResponsibleField(int newLevel) {
			super(newLevel, resources, "Responsible"); //$NON-NLS-1$
		}

		public WorkFlowACLList getAclList(FieldSandbox sandbox) {
			return ((Sandbox) sandbox).getResponsibleList(level);
		}

		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			return new ACLEditor(level, true, resources.getString("Responsible"), //$NON-NLS-1$
					"dlgAccessManager"); //$NON-NLS-1$
		}

		public AccessControlList getAcl(CollabType collabType) {
			return collabType.responsibleAcl;
		}

		public void setAcl(CollabType collabType, FieldACL newAcl) throws FieldPutDataException {
			collabType.responsibleAcl = newAcl;
		}

	}

	/**
	 * Combo editor with a button that opens a dialog for managing the permissions or responsible
	 * list of the given level.
	 */
	static class ACLEditor extends GridCellWithButtonEditor implements ActionListener {
		public int level;

		public String dialogId;

		public String dialogTitle;

		public boolean responsible = false;

		public ACLEditor(int level, boolean responsible, String dialogTitle, String id) {
			super(new GridCellComboBoxEditor());
			getButton().addActionListener(this);
			this.level = level;
			dialogId = id;
			this.responsible = responsible;
			this.dialogTitle = dialogTitle;
			// Fills the combo from the current sandbox list when the editor is built.
			refreshItems();
		}

		public WorkFlowACLList getAclList() {
			if (this.responsible) {
				return Util.getCurrentSandbox().getResponsibleList(level);
			}
			return Util.getCurrentSandbox().getPermissionsList(level);
		}

		/**
		 * Refresh the combo box
		 */
		public void refreshItems() {
			final GridCellComboBoxEditor combo = (GridCellComboBoxEditor) getEditor();
			// The current value is kept while the model is replaced, so a refresh does not lose
			// the selection.
			final Object value = combo.getValue3();
			combo.setModel(new IteratorListModel(getAclList().extendedIterator(), true));
			combo.setValue3(value);
		}

		/** 
		 * Open the list dialog and apply the selected access control list.
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent ae) {
			final NamedItemListDialog dialog = new NamedItemListDialog(Util.getCurrentSandbox(), dialogTitle,
					getAclList(), null);
			dialog.setHelpPage(dialogId);
			dialog.setSelectedItem(((GridCellComboBoxEditor) getEditor()).getValue3());
			dialog.show();
			final MutableNamedItem newValue = dialog.getSelectedItem();
			// A chosen item is written into the combo and editing ends. If nothing was chosen but
			// the list changed, editing is cancelled and restarted; otherwise it is only
			// restarted.
			if (newValue != null) {
				((GridCellComboBoxEditor) getEditor()).setValue3(newValue);
				stopEditing();
			} else if (dialog.isChanged()) {
				fireEditingCancelled();
				fireEditingStarted();
			} else {
				fireEditingStarted();
			}
		}
	}

	/**
	 * Adds the three virtual fields with their current values in the order responsible,
	 * permissions, workflow, matching addColumns.
	 */
	public void addDefaultPairs(Vector<FieldDataPair> dataColl) {
		dataColl.add(new FieldDataPair(new TypeResponsibleField(super.fieldDataProviderId),
				new FieldStringData(null, responsibleAcl != null ? responsibleAcl.toString() : ""))); //$NON-NLS-1$
		dataColl.add(new FieldDataPair(new TypePermissionsField(super.fieldDataProviderId),
				new FieldStringData(null, permissionsAcl != null ? permissionsAcl.toString() : ""))); //$NON-NLS-1$
		dataColl.add(new FieldDataPair(new TypeWorkflowField(super.fieldDataProviderId), new FieldStringData(
				null, workflowName)));
	}

	/**
	 * Remove virtual fields from the vector.
	 * 
	 * @param dataColl the FieldDataPair collection
	 */
	public void beforeSetPairs(Vector<FieldDataPair> dataColl) {
		int count = 0;
		final Iterator it = dataColl.iterator();
		// Stops after three removals, the number addDefaultPairs adds. TypeResponsibleField is
		// also a TypePermissionsField, so the check covers it.
		while (it.hasNext() && count < 3) {
			Field field = ((FieldDataPair) it.next()).getField();
			if (field instanceof TypeResponsibleField || field instanceof TypePermissionsField
					|| field instanceof TypeWorkflowField) {
				it.remove();
				count++;
			}
		}
	}

	static public void setFieldLevel(Field field, int level) {
		// TypeResponsibleField takes the first branch, since it extends TypePermissionsField.
		if (field instanceof TypePermissionsField) {
			((TypePermissionsField) field).level = level;
		} else if (field instanceof TypeWorkflowField) {
			((TypeWorkflowField) field).level = level;
		}
	}

	/**
	 * Adds the three virtual columns in the same order as addDefaultPairs, each 120 wide.
	 */
	public static void addColumns(int l, DefaultFieldGridColumnModel cmod) {
		cmod.addColumnWithWidth(new TypeResponsibleField(l), 120);
		cmod.addColumnWithWidth(new TypePermissionsField(l), 120);
		cmod.addColumnWithWidth(new TypeWorkflowField(l), 120);
	}

}
