/*
 * Closes every open project of a session after save confirmation, reusing CloseAction's confirm
 * methods with one shared prompt. closeAllProjects walks the open projects: flagged projects are
 * only collected once confirmed, while each confirmed work package parent of an unflagged project
 * is closed at once. After the walk, the collected list goes to the CLOSE_ALL command with
 * MyProvider as provider. The provider fires a sandbox event and closes each project, then fires
 * one dock event. The result tells callers whether the user canceled.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.SandboxEvent;

public class CloseAllAction extends ExtAction {
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.CloseAllAction");

    public static class MyCommand extends ClientCommand {
        @Override
        public Long getCommandId() {
            return ClientCommands.CLOSE_ALL;
        }

        @Override
        public String getCommandName() {
            return CloseAllAction.bundle.getString("SimpleName");
        }

        @Override
        public void initialize(Sandbox sandbox) {
            addField(new CommandReferenceField(sandbox, 0, CloseAllAction.bundle,
                "defaultRefFieldName"));
        }

        @Override
        public int getFieldDataProviderId() {
            return 1;
        }
    }

    /**
     * Provider for the CLOSE_ALL command; execute expects a List of Project objects, and an empty
     * list only produces the final dock event.
     */
    private static class MyProvider implements ClientCommandProvider {
        @Override
        public Object execute(Sandbox sandbox_, Object o) throws ExtException {
            List projects = (List)o;
            Iterator it = projects.iterator();
            while (it.hasNext()) {
                Project project = (Project)it.next();
                sandbox_.getSandboxEventSupport().fireSandboxEvent(
                    SandboxEvent.create(39, sandbox_, project));
                sandbox_.getProjectManager().closeProject(project);
            }
            sandbox_.getDockEventSupport().fireDockEvent(this, 104);
            return null;
        }

        @Override
        public ClientCommand getCommand() {
            return ClientCommands.getCommand(ClientCommands.CLOSE_ALL);
        }
    }

    private Sandbox sandbox;
    /**
     * Session id passed to hasNoOpenProjects and closeAllProjects.
     */
    private long objectId;

    public CloseAllAction(Sandbox sandbox, long objectId) {
        super(bundle, "Close_All", "Close_all_projects", ImageUtil
            .loadMenuIcon("closeall.png"));
        setResourceKey("CloseAll");
        this.sandbox = sandbox;
        this.objectId = objectId;
        setPrimaryText("tbactionCloseAll");
    }

    @Override
    public void applyEnabled(ExtAction thisAction) {
        // Enabled exactly when the project manager reports open projects for this session.
        thisAction.setEnabled(!sandbox.getProjectManager().hasNoOpenProjects(objectId));
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            CursorMgr.pushWaitCursor();
            // Uses the user's MRU list and shows progress, so the main frame refreshes after each
            // confirmation.
            closeAllProjects(sandbox, sandbox.getUserSettings().getProjectMRUList(), true,
                objectId);
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        } finally {
            CursorMgr.popCursor();
        }
    }

    /**
     * Same as the four-argument form without progress refreshes; returns true unless the user
     * canceled.
     */
    public static boolean closeAllProjects(Sandbox sandbox,
        ProjectMRUList mruList, long sessionId) {
        return closeAllProjects(sandbox, mruList, false, sessionId);
    }

    public static boolean closeAllProjects(Sandbox sandbox,
        ProjectMRUList mruList, boolean showProgress, long sessionId) {
        boolean canceled = false;
        boolean projClosed = false;
        try {
            MessageDialog.Prompt prompt = new MessageDialog.Prompt(1);

            // Don't close them out yet, as we still might get canceled.
            ExtIterator it =sandbox.getProjectManager().getOpenProjects(sessionId);
            // Flagged projects collected here are closed only after the loop, while work packages
            // are closed inside it.
            List projects=new ArrayList();

            // A cancel ends both loops at once. Projects confirmed before it stay in the list and
            // are still closed below, and work packages closed before it stay closed.
            for (it.reset(); !canceled && it.hasNext();) {
                Project proj = (Project)it.next();
                if (proj.isTemplateFlag()) {
                    if (CloseAction.confirmClose(proj, mruList, prompt,
                        sessionId)) {
                        if (showProgress) {
                            sandbox.getMainFrame().refresh();
                        }
                        projects.add(proj);
                        projClosed = true;
                    } else {
                        canceled = true;
                    }
                } else {
                    ExtIterator iterator2 = proj.getTaskListIterator();
                    for (iterator2.reset(); !canceled && iterator2.hasNext();) {
                        Task task = (Task)iterator2.next();

                        if (task.isWorkPackageParent()) {
                            if (CloseAction.confirmCloseTask(task, mruList,
                                prompt,sessionId)) {
                                if (showProgress) {
                                    sandbox.getMainFrame().refresh();
                                }
                                sandbox.getProjectManager().closeWorkPackage(task);
                                projClosed=true;
                            } else {
                                canceled = true;
                            }
                        }
                    }
                }
            }

            if (showProgress) {
                sandbox.getDockEventSupport().fireDockEvent(null, 52);
            }
            // projClosed is also set by closed work packages, so the command may run with an empty
            // list.
            if(projClosed) {
                ClientCommandProvider provider = new MyProvider();
                provider.getCommand().execute(sandbox, provider, projects, projects);
            }
        } catch (Throwable ex) {
            // An exception is reported, and the method still returns according to whether a cancel
            // had happened by then.
            ErrorProcessing.report(ex);
        }

        return !canceled;
    }
}
