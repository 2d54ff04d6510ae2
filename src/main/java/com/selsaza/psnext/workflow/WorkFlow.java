/*
 * Holds one workflow definition: a name, an internal id, enabled, approval, locked and final
 * flags, a list of actions and a list of validation items, each a Field checked when a command
 * creates or saves. copyFrom copies instances and clones both lists. Externalizable stores them in
 * a versioned layout: version 3 is written, and readExternal also accepts lower versions, turning
 * their older enabled and field data into validation items. After loading, resolveFields swaps
 * stored fields for resolved ones and drops validation items whose field cannot be resolved.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.SampleProject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * The Class WorkFlow.
 */
public class WorkFlow implements NamedItem, Externalizable, InternalIdProvider {

	/** The messages. */
	static public ResourceBundle messages = ExtResourceBundle
			.forBaseName("workflow.WorkFlow");

	/** The Constant serialVersionUID. */
	public static final long serialVersionUID = 2956424109467899627L;

	/** The name. */
	private String name;

	/** The internal id. */
	private long internalId;

	/**
	 * One condition: a Field plus flags saying whether it is checked when a command creates,
	 * saves, or both.
	 */
	static public class ValidationItem implements Externalizable,
			ItemReferencer {
		public static final long serialVersionUID = 1;
		private Field field;
		private boolean appliesToCreate;
		private boolean appliesToUpdate;

		/**
		 * This is also the constructor Externalizable reading uses, so a read that fails partway
		 * leaves a null field with create off and update on.
		 */
		public ValidationItem() {
			this(null, false, true);
		}

		public ValidationItem(Field f, boolean doesApplyToCreate,
				boolean doesApplyToUpdate) {
			field = f;
			appliesToCreate = doesApplyToCreate;
			appliesToUpdate = doesApplyToUpdate;
		}

		/**
		 * Only fields with a negative id are cloned; any other field is shared by both items.
		 */
		public ValidationItem(ValidationItem that) {
			// different from default Clone - Field is cloned

			if (that.field != null && that.field.getFieldId() < 0)
				field = (Field) that.field.clone();
			else
				field = that.field;
			appliesToCreate = that.appliesToCreate;
			appliesToUpdate = that.appliesToUpdate;
		}

		public Object clone() {
			return new ValidationItem(this);
		}

		/**
		 * Returns true whenever the item does not apply: no field, a field of another provider, or
		 * a command kind the flags exclude. Example: a create-only command against the default
		 * item (create off, update on) passes without reading data. When the item applies, it
		 * passes only if the field yields FieldBooleanData holding true; any other data, false, or
		 * a FieldGetDataException fails it.
		 */
		public boolean evaluate(FieldSandbox sandbox,
				FieldDataProvider fieldDP, boolean doesCommandCreate,
				boolean doesCommandSave) {

			if (field != null
					&& field.getProviderId() == fieldDP
							.getFieldDataProviderId()
					&& ((doesCommandCreate && appliesToCreate) || (doesCommandSave && appliesToUpdate))) {
				boolean result = false;
				try {
					FieldData fd = field.getData(sandbox, fieldDP, null,
							fieldDP.getSummaryIterator(), null);
					if ((fd instanceof FieldBooleanData)
							&& ((FieldBooleanData) fd).getValue())
						result = true;
				} catch (FieldGetDataException e) {
					result = false;
				}
				return result;
			} else {
				return true;
			}
		}

		/**
		 * Layout: version int 0, the field as returned by DummyField.toDummy, then the create and
		 * update flags, which readExternal reads back in the same order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			out.writeObject(DummyField.toDummy(field));
			out.writeBoolean(appliesToCreate);
			out.writeBoolean(appliesToUpdate);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			int version = in.readInt();
			// ignore errors
			try {
				field = (Field) in.readObject();
				appliesToCreate = in.readBoolean();
				appliesToUpdate = in.readBoolean();
			} catch (Throwable e) {
			}
		}

		/**
		 * A dummy field with provider 1 and id 56 is replaced by a filter built from the sample
		 * project over that single field, and that branch casts fs to Sandbox, so fs must be one.
		 * Every other field goes through Field.validateField. A false result means the field ended
		 * up null, and resolveAll then drops the item.
		 */
		public boolean resolveField(FieldSandbox fs,
				HashSet seenSet) {
			if (field instanceof DummyField
					&& field.getProviderId() == 1
					&& field.getFieldId() == 56) {
				final SampleProject sp = ((Sandbox) fs).getSampleProject();
				FilterFieldBuilder builder = new FilterFieldBuilder(fs, sp);
				// make a filter for the single field 56
				final LinkedNodeList linked = new LinkedNodeList<Field>();
				linked.add(FieldSandboxUtilities.getFieldById(sp, 56));
				field = builder.buildFilter(null, null, -1, 4,
						linked, FieldDataOperator.getParentOperator());

			} else
				field = Field.validateField(fs, field, seenSet);
			return (field != null);
		}

		public boolean referencesItem(Object item) {
			if (Field.refersTo(field, item))
				return true;
			else
				return false;
		}

		/**
		 * @return Returns the field.
		 */
		public FilterField getFilterField() {
			// Throws ClassCastException if the field is not a FilterField; a null field comes back
			// as null.
			return (FilterField) field;
		}

		/**
		 * @param field
		 *            The field to set.
		 */
		public void setFilterField(FilterField field) {
			this.field = field;
		}

		/**
		 * @return Returns the appliesToCreate.
		 */
		public boolean isAppliesToCreate() {
			return appliesToCreate;
		}

		/**
		 * @param appliesToCreate
		 *            The appliesToCreate to set.
		 */
		public void setAppliesToCreate(boolean appliesToCreate) {
			this.appliesToCreate = appliesToCreate;
		}

		/**
		 * @return Returns the appliesToUpdate.
		 */
		public boolean isAppliesToUpdate() {
			return appliesToUpdate;
		}

		/**
		 * @param appliesToUpdate
		 *            The appliesToUpdate to set.
		 */
		public void setAppliesToUpdate(boolean appliesToUpdate) {
			this.appliesToUpdate = appliesToUpdate;
		}

		/**
		 * Static accessor that lets list code read the raw field without the FilterField cast in
		 * getFilterField.
		 */
		static public Field fieldOf(ValidationItem item) {
			return item.field;
		}
	}

	static public class ValidationItemList extends LinkedNodeList implements
			Externalizable, ItemReferencer {
		public static final long serialVersionUID = 1;

		public ValidationItemList() {
		}

		/**
		 * Clones each item, so the two lists never share ValidationItem objects, although items
		 * can still share fields whose id is not negative.
		 */
		public ValidationItemList(ValidationItemList that) {
			ExtIterator it = that.extIterator();
			it.reset();
			while (it.hasNext())
				add(((ValidationItem) it.next()).clone());
		}

		public Object clone() {
			return new ValidationItemList(this);
		}

		/**
		 * Layout: version 0, the item count, then each item; readExternal reads exactly that many
		 * items, so the count must match what follows.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			out.writeInt(size());
			ExtIterator it = extIterator();
			it.reset();
			while (it.hasNext())
				out.writeObject((ValidationItem) it.next());
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			int version = in.readInt();
			int count = in.readInt();

			for (int i = 0; i < count; i++)
				add((ValidationItem) in.readObject());
		}

		/**
		 * Removes, through the iterator so the walk can continue, each item whose field cannot be
		 * resolved; returns true even when items were dropped.
		 */
		public boolean resolveAll(FieldSandbox fs, HashSet seenSet) {
			ExtIterator it = extIterator();
			it.reset();
			while (it.hasNext()) {
				ValidationItem vi = (ValidationItem) it.next();
				if (!vi.resolveField(fs, seenSet))
					it.remove();
			}
			return true;
		}

		public boolean referencesItem(Object item) {
			ExtIterator it = extIterator();
			it.reset();
			while (it.hasNext()) {
				ValidationItem vi = (ValidationItem) it.next();
				if (vi.referencesItem(item))
					return true;
			}
			return false;
		}

		/**
		 * True if any item has a non-null field from the given provider; items without a field are
		 * skipped.
		 */
		public boolean hasFieldOfProvider(int providerId) {
			final ExtIterator it = extIterator();
			it.reset();
			while (it.hasNext()) {
				final ValidationItem vi = (ValidationItem) it.next();
				if (ValidationItem.fieldOf(vi) != null && ValidationItem.fieldOf(vi).getProviderId() == providerId)
					return true;
			}
			return false;
		}

	}

	/** The enabled flag. */
	private boolean enabledFlag;

	/** The approval flag. */
	private boolean approvalFlag;

	/** The locked flag. */
	private boolean lockedFlag;

	/** The final flag. */
	private boolean finalFlag;

	/** The actions. */
	private LinkedNodeList actions;

	/** Validation Items */
	private ValidationItemList validationItems;

	/**
	 * Instantiates a new work flow.
	 */
	public WorkFlow() {
		// Starts with id -1 and an empty name; Externalizable reading also runs this constructor,
		// which gives readExternal an empty validation list to add to.
		this(-1L, "", new LinkedNodeList());
	}

//-------------------------------------------------------
	// Private Constructor
	//-------------------------------------------------------
	private WorkFlow(final long workFlowId, final String nameArg,
			final LinkedNodeList actionList) {
		name = nameArg;
		internalId = workFlowId;
		enabledFlag = false;
		approvalFlag = false;
		lockedFlag = false;
		finalFlag = false;
		actions = actionList;
		validationItems = new ValidationItemList();
	}

//-------------------------------------------------------
	// Copy Constructor
	//-------------------------------------------------------
	public WorkFlow(final WorkFlow that) {
		copyFrom(that);
	}

	public boolean equals(final Object obj) {
		// A String argument is compared with the name, so a workflow equals its own name; any
		// other argument falls back to Object.equals, which is identity.
		if (obj instanceof String)
			return name.equals((String) obj);
		else
			return super.equals(obj);
	}

	//-------------------------------------------------------
	// clone
	//-------------------------------------------------------
	public Object clone() {
		return new WorkFlow(this);
	}

	//-------------------------------------------------------
	// getName
	//-------------------------------------------------------
	public String getName() {
		return name;
	}

	//-------------------------------------------------------
	// toString
	//-------------------------------------------------------
	public String toString() {
		return name;
	}

	//-------------------------------------------------------
	// copyFrom - no parameter validation
	//-------------------------------------------------------
	public void copyFrom(final WorkFlow that) {
		name = that.name;
		internalId = that.internalId;
		enabledFlag = that.enabledFlag;
		approvalFlag = that.approvalFlag;
		lockedFlag = that.lockedFlag;
		finalFlag = that.finalFlag;
		// Both lists are cloned rather than shared, and validation items are copied one by one
		// through the ValidationItemList copy constructor.
		actions = (LinkedNodeList) that.actions.clone();
		validationItems = (ValidationItemList) that.validationItems.clone();
	}

	//-------------------------------------------------------
	// writeExternal
	//-------------------------------------------------------
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 3 layout: name, id, enabled, approval, actions, locked, final, validation items;
		// readExternal reads these in the same order.
		out.writeInt(3);
		out.writeObject(name);
		out.writeLong(internalId);
		out.writeBoolean(enabledFlag);
		out.writeBoolean(approvalFlag);
		out.writeObject(actions);
		out.writeBoolean(lockedFlag);
		out.writeBoolean(finalFlag);
		out.writeObject(validationItems);
	}

	//-------------------------------------------------------
	// readExternal
	//-------------------------------------------------------
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Older layouts: versions below 3 have an extra boolean before enabledFlag, version 0 has
		// no locked or final flags (they stay false), and only version 3 stores the validation
		// list.
		int version = in.readInt();
		name = (String) in.readObject();
		internalId = in.readLong();
		boolean enabledDummyFlag = false;
		if (version < 3)
			enabledDummyFlag = in.readBoolean();
		enabledFlag = in.readBoolean();
		approvalFlag = in.readBoolean();
		actions = (LinkedNodeList) in.readObject();

		if (version >= 1) {
			lockedFlag = in.readBoolean();
			finalFlag = in.readBoolean();
		}

		if (version >= 3) {
			validationItems = (ValidationItemList) in.readObject();
		} else {
			// Example: a version 2 stream with that extra boolean true gets an update-only item on
			// DummyField(1, 56), then one more update-only item if the stored field is not null.
			// This relies on validationItems already having been created by the no-argument
			// constructor.
			if (enabledDummyFlag) {
				Field f = new DummyField(1, 56);
				validationItems.add(new ValidationItem(f, false, true));
			}

			if (version == 2) {
				Field f = DummyField.readField(in);
				if (f != null)
					validationItems.add(new ValidationItem(f, false, true));
			}
		}
	}

	/**
	 * Gets the internal id.
	 * 
	 * @return Returns the internalId.
	 */
	public long getInternalId() {
		return internalId;
	}

	/**
	 * Checks if is approval.
	 * 
	 * @return Returns the approvalFlag.
	 */
	public boolean isApproval() {
		return approvalFlag;
	}

	/**
	 * Checks if is enabled.
	 * 
	 * @return Returns the enabledFlag.
	 */
	public boolean isEnabled() {
		return enabledFlag;
	}

	/**
	 * Checks if is locked.
	 * 
	 * @return Returns the lockedFlag.
	 */
	public boolean isLocked() {
		return lockedFlag;
	}

	/**
	 * Checks if is final.
	 * 
	 * @return Returns the finalFlag.
	 */
	public boolean isFinal() {
		return finalFlag;
	}

	/**
	 * Sets the internal id.
	 */
	public void setInternalId(long newId) {
		internalId = newId;
	}

	public ValidationItemList getValidationItems() {
		return validationItems;
	}

	/**
	 * Treats every element of actions as a Field and asks each for resolveSelf; when a different
	 * object comes back, the old one is removed and the new one, if not null, is added through the
	 * iterator. seenSet goes only to validation item resolution, and the result is always true.
	 */
	public boolean resolveFields(Sandbox sandbox, HashSet seenSet) {
		ExtListIterator it = actions.extListIterator();
		it.rewind();
		while (it.hasNext()) {
			final Field old = (Field) it.next();
			final Field nuu = (Field) old.resolveSelf(sandbox);
			if (nuu != old) {
				it.remove();
				if (nuu != null)
					it.add(nuu);
			}
		}
		validationItems.resolveAll(sandbox, seenSet);
		return true;
	}

}
