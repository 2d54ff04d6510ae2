/*
 * Modal dialog for picking a project's current baseline from a numbered list. The constructor lays
 * out the components, fills the list, selects the project's current baseline index, wires the
 * three buttons to this dialog and packs it. OK applies the chosen index inside an undo group,
 * refreshes the project's baselines, broadcasts a change and closes; Cancel closes without
 * changes; Help opens the dialog's help topic.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Set Current Baseline dialog.
 */
public class SetCurrBaselineDialog extends ExtJDialog implements ActionListener {

    /**
     * Supplies the title, label and button texts for this dialog.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SetCurrBaselineDialog");

    //----------------
    // Public methods
    //----------------

    /**
     * Creates a SetCurrBaselineDialog.
     */
    public SetCurrBaselineDialog(Sandbox psSandbox, Project project) {
        // Modal, owned by the client's main frame, with its title read from the bundle key
        // "SetCurrBaseTitle".
        super(Client.getMainFrame(), resourceBundle, "SetCurrBaseTitle", true);
        setName("dlgSetCurrentBaseline");
        sandbox = psSandbox;
        proj = project;
        
        // Layout the properties
        getFieldData();
        
        // Populate the Select drop down list
        String[] baselineList = new String[14];
        // Entries read "1" to "14" for combo indices 0 to 13, so index i shows i + 1; the index,
        // not the label, is what OK passes to the project.
        for (int i = 0; i < 14 ; i++)
            baselineList[i] = Integer.toString((i + 1));
        baselineCombo.setModel(new DefaultComboBoxModel<>(baselineList));
        // The project's current baseline index is used directly as the combo index, so it is
        // expected to fall in 0 to 13.
        baselineCombo.setSelectedIndex(proj.getCurrentBaselineIndex());

        // The dialog listens to all three buttons and actionPerformed tells them apart by event
        // source.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        helpButton.addActionListener(this);
        
        pack();
    }

    /**
     * Builds the layout: label in column 0, combo in column 1 taking the extra width, and the
     * button panel on the next row spanning both columns, right-aligned.
     */
    public void getFieldData() {

        getContentPane().setLayout(new BorderLayout());
        
        baselineLabel.setBundleText(resourceBundle, "CurrBase");
        baselineCombo.setName("cbCurBaseline");
        baselineLabel.setLabelFor(baselineCombo);
            
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        contentPanel.setLayout(gridBagLayout);
        okButton.setBundleText(resourceBundle, "OK");
        cancelButton.setBundleText(resourceBundle, "Cancel");
        helpButton.setBundleText(resourceBundle, "Help");
        // add the default buttons
        getRootPane().setDefaultButton(okButton);
            
        // The GridLayout keeps its default of one row, so the column count is ignored and the
        // three buttons sit in one row with 12-pixel gaps.
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        contentPanel.add(baselineLabel, new GridBagConstraints(0, 0, 1, 
            1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
                new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(baselineCombo, new GridBagConstraints(1, 0, 1, 
            1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 1 , 2, 
        1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE,
           new Insets(6, 6, 6, 6),0, 0));
    }
  
  /* 
   * Respond to a button click
   */
  @Override
  public void actionPerformed(ActionEvent e) {
          // Only the baseline change is inside the undo group; the refresh and broadcast run after
          // the group is ended, and the dialog is disposed last.
          if (e.getSource() == okButton) {
            // Change the baseline field and create a undoable action fo this change
            sandbox.getActionManager().startUndoGroup(
                    "SetCurrBaseline",
                    101);

            proj.setCurrentBaseline(baselineCombo.getSelectedIndex());

            // Close the undo group
            sandbox.getActionManager().endUndoGroup();
            
            proj.refreshBaselines();
            
            // Notify that the data changed
            sandbox.getBroadcaster().broadcast(this, 101);
            dispose();
          } else if (e.getSource() == cancelButton)
            dispose();
          else if (e.getSource() == helpButton)
              openHelp("dlgSetCurrentBaseline");
  }
    //----------------
    // Protected data
    //----------------

    private Sandbox sandbox;

    /**
     * The project whose current baseline is read to preselect the list and set on OK.
     */
    private Project proj;
    private JPanel contentPanel   = new JPanel();
    private JPanel buttonPanel    = new JPanel();


    private ExtGridBagLayout gridBagLayout  = new ExtGridBagLayout();
    private GridLayout buttonLayout  = new GridLayout();


    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJComboBox baselineCombo = new ExtJComboBox();
    private ExtJLabel baselineLabel = new ExtJLabel();
}
