/*
 * Shows cost-item distribution data in a grid whose time scale zooms from the mouse wheel or from
 * zoom-in and zoom-out commands. The zoom and clear commands are registered on the action
 * delegator when the grid is added to a container and unregistered when it is removed, so they are
 * registered only while the grid is displayed. A zoom that the data model reports as a change
 * repaints the grid and broadcasts id 124, and gaining focus broadcasts id 100. Header and cell
 * fonts come from the view's active preference.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.MouseWheelZoomer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class CostItemDistrGrid extends SchedulerFieldGrid implements FocusListener, MouseWheelZoomer.Zoomable {

  public Sandbox sandbox;

  private ExtActionDelegator actionDelegator;

  private ExtActionListenerList actionListenerList;

  public CostItemDistrView view;

  public FieldGridDistrDataModel dataModel;

  private long itemId;

  public CostItemDistrGrid(Sandbox sandbox, ExtActionDelegator actionDelegator, CostItemDistrView costItemDistrView, 
      FieldGridDistrDataModel model, GridRowModel rowModel, GridColumnModel columnModel, long itemId) {
    super(sandbox, actionDelegator, model, rowModel, columnModel, true, true);
    this.sandbox = sandbox;
    this.actionDelegator = actionDelegator;
    dataModel = model;
    view = costItemDistrView;
    this.itemId = itemId;
    
    // Focus tracking and wheel zoom are attached to the cell pane rather than to the grid itself,
    // so they respond to events in the cell area.
    getCellPane().addFocusListener(this);
    
    // add wheel zoom feature
    getCellPane().addMouseWheelListener(new MouseWheelZoomer(this));
  }// constructor

  @Override
  public void addNotify() {
    super.addNotify();
    if (actionDelegator != null) {
      // A new list is built on each addNotify, and removeNotify unregisters it from the same
      // delegator.
      actionListenerList = new ExtActionListenerList();
      actionListenerList.add(actionDelegator, ExtActionIDs.ZOOM_IN, new ZoomInCommand());
      actionListenerList.add(actionDelegator, ExtActionIDs.ZOOM_OUT, new ZoomOutCommand());
      
      actionListenerList.add(actionDelegator, ExtActionIDs.CLEAR, new SchedulerFieldGrid.ClearCommand(this, view));
    }
  }// addNotify

  @Override
  public void removeNotify() {
    super.removeNotify();
    if (actionDelegator != null) {
      // Guards a removeNotify that comes before any addNotify.
      if (actionListenerList != null)
        actionListenerList.unregisterAll(actionDelegator);
    }
  }// removeNotify

  @Override
  public void configureRendererWithValue(int rowIndex,
                                         int colIndex,
                                         GridCellRendererInfo cellRendererInfo,
                                         Object value) {
    // The preference is read before the superclass configures the renderer, and the fonts set
    // below replace whatever font it chose.
    CostItemDistrView.ViewPreference pref =
      (CostItemDistrView.ViewPreference) view.preferenceManager.getActiveItem();

    super.configureRendererWithValue(rowIndex, colIndex, cellRendererInfo, value);

    // A negative row index gets the bold font and cells with both indexes non-negative get the
    // plain font; a negative column with a non-negative row keeps the superclass font.
    if (rowIndex < 0)
      cellRendererInfo.setFont(pref.getBoldFont());
    else if (colIndex >= 0)
      cellRendererInfo.setFont(pref.getPlainFont());

  }// configureRendererWithValue


  // FocusListener

  @Override
  public void focusGained(FocusEvent e) {
    sandbox.getEventManager().broadcast(this, 100);
  }

  @Override
  public void focusLost(FocusEvent e) {

  }

  @Override
  public GridPopupMenu createPopupMenu(Grid grid,
                                       GridDataModel model,
                                       int row, int col) {
    return null;
  }

  /**
   * Base for the zoom commands, reporting this grid as the focus component and the enclosing view
   * as the container.
   */
  class CostItemDistrGridActionListener extends ExtActionListenerAdapter {
    public CostItemDistrGridActionListener() {}

    @Override
    public Component getFocusComponent() {
      return CostItemDistrGrid.this;
    }

    @Override
    public Container getContainer() {
      return CostItemDistrGrid.this.view;
    }
  }  
  

  @Override
  public void zoomIn() {
    // Repaint and broadcast happen only when the data model reports that the scale changed.
    boolean changed = dataModel.zoomIn();
    if (changed) {        
      repaint();
      sandbox.getEventManager().broadcast(this, 124);
    }  
  }

  @Override
  public void zoomOut() {
    boolean changed = dataModel.zoomOut();
    if (changed) {
      repaint();
      sandbox.getEventManager().broadcast(this, 124);
    }    
  }

  class ZoomInCommand extends CostItemDistrGridActionListener {

    public ZoomInCommand() {}

    @Override
    public void actionPerformed(ActionEvent e) {
      zoomIn();
    }
  }

  class ZoomOutCommand extends CostItemDistrGridActionListener {

    public ZoomOutCommand() {}

    @Override
    public void actionPerformed(ActionEvent e) {
      zoomOut();
    }
  }

}
