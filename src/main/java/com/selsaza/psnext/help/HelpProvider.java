package com.selsaza.psnext.help;

/**
 * Provides text to
 * be visible on demand.
 * <p>
 * Its members come under two or three names each (implementations use either): each group
 * delegates in a ring, so an implementation overrides one name of each group.
 */
public interface HelpProvider {

    
    /**
     * A null bundle name makes Help.editHelpBundle refuse the edit.
     */
    default String getBundleName() { return getHelpGroup(); }

    default String getHelpGroup() { return getBundleId(); }

    default String getBundleId() { return getBundleName(); }

    default String getHelpText() { return getHelpTopic(); }

    default String getHelpTopic() { return getHelpAlt(); }

    default String getHelpAlt() { return getTitle(); }

    default String getTitle() { return getTextWithMnemonic(); }

    default String getTextWithMnemonic() { return getText(); }

    /** The text shown. */
    default String getText() { return getHelpText(); }

    default String getHelpKey() { return getHelpSection(); }

    default String getHelpSection() { return getHelpParam(); }

    default String getHelpParam() { return getResourceKey(); }

    default String getResourceKey() { return getTextKey(); }

    default String getTextKey() { return getKey(); }

    /** The bundle key of the text. */
    default String getKey() { return getHelpKey(); }

    /**
     * In HelpEditInfo, the argument replaces the cached help text.
     */
    default void setHelpText(String bundleString) { setHelpTitle(bundleString); }

    default void setHelpTitle(String bundleString) { setTitle(bundleString); }

    default void setTitle(String bundleString) { setTextIfAllowed(bundleString); }

    default void setTextIfAllowed(String bundleString) { setText(bundleString); }

    /** Sets the text shown. */
    default void setText(String bundleString) { setHelpText(bundleString); }

}
