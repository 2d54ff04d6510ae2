package com.selsaza.psnext.projectplanner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks which data sets the project data generation job makes (a check box per data set flag of
 * {@link GenerateProjectDataJob}). After show(), {@link #accepted} tells whether the user
 * confirmed and {@link #datasets} holds the chosen flags.
 */
public class GenerateProjectDataDlg extends JDialog {

    public static final long serialVersionUID = 1L;

    /** the data set flags, in display order, with their bundle keys */
    private static final int[] FLAGS = {1, 2, 4, 128, 256, 64, 512};
    private static final String[] KEYS = {"DS", "EF", "TF", "CDW", "CDP", "PP", "PER"};

    /** true when the dialog was closed with OK */
    public boolean accepted;
    /** the chosen data set flags */
    public int datasets;

    private final JCheckBox[] boxes = new JCheckBox[FLAGS.length];

    /**
     * @param datasets the flags chosen at first
     * @param deferred true when the job is queued for later execution
     */
    public GenerateProjectDataDlg(int datasets, boolean deferred) {
        setModal(true);
        this.datasets = datasets;
        ResourceBundle messages = GenerateProjectDataJob.messages;
        setTitle(messages.getString("Generate_project_data"));
        JPanel flagsPanel = new JPanel(new GridLayout(0, 1));
        flagsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        for (int i = 0; i < FLAGS.length; i++) {
            boxes[i] = new JCheckBox(messages.getString(KEYS[i]), (datasets & FLAGS[i]) != 0);
            flagsPanel.add(boxes[i]);
        }
        if (deferred) {
            flagsPanel.add(new JLabel(messages.getString("Deferred_note")));
        }
        JButton ok = new JButton(messages.getString("OK"));
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int flags = 0;
                for (int i = 0; i < FLAGS.length; i++) {
                    if (boxes[i].isSelected()) {
                        flags |= FLAGS[i];
                    }
                }
                GenerateProjectDataDlg.this.datasets = flags;
                accepted = true;
                dispose();
            }
        });
        JButton cancel = new JButton(messages.getString("Cancel"));
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                accepted = false;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(flagsPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
