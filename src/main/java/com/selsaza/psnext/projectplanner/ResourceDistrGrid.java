/*
 * Scheduler grid for the resource distribution view. While the grid is attached it registers
 * zoom-in, zoom-out and clear commands with the action delegator and removes them when detached.
 * Zooming goes to the distribution data model, and only a step the model reports as done repaints
 * and notifies the sandbox with code 123. Focus gain notifies with code 100, the mouse wheel zooms
 * through MouseWheelZoomer, and the grid shows no popup menu.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.MouseWheelZoomer;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class ResourceDistrGrid
	extends SchedulerFieldGrid implements FocusListener, MouseWheelZoomer.Zoomable, ActivePreferenceItemGetter
{


	/**
	 * Constructor for ResourceDistrGrid
	 * @param sandbox
	 */
	public ResourceDistrGrid(
		final Sandbox sandbox,
		final ExtActionDelegator actionDelegator,
		ResourceDistrView view,
		FieldGridDistrDataModel dataModel,
		GridRowModel rowModel,
		GridColumnModel columnModel,
		long objectTypeId )
	{
		super(
			sandbox,
			actionDelegator,
			dataModel,
			rowModel,
			columnModel,
			true,
			true );

		// The fields duplicate what the superclass receives; the zoom methods and commands use
		// these copies.
		this.sandbox = sandbox;
		this.actionDelegator = actionDelegator;
		this.gridId = objectTypeId;
		this.dataModel = dataModel;
		this.view = view;
		getGridComponent().addFocusListener( this );
		// The wheel listener calls back into zoomIn and zoomOut through the Zoomable interface.
		getGridComponent().addMouseWheelListener( new MouseWheelZoomer( this ) );
	}

	 @Override
	 public PreferenceItem getActivePreferenceItem()
	 {
		 // Without a view there is no preference manager, so null is returned.
		 if (view != null)
			 return view.preferenceManager.getActiveItem();
		 else
			 return null;
	 }
	/**
	 * Registers the zoom and clear commands.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// With no delegator, no commands are registered and removeNotify has nothing to undo.
		if ( actionDelegator != null )
		{
			// A new list on each attach drops any registrations left from an earlier attach.
			actionListeners = new ExtActionListenerList();
			actionListeners.add(
				actionDelegator,
				ExtActionIDs.ZOOM_IN,
				new ZoomInCommand());
			actionListeners.add(
				actionDelegator,
				ExtActionIDs.ZOOM_OUT,
				new ZoomOutCommand());
			actionListeners.add(
				actionDelegator,
				ExtActionIDs.CLEAR,
				new ClearCommand(this, view));
		}
	}

	/**
	 * Unregisters the commands.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		// Both checks are needed because actionListeners stays null if addNotify never ran with a
		// delegator.
		if( ( actionDelegator != null ) &&
				( actionListeners != null ) )
		{
			actionListeners.unregisterAll( actionDelegator );
		}
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Tells the view notifier on each focus gain that this grid changed, with code 100.
		sandbox.getViewNotifier().notifyChange(this, 100);
	}

	@Override
	public void focusLost(FocusEvent e)
	{
	}

	@Override
	public GridPopupMenu createPopupMenu(
		Grid grid, GridDataModel dataModel, int rowIndex, int columnIndex)
	{
		// Returning null gives the grid no context menu.
		return null;
	}

	/**
	 * Gives each command this grid as its focus component and the view as its container.
	 */
	class ResourceDistrGridActionListener extends ExtActionListenerAdapter
	{
		public ResourceDistrGridActionListener()
		{
		}

		@Override
		public Component getFocusComponent()
		{
			return ResourceDistrGrid.this;
		}

		@Override
		public Container getContainer()
		{
			return view;
		}
	}

	class ZoomInCommand extends ResourceDistrGridActionListener
	{
		public ZoomInCommand()
		{
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			zoomIn();
		}
	}

	class ZoomOutCommand extends ResourceDistrGridActionListener
	{
		public ZoomOutCommand()
		{
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			zoomOut();
		}
	}

	@Override
	public void zoomIn()
	{
		// The model returns false when no further zoom step is possible, and then nothing is
		// repainted or notified.
		if( dataModel.zoomIn() )
		{
			repaint();
			sandbox.getViewNotifier().notifyChange( this, 123 );
		}
	}

	@Override
	public void zoomOut()
	{
		if( dataModel.zoomOut() )
		{
			repaint();
			sandbox.getViewNotifier().notifyChange( this, 123 );
		}
	}

	private ExtActionListenerList actionListeners;

	public Sandbox sandbox;
	private ExtActionDelegator actionDelegator;
	private long gridId;
	public FieldGridDistrDataModel dataModel;
	public ResourceDistrView view;
}
