/*
 * A purge-list row for a project. It loads id, status (from the version column), name, code, lock
 * and a raw user data block. getFieldValue answers field ids 1, 0 and 38 directly and otherwise
 * reads the value from the user data block. hasPermission refuses permissions 2 and 3 and allows
 * every other value.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Verify;

import java.util.ResourceBundle;

public class PurgeProject extends PurgeObject implements PermissionProvider {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PurgeProject");
    public static final long serialVersionUID = -8099320727448064809L;
    
    public String name;
    public String code;
    public int status;

    public UserDataBlock userData;
    
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException 
    {
        setInternalId(processColumn(control, ProjectTableDef.internalIdCol, getInternalId(), true));
        setStatus(processColumn(control, ProjectTableDef.versionCol, getStatus(), true));
        name = processColumn(control, ProjectTableDef.nameCol, name, false);
        code = processColumn(control, ProjectTableDef.idCol, code, false);
        setInternalLock(processColumn(control, ProjectTableDef.internalLockCol, getInternalLock(), false));
        // The user data block is loaded as raw data and cast, not mapped to a column like the
        // other fields.
        userData = (UserDataBlock)processRawData(control, userData);
    }
    
    public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getCode() 
	{
		return code;
	}

	/**
	 * The block is refreshed against the given sandbox with this project as owner, so field values
	 * read later reflect that sandbox.
	 */
	public void applyUserData(Sandbox sandbox) {
    	if(getUserDataBlock() != null)
    		getUserDataBlock().refresh(sandbox, this);
    }

	@Override
	public int getFieldDataProviderId() 
	{
		return 1;
	}

	@Override
	public ExtIterator getSummaryIterator() 
	{
		return null;
	}

    @Override
    public UserDataBlock getUserDataBlock()
	{
		// The block is created lazily, so this getter never returns null, and callers such as
		// applyUserData always get a block to work with.
		if(userData == null)
			userData = new UserDataBlock();
		
		return userData;
	}

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fieldsandbox)
    {
        return null;
    }

    /**
     * Field ids 1, 0 and 38 give name, code and version name; other fields are read from the user
     * data block.
     */
    public Object getFieldValue(Field field, Sandbox sandbox)
    {
        if(field.getFieldId() == 1)
            return new FieldStringData(sandbox, getName());
        if(field.getFieldId() == 0)
			return new FieldStringData(sandbox, getCode());
        if(field.getFieldId() == 38)
			return new FieldStringData(sandbox, Project.versionName(getStatus()));
		if(field != null) {
			if(getUserDataBlock() == null)
				return null;
			// Fields of kind 8, which the check message calls cost fields, are refused here with a
			// failed Verify.check and a null result; PurgeProjectWithACL handles them itself.
			if(field.getKindValidated() == 8) {
				Verify.check(false, "Cost field included in PurgeProject.  Use PurgeProjectWithACL instead.");
				return null;
			}
			else  if(field.getFieldType() == 3 && field.getProviderId() == 1)
				return getUserDataBlock().getValue(sandbox, field, null);
			else {
				String val = field.readFromBlock(sandbox, getUserDataBlock(), null, this);
				if(val == null)
					val = "";
				return new FieldStringData(sandbox, val);
			}
		}
		return null;
    }
    
    @Override
    public boolean hasPermission(int permission) 
	{ 
    	// For example, permission 1 gives true, while 2 or 3 gives false.
    	return permission != 2
				&& permission != 3;
    }
}
