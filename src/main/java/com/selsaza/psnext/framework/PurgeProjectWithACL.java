/*
 * Adds an access control list to the project purge row. It loads the ACL column along with the
 * columns PurgeProject reads, and answers permissions through an Access object built from that
 * list. Fields of kind 8 are read as text from the user data block instead of being refused as in
 * the parent.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.util.PermissionProvider;

public class PurgeProjectWithACL extends PurgeProject implements PermissionProvider 
{
	private AccessControlList accessList;
	private Access access = null;
	
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException 
	{
		// Repeats the parent's column mapping in the same order and then adds the ACL column, so
		// this class does not call super.processColumns.
		setInternalId(processColumn(control, ProjectTableDef.internalIdCol,	getInternalId(), true));
		setStatus(processColumn(control, ProjectTableDef.versionCol, getStatus(), true));
		name = processColumn(control, ProjectTableDef.nameCol, name, false);
		code = processColumn(control, ProjectTableDef.idCol, code, false);
		setInternalLock(processColumn(control, ProjectTableDef.internalLockCol, getInternalLock(), false));
		userData = (UserDataBlock) processRawData(control, userData);
		accessList = (AccessControlList) processColumn(control, ProjectTableDef.projectAclCol, accessList, false);
	}
	
	@Override
	public boolean hasPermission(int permission) 
	{
		// The Access object is built on the first call and reused afterwards, so columns processed
		// after that call do not change the answer. Without an ACL it is used as freshly created,
		// with no ACL or flags loaded.
		if (access == null)
		{
			access = new Access();
			
			if (accessList != null)
			{
				access.setEffectiveAcl(accessList);
				// Flags are loaded from the project's status, which processColumns reads from the
				// version column.
				access.loadFlags(status, true);
			}
		}
		
		return access.hasPermission(permission);
	}	
	
	@Override
	public Object getFieldValue(Field field, Sandbox sandbox)
    {
		if(field != null
				&& field.getKindValidated() == 8) {
			// A missing value becomes an empty string, so this path never returns null for a kind
			// 8 field; all other fields go to PurgeProject's lookup.
			String val = field.readFromBlock(sandbox, getUserDataBlock(), null, this);
			if(val == null)
				val = ""; //$NON-NLS-1$
			return new FieldStringData(sandbox, val);
		}
		else
			return super.getFieldValue(field, sandbox);
    }
    
}
