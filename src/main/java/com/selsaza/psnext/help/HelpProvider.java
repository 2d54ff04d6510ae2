package com.selsaza.psnext.help;

/**
 * Provides text to
 * be visible on demand.
 * 
 */
public interface HelpProvider {

    
    /**
     * A null bundle name makes Help.editHelpBundle refuse the edit.
     */
    String getBundleName();

    String getHelpText();

    String getHelpKey();

    /**
     * In HelpEditInfo, the argument replaces the cached help text.
     */
    void setHelpText(String bundleString);

}
