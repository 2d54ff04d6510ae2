/*
 * Shows a filter as editable rows in a modal dialog with OK, Cancel and Help buttons. The
 * constructor parses the filter into rows and builds the FilterRowPanel before laying it out. On
 * OK the panel's apply() must succeed; only then is the dialog accepted, closed, and parse flag
 * 262144 added to the filter. Callers read getFieldData() after the modal dialog returns.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**************************************************************************
 * A dialog for editing a filter as rows
 **************************************************************************/

public class FilterRowDialog extends ExtJDialog implements ActionListener
{
    /**
     * Supplies only the button labels; the dialog title comes from the bundle and key the caller
     * passes in.
     */
    public static ResourceBundle resources = ExtResourceBundle.getBundle("projectplanner.FilterRowDialog");

    // data
    private boolean accepted;
    public Sandbox             sandbox;
    public FieldListProvider   fieldListProvider;
    private FilterField filter;

    // gui
    private JPanel contentPanel   = new JPanel();
    public FilterRowPanel     rowPanel;
    private JPanel buttonPanel    = new JPanel();
    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
    private ExtJButton okButton      = new ExtJButton();
    private ExtJButton cancelButton  = new ExtJButton();
    private ExtJButton helpButton    = new ExtJButton();
    private GridLayout buttonLayout   = new GridLayout();

    public FilterRowDialog(Sandbox sandbox,
                           FieldListProvider fieldListProvider,
                           FilterField filter, ResourceBundle bundle, String key)
    {
        // The last argument makes the dialog modal, so it blocks until it is disposed.
        super(Client.getMainFrame(), bundle, key, true);
        setName("dlgFilterEdit");

        // data
        this.sandbox = sandbox;
        this.fieldListProvider = fieldListProvider;
        this.filter = filter;
        accepted = false;
        // The rows must be parsed and the panel created before buildLayout, which adds rowPanel to
        // the content panel.
        LinkedNodeList nodes = FilterField.parseRows(sandbox, fieldListProvider, filter);
        this.rowPanel = new FilterRowPanel(sandbox, fieldListProvider, filter, nodes);

        buildLayout();

        // listeners
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    private void buildLayout()
    {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        contentPanel.setLayout(gridBagLayout);
        buttonPanel.setLayout(buttonLayout);

        okButton.setBundleText(resources, "OK");
        cancelButton.setBundleText(resources, "Cancel");
        helpButton.setBundleText(resources, "Help");

        // GridLayout keeps its default single row, so it works out the column count from the three
        // buttons and lays them out side by side with 12-pixel gaps.
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(12);

        // Both weights are 1.0, so the row panel takes all spare space and the button row below
        // keeps its preferred height.
        contentPanel.add(rowPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The row panel always runs in advanced mode here; the edit dialog ties this to its
        // exposed-fields check box.
        rowPanel.advanced = true;
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 6, 6, 12), 0, 0));

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        getRootPane().setDefaultButton(okButton);

        pack();
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == okButton){
            // ok button pressed.
            if(rowPanel.apply()) {
                // We are OK to go.
                accepted = true;
                // Only a successful apply reaches this point, so a failed apply leaves the dialog
                // open and the filter's flags unchanged.
                dispose();
                filter.addParseFlags(262144);
            }
        }

        else if(e.getSource() == cancelButton){
            dispose();
        }

        else if(e.getSource() == helpButton){
            showHelp();
        }
    }

    /**
     * True only after OK with a successful apply; Cancel or closing the window leaves it false.
     */
    public boolean getFieldData(){
        return accepted;
    }

}
