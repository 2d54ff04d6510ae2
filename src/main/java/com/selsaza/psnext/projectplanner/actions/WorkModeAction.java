/*
 * Toggles the session between online and offline work from a menu item or toolbar button.
 * applyEnabled enables the action only when the client holds the top-level right checked there and
 * work mode is not locked, then calls refreshState so the text, tooltip, button icon and primary
 * text name the mode the action would switch to. actionPerformed shows a wait cursor, closes all
 * projects through CloseAllAction and toggles the mode only when that close returns true.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class WorkModeAction extends ExtAction
{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.WorkModeAction");
   public Sandbox sandbox;
   
   public WorkModeAction(Sandbox sandbox)
   {
      // The action starts with the offline labels and icon; refreshState swaps them to the online
      // ones whenever the session is already offline.
      super (bundle, "WorkOfflineMnu", "WorkOfflineMnuDesc", ImageUtil.loadMenuIcon("workoffline.png")); // NOI18N
      
      this.sandbox = sandbox;
      setPrimaryText("tbactionWorkOffline");
   }

   /**
    * Each value describes the opposite of the current mode: while offline the action offers to
    * work online, and vice versa. The null checks cover an action that is not attached to a menu
    * item or a button.
    */
   private void refreshState ()
   {
      if (getMenuItem() != null)
      {
         getMenuItem().setText(Util.isWorkingOffline() ? bundle.getString("WorkOnlineMnu") : bundle.getString ("WorkOfflineMnu")); // NOI18N
         // The menu item shows no icon; only the toolbar button gets the mode icon below.
         getMenuItem().setIcon(null);
      }

      putValue(AbstractAction.SHORT_DESCRIPTION, Util.isWorkingOffline() ? bundle.getString("WorkOnlineMnuDesc") : bundle.getString("WorkOfflineMnuDesc")); // NOI18N
      
      if (getButton() != null)
      {
         getButton().setIcon(Util.isWorkingOffline() ? ImageUtil.loadMenuIcon("workonline.png") : ImageUtil.loadMenuIcon("workoffline.png")); // NOI18N        
      }
      if (Util.isWorkingOffline())
         setPrimaryText("tbactionWorkOnline");
      else
        setPrimaryText("tbactionWorkOffline");
   }

   @Override
   public void applyEnabled(ExtAction action)
   {
      action.setEnabled(Client.getInstance().hasTopLevelRight(14) && !Util.isWorkModeLocked());
      // Refreshing here keeps the labels in step with mode changes made elsewhere, since
      // applyEnabled is the hook that runs on every enable update.
      refreshState();
   }


   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         CursorMgr.pushWaitCursor();
         // A false result from closing the projects leaves the mode unchanged.
         if (CloseAllAction.closeAllProjects(sandbox, sandbox.getPreferences().getProjectMru(), true, 164033L))
         {
            Util.getSessionManager().toggleOnlineOffline();
         }
      }
      catch (Throwable t)
      {
         ErrorProcessing.report(t);
      }
      finally
      {
         // Popping in finally keeps the pushWaitCursor call balanced even when closing or toggling
         // throws.
         CursorMgr.popCursor();
      }
   }
}
