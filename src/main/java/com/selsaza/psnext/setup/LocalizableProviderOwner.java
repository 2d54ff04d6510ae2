/*
 * Adds a boolean update of one item's UID and text to a localizable provider.
 */
package com.selsaza.psnext.setup;

public interface LocalizableProviderOwner extends LocalizableProvider {
    boolean updateItem(LocalizableItem localizableItem, String uid, String text);
}
