/*
 * Sets up the task template form action, whose forms dock with affinity (2, 2), and a report pane
 * that resolves its data to a task. getView finds the docked cargos with that affinity and returns
 * the component of the first one. TaskReportPane.createProvider puts the scope's project into
 * context 1 and a task into context 2. The task is the one the scope names, or else the first task
 * from the field provider's iterator. Message 105 applies a pending update, and readiness depends
 * on report access to the scope's task.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.actions.MultiFormsAction;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.docking.Cargo;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This action begins the Task Template View
 */
public class TaskTemplateAction extends MultiFormsAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.TaskTemplateAction");

    public TaskTemplateAction(Sandbox sandbox, CargoProviderPort port,
                              ExtActionDelegator delegator) {
        // The docking affinity given here is the same one getView later uses to find this action's
        // forms.
        super(sandbox, resourceBundle, "Task_Template", "Show_the_task_template",
              ImageUtil.loadMenuIcon("minitasktemplate.png"), "TaskTemplateBtn",
              ImageUtil.loadToolbarIcon("navtasktemplate.png"),
              ImageUtil.loadToolbarIcon("snavtasktemplate.png"),
              port, delegator,
              new CargoFormProvider.DockingAffinity(2, 2));
        setPrimaryText("tbactionPlannerTaskFormView");
    }

    /** The component of the docked task template form, or null when none is docked. */
    public Component getView() {
        ArrayList cargos = cargoPort.findCargosByAffinity(affinity);
        // With several matching cargos the first in the list wins, and with none the result is
        // null.
        return cargos.isEmpty() ? null : ((Cargo) cargos.get(0)).getComponent();
    }

    public static class TaskReportPane extends MasterReportCargoProvider.ProjectImpl {
        private static final long serialVersionUID = 1L;

        public TaskReportPane(Sandbox sandbox, MasterReport template, long id) {
            super(sandbox, template, id);
        }

        @Override
        public FieldDataProvider createProvider() {
            // --- Make sure that we have a task
            Project project = sandbox.getProject(fieldProvider.getScope());
            // Context 2 is cleared before the task lookup, so the fallback iterator never runs
            // with a task left from an earlier call.
            fieldProvider.putContext(1, (Object) project);
            fieldProvider.putContext(2, (Object) null);
            Task task = sandbox.getTask(fieldProvider.getScope());
            // When the scope does not name a task, the first element of the context-2 iterator is
            // used. An empty iterator leaves task null, so context 2 ends up null and null is
            // returned.
            if (task == null) {
                Iterator iter = fieldProvider.iteratorFor(2, (FieldIteratorProvider.FieldIteratorFilterProvider) null);
                if (iter.hasNext())
                    task = (Task) iter.next();
            }
            fieldProvider.putContext(2, (Object) task);
            // The Task is returned as the FieldDataProvider itself.
            return task;
        }

        @Override
        public void onMessage(Object src, int attr) {
            // Message 105 applies the pending update in place of the superclass handling. Every
            // other message goes to the superclass.
            if (attr == 105)
                applyPendingUpdate();
            else
                super.onMessage(src, attr);
        }

        @Override
        public boolean isReady() {
            // Readiness uses only the task the scope names directly, without the iterator fallback
            // of createProvider, so a pane whose scope is not a task is checked against null.
            return report.validateAccess(sandbox, sandbox.getTask(fieldProvider.getScope()));
        }
    }
}
