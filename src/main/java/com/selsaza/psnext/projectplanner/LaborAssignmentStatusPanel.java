/*
 * Supplies toolbar actions for a labor assignment status panel: one opens the filter settings and
 * one turns filtering off. Both actions act on filter kind 5 held in the dockable component's
 * instance state. After changing it, both fire event 169 through the sandbox event manager so
 * listeners can refresh.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OverlappedIcon;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LaborAssignmentStatusPanel extends StatusPanel {
/**
 * Shared by both actions for their label and tooltip keys.
 */
public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.LaborAssignmentStatusPanel");

/** Definition for the filter setting action.
 *  This action extends com.selsaza.psnext.projectplanner.SetFilterAction.
 */
public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction
{
   /**
    * The component whose instance state holds the active filter manager this action edits.
    */
   public DockableComponent dockable;

   /**
    * Constructor of the filter action.
    */
   public SetFilterAction( Sandbox sbox, DockableComponent dockable, long credentials )
   {
      // Passes the label and tooltip keys, the sandbox's labor assignment field set, the filter
      // icon and the credentials to the base filter action.
      super( sbox, resourceBundle, "SetFilt",  "SetFiltTip", sbox.getLaborAssignmentFields(), ImageUtil.loadMenuIcon( "labasgnfilter.png" ), credentials );
      this.dockable = dockable;
      setPrimaryText( "tbactionSetLaborAssignmentFilter" );
   }

   /* (non-Javadoc)
    * @see com.selsaza.psnext.projectplanner.SetFilterAction#getOptions()
    */
   @Override
   public ActiveFilterDialog.Options getOptions()
   {
      // Dialog options come from the user-wide options, while the filter manager below belongs to
      // the individual dockable instance.
      return Client.getUserOptions().getFilterOptionsByKind(5);
   }

   /* (non-Javadoc)
    * @see com.selsaza.psnext.projectplanner.SetFilterAction#getFilterManager()
    */
   @Override
   public ActiveFilterManager getFilterManager()
   {
      return dockable.getInstanceState().getActiveFilterManager( 5 );
   }

   /* (non-Javadoc)
    * @see com.selsaza.psnext.projectplanner.SetFilterAction#notifyChanged()
    */
   @Override
   public void notifyChanged()
   {
      // Fires with this action as the event source.
      getSandbox().getEventManager().fireEvent( this, 169 );
   }
};

/** Definition for the filter removal action.
 *  This action extends ExtAction.
 */
public static class FilterOffAction
   extends ExtAction
{
   private Sandbox sandbox;
   private DockableComponent dockable;
   private long ownerId;

   /**
    * Constructor of the remove filter action.
    */
   public FilterOffAction( Sandbox sbox, DockableComponent dockable, long credentials )
   {
      // The icon overlays the filter-off image on the labor assignment filter icon.
      super( resourceBundle, "Filter_Off", "Turn_filter_off", new OverlappedIcon( ImageUtil.loadMenuIcon( "labasgnfilter.png" ),
                                                                                 ImageUtil.loadMenuIcon( "filteroff.png" ) ) );
      sandbox = sbox;
      this.dockable = dockable;
      ownerId = credentials;

      setPrimaryText( "tbactionLaborAssignmentFilterOff" );
   }

   /**
    * Clears the active labor assignment filters and notifies the sandbox.
    *
    * @param e Action event
    */
   @Override
   public void actionPerformed( ActionEvent e )
   {
      // Clearing the active filters of kind 5 and then firing the same event 169 as
      // SetFilterAction lets listeners react as they do to a new filter.
      dockable.getInstanceState().getActiveFilters( 5 ).clear();
      sandbox.getEventManager().fireEvent( this, 169 );
   }
}
}
