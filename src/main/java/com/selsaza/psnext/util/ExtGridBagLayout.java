package com.selsaza.psnext.util;

import java.awt.GridBagLayout;

/**
 * The grid bag layout of the program's panels and dialogs.
 */
public class ExtGridBagLayout extends GridBagLayout
{
    public static final long serialVersionUID = 1L;

    public ExtGridBagLayout()
    {
        super();
    }
}
