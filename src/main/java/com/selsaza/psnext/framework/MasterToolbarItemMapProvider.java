/*
 * Declares accessors for a toolbar item map, the sandbox and the menu bar.
 */
package com.selsaza.psnext.framework;

import java.util.HashMap;

import javax.swing.JMenuBar;

/**
 * Interface for toolbar item providers.
 */
public interface MasterToolbarItemMapProvider {

    public HashMap getItemMap();

    public Sandbox getSandbox();

    public JMenuBar getMenuBar();
}
