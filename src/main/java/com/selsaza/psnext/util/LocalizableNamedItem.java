/*
 * Joins NamedItem and LocalizableStringProvider into one interface type, adding no members of its
 * own.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.setup.LocalizableStringProvider;

public interface LocalizableNamedItem extends NamedItem, LocalizableStringProvider {
}
