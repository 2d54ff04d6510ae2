package com.selsaza.psnext.util;

/**
 * A named group of built-in icons (see BuiltInIconsModel): its caption and its icon file names.
 */
public class IconGroup
{
    public final String name;
    public final String[] items;

    public IconGroup(String name, String[] items)
    {
        this.name = name;
        this.items = items == null ? new String[0] : items;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
