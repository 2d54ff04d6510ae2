package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An editor that embeds a GridCellEditor in a panel next to a button
 */
public class GridCellWithButtonEditor extends AbstractGridCellEditor implements GridCellEditor.EditableTextContainer,
    GridCellWithButton, KeyListener, GridCellEditorListener {
  public interface ButtonActionAllower {
    boolean isActionAllowed();
  }

  // The panel that encloses the button and the cell editor
  private CellPanel panel;

  // The cell editor
  private GridCellEditor editor = null;

  // The cell editor component
  public JComponent component = null;

  // The button
  private CellButton button;

  // Indicates whether the cell must be editable for editing to start
  public boolean requireEnabled = true;

  // Indicates whether the cell is currently enabled for editing
  public boolean cellEnabled = true;

  // indicates that the button is handling an action
  private boolean actionInProgress = false;

  private ButtonActionAllower actionAllower;

  // The button mode
  private int buttonMode;

  /**
   * Constructor
   */
  public GridCellWithButtonEditor(GridCellEditor editor, boolean requireEnabled, int mode) {
    // The panel holds the button on the east side and the enclosed editor's component in the
    // center; it is reused for every cell.
    panel = new CellPanel();
    panel.setLayout(new BorderLayout());
    panel.setOpaque(true);
    panel.setDoubleBuffered(false);
    panel.setBorder(GridCellComponent.lineBorder);

    buttonMode = mode;

    // Registers this wrapper as a listener on the enclosed editor, so its events are passed on
    // through this editor.
    this.setEditor(editor);

    button = new CellButton();

    panel.add(button, BorderLayout.EAST);
    // Key events reaching the panel are forwarded to the current inner component.
    panel.addKeyListener(this);

    this.requireEnabled = requireEnabled;
  }

  /**
   * Whether the button works on every cell (mode 2) rather than only on the grid's current cell.
   */
  public void setAlwaysShowButton(boolean always) {
    buttonMode = always ? 2 : 0;
  }

  // Only the button edits the value: the embedded editor's text is not typed into
  private boolean buttonOnly = false;

  /**
   * Whether the value can only be changed through the button (the embedded text is read only).
   */
  public void setButtonOnly(boolean buttonOnly) {
    this.buttonOnly = buttonOnly;
  }

  /**
   * Whether the cell being edited is editable (as cached when editing started).
   */
  public boolean isEditable() {
    return cellEnabled;
  }

  public void setButtonEnabled(boolean enabled) {
    button.setEnabled(enabled);
  }

  /**
   * Keep the value the button's action set: stop editing with the edit committed.
   */
  public void commitValue() {
    commitEdit();
  }

  /**
   * Drop the value: editing ends without the edit being kept.
   */
  public void resetValue() {
    getEditor().resetEdit();
    cancelEdit();
  }

  /**
   * End editing after the button's action is over (the value, if any, was committed before).
   */
  public void finishEditing() {
    closeEditor();
  }

  /**
   * The button's action wrote the value itself: the listeners re-read the cell.
   */
  public void markEdited() {
    notifyValueChanged();
  }

  public void refreshValue() {
    notifyValueChanged();
  }

  /**
   * Arrow keys in the embedded text editor move in the grid.
   */
  public void setNavigationEnabled(boolean enabled) {
    if (getEditor() instanceof GridCellTextEditor) {
      ((GridCellTextEditor) getEditor()).setNavigationEnabled(enabled);
    }
  }

  public void fireValueChanged() {
    notifyValueChanged();
  }

  /**
   * Constructor
   */
  public GridCellWithButtonEditor(GridCellEditor editor, boolean requireEnabled) {
    this(editor, requireEnabled, 0);
  }

  /**
   * Constructor
   */
  public GridCellWithButtonEditor(final GridCellEditor editor) {
    this(editor, true, 0);
  }

  @Override
  public void setName3(String name) {
    getEditor().setName3(name + "Embedded");
    button.setName("btn" + name);
  }

  @Override
  public Component prepareEditor(GridCellEditorInfo info, Object value) {

    // apply the style to the panel that us encloses the editor and
    // the button
    GridCellComponent.applyStyle(info, panel);
    panel.setBackground(info.getBackground());

    // call the enclosed editor
    JComponent editorComp = (JComponent) getEditor().prepareEditor(info, value);

    // Only one of the panel and the inner component keeps a border. With no grid, the panel loses
    // its border; inside a grid, the inner component loses it.
    if ((Util.isFeatureEnabled(2) || Util.isFeatureEnabled(4))) {
      // make sure only one of the inner component or panel has a border
      if (info.getGrid() == null) {
        panel.setBorder(null);
      } else {
        editorComp.setBorder(null);
      }
    } else {
      // copy the border from the enclosed editor
      if (info.getGrid() == null) {
        // use inner component border
        if (editorComp.getBorder() != null) {
          // With no grid, the panel takes over the inner border so the cell still shows one.
          panel.setBorder(editorComp.getBorder());
        }
      }

      // remove the border from the inner component
      editorComp.setBorder(null);
    }

    // remove the previous editor if it's different
    if (editorComp != component && component != null && component.getParent() == panel) {
      // Only a component still parented to this panel is removed. A component that moved elsewhere
      // is left alone.
      panel.remove(component);
    }

    component = editorComp;

    // The add is skipped when the component is already in the panel, so it is never added twice.
    if (component.getParent() != panel)
      panel.add(component, BorderLayout.CENTER);

    component.setBackground(info.getBackground());
    component.setEnabled(info.isCellEditable());
    if (buttonOnly) {
      setEditable3(false);
    }

    button.setFont(info.getFont());

    return panel;
  }

  @Override
  public Rectangle getEditorBounds(Grid.CellPane parent, Rectangle bounds) {
    // Returns null when bounds is null.
    Rectangle editorBounds = null;
    if (bounds != null) {
      // change the bounds by the button width
      panel.setBounds(bounds);
      // The panel is briefly added and laid out so the button has a real width; it is removed
      // again before returning.
      parent.add(panel);
      panel.validate();
      int width = bounds.width;
      int buttonWidth = (button != null ? button.getBounds().width : 0);
      // Example: a 120 wide cell with a 20 wide button gives the enclosed editor 100.
      Rectangle newBounds = new Rectangle(bounds.x, bounds.y, width - buttonWidth, bounds.height);

      parent.remove(panel);

      editorBounds = getEditor().getEditorBounds(parent, newBounds);
      // the grid installs the panel, which holds the button east of the enclosed editor
      if (editorBounds != null) {
        editorBounds.width += buttonWidth;
      }
    }
    return editorBounds;
  }

  @Override
  public Rectangle getButtonBounds(Grid.CellPane parent, Rectangle bounds) {
    // Returns null when bounds or the button is null.
    Rectangle editorBounds = null;
    if (button != null && bounds != null) {
      // lay out the panel to find where the button is
      panel.setBounds(bounds);
      parent.add(panel);
      panel.validate();
      // Button bounds are relative to the panel, so the cell origin is added to get cell pane
      // coordinates.
      int x = bounds.x + button.getBounds().x;
      int y = bounds.y + button.getBounds().y;
      int width = button.getBounds().width;
      int height = button.getBounds().height;

      editorBounds = new Rectangle(x, y, width, height);

      parent.remove(panel);
    }
    return editorBounds;
  }

  @Override
  public boolean hasEdit() {
    return getEditor().hasEdit();
  }

  @Override
  public void resetEdit() {
    getEditor().resetEdit();
  }

  @Override
  public Object getValue3() {
    return getEditor().getValue3();
  }

  @Override
  public void setValue3(Object v) {
    getEditor().setValue3(v);
  }

  @Override
  public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle bounds) {
    // cache the cell enabled status
    cellEnabled = info.isCellEditable();

    if (requireEnabled && !info.isCellEditable()) {
      return false;
    }

    if (info.getEvent() instanceof MouseEvent) {
      // With a mouse event, editing starts only in mode 2 or on the grid's current cell, and only
      // when bounds are known.
      if ((buttonMode == 2 || (row == info.getGrid().getCurrentRow() && col == info.getGrid().getCurrentColumn())) && bounds != null) {
        // if it's a mouse event, check to see if it's on the button
        panel.setBounds(bounds);
        info.getCellPane().add(panel);
        panel.validate();
        Point p = ((MouseEvent) info.getEvent()).getPoint();
        // make it relative to the cell
        p = SwingUtilities.convertPoint(info.getCellPane(), p, panel);
        Component clickInside = SwingUtilities.getDeepestComponentAt(panel, p.x, p.y);
        // The panel is removed right after the hit test, so the cell pane is left as it was.
        info.getCellPane().remove(panel);

        // a click on the button starts editing
        if (clickInside instanceof ExtJButton) {
          return true;
        } else if (buttonOnly) {
          return false;
        } else {
          // The bounds are cloned so narrowing them does not change the caller's rectangle.
          Rectangle rect = (Rectangle) bounds.clone();
          // adjust rectangle to remove the button width
          rect.width -= button.getWidth();

          return getEditor().isEditStart(info, row, col, rect);
        }
      } else {
        // bounds is null or it's the wrong row/col
        return false;
      }
    }

    // delegate if not a mouse event
    return getEditor().isEditStart(info, row, col, bounds);
  }

  /**
   * @see GridCellEditor#focusEditor(EventObject, Component, GridCellEditorInfo)
   */
  @Override
  public void focusEditor(EventObject e, Component oldFocus, GridCellEditorInfo info) {
    // delegate
    getEditor().focusEditor(e, oldFocus, info);
  }

  // always allow editing to start; the enclosed editor decides in isEditStart()
  public boolean shouldStartEdit(EventObject anEvent) {
    return true;
  }

  public ExtJButton getButton() {
    return button;
  }

  class CellPanel extends JPanel {
    public CellPanel() {
    }

    /**
     * Clears the editor component reference when the panel is removed
     */
    @Override
    public void removeNotify() {
      super.removeNotify();
      // The reference is dropped so the next prepareEditor treats whatever it gets as new and adds
      // it again.
      component = null;
    }
  }

  class CellButton extends ExtJButton {
    public CellButton() {
      this.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      this.setMargin(new Insets(0, 0, 0, 0));
      if (Util.isFeatureEnabled(4)) {
        this.setMinimumSize(new Dimension(20, 20));
        this.setPreferredSize(new Dimension(20, 20));
        this.setMaximumSize(new Dimension(20, 20));
      }

      // The button never takes focus, so a click leaves focus with the editor.
      setRequestFocusEnabled(false);
      setFocusable(false);
    }

    public void fireActionPerformed(ActionEvent event) {
      // With no allower set, the action is always allowed.
      if (getActionAllower(GridCellWithButtonEditor.this) == null
          || getActionAllower(GridCellWithButtonEditor.this).isActionAllowed()) {
        setActionInProgress(GridCellWithButtonEditor.this, true);

        // stop editing
        if (getInnerEditor(GridCellWithButtonEditor.this).hasEdit()) {
          // A pending edit is stopped before the action runs, so the action sees the stopped
          // state.
          fireEditingStopped(false, false);
        }

        super.fireActionPerformed(event);

        // The flag is cleared after the action; if the action throws, it stays set.
        setActionInProgress(GridCellWithButtonEditor.this, false);
      }
    }

  }

  @Override
  public void setEditable3(boolean editable) {
    if (getEditor() instanceof GridCellEditor.EditableTextContainer) {
      ((GridCellEditor.EditableTextContainer) getEditor()).setEditable3(editable);
    }
  }

  public GridCellEditor getEditor() {
    return editor;
  }

  public void setEditor(GridCellEditor editor) {
    // The listener is moved from the old editor to the new one, so an old editor stops reporting
    // here.
    if (this.editor != null) {
      this.editor.removeEditorListener(this);
    }

    this.editor = editor;

    if (this.editor != null) {
      this.editor.addEditorListener(this);
    }
  }

  public void setActionAllower(ButtonActionAllower actionAllower) {
    this.actionAllower = actionAllower;
  }

  public void keyTyped(KeyEvent arg0) {
    if (component != null) {
      component.dispatchEvent(arg0);
    }
  }

  public void keyPressed(KeyEvent arg0) {
    if (component != null) {
      component.dispatchEvent(arg0);
    }
  }

  public void keyReleased(KeyEvent arg0) {
    if (component != null) {
      component.dispatchEvent(arg0);
    }
  }

  /**
   * @see GridCellEditorListener#editingStarted(GridEditorEvent)
   */
  public void editingStarted(GridEditorEvent editEvent) {
    fireEditingStarted();
  }

  /**
   * @see GridCellEditorListener#editingStopped(GridEditorEvent)
   */
  public void editingStopped(GridEditorEvent editEvent) {
    // pass on the event
    boolean committed = editEvent.committed;

    // while the button action is in progress, a cancelled edit
    // is not committed
    if (actionInProgress && editEvent.cancelled) {
      // During a button action, a cancelled edit is always passed on as uncommitted.
      committed = false;
    }

    fireEditingStopped(committed, editEvent.cancelled);
  }

  /**
   * @see GridCellEditorListener#editingCanceled(GridEditorEvent)
   */
  public void editingCanceled(GridEditorEvent editEvent) {
    fireEditingCancelled();
  }

  public boolean isCellEnabled() {
    return cellEnabled;
  }

  public void setCellEnabled(boolean enabled) {
    this.cellEnabled = enabled;
  }

  static public ButtonActionAllower getActionAllower(GridCellWithButtonEditor editor) {
    return editor.actionAllower;
  }

  /**
   * Returns the value it was given.
   */
  static public boolean setActionInProgress(GridCellWithButtonEditor editor, boolean actionInProgress) {
    editor.actionInProgress = actionInProgress;
    return actionInProgress;
  }

  static public GridCellEditor getInnerEditor(GridCellWithButtonEditor editor) {
    return editor.editor;
  }

}
