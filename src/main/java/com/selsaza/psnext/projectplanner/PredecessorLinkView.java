package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Grid showing the predecessor links of the current task.
 */
public class PredecessorLinkView extends TaskLinkGrid implements Cloner {

  public ViewPreference viewPreference;

  public static class ViewPreference implements Externalizable, FieldGridColumnModelProvider, ItemReferencer {

    // Required for serialization compatibility.
    public static final long serialVersionUID = 4179485248547111794L;

    /**
     * The columns shown.
     */
    public DefaultFieldGridColumnModel columnModel;

    public ViewPreference() {
    }

    /**
     * Create default view preference.
     *
     * @param sandbox the sandbox for fields
     */
    public ViewPreference(Sandbox sandbox) {
      columnModel = new DefaultFieldGridColumnModel();
      SampleTaskLink tl = sandbox.getSampleTaskLink();
      columnModel.addColumnWithWidth(tl.predNumField, 120);
      columnModel.addColumnWithWidth(tl.predIdField, 120);
      columnModel.addColumnWithWidth(tl.logicField, 60);
      columnModel.addColumnWithWidth(tl.leadLagField, 90);
    }

    /**
     * copy constructor
     */
    public ViewPreference(ViewPreference vp) {
      columnModel = (DefaultFieldGridColumnModel) vp.columnModel.clone();
    }

    @Override
    public Object clone() {
      return new ViewPreference(this);
    }

    /**
     * Write a version number and the column model.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
      output.writeInt(0); // dummy serial version number
      output.writeObject(columnModel);
    }

    /**
     * Read the version number and the column model.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      input.readInt(); // dummy serial version number
      columnModel = (DefaultFieldGridColumnModel) input.readObject();
    }

    @Override
    public FieldGridColumnModel getFieldGridColumnModel() {
      return columnModel;
    }

    /**
     * @return column model
     */
    public DefaultFieldGridColumnModel getColumnModel() {
      return columnModel;
    }

    public boolean validate(Sandbox sandbox) {
      if (!columnModel.isValid(sandbox)) {
        return false;
      }
      return true;
    }

    public boolean hasField(Field f) {
      return columnModel.containsField(f);
    }

    @Override
    public boolean referencesItem(Object item) {
      return columnModel.referencesItem(item);
    }
  }

  public ActiveItemFieldGridColumnModel columnModel;
  public FieldDataModel dataModel;

  private ExtActionDelegator delegator;
  public long taskId;

  /**
   * Constructor with a delegator.
   *
   * @param sandbox   the sandbox in which the sub-window resides
   * @param delegator the action delegator of this view
   * @param taskId    the task id for this view
   */
  public PredecessorLinkView(Sandbox sandbox, ExtActionDelegator delegator, long taskId) {
    super(sandbox, delegator, null, null, null, null, true, true, taskId);
    setGridId("gridPredecessorLink");
    this.delegator = delegator;
    this.taskId = taskId;
  }

  public void initGrid(ActivePreferenceManager controller) {
    columnModel = new FieldColumnModel(controller);
    dataModel = new FieldDataModel(super.sandbox);
    setDataModel((GridDataModel) dataModel);
    setColumnModel(columnModel);
    setRowModel(new DefaultGridRowModel(this, true, false));
    // the column model's selected index is its count of frozen columns
    setFrozenColumns(viewPreference.getColumnModel().getSelectedIndex());
    addGridDataListener((GridDataListener) dataModel);
  }

  @Override
  public Object clone() {
    return new PredecessorLinkView(
        getSandbox(),
        delegator,
        taskId);
  }

  /**
   * Opens the user options dialog on the links view preferences.
   */
  @Override
  public boolean handleDoubleClick(MouseEvent e) {
    UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
    UserOptionsTreeNode prefNode = dialog.findNodeByItem(
        ((DockableComponent)delegator).getInstanceState().getPreference(10));
    if (prefNode != null) {
      if (prefNode.getDialogPlugin() instanceof LinksView.ViewPreferencePlugin) {
        LinksView.ViewPreferencePlugin viewPrefPlugin =
            (LinksView.ViewPreferencePlugin)prefNode.getDialogPlugin();
        // select the predecessor tab
        viewPrefPlugin.setSelectedIndex(0);
        // scroll to the row under the mouse
        int row = getRowAtPoint(e.getPoint());
        if (row >= 0) {
          viewPrefPlugin.getPredecessorPanel().scrollToRow(row);
        }
      }
    }
    dialog.restoreWindowState();
    return true;
  }

  //
  // FieldColumnModel
  //

  class FieldColumnModel extends ActiveItemFieldGridColumnModel {

    public FieldColumnModel(ActivePreferenceManager controller) {
      super(controller);
    }

    @Override
    public FieldGridColumnModel resolveModel(PreferenceItem preference) {
      return ((LinksView.ViewPreference) preference).predecessorPreference.getFieldGridColumnModel();
    }
  }

  //
  // FieldDataModel
  //

  class FieldDataModel extends FieldGridDataModel implements GridDataListener {

    /**
     * The list of links for the current task.
     */
    public IteratorIndexer links;

    /**
     * Create the data model.
     *
     * @param sandbox the sandbox of the data to display
     */
    public FieldDataModel(Sandbox sandbox) {
      super(sandbox);
      refresh();
    }

    /**
     * Refreshes the model data. The links are those of the current task if there
     * is one; otherwise, links are null.
     */
    @Override
    public void refresh() {
      super.refresh();
      links = null;
      Task thisTask = (Task) PredecessorLinkView.super.sandbox.getCurrent(2);
      if (thisTask != null)
        links = new IteratorIndexer(thisTask.getPredecessorLinks());
    }

    @Override
    public Field getField(int row, int col, FieldDataProvider fieldProvider) {
      return viewPreference.columnModel.getField(col);
    }

    @Override
    public int getNumRows() {
      if (links != null)
        return links.size() + 2;
      return 0;
    }

    @Override
    public int getNumColumns() {
      return viewPreference.columnModel.getFieldCount();
    }

    @Override
    public FieldDataProvider getProvider(int row, int col, boolean editing) {
      TaskLink link;

      link = (TaskLink) links.getItem(row);
      if (link == null && editing) {
        Sandbox sandbox = getSandbox();
        // no link in this row yet: create one when editing
        Task thisTask = (Task) sandbox.getCurrent(2);

        link = new TaskLink(
            sandbox,
            thisTask,
            thisTask);
      }
      return link;
    }

    @Override
    public void setProvider(int row, int col, FieldDataProvider provider) {
      TaskLink link = (TaskLink) provider;
      link.setTasks((Task) null, (Task) null);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      if (row >= 0 && column >= 0 &&
          getField(row, column, null) == getSandbox().getSampleTaskLink().succNumField)
        return false;
      return super.isCellEditable(row, column);
    }

    /**
     * Reloads the links after a change, updates the task of this view and
     * notifies the listeners.
     *
     * @param evt the data change event.
     */
    @Override
    public void onDataChanged(GridDataEvent evt) {
      refresh();
      if (evt.getSource() instanceof Grid) {
        Grid pGrid = (Grid) evt.getSource();
        pGrid.invalidateCells(-1, -1, -1, -1);
      }

      getSandbox().getTaskById(taskId).refresh();

      getSandbox().getNotifier().fire(
          evt.getSource(),
          101);
    }
  }
}
