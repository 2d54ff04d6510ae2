/*
 * Maps old access ids to new ones by naming the source and target columns of AclMapping, a
 * two-column table defined by the nested TableDef. A TableDef must be constructed before either
 * column getter returns a column.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

/**
 * Mapping between old access ids and new access ids.
 */
public class AclAccessMapping extends OrgMapping
    {
    public static final long serialVersionUID = 6381403772377181923L;

    @Override
    public ColDef getSourceColumn()
	{
	    // Reads a static set only in the TableDef constructor, so it is null until one is built
	    // and reflects whichever TableDef was built last.
	    return TableDef.oldIdColumn;
	}
 
    @Override
    public ColDef getTargetColumn()
	{
	    return TableDef.newIdColumn;
	}
 

	public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
            {
	    public static final long serialVersionUID = 3902388738250221920L;
	    
	    public TableDef()
	          {
	              // The table name comes from a static method because instance methods can't be
	              // called before super returns.
	              super(getTableName9());	

	              oldIdColumn = addKeyColumn("OldID", 3, 19);
	              newIdColumn = addColumnWithLength("NewID", 3, 19, 0);
	          }
	 
	      public static String getTableName9()
	          {
	              return "AclMapping";
	          }
	 
	      public static ColDef oldIdColumn;
	      public static ColDef newIdColumn;
	    
	      @Override
	    public void makeTableIndexes()
	          {
	              // this table has no indexes
	          }
          }
    }
