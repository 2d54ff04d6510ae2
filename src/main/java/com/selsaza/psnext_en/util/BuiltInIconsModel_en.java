/*
 * Maps icon group keys and a not-found message to English display names.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.BuiltInIconsModel.
 */
public class BuiltInIconsModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Group keys use lower camel case while the not-found key uses underscores. A lookup must
     * match the key exactly, including case, or getString throws MissingResourceException.
     */
    static final Object[][] contents = {
        { "No_icon_found", "No icon found" },
        { "arrowIcons", "Arrow Icons" },
        { "artIcons", "Art Icons" },
        { "bulletIcons", "Bullet Icons" },
        { "clipArtIcons", "Clip Art Icons" },
        { "componentIcons", "Component Icons" },
        { "expressionIcons", "Expression Icons" },
        { "flagIcons", "Flag Icons" },
        { "miniBulletIcons", "Mini Bullet Icons" },
        { "statusIcons", "Status Icons" },
    };
}
