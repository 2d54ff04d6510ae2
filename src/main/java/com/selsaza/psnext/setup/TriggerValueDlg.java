/*
 * Modal dialog that chooses what feeds a target field, either an existing field picked from a
 * combo or a formula edited in an ExpressionEditPanel, within an update context picked from the
 * field list providers. The constructor finds the field already bound, reuses or creates the
 * expression field and builds the layout. It then fills the context list and sets the radio and
 * enabled states. Switching modes or toggling the allow-updates box moves values through
 * savedIndex and savedText, so earlier choices come back. OK binds the choice to a ViewField or
 * sets it as the default provider and records the outcome in accepted.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ViewDefinitionDlg;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ExpressionEditPanel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class TriggerValueDlg extends ExtJDialog implements ActionListener {
    private static ResourceBundle bundle = ExtResourceBundle.getBundle("setup.TriggerValueDlg");
    private boolean readOnly;
    /**
     * Cleared at the start of every OK press and set only when the choice passes the checks there;
     * read by callers through isAccepted.
     */
    public boolean accepted;
    /**
     * The formula being edited; the context handler replaces it with a new one whenever the
     * provider id changes.
     */
    private ExpressionField expressionField;
    private ExpressionEditPanel expressionPanel;

    // Components
    private JPanel contentPanel = new JPanel();
    private JPanel expressionHolder = new JPanel(new BorderLayout());
    private PopupMenuTextField nameField = new PopupMenuTextField();
    private ExtJButton commentButton = new ExtJButton(bundle, "CommentBtn");
    private JPanel buttonPanel = new JPanel();
    private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
    private ExtJButton okButton = new ExtJButton(bundle, "OKBtn");
    private ExtJButton cancelButton = new ExtJButton(bundle, "CancelBtn");
    private ExtJButton helpButton = new ExtJButton(bundle, "HelpBtn");
    private FieldListModel fieldModel;
    private DefaultComboBoxModel listModel;
    private ExtJCheckBox allowUpdatesBox = new ExtJCheckBox(bundle, "Allow_updates_of_this_database");
    private Sandbox sandbox;
    private ExtJLabel contextLabel = new ExtJLabel(bundle, "Update_Context_");
    private PopupMenuComboBox fieldListCombo = new PopupMenuComboBox();
    private ExtJRadioButton useFieldRadio = new ExtJRadioButton(bundle, "Use_Field_");
    private PopupMenuComboBox fieldCombo = new PopupMenuComboBox();
    private ExtJRadioButton useFormulaRadio = new ExtJRadioButton(bundle, "Use_Formula_");
    public DefaultField targetField;
    /**
     * savedText holds the formula name and savedIndex the field combo index while the other mode
     * or the unticked box blanks them, so they can be put back.
     */
    public String savedText;
    public int savedIndex;

    public TriggerValueDlg(Sandbox sandbox, Field field, boolean readOnly) {
        super(Client.getMainFrame(), bundle, "Title", true); //$NON-NLS-1$
        boolean nameEditEnabled = false;
        FieldData fieldData = null;
        this.sandbox = sandbox;
        this.readOnly = readOnly;

        Field selectedField = null;
        this.targetField = (DefaultField) field;
        // For a ViewField the bound field comes from the view; for any other field its default
        // provider counts only if it is itself a Field.
        if (field instanceof com.selsaza.psnext.fieldengine.ViewField) {
            selectedField = ((ViewField) targetField).getField();
        } else {
            DefaultValueProvider defaultProvider = field.getDefaultProvider();
            if (defaultProvider instanceof Field) {
                selectedField = (Field) defaultProvider;
            }
        }

        ViewFieldListProvider viewProvider = sandbox.getViewProvider(field.getProviderId());

        // The context provider id comes from the bound field if there is one, else from the view
        // definition. A bound ExpressionField with a negative field id is reused as the formula;
        // otherwise a new empty expression field is made for this provider id.
        int providerId = (selectedField != null ? selectedField.getProviderId() : viewProvider.viewDefinition.getProviderId());

        // instantiate the internal expression field
        if (selectedField != null && selectedField.getFieldId() < 0 && selectedField instanceof ExpressionField)
            expressionField = (ExpressionField)selectedField;
        else
            expressionField = ViewDefinitionDlg.createExpressionField(sandbox, "", providerId);

        // create the field provider for the provider id
        DefaultFieldListProvider fieldProvider = sandbox.getFieldListProvider(providerId);
        //
        // make the panel
        expressionPanel = new ExpressionEditPanel(sandbox, fieldProvider, expressionField, fieldData);
        this.accepted = false;
        // buildLayout creates fieldModel and listModel and adds expressionPanel, so it must run
        // after the panel exists and before the models are filled below.
        buildLayout();
        listModel.removeAllElements();

        // construct the context list from the view definition
        int viewType = viewProvider.viewDefinition.getProviderId();

        // get the visible providers
        for (int index = 0; index < 34; index++) {
            // Only providers whose visibility entry for this view type is 1 are listed; the loop
            // index is passed as the provider id to getFieldListProvider.
            if (FieldListProvider.visibility[viewType][index] == 1) {
                listModel.addElement(sandbox.getFieldListProvider(index));
            }
        }
        // Preselects the resolved provider; no handler runs, because listeners are attached only
        // at the end of the constructor.
        listModel.setSelectedItem(fieldProvider);

        // The field combo lists this provider's fields filtered by the type criteria.
        fieldModel.setProvider((Object) fieldProvider, (Criteria) new DefaultFieldListProvider.FieldTypeCriteria(8207));

        // A negative field id marks a formula: formula mode is chosen, the field combo blanked and
        // the formula name kept as savedText. Otherwise field mode is chosen with the bound field
        // selected and its index saved.
        if ((selectedField != null && selectedField.getFieldId() < 0)) {
            useFormulaRadio.setSelected(true);
            fieldCombo.setSelectedIndex(-1);
            nameField.setText(expressionField.getName());
            savedText = nameField.getText();
            if (!readOnly) {
                expressionPanel.reloadAndEnable();
                fieldCombo.setEnabled(false);
            } else {
                expressionPanel.clearAndDisable();
            }

        } else {
            if (selectedField != null) {
                fieldCombo.setSelectedItem(selectedField);
                savedIndex = fieldCombo.getSelectedIndex();
            }
            useFieldRadio.setSelected(true);
            savedText = "";
            expressionPanel.clearAndDisable();
        }
        // The box starts ticked only when some field is already bound; if not, updateEnabledState
        // then blanks and disables the choosers.
        allowUpdatesBox.setSelected((selectedField != null));
        updateEnabledState();

        nameField.setResourceKey(null);
        if (readOnly) {
            setBundleTitle(bundle, "ROTitle"); //$NON-NLS-1$
            okButton.setVisible(false);
            cancelButton.setBundleText(bundle, "CloseBtn"); //$NON-NLS-1$
            nameField.setEnabled(false);
            getRootPane().setDefaultButton(cancelButton);
            fieldCombo.setEnabled(false);
            contextLabel.setEnabled(false);
            fieldListCombo.setEnabled(false);
            useFieldRadio.setEnabled(false);
            useFormulaRadio.setEnabled(false);
            allowUpdatesBox.setEnabled(false);
            expressionPanel.disableControls();
        } else if (nameEditEnabled) {
            nameField.setEnabled(false);
            expressionPanel.requestFocus();
        }

        // Listeners are registered last, so the setup calls above do not run actionPerformed.
        commentButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        useFieldRadio.addActionListener(this);
        useFormulaRadio.addActionListener(this);
        fieldListCombo.addActionListener(this);
        allowUpdatesBox.addActionListener(this);
        expressionPanel.addFieldDoubleClickListener(this);
        fieldCombo.addActionListener(this);
        nameField.setName("tfExpressionName");
    }


    public void buildLayout() {
        // Lay out components in dialog
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPanel.setLayout(gridLayout);

        GridLayout gl = new GridLayout();
        gl.setHgap(12);
        buttonPanel.setLayout(gl);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        // Both models start empty; the constructor and the context handler supply their providers
        // later.
        fieldModel = new FieldListModel(null, null);
        fieldCombo.setModel(fieldModel);

        listModel = new DefaultComboBoxModel();
        fieldListCombo.setModel(listModel);

        int row = 0;
        contentPanel.add(allowUpdatesBox, new GridBagConstraints(0, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        row++;
        contentPanel.add(contextLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        contentPanel.add(fieldListCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        row++;
        contentPanel.add(useFieldRadio, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        contentPanel.add(fieldCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        row++;
        contentPanel.add(useFormulaRadio, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 0, 3), 0, 0));
        row++;

        // Expression Panel
        expressionHolder.add(expressionPanel, BorderLayout.CENTER);
        contentPanel.add(expressionHolder, new GridBagConstraints(0, row, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        row++;
        contentPanel.add(buttonPanel, new GridBagConstraints(0, row, 3, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

        getRootPane().setDefaultButton(okButton);

        // Add radio buttons to an exclusion group.
        ButtonGroup group = new ButtonGroup();
        group.add(useFieldRadio);
        group.add(useFormulaRadio);

        pack();
    }


    /**
     * Unticked: the active mode's value is stashed and blanked, and every chooser is disabled.
     * Ticked: the stashed value returns and the choosers are enabled. E.g. in field mode at index
     * 4, unticking sets savedIndex to 4 and the combo to -1, and ticking again restores 4.
     */
    private void updateEnabledState() {
        if (!allowUpdatesBox.isSelected()) {
            if (useFieldRadio.isSelected()) {
                fieldCombo.setEnabled(false);
                savedIndex = fieldCombo.getSelectedIndex();
                fieldCombo.setSelectedIndex(-1);
            } else {
                expressionPanel.clearAndDisable();
                savedText = nameField.getText();
                nameField.setText("");
                nameField.setEnabled(false);
            }
            useFieldRadio.setEnabled(false);
            useFormulaRadio.setEnabled(false);
            fieldListCombo.setEnabled(false);
            contextLabel.setEnabled(false);
        } else {
            if (useFieldRadio.isSelected()) {
                fieldCombo.setEnabled(true);
                fieldCombo.setSelectedIndex(savedIndex);
            } else {
                expressionPanel.reloadAndEnable();
                nameField.setText(savedText);
                nameField.setEnabled(true);
            }
            useFieldRadio.setEnabled(true);
            useFormulaRadio.setEnabled(true);
            fieldListCombo.setEnabled(true);
            contextLabel.setEnabled(true);
        }
    }


    /**
     * Handle button press events.
     *
     * @param e
     *            is the ActionEvent object.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Handle Comment button for expression.
        if (source == commentButton) {
            // Edits the expression field's tooltip; only a result of 1 stores the text, and in
            // read-only mode the text cannot be edited.
            TextAreaDialog commentDlg = new TextAreaDialog(this, "", expressionField.getTooltip());
            commentDlg.setFormattedTitle(bundle, "CommentDlgTitle", new Object[] { expressionField.getName() });
            commentDlg.setHelpTopic("dlgCommentForUserDefinedField");
            if (readOnly)
                commentDlg.setEditable(false);
            commentDlg.show();
            if (commentDlg.getResult() == 1) {
                expressionField.setTooltip(commentDlg.getText());
            }
        }

        // Handle OK button.
        else if (source == okButton) {
            Field expression = null;
            accepted = false;

            // With updates unticked, OK accepts at once and passes a null expression on.
            if (!allowUpdatesBox.isSelected())
                accepted = true ;
            else if (useFieldRadio.isSelected()) {
               // Field mode accepts only when the combo has an item selected.
               expression = (Field) fieldCombo.getSelectedItem();
               accepted = (expression != null);
            } else {
                // make sure the expression is valid
                if (expressionPanel.validateFormula()) {
                    // The formula is taken only if it validates, under its trimmed name.
                    String trimmedText = nameField.getText().trim();
                    expressionField.setName(trimmedText);
                    expression = expressionField ;
                    accepted = true ;
                }
            }

            if (accepted) {
                // validate it
                ViewFieldListProvider viewProvider = sandbox.getViewProvider(this.targetField.getProviderId());
                if (this.targetField instanceof ViewField) {
                    // if this is a ViewField need to make sure the nature is the same
                    ViewField viewField = (ViewField) this.targetField ;
                    // A null expression skips the type check; otherwise the ViewField must allow
                    // the expression's type code in this view definition.
                    if (expression == null || viewField.canChangeType(viewProvider.viewDefinition, expression.getTypeCode())) {
                        // The dialog stays open when bindToField returns false, although accepted
                        // remains true.
                        if (viewField.bindToField(viewProvider, expression))
                            dispose();
                    } else accepted = false ;
                }
                else {
                    // Other fields take the choice as their default provider; the cast requires
                    // the chosen Field to also be a DefaultValueProvider.
                    this.targetField.setDefaultProvider((DefaultValueProvider) expression);
                    dispose() ;
                }

            }
        }

        // Handle Cancel button.
        else if (source == cancelButton) {
            dispose();
        }

        // Handle Allow updates check.
        else if (source == allowUpdatesBox) {
            updateEnabledState();
        }

        // Handle render context choice.
        else if (source == fieldListCombo) {
            FieldListProvider fieldListProvider = (FieldListProvider) fieldListCombo.getSelectedItem();
            // Only a change of provider id rebuilds anything: the field combo is refiltered, and a
            // new expression field and panel replace the old ones, so any formula typed so far is
            // dropped.
            if (fieldListProvider.getFieldDataProviderId() != expressionField.getProviderId()) {

                fieldModel.setProvider((Object) fieldListProvider, (Criteria) new DefaultFieldListProvider.FieldTypeCriteria(8207));

                // The old panel is removed and the double-click listener attached to the new one;
                // revalidate and repaint make the holder show it.
                expressionHolder.remove(expressionPanel);

                expressionField = ViewDefinitionDlg.createExpressionField(sandbox, "", fieldListProvider.getFieldDataProviderId());
                expressionPanel = new ExpressionEditPanel(sandbox, fieldListProvider, expressionField, null);
                expressionHolder.add(expressionPanel);
                expressionPanel.addFieldDoubleClickListener(this);
                expressionHolder.revalidate();
                expressionHolder.repaint();
                // In field mode the saved name is cleared and the first field selected; in formula
                // mode savedIndex resets to 0, so a later switch to field mode picks the first
                // field.
                if (useFieldRadio.isSelected()) {
                    savedText = "";
                    fieldCombo.setSelectedIndex(0);
                    expressionPanel.clearAndDisable();
                    nameField.setEnabled(false);
                } else {
                    savedIndex = 0;
                    fieldCombo.setEnabled(false);
                    expressionPanel.reloadAndEnable();
                }
            }
        }

        // Handle Use field button.
        else if (source == useFieldRadio) {
            // Switching to field mode restores the saved index and stashes the formula name before
            // blanking it.
            fieldCombo.setEnabled(true);
            fieldCombo.setSelectedIndex(savedIndex);
            expressionPanel.clearAndDisable();
            savedText = nameField.getText();
            nameField.setText("");
            nameField.setEnabled(false);
        } else if (source == useFormulaRadio) {
            // Switching to formula mode stashes the field index and restores the saved formula
            // name.
            fieldCombo.setEnabled(false);
            savedIndex = fieldCombo.getSelectedIndex();
            fieldCombo.setSelectedIndex(-1);
            expressionPanel.reloadAndEnable();
            nameField.setText(savedText);
            nameField.setEnabled(true);
        }

        // Handle help button.
        else if (source == helpButton) {
            openHelp("dlgBasisFieldDefinition");
        }

        else if (source instanceof Field) {
            // if the source is a field and the field list is enabled then select it
            if (fieldCombo.isEnabled()) {
               // A double-click on a field in the expression panel sends the Field as the event
               // source; it is copied into the combo only while the combo is enabled.
               fieldCombo.setSelectedItem(source);
               fieldCombo.repaint();
            }
        }
    }

    /**
     * Meaningful after the dialog closes; false after Cancel or when no OK press passed its
     * checks.
     */
    public boolean isAccepted() {
        return accepted;
    }

}
