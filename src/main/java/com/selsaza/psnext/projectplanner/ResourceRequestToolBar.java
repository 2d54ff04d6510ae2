/*
 * Builds a tool bar of resource-request actions, together with the dialogs and helpers those
 * actions open. Five status actions read the current selection from an IteratorProvider and keep
 * only requests in their allowed source states. Each one locks those requests and moves them to a
 * target state inside one undoable edit. A build action opens a dialog that groups the labor
 * assignments of selected projects or work-package tasks and turns each group into new requests
 * with summed effort. A truncate action opens a dialog that erases request and commitment schedule
 * data after a chosen day. ToolBarMap creates every action under a fixed negative id, and each
 * edit ends by firing a sandbox update with the code 101 that is also passed to the undo edit.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionProvider;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * ResourceRequestToolBar is a tool bar that contains the resource request actions.
 */

public class ResourceRequestToolBar extends ExtJToolBar {
    /**
     * Shared by every nested class for labels, tool tips, command names and error messages, so all
     * keys used here must exist in this one bundle.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.ResourceRequestToolBar");

    /**
     * Consecutive negative ids, from -300 to -294, that key the actions in ToolBarMap and in
     * tool-bar preferences; getDefaultActionIds lists them in this same order.
     */
    public static final Integer submitId = -300;
    public static final Integer recallId = -299;
    public static final Integer approveId = -298;
    public static final Integer reworkId = -297;
    public static final Integer reviseId = -296;
    public static final Integer buildRequestsId = -295;
    public static final Integer truncateId = -294;

    /**
     * Holds this bar's own action instances, built once per tool bar and bound to the sandbox and
     * provider passed to the constructor.
     */
    private ToolBarMap toolBarMap;
    /**
     * Collects the actions that were actually placed on the bar, so their enabled state can be
     * tracked and refreshed together.
     */
    private ExtActionList actionList;

    /**
     * The provider is stored by every action and asked for the selection each time an action runs
     * or re-checks itself, so the bar always works on the live selection and not on a snapshot.
     */
    public ResourceRequestToolBar(Sandbox sandbox, ToolBarPreference tbPref, IteratorProvider iteratorProvider) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        actionList = new ExtActionList();
        toolBarMap = new ToolBarMap(sandbox, iteratorProvider);
        // Lays out the bar's items from the map according to the preference; the loop below only
        // registers actions and does not add components itself.
        populate(toolBarMap, tbPref, true);
        // Walks the preference's item ids a second time so that only actions placed on the bar
        // join the action list; ids with no map entry give null and are skipped.
        ExtIterator iter = tbPref.itemIterator();
        for (iter.reset(); iter.hasNext();) {
            Object actionID = iter.next();
            Object action = toolBarMap.get(actionID);
            // An entry is either an action or a provider of one; any other item type, such as a
            // layout spacer that is neither, gets no enabled-state tracking.
            if (action instanceof ExtAction)
                actionList.addAction((ExtAction) action);
            else if (action instanceof ExtActionProvider)
                actionList.addAction(((ExtActionProvider) action).getExtAction());
        }
    }

    /**
     * Listening starts only once the bar becomes displayable and stops in removeNotify, so a bar
     * that is not shown does not keep re-checking its actions.
     */
    public void addNotify() {
        super.addNotify();
        actionList.startListening();
    }

    public void removeNotify() {
        super.removeNotify();
        actionList.stopListening();
    }

    /** Re-checks the actions' enabled state once the view's selection has changed. */
    public void selectionChanged() {
        actionList.updateLater();
    }

    /** the ids of the toolbar's request actions in their default order */
    public static List getDefaultActionIds() {
        // These are the seven action ids that ToolBarMap registers, in the order offered when no
        // other order is given.
        List list = new ArrayList();
        list.add(submitId);
        list.add(recallId);
        list.add(approveId);
        list.add(reworkId);
        list.add(reviseId);
        list.add(buildRequestsId);
        list.add(truncateId);
        return (list);
    }

    /**
     * Base class for actions that move requests between states. It combines three things: a status
     * filter, which decides both whether the action is enabled and which requests it touches; a
     * lock-then-set step for each request; and a single undo edit that covers the whole batch.
     * Subclasses add validation by overriding applyStatus, report errors by overriding
     * processRequests, and supply their command through getCommand.
     */
    static abstract class StatusAction extends ExtAction implements ClientCommandProvider {
        /**
         * Built from the statuses array in the constructor; it is the only filter between the raw
         * selection and the requests that get changed.
         */
        public Criteria criteria;
        public int[] statuses;
        public int targetStatus;
        /**
         * Set by applyStatus when any request cannot be locked. It is cleared at the start of each
         * processRequests call, so it reflects only the latest batch.
         */
        public boolean lockFailed;
        public IteratorProvider provider;
        public Sandbox sandbox;

        /**
         * The statuses parameter lists the states a request must be in to qualify, and
         * targetStatus is the state given to each request that qualifies and locks.
         */
        public StatusAction(ResourceBundle bundle, String nameKey, String tipKey, Icon icon, int[] statuses,
                int targetStatus, Sandbox sandbox, IteratorProvider iteratorProvider) {

            super(bundle, nameKey, tipKey, icon);
            this.statuses = statuses;
            this.targetStatus = targetStatus;
            this.sandbox = sandbox;
            this.provider = iteratorProvider;
            setKeepFocus(true);
            // The criteria keeps a reference to the same statuses array, so both the enabling
            // check and the execution use exactly these states.
            criteria = new StatusCriteria(statuses);
        }

        /**
         * The selection is filtered before the command runs, so rows that are not requests, or
         * requests in other states, never reach applyStatus.
         */
        public void actionPerformed(ActionEvent event) {
            CriteriaExtIterator iter = new CriteriaExtIterator(provider.getSelectedRequestsIterator(), criteria);
            try {
                // The iterator is passed as two arguments, and this action is passed as the
                // command provider; execute below casts its request argument to ExtIterator, which
                // matches the iterator given here. Command errors are reported, not rethrown.
                getCommand().execute(sandbox, this, iter, iter);
            }
            catch (ExtException ex) {
                ErrorProcessing.report(ex);
            }
        }

        /**
         * Enabled only when editing is allowed and at least one selected request is in a source
         * status. The iterator is reset first so the test starts from the beginning of the
         * filtered selection.
         */
        public void applyEnabled(ExtAction action) {
            if (Client.isEditingAllowed()) {
                ExtIterator iter = new CriteriaExtIterator(provider.getSelectedRequestsIterator(), criteria);
                iter.reset();
                action.setEnabled(iter.hasNext());
            }
            else {
                action.setEnabled(false);
            }
        }

        /**
         * Returns true only when the request map grants the lock. A refused lock leaves the
         * request untouched and sets a flag instead of throwing, so one locked request does not
         * stop the rest of the batch.
         */
        public boolean applyStatus(ResourceRequest req, int status) {
            if (sandbox.getRequestMap().tryLock(req)) {
                req.setState(status);
                // Marking the request as modified after the state change lets the changed state be
                // picked up as a pending change.
                req.markModified();
                return (true);
            }
            else {
                lockFailed = true;
                return (false);
            }
        }

        /**
         * The statuses argument is not read here, because the filtering was already done by the
         * criteria on the incoming iterator. Every request change happens between beginEdit and
         * endEdit, so the whole batch undoes as one step.
         */
        public void processRequests(ExtIterator requests, int[] statuses, int status) {
            lockFailed = false;
            sandbox.getUndoSupport().beginEdit("Update_Status", 101);
            for (requests.reset(); requests.hasNext();) {
                applyStatus((ResourceRequest) requests.next(), status);
            }
            sandbox.getUndoSupport().endEdit();
            // The lock notice is shown at most once per batch, after the undo edit is closed,
            // however many requests failed to lock.
            if (lockFailed) {
                MessageDialog.showNotice(resourceBundle, "LockRequestsErr");
            }
        }

        /**
         * The request argument must be the filtered ExtIterator that actionPerformed passes in.
         * The update fires after processRequests returns, even when some requests were skipped.
         */
        @Override
        public Object execute(Sandbox sandbox, Object request) throws ExtException {
            processRequests((ExtIterator) request, statuses, targetStatus);
            sandbox.getUpdateManager().fireUpdate(this, 101);
            return null;
        }

        /**
         * Each subclass returns its command from ClientCommands, and actionPerformed runs that
         * command against this action.
         */
        @Override
        public abstract ClientCommand getCommand();

        /**
         * Accepts an object only if it is a ResourceRequest whose current state equals one of the
         * listed statuses. For example, with statuses {0, 7}, a request in state 7 passes, while a
         * request in state 1 or any non-request object fails.
         */
        class StatusCriteria implements Criteria {
            public int[] statuses;

            public StatusCriteria(int[] statuses) {
                this.statuses = statuses;
            }

            /**
             * The copy shares the same statuses array instead of cloning it.
             */
            public Object clone() {
                return new StatusCriteria(statuses);
            }

            /**
             * Compares the current state on each call, so a request that was just moved to the
             * target state stops matching on the next enabling check.
             */
            public boolean accepts(Object obj) {
                if (obj instanceof ResourceRequest) {
                    ResourceRequest request = (ResourceRequest) obj;
                    for (int i = 0; i < statuses.length; ++i) {
                        if (request.getState() == statuses[i])
                            return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Moves requests from state 0 or 7 to state 1. It first refuses any request that has no
     * schedule slots, no organization, or an organization without document rights, and reports
     * each kind of refusal once per batch.
     */
    public static class SubmitAction extends StatusAction {
        /**
         * These three flags are reset at the start of processRequests and set by applyStatus, so
         * each error message appears at most once however many requests fail the same check.
         */
        public boolean noEffort;
        public boolean noOrganization;
        public boolean noRacPermission;

        public SubmitAction(Sandbox sandbox, IteratorProvider provider) {
            // The source states {0, 7} include 0, the target of RecallAction, and 7, the target of
            // ReviseAction, so requests sent back by either action can be submitted again.
            super(resourceBundle, "SubmitBtn", "SubmitToolTip", ImageUtil.loadMenuIcon("submitresrequest.png"),
                    new int[] { 0, 7 }, 1, sandbox, provider);
            setResourceKey("Submit");
            setPrimaryText("tbactionResourceRequestSubmit"); //$NON-NLS-1$
        }

        /**
         * The checks run in a fixed order and stop at the first one that fails, so a request with
         * no slots and no organization raises only the no-effort error. Locking happens only after
         * every check passes.
         */
        public boolean applyStatus(ResourceRequest req, int status) {
            if (req.getScheduleSlots().isEmpty()) {
                noEffort = true;
                return false;
            }
            else if (req.getOrganization() == null) {
                noOrganization = true;
                return false;
            }
            else if (!req.getOrganization().hasDocumentRights()) {
                noRacPermission = true;
                return false;
            }
            else
                return super.applyStatus(req, status);
        }

        /**
         * The flags must be cleared before super.processRequests runs, because applyStatus sets
         * them during that call. The errors are shown afterwards, following any lock notice.
         */
        public void processRequests(ExtIterator requests, int[] statuses, int status) {
            noEffort = false;
            noOrganization = false;
            noRacPermission = false;
            super.processRequests(requests, statuses, status);

            if (noEffort)
                Util.showError(resourceBundle, "RequestWithNoEffortErr");
            if (noOrganization)
                Util.showError(resourceBundle, "RequestWithNoOrgErr");
            if (noRacPermission)
                Util.showError(resourceBundle, "NoRacPermErr");
        }

        /**
         * This is the SUBMIT_REQUEST command; the nested MyCommand class declares the same code.
         */
        @Override
        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.SUBMIT_REQUEST));
        }

        /**
         * Describes the submit command: its code, its display name from the shared bundle, and one
         * reference field. All five command classes in this tool bar follow this same pattern and
         * return the same provider id.
         */
        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.SUBMIT_REQUEST);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMSubmit_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                // Index 0 and the bundle key for the field's default name match those used by
                // every other MyCommand here.
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Moves requests from state 1 back to state 0, the first of SubmitAction's source states. It
     * adds no checks beyond locking.
     */
    public static class RecallAction extends StatusAction {
        public RecallAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "Recall", "Recall_submitted_requests", ImageUtil.loadMenuIcon("recallresrequest.png"),
                    new int[] { 1 }, 0, sandbox, provider);
            setResourceKey("Recall");
            setPrimaryText("tbactionResourceRequestRecall"); //$NON-NLS-1$
        }

        @Override
        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.RECALL_REQUEST));
        }

        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.RECALL_REQUEST);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMRecall_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Moves requests from state 3 to state 4. After the lock succeeds, it checks every commitment
     * of the request and rolls the state back if any commitment fails.
     */
    public static class ApproveAction extends StatusAction {
        /**
         * Like SubmitAction's flags, these are reset in processRequests and read after the batch,
         * so each error shows at most once.
         */
        public boolean missingResource;
        public boolean commitNotInPerfOrg;

        public ApproveAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "ApproveBtn", "ApproveToolTip", ImageUtil.loadMenuIcon("approve.png"),
                    new int[] { 3 }, 4, sandbox, provider);
            setResourceKey("Approve");
            setPrimaryText("tbactionResourceRequestApprove"); //$NON-NLS-1$
        }

        /**
         * The super call locks the request, sets the new state and marks it modified. A failing
         * commitment then restores origStatus, so such a request keeps its old state even though
         * it was locked and marked.
         */
        @Override
        public boolean applyStatus(ResourceRequest req, int status) {
            // The state is saved before super.applyStatus changes it, because it is the only way
            // to roll back.
            int origStatus = req.getState();
            if (super.applyStatus(req, status)) {
                // When the parent of a request is the performing organizations model, it is used
                // to check commitment resources.
                PerformingOrgs.Model perfOrgs = req.getParent() instanceof PerformingOrgs.Model
                        ? (PerformingOrgs.Model) req.getParent() : null;
                // The loop stops at the first failing commitment. For example, if the second of
                // three commitments has no labor resource, the state is restored and the third
                // commitment is never looked at.
                ExtIterator iter = req.getCommitmentIterator();
                for (iter.reset(); iter.hasNext();) {
                    ResourceCommitment commit = (ResourceCommitment) iter.next();
                    if (commit.getLaborResource() == null) {
                        req.setState(origStatus);
                        missingResource = true;
                        return false;
                    }
                    else if (perfOrgs != null && !perfOrgs.includesResource(commit.getLaborResource())) {
                        // This check applies only when perfOrgs is not null. A request whose
                        // parent is not a PerformingOrgs.Model skips this check entirely.
                        req.setState(origStatus);
                        commitNotInPerfOrg = true;
                        return false;
                    }
                    else
                        continue;
                }
                return (true);
            }
            else
                return (false);
        }

        @Override
        public void processRequests(ExtIterator requests, int[] statuses, int status) {
            missingResource = false;
            commitNotInPerfOrg = false;
            // The error messages follow the lock notice, which super.processRequests shows first.
            super.processRequests(requests, statuses, status);
            if (missingResource)
                Util.showError(resourceBundle, "NullResErr");
            if (commitNotInPerfOrg)
                Util.showError(resourceBundle, "CommitNotInPerfOrgErr");
        }

        @Override
        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.APPROVE_REQUEST));
        }

        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.APPROVE_REQUEST);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMApprove_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Has the same source state {3} as ApproveAction but moves requests to state 5. It adds no
     * checks beyond locking.
     */
    public static class ReworkAction extends StatusAction {
        public ReworkAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "ReworkBtn", "ReworkToolTip", ImageUtil.loadMenuIcon("rednot.png"),
                    new int[] { 3 }, 5, sandbox, provider);
            setResourceKey("Rework");
            setPrimaryText("tbactionResourceRequestRework"); //$NON-NLS-1$
        }

        @Override
        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.REWORK_REQUEST));
        }

        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.REWORK_REQUEST);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMRework_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Also moves requests from state 3, but to state 7, which SubmitAction accepts as a source
     * state.
     */
    public static class ReviseAction extends StatusAction {
        public ReviseAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "Revise", "AllowRevisingDesc", ImageUtil.loadMenuIcon("revise.png"),
                    new int[] { 3 }, 7, sandbox, provider);
            setResourceKey("Revise");
            setPrimaryText("tbactionResourceRequestRevise"); //$NON-NLS-1$
        }

        @Override
        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.REVISE_REQUEST));
        }

        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.REVISE_REQUEST);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMRevise_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Unlike the status actions, this action is not a ClientCommandProvider. Running it only opens
     * the build dialog, which does all the work and owns the undo edit.
     */
    static class BuildRequestsAction extends ExtAction {
        public Sandbox sandbox;
        public IteratorProvider provider;

        public BuildRequestsAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "BuildReqBtn", "BuildReqToolTip", ImageUtil.loadMenuIcon("buildresrequest.png"));
            this.sandbox = sandbox;
            this.provider = provider;
            setResourceKey("BuildRequests");
            setKeepFocus(true);
            setPrimaryText("tbactionResourceRequestBuildRequests"); //$NON-NLS-1$
        }

        /**
         * The dialog shows itself from inside its constructor, so creating it is the whole action.
         */
        public void actionPerformed(ActionEvent event) {
            new ResourceRequestBuildDialog(sandbox, provider);
        }

        /**
         * Enabled when editing is allowed and at least one selected element is a Project or a
         * work-package Task; these are the two element types that buildRequests acts on. The loop
         * stops at the first such element.
         */
        public void applyEnabled(ExtAction action) {
            boolean enabled = false;
            if (Client.isEditingAllowed()) {
                ExtIterator iter = provider.getSelectedRequestsIterator();
                for (iter.reset(); iter.hasNext();) {
                    // The cast assumes every selected element is a FieldDataProvider.
                    FieldDataProvider elem = (FieldDataProvider) iter.next();
                    if (elem instanceof Project) {
                        enabled = true;
                        break;
                    }
                    else if (elem instanceof Task && ((Task) elem).isWorkPackage()) {
                        enabled = true;
                        break;
                    }
                }
            }
            action.setEnabled(enabled);
        }

    }

    /**
     * Runs the TRUNCATE_REQUESTS command on the whole selection. The command's execute opens
     * TruncateDialog, and the dialog does the truncation when its OK button is pressed.
     */
    public static class TruncateRequestsAction extends ExtAction implements ClientCommandProvider {
        public Sandbox sandbox;
        public IteratorProvider provider;

        public TruncateRequestsAction(Sandbox sandbox, IteratorProvider provider) {
            super(resourceBundle, "TruncateBtn", "TruncateToolTip", ImageUtil.loadMenuIcon("stoprescommit.png"));
            this.sandbox = sandbox;
            this.provider = provider;
            setKeepFocus(true);
            setResourceKey("TruncateRequests");
            setPrimaryText("tbactionResourceRequestTruncate"); //$NON-NLS-1$
        }

        /**
         * No status filter is applied here. Non-request elements are passed through and later
         * skipped by truncateRequests.
         */
        public void actionPerformed(ActionEvent event) {
            ExtIterator iter = provider.getSelectedRequestsIterator();
            try {
                getCommand().execute(sandbox, this, iter, iter);
            }
            catch (Throwable ex) {
                // Catches Throwable, not just ExtException, so any failure while running the
                // command, including one raised in the dialog, is reported instead of propagating.
                ErrorProcessing.report(ex);
            }
        }

        /**
         * Enabled when editing is allowed and any selected element is a ResourceRequest, whatever
         * its state.
         */
        public void applyEnabled(ExtAction action) {
            boolean enabled = false;
            if (Client.isEditingAllowed()) {
                ExtIterator iter = provider.getSelectedRequestsIterator();
                for (iter.reset(); iter.hasNext();) {
                    FieldDataProvider elem = (FieldDataProvider) iter.next();
                    if (elem instanceof ResourceRequest) {
                        enabled = true;
                        break;
                    }
                }
            }
            action.setEnabled(enabled);
        }

        /**
         * The request argument is the unfiltered selection iterator. The dialog keeps it and
         * resets it when it truncates.
         */
        public Object execute(Sandbox sandbox, Object request) throws ExtException {
            ExtIterator iter = (ExtIterator) request;
            TruncateDialog dlg = new TruncateDialog(sandbox, iter);
            dlg.show();
            return null;
        }

        public ClientCommand getCommand() {
            return (ClientCommands.getCommand(ClientCommands.TRUNCATE_REQUESTS));
        }

        public static class MyCommand extends ClientCommand {
            public Long getCommandCode() {
                return (ClientCommands.TRUNCATE_REQUESTS);
            }

            public String getCommandName() {
                return (ResourceRequestToolBar.resourceBundle.getString("PMTrunc_SimpleName"));
            }

            public void initialize(Sandbox sandbox) {
                addField(new CommandReferenceField(sandbox, 0, resourceBundle, "ResourceReq_defaultRefFieldName"));

            }

            public int getFieldDataProviderId() {
                return 20;
            }

        }

    }

    /**
     * Maps two persistent columns onto fields: the request's internal id and its state.
     */
    public static class ResourceRequestStatus extends PersistentObject {
        private long requestKey;
        private int statusCode;

        /**
         * processColumn returns the value that is stored back into each field. The key column is
         * passed true and the state column false.
         */
        public void processColumns(ProcessColControl colInfo) throws DBInterfaceException {
            requestKey = processColumn(colInfo, ResourceRequest.Table.internalIdColumn, requestKey, true);
            statusCode = processColumn(colInfo, ResourceRequest.Table.stateColumn, statusCode, false);
        }
    }

    /**
     * Collects matching, date range and time-scale options, then creates requests for the selected
     * projects and work-package tasks. Options are kept in a static field, so choices made here
     * carry over to the next time the dialog opens in the same running client.
     */
    public static class ResourceRequestBuildDialog extends ExtJDialog implements ActionListener {

        /**
         * Created once, on first use, from the sandbox at that time. Its default dates use that
         * sandbox's time zone and are not recomputed for later sandboxes.
         */
        private static Options options = null;

        private Sandbox sandbox;
        private IteratorProvider provider;
        private JPanel mainPanel = new JPanel();
        private ExtJCheckBox matchSkillsBox = new ExtJCheckBox();
        private ExtJRadioButton exactSkillsButton = new ExtJRadioButton();
        private ExtJRadioButton looseSkillsButton = new ExtJRadioButton();
        private ExtJCheckBox matchJobClassBox = new ExtJCheckBox();
        private ExtJRadioButton exactJobClassButton = new ExtJRadioButton();
        private ExtJRadioButton looseJobClassButton = new ExtJRadioButton();
        private ExtJLabel finishLabel = new ExtJLabel();
        private ExtJLabel startLabel = new ExtJLabel();
        private ExtJTextField startField = new ExtJTextField();
        private ExtJTextField finishField = new ExtJTextField();
        private ExtJButton startDotsButton = new ExtJButton();
        private ExtJButton finishDotsButton = new ExtJButton();
        private ExtJButton okButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();
        private ExtJLabel collectUsageLabel = new ExtJLabel();
        private ExtJComboBox collectUsageCombo = new ExtJComboBox();
        private ExtJCheckBox rangeSpansBox = new ExtJCheckBox();
        private ExtJComboBox recurringScaleCombo = new ExtJComboBox();

        /**
         * The constructor builds the layout, loads the current options into the controls, wires
         * the listeners and then shows the dialog. All request building happens later, in
         * actionPerformed.
         */
        public ResourceRequestBuildDialog(Sandbox sandbox, IteratorProvider provider) {
            super(Client.getMainFrame(), resourceBundle.getString("BuildReqDlg"), true);
            this.sandbox = sandbox;
            this.provider = provider;
            if (options == null)
                options = new Options(sandbox);
            // Despite its name, this call creates and lays out every control. It must run before
            // the controls are filled in below.
            getFieldData();

            Vector tsVector = new Vector();
            // Each element is read with current() before next() advances the iterator. The second
            // and minute scales are left out, so neither can be chosen for usage data or for
            // breaking ranges.
            ExtIterator scaleIter = TimeScale.iterator(false);
            for (scaleIter.reset(); scaleIter.hasNext();) {
                TimeScale ts = (TimeScale) scaleIter.current();
                if (!(ts == TimeScale.second || ts == TimeScale.minute))
                    tsVector.addElement(ts);
                scaleIter.next();
            }
            // The sandbox's custom time scales are appended after the built-in ones, so both
            // combos list built-in scales first.
            ExtIterator customIter = sandbox.getCustomTimeScales().extIterator();
            for (customIter.reset(); customIter.hasNext();) {
                tsVector.addElement(customIter.current());
                customIter.next();
            }
            // Both combos get models over the same Vector, so they offer identical choices.
            collectUsageCombo.setModel(new DefaultComboBoxModel(tsVector));
            collectUsageCombo.setSelectedItem(options.getScale());

            // A null break scale means the range is not split. The checkbox reflects this, and the
            // recurring combo still shows month, so it has a value when the box is ticked again.
            rangeSpansBox.setSelected(options.getBreakScale() != null);
            recurringScaleCombo.setModel(new DefaultComboBoxModel(tsVector));
            recurringScaleCombo.setSelectedItem(options.getBreakScale() != null ? options.getBreakScale()
                    : TimeScale.month);

            matchSkillsBox.setSelected(options.getMatchSkills());
            // The stored exact flags are loaded into the loose buttons, and the ok handler saves
            // them from the loose buttons. In matches(), a true flag is the one that widens the
            // test to overlap or related job classes.
            exactSkillsButton.setSelected(!options.getExactSkills());
            looseSkillsButton.setSelected(options.getExactSkills());
            matchJobClassBox.setSelected(options.getMatchJobClass());
            exactJobClassButton.setSelected(!options.getExactJobClass());
            looseJobClassButton.setSelected(options.getExactJobClass());
            startField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), options.getStartMillis()));
            finishField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), options.getFinishMillis()));
            // Runs once here so the radio buttons and the recurring combo start out in the right
            // enabled state; it runs again whenever one of the three checkboxes changes.
            updateEnabledState();

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
            matchSkillsBox.addActionListener(this);
            matchJobClassBox.addActionListener(this);
            startDotsButton.addActionListener(this);
            finishDotsButton.addActionListener(this);
            rangeSpansBox.addActionListener(this);
            // Since show() is called from the constructor, the caller gets back a dialog that is
            // already on screen.
            pack();
            show();
        }

        /**
         * Sets the component names and builds four stacked sections: dates with usage and
         * recurrence, job classification, skills, and the buttons. Each radio pair sits in its own
         * ButtonGroup, so only one button of the pair can be selected.
         */
        private void getFieldData() {
            setName("dlgResourceReqBuild");
            startField.setName("tfStart");
            finishField.setName("tfFinish");
            startDotsButton.setName("bStartDots");
            finishDotsButton.setName("bFinishDots");
            collectUsageCombo.setName("cbCollectUsageBy");
            rangeSpansBox.setName("chkRangeMultSpans");
            recurringScaleCombo.setName("cbRecurringScale");
            matchJobClassBox.setName("chkMatchJobClass");
            exactJobClassButton.setName("rbExactJobClass");
            looseJobClassButton.setName("rbLooseJobClass");
            matchSkillsBox.setName("chkMatchSkills");
            exactSkillsButton.setName("rbExactSkills");
            looseSkillsButton.setName("rbLooseSkills");

            mainPanel.setLayout(new ExtGridBagLayout());

            matchSkillsBox.setTextFromBundle(resourceBundle, "MatchSkills");
            ButtonGroup skillsBox = new ButtonGroup();
            skillsBox.add(exactSkillsButton);
            skillsBox.add(looseSkillsButton);
            exactSkillsButton.bindBundle(resourceBundle, "ExactSkills");
            looseSkillsButton.bindBundle(resourceBundle, "SkillsIntersect");
            ExtJTitledPanel skillsPanel = new ExtJTitledPanel();
            ExtGridBagLayout skllayout = new ExtGridBagLayout();
            skillsPanel.setTitleFromBundle(resourceBundle, "Skills");
            skillsPanel.setLayout(skllayout);
            // The checkbox is indented 6 pixels and the radio buttons below it 18 pixels, so the
            // options appear nested under the box that enables them.
            skillsPanel.add(matchSkillsBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
            skillsPanel.add(exactSkillsButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 18, 0, 6), 0, 0));
            skillsPanel.add(looseSkillsButton, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 18, 0, 6), 0, 0));

            matchJobClassBox.setTextFromBundle(resourceBundle, "JobClassMatch");
            ButtonGroup JobClassBox = new ButtonGroup();
            JobClassBox.add(exactJobClassButton);
            JobClassBox.add(looseJobClassButton);
            exactJobClassButton.bindBundle(resourceBundle, "ExactJobClass");
            looseJobClassButton.bindBundle(resourceBundle, "OneLevelJobClass");

            ExtJTitledPanel JobClassPanel = new ExtJTitledPanel();
            ExtGridBagLayout jbclayout = new ExtGridBagLayout();
            JobClassPanel.setTitleFromBundle(resourceBundle, "Job_Classification");
            JobClassPanel.setLayout(jbclayout);
            JobClassPanel.add(matchJobClassBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
            JobClassPanel.add(exactJobClassButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 18, 0, 6), 0, 0));
            JobClassPanel.add(looseJobClassButton, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 18, 0, 6), 0, 0));

            // Row 0 holds the start date, row 1 the finish date, row 2 the usage-scale panel and
            // row 3 the recurrence panel. The last two span all three columns.
            ExtJTitledPanel datePanel = new ExtJTitledPanel();
            datePanel.setTitleFromBundle(resourceBundle, "Date_range");
            datePanel.setLayout(new ExtGridBagLayout());

            startLabel.setBundleText(resourceBundle, "StartLbl");
            startLabel.setLabelFor(startField);
            startDotsButton.setMargin(new Insets(0, 0, 0, 0));
            startDotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            finishLabel.setBundleText(resourceBundle, "FinishLbl");
            finishLabel.setLabelFor(finishField);
            finishDotsButton.setMargin(new Insets(0, 0, 0, 0));
            finishDotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));

            JPanel commitPanel = new JPanel();
            commitPanel.setLayout(new ExtGridBagLayout());
            collectUsageLabel.setBundleText(resourceBundle, "CollectUsageData");
            collectUsageLabel.setLabelFor(collectUsageCombo);
            commitPanel.add(collectUsageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));
            commitPanel.add(collectUsageCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));

            // Groups the break-into-spans checkbox with the scale combo that it enables.
            ExtJTitledPanel recurPanel = new ExtJTitledPanel(resourceBundle, "RecurringRequests");
            recurPanel.setLayout(new ExtGridBagLayout());

            rangeSpansBox.setTextFromBundle(resourceBundle, "BreakIntoSpans");
            recurPanel.add(rangeSpansBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            recurPanel.add(recurringScaleCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

            datePanel.add(startLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            datePanel.add(startField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
            datePanel.add(startDotsButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));

            datePanel.add(finishLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            datePanel.add(finishField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
            datePanel.add(finishDotsButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));

            datePanel.add(commitPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
            datePanel.add(recurPanel, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

            // A one-row grid gives the OK, Cancel and Help buttons equal widths with 12 pixels
            // between them.
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridLayout(1, 3, 12, 0));
            okButton.setBundleText(resourceBundle, "OKBtn");
            cancelButton.setBundleText(resourceBundle, "CancelBtn");
            helpButton.setBundleText(resourceBundle, "HelpBtn");
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
            getContentPane().add(mainPanel);
            mainPanel.add(datePanel, new GridBagConstraints(/* x,y */0, 0, /* w,h */1, 1, /* weight */1.0, 0.0,
                    /* anchor, fill */GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,/* ends */
                    new Insets(6, 6, 6, 6), /* padding */0, 0));
            mainPanel.add(JobClassPanel, new GridBagConstraints(/* x,y */0, 1, /* w,h */1, 1, /* weight */1.0, 0.0,
                    /* anchor, fill */GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,/* ends */new Insets(6, 6, 6, 6),
                    /* padding */0, 0));
            mainPanel.add(skillsPanel, new GridBagConstraints(/* x,y */0, 2, /* w,h */1, 1, /* weight */1.0, 0.0,
                    /* anchor, fill */GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,/* ends */new Insets(6, 6, 6, 6),
                    /* padding */0, 0));
            // The button panel is the only row with vertical weight and is anchored to the
            // south-east, so extra height goes below the option panels and the buttons stay at the
            // bottom right.
            mainPanel.add(buttonPanel, new GridBagConstraints(/* x,y */0, 3, /* w,h */1, 1, /* weight */1.0, 1.0,
                    /* anchor, fill */GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), /* padding */
                    0, 0));
        }

        /**
         * The radio buttons of each section can be used only while that section's match box is
         * ticked, and the recurring scale only while the span box is ticked.
         */
        private void updateEnabledState() {
            boolean enabled = matchSkillsBox.isSelected();
            exactSkillsButton.setEnabled(enabled);
            looseSkillsButton.setEnabled(enabled);

            enabled = matchJobClassBox.isSelected();
            exactJobClassButton.setEnabled(enabled);
            looseJobClassButton.setEnabled(enabled);

            recurringScaleCombo.setEnabled(rangeSpansBox.isSelected());
        }

        /**
         * A single handler serves all controls and tells them apart by event source. Only OK
         * changes the options or the requests; the other controls close the dialog, open help,
         * refresh enabled states or fill a date field.
         */
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == okButton) {
                // Update options
                options.setMatchSkills(matchSkillsBox.isSelected());
                // The match flags are saved before the dates are checked, so they stay changed
                // even when a bad date keeps the dialog open.
                options.setExactSkills(looseSkillsButton.isSelected());
                options.setMatchJobClass(matchJobClassBox.isSelected());
                options.setExactJobClass(looseJobClassButton.isSelected());

                // One FieldDateData instance is reused for both dates, so each value must be read
                // right after its own parse.
                FieldDateData date = new FieldDateData(sandbox);
                // On a parse failure, the message shows the text that was rejected, the field is
                // reset to the last stored value, and the handler returns without closing or
                // building anything.
                if (date.parsesFully(startField.getText(), null)) {
                    options.setStartMillis(date.getLongValue());
                }
                else {
                    String[] params = { startField.getText() };
                    MessageDialog.showMessage(resourceBundle, "BadDateMsg", params);
                    startField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), options.getStartMillis()));
                    return;
                }

                if (date.parsesFully(finishField.getText(), null)) {
                    // The finish date is stored as the end of the parsed day, while the start date
                    // keeps the parsed value itself. This way a one-day range still covers that
                    // whole day.
                    options.setFinishMillis(date.getEndOfDay((WorkSchedule) null));
                }
                else {
                    String[] params = { finishField.getText() };
                    MessageDialog.showMessage(resourceBundle, "BadDateMsg", params);
                    finishField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), options.getFinishMillis()));
                    return;
                }

                options.setScale((TimeScale) collectUsageCombo.getSelectedItem());
                // When the span box is not ticked, the break scale is stored as null, and
                // createRequests then treats the whole date range as one slot.
                options.setBreakScale(rangeSpansBox.isSelected() ? (TimeScale) recurringScaleCombo.getSelectedItem()
                        : null);

                // Build requests
                sandbox.getUndoSupport().beginEdit("Build_Request", 101);
                // beginEdit is called on the line above. If nothing is built, or the user declines
                // to continue, cancelEdit drops the edit. endEdit still follows in both cases, and
                // the dialog closes in both cases.
                if (buildRequests()) {
                    sandbox.getUpdateManager().fireUpdate(this, 101);
                }
                else {
                    sandbox.getUndoSupport().cancelEdit();
                }
                sandbox.getUndoSupport().endEdit();
                dispose();
            }
            else if (event.getSource() == cancelButton) {
                dispose();
            }
            else if (event.getSource() == helpButton) {
                // The help topic id is fixed for this dialog.
                openHelp("dlgBuildRequests");
            }
            else if (event.getSource() == matchSkillsBox || event.getSource() == matchJobClassBox
                    || event.getSource() == rangeSpansBox) {
                // Only these three checkboxes change which other controls can be used.
                updateEnabledState();
            }
            else if (event.getSource() == startDotsButton) {
                // The calendar starts from the field's current text. The field changes only if the
                // calendar returns a formatted date, so closing the calendar without choosing a
                // date leaves the text as it was.
                CalendarDialog cal = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultCalendar(), startField.getText());
                cal.show();
                if (cal.getFormattedDate() != null) {
                    startField.setText(cal.getFormattedDate());
                }
            }
            else if (event.getSource() == finishDotsButton) {
                CalendarDialog cal = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultCalendar(), finishField.getText());
                cal.show();
                if (cal.getFormattedDate() != null) {
                    finishField.setText(cal.getFormattedDate());
                }
            }

        }

        /**
         * Makes two passes over the selection. The first pass may ask the user to confirm; the
         * second pass builds the requests. The result is true only if at least one request was
         * added.
         */
        private boolean buildRequests() {
            // The same iterator is reset and reused for both passes, so the provider is asked for
            // the selection only once.
            ExtIterator iter = provider.getSelectedRequestsIterator();

            // If there are previous requests on this provider, prompt the
            // user
            for (iter.reset(); iter.hasNext();) {
                FieldDataProvider fp = (FieldDataProvider) iter.next();
                ArrayList requests = sandbox.getRequestMap().getRequests(fp);
                // This runs for every selected element that already has a request that is not
                // deleted. A confirm result of 1 stops the whole build before any request is made,
                // even if other elements have no existing requests.
                if (ResourceRequestMap.anyMatch(requests, new ResourceRequestMap.NonDeletedCriteria())
                        && MessageDialog.showConfirm(this, resourceBundle, "PrevRequestsExistWarn") == 1)
                    return (false);
            }

            // Make requests
            boolean success = false;
            // Elements that are neither projects nor work-package tasks are skipped without
            // notice, the same elements for which BuildRequestsAction would stay disabled.
            for (iter.reset(); iter.hasNext();) {
                FieldDataProvider dp = (FieldDataProvider) iter.next();
                if (dp instanceof Project) {
                    Project project = (Project) dp;
                    Criteria criteria = null;
                    // When the project's WBS reporting method is 2, its tasks are filtered through
                    // WithinWorkPackageCriteria. Otherwise the criteria stays null and the
                    // project's full task iterator is passed through it.
                    if (project.getWbsReportingMethod() == 2)
                        criteria = new Task.WithinWorkPackageCriteria(null);
                    // success becomes true if any element produced a request. A later element
                    // producing nothing does not reset it.
                    if (createRequests(project, new CriteriaExtIterator(project.getTaskListIterator(), criteria)))
                        success = true;
                }
                else if (dp instanceof Task) {
                    Task task = (Task) dp;
                    if (task.isWorkPackage()) {
                        if (createRequests(task, task.getWorkPackageTaskIterator()))
                            success = true;
                    }
                }
            }
            // A false result here makes the caller cancel the undo edit.
            return (success);
        }

        /**
         * Groups every labor assignment in searchTasks under the shared options. For each break
         * range, it then builds one request per group with the summed actual and overtime effort,
         * subtracts effort already held by matching existing requests, and adds only requests that
         * still have effort.
         */
        public boolean createRequests(FieldDataProvider provider, ExtIterator searchTasks) {
            // Match assignments to each other
            ArrayList groups = new ArrayList();
            // Each assignment joins the first group whose matches() accepts it, and each group's
            // key comes from its first assignment. For example, with skills matching on, A (org X,
            // skills {s1}), B (org X, skills {s1}) and C (org Y) form two groups: [A, B] and [C].
            for (searchTasks.reset(); searchTasks.hasNext();) {
                Task task = (Task) searchTasks.next();
                ExtIterator assignments = task.getLaborAssignmentIterator();
                for (assignments.reset(); assignments.hasNext();) {
                    LaborAssignment labAsgn = (LaborAssignment) assignments.next();

                    // Match with other assignments
                    for (int idx = 0; idx < groups.size(); ++idx) {
                        Match match = (Match) groups.get(idx);
                        if (match.matches(options, labAsgn)) {
                            match.assignments.add(labAsgn);
                            // Setting labAsgn to null marks the assignment as placed, so the check
                            // below does not also start a new group for it.
                            labAsgn = null;
                            break;
                        }
                    }

                    // If no matches found, create a new match
                    if (labAsgn != null) {
                        // A new group takes its organization, skills and job class from this
                        // assignment, following the current option flags.
                        Match match = new Match(options, labAsgn);
                        match.assignments.add(labAsgn);
                        groups.add(match);
                    }

                }
            }

            // Build one request per match for each break range
            boolean created = false;
            // By default the whole option range is a single slot, so exactly one round of requests
            // is built.
            ExtIterator breakSlots = new OneObjectExtIterator(new Slot(options.getStartMillis(), options
                    .getFinishMillis()));
            // With a break scale set, the slots come from SlotIntersectionIterator over the
            // break-scale periods that start at the start date and the full range. Each slot it
            // yields gets its own separate set of requests.
            if (options.getBreakScale() != null) {
                breakSlots = new SlotIntersectionIterator(new ExtIterator[] {
                        new TimePeriodExtIterator(options.getBreakScale(), sandbox.getTimeZone(), options.getStartMillis()),
                        breakSlots });
            }
            // calc effort for each slot
            for (breakSlots.reset(); breakSlots.hasNext();) {
                // Effort slots use the usage scale within this range. They are the time buckets in
                // which effort is stored on the requests.
                Slot range = (Slot) breakSlots.next();

                // Sum assignment effort per slot
                ExtIterator effortSlots = new SlotIntersectionIterator(new ExtIterator[] {
                        new TimePeriodExtIterator(options.getScale(), sandbox.getTimeZone(), range.getStart()),
                        new OneObjectExtIterator(range) });

                // A single iterator over the groups is reset and reused by the build, subtract and
                // add loops that follow.
                ExtIterator idx = new CollectionExtIterator(groups);
                for (idx.reset(); idx.hasNext();) {
                    Match match = (Match) idx.next();
                    // Each range replaces the group's request with a new one. Requests from
                    // earlier ranges have already been added to the map or dropped.
                    match.request = new ResourceRequest(sandbox, provider);
                    match.request.setOrganization(match.organization);
                    match.request.setSkills(match.nodes);
                    match.request.setJobClassification(match.jobClass);

                    // For each effort slot, the effort of every assignment in the group is added
                    // in. For example, if one assignment has 8 actual and 2 overtime in a slot and
                    // another has 4 actual, the slot total is 14.
                    for (effortSlots.reset(); effortSlots.hasNext();) {
                        Slot slot = (Slot) effortSlots.next();
                        long start = slot.getStart();
                        long finish = slot.getEnd();

                        // Collect actual and overtime effort
                        ExtIterator assignments = new CollectionExtIterator(match.assignments);
                        for (assignments.reset(); assignments.hasNext();) {
                            LaborAssignment labAsgn = (LaborAssignment) assignments.next();
                            // The slot value is read back before each addition so the sums build
                            // up across assignments instead of overwriting each other.
                            double prev = match.request.getEffortBetween(start, finish);
                            double effort = labAsgn.getActualWork(start, finish);
                            effort += labAsgn.getOvertimeWork(start, finish);
                            match.request.setEffortBetween(start, finish, prev + effort);
                        }
                    }
                }

                // Subtract existing effort
                ArrayList requests = sandbox.getRequestMap().getRequests(provider);
                // The provider's requests are fetched again for each range, and when there are
                // none the subtraction step is skipped.
                if (requests != null) {
                    for (effortSlots.reset(); effortSlots.hasNext();) {
                        Slot slot = (Slot) effortSlots.next();
                        long start = slot.getStart();
                        long finish = slot.getEnd();
                        ExtIterator iter2 = new CollectionExtIterator(requests);
                        for (iter2.reset(); iter2.hasNext();) {
                            ResourceRequest req = (ResourceRequest) iter2.next();

                            // Subtract if request is not deleted
                            if (req.getDBstate() != 4) {
                                // Every group that matches an existing request loses that
                                // request's effort in each slot.
                                for (idx.reset(); idx.hasNext();) {
                                    Match match = (Match) idx.next();
                                    if (match.matches(options, req)) {
                                        double prev = match.request.getEffortBetween(start, finish);
                                        double effort = req.getEffortBetween(start, finish);
                                        // The result is clamped at zero, so over-covered slots do
                                        // not go negative. For example, needed 14 minus existing 5
                                        // leaves 9, while needed 14 minus existing 20 gives 0 and
                                        // not -6.
                                        match.request.setEffortBetween(start, finish, Math.max(prev - effort, 0.0d));
                                    }
                                }
                            }
                        }
                    }
                }

                // Add non-zero requests
                for (idx.reset(); idx.hasNext();) {
                    Match match = (Match) idx.next();
                    // Totals at or below 0.0001 count as zero, so rounding leftovers after
                    // subtraction do not produce empty requests.
                    if (match.request.getTotalEffort() > .0001d) {
                        sandbox.getRequestMap().addRequest(match.request);
                        created = true;
                    }
                }

            }

            // True if any range added at least one request; buildRequests uses this to decide
            // whether to keep the undo edit.
            return (created);
        }

        /**
         * A group key made of organization, skills and job class, together with the assignments
         * that match it and the request being built for the current range.
         */
        class Match {
            public Organization organization;
            public LinkedNodeList nodes;
            public JobClassification jobClass;
            /**
             * Filled by createRequests; it holds the group's first assignment and every later
             * assignment that matched.
             */
            public ArrayList assignments = new ArrayList();
            /**
             * Stays null until createRequests builds a request for a range, and is replaced in
             * each later range.
             */
            public ResourceRequest request = null;

            /**
             * The organization is always taken from the assignment. Skills fall back to an empty
             * list and the job class to null when their matching option is off, so matches() can
             * skip those fields.
             */
            public Match(Options options, LaborAssignment labAsgn) {
                organization = organizationOf(labAsgn);
                nodes = options.getMatchSkills() ? nodesOf(labAsgn) : new LinkedNodeList();
                jobClass = options.getMatchJobClass() ? jobClassOf(labAsgn) : null;
            }

            /**
             * The assigned organization is preferred, and the assignment's own organization is
             * used only when no organization is assigned.
             */
            private Organization organizationOf(LaborAssignment labAsgn) {
                Organization org = labAsgn.getAssignedOrganization();
                if (org == null)
                    org = labAsgn.getOrganization();
                return (org);
            }

            /**
             * The assignment's own skills are preferred over its effective skills, the reverse of
             * the order that jobClassOf uses.
             */
            private LinkedNodeList nodesOf(LaborAssignment labAsgn) {
                LinkedNodeList labSkills = labAsgn.getSkills();
                if (labSkills == null)
                    labSkills = labAsgn.getEffectiveSkills();
                return (labSkills);
            }

            /**
             * The effective job classification comes first; the assignment's own one is used only
             * if the effective one is null.
             */
            private JobClassification jobClassOf(LaborAssignment labAsgn) {
                JobClassification jobClass = labAsgn.getEffectiveJobClassification();
                if (jobClass == null)
                    jobClass = labAsgn.getJobClassification();
                return (jobClass);
            }

            /**
             * True as soon as any node of the first list is also in the second; two empty lists
             * give false.
             */
            private boolean overlaps(LinkedNodeList nodes1, LinkedNodeList nodes2) {
                for (Object node : nodes1) {
                    if (nodes2.contains(node))
                        return (true);
                }
                return (false);
            }

            /**
             * Reads the same three attributes from either a labor assignment or a request, so the
             * same rules both group assignments and find the existing requests to subtract. Any
             * other object type gives false.
             */
            public boolean matches(Options options, Object object) {
                Organization org;
                LinkedNodeList nodes;
                JobClassification jobClass;

                if (object instanceof LaborAssignment) {
                    LaborAssignment labAsgn = (LaborAssignment) object;
                    org = organizationOf(labAsgn);
                    nodes = nodesOf(labAsgn);
                    jobClass = jobClassOf(labAsgn);
                }
                else if (object instanceof ResourceRequest) {
                    ResourceRequest req = (ResourceRequest) object;
                    org = req.getOrganization();
                    nodes = req.getSkills();
                    jobClass = req.getJobClassification();
                }
                else
                    return (false);

                // Organizations are compared by identity and always must match, whatever the
                // options say.
                if (org != organization)
                    return (false);
                if (options.getMatchSkills()) {
                    // The containsAll check plus the equal-size check together act as a
                    // set-equality test. For example, {a, b} against {b, a} matches, but {a}
                    // against {a, b} does not.
                    boolean match = nodes.containsAll(this.nodes) && nodes.size() == this.nodes.size();
                    // When the stored exact flag is true, sharing at least one skill is enough, so
                    // {a} against {a, b} matches after all.
                    if (!match && options.getExactSkills())
                        match = overlaps(nodes, this.nodes);
                    if (!match)
                        return (false);
                }
                if (options.getMatchJobClass()) {
                    // Job classes are compared by identity. With the flag set, the match widens to
                    // one level of parent or child and to siblings with the same parent.
                    boolean match = jobClass == this.jobClass;
                    if (!match && options.getExactJobClass()) {
                        match = jobClass != null && jobClass.getParent() == this.jobClass;
                        if (!match)
                            match = this.jobClass != null && jobClass == this.jobClass.getParent();
                        // The sibling test also accepts two different job classes whose parents
                        // are both null, because both sides then return the same null parent.
                        if (!match)
                            match = jobClass != null && this.jobClass != null
                                    && jobClass.getParent() == this.jobClass.getParent();
                    }
                    if (!match)
                        return (false);
                }
                return (true);
            }
        }

        /**
         * Holds the dialog's settings between openings through the static field. By default both
         * matches are on, both exact flags are off, the usage scale is day and the break scale is
         * month.
         */
        static public class Options {
            private boolean matchSkills = true;
            private boolean exactSkills = false;
            private boolean matchJobClass = true;
            private boolean exactJobClass = false;
            private long startMillis;
            private long finishMillis;
            private TimeScale scale = TimeScale.day;
            private TimeScale breakScale;

            /**
             * The start of the range is the current date after scale.floor, and the finish is that
             * date after three scale.ceil calls, all in the sandbox time zone.
             */
            public Options(Sandbox sandbox) {
                PlainDate date = new PlainDate(sandbox.getTimeZone());
                // The floor uses the day scale set in the field initializer, because setScale has
                // not been called yet.
                scale.floor(date);
                startMillis = date.getTimeInMillis();
                for (int i = 0; i < 3; ++i)
                    scale.ceil(date);
                finishMillis = date.getTimeInMillis();
                // The constructor sets breakScale to month, so the span box starts ticked the
                // first time the dialog opens.
                breakScale = TimeScale.month;
            }

            public void setMatchSkills(boolean match) {
                matchSkills = match;
            }

            public boolean getMatchSkills() {
                return (matchSkills);
            }

            public void setExactSkills(boolean exact) {
                exactSkills = exact;
            }

            public boolean getExactSkills() {
                return (exactSkills);
            }

            public void setMatchJobClass(boolean match) {
                matchJobClass = match;
            }

            public boolean getMatchJobClass() {
                return (matchJobClass);
            }

            public void setExactJobClass(boolean exact) {
                exactJobClass = exact;
            }

            public boolean getExactJobClass() {
                return (exactJobClass);
            }

            public void setStartMillis(long startMillis) {
                this.startMillis = startMillis;
            }

            public long getStartMillis() {
                return (startMillis);
            }

            public void setFinishMillis(long finishMillis) {
                this.finishMillis = finishMillis;
            }

            public long getFinishMillis() {
                return (finishMillis);
            }

            public void setScale(TimeScale scale) {
                this.scale = scale;
            }

            public TimeScale getScale() {
                return (scale);
            }

            public void setBreakScale(TimeScale scale) {
                breakScale = scale;
            }

            public TimeScale getBreakScale() {
                return (breakScale);
            }
        }

    }

    /**
     * Asks for one date and truncates the selected requests after the end of that day. It is shown
     * by TruncateRequestsAction.execute, and its OK handler calls the static truncateRequests
     * method.
     */
    public static class TruncateDialog extends ExtJDialog implements ActionListener {
        private Sandbox sandbox;
        private ExtIterator iterator;
        private FieldFormat dateFormat;
        private JPanel mainPanel = new JPanel();
        private ExtGridBagLayout layout = new ExtGridBagLayout();
        private ExtJLabel dateLabel = new ExtJLabel();
        private ExtJTextField dateField = new ExtJTextField();
        private ExtJButton calendarButton = new ExtJButton();
        private GridLayout buttonLayout = new GridLayout(1, 3, 12, 12);
        private JPanel buttonPanel = new JPanel();
        private ExtJButton okButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();

        /**
         * The iterator is stored as given and reset when truncation runs. The constructor packs
         * the dialog but does not show it, which is left to the caller.
         */
        public TruncateDialog(Sandbox sandbox, ExtIterator iterator) {
            super(Client.getMainFrame(), resourceBundle, "Truncate_Selected_Requests", true);
            this.sandbox = sandbox;
            this.iterator = iterator;
            // The same format is used to show the default date and to parse the user's text, so
            // the text that is shown parses back on OK.
            dateFormat = new FieldDateData.StyleDateFormat(3, 3, true);
            getFieldData();
            calendarButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            // The field starts at the sandbox's current date.
            long truncateMillis = sandbox.getCurrentDateMillis();
            dateField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), truncateMillis, dateFormat));

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
            calendarButton.addActionListener(this);
            pack();
        }

        /**
         * Sets the component names and lays out the label, date field and calendar button in one
         * row, with the buttons spanning all three columns below them.
         */
        private void getFieldData() {
            setName("dlgTruncateRequests");
            dateField.setName("tfTruncateDate");
            calendarButton.setName("bTruncateCalDots");

            mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            mainPanel.setLayout(layout);
            dateLabel.setBundleText(resourceBundle, "Truncate_requests_at_");
            dateLabel.setLabelFor(dateField);
            calendarButton.setMargin(new Insets(0, 0, 0, 0));
            okButton.setBundleText(resourceBundle, "OK");
            cancelButton.setBundleText(resourceBundle, "Cancel");
            helpButton.setBundleText(resourceBundle, "Help");

            buttonPanel.setLayout(buttonLayout);
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
            // Making OK the default button lets Enter in the date field run the truncation.
            getRootPane().setDefaultButton(okButton);
            getContentPane().add(mainPanel, "Center");

            mainPanel.add(dateLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            mainPanel.add(dateField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
            mainPanel.add(calendarButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 6), 0, 0));

            mainPanel.add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        }

        /**
         * Handles all four buttons. OK truncates and closes only when the date parses, and an
         * invalid date leaves the dialog open with the text unchanged.
         */
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == okButton) {
                FieldDateData date = new FieldDateData(sandbox);
                // Parsing uses the dialog's own dateFormat, unlike the build dialog, which passes
                // null.
                if (date.parsesFully(dateField.getText(), dateFormat)) {
                    // The truncation runs inside one undo edit. The update is fired only after the
                    // edit is closed.
                    sandbox.getUndoSupport().beginEdit("Truncate_Request", 101);
                    truncateRequests(sandbox, iterator, date);
                    sandbox.getUndoSupport().endEdit();
                    sandbox.getUpdateManager().fireUpdate(this, 101);
                    dispose();
                }
                else {
                    String[] params = { dateField.getText() };
                    // The message includes the rejected text.
                    MessageDialog.showMessage(resourceBundle, "Value_0_is_not_a_valid_date", params);
                }
            }
            else if (event.getSource() == cancelButton) {
                dispose();
            }
            else if (event.getSource() == helpButton) {
                openHelp("dlgTruncateSelectedRequests");
            }
            else if (event.getSource() == calendarButton) {
                // The calendar starts from the field's text and replaces it only when a formatted
                // date comes back.
                CalendarDialog cal = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultCalendar(), dateField.getText());
                cal.show();
                if (cal.getFormattedDate() != null) {
                    dateField.setText(cal.getFormattedDate());
                }
            }
        }
    }

    /**
     * Truncates each selected request and its commitments from the end of the given day onward.
     * Non-request elements are skipped, and lock failures are collected into one error shown after
     * the loop.
     */
    public static void truncateRequests(Sandbox sandbox, ExtIterator iter, FieldDateData date) {
        // The cut starts at the end of the chosen day, so schedule data for that day itself is
        // kept.
        long start = date.getEndOfDay((WorkSchedule) null);
        boolean lockFailed = false;
        for (iter.reset(); iter.hasNext();) {
            FieldDataProvider elem = (FieldDataProvider) iter.next();
            if (elem instanceof ResourceRequest) {
                ResourceRequest req = (ResourceRequest) elem;
                // Requests that cannot be locked are left unchanged, and the loop moves on to the
                // next element.
                if (sandbox.getRequestMap().tryLock(req)) {
                    // Truncate request
                    req.getScheduleSlots().eraseRange(start, 4102387200000L, true);
                    // Only the request is marked modified; the commitment slot lists are changed
                    // in place below.
                    req.markModified();

                    // Truncate commitments
                    ExtIterator commitIter = req.getCommitmentIterator();
                    for (commitIter.reset(); commitIter.hasNext();) {
                        ResourceCommitment commit = (ResourceCommitment) commitIter.next();
                        // The slot list's editable flag is saved, turned on for the erase, and
                        // then restored, so a read-only commitment is truncated and keeps its
                        // previous setting.
                        boolean whereValid = commit.getSlotList().isEditable();
                        commit.getSlotList().setEditable(true);
                        commit.getSlotList().eraseRange(start, 4102387200000L, true);
                        commit.getSlotList().setEditable(whereValid);
                    }
                }
                else
                    lockFailed = true;
            }
        }
        // Shown once after the loop, however many requests failed to lock.
        if (lockFailed)
            Util.showError(resourceBundle, "TruncateLockErr");
    }

    /**
     * Maps the three shared layout item ids and the seven action ids of this bar to their items.
     * Every action gets the same sandbox and provider.
     */
    public static class ToolBarMap extends MasterToolbarItemMap {
        public ToolBarMap(Sandbox sandbox, IteratorProvider provider) {
            super(sandbox);
            // The layout items are registered under the framework's common ids, so a preference
            // can place spacers and separators between the actions.
            put(ExtActionIDs.DYNAMIC_SPACER, new ExtJToolBar.DynamicSpacer());
            put(ExtActionIDs.SEPARATOR, new ExtJToolBar.Separator());
            put(ExtActionIDs.FULL_SPACER, new ExtJToolBar.FullSpacer());

            // One new instance of each action is created per map, so each tool bar has its own
            // actions.
            put(submitId, new SubmitAction(sandbox, provider));
            put(recallId, new RecallAction(sandbox, provider));
            put(approveId, new ApproveAction(sandbox, provider));
            put(reworkId, new ReworkAction(sandbox, provider));
            put(reviseId, new ReviseAction(sandbox, provider));
            put(buildRequestsId, new BuildRequestsAction(sandbox, provider));
            put(truncateId, new TruncateRequestsAction(sandbox, provider));
        }
    }

    /**
     * Supplies the current selection, which may mix requests, projects and tasks. The actions call
     * this each time instead of holding onto the result.
     */
    public interface IteratorProvider {
        /**
         * Callers call reset() before iterating, and several actions iterate the same returned
         * iterator more than once.
         */
        public ExtIterator getSelectedRequestsIterator();
    }

}
