/*
 * Defines how an object reports its localizable items into a caller's list, plus a helper that
 * clears the UIDs of one provider's items.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.LocalizableString;

import java.util.ArrayList;
import java.util.List;

/**
 * Common interface for objects that expose localizable items.
 */
public interface LocalizableProvider {
    /**
     * Collects the localizable items of the object into the output list.
     */
    void getLocalizableItems(Object roleItem, long extraInt, String label, List<LocalizableItem> outputList);


    public static class Helper {
        /**
         * A provider that also owns a string has that string reset with true; then every item it
         * reports, collected under the label "ClearUIDs" with -1 as the extra value, has its
         * string reset with false, and items without a string are skipped.
         */
        public static void clearUids(LocalizableProvider localizableProvider) {
            if (localizableProvider instanceof LocalizableStringProvider) {
                LocalizableString localStr = ((LocalizableStringProvider) localizableProvider).getLocalizableString();
                if (localStr != null)
                    localStr.resetWithBase(true);
            }
            List<LocalizableItem> localItems = new ArrayList<>();
            localizableProvider.getLocalizableItems(localizableProvider, -1, "ClearUIDs", localItems);
            for (LocalizableItem li : localItems) {
                if (li.getLocalizableString() != null)
                    li.getLocalizableString().resetWithBase(false);
            }
        }
    }
}
