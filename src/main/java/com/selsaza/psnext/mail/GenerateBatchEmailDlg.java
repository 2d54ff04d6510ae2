/*
 * Shows a modal list of the sandbox's active batch e-mails, allows several to be selected, and
 * preselects those the job already had. Earlier choices are matched by name, not by object. OK
 * with at least one e-mail selected builds new job parameters, sets accepted and closes the
 * dialog. OK with nothing selected only warns and leaves the dialog open. Cancel closes it with
 * accepted false and result null.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.JOptionPane;

/**
 * Lets the user pick the batch e-mails that a batch e-mail job sends. The dialog is modal; after
 * show(), accepted tells whether OK was pressed and result holds the chosen e-mails.
 */
public class GenerateBatchEmailDlg extends ExtJDialog {

    /**
     * Loaded once when the class loads and shared by every instance, both for the title and for
     * the labels.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mail.GenerateBatchEmailDlg");

    /** true once the user confirmed the dialog. */
    public boolean accepted = false;

    /** The job parameters chosen (set when accepted). */
    public BatchEmailJob.Params result = null;

    /**
     * Holds CustomEmail objects; the renderer below shows their names.
     */
    private final JList emailList;

    /**
     * @param sandbox the current sandbox (its e-mail setup lists the batch e-mails)
     * @param params the job's current parameters, or null for a new job
     * @param readOnly true if only the time of the job may change (the jobs page is not in Edit
     * Mode): the choice is then fixed
     */
    public GenerateBatchEmailDlg(Sandbox sandbox, BatchEmailJob.Params params, boolean readOnly) {
        // The owner is the window active at that moment, and true makes the dialog modal.
        super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), true);
        setTitleFromBundle(bundle, "Dialog_title");
        setHelpPage("dlgGenerateBatchEmail");

        Vector emails = new Vector();
        Iterator it = sandbox.getEmailSetup().getBatchList().iterator();
        while (it.hasNext()) {
            CustomEmail email = (CustomEmail) it.next();
            // Inactive e-mails are left out. An e-mail the job had chosen that is now inactive is
            // neither shown nor preselected, and it is dropped if the user presses OK.
            if (email.isActive()) {
                emails.add(email);
            }
        }
        emailList = new JList(emails);
        emailList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        emailList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The name is shown instead of the object's toString. The cast means every list
                // item must be a CustomEmail.
                return super.getListCellRendererComponent(list, ((CustomEmail) value).getName(), index,
                        isSelected, cellHasFocus);
            }
        });
        // Selection follows the list's order. For example, list [A, B, C] with stored e-mails [C,
        // A] selects indices 0 and 2. Each list name must be non-null, because equals is called on
        // it.
        if (params != null && params.emails != null) {
            List<Integer> selected = new ArrayList<Integer>();
            for (int i = 0; i < emails.size(); i++) {
                String name = ((CustomEmail) emails.get(i)).getName();
                for (Object o : params.emails) {
                    if (name.equals(((CustomEmail) o).getName())) {
                        selected.add(i);
                        break;
                    }
                }
            }
            // setSelectedIndices needs a primitive array, so the boxed indices are copied over.
            int[] indices = new int[selected.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = selected.get(i);
            }
            emailList.setSelectedIndices(indices);
        }
        // A disabled list blocks changes, but the preselection is still shown, and OK still
        // returns it as the result.
        emailList.setEnabled(!readOnly);

        JPanel main = new JPanel(new BorderLayout(0, 6));
        main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        main.add(new JLabel(bundle.getString("Batch_emails")), BorderLayout.NORTH);
        main.add(new JScrollPane(emailList), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(bundle.getString("OK"));
        JButton cancel = new JButton(bundle.getString("Cancel"));
        buttons.add(ok);
        buttons.add(cancel);
        main.add(buttons, BorderLayout.SOUTH);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);
        getContentPane().add(main);
        pack();
        // Keeps at least 320 by 300 after pack; a larger preferred size is kept as it is.
        setSize(Math.max(getWidth(), 320), Math.max(getHeight(), 300));
        setLocationRelativeTo(getOwner());
    }

    private void onOk() {
        Object[] chosen = emailList.getSelectedValues();
        // Nothing is selected: the user gets a warning and the dialog stays open, with accepted
        // and result unchanged.
        if (chosen.length == 0) {
            JOptionPane.showMessageDialog(this, bundle.getString("Select_an_email"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Only emails is set on the new Params; nothing else from the params that were passed in
        // is copied here.
        result = new BatchEmailJob.Params();
        result.emails = new Vector();
        for (int i = 0; i < chosen.length; i++) {
            result.emails.add(chosen[i]);
        }
        // accepted is set only after result is filled, so accepted true means result is non-null.
        accepted = true;
        // Disposing ends the modal show, and control returns to the caller, which then reads
        // accepted and result.
        dispose();
    }
}
