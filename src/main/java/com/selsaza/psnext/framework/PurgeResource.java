/*
 * Holds one row of the purge list for a labor resource. processColumns fills it column by column
 * from the person table, the personal resource data table and the labor resource table. The two
 * nested fields show the stored name and ID read-only by casting their provider back to this
 * class. differsFrom compares the stored ID with a live resource. The field-list, summary and
 * user-data hooks return null, and the provider ID is 0.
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
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;

import java.util.ResourceBundle;

/**
 * A resource row of the purge list: the person's name and resource number, and its kind (1 for a resource still
 * in use, which is flagged rather than purged); read-only.
 */
public class PurgeResource extends PurgeObject {

    /**
     * Loaded once when the class initializes; both nested fields take their "Name" and "ID" labels
     * from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PurgeResource");
    public static final long serialVersionUID = 1L;

    /**
     * Defaults are empty strings, so getName and getId return "" rather than null before any
     * column has been processed.
     */
    private String firstName = "";
    private String lastName = "";
    private String id = "";
    /**
     * Stays '0' until the column is read, so getType gives 0 for a row whose column was never
     * processed.
     */
    private char type = '0';
    /** The labor resource version the purge list's select joins (its where clause names the labor resource table). */
    private int version;

    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        // Each call passes the current value to processColumn and stores what it returns; the
        // internal ID and the version pass true as the last argument, all other columns false.
        setInternalId(processColumn(control, PersonTable.internalId, getInternalId(), true));
        firstName = processColumn(control, PersonTable.firstName, firstName, false);
        lastName = processColumn(control, PersonTable.lastName, lastName, false);
        id = processColumn(control, PersonTable.personId, id, false);
        // Stored as the raw character; getType maps it to 1 or 0.
        type = processColumn(control, PersonalResDataTable.nonInactiveResCol, type, false);
        version = processColumn(control, BaseLaborResourceTable.versionColumn, version, true);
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
            super(0, 0, 1, PurgeResource.bundle, "Name", new FieldStringData(sandbox), FieldDataOperator.getTextOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The cast assumes the provider is a PurgeResource; any other provider throws
            // ClassCastException.
            return new FieldStringData(sandbox, ((PurgeResource) provider).getName());
        }

        @Override
        public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
            // Returns false whatever the provider, slot or context, so no cell of this column can
            // be edited.
            return false;
        }
    }

    /** Read-only field showing the ID. */
    public static class IdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IdField(Sandbox sandbox) {
            super(0, 1, 1, PurgeResource.bundle, "ID", new FieldStringData(sandbox), FieldDataOperator.getTextOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            return new FieldStringData(sandbox, ((PurgeResource) provider).getId());
        }

        @Override
        public boolean isWritable(FieldSandbox sb, FieldDataProvider prov, Slot slot, FieldContext context) {
            return false;
        }
    }

    /** "Last, First" as the lists show persons. */
    public String getName() {
        // A null or empty first name leaves only the last name, with no dangling comma; last name
        // "B" and first name "A" give "B, A".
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

    public int getType() {
        // Only '1' counts as 1; '0' and any other character, including the default, give 0.
        return type == '1' ? 1 : 0;
    }

    /** True when the live resource no longer matches this row (gone, or another resource ID), as PurgeUser.differsFrom for users. */
    public boolean differsFrom(LaborResource resource) {
        // String.valueOf keeps a null ID or code from throwing, and the comparison ignores case,
        // so stored "ab1" and live code "AB1" give false; a null resource always gives true.
        return resource == null || !String.valueOf(id).equalsIgnoreCase(String.valueOf(resource.getCode()));
    }

    @Override
    public int getFieldDataProviderId() {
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
