/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): text helpers for TMX files (tags, XML escapes) and the configuration folder.
 */
package org.omegat.util;

import java.io.File;

public final class StaticUtils
{
    private StaticUtils()
    {
    }

    /** The text without its markup tags ("<b>", "</i>", "<br/>" ...). */
    public static String stripTags(String text)
    {
        return text == null ? null : text.replaceAll("<[^<>]*>", "");
    }

    /** The text with the XML special characters escaped. */
    public static String makeValidXML(String text)
    {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default:
                if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The folder of the tool's settings (made if missing). */
    public static String getConfigDir()
    {
        File dir = new File(System.getProperty("user.home"), ".omegat");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
