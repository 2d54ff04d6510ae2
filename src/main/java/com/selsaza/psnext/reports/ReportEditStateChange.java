/*
 * Edits a ReportStateChange node in a dialog parented to the main frame. The constructor stores
 * the node, the sandbox and an optional component, then builds the controls from the node's field
 * id and its vertical and transparent flags. The category combo lists the field data providers
 * collected for that field id. applyChanges writes the chosen id and both flags back inside one
 * undo edit of the sandbox's undo manager. OK applies and closes, Apply applies and refreshes the
 * component, and Cancel closes without writing; a locked component also adds an ExtendPanel that
 * is applied with the rest.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One of the classes implementing the Reports content editing dialogs.
 * Specifically, this class manages editing of state change blocks within the Reports tree
 */
public class ReportEditStateChange extends ExtJDialog
{
    /**
     * Loaded once for the class; the title, labels and button texts all use keys from this bundle.
     */
    public static final ResourceBundle resourceBundle =
            ExtResourceBundle.loadBundle("reports.ReportEditStateChange");

    /**
     * Public field; applyChanges writes directly into this object, so its setters run on every
     * apply.
     */
    public ReportStateChange stateChange;
    /**
     * Set to true by every applyChanges that completes and never reset, so after the dialog closes
     * it shows whether Apply or OK ran at least once.
     */
    public boolean changed = false;
    /**
     * applyChanges takes the undo manager from it, and initComponents passes it to
     * collectFieldDataProviders.
     */
    private Sandbox sandbox = null;

    // Supports field connected extensions.
    //
    private ReportComponent component = null;
    /**
     * Provider id last read from the combo, or -1 when the combo is empty or has no selection;
     * initComponents, onCategoryChanged and applyChanges all refresh it.
     */
    private int selectedId;

    private JPanel buttonPanel         = new JPanel();
    private ExtJButton cancelButton    = new ExtJButton();
    private ExtJButton okButton        = new ExtJButton();
    private ExtJButton applyButton     = new ExtJButton();
    private ExtJButton helpButton      = new ExtJButton();

    private JPanel layoutPanel            = new JPanel();
    private ExtJComboBox categoryBox = new ExtJComboBox();
    private ExtJLabel categoryLabel  = new ExtJLabel();

    private ExtJCheckBox transparentBox = new ExtJCheckBox();
    private ExtJCheckBox verticalBox    = new ExtJCheckBox();

    // Additional config and controls
    //
    private JPanel contentPanel            = new JPanel();
    /**
     * Stays null unless the component is non-null and locked; applyChanges checks for null before
     * using it.
     */
    private ExtendPanel extendPanel        = null;

    private ExtGridBagLayout panelLayout    = new ExtGridBagLayout();
    private ExtGridBagLayout contentLayout  = new ExtGridBagLayout();
    private GridLayout buttonLayout         = new GridLayout();
    private ExtGridBagLayout dialogLayout   = new ExtGridBagLayout();

    /**
     * Creates the dialog with the data from the stateChange component.
     * <p>
     * @param stateChange The source content node that this dialog should edit.
     * @param sandbox The current user sandbox.
     * @param component The component object that can be used to
     * provide field connected extension support
     */
    public ReportEditStateChange(final ReportStateChange stateChange, final Sandbox sandbox, final ReportComponent component)
    {
        super(Client.getMainFrame());

        this.component = component;
        this.sandbox = sandbox;
        this.stateChange = stateChange;

        // A failure while building the controls is passed to ErrorProcessing and not thrown, so
        // construction still finishes even if the controls are only partly built.
        try {
            initComponents();
        }
        catch (final Exception ex) {
            ErrorProcessing.handleException(ex, "Initialization of Edit GANNT Dialog failed");
        }
    }

    /**
     * Builds the dialog's components.
     */
    private void initComponents() throws Exception
    {
        setLocalizedTitle(resourceBundle, "Title");
        setName("dlgReportEditWorkflowBlock");
        categoryBox.setName("cbCategory");

        // Setup layout manager of this dialog.
        getContentPane().setLayout(dialogLayout);

        // Cancel button
        cancelButton.setLocalizedText(resourceBundle, "cancelButton_Text");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {onCancel(e);}
            });

        // Ok button
        okButton.setLocalizedText(resourceBundle, "okButton_Text");
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onOk(e); }
            });
        // Pressing Enter triggers OK, which applies and then closes.
        getRootPane().setDefaultButton(okButton);

        //Apply button
        applyButton.setLocalizedText(resourceBundle, "Apply");
        applyButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { applyChanges(e); }
            });

        // Help button
        helpButton.setLocalizedText(resourceBundle, "helpButton_Text");
        helpButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onHelp(e); }
            });

        // Category interface elements
        //
        layoutPanel.setLayout(panelLayout);
        categoryLabel.setLocalizedText(resourceBundle, "Category_");
        categoryLabel.setLabelFor(categoryBox);
        // The entries are FDPNameAndID objects; the matching loop below and getFieldData cast them
        // back to that type.
        final Vector vec = ReportWorkflow.collectFieldDataProviders(sandbox, stateChange.getFieldId());
        final DefaultComboBoxModel model = new DefaultComboBoxModel(vec);
        categoryBox.setModel(model);
        // The row count equals the entry count, so the drop-down lists every provider at once.
        categoryBox.setMaximumRowCount(vec.size());
        // This runs before the explicit selection below. A DefaultComboBoxModel built from a
        // non-empty vector already selects its first entry, so the value is that entry's id, or -1
        // for an empty vector.
        selectedId = getFieldData();

        // Falls back to the first entry when no provider matches. For example, ids 5, 7, 9 with
        // field id 7 give index 1, and field id 3 gives index 0.
        int selectIndex = 0;
        for (int i=0; i < vec.size(); i++)
        {
            if (((WorkFlowSetupObject.FDPNameAndID)vec.get(i)).getId() == stateChange.getFieldId())
            {
                selectIndex = i;
                break;
            }
        }

        // The guard is needed because JComboBox rejects index 0 when it has no items.
        if (categoryBox.getItemCount()>=1)
            categoryBox.setSelectedIndex(selectIndex);

        // The listener is attached after the initial selection, so building the dialog does not
        // call onCategoryChanged.
        categoryBox.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onCategoryChanged(e); }
            });

        contentPanel.setLayout(contentLayout);
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);

        // Add button panel.
        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6), 0, 0));

        // Add buttons to it.
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);

        // Check boxes
        transparentBox.setLocalizedText(resourceBundle, "Transparent_");
        // Both check boxes start from the node's current flags; nothing is written back until
        // applyChanges.
        transparentBox.setSelected(stateChange.isTransparent());

        verticalBox.setLocalizedText(resourceBundle, "Vertical_");
        verticalBox.setSelected(stateChange.isVertical());

        // Add interface items to the content pane...
        contentPanel.add(categoryLabel,
                         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 0 ), 0, 0 ) );
        contentPanel.add(categoryBox,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 12 ), 0, 0 ) );

        // The category label and combo share row 0, vertical is on row 1 and transparent on row 2,
        // and each check box spans both columns.
        contentPanel.add(verticalBox,
                         new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 12 ), 0, 0 ) );

        contentPanel.add(transparentBox,
                         new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 12 ), 0, 0 ) );

        // Extension controls appear only for a non-null, locked component; otherwise extendPanel
        // stays null.
        if (component != null && component.isLocked())
        {
            extendPanel = new ExtendPanel(component.getGenerator());
            contentPanel.add(extendPanel,
                             new GridBagConstraints(0, 3, 2, 2, 0.0, 0.0,
                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                    new Insets(12, 12, 0, 12 ), 0, 0 ) );
        }

        // This empty label carries weights of 1.0, so it takes the spare space and keeps the real
        // controls packed toward the top left.
        contentPanel.add(new JLabel(),
                         new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0,
                                                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                new Insets(10, 10, 5, 0), 0, 0));

        // The content panel fills row 0 of the dialog grid, above the button panel in row 1.
        getContentPane().add(contentPanel,
                             new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * UI Operation: Retrieves data from the dialog components.
     */
    public int getFieldData()
    {
        // Starts at -1 and keeps that value for an empty combo or a null selection; otherwise it
        // returns the selected entry's id.
        int id=-1;
        if (categoryBox.getItemCount()>=1)
        {
            WorkFlowSetupObject.FDPNameAndID fdp = null;
            fdp = (WorkFlowSetupObject.FDPNameAndID) categoryBox.getSelectedItem();
            if (fdp != null)
            {
                id = fdp.getId();
            }
        }
        return id;
    }

    /**
     * UI Operation: Copy data from the dialog into the state change object. Update display.
     *
     * @param ae The event; when it comes from the apply button the component is refreshed.
     */
    public void applyChanges(ActionEvent ae)
    {
        // Make note of undo manager, and remember the source object.
        //
        ExtUndoManager undoManager = sandbox.getUndoManager();
        // The undo edit is opened and recordUndo is called before any setter, so the state
        // recorded is the one from before this apply.
        undoManager.beginUndo("Edit_StateChange_Block");
        stateChange.recordUndo();

        // Sets the data of the object.
        //
        selectedId = getFieldData();
        stateChange.setFieldId(selectedId);

        stateChange.setVertical(verticalBox.isSelected());
        stateChange.setTransparent(transparentBox.isSelected());

        if (extendPanel != null)
        {
            // Store the extension values; the result is not used.
            //
            extendPanel.applyChanges();
        }

        ExtUndoManager.beginSideEffects();
        ExtUndoManager.endSideEffects();

        changed = true;

        // Tell the component that we need to update
        //
        if (ae.getSource() == applyButton && component != null)
        {
            // Only the Apply button refreshes. OK passes its own event, whose source never
            // matches, and closes the dialog instead. ae must be non-null because getSource is
            // called on it.
            component.refresh();
        }

        // Closes the edit opened by beginUndo, grouping every change above under
        // Edit_StateChange_Block.
        undoManager.endEdit();
    }

    public void onOk(ActionEvent e)
    {
        // applyChanges sets changed on every run that returns, so OK disposes the dialog whenever
        // applying finishes without an exception.
        applyChanges(e);
        if (changed)
        {
            dispose();
        }
    }

    public void onCancel(ActionEvent e)
    {
        // Closes without writing; changes already made with Apply stay on the node.
        dispose();
    }

    public void onHelp(ActionEvent e)
    {
        setHelpPage("dlgReportEditStateChange");
        this.showHelp();
    }

    public void onCategoryChanged(ActionEvent e)
    {
        // Only tracks the id; the node itself is not touched until applyChanges.
        selectedId = getFieldData();
    }

    /**
     * Selection model that only changes the selection when a different index is selected.
     */
    private class TabbedPanelModel extends DefaultSingleSelectionModel
    {
        public void setSelectedIndex( int i)
        {
            if (i != this.getSelectedIndex())
                super.setSelectedIndex(i);
        }
    }
}
