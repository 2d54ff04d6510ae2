/*
 * Provides the status-bar panel that shows the active project's name for one project key. Also
 * provides toolbar actions that set or clear the project filter and step the active project
 * backward or forward. The panel refreshes its label when the message dispatcher delivers certain
 * message codes. The actions change sandbox state and then send a message code: 163 after a filter
 * change and 107 after a project switch, and 107 is one of the codes the panel reacts to. Every
 * action uses the filter manager or filter list at index 1 of the dockable's instance state.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OverlappedIcon;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ProjectStatusPanel extends StatusPanel implements MessageListener
{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ProjectStatusPanel");

   private Sandbox sandbox;

   /**
    * Key passed to sandbox.getActiveProject; the label shows the project the sandbox holds under
    * this key.
    */
   private long projectInternalId;

   public ProjectStatusPanel(Sandbox sandbox, long projectInternalId)
   {
      super(bundle, "ProjLabel");
      this.sandbox = sandbox;
      this.projectInternalId = projectInternalId;
      setToolbarActionName("tbactionActiveProject");
   }

   @Override
   public void onMessage(Object msg, int messageType)
   {
      switch (messageType)
      {
         case 102:
         case 104:
         case 107:
         case 110:
         case 113:
            // The active project is read again from the sandbox on each of these codes rather than
            // taken from msg. With no active project the label becomes a single space.
            Project project = sandbox.getActiveProject(projectInternalId);
            setName(project != null ? project.getName() : " ");
            break;
         default:
            break;
      }
   }

   @Override
   public String getTitle()
   {
      return bundle.getString("Active_Project");
   }

   /**
    * Project-scoped variant of the shared filter action, built on the project field list and the
    * user's filter options.
    */
   public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction
   {
      public DockableComponent dockable;

      public SetFilterAction(Sandbox sandbox, DockableComponent dockable, long projectInternalId)
      {
         super(sandbox, bundle, "SetProjFilt", "SetProjFiltTip", sandbox.getProjectFieldListProvider(), ImageUtil.loadMenuIcon("prjfilter.png"), projectInternalId);
         this.dockable = dockable;
         setPrimaryText("tbactionSetProjectFilter");
      }

      @Override
      public ActiveFilterDialog.Options getOptions()
      {
         return Client.getUserOptions().getFilterOptions();
      }
      
      @Override
      public ActiveFilterManager getFilterManager()
      {
         return dockable.getInstanceState().getFilterManager(1);
      }
      
      @Override
      public void notifyChanged()
      {
         // Broadcasts code 163 once the filter changes, the same code FilterOffAction sends.
         getSandbox().getMessageDispatcher().sendMessage(this, 163);
      }
   }

   public static class FilterOffAction extends ExtAction
   {
      private Sandbox sandbox;

      private DockableComponent dockable;

      private long projectInternalId;

      public FilterOffAction(Sandbox sandbox, DockableComponent dockable, long projectInternalId)
      {
         super(bundle, "Project_Filter_Off", "Turn_project_filter_off", new OverlappedIcon(ImageUtil.loadMenuIcon("prjfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")));
         this.sandbox = sandbox;
         this.dockable = dockable;
         this.projectInternalId = projectInternalId;
         setPrimaryText("tbactionProjectFilterOff");
      }

      public void actionPerformed(ActionEvent e)
      {
         // Clears the dockable's project filter list in place, then broadcasts 163 as
         // SetFilterAction does.
         dockable.getInstanceState().getFilters(1).clear();
         sandbox.getMessageDispatcher().sendMessage(this, 163);
      }
   }

   public static class PreviousAction extends TimerExtAction
   {
      private Sandbox sandbox;

      private DockableComponent dockable;

      private long projectInternalId;

      public PreviousAction(Sandbox sandbox, DockableComponent dockable, FocusOwnerProvider focusProvider, long projectInternalId)
      {
         super(bundle, "Previous_Project", "PrevProjTip", ImageUtil.loadMenuIcon("projprev.png"), focusProvider);
         this.sandbox = sandbox;
         this.dockable = dockable;
         this.projectInternalId = projectInternalId;
         setPrimaryText("tbactionPreviousProject");
      }

      @Override
      public void applyEnabled(ExtAction action)
      {
         // Enabled only while the sandbox holds an active project for this key.
         action.setEnabled(sandbox.getActiveProject(projectInternalId) != null);
      }

      public void actionPerformed(ActionEvent e)
      {
         // When dispatch handles the event nothing more happens here; otherwise the active project
         // moves.
         if (!dispatch(e))
         {
            ActiveFilterManager filterManager = dockable.getInstanceState().getFilterManager(1);
            Project first = sandbox.getActiveProject(projectInternalId);
            Project project = first;
            // Steps backward through the project list until a project passes the filter, stopping
            // early if the list returns null or comes back to the starting project. Example: with
            // C active, if the previous project B is rejected and A is accepted, A becomes active.
            // If every other project is rejected and the walk reaches C again, nothing changes.
            do
            {
               project = sandbox.getProjectList().getPreviousProject(project, projectInternalId);
               if (project == null || project == first)
                  break;
            } while(!filterManager.accepts(sandbox, project, null, projectInternalId));
            // Only a real change of project updates the sandbox and sends 107, which also makes
            // ProjectStatusPanel refresh its label.
            if (project != null && project != first)
            {
               sandbox.setActiveProject(projectInternalId, project);
               sandbox.getMessageDispatcher().sendMessage(this, 107);
            }
         }
      }
   }

   /**
    * Mirror of PreviousAction that walks forward with getNextProject; the enabling, filtering and
    * stopping rules are the same.
    */
   public static class NextAction extends TimerExtAction
   {
      private Sandbox sandbox;

      private DockableComponent dockable;

      private long projectInternalId;

      public NextAction(Sandbox sandbox, DockableComponent dockable, FocusOwnerProvider focusProvider, long projectInternalId)
      {
         super(bundle, "Next_Project", "NextProjTip", ImageUtil.loadMenuIcon("projnext.png"), focusProvider);
         this.sandbox = sandbox;
         this.dockable = dockable;
         this.projectInternalId = projectInternalId;
         setPrimaryText("tbactionNextProject");
      }

      @Override
      public void applyEnabled(ExtAction action)
      {
         action.setEnabled(sandbox.getActiveProject(projectInternalId) != null);
      }

      public void actionPerformed(ActionEvent e)
      {
         if (!dispatch(e))
         {
            ActiveFilterManager filterManager = dockable.getInstanceState().getFilterManager(1);
            Project first = sandbox.getActiveProject(projectInternalId);
            Project project = first;
            do
            {
               project = sandbox.getProjectList().getNextProject(project, projectInternalId);
               if (project == null || project == first)
                  break;
            } while(!filterManager.accepts(sandbox, project, null, projectInternalId));
            if (project != null && project != first)
            {
               sandbox.setActiveProject(projectInternalId, project);
               sandbox.getMessageDispatcher().sendMessage(this, 107);
            }
         }
      }
   }
}
