/*
 * Keeps one UserData value per Field in an UndoHashMap and reads, writes, copies, compares and
 * serializes those values; the map stays null until a value is first stored or read back. Writes
 * go through putFieldData to putExposedFieldData, which reuses the stored UserData or creates one,
 * lets it take the new value, and drops entries left empty for most kinds of field. Many public
 * methods only forward to these core methods, so overriding putFieldData, removeField or
 * refreshFields changes every path that reaches them. WithWriteOnPutData pushes each accepted put
 * to a PersistentObject and rolls the value back when that fails. WithDelta lays its own entries
 * over a base block, with reads falling through to the base. WithArchive writes into another
 * block's map and records every accepted put so it can be replayed on a further block.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.MonthlyRedistributionSlot;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoHashMap;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.util.ErrorProcessing;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.ArrayList;

public class UserDataBlock implements java.io.Externalizable {
	/**
	 * Externalizable needs a public no-argument constructor; readExternal then fills the block.
	 */
	public UserDataBlock() {
		// A null map means an uninitialized block; every reader below checks for it instead of
		// assuming an empty map.
		entries = null;
	}

    /**
     * Each value is replaced by its clone() while the Field keys are shared, so changing a value
     * in the copy leaves src's UserData objects untouched.
     */
    public UserDataBlock(UserDataBlock src) {
        entries = (src.entries == null) ? null : new UndoHashMap();
        if (entries == null) {
            return;
        }

        // The guard is raised around the whole copy and lowered in finally, so its count stays
        // balanced even when a clone or put throws.
        ExtUndoManager.incrementGuard();

        try {
            Iterator i = src.entries.keys().iterator();

            while (i.hasNext()) {
                Field f = (Field) i.next();

                entries.put2(f, ((UserData) src.entries.get2(f)).clone());
            }
        } finally {
            ExtUndoManager.decrementGuard();
        }
    }

    /**
     * Fields for which this returns true are left out of the copy made by
     * {@link #UserDataBlock(UserDataBlock, boolean)}.
     */
    public boolean isSkippedField(DefaultField f) {
    	return f.getReplacement() != null || f.hasFlags(8192) ;
    }

    /**
     * Unlike the one-argument copy, values are stored as they are, so both blocks share the same
     * UserData objects. DummyField keys, as produced by readExternal, are always kept; other keys
     * only when isSkippedField is false.
     */
    public UserDataBlock(UserDataBlock src, boolean foreSave) {
        // A null source, or one that is uninitialized, gives an uninitialized block, not an empty
        // map.
        if (src == null || src.entries == null) {
            entries = null;
        } else {
        	entries = new UndoHashMap();
        	
        	for (Iterator i = src.entries.entries().iterator(); i.hasNext();) {
                Map.Entry me = (java.util.Map.Entry) i.next();
                
        		if ( me.getKey() instanceof DummyField || !isSkippedField( (DefaultField) me.getKey()) ) {
        			entries.put2(me.getKey(),  me.getValue());
        		}
        	}
        }
    }

	/**
	 * Returns a fresh empty set for an uninitialized block, so callers never receive null.
	 */
	public Set getFields() {
		if (entries != null)
			return entries.keys();
		else
			return new HashSet();
	}

	/**
	 * Converts the pre-2.0 access-level restrictions of the fields of this block to ACLs, as
	 * PersistentFieldDefinitions.convertRights does for the defined fields: a field restricted by
	 * access level (legacy flags) that has no ACL yet gets the base ACL giving every user full
	 * access. The fields are those holding values here, and with allFields every field of the owner
	 * list as well. Each field is converted once; processed collects the fields done.
	 */
	public void convertRights(Sandbox sb, FieldListProvider owner, boolean allFields, HashSet processed) {
		// Copied into a list because the owner's fields are appended; duplicates between the two
		// sources are handled by processed below.
		List fields = new ArrayList(getFields());
		if (allFields && owner != null) {
			ExtIterator it = owner.getFields();
			for (it.reset(); it.hasNext();)
				fields.add(it.next());
		}
		for (Iterator i = fields.iterator(); i.hasNext();) {
			Object next = i.next();
			// processed.add returns false for a field already seen, in this call or an earlier one
			// that shared the set, so each field is converted once; keys that are not
			// DefaultField, such as DummyField, are skipped.
			if (!(next instanceof DefaultField) || !processed.add(next))
				continue;
			DefaultField field = (DefaultField) next;
			if (field.getLegacyFlags() > 0 && field.getACL() == null) {
				FieldACL acl = new FieldACL("");
				acl.addItem(new AccessItem(-99, -99L, 65535L));
				field.setACL(acl);
			}
		}
	}

    /**
     * For an uninitialized block the returned iterator is empty: next returns null rather than
     * throwing, and remove does nothing.
     */
    public Iterator<Field> fieldIterator() {
        if (entries != null)
		    return entries.keys().iterator();
        else {
            return new Iterator() {
                public boolean hasNext() {
                    return false;
                }
                public Object next() {
                    return null;
                }
                public void remove() {
                }
            };
        }
    }

    public boolean isEmpty() {
		return entries == null || entries.isEmpty();
    }
    
	/**
	 * Stream layout: version, entry count, and, when the count is non-zero, the first entry's
	 * provider id, followed by one record per entry. Because currProvider is never reassigned, a
	 * marker (Integer.MIN_VALUE followed by the provider id) precedes every entry whose provider
	 * differs from the first entry's. Example: providers 3,3,5,5 give 3, id, id, MIN, 5, id, MIN,
	 * 5, id, which readExternal decodes by falling back to the first provider whenever no marker
	 * appears.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		int version = 8;
		out.writeInt(version);
		// The count is the backing map's size and the loop writes exactly one record per map
		// entry, so readExternal reads the same number of records.
		int nEntries = (entries == null)? 0 : entries.getMap().size();
		out.writeInt(nEntries);
		if (nEntries > 0) {
			int n = 1;
			Iterator iter = entries.getMap().entrySet().iterator();
			Map.Entry me = (Map.Entry) iter.next();
			int currProvider = ((Field) me.getKey()).getProviderId();
			out.writeInt(currProvider);
			for (;;) {
				Field k = (Field)me.getKey();
				int providerId = k.getProviderId();
				if (providerId != currProvider) {
					out.writeInt(Integer.MIN_VALUE);
					out.writeInt(providerId);
				}
				out.writeInt(k.getFieldId());
				// Field ids at or above 100000000 also carry flags, field kind and range kind,
				// which readExternal needs to build a DummyField.WithName.
				if (k.getFieldId() >= 100000000)
				{
					out.writeInt(k.getFlags());
					out.writeShort(k.getFieldKind());
					out.writeShort(k.getRangeKind());
				}
				n += 1;
				Object value;
				// Values of fields with flag 8192 go out as a null object under the -15 marker;
				// readExternal does not store null values, so such entries disappear on reading.
				if (k.hasFlags(8192)) {
					value = null;
				} else {
					value = me.getValue();
				}
				if (value instanceof UserFieldData) {
					if (((UserFieldData)value).data != null) {
						FieldData rdata = ((UserFieldData)value).data;
						out.writeByte(rdata.getTypeId());
						int kind = ((UserFieldData)value).getKind();
						if (k instanceof UserField.UserListField)
							kind = 6;
						// readExternal passes this byte to UserFieldData.create as its first
						// argument.
						out.writeByte(kind);
						out.writeObject (rdata);
					} else {
						// A record is still written, with marker -15 and a null object, so the
						// stream keeps exactly nEntries records.
						Verify.check(false, "Trying to write null fielddata -- skipping.");
						out.writeByte(-15);
						out.writeObject(null);
					}
				} else {
					out.writeByte(-15);
					out.writeObject (value);
				}
				if (!iter.hasNext()) {
					break;
				}
				me = (Map.Entry) iter.next();
			}
		}
	}

	/**
	 * Version 0 holds the whole map as one object; version 1 holds DummyField.readFrom keys with
	 * plain objects; version 2 and later use the compact layout of writeExternal. Provider markers
	 * are understood only from version 5, range kind only from version 3, and FieldData written as
	 * a whole object only from version 8.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version == 0) {
			HashMap ents = (HashMap) in.readObject();
			if (ents != null) {
				entries = new UndoHashMap();
				// The deserialized HashMap becomes the backing map itself; a null map leaves the
				// block uninitialized.
				entries.setMap(ents);
			}
		} else if (version == 1) {
			int nEntries = in.readInt();
			if (nEntries > 0) {
				entries = new UndoHashMap();
				while (nEntries-- > 0) {
					Field k = DummyField.readFrom(in);
					Object value = in.readObject();
					// Version 1 and the compact branch write straight into the backing map instead
					// of going through put2.
					entries.getMap().put(k, value);
				}
			}
		} else if (version >= 2) {
			int nEntries = in.readInt();
			if (nEntries > 0) {
				// The first provider id is present only when the count is non-zero, matching
				// writeExternal.
				int nextProvider = in.readInt();
				int providerId = nextProvider;
				entries = new UndoHashMap();
				while (nEntries-- > 0) {
					Field k;
					int providerId_fieldId = in.readInt();
					if(version > 4) {
						// For versions up to 4 no marker exists, so every entry takes the first
						// provider read above.
						if (providerId_fieldId == Integer.MIN_VALUE) {
							nextProvider = in.readInt();
							providerId_fieldId = in.readInt();
						} else
							nextProvider = providerId;
					}
					if (providerId_fieldId >= 100000000)
					{
						int fieldFlags = in.readInt();

						short fieldKind = in.readShort();

						// Streams older than version 3 carry no range kind, so -99 is used in its
						// place.
						short rangeKind = -99;
						if(version > 2) {
							rangeKind = in.readShort();
						}

						k = new DummyField.WithName(nextProvider, providerId_fieldId, fieldFlags, fieldKind, rangeKind, "");
					}
					else
						k = new DummyField(nextProvider, providerId_fieldId);
					
					// -15 marks a plain serialized object; any other value is a FieldData type id
					// and is followed by a byte passed on as gui.
					byte dataid_and_gui = in.readByte();
					Object value;
					if (dataid_and_gui == -15) {
						value = in.readObject();
					} else {
						byte gui = in.readByte();

						FieldData rdata;
						if (version >= 8) {
							rdata = (FieldData)in.readObject();
						} else {
							// Pre-8 streams rebuild the FieldData from its type id and let it read
							// its own extra bytes; an unknown type id ends reading with an
							// IOException.
							rdata = FieldData.newOfType(dataid_and_gui);
							if (rdata == null) 
								throw new IOException("Bad dataid " + Integer.toString(dataid_and_gui));

							rdata.readExtra(in);
						}
						// A version 8 stream can still deliver null from readObject, which is
						// rejected the same way.
						if (rdata == null)
							throw new IOException("Unable to read FieldData " + Integer.toString(dataid_and_gui));
						
						if (version < 4) {
							if (rdata instanceof FieldTimeData)
								((FieldTimeData)rdata).normalizeTime();
						}
						
						// The data of a field with flag 8192 is still read so the stream stays
						// aligned, and then thrown away.
						if(k.hasFlags(8192)) {
							value = null;
						} else {
							value = UserFieldData.create(gui, rdata);				
						}
					}
					// Null values are not stored, so when nEntries is positive the map exists but
					// may hold fewer entries than nEntries, possibly none.
					if(value != null) {
						entries.getMap().put(k, value);
					}
				}
			}
		}
	}
	
	/**
	 * Saves this block with the user that carries it (the user's record is written through the
	 * user processor, as User.saveMe does). A failure is reported in the client, not thrown.
	 */
	public void save(Client client, User user) {
		try {
			user.saveMe(false);
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Saving the user data of " + user.getDescription());
		}
	}

	/**
	 * Uses the one-argument copy constructor, so the clone holds clones of the values.
	 */
	public Object clone() {
		return new UserDataBlock(this);
	}
	
	public void clear() {
		if (entries != null)
			entries.clear();
	}

	/**
	 * Returns null both for an uninitialized block and for a field without a value.
	 */
	public UserData getUserData(Field key) {
		if (entries != null)
			return (UserData)entries.get2(key);
		else
			return null;
    }

    /**
     * A null value removes the field; removing from an uninitialized block leaves it
     * uninitialized, while a non-null value creates the map on demand.
     */
    public void setUserData(Field key, UserData value) {
		if (value == null) {
			if (entries != null)
				entries.remove2(key);
		} else {
			if (entries == null)
				entries = new UndoHashMap();
			
			entries.put2 (key, value);
		}
    }

    /**
     * Reads the field data after checking access to the field.
     */
    public FieldData fetchFieldData(FieldSandbox sb, Field key, Slot slot) throws FieldGetDataException {
    	key.checkPermission(sb, null);
		
		UserData ud = getUserData(key);
		if (ud != null)
			return ud.getData(sb, slot);
		else
			return null;
    }
    
    /**
     * Reads the field data without any access check.
     */
    public FieldData getFieldData(FieldSandbox sb, Field key, Slot slot) {
		UserData ud = getUserData(key);
		if (ud != null)
			return ud.getData(sb, slot);
		else
			return null;
    }

    /** The stored value of the field (no access check), null if none. */
    public FieldData getData(FieldSandbox sb, Field key, Slot slot) {
		return getFieldData(sb, key, slot);
    }

    /**
     * Like getData, an alias of getFieldData with no access check, unlike fetchFieldData.
     */
    public FieldData getValue(FieldSandbox sb, Field key, Slot slot) {
		return getFieldData(sb, key, slot);
    }

    /**
     * Dispatches to getUserData, so in WithDelta this also falls through to the base.
     */
    public UserData findUserData(Field key) {
		return getUserData(key);
    }

    /**
     * Goes through removeField, so WithDelta's override, which first collapses the overlay,
     * applies here as well.
     */
    public void removeUserData(Field key) {
		removeField(key);
    }

    /** Stores the value; false when the block did not take it. */
    public boolean storeData(FieldSandbox sb, Field field, FieldDataProvider fdp,
			FieldData value, Slot slot, FieldContext context) throws FieldPutDataException {
		// The context is dropped on the way to putFieldData; subclass overrides of putFieldData
		// still run.
		return putFieldDataInContext(sb, field, fdp, value, slot, context);
    }

    /** The stored value formatted with the field's format, null if unreadable or absent. */
    public String getFormattedValue(FieldSandbox sb, Field formatField, Slot slot, PermissionProvider perm) {
		// Null here means either no value or a refused permission; getFieldString gives null for
		// both.
		return getFieldString(sb, formatField, slot, perm);
    }

    public String formatData(FieldSandbox sb, Field formatField, Slot slot, PermissionProvider perm) {
		return getFieldString(sb, formatField, slot, perm);
    }

    /**
     * Alias of fieldHasDataInRange.
     */
    public boolean hasData(Field field, long startTime, long endTime) {
		return fieldHasDataInRange(field, startTime, endTime);
    }

    /**
     * Alias of hasDataInRange, which WithDelta overrides.
     */
    public boolean hasDataIn(long startTime, long endTime) {
		return hasDataInRange(startTime, endTime);
    }

    /** Adds what the values need to be valid to the requirements. */
    public void collectRequirements(FieldSandbox sb, ValidateRequirements reqs) {
		validate(sb, reqs);
    }

    public void addRequirements(FieldSandbox sb, ValidateRequirements reqs) {
		validate(sb, reqs);
    }

    /**
     * Both aliases dispatch to isEqualTo, so WithDelta's comparison is used for delta blocks.
     */
    public boolean hasSameData(UserDataBlock peer) {
		return isEqualTo(peer);
    }

    public boolean sameAs(UserDataBlock peer) {
		return isEqualTo(peer);
    }

    /**
     * Null when the field has no value; otherwise whatever slot the UserData reports for the
     * sandbox.
     */
    public Slot getSlot(FieldSandbox sb, Field key) {
		UserData ud = getUserData(key);
		if (ud != null)
			return ud.getSlot(sb);
		else
			return null;
	}

    /* Removes the entries of fields that carry flag 8192. */
    public void removeHidden() {
		// Removal goes through the backing map's key iterator, not through remove2.
		if (entries != null) {
			Iterator ei = entries.getMap().keySet().iterator();
			while (ei.hasNext()) {
				Field f = (Field) ei.next();
				if (f.hasFlags(8192))
					ei.remove();
			}
		}
	}

    /**
     * Drops from v every field this block already holds, then appends all of this block's fields,
     * so those appear once and at the end. Example: v = [A, B, C] with block fields {B, D} gives
     * [A, C] followed by B and D in map order. v must support Iterator.remove; an uninitialized
     * block leaves v unchanged.
     */
    public void mergeFieldList (List v) {
		if (entries != null) {
			Set s = getFields();
			/* Weed-out all the fields that we already have data for. */
			Iterator vi = v.iterator();
			while (vi.hasNext()) {
				if (s.contains  (vi.next()))
					vi.remove();
			}
			Iterator ii = fieldIterator();
			while (ii.hasNext()) {
				Object oo = ii.next();
				v.add(oo);
			}
		}
    }
    
    public void removeField(Field field) {
        if (entries != null) {
            entries.remove2(field);
        }
    }
	
	/**
	 * The context is ignored; going through putFieldData lets subclass overrides of that method
	 * take effect.
	 */
	public boolean putFieldDataInContext(FieldSandbox sb, Field field, FieldDataProvider fdp, 
			FieldData value, Slot slot, FieldContext context) throws FieldPutDataException {
		return putFieldData(sb, field, fdp, value, slot);
	}

    public boolean putFieldData(FieldSandbox sb, Field field, FieldDataProvider fdp, 
		FieldData value, Slot slot) throws FieldPutDataException
	{
		return putExposedFieldData(sb, field, fdp, value, slot, false);
	}
	
    /**
     * An existing UserData is changed in place; otherwise one is created (from getUserValue,
     * except in exposed mode, or else from a copy of the field's data) and inserted only after
     * putData has run. Exposed mode never asks the field for its user value and never removes an
     * entry that has become empty.
     */
    public boolean putExposedFieldData(FieldSandbox sb, Field field, FieldDataProvider fdp, 
		FieldData value, Slot slot, boolean exposedMode) throws FieldPutDataException 
	{
		// These checks only report in debug builds; they do not stop the put.
		if (Util.isDebug()) {
			if (exposedMode) {
				Verify.check(sb == null && slot == null, "Exposed Field Mode -- but other parameters aren't consistent.");
			} else {
				Verify.check(sb != null, "Trying to put data with a null sandbox");
			}
		}
		
		UserData ud = null;
		boolean modified = false;
		if (entries != null)
			ud = (UserData)entries.get2(field);

		if (ud == null)
		{
			// A null field gets a UserFieldData with null data; since a null field is neither a
			// UserField nor a ViewField, an empty result is removed again below.
			if (field == null) {
				ud = new UserFieldData(null);
			} else {
				if (!exposedMode)
					ud = field.getUserValue(sb, fdp);

				if (ud == null)
					ud = new UserFieldData(field.getDataCopy());
			}
			// modified marks a newly created value that must still be inserted; an existing value
			// needs no put2 because putData changed it in place.
			modified = true;
		}
	
		boolean retval;
		
		// Tell the slot whether the field is an overridable user field.
		if (slot instanceof MonthlyRedistributionSlot) {
			MonthlyRedistributionSlot global_mrs = (MonthlyRedistributionSlot) slot;
			global_mrs.setOverridable((field instanceof UserField) && ((UserField) field).isOverridable());
		}
		
		// Distributed-cost data additionally receives the field's default format.
		if (ud instanceof UserDistrCostData) {
			retval = ((UserDistrCostData)ud).putData (sb, value, slot, field.getDefaultFormat());
		} else {
			retval = ud.putData (sb, value, slot);
		}

		// An empty value normally drops the entry; user fields, view fields and
		// exposed mode keep it.
		if (!exposedMode && ud.isEmpty() && !(field instanceof UserField) && !(field instanceof ViewField)) {
			// Removal happens whatever putData returned, and retval is passed back unchanged.
			if (entries != null)
				entries.remove2(field);
		} else {
			if (entries == null)
				entries = new UndoHashMap();

			// A new value is inserted only after putData returned, so a FieldPutDataException from
			// putData leaves no new entry behind.
			if (modified)
				entries.put2(field, ud);
		}
		return retval;
	}

    public boolean refresh (FieldSandbox sb, FieldDataProvider fdp)
    {
    	// No validation, and the -1 ids disable the id filter.
    	return refreshFields(sb, fdp, false, null, -1, -1);
    }

    public boolean refreshSelected (FieldSandbox sb, FieldDataProvider fdp, boolean validate, HashSet deleted)
    {
    	return refreshFields(sb, fdp, validate, deleted, -1, -1);
    }

	/**
	 * Keys are copied into an array first because entries are removed and re-keyed during the
	 * loop. Each key is resolved: an unresolved key, or one matching the given ids when a provider
	 * id other than -1 is given, is removed. A key that resolves to another field is moved under
	 * that field, but only if validation passes and the value is compatible with it. A key that
	 * resolves to itself is dropped when validation fails or its value is missing or incompatible.
	 * The result is always true here, which WithDelta's override relies on before refreshing its
	 * overlay.
	 */
	public boolean refreshFields (FieldSandbox sb, FieldDataProvider fdp, boolean validate, HashSet deleted, int validateIfProviderId, int validateIfFieldId)
	{
		if (entries != null) 
		{
			Object[] keys = entries.keys().toArray();
			for (int i = 0; i < keys.length; i += 1) 
			{
				Field k = (Field)keys[i];
				Field kHidden = (Field)k.resolveSelf(sb);
				if (kHidden == null
				|| (validateIfProviderId != -1 && kHidden.matchesId(validateIfProviderId, validateIfFieldId)))
				{
					entries.remove2(k);
				} else {
					UserData p = (UserData)entries.get2(k);
					if (kHidden != k) 
					{
						entries.remove2(k);
						if (!validate || kHidden.validateWith (sb, deleted)) {
							if (p != null && p.isCompatible (sb, fdp, kHidden))
								entries.put2(kHidden, p);
						}
					} else if (validate && !k.validateWith (sb, deleted))
					{
						entries.remove2(k);
					} else if (p == null || !p.isCompatible (sb, fdp, k)) 
					{
						entries.remove2(k);
					}
				}
			}
		}
		return true;
	}

	public void validate(FieldSandbox sb, ValidateRequirements reqs)
	{
		if (entries != null) 
		{
			Iterator it = entries.values().iterator(); 
			while(it.hasNext())
			{
				UserData ud = (UserData) it.next();
				if (ud == null) {
					// A null value is reported and skipped, so the remaining values are still
					// validated.
					Verify.check(false, "Null for value in user datablock.");
					continue;
				}
				
				ud.validate(sb, reqs);
			}
		}
	}

	public String getFieldString (FieldSandbox sb, Field formatField, Slot slot, PermissionProvider perm)
	{
		try {
			// Permission is enforced before the value is read, so a refused field never reaches
			// format2.
			formatField.enforcePermission(sb, perm);
		
			FieldData value = getFieldData(sb, formatField, slot);
			if (value == null) {
				return null;
			}
			// Formatted with the field's own default format.
			return value.format2(formatField.getDefaultFormat());
		} catch (FieldSecurityException fse) {
			return null;
		}
	}

	public boolean fieldHasDataInRange (Field field, long startTime, long endTime)
	{
		UserData data = getUserData(field);
		if (data != null)
			if (data.hasDataInRange(startTime, endTime))
				return true;
		return false;
	}

	/**
	 * Stops at the first value that has data in the range; null values are skipped.
	 */
	public boolean hasDataInRange (long startTime, long endTime)
	{
		if (entries != null) {
			Iterator it = entries.getMap().values().iterator();
			while (it.hasNext()) {
				UserData data = (UserData) it.next();
				if (data != null) {
					if (data.hasDataInRange(startTime, endTime))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * getData is reached only when hasDataInRange is true, and it is read with the default
	 * sandbox, not a caller's sandbox. True means that data in the range exists and is not
	 * editable.
	 */
	public boolean hasEffectiveDataInRange(Field field, long startTime, long endTime) {
		UserData data = getUserData(field);
		if (((data != null) && data.hasDataInRange(startTime, endTime)) && !((data.getData(Util.getDefaultSandbox(), new Slot(startTime, endTime))).isEditable())) {
			return true;
		}
		return false;
	}

	/**
	 * Fields of range kind 2 count only through hasEffectiveDataInRange, fields of range kind 1
	 * through any data in the range; fields of other range kinds are ignored.
	 */
	public boolean hasEffectiveData(long startTime, long endTime) {
		if (entries != null) {
			for (Iterator<Field> it = fieldIterator(); it.hasNext();) {
				Field field = it.next();
				if(field.getRangeKind() == 2) {
					if (hasEffectiveDataInRange(field, startTime, endTime)) {
						return true;
					}
				} else if(field.getRangeKind() == 1) {
					if (fieldHasDataInRange(field, startTime, endTime)) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Only values that are SlotLists are erased; other values with data in the range are left
	 * unchanged.
	 */
	public void removeSlotsInRange(long startTime, long endTime) {
		if (entries != null) {
			for (Field field : (Set<Field>) entries.getMap().keySet()) {
				if ((field.getRangeKind() == 2 || field.getRangeKind() == 1) && fieldHasDataInRange(field, startTime, endTime)) {
					UserData data = getUserData(field);
					if (data instanceof SlotList) 
						((SlotList) data).eraseRange(startTime, endTime, true);
				}
			}
		}
	}

	/**
	 * Returns the union of the ranges of all dated values, or null when nothing contributed. For
	 * range kind 2, only DatedFieldDataSlotList slots with a start above 0 and an end other than
	 * Long.MAX_VALUE count; for range kind 1, the value's own slot counts unless it is null.
	 * Example: slots [10,20] and [5,15] give [5,20]. The first flag makes the first contributing
	 * slot set both bounds, so the default values of new Slot() never enter the result.
	 */
	public Slot getSpan(FieldSandbox sb)
	{
		Slot span = new Slot();

		boolean first = true;

		if (entries != null) {
			for (Iterator<Field> it = fieldIterator(); it.hasNext();) {
				Field field = it.next();
				if(field.getRangeKind() == 2) {
					UserData data = getUserData(field);
					if (data instanceof DatedFieldDataSlotList) {
						ExtIterator it2 = ((DatedFieldDataSlotList) data).slotIterator();
						it2.reset();
						for (; it2.hasNext();) {
							DatedFieldDataSlot datedFieldDataSlot = (DatedFieldDataSlot) it2 .next();
							if (datedFieldDataSlot.getStart() > 0L && datedFieldDataSlot.getEnd() != Long.MAX_VALUE) {
								if (first) {
									span.setStart(datedFieldDataSlot.getStart());
									span.setEnd(datedFieldDataSlot.getEnd());
									first = false;
								} else {
									if (datedFieldDataSlot.getStart() < span.getStart())
										span.setStart(datedFieldDataSlot.getStart());
									if(datedFieldDataSlot.getEnd() > span.getEnd())
										span.setEnd(datedFieldDataSlot.getEnd());
								}
							}
						}
					}
				} 
				if (field.getRangeKind() == 1) {
					UserData data = getUserData(field);
					if (data != null) {
						Slot fieldSlot = data.getSlot(sb);
						if(fieldSlot == null)
							continue;

						if (first) {
							span.setStart(fieldSlot.getStart());
							span.setEnd(fieldSlot.getEnd());
							first = false;
						} else {
							if (fieldSlot.getStart() < span.getStart())
								span.setStart(fieldSlot.getStart());
							if(fieldSlot.getEnd() > span.getEnd())
								span.setEnd(fieldSlot.getEnd());
						}
					}
				}
			}
		}
		if(!first)
			return span;
		else
			return null;
	}

    /**
     * Both maps null, or the same map object, count as equal; an uninitialized block never equals
     * an initialized one, even an empty one. Otherwise the comparison is left to
     * UndoHashMap.equals.
     */
    public boolean isEqualTo(UserDataBlock udbPeer)
    {
    	if (entries == udbPeer.entries) {
    		return true;
    	} else if (entries == null && udbPeer.entries != null) {
    		return false;
    	} else if (entries != null && udbPeer.entries == null) {
    		return false;
    	} else {
    		return entries.equals(udbPeer.entries);
    	}
    }

	/**
	 * Only fields of this block are examined, and one is compared only when the peer has data for
	 * it in the range, so fields present only in the peer are never seen. The result can therefore
	 * change when the two blocks swap places.
	 */
	public boolean differsInRange(FieldSandbox sb, UserDataBlock udbPeer, long startTime, long endTime)
	{
		Slot slot = new Slot(startTime, endTime);
		
		if (entries != null) {
			for (Iterator it = fieldIterator(); it.hasNext();) {
				Field field = (Field) it.next();
				UserData udbPeerData = udbPeer.getUserData(field);

				if (udbPeerData != null) {
					if (udbPeerData.hasDataInRange(startTime, endTime)) {
						UserData svrData = getUserData(field);
						FieldData svrFD = svrData.getData(sb, slot);
						FieldData peerFD = udbPeerData.getData(sb, slot);

						int compareValue = svrFD.compareValues(sb, peerFD);
						if (compareValue != 0)
							return true;
					}
				}
			}
		}
		return false;
	}

	public void copyFrom(FieldSandbox fieldSb, UserDataBlock udb) {
		copyFields(fieldSb, udb, null, false);
	}
	
	public void copyExposedFrom(FieldSandbox fieldSb, UserDataBlock udb) {
		copyFields(fieldSb, udb, null, true);
	}
	
	/**
	 * The slot confines the copy: values already here receive only the source's data in that
	 * range.
	 */
	public void copyFromInRange(FieldSandbox fieldSb, UserDataBlock udbPeer, long startTime, long endTime) {
		Slot slot = new Slot(startTime, endTime);
		copyFields (fieldSb, udbPeer, slot, false);
	}

	/*
	 * Copies the source's values into this block (whole values, or with a slot only
	 * the data in that range), then adds the source's fields missing here. In exposed
	 * mode only exposable fields are taken.
	 */
	private final void copyFields(FieldSandbox sb, UserDataBlock src, Slot slot, boolean exposedMode) {
		if(entries != null) {
			// First pass over this block's fields: with no slot, each field that the source also
			// holds gets a clone of the source's value; with a slot, the existing value receives
			// the source's data for the range in place, and data outside the range is kept.
			for(Iterator iter = fieldIterator(); iter.hasNext(); ) {
				Field destF = (Field)iter.next();

				if (exposedMode) {
					if (!destF.isExposable())
						continue;
				}
				
				UserData srcD = src.getUserData(destF);

				if(srcD != null) {
					if(slot == null) {
						setUserData(destF, (UserData) srcD.clone());
					} else {
						if( srcD.hasDataInRange(slot.getStart(), slot.getEnd()) ) {
							try {
								UserData destD = getUserData(destF);
								destD.putData( sb, srcD.getData(sb, slot), slot);
							}
							catch( FieldPutDataException e ) {
								// Ignored.
							}
						}
					}
				}
			}
		}

		// Second pass: fields the source holds and this block lacks are added as clones. Fields
		// present only here are never removed.
		if (src.entries != null) {
			if(entries == null)
				entries = new UndoHashMap();

			for (Iterator iter = src.fieldIterator(); iter.hasNext();) {
				Field f = (Field) iter.next();

				if (exposedMode) {
					if (!f.isExposable())
						continue;
				}
				
				// The backing map is checked directly, so fields handled in the first pass are not
				// cloned a second time.
				if (!entries.getMap().containsKey(f)) {
					UserData srcD = src.getUserData(f);
					entries.put2(f, (UserData)srcD.clone());
				}
			}
		}
	}
	
	/**
	 * Writes each accepted put straight through to a PersistentObject. A put that returns false
	 * writes nothing; if the write throws, the previous value is put back and the exception is
	 * rethrown. writeExternal is inherited, so persistentObject is not part of the serialized
	 * form.
	 */
	public static class WithWriteOnPutData extends UserDataBlock {
		/**
		 * Leaves persistentObject null; it must be set before the first accepted put, since
		 * putFieldData calls it without a null check.
		 */
		public WithWriteOnPutData() {
		}
		
		public WithWriteOnPutData(PersistentObject obj) {
			setPersistentObject(obj);
		}
		
		public void setPersistentObject(PersistentObject obj) {
			this.persistentObject = obj;
		}
		
		public boolean putFieldData(FieldSandbox sb, Field field, FieldDataProvider fdp, 
			FieldData value, Slot slot) throws FieldPutDataException
		{
			// The old value is captured before the put so that the rollback below can restore it.
			FieldData old = getFieldData(sb, field, slot);
			
			if ( ! super.putFieldData(sb, field, fdp, value, slot)) {
				return false;
			}
			
			try {
				persistentObject.lockAndUpdateImmediate( sb, field );
				return true;
			} catch (FieldPutDataException e) {
				super.putFieldData(sb, field, fdp, old, slot);
				
				throw e;
			}
		}
		
		public PersistentObject persistentObject;
		
		public static final long serialVersionUID = 1505856799477255508L;
	}

	/**
	 * The changes recorded over this block so far, as a delta that {@link #applyDelta(Object)}
	 * can later put back. A plain block has no overlay: its delta lies over the block itself.
	 */
	public WithDelta getDelta() {
		// The delta starts with no overlay and has this block as its base.
		return new WithDelta(null, this);
	}

	/**
	 * Puts back the values of a delta taken with {@link #getDelta()}: clones of the delta's own
	 * values are stored in this block.
	 */
	public void applyDelta(Object delta) {
		if (!(delta instanceof WithDelta) || delta == this)
			return;
		// Only the delta's own overlay values are read, not its base, so fields found only in the
		// delta's base are not copied.
		UndoHashMap overlay = ((WithDelta) delta).entries;
		if (overlay == null)
			return;
		ExtUndoManager.incrementGuard();
		try {
			for (Iterator i = overlay.keys().iterator(); i.hasNext();) {
				Field f = (Field) i.next();
				setUserData(f, (UserData) ((UserData) overlay.get2(f)).clone());
			}
		} finally {
			ExtUndoManager.decrementGuard();
		}
	}

	/**
	 * Its own entries act as an overlay on base: reads look in the overlay first, and writes land
	 * in the overlay, never in base. getFields and fieldIterator report base's fields only, so a
	 * field held only in the overlay does not appear in them.
	 */
	public static class WithDelta extends UserDataBlock {
		/**
		 * Leaves base null; readExternal sets it after reading the overlay.
		 */
		public WithDelta() {
			
		}
		
		/**
		 * The sandbox argument is not used and the overlay starts uninitialized.
		 */
		public WithDelta(FieldSandbox fieldSb, UserDataBlock udb) {
			base = udb;
		}

		public Set getFields() {
			return base.getFields();
		}
		
		public Iterator<Field> fieldIterator() {
			return base.fieldIterator();
		}

		/**
		 * Returns base itself while the overlay is empty, so callers can skip the delta layer.
		 */
		public UserDataBlock resolve() {
			if (entries == null || entries.isEmpty()) {
				return base;
			} else {
				return this;
			}
		}

		/**
		 * Resets the changed flag on this delta and returns a new delta over the same base whose
		 * overlay holds clones of this overlay's values.
		 */
		public WithDelta copyDelta() {
			changed = false;
			WithDelta wd = new WithDelta(null, base);

			if (entries != null) {
				wd.entries = new UndoHashMap();

				ExtUndoManager.incrementGuard();
				
				try {
				    for (Iterator i = entries.keys().iterator(); i.hasNext();) {
					    Field f = (Field) i.next();
					    
					    wd.entries.put2(f, ((UserData) entries.get2(f) ).clone());
				    }
				} finally {
				    ExtUndoManager.decrementGuard();
				}
			}
			return wd;
		}
		
        /**
         * The result is always a plain UserDataBlock, never a WithDelta: a copy of base when the
         * overlay is empty, otherwise the fresh block built by flatten. With a null base and an
         * empty overlay the result is null.
         */
        public Object clone() {
			UserDataBlock flat = flatten();
			return (flat == base && base != null) ? new UserDataBlock(base) : flat;
        }

		/** The overlay recorded so far, copied; the changed flag starts over. */
		@Override
		public WithDelta getDelta() {
			return copyDelta();
		}

		/** Replaces the overlay with clones of the delta's values (none for a null delta). */
		@Override
		public void applyDelta(Object delta) {
			if (delta == this)
				return;
			// The overlay is cleared first, so a null or foreign delta leaves an empty overlay;
			// super.applyDelta then stores clones through setUserData, which writes into the
			// overlay.
			super.entries = null;
			if (delta instanceof WithDelta) {
				super.applyDelta(delta);
			}
		}

		public boolean putFieldData(FieldSandbox sb, Field field, FieldDataProvider fdp, 
			FieldData value, Slot slot) throws FieldPutDataException
		{
			// putExposedFieldData looks up only the overlay, not base. A field that needs its base
			// value therefore gets a clone of base's value seeded into the overlay first, and that
			// clone is what putData changes; base is never modified.
			if (field.requiresBaseValue() && base != null && (entries == null || entries.get2(field) == null)) {
				UserData ud = base.getUserData(field);
				if (ud != null) {
					super.setUserData(field, (UserData)ud.clone());
				}
			}

			if (super.putFieldData(sb, field, fdp, value, slot) ) {
				// changed is set only when the put was accepted.
				changed = true;
				return true;
			}
			return false;
		}
		
		public UserData getUserData(Field key) {
			if (entries != null) {
				UserData rval = (UserData)entries.get2(key);
				
				if (rval != null) {
					return rval;
				}
			}
			
			// base must be non-null here; a field missing from both layers gives base's answer,
			// normally null.
			return base.getUserData(key);
		}

		public boolean isChanged() {
			return changed;
		}

		/**
		 * Builds an independent block: a copy of base with clones of its values, then clones of
		 * the overlay values put on top. With an empty overlay it returns base itself, not a copy.
		 */
		public UserDataBlock flatten() {
			if (entries == null || entries.isEmpty())
				return base;

			UserDataBlock peer = new UserDataBlock(base);

			ExtUndoManager.incrementGuard();
			
			try {
			    for (Iterator i = entries.keys().iterator(); i.hasNext();) {
				    Field f = (Field) i.next();
				    
				    UserData rval = getUserData(f);
				    if (rval != null) {
					    peer.setUserData(f, (UserData)rval.clone());
				    }
			    }
			} finally {
			    ExtUndoManager.decrementGuard();
			}

			return peer;
		}
		
		public boolean isEmpty() {
			// The delta counts as empty only when both base and overlay are empty.
			if (!base.isEmpty())
				return false;
			else
				return super.isEmpty();
		}

		public void collapseIntoBase() {
			// base is replaced by the flattened copy, and the original base object is neither
			// changed nor referenced any more; with an empty overlay, flatten returns base itself
			// and nothing changes.
			base = flatten();
			
			super.entries = null;
		}

		public void clear() {
			// A new uninitialized block becomes the base; the old base object is left as it was.
			base = new UserDataBlock();
			super.entries = null;
		}
		
		public void removeHidden() {
			// Collapsing first means the removal reaches the merged copy, and no overlay entry is
			// left to shadow it.
			collapseIntoBase();
			base.removeHidden();
		}
		
	    
	    public void removeField(Field field) {
	    	collapseIntoBase();
            base.removeField(field);
        }
	    
		public boolean refreshFields(FieldSandbox sb, FieldDataProvider fdp, boolean validate, HashSet deleted, int validIfProviderId, int validIfFieldId) {
		    // Refreshes the original base in place first; the overlay is refreshed only when that
		    // returns true.
		    if( base.refreshFields(sb, fdp, validate, deleted, validIfProviderId, validIfFieldId) ) {
		        return super.refreshFields(sb, fdp, validate, deleted, validIfProviderId, validIfFieldId);
		    }
			return false;
		}
		
		public void validate(FieldSandbox sb, ValidateRequirements reqs) {
			// Base is validated first and the overlay after it, so a field held in both layers is
			// validated with both of its values.
			base.validate(sb, reqs);
			super.validate(sb, reqs);
		}

		public boolean hasDataInRange(long startTime, long endTime) {
			if (base != null) {
				// Walks base's fields and resolves each through the overlay; with a null base the
				// result is false.
				for (Iterator iter = fieldIterator(); iter.hasNext();) {
					UserData rval = getUserData((Field)iter.next());
					
					if (rval != null && rval.hasDataInRange(startTime, endTime)) {
						return true;
					}
				}
			}
			return false;
		}
		
	    public boolean isEqualTo(UserDataBlock peer)
	    {
	        Collection myKeys = getFields();
	        Collection peerKeys = peer.getFields();
	        // The field counts come from base's fields through getFields, so fields held only in
	        // the overlay do not enter this comparison.
	        if(myKeys.size() != peerKeys.size()) {
	            return false;
	        }
	        
	        for (Iterator it = fieldIterator(); it.hasNext();) {
	            Field f = (Field) it.next();
	            
	            UserData mine = getUserData(f);
	            UserData theris = peer.getUserData(f);
	            
	            // Each field of this delta is resolved through both layers and needs an equal
	            // value in the peer. Example: base {A = 1} with overlay {A = 2} equals a peer
	            // holding {A = 2}.
	            if (theris == null || !theris.equals(mine))
	                return false;
	        }

	        return true;
	    }

	    public String toString() {
	    	// super.toString prints the overlay's entries only, not base's.
	    	return "Delta UDB:\n"+super.toString();
	    }
	    
		public UserDataBlock base;
		
		public boolean changed = false;
		
		/**
		 * Overlay first, then base as a whole object, which readExternal reads back in the same
		 * order; changed is not written.
		 */
		public void writeExternal( java.io.ObjectOutput out )
			throws java.io.IOException
		{
			super.writeExternal( out );
			out.writeObject( base );
		}
		
		public void readExternal( java.io.ObjectInput in )
			throws java.io.IOException, ClassNotFoundException
		{
			super.readExternal( in );
			this.base = (UserDataBlock)in.readObject();
		}
	}
	
	/**
	 * Shares the target's map, creating one on the target when it is uninitialized so that both
	 * refer to the same object, and records every accepted put in archive for replayArchive.
	 */
	public static class WithArchive extends UserDataBlock {
		public WithArchive(UserDataBlock target) {
			this.archive = new LinkedNodeList();
			if (target.entries == null)
				target.entries = new UndoHashMap();
			super.entries = target.entries;
		}
		
		public void resetFrom(UserDataBlock target) {
			// Switches to another map; the archive recorded so far is kept.
			super.entries = target.entries;
		}
		
		public boolean putFieldData(FieldSandbox sb, Field f, 
				FieldDataProvider fdp, FieldData p, Slot slot)
				throws FieldPutDataException {
			if (super.putFieldData(sb, f, fdp, p, slot)) {
				// The entry keeps references to the given FieldData and slot rather than copies,
				// and rejected puts are not recorded.
				archive.add(new ArchiveEntry(f, fdp, p, slot));
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Puts are applied to the target in the order they were accepted. A rejection or failure
		 * is reported and the replay goes on; the archive is not cleared, so a second replay
		 * repeats every put.
		 */
		public void replayArchive(Sandbox sb, UserDataBlock target) {
			for (Iterator i = archive.iterator(); i.hasNext();) {
				ArchiveEntry entry = (ArchiveEntry) i.next();
				
				try {
					boolean ok = target.putFieldData(sb, entry.field, entry.provider, entry.data, entry.slot);
					
					if (!ok) {
						Verify.check(false, "Updating parent UDB return false:\n"+entry);
					}
				} catch (FieldPutDataException fpde) {
					Verify.report(fpde, "Updating parent UDB failed."+entry);
				}
			}
		}
		
		static class ArchiveEntry {
			public ArchiveEntry(Field f, FieldDataProvider fdp, FieldData p,
					Slot slot) {
				this.field = f;
				this.provider = fdp;
				this.data = p;
				this.slot = slot;
			}

			public Field field;
			public FieldDataProvider provider;
			public FieldData data;
			public Slot slot;
			
			public String toString() {
				StringBuffer sb = new StringBuffer();
				
				sb.append("ArchiveEntry");
				// The provider is printed only when present and its id is non-zero.
				if (provider != null && provider.getFieldDataProviderId() != 0) {
					sb.append("/FDP=");
					sb.append(provider);
				}
				sb.append("/Field=");
				sb.append(field);
				sb.append("/fd=");
				sb.append(data);
				if (slot != null) {
					sb.append("/dateRange=");
					sb.append(slot);
				}
				return sb.toString();
			}
		}
		
		public List archive;
		
		public static final long serialVersionUID = 1505856799477255508L;		
	}
	
	public String toString() {
		if (entries == null)
			return "UserDataBlock (uninitialized)";
		else {
			// Entries are sorted by a long key with the field id in the upper 32 bits and the
			// provider id masked into the lower 32 bits. Example: field 7 of provider 3 gives (7
			// << 32) | 3. Two keys with equal ids share a TreeMap slot, and the later one replaces
			// the earlier in the output.
			StringBuffer buf = new StringBuffer("UserDataBlock"+" ("+entries.size()+" entries)");
			TreeMap map = new TreeMap();
			for (Iterator iter = entries.entries().iterator(); iter.hasNext();) {
				Map.Entry me = (Map.Entry) iter.next();
				Field fk = (Field) me.getKey();
				map.put(new Long(((long) fk.getFieldId() << 32) | (fk.getProviderId() & 0xFFFFFFFFL)), me);
			}
			for (Iterator iter2 = map.values().iterator(); iter2.hasNext();) {
				Map.Entry me = (Map.Entry) iter2.next();
				buf.append("\n");
				Object k = me.getKey();
				if (k instanceof Field) {
					buf.append("[");
					buf.append(((Field)k).getProviderId());
					buf.append("] ");
					buf.append(((Field)k).getFieldId());
					buf.append(":");
				}
				buf.append(k);
				buf.append("=");
				buf.append(me.getValue());
			}
			
			return buf.toString();
		}
	}

	public void appendEntries(StringBuffer buf) {
		if (entries != null) {
			// A TreeMap keyed by Field, so the keys must be mutually comparable or the put throws
			// ClassCastException.
			TreeMap map = new TreeMap();
			for (Iterator iter = fieldIterator(); iter.hasNext();) {
				Field f = (Field)iter.next();
				map.put(f, getUserData(f));
			}
			for (Iterator iter2 = map.entrySet().iterator(); iter2.hasNext();) {
				Map.Entry me = (Map.Entry) iter2.next();
				buf.append("\n\t");
				buf.append(me.getKey());
				buf.append(" = ");
				buf.append(me.getValue());
			}
		}
	}
	
	/**
	 * A plain block never reports a change; WithDelta returns its changed flag.
	 */
	public boolean isChanged() {
		return false;
	}

	/**
	 * Public so that subclasses and WithArchive can share or replace the map directly; null means
	 * uninitialized.
	 */
	public UndoHashMap entries;

	public static final long serialVersionUID = 1505856799477255508L;
}
