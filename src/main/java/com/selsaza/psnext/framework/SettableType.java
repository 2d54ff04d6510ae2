/*
 * Defines a named, versioned type for one field data provider: a list of field/value pairs that is
 * applied to records of that type, plus an optional filter field and access control list that
 * decide whether the type is enabled. Pairs are set by the edit dialog or setPairs, and
 * applyFieldData pushes them onto an owner by letting each pair's field store its data.
 * saveFieldData writes them to the type's database row, and resolveFieldData reloads them from a
 * provider. Serialization writes a layout number first so readExternal can accept older layouts,
 * and each write after markModified raises the version counter. Nested field classes let a grid
 * show and edit an owner's type, name, filter and permission list, and the nested FieldDataPair
 * holds one field/value assignment, turning matching text into enum data.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.AllowWriteProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.SolutionGridCellLabelRenderer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowField;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Compares by display name, allows writes to every field, and exposes its filter field to
 * expression editors through the expression-provider interfaces.
 */
public class SettableType
	implements Externalizable, FieldContext,
	MutableExpressionProvider, MutableExpressionProvider.FilterExpressionProvider,
	Comparable, AllowWriteProvider, SolutionItem
{

	/**
	 * Id of the field data provider whose records use this type. It selects the type list, the
	 * field list provider and the database table, and the value 1 makes asProjectType return a
	 * ProjectType.
	 */
	public int fieldDataProviderId;

	private LocalizableString localizedName;
	/**
	 * Field/value assignments of the type. It stays null until a constructor, addPair, setPairs or
	 * readExternal sets it, so every reader checks for null first.
	 */
	private Vector<FieldDataPair> fieldDataPairs;
	/**
	 * Looked up lazily from the sandbox by getFieldListProvider while null; copyFrom shares it
	 * rather than copying it.
	 */
	private SettableTypeFieldListProvider fieldListProvider;

	/**
	 * A field id above -1 marks a stored field, which copies share and resolveReferences replaces
	 * by its resolved self. A negative id marks a local expression, which is cloned on copy and
	 * prepared in place.
	 */
	private Field filterField;

	private AccessControlList accessControlList;

	/**
	 * Set by markModified and cleared by writeExternal, which raises version at the same moment.
	 */
	private boolean modified = false;

	private int version;

	/**
	 * Identity used for lookups by id, as the record key in saveFieldData and getUsedCount, and in
	 * the fallback name.
	 */
	public long internalId;

	/**
	 * Shared by the nested fields and ACLEditor for labels and error messages.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.SettableType");
	public static final long serialVersionUID = -2076327789526795008L;

	/**
	 * Needed by Externalizable, which creates the instance and then calls readExternal. Until then
	 * name, pairs, filter and ACL are all null.
	 */
	public SettableType() {

	}

	/**
	 * Create this Type with a specific name, field data provider it is
	 * looking for, and internal id
	 *
	 * @param n
	 * @param p
	 * @param i
	 */
	public SettableType(String n, int p, long i) {
		fieldDataProviderId = p;
		localizedName = new LocalizableString(n);
		setInternalId(i);
	}

	/**
	 * Create an empty Type, that can be used to "find" some other instance
	 * in a list of types.  The type can't be used in a normal way, because it
	 * doesn't have any fields.
	 *
	 * @param fieldDataProviderId
	 * @param id
	 * @param version
	 */
	public SettableType(int fieldDataProviderId, long id, int version) {
		// Leaves the name and pairs null, so getName falls back to "SettableType(<id>)" and
		// pairIterator yields an empty iterator.
		this.fieldDataProviderId = fieldDataProviderId;
		setInternalId(id);
		this.version = version;
	}

	/**
	 * Create a new type that uses a particular field list provider as its
	 * field list (eg. its "type schema")
	 *
	 * @param fieldListProvider
	 */
	public SettableType(SettableTypeFieldListProvider fieldListProvider) {
		// The provider id comes from the list provider so the two always agree, and the type
		// starts with an empty pair vector.
		fieldDataProviderId = fieldListProvider.getFieldDataProviderId();
		fieldDataPairs = new Vector<FieldDataPair>();
		setFieldListProvider(fieldListProvider);
	}

	/**
	 * convert this settable type to a project type
	 *
	 * @return a new ProjectType copied from this if this type belongs to provider 1, else this
	 */
	public SettableType asProjectType() {
		// Example: a type with provider id 1 yields a new ProjectType built from it; a type with
		// provider id 2 is returned as the same instance.
		if (fieldDataProviderId == 1) {
			return new ProjectType(this);
		}
		// not a project..
		return this;
	}

	/**
	 * Copy this SettableType into a new base SettableType
	 */

	public SettableType copy() {
		return new SettableType(this);
	}

	/**
	 * make a base SettableType copied from src
	 * @param src
	 */
	private SettableType(SettableType src) {
		// copyFrom does the whole copy, so the result is a base SettableType even when src is a
		// subclass.
		copyFrom(src);
	}

	/**
	 * Create a copy with cloned data pairs
	 */
	@Override
	public Object clone() {
		// Does not call super.clone, so the result is always a base SettableType with cloned
		// pairs, whatever the runtime class of this object.
		return new SettableType(this);
	}

	public void addPair(FieldDataPair pair) {
		if (fieldDataPairs == null) {
			fieldDataPairs = new Vector<FieldDataPair>();
		}
		fieldDataPairs.add(pair);
	}

	public void copyFrom(SettableType s) {
		fieldDataProviderId = s.fieldDataProviderId;
		if (s.fieldDataPairs != null) {
			// The new vector at first holds the source's pair objects. The loop then swaps each
			// for its clone, so editing a pair of the copy leaves the source's pair unchanged.
			fieldDataPairs = new Vector<FieldDataPair>(s.fieldDataPairs);
			// replace every pair by its clone
			ListIterator<FieldDataPair> lit = fieldDataPairs.listIterator();
			while (lit.hasNext()) {
				FieldDataPair pair = lit.next();
				FieldDataPair clone = (FieldDataPair) pair.clone();
				lit.set(clone);
			}
		}
		// The list provider is shared by reference.
		fieldListProvider = s.fieldListProvider;

		// The access control list is shared by reference, not copied.
		setAccessControlList(s.getAccessControlList());
		// and copy the Name
		localizedName = new LocalizableString(s.localizedName);

		// stored fields are shared, local expression fields are cloned
		if (s.filterField != null) {
			// The decision rests only on the field id: an id of 0 or more counts as stored, and -1
			// or less counts as local.
			if (s.filterField.getFieldId() > -1) {
				filterField = s.filterField;
			} else {
				filterField = (Field) s.filterField.clone();
			}
		}
	}

	public boolean isModified() {
		return modified;
	}

	// Implements Comparable
	@Override
	public int compareTo(Object o) {
		// Orders by toString, which is getName, so an unnamed type sorts as "SettableType(<id>)".
		// Any other object is compared through its own toString, and a null argument returns 1, so
		// this sorts after null.
		if (o != null) {
			return toString().compareTo(o.toString());
		} else {
			return 1;
		}
	}

	public ListIterator<FieldDataPair> pairIterator() {
		// The iterator runs over the live vector, so set or remove through it changes this type.
		// With no pairs an empty list's iterator is returned, so callers need no null check.
		if (fieldDataPairs != null) {
			return fieldDataPairs.listIterator();
		} else {
			return (new LinkedNodeList<FieldDataPair>()).listIterator();
		}
	}

	public void markModified() {
		modified = true;
	}

	/**
	 * return an empty SettableType carrying only the provider id, internal id and version
	 * of this one, e.g. to find the matching type in another list
	 *
	 * @return
	 */
	public Object copyIdentity() {
		// Built with the identity constructor, so the result carries no name, pairs, filter or
		// ACL.
		return new SettableType(fieldDataProviderId, internalId, version);
	}

	@Override
	public void setInternalId(long id) {
		internalId = id;
	}

	@Override
	public long getInternalId() {
		return internalId;
	}

	@Override
	public boolean allowWrite(Field field) {
		// Every field is writable in the base type.
		return true;
	}

	/**
	 * Hook for subclasses. getPairs calls it with a fresh vector before adding the stored pairs,
	 * so any pairs added here come first.
	 */
	public void addDefaultPairs(Vector<FieldDataPair> newPairs) {
		// do nothing here
	}

	/**
	 * Hook called by setPairs before the stored vector is replaced, so a subclass can inspect or
	 * adjust the incoming pairs.
	 */
	public void beforeSetPairs(Vector<FieldDataPair> pairs) {
		// do nothing here
	}

	public void beforeCopy(SettableType copy) {
		// do nothing here
	}

	public Vector<FieldDataPair> getPairs() {
		// Builds a new vector on each call, default pairs first and stored pairs after. The pair
		// objects themselves are shared, so changing one still changes this type.
		Vector newPairs = new Vector();

		addDefaultPairs(newPairs);
		if (fieldDataPairs != null) {
			newPairs.addAll(fieldDataPairs);
		}
		return newPairs;
	}

	public void setPairs(Vector<FieldDataPair> pairs) {
		beforeSetPairs(pairs);

		// Keeps the given vector itself rather than a copy, so later changes by the caller show up
		// in this type.
		fieldDataPairs = pairs;
	}

	// a pair matches when provider id and field id are equal
	public boolean containsField(Field f) {

		// Returns at the first match. A null vector or no match gives false.
		if (fieldDataPairs != null) {
			for (ListIterator<FieldDataPair> itr = fieldDataPairs.listIterator(); itr.hasNext(); ) {
				FieldDataPair fieldDataPair = itr.next();
				if (f.getProviderId() == FieldDataPair.fieldOf(fieldDataPair).getProviderId() && f.getFieldId() == FieldDataPair.fieldOf(fieldDataPair).getFieldId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same provider-id and field-id match as containsField and replaces the data of the
	 * first matching pair only. It never adds a pair; with no match it returns false. The new data
	 * goes through setData, so enum conversion applies.
	 */
	public boolean setFieldData(Field f, FieldData fd) {
		if (fieldDataPairs != null) {
			for (ListIterator<FieldDataPair> itr = fieldDataPairs.listIterator(); itr.hasNext(); ) {
				FieldDataPair fieldDataPair = itr.next();
				if (f.getProviderId() == FieldDataPair.fieldOf(fieldDataPair).getProviderId() && f.getFieldId() == FieldDataPair.fieldOf(fieldDataPair).getFieldId()) {
					fieldDataPair.setData(fd);
					return true;
				}
			}
		}
		return false;
	}

	public void addMissingColumns(DefaultFieldGridColumnModel colMod) {
		if (fieldDataPairs != null) {
			for (ListIterator<FieldDataPair> itr = fieldDataPairs.listIterator(); itr.hasNext(); ) {
				FieldDataPair fieldDataPair = itr.next();
				// Columns are looked up by field id alone, so a field with the same id from
				// another provider counts as already present. Missing fields are added with 80
				// passed as the second argument.
				if (colMod.findFieldColumn(FieldDataPair.fieldOf(fieldDataPair).getFieldId()) == -1) {
					colMod.addFieldColumn(FieldDataPair.fieldOf(fieldDataPair), 80);
				}
			}
		}
	}

	/**
	 * Each pair's field stores its data onto the provider in vector order, with no slot and with
	 * this type as the field context. A field that throws FieldPutDataException is skipped and the
	 * remaining pairs are still applied.
	 */
	public boolean applyFieldData(Sandbox sandbox, FieldDataProvider fieldDataProvider) {
		int failed = 0;
		if (fieldDataPairs != null) {
			// checks and messages are switched off while the pairs are stored
			boolean oldTypeCheck = Util.isTypeCheckEnabled();
			// The saved flag values are restored in the finally block, so checks and messages come
			// back on even when a field throws something other than FieldPutDataException.
			Util.setTypeCheckEnabled(false);
			boolean oldCheck = Util.isValueCheckEnabled();
			Util.setValueCheckEnabled(false);
			MessageDialog.suspendMessages();
			try {
				ListIterator<FieldDataPair> itr = fieldDataPairs.listIterator();
				while (itr.hasNext()) {
					FieldDataPair fieldDataPair = itr.next();
					try {
						fieldDataPair.getField().storeData(sandbox, fieldDataProvider, fieldDataPair.getData(), null, this);
					} catch (FieldPutDataException e) {
						// a field that cannot be set is skipped
					}
				}
			} finally {
				MessageDialog.resumeMessages();
				Util.setTypeCheckEnabled(oldTypeCheck);
				Util.setValueCheckEnabled(oldCheck);
			}
		}
		return (failed == 0);
	}

	public int getUsedCount(Sandbox sandbox) {
		// Find out how many records of the target field data provider type that have been assigned this settable type.

		DynamicPersistentObject dpo = new DynamicPersistentObject(sandbox, fieldDataProviderId, 6);
		ColDef colDef = getFieldListProvider(sandbox).getColDef(); // This field indicates the type that the object has been assigned.

		// Only a type column with data type 3 is queried. Otherwise the method returns 0 without
		// touching the database.
		if (colDef != null && colDef.getDataType() == 3) {

			// The copy is marked as primary key, so the ColDef held by the list provider is left
			// unchanged.
			ColDef cd = new ColDef(colDef);
			cd.setPrimaryKey(true);
			dpo.putData(cd, new FieldDoubleData(sandbox, getInternalId()));

			// The condition is built from the column's full name in the database schema and the
			// id; for id 42 it reads " WHERE <column> = 42".
			StringBuffer sb = new StringBuffer();
			sb.append(" WHERE ");
			sb.append(cd.getFullName(Client.getDatabase().getSchema()));
			sb.append(" = ");
			sb.append(getInternalId());

			try {
				// A database failure is reported and turned into -1. Callers therefore see -1 for
				// a failed query, 0 when there is no suitable column, and the record count
				// otherwise.
				return PersistentObject.getCount(Client.getSessionData(), Client.getDBReqHeader(), dpo, sb.toString());
			} catch (ExtException e1) {
				ErrorProcessing.reportWithContext(e1, "Could not get the used count for type");
				return -1;
			}
		} else {
			return 0;
		}
	}

	// saves the type's name and pair values into the type's record
	public void saveFieldData(Sandbox sandbox) {

		// The record is keyed by this type's internal id through a primary-key copy of the type
		// column, as in getUsedCount.
		DynamicPersistentObject dpo = new DynamicPersistentObject(sandbox, fieldDataProviderId, 6);
		SettableTypeFieldListProvider settableTypeFieldListProvider = getFieldListProvider(sandbox);
		ColDef colDef = settableTypeFieldListProvider.getColDef(); // This field indicates the type that the object has been assigned.
		// Nothing is saved unless the type column exists and has data type 3.
		if (colDef != null && colDef.getDataType() == 3) {

			// Set the primary key for this record.
			ColDef cd = new ColDef(colDef);
			cd.setPrimaryKey(true);
			dpo.putData(cd, new FieldDoubleData(sandbox, getInternalId()));

			boolean dirty = false;

			// the name column, if there is one
			Field field = settableTypeFieldListProvider.getField();
			// The name is written only when the list provider's field is a DefaultField whose
			// column has data type 12. The value is getName, so an unnamed type writes
			// "SettableType(<id>)".
			if (field instanceof DefaultField) {
				ColDef cdName = ((DefaultField)field).getColDef();
				if (cdName != null && cdName.getDataType() == 12) {
					// Set the "name" field
					dpo.putData(cdName, new FieldStringData(sandbox, this.toString()));
					dirty = true;
				}
			}

			// Only pairs whose field is a DefaultField with a column are written; pairs of other
			// field kinds are left out of the record.
			for (ListIterator<FieldDataPair> itr = pairIterator(); itr.hasNext(); ) {
				final FieldDataPair pair = itr.next();
				final Field pairField = pair.getField();
				if (pairField instanceof DefaultField) {
					ColDef cdValue = ((DefaultField)pairField).getColDef();
					if (cdValue != null) {
						// A value column that is itself a primary key is copied and unmarked, so
						// the record key stays the type id set above and the field's own ColDef is
						// not changed.
						if (cdValue.isPrimaryKey()) {
							cdValue = new ColDef(cdValue);
							cdValue.setPrimaryKey(false);
						}
						dpo.putData(cdValue, pair.getData());
						dirty = true;
					}
				}
			}

			// Nothing is sent when no column was filled. A failed save is only printed, so the
			// caller gets no signal of it.
			if (dirty) {
				try {
					dpo.saveRemote();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * reload the data of all pairs from the given provider
	 *
	 * @param sandbox
	 * @param fieldDataProvider
	 */
	public void resolveFieldData(Sandbox sandbox, FieldDataProvider fieldDataProvider) {
		// Overwrites each pair's data with what its field fetches from the provider, with no slot.
		// The sandbox must be a FieldSandbox for the cast to succeed, and setData applies enum
		// conversion to the fetched value.
		if (fieldDataPairs != null) {
			ListIterator<FieldDataPair> itr = fieldDataPairs.listIterator();
			while (itr.hasNext()) {
				FieldDataPair fieldDataPair = itr.next();
				fieldDataPair.setData(fieldDataPair.getField().fetchData((FieldSandbox) sandbox, fieldDataProvider, (Slot) null));
			}
		}
	}

	@Override
	public String toString() {
		// toString is the display name. compareTo, the name column in saveFieldData and the lookup
		// in SettableTypeField.storeData all rely on it.
		return getName();
	}

	/**
	 * Set the name directly
	 *
	 * @param s
	 */
	@Override
	public void setName(String s) {
		// Creates the string when it is missing, as after the no-arg or identity constructor, so
		// setName works on every instance.
		if (localizedName == null) {
			localizedName = new LocalizableString();
		}
		localizedName.setValue(s);
	}

	/**
	 * get the type name, as a string in current locale
	 *
	 * @return
	 */
	@Override
	public String getName() {
		// An empty localized text also counts as no name. For example, an unnamed type with
		// internal id 42 returns "SettableType(42)".
		if (localizedName != null && localizedName.getLocalized().length() > 0) {
			return localizedName.getLocalized();
		} else {
			// no name: fall back to the internal id
			String prefix = "SettableType(";
			return prefix + internalId + ")";
		}
	}

	public void setAccessControlList(AccessControlList aclArg) {
		accessControlList = aclArg;
	}

	public AccessControlList getAccessControlList() {
		return accessControlList;
	}

	/**
	 * edit this type via a dialog box; then change it for real
	 *
	 * @param sandbox
	 * @return if the type was really marked as modified
	 */
	public boolean showEditDialog(Sandbox sandbox, boolean readOnly) {
		// The dialog edits this type with the field list provider of its data provider id.
		TypeDefDlg typedef = new TypeDefDlg(
			sandbox, getFieldListProvider(sandbox), this, readOnly);
		typedef.show();
		// apply result...
		if (!readOnly && typedef.isConfirmed()) {
			// The dialog's pair vector replaces the pairs, and markModified makes the next
			// writeExternal raise version.
			setPairs(typedef.getFieldData());
			markModified();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * create a settable type owner that has this type and its field data applied
	 */
	public SettableTypeOwner createOwner(Sandbox sandbox) {
		// The list provider supplies the owner. The type is set on it first and then its pairs are
		// applied to that same owner.
		SettableTypeFieldListProvider we = getFieldListProvider(sandbox);
		SettableTypeOwner owner = we.getOwner(sandbox);
		owner.setType(this);
		applyFieldData(sandbox, owner);
		return owner;
	}

	/**
	 * is this SettableType enabled, given current privileges and filter expression
	 */
	public boolean isEnabled(Sandbox sandbox) {
		// The ACL is checked first: a non-empty list must grant "TypeEnabled" to the current user,
		// or the type is disabled whatever the filter says.
		if (getAccessControlList() != null && !getAccessControlList().isEmpty()) {
			if (!AccessControlManager.getInstance().hasPermission(Client.getCurrentUser(), getAccessControlList(),
				"TypeEnabled")) {
				return false;
			}
		}
		// The filter is evaluated against the global provider. Only a FieldBooleanData result
		// counts, and its value decides; any other result, null included, disables the type. With
		// no ACL and no filter the type is enabled.
		if (filterField != null) {
			boolean enabled = true;
			final FieldData fd = filterField.fetchData((FieldSandbox) sandbox, (FieldDataProvider) sandbox.getGlobalProvider(), (Slot) null);
			if (fd instanceof FieldBooleanData) {
				enabled = ((FieldBooleanData) fd).getValue();
			} else {
				enabled = false;
			}
			return enabled;
		}
		return true;
	}

	@Override
	/** The type's filter, as the expression editors edit it. */
	public ExpressionField getExpression() {
		// Expression editors get the same object as getFilterExpression, so the rules there apply.
		return getFilterExpression();
	}

	public boolean setExpression(ExpressionField expression) {
		return setFilterExpression(expression);
	}

	public ExpressionField getFilterExpression() {
		// A local expression is handed out itself, so edits change this type directly. A stored
		// expression field is cloned with its default text cleared. Any other non-null field is
		// wrapped in a new FilterField parsed from its text, and no filter gives null.
		if (filterField instanceof ExpressionField && filterField.getFieldId() < 0) {
			return (ExpressionField) filterField;
		} else {
			ExpressionField f = null;
			// a stored expression field is edited as a clone
			if (filterField instanceof ExpressionField) {
				f = (ExpressionField) filterField.clone();
				f.setDefaultText("");
			} else {
				if (filterField != null) {
					// The wrapper uses the sandbox from Util and is parsed against its global
					// provider.
					final Sandbox sandbox = Util.getSandbox();
					// any other field is wrapped in a new filter expression
					f = new FilterField(sandbox, -1, -1, 4, FieldDataOperator.getParentOperator());
					f.tryParse(sandbox, sandbox.getGlobalProvider(), filterField.toString());
				}
			}
			return f;
		}
	}

	@Override
	public boolean setFilterExpression(ExpressionField f) {
		// Accepts any expression and always reports success; null clears the filter.
		filterField = f;
		return true;
	}

	/**
	 * @see #getFilterExpression()
	 */

	@Override
	public Field getFilterField() {
		return filterField;
	}

	/**
	 * @see #setFilterExpression(ExpressionField)
	 */
	@Override
	public void setFilterField(Field field) {
		// Takes any field, stored or local; the id sign decides how copyFrom and resolveReferences
		// treat it later.
		filterField = field;
	}

	public int getProviderId() {
		return fieldDataProviderId;
	}

	/**
	 * go hunting for a type of the right kind, with the same id, inside the sandbox's list
	 *
	 * @param lists
	 */
	public SettableType lookupInList(Sandbox lists) {
		// Returns the entry of the provider's type list with the same id as this one. When the
		// provider has no type list, Verify.check reports it and this instance is returned.
		PersistentTypeLists.TypeList ls = lists.getTypeList(fieldDataProviderId);
		if (ls != null) {
			return ls.findSameId(this);
		} else {
			Verify.check(false, "Couldn't find settable typeList for type=" + this + "/fdpid=" + fieldDataProviderId);
			return this;
		}

	}

	// check the field datas for a Workflowfield, get the required name, find it in workflow item lists and return id
	public long getWorkFlowItemId() {
		// Scans the pairs in order for a WorkFlowField with string data and looks the string up by
		// name in this provider's workflow item list. It returns the id of the first item found,
		// or -1 when none matches.
		long id = -1;

		for (ListIterator<FieldDataPair> itr = pairIterator(); itr.hasNext(); ) {
			FieldDataPair original = itr.next();
			// Each pair is inspected through a clone, and the clone's constructor passes its data
			// through setData again.
			FieldDataPair pair = (FieldDataPair) original.clone();
			if (FieldDataPair.fieldOf(pair) instanceof WorkFlowField) {
				if (FieldDataPair.dataOf(pair) instanceof FieldStringData) {
					FieldStringData fd = (FieldStringData) FieldDataPair.dataOf(pair);
					final String s = fd.getString();
					final Sandbox sandbox = Util.getSandbox();
					WorkFlowItem wfi = (WorkFlowItem) sandbox.getWorkFlowItemList(
						fieldDataProviderId).getByName(s);
					if (wfi != null)
						return wfi.getInternalId();
				}
			}
		}
		return id;
	}

	// ----------------------------------------------------------------------------
	// read and write external
	@Override
	public void readExternal(ObjectInput is)
		throws IOException, ClassNotFoundException {
		// The first int selects the layout. From 4 on the name is a LocalizableString, before that
		// a plain String; version is present from 1, the filter field from 2 and the ACL from 3. A
		// layout-2 stream therefore yields a filter but leaves the ACL null.
		int streamVersion = is.readInt();


		fieldDataProviderId = is.readInt();
		this.setInternalId(is.readLong());

		if (streamVersion >= 4) {
			localizedName = (LocalizableString) is.readObject();
		} else {
			localizedName = new LocalizableString((String) is.readObject());
		}
		// The pair vector is taken exactly as written, so it may be null.
		fieldDataPairs = (Vector) is.readObject();
		if (streamVersion > 0) {
			version = is.readInt();
			if (streamVersion > 1) {
				filterField = (Field) is.readObject();
				if (streamVersion > 2) {
					setAccessControlList((AccessControlList) is.readObject());
				}
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput os)
		throws IOException {

		// Always writes layout 4 so readExternal takes every branch. The order of writes here must
		// match the order of reads there.
		int streamVersion = 4;

		os.writeInt(streamVersion);

		os.writeInt(fieldDataProviderId);

		os.writeLong(getInternalId());
		os.writeObject(localizedName);
		os.writeObject(fieldDataPairs);
		// a modified type is written with the next version number
		if (modified) {
			// The counter is raised before it is written. Version 3 with modified set goes out as
			// 4, and a second write without markModified writes 4 again.
			version++;
			modified = false;
		}
		os.writeInt(version);
		// The filter is written through DummyField.toDummy.
		os.writeObject(DummyField.toDummy(filterField));
		os.writeObject(getAccessControlList());
	}

	// ---- involved in resolving on server after call sent ----
	public boolean resolveReferences(Sandbox sandbox) {
		// Every pair is resolved even after one fails, and the result is false if any pair failed.
		// The filter does not affect the result.
		boolean resolved = true;
		if (fieldDataPairs != null) {
			for (FieldDataPair pair : fieldDataPairs) {
				if (!pair.resolveAndCheck(sandbox)) {
					resolved = false;
				}
			}
		}

		if (filterField != null) {
			// A stored filter is replaced by its resolved self; a local expression is prepared in
			// place.
			if (filterField.getFieldId() > -1) {
				filterField = (Field) filterField.resolveSelf(sandbox);
			} else {
				filterField.prepare(sandbox);
			}
		}


		return resolved;
	}


	private void setFieldListProvider(SettableTypeFieldListProvider p) {
		fieldListProvider = p;
	}

	public SettableTypeFieldListProvider getFieldListProvider(Sandbox sandbox) {
		// Cached after the first lookup. The sandbox's provider for this id must be a
		// SettableTypeFieldListProvider for the cast to succeed.
		if (fieldListProvider == null) {
			fieldListProvider = (SettableTypeFieldListProvider)
				sandbox.getFieldListProvider(fieldDataProviderId);
		}
		return fieldListProvider;
	}

	// ------------- serialized form;------------------------------


	/**
	 * make a serialized reference for this item that can be used to resolve us later
	 */
	@Override
	public SerializableReferenceProvider getSerializableReference() {
		// only name, id and provider id are carried over
		SettableType result = new SettableType();
		// The LocalizableString is shared with this type, not copied.
		result.localizedName = localizedName;
		result.internalId = internalId;
		result.fieldDataProviderId = fieldDataProviderId;
		return result;
	}

	/**
	 * find the type in the sandbox's list, by name or by id depending on the sandbox's resolve mode
	 */
	@Override
	public SerializableReferenceProvider resolve(Sandbox sandbox) {
		// BY_NAME looks up the name localized in the current locale; every other mode looks up the
		// internal id. On a miss, only KEEP returns this reference, while DROP and any other mode
		// return null.
		final UnresolvableMode behavior = sandbox.getUnresolvableMode();
		ResolveMode mode = sandbox.getResolveMode();
		final SettableType resolved;
		if (mode == ResolveMode.BY_NAME) {
			resolved = sandbox.getTypeList(fieldDataProviderId).findByName(
				localizedName.getLocalized());
		} else if (mode == ResolveMode.BY_ID) {
			resolved = sandbox.getTypeList(fieldDataProviderId).findById(internalId);
		} else {
			resolved = sandbox.getTypeList(fieldDataProviderId).findById(internalId);
		}

		if (resolved == null) {
			if (behavior == UnresolvableMode.DROP) {
				return null;
			} else if (behavior == UnresolvableMode.KEEP) {
				return this;
			} else {
				return null;
			}
		} else {
			return resolved;
		}
	}

	// implements LocalizableItemContainer
	@Override
	public LocalizableString getLocalizableString() {
		// Returns the live object, so changing its value renames the type; SettableTypeNameField
		// stores names this way.
		return localizedName;
	}

	// implements LocalizableItemContainer
	@Override
	public void getLocalizableItems(Object owner, long itemId, String prefix, List<LocalizableItem> list) {
		// Adds one item keyed by the prefix plus ".Name"; for example the prefix "Type7" gives
		// "Type7.Name".
		list.add(new LocalizableItem(this, itemId, prefix + ".Name", getLocalizableString()));
	}

	@Override
	public boolean referencesItem(Object o) {
		// Checks the filter, then each pair's field, then the ACL by identity. The pair data are
		// not examined.
		if (Field.refersTo(filterField, o)) {
			return true;
		}

		if (fieldDataPairs != null) {
			for (FieldDataPair pair : fieldDataPairs) {
				if (Field.refersTo(pair.getField(), o)) {
					return true;
				}
			}
		}

		// note: only a 'test' for identity
		if (accessControlList == o) {
			return true;
		}
		return false;
	}

	/**
	 * Static accessors that let the nested field classes read these private members of a type.
	 */
	public static LocalizableString localizedNameOf(
		final SettableType type) {
		return type.localizedName;
	}

	public static Field filterFieldOf(
		final SettableType type) {
		return type.filterField;
	}


	/**
	 * Combo-box cell editor with a button that lists the ACLs of the type list for providerId.
	 * With directSelect the button stores the selected ACL into that list; without it the button
	 * opens a dialog to manage the list and then selects an item or cancels.
	 */
	public static class ACLEditor extends GridCellWithButtonEditor implements ActionListener {

		public Sandbox sandbox;

		public int providerId;

		public boolean directSelect = true;

		public ACLEditor(Sandbox sandbox, int providerId, boolean directSelect) {
			super(new GridCellComboBoxEditor());
			this.getButton().addActionListener(this);
			this.sandbox = sandbox;
			this.providerId = providerId;
			this.directSelect = directSelect;
			refresh();
		}

		public PersistentTypeLists.TypeList.TypeACLList getAclList() {
			// Looked up on each call rather than cached, so it always reads the sandbox's current
			// type list.
			return sandbox.getTypeList(providerId).acls;
		}

		public void refresh() {
			// Rebuilds the combo model from the current ACL list and puts the earlier selection
			// back, so ACLs added or renamed in the dialog appear without losing the choice.
			GridCellComboBoxEditor cbEditor = ((GridCellComboBoxEditor) this.getEditor());
			Object originalSelectedObject = (cbEditor.getValue3());
			cbEditor.setModel(new IteratorListModel(getAclList().extIterator(), true));
			cbEditor.setValue3(originalSelectedObject);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (directSelect) {
				// Only a MutableNamedItem selection is stored; other values are ignored.
				Object value = ((GridCellComboBoxEditor) this.getEditor()).getValue3();
				if (value instanceof MutableNamedItem) {
					getAclList().storeItem(sandbox, (MutableNamedItem) value, true);
				}
			} else {
				NamedItemListDialog dlg = new NamedItemListDialog(sandbox,
					resourceBundle.getString("Types_Permission_Lists"), getAclList());
				dlg.setHelpId("dlgAccessManager");
				dlg.show();
				// The model is refreshed before the selection is read. A chosen item ends editing
				// with that value. With no choice but a changed list, a value change is fired and
				// editing is cancelled; otherwise editing is only cancelled.
				refresh();
				MutableNamedItem item = dlg.getSelectedItem();
				if (item != null) {
					((GridCellComboBoxEditor) this.getEditor()).setValue3(item);
					stopEditing();
				} else if (dlg.isChanged()) {
					fireValueChanged();
					fireEditingCancelled();
				} else {
					fireEditingCancelled();
				}
			}
		}
	}

	/**
	 * An assignment of a field and field data.
	 */
	public static class FieldDataPair implements Cloneable, Externalizable {
		public static final long serialVersionUID = -2076327789526795009L;

		public FieldDataPair() {
		}

		public FieldDataPair(Field f, FieldData fd) {
			// The field is set before the data because setData decides on enum conversion from the
			// field.
			setField(f);
			setData(fd);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(field);
			sb.append("=");
			sb.append(data);
			return sb.toString();
		}

		// ---- externalizable support
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt(); // stream version, not used
			// The field is read through DummyField.readField, the counterpart of toDummy in
			// writeExternal; resolveAndCheck later swaps it for the sandbox's field.
			field = DummyField.readField(in);
			data = (FieldData) in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0); // stream version
			out.writeObject(DummyField.toDummy(field));
			out.writeObject(data);
		}


		/**
		 * Returns false when either part is null, the field does not resolve, or the data fail to
		 * resolve. The field is replaced before the data check, so a failing data resolve still
		 * leaves the resolved field in place.
		 */
		public boolean resolveAndCheck(FieldSandbox sandbox) {
			if (field == null || data == null) {
				return false;
			}
			Field f = (Field) field.resolveSelf(sandbox);
			if (f != null) {
				field = f;

				if (!data.resolve(sandbox)) {
					return false;
				}
				return true;
			}
			return false;
		}


		@Override
		public Object clone() {
			// Shares the field and data objects and runs setData again, so the clone's data may be
			// an enum wrapper where the original held plain data.
			return new FieldDataPair(getField(), getData());
		}

		private Field field;
		private FieldData data;

		public void setField(Field f) {
			field = f;
		}

		public Field getField() {
			return field;
		}

		/**
		 * When the field supplies enum values, directly or through a value map, data whose text
		 * parses to a known value (neither null nor NO_MATCH) is rewrapped as enum string data
		 * with the same text. Otherwise the data is kept unchanged. fd must not be null in the
		 * enum case, since its text is read.
		 */
		public void setData(FieldData fd) {

			FieldStringData.EnumValueProvider evp = null;

			if (field instanceof FieldStringData.EnumValueProvider) {
				evp = (FieldStringData.EnumValueProvider) field;
			} else if (field instanceof ValueMapProvider) {
				evp = new FieldStringData.EnumValueProviderHelper((ValueMapProvider) field);
			}
			if (evp != null) {
				final String dataStr = fd.toString();
				// convert the data into an enum value when the text is a known value
				final Object value = evp.parseValue(fd.getSandbox(), dataStr);
				if(value!=null && value!=FieldStringData.EnumValueProvider.NO_MATCH)
					fd = new FieldStringData.WithEnumValue(fd.getSandbox(), dataStr, evp);
			}

			data = fd;
		}

		public FieldData getData() {
			return data;
		}

		/**
		 * Static accessors that read the members directly, bypassing the getters.
		 */
		public static Field fieldOf(FieldDataPair pair) {
			return pair.field;
		}

		public static FieldData dataOf(FieldDataPair pair) {
			return pair.data;
		}
	}


	// ---------------------------------------------------------------------------------------------------
	/**
	 * supplies the owner, name field and type column of a kind of settable type
	 */
	public interface SettableTypeFieldListProvider extends FieldListProvider {
		/**
		 * Supplies the owner that createOwner sets this type on and then applies the pairs to.
		 */
		public SettableTypeOwner getOwner(Sandbox sandbox);

		/**
		 * Field whose DefaultField column saveFieldData fills with the type name when that column
		 * has data type 12.
		 */
		public Field getField();

		/**
		 * Column that holds a record's type id. getUsedCount and saveFieldData act only when its
		 * data type is 3.
		 */
		public ColDef getColDef();


		SettableType resolveType(SettableType type);

	}


	// ---------------------------- fields that show and edit types


	static public class SettableTypeField extends DefaultField
		implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, ValueMapProvider {
		public static final long serialVersionUID = -1L;

		public SettableTypeField() //Externalizable
		{
		}

		public SettableTypeField(Sandbox sandbox, int fieldId, int providerId, ResourceBundle bundle, String name, XMLFieldItem item) {
			super(fieldId, providerId, 1, bundle, name, item, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			// The sandbox is kept because getValueList and getValueMap take no sandbox argument.
			// After the no-arg constructor it is null, and getValueList then returns null.
			this.sandbox = sandbox;
		}

		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext ctx)
			throws FieldPutDataException {

			// Only owners are changed; any other provider is ignored without error. When findType
			// returns null, the owner's type is cleared and no pairs are applied.
			if (fieldDataProvider instanceof SettableTypeOwner) {
				SettableType type = ((Sandbox) sandbox).findType(
					getProviderId(), fieldData.toString());
				((SettableTypeOwner) fieldDataProvider).setType(type);
				if (type != null) {
					type.applyFieldData((Sandbox) sandbox, fieldDataProvider);
				}
			}
		}


		private Object getOwnerType(FieldDataProvider fieldDataProvider) {
			if (fieldDataProvider instanceof SettableTypeOwner) {
				return ((SettableTypeOwner) fieldDataProvider).getType(sandbox);
			}
			return null;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot holder) {
			// Gives empty text when the provider is not an owner or has no type.
			final SettableType type = (SettableType) getOwnerType(provider);
			return new FieldStringData(sandbox, type != null ? type.toString() : "");
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer c) {
			return new GridCellComboBoxRenderer();
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			// The combo lists the sandbox's types for this field's provider id.
			return new GridCellComboBoxEditor(new IteratorListModel(container.getSandbox().typeIterator(getProviderId()), true));
		}

		@Override
		public List getValueList() {
			if (sandbox != null) {
				List l = new LinkedNodeList();
				// Copies the type iterator into a new list, so the caller gets a snapshot.
				for (ExtIterator itr = sandbox.typeIterator(getProviderId()); itr.hasNext(); ) {
					Object item = itr.next();
					l.add(item);

				}
				return l;
			}
			return null;

		}

		@Override
		public Map getValueMap() {
			return sandbox.typeMap(getProviderId());
		}

		public Sandbox sandbox;
	}

	/**
	 * Field that shows and edits the name of the owner's type.
	 */
	public static class SettableTypeNameField extends DefaultField implements FieldGridCellRendererProvider {

		private static final long serialVersionUID = 3730777458516654111L;

		public SettableTypeNameField() {
			// Built with ids -1 and -1, so the field is local to this class rather than a stored
			// field.
			super(-1, -1, 0, resourceBundle, "Type_Name", new FieldStringData(), FieldDataOperator.getParentOperator());
		}


		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot holder, FieldContext ctx) {
			return true;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot holder) {
			if (provider instanceof SettableTypeOwner) {
				final SettableType type = ((SettableTypeOwner) provider).getType(sandbox);
				if (type != null) {
					return new FieldStringData(sandbox, type.getName());
				}
			}
			return null;
		}

		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext ctx)
			throws FieldPutDataException {
			// Throws the empty-name message for null or blank text, and also when the data's
			// isEditable returns true.
			if (fieldData == null || fieldData.isEditable() || fieldData.toString().trim().length() == 0) {
				throw new FieldPutDataException(resourceBundle.getString("Type_name_can_not_be_empty"));
			} else {
				// make sure new name is not conflicting with existing one, else throw exception
				if (fieldDataProvider instanceof SettableTypeOwner) {
					final String name = fieldData.toString().trim();
					final SettableType schedule = ((SettableTypeOwner) fieldDataProvider).getType(sandbox);

					// look for conflict name for that list
					if (sandbox != null) {
						// Names are checked against the type list of the type's own provider id.
						final int sid = schedule.fieldDataProviderId;
						final long id = schedule.getInternalId();
						final PersistentTypeLists.TypeList ls = ((Sandbox)sandbox).getTypeList(sid);

						for (SettableType type : (Iterable<SettableType>) ls) {
							// The comparison ignores case and skips the type being renamed, found
							// by id. Renaming "Alpha" to "ALPHA" is therefore allowed, but "alpha"
							// is rejected when another type already has it. The trimmed name is
							// what gets stored.
							if (type.getInternalId() != id && localizedNameOf(type).getLocalized().compareToIgnoreCase(name) == 0) {
								throw new FieldPutDataException(MessageFormat.format(resourceBundle.getString("The_name_0_has_already"), name));
							}
						}
					}

					// save it
					localizedNameOf(schedule).setValue(name);
				}
			}
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer c) {
			// In solution mode the cell is a label bound to the owner's type, and the provider is
			// cast to SettableTypeOwner without a check.
			if (Client.isSolutionMode()) {
				final SettableType obj = ((SettableTypeOwner) c.getFieldDataProvider()).getType(c.getSandbox());
				SolutionGridCellLabelRenderer renderer = new SolutionGridCellLabelRenderer(c.getSandbox());
				renderer.setBoundValue(obj);
				return renderer;
			}
			return super.getRenderer(c);
		}
	}


	/**
	 * Field that shows and edits the filter expression of the owner's type.
	 */
	public static class SettableTypeFilterField
		extends DefaultField implements FieldGridCellEditorProvider, Criteria {

		private static final long serialVersionUID = -786184718816061156L;

		public SettableTypeFilterField() {
			super(-1, -1, 0, resourceBundle, "Type_Filter", new FieldStringData(),
				FieldDataOperator.getParentOperator());
		}

		// implements Criteria; used to select fields appropriate for filtering
		@Override
		public boolean accepts(Object obj) {
			if (obj instanceof Field) {
				final Field f = (Field) obj;
				// Only fields with data type 3 pass, the same data type the editor below offers.
				if (f.getDataType() == 3) {
					return true;
				}
			}
			return false;
		}


		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			final FieldDataProvider fp = container.getFieldDataProvider();
			if (fp instanceof SettableTypeOwner) {
				final SettableType settable = ((SettableTypeOwner) fp).getType(container.getSandbox());

				// The editor edits the owner's type as its expression provider, offers fields of
				// data type 3 and expects a FieldBooleanData result, the only kind that isEnabled
				// accepts as true.
				final ExpressionGridCellEditor ge =
					new ExpressionGridCellEditor(container.getSandbox(), container.getSandbox().getGlobalProvider(),
						settable, new DefaultFieldListProvider.FieldDataTypeCriteria(
						3), new FieldBooleanData(), true);
				return ge;
			}
			return null;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer c) {
			final FieldDataProvider fp = c.getFieldDataProvider();
			if (fp instanceof SettableTypeOwner) {
				return new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
			}
			return null;
		}

		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot holder, FieldContext ctx) {
			return true;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot holder) {
			if (provider instanceof SettableTypeOwner) {
				final SettableType type = ((SettableTypeOwner) provider).getType(sandbox);
				if (type != null) {
					final Field field = filterFieldOf(type);
					// Shows the filter's text, or empty text when the type has no filter.
					return new FieldStringData(sandbox, field != null ? field.toString() : "");
				}
			}
			return null;
		}

		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, final FieldData fieldData, Slot slot, FieldContext ctx)
			throws FieldPutDataException {

			if (fieldDataProvider instanceof SettableTypeOwner) {
				Field field = null;
				// Blank text clears the filter. Other text is looked up through the global
				// provider's findField, and whatever it returns, null included, becomes the
				// filter.
				if (fieldData != null && !fieldData.toString().trim().isEmpty()) {
					field = ((Sandbox) sandbox).getGlobalProvider().findField(fieldData.toString(), null);
				}

				((SettableTypeOwner) fieldDataProvider).getType(sandbox).setFilterField(field);
			} else {
				// Providers that are not owners are rejected with an error.
				throw new FieldPutDataException(resourceBundle.getString("Trying_to_set_a_Type_Filter"));
			}
		}
	}


	/**
	 * Provider of records that carry a SettableType. The type, name, filter and permission fields
	 * read and change the type through it.
	 */
	static public interface SettableTypeOwner extends FieldDataProvider {
		public SettableType getType(FieldSandbox sandbox);

		public void setType(SettableType type);
	}


	public static class SettableTypePermissionField extends DefaultField implements FieldGridCellEditorProvider {

		private static final long serialVersionUID = -7394190145923745633L;

		public SettableTypePermissionField() {
			super(-1, -1, 0, resourceBundle, "Type_Permission", new FieldStringData(), FieldDataOperator.getParentOperator());
		}

		/**
		 * edit the permission list with an ACL combo box
		 */
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			// directSelect is false, so the button opens the management dialog instead of storing
			// the selection.
			return new ACLEditor(container.getSandbox(), container.getFieldDataProvider().getFieldDataProviderId(), false);
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer c) {
			if (c.getFieldDataProvider() instanceof SettableTypeOwner) {
				return new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
			}
			return null;
		}

		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot holder, FieldContext ctx) {
			return true;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot holder) {
			if (provider instanceof SettableTypeOwner) {
				final SettableType type = ((SettableTypeOwner) provider).getType(sandbox);
				if (type != null) {
					// Shows the ACL's text, or empty text when the type has none.
					final String typeStr = (type.getAccessControlList() != null) ?
						type.getAccessControlList().toString() : "";
					return new FieldStringData(sandbox, typeStr);
				}
			}
			return null;
		}

		@Override
		public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext ctx)
			throws FieldPutDataException {
			SettableType instance = null;
			if (fieldDataProvider instanceof SettableTypeOwner) {
				instance = ((SettableTypeOwner) fieldDataProvider).getType(sandbox);
			}
			if (instance != null) {


				boolean okay = false;
				AccessControlList item = null;
				// Blank text clears the ACL, since item stays null. Any other text must name an
				// ACL in the provider's type list; an unknown name leaves the current ACL
				// unchanged without an error.
				if (fieldData.toString().trim().length() == 0) {
					// clear it if it was set
					okay = true;
				} else {
					PersistentTypeLists.TypeList list = ((Sandbox)sandbox).getTypeList(fieldDataProvider.getFieldDataProviderId());
					if (list != null) {
						final PersistentTypeLists.TypeList.TypeACLList acls = list.acls;
						item = (AccessControlList) acls.getByName(fieldData.toString());
					}
					okay = (item != null);
				}
				if (okay) {
					instance.setAccessControlList(item);
				}

			} else {
				// A provider that is not an owner, or one without a type, is rejected with an
				// error.
				throw new FieldPutDataException(resourceBundle.getString("Trying_to_set_Type_Permissions"));
			}
		}

	}
}
