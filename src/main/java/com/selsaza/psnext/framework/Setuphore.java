/*
 * Persists a setup-table row that carries only a Type name and an InternalLock value, with no
 * setup blob. populateRecords creates six of these with lock 0, and processColumns maps the two
 * fields onto SetUpTableDef's static columns.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class Setuphore extends PersistentObject
{
   public static final long serialVersionUID = 4148941668322973247L;

   private String name;
   /**
    * This field backs the overridden getInternalLock and setInternalLock.
    */
   private long lockValue;

   public Setuphore()
   {
   }

   public Setuphore(String name, long lock)
   {
      setName(name);
      setInternalLock(lock);
   }

   public String getName()
   {
      return this.name;
   }

   public void setName(String aName)
   {
      this.name = aName;
   }

   @Override
   public long getInternalLock()
   {
      return this.lockValue;
   }

   @Override
   public void setInternalLock(long aValue)
   {
      this.lockValue = aValue;
   }

   @Override
   public void processColumns(ProcessColControl pcc) throws DBInterfaceException
   {
      // The name is stored in the Type key column. Both columns are static fields of SetUpTableDef
      // and are null until that table definition has been constructed.
      setName(processColumn(pcc, SetUpTableDef.typeColumn, this.getName(), true));
      setInternalLock(processColumn(pcc, SetUpTableDef.internalLockColumn, this.getInternalLock(), false));
   }
}
