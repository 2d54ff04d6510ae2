package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

/**
 * Access-control operations for a protected object, always scoped to a given Sandbox.
 */
public interface ACL {
	/**
	 * Indicates whether the specified user has access rights for the
	 * userOrGroupId within the given Sandbox.
	 *
	 * @param accessMgr The AccessControlManager associated with the current
	 * user.
	 * @param userOrGroupId The user or group the current user wants to check
	 * access rights for.
	 *
	 * @return true if the user holds the same access rights for the userOrGroup
	 * as the current user (if updating the access rights for the
	 * userOrGroupId would not violate the Delegation Constraints Rule).
	 */
    public boolean hasAccess(AccessControlManager accessMgr,
            String userOrGroupId);

	/**
	 * Sets the access level for a given sandbox.
	 *
	 * @param level The new access level for the protected object.
	 * @param sb The Sandbox for which the access level will be set.
	 */
	public void setAccessLevel(int level, Sandbox sb);

	/**
	 * Retrieves the access control list (ACL) for the given sandbox.
	 */
	public AccessControlList getAccessControlList(Sandbox sb);

	/**
	 * The access control list this ACL stands for in the given sandbox (the form the access
	 * managers' hasAccess checks take).
	 */
	public default AccessControlList resolve(Sandbox sb) {
		return getAccessControlList(sb);
	}

	/**
	 * If field protection is in place, this finalize ACL
	 * @param fdp The field data to calculate the ACL from
	 * @param sb The sandbox that this object is in
	 */
	public void applyFieldAccess(FieldDataProvider fdp, Sandbox sb);

}
