/*
 * Exposes a single Access entry for form tabs as a list resource bundle, with no related keys.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessFormTabBundle extends ListResourceBundle {
/**
 * Initialized before contents, whose entry reads it.
 */
public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessFormTabBundle");
@Override
public Object[][] getContents() {
return contents;
}

public static final Object[][] contents = {
{"Access", new AccessBundleObject(bundle, "Access", "AllowAccess", 0, 0, 0, null, null)
}
};
}
