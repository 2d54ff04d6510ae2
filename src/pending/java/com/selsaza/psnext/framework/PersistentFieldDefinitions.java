package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The setup record of the field definitions (setup record "FieldDefinitions", the field config items:
 * formulas, filters and user-defined fields): the formula, filter and user fields of every field list
 * provider of the sandbox.
 */
public class PersistentFieldDefinitions extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    public PersistentFieldDefinitions() {
        super("FieldDefinitions", 0x40000L);
    }

    @Override
    public NamedItemList createItemList() {
        return new NamedItemList();
    }

    /** Gathers again the formula, filter and user fields of the sandbox's field list providers. */
    public void rebuild(Sandbox sandbox) {
        NamedItemList items = getItemList();
        items.clear();
        ExtIterator providers = sandbox.getFieldListProviders();
        providers.reset();
        while (providers.hasNext()) {
            Object provider = providers.next();
            if (!(provider instanceof FieldListProvider))
                continue;
            ExtIterator fields = ((FieldListProvider) provider).getFields();
            fields.reset();
            while (fields.hasNext()) {
                Object next = fields.next();
                if (next instanceof Field) {
                    Field field = (Field) next;
                    if (field.isExpressionField() || field.isFilterField() || field.isUserField())
                        items.add(field);
                }
            }
        }
    }

    /** Takes in the field definitions the sandbox holds. */
    @Override
    public void initialize(Sandbox sandbox) {
        super.initialize(sandbox);
        rebuild(sandbox);
    }
}
