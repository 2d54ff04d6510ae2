/*
 * Shows a modal dialog with a checkbox tree of values and returns the set of keys the user chose
 * to suppress. The constructor copies the suppressed set of the given SuppressableValues and
 * builds one leaf per map entry. Each leaf holds a ValueData whose state starts from that copy. On
 * OK, actionPerformed clears the copy and walks the tree to refill it from the leaf states, and
 * callers then read isOkPressed and getSuppressedKeys. With inverse set, a checked leaf means
 * suppressed rather than shown.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.TriStateCheckBoxTree;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog for choosing which values are suppressed
 *
 */
public class SuppressedValuesDialog extends ExtJDialog implements ActionListener {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.SuppressedValuesDialog");
    private JPanel mainPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton(messages, "CancelBtn");
    private ExtJButton okButton = new ExtJButton(messages, "OKBtn");
    private ExtJButton helpButton = new ExtJButton(messages, "HelpBtn");
    public TriStateCheckBoxTree valueTree;
    private Map valueMap;
    public HashSet suppressedKeys;
    /**
     * Set only when OK passes the at-least-one check; Cancel leaves it false.
     */
    private boolean okPressed = false;
    /**
     * Holds the warning text itself, shown as is by showWarningText: the first constructor passes
     * text already looked up under AtLeastOneMsg, and null turns the check off.
     */
    private String atLeastOneMessage;

    private boolean inverse = false;

    public SuppressedValuesDialog(SuppressableValues values, boolean readOnly) {
        this(values, messages, "ValueTitle", messages.getString("AtLeastOneMsg"), ImageUtil.loadIcon("object.png"), readOnly);
        setHelpPage("dlgValues");
    }

    public SuppressedValuesDialog(SuppressableValues values, ResourceBundle messages, String dlgTitleKey, String atLeastOneResKey, Icon icon, boolean readOnly) {
        this(values, messages, dlgTitleKey, atLeastOneResKey, icon, readOnly, false);
    }

    public SuppressedValuesDialog(SuppressableValues values, ResourceBundle messages, String dlgTitleKey, String atLeastOneResKey, Icon icon, boolean readOnly, boolean inverse) {
        super(Util.getMainFrame(), messages, dlgTitleKey, true);

        valueMap = values.getValueMap();
        suppressedKeys = values.getSuppressed();
        // Cloning keeps tree changes and the refill on OK away from the caller's set; when there
        // is no suppressed set, a small empty one is used.
        suppressedKeys = suppressedKeys != null ? (HashSet) suppressedKeys.clone() : new HashSet(5);
        atLeastOneMessage = atLeastOneResKey;
        // suppressedKeys must be ready before the loop below, because each ValueData reads it to
        // pick its starting state.
        this.inverse = inverse;

        valueTree = new TriStateCheckBoxTree(icon, readOnly);
        DefaultMutableTreeNode dataRoot = new DefaultMutableTreeNode();
        for (Iterator iter = valueMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry element = (Map.Entry) iter.next();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ValueData(element, inverse));
            dataRoot.add(node);
        }
        valueTree.setModel(new DefaultTreeModel(dataRoot));
        // The root is a hidden holder, so the values show as a flat list of top-level leaves.
        valueTree.setRootVisible(false);

        buildDialog();

        // A read-only dialog hides OK, never listens to it and makes Cancel the default button,
        // relabeled as Close.
        if (readOnly) {
            okButton.setVisible(false);
            cancelButton.setResourceText(SuppressedValuesDialog.messages, "CloseBtn");
            getRootPane().setDefaultButton(cancelButton);
        } else {
            okButton.addActionListener(this);
            getRootPane().setDefaultButton(okButton);
        }

        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        pack();
    }

    /**
     * Build the dialog
     */
    public void buildDialog() {
        setName("dlgSuppressedValues");
        valueTree.setName("trTriStateValues");

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new ExtGridBagLayout());
        mainPanel.setBorder(new EmptyBorder(new Insets(6, 6, 6, 6)));

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // The tree takes all spare space in row 0; the button row below keeps its height and sits
        // at the right.
        mainPanel.add(new JScrollPane(valueTree),
                new GridBagConstraints(0, 0, 1, 1, 1, 1
                        , GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                        new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(buttonPanel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0
                        , GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(6, 6, 6, 6), 0, 0));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == okButton) {
            // collect the suppressed keys from the tree states
            suppressedKeys.clear();
            collectSuppressed((DefaultMutableTreeNode) valueTree.getModel().getRoot());
            // Rejects a choice that suppresses everything: with three values all suppressed, 3 >=
            // 3 shows the warning and the dialog stays open, although suppressedKeys already holds
            // the new set.
            if (atLeastOneMessage != null && suppressedKeys.size() >= valueMap.size()) {
                MessageDialog.showWarningText(this, atLeastOneMessage);
            } else {
                okPressed = true;
                dispose();
            }
        } else if (evt.getSource() == cancelButton) {
            dispose();
        } else if (evt.getSource() == helpButton) {
            showHelp();
        }

    }

    /**
     * Recurses down to the leaves; in normal mode only state 0 counts as suppressed, in inverse
     * mode only state 1, and a leaf in any other state is never added.
     */
    private void collectSuppressed(DefaultMutableTreeNode node) {
        if (node.isLeaf()) {
            ValueData vd = (ValueData) node.getUserObject();
            if (inverse && vd.state == 1) suppressedKeys.add(vd.entry.getKey());
            else if (!inverse && vd.state == 0) suppressedKeys.add(vd.entry.getKey());
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                collectSuppressed((DefaultMutableTreeNode) node.getChildAt(i));
            }
        }
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public HashSet getSuppressedKeys() {
        return suppressedKeys;
    }

    public class ValueData implements TriStateCheckBoxTree.StateData {
        public int state;
        public Map.Entry entry;

        /**
         * Turns membership in suppressedKeys into a tree state: normally a suppressed key starts
         * at 0 and any other key at 1, while inverse swaps them, so an unchanged tree gives back
         * the same keys on OK.
         */
        public ValueData(Map.Entry entry, boolean inverse) {
            if (inverse)
                state = suppressedKeys.contains(entry.getKey()) ? 1 : 0;
            else
                state = suppressedKeys.contains(entry.getKey()) ? 0 : 1;

            this.entry = entry;
        }

        @Override
        public String toString() {
            // The leaf label is the text of the map value, while collectSuppressed gathers the
            // entry's key.
            return entry.getValue().toString();
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void setState(int state) {
            this.state = state;
        }
    }
}
