/*
 * Stores a dated user field's values as records of a view, where each record pairs a date in one
 * wrapped field with a value in another. Reads build a slot list from the provider's view records.
 * The list is sorted by date, stored on the provider's data block and registered with the sandbox.
 * Writes and relinks go through that list, which updates, creates or deletes the underlying
 * records so they match the slots. Remapping, alias and provider-id checks, and validation are
 * forwarded to the two wrapped fields.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.SlotGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A dated user field whose values are stored as records of a view. Each
 * record holds a date (in the date field) and a value (in the value field);
 * the records, sorted by date, form the dated slots of this field.
 */
public class ViewBasedDatedField extends UserField.UserDatedField implements ViewBasedField {

	public static final long serialVersionUID = 3520241127220177376L;

	/**
	 * Field read from and written to each view record for the slot value; its provider id also
	 * selects the view list provider whose records are used.
	 */
	public DefaultField valueField;
	/**
	 * Field holding each record's date, which becomes the start of that record's slot.
	 */
	public DefaultField dateField;

        @Override
	public Field getSourceField() {
		return valueField;
	}

	public Field getDateField() {
		return dateField;
	}

	public ViewBasedDatedField() {

	}

   /**
    * The default data is a copy of the value field's data, and the default text is built from the
    * value field's base name.
    */
   public ViewBasedDatedField(DefaultField vf, DefaultField df, int fieldId, int providerId) {
      super(fieldId, providerId, 8192, vf.getDataCopy(), FieldDataOperator.getParentOperator());
      valueField = vf;
      dateField = df;
      setDefaultText(MessageFormat.format(UserField.messages.getString("DatedViewFieldName"), vf.getBaseName()));
   }

	/**
	 * The copy shares the same wrapped field objects as other rather than copying them.
	 */
	public ViewBasedDatedField(ViewBasedDatedField other) {
		super(other);
		valueField = other.valueField;
		dateField = other.dateField;
	}

        @Override
	public boolean remapIds(Map dirs, Set visited) {
		// The wrapped fields are remapped only when the superclass remap returns true; otherwise
		// this returns false without touching them.
		if (super.remapIds(dirs, visited)) {
			if (valueField != null)
				valueField.remapIds(dirs, visited);
			if (dateField != null)
				dateField.remapIds(dirs, visited);
			return true;
		}
		return false;
	}

        @Override
	public void remapProvider(int oldId, int newId) {
		super.remapProvider(oldId, newId);
		if (valueField != null)
			valueField.remapProvider(oldId, newId);
		if (dateField != null)
			dateField.remapProvider(oldId, newId);
	}

        @Override
	public Object clone() {
		return new ViewBasedDatedField(this);
	}

        @Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading int is read and discarded by readExternal, so both methods must keep the
		// same order: int, superclass data, value field, date field.
		out.writeInt(0);
		super.writeExternal(out);
		out.writeObject(valueField.getSerialForm());
		out.writeObject(dateField.getSerialForm());
	}

        @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		valueField = (DefaultField)in.readObject();
		dateField = (DefaultField)in.readObject();
	}

        @Override
	public boolean validateWith(FieldSandbox sb, HashSet visited) {
		// A field already in visited counts as valid, so shared or cyclic references are not
		// validated twice.
		if (containsExact(visited))
			return true;
		// The superclass is validated with a null visited set, so only this method adds this field
		// to visited.
		if (!super.validateWith(sb, (HashSet)null) || valueField == null)
			return false;
		// Each wrapped field is replaced by the sandbox's matching field; the value field is
		// replaced before the date field is checked, so a later failure leaves the value field
		// already swapped.
		DefaultField resolved = (DefaultField)FieldSandboxUtilities.resolveMatchingField(sb, valueField);
		if (resolved == null)
			return false;
		valueField = resolved;
		if (dateField == null)
			return false;
		resolved = (DefaultField)FieldSandboxUtilities.resolveMatchingField(sb, dateField);
		if (resolved == null)
			return false;
		dateField = resolved;
		// Marked visited only after both wrapped fields resolved.
		addExact(visited);
		return true;
	}

    /**
     * Creates an empty slot list backed by the view records, or null if the
     * value or date field is missing.
     */
        @Override
	public UserData getUserValue(FieldSandbox sb, FieldDataProvider fdp) {
		if (valueField == null || dateField == null)
			return null;
    	// The list starts empty; getUserData fills it through populate before caching it.
    	ViewDatedFieldDataSlotList retVal = new ViewDatedFieldDataSlotList((Sandbox)sb, valueField, dateField);
    	return retVal;
	}

        @Override
	public void storeData(FieldSandbox sb, FieldDataProvider fdp, FieldData value, Slot range,
            FieldContext context) throws FieldPutDataException {
    	// With no data block for the provider, the write is dropped without error.
    	UserDataBlock dataBlock = getDataBlock(fdp);
    	if (dataBlock != null) {
    		ViewDatedFieldDataSlotList fdsl = (ViewDatedFieldDataSlotList)dataBlock.getUserData((Field)this);
    		// The data block may not have the list loaded yet, so it is built from the view
    		// records and stored on the block, and the write goes to the view records through it.
    		if (fdsl == null) {
    			fdsl = (ViewDatedFieldDataSlotList)getUserData((Sandbox)sb, fdp);
    		}
    		fdsl.putData(fdp, value, range);
    	}
	}

    /**
     * Gets the user data for this field, building it from the view records
     * if it is not loaded yet.
     */
        @Override
    public UserData getUserData(FieldDataProvider fdp) {
    	// A sandbox is only obtained from persistent providers; with a null sandbox getUserData
    	// returns only an already loaded list and builds none.
    	Sandbox sb = null;
    	if (fdp instanceof PersistentObject)
    		sb = ((PersistentObject)fdp).getSafeSandbox(null, null);
    	return getUserData(sb, fdp);
    }

    /**
     * Returns the list cached on the provider's data block; on a miss with a sandbox, it builds
     * and populates a list, stores it on the block and registers the block with the sandbox.
     * Returns null when the provider has no data block.
     */
    public UserData getUserData(Sandbox sb, FieldDataProvider fdp) {
    	UserDataBlock dataBlock = getDataBlock(fdp);
    	if (dataBlock == null)
    		return null;
    	UserData ud = dataBlock.getUserData((Field)this);
    	if (ud == null && sb != null) {
    		ViewDatedFieldDataSlotList fdsl = (ViewDatedFieldDataSlotList)getUserValue(sb, fdp);
    		if (fdsl != null) {
    			fdsl.populate(fdp);
				dataBlock.setUserData(this, fdsl);
    			sb.registerUserData(dataBlock, this);
                ud = fdsl;
    		}
    	}
    	return ud;
    }

        @Override
	public FieldData fetchData(FieldSandbox sb, FieldDataProvider fdp, Slot range) {
        // When no list exists or it yields no data for the range, a reset copy of this field's
        // default data is returned instead of null.
        UserData ud = getUserData((Sandbox)sb, fdp);
        FieldData fd = null;
        if (ud != null)
        	fd = ud.getData(sb, range);
        if (fd == null) {
            fd = getDataCopy();
            fd.resetState();
        }
        return fd;
	}

	/**
	 * Slot that remembers the view record provider it was read from or written to, so later writes
	 * and relinks can update or delete that record.
	 */
	private static class ViewDatedFieldDataSlot extends DatedFieldDataSlot {

		public FieldDataProvider provider;

		public ViewDatedFieldDataSlot(long start, long end, FieldData data, FieldDataProvider fdp) {
			super(start, end, data);
			provider = fdp;
		}

		public ViewDatedFieldDataSlot(ViewDatedFieldDataSlot other) {
			super(other);
			provider = other.provider;
		}

		@Override
		public Object clone() {
			return new ViewDatedFieldDataSlot(this);
		}

	}

	/**
	 * Slot list whose edits are mirrored into view records of the value field's view list
	 * provider.
	 */
	private static class ViewDatedFieldDataSlotList extends DatedFieldDataSlotList {

		public Sandbox sandbox;
		public DefaultField valueField;
		public Field dateField;

		public ViewDatedFieldDataSlotList(Sandbox sandbox, DefaultField vf, Field df) {
			super();
			this.sandbox = sandbox;
			valueField = vf;
			dateField = df;
		}

		@Override
		public FieldData createDefaultData(FieldSandbox sb) {
	         // Default data is a reset copy of the value field's data, so empty periods have the
	         // value field's type.
	         FieldData fd = valueField.getDataCopy();
	         fd.resetState();
	         return fd;
		}

		public ViewDatedFieldDataSlotList(ViewDatedFieldDataSlotList other) {
			super(other);
			sandbox = other.sandbox;
			valueField = other.valueField;
			dateField = other.dateField;
		}

                @Override
		public Object clone() {
			return new ViewDatedFieldDataSlotList(this);
		}

            /**
             * Rebuilds the list from the records of fdp's view. Records whose date does not fetch
             * as FieldDateData are skipped. Each kept record becomes a zero-length slot at its
             * date, keeping its record provider.
             */
            public void populate(FieldDataProvider fdp) {
    		    clear();
    		    LinkedNodeList cnl = new LinkedNodeList();
            	ViewFieldListProvider vflp = sandbox.getViewListProvider(valueField.getProviderId());
            	ExtIterator children = vflp.iterateRecordsFor(sandbox, fdp, valueField.getProviderId());
            	children.moveToFirst();
            	while (children.hasNext()) {
            		FieldDataProvider childfdp = (FieldDataProvider)children.next();
					FieldData dateFD = dateField.fetchData((FieldSandbox)sandbox, childfdp, (Slot)null);
					if (dateFD instanceof FieldDateData) {
						long start = dateFD.getLongValue();
						FieldData valueFD = valueField.fetchData((FieldSandbox)sandbox, childfdp, (Slot)null);
						ViewDatedFieldDataSlot newSlot = new ViewDatedFieldDataSlot(start, start, valueFD, childfdp);
						cnl.add(newSlot);
					}
            	}
            	// The backward walk below takes each slot's end from the slot after it in this
            	// order, so the sort must come first.
            	Collections.sort(cnl, new SlotGrid.SlotCompare());
            	// A default slot covering 0 to Long.MAX_VALUE is added before the record slots.
            	add(new DatedFieldDataSlot(0, Long.MAX_VALUE, createDefaultData(sandbox)));
          		long lastStart = Long.MAX_VALUE;
            	ExtIterator preds = cnl.nodeIterator();
            	preds.moveToLast();
            	// The last slot ends at Long.MAX_VALUE and each earlier one ends where the next
            	// begins; record dates 100 and 250 give slots [250, MAX) and [100, 250).
            	while (preds.hasPrevious()) {
            		Slot fdds = (Slot)preds.previous();
            		fdds.setEnd(lastStart);
            		lastStart = fdds.getStart();
            		add(fdds);
            	}
            }

            /**
             * Writes value at range's start, or at the sandbox's current date when range is null.
             */
            public void putData(FieldDataProvider fdp, FieldData value, Slot range) throws FieldPutDataException {
		    	DatedFieldDataSlot bhead = null;
		    	long start = 0;
		    	if (range == null)
		    		start = sandbox.getCurrentDate();
		    	else
		    		start = range.getStart();
		    	ExtIterator iter = iteratorAt(start);
		    	if (iter != null) {
		    		bhead = (DatedFieldDataSlot)iter.current();
		    	}
		    	FieldDataProvider rfdp = null;
		    	// A slot backed by a record reuses that record and only its value changes.
		    	if (bhead instanceof ViewDatedFieldDataSlot) {
		    		rfdp = ((ViewDatedFieldDataSlot)bhead).provider;
			    	bhead.setData(value);
		    	}
		    	else {
		    		// Otherwise the new record is dated at the found slot's start, which is 0 for
		    		// the default slot that populate adds.
		    		if (bhead != null)
		    			start = bhead.getStart();
	            	ViewFieldListProvider vflp = sandbox.getViewListProvider(valueField.getProviderId());
		    		ViewFieldDataProvider vfdp = ViewFieldDataProvider.create(sandbox, vflp, fdp, false);
		    		rfdp = vfdp;
		    		// The date is stored under a NoDBUpdate context and the record is then saved
		    		// through the list provider.
		    		dateField.storeData(sandbox, rfdp, new FieldDateData(sandbox,start), null, new PersistentObject.NoDBUpdate());
		    		vfdp.saveRecord(sandbox, vflp);
		    		DatedFieldDataSlot neo = new ViewDatedFieldDataSlot(start, start, value, rfdp);
		    		add(neo);
		    	}
		    	// The value is stored on the record in both branches, after any new record was
		    	// saved.
		    	valueField.storeData(sandbox, rfdp, value, null, null);
		    	UserDataBlock dataBlock = fdp.getUserDataBlock();
		    	if (dataBlock != null)
		    		dataBlock.removeHidden();
			}

			/**
			 * Rewrites the view records so they match newList, then replaces this list's slots
			 * with newList's slots.
			 */
			@Override
			public void linkSlots(FieldDataProvider fdp, LinkedNodeList newList) {
			     // reuse the view records of the old slots where possible, only adjusting dates and values
			     try {
    		      ViewFieldListProvider vflp = sandbox.getViewListProvider(valueField.getProviderId());
    			  // Maps each old record provider to its slot; entries are removed as new slots
    			  // claim them, and those left are deleted at the end.
    			  Map oldProviders = new HashMap();
    			  ExtListIterator oldSlots = listIterator();
    			  oldSlots.moveToFirst();
    			  while (oldSlots.hasNext()) {
    				  Object slot = oldSlots.next();
    				  if (slot instanceof ViewDatedFieldDataSlot) {
    					  ViewDatedFieldDataSlot valueSlot = (ViewDatedFieldDataSlot)slot;
    					  oldProviders.put(valueSlot.provider, valueSlot);
    				  }
    			  }
    			  // The old slots are flushed through this iterator, which then receives the new
    			  // slots through insertItem.
    			  oldSlots.flush();

    			  // Walks newList from last to first, setting each slot's end to the next slot's
    			  // start as populate does.
    			  long lastStart = Long.MAX_VALUE;
    			  ExtIterator newSlots = newList.nodeIterator();
    			  newSlots.moveToLast();
    		      while (newSlots.hasPrevious()) {
    		    	  DatedFieldDataSlot newSlot = (DatedFieldDataSlot)newSlots.previous();
    		    	  if (newSlot instanceof ViewDatedFieldDataSlot) {
    		    		  ViewDatedFieldDataSlot vnewSlot = (ViewDatedFieldDataSlot)newSlot;
    		    		  ViewDatedFieldDataSlot valueSlot = (ViewDatedFieldDataSlot)oldProviders.get(vnewSlot.provider);
    		    		  Verify.check(valueSlot != null, "Cannot have a slot with an fdp that didn't exist in our old list");
    		    		  if (valueSlot != null) {
        		    		  FieldDataProvider rfdp = valueSlot.provider;
    		    			  oldProviders.remove(vnewSlot.provider);
    		    			  // Same date: the record is kept and its value is rewritten only when
    		    			  // the old slot does not accept the new one's data.
    		    			  if (valueSlot.getStart() == vnewSlot.getStart()) {
    		    				  if (!valueSlot.accepts4(vnewSlot)) {
    		    					  valueField.storeData(sandbox, rfdp, vnewSlot.getData(), null, null);
    		    				  }
    		    			  }
    		    			  else {
    		    				  // Changed date: the old record is deleted and a copy is made,
    		    				  // given the new date and saved; the value is written only if it
    		    				  // differs.
    		    				  ViewFieldDataProvider vfdp = (ViewFieldDataProvider)valueSlot.provider;
    		    				  vfdp.deleteRecord(sandbox);
    		    				  vnewSlot.provider = vfdp.copyFor(sandbox, false);
    		    				  dateField.storeData(sandbox, vnewSlot.provider, new FieldDateData(sandbox, vnewSlot.getStart()), null, null);
    		    				  if (!valueSlot.accepts4(vnewSlot))
    		    					  valueField.storeData(sandbox, vnewSlot.provider, vnewSlot.getData(), null, null);
        		    			  ((ViewFieldDataProvider)vnewSlot.provider).saveRecord(sandbox, (ViewFieldListProvider)null);
    		    			  }
    		    		  }
    		    	  }
    		    	  else {
    		    		  // A plain slot needs a new record, except an empty slot starting at 0.
    		    		  if (newSlot.getStart() != 0 || !newSlot.isEmpty()) { // skip first time dummy that has no value
    		    			  ViewFieldDataProvider vfdp = ViewFieldDataProvider.create(sandbox, vflp, fdp, false);
          		    		  dateField.storeData(sandbox, vfdp, new FieldDateData(sandbox,newSlot.getStart()), null, new PersistentObject.NoDBUpdate());
          		    		  vfdp.saveRecord(sandbox, vflp);
    		    			  valueField.storeData(sandbox, vfdp, newSlot.getData(), null, null);
    		    			  // Swapped for a record-backed slot so later edits find this record.
    		    			  newSlot = new ViewDatedFieldDataSlot(newSlot.getStart(), newSlot.getEnd(), newSlot.getData(), vfdp);
    		    		  }
    		    	  }
    		    	  newSlot.setEnd(lastStart);
    		    	  lastStart = newSlot.getStart();
    		    	  oldSlots.insertItem(newSlot);
    		      }
    		      //now delete all providers in oldProviders
      			  for (ViewDatedFieldDataSlot deadslot : (Collection<ViewDatedFieldDataSlot>)oldProviders.values()) {
				      ViewFieldDataProvider vfdp = (ViewFieldDataProvider)deadslot.provider;
				      vfdp.deleteRecord(sandbox);
      			  }
    		      UserDataBlock userDataBlock = fdp.getUserDataBlock();
    		      if (userDataBlock != null)
    		    	  userDataBlock.removeHidden();
	    		 } catch (Throwable th) {
	    			 ErrorProcessing.reportWithContext(th, "Error during database update for View Based Field. Update was likely not performed.");
	    		 }

			}

    }

        @Override
	public boolean hasProviderId(int providerId) {
		// True if this field or either wrapped field uses the provider id.
		if (super.hasProviderId(providerId))
			return true;
		if (valueField != null && valueField.hasProviderId(providerId))
			return true;
		if (dateField != null && dateField.hasProviderId(providerId))
			return true;
		return false;
	}

        @Override
	public boolean isAliasOf(Field other) {
		// True if this field or either wrapped field is an alias of other.
		if (super.isAliasOf(other))
			return true;
		if (valueField != null && valueField.isAliasOf(other))
			return true;
		if (dateField != null && dateField.isAliasOf(other))
			return true;
		return false;
	}


}
