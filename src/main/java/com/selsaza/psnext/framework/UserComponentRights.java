package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * This class keeps track of the rights assigned to application components
 * for a user, along with the role assigned to the user.
 */
public class UserComponentRights extends PersistentObject
{
	/**
	 * Version of serializable code
	 */
	public static final long serialVersionUID = 2747133272090041003L;
	
	/**
	 * Private rights configured for the user component.
	 */
	private Rights rights = new Rights ();

	/**
	 * Internal ID of the role assigned to the user whose component rights are
	 * being modeled.
	 */
	private long roleId = 0L;
	
	/**
	 * Retrieves the rights assigned to the component by the user.
	 *
	 * @return rights configured for the user.
	 */
	public Rights getRights ()
	{
		return rights;
	}
	
	/**
	 * Retrieves the internal ID of the role assigned to the user whose
	 * component rights are being modeled.
	 *
	 * @return internal ID of the role assigned to the user.
	 */
	public long getRoleId ()
	{
		return roleId;
	}
	
	/**
	 * Determines whether the user's role has a specific right setting.
	 *
	 * @param mgr The user role list (with the roles used by this
	 * application).
	 * @param right right to check for.
	 */
	public boolean hasRight (UserRoleList mgr, int right)
	{
		UserRoleObject role = UserRoleObject.findById (mgr, getRoleId ());
		
		// check role.
		if ( role == null)
			return false;
		
		// check right
		return role.getEffectiveRights ().hasLicenseRight (right);
	}
	
	/**
	 * Changes the rights assigned to the user.
	 */
	private void setRights (long r0, long r1, long s1, long r2)
	{
		rights = new Rights ();
		rights.set (r0, r1, s1, r2);
	}
	
	/**
	 * Framework persistence support. Handle mapping of object
	 * data to database columns and vice-versa.
	 *
	 * @param  pcc column processing object
	 * 
	 * @see PersistentObject#processColumns
	 */
	@Override
	public void processColumns (ProcessColControl pcc)
	throws DBInterfaceException
	{
		long v0 = processColumn (pcc, PersonTable.userRightsTop, rights.getTopRights (), false);
		long v1 = processColumn (pcc, PersonTable.userRightsSub, rights.getSubRights (), false);
		long s1 = processColumn (pcc, PersonTable.userRightsSub2, rights.getSubSetRights (), false);
		long v2 = processColumn (pcc, PersonTable.userRightsObject, rights.getObjectRights (), false);
		setRights (v0, v1, s1, v2);

		roleId = processColumn (pcc, PersonTable.roleId, roleId, false);		
	}
}
