/*
 * Shows a dialog that wraps a FontColorPanel above a row of OK, Cancel and Help buttons, with the
 * dialog itself listening to all three buttons. The constructor builds the panel from the initial
 * font and colours and then lays it out. OK and Cancel set the confirmed flag and dispose the
 * dialog. The caller then reads getFieldData and, when it is true, the three getSelected methods,
 * which read the panel that the dialog still holds after dispose.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class FontColorDialog extends ExtJDialog implements ActionListener
{
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.FontDialog");

    private FontColorPanel panel;
    /**
     * Starts false and only the OK button sets it true, so any other way of closing reports no
     * confirmation.
     */
    private boolean confirmed = false;

    private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
    private JPanel centerPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    
    public FontColorDialog(Frame frame, String title, Font initialFont, Color initialFore, Color initialBack)
    {
        super(frame, title, true);
        this.panel = new FontColorPanel(initialFont, initialFore, initialBack);
        initLayout();
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }
    
    private void initLayout()
    {
        getContentPane().setLayout(new BorderLayout());
        
        // GridLayout's default constructor sets one row, and a non-zero row count takes precedence
        // over columns, so the three buttons lie in one row with 12-pixel gaps.
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
       
        cancelButton.setBundleText(bundle, "Cancel");
        okButton.setBundleText(bundle, "OK");
        helpButton.setBundleText(bundle, "_Help"); //$NON-NLS-1$
      
        // Pressing Enter in the dialog triggers OK and so confirms the current selection.
        getRootPane().setDefaultButton(okButton);
        
        centerPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        getContentPane().add("Center", centerPanel); //$NON-NLS-1$
        centerPanel.setLayout(gridLayout);

        // The font/colour panel takes weight 1.0 in both directions and fills its cell, so extra
        // space from resizing goes to it while the button row keeps its preferred size at the
        // right.
        centerPanel.add(panel, 
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
                GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
                
        centerPanel.add(buttonPanel, 
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                
        setSize(300, 300);
    }
    
    /**
     * Cancel clears the flag again so that a value left from an earlier OK is not reported; Help
     * leaves the dialog open.
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        if (actionEvent.getSource() == this.okButton) {
            this.confirmed = true;
            dispose();
        } else if (actionEvent.getSource() == this.cancelButton) {
            this.confirmed = false;
            
            dispose();
        } else if ((actionEvent.getSource() == this.helpButton)) {
            showHelp();
        }
    }
    
    public boolean getFieldData()
    {
        return this.confirmed;
    }
        
    /**
     * Delegates to the panel, so the result is the panel's live selection and can still be read
     * after dispose.
     */
    public Font getSelectedFont() {
        return panel.getSelectedFont();
    }
    
    public Color getSelectedForeground() {
        return panel.getSelectedForeground();
    }
    
    public Color getSelectedBackground() {
        return panel.getSelectedBackground();
    }

}
