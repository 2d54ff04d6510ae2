/*
 * Manages user records and the row locks that sessions hold, on both ends of a servlet link.
 * Client-side methods open a ServletConnection, write a DBReqHeader and their arguments in a fixed
 * order, and read the reply in that same order. Server-side do...Req handlers read such a layout,
 * work on a Database they open and close themselves, and answer "basicSuccess" followed by the
 * result. Lock handling scans the schema's tables for a column named InternalLock and lists, tests
 * or resets the rows that hold a given value. Socket helpers ping or alert client listeners, and
 * the convertFor methods rewrite the rights stored on person rows while streaming progress text.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.api.event.ProjectUnlockedEvent;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.costmgr.CostCategoryTable;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.LockablePO;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldACLList;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BaseUser;
import com.selsaza.psnext.framework.BasicPerson;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.LoginUserDataPO;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ReOrganizationTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleList;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.mail.EmailUserOptions;
import com.selsaza.psnext.mail.Mail;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolderTable;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.ProjectUnlockReqProcessor;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.reports.CannedReportTable;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.reports.ReportTable;
import com.selsaza.psnext.resourcemgr.BaseLaborResource;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.JobClassificationTable;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.resourcemgr.SkillTable;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJobDefTableDef;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ThreadPool;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * All members are static. The only shared state is the resource bundles, the logger and the two
 * lookup maps built while the class loads.
 */
public class UserProcessor {
    public static ResourceBundle messages = ExtResourceBundle.getBundle("sysadmin.UserProcessor");
    public static ResourceBundle rightsMessages = ExtResourceBundle.getBundle("framework.Rights");

    private static Log log = Log.getLogger(UserProcessor.class);

    /**
     * Maps a type key, such as "Project" or "SetUp.Email", to the label shown for that type.
     * getTypeLabelHash reads messages, and Java runs static initializers in textual order, so
     * messages must stay declared above this field; moved below it, messages would still be null
     * here.
     */
    public static final HashMap typeLabels = getTypeLabelHash();

    /**
     * Maps a type key to the static member of that type's table class for its description, name or
     * type column. Keys without such a member, like "User" or "UserRole", have no entry, so get
     * returns null for them.
     */
    public static final HashMap tableDefs = getTableDefHash();

    /**
     * Builds a fresh raw HashMap. A later put with the same key replaces the earlier value, so the
     * order of the puts decides which label wins.
     */
    private static HashMap getTypeLabelHash() {
        HashMap typeLabels = new HashMap();
        // Most labels come from this file's bundle. A missing key makes getString throw
        // MissingResourceException during static initialization, which fails the loading of the
        // whole class.
        typeLabels.put("BaseLaborResource", messages.getString("Resource"));
        typeLabels.put("CannedReport", messages.getString("Static_Report"));
        typeLabels.put("CollabFile", messages.getString("Collaboration_File"));
        typeLabels.put("CollabThread", messages.getString("Collaboration_Thread"));
        typeLabels.put("Cost", messages.getString("CostItem"));
        typeLabels.put("CostCategory", messages.getString("Cost_Category"));
        typeLabels.put("JobClassification", messages.getString("Job_Classification"));
        typeLabels.put("Organization", messages.getString("Organization"));
        typeLabels.put("PersonalResData", messages.getString("Resource"));
        typeLabels.put("Project", messages.getString("Project"));
        typeLabels.put("ReOrganization", messages.getString("Pending_Organization"));
        typeLabels.put("Report", messages.getString("Report"));
        typeLabels.put("ServletJobDef", messages.getString("Scheduled_Job"));
        typeLabels.put("Skill", messages.getString("Skill"));
        typeLabels.put("UnitGroup", messages.getString("Unit_Group"));
        typeLabels.put("User", messages.getString("User"));
        typeLabels.put("UserRole", messages.getString("User_Role"));
        typeLabels.put("WorkPackage", messages.getString("Work_Package"));
        // "Organization" was already put above with the same label, so this second put leaves the
        // map unchanged.
        typeLabels.put("Organization", messages.getString("Organization"));
        // The "SetUp." keys take their labels from static fields of Rights rather than from this
        // bundle.
        typeLabels.put("SetUp.ACL", Rights.defaultAclLabel);
        typeLabels.put("SetUp.AssignmentOptions", Rights.assignmentOptionsLabel);
        typeLabels.put("SetUp.Calendars", Rights.calendarsLabel);
        typeLabels.put("SetUp.CorpPref", Rights.corporatePreferencesLabel);
        typeLabels.put("SetUp.CurrencyList", Rights.currencyLabel);
        // TemplateSetup adds its own keys into the same map at this point. Any of them that equals
        // a key put further down is replaced by that later put.
        TemplateSetup.addSetupKeys(typeLabels);
        typeLabels.put("SetUp.Email", Rights.emailLabel);
        typeLabels.put("SetUp.ExportScenarios", Rights.xmlExportScenariosLabel);
        typeLabels.put("SetUp.Fields", Rights.fieldsLabel);
        typeLabels.put("SetUp.FiscalPeriods", Rights.fiscalPeriodsLabel);
        typeLabels.put("SetUp.InterLinkMaps", Rights.interlinkMapsLabel);
        typeLabels.put("SetUp.IssueTypes", Rights.documentsItemLabel);
        typeLabels.put("SetUp.JobDefGeneration", Rights.scheduledJobsLabel);
        typeLabels.put("SetUp.LogPreferences", Rights.logsLabel);
        typeLabels.put("SetUp.MatrixLookupList", Rights.tableLookupDefinitionsLabel);
        typeLabels.put("SetUp.PermissionRoles", Rights.permissionRolesLabel);
        typeLabels.put("SetUp.Portfolios", Rights.portfoliosLabel);
        typeLabels.put("PortfolioFolder", Rights.portfolioFoldersLabel);
        typeLabels.put("SetUp.RbsFormat", Rights.rbsFormatLabel);
        typeLabels.put("SetUp.ReportsCategories", messages.getString("Report_Categories"));
        typeLabels.put("SetUp.TimeScale", Rights.timeScaleLabel);
        typeLabels.put("SetUp.TimeTracking", Rights.timeTrackingLabel);
        typeLabels.put("SetUp.UserLicAlloc", messages.getString("License"));
        typeLabels.put("SetUp.UserRoleFlag", messages.getString("User_Roles"));
        typeLabels.put("SetUp.WorkFlows", Rights.workFlowsLabel);
        typeLabels.put("SetUp.Solutions", Rights.solutionsLabel);
        typeLabels.put("SetUp.ViewDefinitions", Rights.viewDefinitionsLabel);
        typeLabels.put("SetUp.Project Validation Rules", Rights.projectRulesLabel);
        typeLabels.put("SetUp.Security", Rights.securityLabel);
        typeLabels.put("SetUp.StyleSheets", Rights.styleSheetsLabel);
        typeLabels.put("SetUp.TypeLists", Rights.typesLabel);
        typeLabels.put("SetUp.UICommands", Rights.customCommandsLabel);
        typeLabels.put("SetUp.UserRoles", Rights.userRolesLabel);
        typeLabels.put("SetUp.Workspaces", Rights.workspacesLabel);
        // This label is a literal string, so it reads the same under every locale.
        typeLabels.put("ResRequest", "Resource Request");

        return typeLabels;
    }

    /**
     * Its keys are a subset of the typeLabels keys, so code holding a type key may find a label
     * for it but no column.
     */
    private static HashMap getTableDefHash() {
        HashMap tableDefs = new HashMap();
        tableDefs.put("CannedReport", CannedReportTable.description);
        tableDefs.put("CollabFile", ForumFileTable.description);
        tableDefs.put("CollabThread", ForumThreadTable.issueDescription);
        tableDefs.put("Cost", CostTable.colName);
        tableDefs.put("CostCategory", CostCategoryTable.name);
        tableDefs.put("JobClassification", JobClassificationTable.descriptionCol);
        tableDefs.put("Organization", OrganizationTable.description);
        tableDefs.put("Project", ProjectTableDef.nameCol);
        tableDefs.put("ReOrganization", ReOrganizationTable.descriptionColumn);
        tableDefs.put("ServletJobDef", ServletJobDefTableDef.description);
        tableDefs.put("Skill", SkillTable.descriptionCol);
        tableDefs.put("WorkPackage", WorkPackageTableDef.nameColumn);
        // Same key and value as the earlier Organization entry, so the map keeps a single entry.
        tableDefs.put("Organization", OrganizationTable.description);
        tableDefs.put("PortfolioFolder", PortfolioFolderTable.descriptionCol);
        // Only the bare "SetUp" key is stored here, while typeLabels uses "SetUp.<name>" keys; a
        // full key such as "SetUp.Email" finds nothing in this map.
        tableDefs.put("SetUp", SetUpTableDef.typeColumn);
        tableDefs.put("ResRequest", ResourceRequest.Table.nameColumn);

        return tableDefs;
    }

    /**
     * Saves pUser through saveUserRemote on a worker thread and commits its delayed save. On
     * success it warns when the exposed ID changed and refreshes workflow states. On failure it
     * offers Retry or Cancel and calls itself again on Retry, so it returns true only after some
     * attempt succeeded. Outside interactive mode a failure throws ExtException instead.
     */
    public static boolean saveUserInteractive(
        final User pUser,
        boolean suppressWarnings)
        throws Throwable {

        // The user is readied for serialization and its internal lock is set to 0 before the
        // worker writes it to the request stream.
        pUser.prepareForSerialization();
        pUser.setInternalLock(0L);

        // pUser is passed as the first worker parameter and read back with getFirstParam inside
        // doWork. The other arguments are passed as they stand.
        WorkerThreadManager wtm = new WorkerThreadManager(
            5000, pUser, null, null) {
            @Override
            public Object doWork(WorkerThreadManager session) {
                session.setStatusMessage(messages.getString("Saving_"));
                try {
                    User user = (User) this.getFirstParam();
                    // The worker uses the global header and session from Client, not values
                    // supplied by the caller.
                    saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), user);
                    // The delayed save is committed only after saveUserRemote returned without
                    // throwing, so a failed server save leaves the pending objects uncommitted.
                    if (user.getDelayedSave() != null)
                      user.getDelayedSave().commit();
                }
                catch (Throwable t) {
                    // Errors are reported here and turned into a FALSE result, so the caller
                    // learns of a failure through the result rather than through an exception.
                    ErrorProcessing.report(t);
                    return new Boolean(false);
                }

                // Thread.interrupted clears the flag as it tests it. An interrupt that arrives
                // during the save turns the result into FALSE even though the remote call had
                // already returned.
                if (Thread.interrupted())
                    return new Boolean(false);

                return new Boolean(true);
            }
        };


        // Workflow providers are collected before the save runs, so refreshStates after a success
        // works on the same providers. They are collected only when a delayed save with pending
        // objects exists; otherwise the list stays empty.
        LinkedNodeList list = new LinkedNodeList();
        if (pUser.getDelayedSave() != null  &&  pUser.getDelayedSave().getPendingObjects() != null) {
          // The same 512L is passed to refreshStates below, so the two calls must keep matching
          // values.
          pUser.getDelayedSave().collectWorkFlowProviders(list, 512L);
        }

        // Captured before the save so it can be compared with the value after a successful save.
        String oldExposedID = pUser.getExposedID();
        // isCancelled and getResult are read as soon as this call returns, so they describe the
        // finished or cancelled worker run.
        wtm.executeDefault();
        Boolean result;
        // A cancelled run counts as a failed save without consulting the worker result.
        if (wtm.isCancelled()) {
            result = Boolean.FALSE;
        } else {
            result = (Boolean) wtm.getResult();
        }
        if (result.booleanValue()) {
            // compareTo returns 0 only for equal strings. Any difference, for example old ID "R1"
            // against saved ID "R2", triggers the notice, with the two values formatted in as {0}
            // and {1}.
            if (pUser.getExposedID().compareTo(oldExposedID) != 0) {
                Object[] arguments = {oldExposedID, pUser.getExposedID()};
                String message =
                    MessageFormat.format(messages.getString("This_user_was_saved_but"), arguments);
                // suppressWarnings and the key "dlgResChangedDueToDups" go to the dialog together
                // with the label of the checkbox; the 2 is passed as it stands.
                ScrollableMsgDlg.showMessage(
                    Client.getBaseFrame(), message, messages.getString("PSNext"), 2,
                    suppressWarnings, messages.getString("Suppress_subsequent_warnings"),
                    "dlgResChangedDueToDups");
            }
            // State 1 is the in-sync state in the legend inside saveUserRecords.
            pUser.setDBstate(1);

            // Refreshes the states of the providers collected before the save; 512L and 21 are
            // passed as they stand.
            WorkFlowInfoProvider.Utilities.refreshStates(Util.getSandbox(), list, 512L, 21);
            return true;
        } else {
            // "Retry" is option index 0 and "Cancel" is index 1, which the test of the dialog
            // result relies on.
            Object[] options = {messages.getString("Retry"), messages.getString("Cancel")};
            String message =
                messages.getString("Would_you_like_to_try_saving");
            // The dialog is shown only in interactive mode; otherwise the failure is raised as an
            // exception.
            if (Util.isInteractive()) {
                int n = JOptionPane.showOptionDialog(
                    Client.getBaseFrame(),
                    message,
                    messages.getString("User_Save_Error"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,     //don't use a custom Icon
                    options,  //the titles of buttons
                    options[0]); //default button title
                // showOptionDialog returns the index of the chosen option, and YES_OPTION is 0, so
                // only "Retry" matches. "Cancel" gives 1 and closing the dialog gives
                // CLOSED_OPTION (-1); both return false.
                if ( n == JOptionPane.YES_OPTION) {
                    // Each retry repeats the whole save, with a new worker and a new exposed-ID
                    // snapshot. There is no retry limit, and each Retry adds one call to the
                    // stack.
                    return saveUserInteractive(pUser, suppressWarnings);
                } else {
                    return false;
                }
            } else {
                // Non-interactive callers get this exception instead of a false return.
                throw new ExtException("Unable to save resource.");
            }
        }
    }

    /**
     * Sends the header and the user to the "saveUser" command and reads back two longs, the same
     * layout doSaveUserReq reads and writes: first the generation number, then the
     * organization-history timestamp. These are applied to the local user, and org-org links
     * follow when the organization changed. Licenses are then refreshed and, if this user is the
     * current user, the cached current user is cleared.
     */
    public static void saveUserRemote(
        DBReqHeader header,
        SessionData sessionData,
        User user)
        throws ExtException {
        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "saveUser");
            // The header must be written first and the user second, the order in which the server
            // handler reads them.
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeObject(user);
            // The request is closed before the response is opened.
            connection.closeRequest();
            connection.getResponseReader();
            // The read order must match the server's write order: generation number, then
            // timestamp.
            long genNumber = connection.getResponseStream().readLong();
            long orgHistTs = connection.getResponseStream().readLong();
            connection.closeResponse();
            // The local object takes the generation number the server allocated for this save.
            user.setGenerationNumber(genNumber);
            // The organization differs from the one recorded at lock time:
            // update orgorg and add a current history record
            if (user.getPerson().lockedOrganizationId != user.getOrgID()) {
                OrgOrgTable.updateOrgOrg(user.getInternalId(), user.getOrgID());
                // Resetting lockedOrganizationId makes a later save without another organization
                // change skip this block.
                user.getPerson().lockedOrganizationId = user.getOrgID();
                // The server's timestamp is used, so the client and saveUserRecords on the server
                // call updateCurrentSlotRange with the same time.
                user.getPerson().updateCurrentSlotRange(orgHistTs);
            }
            // License totals are refreshed after every successful remote save, whether it comes
            // through this method or through storeUser.
            SysAdmin.updateUserLicenses();
            // the domain's count now holds the user's saved rights: a further rights edit of the
            // user is measured from them
            if (StaticContainer.getInstance().currentUser == user)
                SysAdmin.setCurrentUser(null);
        } catch (Throwable t) {
            // Any failure, including stream or class errors while reading the reply, reaches the
            // caller as one ExtException.
            throw ExtException.wrap(t, "Failure in UserProcessor.saveUser");
        }
    }

    // like saveUserInteractive, without delayed saves and warnings
    /** Saves the user through the servlet (see {@link #saveUserRemote(DBReqHeader, SessionData, User)}). */
    public static void storeUser(DBReqHeader header, SessionData sessionData, User user) throws ExtException {
        // Runs on the calling thread with the header and session passed in. An ExtException
        // propagates to the caller instead of leading to a retry dialog.
        saveUserRemote(header, sessionData, user);
    }

    /** Saves the user, asking to retry on failure (see {@link #saveUserInteractive(User, boolean)}). */
    public static boolean save(User user, boolean suppressWarnings) throws Throwable {
        return saveUserInteractive(user, suppressWarnings);
    }

    /**
     * Saves pUser on a worker thread like saveUserInteractive, but it commits no delayed save,
     * checks no exposed ID and refreshes no workflow states. A null user counts as nothing to save
     * and returns true. A failure asks Retry or Cancel in interactive mode and throws ExtException
     * otherwise.
     */
    public static boolean saveUser(
        final User pUser)
        throws Throwable {
        if (pUser == null) {
            return true;
        }

        // Same preparation as in saveUserInteractive: the user is readied for serialization and
        // given a zero internal lock before it is sent.
        pUser.prepareForSerialization();
        pUser.setInternalLock(0L);

        WorkerThreadManager wtm = new WorkerThreadManager(
            5000, pUser, null, null) {
            @Override
            public Object doWork(WorkerThreadManager session) {
                session.setStatusMessage(messages.getString("Saving_"));
                try {
                    User user = (User) this.getFirstParam();
                    // Unlike saveUserInteractive, no delayed save is committed after the remote
                    // save.
                    saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), user);
                }
                catch (Throwable t) {
                    ErrorProcessing.report(t);
                    return new Boolean(false);
                }

                if (Thread.interrupted())
                    return new Boolean(false);

                return new Boolean(true);
            }
        };

        wtm.executeDefault();
        Boolean result;
        if (wtm.isCancelled()) {
            result = Boolean.FALSE;
        } else {
            result = (Boolean) wtm.getResult();
        }
        if (result.booleanValue()) {
            // Marks the user in sync, state 1 in the saveUserRecords legend.
            pUser.setDBstate(1);
        } else {
            if (Util.isInteractive()) {
                String message =
                    messages.getString("Would_you_like_to_try_saving");
                Object[] options = {messages.getString("Retry"), messages.getString("Cancel")};
                int n = JOptionPane.showOptionDialog(
                    Client.getBaseFrame(),
                    message,
                    messages.getString("User_Save_Error"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,     //don't use a custom Icon
                    options,  //the titles of buttons
                    options[0]); //default button title
                // Retry (index 0, equal to YES_OPTION) repeats the whole save and returns its
                // outcome. Cancel or closing the dialog falls through and returns false from the
                // failed result.
                if ( n == JOptionPane.YES_OPTION) {
                    return saveUser(pUser);
                }
            } else {
                // Only non-interactive runs reach this throw; interactive runs return false after
                // Cancel.
                throw new ExtException("Error occurred when saving user.");
            }
        }
        return result.booleanValue();
    }

    /**
     * Decides whether the application may exit while u is open. It asks only when u is locked by
     * the current user or is new (state 2), and returns true when there is nothing to ask. It
     * returns false when the user cancels or the save fails, which tells the caller to stop.
     */
    public static boolean confirmSaveOnExit(Sandbox sb, User u)
    {
        // A null user, or one that is neither locked by this session nor new, needs no question
        // and falls through to return true.
        if( u != null && (u.isLockedByCurrentUser() || u.getDBstate() == 2) ) {
            try {
                // The answer index drives the branches below: 0 saves, 1 discards, and any other
                // value cancels.
                int n = MessageDialog.showAlertConfirm(UserProcessor.getSaveChangesMessage(u));
                if (n == 0) {
                    // The exit goes ahead only if saveUser reports success.
                    return saveUser(u);
                }
                else if (n == 1) {
                    // A new user has no stored row to revert to, so discarding it removes it from
                    // the sandbox's user list.
                    if (u.getDBstate() == 2) {
                        sb.getUserList().removeById(u.getInternalID());
                    }
                    else if (u.getDBstate() != 4) {
                        // Users in state 4, the deleted state, are left as they are; users in any
                        // other state are reverted from the sandbox.
                        sb.revertUser(u);
                    }
                    return true;
                }
                else {
                    return false; // cancel
                }
            }
            catch (Throwable t) {
                // A failure while saving is reported and treated as a cancel, which keeps the
                // application open.
                ErrorProcessing.reportWithContext(t, "Problems saving user on exit");
                return false;
            }
        }
        return true;
    }

    /**
     * Formats the user's name into the "Save_changes_to_user_0" pattern as {0}.
     */
    public static String getSaveChangesMessage(User u)
    {
        Object[] o = { u.getName() };
        return MessageFormat.format(messages.getString("Save_changes_to_user_0"), o);
    }


    /**
     * Asks the server to lock several users in one request. The ids are written one long at a time
     * and ended with -1, and the reply is a LinkedNodeList of User objects. Each returned user is
     * attached to the given sandbox and keyed by person id. Users without a person or a base user
     * are left out, so the map can hold fewer entries than ids were sent.
     */
    public static HashMap lockUsers(DBReqHeader header, SessionData sessionData, LinkedNodeList users, Sandbox sandbox)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "lockUsers");
            connection.getRequestStream().writeObject(header);
            long timestamp;
            ExtIterator i = users.extIterator();
            for (i.reset(); i.hasNext();) {
                // Each list element must be a Long; any other type raises a ClassCastException,
                // which the catch below wraps.
                Long id = (Long)i.next();
                connection.getRequestStream().writeLong(id.longValue());
            }
            // doLockUsersReq reads ids while they are greater than 0, so -1 ends its loop. An id
            // of 0 or below inside the list would end it early as well.
            connection.getRequestStream().writeLong(-1L);
            connection.closeRequest();
            connection.getResponseReader();
            HashMap ret = new HashMap();

            // A null list from the server yields an empty map.
            LinkedNodeList list = (LinkedNodeList)connection.getResponseStream().readObject();
            connection.closeResponse();
            if (list != null) {
                // One timestamp is taken for the whole batch, so every person is initialised with
                // the same time.
                timestamp = Util.currentTimestamp();
                i = list.extIterator();
                for (i.reset(); i.hasNext();) {
                    User user = (User)i.next();
                    // The sandbox is set on the user before initFromSandbox receives the same
                    // sandbox.
                    user.setSandbox(sandbox);
                    if (user.getPerson() == null) {
                      continue;
                    }
                    user.getPerson().initFromSandbox(sandbox, timestamp);
                    if (user.getBaseUser() == null) {
                      continue;
                    }

                    // A second user with the same person id replaces the first one in the map.
                    ret.put(new Long(user.getPersonID()), user);
                }
            }
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in lockLaborResources");
        }
    }

    /**
     * Sends the person id and this session's internal person id to the "unlockUser" command.
     * doUnlockUserReq reads the same layout, taking them as the user id and as the lock value a
     * row must hold to be cleared. The reply carries no payload.
     */
    public static void unlockUser(DBReqHeader header, SessionData sessionData, long personId)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "unlockUser");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeLong(personId);
            // This value becomes the lock value in the WHERE clauses of doUnlockUserReq, so only
            // rows locked with it are reset.
            connection.getRequestStream().writeLong(sessionData.getInternalPersonID());
            connection.closeRequest();
            connection.getResponseReader();
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in unlockUser");
        }
    }

    /**
     * Asks the server to lock one user by person id and returns the User it sends back, attached
     * to the caller's sandbox. It returns null when the server sent null or a user without a
     * person or base user. Whether the locks were actually obtained is not checked on this side.
     */
    public static User lockUser(DBReqHeader header, SessionData sessionData, User user)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "lockUser");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeLong(user.getPersonID());
            connection.closeRequest();
            connection.getResponseReader();

            User ret = (User)connection.getResponseStream().readObject();
            connection.closeResponse();
            // A null reply is passed straight back to the caller.
            if (ret == null)
                return ret;

            ret.setSandbox(user.getSandbox());
            if (ret.getPerson() == null) {
                return null;
            }
            // The fresh person is initialised from the caller's sandbox at the current time before
            // it is handed back.
            ret.getPerson().initFromSandbox(user.getSandbox(), Util.currentTimestamp());
            if (ret.getBaseUser() == null) {
                return null;
            }
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in lockUser");
        }
    }

    /**
     * Sends the session user's person id and the session id to the "updateUserOnExit" command and
     * waits for an empty reply. The third ServletConnection argument, false, is passed as it
     * stands.
     */
    public static void updateUserOnExit(ClientSession cs)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(cs.getSessionData(), "updateUserOnExit", false);
            connection.getRequestStream().writeObject(cs.getDBReqHeader());
            connection.getRequestStream().writeLong(cs.getUser().getPersonID());
            connection.getRequestStream().writeLong(cs.getSessionID());
            connection.closeRequest();
            connection.getResponseReader();
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in updateUserOnExit");
        }
    }

    /**
     * Reads the header and two session ids, replies "basicSuccess" at once, then runs an
     * updateUserRunner with those values on this same thread. The reply is flushed before the
     * runner starts, so the client is told of success before the work is done; a later failure is
     * only logged.
     */
    public static void doUpdateUserReq(ObjectInputStream ois, ObjectOutputStream oos,
        SessionData sessionData) {

        DBReqHeader header = null;
        long primarySessionid = 0;
        long serverSessionId = 0;

        try {
            header = (DBReqHeader)ois.readObject();
            // The first long is stored as serverSessionId and the second as primarySessionid, so
            // the sender must write them in that order.
            serverSessionId = ois.readLong();
            primarySessionid = ois.readLong();

            // Flushed before the runner starts, so the reply reaches the client without waiting
            // for the work.
            oos.writeObject("basicSuccess");
            oos.flush();

            updateUserRunner runner = new updateUserRunner(sessionData, header, primarySessionid, serverSessionId);
            // run() is called directly, not through a Thread, so this method returns only after
            // the runner has finished.
            runner.run();
        }
        catch (Throwable t) {
            // Only the exception message is logged. The client has already received success and
            // gets nothing further.
            log.error(t.getMessage());
        }
    }

    /**
     * Sends the LockablePO descriptors the user selected to the "clearSelectedLocks" command and
     * returns the int in the reply. doClearSelectedLocksReq reads that layout and replies with the
     * number of rows it updated.
     */
    public static int clearSelectedLocks(DBReqHeader header, SessionData sessionData, ArrayList lockList)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "clearSelectedLocks");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeObject(lockList);
            connection.closeRequest();
            connection.getResponseReader();
            int ret = connection.getResponseStream().readInt();
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in clearSelectedLocks");
        }
    }

    /**
     * Sends a person id to the "clearLocks" command and returns the count in the reply.
     * doClearLocksReq reads that value as the lock value and clears it in every table that has an
     * InternalLock column.
     */
    public static int clearLocks(DBReqHeader header, SessionData sessionData, long personId)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "clearLocks");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeLong(personId);
            connection.closeRequest();
            connection.getResponseReader();
            int ret = connection.getResponseStream().readInt();
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in clearLocks");
        }
    }

    /**
     * Sends a person id to the "getLockedItems" command and returns the list in the reply.
     * doGetLockedItemsReq reads that id as the lock value and returns LockablePO descriptors for
     * the rows holding it.
     */
    public static ArrayList getLockedItems(DBReqHeader header, SessionData sessionData, long personId)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "getLockedItems");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeLong(personId);
            connection.closeRequest();
            connection.getResponseReader();
            ArrayList ret = (ArrayList)connection.getResponseStream().readObject();
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in getLockedItems");
        }
    }

    /**
     * Sends the target person id, address, port, clear flag and alert text to the
     * "clearLocksAndSendAlert" command, in the order doClearLocksAndSendAlertReq reads them.
     * Returns the number of locks the server cleared, which is 0 when isClearLocks is false.
     */
    public static int clearLocksAndSendAlert(String comments, long personId, String ipAddress, int port,
        boolean isClearLocks) throws ExtException {
        try {
            ServletConnection connection =
                new ServletConnection(Client.getSessionData(), "clearLocksAndSendAlert");
            connection.getRequestStream().writeObject(Client.getDBReqHeader());
            connection.getRequestStream().writeLong(personId);
            connection.getRequestStream().writeObject(ipAddress);
            connection.getRequestStream().writeInt(port);
            connection.getRequestStream().writeBoolean(isClearLocks);

            // Message string format:  Message from "user full name" at "date" \n hostcomments
            Date date = new Date();
            // The date pattern comes from the bundle, so the stamp follows the locale's text. A
            // new formatter is made on each call.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(messages.getString("Alert_Date_Format"));
            String fullName = Client.getUser().getFullName();
            Object[] arguments = new Object[] {fullName, dateFormatter.format(date)};
            // "Alert_Header" gets the sender's full name as {0} and the formatted date as {1}, and
            // the caller's comments are appended after it.
            String message = MessageFormat.format(messages.getString("Alert_Header"), arguments);
            message += comments;
            connection.getRequestStream().writeObject(message);

            connection.closeRequest();
            connection.getResponseReader();
            int ret = connection.getResponseStream().readInt();
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in clearLocks");
        }
    }

    /**
     * Reads the target person id, address, port, clear flag and display text. It optionally clears
     * every lock equal to that id, then sends a "USER_ALERT_SECONDARY" alert and replies with the
     * number of locks cleared. Project rows whose locks were cleared are announced as
     * ProjectUnlockedEvent after the connection is closed.
     */
    public static void doClearLocksAndSendAlertReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                   SessionData sessionData)
        throws Exception {

        Database database = null;
        int numCleared = 0;
        ArrayList unlockEventInfo = new ArrayList();

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            long personId = ois.readLong();
            String ipAddress = (String)ois.readObject();
            int port = ois.readInt();
            boolean isClearLocks = ois.readBoolean();  // true = clear locks and send message, false = send message only
            String displayMessage = (String)ois.readObject();

            DBMetaData metaData = header.getMetaData();
            // A connection is opened for each request from the header's parameters and closed in
            // the finally block.
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            if (isClearLocks) {
                // The person id is passed as the lock value to clear. When the flag is false
                // nothing is cleared and 0 is sent back.
                numCleared = clearAllLocks(database, personId, unlockEventInfo);
            }

            // The error text returned by sendUserAlert is not put into the reply, so alert
            // delivery problems do not reach the client from here.
            sendUserAlert(database, "USER_ALERT_SECONDARY", displayMessage, personId, ipAddress, port);

            oos.writeObject("basicSuccess");
            oos.writeInt(numCleared);
            oos.flush();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doClearLocksAndSendAlertReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
            // One event fires for each project row collected by clearAllLocks, carrying the domain
            // path and the project's id, name and version. With the flag false the list stays
            // empty and no event fires.
            Iterator i = unlockEventInfo.iterator();
            while (i.hasNext()) {
                ProjectUnlockReqProcessor.UnlockEventInfoProject data =
                    (ProjectUnlockReqProcessor.UnlockEventInfoProject)i.next();
                ProjectUnlockedEvent evtInfo = new ProjectUnlockedEvent(database.getConnParam().getDomainPath());
                evtInfo.setID(data.projectId);
                evtInfo.setName(data.name);
                evtInfo.setVersion(data.version);
                APIServerEvent.fire(evtInfo);
            }
        }
    }

    /**
     * Sends a person id to the "hasLocks" command and returns the boolean reply. doHasLocksReq
     * reads that id as the lock value and answers whether any table still holds it.
     */
    public static boolean hasLocks(DBReqHeader header, SessionData sessionData, long personId)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "hasLocks");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeLong(personId);
            connection.closeRequest();
            connection.getResponseReader();
            boolean ret = connection.getResponseStream().readBoolean();
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in hasLocks");
        }
    }

    /**
     * Saves several users in one request to "saveUsers" and reads back the generation number and
     * the organization-history timestamp in the order doSaveUsersReq writes them. Every user in
     * the list then gets state 1 and the same generation number, and persons whose organization
     * changed have their slot range moved. The org-org data and the licenses are refreshed once
     * for the whole batch.
     */
    public static void saveUsers(DBReqHeader header, SessionData sessionData, LinkedNodeList list)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "saveUsers");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeObject(list);
            connection.closeRequest();
            connection.getResponseReader();
            long genNumber = connection.getResponseStream().readLong();
            long orgHistTs = connection.getResponseStream().readLong();
            connection.closeResponse();
            ExtIterator iter = list.extIterator();
            for (iter.reset(); iter.hasNext(); ) {
                // Elements must be User objects; this is the same list that was written to the
                // server.
                User resource = (User)iter.next();
                resource.setDBstate(1);
                resource.setGenerationNumber(genNumber);
                // Here the person's own organization id is compared, and a change updates only the
                // local person; the org-org table is reset once after the loop instead.
                if (resource.getPerson().lockedOrganizationId != resource.getPerson().getOrganizationId()) {
                      resource.getPerson().lockedOrganizationId = resource.getPerson().getOrganizationId();
                      resource.getPerson().updateCurrentSlotRange(orgHistTs);
                }
            }
            // One reset covers all users in the batch, where saveUserRemote calls updateOrgOrg for
            // its single user.
            OrgOrgTable.resetOrgOrg();
            SysAdmin.updateUserLicenses();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in saveUsers");
        }
    }

    /**
     * Sends a list of person ids to the "purgeUsers" command. doPurgeUsersReq reads the same
     * layout, and the empty reply only signals completion.
     */
    public static void purgeUsers(DBReqHeader header, SessionData sessionData, LinkedNodeList list)
        throws ExtException {

        try {
            ServletConnection connection =
                new ServletConnection(sessionData, "purgeUsers");
            connection.getRequestStream().writeObject(header);
            connection.getRequestStream().writeObject(list);
            connection.closeRequest();
            connection.getResponseReader();
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in purgeUsers");
        }
    }

    /**
     * Asks the server to make this session the primary one for personId, sending the session id
     * and the local listener port. Returns the first string of the reply as the status. The second
     * string is stored as the client session option when it differs from the current one.
     */
    public static String primarySessionReconfigure(long personId, long sessionId, int port)
        throws ExtException {
        String ret = "CommError";
        try {
            ServletConnection connection =
                new ServletConnection(Client.getSessionData(), "primarySessionReconfigure");
            connection.getRequestStream().writeObject(Client.getDBReqHeader());
            connection.getRequestStream().writeLong(personId);
            connection.getRequestStream().writeLong(sessionId);
            connection.getRequestStream().writeInt(port);

            connection.closeRequest();
            connection.getResponseReader();

            ret = (String)connection.getResponseStream().readObject();
            String sessOption = (String)connection.getResponseStream().readObject();
            ClientSession cs = Util.getClientSession();
            // The option is replaced only when it differs from the current one.
            if (cs.getSessionOption().compareTo(sessOption) != 0) {
               cs.setSessionOption(sessOption);
            }
            connection.closeResponse();
            return ret;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in PrimarySessionReconfigure");
        }
    }

    /**
     * Decides whether the requesting session may become the primary one for a person and replies
     * with a status. If loading the stored socket record fails, the status is "CommError". If its
     * generation number equals the caller's session id, it is "CommAlreadyPrimaryError". If the
     * record is connected with a nonzero number, it is "CommNotPrimaryError". Otherwise a new
     * primary record with the caller's address and port is saved, and the status is the result of
     * pinging that listener.
     */
    public static void doPrimarySessionReconfigureReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                              SessionData sessionData, String ipAddress)
        throws Exception {

        String ret = "CommSuccess";
        Database database = null;
        UserSocketInfo socketInfo;
        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            long personId = ois.readLong();
            long serverSessionId = ois.readLong();
            int port = ois.readInt();

            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());
            // Starts as null. After a failed load the "CommError" status stops any use of it
            // below.
            socketInfo = null;
            // Look for UserSocketInfo
            try {
                socketInfo = UserSocketInfo.loadUserSocketInfo(database, personId);
            }
            catch (Throwable t) {
                String message =
                    messages.getString("SocketInfoLoad_Throw") + t.getMessage();
                log.warn(message);
                // Setting "CommError" makes the status test below skip all further steps.
                ret = "CommError";
            }
            if (ret.compareTo("CommSuccess") == 0) {
               // this session is already the primary one
               if (serverSessionId == socketInfo.getGenerationNumber() ) {
                  ret = "CommAlreadyPrimaryError";
               }
               else {
                   // another session is already primary
                   if (socketInfo.isConnected() && (socketInfo.getGenerationNumber() != 0) ) {
                      ret = "CommNotPrimaryError";
                   }
                   else {   // UserSocketInfo is either not flagged as primary and/or has zero primary reference

                      // Built from the caller's person id, session id, address and port with the
                      // flag set to true, and saved before the ping.
                      UserSocketInfo serverSocketInfo = new UserSocketInfo(
                         personId, serverSessionId, true, ipAddress, port);

                      serverSocketInfo.save(database, sessionData, header);
                      // Nothing here undoes the save, whatever the ping returns. For example, an
                      // unreachable listener gives "CommConnectError" from sendStartupPing while
                      // the new record stays saved.
                      ret = sendStartupPing(ipAddress, port);
                      log.info("Primary session established for host " + ipAddress + " and port " + port + ".");
                   }
                }
            }

        } catch (Throwable t) {
          // Any other failure, including one in the save, sets the status to "CommError"; the
          // client still gets a reply.
          ret = "CommError";
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }

        // The reply is written after the connection is closed and carries the status and the
        // caller's address. A failure while writing it is only logged.
        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(ret);
            oos.writeObject(ipAddress);
            oos.flush();
        } catch (Throwable t) {
            log.error(t.getMessage());
        }
    }

    /**
     * Reads the person id and session id, checks the client listener through
     * checkClientSocketStatus, and replies with the status and the caller's address. Errors while
     * reading the request or opening the database are rethrown; errors during the check come back
     * as status strings.
     */
    public static void doCheckClientSocketStatusReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                              SessionData sessionData, String ipAddress)
        throws Exception {

        String ret = "";
        Database database = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            long personId = ois.readLong();
            long sessionID = ois.readLong();

            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            ret = checkClientSocketStatus(database, sessionData, header, personId, sessionID, ipAddress);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doCheckClientSocketStatusReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(ret);
            oos.writeObject(ipAddress);
            oos.flush();
        } catch (Throwable t) {
            log.error(t.getMessage());
        }
    }

    /**
     * Checks that sessionId owns the stored socket record for personId and that the client
     * listener at ipAddress answers, and returns a status string. The port is taken from the
     * record's getSessionId. When the caller's address differs from the stored one and the
     * exchange finished, the record is saved with the new address.
     */
    public static String checkClientSocketStatus(Database database, SessionData sessionData,
                                                final DBReqHeader header, final long personId, final long sessionId, final String ipAddress) {
        String status = "CommError";
        Socket socket = null;
        UserSocketInfo socketInfo = null;
        BufferedReader in = null;
        boolean sameHostIP = false;
        // Look for UserSocketInfo
        try {
            // A load failure is logged and returns the initial "CommError".
            socketInfo = UserSocketInfo.loadUserSocketInfo(database, personId);
        }
        catch (Throwable t) {
            String message =
                messages.getString("SocketInfoLoad_Throw") + t.getMessage();
            log.warn(message);
            return status;
        }

        // A session that does not match the stored generation number gets "CommNotPrimaryError"
        // without any network traffic.
        if (sessionId != socketInfo.getGenerationNumber()) {
            status = "CommNotPrimaryError";
            return status;
        }

        // Remembered so that the record is saved only when the address actually changed.
        if (ipAddress.equals(socketInfo.getSocketAddress())) {
            sameHostIP = true;
        }
        try {
            // The caller's address is dialled, not the stored one, with the port read from the
            // record's getSessionId.
            socket = new Socket(ipAddress, socketInfo.getSessionId());
            if (socket != null) {
                // A 5000 ms read timeout bounds each readLine below.
                socket.setSoTimeout(5000);
                // Ping the client listener and wait for its echo
                log.info("Send Client Status comm to computer: " + ipAddress + ", port: " + socketInfo.getSessionId());

                // The probe is the single line "STARTUP_COMM", written as UTF-8.
                StringBuffer aLine = new StringBuffer();
                aLine.append("STARTUP_COMM");
                aLine.append('\n');
                BufferedWriter theWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
                theWriter.write(aLine.toString());
                theWriter.flush();

                in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String inputLine;
                // The reply is decoded with the platform default charset and read until the
                // listener closes the stream. An echo of "STARTUP_COMM" followed by a close gives
                // "CommSuccess". An echo followed by 5 seconds of silence makes readLine throw
                // SocketTimeoutException, an IOException, so the status becomes "CommIOError"
                // despite the echo.
                while ((inputLine = in.readLine()) != null) {
                    log.info("Response back from listener " + socket.getInetAddress().getHostAddress()
                             + " at port " + socket.getPort() + " : " + inputLine);
                    if (inputLine.equals("STARTUP_COMM")) {
                        status = "CommSuccess";
                    }
                }

                in.close();
                theWriter.close();
            }
            // Reached only when the exchange finished without an exception, even if no echo came
            // back; the new address is stored then.
            if (!sameHostIP) {
                socketInfo.setSocketAddress(ipAddress);
                socketInfo.save(database, sessionData, header);
            }

        }
        catch (UnknownHostException e) {
            // Unknown hosts and refused connections both give "CommUnknownHostError" here, while
            // sendStartupPing reports refused connections as "CommConnectError".
            status = "CommUnknownHostError";
            return status;
        }
        catch (ConnectException e1) {
            status = "CommUnknownHostError";
            return status;
        }
        catch (IOException e) {
            // Covers timeouts and stream errors that happen after connecting.
            status = "CommIOError";
            return status;
        }
        catch (Throwable t) {
            status = "CommError";
            return status;
        }
        finally {
            // The socket is closed on every path, and any error while closing it is ignored so it
            // cannot replace the status.
            try {
                if (socket != null)
                {
                   socket.close();
                }

            }
            catch (Exception e2) {
            }
        }
        return status;
    }

    /**
     * Sends one "STARTUP_COMM" line to the listener at ipAddress and port, and returns
     * "CommSuccess" if a reply line echoes it before the listener closes the connection. Unlike
     * checkClientSocketStatus it uses no database, and it reports refused connections
     * ("CommConnectError") apart from unknown hosts ("CommUnknownHostError").
     */
    public static String sendStartupPing(String ipAddress, int port) {
        String status = "CommError";
        Socket socket = null;
        BufferedReader in = null;
        try {
            socket = new Socket(ipAddress, port);
            if (socket != null) {
                // Without this 5000 ms timeout, a listener that never closes the connection would
                // block the read loop indefinitely.
                socket.setSoTimeout(5000);
                // Ping the client listener and wait for its echo
                log.info("Send Client Status comm to computer: " + ipAddress + ", port: " + port);

                StringBuffer aLine = new StringBuffer();
                aLine.append("STARTUP_COMM");
                aLine.append('\n');
                BufferedWriter theWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
                theWriter.write(aLine.toString());
                theWriter.flush();

                in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String inputLine;
                // As in checkClientSocketStatus, success needs both an echoed line and a close
                // before the timeout; a timeout after the echo returns "CommIOError".
                while ((inputLine = in.readLine()) != null) {
                    log.info("Response back from listener " + socket.getInetAddress().getHostAddress()
                             + " at port " + socket.getPort() + " : " + inputLine);
                    if (inputLine.equals("STARTUP_COMM")) {
                        status = "CommSuccess";
                    }
                }

                in.close();
                theWriter.close();
            }
        }
        catch (UnknownHostException e) {
            // Failures are logged at debug level only and are reported through the returned
            // status.
            log.debug("client Socket UnknownHostException: " + e.getMessage());
            status = "CommUnknownHostError";
            return status;
        }
        catch (ConnectException e1) {
            log.debug("client Socket ConnectException: " + e1.getMessage());
            status = "CommConnectError";
            return status;
        }
        catch (IOException e) {
            log.debug("client Socket IOException: " + e.getMessage());
            status = "CommIOError";
            return status;
        }
        catch (Throwable t) {
            log.debug("client Socket Throwable: " + t.getMessage());
            status = "CommError";
            return status;
        }
        finally {
            try {
                if (socket != null)
                {
                   socket.close();
                }

            }
            catch (Exception e2) {
            }
        }
        return status;
    }

    /**
     * Asks the server to reset the passwords of the listed users and email them the new ones, then
     * shows any returned text in an error dialog. The request layout (header, users, sender
     * option, subject, message, suppress flag) matches what doEmailUsersReq reads; there
     * sendUserPasswordEmails formats each new password into message as {0}.
     */
    public static void autoResetUserPasswords(
        String subject, String message, boolean suppressWarnings, LinkedNodeList userList)
        throws ExtException
    {
        StringBuffer ret = new StringBuffer();
        try {
            // The sender address is picked from the current user's email options, following the
            // override flag of the sandbox's email setup.
            String emailAddressOption =
                Client.getUser().getPerson().getEmailOptions()
                    .pickAvailableEmail(Util.getSandbox().getEmailSetup().overrideUserOptions());

            ServletConnection connection =
                new ServletConnection(Client.getSessionData(), "autoResetUserPasswords");
            connection.getRequestStream().writeObject(Client.getDBReqHeader());
            connection.getRequestStream().writeObject(userList);
            connection.getRequestStream().writeObject(emailAddressOption);
            connection.getRequestStream().writeObject(subject);
            connection.getRequestStream().writeObject(message);
            // sendUserPasswordEmails passes this flag to changePasswordAndSetLock for each user.
            connection.getRequestStream().writeBoolean(suppressWarnings);

            connection.closeRequest();
            connection.getResponseReader();
            ret.append((String)connection.getResponseStream().readObject());
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in autoResetUserPasswords");
        }
        // Any non-empty reply is treated as error text; an empty reply means every listed user was
        // handled without a message.
        if(ret.length() > 0) {
            String errorMessage =
                messages.getString("Alert_Email_Error_Header") + ret.toString();
               ScrollableMsgDlg.showMessage(
                   Client.getBaseFrame(), errorMessage, messages.getString("Alert_Email_Error_Title"),
                   0, false);
        }
    }

    /**
     * Emails the listed users through emailUsersRemote and shows the collected problems in one
     * dialog; nothing is shown when the server returns empty text.
     */
    public static void emailUsersAndShowErrors(
        String subject, String message, LinkedNodeList userList)
        throws ExtException
    {
        StringBuffer ret = new StringBuffer();
        emailUsersRemote(subject, message, userList, ret);
        if(ret.length() > 0) {
            String errorMessage =
                messages.getString("Alert_Email_Error_Header") + ret.toString();
               ScrollableMsgDlg.showMessage(
                   Client.getBaseFrame(), errorMessage, messages.getString("Alert_Email_Error_Title"),
                   0, false);
        }
    }

    /**
     * Sends the users, sender option, subject and body to the "emailUsers" command and appends the
     * reply text to ret, leaving it to the caller to present. The layout matches
     * doSendUserEmailsReq, which reads and discards the sender option.
     */
    public static void emailUsersRemote(
        String subject, String message, LinkedNodeList userList, StringBuffer ret)
        throws ExtException {

        try {
            String emailAddressOption =
                Client.getUser().getPerson().getEmailOptions()
                    .pickAvailableEmail(Util.getSandbox().getEmailSetup().overrideUserOptions());

            ServletConnection connection =
                new ServletConnection(Client.getSessionData(), "emailUsers");
            connection.getRequestStream().writeObject(Client.getDBReqHeader());
            connection.getRequestStream().writeObject(userList);
            connection.getRequestStream().writeObject(emailAddressOption);
            connection.getRequestStream().writeObject(subject);
            connection.getRequestStream().writeObject(message);

            connection.closeRequest();
            connection.getResponseReader();
            ret.append((String)connection.getResponseStream().readObject());
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in emailUsers");
        }
    }

    /**
     * Reads the user list, sender option, subject, body and suppress flag, and runs
     * sendUserPasswordEmails on a connection it opens and closes. Replies with that method's error
     * text. A failure before the reply is rethrown; a failure while writing the reply is only
     * logged.
     */
    public static void doEmailUsersReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                   SessionData sessionData)
        throws Exception {

        String ret = "";
        Database database = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            LinkedNodeList userList = (LinkedNodeList)ois.readObject();
            String emailAddressOption = (String)ois.readObject();
            String subject = (String)ois.readObject();
            String body = (String)ois.readObject();
            boolean suppressWarnings = ois.readBoolean();

            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            ret = sendUserPasswordEmails(database, header, sessionData, emailAddressOption, subject,
                                         body, suppressWarnings, userList);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doEmailUsersReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(ret);
            oos.flush();
        } catch (Throwable t) {
            log.error(t.getMessage());
        }
    }

    /**
     * Resets the password of each listed user who has an enabled address, emails them the new one,
     * and returns the collected problems as text, empty when there were none. Setup problems
     * return before any mail is sent. A failure while handling one user returns at once, leaving
     * earlier users reset and later ones untouched.
     */
    public static String sendUserPasswordEmails(Database database, DBReqHeader header,
                                                SessionData sessionData, String emailAddressOption,
                                                String subject, String message, boolean suppressWarnings,
                                                LinkedNodeList userList) {
        log.debug("In UserProcessor.sendUserPasswordEmails");

        String ret = "";
        LinkedNodeList emailUserList = new LinkedNodeList();
        DomainConfig dc = null;

        try {
            // The domain configuration decides below whether salting is used and which hash is
            // applied.
            dc = PSServlet.getConfigData(header.getConnParam().getDomainPath());
            // Fills emailUserList from userList. Any returned text means a lookup problem and
            // stops the whole run before any password changes.
            String message1 = EmailUserOptions.loadEmailUsers(database, userList, emailUserList);
            if(message1 != null && message1.length() > 0) {
                message1 =
                    messages.getString("EmailUserOptions_Error") + message1;
                log.warn(message1);
                return message1;
            }
        }
        catch (Throwable t) {
            String message1 =
                messages.getString("EmailUserOptions_Error") + t.getMessage();
            log.warn(message1);
            return message1;
        }
        Sandbox sb;
        EmailSetupObject emailObject;
        SecurityObject securityObject;
        try {
            // A server-side sandbox copy supplies both the email setup and the security setup.
            sb = DomainConfig.getServerSandboxCopy(database, header, sessionData);
            emailObject = sb.getEmailSetup();
            securityObject = sb.getSecuritySetup();
        }
        catch (Throwable t) {
            String message1 =
                messages.getString("SetupObjects_Error") + t.getMessage();
            log.warn(message1);
            return message1;
        }

        Mail m = new Mail();

        // Set up mail once for all recipients
        String errorMsg = m.sendWithSetup(emailObject, emailAddressOption);
        // A non-empty setup error ends the method before any password is changed.
        if(errorMsg.length() > 0)
            return errorMsg;

        ExtIterator i = emailUserList.extIterator();
        i.reset();
        EmailUserOptions emailUser = null;
        String[] addresses;
        String msgToUser = "";
        while (i.hasNext()) {
            emailUser = (EmailUserOptions)i.next();
            // Only the addresses enabled for the user count, with the email setup's override flag
            // applied. An empty array sends the user to the "No_email_address_for_" branch.
            addresses = emailUser.getGlobalOptions().getEnabledEmails(emailObject.overrideUserOptions());

            if(addresses.length > 0) {
                try {
                    LoginUserDataPO thisUserDatarecord = new LoginUserDataPO();
                    // The login record is loaded by person id before the new password is made, so
                    // a load failure leaves this user's password unchanged.
                    LoginUserDataPO.loadByPersonId(database, emailUser.getPersonId(), thisUserDatarecord);

                    // The length is the security setup's minimum, but never less than 8: a minimum
                    // of 6 gives 8, and a minimum of 12 gives 12.
                    String newPassword =
                        SecurityObject.generatePassword(securityObject.getMinLength() >= 8 ?
                                                           securityObject.getMinLength() :
                                                           8);
                    // -1 is passed when salting is off; with salting on, the person id is the
                    // salt.
                    long saltOfPassword = -1;
                    if (dc.usePasswordSalting()) {
                        saltOfPassword = emailUser.getPersonId();
                    }
                    String newPasswordHash =
                        Util.hashPassword(newPassword, dc.getPasswordHash(), saltOfPassword);
                    // The new password fills {0} of the body. As in any MessageFormat pattern, a
                    // single quote in the body starts quoted text, so literal apostrophes must be
                    // doubled.
                    String sendMessage = MessageFormat.format(message, new Object[] {newPassword});

                    // The mail is sent before the database update, and any text sendMail returns
                    // is added to the result.
                    msgToUser = m.sendMail(addresses, subject, sendMessage);
                    ret += msgToUser;

                    thisUserDatarecord.changePasswordAndSetLock(newPasswordHash, suppressWarnings);
                    // The record's lock is set to 0 before it is written.
                    thisUserDatarecord.setInternalLock(0L);
                    thisUserDatarecord.updateInDatabase(database, sessionData, header);

                } catch (Throwable t) {
                    // The first failure ends the loop and returns the text gathered so far plus
                    // the exception message.
                    return (messages.getString("Mail_send_failure") + ret +  "\n" + t.getMessage());
                }
            }
            else {
                // A user without enabled addresses keeps the old password and is named in the
                // result with "No_email_address_for_".
                Object[] arguments = {emailUser.getName()};
                ret += MessageFormat.format(messages.getString("No_email_address_for_"), arguments);
            }
        }
        return ret;
   }


    /**
     * Reads the user list, skips the sender option, reads subject and body, and emails the listed
     * users through sendUserEmails. Replies with that method's error text.
     */
    public static void doSendUserEmailsReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                   SessionData sessionData)
        throws Exception {

        String ret = "";
        Database database = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            LinkedNodeList userList = (LinkedNodeList)ois.readObject();
            // The sender option is read and dropped only to keep the stream in step;
            // sendUserEmails sends from the setup's admin address.
            ois.readObject();
            String subject = (String)ois.readObject();
            String body = (String)ois.readObject();

            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            ret = sendUserEmails(database, subject, body,
                                 userList);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doEmailUsersReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(ret);
            oos.flush();
        } catch (Throwable t) {
            log.error(t.getMessage());
        }
    }

    /**
     * Emails subject and message to each user placed in emailUserList by loadLoggedInEmailUsers
     * who has an enabled address, and returns the collected problems as text. Unlike
     * sendUserPasswordEmails it changes no stored data. It loads the email setup with serverLoad
     * and sends from the setup's admin address.
     */
    public static String sendUserEmails(Database database, String subject, String message,
                                                LinkedNodeList userList) {
        log.debug("In UserProcessor.sendUserEmails");

        String ret = "";
        String msgToUser = "";
        LinkedNodeList emailUserList = new LinkedNodeList();

        try {
            // Any text returned by the lookup stops the run before any mail is sent.
            String message1 = EmailUserOptions.loadLoggedInEmailUsers(database, userList, emailUserList);
            if(message1 != null && message1.length() > 0) {
                message1 =
                    messages.getString("EmailUserOptions_Error") + message1;
                log.warn(message1);
                return message1;
            }
        }
        catch (Throwable t) {
            String message1 =
                messages.getString("EmailUserOptions_Error") + t.getMessage();
            log.warn(message1);
            return message1;
        }

        EmailSetupObject emailObject = null;

        try {
            emailObject = EmailSetupObject.serverLoad(database);
        }
        catch (Throwable t) {
            String message1 =
                messages.getString("EmailSetupObject_Error") + t.getMessage();
            log.warn(message1);
            return message1;
        }

        Mail m = new Mail();

        // Set up mail once for all recipients
        String errorMsg = m.sendWithSetup(emailObject, emailObject.getAdmin());
        // The sender is the setup's admin address, and a failed setup returns its error before any
        // mail is sent.
        if(errorMsg.length() > 0)
            return errorMsg;

        ExtIterator i = emailUserList.extIterator();
        i.reset();
        EmailUserOptions emailUser = null;
        String[] addresses;
        while (i.hasNext()) {
            emailUser = (EmailUserOptions)i.next();
            addresses = emailUser.getGlobalOptions().getEnabledEmails(emailObject.overrideUserOptions());

            if(addresses.length > 0) {
                try {
                    msgToUser = m.sendMail(addresses, subject, message);
                    ret += msgToUser;
                } catch (Throwable t) {
                    // The first send failure stops the loop. The returned text holds the earlier
                    // messages but not the exception's own text.
                    return (messages.getString("Mail_send_failure") + ret);
                }
            }
            else {
               Object[] arguments = {emailUser.getName()};
               ret += MessageFormat.format(messages.getString("No_email_address_for_"), arguments);
            }
        }
        return ret;
   }


    /**
     * Sends an alert text to the listed users through alertUsersRemote and shows any returned
     * problems in one dialog.
     */
    public static void alertUsersAndShowErrors(String message, LinkedNodeList userList)
        throws ExtException
    {
        StringBuffer ret = new StringBuffer();
        alertUsersRemote(message, userList, ret);
        if(ret.length() > 0) {
           String errorMessage =
               messages.getString("Alert_Error_Header") + ret.toString();
              ScrollableMsgDlg.showMessage(
                  Client.getBaseFrame(), errorMessage, messages.getString("Alert_Error_Title"),
                  0, false);
       }
    }

    /**
     * Sends the users, the sender's full name, the session option, the retry count and the alert
     * text to the "alertUsers" command, and appends the reply to ret. As in
     * clearLocksAndSendAlert, the text is prefixed with "Alert_Header", filled in with the
     * sender's full name and the current date.
     */
    public static void alertUsersRemote(String message, LinkedNodeList userList, StringBuffer ret)
        throws ExtException {

        try {
            // The client session supplies the full name here, and also the session option and the
            // retry count written below.
            ClientSession cs = Util.getClientSession();
            String fullName = cs.getUser().getFullName();
            ServletConnection connection =
                new ServletConnection(Client.getSessionData(), "alertUsers");
            connection.getRequestStream().writeObject(Client.getDBReqHeader());
            connection.getRequestStream().writeObject(userList);
            connection.getRequestStream().writeObject(fullName);
            connection.getRequestStream().writeObject(cs.getSessionOption());
            connection.getRequestStream().writeInt(cs.getRetryCount());

            // Message string format:  Message from "user full name" at "date" \n hostcomments
            Date date = new Date();
            SimpleDateFormat dateFormatter = new SimpleDateFormat(messages.getString("Alert_Date_Format"));
            Object[] arguments = new Object[] {fullName, dateFormatter.format(date)};
            String messageHeader = MessageFormat.format(messages.getString("Alert_Header"), arguments);
            // The formatted header goes in front of the caller's text, so recipients see the
            // sender and the time first.
            message = messageHeader + message;
            connection.getRequestStream().writeObject(message);

            connection.closeRequest();
            connection.getResponseReader();
            ret.append((String)connection.getResponseStream().readObject());
            connection.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in alertUsers");
        }
    }

    /**
     * Reads the user list, skips one object, then reads a string and an int that sendUserAlerts
     * treats as the initiator's address and port, and finally the alert text. Alerts go to the
     * listed users through sendUserAlerts, and the collected error text is sent back.
     */
    public static void doAlertUsersReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        String ret = "";
        Database database = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            LinkedNodeList userList = (LinkedNodeList)ois.readObject();

            // The skipped object keeps the stream in step with the sender's layout.
            ois.readObject();
            String ipAddress = (String)ois.readObject();
            int port = ois.readInt();
            String message = (String)ois.readObject();

            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            ret = sendUserAlerts(database, message, userList,
                                 ipAddress, port);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doAlertUsersReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(ret);
            oos.flush();
        } catch (Throwable t) {
            log.error(t.getMessage());
        }
    }

    /**
     * Sends one alert of messageType to the listener at serverIP and serverPort, and returns the
     * problem text, which is empty once the send was handed off. The stored socket record for
     * userId is used only for the recipient's name in messages and logs. Delivery runs on a shared
     * pool thread through a MessageRunner, so errors while writing are not seen here.
     */
    public static String sendUserAlert(Database database, String messageType, String messageString,
                                       long userId, String serverIP, int serverPort) {
        log.debug("In UserProcessor.sendUserAlert");

        String errorMessages = "";
        UserSocketInfo socketInfo = null;

        try {
            socketInfo = UserSocketInfo.loadUserSocketInfo(database, userId);
        }
        catch (Throwable t) {
            String message =
                messages.getString("SocketInfo_Throw") + t.getMessage();
            log.warn(message);
            return message;
        }

        Socket socket = null;
        // The text is encrypted with Enigma before it is handed to the runner.
        messageString = Enigma.encryptString(messageString);
        try {
            // An address of "0" is reported with the "Startup_Error" text instead of being
            // dialled.
            if (serverIP.equals("0")) {
                errorMessages += socketInfo.getFullName() + ", " + messages.getString("Host") + serverIP +
                                 "\n" + messages.getString("Startup_Error") + "\n\n";
                log.warn("Failed to send message alert to: " + socketInfo.getFullName() + ", reason: Server-client communication failed at startup.");
            }
            else {
                // The connection is opened on this thread, so unknown hosts and refused
                // connections are caught below; the pool thread receives a socket that is already
                // open.
                socket = new Socket(serverIP, serverPort);
                if (socket != null) {
                    // The 5000 ms timeout is set before the socket is handed to the pool, so it
                    // also bounds reads done by the runner.
                    socket.setSoTimeout(5000);
                // Open connection to server socket at designated port and launch runnable to process
                // message in separate thread.
                    ThreadPool.shared.execute(new MessageRunner(socket, messageType, messageString,
                                                socketInfo.getFullName()));
                    log.info("Send Alert to: " + socketInfo.getFullName() + ", computer: " + serverIP + " port: " + serverPort);
                }
            }
        }
        catch (UnknownHostException e) {
            // Each failure adds a block made of "name, Host<address>, Port<port>", a newline, the
            // exception message and a blank line.
            errorMessages += socketInfo.getFullName() + ", " + messages.getString("Host") + serverIP +
                             ", " + messages.getString("Port") + serverPort +
                             "\n" + e.getMessage() + "\n\n";
            log.warn("Failed to send message alert to: " + socketInfo.getFullName() + ", reason: " + e.getMessage());
        }
        catch (ConnectException e2) {
            errorMessages += socketInfo.getFullName() + ", " + messages.getString("Host") + serverIP +
                            ", " + messages.getString("Port") + serverPort +
                            "\n" + e2.getMessage() + "\n\n";
           log.warn("Failed to send message alert to: " + socketInfo.getFullName() + ", reason: " + e2.getMessage());
        }
        catch (IOException e1) {
            errorMessages += socketInfo.getFullName() + ", " + messages.getString("Host") + serverIP +
                             ", " + messages.getString("Port") + serverPort +
                             "\n" + e1.getMessage() + "\n\n";
           log.warn("Failed to send message alert to: " + socketInfo.getFullName() + ", reason: " + e1.getMessage());
        }
        catch (Throwable t) {
            errorMessages += socketInfo.getFullName() + ", " + messages.getString("Host") + serverIP +
                                         ", " + messages.getString("Port") + serverPort +
                                         "\n" + t.getMessage() + "\n\n";
            log.warn("Failed to send message alert to: " + socketInfo.getFullName() + ", reason: " + t.getMessage());
        }
        return errorMessages;
    }

    /**
     * Sends the alert text to each listener in socketList, which loadConnectedUsers fills for
     * userList, skipping the initiator identified by serverIP and serverPort. Each recipient is
     * tried separately, so one failure adds a text block and the loop goes on. Returns the joined
     * blocks, empty when every send was handed off.
     */
    public static String sendUserAlerts(Database database, String messageString,
                                        LinkedNodeList userList, String serverIP, int serverPort) {
        log.debug("In UserProcessor.sendUserAlerts");

        String errorMessages = "";
        LinkedNodeList socketList = new LinkedNodeList();

        try {
            // Any text returned by the load is a problem that stops the run before any alert is
            // sent.
            String message = UserSocketInfo.loadConnectedUsers(database, userList, socketList);
            if (message != null && message.length() > 0) {
                message =
                    messages.getString("SocketInfo_Error") + message;
                log.warn(message);
                return message;
            }
        }
        catch (Throwable t) {
            String message =
                messages.getString("SocketInfo_Throw") + t.getMessage();
            log.warn(message);
            return message;
        }

        ExtIterator i = socketList.extIterator();
        i.reset();
        Socket socket = null;
        UserSocketInfo socketData = null;
        // Encrypted once and shared by all runners.
        messageString = Enigma.encryptString(messageString);

        while (i.hasNext()) {
            socketData = (UserSocketInfo) i.next();

            try {
                // A record with the same address as serverIP and a getSessionId equal to
                // serverPort is the initiator, who receives nothing; a record matching only one of
                // the two is still alerted.
                if (socketData.getSocketAddress().equals(serverIP) &&
                    socketData.getSessionId() == serverPort) {
                    log.info("Bypass Alert message to initiator: " + socketData.getFullName() + ", on Host IP: " + serverIP);
                }
                else if (socketData.getSocketAddress().equals("0")) {
                    errorMessages += socketData.getFullName() + ", " + messages.getString("Host") + socketData.getSocketAddress() +
                                     "\n" + messages.getString("Startup_Error") + "\n\n";
                    log.warn("Failed to send message alert to: " + socketData.getFullName() + ", reason: Server-client communication failed at startup.");
                }
                else {
                    // The record's getSessionId is the port dialled, as in
                    // checkClientSocketStatus. The runner gets the "USER_ALERT" type, the
                    // encrypted text and the recipient's name.
                    socket = new Socket(socketData.getSocketAddress(), socketData.getSessionId());
                    if (socket != null) {
                        socket.setSoTimeout(5000);
                        // Open connection to server socket at designated port and launch runnable to process
                        // message in separate thread.
                        ThreadPool.shared.execute(new MessageRunner(socket, "USER_ALERT", messageString,
                                                    socketData.getFullName()));
                        log.info("Send Alert to: " + socketData.getFullName() + ", computer: " + socketData.getSocketAddress() + " port: " + socketData.getSessionId());
                    }
                }
            }
            catch (UnknownHostException e) {
                errorMessages += socketData.getFullName() + ", " + messages.getString("Host") + socketData.getSocketAddress() +
                                 ", " + messages.getString("Port") + socketData.getSessionId() +
                                 "\n" + e.getMessage() + "\n\n";
                log.warn("Failed to send message alert to: " + socketData.getFullName() + ", reason: " + e.getMessage());
            }
            catch (ConnectException e2) {
                errorMessages += socketData.getFullName() + ", " + messages.getString("Host") + socketData.getSocketAddress() +
                                 ", " + messages.getString("Port") + socketData.getSessionId() +
                                 "\n" + e2.getMessage() + "\n\n";
                log.warn("Failed to send message alert to: " + socketData.getFullName() + ", reason: " + e2.getMessage());
            }
            catch (IOException e1) {
                errorMessages += socketData.getFullName() + ", " + messages.getString("Host") + socketData.getSocketAddress() +
                                 ", " + messages.getString("Port") + socketData.getSessionId() +
                                 "\n" + e1.getMessage() + "\n\n";
                log.warn("Failed to send message alert to: " + socketData.getFullName() + ", reason: " + e1.getMessage());
            }
            catch (Throwable t) {
                errorMessages += socketData.getFullName() + ", " + messages.getString("Host") + socketData.getSocketAddress() +
                                 ", " + messages.getString("Port") + socketData.getSessionId() +
                                 "\n" + t.getMessage() + "\n\n";
                log.warn("Failed to send message alert to: " + socketData.getFullName() + ", reason: " + t.getMessage());
            }
        }
        return errorMessages;

    }

    /**
     * Clears one user's lock on both the person table and the user table, but only on rows whose
     * InternalLock equals the session id sent with the request; rows locked with any other value
     * keep their lock. Both updates commit together, and any failure rolls both back and is
     * rethrown. "basicSuccess" is sent only after a commit.
     */
    public static void doUnlockUserReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        boolean success = true;
        String errorMessage = "";

        try {
             DBReqHeader header = (DBReqHeader)ois.readObject();
             DBMetaData metaData = header.getMetaData();
             database = new Database(header.getConnParam(), metaData,
                                header.getTimeout());
             // Autocommit is off, so the two updates are committed or rolled back as one.
             database.getConnection().setAutoCommit(false);
             long userId = ois.readLong();
             long serverSessionId = ois.readLong();
             String  statement = "update " + database.qualifyName(PersonTable.tableName(metaData)) +
                                 " set " + PersonTable.internalLockColumn.getName(metaData) + " = 0";
             // For user 42 and session 7 the clause reads "WHERE <personId> = 42 AND
             // <InternalLock> = 7", so a row locked by session 8 is left untouched.
             String whereVar =
                 " WHERE " + PersonTable.personIdColumn.getFullName(metaData) + " = " + userId +
                 " AND " + PersonTable.internalLockColumn.getFullName(metaData) + " = " + serverSessionId;
             statement += whereVar;
             PersistentObject.executeStatement(database, statement);
             statement = "update " + database.qualifyName(metaData.enquote(UserTable.tableName())) +
                         " set " + UserTable.internalLockColumn.getName(metaData) + " = 0";
             whereVar =
                 " WHERE " + UserTable.personIdColumn.getFullName(metaData) + " = " + userId +
                 " AND " + UserTable.internalLockColumn.getFullName(metaData) + " = " + serverSessionId;
            statement += whereVar;
             PersistentObject.executeStatement(database, statement);
        }
        catch (Throwable t) {
            // Setting success to false makes the finally block roll back before the wrapped
            // exception leaves the method.
            errorMessage = messages.getString("Unable_to_unlock_user");
            success = false;
            throw ExtException.wrap(t, errorMessage);
        } finally {
            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
            }
        }
        try {
            // Reached only after a commit; a failed write is reported but not rethrown.
            oos.writeObject("basicSuccess");
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doUnlockUserReq():");
        }
    }

    /**
     * Loads a person row and a base user row for ownerId into a new User, leaving either part null
     * when its row does not exist. Both selects pass the table's internal lock column to select,
     * and callers then check isLockedByCurrentUser on the loaded parts. The method is synchronized
     * on the class, as doLockUsersReq is.
     */
    public static synchronized User loadUser(final Database database, long ownerId,
        final SessionData sessionData)
        throws Exception {

        ResultSet rs = null;
        DBMetaData metaData = database.getMetaData();
        User user = new User();
        String whereClause = "";
        try {
            // Starting from null lets callers tell a missing row from a loaded one.
            user.setPerson(null);
            whereClause =
                "WHERE " + PersonTable.personIdColumn.getFullName(metaData) +
                " = " + ownerId;
            rs = (new Person()).select(database, whereClause, sessionData, PersonTable.internalLockColumn, null);
            if (rs.next()) {
                user.setPerson(new Person());
                user.getPerson().loadFromResultSet(rs, database.getMetaData(), null);
                user.getPerson().setDBstate(1);
            }
            // The first result set is closed before rs is reused; the finally block closes
            // whichever one is left.
            PersistentObject.close(rs);
            user.setBaseUser(null);
            whereClause =
                "WHERE " + UserTable.personIdColumn.getFullName(metaData) +
                " = " + ownerId;
            rs = (new BaseUser()).select(database, whereClause, sessionData, UserTable.internalLockColumn, null);
            if (rs.next()) {
                user.setBaseUser(new BaseUser());
                user.getBaseUser().loadFromResultSet(rs, database.getMetaData(), null);
                user.getBaseUser().setDBstate(1);
            }
            PersistentObject.close(rs);
            return user;
        } finally {
            PersistentObject.close(rs);
        }
    }

    /**
     * Loads and checks each requested user inside one transaction. Ids are read until one is 0 or
     * below. A user with a missing part, or a part not locked by this session, marks the request
     * failed so the transaction rolls back, yet every loaded user is still returned. For ids 5, 9
     * and -1, where user 9 has no base user, both users come back after a rollback, and lockUsers
     * on the client drops user 9.
     */
    public static synchronized void doLockUsersReq(ObjectInputStream ois, ObjectOutputStream oos,
        SessionData sessionData)
        throws Exception {

        Database database = null;
        long ownerId;
        LinkedNodeList listToReturn = new LinkedNodeList();
        boolean success = true;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());
            // Autocommit is off, so the work of all the selects commits or rolls back together.
            database.getConnection().setAutoCommit(false);

            ownerId = ois.readLong();
            while (ownerId > 0) {

                User user = loadUser(database, ownerId, sessionData);

                // A missing part and a part not locked by this session both clear success, which
                // only turns the final commit into a rollback.
                if (user.getPerson() == null) {
                    success = false;
                }
                else if (!user.getPerson().isLockedByCurrentUser(sessionData)) {
                    success = false;
                }

                if (user.getBaseUser() == null) {
                    success = false;
                }
                else if (!user.getBaseUser().isLockedByCurrentUser(sessionData)) {
                    success = false;
                }

                // Appended whatever the checks decided, so the client sees every loaded user.
                listToReturn.append(user );
                ownerId = ois.readLong();
            }
        }
        catch (Throwable t) {
            String errorMessage = "";
            errorMessage = messages.getString("Error_occurred_while_locking");

            throw ExtException.wrap(t, errorMessage);
        } finally {
            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
            }
        }
        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(listToReturn);
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doLockUsersReq():");
        }
    }

    /**
     * Loads and checks one user like a single step of doLockUsersReq: a missing row or a part not
     * locked by this session rolls the transaction back. The User is still sent back with
     * whichever parts were loaded, and lockUser on the client returns null when a part is missing.
     */
    public static void doLockUserReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        boolean success = true;
        User user = new User();
        ResultSet rs = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());
            database.getConnection().setAutoCommit(false);
            long userId = ois.readLong();
            user.setPerson(null);
            String whereClause = "WHERE " + PersonTable.personIdColumn.getFullName(metaData) + " = " + userId;
            rs = (new Person()).select(database, whereClause, sessionData, PersonTable.internalLockColumn, null);
            if (rs.next()) {
                user.setPerson(new Person());
                user.getPerson().loadFromResultSet(rs, database.getMetaData(), null);
                user.getPerson().setDBstate(1);
                if (!user.getPerson().isLockedByCurrentUser(sessionData)) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            PersistentObject.close(rs);

            user.setBaseUser(null);
            whereClause = "WHERE " + UserTable.personIdColumn.getFullName(metaData) + " = " + userId;
            rs = (new BaseUser()).select(database, whereClause, sessionData, UserTable.internalLockColumn, null);
            if (rs.next()) {
                user.setBaseUser(new BaseUser());
                user.getBaseUser().loadFromResultSet(rs, database.getMetaData(), null);
                user.getBaseUser().setDBstate(1);
                if (!user.getBaseUser().isLockedByCurrentUser(sessionData)) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            PersistentObject.close(rs);
        }
        catch (Throwable t) {
            String errorMessage = "";
            // user is created before the try, so the error text can name it even when no part was
            // loaded.
            if (user != null) {
                Object[] arguments = {user.getPersonName()};
                errorMessage = MessageFormat.format(messages.getString("Error_locking_user_0_n"), arguments);
            }

            throw ExtException.wrap(t, errorMessage);
        } finally {
            // Closing again here covers an exception thrown between a select and its close.
            PersistentObject.close(rs);

            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
            }
        }
        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(user);
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doLockUserReq():");
        }
    }

    /**
     * Lists, as LockablePO descriptors, the rows locked with the given value in every table that
     * has a column named InternalLock. Report, person and most other rows become descriptors
     * directly. Labor, personal-resource and user rows are first held as PersonIDHolders. A second
     * pass hangs those holders on their locked person's descriptor; holders whose person row is
     * not locked are looked up by person id and added on their own.
     */
    public static void doGetLockedItemsReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
                    throws Exception {

        Database database = null;
        try {
            DBReqHeader header = (DBReqHeader) ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData, header.getTimeout());

            // The value sent by the client is the lock value to match.
            long sessionId = ois.readLong();
            ArrayList listToReturn = new ArrayList();
            ArrayList users = new ArrayList();
            ArrayList persons = new ArrayList();
            ResultSet rs = null;

            List tables = DBSchema.getTableDefs();
            for (Iterator i = tables.iterator(); i.hasNext();) {
                TableDef columns = (TableDef)i.next();
                Iterator j = columns.columnIterator();
                // Table definitions without a column iterator are skipped.
                if (j == null)
                    continue;
                while (j.hasNext()) {
                    ColDef colDef = (ColDef) j.next();
                    if (colDef.getUnquotedName().compareTo("InternalLock") == 0) {

                        // Each table is filtered on its own InternalLock column, for example
                        // "WHERE <table>.InternalLock = 7".
                        String whereClause = "WHERE " + colDef.getFullName(metaData, columns.getTableName()) + " = " + sessionId;
                        // Each report row becomes one descriptor, keyed by report id and grouped
                        // under the report's string form.
                        if (columns instanceof ReportTable) {
                            rs = (new MasterReportList.ReportHeaderObject()).select(database, whereClause, null);
                            while (rs.next()) {
                                MasterReportList.ReportHeaderObject rho = new MasterReportList.ReportHeaderObject();
                                rho.loadFromResultSet(rs, database.getMetaData(), null);
                                LockablePO info = new LockablePO(columns);
                                ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(0)).setValue(new Long(rho.getReportId()));
                                info.setGroupName(rho.getReport().toString());
                                info.setDisplayName(messages.getString("Report"));
                                listToReturn.add(info);
                            }
                            PersistentObject.close(rs);
                        }
                        else if (columns instanceof BaseLaborResourceTable || columns instanceof PersonalResDataTable
                           || columns instanceof UserTable) {
                            // Rows of these three tables are only collected here; they enter the
                            // result in the merge pass below.
                            rs = (new LockablePO.PersonIDHolder(columns)).select(database, whereClause, null);
                            while (rs.next()) {
                                LockablePO.PersonIDHolder rho = new LockablePO.PersonIDHolder(columns);
                                rho.loadFromResultSet(rs, database.getMetaData(), null);
                                users.add(rho);
                            }
                            PersistentObject.close(rs);
                        }
                        else if (columns instanceof PersonTable) {
                            // Person rows go both into the result and into persons, where the
                            // merge pass finds them by lock id, which is the person id.
                            rs = (new BasicPerson()).select(database, whereClause, null);
                            while (rs.next()) {
                                LockablePO.LockablePerson info = new LockablePO.LockablePerson(columns);
                                BasicPerson person = new BasicPerson();
                                person.loadFromResultSet(rs, database.getMetaData(), null);
                                info.setLockId(person.getPersonId());
                                info.setDisplayName(messages.getString("Person"));
                                ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(0)).setValue(new Long(person.getPersonId()));
                                info.setGroupName((new PersonName(person.getFirstName(), person.getMiddleName(),
                                                                person.getLastName(), person.getNickname())).getDisplayName());
                                listToReturn.add(info);
                                persons.add(info);
                            }
                            PersistentObject.close(rs);
                        }
                        else {
                           // Any other table gets a generic descriptor; project tables get the
                           // project variant.
                           rs = (new LockablePO(columns)).select(database, whereClause, null);
                           while (rs.next()) {
                                LockablePO info;
                                if (columns instanceof ProjectTableDef) {
                                    info = new LockablePO.LockableProject(columns);
                                }
                                else {
                                    info = new LockablePO(columns);
                                }
                                info.loadFromResultSet(rs, database.getMetaData(), null);
                                // Work-package names get their project's name appended, so
                                // "Design" in project "Alpha" becomes "Design (Alpha)"; the
                                // project is found by the work package's first primary key value.
                                if (columns instanceof WorkPackageTableDef) {
                                    TableDef projectTableDef = DBSchema.findTableDef(ProjectTableDef.tableName());
                                    LockablePO
                                        theProject = new LockablePO(projectTableDef);
                                    LockablePO projInfo = new LockablePO.LockableProject(projectTableDef);
                                    ResultSet rs1 = theProject.select(
                                        database,
                                        " WHERE " +
                                        ProjectTableDef.idCol.getFullName(database.getMetaData()) +
                                        " = " +
                                        ((Long)((LockablePO.PrimaryPair)info.getPrimaryPairs().get(0)).getValue()).longValue(),
                                        null);
                                    if (rs1.next()) {
                                        projInfo.loadFromResultSet(rs1, database.getMetaData(), null);
                                    }
                                    // Nothing is appended when no project row was found or the row
                                    // has no name.
                                    if (projInfo.getGroupName() != null) {
                                        info.setGroupName(info.getGroupName() + " (" + projInfo.getGroupName() + ")");
                                    }
                                    PersistentObject.close(rs1);
                                }

                                listToReturn.add(info);
                            }
                            PersistentObject.close(rs);
                        }
                    }
                }
            }

            // Merge pass: a holder whose person id matches a locked person's lock id is hung on
            // that person, and the holder's table decides the link. Labor rows become the parent
            // and personal-resource rows the child, both marking the person active; user rows
            // become the sibling and mark the person pending.
            if (!users.isEmpty()) {
                ArrayList newUsers = new ArrayList();
                for (Iterator j = users.iterator(); j.hasNext(); ) {
                    LockablePO.PersonIDHolder user = (LockablePO.PersonIDHolder)j.next();
                    Iterator k = persons.iterator();
                    boolean found = false;
                    while (k.hasNext()) {
                        LockablePO.LockablePerson person = (LockablePO.LockablePerson)k.next();
                        if (person.getLockId() == user.getPersonId()) {
                            found = true;
                            user.setGroupName(person.getGroupName());
                            if (user.getTable() instanceof BaseLaborResourceTable) {
                                person.setLockParent(user);
                                person.setActive(true);
                                listToReturn.remove(user);
                            }
                            if (user.getTable() instanceof PersonalResDataTable) {
                                person.setLockChild(user);
                                person.setActive(true);
                                listToReturn.remove(user);
                            }
                            if (user.getTable() instanceof UserTable) {
                                person.setLockSibling(user);
                                person.setPending(true);
                                listToReturn.remove(user);
                            }
                        }
                    }
                    // Holders whose person row is not locked with this value are named separately
                    // below.
                    if (!found) {
                        newUsers.add(user);
                    }
                }
                // The names are fetched in one query: holders for person ids 4 and 8 give "WHERE
                // <personId> = 4 OR <personId> = 8".
                if (!newUsers.isEmpty()) {
                    Iterator k = newUsers.iterator();
                    String whereClause = "WHERE " + PersonTable.personIdColumn.getFullName(database.getMetaData()) + " = " +
                                         ((LockablePO.PersonIDHolder)k.next()).getPersonId();
                    while (k.hasNext()) {
                        whereClause += " OR " + PersonTable.personIdColumn.getFullName(database.getMetaData()) + " = " +
                                       ((LockablePO.PersonIDHolder)k.next()).getPersonId();
                    }
                    rs = (new BasicPerson()).select(database, whereClause, null);
                    while (rs.next()) {
                        BasicPerson person = new BasicPerson();
                        person.loadFromResultSet(rs, database.getMetaData(), null);
                        Iterator l = newUsers.iterator();
                        while (l.hasNext()) {
                            LockablePO.PersonIDHolder user = (LockablePO.PersonIDHolder)l.next();
                            // Every holder with that person id gets the display name and is added;
                            // a holder whose person row does not exist is never added.
                            if (user.getPersonId() == person.getPersonId()) {
                                user.setGroupName((new PersonName(person.getFirstName(), person.getMiddleName(),
                                                                person.getLastName(), person.getNickname())).getDisplayName());
                                listToReturn.add(user);
                            }
                        }
                    }
                    PersistentObject.close(rs);

                }
            }
            // Unlike most handlers here, the reply is written inside the try, so a failed write is
            // wrapped and rethrown.
            oos.writeObject("basicSuccess");
            oos.writeObject(listToReturn);
            oos.flush();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doGetLockedItemsReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }
    }

    /**
     * Clears every lock equal to the received value in all tables through clearAllLocks and
     * replies with the number of rows reset. Project rows that held the lock are announced as
     * ProjectUnlockedEvent in the finally block, after the connection is closed.
     */
    public static void doClearLocksReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        ArrayList unlockEventInfo = new ArrayList();
        int numCleared = 0;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            long sessionId = ois.readLong();

            numCleared = clearAllLocks(database, sessionId, unlockEventInfo);

            oos.writeObject("basicSuccess");
            oos.writeInt(numCleared);
            oos.flush();
        }
        catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doClearLocksReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
            Iterator i = unlockEventInfo.iterator();
            while (i.hasNext()) {
                ProjectUnlockReqProcessor.UnlockEventInfoProject data =
                    (ProjectUnlockReqProcessor.UnlockEventInfoProject)i.next();
                ProjectUnlockedEvent evtInfo = new ProjectUnlockedEvent(database.getConnParam().getDomainPath());
                evtInfo.setID(data.projectId);
                evtInfo.setName(data.name);
                evtInfo.setVersion(data.version);
                APIServerEvent.fire(evtInfo);
            }
        }
    }

    /**
     * Clears the locks of the descriptors the client selected and replies with the total number of
     * rows updated. Each descriptor's lock is set to 0 and written back. Project descriptors also
     * fire a ProjectUnlockedEvent filled from the project row, and person descriptors also clear
     * the linked labor, personal-resource and user rows.
     */
    public static void doClearSelectedLocksReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        int numCleared = 0;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            ArrayList theSelection = (ArrayList)ois.readObject();
            Iterator i = theSelection.iterator();
            while (i.hasNext()) {
	            LockablePO info = (LockablePO)i.next();
	            info.setInternalLock(0L);
	            // The count grows by whatever update returns for each row.
	            numCleared = numCleared + info.update(database, sessionData, null, false);
	            if (info instanceof LockablePO.LockableProject) {
		            ProjectUnlockedEvent evtInfo = new ProjectUnlockedEvent(database.getConnParam().getDomainPath());
		            ResultSet rs = null;
	                try {
	                    // A project descriptor must carry two primary key values, each a Long or
	                    // an Integer; any other type throws ClassCastException and fails the whole
	                    // request.
	                    Object id1 = ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(0)).getValue();
	                    Object id2 = ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(1)).getValue();

		                // For ids 12 (a Long) and 3 (an Integer) the clause reads "WHERE <key1> =
		                // 12 AND <key2> = 3".
		                String whereClause =
	                        "WHERE " +
	                        ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(0)).getColDef().getFullName(metaData) +
	                        " = " + (id1 instanceof Long ? ((Long)id1).longValue() : ((Integer)id1).intValue()) +
	                        " AND " +
	                        ((LockablePO.PrimaryPair)info.getPrimaryPairs().get(1)).getColDef().getFullName(metaData) +
	                        " = " + (id2 instanceof Long ? ((Long)id2).longValue() : ((Integer)id2).intValue());
		                rs = (new ProjectUnlockReqProcessor.UnlockEventInfoProject()).select(database, whereClause, null);
		                // When the row is found, the event takes its id, name and version.
		                if (rs.next()) {
				            ProjectUnlockReqProcessor.UnlockEventInfoProject data =
				                new ProjectUnlockReqProcessor.UnlockEventInfoProject();
				            data.loadFromResultSet(rs, metaData, null);
		                    evtInfo.setID(data.projectId);
		                    evtInfo.setName(data.name);
		                    evtInfo.setVersion(data.version);
				        }
	                    PersistentObject.close(rs);
	                } finally {
	                    PersistentObject.close(rs);
	                }
		            if (evtInfo != null) {
		                APIServerEvent.fire(evtInfo);
		            }
	            }

	            // The parent, child and sibling links set by the merge pass of doGetLockedItemsReq
	            // are cleared here as well, each adding its own update count.
	            if (info instanceof LockablePO.LockablePerson) {
	                LockablePO lockedUser = ((LockablePO.LockablePerson)info).getLockParent();
	                if (lockedUser != null) {
	                    lockedUser.setInternalLock(0L);
	                    numCleared = numCleared + lockedUser.update(database, sessionData, null, false);
	                }
	                lockedUser = ((LockablePO.LockablePerson)info).getLockChild();
	                if (lockedUser != null) {
	                    lockedUser.setInternalLock(0L);
	                    numCleared = numCleared + lockedUser.update(database, sessionData, null, false);
	                }
	                lockedUser = ((LockablePO.LockablePerson)info).getLockSibling();
	                if (lockedUser != null) {
	                    lockedUser.setInternalLock(0L);
	                    numCleared = numCleared + lockedUser.update(database, sessionData, null, false);
	                }
	            }
            }
            oos.writeObject("basicSuccess");
            oos.writeInt(numCleared);
            oos.flush();
        }
        catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doClearSelectedLocksReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }
    }

    /**
     * Resets every lock equal to sessionId in each schema table that has a column named
     * InternalLock, and returns the total number of rows reset. Project rows holding the lock are
     * first read into unlockEventInfo for the caller's events. That read must come before the
     * reset, because once the lock is cleared those rows no longer match.
     */
    public static int clearAllLocks(Database database, long sessionId, List unlockEventInfo)
        throws ExtException, SQLException {

        int numReset = 0;

        List tables = DBSchema.getTableDefs();
        for (Iterator i = tables.iterator(); i.hasNext();) {
            TableDef tableDef = (TableDef)i.next();
            if (tableDef instanceof ProjectTableDef) {
                ResultSet rs = null;

                try {
                    // Matches on the project table's internal lock column, the same value
                    // clearTableLocks resets next.
                    String whereClause = "WHERE " + ProjectTableDef.internalLockCol.getFullName(database.getMetaData()) + " = " + sessionId;
                    rs = (new ProjectUnlockReqProcessor.UnlockEventInfoProject()).select(database, whereClause, null);
                    while (rs.next()) {
                        ProjectUnlockReqProcessor.UnlockEventInfoProject data =
                            new ProjectUnlockReqProcessor.UnlockEventInfoProject();
                        data.loadFromResultSet(rs, database.getMetaData(), null);
                        unlockEventInfo.add(data);
                    }
                    PersistentObject.close(rs);
                } finally {
                    PersistentObject.close(rs);
                }
            }
            Iterator j = tableDef.columnIterator();
            if (j == null)
                continue;
            while (j.hasNext()) {
                ColDef colDef = (ColDef) j.next();
                if (colDef.getUnquotedName().compareTo("InternalLock") == 0) {
                    // clearTableLocks also requires the table's session id column to be at least
                    // 0.
                    int numReset2 = clearTableLocks(database, tableDef, sessionId);
                    numReset = numReset + numReset2;
                    // Only the first InternalLock column of a table is used, so each table is
                    // updated at most once.
                    break;
                }
            }
        }

        return numReset;
    }

    /**
     * Returns true as soon as one table with an InternalLock column holds a row with that value
     * and a session id column above 0; tables without such a column are skipped.
     */
    public static boolean hasAnyLocks(Database database, long sessionId)
       throws DBInterfaceException {
        List tables = DBSchema.getTableDefs();
        for (Iterator i = tables.iterator(); i.hasNext();) {
            TableDef tableDef = (TableDef)i.next();
            Iterator j = tableDef.columnIterator();
            if (j == null) {
                continue;
            }
            while (j.hasNext()) {
                ColDef colDef = (ColDef) j.next();
                if (colDef.getUnquotedName().compareTo("InternalLock") == 0) {
                    if (hasLocksInTable(database, colDef, tableDef, sessionId)) {
                        return true;
                    }
                    // The rest of this table's columns need no checking once its lock column has
                    // been tested.
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Reads the lock value and replies, using hasAnyLocks, whether any table still holds it.
     */
    public static void doHasLocksReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            DBMetaData metaData = header.getMetaData();
            database = new Database(header.getConnParam(), metaData,
                                    header.getTimeout());

            long sessionId = ois.readLong();

            boolean hasLocks = hasAnyLocks(database, sessionId);

            oos.writeObject("basicSuccess");
            oos.writeBoolean(hasLocks);
            oos.flush();
        }
        catch (Throwable t) {
            throw ExtException.wrap(t, "Error in doClearLocksReq");
        } finally {
            if (database != null) {
                database.getConnection().close();
            }
        }
    }

    /**
     * Runs one UPDATE that sets InternalLock to 0 on the table's rows whose lock equals sessionId
     * and whose session id column is at least 0, and returns the driver's update count. For
     * session 7 the statement ends "WHERE InternalLock = 7 AND <session column> >= 0".
     */
    private static int clearTableLocks(Database database, TableDef td, long sessionId)
        throws DBInterfaceException
    {
        int numReset = 0;
        String statement = "";
        PreparedStatement ps = null;
        boolean throwFlip = false;

        DBMetaData metaData = database.getMetaData();

        try {
            statement = "update " + database.qualifyName(td.getQuotedName(metaData)) +
            " set " + metaData.enquote("InternalLock") + " = " + 0;
            statement += " WHERE " + metaData.enquote("InternalLock") +
                " = " + sessionId +
                " AND " + TableDef.sessionIdColumn.getName(metaData) + " >= 0";

            ps = database.getConnection().prepareStatement(statement);
            try {
                // The timeout comes from getFlags. A driver that refuses a query timeout throws
                // SQLException, which is ignored so the update still runs.
                ps.setQueryTimeout(database.getFlags());
            } catch (SQLException sqlE) {
                // eat it as setting the QueryTimeout may not be supported or the database
            }

            // Warnings are collected both before and after executing, so the database object
            // receives those raised by either step.
            database.addWarning(ps.getWarnings());

            numReset = ps.executeUpdate();

            database.addWarning(ps.getWarnings());

            if (log.isDebugEnabled()) {
                if (numReset > 0) {
                   log.debug("Unlocked " + numReset + " : " + statement);
                }
            }
        } catch (Throwable t) {
            // The flag records that an exception is already leaving, so a failure while closing
            // cannot replace it.
            throwFlip = true;
            throw DBInterfaceException.wrap(t, null,
                "Exception occurred while calling PreparedStatement method for:\n" + statement);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable t) {
                // A close failure is thrown only when the update itself succeeded.
                if (!throwFlip) {
                    throw DBInterfaceException.wrap(t, null,
                        "Exception occurred in PersistentObject.unlock() while closing following prepared statement:\n"
                        + statement);
                }
            }
        }

        return numReset;
    }


    /**
     * Reports whether the table has at least one row whose InternalLock equals sessionId and whose
     * session id column is above 0. clearTableLocks also resets rows whose session id column is 0,
     * so such rows are cleared but not reported here as locks.
     */
    private static boolean hasLocksInTable(Database database, ColDef colDef, TableDef td, long sessionId)
        throws DBInterfaceException
    {

        ResultSet rs = null;
        String statement = "";
        DBMetaData metaData = database.getMetaData();

        try {
            statement = "select " + colDef.getFullName(metaData) +
            " from " + database.qualifyName(td.getQuotedName(metaData)) ;
            statement += " WHERE " + metaData.enquote("InternalLock") +
                " = " + sessionId +
                " AND " + TableDef.sessionIdColumn.getName(metaData) + " > 0";
            PreparedStatement ps = database.getConnection().prepareStatement(statement);
            try {
                ps.setQueryTimeout(database.getFlags());
            } catch (SQLException sqlE) {
                // eat it as setting the QueryTimeout may not be supported or the database
            }

            rs = ps.executeQuery();

            if (rs != null) {
                // rs.next() is true when a first row exists, which is all the caller needs.
                return rs.next();
            }
            return false;
        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, null,
                "Exception occurred while calling UserProcessor.hasLocksInTable()");
        } finally {
            PersistentObject.close(rs);
        }
    }

    /**
     * Saves one user sent by the client in a single transaction and replies with the generation
     * number and org-history timestamp it used. A block of 1000 generation numbers is allocated
     * before the user is read. If the person's role id is not 0, roles are loaded and the role
     * resolved, falling back to the no-rights role, and rights and owner flag are synced.
     * saveUserRecords then writes the rows, and the generation number is released in every case.
     */
    public static void doSaveUserReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        long generationNumber = -1;
        // Taken once, so saveUserRecords and the client's later updateCurrentSlotRange use the
        // same time.
        long orgHistTs = Util.currentTimestamp();
        boolean success = true;
        User user = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            long blockSize = 1000L;
            generationNumber = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, blockSize);
            database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            // Autocommit is off, so the person and base user rows written by saveUserRecords
            // commit or roll back together.
            database.getConnection().setAutoCommit(false);
            user = (User)ois.readObject();
            user.setGenerationNumber(generationNumber);
            // A role id of 0 skips role resolution, so the rights stay as the client sent them.
            if (user.getPerson().getUserRoleId() != 0) {
               Sandbox.PersistentUserRoleList plist = new Sandbox.PersistentUserRoleList();
               plist.load(database);
               // The role list is marked loaded against a server sandbox copy before the lookup.
               plist.markLoaded(DomainConfig.getServerSandboxCopy(database, sessionData.getDBReqHeader(), sessionData));
               user.getPerson().setUserRole(UserRoleObject.findById((UserRoleList)plist.getList(), user.getPerson().getUserRoleId()));
               // A role id that no longer resolves, say 15 after that role was removed, falls back
               // to noRightsRole rather than leaving the role null.
               if ((user.getPerson().getUserRoleId()!=0) && (user.getPerson().getUserRole() == null))
                 user.getPerson().setUserRole(UserRoleObject.noRightsRole);
               user.getPerson().syncRightsWithRole();
               user.getPerson().updateOwnerFlag();
            }
            saveUserRecords(database, sessionData, user, orgHistTs);
        } catch (Throwable t) {
            // Clearing success makes the finally block roll back.
            success = false;
            String errorMessage = "";
            // The error text identifies the user by display name, person id and login id,
            // separated by " | ".
            if (user != null) {
                String userString = user.getPersonName().getDisplayName() + " | " +
                    user.getPersonID() + " | " + user.getLoginID();
                Object[] arguments = {userString};
                errorMessage = MessageFormat.format(messages.getString("Error_saving_user_0_n"), arguments);
            }

            throw  ExtException.wrap(t, errorMessage);
       } finally {
            // Released on success and failure alike, including when allocation failed and the
            // value is still -1.
            GenerationNumberProcessor.releaseInUseGenerationNumber(generationNumber);
            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
            }
        }
        // The reply is written only when no exception escaped, after the commit.
        try {
            oos.writeObject("basicSuccess");
            oos.writeLong(generationNumber);
            oos.writeLong(orgHistTs);
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doSaveUserReq():");
        }
    }

    /**
     * Saves a list of users in one transaction, giving them all the same generation number from a
     * block of 1000 per user. Roles are loaded once, and each user's role is resolved, falling
     * back to noRightsRole, before saveUserRecords writes that user. Any failure rolls back every
     * user in the list.
     */
    public static void doSaveUsersReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        long generationNumber = -1;
        long orgHistTs = Util.currentTimestamp();
        boolean success = true;
        User resource = null;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            LinkedNodeList list = (LinkedNodeList)ois.readObject();
            // The block grows with the list: 3 users allocate 3000 numbers.
            long blockSize = 1000 * list.size();
            generationNumber = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, blockSize);
            database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            database.getConnection().setAutoCommit(false);

            Sandbox.PersistentUserRoleList plist = new Sandbox.PersistentUserRoleList();
            plist.load(database);
            ExtIterator iter = list.extIterator();
            for (iter.reset(); iter.hasNext();) {
                resource = (User)iter.next();
                resource.setGenerationNumber(generationNumber);
                // Unlike doSaveUserReq, every user goes through findById here, including those
                // with role id 0.
                resource.getPerson().setUserRole(UserRoleObject.findById((UserRoleList)plist.getList(), resource.getPerson().getUserRoleId()));
                if ((resource.getPerson().getUserRoleId()!=0) && (resource.getPerson().getUserRole() == null))
                  resource.getPerson().setUserRole(UserRoleObject.noRightsRole);
              resource.getPerson().syncRightsWithRole();
              resource.getPerson().updateOwnerFlag();
              saveUserRecords(database, sessionData, resource, orgHistTs);
            }
        } catch (Throwable t) {
            success = false;
            String errorMessage = "";
            // resource is the last user reached, so the error names the user whose save failed.
            if (resource != null) {
                String userString = resource.getPersonName().getDisplayName() + " | " +
                    resource.getPersonID() + " | " + resource.getLoginID();
                Object[] arguments = {userString};
                errorMessage = MessageFormat.format(messages.getString("Error_saving_user_0_n1"), arguments);
            }

            throw  ExtException.wrap(t, errorMessage);
       } finally {
            GenerationNumberProcessor.releaseInUseGenerationNumber(generationNumber);
            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
            }
        }
        try {
            oos.writeObject("basicSuccess");
            oos.writeLong(generationNumber);
            oos.writeLong(orgHistTs);
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doSaveUsersReq():");
        }
    }

    /**
     * Writes one user's person and base user rows according to their DB states, then saves the
     * user's pending delayed objects. A person who has a labor resource row of type 0 is first
     * marked restricted. A person whose organization changed since locking has the current slot
     * range moved to orgHistTs. A null user does nothing.
     */
    public static void saveUserRecords(Database db, SessionData sd, User user, long orgHistTs)
        throws Throwable {

        if (user == null) {
            return;
        }
        boolean isLabor = false;
        // Only labor rows whose type column equals 0 mark the person as restricted.
        String whereClause =
            "WHERE " + BaseLaborResourceTable.personIdColumn.getFullName(db.getMetaData()) + " = " + user.getPersonID() +
            " AND " + BaseLaborResourceTable.typeColumn.getFullName(db.getMetaData()) + " = " + 0;
        BaseLaborResource labor =
            new BaseLaborResource();
        ResultSet rs = null;
        try {
            rs = labor.select(db, whereClause, null);
            if (rs.next()) {
                isLabor = true;
            }
        }
        finally {
            PersistentObject.close(rs);
        }
        // The flag is only ever set to true here; a person without such a row keeps whatever
        // restriction it already had.
        if (isLabor) {
            user.getPerson().setRestricted(true);
        }

        //If the resource organization has changed add a current record to orgorghistory
        //
        if (user.getPerson().lockedOrganizationId != user.getPerson().getOrganizationId()) {
            user.getPerson().updateCurrentSlotRange(orgHistTs);
        }

        // DB states: 2 = new, 3 = changed, 4 = deleted, 1 = in sync
        if (user.getPerson().getDBstate() == 2) {
            user.getPerson().insert(db, sd, null);
            user.getPerson().setDBstate(1);
        }
        if (user.getPerson().getDBstate() == 3) {
            user.getPerson().update(db, sd, null, false);
            user.getPerson().setDBstate(1);
        }
        if (user.getPerson().getDBstate() == 4) {
            user.getPerson().delete(db, sd, false);
            user.getPerson().setDBstate(1);
        }


        // The base user goes through the same three states after the person.
        if (user.getBaseUser().getDBstate() == 2) {
            user.getBaseUser().insert(db, sd, null);
            user.getBaseUser().setDBstate(1);
        }
        if (user.getBaseUser().getDBstate() == 3) {
            user.getBaseUser().update(db, sd, null, false);
            user.getBaseUser().setDBstate(1);
        }
        if (user.getBaseUser().getDBstate() == 4) {
            user.getBaseUser().delete(db, sd, false);
            user.getBaseUser().setDBstate(1);
        }

        if (user.getDelayedSave() != null && user.getDelayedSave().getPendingObjects() != null) {
          // Pending objects are saved through the session's request header, not through the db
          // handle passed in.
          DynamicPersistentObject.saveAll(sd.getDBReqHeader(), sd, user.getDelayedSave().getPendingObjects());
        }
    }

    // delete the person if they have no labor resource,
    // otherwise keep the person and strip the user data.
    public static void doPurgeUsersReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData)
        throws Exception {

        Database database = null;
        ArrayList unlockEventInfo = new ArrayList();
        long generationNumber = -1;
        boolean success = true;

        try {
            DBReqHeader header = (DBReqHeader)ois.readObject();
            LinkedNodeList list = (LinkedNodeList)ois.readObject();
            // The block holds 1000 numbers per listed id, 4000 for 4 ids, and every purged person
            // is stamped with the returned number.
            long blockSize = 1000 * list.size();
            generationNumber = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, blockSize);
            database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            // Autocommit is off, so all the purges and the placeholder row commit or roll back
            // together.
            database.getConnection().setAutoCommit(false);

            ExtIterator iter = list.extIterator();
            for (iter.reset(); iter.hasNext();) {
                 long userID = ((Long)iter.next()).longValue();
                 // Each user first loses every lock equal to their id, which may add project
                 // events to unlockEventInfo.
                 purgeUser(database, sessionData, userID, generationNumber, unlockEventInfo);
            }
            // replace the placeholder user record
            BaseUser user = new BaseUser();
            // The placeholder row uses person id -100, the allocated generation number as its
            // session token and the name "---"; deleting before inserting keeps a single such row.
            user.setPersonId(-100L);
            user.setSessionToken(generationNumber);
            user.setUserName("---");
            DBMetaData metaData = database.getMetaData();
            String whereVar =
                "WHERE " + UserTable.personIdColumn.getFullName(metaData) + " = " + -100L;
            user.deleteRecordsFromMyTable(database, sessionData, whereVar);
            user.insert(database, sessionData, null);
        } catch (Throwable t) {
            success = false;
            throw ExtException.wrap(t, "Error in doPurgeUsers");
       } finally {
            GenerationNumberProcessor.releaseInUseGenerationNumber(generationNumber);
            if (database != null) {
                try {
                    if (success) {
                        database.getConnection().commit();
                    } else {
                        database.getConnection().rollback();
                    }
                } finally {
                    database.getConnection().close();
                }
                // Events fire once the connection is closed, whether the transaction committed or
                // rolled back; none fire when the database was never opened.
                Iterator i = unlockEventInfo.iterator();
                while (i.hasNext()) {
                    ProjectUnlockReqProcessor.UnlockEventInfoProject data =
                        (ProjectUnlockReqProcessor.UnlockEventInfoProject)i.next();
                    ProjectUnlockedEvent evtInfo = new ProjectUnlockedEvent(database.getConnParam().getDomainPath());
                    evtInfo.setID(data.projectId);
                    evtInfo.setName(data.name);
                    evtInfo.setVersion(data.version);
                    APIServerEvent.fire(evtInfo);
                }
            }
        }
        try {
            oos.writeObject("basicSuccess");
            oos.flush();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in UserProcessor.doPurgeUsersReq():");
        }
    }

    /**
     * Purges one user: it clears every lock equal to the user id and deletes the user row. If the
     * person has no labor resource row at all, the person row is deleted too. Otherwise the person
     * row is kept with all rights set, user level 0, the disabled flag, the given generation
     * number and lock 0. Unlike saveUserRecords, labor rows of any type count here.
     */
    private static void purgeUser(
        Database db,
        SessionData sd,
        long userID,
        long generationNumber,
        List unlockEventInfo)
        throws Throwable
    {

        DBMetaData dbmd = db.getMetaData();

        // The user id is used as the lock value, so rows locked with a value equal to it are
        // unlocked before the deletions.
        clearAllLocks(db, userID, unlockEventInfo);
        int foundLabor = 0;

        BaseLaborResource labor = new BaseLaborResource();

        String cWhere = "WHERE " + BaseLaborResourceTable.personIdColumn.getFullName(dbmd) + " = " + userID;
        ResultSet rs = null;

        try {
            rs = labor.select(db, cWhere, null);
            //
            // Delete the user if no labor exists for this user id, else
            // keep the person record.
            //
            if (rs.next()) {
                foundLabor = 1;
            }
        }
        finally {
            PersistentObject.close(rs);
        }

        BaseUser user = new BaseUser();

        String whereVar =
            "WHERE " + UserTable.personIdColumn.getFullName(dbmd) + " = " + userID;
        // The user row is deleted in both cases.
        user.deleteRecordsFromMyTable(db, sd, whereVar);

        // PurgePerson carries only the columns listed in its processColumns, so the update below
        // writes just those.
        PurgePerson perToBe = new PurgePerson(userID);

        if (foundLabor == 0) {
            whereVar =
                "WHERE " + PersonTable.personIdColumn.getFullName(dbmd) + " = " + userID;
            perToBe.deleteRecordsFromMyTable(db, sd, whereVar);
        }
        else {
            // The kept person row gets allRightsSet together with user level 0 and the disabled
            // flag.
            perToBe.rights.setRightsSet(Rights.allRightsSet);
            perToBe.userLevel = 0;
            perToBe.userEnabled = false;
            perToBe.generationNumber = generationNumber;
            perToBe.internalLock = 0L;
            perToBe.update(db, sd, null, false);
        }
    }




    /**
     * Converts the rights stored in the setup data and then those in the root user data block,
     * passing one shared processed set to both calls.
     */
    private static void convertSandboxRights(Sandbox sb) {
        HashSet processed = new HashSet();
        sb.getSetupData().convertRights(sb, processed);
        sb.getRootData().getUserDataBlock().convertRights(sb, sb.getRootData(), false, processed);
    }

    /**
     * Walks every field of every field-list provider in sb. A field without an ACL first gets a
     * new unnamed one starting with the item (-99, -99L, 65535L); the person's item (3, personId,
     * 0L) is then added and the ACL set back on the field. For access level 2, legacy flags of 5
     * qualify and flags of 2 do not.
     */
    private static void convertFieldAcls(Sandbox sb, RightsConversionInPerson person) {
        //
        // Every field above the person's access level gets an ACL entry
        // for this person.
        //
        ExtIterator i = sb.fieldListProviders();
        i.reset();
        while (i.hasNext()) {
            FieldListProvider flp = (FieldListProvider) i.next();
            ExtIterator j = flp.fieldIterator();
            j.reset();
            while (j.hasNext()) {
                DefaultField field = (DefaultField) j.next();
                if (person.accessLevel < field.getLegacyFlags()) {
                    FieldACL acl = field.getACL();
                    if (acl == null) {
                        // The empty name marks the ACL for naming in consolidateFieldAcls.
                        acl = new FieldACL("");
                        acl.addItem(new AccessItem(-99, -99L, 65535L));
                    }
                    acl.addItem(new AccessItem(3, person.personId, 0L));
                    field.setACL(acl);
                }
            }
        }
    }

    /**
     * Makes fields with equal ACLs share one ACL from the sandbox's list. Each field's items are
     * sorted by sort order; an equal ACL found by acls.find replaces the field's own, and
     * otherwise the field's ACL is added to the list. Unnamed ACLs in the list then get unique
     * names built from "ACLBaseName".
     */
    private static void consolidateFieldAcls(Sandbox sb) {
        Comparator c = new Comparator() {
                @Override
                public int compare(Object a1, Object a2) {
                    AccessItem i1 = (AccessItem) a1;
                    AccessItem i2 = (AccessItem) a2;
                    // Items are ordered by ascending getSortOrder before the lookup.
                    return (i1.getSortOrder()<i2.getSortOrder() ? -1 : 1);
                }
            };
        FieldACLList acls = sb.getFieldACLList();
        ExtIterator i = sb.fieldListProviders();
        i.reset();
        while (i.hasNext()) {
            FieldListProvider flp = (FieldListProvider) i.next();
            ExtIterator j = flp.fieldIterator();
            j.reset();
            while (j.hasNext()) {
                DefaultField field = (DefaultField) j.next();
                FieldACL acl = field.getACL();
                if (acl != null) {
                    // The sort happens in place on the field's own ACL, before it is compared or
                    // added.
                    Collections.sort(acl, c);
                    FieldACL acl2 = acls.find(acl);
                    if (acl2 != null) {
                        field.setACL(acl2);
                    }
                    else {
                        acls.add(acl);
                    }
                }
            }
        }

        //
        // Give the unnamed ACLs generated names.
        //
        ExtIterator j = acls.extIterator();
        j.reset();
        while (j.hasNext()) {
            FieldACL acl = (FieldACL) j.next();
            if (acl.getName().length() == 0) {
                // makeUniqueName derives each new name from the "ACLBaseName" bundle text.
                acl.setName(acls.makeUniqueName(UserProcessor.messages.getString("ACLBaseName")));
            }
        }
    }

    /**
     * Converts stored rights. The sandbox's setup rights come first, then each person row's rights
     * are written as three parts, with field ACL entries added for persons who do not hold all
     * rights. Finally the ACLs are consolidated and the setup data is written back. Progress goes
     * to oos: first the number of person rows as a string, then one "Updating_user_0_of_1_" line
     * per row.
     */
    public static void convertFor20(ObjectOutputStream oos, Database db, SessionData sd)
        throws ExtException
    {
        ResultSet rs = null;
        try {
            // load the sandbox setup data directly and convert its rights
            Sandbox sb = new Sandbox();
            // Setup data and field data are loaded straight from the database into a new sandbox,
            // not taken from a session.
            sb.loadSetupData(db);
            sb.loadFieldData(db);
            convertSandboxRights(sb);

            RightsConversionInPerson person = new RightsConversionInPerson();
            int count = PersistentObject.getCount(db, person, null);
            // The count is sent first, so the reader knows the total before the per-row messages
            // arrive.
            oos.writeObject(String.valueOf(count));
            oos.flush();

            rs = person.select(db, null, null);

            // for each person, load up store rights and update
            int cnt = 0;
            while (rs.next()) {
                cnt++;
                // For the 3rd of 10 rows the pattern gets 3 as {0} and 10 as {1}.
                oos.writeObject(MessageFormat.format(UserProcessor.messages.getString("Updating_user_0_of_1_"),
                                                     new Object[] { new Integer(cnt),
                                                                    new Integer(count)}));
                oos.flush();

                // A new input object for each row keeps each person's values separate.
                RightsConversionInPerson in = new RightsConversionInPerson();
                in.loadFromResultSet(rs, db.getMetaData(), null);
                RightsConversionOutPerson out = new RightsConversionOutPerson(in);
                // Rows whose rights column produced null are neither updated nor given ACL
                // entries.
                if (out.rights != null) {
                    out.update(db, sd, null, false);
                    // Persons holding allRightsSet need no field ACL entries.
                    if (!out.rights.getRightsSet().equals(Rights.allRightsSet)) {
                        convertFieldAcls(sb, in);
                    }
                }
            }
            // Consolidation runs once, after every person has added its entries.
            consolidateFieldAcls(sb);
            sb.getSetupData().update(db, sd, null, false);
        }
        catch (Throwable t) {
           throw ExtException.wrap(t, "Failed during UserProcessor.convertFor20");
        }
        finally {
            PersistentObject.close(rs);
        }
    }

    /**
     * Rewrites one group of bits in each person's second rights part and sets the legacy value to
     * -1. It then upgrades the rights of every user role with upgradeFor30, sending a count and
     * per-row progress through oos as convertFor20 does.
     */
    public static void convertFor30(ObjectOutputStream oos, Database db, SessionData sd)
        throws ExtException
    {
        ResultSet rs = null;
        try {
            ConvertTo30Person person = new ConvertTo30Person();
            // Only these two masks are used: any bit of original that is set is removed, and the
            // bits of newOne are added.
            long original = 0x26000000L;
            long newOne = 0x2000000L;
            int count = PersistentObject.getCount(db, person, null);
            oos.writeObject(String.valueOf(count));
            oos.flush();

            rs = person.select(db, null, null);

            int cnt = 0;
            while (rs.next()) {
                cnt++;
                oos.writeObject(MessageFormat.format(UserProcessor.messages.getString("Updating_user_0_of_1_"),
                                                     new Object[] { new Integer(cnt),
                                                                    new Integer(count)}));
                oos.flush();
                // The same person object is reloaded for each row, so its fields hold the current
                // row's values.
                person.loadFromResultSet(rs, db.getMetaData(), null);
                if ((person.rightsPart2 & original) != 0) {
                    // For rightsPart2 0x20000010, the AND with 0x26000000 gives 0x20000000, which
                    // is not 0, so the result is 0x00000010 | 0x02000000 = 0x02000010. A value
                    // with none of those bits set stays unchanged.
                    person.rightsPart2 = (person.rightsPart2 & ~original) | newOne;
                }
                // Every person row gets -1 here, whether or not its bits changed.
                person.legacyValue = -1L;
                person.update(db, sd, null, false);
            }

            PersistentObject.close(rs);
            UserRoleObject o = new UserRoleObject();
            // An empty where string selects every role row.
            rs = o.select(db, "", null);
            while (rs.next()) {
                o.loadFromResultSet(rs, db.getMetaData(), null);
                o.getRights().upgradeFor30();
                o.update(db, sd, null, false);
            }
        }
        catch (Throwable t) {
           throw ExtException.wrap(t, "Failed during UserProcessor.convertFor30");
        }
        finally {
            PersistentObject.close(rs);
        }
    }


    /**
     * Upgrades each person's rights with upgradeFor40, then every user role's rights the same way,
     * sending a count and per-row progress through oos as the other convert methods do.
     */
    public static void convertFor40(ObjectOutputStream oos, Database db, SessionData sd)
        throws ExtException
    {
        ResultSet rs = null;
        try {
            ConvertTo40Person person = new ConvertTo40Person();
            int count = PersistentObject.getCount(db, person, null);
            oos.writeObject(String.valueOf(count));
            oos.flush();

            rs = person.select(db, null, null);

            int cnt = 0;
            while (rs.next()) {
                cnt++;
                oos.writeObject(MessageFormat.format(UserProcessor.messages.getString("Updating_user_0_of_1_"),
                                                     new Object[] { new Integer(cnt),
                                                                    new Integer(count)}));
                oos.flush();
                person.loadFromResultSet(rs, db.getMetaData(), null);
                // The rights were rebuilt from the three stored parts during loadFromResultSet, so
                // the upgrade starts from the row's own values.
                person.rights.upgradeFor40();
                person.update(db, sd, null, false);
            }

            PersistentObject.close(rs);
            UserRoleObject o = new UserRoleObject();
            rs = o.select(db, "", null);
            while (rs.next()) {
                o.loadFromResultSet(rs, db.getMetaData(), null);
                o.getRights().upgradeFor40();
                o.update(db, sd, null, false);
            }
        }
        catch (Throwable t) {
           throw ExtException.wrap(t, "Failed during UserProcessor.convertFor40");
        }
        finally {
            PersistentObject.close(rs);
        }
    }


    /**
     * Read-side projection of a person row for convertFor20: the id as key, the stored rights, and
     * the access level that convertFieldAcls compares.
     */
    private static class RightsConversionInPerson extends PersistentObject {
        public static final long serialVersionUID = 4716609537551997620L;
        public long personId;
        public Rights rights;
        public int accessLevel;

        public RightsConversionInPerson() {
        }

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException {
            personId = processColumn(p, PersonTable.personIdColumn, personId, true);
            rights = (Rights) processColumn(p, PersonTable.rightsColumn, rights, false);
            accessLevel = processColumn(p, PersonTable.accessLevelColumn, accessLevel, false);
        }
    }

    /**
     * Write-side projection for convertFor20: writes the three parts of the rights taken from a
     * RightsConversionInPerson under the same person id. Its rights must not be null, because
     * processColumns calls getPart1 on them.
     */
    private static class RightsConversionOutPerson extends PersistentObject {
        public static final long serialVersionUID = 4716609537551997620L;
        public long personId;
        public Rights rights;

        public RightsConversionOutPerson(RightsConversionInPerson in) {
            this.personId = in.personId;
            this.rights = in.rights;
        }

        @Override
        public void processColumns(ProcessColControl p) throws DBInterfaceException {
            // The returned values are ignored, so this object is used only for writing.
            processColumn(p, PersonTable.personIdColumn, personId, true);
            processColumn(p, PersonTable.rightsPart1Column, rights.getPart1(), false);
            processColumn(p, PersonTable.rightsPart2Column, rights.getPart2(), false);
            processColumn(p, PersonTable.rightsPart3Column, rights.getPart3(), false);
        }
    }

    /**
     * Projection used by convertFor30: the person id as key, the second rights part and the legacy
     * value.
     */
    private static class ConvertTo30Person extends PersistentObject {
        public static final long serialVersionUID = 4716609537551997621L;
        public long personId;
        public long rightsPart2;
        public long legacyValue;

        public ConvertTo30Person() {
        }

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException {
            personId = processColumn(p, PersonTable.personIdColumn, personId, true);
            rightsPart2 = processColumn(p, PersonTable.rightsPart2Column, rightsPart2, false);
            legacyValue = processColumn(p, PersonTable.legacyValueColumn, legacyValue, false);
        }
    }

    /**
     * Projection used by convertFor40, holding the rights as a Rights object built from the three
     * stored parts.
     */
    private static class ConvertTo40Person extends PersistentObject {
        public static final long serialVersionUID = 4716609537551997621L;
        public long personId;
        public Rights rights = new Rights();

        public ConvertTo40Person() {
        }

        private void setRights(long one, long two, long three) {
            rights = new Rights();
            rights.setParts(one ,two ,three);
        }

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException {
            personId = processColumn(p, PersonTable.personIdColumn, personId, true);

            // The three processColumn calls run left to right with the current parts before
            // setRights replaces rights with a new object made from their results. On a write the
            // current parts go out; on a read the loaded values come in.
            setRights(processColumn(p, PersonTable.rightsPart1Column, rights.getPart1(), false),
                      processColumn(p, PersonTable.rightsPart2Column, rights.getPart2(), false),
                      processColumn(p, PersonTable.rightsPart3Column, rights.getPart3(), false));
        }
    }

    /**
     * Public projection of a person row with four rights parts, user level, options, settings,
     * name, role, preference set and organization; toString returns the name.
     */
    public static class ConvertTo50Person extends PersistentObject {
        public static final long serialVersionUID = 5234609537551997621L;
        public long personId;
        public Rights rights = new Rights();
        public long userLevel;
        public long options;
        public long settings;
        public String name;
        public long roleId;
        public long preferenceSetId = -1L;
        public long organizationId;

        public ConvertTo50Person() {
        }

        @Override
        public String toString() {
            return name;
        }

        private void setRights(long one, long two, long three, long four) {
            rights = new Rights();
            rights.setParts(one ,two ,three, four);
        }

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException {
            personId = processColumn(p, PersonTable.personIdColumn, personId, true);

            // Same left-to-right pattern as in ConvertTo40Person, with a fourth rights part.
            setRights(processColumn(p, PersonTable.rightsPart1Column, rights.getPart1(), false),
                      processColumn(p, PersonTable.rightsPart2Column, rights.getPart2(), false),
                      processColumn(p, PersonTable.rightsPart3Column, rights.getPart3(), false),
                      processColumn(p, PersonTable.rightsPart4Column, rights.getPart4(), false));

            userLevel = processColumn(p, PersonTable.userLevelColumn, userLevel, false);
            options = processColumn(p, PersonTable.optionsColumn, options, false);
            settings = processColumn(p, PersonTable.settingsColumn, settings, false);
            name = processColumn(p, PersonTable.nameColumn, name, true);
            roleId = processColumn(p, PersonTable.roleId, roleId, false);
            preferenceSetId = processColumn(p, PersonTable.corpPrefSetId, preferenceSetId, false);
            organizationId = processColumn(p, PersonTable.orgId, organizationId, false);
        }
    }


    /**
     * Projection of a person row that purgeUser uses to rewrite one person's rights, user level,
     * enabled flag, generation number and lock.
     */
    private static class PurgePerson extends PersistentObject {
        public static final long serialVersionUID = -5646815710923508672L;
        public long personId;
        public Rights rights;
        public int userLevel;
        /**
         * Starts as true; purgeUser sets it to false before the update.
         */
        public boolean userEnabled = true;
        public long generationNumber;
        public long internalLock;

        public PurgePerson(long personId) {
            // The id is fixed here; processColumns ignores the return value of its personId call,
            // so loading never changes it.
            this.personId = personId;
            rights = new Rights();
        }

        private void setRights(long one, long two, long three, long four) {
            rights = new Rights();
            rights.setParts(one ,two ,three, four);
        }

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException {
            processColumn(p, PersonTable.personIdColumn, personId, true);

            setRights(processColumn(p, PersonTable.rightsPart1Column, rights.getPart1(), false),
                      processColumn(p, PersonTable.rightsPart2Column, rights.getPart2(), false),
                      processColumn(p, PersonTable.rightsPart3Column, rights.getPart3(), false),
                      processColumn(p, PersonTable.rightsPart4Column, rights.getPart4(), false));

            userLevel = processColumn(p, PersonTable.userLevelColumn, userLevel, false);
            userEnabled = processColumn(p, PersonTable.ENABLED, userEnabled, false);
            generationNumber = processColumn(p, PersonTable.generationNumberColumn, generationNumber, false);
            internalLock = processColumn(p, PersonTable.internalLockColumn, internalLock, false);
        }
    }
}
