package com.selsaza.psnext.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The client side of the help system: what a component without help gives, where the help files
 * of a language are, and the help's life with the session (online and offline).
 */
public class Help
{
    /** The help of a column that has none (no field or header to edit). */
    public static final HelpInfo nullInfo = new HelpInfo((String) null);

    /** The help key of something without help. */
    public static final String nullText = null;

    /** The help page shown when nothing more precise is known. */
    public static final String DEFAULT_HELP_ID = "index";

    private Help()
    {
    }

    /**
     * The URL of the help jar of the language, under the help URL of the settings ("HelpURL"), or
     * null when there is none.
     */
    public static URL getHelpFileURL(String lang)
    {
        String base = Util.getProperty("HelpURL");
        if (base == null || base.length() == 0)
            return null;
        if (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        try {
            return new URL(base + "/" + lang + "/SelsazaHelp_" + lang + ".jar");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Going offline: the help root of the server is dropped. */
    public static void goOffline()
    {
        com.selsaza.psnext.help.Help.clearHelpRoot();
    }

    /** Going online: the help root is found again and the tool tips set up. */
    public static void initHelp()
    {
        com.selsaza.psnext.help.Help.clearHelpRoot();
        com.selsaza.psnext.help.Help.startSession();
    }
}
