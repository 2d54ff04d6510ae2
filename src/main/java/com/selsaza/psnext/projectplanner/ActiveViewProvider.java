package com.selsaza.psnext.projectplanner;

import java.awt.Component;

/**
 * This interface allows to retrieve the Swing Component instance associated to the active view.
 */
public interface ActiveViewProvider {
    /**
     * Returns the Component instance representing the active view.
     * 
     * @return The active Component associated to the view.
     */
    public Component getActiveView();
}
