/*
 * Modal editor for one workflow. The constructor clones the given item into a working copy, and
 * both the drawing panel and the state-definition panel edit that copy. On OK, actionPerformed
 * checks the name against the sandbox's workflow list and commits the state panel. It then checks
 * for unique state names, a start node, orphan nodes, end states and missing responsible ACLs, and
 * stops at the first failure. Only when every check passes is the copy written back into the
 * original and saved set. Cancel and closing the window only dispose the dialog, so the copy is
 * dropped; chooseEmailItem is a separate static helper for picking an email template.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailNamedItemList;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A dialog which allows the editing of a WorkFlowItem.
 * includes:
 * a field for the workflow name; an instance of <code>WFDrawPanel</code>
 * for drawing the workflow's nodes; an instance of 
 * <code>WFStateDefPanel</code> for setting the state-specific properties.
 *
 * @see WorkFlowItem
 */

public class WorkFlowDialog extends ExtJDialog
implements ActionListener {
    /**
     * Shared bundle for the title, button texts and validation messages; chooseEmailItem also
     * passes it to the email manager dialog.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WorkFlowDialog");

    private Sandbox sandbox;
    private WorkFlowItem originalItem;
    private WorkFlowItem editedItem;
    /**
     * Set only after a successful OK, so isSaved lets the caller tell a save from a cancel or
     * close.
     */
    private boolean saved = false;
    /**
     * The constructor always overwrites this; the values 22 and 17 pick which confirmation text
     * the ACL check in actionPerformed shows.
     */
    private int entityType = 22;

    private javax.swing.JPanel mainPanel = new javax.swing.JPanel();
    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

    private ExtJSplitPane splitPane;
    private WFStateDefPanel statePanel;
    public WFDrawPanel drawPanel;

    private javax.swing.JPanel buttonPanel = new JPanel();
    private JPanel extraPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    private JPanel namePanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();

    private ExtJLabel nameLabel = new ExtJLabel();
    private PopupMenuTextField nameField = new PopupMenuTextField();

    /**
     * readOnly is passed to both panels, disables the name row, hides OK and turns Cancel into the
     * default Close button.
     */
    public WorkFlowDialog(Sandbox sandbox, int entityType, WorkFlowItem originalItem, boolean readOnly) {
        super(Client.getMainFrame(), true);
        setName("dlgGenWorkFlow");
        this.entityType = entityType;
        setBundleTitle(bundle, "0_Workflow", new Object[]{ Global.getViewName(sandbox, entityType)});
        this.sandbox = sandbox;
        this.originalItem = originalItem;
        // Working copy built with a fresh map; originalItem changes only through copyFrom at the
        // end of a successful OK.
        this.editedItem = (WorkFlowItem)originalItem.cloneWithMap(new HashMap());
        // statePanel is created first because drawPanel is given it along with the same edited
        // copy.
        statePanel = new WFStateDefPanel(this, sandbox, editedItem, readOnly);
        drawPanel = new WFDrawPanel(sandbox, editedItem, statePanel, readOnly);
        // buildLayout must run before pack and before the divider code below, which reads the
        // splitPane it creates; the fixed 950 by 950 size then replaces the packed size.
        buildLayout();
        pack();
        setSize(new Dimension(950,950));

        nameField.setText(editedItem.getName());
        nameLabel.setEnabled(!readOnly);
        nameField.setEnabled(!readOnly);

        if (readOnly) {
            okButton.setVisible(false);
            cancelButton.setBundleText(bundle, "Close");
            getRootPane().setDefaultButton(cancelButton);
        }
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        // Closing from the window frame goes to getFieldData, which only disposes, so edits are
        // dropped just as with Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                getFieldData();
            }
        });

        // Puts the divider at 35% of the pane height minus the divider, giving the drawing panel
        // the smaller top part; for example (900 - 10) * 0.35 = 311 pixels.
        int dividerAtTop = (int)((splitPane.getBounds().getHeight() - splitPane.getDividerSize()) * 0.35);
        splitPane.setDividerLocation(dividerAtTop);
    }

    /**
     * Builds three rows in mainPanel: the name row, the split pane, which is the only row with
     * vertical weight and so takes any extra height, and the right-aligned buttons.
     */
    private void buildLayout() {
        nameLabel.setName("labelWFName");
        nameField.setName("tfWFName");
        namePanel.setLayout(new ExtGridBagLayout());
        nameLabel.setBundleText(bundle, "Name_");
        nameLabel.setLabelFor(nameField);
        nameField.setResourceKey((String) null);
        nameField.setColumns(20);
        namePanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        namePanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        // Empty label with all the horizontal weight pushes the name field to the left at its 20
        // columns.
        namePanel.add(new ExtJLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

        bottomPanel.setLayout(new ExtGridBagLayout());
        bottomPanel.add(statePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

        splitPane = new ExtJSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        splitPane.add(drawPanel, JSplitPane.TOP);
        splitPane.add(bottomPanel, JSplitPane.BOTTOM);
        // When the dialog is resized, extra height is shared equally between the drawing panel and
        // the state panel.
        splitPane.setResizeWeight(0.5);

        splitPane.setContinuousLayout(true);

        // Button panel
        buttonPanel.setLayout(buttonLayout);
        okButton.setBundleText(bundle, "OK");
        cancelButton.setBundleText(bundle, "Cancel");
        helpButton.setBundleText(bundle, "Help");
        // The GridLayout row count stays at its default of 1, which takes precedence over the
        // column count, so the three buttons sit in one row.
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(5);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // OK is the default button unless the constructor later makes Cancel the default in
        // read-only mode.
        getRootPane().setDefaultButton(okButton);

        // Put everything together.
        mainPanel.setLayout(mainLayout);
        mainPanel.add(namePanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(splitPane,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(buttonPanel,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(mainPanel);
    }

    /** Handles the OK, Cancel and Help buttons.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        boolean success = true;
        if (event.getSource() == okButton) {
            // The name is trimmed before both checks and before it is stored, so surrounding
            // spaces never reach the item.
            String name = nameField.getText().trim();
            if (name.length() == 0) {
                MessageDialog.showNotice(bundle, "Blank_name_not_allowed_");
            }
            else if (getItemList().findByName(name, originalItem) != null) {
                Object[] params = {name};
                MessageDialog.showNotice(bundle, "There_is_already", params);
            } else {
                editedItem.setName(name);
                // Pushes the state panel's pending edits into the copy; on failure the dialog
                // stays open and nothing is saved, although the copy already has the new name.
                if (!statePanel.commitActive())
                    return;

                // Check that there are no 2 state with the same name
                for (int i = 0; i < editedItem.nodes.size(); i++) {
                    WorkFlowNode node = (WorkFlowNode)editedItem.nodes.get(i);
                    // findNodeByName is given the node itself as its second argument, and any
                    // non-null result stops the save and shows that state's name.
                    if (editedItem.findNodeByName(node.getName(), node) != null) {
                        MessageDialog.showNotice(bundle, "Non_Unique_state_0", new Object[]{node.getName()});
                        return;
                    }
                }

                // Without a start node, use the single unreferenced node
                List<WorkFlowNode> goodStarters = editedItem.getUnreferencedNodes();
                // goodStarters is read before any start node is set and is reused below to guard
                // the orphan check. For example, two unreferenced nodes and no start node give
                // size 2, so the user must pick the initial state.
                if (editedItem.getStartNode() == null) {
                    if (goodStarters == null || goodStarters.size() != 1) {
                        MessageDialog.showNotice(bundle, "Select_initial_state");
                        return;
                        }
                    editedItem.setStartNode((WorkFlowNode)goodStarters.get(0));
                    }

                // Orphan nodes prevent saving; list those without a second ACL
                List<WorkFlowNode> orphans = editedItem.getOrphanNodes();
                // A null result from getUnreferencedNodes skips this check; the node list is
                // framed by the Bad_starter_states and Bad_starter_states2 texts.
                if (goodStarters != null && orphans.size() > 0) {
                    String message = bundle.getString("Bad_starter_states");
                    for (int ix1 = 0; ix1 < orphans.size(); ix1++) {
                        WorkFlowNode node = (WorkFlowNode)orphans.get(ix1);
                        if (node.getSecondAcl() == null || node.getSecondAcl().isEmpty())
                            message += "   " + node.getDisplayName() + "\n";
                    }
                    MessageDialog.showMessage(message + bundle.getString("Bad_starter_states2"));
                    return;
                }

                // Check that there is a final node
                List<WorkFlowNode> endStates = editedItem.getActiveNodes();
                // A null or empty result from getActiveNodes means there is no final state, and
                // the save stops.
                if (endStates == null || endStates.size() == 0) {
                    MessageDialog.showNotice(bundle, "Select_final_state");
                    return;
                }

                // Warn about non-leaf states that have no responsible ACL
                if (editedItem.getFormDisplayAcl() == null) {
                    String lanes = bundle.getString("No_RespACL_states");
                    boolean missingAcls = false;
                    for (int ix1 = 0; ix1 < editedItem.nodes.size(); ix1++) {
                        WorkFlowNode node = (WorkFlowNode)editedItem.nodes.get(ix1);
                        if (!node.isLeaf()) {
                            if (node.getSecondAcl() == null || node.getSecondAcl().isEmpty()) {
                                missingAcls = true;
                                lanes += "   " + node.getDisplayName() + "\n";
                            }
                        }
                    }
                    if (missingAcls) {
                        String message = lanes + "\n";
                        // 1 cancels the save; other entity types always cancel
                        int answer = 1;
                        // For types 22 and 17 the user decides through a confirm dialog, and each
                        // type has its own closing text from the bundle.
                        if (entityType == 22)
                            answer = MessageDialog.showConfirm(message + bundle.getString("No_Doc_RespACL_states2"));
                        else
                        if (entityType == 17)
                            answer = MessageDialog.showConfirm(message + bundle.getString("No_Issue_RespACL_states2"));
                        else
                            MessageDialog.showMessage(this
                                , message + bundle.getString("No_Obj_RespACL_states2"), 0);
                        if (answer == 1)
                            return;
                        }
                    }

                // The drawing panel's node styles are stored in the global user options before the
                // copy-back; this step is skipped when no options are loaded.
                UserOptions options = Client.getUserOptions();
                if (options != null)
                    options.getGlobalOptions().setNodeStyles(drawPanel.getStyles());

                if (success) {
                    // copyFrom moves the validated copy into the caller's item, and saved then
                    // lets isSaved report the save.
                    originalItem.copyFrom(editedItem);
                    saved = true;
                    dispose();
                    }
                } // valid name
            }

        else if (event.getSource() == cancelButton)
            dispose();
        else if (event.getSource() == helpButton) {
            if (entityType == 22 || entityType == 17) {
                }
            // Help always opens the dlgWorkFlow page, whatever the entity type.
            setHelpPage("dlgWorkFlow");
            showHelp();
            }
        }

    /**
     * Runs on window close and returns true after disposing; the field values are never copied
     * here, because only OK writes back to originalItem.
     */
    public boolean getFieldData() {
        // WorkFlow state data isn't really modified until it's actually saved.
        dispose();
        return true;
        }

    public int getEntityType() {
        return this.entityType;
        }

    /**
     * The workflow list for this dialog's entity type, used by OK for the duplicate-name check.
     */
    public WorkFlowItemList getItemList() {
        return sandbox.getWorkFlowItemList(entityType);
        }

    // The workflow ACLs depend on the entity type
    public WorkFlowACLList getAclList() {
        return sandbox.getWorkFlowSetup().getPermissionList(entityType);
        }

    /**
     * The second ACL list for the same entity type, taken from getTypeOneAclList of the workflow
     * setup.
     */
    public WorkFlowACLList getOtherAclList() {
        return sandbox.getWorkFlowSetup().getTypeOneAclList(entityType);
        }

    /**
     * Show a dialog for choosing an email template, and return it.
     * @return The Email Item chosen, or null if none was selected.
     */
    public static MutableNamedItem chooseEmailItem(Sandbox sandbox, int entityId, Object init) {
        MutableNamedItem result = null;
        String key = "";
        String helpPage = null;
        // For entity ids other than 22, 17, 1 or a negative id, payload stays empty in the title
        // and helpPage stays null.
        String payload = "";

        if (entityId == 22) {
            payload = Global.getViewName(sandbox, entityId);
            helpPage = "dlgEmailManager";
            }
        else if (entityId == 17) {
            payload = Global.getViewName(sandbox, entityId);
            helpPage = "dlgEmailManager";
            }
        else if (entityId == 1) {
            payload = Global.getViewName(sandbox, entityId);
            helpPage = "dlgEmailManager";
            }
        else if (entityId < 0) {
            // Negative ids also call getMetaClass with the id widened to long before the view name
            // lookup.
            sandbox.getMetaClass((long) entityId);
            payload = Global.getViewName(sandbox, entityId);
            helpPage = "dlgEmailManager";
            }
        EmailNamedItemList listToUse = sandbox.getEmailItemList(entityId);
        EmailNamedItem selectedItem = null;
        if (init instanceof EmailNamedItem)
            selectedItem = (EmailNamedItem)init;
        // If the current user does not hold the sandbox lock, the dialog shows a new
        // EmailNamedItemList built from the sandbox list, and a temporary item with id -99 passed
        // in as init is inserted into it.
        boolean useTemp = !sandbox.getLock().isLockedByCurrentUser();

        if (useTemp) {
            listToUse = new EmailNamedItemList(listToUse);
            if (selectedItem != null
            && selectedItem.getInternalId()==-99) {
                // If the item is in the list with a different name, rename this item
                if (listToUse.getByName(init.toString()) != null)
                    selectedItem.setName("<"+selectedItem.getName()+">");
                listToUse.insertSorted(selectedItem);
                }
            }

        NamedItemListDialog dialog = new NamedItemListDialog(sandbox,
            bundle, "0_EmailMgrDlg_title", new Object[]{ payload }, listToUse, null );
        // init preselects an entry only when it is an EmailNamedItem; otherwise nothing is
        // selected.
        dialog.setSelectedItem(selectedItem);
        dialog.setHelpPage(helpPage);
        dialog.show();
        // The method returns null unless OK was pressed.
        if (dialog.isOkPressed()) {
            EmailNamedItem item = (EmailNamedItem)dialog.getSelectedItem();
            // In the lock-free case, a list the user edited gives the chosen item the same -99 id
            // as the item inserted above.
            if (useTemp && dialog.isDirty()) {
                if(item.getInternalId()!=-99) {
                    item.setInternalId(-99); // temporary
                    }
                }
            result = item;
            }
        return result;
    }

    public boolean isSaved() {
        return saved;
        }
}
