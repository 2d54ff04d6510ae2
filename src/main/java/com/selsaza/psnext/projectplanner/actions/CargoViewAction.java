/*
 * Base for actions that open a view as cargo in the docking area and report whether that view is
 * the active cargo. dockCargo chooses where to dock: a form provider docks into the last cargo
 * whose form provider has the same docking affinity, or docks with no target if none matches. Any
 * other action docks against the first free cargo, meaning one with no form provider bound, and
 * the active cargo comes first when it is free. Holding Ctrl changes the docking control used.
 * Subclasses supply the id, the cargo and the match test, and applyEnabled hides the controls when
 * the workspace does not allow the id.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * The cargo view action type docks the view of a cargo and offers a menu
 * option to allow the contents to be displayed.
 */

abstract public class CargoViewAction extends ViewAction implements CargoProvider {
	  public Sandbox						sandbox;
	  public CargoProviderPort		port;
	  public long				id;
	  public ExtActionDelegator		delegator;	//The controlling action delegator.
	  
	  public CargoViewAction(
		Sandbox sandbox,
	    CargoProviderPort	cargoPort,
	    ExtActionDelegator	master,
	    long				cargoId,
		ResourceBundle		parent,
		String				tag,
		String				simpleName,
		Icon				icon,
		String				sDefaultOverlay,
		Icon				currentIcon,
		Icon				disabledIcon)
	{
		  super(parent, tag, simpleName, icon, sDefaultOverlay,currentIcon,disabledIcon);
		  this.sandbox	= sandbox;
		  this.port	= cargoPort;
		  delegator	= master;
		  id		= cargoId;
	  }

	  @Override
	  public boolean isChecked() {
		  // The action is checked when the port's active cargo is this action's cargo, as judged
		  // by the subclass's matchesCargo.
		  return matchesCargo(port.getActiveCargo());
	  }

	// returns the cargo only if no form provider is bound to it

	private static Cargo getFreeCargo(CargoProviderPort p, Cargo c) {
		if (c != null && p.getFormProvider(c) == null)
			return c;
		return null;
	}

	/**
	 * Returns the free cargos with the active cargo first when it is free, then the rest in
	 * iterator order without duplicates; an empty list means no cargo is free.
	 */
	public static ArrayList getDockedCargos(CargoProviderPort p) {
		ArrayList ret = new ArrayList();			//Used to find a free cargo to attach the new view to.

		Cargo c = getFreeCargo(p, p.getActiveCargo());
		if (c != null) 
			ret.add(c);
		ExtIterator it;
		for (it = p.getCargoIterator(), it.reset(); it.hasNext();) {
			c = (Cargo) it.next();
			// Skips the active cargo if it was already added; indexOf relies on the cargos'
			// equals.
			if (ret.indexOf(c) >= 0)
				continue;
			c = getFreeCargo(p, c);
			if (c != null)
				ret.add(c);
		}
		return ret;
	}
	
	public void dockCargo(ActionEvent ae)
	{
	      Cargo dock = null;
	      
	      // If this action is a form provider, dock to the last cargo
	      // with the same docking affinity
	      if(this instanceof CargoFormProvider)
	      {
		      ExtIterator extiter;
		      // The loop keeps the last match, so when several cargos share the affinity, the last
		      // one in iteration order wins.
		      for (extiter = port.getCargoIterator(), extiter.reset(); extiter.hasNext();) 
		      {
			      Cargo candidate = (Cargo)extiter.next();
			      CargoFormProvider fp = port.getFormProvider(candidate);
			      
			      if(fp != null && fp.getDockingAffinity().equals(((CargoFormProvider)this).getDockingAffinity()))
				      dock = candidate;
			  }
		      
		      // With no match, a new cargo is docked with no target, using the affinity's
		      // priority; with a match, this action's id is docked into the matched cargo, passing
		      // 5 when the Ctrl bit of the modifiers is set and 0 otherwise.
		      if(dock == null)
		      {
		    	  port.dock(dock, getCargo(), new DockingControl(((CargoFormProvider)this).getDockingAffinity().getPriority(), true));
		      }
		      else
			      port.dock(dock, getId(), (ae.getModifiers() & 2) != 0 ? 5 : 0);
	      }
	      else
	      {
		      Cargo newCargo = getCargo();
		      ArrayList idCargoList = getDockedCargos(port);
		      // With no free cargo, the new cargo is docked with no target.
		      if (idCargoList.isEmpty()) {
		    	  port.dock(dock, newCargo, new DockingControl(1, true));
		      } else {
		        Cargo master = (Cargo) idCargoList.get(0);
		        // Bit value 2 is the AWT Ctrl mask; with Ctrl held and several free cargos, every
		        // free cargo is refreshed after docking.
		        if ((ae.getModifiers() & 2) != 0) {
		          if (idCargoList.size() == 1)
		        	  port.dock(master, newCargo, new DockingControl(2, false));
		          else {
		        	  port.dock(master, newCargo, new DockingControl(5));
		            for (Iterator it = idCargoList.iterator(); it.hasNext();)
		            {
		            	port.refreshCargo((Cargo) it.next()); 
		            }
		          }
		        } else
		        {
		        	// Without Ctrl, the new cargo docks against the first free cargo, which is the
		        	// active one when that cargo is free.
		        	port.dock(master, newCargo, new DockingControl(0, false));
		        }
		      }
	      }
	  }

	  @Override
	  public void actionPerformed(ActionEvent ae) {
	    try
	    {
	      // The wait cursor is popped in finally; any error while docking is reported, not
	      // rethrown.
	      CursorMgr.pushWaitCursor();
	      
	      dockCargo(ae);
	    } catch (Throwable e) {
	      ErrorProcessing.report(e);
	    } finally {
	      CursorMgr.popCursor();
	    }
	  }
	  
	  @Override
	  abstract public Object getId();
	  @Override
	  abstract public Cargo getCargo();
	  @Override
	  abstract public boolean matchesCargo(Cargo cargo);


	@Override
	public void applyEnabled(ExtAction ea)
	{
		Workspace wsp = sandbox != null ? sandbox.getWorkspace() : null;
		// With no sandbox or no workspace, the action counts as allowed; otherwise the workspace
		// decides from the key built from getId.
		boolean bEnabled = wsp != null ? wsp.isAllowed(0, Workspace.toKey(getId())) : true;

		// When the id is not allowed, the menu item and button are hidden and the inherited
		// enabling is skipped, so the enabled state stays as it was.
		JMenuItem mi = getMenuItem();
		if(mi != null)
			mi.setVisible(bEnabled);

		AbstractButton butt = getButton();
		if(butt != null)
			butt.setVisible(bEnabled);

	    // if window visibility is enabled, invoke the inherited routine
	    if(bEnabled)
	    	super.applyEnabled(ea);
	}
}
