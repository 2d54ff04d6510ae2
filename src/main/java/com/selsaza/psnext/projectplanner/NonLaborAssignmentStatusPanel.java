/*
 * Two toolbar actions for the non-labor assignment filter of a dockable view. SetFilterAction
 * builds on the shared filter action, using the sandbox's non-labor assignment fields, the user's
 * filter options for kind 12 and the dockable's filter manager for kind 12. FilterOffAction clears
 * that same kind's active filters. After a change, both actions post event 171 on the sandbox
 * event bus.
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

public class NonLaborAssignmentStatusPanel extends StatusPanel {
  public static ResourceBundle bundle = ExtResourceBundle
      .load("projectplanner.NonLaborAssignmentStatusPanel");

  public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {
    public DockableComponent dockable;

    public SetFilterAction(Sandbox sandbox, DockableComponent dockable, long stateId) {
      super(sandbox, bundle, "SetFilt", "SetFiltTip",
          sandbox.getNonLaborAssignmentFields(), ImageUtil.loadMenuIcon("costasgnfilter.png"),
          stateId);
      this.dockable = dockable;
      setPrimaryText("tbactionSetNonLaborAssignmentFilter");
    }

    @Override
    public ActiveFilterDialog.Options getOptions() {
      // Kind 12 must be the same kind used by getFilterManager and by FilterOffAction; otherwise
      // options and filters would belong to different lists.
      return Client.getUserOptions().getFilterOptionsByKind(12);
    }

    @Override
    public ActiveFilterManager getFilterManager() {
      return dockable.getInstanceState().getActiveFilterManager(12);
    }

    @Override
    public void notifyChanged() {
      // This posts the same event code as FilterOffAction, so both setting and clearing a filter
      // notify the same listeners.
      getSandbox().getEventBus().post(this,
          171);
    }
  }

  public static class FilterOffAction extends ExtAction {
    private Sandbox sandbox;
    private DockableComponent dockable;
    private long stateId;

    public FilterOffAction(Sandbox sandbox, DockableComponent dockable,
        long stateId) {
      super(bundle, "Filter_Off", "Filter_Off_Tip", new OverlappedIcon(
          ImageUtil.loadMenuIcon("costasgnfilter.png"), ImageUtil
              .loadMenuIcon("filteroff.png")));
      this.sandbox = sandbox;
      this.dockable = dockable;
      this.stateId = stateId;
      this.setPrimaryText("tbactionNonLaborAssignmentFilterOff");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Only the kind 12 filters of this dockable's instance state are cleared; other kinds and
      // other views keep their filters.
      dockable.getInstanceState().getActiveFilters(
          12).clear();
      sandbox.getEventBus().post(this,
          171);
    }
  }
}
