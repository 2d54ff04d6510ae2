package com.selsaza.psnext.util;

import javax.swing.Icon;

/**
 * An object that has an icon to show.
 */
public interface IconProvider
{
    public Icon getIcon();
}
