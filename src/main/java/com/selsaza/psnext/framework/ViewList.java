package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.util.NamedItemList;

import java.util.Iterator;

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

    /** Reloads the list from the views of the sandbox's view definitions. */
    public void refresh() {
        clear();
        for (Iterator it = sandbox.getViewFieldListProviders(); it.hasNext();)
            add(it.next());
    }

    /** Registers a view field in the view its provider id names. */
    public void registerField(Field field) {
        for (Iterator it = sandbox.getViewFieldListProviders(); it.hasNext();) {
            ViewFieldListProvider view = (ViewFieldListProvider) it.next();
            if (view.getFieldDataProviderId() == field.getProviderId()) {
                view.registerField(null, field);
                return;
            }
        }
    }
}
