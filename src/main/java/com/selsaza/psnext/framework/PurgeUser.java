/*
 * Holds one row of the purge list for a user, filled by processColumns from the person table and
 * the user table's login ID column. The two nested fields show the stored name and login ID
 * read-only by casting their provider back to this class. differsFrom compares that login ID with
 * a live user. The field-list, summary and user-data hooks return null, and the provider ID is 0.
 */
package com.selsaza.psnext.framework;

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

/**
 * A user row of the purge list: the person's name and login ID; read-only.
 */
public class PurgeUser extends PurgeObject {

    /**
     * Loaded once when the class initializes; the nested fields take their "Name" and "ID" labels
     * from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PurgeUser");
    public static final long serialVersionUID = 1L;

    /**
     * Empty-string defaults make getName and getId return "" rather than null until columns are
     * processed.
     */
    private String firstName = "";
    private String lastName = "";
    private String id = "";


    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        // Each call stores what processColumn returns for the current value; only the internal ID
        // passes true as the last argument.
        setInternalId(processColumn(control, PersonTable.internalId, getInternalId(), true));
        firstName = processColumn(control, PersonTable.firstName, firstName, false);
        lastName = processColumn(control, PersonTable.lastName, lastName, false);
        // The ID here is the login ID, not a resource number, so differsFrom compares it against
        // User.getLoginID.
        id = processColumn(control, UserTable.loginIdColumn, id, false);
        setInternalLock(processColumn(control, PersonTable.internalLock, getInternalLock(), false));
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return null;
    }

    /** Read-only field showing the name. */
    public static class NameField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NameField(Sandbox sandbox) {
            super(0, 0, 1, PurgeUser.bundle, "Name", new FieldStringData(sandbox), FieldDataOperator.getTextOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The cast assumes the provider is a PurgeUser; any other provider throws
            // ClassCastException.
            return new FieldStringData(sandbox, ((PurgeUser) provider).getName());
        }

        @Override
        public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
            // Always false, so the column is read-only in every slot and context.
            return false;
        }
    }

    /** Read-only field showing the ID. */
    public static class IdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IdField(Sandbox sandbox) {
            super(0, 1, 1, PurgeUser.bundle, "ID", new FieldStringData(sandbox), FieldDataOperator.getTextOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            return new FieldStringData(sandbox, ((PurgeUser) provider).getId());
        }

        @Override
        public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
            return false;
        }
    }

    /** "Last, First" as the lists show persons. */
    public String getName() {
        // A null or empty first name gives the last name alone; last name "B" and first name "A"
        // give "B, A".
        if (firstName == null || firstName.length() == 0)
            return lastName;
        return lastName + ", " + firstName;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getId() {
        return id;
    }

    /** True when the live user no longer matches this row (another login ID). */
    public boolean differsFrom(User user) {
        // A null user gives true; otherwise String.valueOf keeps null values from throwing, and
        // case is ignored, so stored "ab1" matches live "AB1" and gives false.
        return user == null || !String.valueOf(id).equalsIgnoreCase(String.valueOf(user.getLoginID()));
    }

    @Override
    public int getFieldDataProviderId() {
        // A fixed 0, like the resource row's.
        return 0;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
        return null;
    }

    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }
}
