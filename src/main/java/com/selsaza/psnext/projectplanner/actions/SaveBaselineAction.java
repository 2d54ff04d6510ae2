/*
 * Opens the baseline dialog for one project and, as a client command provider, copies the chosen
 * baseline slots onto a list of tasks. actionPerformed looks up the project and the active view
 * when clicked, and passes the view only if it is a task grid. The action passes itself to the
 * dialog as its last argument. execute takes a three-element list: tasks, per-slot flags and a
 * number. For each flagged slot on each task, it saves the baseline and records the save on the
 * task's owner project. Enablement requires the project to be loaded and the client to have
 * project edit rights.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.BaselineDialog;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This action saves a baseline.
 */
public class SaveBaselineAction extends ExtAction implements ClientCommandProvider {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SaveBaselineAction");

    public Sandbox sandbox;
    public ActiveViewProvider activeView;
    public long projectId;

    public SaveBaselineAction(Sandbox sandbox, ActiveViewProvider activeView, long projectId) {
        super(resourceBundle, "Save1", "Save_baseline",
              ImageUtil.loadMenuIcon("savebaseline.png"), null);
        this.sandbox = sandbox;
        this.activeView = activeView;
        this.projectId = projectId;
        setPrimaryText("tbactionBaselineSave");
    }

    @Override
    public String getPlainName() {
        return resourceBundle.getString("BaseSaveToolName");
    }


    /**
     * Decide the enabled state of the action
     *
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // The project lookup runs each time enablement is refreshed, so the action greys out as
        // soon as the sandbox no longer holds the project.
        action.setEnabled(sandbox.getProject(projectId) != null && Client.canEditProjects());
    }

    /**
     * Handles the action.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Stays null when the active view is not a task grid, and the dialog is then built without
        // a grid.
        TaskGridProvider taskGridProvider = null;
        Component view = activeView.getActiveView();
        if (view instanceof TaskGridProvider)
            taskGridProvider = (TaskGridProvider) view;

        // The project is fetched again at click time, and this action is handed to the dialog as
        // its command provider.
        new BaselineDialog(sandbox, sandbox.getProject(projectId), taskGridProvider, true, this).show();
    }


    @Override
    public Object execute(Sandbox sandbox, Object param) throws ExtException {
        long clientId = sandbox.getClientId();

        // param must be a List with a List of Task at index 0, a Boolean[] of at least 14 entries
        // at index 1 and an Integer at index 2. Any other shape fails with a ClassCastException or
        // an index error, and a null flag entry fails on booleanValue.
        List args = (List) param;

        List tasks = (List) args.get(0);
        Boolean[] baselineFields = (Boolean[]) args.get(1);
        int number = ((Integer) args.get(2)).intValue();

        // An empty task list does nothing and still returns null. For example, with two tasks and
        // flags set at slots 0 and 3, saveBaseline runs four times, each time with the same
        // number.
        for (Iterator it = tasks.iterator(); it.hasNext();) {
            Task task = (Task) it.next();
            // one flag per baseline slot
            for (int i = 0; i < 14; i++)
                if (baselineFields[i].booleanValue()) {
                    task.saveBaseline(i, number);
                    // The slot is marked as saved by this client's id on the owner project once
                    // per flagged slot per task, so a project owning several tasks is updated
                    // repeatedly.
                    task.getOwnerProject().setBaselineSaved(i, clientId);

                    // The project notification and the task's changed mark both happen inside the
                    // flag test, so a task with no flagged slot is left unmarked.
                    task.getOwnerProject().notifyChanged();
                    task.markChanged();
                }
        }
        return null;
    }

    @Override
    public ClientCommand getCommand() {
        return ClientCommands.getCommand(ClientCommands.SAVE_BASELINE);
    }
}
