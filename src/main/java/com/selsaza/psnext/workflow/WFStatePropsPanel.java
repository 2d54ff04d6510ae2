/*
 * Edits the name, initial and final flags, and notes of the selected workflow node. Some changes
 * reach the node immediately and the rest on save. onNodeChanged stores the node, and updateState
 * copies its values into the controls with the name listener detached, so the copy is not taken as
 * a user edit. Typing in the name field runs applyName, which rejects a name that findNodeByName
 * finds on another node and otherwise renames the node and repaints it in the network view and
 * tree. Checkbox clicks change the start node or terminal flag at once. save repeats these steps,
 * rejects a blank name and writes the notes.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.event.DocumentEvent;

public class WFStatePropsPanel extends WFPanel implements ActionListener {
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("workflow.WFStatePropsPanel");
    public static final String title = bundle.getString("State_Properties");

    private Component parent;
    private Sandbox sandbox;
    /**
     * Workflow used for name lookups and for reading and setting the start node.
     */
    public WorkFlowItem item;
    public WorkFlowNode node;
    private boolean readOnly;
    private int stateId;
    private ExtGridBagLayout layout = new ExtGridBagLayout();

    private ExtJLabel nameLabel = new ExtJLabel();
    private PopupMenuTextField nameField = new PopupMenuTextField();
    /**
     * Kept in a field so updateState can detach and reattach it.
     */
    private javax.swing.event.DocumentListener nameListener;
    /**
     * Set only by setNetworkView, which must be called before any rename or checkbox click,
     * because those paths call the view without a null check.
     */
    private WorkFlowNetworkView networkView;
    private ExtJTextArea notesArea = new ExtJTextArea();
    private javax.swing.JScrollPane notesScroll = new javax.swing.JScrollPane();
    private ExtJTitledPanel notesPanel = new ExtJTitledPanel();
    private ExtJCheckBox finalCheckBox = new ExtJCheckBox();
    private ExtJCheckBox initialCheckBox = new ExtJCheckBox();

    public WFStateTreePanel treePanel;


    /**
     * node is null during construction, so updateState ends in setFormEnabled(false), which clears
     * and disables the controls.
     */
    public WFStatePropsPanel(Component parent, WFStateTreePanel treePanel, Sandbox sandbox, WorkFlowItem item, int stateId, boolean readOnly) {
        super();

        this.parent = parent;
        this.treePanel = treePanel;
        this.sandbox = sandbox;
        this.item = item;
        this.readOnly = readOnly;
        this.stateId = stateId;

        buildUi();

        // set initial enabled state
        nameLabel.setEnabled(!readOnly);
        nameField.setEnabled(!readOnly);
        updateState();

        validate();
        repaint();
    }


    private void buildUi() {

        setName("panelWFStateProps");
        nameField.setName("tfStateName");
        setLayout(layout);

        nameLabel.setBundleText(bundle, "State_Name_");
        nameLabel.setLabelFor(nameField);

        nameField.setResourceKey(null);
        nameField.setColumns(20);

        nameListener = new javax.swing.event.DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Each event with a non-empty change runs applyName, so every keystroke renames
                // the node. Example: typing "ab" calls applyName twice, first with "a" and then
                // with "ab".
                if (e.getLength() > 0) {
                    applyName();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (e.getLength() > 0) {
                    applyName();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (e.getLength() > 0) {
                    applyName();
                }
            }
        };
        nameField.getDocument().addDocumentListener(nameListener);

        initialCheckBox.setTextFromBundle(bundle, "Initial_state");
        initialCheckBox.setName("chkInitialState");
        initialCheckBox.addActionListener(this);

        finalCheckBox.setTextFromBundle(bundle, "Final_state");
        finalCheckBox.setName("chkFinalState");
        finalCheckBox.addActionListener(this);


        notesArea.setCaretPosition(0);
        notesScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        notesScroll.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        notesScroll.setViewportBorder(BorderFactory.createLoweredBevelBorder());
        notesArea.setText("");
        notesArea.setLineWrap(true);
        notesArea.setWrapStyleWord(true);
        notesArea.setMargin(new Insets(4,4,4,4));
        setNotesEditable(!readOnly);
        notesScroll.add(notesArea, null);
        notesScroll.setViewportView(notesArea);

        notesPanel.setLayout(new ExtGridBagLayout());
        notesPanel.add(notesScroll,  new GridBagConstraints( 0, 0,
                                                             1, 1,
                                                             1.0, 1.0,
                                                             GridBagConstraints.CENTER,
                                                             GridBagConstraints.BOTH,
                                                             new Insets( 0, 0, 0, 0 ),
                                                             0, 0 ));

        notesPanel.setCompoundTitle(bundle,"Notes");

        // Row 0 has the label and a name field spanning two columns. Row 1 has the two checkboxes.
        // Row 2 has the notes panel spanning five columns with weight 1.0, so it takes the
        // remaining space.
        add(nameLabel,  new GridBagConstraints( 0, 0,
                                                1, 1,
                                                0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets( 6, 0, 6, 6 ),
                                                0, 0 ) );
        add(nameField,  new GridBagConstraints( 1, 0,
                                                2, 1,
                                                0.5, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets( 6, 6, 6, 6 ),
                                                0, 0 ) );

        add(initialCheckBox, new GridBagConstraints( 0, 1,
                                               1, 1,
                                               0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               new Insets( 6, 6, 6, 6 ),
                                               0, 0 ) );

        add(finalCheckBox, new GridBagConstraints( 1, 1,
                                               1, 1,
                                               0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               new Insets( 6, 6, 6, 6 ),
                                               0, 0 ) );

        add(notesPanel,  new GridBagConstraints( 0, 2,
                                                 5, 1,
                                                 1.0, 1.0,
                                                 GridBagConstraints.EAST,
                                                 GridBagConstraints.BOTH,
                                                 new Insets( 0, 0, 0, 0 ),
                                                 0, 0 ) );

    }


    public void setNetworkView(WorkFlowNetworkView networkView) {
        this.networkView = networkView;
    }

    @Override
    public void onNodeChanged(WorkFlowNode node) {
        this.node = node;
        updateState();
    }


    /**
     * Returns false only for a duplicate name. With no node, or an unchanged name, it returns true
     * and does nothing.
     */
    public boolean applyName() {
        boolean result = true;

        if(node != null) {
            // if the name is unique, then update the node
            if (item.findNodeByName(nameField.getText(), node) != null) {
                // On a duplicate the node keeps its old name, and focus returns to the field so
                // the user can correct it.
                MessageDialog.showNotice(bundle, "State_names_must_be_unique_0", new Object[] {nameField.getText()});
                nameField.requestFocus();
                result = false;
            } else if(node.getName().equals(nameField.getText()) == false) {
                node.setName9(nameField.getText());
                // Repaints only this node's bounds, then refreshes the tree label so both views
                // show the new name.
                networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
                treePanel.refreshStateLabel();
            }
        }

        return result;
    }


    /**
     * Clears every control, then sets its enabled state. updateState calls this only when node is
     * null, so the listener's applyName call for the cleared name does nothing.
     */
    public void setFormEnabled(boolean enabled) {
        nameField.setText("");
        initialCheckBox.setSelected(false);
        finalCheckBox.setSelected(false);
        setNotes("");

        nameLabel.setEnabled(enabled);
        nameField.setEnabled(enabled);
        initialCheckBox.setEnabled(enabled);
        finalCheckBox.setEnabled(enabled);
        notesArea.setEnabled(enabled);
        notesScroll.setEnabled(enabled);
        setNotesEditable(enabled);
        repaint();
    }


    public void updateState() {
        boolean enabled = !readOnly;
        if(node != null) {
            // setText replaces content with a remove followed by an insert. With the listener
            // attached, each of these would run applyName against the new node, the first time
            // with an empty name.
            nameField.getDocument().removeDocumentListener(nameListener);
            nameField.setText(node.getName());
            nameField.getDocument().addDocumentListener(nameListener);

            WorkFlowNode startNode = item.getStartNode();
            // Initial is ticked only when this exact node is the workflow's start node.
            if(startNode != null && startNode == node) {
                initialCheckBox.setSelected(true);
            } else {
                initialCheckBox.setSelected(false);
            }

            // if the node is terminal
            finalCheckBox.setSelected(node.isTerminal());

            setNotes(node.getDescription());

            nameLabel.setEnabled(enabled);
            nameField.setEnabled(enabled);
            initialCheckBox.setEnabled(enabled);

            // Final can be changed only when the panel is editable and the node is not a leaf.
            finalCheckBox.setEnabled(enabled && !(node.isLeaf()) );
            notesScroll.setEnabled(enabled);
            notesArea.setEnabled(enabled);
            setNotesEditable(enabled);
        } else {
            setFormEnabled(false);
        }

        // The panel's own enabled state follows readOnly whether or not a node is selected.
        setEnabled(!readOnly);
        repaint();
    }


    @Override
    public void actionPerformed(ActionEvent e) {

        // Clicks are ignored while no node is selected.
        if(node != null) {

            if (e.getSource() == initialCheckBox) {
                if (initialCheckBox.isSelected()) {
                    // the checkbox has been selected.  So set a new start node of this node
                    item.setStartNode(node);
                    // Refreshes the whole view rather than only this node's bounds.
                    networkView.refresh();
                } else {
                    // the checkbox has been unselected.  so de-set the old start node
                    WorkFlowNode startNode = item.getStartNode();
                    // Unticking clears the start node only if this node is it; otherwise the
                    // current start node is left unchanged.
                    if(startNode != null && startNode == node) {
                        item.setStartNode((WorkFlowNode)null);
                    }
                    // repaint the changed node
                    networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
                }
            } else if (e.getSource() == finalCheckBox) {
                // update the terminal property of this node to match the checkbox status
                node.setTerminal(finalCheckBox.isSelected());
                networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
            }
        }
    }


    public void setNotesEditable(boolean editable) {
        notesArea.setEditable(editable);
    }


    public void setNotes(String notes) {
        notesArea.setText(notes);
        notesArea.setCaretPosition(0);
    }


    public String getNotes() {
        return notesArea.getText();
    }


    @Override
    public boolean save() {
        // Only a blank name stops early. A duplicate name makes applyName return false, but the
        // terminal flag, start node and notes are still written. Example: an empty name returns
        // false, and nothing after the check is written.
        boolean result = true;

        if(node != null) {
            result = applyName();   // this will warn if there are duplicate names

            if(nameField.getText() == null || nameField.getText().length() == 0){
                MessageDialog.showError(bundle, "State_names_must_not_be_blank");
                nameField.requestFocus();
                result = false;
                return result;
            }

            // Notes are read here and written last, after the flags.
            String notes = getNotes();

            // update the terminal property of this node to match the checkbox status
            node.setTerminal(finalCheckBox.isSelected());

            // set the start node to this node if it is selected otherwise clear the start node if necessary
            if (initialCheckBox.isSelected()) {
                // the checkbox has been selected.  So set a new start node
                item.setStartNode(node);
            } else {
                WorkFlowNode startNode = item.getStartNode();
                if(startNode != null && startNode == node) {
                    // the checkbox has been unselected.  so de-set the start node
                    item.setStartNode((WorkFlowNode)null);
                }
            }

            node.setDescription(notes);
        }

        return result;
    }


}
