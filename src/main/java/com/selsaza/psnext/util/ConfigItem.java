package com.selsaza.psnext.util;

/**
 * Common interface for configurable items.
 */
public interface ConfigItem extends LocalizableNamedItem, MutableInternalIdProvider, MutableNamedItem, ItemReferencer {

}
