package com.selsaza.psnext.setup;

/**
 * Interface which defines a setup plugin in the context of the interaction
 * between the {@link SetupComponent} and the plugin.
 * plugin needs the SetupComponent to use its features such as tool bars and
 * menu bars and status bar.
 */
public interface SetupPlugin extends SetupPluginUIMethods {
    /**
     * The user has chosen to delete the plugin from the setup component.
     */
    public void onRemove() throws Throwable;

    /**
     * also see 'canDeactivate()' in 'SetupPluginUIMethods.java'
     * Apply changes to the plugin. A commit starts when apply is called and ends
     * when finish is called. If changes were made without calling apply,
     * hasChanges() should return true.
     */
    public void onApply() throws Throwable;

    /**
     * Finish changes to the plugin. A commit starts when apply is called and
     * ends when finish is called. If changes were made without calling apply,
     * <code>hasChanges()</code> should return true.
     */
    public void onFinish() throws Throwable;

    /**
     * The user has chosen to discard changes in the setup plugin.
     */
    public void onDiscard() throws Throwable;

    /**
     * The setup component is closing: the plugin releases what it holds. The plugins hold
     * nothing beyond their components, which the setup component cleans up itself.
     */
    public default void destroy()
    {
    }
}
