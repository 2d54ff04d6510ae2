package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.LocalizableString;

// Interface for anything that owns a localizable string
public interface LocalizableStringProvider extends LocalizableProvider {
    /**
     * Returns the string owned by the provider; may be null, which clearUids allows for.
     */
    LocalizableString getLocalizableString();
}
