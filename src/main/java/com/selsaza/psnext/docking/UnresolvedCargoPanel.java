package com.selsaza.psnext.docking;

import javax.swing.JPanel;

/**
 * Placeholder panel for a cargo that could not be resolved.
 */
public class UnresolvedCargoPanel extends JPanel {

}
