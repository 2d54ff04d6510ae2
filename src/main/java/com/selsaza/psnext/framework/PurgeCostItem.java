/*
 * A purge-list row for a cost item, filled from CostTable columns. The category is read from the
 * version column and the total from the generation number column. NameField and IdField expose the
 * name and id as string fields that can never be written, and both read their values by casting
 * the provider to PurgeCostItem. The item reports provider id 0 and returns null for its user data
 * block, field list provider and summary iterator.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

public class PurgeCostItem extends PurgeObject {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PurgeCostItem");
    public static final long serialVersionUID = -8088759461690230011L;
    
    private String name;
    private String id;
    private int category;
    private long total;
    
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException 
    {
        // The internal id and lock are kept in PurgeObject, so they go through its getters and
        // setters, while the other four columns are stored in this class's own fields.
        setInternalId(processColumn(control, CostTable.colInternalId, getInternalId(), true));
        name = processColumn(control, CostTable.colName, name, false);
        id = processColumn(control, CostTable.colId, id, false);
        category = processColumn(control, CostTable.colVersion, category, true);
        setInternalLock(processColumn(control, CostTable.colInternalLock, getInternalLock(), false));
        total = processColumn(control, CostTable.colGenerationNum, total, false);
    }
    
    
    @Override
    public UserDataBlock getUserDataBlock()
    {
        return null;
    }

	/**
	 * Read-only name field bound to the cost table's name column. It is built with the same
	 * arguments as IdField except for the second constructor argument, the label key and the
	 * column.
	 */
	public static class NameField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564481L;

		public NameField(Sandbox sandbox) {
			super(0,
					0,
					1,
					PurgeCostItem.bundle,
					"Name", //$NON-NLS-1$
					new FieldStringData(sandbox), 
					FieldDataOperator.getTextOperator());
			setColumn(CostTable.colName);
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
			// The provider must be a PurgeCostItem, since any other type fails the cast. The value
			// is taken from the loaded name, not read from the column at fetch time.
			PurgeCostItem item = (PurgeCostItem)provider;
			
			return new FieldStringData(sandbox, item.getName());
		}

		@Override
		public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
			return false;
		}
	}
	
	/**
	 * Read-only id field bound to the cost table's id column; fetchData returns the item's loaded
	 * id as string data.
	 */
	public static class IdField extends DefaultField {
		public static final long serialVersionUID = 8423724729490128335L;

		public IdField(Sandbox sandbox) {
			super(0,
					1,
					1,
					PurgeCostItem.bundle,
					"ID", //$NON-NLS-1$
					new FieldStringData(sandbox), 
					FieldDataOperator.getTextOperator());
			setColumn(CostTable.colId);
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
			PurgeCostItem item = (PurgeCostItem)provider;
			
			return new FieldStringData(sandbox, item.getId());
		}
		
		@Override
		public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
			return false;
		}
	}
   
	
	public String getName()
	{
		return name;
	}

	
	@Override
	public String toString() {
		return getName();
	}

	public String getId() 
	{
		return id;
	}

	public int getCategory() 
	{
		return category;
	}

	@Override
	public int getFieldDataProviderId() 
	{
		return 0;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) 
	{
		return null;
	}

	@Override
	public ExtIterator getSummaryIterator() 
	{
		return null;
	}
	
	public long getTotal()
	{
		return total;
	}
}
