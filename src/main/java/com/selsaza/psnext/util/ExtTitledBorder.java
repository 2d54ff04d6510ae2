package com.selsaza.psnext.util;

import java.util.ResourceBundle;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A titled border whose title may come from a bundle; the bundle and key are the help group and
 * section of the panel it frames (see ExtJTitledPanel).
 */
public class ExtTitledBorder extends TitledBorder
{
    public static final long serialVersionUID = 1L;

    private String helpGroup = null;
    private String helpSection = null;

    public ExtTitledBorder(Border border, String title)
    {
        super(border, title);
    }

    public ExtTitledBorder(Border border, ResourceBundle bundle, String key)
    {
        super(border, "");
        setTitleFromBundle(bundle, key);
    }

    public void setTitleFromBundle(ResourceBundle bundle, String key)
    {
        if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
            helpGroup = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
        helpSection = key;
        setTitle(bundle.getString(key));
    }

    public String getHelpGroup()
    {
        return helpGroup;
    }

    public String getHelpSection()
    {
        return helpSection;
    }
}
