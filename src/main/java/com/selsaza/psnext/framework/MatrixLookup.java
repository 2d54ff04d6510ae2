/*
 * Holds a two-dimensional table of FieldData cells whose rows and columns are found by value
 * rather than by position. A row ValueMapper and a column ValueMapper each turn a value into an
 * index, and lookup returns a clone of the cell at that pair. RealValueMapper spreads indices over
 * a numeric range with a fixed step, while SlotValueMapper keeps an explicit list of identifiers,
 * used either as ascending range starts or as exact keys. The cell array is kept sized to each
 * mapper's getMaxIndex()+1, and bindSandbox sorts cells by columns, then rows, before validating
 * cells and mappers. The table also serves as an editable grid model, is written through
 * Externalizable with a leading version number, and resolves as a solution item by name or id.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.ValueListDialog;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class MatrixLookup implements Externalizable, GridDataModel, SolutionItem
{
    /**
     * Supplies the localized default table name and the error texts thrown when sorting finds a
     * size mismatch.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.MatrixLookup");
	public static final long serialVersionUID = 7831930443672387968L;
    
    /**
     * Define the value mapping between an index in the table and a series of values.
     * 
     */
    public interface ValueMapper
    {
    	/**
    	 * Find the index based on the given value 
    	 * @param value
    	 * @return
    	 */
        int indexOf(FieldData value);
        
        /**
         * Find the index for an identifier. Like indexOf but different when dealing with range values.
         * @param value
         * @return
         */
        int findIndex(FieldData value);
        
        /**
         * Returns the max index.
         * @return
         */
        int getMaxIndex();
        
        /**
         * Return the value corresponding to the given index
         * @param index
         * @return a FieldData object or a double.
         */
        Object getValue(int index);

        /**
         * Shows a window where a user can edit this mapping. Edits the contents of cells if needed.
         * @param isRows Are these rows or columns
         * @param cells The cell array
         * @param defaultCell A default cell that will be used to populate new cells.
         * @return The new cell array (if changed) or null
         */
        FieldData[][] editValues(boolean isRows, FieldData[][] cells, FieldData defaultCell);
        
        /**
         * Returns a copy of this mapper.
         * @return a new instance of a {@link ValueMapper} with exactly the same content.
         */
        ValueMapper copy();
        
        /**
         * Returns a template of the value mapper.
         * @return
         */
        FieldData getTemplate();
        
        /**
         * Prepares the mapper's values against a sandbox before use; both implementations here
         * return true.
         */
        boolean bind(FieldSandbox sandbox);
        
        /**
         * Sort the given cells !
         * @param sandbox A sandbox in which we're evaluating the formulas (when needed)
         * @param asRows Are these considered as rows or columns?
         * @param cells
         */
        void sortCells(FieldSandbox sandbox, boolean asRows, FieldData[][] cells);

		/**
		 * Returns if this mapper is same as the given mapper
		 * @param columnMapper
		 * @return
		 */
		boolean sameAs(ValueMapper columnMapper);
    }
    
    /**
     * A {@link ValueMapper} that maps a table (consecutively) index going from 0 to nue-1 for a
     * minimum value going from the minimum to the maximum with steps of the step.
     * 
     */
    public static class RealValueMapper implements ValueMapper, Externalizable  
    {
 	public static final long serialVersionUID = -2761859928923830866L;
    	/**
    	 * The inclusive range minimum..maximum is split into steps of size step. The string
    	 * setters keep maximum >= minimum and step > 0, but the constructor and readExternal store
    	 * their values unchecked.
    	 */
    	public double minimum, maximum, step;
     	public Object getValue(int index)
    	{
    		// A collapsed range (minimum >= maximum) maps every index to minimum. Otherwise the
    		// value is clamped to maximum, so a last partial step reports maximum: 1..5 step 2
    		// gives 1, 3, 5, and 1..4 step 2 gives 1, 3, 4.
    		if(minimum>=maximum)
    			return new Double(minimum);
    		else
    			return new Double(Math.min(minimum + index*step, maximum));
    	}

		public RealValueMapper()
		{
			super();
		}

		public RealValueMapper(double minValue, double maxValue, double stepValue)
		{
			super();
			this.minimum = minValue;
			this.maximum = maxValue;
			this.step = stepValue;
		}
		
		public void setMinimum(String minimal)
		{
			try {
				minimum = Util.parseDouble(minimal);
			} catch (NumberFormatException e) {
				// text that is not a number is rejected: the value in effect stays
			}
			// Raising minimum above maximum drags maximum up with it, so the range keeps at least
			// one index.
			if(maximum<minimum)
				maximum = minimum;
		}
		
		public void setMaximum(String maximal)
		{
			try {
				maximum = Util.parseDouble(maximal);
			} catch (NumberFormatException e) {
				// text that is not a number is rejected: the value in effect stays
			}
			// A maximum below minimum is replaced by minimum, which collapses the range to the
			// single index 0.
			if(maximum<minimum)
				maximum = minimum;
		}
		
		public void setStep(String stepValue)
		{
			try {
				step = Util.parseDouble(stepValue);
			} catch (NumberFormatException e) {
				// text that is not a number is rejected: the value in effect stays
			}
			// indexOf and getMaxIndex divide by step, so a zero or negative step falls back to 1.
			if(step<=0)
				step = 1.;
		}
		
		public int indexOf(FieldData value)
		{
			double toGo;
			
			try
			{
	 			// A value that cannot give a double makes this return -1, which
	 			// MatrixLookup.lookup turns into a null result.
	 			toGo = value.getDoubleValue();
			}
			catch (RuntimeException e)
			{
				return -1;
			}
			// Values at or below minimum clamp to the first index, and values at or above maximum
			// clamp to the last.
			if(toGo<=minimum)
				return 0;
			
			if(toGo>=maximum)
				return getMaxIndex();
			
			// An interior value falls into the bucket that starts at or below it. For 1..5 step 2,
			// the value 4 gives floor(3/2) = 1.
			return (int)Math.floor((toGo-minimum)/step);
		}

		public int getMaxIndex()
		{
			if(minimum>=maximum)
			{
				return 0;
			}
			// A partial step counts as a whole index. For 1..4 step 2, ceil(1.5) = 2, so the
			// indices are 0..2, and getValue(2) clamps to 4.
			return (int)Math.ceil((maximum-minimum)/step);
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			// A leading version number, which readExternal reads and ignores; the three doubles
			// must be read in this order.
			out.writeLong(0);
			out.writeDouble(minimum);
			out.writeDouble(maximum);
			out.writeDouble(step);
		}

		public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
		{
			in.readLong();
			minimum = in.readDouble();
			maximum = in.readDouble();
			step = in.readDouble();
		}
		
		public boolean bind(FieldSandbox sandbox)
		{
			return true;
		}

		public FieldData[][] editValues(boolean isRows, FieldData[][] cells, FieldData defaultCell)
		{
			// Returning null tells the caller that nothing was edited and the cells stay as they
			// are.
			return null;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#copy()
		 */
		public ValueMapper copy()
		{
			return new RealValueMapper(minimum, maximum, step);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#getTemplate()
		 */
		public FieldData getTemplate()
		{
			return new FieldDoubleData(Util.getSandbox());
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#findIndex(com.selsaza.psnext.fieldengine.FieldData)
		 */
		public int findIndex(FieldData value)
		{
			// Exact matching by identifier is not offered for a numeric range, so callers must not
			// use findIndex on this mapper.
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#sortCells(com.selsaza.psnext.fieldengine.FieldSandbox, boolean, com.selsaza.psnext.fieldengine.FieldData[][])
		 */
		public void sortCells(FieldSandbox sandbox, boolean asRows, FieldData[][] cells)
		{
			// do nothing (already sorted)
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#sameAs(com.selsaza.psnext.framework.MatrixLookup.ValueMapper)
		 */
		public boolean sameAs(ValueMapper columnMapper)
		{
			if(columnMapper instanceof RealValueMapper)
			{
				RealValueMapper realValueMapper = (RealValueMapper)columnMapper;
				// The two ranges are the same only if all three doubles compare equal with ==.
				return minimum==realValueMapper.minimum && maximum==realValueMapper.maximum && step==realValueMapper.step;
			}
			return false;
		}
    }
    
    /**
     * A {@link ValueMapper} that uses arbitrary values
     *
     */
    public static class SlotValueMapper implements ValueMapper, Externalizable {
		public static final long serialVersionUID = -6270280619594613602L;
		/**
		 * template is the field type that new identifiers follow. slots holds the identifiers in
		 * table order. slotIndex maps a value to its position and exists only for long unsortable
		 * lists. sortable selects range mode, where slots are ascending lower bounds, over
		 * exact-key mode.
		 */
		public FieldData template;
        public ArrayList<FieldData> slots;
		public Map slotIndex;
		public boolean sortable;
        
        /**
         * Leaves slots null; copy and readExternal fill the fields afterwards.
         */
        public SlotValueMapper() {
		}
        public SlotValueMapper(FieldData template)
        {
            super();
            this.slots = new ArrayList<FieldData>();
            this.template = template;
            sortable = true;
        }
        /**
         * Expands a numeric range into explicit slots. For 1..5 step 2 the loop runs while i < 7
         * and adds 1, 3 and 5.
         */
        public SlotValueMapper(RealValueMapper mapper) {
            slots = new ArrayList<FieldData>();
            this.template = mapper.getTemplate();
            for(double i=mapper.minimum;i<mapper.maximum+mapper.step;i+=mapper.step)
                slots.add(new FieldDoubleData(Util.getSandbox(),i));
            sortable = true;
        }
        public Object getValue(int index) {
            // An index outside the list gives null instead of throwing.
            if(index>=slots.size() || index<0)
                return null;
            else
                return slots.get(index);
        }
        
        public int indexOf(FieldData value) {
            // In range mode the result is the last slot whose value is not greater than the value.
            // Slot 0 is never compared, so values below it still map to 0. With slots 10, 20, 30
            // and the value 25, the scan stops at slot 2 (30 > 25) and returns 1. The value 35
            // runs past the end and returns the last index, 2.
            if(sortable)
            {
            	for(int i=1;i<slots.size();i++)
            	{
            		FieldData candidate = slots.get(i);
            		// A slot that cannot take the value as an operand ends the search with -1
            		// instead of skipping ahead.
            		if(!candidate.acceptsOperand(value))
            			return -1;
            		
            		if(candidate.compareValues(null, value)>0)
            			return i-1;
            	}
            	return getMaxIndex();
            }
            else
            	return Math.max(0, findIndex(value));
        }
        
        /* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#findIndex(com.selsaza.psnext.fieldengine.FieldData)
		 */
		public int findIndex(FieldData value)
		{
			// The TreeMap is present only for more than 30 unsortable slots and gives a
			// logarithmic lookup. A value missing from it gives -1; without the map, the slots are
			// scanned linearly.
			if(slotIndex!=null)
			{
				Integer index = (Integer) slotIndex.get(value);
				if(index!=null) return index.intValue();
			}
			else
			{
	            for(int i=0;i<slots.size();i++)
	            {
	            	FieldData candidate = (FieldData) slots.get(i);
	            	// A slot of an incompatible type stops the scan with -1 at the first such
	            	// slot.
	            	if(!candidate.acceptsOperand(value))
	            		return -1;
	            	
	            	if(candidate.compareValues(null, value)==0) return i;
	            }
			}
            return -1;
		}
		public int getMaxIndex() {
            // An empty slot list gives -1, so the table reports zero rows or columns.
            return slots.size()-1;
        }
        private void rebuildIndex()
        {
        	// The map is built only for unsortable lists longer than 30 entries; range mode never
        	// uses it, and short lists are scanned. The methods here that replace or extend slots
        	// call this afterwards, so the map matches the list.
        	if(!sortable && slots!=null && slots.size()>30)
            {
            	// Orders null before any value and otherwise uses compareValues without a sandbox.
            	// When two slots compare equal, put keeps the later index.
            	slotIndex = new TreeMap(new Comparator() {
                    public int compare(Object a, Object b) {
                        if(a==null)
                        {
                            if(b==null)
                                return 0;
                            else
                                return -1;
                        }
                        else
                        if(b==null)
                            return 1;
                        else
                            return ((FieldData)a).compareValues(null, (FieldData)b);
                    }});
            	for(int i=0;i<slots.size();i++)
            		slotIndex.put(slots.get(i), new Integer(i));
            }
            else
            	slotIndex = null;
        }
        public FieldData[][] editValues(boolean isRows, FieldData[][] cells, FieldData defaultCell)
        {
            // Each pair remembers its slot's original position, so rows or columns kept in the
            // dialog can carry their cells along. This list is read back after the dialog closes.
            LinkedNodeList<ValueListDialog.ValuePair> values = new LinkedNodeList<ValueListDialog.ValuePair>();

            int index = 0;
            for(FieldData data:slots)
                values.add(new ValueListDialog.ValuePair(data, index++));
            
            Sandbox sandbox = Util.getSandbox();
			ValueListDialog dialog = new ValueListDialog(values, template, sortable, sandbox);
            dialog.show();
            
            if(dialog.isAccepted())
            {
            	// Accepting replaces the template, the mode and the slots. The old map is dropped
            	// here and rebuilt at the end.
            	slotIndex = null;
            	template = dialog.fieldData;
            	sortable = dialog.rangeMode;
                slots.clear();
                FieldData[][] newCells = new FieldData[values.size()][];
                // alternate is the length of each rebuilt line: the column count when editing
                // rows, and the row count when editing columns. It reads cells[0], so the grid
                // needs at least one row.
                int alternate = cells[0].length;
                if(!isRows)
                	alternate = cells.length;

                index = 0;
                for(ValueListDialog.ValuePair pair:values)
                {
                    slots.add((FieldData)pair.getValue());
                    
                    // A non-negative index marks a slot that existed before, so its old row, or
                    // its old column gathered into one line, moves to the new position. A new slot
                    // gets fresh clones of defaultCell.
                    if(pair.getIndex()>=0)
                    {
                        int oldIndex = pair.getIndex();
                        if(isRows)
                            newCells[index] = cells[oldIndex];
                        else
                        {
                        	newCells[index] = new FieldData[alternate];
                            for(int i=0;i<alternate;i++)
                            	newCells[index][i] = cells[i][oldIndex];
                        }
                    }
                    else
                    {
	               		newCells[index] = new FieldData[alternate];
                        for(int i=0;i<alternate;i++)
                        	newCells[index][i] = (FieldData) defaultCell.clone();
                    }
                    index++;
                }
                
                // Column edits were built as one line per column, so they are transposed back to
                // rows by columns. With two rows and columns A, B reordered to B, A, the lines
                // [B0,B1] and [A0,A1] become cells [[B0,A0],[B1,A1]].
                if(!isRows)
                {
                	FieldData[][] oldCells = newCells;
                	newCells = new FieldData[alternate][newCells.length];
                	for(int i=0;i<oldCells.length;i++)
                    {
                        for(int j=0;j<alternate;j++)
                        	newCells[j][i] = oldCells[i][j];
                    }
                }
                rebuildIndex();
                return newCells;
            }
            
            return null;
        }
        /**
         * Adds a slot without copying the given value
         * @param value
         */
        public void addSlot(Sandbox sandbox, FieldData value){
            // The value is stored as given, so later changes to that object change the slot too.
            slots.add(value); 
            rebuildIndex();
        }

        public ValueMapper copy()
        {
            // Each slot is cloned one by one, while the template reference is shared by both
            // mappers.
            SlotValueMapper result = new SlotValueMapper();
            result.slots = new ArrayList<FieldData>(slots.size());
            result.template = this.template;
            result.sortable = this.sortable;
            for(int i=0;i<slots.size();i++)
                result.slots.add((FieldData)slots.get(i).clone());
            return result;
        }
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// Version 1 adds the sortable flag after the template and the slots.
			out.writeLong(1);
			out.writeObject(template);
			out.writeObject(slots);
			out.writeBoolean(sortable);
		}
		public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
		{
			long version = in.readLong();
			template = (FieldData) in.readObject();
			slots = (ArrayList<FieldData>) in.readObject();
			// A version 0 stream carries no flag and is read as range mode.
			if(version>0)
				sortable = in.readBoolean();
			else
				sortable = true;
			// The lookup map is not written, so it is rebuilt from the loaded slots.
			rebuildIndex();
		}
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#bind(com.selsaza.psnext.fieldengine.FieldSandbox)
		 */
		public boolean bind(FieldSandbox sandbox)
		{
			// Validates the template and every slot; the validation results are ignored and the
			// method reports true.
			template.validate(sandbox);
			for(int i=0;i<slots.size();i++)
			{
				FieldData slot = (FieldData) slots.get(i);
				slot.validate(sandbox);
			}
			return true;
		}
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.MatrixLookup.ValueMapper#getTemplate()
		 */
		public FieldData getTemplate()
		{
			return template;
		}
		
		public void setTemplate(FieldData template) {
			this.template = template;
		}
		
		public void clearSlots() {
            slots.clear();
            rebuildIndex();
		}
		
		public boolean isSortable()
		{
			return sortable;
		}
		
		public void setSortable(boolean sortable)
		{
			this.sortable = sortable;
		}
		/**
		 * Sorts the cells along the rows or columns of the matrix.
		 * @param sandbox
		 * @param rows
		 * @param cells
		 */
		public void sortCells(FieldSandbox sandbox, boolean rows, FieldData[][] cells)
		{
			// Only range mode needs ordered slots. Empty cells or a single slot leave nothing to
			// sort.
			if(!sortable || cells.length<=0 || slots.size()<=1)
				return;
			
			// Looks for the first descending pair. If none is found, the slots are already
			// ascending and the cells stay untouched.
			int i=1;
			FieldData previous=slots.get(0);
			for(;i<slots.size();i++)
			{
				FieldData test=(FieldData) slots.get(i);
				if(previous.compareValues(sandbox, test)>0) break;
				previous = test;
			}
			if(i>=slots.size()) return;
			
			FieldData[][] adapted = cells;
			if(rows)
			{
				// Row sorting needs one row per slot and column sorting needs one column per slot.
				// A mismatch throws with a localized message.
				if(cells.length!=slots.size())
					throw new RuntimeException(resourceBundle.getString("Number_of_Row_identifiers"));
			}
			else
			{
				if(cells[0].length!=slots.size())
					throw new RuntimeException(resourceBundle.getString("Number_of_Column_Identifiers"));
				
				// For columns, builds a transposed copy so that each slot owns one array of its
				// column's cells, and both directions then sort the same way.
				adapted = new FieldData[cells[0].length][];
				for(int j=0;j<adapted.length;j++)
				{
					adapted[j] = new FieldData[cells.length];
					for(int k=0;k<cells.length;k++)
						adapted[j][k] = cells[k][j];
				}
			}
			SortMe[] sortMes = new SortMe[slots.size()];
			for(i=0;i<slots.size();i++)
			{
				sortMes[i] = new SortMe((FieldData) slots.get(i), adapted[i]);
			}
			
			// Arrays.sort on objects is stable, so equal identifiers keep their order. SortMe
			// throws ClassCastException when two keys have incompatible types.
			Arrays.sort(sortMes);
			
			for(i=0;i<slots.size();i++)
			{
				// Writes the sorted keys back into slots and the sorted lines into adapted. For
				// rows, adapted is cells itself, so the rows are reordered in place.
				slots.set(i, sortMes[i].key);
				adapted[i] = sortMes[i].values;
			}
			// Column sorting copies the transposed lines back into the caller's array, keeping its
			// outer array object.
			if(!rows)
			{
				for(int j=0;j<adapted.length;j++)
					for(int k=0;k<cells.length;k++)
						cells[k][j] = adapted[j][k];
			}
		}
		
		public boolean sameAs(ValueMapper mapper) {
			if(mapper instanceof SlotValueMapper) {
				SlotValueMapper slotValueMapper = (SlotValueMapper)mapper;
				// Equal only when the templates are equal, the modes match, and every slot equals
				// its partner at the same position.
				if(!(template.equals(slotValueMapper.template)))
					return false;
				if(slotValueMapper.sortable != sortable)
					return false;
				if(slots.size() != slotValueMapper.slots.size())
					return false;
			
				for(int i=0; i<slots.size(); i++)
					if(!(slots.get(i).equals(slotValueMapper.slots.get(i))))
						return false;
				return true;
			}
			return false;
		}
    }

	/**
	 * Pairs one identifier with its line of cells, so that Arrays.sort moves both together.
	 */
	public static class SortMe implements Comparable {
		public FieldData key;
		public FieldData[] values;
		
		public SortMe(FieldData key, FieldData[] values)
		{
			this.key = key;
			this.values = values;
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o)
		{
			// Only another SortMe with a key this key accepts as an operand can be compared;
			// anything else throws.
			if(o instanceof SortMe)
			{
				FieldData key2 = ((SortMe)o).key;
				if(key.acceptsOperand(key2))
					return key.compareValues(null, key2);
			}
			throw new ClassCastException("Incompatible data in the Table Definition Identifiers");
		}
	}
    
    public MatrixLookup()
    {
        
    }
    
    /**
     * The cell array and the mappers are stored as given, so the array should already be sized to
     * the mappers' index counts.
     */
    public MatrixLookup(String name, long internalId, FieldData cellTemplate, FieldData[][] cells, ValueMapper rows, ValueMapper columns)
    {
        this.label = new LocalizableString(name);
        this.internalId = internalId;
        this.cellTemplate = cellTemplate;
        this.cells = cells;
        this.rowMapper = rows;
        this.columnMapper = columns;
    }

    public MatrixLookup(MatrixLookup other)
    {
        this.label = new LocalizableString(other.label);
        this.internalId = other.internalId;
        this.cellTemplate = other.cellTemplate;
        // The copy is sized from the mappers, not from other.cells, and any null cell becomes a
        // clone of the template.
        this.cells = new FieldData[other.rowMapper.getMaxIndex()+1][other.columnMapper.getMaxIndex()+1];
        for(int i=0;i<this.cells.length;i++)
        {
            for(int j=0;j<this.cells[i].length;j++)
            {
                if(other.cells[i][j]!=null)
                    this.cells[i][j] = (FieldData)other.cells[i][j].clone();
                else
                    this.cells[i][j] = (FieldData)cellTemplate.clone();
            }
        }
        // The mappers are copied through copy(), so the two tables can be edited apart, while
        // cellTemplate is shared.
        this.rowMapper = other.rowMapper.copy();
        this.columnMapper= other.columnMapper.copy();
    }
    
    public Object clone()
    {
        return new MatrixLookup(this);
    }
    
    public LocalizableString label;
    public long internalId;
    public FieldData cellTemplate;
    public FieldData[][] cells;
    public ValueMapper rowMapper;
    public ValueMapper columnMapper;


    public String toString()
    {
        return label.getLocalized();
    }

    public void setTemplate(FieldData.Wrapper fieldData)
    {
        // A change of cell type discards every value and refills the grid with clones of a reset
        // copy of the new template. Keeping the type only adjusts the grid to the mapper sizes.
        if(fieldData.getType()!=cellTemplate.getTypeCode())
        {
            cellTemplate = (FieldData) fieldData.clone();
            cellTemplate.resetState();
            cells = new FieldData[rowMapper.getMaxIndex()+1][columnMapper.getMaxIndex()+1];
            for(int i=0;i<cells.length;i++)
                for(int j=0;j<cells[i].length;j++)
                    cells[i][j] = (FieldData) cellTemplate.clone();
        }
        else
        {
            resizeCells();
        }
    }

    private void resizeCells()
    {
        // Nothing needs doing when the grid already matches both mappers. An empty grid is always
        // rebuilt, because cells[0] cannot be checked.
        if(rowMapper.getMaxIndex()+1 == cells.length && cells.length!=0 && columnMapper.getMaxIndex()+1==cells[0].length)
            return;
        
        FieldData[][] oldCells = cells;
        cells = new FieldData[rowMapper.getMaxIndex()+1][columnMapper.getMaxIndex()+1];
        // Cells that still fit keep their objects at the same row and column, and new positions
        // get template clones. Going from 3x3 to 2x4 keeps cells [0..1][0..2] and adds a clone at
        // column 3 of each row.
        for(int i=0;i<cells.length;i++)
            for(int j=0;j<cells[i].length;j++)
                if(i<oldCells.length && j<oldCells[i].length)
                    cells[i][j] = oldCells[i][j];
                else
                    cells[i][j] = (FieldData) cellTemplate.clone();
    }
    
    public static MatrixLookup createDefault()
    {
        FieldData[][] cells = new FieldData[3][3];
        for(int i=0;i<3;i++)
            for(int j=0;j<3;j++)
                cells[i][j] = new FieldIntegerData();
        // Rows 1..3 step 1 give ceil(2/1)+1 = 3 rows (1, 2, 3), and columns 1..5 step 2 give
        // ceil(4/2)+1 = 3 columns (1, 3, 5), matching the 3x3 array.
        return new MatrixLookup(resourceBundle.getString("DefaultTable"), -1, new FieldIntegerData(), cells, new RealValueMapper(1,3,1), new RealValueMapper(1,5,2));
    }

    public boolean matchesDefinition(MatrixLookup other)
    {
        // Two tables match when their localized names are equal and each cell template accepts the
        // other as an operand; sizes and contents are not compared.
        return Util.equalStrings(this.label.getLocalized(), other.label.getLocalized()) && cellTemplate.acceptsOperand(other.cellTemplate) && other.cellTemplate.acceptsOperand(cellTemplate);
    }

    public void copyFrom(MatrixLookup other)
    {
        this.label = new LocalizableString(other.label);
        this.internalId = other.internalId;
        this.cellTemplate = other.cellTemplate;
        // Shares the cell array and the mapper objects with other instead of copying them, unlike
        // the copy constructor.
        this.cells = other.cells;
        this.rowMapper = other.rowMapper;
        this.columnMapper = other.columnMapper;
    }

    public FieldData lookup(FieldData row, FieldData col)
    {
        // Each value goes through its own mapper, and a -1 from either ends the lookup with null.
        // In the default table, row 2.5 gives floor(1.5) = 1 and column 4 gives floor(3/2) = 1, so
        // cells[1][1] is cloned and returned.
        int rowIndex = this.rowMapper.indexOf(row);
        if(rowIndex<0)
            return null;
        
        int colIndex= this.columnMapper.indexOf(col);
        if(colIndex<0)
            return null;

        return (FieldData)cells[rowIndex][colIndex].clone();
    }

    /**
     * @return the internalId
     */
    public long getInternalId()
    {
        return internalId;
    }

    /**
     * @param internalId the internalId to set
     */
    public void setInternalId(long internalId)
    {
        this.internalId = internalId;
    }

    public void writeExternal(ObjectOutput out) throws IOException
	{
        // Version 1 writes the label as a LocalizableString, while readExternal still accepts
        // version 0 streams that hold a plain String name. Both methods must keep the same field
        // order.
        out.writeLong(1);
		out.writeObject(cellTemplate);
        out.writeObject(label);
        out.writeLong(internalId);
        out.writeObject(rowMapper);
        out.writeObject(columnMapper);
		out.writeObject(cells);
	}

	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
	{
		long version = in.readLong();
		cellTemplate = (FieldData) in.readObject();
        if(version>0)
            label = (LocalizableString) in.readObject();
        else
            label = new LocalizableString((String)in.readObject());
        internalId = in.readLong();
        // The mappers are read polymorphically, so each one restores itself through its own
        // readExternal.
        rowMapper = (ValueMapper) in.readObject();
        columnMapper = (ValueMapper) in.readObject();
        
		cells = (FieldData[][]) in.readObject();
	}
	
    /**
     * Lets a string field hold a table reference. parseValue turns a table name into its internal
     * id as a Long, and formatValue turns such an id back into the table's name. An unknown name,
     * an unknown id or an id that is not a Long gives null.
     */
    public static class MatrixResolver implements Externalizable, FieldStringData.EnumValueProvider {
        public static final long serialVersionUID = -2761859928923830867L;
        public Object parseValue(FieldSandbox sandbox, String name)
        {
            MatrixLookup found = sandbox.getMatrixLookup(name);
            if (found != null)
                return new Long(found.getInternalId());

            return null;
        }

        public String formatValue(FieldSandbox sandbox, Object id) 
        {
            if(id instanceof Long)
            {
                MatrixLookup check =  sandbox.getMatrixLookupById(((Long)id).longValue());
                if(check!=null)
                    return check.getName();
            }
            return null;
        }
        
        /**
         * The resolver has no state, so nothing is written or read.
         */
        public void writeExternal(ObjectOutput out) throws IOException
        {
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
        }

        public Object forSandbox(FieldSandbox sandbox)
        {
            // The same instance serves every sandbox.
            return this;
        }
    }

    public boolean prepareSandbox(FieldSandbox sandbox)
    {
        // Validates every cell, then binds both mappers, and returns the template's validation
        // result. A null cell stops the method at once with false, before the mappers are bound.
        // The results of bind are ignored.
        for(int i=0;i<cells.length;i++)
            for(int j=0;j<cells[i].length;j++)
            {
                if(cells[i][j]==null)
                    return false;
                cells[i][j].validate(sandbox);
            }
        rowMapper.bind(sandbox);
        columnMapper.bind(sandbox);
        
        return cellTemplate.validate(sandbox);
    }

	public FieldData getTemplate()
	{
		return this.cellTemplate;
	}

	public FieldData getRowTemplate()
	{
		return rowMapper.getTemplate();
	}

	public FieldData getColumnTemplate()
	{
		return columnMapper.getTemplate();
	}
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getNumRows()
     */
    public int getNumRows()
    {
        // The grid size comes from the mappers, not from the array; resizeCells keeps the two in
        // step.
        return rowMapper.getMaxIndex()+1;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getNumColumns()
     */
    public int getNumColumns()
    {
        return columnMapper.getMaxIndex()+1;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getRowHeaderValue(int)
     */
    public Object getRowHeaderValue(int modelRow)
    {
        return rowMapper.getValue(modelRow);
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getColumnHeaderValue(int)
     */
    public Object getColumnHeaderValue(int modelColumn)
    {
        return columnMapper.getValue(modelColumn);
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getColumnHeaderHelpInfo(int)
     */
    public HelpInfo getColumnHeaderHelpInfo(int i)
    {
        return Help.nullInfo;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#getCellValue(int, int)
     */
    public Object getCellValue(int modelRow, int modelColumn)
    {
        // Indices outside the array give null. The row bound is checked before cells[modelRow] is
        // read.
        if(modelRow>=cells.length||modelRow<0||modelColumn>=cells[modelRow].length||modelColumn<0)
            return null;
        return cells[modelRow][modelColumn];
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#setCellValue(java.lang.Object, int, int)
     */
    public boolean setCellValue(Object aValue, int modelRow, int modelColumn)
    {
        if(modelRow>=cells.length||modelRow<0||modelColumn>=cells[modelRow].length||modelColumn<0)
            return false;
        
        // The text form of the new value is parsed into the existing cell without a sandbox, and a
        // positive parse2 result counts as success.
        return cells[modelRow][modelColumn].parse2(aValue.toString(), null)>0;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int modelRow, int modelColumn)
    {
        return true;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridDataModel#clear(int, int)
     */
    public boolean clear(int modelRow, int modelColumn)
    {
        if(modelRow>=cells.length||modelRow<0||modelColumn>=cells[modelRow].length||modelColumn<0)
            return false;
        
        // Clearing resets the existing cell object instead of removing it, so the position stays
        // filled.
        cells[modelRow][modelColumn].resetState();
        return true;
    }

    /**
     * A persistent row that stores the table list as a blob in the setup table, tagged with the
     * type MatrixLookupList.
     */
    public static class MatrixList extends PersistentObject {
        private long lock = 0;
        public int schemaVersion = 2;
        
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
            processColumn(control, SetUpTableDef.typeColumn, "MatrixLookupList", true);
            processBlobColumn(control, SetUpTableDef.setupObjColumn, false);

            // The lock column goes through processColumn, and its returned value replaces the lock
            // held here.
            setInternalLock(processColumn(control, SetUpTableDef.internalLockColumn, getInternalLock(), false));
        }

        /* (non-Javadoc)
         * @see com.selsaza.psnext.dbinterface.PersistentObject#getInternalLock()
         */
        public long getInternalLock()
        {
            return lock;
        }

        /* (non-Javadoc)
         * @see com.selsaza.psnext.dbinterface.PersistentObject#setInternalLock(long)
         */
        public void setInternalLock(long val)
        {
            this.lock = val;
        }
    }

    /**
     * @return the name of the matrix
     */
    public String getName()
    {
        if(label.getLocalized().length()<1)
            ;
        return label.getLocalized();
    }


    /**
     * @return the columnMapper
     */
    public ValueMapper getColumnMapper()
    {
        return columnMapper;
    }


    /**
     * @param columnMapper the columnMapper to set
     */
    public void setColumnMapper(SlotValueMapper columnMapper)
    {
        // Replacing a mapper resizes the grid to the new index count, keeping the cells that still
        // fit.
        this.columnMapper = columnMapper;
        resizeCells();
    }


    /**
     * @return the rowMapper
     */
    public ValueMapper getRowMapper()
    {
        return rowMapper;
    }


    /**
     * @param rowMapper the rowMapper to set
     */
    public void setRowMapper(SlotValueMapper rowMapper)
    {
        this.rowMapper = rowMapper;
        resizeCells();
    }


    /**
     * @return the cells
     */
    public FieldData[][] getCells()
    {
        return cells;
    }


    public void bindSandbox(Sandbox sandbox)
    {
        // Columns are sorted before rows, and each sort reorders both its slots and the matching
        // cells; then the cells and mappers are validated.
        columnMapper.sortCells(sandbox, false, cells);
        rowMapper.sortCells(sandbox, true, cells);
        prepareSandbox((FieldSandbox) sandbox);
    }

    /**
     * Checks if both tables have the same name and content
     * @param matrix
     * @return
     */
	public boolean isSameAs(MatrixLookup matrix)
	{
		// Compares the name, the template, the grid shape and each cell with equals, and then both
		// mappers through sameAs.
		if(!this.getName().equals(matrix.getName()))
			return false;
		
		if(!(cellTemplate.equals(matrix.cellTemplate)))
			return false;
		
		if(cells.length != matrix.cells.length)
			return false;
		
		for(int i=0; i<cells.length; i++)
		{
			if(cells[i].length != matrix.cells[i].length)
				return false;
			for(int j=0; j<cells[i].length; j++)
				if(!(cells[i][j].equals(matrix.cells[i][j])))
					return false;
		}
		
		if(!rowMapper.sameAs(matrix.getRowMapper()))
			return false;
		
		if(!columnMapper.sameAs(matrix.getColumnMapper()))
			return false;
		
		return true;
	}
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.SolutionItem#referencesItem(java.lang.Object)
     */
    public boolean referencesItem(Object item)
    {
        // A table holds no references to other solution items.
        return false;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.SolutionItem#getSerializableReference()
     */
    public SerializableReferenceProvider getSerializableReference()
    {
        // The reference keeps only the label and the id, the two keys that resolve uses, and it
        // shares the label object. Its cells and mappers stay null.
        MatrixLookup copy = new MatrixLookup();
        copy.label = this.label;
        copy.internalId = this.internalId;
        return copy;
    }

    public SerializableReferenceProvider resolve(Sandbox sandbox)
    {
        UnresolvableMode mode = sandbox.getUnresolvableMode();
        ResolveMode resolveMode = sandbox.getResolveMode();
        MatrixLookup m = null;
        // By-name and by-id modes pick the matching sandbox query, and any other mode searches by
        // name.
        if (resolveMode == ResolveMode.BY_NAME)
            m = sandbox.getMatrixLookup(label.getLocalized());
        else if (resolveMode == ResolveMode.BY_ID)
        {
            m = sandbox.getMatrixLookupById(internalId);
        }
        else
        {
            // Default
            m = sandbox.getMatrixLookup(label.getLocalized());
        }

        // When no table is found, DROP and any other mode return null, and KEEP returns this
        // reference unchanged.
        if (m==null)
        {
            if(mode==UnresolvableMode.DROP)
                return m;
            else if(mode==UnresolvableMode.KEEP)
                return this;
        }
        return m;
    }

    public LocalizableString getLocalizableString()
    {
        return label;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.SolutionItem#getLocalizableItems(java.lang.Object, long, java.lang.String, java.util.List)
     */
    public void getLocalizableItems(Object solutionContainer, long id, String xml, List<LocalizableItem> items)
    {
        // The item key adds ".Name" to the given prefix, so "Tables.T1" becomes "Tables.T1.Name".
        LocalizableItem item = new LocalizableItem(this, id, xml+".Name", getLocalizableString());
        items.add(item);
    }

    public void setName(String string)
    {
        // A table built with the no-argument constructor has no label yet, so one is created
        // before its value is set.
        if(label==null) label = new LocalizableString();
        label.setValue(string);
    }
}
