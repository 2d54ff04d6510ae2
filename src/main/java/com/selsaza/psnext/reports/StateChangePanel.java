/*
 * Shows the workflow state of one data provider and builds one clickable button for each action
 * that the provider's current workflow node offers. The constructor keeps the provider and also
 * holds it as a WorkFlowInfoProvider when it implements that interface. jbInit sets up the grid
 * and calls buildButtons, which returns the count kept for getRowCount. buildButtons picks an icon
 * set by provider type, reads the workflow item, state and node, and adds a status label, the
 * action buttons and a filler label, recording each button's text. A click either shows the
 * action's unmet conditions or, after an optional revert confirmation, passes an action index to
 * applyAction.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.FlatIconLabelButton;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * As an EditableFieldModel the panel reports every field as not editable.
 */
public class StateChangePanel extends JPanel implements EditableFieldModel {
    public static final long serialVersionUID = -5052090187844448574L;

    private static Log log = Log.getLoggerFor(StateChangePanel.class);
    /**
     * Holds every status, button and dialog string used below, looked up by keys such as
     * "Workflow_not_in_use".
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.StateChangePanel");

    private ExtGridBagLayout layout = new ExtGridBagLayout();
    /**
     * One label, reused for whichever status message the build branch chooses; each branch adds it
     * at most once.
     */
    public ExtJLabel statusLabel = new ExtJLabel();

    /**
     * issue, forumFile and issueType are set only by buildButtons, and only when the provider is
     * an IssueObject or a ForumFile.
     */
    public IssueObject issue = null;
    public ForumFile forumFile = null;
    public IssueTypeObject issueType = null;
    public int index = 0;
    private FieldDataProvider dataProvider = null;
    /**
     * Non-null only when the provider implements WorkFlowInfoProvider; while it is null,
     * buildButtons adds nothing and returns 0.
     */
    private WorkFlowInfoProvider workFlowProvider = null;
    /**
     * Written only through the static setActionInProgress, from the button listener.
     */
    private boolean actionInProgress = false;
    /**
     * HTML text of each action button in build order; it is cleared before the loop fills it.
     */
    private Vector buttonTexts = new Vector();
    /**
     * Count returned by buildButtons: grid rows in vertical mode, grid columns in horizontal mode,
     * with the trailing filler included.
     */
    private int rowCount = 0;
    /**
     * Action icon height plus 8 pixels, so a 16-pixel icon gives 24.
     */
    private int rowHeight = 0;
    private boolean vertical = true;

    /**
     * Creates a panel that lays out its action buttons vertically.
     * 
     * @param dataProvider
     */
    public StateChangePanel(FieldDataProvider dataProvider)
    {
        // Delegates with vertical set to true.
        this(dataProvider, true);
    }

    public StateChangePanel(FieldDataProvider dataProvider, boolean vertical) {
        this.dataProvider = dataProvider;
        // Any other provider type leaves workFlowProvider null, so the panel stays empty.
        if (dataProvider != null  &&  (dataProvider instanceof WorkFlowInfoProvider)) {
            this.workFlowProvider = (WorkFlowInfoProvider) dataProvider;
        }
        this.vertical = vertical;
        
        try {

            // The content is built once, here; an exception is reported and the panel keeps
            // whatever was added before the failure.
            jbInit();
            this.validate();
        }
        catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization error in StateChangePanel");
            return;
        }
    }

    public Dimension getMinimumSize ()
    {
        Dimension preferredSize = super.getPreferredSize();
        return super.getMinimumSize();
    }
    public Dimension getPreferredSize ()
    {
        int iWidth = getWidth();
        Dimension preferredSize = super.getPreferredSize();
        return preferredSize;
    }
    public Dimension getMaximumSize ()
    {
        int iWidth = getWidth();
        Dimension preferredSize = super.getMaximumSize();
        // Keeps the inherited maximum width but caps the height at 32767, so a parent layout may
        // stretch the panel vertically.
        return new Dimension (preferredSize.width, 32767);
    }

    /**
     * Component initialization.
     * 
     * @exception java.lang.Exception if the initialization fails
     */
    private void jbInit() throws Exception
    {
        setName("panelStateChange");
        this.setBackground(Color.white);
        this.setOpaque(true);
        this.setLayout(layout);
        // Keeps the count that buildButtons returns, so getRowCount can report it.
        rowCount = buildButtons(vertical);
    }

    public int getRowCount() {
        return rowCount;
    }

    public Vector getButtonTexts() {
        // Returns the same Vector the panel fills, not a copy.
        return buttonTexts;
    }

    public String getProviderLabel (FieldDataProvider provider) {
        // Looks up the display name of the provider's view by its id in the current session; the
        // status texts use it as a prefix.
        return Global.getViewName(Util.getSession(), provider.getFieldDataProviderId());
    }
    /**
     * Builds the status label and one button per workflow action.
     * 
     * @return the number of rows used
     */
    private int buildButtons (boolean vertical)
    {
        if (workFlowProvider == null) 
            return 0;
        
        final Font boldFont = new Font ("Dialog", Font.BOLD, 12);
        final Font font = new Font ("Dialog", Font.PLAIN, 12);

        // isStateChangeAllowed is false unless the provider reports itself as active. The message
        // goes in row 0 and an empty label in row 1. With weights of 1.0 that label takes the
        // spare space and holds the message at the top left, though 0 is still returned.
        if (!isStateChangeAllowed()) {
            statusLabel.setBundleText(resourceBundle,"State_change_not_allowed_");
            this.add(statusLabel,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 12, 6, 0), 0, 0));
            this.add(new JLabel(),
                    new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));
            
            return 0;
        }
        
        int rowCount = 0;
        // Stays empty unless the provider is an issue; it is then appended to every button text.
        String imageText = "";
        
        // Create image data.
        //---------------------
        String localPath = "";
        // These issue icons are the default. The ForumFile, Project and ViewFieldDataProvider
        // branches replace all eight, so issues and any other provider type keep them. The first
        // matching instanceof wins.
        ImageIcon icoStateActionButton = ImageUtil.loadIcon(localPath + "issuestatechanged.png");
        ImageIcon icoStateChange = ImageUtil.loadIcon(localPath + "issuestatechange.png");
        ImageIcon icoStateChangeDNot = ImageUtil.loadIcon(localPath + "issuestatechangednot.png");
        ImageIcon icoStateChangeNot = ImageUtil.loadIcon(localPath + "issuestatechangenot.png");
        ImageIcon icoStateClosed = ImageUtil.loadIcon(localPath + "issuestateclosed.png");
        ImageIcon icoStateClose = ImageUtil.loadIcon(localPath + "issuestateclose.png");
        ImageIcon icoStateFlagD = ImageUtil.loadIcon(localPath + "issuestateflagd.png");
        ImageIcon icoStateFlag = ImageUtil.loadIcon(localPath + "issuestateflag.png");
        
        // Get or set additional data.
        //-----------------------------------------
        if (this.dataProvider instanceof IssueObject) {
            IssueObject issue = (IssueObject) this.dataProvider;
            this.issue = issue;

            issueType = Util.getSession().getIssueType();
            // Refreshes the state and loads details before the image text and workflow state are
            // read, so the buttons show current data.
            this.issue.refreshState(Util.getSession(), false);
            this.issue.loadDetails(Util.getSession());
            imageText = this.issue.getImageText();
        }
        else if ( this.dataProvider instanceof ForumFile) {
            this.forumFile = (ForumFile) this.dataProvider;
            this.issueType = Util.getSession().getIssueType();
            this.forumFile.updateWorkflowState(Util.getSession(), false);
            icoStateActionButton = ImageUtil.loadIcon(localPath + "docstatechanged.png");
            icoStateChange = ImageUtil.loadIcon(localPath + "docstatechange.png");
            icoStateChangeDNot = ImageUtil.loadIcon(localPath + "docstatechangednot.png");
            icoStateChangeNot = ImageUtil.loadIcon(localPath + "docstatechangenot.png");
            icoStateClosed = ImageUtil.loadIcon(localPath + "docstateclosed.png");
            icoStateClose = ImageUtil.loadIcon(localPath + "docstateclose.png");
            icoStateFlagD = ImageUtil.loadIcon(localPath + "docstateflagd.png");
            icoStateFlag = ImageUtil.loadIcon(localPath + "docstateflag.png");

        }
        else if (this.dataProvider instanceof Project){
            icoStateActionButton = ImageUtil.loadIcon(localPath + "projectstatechanged.png");
            icoStateChange = ImageUtil.loadIcon(localPath + "projectstatechange.png");
            icoStateChangeDNot = ImageUtil.loadIcon(localPath + "projectstatechangednot.png");
            icoStateChangeNot = ImageUtil.loadIcon(localPath + "projectstatechangenot.png");
            icoStateClosed = ImageUtil.loadIcon(localPath + "projectstateclosed.png");
            icoStateClose = ImageUtil.loadIcon(localPath + "projectstateclose.png");
            icoStateFlagD = ImageUtil.loadIcon(localPath + "projectstateflagd.png");
            icoStateFlag = ImageUtil.loadIcon(localPath + "projectstateflag.png");
        }
        else if (this.dataProvider instanceof ViewFieldDataProvider){
            icoStateActionButton = ImageUtil.loadIcon(localPath + "udcstatechanged.png");
            icoStateChange = ImageUtil.loadIcon(localPath + "udcstatechange.png");
            icoStateChangeDNot = ImageUtil.loadIcon(localPath + "udcstatechangednot.png");
            icoStateChangeNot = ImageUtil.loadIcon(localPath + "udcstatechangenot.png");
            icoStateClosed = ImageUtil.loadIcon(localPath + "udcstateclosed.png");
            icoStateClose = ImageUtil.loadIcon(localPath + "udcstateclose.png");
            icoStateFlagD = ImageUtil.loadIcon(localPath + "udcstateflagd.png");
            icoStateFlag = ImageUtil.loadIcon(localPath + "udcstateflag.png");
        }
        
        // Taken from whichever action icon set was chosen above.
        rowHeight = (icoStateActionButton.getIconHeight() + 8);
        // button panel.
        //-------------------
        if (workFlowProvider != null) {
            statusLabel.setFont(font);
            WorkFlowItem workFlowItem = workFlowProvider.getItem(Util.getSession());
            // When there is no workflow item, a generic message is replaced by a provider-specific
            // one. The workflow label is appended only for a provider id of 0 or more. The message
            // goes in row 0 and a filler spanning three columns in row 1, and 1 is returned.
            if (workFlowItem == null) {
                String statusText = resourceBundle.getString("Workflow_not_in_use");
                if (this.dataProvider != null) {
                    statusText = resourceBundle.getString("Workflow_not_in_use_for_") + getProviderLabel(this.dataProvider);
                }
                if (this.dataProvider.getFieldDataProviderId() >= 0) {
                    statusText = statusText + " " + workFlowProvider.getLabel();
                }
                statusLabel.setText (statusText);
                this.add (statusLabel,
                        new GridBagConstraints(0, rowCount, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 12, 6, 0), 0, 0));
                this.add(new JLabel(),
                 new GridBagConstraints(0, rowCount + 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));
                rowCount++;
            }
            else {
                statusLabel.setFont(boldFont);

                // If the state, the item or the node is null, no component is added and 0 is
                // returned.
                WorkFlowState workflowStatus = workFlowProvider.getState(Util.getSession());
                if (workflowStatus != null) {
                    WorkFlowItem workflowItem = workFlowProvider.getItem(Util.getSession());
                    if (workflowItem != null) {
                        // Lookup the corresponding WorkFlowItem's node based on
                        // the status item and display an approriate panel based
                        // on that status.
                        WorkFlowNode workflowNode = workflowItem.findNodeById(workflowStatus.getLatestNodeId());
                        if (workflowNode != null) {
                            // Check the node. If it has no actions,
                            // display a terminal status. Otherwise, show all
                            // possible actions.
                            if (workflowNode.getActions().size() > 0) {
                                String statusText = "";
                                if (this.dataProvider != null) {
                                    // Forum files, issues and providers with a negative id get
                                    // "state change" wording. Other providers get "cast vote"
                                    // wording with the workflow label and a trailing colon.
                                    if (this.dataProvider instanceof ForumFile  ||  this.dataProvider instanceof IssueObject  
                                            ||  this.dataProvider.getFieldDataProviderId() < 0) { 
                                        statusText = getProviderLabel (this.dataProvider)+resourceBundle.getString("_workflow_state_change_");
                                    }
                                    else 
                                        statusText = resourceBundle.getString("Cast_vote_for_") + getProviderLabel (this.dataProvider) + " " + workFlowProvider.getLabel() + ":";
                                }
                                // In the branch with actions the status label heads the buttons,
                                // which start on the following row.
                                statusLabel.setText (statusText);
                                this.add (statusLabel,
                                   new GridBagConstraints(0, rowCount, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 12, 6, 0), 0, 0));
                            }
                            else {
                                // A node with no actions gets a full-width message instead.
                                // rowCount is now 1, so the loop adds nothing and the filler lands
                                // in the next row.
                                String statusText = resourceBundle.getString("No_further_action_");
                                if (this.dataProvider != null) {
                                    statusText = resourceBundle.getString("No_further_action_for_") + getProviderLabel (this.dataProvider);
                                }
                                if (this.dataProvider.getFieldDataProviderId() >= 0) {
                                    statusText = statusText + " " + workFlowProvider.getLabel();
                                }
                                statusLabel.setText (statusText);
                                this.add (statusLabel,
                                   new GridBagConstraints(0, rowCount, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 12, 6, 12), 0, 0));
                                rowCount++;
                            }
                            // Cleared so the list holds only this build's buttons.
                            buttonTexts.clear();
                            // Iterate through the actions displaying an action
                            // button for each one.
                            int j = 1;
                            // The current user's recorded action in the latest state, if any; each
                            // action's index is compared with it to flag a request that is still
                            // pending.
                            WorkFlowState.RecordedAction requestedActionRecord = workflowStatus.getLatestState().findRecordedAction(Client.getCurrentUser().getInternalID());
                            WorkFlowAction workflowAction;
                            Iterator actionIterator = workflowNode.getActions().iterator();

                            // Build all the buttons into the containing panel,
                            // and record the text of each button.
                            while (actionIterator.hasNext()) {
                                // Incremented before placing. In vertical mode the counter is the
                                // row, so the first button sits in row 1 under the label. In
                                // horizontal mode it is the column, so buttons start at column 1
                                // of row 0.
                                rowCount++;
                                String conditions = null;
                                workflowAction = (WorkFlowAction) actionIterator.next();

                                FlatIconLabelButton actionButton = new FlatIconLabelButton(!vertical);
                                actionButton.setHighlighted (true);

                                try {
                                    // A satisfied action gets the close icon when the node from
                                    // its getNode is terminal, and the change icon otherwise. An
                                    // unsatisfied action gets the "not" icon and keeps its
                                    // condition text for the listener. Any Throwable is handled as
                                    // unsatisfied, with the error message as the condition.
                                    if (workflowAction.isSatisfied(Util.getSession(), dataProvider)) {
                                        if (workflowAction.getNode().isTerminal())
                                            actionButton.setIcon(icoStateClose);
                                        else
                                            actionButton.setIcon(icoStateChange);
                                    }
                                    else {
                                        conditions = workflowAction.describeConditions(Util.getSession(), dataProvider);
                                        actionButton.setIcon(icoStateChangeNot);
                                    }
                                }
                                catch (Throwable e) {
                                    conditions = resourceBundle.getString("Error_during_filter_check_") + e.getMessage();
                                    actionButton.setIcon(icoStateChangeNot);
                                }

                                String requestedText = "";
                                // Arrange for the proper name and any recorded
                                // data for a previously request but not
                                // completed action to be displayed.
                                boolean revertable = false;
                                // A pending request for this very action overrides the icon with
                                // the flag icon and marks the button revertable. The request date
                                // is formatted and wrapped in the markup strings from the bundle.
                                if (requestedActionRecord != null && requestedActionRecord.getActionType() == workflowAction.getActionIndex()) {
                                    actionButton.setIcon(icoStateFlag);
                                    revertable = true;
                                    java.util.Date date = new java.util.Date(requestedActionRecord.getDate().toMillis());
                                    requestedText = resourceBundle.getString("_B_FONT_COLOR_RED_Requested") + ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(date) + resourceBundle.getString("_FONT_B_");
                                }
                                // Each listener captures, at build time, the action index, the
                                // condition text (null when satisfied) and the revert flag.
                                actionButton.addActionListener(new ActionButtonListener(this, workflowAction.getActionIndex(), conditions, revertable));
                                // Component name is "b" followed by the action name, so an action
                                // "Approve" gives "bApprove".
                                String actionButtonName = "b" + workflowAction.getName();
                                actionButton.setName(actionButtonName);
                                actionButton.setFocusPainted(false);
                                
                                // HTML text: the bold action name, then the issue image text and
                                // any requested note.
                                String buttonText = resourceBundle.getString("_HTML_B_") + workflowAction.getName() + resourceBundle.getString("_B_")+ imageText+ requestedText + resourceBundle.getString("_HTML_");
                                actionButton.setText(buttonText);
                                buttonTexts.add (buttonText);
                                // Vertical mode places the button at column 0, spanning two
                                // columns; horizontal mode places it at column rowCount, row 0.
                                // Only the first button (j == 1) gets a 2-pixel top inset
                                // (vertical) or left inset (horizontal).
                                if (vertical)
                                    this.add(actionButton, new GridBagConstraints(0, rowCount, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets((j == 1 ? 2 : 0), 2, 6, 0), 0, 0));
                                else
                                    this.add(actionButton, new GridBagConstraints(rowCount, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, (j == 1 ? 2 : 0), 6, 12), 0, 0));

                                j++;

                                // Actions are disabled in this license mode.
                                if (Util.getSession().licenseMode == 256) {
                                    // The button stays added and listed, only disabled.
                                    actionButton.setEnabled(false);
                                }
                            }
                            // A trailing filler with weights of 1.0 absorbs the spare space, so
                            // the buttons stay packed, and it is counted too. For example, three
                            // actions in vertical mode give the label in row 0, buttons in rows 1
                            // to 3 and the filler in row 4, and 4 is returned.
                            if (vertical) {
                                JLabel lb = new JLabel();
                                rowCount++;
                                this.add(lb, new GridBagConstraints(0, rowCount, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0,0));
                            }
                            else {
                                JLabel lb = new JLabel();
                                rowCount++;
                                this.add(lb, new GridBagConstraints(rowCount, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0,0));
                            }
                        }
                    }
                }
            }
        }
        return rowCount;
    }

    private boolean isStateChangeAllowed() {
        if (this.workFlowProvider != null) {

            // A null reply counts as not allowed, so this returns true only with a provider whose
            // isActive3 returns TRUE.
            Boolean allowActions = this.workFlowProvider.isActive3();
            if (allowActions == null)
                return false;
            return allowActions.booleanValue();
        }
        return false;
    }
    public void applyAction (int action) {
        // Hands the action index (or -1 after a confirmed revert) to the provider's
        // isActionAllowed with the current session. Without a provider nothing happens.
        if (workFlowProvider != null) {
            workFlowProvider.isActionAllowed(Util.getSession(), action);
        }
    }

    /**
     * The Action Listener class that can set the requested status of the Issue
     * based on the button the user pushes.
     *  
     */
    private class ActionButtonListener implements java.awt.event.ActionListener
    {
        /**
         * Index passed to applyAction; it is replaced by -1 when the user confirms a revert.
         */
        private int actionIndex;
        /**
         * A non-empty condition means the action is not satisfied; a click then shows it instead
         * of applying anything.
         */
        public String condition = null;
        public boolean showRevert = false;
        public Component parent;
        public ActionButtonListener(Component parent, int actionIndex, String condition, boolean showRevert)
        {
            this.parent = parent;
            this.actionIndex = actionIndex;
            this.condition = condition;
            this.showRevert = showRevert;
        }
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            Util.registerActivity();
            setActionInProgress(StateChangePanel.this, true);

            // if node marks conditions and they aren't satisfied, display a
			// message.
            if (condition != null && condition.length () > 0) {
                boolean html = true;
                // The text is shown as HTML only when it starts with exactly "<HTML>", matched
                // case-sensitively.
                if (!condition.startsWith("<HTML>")) {
                    html = false;
                }
                ScrollableMsgDlg.showMessage(parent, condition, resourceBundle.getString("Button_condition_title"), 2, html);
            }
            else {
                if (showRevert) {
                    int result = MessageDialog.showConfirm(parent, resourceBundle, "Revert_workflow_message", "Revert_workflow_title");
                    // A result of 1 returns without applying any action.
                    if (result == 1) {
                        return;
                    }
                    actionIndex = -1;
                }
                applyAction(actionIndex);
            }
            setActionInProgress(StateChangePanel.this, false);
        }
    }
    // ////////////////////////////////////////////////////////////////////
    // EditableFieldModel methods

    @Override
    public boolean isEditable (FieldSandbox sandbox, FieldDataProvider dataProvider, Field field, Slot slot)
    {
        // Returns false for any sandbox, provider, field and slot.
        return false;
    }

    /**
     * Static setter that returns the flag it was given.
     */
    public static boolean setActionInProgress(StateChangePanel stateChangePanel, boolean flag)
    {
        stateChangePanel.actionInProgress = flag;
        return flag;
    }

}
