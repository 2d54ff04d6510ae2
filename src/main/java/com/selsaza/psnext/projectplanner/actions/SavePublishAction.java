/*
 * Saves and publishes one project, but only when the session is writable and the project is
 * checked out at version 1. The same test also picks the menu text. actionPerformed first lets
 * dispatch claim the event. If dispatch does not, it ends cell editing and calls publishProject
 * under a wait cursor. publishProject commits pending edits, repeats the state test and runs the
 * command from getCommand, which is the SAVE_PUBLISH command, with the project. execute saves the
 * project given as param through SaveAction.saveProject and clears loads through
 * PublishAction.clearLoads only if that save reports success.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action saves and publishes the current project.
 */
public class SavePublishAction extends ExtAction implements ClientCommandProvider {

    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("projectplanner.actions.SavePublishAction");

    /**
     * Describes the SAVE_PUBLISH client command: its code, a display name from this file's bundle,
     * one reference field at index 0 added on initialize, and field data provider id 1.
     */
    public static class MyCommand extends ClientCommand {
        public MyCommand() {
        }

        @Override
        public Long getCommandCode() {
            return ClientCommands.SAVE_PUBLISH;
        }

        @Override
        public String getCommandName() {
            return SavePublishAction.resourceBundle.getString("SimpleName");
        }

        @Override
        public void initialize(Sandbox sandbox) {
            addField(new CommandReferenceField(sandbox, 0, resourceBundle, "defaultRefFieldName"));
        }

        @Override
        public int getFieldDataProviderId() {
            return 1;
        }
    }

    private Sandbox sandbox;
    private long projectId;

    /**
     * Creates the menu Save and Publish
     */
    public SavePublishAction(Sandbox sandbox, long projectId) {
        super(resourceBundle, "SaveAndPublish", "SaveAndPublish_the_current",
              ImageUtil.loadMenuIcon("savepublish.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        setPrimaryText("tbactionSaveAndPublish");
    }

    /**
     * Decide the enabled state of the action, without executing.
     */
    @Override
    public void updateEnabled() {
        // If a listener is found for the focus owner, let it decide
        ExtActionListener l = findListener(getFocusOwner2());
        // A listener found for the focus owner takes over the enablement decision, and this
        // action's own rule is used only when there is none.
        if (l != null)
            l.applyEnabled(this);
        else
            applyEnabled(this);
    }

    /**
     * Decide the enabled state of the action
     *
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        boolean enabled = false;
        String textToShow = "SaveAndPublish";
        Object[] textParms = null;
        // Starts disabled with the generic text. For example, a writable session with a
        // checked-out project at version 2 leaves the action disabled and showing plain
        // "SaveAndPublish".
        if (!Util.getSession().getState().isReadOnly()) {
            Project p = sandbox.getProject(projectId);
            if (p != null && p.isCheckedOut() && p.getVersion() == 1) {
                enabled = true;
                textToShow = "SaveAndPublishProj_";
                textParms = new Object[]{p.getName()};
            }
        }
        // Only the enabled case has a project name to insert, so it uses the localized text with
        // that parameter. The disabled case sets the bare key.
        if (enabled)
            action.setLocalizedMenuItemText(resourceBundle, textToShow, textParms);
        else
            action.setMenuItemText(resourceBundle, textToShow);
        action.setEnabled(enabled);
    }

    /**
     * Handles the action.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // When dispatch returns true the event was handled elsewhere, and nothing is saved here.
        if (!dispatch(event)) {
            Util.stopCellEditing();
            try {
                // The cursor is pushed inside the try, so the finally pops it whether publishing
                // returns normally or throws.
                CursorMgr.pushWaitCursor();
                // The project is looked up at click time. A null result makes publishProject only
                // commit edits.
                publishProject(sandbox, this, projectId, sandbox.getProject(projectId));
            } catch (Throwable t) {
                ErrorProcessing.report(t);
            } finally {
                CursorMgr.popCursor();
            }
        }
    }

    /**
     * Saves and publishes the given project through the provider's command.
     *
     * @param sandbox
     */
    public static void publishProject(final Sandbox sandbox, final ClientCommandProvider provider, final long projectId, final Project p) {
        // Every Throwable is reported here, so callers never receive an exception from publishing.
        try {
            // Edits are committed before the state test, so they are committed even when the
            // project does not qualify and nothing is published.
            sandbox.getEditManager().commitEdits();
            if (p != null && p.isCheckedOut() && p.getVersion() == 1) {
                // The project is passed twice, in the last two argument positions of the command's
                // execute.
                provider.getCommand().execute(sandbox, provider, p, p);
                p.setRefreshing(false);
                // The refreshing flag is cleared before message 102 is broadcast with a null
                // source.
                sandbox.getMessageDispatcher().broadcast((Object) null, 102);
            }
        } catch (Throwable th) {
            ErrorProcessing.report(th);
        }
    }

    @Override
    public Object execute(Sandbox sandbox, Object param) throws ExtException {
        ProjectMRUList mru = sandbox.getProjectManager().getMRUList();
        // param is cast to Project, so any other type throws ClassCastException. Loads are cleared
        // only when saveProject returns true.
        if (SaveAction.saveProject((Project) param, mru, true, projectId))
            PublishAction.clearLoads(sandbox);
        return null;
    }

    @Override
    public ClientCommand getCommand() {
        return ClientCommands.getCommand(ClientCommands.SAVE_PUBLISH);
    }
}
