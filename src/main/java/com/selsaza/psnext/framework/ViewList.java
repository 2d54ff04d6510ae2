package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The custom views of a sandbox (their field list providers), as a named item list.
 */
public class ViewList extends NamedItemList {
    public static final long serialVersionUID = 1L;

    private final Sandbox sandbox;

    public ViewList(Sandbox sandbox) {
        this.sandbox = sandbox;
        refresh();
    }

    /** Reloads the list from the views registered in the sandbox. */
    public void refresh() {
        clear();
        for (ViewFieldListProvider view : sandbox.findAll(ViewFieldListProvider.class))
            add(view);
    }

    /** Registers a view field in the view its provider id names. */
    public void registerField(Field field) {
        for (ViewFieldListProvider view : sandbox.findAll(ViewFieldListProvider.class)) {
            if (view.getFieldDataProviderId() == field.getProviderId()) {
                view.registerField(null, field);
                return;
            }
        }
    }
}
