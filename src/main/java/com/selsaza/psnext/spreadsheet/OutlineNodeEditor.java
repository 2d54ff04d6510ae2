package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.Outliner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Provides indentation and +-/node icon in front of a cell editor
 * 
 */
public class OutlineNodeEditor extends AbstractGridCellEditor implements GridCellEditorListener, KeyListener, OutlineAdjustmentListener, IconClickListener {

  /**
   * The panel holds the node panel on the left and the wrapped editor's component in the center.
   */
  public JPanel panel;
  public OutlineNodePanel nodePanel;
  public GridCellEditor editor;
  public JComponent component;

  private boolean editingDisabled = false;

  public OutlineNodeEditor(GridCellEditor editor) {
    this(editor, new DefaultOutliner());
  }

  public OutlineNodeEditor(GridCellEditor editor, Outliner outliner) {
    this.panel = new JPanel();
    this.panel.setLayout(new BorderLayout());
    this.panel.setOpaque(true);
    this.panel.setDoubleBuffered(false);

    setEditor(editor);
    this.nodePanel = new OutlineNodePanel(outliner);
    // The casts pick the listener type for each registration.
    this.nodePanel.addOutlineAdjustmentListener((OutlineAdjustmentListener) this);
    this.nodePanel.addIconClickListener((IconClickListener) this);
    this.panel.add(this.nodePanel, BorderLayout.WEST);
    this.panel.addKeyListener(this);
  }

  /**
   * If set true, disable editing while still allowing icon clicks
   */
  public void setEditingDisabled(boolean disabled) {
    this.editingDisabled = disabled;
  }

  public void setEditor(GridCellEditor cellEditor) {
    // Reassigning the same editor is ignored, so the listener is never registered twice.
    if (editor != cellEditor) {
      if (editor != null) {
        editor.removeEditorListener(this);
      }
      editor = cellEditor;
      if (editor != null) {
        editor.addEditorListener(this);
      }
    }
  }

  public GridCellEditor getEditor() {
    return this.editor;
  }

  public OutlineNodePanel getNodePanel() {
    return this.nodePanel;
  }

  public void setOutliner(Outliner outliner) {
    this.nodePanel.setOutliner(outliner);
  }

  public void setNodeValue(Object newNode) {
    this.nodePanel.setNode(newNode);
  }

  private void applyEditable(GridCellEditorInfo info) {
    if (editor instanceof GridCellEditor.EditableTextContainer) {
      ((GridCellEditor.EditableTextContainer) editor).setEditable3(!this.editingDisabled && info.isCellEditable());
    }
  }

  public Component prepareEditor(GridCellEditorInfo info, Object value) {
    GridCellComponent.applyStyle(info, panel);
    GridCellComponent.applyStyle(info, nodePanel);
    nodePanel.setBorder(null);
    applyEditable(info);
    // The wrapped editor must return a JComponent, or this cast fails.
    this.component = (JComponent) editor.prepareEditor(info, value);
    this.component.setBorder(null);

    // re-add child component
    if (this.component.getParent() != this.panel) {
      this.panel.removeAll();
      this.panel.add(this.nodePanel, BorderLayout.WEST);
      this.panel.add(this.component, BorderLayout.CENTER);
    }

    return this.panel;
  }

  public boolean hasEdit() {
    // with editing disabled the text shown is the node's own, never an edit
    return !editingDisabled && editor.hasEdit();
  }

  public void resetEdit() {
    editor.resetEdit();
  }

  public Object getValue3() {
    return editor.getValue3();
  }

  public void setValue3(Object value) {
    editor.setValue3(value);
  }

  public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle cellBounds) {
    applyEditable(info);
    // A mouse event is hit-tested against the laid-out panel to find which part was clicked.
    if (info.getEvent() instanceof MouseEvent) {
      if (cellBounds != null) {
        // position panel in cell bounds, add to info container
        this.panel.setBounds(cellBounds);
        // The panel must be placed in the container and validated so that point conversion and hit
        // testing use real bounds.
        info.getCellPane().add(this.panel);
        this.panel.validate();

        // glean panel child component at event location
        Point point = ((MouseEvent) info.getEvent()).getPoint();
        point = SwingUtilities.convertPoint(info.getCellPane(), point, this.panel);
        Component target = SwingUtilities.getDeepestComponentAt(this.panel, point.x, point.y);

        // detects click activity on node panel - must generate edit event if clicked on component and edit event should not fire on spacer
        // invoke class-specific delegate method
        boolean ok;
        // A click on the indent spacer never starts an edit.
        if (target instanceof OutlineNodePanel.SpacerPanel) {
          ok = false;
        } else if (target instanceof OutlineNodePanel.ClickPanel) {
          // A click on the node icon starts an edit only if an icon is shown there.
          ok = ((OutlineNodePanel.ClickPanel) target).getIcon() != null;
        } else {
          // The bounds are cloned before narrowing, so the caller's rectangle is left unchanged.
          cellBounds = (Rectangle) cellBounds.clone();
          // The wrapped editor sees only the area to the right of the node panel; a 100px cell
          // with a 20px node panel becomes 80px.
          cellBounds.x = cellBounds.x + this.nodePanel.getWidth();
          cellBounds.width = cellBounds.width - this.nodePanel.getWidth();
          // the text of a cell that can't be edited opens no editor; only its icons take clicks
          ok = info.isCellEditable() && editor.isEditStart(info, row, col, cellBounds);
        }

        // remove panel from info
        info.getCellPane().remove(this.panel);
        return ok;
      }
      // A mouse event with no cell bounds never starts an edit.
      return false;
    }
    // Key and other events go straight to the wrapped editor.
    return editor.isEditStart(info, row, col, cellBounds);
  }

  public void focusEditor(EventObject event, Component editor, GridCellEditorInfo info) {
    this.editor.focusEditor(event, editor, info);
  }

  public boolean shouldStartEdit(EventObject event) {
    return true;
  }

  public void keyTyped(KeyEvent event) {
    // Key events on the panel are forwarded to the wrapped component, which must be prepared
    // first.
    this.component.dispatchEvent(event);
  }

  public void keyPressed(KeyEvent event) {
    this.component.dispatchEvent(event);
  }

  public void keyReleased(KeyEvent event) {
    this.component.dispatchEvent(event);
  }

  /**
   * Events from the wrapped editor are passed on to this editor's listeners.
   */
  public void editingStarted(GridEditorEvent event) {
    fireEditingStarted();
  }

  public void editingStopped(GridEditorEvent event) {
    fireEditingStopped(event.committed, event.cancelled);
  }

  public void editingCanceled(GridEditorEvent event) {
    fireEditingCancelled();
  }

  public void addAdjustmentListener(OutlineAdjustmentListener oal) {
    addOutlineAdjustmentListener(oal);
  }

  /** The editor used for the node's text. */
  public void setDelegate(GridCellEditor cellEditor) {
    setEditor(cellEditor);
  }

  public void setNode(Object newNode) {
    setNodeValue(newNode);
  }

  public void addOutlineAdjustmentListener(OutlineAdjustmentListener oal) {
    this.nodePanel.addOutlineAdjustmentListener(oal);
  }

  public void removeAdjustmentListener(OutlineAdjustmentListener oal) {
    this.nodePanel.removeOutlineAdjustmentListener(oal);
  }

  public void addIconClickListener(IconClickListener icl) {
    this.nodePanel.addIconClickListener(icl);
    // Registering any icon listener turns on icon click mode.
    this.nodePanel.setIconClickMode(true);
  }

  public void adjustmentChanged(OutlineAdjustmentEvent oae) {
    // for an adjustment change, stop editing of the encompassed component
    fireEditingStopped(true, false);
  }

  public void iconClicked(EventObject event) {
    // icon in cell was clicked, stop editing of the encompassed component
    fireEditingStopped(true, false);
  }
}
