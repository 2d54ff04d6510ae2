package com.selsaza.psnext.util;

import javax.swing.Icon;

/**
 * An object showing a picture: the picture, its description and the file it came from.
 */
public interface ImageHolder
{
    public Icon getIcon();

    public void setIcon(Icon icon);

    public String getDescription();

    public void setDescription(String description);

    public String getFileName();

    public void setFileName(String fileName);
}
