/*
 * Lets the user pick projects in a dialog and deactivates them through the DEACTIVATE_PROJECT
 * command, with this action as the provider. actionPerformed shows the selection dialog and hands
 * its selected items to deactivateProjects. That method runs the command, warns if some projects
 * could not be deactivated and removes the rest from the user's MRU list. execute accepts either
 * one Project or an iterator of nodes and passes them to ProjectProcessor with the client session.
 * applyEnabled always enables the action.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Deactivates the selected project
 */

public class DeactivateProjectAction extends ExtAction
    implements ClientCommandProvider {
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.DeactivateProjectAction");

    public static class MyCommand extends ClientCommand {
        @Override
        public Long getCommandId() {
            return ClientCommands.DEACTIVATE_PROJECT;
        }

        @Override
        public String getCommandName() {
            return DeactivateProjectAction.bundle.getString("SimpleName");
        }

        @Override
        public void initialize(Sandbox sandbox) {
            addField(new CommandReferenceField(sandbox, 0, DeactivateProjectAction.bundle,
                "defaultRefFieldName"));
        }

        @Override
        public int getFieldDataProviderId() {
            return 1;
        }
    }

    public Sandbox sandbox;
    /**
     * Session id used when removing nodes from the MRU list.
     */
    public long objectId;

    public DeactivateProjectAction(Sandbox sandbox, long objectId) {
        super(bundle, "DeactProj", "DeactPrjTxt", ImageUtil
            .loadMenuIcon("projicon1deac.png"));
        this.sandbox = sandbox;
        this.objectId = objectId;
        setPrimaryText("tbactionDeactivateProjects");
    }

    /**
     * A null iterator does nothing.
     */
    public void deactivateProjects(ExtIterator iterator) {
        if (iterator != null) {
            try {
                // The command's result is taken as the list of nodes that could not be
                // deactivated; a null result counts as all succeeded.
                LinkedNodeList notDeactivatedList = (LinkedNodeList)getCommand()
                    .execute(sandbox, this, iterator, iterator);

                if (notDeactivatedList != null
                    && !notDeactivatedList.isEmpty()) {
                    MessageDialog.showNotice(bundle,
                        "Some_of_the_selected_projects",
                        "dlgSomeProjsCantBeDeactivated");
                }

                ProjectMRUList mru = sandbox.getUserSettings().getProjectMRUList();
                // Skipped entirely when the user has no MRU list or it is empty.
                if (mru != null && !mru.isEmpty()) {
                    // The same iterator is reset for a second pass. Each node must be a
                    // ProjectOpenSave and is dropped from the MRU list only if it is not in the
                    // failure list.
                    for (iterator.reset(); iterator.hasNext();) {
                        ProjectOpenSave node = (ProjectOpenSave)iterator.next();

                        if (!(notDeactivatedList != null && notDeactivatedList
                            .contains(node))) {
                            mru.removeNode(node, objectId);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure, including a node that is not a ProjectOpenSave, is reported with
                // context rather than thrown.
                ErrorProcessing.reportWithContext(ex,
                    "Error..cannot deactivate projects in Scheduler.DeactivateProjectAction");
            }
        }
    }

    @Override
    public void updateEnabled() {
        ExtActionListener l = findListener(getFocusOwner2());
        if (l != null) {
            l.applyEnabled(this);
        } else {
            applyEnabled(this);
        }
    }

    @Override
    public void applyEnabled(ExtAction thisAction) {
        // Always enabled; the menu text and tooltip are refreshed from the action's own display
        // name and short description.
        thisAction.setMenuText(thisAction.getDisplayName());
        thisAction.setToolTip(thisAction.getShortDescription());
        thisAction.setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (dispatch(ev)) {
            return;
        }

        try {
            CursorMgr.pushWaitCursor();
            // The selected items are read after show returns and passed on whole to
            // deactivateProjects.
            OpenSaveDialog openSaveDialog = new OpenSaveDialog(sandbox, bundle,
                "DeactPrjDlg", -5000,
                ProjectAccess.TableDef.allowPlannerWriteCol, "", 11);
            openSaveDialog.setHelpId("dlgDeactivateProjects");
            openSaveDialog.show();

            deactivateProjects(openSaveDialog.getSelectedItems());
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        } finally {
            CursorMgr.popCursor();
        }
    }

    @Override
    public Object execute(Sandbox sandbox_, Object o) throws ExtException {
        ExtIterator iterator = null;
        // A single Project is wrapped in one ProjectOpenSave node, so both input forms reach
        // ProjectProcessor as an ExtIterator; any other argument must already be an ExtIterator.
        if (o instanceof Project) {
            ProjectOpenSave node = new ProjectOpenSave((Project)o);
            iterator = new OneObjectExtIterator(node);
        } else {
            iterator = (ExtIterator)o;
        }
        return ProjectProcessor.deactivateProjects(Util.getClientSession(), iterator);
    }

    @Override
    public ClientCommand getCommand() {
        return ClientCommands.getCommand(ClientCommands.DEACTIVATE_PROJECT);
    }

}
