/*
 * Renders a tool tip by drawing a JLabel built from the tip text, so the label's own layout
 * (including its HTML support) decides the tip's size and lines. getPreferredSize builds the label
 * and paint draws it, so painting relies on a size query having run first.
 */
package com.selsaza.psnext.util;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalToolTipUI;

/**
 * Provides multi-line tool tip functionality.
 */
public class MultiLineToolTipUI extends MetalToolTipUI {

    /**
     * Created only in getPreferredSize; while it is null, paint draws nothing.
     */
    private JLabel label = null;

    /**
     * Paints.
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        if(label==null)
            return;
        // Stretches the label over the whole tool tip area, whatever size the tip was given.
        SwingUtilities.paintComponent(g, label, c, 0, 0, c.getSize().width, c.getSize().height);
    }

    /**
     * Provides preferred size.
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        String tipText = ((JToolTip) c).getTipText();
        if (tipText == null) {
            // A tip without text takes no space.
            return new Dimension(0, 0);
        }
        label = new JLabel();
        label.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        label.setText(tipText);
        label.validate();
        return label.getPreferredSize();
    }
}
