/*
 * Models a cost category that carries a localizable name, an accounting code, a link to an
 * organization and an optional link to a pending reorganization. Loading runs through
 * processColumns or readExternal, which fill only numeric ids; linkToSandbox then turns those ids
 * into objects, and updateIds turns the objects back into ids so the ids that get saved match the
 * current links. The nested field classes show the name, code, organization and pending
 * organizations as grid columns: fetchData reads from the category and storeData writes back
 * through its setters and name lookups. The criteria classes pick out costs and non-labor
 * assignments by category identity. getSerializableReference and resolve swap a category for a
 * light name-and-id reference and back.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.ResourceBundle;

/**
 * CostCategory represents categories of cost items
 * 
 */

public class CostCategory extends PersistentObject implements Externalizable, PermanentFieldDataProvider, OrganizationProvider, SolutionItem {
	
	public static final long serialVersionUID = -4322496824203661565L;

	/**
	 * Shared by every field class below for labels and by the browse dialogs for their titles
	 * ("Cost_Category", "Pending_Cost_Item").
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("costmgr.CostCategory");

	/**
	 * Import/export item names, each passed to the matching field constructor below.
	 */
	public static XMLFieldItem nameItem = new XMLFieldItem("Name");
	public static XMLFieldItem codeItem = new XMLFieldItem("Code");
	public static XMLFieldItem organizationItem = new XMLFieldItem("Organization");
	public static XMLFieldItem reOrgItem = new XMLFieldItem("ReOrg");
	public static XMLFieldItem mappedReOrgItem = new XMLFieldItem("MappedReOrg");

	/**
	 * Holds the name in its localizable form; getName returns the localized text and
	 * getDisplayName the tagged form. Both constructors that call setName create it, and the copy
	 * constructor builds its own copy.
	 */
	private LocalizableString localizedName;
	/**
	 * Persisted id, read and written by processColumns and the externalization methods;
	 * getInternalId and getStoredInternalId both return it.
	 */
	private long internalId;

	/**
	 * Set to 0 by the default and sandbox constructors and stored in the internalLock column.
	 */
	private long internalLock;

	/**
	 * Starts empty, and setAccountingCode ignores null, so the setter never makes it null.
	 */
	private String accountingCode = ""; //$NON-NLS-1$

	/**
	 * The linked object; organizationId is its stored form. updateIds copies object to id,
	 * linkToSandbox copies id to object.
	 */
	private com.selsaza.psnext.framework.Organization organization;
	private long organizationId;
	private com.selsaza.psnext.framework.ReOrganization reOrganization;
	/**
	 * Stored id of the pending reorganization, or -100 after updateIds when there is none.
	 */
	private long mappedReOrgId;

	/**
	 * Used for the name and id lookups in setOrganizationByName, setReOrganizationByName and
	 * linkToSandbox, so those calls need it set.
	 */
	private com.selsaza.psnext.framework.Sandbox sandbox;
	private com.selsaza.psnext.fieldengine.UserDataBlock userDataBlock;

	/**
	 * default constructor
	 */
	public CostCategory() {
		// localizedName is still null here, so setName creates it before setting the empty value.
		setName(""); //$NON-NLS-1$
		setInternalLock(0);
		userDataBlock = new UserDataBlock();
	}

	/**
	 * Places the new category in the sandbox's default organization; setOrganization also adds it
	 * to that organization's category list at once.
	 */
	public CostCategory(com.selsaza.psnext.framework.Sandbox sandbox) {
		setName(""); //$NON-NLS-1$
		setSandbox(sandbox);
		setInternalLock(0);
		setOrganization(sandbox.getOrganization());
		userDataBlock = new UserDataBlock();
	}

	/**
	 * Copies the name into a new LocalizableString, so renaming the copy leaves the source
	 * unchanged. Organization, reorganization and sandbox are shared references. The fields are
	 * assigned directly, so the copy is not added to the organization's category list. Its user
	 * data block starts empty.
	 */
	public CostCategory(CostCategory source) {
		localizedName = new LocalizableString(source.localizedName);

		internalId = source.internalId;

		accountingCode = source.accountingCode;

		organization = source.organization;
		organizationId = source.organizationId;
		reOrganization = source.reOrganization;
		mappedReOrgId = source.mappedReOrgId;

		sandbox = source.sandbox;
		userDataBlock = new UserDataBlock();
	}

	@Override
	public Object clone() {
		// Goes through the copy constructor, so a clone shares the source's links but has a fresh
		// user data block.
		return new CostCategory(this);
	}

	/**
	 * not undoable
	 */
	@Override
	public boolean isUndoable() {
		return false;
	}

	@Override
	public int getFieldDataProviderId() {
		// The same value 15 is passed as the first constructor argument of CostItemReferenceField.
		return 15;
	}

	@Override
	public synchronized void setInternalLock(long internalLock) {
		this.internalLock = internalLock;
	}

	@Override
	public long getInternalLock() {
		return internalLock;
	}

	/**
	 * 
	 * @return Name
	 */
	@Override
	public String getName() {
		return localizedName.getLocalized();
	}

	/**
	 * Tagged form of the name; setDisplayName parses this form back, and processColumns uses the
	 * pair for the compound name column.
	 */
	public String getDisplayName() {
		return localizedName.buildTaggedString(true);
	}

	/**
	 * 
	 * @return Name[Organization]
	 */
	public String getNameWithOrganization() {
		// Needs an organization, because getOrganization() is dereferenced. A category named
		// "Travel" gives "Travel[" followed by the organization's full path and "]".
		return localizedName.getLocalized() + "[" + getOrganization().getFullPath() + "]"; //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void setName(String name) {
		// Lazy creation lets both constructors call setName first; later calls keep the same
		// object and change only its value.
		if (localizedName == null)
			localizedName = new LocalizableString();
		localizedName.setValue(name);
	}

	public void setDisplayName(String name) {
		// Needs localizedName to exist already, which every constructor ensures.
		localizedName.parseTaggedString(name);
	}

	/**
	 * @return Accounting Code
	 */
	public String getAccountingCode() {
		return accountingCode;
	}

	/**
	 * 
	 * @return Accounting Code[Organization]
	 */
	public String getAccountingCodeWithOrganization() {
		// Same layout as getNameWithOrganization, with the code in place of the name; it also
		// needs an organization.
		return accountingCode + "[" + getOrganization().getFullPath() + "]"; //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * set {@link CostCategory} <i>CODE</i>
	 * 
	 * @param accountingCode
	 *            {@link CostCategory} <i>CODE</i>
	 */
	public void setAccountingCode(String accountingCode) {
		// A null code is ignored and the old code is kept. processColumns relies on this when a
		// read gives null.
		if (accountingCode != null)
			this.accountingCode = accountingCode;
	}

	/**
	 * Get the {@link com.selsaza.psnext.framework.Organization} for this
	 * {@link CostCategory}
	 * 
	 * @return the {@link com.selsaza.psnext.framework.Organization} of this {@link CostCategory}
	 */
	@Override
	public com.selsaza.psnext.framework.Organization getOrganization() {
		return organization;
	}

	/**
	 * Keeps the organization's own category list in step with this link. When the organization
	 * changes, the category is removed from the old organization's list and added to the new
	 * one; passing the current organization changes nothing.
	 */
	public void setOrganization(com.selsaza.psnext.framework.Organization org) {
		// Passing null takes the category out of the old organization's list and leaves it with no
		// organization.
		if (organization != org) {
			if (organization != null)
				organization.removeCostCategory(this);
			organization = org;
			if (organization != null)
				organization.addCostCategory(this);
		}
	}

	public boolean setOrganizationByName(String fullPathName) {
		// An unknown path returns false and leaves the organization as it was; OrgField.storeData
		// calls this and ignores the result.
		com.selsaza.psnext.framework.Organization org = getSandbox().getOrganizationByName(fullPathName);
		if (org != null) {
			setOrganization(org);
			return true;
		}
		return false;
	}

	public boolean setReOrganizationByName(String name) {
		// An empty name clears the pending organization and counts as success. An unknown name
		// leaves it unchanged and returns false.
		if (name.length() == 0) {
			setReOrganization((com.selsaza.psnext.framework.ReOrganization) null);
			return true;
		}

		com.selsaza.psnext.framework.ReOrganization reOrg = getSandbox().getReOrganizationByName(name);
		if (reOrg != null) {
			setReOrganization(reOrg);
			return true;
		}
		return false;
	}

	/**
	 * @return Returns the organizationId.
	 */
	public long getOrganizationId() {
		return organizationId;
	}

	/**
	 * @param organizationId
	 *            The organizationId to set.
	 */
	public void setOrganizationId(long organizationId) {
		this.organizationId = organizationId;
	}

	/**
	 * get the Mapped Pending {@link com.selsaza.psnext.framework.Organization} of this {@link CostCategory}
	 * 
	 * @return the Mapped {@link com.selsaza.psnext.framework.ReOrganization} of this {@link CostCategory}
	 */
	public com.selsaza.psnext.framework.ReOrganization getReOrganization() {
		return reOrganization;
	}

	/**
	 * set the Mapped Pending {@link com.selsaza.psnext.framework.ReOrganization} of this {@link CostCategory}
	 * 
	 * @param reOrganization the new Mapped {@link com.selsaza.psnext.framework.ReOrganization}
	 */
	public void setReOrganization(com.selsaza.psnext.framework.ReOrganization reOrganization) {
		// Unlike setOrganization, this keeps no list in step with the link.
		this.reOrganization = reOrganization;
	}

	/**
	 * @return mapped pending organizationId
	 */
	public long getMappedReOrgId() {
		return mappedReOrgId;
	}

	/**
	 * @param mappedReOrgId
	 *            mapped pending organizationId
	 */
	public void setMappedReOrgId(long mappedReOrgId) {
		this.mappedReOrgId = mappedReOrgId;
	}

	public long getStoredInternalId() {
		return internalId;
	}

	@Override
	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	@Override
	public com.selsaza.psnext.framework.Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(com.selsaza.psnext.framework.Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * processColumns and writeExternal store whatever the id fields hold, so the ids reflect the
	 * current links only after this runs. For example, an organization with internal id 42 and no
	 * reorganization give organizationId 42 and mappedReOrgId -100.
	 */
	public void updateIds() {
		if (getOrganization() != null)
			setOrganizationId(getOrganization().getInternalId());
		else
			setOrganizationId(-100L);

		if (getReOrganization() != null)
			setMappedReOrgId(getReOrganization().getInternalId());
		else
			setMappedReOrgId(-100L);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * link this item to the sandbox by resolving all references
	 */
	public void linkToSandbox() {
		// An id with no match, such as the -100 marker, falls back to the sandbox's default
		// organization. Going through setOrganization also adds the category to that
		// organization's list.
		com.selsaza.psnext.framework.Organization org = getSandbox().getOrganizationById(getOrganizationId());
		if (org != null)
			setOrganization(org);
		else
			setOrganization(getSandbox().getOrganization());

		// The pending reorganization is searched under the root with getChildById(id, true). If
		// there is no root or no match, reOrganization keeps its previous value and is not
		// cleared.
		com.selsaza.psnext.framework.ReOrganization reOrg = getSandbox().getRootReOrganization();
		if (reOrg != null) {
			com.selsaza.psnext.framework.ReOrganization targetReOrg = (com.selsaza.psnext.framework.ReOrganization) reOrg.getChildById(getMappedReOrgId(), true);
			if (targetReOrg != null)
				setReOrganization(targetReOrg);
		}

		// Runs after the links are set, so the user data refresh sees the linked category.
		getUserDataBlock().refresh(getSandbox(), this);
	}

	/**
	 * Serializes this item
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		// Written first, so readExternal can read it before anything else and pick the name
		// format.
		oo.writeInt(1); // version
		super.writeExternal(oo);
		// The order of these writes must match the reads in readExternal. Only organizationId is
		// written, not the object; linkToSandbox restores the link.
		oo.writeLong(getStoredInternalId());
		oo.writeObject(localizedName);
		oo.writeObject(getAccountingCode());
		oo.writeLong(getOrganizationId());
		oo.writeObject(getUserDataBlock());
	}

	/**
	 * Deserializes this item
	 */
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// The version is read before the superclass data, mirroring writeExternal.
		int version = oi.readInt();
		super.readExternal(oi);
		setInternalId(oi.readLong());
		// Version 1 streams hold a LocalizableString. Version 0 streams hold a plain String, which
		// is wrapped in a new LocalizableString here.
		if (version > 0)
			localizedName = (LocalizableString) oi.readObject();
		else
			localizedName = new LocalizableString((String) oi.readObject());
		setAccountingCode((String) oi.readObject());
		setOrganizationId(oi.readLong());
		setUserDataBlock((UserDataBlock) oi.readObject());
	}

	/**
	 * process columns/fields for the {@link CostCategoryTable}
	 * 
	 * @param control
	 * @throws DBInterfaceException
	 */
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {
		// Each call takes the current value and feeds the returned value back through the setter,
		// so one method serves both loading and saving, as isWriteOperation distinguishes.
		setInternalId(processColumn(control, CostCategoryTable.internalId, getStoredInternalId(), true));
		setInternalLock(processColumn(control, CostCategoryTable.internalLock, getInternalLock(), false));
		if (control.isWriteOperation()) {
			// On a write, a non-empty name with no uid gets a new one before getDisplayName builds
			// the compound value below.
			if (localizedName != null && !localizedName.isEmpty())
				if (localizedName.getUid() == null || localizedName.getUid().length() == 0)
					localizedName.setUid(com.selsaza.psnext.util.Util.createUid());
		}
		// If the compound column is empty, the plain name is used instead. For example, a name
		// column "Travel" with an empty compound column gives setDisplayName("Travel").
		String columnName = processColumn(control, CostCategoryTable.name, getName(), false);
		String tagStr = processColumn(control, CostCategoryTable.compoundName, getDisplayName(), false);
		if (tagStr == null || tagStr.isEmpty())
			tagStr = columnName;
		setDisplayName(tagStr);

		setAccountingCode(processColumn(control, CostCategoryTable.acctCode, getAccountingCode(), false));
		// Only ids are handled here; linkToSandbox turns them into objects afterwards.
		setOrganizationId(processColumn(control, CostCategoryTable.orgId, getOrganizationId(), false));
		setMappedReOrgId(processColumn(control, CostCategoryTable.reOrgId, getMappedReOrgId(), false));
		setUserDataBlock((UserDataBlock) processColumn(control, CostCategoryTable.fieldDataBlock, getUserDataBlock(), false));
	}

	/**
	 * 
	 * @return Returns the userDataBlock.
	 */
	@Override
	public UserDataBlock getUserDataBlock() {
		return userDataBlock;
	}

	/**
	 * 
	 * @param userDataBlock
	 *            The userDataBlock to set.
	 */
	private void setUserDataBlock(UserDataBlock userDataBlock) {
		this.userDataBlock = userDataBlock;
	}

	/**
	 * 
	 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldListProvider(com.selsaza.psnext.fieldengine.FieldSandbox)
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		// Casts to the framework Sandbox, so any other FieldSandbox implementation throws
		// ClassCastException.
		return ((com.selsaza.psnext.framework.Sandbox) sandbox).getCostFieldListProvider();
	}

	/**
	 * Not implemented
	 */
	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	@Override
	public long getInternalId() {
		return getStoredInternalId();
	}

	// --------------------------------------------------------------------------------
	// fields
	// --------------------------------------------------------------------------------

	public static class NameField extends DefaultField implements DefaultFieldWidthProvider {
		public static final long serialVersionUID = -3012652742140496371L;

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultField#DefaultField()
		 */
		public NameField() {
			setLabel("fldCostItem.tabCostItemCategories.Name"); //$NON-NLS-1$
		}

		public NameField(int id, int level, int order, Sandbox sandbox) {
			// Passes the bundle key "Name" and nameItem, and binds the field to
			// CostCategoryTable.name.
			super(id, level, order, CostCategory.bundle, "Name", nameItem, new FieldStringData(sandbox), FieldDataOperator.getParentOperator()); //$NON-NLS-1$
			setColDef(CostCategoryTable.name);
			setLabel("fldCostItem.tabCostItemCategories.Name"); //$NON-NLS-1$
		}

		/**
		 * normalizes the text and stores it as the name of the {@link CostCategory}
		 * 
		 * @throws FieldPutDataException 
		 */
		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fd, Slot fieldSlot, FieldContext fieldContext) throws FieldPutDataException {
			// Assumes the edited value is a FieldStringData.
			String newText = Util.normalizeName(((FieldStringData) fd).getValue());
			((CostCategory) fdp).setName(newText);
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
			return new FieldStringData(sandbox, ((CostCategory) fieldDataProvider).getName());
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider#getWidth()
		 */
		@Override
		public int getWidth() {
			// Default column width in the grid.
			return 150;
		}
	}

	/**
	 * Grid column for the accounting code, bound to the acctCode column; edited text also goes
	 * through Util.normalizeName.
	 */
	public static class AccountingCodeField extends DefaultField implements DefaultFieldWidthProvider {
		public static final long serialVersionUID = -3012652742140496371L;

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultField#DefaultField()
		 */
		public AccountingCodeField() {
			setLabel("fldCostItem.tabCostItemCategories.AccountingCode"); //$NON-NLS-1$
		}

		public AccountingCodeField(int id, int level, int order, Sandbox sandbox) {
			super(id, level, order, CostCategory.bundle, "Accounting_Code", codeItem, new FieldStringData(sandbox), FieldDataOperator.getParentOperator()); //$NON-NLS-1$
			setColDef(CostCategoryTable.acctCode);
			setLabel("fldCostItem.tabCostItemCategories.AccountingCode"); //$NON-NLS-1$
		}

		/**
		 * @throws FieldPutDataException 
		 */
		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fd, Slot fieldSlot, FieldContext fieldContext) throws FieldPutDataException {
			String newText = Util.normalizeName(((FieldStringData) fd).getValue());
			((CostCategory) fdp).setAccountingCode(newText);
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
			return new FieldStringData(sandbox, ((CostCategory) fieldDataProvider).getAccountingCode());
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider#getWidth()
		 */
		@Override
		public int getWidth() {
			return 150;
		}
	}

	/**
	 * Grid column for the organization: fetchData gives hierarchy data, the editor opens a tree
	 * browse dialog, and storeData looks the typed path up by name. Unlike the name and code
	 * fields, it binds no column.
	 */
	public static class OrgField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, DefaultFieldWidthProvider,
			HierarchyMaskingField {
		public static final long serialVersionUID = -4004922049739707019L;

		public OrgField() {
			setLabel("fldCostItem.tabCostItemCategories.Organization"); //$NON-NLS-1$
		}

		public OrgField(int id, int level, int order, Sandbox sandbox) {
			super(id, level, order, CostCategory.bundle, "Organization", organizationItem, new FieldStringData(sandbox), FieldDataOperator.getParentOperator()); //$NON-NLS-1$
			setLabel("fldCostItem.tabCostItemCategories.Organization"); //$NON-NLS-1$
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#maskLabel(com.selsaza.psnext.fieldengine.FieldDataProvider, int,
		 *      int)
		 */
		@Override
		public String maskLabel(FieldDataProvider fdp, int start, int end) {
			// Returns the part of the organization's label between start and end. It returns ""
			// for any provider that is not a CostCategory, or when there is no organization.
			if (fdp instanceof CostCategory) {
				com.selsaza.psnext.framework.Organization organization = ((CostCategory) fdp).getOrganization();
				if (organization != null)
					return organization.substring(start, end);
			}
			return ""; //$NON-NLS-1$
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#getLevel(FieldDataProvider)
		 */
		@Override
		public int getLevel(FieldDataProvider fdp) {
			// Level 0 is the fallback when there is no organization.
			if (fdp instanceof CostCategory) {
				com.selsaza.psnext.framework.Organization organization = ((CostCategory) fdp).getOrganization();
				if (organization != null)
					return organization.getLevel();
			}
			return 0;
		}

		/**
		 * @throws FieldPutDataException 
		 */
		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fd, Slot fieldSlot, FieldContext fieldContext) throws FieldPutDataException {
			((CostCategory) fdp).setOrganizationByName(((FieldStringData) fd).getValue());
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
			// An empty string stands for "no organization"; otherwise the organization itself is
			// wrapped as hierarchy data.
			if (((CostCategory) fieldDataProvider).getOrganization() == null)
				return new FieldStringData(sandbox, ""); //$NON-NLS-1$
			return new FieldHierarchyStringData(sandbox, ((CostCategory) fieldDataProvider).getOrganization());
		}

		@Override
		public com.selsaza.psnext.spreadsheet.GridCellEditor getEditor(final FieldCellEditorContainer container) {
			// The text editor starts with the organization's path from formatSlot, or null when
			// there is none.
			final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(container.getSandbox(), formatSlot(container.getFieldDataProvider(),
					null));
			final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor, false);
			buttonEditor.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Pre-selects the row's organization, or the sandbox's default organization
					// when the container has no provider.
					LinkedNodeList chosenIds = new LinkedNodeList();
					FieldDataProvider fieldDataProvider = container.getFieldDataProvider();
					if (fieldDataProvider == null)
						chosenIds.add(container.getSandbox().getOrganization());
					else
						chosenIds.add(((CostCategory) fieldDataProvider).getOrganization());

					// The dialog's tree is rooted at the sandbox's organization.
					CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false, container.getSandbox().getOrganization(), chosenIds,
							CostCategory.bundle.getString("Cost_Category")); //$NON-NLS-1$
					dialog.setHelpPage("dlgCostCategoryOrganization"); //$NON-NLS-1$
					dialog.setEnabled(buttonEditor.isCellEnabled());
					dialog.show();
					if (!dialog.isCancelled()) {
						// The first selected node is used. Its full path goes into the editor
						// value, the form setOrganizationByName looks up in storeData, while the
						// visible text shows only the short name.
						com.selsaza.psnext.framework.Organization organization = (com.selsaza.psnext.framework.Organization) dialog.selectionIterator().next();
						textEditor.setValue3((Object) organization.getFullPath());
						textEditor.setText(organization.getName());
						container.isEditing();
					}
					// Refreshes the container whether or not the dialog was cancelled.
					container.refresh();
				}
			});
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(final FieldCellRendererContainer container) {
			// Shows only the organization's short name, or no text when there is no organization.
			FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();

			FieldDataProvider fieldDataProvider = container.getFieldDataProvider();
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getOrganization() != null) {
				textRenderer.setText(((CostCategory) fieldDataProvider).getOrganization().getName());
			}

			GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer, 1);
			return buttonRenderer;
		}

		@Override
		public boolean hasActionButton() {
			return true;
		}

		@Override
		public String formatSlot(FieldDataProvider fieldDataProvider, Slot slot) {
			// Returns the path string used to seed the editor, or null when there is no
			// organization.
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getOrganization() != null) {
				return ((CostCategory) fieldDataProvider).getOrganization().getPathString();
			} else {
				return null;
			}
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider#getWidth()
		 */
		@Override
		public int getWidth() {
			return 150;
		}
	}

	/**
	 * Read-only style column showing the organization's own getReOrg() rather than this category's
	 * reOrganization field. It has no editor or storeData of its own here.
	 */
	protected static class MappedReOrgField extends DefaultField implements FieldGridCellRendererProvider, DefaultFieldWidthProvider, HierarchyMaskingField {

		public static final long serialVersionUID = 3293693861741332306L;

		public MappedReOrgField() {
			setLabel("fldCostItem.tabCostItemCategories.MappedPendingOrganization");
		}

		public MappedReOrgField(int id, int level, int order, Sandbox sandbox) {
			super(id, level, order, CostCategory.bundle, "Mapped_Pending", mappedReOrgItem, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			// Set only on this field among the field classes here.
			setOptionOne(true);
			setLabel("fldCostItem.tabCostItemCategories.MappedPendingOrganization");
		}

		/**
		 * 
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#maskLabel(com.selsaza.psnext.fieldengine.FieldDataProvider, int,
		 *      int)
		 */
		@Override
		public String maskLabel(FieldDataProvider fdp, int i, int j) {
			// Despite its name, project holds the category's organization, whose getReOrg supplies
			// the label.
			com.selsaza.psnext.framework.Organization project = ((CostCategory) fdp).getOrganization();
			if (project != null) {
				com.selsaza.psnext.framework.Organization reOrg = project.getReOrg();

				if (reOrg != null)
					return reOrg.substring(i, j);
			}
			return "";
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#getLevel(FieldDataProvider)
		 */
		@Override
		public int getLevel(FieldDataProvider fdp) {
			com.selsaza.psnext.framework.Organization project = ((CostCategory) fdp).getOrganization();
			if (project != null) {
				com.selsaza.psnext.framework.Organization reOrg = project.getReOrg();
				if (reOrg != null)
					return reOrg.getLevel();
			}
			return 0;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
			// Returns empty text when there is no organization or the organization has no
			// reorganization.
			if (((CostCategory) fieldDataProvider).getOrganization() == null || ((CostCategory) fieldDataProvider).getOrganization().getReOrg() == null)
				return new FieldStringData(sandbox, "");
			return new FieldHierarchyStringData(sandbox, ((CostCategory) fieldDataProvider).getOrganization().getReOrg());
		}

		@Override
		public GridCellRenderer getRenderer(final FieldCellRendererContainer container) {
			FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();

			FieldDataProvider fieldDataProvider = container.getFieldDataProvider();
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getOrganization() != null && ((CostCategory) fieldDataProvider).getOrganization().getReOrg() != null) {
				textRenderer.setText(((CostCategory) fieldDataProvider).getOrganization().getReOrg().getName());
			}

			// Uses the one-argument GridCellWithButtonRenderer constructor, unlike the
			// organization and pending organization fields, which pass 1.
			GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
			return buttonRenderer;
		}

		@Override
		public boolean hasActionButton() {
			return true;
		}

		@Override
		public String formatSlot(FieldDataProvider fieldDataProvider, Slot slot) {
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getOrganization() != null && ((CostCategory) fieldDataProvider).getOrganization().getReOrg() != null) {
				return ((CostCategory) fieldDataProvider).getOrganization().getReOrg().getPathString();
			} else {
				return null;
			}
		}

		/**
		 * @see com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider#getWidth()
		 */
		@Override
		public int getWidth() {
			// Wider than the other columns.
			return 190;
		}
	}

	/**
	 * Grid column for the category's own pending reorganization, edited through a browse dialog
	 * rooted at the sandbox's root reorganization.
	 */
	public static class ReOrgField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, DefaultFieldWidthProvider,
			HierarchyMaskingField {
		public static final long serialVersionUID = -4224528978139206353L;

		public ReOrgField() {
			setLabel("fldCostItem.tabCostItemCategories.PendingOrganization"); //$NON-NLS-1$
		}

		public ReOrgField(int id, int level, int order, Sandbox sandbox) {
			super(id, level, order, CostCategory.bundle, "Pending_Organization", reOrgItem, new FieldStringData(sandbox), FieldDataOperator.getParentOperator()); //$NON-NLS-1$
			setLabel("fldCostItem.tabCostItemCategories.PendingOrganization"); //$NON-NLS-1$
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#maskLabel(com.selsaza.psnext.fieldengine.FieldDataProvider, int,
		 *      int)
		 */
		@Override
		public String maskLabel(FieldDataProvider fdp, int i, int j) {
			// Returns a slice of the pending reorganization's label, or "" when there is none.
			com.selsaza.psnext.framework.Organization reOrg = ((CostCategory) fdp).getReOrganization();
			if (reOrg != null)
				return reOrg.substring(i, j);
			return ""; //$NON-NLS-1$
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.HierarchyMaskingField#getLevel(FieldDataProvider)
		 */
		@Override
		public int getLevel(FieldDataProvider fdp) {
			com.selsaza.psnext.framework.Organization reOrg = ((CostCategory) fdp).getReOrganization();
			if (reOrg != null)
				return reOrg.getLevel();
			return 0;
		}

		/**
		 * @throws FieldPutDataException 
		 */
		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fd, Slot fieldSlot, FieldContext fieldContext) throws FieldPutDataException {
			((CostCategory) fdp).setReOrganizationByName(((FieldStringData) fd).getValue());
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
			if (((CostCategory) fieldDataProvider).getReOrganization() == null)
				return new FieldStringData(sandbox, ""); //$NON-NLS-1$
			return new FieldHierarchyStringData(sandbox, ((CostCategory) fieldDataProvider).getReOrganization());
		}

		@Override
		public com.selsaza.psnext.spreadsheet.GridCellEditor getEditor(final FieldCellEditorContainer container) {
			final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(container.getSandbox(), formatSlot(container.getFieldDataProvider(),
					null));
			final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor, false);
			buttonEditor.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					LinkedNodeList chosenIds = new LinkedNodeList();
					FieldDataProvider fieldDataProvider = container.getFieldDataProvider();
					// Pre-selects the current pending reorganization only; when there is none,
					// nothing is pre-selected.
					if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getReOrganization() != null)
						chosenIds.add(((CostCategory) fieldDataProvider).getReOrganization());

					// Unlike the organization dialog, this one takes an extra true argument and is
					// rooted at getRootReOrganization().
					CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false, true, container.getSandbox().getRootReOrganization(), chosenIds,
							CostCategory.bundle.getString("Pending_Cost_Item")); //$NON-NLS-1$
					dialog.setHelpPage("dlgPendingCostItemOrganization"); //$NON-NLS-1$
					dialog.setEnabled(buttonEditor.isCellEnabled());
					dialog.show();
					if (!dialog.isCancelled()) {
						com.selsaza.psnext.framework.ReOrganization organization = (com.selsaza.psnext.framework.ReOrganization) dialog.selectionIterator().next();
						// A null selection puts empty strings in the editor, which storeData then
						// passes as "" to clear the link.
						textEditor.setValue3(organization == null ? "" : (Object) organization.getFullPath()); //$NON-NLS-1$
						textEditor.setText(organization == null ? "" : organization.getName()); //$NON-NLS-1$
						container.isEditing();
					}
					container.refresh();
				}
			});
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(final FieldCellRendererContainer container) {
			FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();

			FieldDataProvider fieldDataProvider = container.getFieldDataProvider();
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getReOrganization() != null) {
				textRenderer.setText(((CostCategory) fieldDataProvider).getReOrganization().getName());
			}

			GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer, 1);
			return buttonRenderer;
		}

		@Override
		public boolean hasActionButton() {
			return true;
		}

		@Override
		public String formatSlot(FieldDataProvider fieldDataProvider, Slot slot) {
			if (fieldDataProvider != null && ((CostCategory) fieldDataProvider).getReOrganization() != null) {
				return ((CostCategory) fieldDataProvider).getReOrganization().getPathString();
			} else {
				return null;
			}
		}

		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot, FieldContext context) {
			// The base rule must allow writing first.
			if (!super.isWritable(sandbox, fieldDataProvider, slot, context)) {
				return false;
			}

			// Editing also requires client-side code with a current, connected client; any one of
			// the three checks failing makes the column read-only.
			if (!Util.isClientSide() || Client.getCurrent() == null || !Client.isConnected()) {
				return false;
			}
			return true;
		}

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider#getWidth()
		 */
		@Override
		public int getWidth() {
			return 150;
		}
	}

	/**
	 * Reference field listing the cost items of a category.
	 */
	protected static class CostItemReferenceField extends ReferenceField {
		public static final long serialVersionUID = 7079481203600722591L;

		/**
		 * 
		 * @see com.selsaza.psnext.fieldengine.ReferenceField#ReferenceField()
		 */
		public CostItemReferenceField() {
		}

		public CostItemReferenceField(int id, Sandbox sandbox) {
			// 15 matches getFieldDataProviderId of CostCategory.
			super(15, id, 16, CostCategory.bundle, "CostItemRefFld", new FieldReferenceData(sandbox),
					FieldDataOperator.getParentOperator());
		}

		@Override
		public boolean isLoop() {
			return true;
		}

		/**
		 * @see com.selsaza.psnext.fieldengine.ReferenceField#getLabelName(boolean)
		 */
		@Override
		public String getLabelName(boolean preferUserLabel) {
			return "[CostItem]"; //$NON-NLS-1$
		}

		@Override
		public Object resolveTarget(FieldSandbox sandBox, FieldDataProvider fieldDataProvider) {
			Object resolvedTarget = null;
			if (fieldDataProvider instanceof CostCategory) {
				CostCategory costCategory = (CostCategory) fieldDataProvider;
				// The costs are filtered lazily through CostCategoryCostCriteria; a provider that
				// is not a CostCategory gives null.
				resolvedTarget = new CriteriaExtIterator(((Sandbox) sandBox).getCostList().getIterator(), new CostCategoryCostCriteria(costCategory));
			}
			return resolvedTarget;
		}

		@Override
		public ExtIterator getIterator(FieldSandbox sandbox) {
			// Returns null for any sandbox that is not the framework Sandbox.
			if (sandbox instanceof Sandbox) {
				return ((Sandbox) sandbox).getCostItems().getIterator();
			} else {
				return null;
			}
		}

	}

	/**
	 * Accepts the costs that belong to the given category.
	 */
	public static class CostCategoryCostCriteria implements Criteria {
		public CostCategory costCategory;

		public CostCategoryCostCriteria(CostCategory costCategory) {
			this.costCategory = costCategory;
		}

		/**
		 * @see com.selsaza.psnext.util.Criteria#accepts(Object)
		 */
		@Override
		public boolean accepts(Object obj) {
			if (obj instanceof Cost) {
				return ((Cost) obj).getCostCategory() == costCategory;
			}
			return false;
		}

		/**
		 * @see java.lang.Object#clone()
		 */
		@Override
		public Object clone() {
			// The clone keeps the same category reference, so it matches exactly the same costs.
			return new CostCategoryCostCriteria(costCategory);
		}
	}

	/**
	 * Accepts the non-labor assignments whose cost belongs to the given category.
	 */
	public static class CostCategoryAssignmentCriteria implements Criteria {
		public CostCategory costCategory;

		public CostCategoryAssignmentCriteria(CostCategory costCategory) {
			this.costCategory = costCategory;
		}

		/**
		 * @see com.selsaza.psnext.util.Criteria#accepts(Object)
		 */
		@Override
		public boolean accepts(Object obj) {
			if (obj instanceof NonLaborAssignment) {
				return ((NonLaborAssignment) obj).getCost().getCostCategory() == costCategory;
			}
			return false;
		}

		/**
		 * @see java.lang.Object#clone()
		 */
		@Override
		public Object clone() {
			return new CostCategoryAssignmentCriteria(costCategory);
		}
	}

	@Override
	public FieldDataProviderProvider getFDPHolder(com.selsaza.psnext.framework.Sandbox sandbox) {
		// A category is its own provider holder, so both lookups return this object.
		return this;
	}

	@Override
	public FieldDataProvider getFieldDataProvider() {
		return this;
	}

	@Override
	public SerializableReferenceProvider getSerializableReference() {
		// Builds a light reference that carries only the name and id, the two values resolve uses.
		// The LocalizableString object is shared with this category, not copied.
		CostCategory item = new CostCategory();
		item.localizedName = this.localizedName;
		item.internalId = this.internalId;
		return item;
	}

	@Override
	public SerializableReferenceProvider resolve(Sandbox sandbox) {
		// BY_NAME looks up the localized name; every other resolve mode looks up the id. When
		// nothing is found, DROP gives null, KEEP gives this reference, and any other mode gives
		// the null lookup result.
		UnresolvableMode unresolvableMode = sandbox.getUnresolvableMode();
		ResolveMode resolveMode = sandbox.getResolveMode();
		CostCategory item = null;
		if (resolveMode == ResolveMode.BY_NAME) {
			item = sandbox.getCostCategoryByName(this.localizedName.getLocalized());
		} else {
			if (resolveMode == ResolveMode.BY_ID) {
				item = sandbox.getCostCategoryById(this.internalId);
			} else {
				item = sandbox.getCostCategoryById(this.internalId);
			}
		}
		if (item == null) {
			if (unresolvableMode == UnresolvableMode.DROP) {
				return null;
			} else if (unresolvableMode == UnresolvableMode.KEEP) {
				return this;
			}
		}
		return item;
	}

	@Override
	public LocalizableString getLocalizableString() {
		return localizedName;
	}

	@Override
	public void getLocalizableItems(Object key, long parentSlot, String id, List<LocalizableItem> items) {
		// Adds one item whose id gets ".Name" appended, so an id "cat3" becomes "cat3.Name".
		LocalizableItem item = new LocalizableItem(this, parentSlot, id + ".Name", this.getLocalizableString());
		items.add(item);
	}

	@Override
	public boolean referencesItem(Object item) {
		return false;
	}

}
