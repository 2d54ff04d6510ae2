/*
 * Edits a clone of a spreadsheet column model in a dialog and writes it back to the caller's model
 * only when OK succeeds. The constructors all lead into the seven-argument one. That constructor
 * clones the model, hands the clone to a FieldGridColumnModelEditPanel, and lays out the panel, an
 * optional extra component and a row of OK, Cancel and Help buttons. It then registers itself as
 * their listener. OK asks the panel to apply its changes; if the panel accepts them, the clone is
 * copied into the original and the dialog is disposed, while Cancel disposes and leaves the
 * original untouched. Callers read isConfirmed once the dialog is gone.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class FieldGridColumnModelEditDialog extends ExtJDialog
    implements
        ActionListener
{
    /**
     * Supplies the dialog title key and the three button labels.
     */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.getResourceBundle("spreadsheet.FieldGridColumnModelEditDialog");

    public FieldGridColumnModelEditPanel editPanel;

    public JPanel buttonPanel = new JPanel();
    public GridLayout buttonLayout = new GridLayout();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();

    /**
     * The caller's model; it changes only through copyFrom when OK is accepted.
     */
    public DefaultFieldGridColumnModel originalModel;
    /**
     * The clone the edit panel works on; Cancel discards it.
     */
    public DefaultFieldGridColumnModel editedModel;

    /**
     * Placed in its own row between the edit panel and the buttons; null adds no row.
     */
    public Component extraComponent = null;

    /**
     * Set true only on an accepted OK; every other path leaves it false.
     */
    public boolean confirmed;

    public FieldGridColumnModelEditDialog(
        FieldSandbox sandbox,
        DefaultFieldGridColumnModel inModel,
        FieldListProvider fieldList)
    {
        // Gives no allowed-type limit, no criteria and no extra component, with the use-rules
        // value fixed at 4.
        this(sandbox,inModel,new FieldListProvider[] {fieldList},4);
    }

    public FieldGridColumnModelEditDialog(
        FieldSandbox sandbox,
        DefaultFieldGridColumnModel inModel,
        FieldListProvider fieldList,
        Criteria optionsVisible,
        Component extraComponent)
    {
        this(sandbox,inModel,new FieldListProvider[] {fieldList},null,4,optionsVisible,extraComponent);
    }

    public FieldGridColumnModelEditDialog(
        FieldSandbox sandbox,
        DefaultFieldGridColumnModel inModel,
        FieldListProvider fieldList,
        int[] allowedTypes)
    {
        this(sandbox,inModel,new FieldListProvider[] {fieldList},allowedTypes,4,null,null);
    }

    public FieldGridColumnModelEditDialog(
        FieldSandbox sandbox,
        DefaultFieldGridColumnModel inModel,
        FieldListProvider[] fieldLists,
        int useRules)
    {
        this(sandbox,inModel,fieldLists,null,useRules,null,null);
    }

    public FieldGridColumnModelEditDialog(
            FieldSandbox sandbox,
            DefaultFieldGridColumnModel inModel,
            FieldListProvider[] fieldLists,
            int[] allowedTypes,
            int useRules,
            Criteria optionsVisible,
            Component extraComponent)
    {
        super(Client.getMainFrame(),resourceBundle,"Edit_Spreadsheet_Format",true);
        setName("dlgFieldGridColumnModel");

        originalModel = inModel;
        // Because the panel edits a clone, its changes reach inModel only through the copyFrom on
        // OK.
        editedModel = (DefaultFieldGridColumnModel)inModel.clone();
        editPanel = new FieldGridColumnModelEditPanel(sandbox,editedModel,fieldLists,allowedTypes,null,useRules);
        editPanel.grid.filter = optionsVisible;
        // The same criteria object is the grid's current filter and the base filter it always keeps.
        editPanel.grid.baseFilter = optionsVisible;

        this.extraComponent = extraComponent;

        // A layout failure is reported rather than thrown, so the dialog is still packed and its
        // buttons still get listeners.
        try {
            initLayout();
        } catch ( Exception e ) {
            ErrorProcessing.reportError(e,"Initialization error in FieldGridColumnModelEditDialog");
        }

        pack();

        confirmed = false;
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    private void initLayout()
            throws Exception
    {
        getContentPane().setLayout(new ExtGridBagLayout());

        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);

        okButton.setResourceText(resourceBundle, "OKBtn");
        cancelButton.setResourceText(resourceBundle, "CancelBtn");
        helpButton.setResourceText(resourceBundle, "HelpBtn");

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        // Each add takes the next row: with an extra component the buttons land in row 2, without
        // it in row 1.
        int row = 0;

        // Only the edit panel has non-zero weights, so it takes all the space gained when the
        // dialog is resized.
        getContentPane().add(
                editPanel,
                new GridBagConstraints(0,row++,2,1,1.0,1.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH,
                        new Insets(6,6,6,6),0,0));

        if ( extraComponent != null ) {
            getContentPane().add(
                    extraComponent,
                    new GridBagConstraints(0,row++,2,1,0,0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.BOTH,
                            new Insets(6,12,6,12),0,0));
        }

        // NONE with EAST keeps the buttons at their preferred size, right-aligned.
        getContentPane().add(
                buttonPanel,
                new GridBagConstraints(0,row++,2,1,0,0,
                        GridBagConstraints.EAST,
                        GridBagConstraints.NONE,
                        new Insets(6,6,6,6),0,0));

    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        if (ev.getSource() == okButton) {
            // When applyChanges returns false the dialog stays open, and neither the original
            // model nor confirmed changes.
            if ( editPanel.applyChanges() ) {
                confirmed = true;
                originalModel.copyFrom(editedModel);
                dispose();
            }
        } else {
            if (ev.getSource() == cancelButton) {
                confirmed = false;
                dispose();
            } else if (ev.getSource() == helpButton) {
                openHelp("dlgEditSpreadsheetFormat");
            }
        }
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

}
