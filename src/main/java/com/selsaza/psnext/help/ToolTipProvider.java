package com.selsaza.psnext.help;

/**
 * This interface defines a HelpProvider that can also optionally provide a tooltip
 */
public interface ToolTipProvider extends HelpProvider {

    /**
     * Returns the tooltip to display
     *
     * @return the tool tip as a String
     */
    public String getToolTipText();

    /**
     * Sets the title of the tip to display
     *
     * @param title the title
     */
    public void setTipTitle(String title);

    /**
     * Returns the title of the tip
     *
     * @return the title
     */
    public String getTipTitle();
}
