/*
 * Builds dockable report views: the provider wraps a MasterReport with an id, a code and a docking
 * affinity, and getCargo packages a freshly built component into a DefaultCargo. The nested panes
 * subclass ReportFormsPane for different data scopes: main provider, project, portfolio folder,
 * managed objects and timesheet. Each pane checks readiness by passing its scope data to
 * report.validateAccess and supplies the field data provider. Each reacts to numbered messages by
 * calling applyPendingUpdate, sometimes refreshing ProjectHash first or skipping when the report
 * lacks the changed field. Manager panes also save the current object before switching data and
 * register a save command with their manager component.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.portfoliocontrol.PortFolderView;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportFormsPane;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JLabel;

/**
 Provides a MasterReport as dockable cargo.
 @see Client
 @see CargoProvider
 @see CargoFormProvider
 <BR>
 A view is cargo which can be docked in the client toolspace. A view has a title and a form (component).
 */

public class MasterReportCargoProvider implements CargoFormProvider
{
	/**
	 * The sandbox is handed to createCargoPane each time a component is built.
	 */
	public Sandbox sb;
	public MasterReport report;
	public int order;
	public long key;
	public Long cargoKey;
    public DockingAffinity affinity;

    public MasterReportCargoProvider(Sandbox sb, MasterReport report, int order,long key,int defaultAffinity)
	{
		this.sb = sb;
		this.report = report;
        if (report instanceof TemplateSetup.TemplateMasterReport)
        {
            // A template report's type overrides the order argument, so the affinity index comes
            // from the template rather than from the caller.
            this.order = ((TemplateSetup.TemplateMasterReport)report).getTemplateType();
        }else this.order = order;
        // Key passed through to createCargoPane; the pane subclasses also receive it as their own
        // key.
        this.key = key;

		// The cargo id is the report id, so two providers for the same report return equal ids
		// from getId.
		cargoKey = new Long(report.getId());
        // This uses the order parameter as passed, not this.order, so for a template report the
        // affinity can carry a different order than getAffinityIndex returns.
        affinity = new DockingAffinity(order,defaultAffinity);
	}

    public MasterReport getReport()
    {
        return report;
    }

    @Override
    public Cargo getCargo()
    {
        // Each call builds a new component through createComponent; nothing is cached here.
        return new DefaultCargo(getId(), getCode(), createComponent());
    }

    @Override
    public Object getId()
    {
        return cargoKey;
    }

    @Override
    public String getCode()
    {
        // The cargo code is the report's toString value.
        return report.toString();
    }

    /**
     * @return new component
     */
    public Component createComponent()
    {
        // Only template reports can produce a real pane. Any other report gets a plain label
        // naming the report.
        if (report instanceof TemplateSetup.TemplateMasterReport)
        {
            return ( (TemplateSetup.TemplateMasterReport)report).createCargoPane(sb,key);
        }
        return new JLabel("Failed to create cargo for " + report);
    }


    @Override
	public boolean matchesCargo(Cargo cargo)
	{
		// Both conditions must hold, so cargo holding the fallback JLabel never matches, even when
		// its id matches.
		return CargoProvider.Utilities.matches(this,cargo) && 
				cargo.getComponent() instanceof ReportFormsPane;
	}

    @Override
    public int getAffinityIndex()
    {
        return order;
    }

    @Override
    public DockingAffinity getDockingAffinity()
    {
        return affinity;
    }

	/**
	 * Pane whose scope is the sandbox's main provider rather than a project, folder or managed
	 * object.
	 */
	public static class GlobalFormsPane extends ReportFormsPane
	{
		public GlobalFormsPane(Sandbox sb, MasterReport report, long key)
		{
			super(sb,report,key);
		}

		@Override
		public boolean isReady()
		{
			// Access is checked against the main provider for every scope key.
			return report.validateAccess(sandbox,sandbox.getMainProvider());
		}

		@Override
		public void refreshContent()
		{
			// The content is displayed first, then queued changes are applied on top of it.
			panel.display(report,fieldProvider);
			applyPendingUpdate();
		}

        @Override
		public void onMessage(Object source, int msg)
		{
			// The first group of codes is looked up as field codes. The update is skipped only
			// when a field is found and the report does not contain it. When getFieldByCode
			// returns null, the update still runs. Example: for msg 4, a found field missing from
			// the report breaks out with no update.
			switch (msg)
			{
				case 4:
				case 8:
				case 12:
				case 16:
				case 42:
				case 105:
				case 106:
				case 107:
				case 108:
				case 157:
				case 172:
				case 181:
				case 193:
				case 210:
				case 212:
				case 213:
                case 216:
				{
					Field field = sandbox.getGlobal().getFieldByCode(msg);
					if (field != null && !report.containsField(sandbox,field))
					{
						break; // no need to update
					}
					applyPendingUpdate();
					break;
				}
				case 17:
				case 19:
				case 101:
				case 102:
				case 103:
				case 104:
				case 110:
				case 111:
				case 112:
				case 113:
				case 158:
					applyPendingUpdate();
					break;

				case 43: 
				{
					// The update runs inside a pushState/popState pair on the field provider. The
					// same pattern is repeated in every pane below.
					fieldProvider.pushState();
					applyPendingUpdate();
					fieldProvider.popState();
				}
				break;
                case 182:
                case 183:
                case 194:
                case 195:
                    applyPendingUpdate();
                    break;
                default:
                    break;
			}
		}

		@Override
		public FieldDataProvider createProvider()
		{
			// The comparison is an exact equality, not a bit test, so a mask with any other bit
			// also set skips putting the current user into context key 10.
			if (sandbox.privilegeMask == 32L)
			{
				fieldProvider.putContext(10, Client.getCurrentUser());
			}
			return sandbox.getMainProvider();
		}
	}

	/**
	 * Abstract pane scoped to the project that the sandbox returns for the field provider's scope.
	 */
	public abstract static class ProjectImpl extends ReportFormsPane
	{
		public ProjectImpl(Sandbox sb, MasterReport report, long key)
		{
			super(sb, report, key);
		}

		@Override
		public boolean isReady()
		{
			// Access is checked against the project found for the current scope.
			return report.validateAccess(sandbox,sandbox.getProjectFor(fieldProvider.getScope()));
		}

		@Override
		public void refreshContent()
		{
			// ProjectHash is refreshed before display so the report renders against refreshed
			// project data.
			ProjectHash.refresh(sandbox,true);
			panel.display(report, fieldProvider);
			applyPendingUpdate();
		}

        @Override
		public void onMessage(Object source, int msg)
		{
			switch (msg)
			{
				case 4:
				case 8:
				case 12:
				case 16:
				case 42:
				case 105:
				case 157:
				case 210:
				case 212:
                case 213:
				{
					Field field = sandbox.getGlobal().getFieldByCode(msg);
					if (field != null && !report.containsField(sandbox,field))
					{
						break; // no need to update
					}
					applyPendingUpdate();
					break;
				}
				case 43: 
				{
					fieldProvider.pushState();
					applyPendingUpdate();
					fieldProvider.popState();
				}
				break;
				case 101:
                case 102:
                case 103:
                case 104:
                case 113:
                case 158:
					// These messages refresh ProjectHash before the update, unlike code 107, which
					// only applies the update.
					ProjectHash.refresh(sandbox,true);
					applyPendingUpdate();
					break;
				case 107:
					applyPendingUpdate();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Pane scoped to a portfolio folder. It saves a locked or changed folder before switching, and
	 * it prompts for unsaved changes before leaving.
	 */
	public static class PortfolioPane extends ReportFormsPane implements Plugin
	{
		private static final long serialVersionUID = 1L;

		public PortfolioPane(Sandbox sb, MasterReport report, long key)
		{
			super(sb,report,key);
		}

		/** Find folder to be rendered by the 'page'
		 * @return selected folder
		 */
		private PortfolioFolder findFolder()
		{
            // The folder is resolved in this order: the sandbox folder for the scope, then
            // portfolioContext's current value for key 19, then the first element of an unfiltered
            // iterator for key 19. The result is null if all three fail.
            PortfolioFolder folder = null;
			folder = sandbox.getFolder(fieldProvider.getScope());
			if (folder == null) // not found
			{
				if (sandbox.portfolioContext != null)
				{
					folder = (PortfolioFolder)sandbox.portfolioContext.getCurrent(19);
				}
				if (folder == null) // still nothing 
				{
					// The null filter takes the iterator unfiltered; only its first element is
					// used.
					Iterator iterator = fieldProvider.iteratorFor(19,(FieldIteratorProvider.FieldIteratorFilterProvider)null);
					if (iterator.hasNext())
					{
						folder = (PortfolioFolder)iterator.next();
					}
				}
			}
            return folder;
		}

		@Override
		public boolean isReady()
		{
			if (report != null)
			{
				// findFolder can return null, in which case validateAccess receives null.
				return report.validateAccess(sandbox,findFolder());
			}
			else
			{
				return false;
			}
		}

		@Override
		public void refreshContent()
		{
			ProjectHash.refresh(sandbox,true);
			panel.display(report,fieldProvider);
			applyPendingUpdate();
		}

        @Override
        public FieldDataProvider createProvider()
        {
            // The resolved folder is stored under context key 19 and also returned as the
            // provider. Later messages compare getCurrent(19) against findFolder to detect a
            // folder switch.
            PortfolioFolder folder = findFolder();
            fieldProvider.putContext(19,folder);
            return folder;
        }

        @Override
		public void onMessage(Object source, int msg)
		{
			switch (msg)
			{
				case 4:
				case 8:
				case 12:
				case 16:
				case 42:
				case 105:
				case 106:
				case 108:
				case 162:
				case 210:
				case 212:
				case 213:
				{
					Field field = sandbox.getGlobal().getFieldByCode(msg);
					if (field != null && !report.containsField(sandbox,field))
					{
						break; // no need to update
					}
					applyPendingUpdate();
					break;
				}
				case 43: 
				{
					fieldProvider.pushState();
					applyPendingUpdate();
					fieldProvider.popState();
				}
				break;
				case 101:
				case 102:
				case 103:
				case 104:
				case 113:
				case 158:
					ProjectHash.refresh(sandbox,true);
					applyPendingUpdate();
					break;
				case 107:
					{
						// The check compares references. When the stored folder is no longer the
						// one findFolder resolves, the old folder is saved before the update.
						// Otherwise the update runs only if the report contains the global
						// curProject field.
						PortfolioFolder current = (PortfolioFolder)fieldProvider.getCurrent(19);
						if (current != findFolder())
						{
							saveFolderIfNeeded();
							applyPendingUpdate();
							break;
						}
						if (report.containsField(sandbox,sandbox.getGlobal().curProject))
						{
							applyPendingUpdate();
						}
					}
					break;
				case 157: // current folder changed
					{
						// The same switch check as code 107, but without the fallback on
						// curProject.
						PortfolioFolder current = (PortfolioFolder)fieldProvider.getCurrent(19);
						if (current != findFolder())
						{
							saveFolderIfNeeded();
							applyPendingUpdate();
						}
					}
					break;
				default:
					break;
			}
		}

        private void saveFolderIfNeeded()
        {
            PortfolioFolder current;
            current = (PortfolioFolder)fieldProvider.getCurrent(19);
			// A folder is saved only when it is locked by the current user or its DB state equals
			// 2. A null current folder is ignored.
			if (current != null && (current.isLockedByCurrentUser() || current.getDBstate() == 2))
			{
				try
				{
					current.save(sandbox,true);
				}
				catch (Throwable t)
				{
					// A failed save is reported and swallowed, so the pending update that follows
					// still runs.
					ErrorProcessing.reportWithContext(t,"Failed to save portfolio changes");
				}
			}
        }

        @Override
        public long getIteratorId()
		{
			// The iterator id is the field provider's scope, the same value used to look up the
			// folder.
			return fieldProvider.getScope();
		}

		@Override
		public boolean canLeave()
		{
			// Leaving and activity both depend on promptSaveChanges for the current folder, called
			// with no grid.
			return isViewable();
		}

        @Override
		public boolean isActive()
		{
			return isViewable();
		}

		private boolean isViewable()
		{
			PortfolioFolder current = (PortfolioFolder)fieldProvider.getCurrent(19);
			return PortFolderView.promptSaveChanges(getSandbox(),current,(Grid)null);
		}

        @Override
		public void unload()
		{
			// Unloading applies pending updates.
			applyPendingUpdate();
		}
	}

    /**
     * Base pane for panes bound to a managed object. Subclasses supply the object, its context key
     * and the message that signals it changed. The pane saves the old object before switching and
     * wires a Save action into the owning manager.
     */
    protected static abstract class MgrCargoPane extends ReportFormsPane implements OrganizedPOPlugin
    {
        private static final long serialVersionUID = 1L;

        /**
         * start sets this flag and init clears it. While it is set, canActivate returns false even
         * if the superclass allows activation.
         */
        public boolean inactive = false;

        public int refreshField; // message that signals a change of the managed data
        public OrganizedPOMgr manager;

        public MgrCargoPane(Sandbox sb, MasterReport report, long key, int refreshField)
        {
            super(sb, report, key);
            this.refreshField = refreshField;
            // The manager is looked up by the pane key. If that component is not an
            // OrganizedPOMgr, manager stays null and no save command is registered.
            Component mgr = Client.getComponentById(key);
            if (mgr instanceof OrganizedPOMgr)
            {
                manager = (OrganizedPOMgr) mgr;
            }
        }

        abstract public FieldDataProvider getManagedData();

        abstract public int getDataKey();

        @Override
        public void refreshContent()
        {
            super.panel.display(report, fieldProvider);
            applyPendingUpdate();
        }

        @Override
        public FieldDataProvider createProvider()
        {
            FieldDataProvider data = getManagedData();
            fieldProvider.putContext(getDataKey(), data);
            return data;
        }

        @Override
        public void onMessage(Object source, int msg)
        {
            // The refreshField message is checked before the switch and always returns, so it
            // never reaches the shared cases.
            if (msg == refreshField)
            {
                // The check compares references. The old object is saved and the view updated only
                // when the context holds something other than the current managed data.
                if (fieldProvider.getCurrent(getDataKey()) != getManagedData())
                {
                    saveCurrent();
                    applyPendingUpdate();
                }
                return;
            }
            switch (msg)
            {
                case 4:
                case 8:
                case 12:
                case 16:
                case 42:
                case 210:
                case 212:
                case 213:
                {
                    Field field = super.sandbox.getGlobal().getFieldByCode(msg);
                    if (field != null && !report.containsField(super.sandbox, field))
                    {
                        break; // no need to update
                    }
                    applyPendingUpdate();
                    break;
                }
                case 17:
                case 19:
                case 21:
                    applyPendingUpdate();
                    break;
                case 43:
                    {
                        fieldProvider.pushState();
                        applyPendingUpdate();
                        fieldProvider.popState();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean isReady()
        {
            if (report != null)
            {
                return report.validateAccess(super.sandbox, getManagedData());
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean canActivate()
        {
            if (super.canActivate())
            {
                if (inactive)
                {
                    return false;
                }
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if (manager != null)
            {
                // A fresh listener list is created on each addNotify. removeNotify unregisters it
                // from the manager, so the two calls must stay paired.
                actionListeners = new ExtActionListenerList();
                actionListeners.add(manager,ExtActionIDs.SAVE,new SaveCommand());
            }
        }

        @Override
        public void removeNotify()
        {
            super.removeNotify();
            if (manager != null && actionListeners != null)
            {
                actionListeners.unregisterAll(manager);
            }
        }

        @Override
        public void init()
        {
            inactive = false;
            super.init();
        }

        @Override
        public boolean canLeave()
        {
            // Only a modified OrganizedPO triggers the unsaved-changes check; any other data lets
            // the pane leave.
            FieldDataProvider data = fieldProvider.getCurrent(getDataKey());
            if (data instanceof OrganizedPO)
            {
                OrganizedPO o;
                o = (OrganizedPO)data;
                if (o != null && o.isModified())
                {
                    return OrganizedPO.Helper.checkUnsavedChanges(super.sandbox, o);
                }
            }
            return true;
        }

        private ExtActionListenerList actionListeners;

        /** True when saveCurrent would save something: the current object (or its other copy) is modified. */
        public boolean hasUnsavedChanges()
        {
            Object current = fieldProvider.getCurrent(getDataKey());
            if (current instanceof OrganizedPO)
            {
                OrganizedPO po = (OrganizedPO) current;
                return po.isModified() || (po.isPublished() && po.getOtherMe() != null && po.getOtherMe().isModified());
            }
            return false;
        }

        public void saveCurrent()
        {
            // A published object whose other copy is modified saves that other copy instead.
            // Example: the current object is published and unmodified while its other copy is
            // modified, so saveMe runs on the other copy. If both are modified, only the other
            // copy is saved.
            Object current = fieldProvider.getCurrent(getDataKey());
            if (current instanceof OrganizedPO)
            {
                if (((OrganizedPO)current).isPublished() && ((OrganizedPO)current).getOtherMe() != null &&
                    ((OrganizedPO)current).getOtherMe().isModified())
                {
                    current = ((OrganizedPO)current).getOtherMe();
                }
                if (((OrganizedPO)current).isModified())
                {
                    try
                    {
                        ((OrganizedPO)current).saveMe(false);
                    }
                    catch (Throwable t)
                    {
                        // Save failures are reported with the object's text and not rethrown.
                        ErrorProcessing.reportWithContext(t,"Failed to save changes:" + current);
                    }
                }
            }
        }

        @Override
        public void start()
        {
            // Saving happens before the flag is set and before super.start, so changes are written
            // while the pane still holds the object.
            saveCurrent();
            inactive = true;
            super.start();
        }

        @Override
        public boolean isActive()
        {
            LaborResource laborResource = (LaborResource)fieldProvider.getCurrent(6);
            return ResourceProcessor.promptSaveOnExit(getSandbox(),laborResource);
        }

        @Override
        public void prepareSave()
        {
            // Serialization preparation runs only when the managed data is an OrganizedPO.
            if (getManagedData() instanceof OrganizedPO)
            {
                ((OrganizedPO)getManagedData()).prepareForSerialization();
            }
        }

        @Override
        public void unload()
        {
            isActive();
			applyPendingUpdate();
        }

        /**
         * Save action registered with the manager. Its enabled state follows hasUnsavedChanges,
         * and both focus and container resolve to the enclosing pane.
         */
        class SaveCommand extends ExtActionListenerAdapter
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveCurrent();
                // After a save, the manager's toolbar actions are refreshed so that enabled states
                // such as Save match the new state.
                if (manager != null)
                {
                    // This refreshes the toolbars after saving so that the Save action's enabled
                    // state is recomputed.
                    manager.refreshToolbars();
                }
            }

            @Override
            public void applyEnabled(ExtAction action)
            {
                action.setEnabled(hasUnsavedChanges());
            }

            @Override
            public Component getFocusComponent()
            {
                return MgrCargoPane.this;
            }

            @Override
            public Container getContainer()
            {
                return MgrCargoPane.this;
            }
        }
    }

    /**
     * Managed-object pane with data key 6 and refresh message 106, taking its data from the
     * sandbox's current value for that key.
     */
    public static class ResourceCargoPane extends MgrCargoPane
    {
        private static final long serialVersionUID = 1L;

        public ResourceCargoPane(Sandbox sb, MasterReport report, long key)
        {
            super(sb, report, key, 106);
        }

        @Override
        public FieldDataProvider getManagedData()
        {
            return super.sandbox.getCurrent(getDataKey());
        }

        @Override
        public int getDataKey()
        {
            return 6;
        }

        @Override
        public boolean isActive()
        {
            LaborResource laborResource = (LaborResource)fieldProvider.getCurrent(6);
            return ResourceProcessor.promptSaveOnExit(getSandbox(),laborResource);
        }
    }

    /**
     * Managed-object pane with data key 11 and refresh message 108; its activity check goes
     * through CostProcessor.saveOnExit.
     */
    public static class CostCargoPane extends MgrCargoPane
    {
        private static final long serialVersionUID = 1L;

        public CostCargoPane(Sandbox sb, MasterReport report, long key)
        {
            super(sb, report, key, 108);
        }

        @Override
        public FieldDataProvider getManagedData()
        {
            return super.sandbox.getCurrent(getDataKey());
        }

        @Override
        public int getDataKey()
        {
            return 11;
        }

        @Override
        public boolean isActive()
        {
            Cost cost = (Cost)fieldProvider.getCurrent(11);
            return CostProcessor.saveOnExit(getSandbox(),cost);
        }
    }

    /**
     * Managed-object pane with data key 10 and refresh message 172; its activity check goes
     * through UserProcessor.confirmSaveOnExit.
     */
    public static class UserCargoPane extends MgrCargoPane
    {
        private static final long serialVersionUID = 1L;

        public UserCargoPane(Sandbox sb, MasterReport report, long key)
        {
            super(sb, report, key, 172);
        }

        @Override
        public FieldDataProvider getManagedData()
        {
            return super.sandbox.getCurrent(getDataKey());
        }

        @Override
        public int getDataKey()
        {
            return 10;
        }

        @Override
        public boolean isActive()
        {
            User user = (User)fieldProvider.getCurrent(10);
            return UserProcessor.confirmSaveOnExit(getSandbox(),user);
        }
    }

	/**
	 * Pane scoped to the sandbox's current value for key 14, which is stored in the field
	 * provider's context under the same key.
	 */
	public static class TimesheetCargoPane extends ReportFormsPane
	{
		private static final long serialVersionUID = 1L;

		public TimesheetCargoPane(Sandbox sb, MasterReport report, long key)
		{
			super(sb, report, key);
		}

		private FieldDataProvider getCurrentTimesheet()
		{
			return sandbox.getCurrent(14);
		}

		@Override
		public boolean isReady()
		{
			return report.validateAccess(sandbox, getCurrentTimesheet());
		}

		@Override
		public void refreshContent()
		{
			panel.display(report, fieldProvider);
			applyPendingUpdate();
		}

		@Override
		public FieldDataProvider createProvider()
		{
			FieldDataProvider timesheet = getCurrentTimesheet();
			// The timesheet stored here is what the code 157 check later compares against the
			// sandbox's current value.
			fieldProvider.putContext(14, timesheet);
			return timesheet;
		}

		@Override
		public void onMessage(Object source, int msg)
		{
			switch (msg)
			{
				case 4:
				case 8:
				case 12:
				case 16:
				case 42:
				case 105:
				case 210:
				case 212:
				case 213:
				{
					Field field = sandbox.getGlobal().getFieldByCode(msg);
					if (field != null && !report.containsField(sandbox, field))
					{
						break; // no need to update
					}
					applyPendingUpdate();
					break;
				}
				case 43:
				{
					fieldProvider.pushState();
					applyPendingUpdate();
					fieldProvider.popState();
				}
				break;
				case 101:
				case 102:
				case 107:
				case 111:
				case 112:
					applyPendingUpdate();
					break;
				case 157:
					// This compares references and updates only when the sandbox's current value
					// for key 14 no longer matches the context.
					if (fieldProvider.getCurrent(14) != getCurrentTimesheet())
					{
						refreshSelection();
						applyPendingUpdate();
					}
					break;
				default:
					break;
			}
		}

		private void refreshSelection()
		{
		}
	}
}
