/*
 * Closes the active project or its work package after offering to save changes, and supplies the
 * save-confirmation loops that CloseAllAction reuses. actionPerformed wraps the active project in
 * a single-node iterator and passes it to closeNodes. closeNodes shares one prompt across all
 * nodes and sends each node to closeProject or closeTask by its type. After confirmation,
 * closeProject runs the registered close command with this action as provider; execute then fires
 * a sandbox event, closes the project and fires a dock event. applyEnabled picks the menu text and
 * enabled state from the active project and task.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Verify;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import unnamed.SandboxEvent;

/**
 * Closes the selected project or work package.
 */
public class CloseAction extends ExtAction implements ClientCommandProvider {
    /**
     * Resource bundle shared by the action texts, the dialogs of both confirm methods and
     * MyCommand.
     */
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.CloseAction");

    /**
     * Client command descriptor for closing, identified by ClientCommands.CLOSE and named from the
     * bundle's SimpleName entry; initialize adds one reference field labelled from the bundle.
     */
    public static class MyCommand extends ClientCommand {
        @Override
        public Long getCommandId() {
            return ClientCommands.CLOSE;
        }

        @Override
        public String getCommandName() {
            return CloseAction.bundle.getString("SimpleName");
        }

        @Override
        public void initialize(Sandbox sandbox) {
            addField(new CommandReferenceField(sandbox, 0, CloseAction.bundle,
                "defaultRefFieldName"));
        }

        @Override
        public int getFieldDataProviderId() {
            return 1;
        }
    }

    private Sandbox sandbox;
    /**
     * Used as the session id for the confirm methods, and to look up the active project and task
     * in the sandbox.
     */
    private long objectId;

    public CloseAction(Sandbox sandbox, long objectId) {
        super(bundle, "Close", "Close_the_current", ImageUtil
            .loadMenuIcon("closefile.png"));
        setResourceKey("Close");
        this.sandbox = sandbox;
        this.objectId = objectId;
        setPrimaryText("tbactionClose");
    }


    /**
     * Confirms the closing of the specified project.
     */
    public static boolean confirmClose(Project proj, ProjectMRUList mruList,
        MessageDialog.Prompt prompt, long sessionId) {
        // A null project is only reported through Verify.check, and the method then returns false.
        if (proj != null) {
            // With the template flag set, the project is confirmed as a whole; otherwise each of
            // its work package parent tasks is confirmed on its own.
            if (proj.isTemplateFlag()) {
                // The dialog repeats while the project stays modified: code 0 saves, 1 closes
                // without saving and 2 cancels. Any other code, or a save that leaves changes
                // behind, asks again.
                while (proj.isModified()) {
                    int code = MessageDialog.showPromptedConfirm(bundle,
                        "Do_you_want_to_save_the_changes_0",
                        new Object[] { proj.getName() }, prompt,
                        "dlgDoYouWantToSave");
                    // For answer 0, a named project that is not ready is saved in place; an empty
                    // name or a ready project goes through Save As instead.
                    if (code == 0) {
                        // Save the project and close it.
                        if (proj.getName().length() > 0 && !proj.isReady()) {
                            SaveAction.saveProject(proj, mruList, false,
                                sessionId);
                        } else {
                            SaveAsAction.saveAs(proj, mruList, sessionId);
                        }
                        // If the save left the project modified, the shared prompt is reset before
                        // the loop asks again; without a prompt the loop simply repeats.
                        if(proj.isModified() && prompt != null) {
                        	//User canceled
                        	prompt.reset();
                        }
                    } else if (code == 1) {
                        // Close the project without saving.
                        return true;
                    } else if (code == 2) {
                        return false;
                    }
                }
                // Reached once the project is no longer modified, including when it never was.
                return true;
            } else {
                // A work package.
                // First, look for work packages that need to be saved.
                ExtIterator iterator = proj.getTaskListIterator();
                // Stops at the first work package the user cancels, so later ones are never asked
                // about; tasks that are not work package parents are skipped.
                for (iterator.reset(); iterator.hasNext();) {
                    Task task = (Task)iterator.next();

                    if (task.isWorkPackageParent()) {
                        if (!confirmCloseTask(task, mruList, prompt, sessionId)) {
                            return false;
                        }
                    }
                }

                return true;
            }
        } else {
            Verify.check(false, "Should be processing individual work packages!");
        }
        return false;
    }

    /**
     * Confirms the closing of the specified work package.
     */
    public static boolean confirmCloseTask(Task task, ProjectMRUList mruList,
        MessageDialog.Prompt prompt, long sessionId) {
        // Precondition: the task must head a work package.
        Verify.check(task.isWorkPackageParent(), "Should be a work package parent!");

        // Only offer to save the task via the task's project if the
        // task can be independently saved
        if (task.isAncestorLocked()) {
            return true;
        }

        // Loops while the work package data is modified or the project holds a delayed change for
        // this task. The answer codes match confirmClose, but saving always goes through the
        // task's whole project and never through Save As.
        while (task.getWorkPackageData().isModified()
            || task.getProject().hasDelayedChange(task.getInternalId())) {
            int code = MessageDialog.showPromptedConfirm(bundle,
                "SaveChangedWP", new String[] { task.getNotes() }, prompt);
            if (code == 0) {
                SaveAction.saveProject(task.getProject(), mruList, false,
                    sessionId);
                // As in confirmClose, a save that leaves the project modified resets the shared
                // prompt before the next question.
                if(task.getProject().isModified() && prompt != null) {
                	//User canceled
                	prompt.reset();
                }
            } else if (code == 1) {
                return true;
            } else if (code == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the specified project.
     */
    private void closeProject(long intId, int ver, MessageDialog.Prompt prompt)
        throws ExtException {
        // Only an open project with this internal id and version is closed; otherwise nothing
        // happens.
        Project project = sandbox.getProjectManager().getOpenProject(intId, ver);
        if (project != null) {
            // create a prompt dialog only for non-template projects
            if (prompt == null) {
                if (!project.isTemplateFlag()) {
                    prompt = new MessageDialog.Prompt(1);
                }
            }
            // confirmClose gets no MRU list here and uses objectId as the session id. On
            // confirmation the close command runs with this action as provider and the project as
            // both arguments, and then the main frame is refreshed.
            if (confirmClose(project, null, prompt, objectId)) {
                getCommand().execute(sandbox, this, project, project);
                sandbox.getMainFrame().refresh();
            }
        }
    }

    /**
     * Closes the specified task.
     */
    private void closeTask(long intId, int ver, long taskId,
        MessageDialog.Prompt prompt) {
        Project project = sandbox.getProjectManager().getOpenProject(intId, ver);
        if (project != null) {
            // A task id not found in the project is ignored.
            Task task = project.findTaskById(taskId);
            if (task != null) {
                if (confirmCloseTask(task, null, prompt, objectId)) {
                    // Dock event 101 follows only a successful closeWorkPackage. Event 104 is
                    // added when closing the package left the project itself no longer open.
                    if (sandbox.getProjectManager().closeWorkPackage(task)) {
                        sandbox.getDockEventSupport().fireDockEvent(this, 101);
                        Project openProj = sandbox.getProjectManager().getOpenProject(project.getInternalId(), project.getVersion());
                        if(openProj == null) {
                            sandbox.getDockEventSupport().fireDockEvent(this, 104);
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the projects and work packages represented by the given nodes.
     */
    public void closeNodes(ExtIterator it) throws ExtException {
        try {
            // One prompt object is shared by every node, so all dialogs of this run use the same
            // prompt.
            MessageDialog.Prompt prompt = new MessageDialog.Prompt(1);
            for (it.reset(); it.hasNext();) {
                ProjectOpenNode node = (ProjectOpenNode)it.next();
                // Type 2 nodes are closed as projects. Type 3 nodes are closed as work packages
                // when they wrap a BasicWorkPackage, which supplies the project id. Other nodes
                // are skipped.
                if (node.getType() == 2) {
                    closeProject(node.getInternalId8(), node.getVersion3(),
                        prompt);
                } else if (node.getType() == 3) {
                    if (node instanceof ProjectOpenSave) {
                        Object o = ((ProjectOpenSave)node).getObject();
                        if (o instanceof BasicWorkPackage) {
                            closeTask(((BasicWorkPackage)o).projectId, node
                                .getVersion3(), node.getInternalId8(), prompt);
                        }
                    }
                }
            }
        } finally {
            // Fired in finally so the dock is notified even when a close throws.
            sandbox.getDockEventSupport().fireDockEvent(null, 52);
        }
    }

    @Override
    public void updateEnabled() {
        // A listener found for the focus owner decides the enabled state; otherwise this action
        // applies its own rules.
        ExtActionListener l = findListener(getFocusOwner2());
        if (l != null) {
            l.applyEnabled(this);
        } else {
            applyEnabled(this);
        }
    }

    @Override
    public void applyEnabled(ExtAction thisAction) {
        // Example: an active flagged project named Alpha gets the Close_project_0 text filled with
        // Alpha and is enabled. An unflagged project whose active task lies in a work package gets
        // the Close_work_package text with that package's name. Every other case falls through to
        // the plain, disabled Close text.
        Project project = sandbox.getActiveProject(objectId);
        Task task = null;
        if (project != null) {
            if (project.isTemplateFlag()) {
                thisAction.setLocalizedMenuItemText(bundle, "Close_project_0",
                    new Object[] { project.getName() });
                thisAction.setEnabled(true);
                return;
            } else {
                task = sandbox.getActiveTask(objectId);
                Task parentTask = null;
                if (task != null) {
                    parentTask = task.getWorkPackageParent();
                    if (parentTask != null) {
                        thisAction.setLocalizedMenuItemText(bundle,
                            "Close_work_package", new Object[] { parentTask
                                .getDisplayName() });
                        thisAction.setEnabled(true);
                        return;
                    }
                }
            }
        }
        thisAction.setLocalizedText(bundle, "Close");
        thisAction.setEnabled(false);
    }


    @Override
    public void actionPerformed(ActionEvent ev) {
        // Returns at once when dispatch handles the event.
        if (dispatch(ev)) {
            return;
        }

        try {
            // The wait cursor pushed here is popped in finally, and any Throwable is reported
            // instead of propagating.
            CursorMgr.pushWaitCursor();

            Project project = sandbox.getActiveProject(objectId);
            // The active project is wrapped in one ProjectOpenSave node, so a single close goes
            // through the same closeNodes path as a multi-node close.
            ProjectOpenSave pos= new ProjectOpenSave(project);
            OneObjectExtIterator it= new OneObjectExtIterator(pos);
            closeNodes(it);
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        } finally {
            CursorMgr.popCursor();
        }
    }

    /**
     * Notifies listeners and closes the given project.
     */
    @Override
    public Object execute(Sandbox sandbox_, Object o) throws ExtException {
        // The argument must be a Project. Sandbox event 39 is fired before the project manager
        // closes it, and dock event 104 after.
        Project project = (Project)o;
        sandbox_.getSandboxEventSupport().fireSandboxEvent(
            SandboxEvent.create(39, sandbox_, project));
        sandbox_.getProjectManager().closeProject(project);
        sandbox_.getDockEventSupport().fireDockEvent(this, 104);
        return null;
    }

    @Override
    public ClientCommand getCommand() {
        // Looks the command up by the same id that MyCommand reports.
        return ClientCommands.getCommand(ClientCommands.CLOSE);
    }
}
