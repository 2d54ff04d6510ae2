/*
 * Shows the sandbox's work schedules as a setup list and lets the user create, edit, inspect,
 * copy, delete and set the default schedule. The action listeners are attached on the first
 * addNotify, and each one changes the list through getScheduleList, then calls listModel.update
 * and sets loaded. Edits and deletions are also recorded in the shared cache map, which onApply
 * and onDiscard hand to the sandbox before ending the schedule edit. Only onApply commits. The
 * nested renderer draws each row as HTML, marking the default schedule and, in solution mode,
 * prefixing the name with its bundle.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleEditDialog;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * The list handed to the superclass is the sandbox's WorkScheduleList, and getScheduleList casts
 * nodeList back to that type.
 */
public class WorkScheduleListPanel extends ItemListPanelSetupAdapter implements ActionListener {


    public static final long serialVersionUID = -6926196053830377513L;

    /**
     * Nested classes read their labels and messages from this bundle, so its keys must match the
     * strings looked up below.
     */
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.WorkScheduleListPanel");

    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Calendars");
	public static final String helpName = helpInfo.title;
    public Sandbox sandbox;

    private ExtAction defaultAction;

    private boolean listenersAdded;
    
    public WorkScheduleListPanel(Sandbox sb, SetupComponent setup, String help) {

        super(setup, sb.getWorkScheduleList(), help);
        setName("panelCalendarList");
        newAction.setPrimaryText("tbactionSystemNewCalendar");
        sandbox = sb;
        getList().setCellRenderer(new WSCellRenderer());
        // The action is kept in a field so buildMenus can place it at the top of a menu.
        defaultAction = actionList.addAction(new DefaultAction());
        setListFieldName("fldCalendars.Items");
        reloadModel();
    }

    public WorkScheduleList getScheduleList() {
        return (WorkScheduleList) nodeList;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Listeners are attached in addNotify only the first time the panel is added to a
        // container, so one set is registered on the actions.
        if (listenersAdded) {
            return;
        }
        listenersAdded = true;
        getNewAction().addListener(new NewListener());
        getEditAction().addListener(new EditListener(false));
        getInspectAction().addListener(new EditListener(true));
        getCopyAction().addListener(new CopyListener());
        getDeleteAction().addListener(new DeleteListener());
    }

    @Override
    public void onRemove() throws Throwable {
        // The client reload runs before reloadModel and repaint, so the rebuilt list reflects
        // whatever the reload changed.
        Client.reloadData(1024L, 1024L, 0L, false);
        reloadModel();
        repaint();
    }

    @Override
    public void onFinish() throws Throwable {
        // Schedules are closed first; the internal version and client invalidation happen only
        // when the panel reports changes, while the model is reloaded in both cases.
        sandbox.closeWorkSchedules(false);
        if (hasChanges()) {
            sandbox.getScheduleData().setInternalVersion(-1);
            Client.invalidate(1024L);
        }
        reloadModel();
    }

    @Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }

    @Override
    public String toString() {
        return helpInfo.title;
    }
    
    @Override
    public void buildMenus() {
    	super.buildMenus();
    	// The cast assumes the menu bar's component at index 3 is an ExtJMenu; set-default goes in
    	// at position 0 with a separator after it at position 1.
    	ExtJMenu mnu = (ExtJMenu)menuBar.getComponent(3);
    	mnu.insertActionItem(defaultAction,0);
    	mnu.insertSeparator(1);
        setup.showBars(toolBar, menuBar);
        repaint();

    }

    @Override
    public void onDiscard() throws Throwable {
        // Both discard and apply pass the same cache, which stays null when nothing was edited or
        // deleted; they differ only in the flag to endWorkScheduleEdit and apply's commit.
        sandbox.updateItems(WorkSchedule.class, cache);
        sandbox.endWorkScheduleEdit(false);
    }

    @Override
    public void onApply() throws Throwable {
        sandbox.updateItems(WorkSchedule.class, cache);
        sandbox.endWorkScheduleEdit(true);
        sandbox.commit();
    }

    @Override
    public String getTitle() {
        return resourceBundle.getString("Calendar_list");
    }

    @Override
    public void refresh() {
        reloadModel();

    }
    class DefaultAction extends ExtAction {

        private static final long serialVersionUID = 1L;

        public DefaultAction() {
            super(resourceBundle, "SetDefaultMnu", "SetDefaultMnuDesc", null);
        }

	    @Override
	    public void applyEnabled(ExtAction act) {
	        // Setting a default needs a writable panel and a selected row.
	        act.setEnabled(!isReadOnly() && getList().getSelectedValue() != null);
	    }
        
        @Override
        public void actionPerformed(ActionEvent ev) {
            WorkSchedule schedule = (WorkSchedule) getList().getSelectedValue(); 
            if (schedule!=null) {
                // After the default changes, listModel.update makes the renderer move the red
                // default label to the new row.
                getScheduleList().setDefaultSchedule(schedule);
                listModel.update();
                loaded = true;
            }
            
        }


        
    }

    class NewListener extends ItemListActionListner {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // The name comes from the bundle's Calendar text, made unique against the existing
            // schedules.
            WorkSchedule schedule = new WorkSchedule(sandbox.getTimeZone(),
                    getScheduleList().makeUniqueName(resourceBundle.getString("Calendar")));

            WorkScheduleEditDialog dialog = new WorkScheduleEditDialog(sandbox, schedule, false);
            dialog.show();
            // A cancelled dialog drops the new schedule; a confirmed one is inserted but not added
            // to cache, unlike edits and deletions.
            if (dialog.isConfirmed()) {
                getScheduleList().insertSorted(schedule);
                listModel.update();
                loaded = true;
            }
        }
    }

    class DeleteListener extends ItemListActionListner {
        @Override
        public void actionPerformed(ActionEvent ev) {
            WorkSchedule schedule = (WorkSchedule) getList().getSelectedValue();
            // The default schedule is rejected here as well as in applyEnabled, so deletion is
            // blocked even if the action fires while the default is selected.
            if (schedule != null && schedule != getScheduleList().getDefaultSchedule()) {
                // Schedules referenced by a solution show an error and are not removed.
                if (sandbox.isFromSolution(schedule)) {
                    MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", JOptionPane.ERROR_MESSAGE);
                }
                else {
                    int ans = MessageDialog.showConfirm(WorkScheduleListPanel.this, resourceBundle.getString("All_items_that_use_this_calendar"));
                    if (ans == JOptionPane.YES_OPTION) {
                        // The schedule leaves the list only after the user answers yes to the
                        // warning about items that use it.
                        getScheduleList().remove(schedule);
                        listModel.update();
                        loaded = true;
                        if (cache == null) {
                            cache = new HashMap();
                        }
                        // true marks a deleted schedule, false an edited one
                        cache.put(schedule, Boolean.TRUE);
                    }
                }
            }
        }
	    @Override
	    public void applyEnabled(ExtAction act) {
	        boolean enabled = !isReadOnly();
	        if (enabled) {
	        	WorkSchedule o = (WorkSchedule) getList().getSelectedValue();
	            enabled = o != null && o != getScheduleList().getDefaultSchedule();
	        }	        
	        act.setEnabled(enabled);
	    }

    }

    class CopyListener extends ItemListWithSelectionActionListner {
        @Override
        public void actionPerformed(ActionEvent ev) {
            WorkSchedule schedule = (WorkSchedule) getList().getSelectedValue();
            if (schedule != null) {
                // The clone gets the source name plus the bundle's Copy text, made unique, and is
                // inserted sorted without a cache entry.
                WorkSchedule schedCopy = (WorkSchedule) schedule.clone();
                schedCopy.setName(getScheduleList().makeUniqueName(schedule.getName() + resourceBundle.getString("Copy")));
                schedCopy.getLocalizableString().reset();
                getScheduleList().insertSorted(schedCopy);
                listModel.update();
                loaded = true;
            }
        }

    }
    
    class EditListener extends ItemListActionListner {

        private boolean viewOnly;
        public EditListener(boolean viewOnly) {
        	super();
            this.viewOnly = viewOnly;
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            WorkSchedule schedule = (WorkSchedule) getList().getSelectedValue();
            if (schedule != null) {
                WorkScheduleEditDialog dialog = new WorkScheduleEditDialog(sandbox, schedule, viewOnly);
                dialog.show();
                if (!viewOnly && dialog.isConfirmed()) {
                    // Removing and reinserting re-sorts the schedule, since the dialog may have
                    // changed its name.
                    getScheduleList().remove(schedule);
                    getScheduleList().insertSorted(schedule);
                    listModel.update();
                    loaded = true;
                    if (cache == null) {
                        cache = new HashMap();
                    }
                    cache.put(schedule, Boolean.FALSE);
                }
            }
        }

	    @Override
	    public void applyEnabled(ExtAction act) {
	        // Inspecting stays enabled on a read-only panel, while editing needs it to be
	        // writable; both need a selection.
	        act.setEnabled( ((WorkSchedule) getList().getSelectedValue()) != null && (viewOnly || !isReadOnly()) );
	    }
    }

    /**
     * The cell renderer for this list
     * 
     */
    class WSCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		public WSCellRenderer() {

            // The check holds because DefaultListCellRenderer is itself a JLabel, which the
            // renderer relies on to show HTML text.
            Verify.check(this instanceof JLabel);

        }

        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
            // The buffer is passed as the value, so the superclass sets the label text from its
            // toString, which is the assembled HTML.
            StringBuffer buf = new StringBuffer();
            buf.append("<HTML>");
            
            // workschedule from solution
            buf.append(buildLabel(value));
            
            
            // Identity comparison marks only the exact object the list holds as default, not
            // another schedule that is merely equal to it.
            if( value == getScheduleList().getDefaultSchedule())
            {
                buf.append("<FONT COLOR=#CC0000> ");
                buf.append(Util.escapeHtml(resourceBundle.getString("DefaultLabel")));
                buf.append("</FONT>");
            }
            buf.append("</HTML>");
            return super.getListCellRendererComponent(list, buf, index, isSelected, cellHasFocus);

        }

        public String buildLabel(Object item) {
        	 String l = Util.escapeHtml(item.toString());
        	// The item name is always escaped; a bundle prefix is added for solution objects.
        	if (Client.isSolutionMode()&&sandbox.isSolutionObject(item) ) {
            	 // Only the first bundle returned is used; for a bundle named Base and a schedule
            	 // named Std the row reads Base.Std with Base. in purple.
            	 SolutionBundle b[] = sandbox.getSolutionBundles(item,1);
                 if(b.length>0) l = "<FONT COLOR=#800080>"+Util.escapeHtml(b[0].getName())+".</FONT>"+l;
             } 
        	return l;
        }

    }

}
