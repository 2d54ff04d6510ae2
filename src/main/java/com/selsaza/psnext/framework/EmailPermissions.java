package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;

/**
 * Whether a user may edit its e-mail addresses 1..3, from the user's e-mail address fields
 * (User.EmailAddress1Field..3): a field set read only, or not writable, forbids it. The user form
 * also asks the user's own record (its organization must let its members be edited); the role
 * form asks the fields alone.
 */
public class EmailPermissions
{
    /** One right: allowed or not. */
    public static class Permission
    {
        private final boolean allowed;

        public Permission(boolean allowed)
        {
            this.allowed = allowed;
        }

        public boolean isAllowed()
        {
            return allowed;
        }
    }

    public final Permission editEmail1;
    public final Permission editEmail2;
    public final Permission editEmail3;

    public EmailPermissions(boolean email1, boolean email2, boolean email3)
    {
        editEmail1 = new Permission(email1);
        editEmail2 = new Permission(email2);
        editEmail3 = new Permission(email3);
    }

    /**
     * The rights of the sandbox's e-mail fields for the given user record; with a null user, the
     * fields' own rights.
     */
    public static EmailPermissions forUser(Sandbox sandbox, User user)
    {
        return new EmailPermissions(canEdit(sandbox, user, User.EMAILADDRESS1_FLD_ID),
                                    canEdit(sandbox, user, User.EMAILADDRESS2_FLD_ID),
                                    canEdit(sandbox, user, User.EMAILADDRESS3_FLD_ID));
    }

    private static boolean canEdit(Sandbox sandbox, User user, int fieldId)
    {
        Field field = FieldSandboxUtilities.findFieldByIds(sandbox, User.FIELD_DATA_PROVIDER_ID, fieldId);
        // a sandbox without the user fields puts no limit on the addresses
        if (field == null)
            return true;
        if (field.isOptionOne() || !field.isOptionEight())
            return false;
        Organization organization = user != null ? user.getOrganization() : null;
        return organization == null || organization.isMemberEditable();
    }
}
