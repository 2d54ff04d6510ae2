package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldListProviderList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.FieldACLList;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.PickListCollection;
import com.selsaza.psnext.fieldengine.StatusIconMapList;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The setup record of the field definitions (setup record "Fields", the field config items:
 * formulas, filters and user-defined fields): the formula, filter and user fields of every field list
 * provider of the sandbox.
 */
public class PersistentFieldDefinitions extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    /** The field list providers these definitions belong to (sent with the sandbox snapshot). */
    public FieldListProviderList providerList;

    /** The sandbox whose field lists these are. */
    private transient Sandbox sandbox;

    public PersistentFieldDefinitions() {
        super("Fields", 0x40000L);
    }

    /** Ties the record to the sandbox that keeps it as its loader. */
    public void bind(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Takes a field list provider list read from the server: merged into the current one when merge is
     * set, else it replaces it (the sandbox then finds its field lists there). The definitions are then
     * gathered again.
     */
    public void setProviderList(FieldListProviderList list, boolean merge) {
        if (list == null)
            return;
        if (merge && providerList != null)
            providerList.mergeFrom(sandbox, list, true);
        else
            providerList = list;
        if (sandbox != null)
            rebuild(sandbox);
    }

    @Override
    public NamedItemList createItemList() {
        return new NamedItemList();
    }

    /** Gathers again the formula, filter and user fields of the sandbox's field list providers. */
    public void rebuild(Sandbox sandbox) {
        this.sandbox = sandbox;
        NamedItemList items = getItemList();
        items.clear();
        boolean collect = providerList == null;
        if (collect)
            providerList = new FieldListProviderList();
        ExtIterator providers = sandbox.getFieldListProviders();
        providers.reset();
        while (providers.hasNext()) {
            Object provider = providers.next();
            if (!(provider instanceof FieldListProvider))
                continue;
            if (collect)
                providerList.add(provider);
            ExtIterator fields = ((FieldListProvider) provider).getFields();
            fields.reset();
            while (fields.hasNext()) {
                Object next = fields.next();
                if (next instanceof Field) {
                    Field field = (Field) next;
                    // formulas defined in setup (flag 2), not the built-in ones (a task's totals)
                    if (field.isExpressionField() && field.hasFlags(2) || field.isFilterField() || field.isUserField())
                        items.add(field);
                }
            }
        }
        // the shared field lists (config items 88 to 92) are kept in the record of the fields they serve
        items.add(providerList.getStatusIconMaps());
        items.add(providerList.getFieldACLs());
        items.add(providerList.getFieldSets());
        items.add(providerList.getPickLists());
        items.add(providerList.getAliasMaps());
    }

    /** Puts the items of a shared field list read with the record in the place of the providers' list of its kind. */
    private void takeSharedList(NamedItemList loaded) {
        NamedItemList target = null;
        if (loaded instanceof StatusIconMapList)
            target = providerList.getStatusIconMaps();
        else if (loaded instanceof FieldACLList)
            target = providerList.getFieldACLs();
        else if (loaded instanceof FieldSetList)
            target = providerList.getFieldSets();
        else if (loaded instanceof PickListCollection)
            target = providerList.getPickLists();
        else if (loaded instanceof AliasMapList)
            target = providerList.getAliasMaps();
        if (target == null || target == loaded)
            return;
        target.clear();
        for (Object item : loaded)
            target.add(item);
    }

    /**
     * Converts the pre-2.0 field restrictions of these definitions to ACLs: a defined field
     * restricted by access level (legacy flags) that has no ACL yet gets the base ACL giving every
     * user full access, to which the per-person conversion then adds the excluded persons. Each
     * field is converted once; processed collects the fields done.
     */
    public void convertRights(Sandbox sandbox, HashSet processed) {
        this.sandbox = sandbox;
        ExtIterator it = getItemList().extendedIterator();
        it.reset();
        while (it.hasNext()) {
            Object next = it.next();
            if (!(next instanceof DefaultField) || !processed.add(next))
                continue;
            DefaultField field = (DefaultField) next;
            if (field.getLegacyFlags() > 0 && field.getACL() == null) {
                FieldACL acl = new FieldACL("");
                acl.addItem(new AccessItem(-99, -99L, 65535L));
                field.setACL(acl);
            }
        }
    }

    /**
     * Once read, each stored field joins its field list when the list has no field of its id yet, and the
     * fields the stored formulas refer to are resolved.
     */
    @Override
    public void markLoaded(Sandbox sandbox) {
        super.markLoaded(sandbox);
        this.sandbox = sandbox;
        ExtIterator it = getItemList().extendedIterator();
        it.reset();
        while (it.hasNext()) {
            Object next = it.next();
            if (!(next instanceof Field))
                continue;
            Field field = (Field) next;
            FieldListProvider provider = sandbox.getFieldListProvider2(field.getProviderId());
            if (provider instanceof DefaultFieldListProvider && provider.getFieldById(field.getFieldId()) == null) {
                ((DefaultFieldListProvider) provider).addField(field);
                ((DefaultFieldListProvider) provider).reserveFieldId(field.getFieldId());
            }
        }
        // the fields a formula refers to were stored as references: they are resolved in the sandbox
        ArrayList sharedLists = new ArrayList();
        for (it.reset(); it.hasNext();) {
            Object next = it.next();
            if (next instanceof Field)
                ((Field) next).validate(sandbox);
            else if (next instanceof NamedItemList)
                sharedLists.add(next);
        }
        if (providerList == null)
            rebuild(sandbox);
        for (Object loaded : sharedLists)
            takeSharedList((NamedItemList) loaded);
    }

    /** Takes in the field definitions the sandbox holds. */
    @Override
    public void initialize(Sandbox sandbox) {
        super.initialize(sandbox);
        rebuild(sandbox);
    }
}
