/*
 * Shifts the client's tab row to start 40 pixels from the left, with no top or right gap, keeping
 * the look-and-feel's bottom inset.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.util.ExtJTabbedPane;

import java.awt.Insets;

/** Modify tab positions for the client */
public class ClientBasicTabbedPaneUI extends ExtJTabbedPane.ExtBasicTabbedPaneUI {
    public Insets getTabAreaInsets(int tabPlacement) {
           Insets insets = super.getTabAreaInsets(tabPlacement);
           insets.left = 40;
           insets.top = 0;
           insets.right = 0;
           return insets;
    }
}
