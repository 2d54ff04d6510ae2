package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;

/**
 * Field list provider for samples.
 *
 *
 * @see Field
 * @see FieldListProvider
 * @see FieldSandbox
 *
 */

public abstract class SampleFieldListProvider extends DefaultFieldListProvider {
	public static final long serialVersionUID = 8767456877565329665L;
	private static Log log = Log.getLoggerFor(SampleFieldListProvider.class);

	/**
	 * The field a view of this list keeps and sorts by when nothing else is chosen (a list's name
	 * field, set by the list when it makes its fields); null when the list names none.
	 */
	public ComparingField defaultField;

	/**
	 * The field a view of this list keeps its rows grouped by (the point to keep of an organized
	 * view, see OrganizedPOViewPreferenceItem); null when the list names none.
	 */
	public ComparingField groupingField;

	/**
	 * The field by whose name a view maps its rows to this list's items (an organization list's
	 * name field); null when the list names none.
	 */
	public ComparingField nameMap;

	/**
	 * Determines if the provider supports fields of the specified kind
	 * 
	 * @param flags
	 *            Field flags
	 * 
	 * @return True if fields with the specified flags are supported
	 */

	@Override
	public boolean supportsField(int flags) {
		// Accepts only flags that lie within the low four bits. For example 0x3 is supported, and
		// 0x13 is not.
		return (flags & 0xf) == flags;
	}

	@Override
	public void addField(Field field) {
		super.addField(field);
		// Option two marks a field as a member of this list, so every add, insert, remove and
		// replace keeps it in step.
		field.setOptionTwo(true);
	}

	/**
	 * Insert a new field
	 * 
	 * @param field
	 *            Field to add
	 */

	@Override
	public void insertField(Field field) {
		super.insertField(field);
		field.setOptionTwo(true);
	}

	@Override
	public void removeField(Field field) {
		super.removeField(field);
		field.setOptionTwo(false);
	}

	@Override
	public boolean replaceField(Field oldField, Field newField) {
		if (super.replaceField(oldField, newField)) {
			oldField.setOptionTwo(false);
			newField.setOptionTwo(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Generate debug information including field definition details.
	 * 
	 * @param field
	 *            Source field
	 * @return Debug string
	 */
	public String describe(Field field) {
		final StringBuffer buffer = new StringBuffer(toString());
		buffer.append(".");
		if (field == null) {
			buffer.append("NULL FIELD");
		} else {
			buffer.append(field.toString());
			buffer.append(" /ID = ");
			buffer.append(field.getFieldId());
			buffer.append(" /Field Type = ");
			buffer.append(FieldDefinitionGrid.getFieldKindName(field));
			buffer.append(" /Data Kind = ");
			buffer.append(FieldDefinitionGrid.getFieldDistributionName(field));
		}
		return buffer.toString();
	}

	/**
	 * Merges the built-in field definitions of this list with those of the
	 * given provider and replaces the user-defined fields of this list with
	 * those of the given provider.
	 */
	public void mergeFrom(DefaultFieldListProvider sourceDefaultList) {
		if (sourceDefaultList != null) {
			// Built-in fields are ids in the range 0 to 99,999,999; everything else, negative ids
			// included, counts as user-defined.
			this.setEnabled(sourceDefaultList.isEnabled());
			this.clearIdMap();
			final HashMap builtInSourceFieldMap = new HashMap();
			final HashMap userSourceFieldMap = new HashMap();
			{
				ExtIterator i = sourceDefaultList.getFields();
				i.reset();
				while (i.hasNext()) {
					final Field field = (Field) i.next();
					if (field.getFieldId() < 100000000
							&& field.getFieldId() >= 0) {
						// The mask 49 is checked as a flag combination; a mismatch is only
						// reported and the field is still treated as built-in.
						if (!(field.hasFlags(49))) {
							Verify
									.check(
											false,
											"Adding field to builtIn that is not TYPE_BUILT_IN or TYPE_REFERENCE: "
													+ describe(field));
						}
						builtInSourceFieldMap.put(new Long(field.getFieldId()),
								field);
					} else {
						if (field.getFieldId() < 0) {
							Verify.check(false,
									"Field in master list with ID < 0. Treating it as UDF. \nField = "
											+ describe(field));
						}
						userSourceFieldMap.put(new Long(field.getFieldId()),
								field);
						// The id sequence is advanced past each imported user id so that new ids
						// never collide with them.
						updateIdSequence(field.getFieldId());
					}
				}
			}
			{
				ExtIterator i = getFields();
				i.reset();
				while (i.hasNext()) {
					final Field destField = (Field) i.next();
					if (destField.getFieldId() < 100000000
							&& destField.getFieldId() >= 0) {
						final Field sourceField = (Field) builtInSourceFieldMap
								.remove(new Long(destField.getFieldId()));
						if (sourceField != null) {
							// Built-in fields keep their own object and take their definition from
							// the source; source built-ins that have no match here are dropped.
							destField.applyFrom(sourceField);
						} else {
							if (log.isDebugEnabled()) {
								log
										.debug("Built-in field not in merge list (Must not have been in previous version). Field: "
												+ describe(destField));
							}
						}
					} else {
						// Every local user field is removed, and the source's user fields are
						// inserted in its place further down.
						removeField(destField);
						if (log.isDebugEnabled()
								&& !userSourceFieldMap.containsKey(new Long(
										destField.getFieldId()))) {
							log
									.debug("User Field has been REMOVED. (Only OK for deleted fields): "
											+ describe(destField));
						}
					}
				}
			}
			if (log.isDebugEnabled() && !builtInSourceFieldMap.isEmpty()) {
				log
						.debug("Leftover imported built-in fields. THESE FIELDS WERE REMOVED.\n(Should only happen when importing from a source that has obsolete built-in fields.):\n "
								+ builtInSourceFieldMap);
			}
			{
				// Add user defined fields.
				for (final Field field : (Collection<Field>) userSourceFieldMap.values()) {
					// HashMap order is used, so the inserted user fields do not keep their source
					// order.
					insertField(field);
				}
			}
			clearIdMap();
		}
	}
	
	/**
	 * Assigns a new id to each field whose id is already used by an earlier
	 * field of this list.
	 * 
	 * @return True if any field id was changed
	 */
	public boolean fixDuplicateIds() {
		// The first field with a given id keeps it, and later fields receive fresh ids from
		// nextId.
		boolean isModified = false;
		HashMap foundIds = new HashMap();
		ExtIterator flIterator = getFields();
		flIterator.reset();
		while (flIterator.hasNext()) {
			Field currentFlField = (Field) flIterator.next();
			Integer fieldId = new Integer(currentFlField.getFieldId());
			if (foundIds.containsKey(fieldId)) {
				isModified = true;
				currentFlField.setFieldId(nextId());
				Field previousField = (Field) foundIds.get(fieldId);
				Integer newFieldId = new Integer(currentFlField.getFieldId());
				// The new id is recorded too, so a later field that already has that id is also
				// renumbered.
				foundIds
						.put(newFieldId, currentFlField);
				log.debug(MessageFormat.format(
						"Non-unique ID in {4}: Field id {0} used by {1}. Changing {2} to {3}",
						fieldId,
						previousField,
						currentFlField,
						newFieldId,
						FieldListProvider.PROVIDER_NAMES[currentFlField
								.getProviderId()]));
			} else {
				foundIds.put(fieldId, currentFlField);
			}
		}
		return isModified;
	}

}
