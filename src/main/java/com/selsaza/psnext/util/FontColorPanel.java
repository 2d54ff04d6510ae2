/*
 * Combines a font chooser, an optional colour chooser and a read-only sample text field in one
 * vertical stack. The colour chooser exists only when a foreground colour is given; without it the
 * getters report black on white. The panel listens to property changes from both choosers and
 * restyles the sample from the same getters the caller uses, so the sample shows what the caller
 * will read.
 */
package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class FontColorPanel extends JPanel implements PropertyChangeListener
{
    private FontPanel fontPanel;
    private ColorPanel colorPanel;

    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private JTextField sampleField = new JTextField("ABCabc");
    
    public FontColorPanel(Font initialFont, Color initialForeground, Color initialBackground)
    {
        fontPanel = new FontPanel(initialFont);
        // A null foreground skips the colour chooser entirely, even when a background is supplied;
        // every later use checks colorPanel for null.
        if(initialForeground!=null) colorPanel = new ColorPanel(this, initialForeground, initialBackground);
        
        layoutComponents();
        // The sample is styled once by hand because the listeners are attached only afterwards,
        // and no change event would fill it.
        updateSample();

        fontPanel.addPropertyChangeListener(this);
        if(colorPanel!=null) colorPanel.addPropertyChangeListener(this);
             
    }
    
    private void layoutComponents() {
        
        sampleField.setHorizontalAlignment(JTextField.CENTER);
        sampleField.setEditable(false);
        
        setLayout(layout);
        
        add(fontPanel,
            new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(6,0,6,6), 0, 0));
        
        if(colorPanel!=null) add(colorPanel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(6,0,6,0), 0, 0));

        // Only the sample row has weight 1 in both directions, so extra space goes to the sample
        // while the choosers keep their preferred sizes.
        add(sampleField,
            new GridBagConstraints(0, 2, 1, 1, 1, 1,
                    GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(6,6,6,6), 0, 0));
    }
    
    private void updateSample() {
        sampleField.setFont(getSelectedFont());
        sampleField.setForeground(getSelectedForeground());
        sampleField.setBackground(getSelectedBackground());
    }
    
    /**
     * Any change from either chooser refreshes all three sample attributes, not just the one that
     * changed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
       updateSample();
    }
    
    public Font getSelectedFont() {
        return fontPanel.getCurrentFont();
    }
    
    public Color getSelectedForeground() {
        return (colorPanel!=null? colorPanel.getForegroundColor(): Color.BLACK);
    }
    
    public Color getSelectedBackground() {
        return (colorPanel!=null? colorPanel.getBackgroundColor(): Color.WHITE);
    }
}
