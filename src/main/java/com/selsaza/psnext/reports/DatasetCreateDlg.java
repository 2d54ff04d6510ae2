/*
 * Modal dialog that edits three values passed in by the caller (a field limit, a no-limit flag and
 * a report choice) and hands them back through public fields. The constructor sets the controls
 * from the arguments. OK, which is also the default button, copies the controls back and sets
 * confirmed. Cancel only disposes the dialog. Because the dialog is modal, the caller reads
 * confirmed and the fields once setVisible returns.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how report data sets are made automatically: the most fields a data set may hold (or no
 * limit), and whether all reports or only the selected ones get data sets.
 */
public class DatasetCreateDlg extends JDialog {

    private static final long serialVersionUID = 1L;

    public static final ResourceBundle messages = ExtResourceBundle.forBaseName("reports.DatasetCreateDlg");

    /** Set when the user pressed OK. */
    public boolean confirmed = false;
    /**
     * These three keep their constructor values unless OK was pressed.
     */
    public int fieldLimit;
    public boolean createAll;
    public boolean createSelected;

    private final JSpinner limitSpinner;
    private final JCheckBox noLimitCheck = new JCheckBox(messages.getString("No_field_limit"));
    private final JRadioButton allReportsRadio = new JRadioButton(messages.getString("All_reports"));
    private final JRadioButton selectedReportsRadio = new JRadioButton(messages.getString("Selected_reports"));

    public DatasetCreateDlg(int fieldLimit, boolean createAll, boolean createSelected) {
        setTitle(messages.getString("Title"));
        setModal(true);
        this.fieldLimit = fieldLimit;
        this.createAll = createAll;
        this.createSelected = createSelected;

        // The model allows 1 to 10000 in steps of 1. The start value is raised to at least 1
        // because the model rejects a value below its minimum, so a passed limit of 0 shows as 1.
        limitSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, fieldLimit), 1, 10000, 1));
        noLimitCheck.setSelected(createAll);
        // The spinner starts disabled while no limit is chosen, and the listener keeps it in step
        // after that.
        limitSpinner.setEnabled(!createAll);
        noLimitCheck.addActionListener(e -> limitSpinner.setEnabled(!noLimitCheck.isSelected()));

        ButtonGroup group = new ButtonGroup();
        group.add(allReportsRadio);
        group.add(selectedReportsRadio);
        // When createSelected is true the first button is selected, and onOk reads createSelected
        // from that same button, so the value comes back unchanged if the radios are left alone.
        allReportsRadio.setSelected(createSelected);
        selectedReportsRadio.setSelected(!createSelected);

        JPanel limitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        limitPanel.add(new JLabel(messages.getString("Fields_per_data_set")));
        limitPanel.add(limitSpinner);

        JPanel center = new JPanel(new GridLayout(0, 1));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        center.add(limitPanel);
        center.add(noLimitCheck);
        center.add(allReportsRadio);
        center.add(selectedReportsRadio);

        JButton ok = new JButton(messages.getString("OK"));
        JButton cancel = new JButton(messages.getString("Cancel"));
        ok.addActionListener(e -> onOk());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void onOk() {
        // The spinner is read even when no limit is checked, so callers tell the two cases apart
        // through createAll.
        fieldLimit = ((Number) limitSpinner.getValue()).intValue();
        createAll = noLimitCheck.isSelected();
        createSelected = allReportsRadio.isSelected();
        confirmed = true;
        dispose();
    }
}
