/*
 * Status-bar panel that shows the resource name of the current commitment. It reads that
 * commitment from the resource request returned by rebuildList, and refreshes it whenever message
 * 40, 42 or 110 arrives on the message bus. The nested actions set and clear the resource
 * commitment filter of a dockable component. Both work on filter kind 21 and send message 168
 * after a change, so the set and clear actions act on the same filter and trigger the same
 * refresh. LastNameComparator orders LaborResource objects by last name and breaks ties by
 * internal id.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.StatusPanel;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.ResourceBundle;

public class ResourceCommitmentStatusPanel extends StatusPanel implements MessageListener {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("resourcemgr.ResourceCommitmentStatusPanel");
  private Sandbox sandbox;

  public ResourceCommitmentStatusPanel(Sandbox sandbox) {
    super(bundle, "ResCommLabel");

    this.sandbox = sandbox;

    setValue(null);
  }

  @Override
  public void onMessage(Object source, int message) {
    switch (message) {
      case 40:
      case 42:
      case 110: {
        // rebuildList may return null, in which case the shown name is left as it was.
        ResourceRequest cursor = sandbox.getResourceRequestList().rebuildList();

        if (cursor != null) {
          ResourceCommitment rc = cursor.getCurrentCommitment();

          // A single space is set when the request has no current commitment.
          setName(rc != null ? rc.getResourceName() : " ");

        }
        break;
      }
    }
  }

  @Override
  public String getTitle() {
    return bundle.getString("Active_Resource_Commitment");
  }

  public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {
    public DockableComponent dockable;

    public SetFilterAction(Sandbox sandbox, DockableComponent dockable, long filter) {
      // The commitment field list is handed to the superclass, so the filter is built over
      // commitment fields. The filter value goes to the superclass as well.
      super(sandbox, bundle, "SetResCommFilt", "SetResCommFiltTip", sandbox.getCommitmentFieldList(), ImageUtil.loadMenuIcon("rescommitfilter.png"), filter);

      this.dockable = dockable;

      setPrimaryText("tbactionSetResourceCommitmentFilter");
    }

    @Override
    public ActiveFilterDialog.Options getOptions() {
      return Client.getUserOptions().getFilterOptionsByKind(21);
    }

    @Override
    public ActiveFilterManager getFilterManager() {
      // The filter manager is per dockable, taken from its instance state, so each view keeps its
      // own commitment filter.
      return dockable.getInstanceState().getActiveFilterManager(21);
    }

    @Override
    public void notifyChanged() {
      // Listeners learn of the new filter through message 168, the same message FilterOffAction
      // sends after clearing.
      getSandbox().getMessageBus().sendMessage(this, 168);
    }

  }

  public static class FilterOffAction extends ExtAction {
    private Sandbox sandbox;
    private DockableComponent dockable;
    private long filterKey;

    public FilterOffAction(Sandbox sandbox, DockableComponent dockable, long filter) {
      super(bundle, "Resource_Commitment_Filter_Off", "Turn_resource_commitment_filter_off", new OverlappedIcon(ImageUtil.loadMenuIcon("rescommitfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")));

      this.sandbox = sandbox;
      this.dockable = dockable;
      this.filterKey = filter;

      setPrimaryText("tbactionResourceCommitmentFilterOff");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Turning the filter off clears the kind 21 filter list of this dockable only.
      dockable.getInstanceState().getFilterList(21).clear();
      sandbox.getMessageBus().sendMessage(this, 168);
    }


  }


  static class LastNameComparator implements Comparator {
    private boolean ascending;

    @Override
    public int compare(Object o1, Object o2) {
      LaborResource r1 = (LaborResource) o1;
      LaborResource r2 = (LaborResource) o2;

      // Util.compareStrings is the primary key. The internal id breaks ties, so distinct resources
      // with equal last names never compare equal.
      int result = Util.compareStrings(r1.getLastName(), r2.getLastName());

      if (result == 0) {
        long diff = r1.getInternalId() - r2.getInternalId();
        // The sign of the long difference is taken instead of casting it to int, which could flip
        // the sign. For example, ids 5 and 3 give a difference of 2 and a result of 1.
        result = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      }

      // The result is negated when ascending is false, which reverses the whole order, tie-breaks
      // included.
      return ascending ? result : -result;
    }

  }

}
