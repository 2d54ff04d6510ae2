/*
 * Provides the task Gantt view as a dockable cargo. The action has a fixed id, a code taken from
 * its localized label and view index 1. getCargo builds a new DefaultCargo around a fresh
 * TaskGanttView on every call. matchesCargo accepts a cargo only when generic matching passes and
 * its component is a TaskGanttView.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This action begins the Task Gantt View
 */
public class TaskGanttAction extends CargoViewAction implements ViewPreferences.IndexProvider {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.TaskGanttAction");

    /**
     * Loaded once with the class. A missing "Gantt" key throws MissingResourceException during
     * class initialization.
     */
    public static final String ganttLabel = resourceBundle.getString("Gantt");

    public TaskGanttAction(Sandbox sandbox, CargoProviderPort port, ExtActionDelegator delegator, long groupId) {
        super(sandbox, port, delegator, groupId, resourceBundle, "Gantt1", "Show_the_gantt",
              ImageUtil.loadMenuIcon("minigantt.png"), "Gantt",
              ImageUtil.loadToolbarIcon("navgantt.png"), ImageUtil.loadToolbarIcon("snavgantt.png"));
        setPrimaryText("tbactionPlannerGanttView");
    }

    @Override
    public Object getId() {
        return "TASKGANTT_VIEW";
    }

    @Override
    public String getCode() {
        return ganttLabel;
    }

    @Override
    public int getIndex() {
        // Fixed position index 1 among the view preferences, distinct from the task distribution
        // action's 7.
        return 1;
    }

    @Override
    public Cargo getCargo() {
        // Every call creates a new TaskGanttView from the inherited sandbox, delegator and id.
        return new DefaultCargo(getId(), resourceBundle, "Gantt", new TaskGanttView(super.sandbox, delegator, id));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
        // The instanceof test rejects a cargo that matches generically but wraps another kind of
        // component.
        return CargoProvider.Utilities.matches(this, cargo) && (cargo.getComponent() instanceof TaskGanttView);
    }
}
