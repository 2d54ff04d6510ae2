package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The field groups (field sets) of the database, kept in the setup record "FieldGroups" as a new database
 * gets it. The sessions read the field groups with the field lists (FieldListProviderList), so this record
 * is not part of the sandbox snapshot (flag 0).
 */
public class PersistentFieldGroupSetup extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    public PersistentFieldGroupSetup() {
        super("FieldGroups", 0L);
    }

    @Override
    public NamedItemList createItemList() {
        return new FieldSetList();
    }

    @Override
    protected NamedItemList sandboxItems(Sandbox sandbox) {
        return sandbox.getFieldSetList();
    }
}
