package com.selsaza.psnext.client;

import javax.swing.JPanel;

/**
 * The main area of the client: the shortcut panel above the workspaces' tabs. Client lays it out.
 */
public class ClientNorthPanel extends JPanel {
    public static final long serialVersionUID = 1L;

    private final ShortcutPanel shortcutPanel;

    public ClientNorthPanel(ShortcutPanel shortcutPanel) {
        this.shortcutPanel = shortcutPanel;
        setName("ClientNorthPanel");
    }

    public ShortcutPanel getShortcutPanel() {
        return shortcutPanel;
    }
}
