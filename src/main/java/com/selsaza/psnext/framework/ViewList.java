package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The alias maps of a sandbox's fields (config items 92, as the setup item tree lists them), as a
 * named item list.
 */
public class ViewList extends NamedItemList {
    public static final long serialVersionUID = 1L;

    private final Sandbox sandbox;

    public ViewList(Sandbox sandbox) {
        this.sandbox = sandbox;
        refresh();
    }

    /** Reloads the list from the sandbox's alias maps. */
    public void refresh() {
        clear();
        addAll(sandbox.getAliasMapList());
    }

    /** Collects the aliases of a field about to be exported (written after the items). */
    public void registerField(Field field) {
        sandbox.getAliasMapList().collectFieldAliases(field);
    }
}
