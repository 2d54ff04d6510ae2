/*
 * Edits a ReportWorkflow row in a dialog parented to the main frame. The constructor may copy a
 * saved view preference whose name matches the node's title, then wraps the node's view preference
 * in a ViewPreferencePlugin and builds the category, zoom and show-previous-states controls.
 * applyChanges records undo state for the workflow and for both of its blocks before it writes
 * anything. It then stores the category, clears the filter and formula fields, resets the plugin,
 * clears the title and stores the zoom level and list flag. OK applies and closes, Apply applies
 * and refreshes the component, and Cancel closes without writing.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NetworkView;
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
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One of the classes implementing the Reports content editing dialogs.
 * Specifically, this class manages editing of Workflow Rows within the Reports tree
 */
public class ReportEditWorkflow extends ExtJDialog
{
    /**
     * Supplies the title, the labels, the six zoom entries and the custom preference name.
     */
    public static final ResourceBundle resourceBundle =
            ExtResourceBundle.loadBundle("reports.ReportEditWorkflow");

    /**
     * Public field; the constructor may overwrite its view preference before the dialog is shown,
     * and applyChanges writes into it directly. It is cast to ReportNodeGrid throughout, so it
     * must be one at run time.
     */
    public ReportWorkflow workflow;
    /**
     * Set to true by every applyChanges that completes and never reset.
     */
    public boolean changed = false;
    private Sandbox sandbox = null;
    /**
     * Built in the constructor after any preference copy, so it wraps the preference the dialog
     * actually shows; applyChanges resets it.
     */
    private NetworkView.ViewPreferencePlugin viewPlugin;

    // Supports field connected extensions.
    //
    private ReportComponent component = null;
    /**
     * Provider id last read from the combo, or -1 when the combo is empty or has no selection.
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

    private ExtJCheckBox showPreviousStatesBox = new ExtJCheckBox();

    // Additional config and controls
    //
    private JPanel contentPanel            = new JPanel();
    /**
     * Stays null unless the component is non-null and locked.
     */
    private ExtendPanel extendPanel        = null;

    private ExtJLabel zoomLabel = new ExtJLabel();
    /**
     * Index 0 is the default zoom and indexes 1 to 5 are the numbered levels; the constructor and
     * applyChanges map the display level directly onto these indexes.
     */
    private ExtJComboBox zoomBox = new ExtJComboBox(new String[]{resourceBundle.getString("DefaultZoom"),
                                               resourceBundle.getString("zoom1"),
                                               resourceBundle.getString("zoom2"),
                                               resourceBundle.getString("zoom3"),
                                               resourceBundle.getString("zoom4"),
                                               resourceBundle.getString("zoom5")});



    private ButtonGroup buttonGroup         = new ButtonGroup();
    private ExtGridBagLayout buttonGridLayout    = new ExtGridBagLayout();
    private ExtGridBagLayout layoutPanelLayout  = new ExtGridBagLayout();
    private GridLayout unusedGridLayout         = new GridLayout();
    private ExtGridBagLayout zoomLayout   = new ExtGridBagLayout();
    private GridLayout zoomGridLayout         = new GridLayout();
    private ExtGridBagLayout dialogLayout   = new ExtGridBagLayout();

    /**
     * Creates the dialog with the data from the Workflow
     <p>
     * @param workflow The source content node that this dialog should edit.
     * @param sandbox The current user sandbox.
     * @param component The component object that can be used to
     * provide field connected extension support
     */
    public ReportEditWorkflow(final ReportWorkflow workflow, final Sandbox sandbox, final ReportComponent component)
    {
        // Parents the dialog to the application's main frame.
        super(Client.getMainFrame());

        this.component = component;
        this.sandbox = sandbox;
        this.workflow = workflow;


        // A failure here, including a failed ReportNodeGrid cast, goes to ErrorProcessing, so the
        // dialog is still created.
        try {

            // Copy the saved view preference whose name matches the title.
            //
            if (((ReportNodeGrid)workflow).title != null)
            {
                // Only runs while the node has a title. applyChanges clears the title, so a node
                // that has been applied skips this lookup the next time it is edited.
                for (final Iterator it =
                     sandbox.getViewPreferences().getPreferenceList(2, 4L).iterator();
                     it.hasNext();)
                {
                    final PreferenceItem item =
                            (PreferenceItem) it.next();
                    // The first preference whose name equals the title wins, and the loop stops
                    // there.
                    if (item.getName().equals(((ReportNodeGrid)workflow).title))
                    {
                        workflow.viewPreference.copyFrom((NetworkView.ViewPreference)item);
                        // Clearing the internal id and renaming the copy keep the node's
                        // preference from carrying the saved item's id or name.
                        workflow.viewPreference.setInternalId(-1L);
                        workflow.viewPreference.setName(resourceBundle.getString("customPref_Name"));
                        break;
                    }
                }
            }

            viewPlugin = new NetworkView.ViewPreferencePlugin(
                    workflow.viewPreference);

            initComponents();

            // Set after initComponents so that the controls start from the node's stored values.
            showPreviousStatesBox.setSelected(workflow.isShowList());

            // A display level of 0 or below selects index 0, the default entry; for example, level
            // 3 selects index 3.
            if (workflow.displayLevel>0)
                zoomBox.setSelectedIndex(workflow.getDisplayLevel());
            else
                zoomBox.setSelectedIndex(0);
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
        // This title is replaced by the Title key set a few lines below, which is the one the
        // dialog shows.
        setLocalizedTitle(resourceBundle, "Edit_Workflow_Component");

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

        setLocalizedTitle(resourceBundle, "Title");
        setName("dlgReportEditWorkflowBlock");

        // Setup layout manager of this dialog.
        getContentPane().setLayout(dialogLayout);

        // Category interface elements
        //
        layoutPanel.setLayout(layoutPanelLayout);
        categoryLabel.setLocalizedText(resourceBundle, "Category_");
        categoryBox.setName("cbCategory");
        categoryLabel.setLabelFor(categoryBox);
        // The entries are FDPNameAndID objects, and the code below casts them back to that type.
        final Vector vec = ReportWorkflow.collectFieldDataProviders(sandbox, workflow.getFieldId());
        final DefaultComboBoxModel model = new DefaultComboBoxModel(vec);
        categoryBox.setModel(model);
        // The drop-down shows every provider without a scroll bar.
        categoryBox.setMaximumRowCount(vec.size());

        // Read before the explicit selection; a non-empty model already has its first entry
        // selected, so this is that entry's id or -1.
        selectedId = getFieldData();

        // Falls back to index 0 when no provider has the workflow's field id; for example, ids 5,
        // 7, 9 with field id 9 give index 2.
        int selectIndex = 0;
        for (int i=0; i < vec.size(); i++)
        {
            if (((WorkFlowSetupObject.FDPNameAndID)vec.get(i)).getId() == workflow.getFieldId())
            {
                selectIndex = i;
                break;
            }
        }
        // JComboBox rejects index 0 when it has no items, so an empty list is skipped.
        if (categoryBox.getItemCount()>=1)
            categoryBox.setSelectedIndex(selectIndex);

        // The listener is attached after the initial selection, so building the dialog does not
        // call onCategoryChanged.
        categoryBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onCategoryChanged(e); }
            });

        contentPanel.setLayout(zoomLayout);

        zoomLabel.setLocalizedText(resourceBundle, "Initial_Zoom_level_");
        zoomBox.setName("cbZoom");
        zoomLabel.setLabelFor(zoomBox);

        buttonPanel.setLayout(zoomGridLayout);
        // 12-pixel gap between the four buttons.
        zoomGridLayout.setHgap(12);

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

        // Show state
        showPreviousStatesBox.setLocalizedText(resourceBundle, "Show_Previoius_States_");

        // Add interface items to the content pane...
        contentPanel.add(categoryLabel,
                         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 0 ), 0, 0 ) );
        contentPanel.add(categoryBox,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 6, 12 ), 0, 0 ) );

        contentPanel.add(zoomLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets( 12, 12, 0, 0 ), 0, 0 ) );

        contentPanel.add(zoomBox,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets( 12, 12, 0, 0 ), 0, 0 ) );


        // Rows: 0 holds the category, 1 the zoom, 2 the check box and 3 the optional extension
        // panel; the filler in row 4 takes the spare space.
        contentPanel.add(showPreviousStatesBox,
                         new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                new Insets( 12, 12, 0, 0 ), 0, 0 ) );

        // Extension controls appear only for a non-null, locked component.
        if (component != null && component.isLocked())
        {
            extendPanel = new ExtendPanel(component.getGenerator());
            contentPanel.add(extendPanel,
                             new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets( 12, 12, 0, 12 ), 0, 0 ) );
        }
        contentPanel.add(new JLabel(),
                         new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0,
                                                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                new Insets(10, 10, 5, 0), 0, 0));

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
        // Returns -1 for an empty combo or a null selection; otherwise the selected provider's id.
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
     * UI Operation: Copy data from the dialog into workflow object. Update display.
     *
     * @param ae The event; when it comes from the apply button the component is refreshed.
     */
    public void applyChanges(ActionEvent ae)
    {
        // Make note of undo manager, and remember the source object.
        //
        ExtUndoManager undoManager = component != null
                ? component.getSandbox().getUndoManager() : sandbox.getUndoManager();
        // The undo manager comes from the component's sandbox when a component is given, and from
        // the dialog's sandbox otherwise.
        undoManager.beginUndo("Edit_Workflow_Block");
        workflow.recordUndo();

        // Both blocks record their undo state before their fields are cleared below, so the
        // cleared fields fall inside this edit.
        PrimitiveBlock primitiveBlock = ((ReportNodeGrid)workflow).primitiveBlock;
        BasicBlock basicBlock = ((ReportNodeGrid)workflow).basicBlock;

        primitiveBlock.saveUndoState();
        basicBlock.recordUndo();

        // Sets the data of the object.
        //

        selectedId = getFieldData();
        // The chosen id is stored as the category id, while the combo was first filled and matched
        // by getFieldId.
        workflow.setCategoryId(selectedId);

        ((PrimitiveBlock) basicBlock).filterField = null;
        ((PrimitiveBlock) basicBlock).formulaField = null;
        // Filter and formula fields are cleared on both blocks, and basicBlock must be a
        // PrimitiveBlock for the cast above to succeed.
        primitiveBlock.filterField = null;
        primitiveBlock.formulaField = null;

        if (extendPanel != null)
        {
            // Store the extension values; the result is not used.
            //
            extendPanel.applyChanges();
        }

        ExtUndoManager.beginSideEffects();

        // The plugin reset runs between beginSideEffects and endSideEffects, inside the open undo
        // edit.
        viewPlugin.reset();

        ExtUndoManager.endSideEffects();

        // Clear the title
        ((ReportNodeGrid)workflow).title=null;
        // Once the title is cleared, the constructor's preference lookup no longer applies, and
        // the preference keeps the custom name.
        workflow.viewPreference.setName(resourceBundle.getString("customPref_Name"));

        // Stores the zoom index directly, so index 0, the default, is stored as level 0, and the
        // constructor maps it back to the default entry.
        workflow.setDisplayLevel(zoomBox.getSelectedIndex());

        workflow.setShowList(showPreviousStatesBox.isSelected());

        changed = true;

        // Tell the component that we need to update
        //
        if (ae.getSource() == applyButton && component != null)
        {
            // Only the Apply button refreshes; OK's event source never matches, and OK closes the
            // dialog instead. ae must be non-null.
            component.refresh();
        }

        // Closes the edit opened by beginUndo, grouping every change above under
        // Edit_Workflow_Block.
        undoManager.endEdit();
    }

    public void onOk(ActionEvent e)
    {
        // Because applyChanges always sets changed when it returns, OK disposes the dialog after
        // any completed apply.
        applyChanges(e);
        if (changed)
        {
            dispose();
        }
    }

    public void onCancel(ActionEvent e)
    {
        // Closes without writing, although the constructor may already have copied a saved
        // preference into the node.
        dispose();
    }

    public void onHelp(ActionEvent e)
    {
        setHelpPage("dlgReportEditWorkflow");
        this.showHelp();
    }

    public void onCategoryChanged(ActionEvent e)
    {
        // Only tracks the id; the workflow itself is not touched until applyChanges.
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
