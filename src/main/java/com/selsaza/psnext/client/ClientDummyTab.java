package com.selsaza.psnext.client;

import javax.swing.JPanel;

/** Dummy tab for the client. */
public class ClientDummyTab extends JPanel {
    /**
     * This class adds no behavior of its own beyond being a JPanel.
     */
    public static final long serialVersionUID = -8208867784383560492L;
}
