/*
 * Filters files for a Swing file chooser and for java.io listings: folders always pass, and other
 * files pass when their lowercased name ends with a dot plus one of the extensions; the first
 * extension is the default, and the description lists them all.
 */
package com.selsaza.psnext.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter accepting folders and the files of the given extensions (without the
 * dot, any case).
 */
public class ExtFileFilter extends FileFilter implements java.io.FileFilter
{
    private final String[] extensions;
    private final String description;

    public ExtFileFilter(String[] extensions, String description)
    {
        // The array is cloned, so later changes to the caller's array leave the filter alone; null
        // gives no extensions, and then only folders pass.
        this.extensions = extensions == null ? new String[0] : extensions.clone();
        this.description = description;
    }

    public ExtFileFilter(String extension, String description)
    {
        this(new String[] { extension }, description);
    }

    @Override
    public boolean accept(File f)
    {
        if (f == null)
            return false;
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            // A leading dot is dropped, so "xml" and ".xml" both accept "a.XML".
            String e = ext.startsWith(".") ? ext.substring(1) : ext;
            if (name.endsWith("." + e.toLowerCase()))
                return true;
        }
        return false;
    }

    /** The first extension (the one given to new files), or null. */
    public String getDefaultExtension()
    {
        return extensions.length > 0 ? extensions[0] : null;
    }

    @Override
    public String getDescription()
    {
        StringBuilder sb = new StringBuilder(description == null ? "" : description);
        sb.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0)
                sb.append(", ");
            // The extensions are listed as given: "XML files" with {"xml"} gives "XML files
            // (*.xml)".
            sb.append("*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }
}
