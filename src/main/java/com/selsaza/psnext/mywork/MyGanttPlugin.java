/*
 * A "My Gantt" panel for the my-work area that wraps a TaskGanttView and a toolbar with zoom and
 * scroll-into-view actions. The constructor builds the toolbar, and the first successful init()
 * builds the view, layout, collapse/expand listeners, print helper and focus targets in initGantt.
 * init() registers the panel for sandbox messages and printing, start() removes those
 * registrations, and onMessage repaints for a few message types. Action listeners added through
 * the panel reach both the parent and, for the three toolbar ids, the matching local action.
 * CollapseAllListener walks every grid row and sets its outline state.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExplicitFocusOwnerProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class MyGanttPlugin extends JPanel implements MyWorkPlugin, ExtActionDelegator, MessageListener, ActiveItemPreferenceListProvider,
        PortUtilities.BestFocusableComponentProvider {
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.MyGanttPlugin");
    public static final String title = resourceBundle.getString("My_Gantt");
    public ExtJToolBar toolBar;
    public boolean initialized = false;
    public PluginParent parent;
    public Sandbox sandbox;
    private BorderLayout layout = new BorderLayout();
    private TaskGanttView ganttView;
    private ExtAction zoomInAction;
    private ExtAction zoomOutAction;
    private ExtAction scrollIntoViewAction;
    private CollapseAllListener collapseAllListener;
    private CollapseAllListener collapseAllToggleListener;
    private PagePrinter.PrintCommandHelper printHelper;
    /**
     * personId is read from the client once, at construction, and handed to the TaskGanttView
     * built in initGantt.
     */
    public long activeId = -1;
    public long personId = -1;

    /**
     * The parent must be non-null here, because getPluginName reads its name to set this
     * component's name.
     */
    public MyGanttPlugin(PluginParent parent) {
        this.parent = parent;
        setName(getPluginName());
        toolBar = ExtJToolBar.createDefault();
        sandbox = Util.getSandbox();
        this.personId = Client.getClient().getPersonID();
        // The actions exist before the view does, so the toolbar is complete at construction;
        // their focus targets are only wired later, in initGantt.
        zoomInAction = new ZoomInAction();
        zoomOutAction = new ZoomOutAction();
        scrollIntoViewAction = new ScrollIntoViewAction();
        toolBar.addAction(zoomInAction);
        toolBar.addAction(zoomOutAction);
        toolBar.addSeparator();
        toolBar.addAction(scrollIntoViewAction);
    }

    @Override
    public Component getFocusComponent() {
        // Until initGantt has built the view, the panel itself takes focus; after that the grid's
        // table does.
        if (ganttView != null) {
            return ganttView.getGrid().getTable();
        } else {
            return this;
        }
    }

    @Override
    public void addListener(Integer actionId, ExtActionListener actionListener) {
        // Every listener is forwarded to the parent whatever its id. A zoom or scroll-into-view
        // listener is also attached to the local toolbar action, so it is registered in both
        // places.
        parent.addListener(actionId, actionListener);
        if (actionId.equals(ExtActionIDs.ZOOM_IN)) {
            zoomInAction.addListener(actionListener);
        } else if (actionId.equals(ExtActionIDs.ZOOM_OUT)) {
            zoomOutAction.addListener(actionListener);
        } else if (actionId.equals(ExtActionIDs.SCROLL_INTO_VIEW)) {
            scrollIntoViewAction.addListener(actionListener);
        }
    }

    @Override
    public void removeListener(Integer actionId, ExtActionListener actionListener) {
        // Mirrors addListener, so a listener added for one of the three toolbar ids is taken off
        // both the parent and the local action.
        parent.removeListener(actionId, actionListener);
        if (actionId.equals(ExtActionIDs.ZOOM_IN)) {
            zoomInAction.removeListener(actionListener);
        } else if (actionId.equals(ExtActionIDs.ZOOM_OUT)) {
            zoomOutAction.removeListener(actionListener);
        } else if (actionId.equals(ExtActionIDs.SCROLL_INTO_VIEW)) {
            scrollIntoViewAction.removeListener(actionListener);
        }
    }

    @Override
    public void unload() {
        // This assumes init has already built ganttView; if init never succeeded, ganttView is
        // null here.
        ganttView.markDirty();
        refreshView();
    }

    public void refreshView() {
        // The sandbox data is reloaded first so that the view refresh that follows draws the new
        // data.
        sandbox.refreshData();
        updateGanttView();
    }

    public void updateGanttView() {
        ganttView.refreshView();
    }

    @Override
    public void init() {
        // Nothing happens unless the sandbox type is 32, so in any other sandbox no registration
        // or focus request is made.
        if (sandbox.sandboxType == 32L) {
            if (!initialized) {
                try {
                    // The first call builds the view. If any step throws, the error is reported
                    // and the method returns before registering listeners, and because initialized
                    // stays false the next call goes through this branch again.
                    initGantt();
                    ganttView.init();
                    updateGanttView();
                    initialized = true;
                } catch (Exception e) {
                    ErrorProcessing.reportWithContext(e, "Initialization error in MyGanttPlugin");
                    return;
                }
            } else {
                // Later calls do not rebuild; they mark the view dirty so that refreshView redraws
                // it.
                ganttView.markDirty();
                ganttView.refreshView();
            }
            // The listener and print registrations added here are removed again in start().
            sandbox.getMessageDispatcher().addMessageListener(this);
            ganttView.getGrid().getTable().requestFocus();
            if (printHelper != null) {
                printHelper.register();
            }
        }
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    @Override
    public void start() {
        ganttView.start();
        if (printHelper != null) {
            printHelper.unregister();
        }
        sandbox.getMessageDispatcher().removeMessageListener(this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() { // nothing to do
    }

    @Override
    public void handleLink(LinkData linkData) {
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPluginName() {
        return parent.getName3() + "plugMyGantt";
    }

    /**
     * The parent is cast to DockableComponent, so a parent of any other kind fails here with a
     * ClassCastException. The name of instance-state entry 1 is passed to the view as its
     * user-settings hint.
     */
    private void initGantt() throws Exception {
        setLayout(layout);
        String userSettingsFileHint = ((DockableComponent) parent).getInstanceState().getEntry(1).getName();
        ganttView = new TaskGanttView((DockableComponent) parent, personId, sandbox, userSettingsFileHint, true);
        ganttView.setOwner(this);
        add(new ScrollStrip(toolBar), BorderLayout.NORTH);
        add(ganttView, BorderLayout.CENTER);
        // The flag is passed straight to setExpanded for each row: the COLLAPSE_ALL listener holds
        // false and the EXPAND_ALL listener holds true.
        collapseAllListener = new CollapseAllListener(ganttView, false);
        collapseAllToggleListener = new CollapseAllListener(ganttView, true);
        parent.addListener(ExtActionIDs.COLLAPSE_ALL, collapseAllListener);
        parent.addListener(ExtActionIDs.EXPAND_ALL, collapseAllToggleListener);

        // printHelper stays null until this line runs, which is why init and start check it before
        // use.
        printHelper = new PagePrinter.PrintCommandHelper(parent, ganttView, false);

        // The zoom actions share one provider that points at the Gantt chart, while
        // scroll-into-view works on the grid.
        ExplicitFocusOwnerProvider provider = new ExplicitFocusOwnerProvider(ganttView.getGantt());
        zoomInAction.setFocusOwnerProvider(provider);
        zoomOutAction.setFocusOwnerProvider(provider);
        scrollIntoViewAction.setFocusOwnerProvider(new ExplicitFocusOwnerProvider(ganttView.getGrid()));
    }

    /**
     * @see com.selsaza.psnext.util.MessageListener#onMessage(java.lang.Object,
     *      int)
     */
    @Override
    public void onMessage(Object source, int msgType) {
        // Messages that arrive before the first successful init are dropped, since there may be no
        // view to repaint yet.
        if (!initialized) {
            return;
        }
        switch (msgType) {
        // Only these three message types trigger a repaint of the whole panel; every other type is
        // ignored.
        case 109:
        case 122:
        case 139:
            repaint();
            break;
        }
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        // the task gantt list (map 1) of the my-work tab (32)
        return (ActiveItemPreferenceList) sandbox.getViewPreferences()
                .getPreferenceList(1, 32L);

    }

    class CollapseAllListener extends ExtActionListenerAdapter {

        public TaskGanttView ganttView;
        public boolean collapse;

        public CollapseAllListener(TaskGanttView ganttView, boolean collapse) {
            this.ganttView = ganttView;
            this.collapse = collapse;
        }

        @Override
        public Component getFocusComponent() {
            return ganttView;
        }

        @Override
        public Container getContainer() {
            return ganttView;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Outlining works only on an IndexerFieldGridDataModel with an outliner present; in
            // any other case the rows are left as they are.
            GridDataModel gridDataModel = ganttView.getGrid().getDataModel();
            Outliner outliner = ganttView.getOutliner();
            if (!(gridDataModel instanceof IndexerFieldGridDataModel) || outliner == null) {
                return; // no change
            }

            ExtIterator ir = ((IndexerFieldGridDataModel) gridDataModel).getRowIterator();

            // The iterator is reset first so that the walk covers every row from the start. Rows
            // that are not expandable are skipped.
            for (ir.reset(); ir.hasNext();) {
                Object rowObject = ir.next();
                if (outliner.isExpandable(rowObject)) {
                    outliner.setExpanded(rowObject, collapse);
                }
            }
            ((IndexerFieldGridDataModel) gridDataModel).refresh();
            ganttView.repaint();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            GridDataModel gridDataModel = ganttView.getGrid().getDataModel();
            // Enabling checks only the model type, not the outliner, so the action can be enabled
            // even though actionPerformed later returns without changes because the outliner is
            // null.
            action.setEnabled(gridDataModel instanceof IndexerFieldGridDataModel);
        }
    }
}
