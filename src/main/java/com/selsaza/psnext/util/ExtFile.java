package com.selsaza.psnext.util;

import java.io.File;

/**
 * File name helpers.
 */
public final class ExtFile
{
    private ExtFile()
    {
    }

    /** Whether the file name ends with the extension (".xml" or "xml"), in any case. */
    public static boolean hasExtension(String fileName, String extension)
    {
        if (fileName == null || extension == null)
            return false;
        String ext = extension.startsWith(".") ? extension : "." + extension;
        return fileName.toLowerCase().endsWith(ext.toLowerCase());
    }

    public static boolean hasExtension(File file, String extension)
    {
        return file != null && hasExtension(file.getName(), extension);
    }
}
