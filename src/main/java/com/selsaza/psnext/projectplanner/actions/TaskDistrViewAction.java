/*
 * Provides the task distribution view as a dockable cargo. The action has a fixed id, a code taken
 * from its localized label and view index 7. getCargo builds a new DefaultCargo around a fresh
 * TaskDistrView on every call. matchesCargo accepts a cargo only when the generic matching passes
 * and its component is a TaskDistrView.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.TaskDistrView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class TaskDistrViewAction extends CargoViewAction implements ViewPreferences.IndexProvider {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.TaskDistrViewAction");

    /**
     * Read once when the class loads. A missing key makes ResourceBundle.getString throw
     * MissingResourceException and class initialization fail.
     */
    public static final String taskDistrViewLabel = resourceBundle.getString("TaskDistrViewBtn");

    /**
     * Creates a TaskDistrViewAction
     */
    public TaskDistrViewAction(Sandbox sandbox, CargoProviderPort port, ExtActionDelegator delegator, long groupId) {
        super(sandbox, port, delegator, groupId, resourceBundle, "TaskDistrViewMnu", "TaskDistrViewDesc",
              ImageUtil.loadMenuIcon("minitaskutil.png"), "TaskUtilBtnLbl",
              ImageUtil.loadToolbarIcon("navtaskutil.png"), ImageUtil.loadToolbarIcon("snavtaskutil.png"));
        setPrimaryText("tbactionPlannerTaskUtilizationView");
    }

    @Override
    public Object getId() {
        return "TASKUTIL_VIEW";
    }

    @Override
    public String getCode() {
        return taskDistrViewLabel;
    }

    @Override
    public int getIndex() {
        // Fixed position index 7 among the view preferences, distinct from the Gantt action's 1.
        return 7;
    }

    @Override
    public Cargo getCargo() {
        // Each call creates a new view bound to the inherited sandbox, delegator and id, so
        // callers that want one view must reuse the cargo.
        return new DefaultCargo(getId(), resourceBundle, "TaskDistrViewBtn", new TaskDistrView(super.sandbox, delegator, id));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
        // Both tests are needed: a cargo that passes generic matching but holds a different
        // component type is rejected.
        return CargoProvider.Utilities.matches(this, cargo) && (cargo.getComponent() instanceof TaskDistrView);
    }
}
