/*
 * Shows a modal dialog that edits one report cell and writes the user's choices back into that
 * cell when OK is pressed. Every public constructor passes its arguments, with defaults for the
 * rest, to the private constructor, which stores the context and builds the widgets. A text cell
 * gets a plain text row, and any other cell gets a field combo whose list comes from provider()
 * and whose selection comes from editedField(). OK records undo, copies each widget into the cell,
 * sets applied, calls the apply provider if there is one and then closes the dialog. Cancel only
 * closes it, so the cell stays as it was.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one cell of a report: the field it shows (or its text), its comment, whether users can
 * enter its value, and its format. The owner may be told to apply the changes before the dialog
 * closes.
 */
public class ReportEditCellDlg extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The bundle supplies the window title, the row labels, the check box label and the button
     * captions that buildUi uses.
     */
    public static final ResourceBundle messages = ExtResourceBundle.forBaseName("reports.ReportEditCellDlg");

    /** Set when the user confirmed the changes. */
    public boolean applied = false;

    private final Sandbox sandbox;
    private final Cell cell;
    private final Line parentLine;
    private final Cell gridCell;
    private final ReportComponent reportViewer;
    private final ApplyActionProvider applyProvider;
    private final Criteria criteria;
    /** 0 everything may change, 1 the field is fixed by the block level, 2 the field is fixed by the block. */
    private final int editBlock;
    private final int editMode;
    /**
     * Passed to the format panel together with the cell's own format. Only the constructors that
     * take a FormatInfo set it; the others pass null.
     */
    private final FormatInfo blockFormat;

    private final JComboBox fieldCombo = new JComboBox();
    private final JTextField textField = new JTextField(25);
    private final JTextField commentField = new JTextField(25);
    private final JCheckBox editableCheck = new JCheckBox(messages.getString("Editable"));
    /**
     * Stays null when format editing is not allowed or the cell has no format. onOk checks for
     * null before it reads a format back.
     */
    private FormatInfoPanel formatPanel;

    /**
     * This constructor has no block format, apply provider or criteria, and allows both format and
     * field editing. A nonzero editBlock still locks the field combo.
     */
    public ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, Line parentLine, int editBlock, Cell gridCell,
            ReportComponent reportViewer, int editMode) {
        this(parent, sandbox, cell, parentLine, editBlock, gridCell, reportViewer, editMode, null, null, null, true, true);
    }

    /**
     * Builds a dialog with no parent and no parent line. editBlock is 0, so the field combo stays
     * enabled.
     */
    public ReportEditCellDlg(Sandbox sandbox, Cell cell, Cell gridCell, ReportComponent reportViewer) {
        this(null, sandbox, cell, null, 0, gridCell, reportViewer, 0, null, null, null, true, true);
    }

    public ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, FormatInfo format, int editBlock, ReportComponent reportViewer,
            ApplyActionProvider applyProvider) {
        this(parent, sandbox, cell, null, editBlock, null, reportViewer, 0, format, applyProvider, null, true, true);
    }

    public ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, FormatInfo format, int editBlock, ReportComponent reportViewer,
            ApplyActionProvider applyProvider, boolean allowFormat, boolean allowField) {
        this(parent, sandbox, cell, null, editBlock, null, reportViewer, 0, format, applyProvider, null, allowFormat, allowField);
    }

    public ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, FormatInfo format, int editBlock, ReportComponent reportViewer,
            ApplyActionProvider applyProvider, Criteria criteria) {
        this(parent, sandbox, cell, null, editBlock, null, reportViewer, 0, format, applyProvider, criteria, true, true);
    }

    public ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, FormatInfo format, ReportComponent reportViewer,
            ApplyActionProvider applyProvider) {
        this(parent, sandbox, cell, null, 0, null, reportViewer, 0, format, applyProvider, null, true, true);
    }

    private ReportEditCellDlg(JDialog parent, Sandbox sandbox, Cell cell, Line parentLine, int editBlock, Cell gridCell,
            ReportComponent reportViewer, int editMode, FormatInfo blockFormat, ApplyActionProvider applyProvider, Criteria criteria,
            boolean allowFormat, boolean allowField) {
        // The cast picks the Window overload of the JDialog constructor, which accepts a null
        // parent. APPLICATION_MODAL blocks the rest of the application until the dialog is
        // disposed.
        super((Window) parent, messages.getString("Title"), ModalityType.APPLICATION_MODAL);
        this.sandbox = sandbox;
        this.cell = cell;
        this.parentLine = parentLine;
        this.editBlock = editBlock;
        this.gridCell = gridCell;
        this.reportViewer = reportViewer;
        this.editMode = editMode;
        this.blockFormat = blockFormat;
        this.applyProvider = applyProvider;
        this.criteria = criteria;
        // A block that fixes the field (editBlock 1 or 2) disables the combo even when allowField
        // is true. For example, allowField true with editBlock 1 gives false.
        buildUi(allowFormat, allowField && editBlock == 0);
        // pack runs after the widgets are added so the window fits them. A null parent centres the
        // dialog on the screen.
        pack();
        setLocationRelativeTo(parent);
    }

    /** The field the combo edits: for a field name header, the field it names. */
    private Field editedField() {
        // A header cell holds a FieldNameField, and the combo must select the field that header
        // names, not the header itself.
        return cell.getField() instanceof FieldNameField ? ((FieldNameField) cell.getField()).field : cell.getField();
    }

    /** The fields of the provider of the edited field; a header naming none offers its block's fields. */
    private FieldListProvider provider() {
        Field field = editedField();
        // The provider id is -1 when there is no field. The next step replaces it with the block's
        // provider only for a header that names no field, when a parent line with a block is
        // known.
        int providerId = field != null ? field.getProviderId() : -1;
        if (field == null && cell.getField() instanceof FieldNameField && parentLine != null && parentLine.getBlock() != null)
            providerId = parentLine.getBlock().getProviderId();
        // A report's own field list comes before the sandbox's list for the same provider id.
        if (reportViewer != null && reportViewer.getReport() != null)
            return reportViewer.getReport().fieldListFor(sandbox, providerId);
        return sandbox.getFieldListProvider(providerId);
    }

    private void buildUi(boolean allowFormat, boolean allowField) {
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;

        if (cell.isTextCell()) {
            textField.setText(cell.getDisplayText());
            addRow(fields, c, 0, messages.getString("Text"), textField);
        } else {
            FieldListProvider flp = provider();
            // With no provider, the combo keeps its default model. The current field is still
            // selected below.
            if (flp != null)
                fieldCombo.setModel(new FieldListModel(flp, criteria));
            fieldCombo.setSelectedItem(editedField());
            // A disabled combo still shows the current field. onOk ignores the combo while it is
            // disabled.
            fieldCombo.setEnabled(allowField);
            addRow(fields, c, 0, messages.getString("Field"), fieldCombo);
        }
        commentField.setText(cell.getText());
        addRow(fields, c, 1, messages.getString("Comment"), commentField);
        editableCheck.setSelected(cell.editable);
        // Text cells cannot be marked editable. The check box is greyed out, but onOk still copies
        // its state into cell.editable.
        editableCheck.setEnabled(!cell.isTextCell());
        c.gridx = 1;
        c.gridy = 2;
        fields.add(editableCheck, c);

        JPanel center = new JPanel(new BorderLayout());
        center.add(fields, BorderLayout.NORTH);
        // The format panel is added only when format editing is allowed and the cell already has a
        // format.
        if (allowFormat && cell.getFormat() != null) {
            formatPanel = new FormatInfoPanel(0);
            formatPanel.loadFormat(cell.getFormat(), blockFormat);
            center.add(formatPanel, BorderLayout.CENTER);
        }

        JButton ok = new JButton(messages.getString("OK"));
        JButton cancel = new JButton(messages.getString("Cancel"));
        ok.addActionListener(e -> onOk(e));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(ok);
    }

    /**
     * The label goes in column 0 at its natural size and the component goes in column 1, stretched
     * across it. fill is set back to NONE at the end because the caller reuses c to place the
     * editable check box.
     */
    private static void addRow(JPanel p, GridBagConstraints c, int row, String label, Component comp) {
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        p.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        p.add(comp, c);
        c.fill = GridBagConstraints.NONE;
    }

    /** Puts the edits into the cell, records them for undo and lets the owner apply them. */
    private void onOk(ActionEvent e) {
        // Undo is recorded before anything changes, so undoing brings back the cell as it was when
        // the dialog opened.
        cell.recordUndo();
        // A text cell takes the new text. Another cell changes its field only when the combo is
        // enabled and holds a Field; otherwise the field stays as it was.
        if (cell.isTextCell()) {
            cell.updateTextValue(textField.getText());
        } else if (fieldCombo.isEnabled() && fieldCombo.getSelectedItem() instanceof Field) {
            Field chosen = (Field) fieldCombo.getSelectedItem();
            // A header keeps its pattern and gets a new FieldNameField for the chosen field, so it
            // still shows as a header.
            if (cell.getField() instanceof FieldNameField)
                cell.setField(new FieldNameField(chosen, ((FieldNameField) cell.getField()).pattern));
            else
                cell.setField(chosen);
        }
        cell.setText(commentField.getText());
        cell.editable = editableCheck.isSelected();
        // The format is written only when the panel exists and returns one.
        if (formatPanel != null && formatPanel.getFormat() != null)
            cell.setFormat(formatPanel.getFormat(), true, true, true, true, false);
        applied = true;
        // The owner is told to apply while the dialog is still open. applied is already true at
        // that point.
        if (applyProvider != null)
            applyProvider.apply(e);
        dispose();
    }
}
