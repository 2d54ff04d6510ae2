/*
 * A modal dialog for changing an ExpressionField's name, its comment (kept as the field's tooltip)
 * and its formula, which is edited in an embedded ExpressionEditPanel. It has three modes: normal
 * editing, inspect mode (read-only, with only a Close button) and edit mode (formula editable,
 * name locked). actionPerformed routes all four buttons. OK first checks the name, if name
 * checking is on, then the formula, and only then writes the name and sets confirmed. Callers show
 * the dialog and then read isConfirmed. setValidateName and setEditable take effect only when
 * called before the user presses OK.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ExpressionEditDialog extends ExtJDialog implements ActionListener {
    private static ResourceBundle resourceBundle = ExtResourceBundle
            .getBundle("projectplanner.ExpressionEditDialog");

    public Sandbox sandbox;

    /**
     * Besides the setup done in the constructor, this flag makes the comment dialog close-only.
     */
    private boolean inspectMode;

    /**
     * Becomes true only on the OK path, after the name and formula both pass. Cancel, Close and
     * the window closing leave it false.
     */
    public boolean confirmed;

    private FieldListProvider fieldList;

    private ExpressionField expressionField;

    private JPanel fieldsPanel = new JPanel();

    private ExtJLabel nameLabel = new ExtJLabel();

    private PopupMenuTextField nameField = new PopupMenuTextField();

    private ExpressionEditPanel editPanel;

    private ExtJButton commentButton = new ExtJButton(resourceBundle, "CommentBtn");

    private JPanel buttonPanel = new JPanel();

    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

    public GridLayout buttonLayout = new GridLayout();

    public ExtJButton okButton = new ExtJButton(resourceBundle, "OKBtn");

    public ExtJButton cancelButton = new ExtJButton(resourceBundle, "CancelBtn");

    public ExtJButton helpButton = new ExtJButton(resourceBundle, "HelpBtn");

    /**
     * When false, OK takes any name, including a blank or repeated one. Only the formula check
     * remains.
     */
    private boolean validateName = true;

    public ExpressionEditDialog(Sandbox sb, FieldListProvider fl,
            ExpressionField defn) {
        // Opens in normal editing mode with no initial data.
        this(sb, fl, defn, false);
    }

    public ExpressionEditDialog(Sandbox sb, FieldListProvider fl,
            ExpressionField defn, boolean inspect) {
        // Leaves edit mode off and passes null data to the edit panel.
        this(sb, fl, defn, inspect, false, null);
    }

    public ExpressionEditDialog(Sandbox sb, FieldListProvider fl,
            ExpressionField defn, boolean inspect, boolean edit, FieldData data) {
        // The true argument makes the dialog modal over the main frame, so show blocks until
        // dispose is called.
        super(Client.getMainFrame(), resourceBundle, "EditExpDlg", true);
        this.sandbox = sb;
        setName("dlgExpressionEdit");
        this.fieldList = fl;
        this.expressionField = defn;
        this.inspectMode = inspect;
        // Must be created before layoutComponents, which adds this panel to the grid.
        editPanel = new ExpressionEditPanel(sb, fl, defn, data);
        confirmed = false;

        layoutComponents();
        // The field's base name is shown, and setDefaultText writes it back on OK.
        nameField.setText(defn.getBaseName());
        //customize help
        nameField.setResourceKey("fldFields.tabFormulas.dlgEditFormula.ExpressionName");

        commentButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        // Inspect wins when both inspect and edit are true, because edit is only checked in the
        // else branch.
        if (inspect) {
            setBundleTitle(resourceBundle, "InspectExpDlg");
            okButton.setVisible(false);
            cancelButton.setBundleText(resourceBundle, "CloseBtn");
            nameField.setEnabled(false);
            editPanel.disableControls();
            // Replaces the OK default set by layoutComponents, since OK is hidden in this mode.
            getRootPane().setDefaultButton(cancelButton);
        } else if (edit) {
            // The name is locked while the formula stays editable and gets the focus.
            nameField.setEnabled(false);
            editPanel.enableControls();
            editPanel.requestFocus();
        }
    }

    /**
     * Row 0 holds the label, the name field (which takes the extra width) and the comment button.
     * The edit panel spans three columns below and takes all extra space, and the buttons sit at
     * the right at gridy 3, so resizing grows only the name field and the formula panel.
     */
    public void layoutComponents() {
        getContentPane().setLayout(new BorderLayout());
        
        nameField.setName("tfExpressionName");
        nameLabel.setBundleText(resourceBundle, "ExpressionNameLabel");
        nameLabel.setLabelFor(nameField);
        getContentPane().add(this.fieldsPanel, BorderLayout.CENTER);

        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        fieldsPanel.setLayout(this.gridBagLayout);
        // Replaces the GridLayout made in the field initializer. Both have the default of one row,
        // so the three buttons sit side by side with a 12-pixel gap.
        buttonLayout = new GridLayout();
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        fieldsPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6,
                        6, 6, 6), 0, 0));
        fieldsPanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        fieldsPanel.add(commentButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 6, 6), 0, 0));
        fieldsPanel.add(editPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
                        0, 0, 0), 0, 0));

        fieldsPanel.add(buttonPanel, new GridBagConstraints(0, 3, 3, 1, 1.0,
                0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 6, 6), 0, 0));

        // Enter activates OK unless the constructor later switches the default to Cancel in
        // inspect mode.
        getRootPane().setDefaultButton(okButton);
        // Sizes the window only after every component has been added, so the packed size fits
        // them.
        pack();

    }

    public void setEditable(boolean b) {
        // Passes the flag straight to the edit panel's listMode.
        editPanel.listMode = b;
    }

    public void actionPerformed(ActionEvent e) {
        // The comment dialog starts with the current tooltip. A result of 1 writes the new text to
        // the field at once, so a later Cancel of this dialog does not undo it.
        if (e.getSource() == commentButton) {
            TextAreaDialog dialog = new TextAreaDialog(this, "",
                    expressionField.getTooltip());

            dialog.setFormattedTitle(resourceBundle, "CommentDlgTitle",
                    new Object[]{expressionField.getName()});

            dialog.setHelpTopic("dlgCommentForUserDefinedField");

            if (inspectMode)
                dialog.configureCloseOnly();
            dialog.show();
            if (dialog.getResult() == 1)
                expressionField.setTooltip(dialog.getText());
        } else if (e.getSource() == okButton) {
            // The name is trimmed, so text made only of spaces counts as blank.
            String newName = nameField.getText().trim();
            boolean valid = false;
            if (validateName) {
                // A blank name is refused only when the field already had a non-empty base name. A
                // field whose base name is empty or null may be confirmed with a blank name.
                if (newName.length() == 0
                        && expressionField.getBaseName() != null
                            && expressionField.getBaseName().length() > 0) {
                    MessageDialog.showNotice(resourceBundle, "BlankFldNameMsg");
                } else if (fieldList.isNameInUse(sandbox, newName,
                        expressionField)) {
                    Object[] params = {newName};
                    MessageDialog.showFormattedNotice(resourceBundle, "UniqueNameMsg",
                            params);
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }
            // The formula is checked only after the name passes. If either fails, the dialog stays
            // open and nothing is written.
            if (valid && editPanel.validateFormula()){
                this.expressionField.setDefaultText(newName);
                confirmed = true;
                dispose();
            }
        } else if (e.getSource() == cancelButton) {
            // Closes without writing the name, so confirmed stays false.
            dispose();
        } else if (e.getSource() == helpButton) {
            openHelp("dlgEditFormula");
        }
    }

    public void setValidateName(boolean b) {
        this.validateName = b;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
