package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.ViewColumn;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FieldConstants;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;
import com.selsaza.psnext.util.SortableObject;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public abstract class Field
		implements
		com.selsaza.psnext.util.NamedItem,
		Externalizable,
		DefaultValueProvider,
		FieldReferenceResolver,
		Comparable,
		SortableObject,
		ItemReferencer,
		SerializableReferenceProvider {

	public static Log log = Log.getLoggerFor(Field.class);

	public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.Field");

	public static final long serialVersionUID = 3641972631607329291L;

	private int providerId;
	private int fieldId;
	private FieldData data;
	/** The format the value is written with under the field's alias (XML export), or null. */
	private transient FieldFormat aliasFormat;
	private String label;
	private int flags;
	private int options;
	private Object extraBits;
	/** The field's help topic id; null = none. */
	private transient String helpID;

	public Field() {
		this(-1, -1, 0, null);
	}

	public FieldData getValue(Sandbox scope) {
		// Only fields with provider id 0 or -1 answer here; any other provider id always returns
		// null.
		if (this.providerId == 0 || this.providerId == -1) {
			if (scope == null)
				scope = (Sandbox) this.getFieldData().getSandbox();
			if (scope != null)
				return getValueFor(scope, scope.getRootDataProvider());
		}
		return null;
	}

	@Override
	public FieldData getValueFor(Sandbox aScope, FieldDataProvider aFieldDataProvider) {
		// A provider of another kind is resolved to the matching provider for this field first; a
		// null result gives null.
		if (aFieldDataProvider.getFieldDataProviderId() != this.getProviderId())
			aFieldDataProvider = FieldIteratorProvider.resolveFieldDataProvider(aScope, aFieldDataProvider, this.getProviderId());
		if (aFieldDataProvider != null)
			return fetchData((FieldSandbox) aScope, aFieldDataProvider, null);
		else
			return null;
	}

	/*
	 * Remaps the provider id through the given table, once per field. Returns true if this field had not been visited before.
	 */
	public boolean remapIds(Map<Long, Long> aRemapTable, Set<Field> alreadyTouched) {
		boolean updated = false;
		if (!alreadyTouched.contains(this)) {
			// A provider id with no entry in the table is left as it is, but the field still
			// counts as visited.
			Long targetId = aRemapTable.get(Util.toLong((long) this.providerId));
			if (targetId != null) {
				this.providerId = targetId.intValue();
			}
			// Remembering the field lets a caller walk a graph with shared fields and remap each
			// one only once.
			alreadyTouched.add(this);
			updated = true;
		}
		return updated;
	}

	public String getHelpID() {
		return helpID;
	}

	public void setHelpID(String helpID) {
		this.helpID = helpID;
	}

	public boolean hasNoProvider() {
		return this.providerId == 0 || this.providerId == -1;
	}

	/**
	 * Whether the field's values are read from an object of its provider kind (a task, a file, an
	 * issue ...), not from the sandbox's globals or the row shown (see hasNoProvider).
	 */
	public boolean isProviderField() {
		return !hasNoProvider();
	}

	/**
	 * Whether a labor assignment (provider 5) gives this field a value: the field is of the
	 * assignment's own kind, of a kind it belongs to (task, project, resource ...) or global.
	 */
	public boolean appliesToAssignments() {
		int pid = getProviderId();
		return pid >= 0 && pid < FieldListProvider.PROVIDER_COUNT && FieldListProvider.relations[5][pid] == 1;
	}

	public void remapProvider(int oldId, int newId) {
		if (this.providerId == oldId)
			this.providerId = newId;
	}

	@Override
	public String toString() {
		return getName();
	}

	/*
	 * Orders by provider id first, then by name.
	 */
	@Override
	public int compareTo(Object aField) {
		if (aField instanceof Field) {
			// The int difference can overflow for provider ids far apart in sign and then give the
			// wrong order.
			int delta = this.getProviderId() - ((Field) aField).getProviderId();
			if (delta < 0)
				return -1;
			else if (delta > 0)
				return 1;
		}
		// A non-field argument, or a field with the same provider id, is ordered by name.
		return Util.compareStrings(toString(), aField.toString());
	}

	public boolean sameAs(SortableObject aField) {
		return this == (Object) aField;
	}

	public boolean isGridCellEditorProvider() {
		return (this instanceof FieldGridCellEditorProvider);
	}

	public boolean isGridCellRendererProvider() {
		return (this instanceof FieldGridCellRendererProvider);
	}

	/** Whether the field gives its own cell renderer / editor for grids. */
	public boolean hasCellRenderer() {
		return isGridCellRendererProvider();
	}

	public boolean hasCellEditor() {
		return isGridCellEditorProvider();
	}

	public boolean hasRenderer() {
		return hasCellRenderer();
	}

	public boolean hasEditor() {
		return hasCellEditor();
	}

	/** The field's own grid cell editor, null for the grid's. Fields give it in getCellEditor. */
	public GridCellEditor getEditor(FieldCellEditorContainer aContainer) {
		return getCellEditor(aContainer);
	}

	public GridCellEditor getCellEditor(FieldCellEditorContainer aContainer) {
		return null;
	}

	/** The field's own grid cell renderer, null for the grid's. Fields give it in getCellRenderer. */
	public GridCellRenderer getRenderer(FieldCellRendererContainer aContainer) {
		return getCellRenderer(aContainer);
	}

	public GridCellRenderer getCellRenderer(FieldCellRendererContainer aContainer) {
		return null;
	}

	public GridCellRenderer createRenderer(FieldCellRendererContainer aContainer) {
		return getRenderer(aContainer);
	}

	public ExpressionField getExpressionField() {
		return null;
	}

	public boolean evaluatesTrue() {
		ExpressionField expressionField = getExpressionField();
		if (expressionField != null) {
			return expressionField.hasFlaggedOperator();
		}
		return false;
	}

	public int getCompositeId() {
		// Example: provider 3 and field 42 give 42 + 3000000 + 2000000 = 5000042. Field ids of a
		// million or more overlap the next provider.
		return (getFieldId() + (getProviderId() * 1000000 + 2000000));
	}

	/*
	 * Provider id and field id, each written in base 62.
	 */
	public String getCompositeKey() {
		// The two parts are joined with no separator, so their lengths decide where the split
		// falls; the key cannot be parsed back into its parts.
		return Util.toRadixString((long) getProviderId(), 62) + Util.toRadixString((long) getFieldId(), 62);
	}

	public void setCompositeKey(String aKey) {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof Field) {
			Field other = (Field) obj;
			if (fieldId == other.fieldId && providerId == other.providerId) {
				// Fields with an id are equal whenever provider and field ids match; fields
				// without an id also need the same flags and the same data type code.
				if (fieldId >= 0)
					return true;
				if (flags == other.flags) {
					if (data == null && other.data == null)
						return true;
					return data != null && other.data != null && data.getTypeCode() == other.data.getTypeCode();
				}
			}
		}
		return false;
	}

	public int hashKey() {
		return hashCode();
	}

	@Override
	public int hashCode() {
		// Equal fields share provider and field ids, so the ids alone give the hash.
		return getProviderId() ^ (getFieldId() << 5);
	}

	public void addFlags(int aFlags) {
		// Only a warning is logged; the flags are still added.
		if ((flags & 0x20000) != 0) {
			log.info("INVALID FIELD: Bad parse flag set for " + this);
		}
		// Only the bits in this mask can be set from outside; the others are kept as they are.
		flags |= aFlags & 0xc01e4b00;
	}

	/** Takes all the flags as given (a copy of another field's flags). */
	public void setFlags(int aFlags) {
		flags = aFlags;
	}

	public void addParseFlags(int aFlags) {
		addFlags(aFlags);
	}

	public void replaceFlags(int aFlags) {
		int mask = -1071756544;
		if (hasFlags(1))
			mask = 1073872896;
		// Bits outside the mask keep their value and bits inside are taken from aFlags; flag 1
		// selects a different mask.
		flags = flags & ~mask | aFlags & mask;
	}

	public void clearFlags(int aFlags) {
		// Only bits inside the same mask as addFlags can be cleared.
		flags &= ~(aFlags & 0xc01e4b00);
	}

	public boolean isVirtual() {
		return false;
	}

	public boolean isFlagBitOne() {
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	public boolean isFlagBitEight() {
		if ((flags & 8) != 0)
			return true;
		return false;
	}

	public boolean isFlagBitTwo() {
		if ((flags & 2) != 0)
			return true;
		return false;
	}

	public boolean isFlagBitFour() {
		if ((flags & 4) != 0)
			return true;
		return false;
	}

	public String getFlagsDescription() {
		return FieldConstants.describeFlags(flags);
	}

	public static String getKindName(int kind) {
		switch (kind) {
		case -1:
			return bundle.getString("List");
		case 0:
			return bundle.getString("Normal");
		case 1:
			return bundle.getString("Distr");
		case 2:
			return bundle.getString("Dated");
		default:
			return "Unexpected kind";
		}
	}

	public Field(int aProviderId, int aFieldId, int aFlags, FieldData aData) {
		providerId = aProviderId;
		fieldId = aFieldId;
		data = aData;
		flags = aFlags;
		label = null;
		options = 12;
	}

	public Field(Field aField) {
		providerId = aField.providerId;
		if (aField.fieldId < 0)
			fieldId = aField.fieldId;
		else
			fieldId = -1;
		// The prototype data is cloned so the copy can be changed without touching the source
		// field.
		data = aField.data != null ? (FieldData) aField.data.clone() : null;
		flags = aField.flags;
		label = aField.label;
		options = aField.options;
		options &= ~OPT_IS_TWO;
		// Copies never keep option two and always get options four and eight, matching what
		// readFields enforces on load.
		options |= OPT_IS_FOUR | OPT_IS_EIGHT;
	}

	/**
	 * Fields that are Cloneable are copied member by member, with their own copy of the data
	 * prototype; other kinds give their own clone.
	 */
	@Override
	public Object clone() {
		if (this instanceof Cloneable) {
			try {
				Field copy = (Field) super.clone();
				copy.data = data != null ? (FieldData) data.clone() : null;
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		throw new UnsupportedOperationException("this should be overridden by derived class");
	}

	/** A copy of the field, as its class clones it. */
	public Field duplicate() {
		return (Field) clone();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// version 4 carries the extra bits
		out.writeInt(extraBits == null ? 3 : 4);
		out.writeInt(providerId);
		out.writeInt(fieldId);
		// Fields without an id carry their data as a serialized object, identified fields use the
		// typed form; readFields must make the same choice for versions 3 and above.
		if (fieldId < 0)
			out.writeObject(data);
		else
			FieldData.writeTyped(out, data);
		out.writeInt(flags);
		out.writeInt(options);
		if (extraBits != null)
			out.writeObject(extraBits);
	}

	public void readFields(int version, ObjectInput in) throws IOException, ClassNotFoundException {
		providerId = in.readInt();
		fieldId = in.readInt();
		// Streams below version 3 always hold the data as a plain object, whatever the field id.
		if (version >= 3 && fieldId >= 0)
			data = FieldData.readTyped(in);
		else
			data = (FieldData) in.readObject();
		flags = in.readInt();
		// A stored flags value of -1 is read back as no flags at all.
		if (flags == -1)
			flags = 0;
		// Version 1 stored the options as a single boolean, mapped to option one or nothing;
		// version 0 leaves options as they are, and the option four and eight bits are still
		// forced on below.
		if (version >= 2)
			options = in.readInt();
		else if (version >= 1)
			options = in.readBoolean() ? 1 : 0;
		options &= ~OPT_IS_TWO;
		options |= OPT_IS_FOUR | OPT_IS_EIGHT;
		// Only version 4 and above carry the extra bits, so an older stream leaves extraBits as it
		// was before the read.
		if (version > 3)
			this.extraBits = in.readObject();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading int is the version written by writeExternal.
		readFields(in.readInt(), in);
	}

	public void applyFrom(Field alternate) {
	}

	public Field resolveIn(FieldSandbox scope) {
		return null;
	}

	public void setFieldId(int id) {
		fieldId = id;
	}

	public int getFieldId() {
		return fieldId;
	}

	/**
	 * Whether the field is one of the built-in fields of its kind (flag 1), as opposed to a user
	 * field: the built-in fields of a resource request are its key fields, editable only in the
	 * request's open states.
	 */
	public boolean isBuiltIn() {
		return hasFlags(1) && getFieldId() >= 0 && getFieldId() < 100000000;
	}

	/**
	 * The detail shown in brackets after the label of a built-in field: its stored name where
	 * that differs from the label; null when there is none.
	 */
	public String getDetail() {
		String name = getName();
		return name != null && name.length() > 0 && !name.equals(getLabel()) ? name : null;
	}

	/** Whether access to the field is restricted by an access list; plain fields have none. */
	public boolean isRestricted() {
		return false;
	}

	/** Whether a chart series of this field takes the secondary value axis: values shown as percents. */
	public boolean usesSecondaryAxis() {
		FieldFormat format = getFormat();
		return format != null && format.pattern != null && format.pattern.indexOf('%') >= 0;
	}

	public void setLocalizedName(ResourceBundle aBundle, String aKey) {
	}

	public void setLabel(String str) {
		label = str;
	}

	public String getLabel() {
		if (label != null && label.length() == 0) {
		}
		return label;
	}

	public String getTooltip() {
		return null;
	}

	public void setTooltip(String value) {
	}

	public ConvertableStyledDocument getDocument() {
		return null;
	}

	public void setDocument(ConvertableStyledDocument aDoc) {
	}

	public void setDefaultText(String text) {
	}

	/*
	 * Returns a clone of the field's prototype data.
	 */
	public FieldData getDataCopy() {
		if (data != null)
			return (FieldData) data.clone();
		return null;
	}

	public FieldData computeData(FieldSandbox aScope) {
		return null;
	}

	public void setDefaultProvider(DefaultValueProvider prob) {
	}

	public DefaultValueProvider getDefaultProvider() {
		return null;
	}

	public int getFlags() {
		return flags;
	}

	public boolean hasFlags(int flagMask) {
		return (flags & flagMask) != 0;
	}

	public boolean isIndexSet(int index) {
		if (extraBits instanceof Number) {
			// A Number holds only bits 0 to 62, so an index of 63 or more reads as clear.
			if (index < 63)
				return (((Number) extraBits).longValue() & (1l << index)) != 0;
		} else if (extraBits instanceof BitSet)
			return ((BitSet) extraBits).get(index);
		return false;
	}

	public BitSet toBitSet() {
		if (extraBits instanceof BitSet)
			return (BitSet) ((BitSet) extraBits).clone();
		BitSet another = new BitSet();
		if (extraBits instanceof Number) {
			long mask = 1;
			int bitNumber = 0;

			long value = ((Number) extraBits).longValue();

			// Set bits are cleared as they are copied, so the loop ends after the highest set bit.
			while (value != 0) {
				if ((value & mask) != 0) {
					another.set(bitNumber);
					value &= ~mask;
				}
				++bitNumber;
				mask <<= 1;
			}

		}
		return another;
	}

	/*
	 * Small bit sets are stored as the smallest fitting Number, larger ones as a BitSet.
	 */
	public void setBitSet(BitSet var) {
		if (var.isEmpty())
			extraBits = null;
		else if ((var.nextSetBit(63) == -1)) {
			long newValue = 0;
			for (int i = var.nextSetBit(0); i >= 0; i = var.nextSetBit(i + 1))
				newValue |= (1l << i);
			// Example: bits 0 and 15 give 32769, which is above Short.MAX_VALUE and is stored as
			// an Integer. Exactly Short.MAX_VALUE also goes to an Integer.
			if (newValue < Short.MAX_VALUE)
				extraBits = new Short((short) newValue);
			else if (newValue < Integer.MAX_VALUE)
				extraBits = new Integer((int) newValue);
			else
				extraBits = new Long(newValue);
		} else
			extraBits = var;
	}

	public void toggleBit(int index) {
		if (isIndexSet(index))
			clearBit(index);
		else
			setBit(index);
	}

	public void setBit(int index) {
		if (extraBits instanceof BitSet)
			((BitSet) extraBits).set(index);
		else

		{
			// An index of 63 or more moves the whole set into a BitSet, which is kept from then
			// on.
			if (index >= 63) {
				BitSet another = toBitSet();
				extraBits = another;
				another.set(index);
			} else {
				long newValue = extraBits instanceof Number ? ((Number) extraBits).longValue() : 0;
				newValue = newValue | (1l << index);
				// Grows the stored Number to the smallest type that holds the new value; the
				// bounds here include MAX_VALUE, unlike setBitSet.
				if (newValue > Integer.MAX_VALUE)
					extraBits = new Long(newValue);
				else if (newValue > Short.MAX_VALUE)
					extraBits = new Integer((int) newValue);
				else
					extraBits = new Short((short) newValue);
			}
		}
	}

	public void clearBit(int index) {
		if (extraBits instanceof Number) {
			// Index 63 is allowed here but never set on a Number by setBit, so the mask test fails
			// and nothing changes.
			if (index <= 63) {
				long newValue = ((Number) extraBits).longValue();
				long mask = 1l << index;
				if ((newValue & mask) != 0) {
					newValue = newValue & ~mask;
					// Clearing the last bit drops the stored value back to null, the same as an
					// empty set.
					if (newValue == 0)
						extraBits = null;
					else if (newValue < Short.MAX_VALUE)
						extraBits = new Short((short) newValue);
					else if (newValue < Integer.MAX_VALUE)
						extraBits = new Integer((int) newValue);
					else
						extraBits = new Long(newValue);

				}
			}
		} else if (extraBits instanceof BitSet) {
			BitSet bs = (BitSet) extraBits;
			bs.clear(index);
			// Stores the set again so that a smaller set goes back to the compact Number form.
			setBitSet(bs);
		}
	}

	public void markModified() {
		// Bit 0x100 is the modified mark.
		flags |= 0x100;
	}

	/////////////////////////////////////////////////////////////////
	//
	// MASK BITS AND ACCESS FUNCTIONS
	//
	/////////////////////////////////////////////////////////////////

	/**
	 * Extra general purpose boolean options.
	 */
	private static final int OPT_IS_ONE = 0x1;
	private static final int OPT_IS_TWO = 0x2;
	private static final int OPT_IS_FOUR = 0x4;
	private static final int OPT_IS_EIGHT = 0x8;
	private static final int OPT_IS_TEN = 0x10;
	private static final int OPT_IS_TWENTY = 0x20;

	/**
	 * Options
	 */
	public void copyOptions(Field aField) {
		if (aField != null)
			options = aField.options;
	}

	/** Sets all option bits at once (OPT_IS_ONE 0x1 ... OPT_IS_TWENTY 0x20), as an imported definition gives them. */
	public void setOptions(int options) {
		this.options = options;
	}

	public boolean isOptionOne() {
		return ((options & OPT_IS_ONE) != 0);
	}

	public void setOptionOne(boolean value) {
		if (value) {
			options |= OPT_IS_ONE;
		} else {
			options &= ~OPT_IS_ONE;
		}
	}

	public boolean isOptionTwo() {
		return ((options & OPT_IS_TWO) != 0);
	}

	public void setOptionTwo(boolean value) {
		if (value) {
			options |= OPT_IS_TWO;
		} else {
			options &= ~OPT_IS_TWO;
		}
	}

	public boolean isOptionFour() {
		return ((options & OPT_IS_FOUR) != 0);
	}

	public boolean isOptionFourSet() {
		return isOptionFour();
	}

	public boolean isSpecialKind() {
		return (data != null && data.getTypeCode() == 8);
	}

	public void clearOptionOne() // keeps only options four, eight and ten
	{
		options = options & (OPT_IS_FOUR | OPT_IS_EIGHT | OPT_IS_TEN);
	}

	public void setOptionFour(boolean value) {
		if (value)
			options |= OPT_IS_FOUR;
		else
			options &= ~OPT_IS_FOUR;
	}

	public boolean isOptionEight() {
		return ((options & OPT_IS_EIGHT) != 0);
	}

	public void setOptionEight(boolean value) {
		if (value)
			options |= OPT_IS_EIGHT;
		else
			options &= ~OPT_IS_EIGHT;
	}

	public boolean isOptionTen() {
		return ((options & OPT_IS_TEN) != 0);
	}

	public void setOptionTen(boolean value) {
		if (value)
			options |= OPT_IS_TEN;
		else
			options &= ~OPT_IS_TEN;
	}

	public boolean hasOption(int option) {
		return ((options & option) != 0);
	}

	public void setOptionTwenty(boolean value) {
		if (value)
			options |= OPT_IS_TWENTY;
		else
			options = options & ~OPT_IS_TWENTY;
	}

	public boolean isOptionTwenty() {
		return hasOption(OPT_IS_TWENTY);
	}

	/*
	 * FIELD AND FIELD DATA
	 */
	public FieldData getFieldData() {
		return data;
	}

	/**
	 * The data whose SQL type a filter compares when it is run as SQL: the field's data when its
	 * values are stored in a database column; a field without a column has none (null).
	 */
	public FieldData getSqlData() {
		return null;
	}

	/** True when the kind of data the field holds can be edited. */
	public boolean isEditable() {
		return data != null && data.isEditable();
	}

	public void setFieldData(FieldData info) {
		data = info;
	}

	public FieldDataOperator getDefaultOperator() {
		return null;
	}

	/*
	 * Without a specific operator the data decides between sum, max and list; ids 94 to 98 map to the built-in operators.
	 */
	public FieldDataOperator getEffectiveOperator() {
		FieldDataOperator def = getDefaultOperator();

		int defOpId = -1;
		if (def != null) {
			defOpId = def.getOperatorId();
		}
		// Operator ids of 2 or less, or no operator (-1), let the data decide: data that can
		// increment is summed, data that can append takes the max, and everything else is listed.
		if (defOpId <= 2) {
			FieldData temp = getFieldData();

			FieldSandbox override = null;
			if (temp != null) {
				if (temp.canIncrement(override, temp))
					return FieldDataOperator.getSumOperator();
				if (temp.canAppend(override, temp))
					return FieldDataOperator.getMaxOperator();
			}
			return FieldDataOperator.getListOperator();
		} else if (defOpId < 94) {
			return def;
		} else {
			switch (defOpId) {
			case 94:
				return FieldDataOperator.getSumOperator();
			case 95:
				return FieldDataOperator.getAvgOperator();
			case 96:
				return FieldDataOperator.getMinOperator();
			case 97:
				return FieldDataOperator.getMaxOperator();
			case 98:
				return FieldDataOperator.getListOperator();
			default:
				return def;
			}
		}
	}

	public boolean hasBlankOption() {
		return false;
	}

	public DefaultComboBoxModel createComboModel() {
		DefaultComboBoxModel comboModel = getFieldData().buildOperatorModel(getDefaultOperator(), DefaultFieldListProvider.isFlagged(providerId), true, true);
		if (hasBlankOption()) {
			comboModel.insertElementAt(FieldDataOperator.getBuiltInOperator(), 0);
		}
		return comboModel;
	}

	public DefaultComboBoxModel buildComboModel(FieldDataOperator def, boolean insertField) {
		return getFieldData().buildOperatorModel(def, DefaultFieldListProvider.isFlagged(providerId), insertField, false);

	}

	public void setOperator(FieldDataOperator op) {
	}

	public int getDataType() {
		return (data != null) ? data.getTypeCode() : -1;
	}

	/** The pick list the field's values come from; fields with one (user and view fields) override this. */
	public BasicPickList getPickList() {
		return null;
	}

	/** Whether the field's data is of a numeric kind (numbers, dates, durations, costs, units...). */
	public boolean isNumeric() {
		return data != null && data.isNumericLike();
	}

	public int getDataType2() {
		return getDataType();
	}

	public FieldData getValue2(Sandbox scope) {
		return getValue(scope);
	}

	public boolean validate4(FieldSandbox sandbox) {
		return validate(sandbox);
	}

	// ----- the same facts under the names callers use

	/** The data type code of the field's values (see FieldData.getTypeCode). */
	public int getFieldType() {
		return getDataType();
	}

	public int getTypeCode() {
		return getDataType();
	}

	public int getValueType() {
		return getDataType();
	}

	public int getDataTypeCode() {
		return getDataType();
	}

	/** The type code of the field's values; a field holding no data of its own overrides it with the type it stands for. */
	public int getCode() {
		return getDataType();
	}

	/** The provider id of the kind the field belongs to. */
	public int getDataProviderId() {
		return getProviderId();
	}

	public int getProviderType() {
		return getProviderId();
	}

	/** The field id within its provider. */
	public int getId() {
		return getFieldId();
	}

	/** The id of the field's provider (its "database"), as the columns holding one field per provider key it. */
	public int getDatabaseId() {
		return getProviderId();
	}

	public int getFieldIndex() {
		return getFieldId();
	}

	/** The type of the field's result under an operator, as validation needs it. */
	public FieldData getResultType(FieldSandbox sandbox, FieldDataOperator operator) throws Exception {
		return cloneData(sandbox, operator);
	}

	public FieldData validateData(FieldSandbox sandbox, FieldDataOperator operator) throws Exception {
		return cloneData(sandbox, operator);
	}

	/** A new copy of the field's data prototype. */
	public FieldData createData() {
		return getDataCopy();
	}

	public FieldData getSampleData() {
		return getFieldData();
	}

	public FieldData getDataPrototype() {
		return getFieldData();
	}

	public FieldData getData() {
		return getFieldData();
	}

	/** The value of the field for a provider, combined over the iterator with the operator. */
	public FieldData getData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow,
			ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) throws FieldGetDataException {
		return getDataOver(aScope, aFieldDataProvider, aWindow, aFieldDataProviderIterator, aFieldDataOperator, false);
	}

	public FieldData getData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow)
			throws FieldGetDataException {
		return getData(aScope, aFieldDataProvider, aWindow, (ExtIterator) null, (FieldDataOperator) null);
	}

	/** Whether the field has all of the flags. */
	public boolean isOfType(int flags) {
		return hasFlags(flags);
	}

	public boolean hasFlag(int flags) {
		return hasFlags(flags);
	}

	public boolean isBitTwo() {
		return isFlagBitTwo();
	}

	public boolean isBitFour() {
		return isOptionFour();
	}

	public boolean isBitEight() {
		return isOptionEight();
	}

	public boolean isExpressionField() {
		return this instanceof ExpressionField;
	}

	public boolean isFilterField() {
		return this instanceof FilterField;
	}

	public boolean isUserField() {
		return this instanceof UserField;
	}

	/** The name the field is stored under. */
	public String getInternalName() {
		return getBaseName();
	}

	public String getFieldName() {
		return getBaseName();
	}

	public void setCaption(String caption) {
		setLabel(caption);
	}

	public static String kindName(int kind) {
		return getKindName(kind);
	}

	public Field copy() {
		return duplicate();
	}

	/** What to store for the field: a stand-in for a field of a list, else the field. */
	public Field toSerializable() {
		return DummyField.toSerializable(this);
	}

	public Field getSerialForm() {
		return toSerializable();
	}

	/** The format the field's values are shown in by default. */
	public FieldFormat getFormat() {
		return getDefaultFormat();
	}

	/** The data type code of the field (12 for lists), with a list's source loaded. */
	public int getKindCode() {
		return getKindValidated();
	}

	public int getKindValidated() {
		if (data != null) {
			// Type 12 is a list whose source is loaded before the type code is returned.
			if (data.getTypeCode() == 12)
				((FieldListData) data).getListSource().load();
			return data.getTypeCode();
		}
		return -1;
	}

	public boolean isCompatibleWith(Field aField) {
		int aType = getDataType();
		int bType = aField.getDataType();

		// Types 0, 1 and 8 accept one another, and so do 5 and 7; every other type needs an exact
		// match.
		switch (aType) {
		case 0:
		case 1:
		case 8:
			return bType == 1 || bType == 0 || bType == 8;
		case 5:
		case 7:
			return bType == 7 || bType == 5;
		}
		return (aType == bType);
	}

	public Class getDataClass() {
		if (data != null)
			return data.getClass();
		return null;
	}

	public int getProviderId() {
		return providerId;
	}

	// ----- more of the same facts under the names other callers use

	/** The provider id (the kind of object the field belongs to: 17/22 forum views, ...). */
	/** The description of the field (its tooltip text). */
	public String getDescription() {
		return getTooltip();
	}

	public void setDescription(String text) {
		setTooltip(text);
	}

	public int getJoinType() {
		return getProviderId();
	}

	public int getOwnerType() {
		return getProviderId();
	}

	public int getTypeId() {
		return getProviderId();
	}

	public int getFormId() {
		return getProviderId();
	}

	/** The data type code of the values (2 text, 12 list, ...). */
	public int getType() {
		return getDataType();
	}

	public int getContentType() {
		return getDataType();
	}

	public int getFieldDataType() {
		return getDataType();
	}

	/** The data type code of the values (-1 no data, 1 number, 2 text...), as the bubble series ask it. */
	public int getSubtype() {
		return getDataType();
	}

	/** The kind: -1 list, 0 one value, 1 distributed, 2 dated. */
	public int getKind() {
		return getRangeType();
	}

	public int getFieldKind() {
		return getRangeType();
	}

	/** The kind of object the field belongs to (its provider: 1 project, 2 task, 11 cost item...). */
	public int getCategory() {
		return getProviderId();
	}

	public void setId(int id) {
		setFieldId(id);
	}

	/** Whether the field may be seen (read access: option four). */
	public boolean isVisible() {
		return isOptionFour();
	}

	/** Whether the field takes values from (refers to) providers of the type. */
	public boolean referencesType(int providerType) {
		return hasProviderId(providerType);
	}

	/**
	 * Whether the field is read from no provider of a row: a field of no provider (a constant or
	 * operator, provider -1), or a user-defined field (flag 8) of the globals (provider 0), whose one
	 * value is held in the global record. The globals' built-in (1), formula (2), filter (4) and
	 * view-based (8192) fields hold none.
	 */
	public boolean isGlobal() {
		return getProviderId() < 0 || getProviderId() == 0 && hasFlags(8);
	}

	public String getValueString(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		return getDisplayValue(aScope, aFieldDataProvider);
	}

	public int getUsage() {
		return getDataType();
	}

	public boolean isAvailable(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, FieldContext aFieldContext) {
		return canRead(aScope, aFieldDataProvider, aWindow);
	}

	public boolean isSameAs(Field aField) {
		return aField != null && isSameField(aField);
	}

	public FieldDataOperator getOperator() {
		return getEffectiveOperator();
	}

	public FieldDataOperator getRollUpOperator() {
		return getDefaultOperator();
	}

	public String describeFlags() {
		return getFlagsDescription();
	}

	public boolean isBitOne() {
		return isFlagBitOne();
	}

	public FieldData createFieldData() {
		return createData();
	}

	public boolean needsRecalculation() {
		return isCalculated();
	}

	public boolean usesCustomEditor() {
		return hasCellEditor();
	}

	public boolean usesCustomRenderer() {
		return hasCellRenderer();
	}

	/** The field as a column stores it: its reference, as the column's main field is stored. */
	public Field toStorableField() {
		return getReference();
	}

	/** The same field as known in another sandbox. */
	public Field findIn(Sandbox aScope) {
		return resolveIn(aScope);
	}

	public Field resolveFor(Sandbox aScope) {
		return resolveIn(aScope);
	}

	public Field inSandbox(FieldSandbox aScope) {
		return resolveIn(aScope);
	}

	/** The field as the sandbox holds it (see resolveSelf), as a column keeps it for the sandbox. */
	public Field copyForSandbox(FieldSandbox aScope) {
		return (Field) resolveSelf(aScope);
	}

	public Field bindToSandbox(Sandbox aScope) {
		return resolveIn(aScope);
	}

	/** Binds this field's own format (its icon map, currency ...) to the sandbox, in place. */
	public void bindSandbox(Sandbox aScope) {
		FieldFormat format = getFormat();
		if (format != null) {
			format.bindSandbox(aScope);
		}
	}

	/**
	 * Makes the field ready for use in the sandbox; false when the field (or what it refers to)
	 * is not valid there.
	 */
	public boolean prepare(Sandbox aScope) {
		return validate(aScope);
	}

	public boolean isValid(FieldSandbox aScope) {
		return isValidIn(aScope);
	}

	/** Whether the field's value is stored in a column of its own (an exposed field). */
	public boolean isExposable() {
		return false;
	}

	/** Whether the field refers to (uses) the other field. */
	public boolean dependsOn(Field aField) {
		return referencesItem(aField);
	}

	public boolean usesField(Field aField) {
		return referencesItem(aField);
	}

	public void collectFieldIds(Set<Long> keys) {
		collectKeys(keys);
	}

	public boolean canEdit(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, FieldContext aFieldContext) {
		return isWritable(aScope, aFieldDataProvider, aWindow, aFieldContext);
	}

	public boolean isVisibleAndEditable(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, FieldContext aFieldContext) {
		return isDisplayable() && isWritable(aScope, aFieldDataProvider, aWindow, aFieldContext);
	}

	/** Stores the value for the provider (as storeData). */
	public void setValue(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, FieldData aFieldData, Slot aWindow, FieldContext aFieldContext) throws FieldPutDataException {
		storeData(aScope, aFieldDataProvider, aFieldData, aWindow, aFieldContext);
	}

	public FieldData cloneData(FieldSandbox sandbox, FieldDataOperator operator) throws Exception {
		return ((FieldData) data.clone());
	}

	/**
	 * <p>
	 * Throws a security exception if the given provider does not grant read access to this field.
	 */
	public void checkPermission(FieldSandbox scope, Object aFieldDataProvider) throws FieldSecurityException {
		if (aFieldDataProvider instanceof FieldPermissionProvider) {
			// Providers with their own permissions are asked for access 0; any other provider
			// grants reading only when option four is set.
			if (!((FieldPermissionProvider) aFieldDataProvider).checkPermission(this, 0))
				throw new FieldSecurityException();
		} else {
			if (!isOptionFour())
				throw new FieldSecurityException();
		}
	}

	public void enforcePermission(FieldSandbox scope, Object aFieldDataProvider) throws FieldSecurityException {
		checkPermission(scope, aFieldDataProvider);
	}

	public UserData getUserData(FieldSandbox aSheetFields, FieldDataProvider aFieldDataProvider, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) {
		FieldData switchAsisData = getDataSafe(aSheetFields, aFieldDataProvider, null, aFieldDataProviderIterator, aFieldDataOperator);
		return new UserFieldData.Lump(switchAsisData);
	}

	public String readFromBlock(FieldSandbox aScope, UserDataBlock aBlock, Slot aSlot, PermissionProvider aPermissionProvider) {
		return aBlock.getFieldString(aScope, this, aSlot, aPermissionProvider);
	}

	/** Makes the given data the field's prototype, the value getDefaultValue hands out copies of. */
	public void setDefaultValue(FieldData aData) {
		data = aData;
	}

	/** @return the field's prototype data itself (not a copy) */
	public FieldData getDefaultValue() {
		return data;
	}

	public FieldData getDefaultValue(FieldSandbox aScope, FieldDataOperator aFieldDataOperator) {
		FieldData aFieldData;

		if (data != null) {
			aFieldData = (FieldData) data.clone();
		} else {
			// Data that was never validated falls back to a fresh instance of the type's
			// prototype, or of type 2 when the type code is not supported.
			Verify.softAssert(false, "FIELD NEVER VALIDATED. Default data is Null. " + "/NAME=" + toString() + "/FDP=" + Integer.toString(providerId) + "/FID=" + Integer.toString(fieldId));
			int officialTypeCode = getDataType();
			if (!FieldData.isSupportedType(officialTypeCode))
				officialTypeCode = 2;
			aFieldData = (FieldData) FieldData.types[officialTypeCode].clone();
		}

		if (aFieldDataOperator != null) {
			try {
				aFieldData = aFieldDataOperator.operate(aScope, null, aFieldData, null);
			} catch (FieldGetDataException e) {
			}
		}
		// The returned default is always reset, whether or not an operator ran.
		aFieldData.resetState();
		return aFieldData;
	}

	public abstract FieldData fetchData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow);

	public boolean isCacheable() {
		return true;
	}

	public FieldData fetchCached(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, boolean force) throws FieldGetDataException {
		// The permission check only runs when forced; cache hits are returned without fetchData.
		if (force)
			checkPermission(aScope, aFieldDataProvider);

		if (aFieldDataProvider instanceof FieldCacher) {
			FieldData temp = ((FieldCacher) aFieldDataProvider).getCachedValue(aScope, this, aWindow);
			if (temp != null)
				return temp;
		}
		return fetchData(aScope, aFieldDataProvider, aWindow);
	}

	public boolean isDirectAccess(FieldDataProvider aFieldDataProvider, ExtIterator aFieldDataProviderIterator, FieldDataOperator f) {
		// Direct access is used with no iterator, no operator, or the parent operator on a
		// provider of this field's own kind.
		return (aFieldDataProviderIterator == null) || (f == null) || (aFieldDataProvider != null && f == FieldDataOperator.getParentOperator() && aFieldDataProvider.getFieldDataProviderId() == getProviderId());
	}

	/*
	 * Reads the data directly from the provider, or combines the data of all providers of the iterator with the operator.
	 */
	public FieldData getDataOver(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator,
			boolean doForceCheckSecurity) throws FieldGetDataException {
		FieldData aFieldData = null;

		if (aFieldDataOperator == null) {
			aFieldDataOperator = getDefaultOperator();
		}

		if (isDirectAccess(aFieldDataProvider, aFieldDataProviderIterator, aFieldDataOperator)) {
			// A null provider is only read directly for fields with provider id -1; otherwise the
			// result stays null and the default below is used.
			if (aFieldDataProvider != null || getProviderId() == -1) {
				aFieldData = fetchCached(aScope, aFieldDataProvider, aWindow, doForceCheckSecurity);
			}
		} else {
			if (aFieldDataOperator != FieldDataOperator.getBlankOperator()) {
				prepare(aScope, aFieldDataProviderIterator);
				Slot targetWindow = aWindow;
				// The loop control lets the operator stop early and counts the providers that were
				// combined, which the operator's prepare gets as its third argument.
				LoopControl fieldDataOperatorStopController = new LoopControl();
				aFieldDataProviderIterator.reset();
				while (aFieldDataProviderIterator.hasNext()) {
					Object next = aFieldDataProviderIterator.next();
					targetWindow = aWindow;
					if (next instanceof RangeLimitedFDP) {
						// A range-limited provider is read only within its own range; one outside
						// the window is skipped.
						targetWindow = ((RangeLimitedFDP) next).intersect(aWindow);
						if (targetWindow == null)
							continue;
						next = ((RangeLimitedFDP) next).getProvider();
					}
					if (!aFieldDataOperator.acceptsTarget(aScope, next))
						continue;

					aFieldData = aFieldDataOperator.operate(
							aScope,
							aFieldData,
							fetchCached(aScope, (FieldDataProvider) next, targetWindow, doForceCheckSecurity),
							fieldDataOperatorStopController);
					if (fieldDataOperatorStopController.stopped)
						break;
					++fieldDataOperatorStopController.count;
				}
				aFieldData = aFieldDataOperator.prepare(
						aScope,
						aFieldData,
						fieldDataOperatorStopController.count);
			}
		}
		// Any null result, including an empty provider list or the blank operator, turns into the
		// field's default value.
		if (aFieldData == null) {
			aFieldData = getDefaultValue(aScope, aFieldDataOperator);
		}
		return aFieldData;
	}

	public final FieldData getDataSafe(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) {
		try {
			return getDataOver(
					aScope,
					aFieldDataProvider, aWindow, aFieldDataProviderIterator, aFieldDataOperator, false);
		} catch (FieldSecurityException ex) {
		} catch (FieldGetDataException ex) {
			if (Util.isDebug())
				Verify.report(ex);
		}
		return getDefaultValue(aScope, aFieldDataOperator);
	}

	public final FieldData getDataChecked(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow) throws FieldGetDataException {
		return fetchCached(aScope, aFieldDataProvider, aWindow, true);
	}

	// Throws an exception if the permission check fails.
	public final FieldData getDataForced(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator)
			throws FieldGetDataException {
		return getDataOver(aScope, aFieldDataProvider, aWindow, aFieldDataProviderIterator, aFieldDataOperator, true);
	}

	public boolean canRead(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow) {
		return true;
	}

	/** Whether a value exists for the provider in the slot (an unreadable value counts as none). */
	public boolean hasData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow) {
		try {
			FieldData data = getData(aScope, aFieldDataProvider, aWindow, (ExtIterator) null, (FieldDataOperator) null);
			return data != null && !data.isEmpty();
		} catch (FieldGetDataException ex) {
			return false;
		}
	}

	/**
	 * Checks whether any of the providers can be read.
	 */

	public boolean hasAnyMatch(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) {
		if (aFieldDataOperator == null) {
			aFieldDataOperator = getDefaultOperator();
		}

		if (isDirectAccess(aFieldDataProvider, aFieldDataProviderIterator, aFieldDataOperator)) {
			if (aFieldDataProvider != null || getProviderId() == -1) {
				return canRead(aScope, aFieldDataProvider, aWindow);
			}
		} else {
			if (aFieldDataOperator != FieldDataOperator.getBlankOperator()) {
				prepare(aScope, aFieldDataProviderIterator);
				int count = 0;
				Slot aWindowTrans = null;

				aWindowTrans = aWindow;
				aFieldDataProviderIterator.reset();
				while (aFieldDataProviderIterator.hasNext()) {
					Object next = aFieldDataProviderIterator.next();
					if (next instanceof RangeLimitedFDP) {
						// Only overlap is tested here; the full window, not the intersection, is
						// passed to canRead.
						if (!((RangeLimitedFDP) next).overlaps(aWindow))
							continue;
						next = ((RangeLimitedFDP) next).getProvider();
					}
					if (next != null && canRead(aScope, (FieldDataProvider) next, aWindowTrans))
						return true;
					++count;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	public int getRangeKind() {
		return 0;
	}

	/**
	 * Whether a put changes only part of the stored value (distributed or dated values, put for a
	 * range), so the value already held must be there before the put.
	 */
	public boolean requiresBaseValue() {
		int kind = getRangeKind();
		return kind == 1 || kind == 2;
	}

	/** How the values are stored: 0 one value, 1 distributed, 2 dated (the range kind). */
	public int getStorageType() {
		return getRangeKind();
	}

	/**
	 * <p>
	 * Returns the range kind, or -1 if the data type is a list.
	 */
	public final int getRangeType() {
		if (getDataType() == 12)
			return -1;
		return getRangeKind();
	}

	public final boolean isRangeBased() {
		int rk = getRangeType();
		return rk == 1 || rk == 2;
	}

	public Slot getSlot(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		return null;
	}

	public ExtIterator getIterator(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		return null;
	}

	public Slot computeSlot(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) {
		if (aFieldDataOperator == null) {
			aFieldDataOperator = getDefaultOperator();
		}

		if (aFieldDataOperator == FieldDataOperator.getParentOperator()) {
			if (aFieldDataProvider != null && aFieldDataProvider.getFieldDataProviderId() == getProviderId()) {
				return getSlot(aScope, aFieldDataProvider);
			}
		} else {
			if (aFieldDataProviderIterator != null) {
				if (aFieldDataOperator == FieldDataOperator.getBlankOperator()) {
					return null;
				}
				// union of the slots of all providers
				Slot l_base = null;
				aFieldDataProviderIterator.reset();
				while (aFieldDataProviderIterator.hasNext()) {
					FieldDataProvider provider = (FieldDataProvider) aFieldDataProviderIterator.next();
					Slot computed = getSlot(aScope, provider);
					if (computed != null) {
						if (l_base == null) {
							l_base = computed;
						} else {
							// The first slot found is widened in place to cover every later one.
							l_base.setStart(Math.min(l_base.getStart(), computed.getStart()));
							l_base.setEnd(Math.max(l_base.getEnd(), computed.getEnd()));
						}
					}
				}
				return l_base;
			} else {
				if (aFieldDataProvider != null && (aFieldDataProvider.getFieldDataProviderId() == getProviderId() || getProviderId() == -1)) {
					return getSlot(aScope, aFieldDataProvider);
				}
			}
		}
		return null;
	}

	public ExtIterator computeIterator(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, ExtIterator aFieldDataProviderIterator, FieldDataOperator aFieldDataOperator) {
		if (aFieldDataOperator == null) {
			aFieldDataOperator = getDefaultOperator();
		}

		if (aFieldDataOperator == FieldDataOperator.getParentOperator()) {
			if (aFieldDataProvider != null && aFieldDataProvider.getFieldDataProviderId() == getProviderId())
				return getIterator(aScope, aFieldDataProvider);
		} else if (aFieldDataProviderIterator == null) {
			if (aFieldDataProvider != null && (aFieldDataProvider.getFieldDataProviderId() == getProviderId() || getProviderId() == -1)) {
				return getIterator(aScope, aFieldDataProvider);
			}
		} else {
			if (aFieldDataOperator == FieldDataOperator.getBlankOperator()) {
				return null;
			}
			ArrayList l_iterators = null;
			aFieldDataProviderIterator.reset();
			while (aFieldDataProviderIterator.hasNext()) {
				ExtIterator temp = getIterator(aScope, (FieldDataProvider) aFieldDataProviderIterator.next());
				if (temp != null) {
					if (l_iterators == null)
						l_iterators = new ArrayList();
					l_iterators.add(temp);
				}
			}
			if (l_iterators != null) {
				// The iterators of all providers are combined into one; with none found, null is
				// returned.
				return new SlotChangeIterator((ExtIterator[]) l_iterators.toArray(new ExtIterator[l_iterators.size()]));
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Called before the input is parsed into the field data; does nothing by default.
	 */
	public void beforePut(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, FieldFormat aFieldFormat, FieldData aFieldData) {
	}

	public void putData(FieldSandbox aSheetFields, FieldDataProvider aFieldDataProvider, String aFormattedString, Slot aWindow, FieldFormat fieldFormat) throws FieldPutDataException {
		putDataInContext(aSheetFields, aFieldDataProvider, aFormattedString, aWindow, fieldFormat, null);
	}

	public void putDataInContext(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, String aInput, Slot aWindow, FieldFormat aFieldFormat, FieldContext fieldContext)
			throws FieldPutDataException {
		// The guard is held while the shared data is parsed and checked, and released before
		// storeData runs.
		ExtUndoManager.incrementGuard();
		try {

			/** 1. Get The Format */
			if (aFieldFormat == null) {
				if (fieldContext instanceof FieldFormatProvider) {
					aFieldFormat = ((FieldFormatProvider) fieldContext).formatFor(aScope, this, aFieldDataProvider);
				} else {
					aFieldFormat = getDefaultFormat();
				}
			}

			// The field's own data object is parsed into and then stored, so it is reused across
			// calls.
			beforePut(aScope, aFieldDataProvider, aFieldFormat, data);

			/** 2. Empty or not */
			if (aInput.length() == 0) {
				data.setDirty(true);
				data.resetState();
			} else {
				data.setDirty(false);

				// an input starting with '=' is evaluated as an expression and its result is parsed instead
				if (aInput.startsWith("=")) {
					// A failing expression is ignored and the raw input, including the '=', is
					// parsed instead.
					try {
						FieldListProvider aFieldListProvider = ((Sandbox) aScope).getFieldListProvider(getProviderId());
						ExpressionField expField = new ExpressionField();
						expField.parse(aScope, aFieldListProvider, aInput.substring(1));
						FieldData temp = expField.fetchData(aScope, aFieldDataProvider, aWindow);
						if (temp != null) {
							aInput = temp.format(temp.getEffectiveFormat());
						}
					} catch (Exception ex) {
					}
				}
				// Input that does not parse completely is rejected with a format error.
				if (!data.parsesFully(aInput, aFieldFormat)) {
					throw new FieldPutDataException(bundle.getString("FormatErr"));
				}
			}

			/**
			 * 3. Validation against a list valued expression of the field
			 */
			ExpressionField testField = getExpressionField();
			if (testField != null && (testField.getDataType() == 12)) {

				FieldData allowed = testField.fetchData(aScope, aFieldDataProvider, aWindow);
				// Only a non-editable list result restricts the input; a failing match is ignored
				// and the value is accepted.
				if (allowed != null && !allowed.isEditable()) {
					try {
						if (!allowed.matches(aScope, data).isTrue())
							throw new FieldPutDataException(MessageFormat.format(bundle.getString("The_input_value_0_was"), data, allowed));
					} catch (FieldOperateException ex) {
					}
				}
			}

		} finally {
			ExtUndoManager.decrementGuard();
		}

		// 4. Store Data
		storeData(aScope, aFieldDataProvider, data, aWindow, fieldContext);
	}

	/**
	 * Stores the reset field data as an empty value.
	 *
	 * @throws FieldPutDataException
	 */
	public void putCurrentData(FieldSandbox aSheetFields, FieldDataProvider aFieldDataProvider, Slot aWindow, FieldContext aContext) throws FieldPutDataException {
		data.resetState();
		data.setDirty(true);
		storeData(aSheetFields, aFieldDataProvider, data, aWindow, aContext);
		// The dirty mark is set only while the value is stored, then cleared again.
		data.setDirty(false);
	}

	public String formatData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, ExtIterator aFieldDataProviderIterator, FieldFormat aFieldFormat) {
		try {
			FieldData aFieldData = getDataForced(aScope, aFieldDataProvider, aWindow, aFieldDataProviderIterator, null);
			if (aFieldData != null) {
				return aFieldData.format(aFieldFormat != null ? aFieldFormat : getDefaultFormat());
			} else {
				return null;
			}
		} catch (FieldGetDataException ex) {
			return ex.getDisplayText();
		}
	}

	public void storeData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, FieldData aFieldData, Slot aWindow, FieldContext aFieldContext) throws FieldPutDataException {
		if (isWritable(aScope, aFieldDataProvider, aWindow, aFieldContext)) {
			// This base version stores nothing; writable subclasses must override it, and any
			// other field is rejected.
			log.debug("Editable fields should overload putData!");
		} else
			throw new FieldPutDataException(bundle.getString("NotEditableErr"));
	}

	public FieldDataProvider storeAndReturn(FieldSandbox aSheetFields, FieldDataProvider aFieldDataProvider, FieldData aFieldData, Slot aWindow, boolean isIndependent)
			throws FieldPutDataException {
		storeData(aSheetFields, aFieldDataProvider, aFieldData, aWindow, null);
		return aFieldDataProvider;
	}

	/**
	 * The provider of the iterator whose value is the given data, as an indirect field chooses its
	 * target by this field's value (null when none matches).
	 */
	public FieldDataProvider storeAll(FieldSandbox aSheetFields, FieldData aFieldData, ExtIterator providers)
			throws FieldPutDataException {
		return providers == null ? null : findMatch(aSheetFields, aFieldData, providers);
	}

	public boolean isMultiValued() {
		return false;
	}

	/*
	 * Checks the field options, the context, the provider's permissions and, when enabled, the client's edit rights.
	 */
	public boolean isWritable(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow, FieldContext aFieldContext) {
		// Option one makes the field read only before any other check.
		if (isOptionOne()) {
			return false;
		} else if (aFieldContext instanceof AllowWriteProvider && !(((AllowWriteProvider) aFieldContext).allowWrite(this))) {
			return false;
		} else if (aFieldDataProvider instanceof FieldPermissionProvider && !((FieldPermissionProvider) aFieldDataProvider).checkPermission(this, 1)) {
			return false;
		}

		if (Util.isSecurityEnabled()) {
			int fieldDataProviderId = (aFieldDataProvider != null) ? aFieldDataProvider.getFieldDataProviderId() : getProviderId();
			// Negative provider ids are views; when the view type is 0, editing also needs the
			// right to edit default views.
			if (fieldDataProviderId < 0) {
				ViewFieldListProvider viewfld = ((Sandbox) aScope).getViewFieldListProvider(fieldDataProviderId);
				if (viewfld != null) {
					fieldDataProviderId = viewfld.getViewType();
					if (fieldDataProviderId == 0 && Client.getCurrent().canEditDefaultViews() == false) {
						return false;
					}
				}
			}
			int editability = FieldListProvider.Editability.forProviderId(fieldDataProviderId);
			// A negative editability needs no edit right.
			if (editability >= 0 && !Client.getCurrent().hasEditRight(editability)) {
				return false;
			}
		}

		// Once every check passes, option eight alone decides.
		return isOptionEight();
	}

	// 1. FORMATS
	public FieldFormat getDefaultFormat() {
		return null;
	}

	/**
	 * @return the default format, cloned if isFormatCloned() is true
	 */
	public FieldFormat getFormatCopy() {
		FieldFormat localDataFormat = getDefaultFormat();
		// The default format must not be null while isFormatCloned is true.
		if (isFormatCloned())
			return (FieldFormat) localDataFormat.clone();
		return localDataFormat;
	}

	public boolean isFormatCloned() {
		return true;
	}

	public void setFormat(FieldFormat aFormat) {
	}

	public void setHint(String aHint) {
	}

	// 2. Name Decorators
	public String getBaseName() {
		return "";
	}

	public String getCustomName() {
		return null;
	}

	/**
	 * Gives the field an alias, a custom name shown in place of its built-in name. A plain field
	 * keeps no custom name (getCustomName() is null), so only fields that keep one (DefaultField)
	 * store it.
	 */
	public void setAlias(String alias) {
	}

	/** The bundle key the field's name comes from; a plain field has none. */
	public String getKey2() {
		return null;
	}

	@Override
	public final String getName() {
		String customName = getCustomName();
		if (customName != null)
			return customName;
		return getBaseName();
	}

	public String getLabelName(boolean view3D) {
		return getName();
	}

	public String getCaseName(boolean isActionSet, boolean child) {
		return child ? getBaseName().toUpperCase() : getBaseName();
	}

	public String getHeading() {
		return null;
	}

	public FieldFormat getDisplayFormat() {
		return null;
	}

	public FieldFormat getEditFormat() {
		return null;
	}

	public void setDisplayFormat(FieldFormat format) {
	}

	public void setEditFormat(FieldFormat format) {
	}

	public int getAlignment() {
		return 0;
	}

	public boolean isDisplayable() {
		return true;
	}

	public boolean isSortable() {
		return true;
	}

	public boolean isPrecomputed() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public String getDisplayValue(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		if (isDisplayable()) {
			FieldData aFieldData;
			try {
				if (isPrecomputed()) {
					aFieldData = getDataCopy();
					// Precomputed fields show a reset copy of their own data rather than reading
					// the provider.
					aFieldData.resetState();
				} else
					aFieldData = getDataForced(aScope, aFieldDataProvider, (Slot) null, (ExtIterator) null, (FieldDataOperator) null);

				if (aFieldData == null)
					return null;

				FieldFormat aFormat = getDisplayFormat();
				if (aFormat == null)
					aFormat = getDefaultFormat();

				if (aFieldData instanceof FieldListData) {
					((FieldListData) aFieldData).applyFormat(aFormat);
				}
				return aFieldData.format(aFormat);
			} catch (FieldGetDataException ex) {
			}
		}
		return null;
	}

	public FieldFormat getAliasFormat() {
		return aliasFormat;
	}

	public void setAliasFormat(FieldFormat format) {
		aliasFormat = format;
	}

	/**
	 * The value as written under the field's alias: formatted with the alias format when one is
	 * set, else as {@link #getDisplayValue}.
	 */
	public String getAliasValueString(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		if (aliasFormat == null)
			return getDisplayValue(aScope, aFieldDataProvider);
		if (!isDisplayable())
			return null;
		try {
			FieldData aFieldData;
			if (isPrecomputed()) {
				aFieldData = getDataCopy();
				aFieldData.resetState();
			} else
				aFieldData = getDataForced(aScope, aFieldDataProvider, (Slot) null, (ExtIterator) null, (FieldDataOperator) null);
			if (aFieldData == null)
				return null;
			if (aFieldData instanceof FieldListData)
				((FieldListData) aFieldData).applyFormat(aliasFormat);
			return aFieldData.format(aliasFormat);
		} catch (FieldGetDataException ex) {
			return null;
		}
	}

	public String getEditValue(FieldSandbox aScope, FieldDataProvider aFieldDataProvider) {
		if (isDisplayable()) {
			try {
				FieldData aFieldData = getDataForced(aScope, aFieldDataProvider, (Slot) null, (ExtIterator) null, (FieldDataOperator) null);
				if (aFieldData == null)
					return null;
				FieldFormat targetFormat = getEditFormat();
				if (targetFormat == null)
					targetFormat = getDefaultFormat();
				return aFieldData.format(targetFormat);
			} catch (FieldGetDataException ex) {
			}
		}
		return null;
	}

	public String getFormattedValue(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, FieldFormat aFormat) {
		String formattedValue = null;
		if (isDisplayable()) {
			try {
				FieldData aFieldData = getDataForced(aScope, aFieldDataProvider, null, (ExtIterator) null, (FieldDataOperator) null);
				if (aFieldData != null) {
					formattedValue = aFieldData.format(aFormat != null ? aFormat : getDefaultFormat());
				}
			} catch (java.lang.Throwable ex) {
			}
		}
		// An empty string and any thrown error both give null.
		if (formattedValue != null && formattedValue.length() > 0)
			return formattedValue;
		return null;
	}

	public boolean matchesProvider(int fdpId) {
		return (fdpId == getProviderId());
	}

	public boolean matchesId(int fdpId, int fieldId) {
		return (fdpId == getProviderId()) && (fieldId == getFieldId());
	}

	public void collectFields(int fdpId, Set<Field> fs) {
		if (fdpId == getProviderId() || fdpId == -1) {
			int type = getDataType();
			// Fields without a type (-1) and of type 11 are never collected.
			if (!(type == -1 || type == 11))
				fs.add(this);
		}
	}

	public void collectKeys(Set<Long> keys) {
		if ((getDataType() != -1) && (getProviderId() != -1))
			keys.add(new Long(getProviderId()));
	}

	public boolean hasProviderId(int providerId) {
		return getProviderId() == providerId;
	}

	/** Whether this field is, or (for a formula) is built on, the field of that id. */
	public boolean usesFieldId(int fieldId) {
		return getFieldId() == fieldId;
	}

	public boolean isAliasOf(Field aField) {
		return false;
	}

	public boolean isSameField(Field aField) {
		// Fields with id -1 match only themselves.
		return (aField == this) || ((aField.getFieldId() != -1) && (aField.getFieldId() == getFieldId()) && (aField.getProviderId() == getProviderId()));
	}

	public final boolean isEquivalent(Field aField) {
		return isSameField(aField) || isAliasOf(aField);
	}

	public boolean referencesObject(Object aField) {
		if (data != null && data.referencesItem(aField))
			return true;
		return false;
	}

	@Override
	public boolean referencesItem(Object aField) {
		if (aField instanceof Field)
			return isEquivalent((Field) aField);
		else if (aField instanceof ViewDefinition) {
			if (matchesProvider((int) ((ViewDefinition) aField).getInternalId()))
				return true;
		} else if (referencesObject(aField))
			return true;

		return false;
	}

	public static boolean refersTo(Field aField, Object aDesiredField) {
		if (aField == null || aDesiredField == null)
			return false;

		// Fields with a positive id match only themselves or a view with their provider id; the
		// others check what they reference.
		if (aField.fieldId > 0) {
			if (aField == aDesiredField) {
				return true;
			} else if ((aDesiredField instanceof ViewDefinition) && aField.matchesProvider((int) ((ViewDefinition) aDesiredField).getInternalId())) {
				return true;
			}
			return false;
		} else {
			return aField.referencesItem(aDesiredField);
		}
	}

	public String formatSlot(FieldDataProvider aFieldDataProvider, Slot aSlot) {
		return null;
	}

	public boolean isCalculated() {
		return false;
	}

	/** Whether the XML export writes the field (it has an export item); only DefaultFields do. */
	public boolean isExported() {
		return false;
	}

	/** Whether the value comes from no provider (constants, today's date); plain fields read their provider. */
	public boolean isSynthetic() {
		return false;
	}

	/*
	 * Wrapper whose equality is identity of the wrapped object, so that equal but distinct fields can be told apart in a set.
	 */
	public static class ExactCompare {
		public Object value;

		public ExactCompare(Object val) {
			value = val;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ExactCompare)
				obj = ((ExactCompare) obj).value;

			return (value == obj);
		}

		@Override
		public int hashCode() {
			// Uses the wrapped value's hashCode, so the wrapped value must not be null; with
			// equality by identity, equal fields still land in the same bucket but stay distinct.
			return value.hashCode();
		}
	}

	/**
	 * Returns true if this very field instance is contained in the set.
	 */
	public final boolean containsExact(HashSet aFieldSet) {
		boolean returned = false;
		if (aFieldSet != null) {
			ExactCompare val = new ExactCompare(this);
			returned = aFieldSet.contains(val);
		}
		return returned;
	}

	/**
	 * Adds this very field instance to the set.
	 */
	public final void addExact(HashSet aFieldSet) {
		if (aFieldSet != null)
			aFieldSet.add(new ExactCompare(this));
	}

	public final boolean validate(FieldSandbox aSandbox) {
		return validateWith(aSandbox, new HashSet<Field>());
	}

	public boolean isValidIn(FieldSandbox aSandbox) {
		return validate(aSandbox);
	}

	public boolean validateWith(FieldSandbox aSandbox, HashSet<Field> fieldValidationSet) {
		if (data == null) {
			// Missing data is created but still counts as a failed validation.
			data = new FieldData(aSandbox);
			return false;
		}
		// Flags 256 and 512 on fields without an id let subclasses adjust their flags during
		// validation.
		if (fieldId == -1 && hasFlags(768)) {
			flags = adjustFlags(flags);
		}
		if (data.validate(aSandbox))
			return true;
		return false;
	}

	public int adjustFlags(int aFlag) {
		return aFlag;
	}

	public Field getReference() {
		return this;
	}

	@Override
	public com.selsaza.psnext.util.SerializableReferenceProvider getSerializableReference() {
		return getReference();
	}

	public Object resolveSelf(FieldSandbox aScope) {
		return this;
	}

	@Override
	public com.selsaza.psnext.util.SerializableReferenceProvider resolve(Sandbox aScope) {
		return (com.selsaza.psnext.util.SerializableReferenceProvider) resolveSelf(aScope);
	}

	public static Field validateField(FieldSandbox aScope, Field aField) {
		if (aField != null) {
			HashSet<Field> set = null;
			// Only fields without an id are validated and need the set; the others are resolved.
			if (aField.getFieldId() < 0)
				set = new HashSet<Field>();
			aField = validateField(aScope, aField, set);
		}
		return aField;
	}

	/**
	 * Validates fields without an id, and resolves the others in the given scope.
	 */
	public static Field validateField(FieldSandbox aScope, Field aField, HashSet<Field> fieldValidationSet) {
		if (aField != null) {
			if (aField.getFieldId() < 0) {
				if (fieldValidationSet == null) {
					fieldValidationSet = new HashSet<Field>();
					if (Util.isDebug())
						Verify
								.check(false, "validate should never be called with a null fldsAlreadyValidated.\nA single formula has been known to many minutes to validate if the already validated HashSet is ommitted.");
				}
				if (!aField.validateWith(aScope, fieldValidationSet))
					aField = null;
			} else {
				aField = (Field) aField.resolveSelf(aScope);
			}
		}
		return aField;
	}

	public String getColumnName() {
		return toColumnName(getBaseName());
	}

	/*
	 * Turns a display name into a column name: spaces are dropped, '#' and '%' are spelled out, other symbols become '_' once a word has started.
	 */
	public static String toColumnName(String displayName) {

		// Null or empty names, and names left empty by the rules below, become "N".
		if (displayName == null || displayName.length() <= 0)
			displayName = "N";
		else {
			StringBuffer buf = new StringBuffer(displayName);
			boolean wordStarted = false;
			for (int i = 0; i < buf.length(); ++i) {
				if (buf.charAt(i) == ' ') {
					buf.deleteCharAt(i);
					--i;
				} else if (buf.charAt(i) == '#') {
					buf.replace(i, i + 1, bundle.getString("Num"));
					wordStarted = true;
				} else if (buf.charAt(i) == '%') {
					buf.replace(i, i + 1, bundle.getString("Pct"));
					wordStarted = true;
				} else if (!Character.isLetterOrDigit(buf.charAt(i))) {
					// Symbols before the first word are dropped; symbols after it become '_'.
					// Example: "  #cost %" becomes the "Num" text, then "cost", then the "Pct"
					// text.
					if (wordStarted) {
						buf.replace(i, i + 1, "_");
					} else {
						buf.deleteCharAt(i);
						--i;
					}
				} else
					wordStarted = true;
			}
			// a name starting with a digit gets an 'N' prefix
			if (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
				buf.insert(0, 'N');
			// trailing underscores are dropped
			while (buf.length() > 0 && buf.charAt(buf.length() - 1) == '_')
				buf.deleteCharAt(buf.length() - 1);
			if (buf.length() > 0)
				displayName = buf.toString();
			else
				displayName = "N";
		}

		return displayName;
	}

	static abstract class UniqueColNameProcessor {
		public UniqueColNameProcessor() {
		}

		public abstract boolean isTaken(String fieldName);

		public String makeUnique(String uniquCandidate) {
			if (uniquCandidate == null || uniquCandidate.length() < 1)
				return uniquCandidate;

			uniquCandidate = com.selsaza.psnext.util.Util.normalizeName(uniquCandidate);

			String header = uniquCandidate;

			int num = 1;

			int wordEnd = uniquCandidate.length() - 1;

			// A trailing number is split off and counting starts above it, so "Col7" tries "Col8"
			// next. The search stops at index 1, so at least the first two characters stay in the
			// header.
			if (Character.isDigit(uniquCandidate.charAt(wordEnd))) {
				// Find where the number begins by searching back for a non digit or the minimum acceptable column name length
				int numberBeginsAt = wordEnd - 1;
				while (numberBeginsAt > 1 && Character.isDigit(uniquCandidate.charAt(numberBeginsAt)))
					--numberBeginsAt;
				String numberString = uniquCandidate.substring(numberBeginsAt + 1);
				header = uniquCandidate.substring(0, numberBeginsAt + 1);
				num = Integer.parseInt(numberString);
				// the first time around start with the next number
				++num;
			}
			while (isTaken(uniquCandidate)) {
				String numberString = Integer.toString(num++);
				// strip from the end if the name gets too long
				if (uniquCandidate.length() + numberString.length() > 18) {
					int chop = 18 - numberString.length();
					String trimmed = uniquCandidate.substring(0, chop);
					uniquCandidate = trimmed + numberString;
				} else // common case, just add the number to the header
				{
					uniquCandidate = header + numberString;
				}
			}

			return uniquCandidate;
		}
	}

	/**
	 * Makes the candidate name unique against a field list provider or a list of view columns, by appending or increasing a number.
	 */
	public static String getUniqueColumnName(String uniquCandidate, Object curCheckList) {

		String originalName = uniquCandidate;

		// Any check list other than a provider or a list fails the check and returns the name
		// unchanged.
		if (curCheckList instanceof FieldListProvider) {
			return uniqueAgainstProvider((FieldListProvider) curCheckList, originalName);
		} else if (curCheckList instanceof java.util.List) {
			return uniqueAgainstList((java.util.List) curCheckList, originalName);
		} else {
			Verify.check(false, "getValidUniqueColumnName called with improper check list");
		}

		return originalName;
	}

	public static String uniqueAgainstProvider(final FieldListProvider provider, String originalName) {
		return new UniqueColNameProcessor() {
			@Override
			public boolean isTaken(String fieldName) {
				return !provider.isNameAvailable(fieldName);
			}
		}.makeUnique(originalName);
	}

	public static String uniqueAgainstList(final java.util.List curCheckList, String originalName) {
		return new UniqueColNameProcessor() {
			@Override
			public boolean isTaken(String fieldName) {
				// Only view columns with a column definition count as taken names.
				for (Object o : curCheckList) {
					if (o instanceof ViewColumn) {
						ViewColumn col = (ViewColumn) o;
						ColDef def = col.getColDef();
						if (def != null) {
							String columnName = def.getUnquotedName();
							if (com.selsaza.psnext.util.Util.namesEqual(columnName, fieldName))
								return true;
						}
					}
				}
				return false;
			}
		}.makeUnique(originalName);
	}

	/**
	 * <p>
	 * Search the iterator for a match to this field' data.
	 */
	public FieldDataProvider findMatch(FieldSandbox aScope, FieldData aFieldData, ExtIterator aFieldDataProviderIterator) {
		// The iterator is reset first, so any earlier position is lost.
		aFieldDataProviderIterator.reset();
		while (aFieldDataProviderIterator.hasNext()) {
			FieldDataProvider next = (FieldDataProvider) aFieldDataProviderIterator.next();
			FieldData next2 = fetchData(aScope, next, (Slot) null);
			if (aFieldData.isEqualTo(aScope, next2))
				return next;
		}
		return null;
	}

	public boolean allEqual(FieldSandbox aScope, FieldDataProvider aExclusion, FieldData aFieldData, ExtIterator aFieldDataProviderIterator) {

		boolean success = true;

		aFieldDataProviderIterator.reset();
		while (aFieldDataProviderIterator.hasNext()) {

			FieldDataProvider aFieldDataProvider = (FieldDataProvider) aFieldDataProviderIterator.next();

			if (aFieldDataProvider != aExclusion) {

				FieldData next2 = fetchData(aScope, aFieldDataProvider, (Slot) null);

				// The check fails as soon as one provider other than aExclusion compares equal.
				if (aFieldData.compareValues(aScope, next2) == 0) {
					success = false;
					break;
				}
			}
		}

		return success;
	}

	/*
	 * Coalesces the data of all providers into the given data; returns true if there was any provider.
	 */
	public boolean loadValues(FieldSandbox aScope, ExtIterator aFieldDataProviderIterator, FieldData master) {
		boolean hasValue = false;
		master.resetState();
		aFieldDataProviderIterator.reset();
		while (aFieldDataProviderIterator.hasNext()) {
			FieldDataProvider child = (FieldDataProvider) aFieldDataProviderIterator.next();
			FieldData others = fetchData(aScope, child, (Slot) null);

			// Every provider is coalesced into master, which is reset first; a provider with null
			// data still counts toward the result.
			master.coalesce(aScope, others);
			hasValue = true;
		}
		return hasValue;
	}

	public FieldData getAggregateData(FieldSandbox aScope, ExtIterator aFieldDataProviderIterator) {
		FieldData based = (FieldData) data.clone();
		// Without any provider the copy is invalidated instead of refreshed.
		if (loadValues(aScope, aFieldDataProviderIterator, based))
			based.refresh();
		else
			based.invalidate();
		return based;
	}

	public boolean isDataAbsent() {
		return data.isReportable();
	}

	public boolean isDataEmpty() {
		return data.isGraphable();
	}

	/*
	 * Called with the provider iterator before it is used to combine data; does nothing by default.
	 */
	public void prepare(FieldSandbox aScope, ExtIterator aFieldDataProviderIterator) {
	}

	public boolean isSelectable() {
		return false;
	}

	public UserData getUserValue(FieldSandbox aSheetFields, FieldDataProvider aFieldDataProvider) {
		return null;
	}

	public Iterator getValueIterator() {
		if (this instanceof SuppressableValues) {
			ExtIterator i = DefaultField.createValueIterator((SuppressableValues) this, null);
			i.reset();
			return i;
		} else if (this instanceof ValueListProvider) {
			List l = ((ValueListProvider) this).getValueList();
			return (l == null || l.isEmpty()) ? null : l.iterator();
		} else if (this instanceof UserField.EditablePickListProvider) {
			UserField.EditablePickListProvider p = (UserField.EditablePickListProvider) this;
			if (p.usesPickList()) {
				BasicPickList l = p.getPickList();
				if (l == null || l.isEmpty())
					return null;
				ExtIterator r = l.iterator2();
				r.reset();
				return r;
			}
		}
		return null;
	}

	public boolean isEqualTo(Field aField) {
		return equals(aField);
	}

	/* A provider limited to a time range, used by getDataOver and hasAnyMatch */
	public static class RangeLimitedFDP {
		public Slot range;
		public FieldDataProvider fdp;

		public RangeLimitedFDP(Slot aSlot, FieldDataProvider aFieldDataProvider) {
			// the range is clamped to fixed outer bounds
			range = new Slot(Math.max(aSlot.getStart(), 28800000L), Math.min(aSlot.getEnd(), 4102387200000L));
			fdp = aFieldDataProvider;
		}

		public Slot intersect(Slot aSlot) {
			// With no window, the provider's whole range is used.
			return aSlot != null ? range.intersect(aSlot.getStart(), aSlot.getEnd()) : range;
		}

		public boolean overlaps(Slot aSlot) {
			// With no window, every provider counts as overlapping.
			return aSlot != null ? range.overlaps(aSlot.getStart(), aSlot.getEnd()) : true;
		}

		public FieldDataProvider getProvider() {
			return fdp;
		}
	}
}
