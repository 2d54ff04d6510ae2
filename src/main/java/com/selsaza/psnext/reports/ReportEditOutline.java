/*
 * Dialog that edits a report outline: which data type it loops on, a hierarchy level filter with
 * start and end levels, filter fields and formulas for the outline's basic block and primitive
 * block, and the view preference, zoom and layout options. The constructor aligns the basic block
 * with initialLoopOn and copies any stored preference named by outline.title into the outline's
 * own preference. It then builds the controls and lists that preference first in the preference
 * combo, with the stored ones after it. While the dialog is open, the checkbox handlers park
 * values in the saved* fields, so unchecking and rechecking a box brings its value back.
 * applyButtonActionPerformed writes the controls back into the outline, its two blocks and the
 * optional extras panel inside one undo step. OK runs the same apply and closes only when it
 * completes; Cancel just closes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.OutlineView;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReportEditOutline
    extends ExtJDialog
{
    public static final ResourceBundle resourceBundle =
        ExtResourceBundle.forBaseName("reports.ReportEditOutline");
    private ReportOutline outline;
    private OutlineView.ViewPreferencePlugin viewPreferencePlugin;

    /**
     * Data type the dialog opened with; the constructor makes the basic block's view definition
     * match it, and buildUi loads the loop filter list for it.
     */
    public int initialLoopOn;
    /**
     * Set true only when applyButtonActionPerformed runs to its end; okButtonActionPerformed uses
     * it to decide whether to close.
     */
    public boolean applied = false;

    private Sandbox sandbox = null;
    private ReportComponent component = null;
    /**
     * Formula object for the primitive block, made in buildUi when a sandbox is present and edited
     * in place by ExpressionEditDialog; apply hands this same object to the block when the project
     * formula box is checked and its text is not empty.
     */
    private ExpressionField projectFilterField = null;
    /**
     * Formula object for the basic block; loadLoopFilter replaces it with a new one every time a
     * data type is loaded, so a formula built for one data type is dropped when another is chosen.
     */
    private ExpressionField loopFilterField = null;
    /**
     * The saved* fields hold a control's last value while its checkbox is cleared or its fields
     * are disabled, so the matching handler can put that value back when the box is checked again.
     */
    private int savedHierarchyIndex;
    private String savedProjectFormula;
    private String savedLoopFormula;
    private int savedProjectFilterIndex;
    private int savedLoopFilterIndex;
    private int savedStartLevel;
    private int savedEndLevel;
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton applyButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private JPanel projectFilterPanel = new JPanel();
    private JTextArea projectFormulaArea = new JTextArea();
    private JScrollPane projectFormulaScroll = new JScrollPane();
    private ExtJCheckBox projectFormulaCheckBox = new ExtJCheckBox();
    private ExtJCheckBox projectFilterCheckBox = new ExtJCheckBox();
    private ExtJButton editProjectFormulaButton = new ExtJButton();
    private ExtJComboBox projectFilterCombo = new ExtJComboBox();
    private JPanel dataFilterPanel = new JPanel();
    private ExtJLabel loopOnLabel = new ExtJLabel();
    private ExtJComboBox loopOnCombo = new ExtJComboBox();
    private JTextArea loopFormulaArea = new JTextArea();
    private ExtJButton editLoopFormulaButton = new ExtJButton();
    private JScrollPane loopFormulaScroll = new JScrollPane();
    private JPanel hierarchyFilterPanel = new JPanel();
    private ExtJTextField startLevelField = new ExtJTextField();
    private ExtJLabel startLevelLabel = new ExtJLabel();
    private ExtJLabel endLevelLabel = new ExtJLabel();
    private ExtJTextField endLevelField = new ExtJTextField();
    private ExtJCheckBox loopFormulaCheckBox = new ExtJCheckBox();
    private ExtJCheckBox loopFilterCheckBox = new ExtJCheckBox();
    private ExtJComboBox loopFilterCombo = new ExtJComboBox();
    private ExtJCheckBox hierarchyFilterCheckBox = new ExtJCheckBox();
    /**
     * The selected index is stored as the basic block's level; index 0 means no hierarchy filter,
     * and only index 3 enables the start and end level fields.
     */
    private ExtJComboBox hierarchyCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);
    private JPanel preferencesPanel = new JPanel();
    private ExtJLabel prefComboLabel = new ExtJLabel();
    private ExtJComboBox prefCombo = new ExtJComboBox();
    /**
     * Created only for a locked component and null otherwise; apply checks for null before asking
     * it to apply its changes.
     */
    private ExtendPanel extrasPanel = null;

    private ExtJRadioButton usePlannerPositioningRadio = new ExtJRadioButton();
    private ExtJRadioButton autoArrangeRadio = new ExtJRadioButton();
    private ExtJCheckBox slimLayoutCheckBox = new ExtJCheckBox();
    private ExtJCheckBox includeProjNodeCheckBox = new ExtJCheckBox();
    private ExtJLabel zoomLabel = new ExtJLabel();
    /**
     * The selected index is stored as outline.depthLimit; index 0 is the default zoom entry.
     */
    private ExtJComboBox zoomCombo = new ExtJComboBox(new String[]
                                                      { resourceBundle.getString("DefaultZoom"), 
                                                        resourceBundle.getString("zoom1"),
                                                        resourceBundle.getString("zoom2"),
                                                        resourceBundle.getString("zoom3"),
                                                        resourceBundle.getString("zoom4"),
                                                        resourceBundle.getString("zoom5") });
    private ButtonGroup radioGroup = new ButtonGroup();

    private ExtGridBagLayout dataFilterLayout = new ExtGridBagLayout();
    private ExtGridBagLayout projectFilterLayout = new ExtGridBagLayout();
    private GridLayout hierarchyLayout = new GridLayout();
    private ExtGridBagLayout preferencesLayout = new ExtGridBagLayout();
    private GridLayout buttonLayout = new GridLayout();
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();

    public ReportEditOutline(ReportOutline inOutline, Sandbox inSandbox,
                             ReportComponent inComponent, int initialLoopOn)
    {
        super(Client.getMainFrame());

        component = inComponent;
        sandbox = inSandbox;
        outline = inOutline;
        this.initialLoopOn = initialLoopOn;

        // Make sure the viewDefnId is correct

        if (outline.basicBlock.viewDefinitionId != initialLoopOn)
        {
            // When the outline was last saved for another data type, the view definition moves to
            // initialLoopOn and the override is reset to -1, so buildUi's loop-on search then only
            // matches an entry of that provider whose loopType is -1.
            outline.basicBlock.setViewDefinitionId(initialLoopOn);
            outline.basicBlock.setViewOverride(-1);
        }

        // Any exception during setup is passed to ErrorProcessing, and the constructor still
        // completes with whatever was built so far.
        try
        {
            if (outline.title != null)
            {
                // With a title, the first stored preference of that name is copied into the
                // outline's own viewPreference; the copy gets internal id -1 and the
                // custom-preference name, and the loop stops at that first match.
                Iterator prefIterator =
                    inSandbox.getViewPreferences().getPreferenceList(3,
                                                               4L).iterator();
                PreferenceItem tPref;

                while (prefIterator.hasNext())
                {
                    tPref = (PreferenceItem) prefIterator.next();

                    if (tPref.getName().equals(outline.title))
                    {
                        outline.viewPreference.copyFrom((OutlineView.ViewPreference) tPref);
                        outline.viewPreference.setInternalId(-1L);
                        outline.viewPreference.setName(resourceBundle.getString("customPref_Name"));

                        // break out of the prefIterator loop
                        break;
                    }
                }
            }

            // Built before buildUi, because buildUi adds the plugin to the content pane and
            // inserts its tabs.
            viewPreferencePlugin = new OutlineView.ViewPreferencePlugin(outline.viewPreference);

            buildUi();

            // Index 0 always holds the outline's own preference, and adding it to the empty model
            // also selects it; prefComboActionPerformed and apply treat index 0 as the custom
            // entry rather than a stored one.
            DefaultComboBoxModel prefModel = (DefaultComboBoxModel)prefCombo.getModel();
            prefModel.addElement(outline.viewPreference);

            // Look for an existing Preference to match the current settings.

            Iterator prefIterator =
                inSandbox.getViewPreferences().getPreferenceList(3,
                                                           4L).iterator();
            PreferenceItem tPref = null;
            PreferenceItem match = null;

            // Every stored preference is appended after the custom one; if several share the
            // title, the last one listed becomes the match, since this loop does not stop early.
            while (prefIterator.hasNext())
            {
                tPref = (PreferenceItem) prefIterator.next();
                if (outline.title != null && tPref.getName().equals(outline.title))
                {
                    match = tPref;
                }
                prefModel.addElement(tPref);
            }

            if (match != null)
            {
                // The listener attached in buildUi sees this selection, so a match at an index
                // above 0 is pushed into the plugin by prefComboActionPerformed.
                prefCombo.setSelectedItem(match);
            }
            else
            {
                prefCombo.setSelectedIndex(0);
            }

            // This assignment runs after the field initializer, so the remembered planner choice
            // starts as the opposite of defaultExpanded.
            plannerPositioningSelected = !outline.defaultExpanded;
            // For any outline level other than 2, this sets the same state as the non-2 branch of
            // loopOnComboActionPerformed: auto-arrange forced on, with the radios and the
            // preference combo disabled. plannerPositioningSelected is set true, so switching the
            // data type to level 2 later selects planner positioning.
            if(outline.outlineLevel != 2)
            {
                outline.defaultExpanded = true;
                autoArrangeRadio.setEnabled(false);
                usePlannerPositioningRadio.setEnabled(false);
                prefCombo.setEnabled(false);
                plannerPositioningSelected = true;
            }

            autoArrangeRadio.setSelected(outline.defaultExpanded);
            usePlannerPositioningRadio.setSelected(!outline.defaultExpanded);

            // The slim-layout box reads outline.includeProjects and the project-node box reads
            // outline.compact; apply writes them back the same way.
            slimLayoutCheckBox.setSelected(outline.includeProjects);
            includeProjNodeCheckBox.setSelected(outline.compact);

            // depthLimit doubles as the zoom combo index; zero or a negative value selects the
            // default zoom entry.
            if (outline.depthLimit > 0)
            {
                zoomCombo.setSelectedIndex(outline.depthLimit);
            }
            else 
            {
                zoomCombo.setSelectedIndex(0);
            }
        }
        catch (Exception e)
        {
            ErrorProcessing.reportWithContext(e,
                "Initialization of Edit GANNT Dialog failed");
        }

    }

    /**
     * Configures the controls, loads the outline's current filters and formulas into them, and
     * lays out the tabs. loopOnCombo gets its listener only after its initial selection.
     * hierarchyCombo and prefCombo get theirs before their initial selections, so those selections
     * do run their handlers.
     */
    private void buildUi() throws Exception
    {
        setTitleFromBundle(resourceBundle,
                      "Edit_Outline_Component");

        cancelButton.setBundleText(resourceBundle, "cancelButton_Text");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelButtonActionPerformed(e);
            }
        });
        okButton.setBundleText(resourceBundle, "okButton_Text");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okButtonActionPerformed(e);
            }
        });
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        applyButton.setBundleText(resourceBundle, "Apply");
        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                applyButtonActionPerformed(e);
            }
        });
        helpButton.setBundleText(resourceBundle, "helpButton_Text");
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                helpButtonActionPerformed(e);
            }
        });
        // This replaces the title set at the start of buildUi, so the Title bundle entry is the
        // one shown.
        setTitleFromBundle(resourceBundle,
                      "Title");
        this.setName("dlgReportEditOutlineBlock");
        getContentPane().setLayout(contentLayout);
        projectFilterPanel.setLayout(projectFilterLayout);
        projectFormulaCheckBox.setTextFromBundle(resourceBundle,
                                                 "formulaCheckBox_Text");
        projectFormulaCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                projectFormulaCheckBoxActionPerformed(e);
            }
        });
        projectFormulaArea.setEditable(false);

        editProjectFormulaButton.setBundleText(resourceBundle,
                                               "editFormulaButton_Text");
        editProjectFormulaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editProjectFormulaButtonActionPerformed(e);
            }
        });
        projectFilterCheckBox.setTextFromBundle(resourceBundle,
                                                "filterCheckBox_Text");
        projectFilterCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                projectFilterCheckBoxActionPerformed(e);
            }
        });

        projectFilterCombo.setSelectedIndex( -1);
        if (sandbox != null)
        {
            // Filter fields of type 4 from the project field list provider fill the combo; with
            // none, the combo and its checkbox are disabled, so the project filter cannot be
            // turned on.
            ExtIterator fields = sandbox.getProjectFieldListProvider().getFieldsOfType(
                4);

            fields.reset();

            if (fields != null && fields.hasNext())
            {
                projectFilterCombo.setEnabled(true);
                projectFilterCombo.setModel(new IteratorListModel(fields));
                projectFilterCheckBox.setEnabled(true);
            }
            else
            {
                projectFilterCombo.setEnabled(false);
                projectFilterCheckBox.setEnabled(false);
            }
            // Made here, before the primitive block's formula is copied into it below; it uses the
            // project provider's data provider id.
            projectFilterField =
                new ExpressionField(sandbox,
                                    sandbox.getProjectFieldListProvider().
                                    getFieldDataProviderId(), -1,
                                    2,
                                    FieldDataOperator.getParentOperator());
            projectFilterField.setDefaultText(resourceBundle.getString("projectFilterFormulaName"));
        }

        projectFilterCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                projectFilterComboActionPerformed(e);
            }
        });

        PrimitiveBlock primitiveBlock = outline.primitiveBlock;

        // The box is checked only when the stored formula gives non-empty text, and
        // savedProjectFormula keeps that text for the checkbox handler; without a stored formula
        // it stays unset.
        if (primitiveBlock.formulaField != null)
        {
            projectFilterField.copyFrom(primitiveBlock.getExpressionField());
            projectFormulaArea.setText(primitiveBlock.getExpressionField().getExpressionText(
                (FieldSandbox) sandbox));
            savedProjectFormula = projectFormulaArea.getText();
            projectFormulaCheckBox.setSelected(savedProjectFormula.length() >
                0);
        }

        // setSelectedItem leaves the index at -1 when the stored filter is not in the list; the
        // box then stays unchecked and -1 is saved.
        if (primitiveBlock.filterField != null)
        {
            projectFilterCombo.setSelectedItem(primitiveBlock.filterField);
            projectFilterCheckBox.setSelected(projectFilterCombo.
                                              getSelectedIndex() != -1);
            savedProjectFilterIndex = projectFilterCombo.getSelectedIndex();
        }

        // Only loop-on entries whose provider is flagged and that have no owner provider
        // (ownerProviderId -1) are listed. The default is the entry matching both the basic
        // block's view definition id and its view override; with no such entry, the first is
        // selected.
        DefaultComboBoxModel dm = (DefaultComboBoxModel)loopOnCombo.getModel();
        FieldListProvider.LoopOn defaultItem = null;

        for (int i = 0; i < FieldListProvider.loopOns.length; i++)
        {
            FieldListProvider.LoopOn candidate = FieldListProvider.loopOns[i];
            if (DefaultFieldListProvider.isFlagged(candidate.providerId) &&
                candidate.ownerProviderId == -1)
            {
                dm.addElement(candidate);
                if (candidate.providerId == outline.basicBlock.getViewDefinitionId() &&
                    candidate.loopType == outline.basicBlock.viewOverride)
                {
                    defaultItem = candidate;
                }
            }
        }

        if (defaultItem != null)
        {
            loopOnCombo.setSelectedItem(defaultItem);
        }
        else
        {
            loopOnCombo.setSelectedIndex(0);
        }
        loopOnLabel.setBundleText(resourceBundle, "Data_type_");

        loopOnCombo.setName("cbLoopOn");
        loopOnLabel.setLabelFor(loopOnCombo);

        // Attached after the initial selection, so setting that selection does not run
        // loopOnComboActionPerformed, which would reset the loop filter and formula state.
        loopOnCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                loopOnComboActionPerformed(e);
            }
        });

        // Attached before hierarchyCombo's initial selection further down, so that selection runs
        // hierarchyComboActionPerformed.
        hierarchyCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                hierarchyComboActionPerformed(e);
            }
        });

        endLevelLabel.setBundleText(resourceBundle, "endLevelLabel_Text");

        endLevelField.setName("tfEndLevel");
        endLevelLabel.setLabelFor(endLevelField);

        startLevelField.setColumns(2);
        startLevelLabel.setBundleText(resourceBundle, "startLevelLabel_Text");

        startLevelField.setName("tfStartLevel");
        startLevelLabel.setLabelFor(startLevelField);

        endLevelField.setColumns(2);
        loopFormulaCheckBox.setTextFromBundle(resourceBundle,
                                              "formulaCheckBox_Text");
        loopFormulaCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                loopFormulaCheckBoxActionPerformed(e);
            }
        });
        loopFilterCheckBox.setTextFromBundle(resourceBundle,
                                             "filterCheckBox_Text");
        loopFilterCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                loopFilterCheckBoxActionPerformed(e);
            }
        });

        hierarchyLayout.setHgap(5);

        // Must run before the basic block's formula is copied below, because it creates
        // loopFilterField; initialLoopOn is the provider the constructor aligned the basic block
        // with.
        loadLoopFilter(initialLoopOn);
        hierarchyFilterPanel.setLayout(hierarchyLayout);
        hierarchyFilterCheckBox.setTextFromBundle(resourceBundle, "hierarchyFilterLabel_Text");
        hierarchyFilterCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                hierarchyFilterCheckBoxActionPerformed(e);
            }
        });

        loopFormulaArea.setEditable(false);

        editLoopFormulaButton.setBundleText(resourceBundle,
                                                "editFormulaButton_Text");
        editLoopFormulaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editLoopFormulaButtonActionPerformed(e);
            }
        });
        dataFilterPanel.setLayout(dataFilterLayout);

        BasicBlock tBasicBlock = outline.basicBlock;

        // Same pattern as the project formula: the box is checked only for non-empty text, and
        // that text is kept in savedLoopFormula.
        if (tBasicBlock.formulaField != null)
        {
            loopFilterField.copyFrom(tBasicBlock.getExpressionField());
            loopFormulaArea.setText(tBasicBlock.getExpressionField().getExpressionText(
                (FieldSandbox) sandbox));
            savedLoopFormula = loopFormulaArea.getText();
            loopFormulaCheckBox.setSelected(savedLoopFormula.length() > 0);
        }

        // loopFilterCombo has no action listener, so its checkbox is set here directly from
        // whether the stored filter was found.
        if (tBasicBlock.filterField != null)
        {
            loopFilterCombo.setSelectedItem(tBasicBlock.filterField);
            loopFilterCheckBox.setSelected(loopFilterCombo.getSelectedIndex() !=
                -1);
            savedLoopFilterIndex = loopFilterCombo.getSelectedIndex();
        }

        // The level text goes into the fields before the hierarchy index is selected, because that
        // selection's handler either keeps the fields (index 3) or saves their text into
        // savedStartLevel and savedEndLevel and blanks them.
        savedStartLevel = tBasicBlock.minLevel;
        savedEndLevel = tBasicBlock.maxLevel;
        startLevelField.setText(Integer.toString(savedStartLevel));
        endLevelField.setText(Integer.toString(savedEndLevel));

        savedHierarchyIndex = tBasicBlock.getLevel();
        hierarchyCombo.setSelectedIndex(savedHierarchyIndex);
        hierarchyFilterCheckBox.setSelected(tBasicBlock.getLevel() != 0);
        preferencesPanel.setLayout(preferencesLayout);
        prefComboLabel.setBundleText(resourceBundle, "prefComboLabel_Text");

        prefCombo.setName("cbPref");
        prefComboLabel.setLabelFor(prefCombo);

        prefCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                prefComboActionPerformed(e);
            }
        });

        autoArrangeRadio.bindBundle(resourceBundle, "Always_auto_arrange");
        usePlannerPositioningRadio.bindBundle(resourceBundle, "Use_Planner_positioning_if");
        slimLayoutCheckBox.setTextFromBundle(resourceBundle, "Slim_layout");
        includeProjNodeCheckBox.setTextFromBundle(resourceBundle, "IncProjNode");
        zoomLabel.setBundleText(resourceBundle, "Initial_Zoom_level_");

        zoomCombo.setName("tfZoom");
        zoomLabel.setLabelFor(zoomCombo);

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);

        // Add the dialog content here

        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);
        // The preference plugin fills the dialog above the button row; the data filter and
        // preferences panels become its tabs further down.
        getContentPane().add(this.viewPreferencePlugin,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 0, 0, 0), 0, 0));

        loopFormulaScroll.getViewport().add(loopFormulaArea, null);

        // Data Filter

        // Loop on
        dataFilterPanel.add(loopOnLabel,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 0), 0, 0));
        dataFilterPanel.add(loopOnCombo,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(10, 0, 0, 0), 0, 0));

        // Hierarchy filter

        dataFilterPanel.add(hierarchyFilterCheckBox,
                            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 5, 0), 0, 0));
        dataFilterPanel.add(hierarchyCombo,
                            new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(10, 0, 0, 0), 0, 0));
        dataFilterPanel.add(hierarchyFilterPanel,
                            new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets( 10, 10, 0, 0), 0, 0));

        // Loop filter

        dataFilterPanel.add(loopFilterCheckBox,
                            new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets( 0, 10, 5, 0), 0, 0));
        dataFilterPanel.add(loopFilterCombo,
                            new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets( 0, 0, 0, 0), 0, 0));

        // Loop formula

        dataFilterPanel.add(loopFormulaCheckBox,
                            new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets( 0, 10, 5, 0), 0, 0));
        dataFilterPanel.add(editLoopFormulaButton,
                            new GridBagConstraints( 3, 3, 1, 2, 0.0, 0.0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
            new Insets( 0, 5, 0, 7), 0, 0));
        dataFilterPanel.add(loopFormulaScroll,
                            new GridBagConstraints( 1, 4, 2, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets( 0, 0, 10, 0), 0, 0));

        hierarchyFilterPanel.add(startLevelLabel, null);
        hierarchyFilterPanel.add(startLevelField, null);
        hierarchyFilterPanel.add(endLevelLabel, null);
        hierarchyFilterPanel.add(endLevelField, null);

        // Grouping makes the two arrangement radios mutually exclusive.
        radioGroup.add(usePlannerPositioningRadio);
        radioGroup.add(autoArrangeRadio);
        preferencesPanel.add(prefComboLabel,
            new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 10, 0, 0), 0, 0));
        preferencesPanel.add(prefCombo,
            new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 5, 0, 0), 0, 0));
        preferencesPanel.add(zoomLabel,
            new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(zoomCombo,
            new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 5, 0, 0), 0, 0));
        preferencesPanel.add(slimLayoutCheckBox,
            new GridBagConstraints( 0, 2, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(autoArrangeRadio,
             new GridBagConstraints( 0, 3, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
             new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(usePlannerPositioningRadio,
            new GridBagConstraints( 0, 4, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 10, 0, 0), 0, 0));
        preferencesPanel.add(includeProjNodeCheckBox,
            new GridBagConstraints( 0, 5, 2, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(6, 10, 0, 0), 0, 0));
        // Data Filter is inserted at index 0 and Preferences at index 1, ahead of any tabs the
        // plugin already holds.
        viewPreferencePlugin.insertBundleTabAt(dataFilterPanel, resourceBundle,
                                                 "Data_Filter", 0);
        viewPreferencePlugin.insertBundleTabAt(preferencesPanel, resourceBundle,
            "Preferences", 1);
        
        // The Extras tab exists only for a locked component; its panel is built from the
        // component's generator.
        if (component != null && component.isLocked())
        {
            extrasPanel = new ExtendPanel(component.getGenerator());

            JPanel containerPanel = new JPanel(new ExtGridBagLayout());
            containerPanel.add(extrasPanel,
                               new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                                      GridBagConstraints.
                                                      CENTER,
                                                      GridBagConstraints.
                                                      BOTH,
                                                      new Insets(0, 0, 0, 0), 0,
                                                      0));
            // The empty label in the next cell takes all the vertical weight, which keeps the
            // extras panel at the top of its tab.
            containerPanel.add(new JLabel(),
                    new GridBagConstraints(1, 1, 1, 1, 0, 1,
                                           GridBagConstraints.
                                           CENTER,
                                           GridBagConstraints.
                                           BOTH,
                                           new Insets(0, 0, 0, 0), 0,
                                           0));

            viewPreferencePlugin.addTabFromBundle(containerPanel, Report.strings, "Extras");
        }
        // The custom selection model makes every tab selection set the dialog's help page; index 0
        // then shows the Data Filter tab.
        viewPreferencePlugin.setModel( new TabbedPanelModel() );
        viewPreferencePlugin.setSelectedIndex( 0 );
    }

    /**
     * Writes the dialog's state into the outline, its basic block and its primitive block inside
     * one undo step, opened here and closed on both return paths. The undo state of the outline
     * and of both blocks is saved before the first change. Returns early without setting applied
     * when the extras panel rejects its changes; block settings written before that point stay
     * written.
     */
    public void applyButtonActionPerformed(ActionEvent e)
    {
        ExtUndoManager undoManager = component.getReport().getUndoManager();
       
        undoManager.startUndo(
                                   "Edit_Outline_Block");
        outline.saveUndoState();
        
        PrimitiveBlock primitiveBlock = outline.primitiveBlock;
        BasicBlock currentBasicBlock = outline.basicBlock;

        // Both blocks record their undo state before setLevel, so the recorded state is the one
        // from before this apply.
        primitiveBlock.saveUndoState();
        currentBasicBlock.recordUndo();
        currentBasicBlock.setLevel(hierarchyCombo.
                       getSelectedIndex());

        // Levels are read only while the level fields are enabled; text that does not parse
        // gives the full range 0 to 99.
        if (getFieldData())
        {
            try
            {
                // Example: start "5" and end "" sets minLevel to 5, then the second parse throws
                // and both values become 0 and 99. When the level fields are not in use, minLevel
                // and maxLevel keep their previous values.
                currentBasicBlock.minLevel = Integer.parseInt(startLevelField.getText());
                currentBasicBlock.maxLevel = Integer.parseInt(endLevelField.getText());
            }
            catch (Exception ex)
            {
                currentBasicBlock.minLevel = 0;
                currentBasicBlock.maxLevel = 99;
            }
        }

        // A checked box with nothing selected gives a null filter, the same result as an unchecked
        // box.
        if (loopFilterCheckBox.isSelected())
        {
            currentBasicBlock.filterField = (FilterField)
                loopFilterCombo.getSelectedItem();
        }
        else
        {
            currentBasicBlock.filterField = null;
        }

        // The formula is kept only when its box is checked and the text area shows something;
        // unchecking blanks the area, so the ExpressionField object itself never needs clearing.
        if (loopFormulaCheckBox.isSelected() &&
            loopFormulaArea.getText().length() != 0)
        {
            currentBasicBlock.formulaField = loopFilterField;
        }
        else
        {
            currentBasicBlock.formulaField = null;
        }

        // The project filter and formula follow the same rules, applied to the primitive block.
        if (projectFilterCheckBox.isSelected())
        {
            primitiveBlock.filterField = (FilterField)
                projectFilterCombo.getSelectedItem();
        }
        else
        {
            primitiveBlock.filterField = null;
        }

        if (projectFormulaCheckBox.isSelected() &&
            projectFormulaArea.getText().length() != 0)
        {
            primitiveBlock.formulaField = projectFilterField;
        }
        else
        {
            primitiveBlock.formulaField = null;
        }

        // The chosen loop-on entry sets the outline level, the view definition id and the view
        // override together.
        FieldListProvider.LoopOn loopOn = (FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();

        outline.outlineLevel = loopOn.providerId;
        outline.basicBlock.setViewDefinitionId(loopOn.providerId);
        outline.basicBlock.setViewOverride(loopOn.loopType);

        if (extrasPanel != null)
        {
            // When the extras panel refuses its changes, the undo step is closed and applied stays
            // unchanged, so OK leaves the dialog open.
            if (!extrasPanel.applyChanges())
            {
                undoManager.endUndo();
                return;
            }
        }

        // The guard count is raised around the plugin's reset (which commits its edits) and lowered after it, so calls
        // between the two are treated by the undo manager under the guard; the increment and
        // decrement must stay paired.
        ExtUndoManager.incrementGuard();
        viewPreferencePlugin.reset();
        ExtUndoManager.decrementGuard();

        // Cleared first, so the outline ends up untitled unless a stored preference still matches
        // below.
        outline.title = null;

        // Index 0 is the outline's own preference and never becomes a title.
        if (prefCombo.getSelectedIndex() > 0)
        {
            OutlineView.ViewPreference tPref = (OutlineView.ViewPreference)
                prefCombo.getSelectedItem();
            // The chosen preference is kept as the title only if the plugin's column, layout and
            // sort settings still equal it after the plugin's reset; any edit to those makes the
            // block keep a custom, untitled preference.
            if (tPref.columnSettings.equals(outline.viewPreference.columnSettings) &&
                tPref.layoutSettings.equals(outline.viewPreference.layoutSettings) &&
                tPref.sortSettings.equals(outline.viewPreference.sortSettings))
            {
                outline.title = tPref.toString();
            }
        }

        // The outline's own preference always carries the custom name, whether or not a stored
        // title was kept.
        outline.viewPreference.setName(resourceBundle.getString("customPref_Name"));

        outline.defaultExpanded = autoArrangeRadio.isSelected();
        outline.includeProjects = slimLayoutCheckBox.isSelected();
        outline.compact = includeProjNodeCheckBox.isSelected();
        // The zoom index is stored as depthLimit, which the constructor reads back as the index.
        outline.depthLimit = zoomCombo.getSelectedIndex();

        applied = true;

        // Only the Apply button refreshes the component here; OK passes its own event, whose
        // source is okButton, and closes instead.
        if (e.getSource() == applyButton &&
            component != null)
        {
            component.refresh();
        }

        undoManager.endUndo();
    }

    /**
     * Applies and closes; applyButtonActionPerformed sets applied only when it completes, so the
     * dialog is disposed only when this apply succeeds.
     */
    public void okButtonActionPerformed(ActionEvent e)
    {
        // The earlier value is restored when this apply stops early, so a successful Apply
        // followed by a failed OK still leaves applied true.
        boolean wasApplied = applied;
        applied = false;
        applyButtonActionPerformed(e);
        if (applied)
        {
            dispose();
        }
        else
        {
            applied = wasApplied;
        }
    }

    /**
     * Closes without writing anything; applied keeps whatever an earlier Apply set.
     */
    public void cancelButtonActionPerformed(ActionEvent e)
    {
        dispose();
    }

    public void helpButtonActionPerformed(ActionEvent e)
    {
        showHelp();
    }

    /**
     * True only for hierarchy index 3, the one selection that uses the start and end level fields;
     * apply and both hierarchy handlers rely on it.
     */
    public boolean getFieldData()
    {
        return hierarchyCombo.getSelectedIndex() == 3;
    }

    /**
     * Enabling restores the saved levels into the fields. Disabling fields that were enabled first
     * saves what they hold, falling back to 0 and 99 for empty text, then blanks them; text that does not
     * parse stops the saving where it fails.
     */
    public void setLevelFieldsEnabled(boolean isEnabled)
    {
        // Read before the change, so only a move from enabled to disabled saves the field text;
        // disabling fields that are already disabled leaves the saved levels untouched.
        boolean wasEnabled = startLevelField.isEnabled();
        startLevelField.setEnabled(isEnabled);
        endLevelField.setEnabled(isEnabled);
        startLevelLabel.setEnabled(isEnabled);
        endLevelLabel.setEnabled(isEnabled);

        if (isEnabled)
        {
            startLevelField.setText(Integer.toString(savedStartLevel));
            endLevelField.setText(Integer.toString(savedEndLevel));
        }
        else if (wasEnabled)
        {
            // Example: start "3" and end "x" saves 3 and leaves the end at 99; an empty start
            // field skips both parses and saves 0 and 99, even when the end field has text.
            savedStartLevel = 0;
            savedEndLevel = 99;
            if (startLevelField.getText().length() > 0)
            {
                try
                {
                    String tmpText = startLevelField.getText();

                    if (tmpText != null && tmpText.length() > 0)
                    {
                        savedStartLevel = Integer.parseInt(tmpText);
                    }

                    tmpText = endLevelField.getText();

                    if (tmpText != null && tmpText.length() > 0)
                    {
                        savedEndLevel = Integer.parseInt(tmpText);
                    }
                }
                catch (Exception ex)
                {
                    // level has been zapped
                }
            }

            startLevelField.setText("");
            endLevelField.setText("");
        }
    }

    /**
     * Unchecking stashes the formula text and blanks the area, which is what apply checks;
     * rechecking brings the stashed text back. The ExpressionField itself is left as it is.
     */
    public void projectFormulaCheckBoxActionPerformed(ActionEvent e)
    {
        if (!projectFormulaCheckBox.isSelected())
        {
            savedProjectFormula = projectFormulaArea.getText();
            projectFormulaArea.setText("");
        }
        else
        {
            projectFormulaArea.setText(savedProjectFormula);
        }
    }

    /**
     * Unchecking stores the selected index and clears the selection; rechecking restores that
     * index. savedProjectFilterIndex starts at 0, so checking a box that was never set selects the
     * first filter.
     */
    public void projectFilterCheckBoxActionPerformed(ActionEvent e)
    {
        if (!projectFilterCheckBox.isSelected())
        {
            savedProjectFilterIndex = projectFilterCombo.
                                              getSelectedIndex();
            projectFilterCombo.setSelectedIndex( -1);
        }
        else
        {
            projectFilterCombo.setSelectedIndex(
                savedProjectFilterIndex);
        }
        projectFilterCombo.repaint();
    }

    /**
     * Same stash-and-restore as the project formula, applied to the loop formula.
     */
    public void loopFormulaCheckBoxActionPerformed(ActionEvent e)
    {
        if (!loopFormulaCheckBox.isSelected())
        {
            savedLoopFormula = loopFormulaArea.getText();
            loopFormulaArea.setText("");
        }
        else
        {
            loopFormulaArea.setText(savedLoopFormula);
        }
    }

    /**
     * Same as the project filter handler; loopFilterCombo has no listener, so nothing else updates
     * this box.
     */
    public void loopFilterCheckBoxActionPerformed(ActionEvent e)
    {
        if (!loopFilterCheckBox.isSelected())
        {
            savedLoopFilterIndex = loopFilterCombo.
                                              getSelectedIndex();
            loopFilterCombo.setSelectedIndex( -1);
        }
        else
        {
            loopFilterCombo.setSelectedIndex(
                savedLoopFilterIndex);
        }
        loopFilterCombo.repaint();
    }

    /**
     * Remembers the planner-positioning choice while the radios are disabled for a data type other
     * than 2; the constructor's assignment replaces this initial value.
     */
    public boolean plannerPositioningSelected = true;

    /**
     * Passes the new data type's provider id to the plugin and sets the arrangement radios for it.
     * It then reloads the filter list for the new provider and clears the loop filter and formula,
     * including their saved values.
     */
    public void loopOnComboActionPerformed(ActionEvent e)
    {
        FieldListProvider.LoopOn loopOn = (FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();
        viewPreferencePlugin.setLevel(loopOn.providerId);
        
        if(loopOn.providerId != 2)
        {
            outline.defaultExpanded = true;
            // The choice is remembered only while the radios are still enabled, so repeated
            // switches between types other than 2 do not overwrite it with the forced auto-arrange
            // state.
            if (usePlannerPositioningRadio.isEnabled())
            {
                plannerPositioningSelected = usePlannerPositioningRadio.isSelected();
            }
            autoArrangeRadio.setEnabled(false);
            usePlannerPositioningRadio.setEnabled(false);
            usePlannerPositioningRadio.setSelected(false);
            usePlannerPositioningRadio.setSelected(false);
            autoArrangeRadio.setSelected(true);
            prefCombo.setEnabled(false);
        }
        else
        {
            autoArrangeRadio.setEnabled(true);
            usePlannerPositioningRadio.setEnabled(true);
            usePlannerPositioningRadio.setSelected(plannerPositioningSelected);
            autoArrangeRadio.setSelected(!plannerPositioningSelected);
            prefCombo.setEnabled(true);
        }

        loadLoopFilter(loopOn.providerId);
        // setSelected fires no action event, so the checkbox handlers do not run and the saved
        // text and index are reset by hand; saved index 0 means rechecking the filter box selects
        // the first field of the new list.
        loopFilterCheckBox.setSelected(false);
        loopFormulaArea.setText("");
        savedLoopFilterIndex = 0;
        loopFilterCombo.setSelectedIndex(-1);
        loopFormulaCheckBox.setSelected(false);
        savedLoopFormula = "";
        // Back to the custom preference at index 0, which prefComboActionPerformed does not push
        // into the plugin.
        prefCombo.setSelectedIndex(0);
    }

    /**
     * Fills the loop filter combo from the field list provider of the given data type and makes a
     * fresh loopFilterField for that provider. Selection is cleared before the new list is
     * installed; with no filter fields of type 4, the combo and its checkbox are disabled.
     */
    public void loadLoopFilter(int def)
    {
        loopFilterCombo.setSelectedIndex( -1);
        if (sandbox != null)
        {
            DefaultFieldListProvider fieldListProvider = sandbox.getFieldListProvider(def);
            ExtIterator fields =
                fieldListProvider.getFieldsOfType(4);

            fields.reset();

            if (fields != null && fields.hasNext())
            {
                loopFilterCombo.setEnabled(true);
                loopFilterCombo.setModel(new IteratorListModel(fields));
                loopFilterCheckBox.setEnabled(true);
            }
            else
            {
                loopFilterCombo.setEnabled(false);
                loopFilterCheckBox.setEnabled(false);
            }
            loopFilterField =
                new ExpressionField(sandbox,
                                    fieldListProvider.
                                    getFieldDataProviderId(), -1,
                                    2,
                                    FieldDataOperator.getParentOperator());
            loopFilterField.setDefaultText("");
        }
    }

    /**
     * Keeps the checkbox in step with the combo: any selection checks it, and clearing to -1
     * unchecks it.
     */
    public void projectFilterComboActionPerformed(ActionEvent e)
    {
        projectFilterCheckBox.setSelected(projectFilterCombo.getSelectedIndex() !=
                                       -1);
    }

    /**
     * Opens ExpressionEditDialog on projectFilterField with the report's field list provider for
     * argument 1. Once show returns, it displays the field's new text and checks the box when that
     * text is not blank.
     */
    public void editProjectFormulaButtonActionPerformed(ActionEvent e)
    {
        FieldBooleanData rcd = new FieldBooleanData();
        new ExpressionEditDialog(sandbox, component.getReport().getFieldListProvider(
            sandbox, 1),
                                      projectFilterField,
                                      false, true, rcd).show();
        projectFormulaArea.setText(projectFilterField.getExpressionText(
            (FieldSandbox) sandbox));
        projectFormulaCheckBox.setSelected(projectFormulaArea.getText().trim().
                                        length()
                                        > 0);
    }

    /**
     * Same as the project formula editor, but the fields offered come from the provider of the
     * data type currently selected in loopOnCombo.
     */
    public void editLoopFormulaButtonActionPerformed(ActionEvent e)
    {
        FieldListProvider.LoopOn loopOn = (FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();
        DefaultFieldListProvider fieldListProvider = sandbox.getFieldListProvider(loopOn.providerId);

        FieldBooleanData rcd = new FieldBooleanData();
        new ExpressionEditDialog(sandbox, fieldListProvider,
                                      loopFilterField,
                                      false, true, rcd).show();
        loopFormulaArea.setText(loopFilterField.getExpressionText((
            FieldSandbox) sandbox));
        loopFormulaCheckBox.setSelected(loopFormulaArea.getText().trim().
                                        length() > 0);
    }

    /**
     * Unchecking remembers the hierarchy index and selects 0; checking restores that index but
     * never below 1, so a remembered 0 gives index 1. The combo's own handler also runs on each
     * selection, so the level fields end up matching the new index.
     */
    public void hierarchyFilterCheckBoxActionPerformed(ActionEvent e)
    {
        if (!hierarchyFilterCheckBox.isSelected())
        {
            savedHierarchyIndex = hierarchyCombo.
                                                getSelectedIndex();
            hierarchyCombo.setSelectedIndex(0);
        }
        else
        {
            hierarchyCombo.setSelectedIndex(Math.max(
                savedHierarchyIndex, 1));
        }
        setLevelFieldsEnabled(getFieldData());
    }

    /**
     * Any index above 0 checks the hierarchy box, and the level fields are enabled only for index
     * 3.
     */
    public void hierarchyComboActionPerformed(ActionEvent e)
    {
        setLevelFieldsEnabled(getFieldData());
        hierarchyFilterCheckBox.setSelected(hierarchyCombo.getSelectedIndex() >
                                         0);
    }

    /**
     * Index 0 is the outline's own preference, so only stored preferences are pushed into the
     * plugin.
     */
    public void prefComboActionPerformed(ActionEvent e)
    {
        if (prefCombo.getSelectedIndex() > 0)
        {
            OutlineView.ViewPreference tPref = (OutlineView.ViewPreference)
                prefCombo.getSelectedItem();

            viewPreferencePlugin.applyPreference(tPref);
        }
    }

    /**
     * Selection model for the plugin's tabs: each selection request, even for the current tab,
     * sets the dialog's help page, and the base model is updated only when the index changes.
     */
    private class TabbedPanelModel extends DefaultSingleSelectionModel
    {
        
        public void setSelectedIndex( int index )
        {        
            ReportEditOutline.this.setHelpPage( "dlgEditOutline" );
            
            if( index != getSelectedIndex() )
            {
                super.setSelectedIndex( index );
            }
        }
    }
}
