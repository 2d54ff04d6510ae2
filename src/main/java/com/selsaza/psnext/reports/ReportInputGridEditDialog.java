/*
 * Edits a grid block in a tabbed dialog with loop, columns, distributed-field and block-specific
 * tabs, plus an extras tab for locked components. Column edits go into a cloned working model, and
 * the caller's model is overwritten only when every checking tab accepts its input on OK. A failed
 * check or Cancel therefore leaves the original column model unchanged, and the caller reads the
 * outcome through getFieldData once show has returned.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.DistrViewEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReportInputGridEditDialog extends ExtJDialog implements ActionListener,
        ChangeListener
{
    // Labels
    public static ResourceBundle resources =
            ExtResourceBundle.forBaseName("reports.ReportInputGridEditDialog");

    // Components
    public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

    public FieldGridColumnModelEditPanel columnsPanel;
    public EditPanel editPanel;
    public DistrViewEditPanel distrPanel;
    public JPanel extrasPanel = null;
    public BlockEditPanel loopPanel;

    public JPanel buttonPanel = new JPanel();

    public ExtJButton okButton = new ExtJButton(), cancelButton = new ExtJButton(),
            helpButton = new ExtJButton();

    /**
     * originalModel is the caller's column model and is written only by copyFrom on a successful
     * OK, while workingModel is the clone that the columns tab edits.
     */
    public SimpleFieldInputGrid.SimpleFieldInputGridColumnModel originalModel;
    public SimpleFieldInputGrid.SimpleFieldInputGridColumnModel workingModel;
    public ExtendPanel extendPanel = null;

    /**
     * Set false in the constructor, so closing the window without OK or Cancel also reads as not
     * accepted.
     */
    public boolean accepted;

    public ReportInputGridEditDialog(Sandbox sb, GridBlock block,
            SimpleFieldInputGrid.SimpleFieldInputGridColumnModel columnModel,
            FieldListProvider[] allProviders, ReportComponent reportComponent)
    {
        super(Client.getMainFrame(), resources, "Edit_Spreadsheet_Properties", true);
        this.setName("dlgReportInputGridEdit");
        originalModel = columnModel;
        // Cloning keeps the columns tab's edits off the caller's model until OK passes.
        workingModel = (SimpleFieldInputGrid.SimpleFieldInputGridColumnModel) columnModel.clone();
        columnsPanel = new FieldGridColumnModelEditPanel(sb, workingModel,
                allProviders, 28
        );
        editPanel = block.getEditPanel();

        distrPanel = new DistrViewEditPanel(sb, block, new FieldListProvider[]{sb.getDistributedFieldListProvider()},
                allProviders,
                1);

        loopPanel = new BlockEditPanel(sb, null, block, null);

        // listen to page changes first thing
        tabbedPane.addChangeListener(this);

        tabbedPane.addTabFromBundle(loopPanel, resources, "Loop");
        tabbedPane.addTabFromBundle(columnsPanel, resources, "Columns");
        tabbedPane.addTabFromBundle(distrPanel, resources, "DistributedFieldsTab");

        tabbedPane.addTabFromBundle((Component)editPanel,
                editPanel.getResourceBundle(), editPanel.getTitle());

        // The extras tab is added only for a non-null, locked component, and extendPanel stays
        // null otherwise, which actionPerformed checks before applying it.
        if (reportComponent != null && reportComponent.isLocked())
        {
            extendPanel = new ExtendPanel( reportComponent.getGenerator() );
            extrasPanel = new JPanel( new ExtGridBagLayout());
            extrasPanel.add( extendPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
                    0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0,0,0,0), 0, 0) );
            // The empty label at cell (1,1) takes all the vertical weight, which holds the extend
            // panel at the top of the tab.
            extrasPanel.add(new JLabel(), new GridBagConstraints(1, 1, 1, 1, 0.0,
                    1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0,0,0,0), 0, 0) );
            tabbedPane.addTabFromBundle(extrasPanel, Report.strings, "Extras" );
        }

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // An initialization error is reported but not rethrown, so the dialog is still sized
            // and its listeners are added.
            ErrorProcessing.reportWithContext(e,
                    "Initialization error in FieldGridColumnModelEditDialog");
        }

        this.setSize(600, 500);
        this.accepted = false;

        // Add Listeners
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Entering the columns or distributed tab passes in the loop panel's current provider id,
        // so those tabs follow the provider chosen on the loop tab.
        if (tabbedPane.getSelectedComponent() == columnsPanel)
            columnsPanel.setCurrentColumn(loopPanel.getProviderId());
        else
        if (tabbedPane.getSelectedComponent() == distrPanel)
            distrPanel.setRowsMode(loopPanel.getProviderId());
    }

    private void jbInit() throws Exception
    {
        getContentPane().setLayout(new BorderLayout());
        buttonPanel.setLayout(new ExtGridBagLayout());

        okButton.setBundleText(resources, "OK");
        cancelButton.setBundleText(resources, "Cancel");
        helpButton.setBundleText(resources, "Help");

        // Only the OK button has horizontal weight and is anchored EAST, which pushes the three
        // buttons together at the right edge.
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 2, 2, 2), 0, 0));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
            // Every checking tab's apply runs even after an earlier one fails, so all of them get a
            // chance to check their input. Loop, column and extra changes can each clear accepted,
            // but the distributed panel's apply never does, so it runs only once they all passed.
            accepted = true;
            if (!loopPanel.applyToBlock())
                accepted = false;

            if (!columnsPanel.applyChanges())
                accepted = false;

            if (extendPanel != null)
            {
                if (!extendPanel.applyChanges() )
                    accepted = false;
            }

            if ( accepted && distrPanel != null)
            {
                distrPanel.apply();
            }

            if ( accepted )
            {
                // The caller's model is overwritten only here, after every check has passed, and
                // the block's edit panel is applied last.
                originalModel.copyFrom(workingModel);
                editPanel.apply();

                // When any check fails the dialog stays open with accepted false, so the user can
                // correct the input.
                this.dispose();
            }
        }
        else if (e.getSource() == cancelButton)
        {
            accepted = false;
            this.dispose();
        }
        else if (e.getSource() == helpButton)
        {
            // The help page is set just before it is shown, each time Help is pressed.
            this.setHelpPage("dlgEditSpreadsheetProperties");
            this.showHelp();
        }
    }

    /**
     * False until an OK press has passed every check.
     */
    public boolean getFieldData()
    {
        return accepted;
    }
}
