package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * This field stores multiple value fields so that they appear as one value.
 */

public class MultiField extends DefaultField {
	public static final long serialVersionUID = 5899065086150886806L;

	/**
	 * Order matters: position i here matches element i of the FieldMultiData value.
	 */
	public LinkedNodeList fields = new LinkedNodeList();

	public MultiField(FieldSandbox sandbox, int valueType, int methodCode, int id, ResourceBundle bundle, String key, Field field1,
			FieldDataOperator operator) {
		super(valueType, methodCode, id, bundle, key, new FieldMultiData(sandbox, field1.getDataCopy()), operator);
		// The first field's data is already in the FieldMultiData made by the super call, so only
		// the field list is added to here.
		fields.addLast2(field1);
	}

	public MultiField(FieldSandbox sandbox, int valueType, int methodCode, int id, ResourceBundle bundle, String key, Field field1,
			Field field2, FieldDataOperator operator) {
		this(sandbox, valueType, methodCode, id, bundle, key, field1, operator);
		addField(field2);
	}

	public MultiField(FieldSandbox sandbox, int valueType, int methodCode, int id, ResourceBundle bundle, String key, Field field1,
			Field field2, Field field3, FieldDataOperator operator) {
		this(sandbox, valueType, methodCode, id, bundle, key, field1, field2, operator);
		addField(field3);
	}

	public MultiField(MultiField field) {
		super(field);
		ExtIterator iterator = field.fields.elements();
		iterator.reset();
		while (iterator.hasNext()) {
			Field mine = (Field) iterator.next();
			// Each sub-field is duplicated, so the copy shares no fields with the original.
			fields.add(mine.duplicate());
		}
	}

	// clone
	@Override
	public Object clone() {
		return new MultiField(this);
	}

	// addField
	public void addField(Field field) {
		// The field and its data are added together to keep positions in step.
		fields.addLast2(field);
		((FieldMultiData) getFieldData()).addData(field.getDataCopy());
	}

	// externalizable
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading int is written before the rest; readExternal reads and drops it, so both must
		// change together.
		out.writeInt(0);
		super.writeExternal(out);
		out.writeObject(fields);
	}

	// externalizable
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		fields = (LinkedNodeList) in.readObject();
	}

	// iterateFields
	public ExtIterator iterateFields() {
		return fields.elements();
	}

	// getFieldCount
	public int getFieldCount() {
		return fields.size();
	}

	// hasProviderId
	@Override
	public boolean hasProviderId(int providerId) {
		if (super.hasProviderId(providerId)) {
			return true;
		}

		if (fields != null) {
			ExtIterator iterator = fields.cursor();
			iterator.reset();
			while (iterator.hasNext()) {
				Field field = (Field) iterator.current();
				if (field != null) {
					if (field.hasProviderId(providerId)) {
						return true;
					}
				}
				iterator.next();
			}
		}
		return false;
	}

	@Override
	public boolean isAliasOf(Field field) {
		if (fields != null) {
			ExtIterator iterator = fields.cursor();
			iterator.reset();
			while (iterator.hasNext()) {
				Field nextField = (Field) iterator.current();
				if (nextField != null) {
					// If self or equivalent, it's an Alias
					if (nextField == field || nextField.isEquivalent(field)) {
						return true;
					}
				}
				iterator.next();
			}
		}

		return false;
	}

	/**
	 * Get field data from cache or datastore.
	 *
	 * @param sandbox
	 *            the sandbox the value is requested from
	 * @param provider
	 *            the individual to get the value for
	 * @param slot
	 *            the slot
	 * @param accessCheck
	 *            if true, verifies permissions before returning data
	 * @return the field data requested
	 */
	@Override
	public final FieldData fetchCached(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, boolean accessCheck)
			throws FieldGetDataException {
		if (accessCheck) {
			// Permission is checked once for the whole field; the sub-fetches repeat it with the
			// same flag.
			checkPermission(sandbox, (Object) provider);
		}
		LinkedNodeList list = new LinkedNodeList();
		ExtIterator iterator = fields.cursor();
		iterator.reset();
		while (iterator.hasNext()) {
			Field field = (Field) iterator.current();
			// Each sub-value is fetched in field order, so the result lines up with the fields.
			list.addLast2(field.fetchCached(sandbox, provider, slot, accessCheck));
			iterator.next();
		}

		return new FieldMultiData(sandbox, list);
	}

	/**
	 * Gets data without permission check.
	 */
	@Override
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider tarProvider, Slot slot) {
		try {
			return fetchCached(sandbox, tarProvider, slot, false);
		} catch (FieldGetDataException e) {
			// A failure is reported through Verify and the default value is returned in its place.
			Verify.check(false);
		}
		return getDefaultValue(sandbox, (FieldDataOperator) null);
	}

	/**
	 * Stores data in the field.
	 *
	 * @param sandbox
	 *            the sandbox the value is stored in
	 * @param origProvider
	 *            the individual to store the value for
	 * @param value
	 *            the field data to store
	 * @param slot
	 *            the slot
	 * @param accessChecks
	 *            if true, verifies permissions before storing data
	 */
	@Override
	public FieldDataProvider storeAndReturn(FieldSandbox sandbox, FieldDataProvider origProvider, FieldData value, Slot slot,
			boolean accessChecks) throws FieldPutDataException {
		FieldDataProvider provider = origProvider;
		ExtIterator iterator = fields.cursor();
		int pos = 0;
		for (iterator.reset(); iterator.hasNext(); iterator.next()) {
			Field field = (Field) iterator.current();
			// Writability is tested against the original provider, while each store goes to the
			// provider from the one before it.
			if (field.isWritable(sandbox, origProvider, slot, null)) {
				// Each writable sub-field may return a new provider, which the next one then
				// writes to.
				provider = field.storeAndReturn(sandbox, provider, ((FieldMultiData) value).getData(pos), slot, accessChecks);
			}

			// A null provider ends the chain, so later sub-fields are not stored.
			if (provider == null)
				break;

			// pos moves on for skipped fields too, so each field still takes its own element.
			pos++;
		}
		return provider;
	}

	@Override
	// storeData
	public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData value, Slot slot,
			FieldContext context) throws FieldPutDataException {
		// store fields
		storeAndReturn(sandbox, provider, value, slot, true);
	}

}
