/*
 * Shows each list item as a check box whose checked and enabled states live in two boolean arrays
 * parallel to the list model, separate from JList's own row selection. The renderer reads those
 * arrays to draw each row. One listener toggles the checked state of the selected row on the space
 * key or on a click near the left edge. Both initItems and setListData reallocate the arrays to
 * the new item count.
 */
package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * JList with CheckBoxes
 *
 */
public class CheckBoxList extends JList {

	// These arrays hold the values of each JCheckBox. They are initialized in
	// initItems() and setListData().
	private boolean[] selected;
	/**
	 * Rows marked false here ignore toggling by mouse or keyboard, but they can still be drawn and
	 * selected.
	 */
	private boolean[] enabled;
	private static final Border emptyBorder = new EmptyBorder(2, 2, 2, 2);

   /**
    * Constructor
    */
    public CheckBoxList(Object[] items) {
        super(items);
        // Runs before the renderer and listener are installed, so the arrays exist before any row
        // is painted or toggled.
        initItems(items);

        setCellRenderer(new CheckListCellRenderer());
        // Single selection matters because toggling acts on getSelectedIndex, the one highlighted
        // row.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        CheckListListener l = new CheckListListener();
        addMouseListener(l);
        addKeyListener(l);
    }

    /**
     * Initialize the list items and statuses.
     * @param items
     */
    public void initItems(Object[] items) {
        setListData(items);
        selected = new boolean[items.length];
        enabled = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            selected[i] = false;
            enabled[i] = true;
        }
    }

    /**
     * Set the selected status of the items.
     * @param bs
     */
    public void setSelectedStates(boolean[] bs) {
        // Copies bs.length entries from the start. A shorter array leaves later rows unchanged, a
        // longer one throws ArrayIndexOutOfBoundsException, and no repaint is requested.
        for (int i = 0; i < bs.length; i++)
            selected[i] = bs[i];
    }

    /**
     * Set the enabled status of the items.
     * @param bs
     */
    public void setEnabledStates(boolean[] bs) {
        for (int i = 0; i < bs.length; i++)
            enabled[i] = bs[i];
    }

    /*
     * overrides JLists getSelectedValues method
     */
    /* (non-Javadoc)
     * @see javax.swing.JList#getSelectedValues()
     */
    public Object[] getSelectedValues() {
        // Returns the checked items in model order instead of the highlighted row, so callers of
        // getSelectedValues see the check marks.
        return getCheckedItems().toArray();
    }

    /**
     * Determines which items are checked
     * @return
     */
    public List getCheckedItems() {
        List checkedItems = new ArrayList(selected.length);
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                checkedItems.add(getModel().getElementAt(i));

        return checkedItems;
    }

    /* (non-Javadoc)
     * @see javax.swing.JList#setListData(java.lang.Object[])
     */
    public void setListData(Object[] items) {
        super.setListData(items);
        // Resets every row to unchecked and enabled; arrays fetched earlier through
        // getSelectedArray no longer track the list.
        enabled = new boolean[items.length];
        selected = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            enabled[i] = true;
            selected[i] = false;
        } // for
    }

	public static Border getEmptyBorder() {
		return emptyBorder;
	}

	// Handles rendering cells in the list using a check box
	private class CheckListCellRenderer extends JCheckBox implements ListCellRenderer {
		public CheckListCellRenderer() {
			setOpaque(true);
			setBorder(getEmptyBorder());
		}

		/**
		 * A single check box instance paints every row, so each per-row property is set on every
		 * call.
		 */
		public Component getListCellRendererComponent(JList list, Object obj, int row,
				boolean isSelected, boolean hasFocus) {

			setText((obj == null) ? "" : obj.toString());

			if (row >= 0 && row < selected.length) {
				setSelected(selected[row]);
				setEnabled(enabled[row]);
			} else {
				System.out.println("Index out of range: " + row);
				setSelected(false);
				setEnabled(true);
			}

			setFont(list.getFont());

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			} // else

			if (hasFocus)
				setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
			else
				setBorder(getEmptyBorder());

			return this;
		}
	}

	// Handles mouse and keyboard events on our CheckBoxList
    private class CheckListListener implements MouseListener, KeyListener {
        /**
         * Only clicks less than 20 pixels from the left edge toggle: x 12 toggles, x 40 only
         * selects. The row toggled is the selected one, not the row under the pointer.
         */
        public void mouseClicked(MouseEvent ev) {
            // toggle check box on click
            if (ev.getX() < 20)
                toggleCurrent();
        } // mouseClicked

        public void mousePressed(MouseEvent ev) {
        } // mousePressed

        public void mouseReleased(MouseEvent ev) {
        } // mouseReleased

        public void mouseEntered(MouseEvent ev) {
        } // mouseEntered

        public void mouseExited(MouseEvent ev) {
        } // mouseExited

        public void keyPressed(KeyEvent ev) {
            if (ev.getKeyChar() == ' ')
                toggleCurrent();
        } // keyPressed

        public void keyTyped(KeyEvent ev) {
        } // keyTyped

        public void keyReleased(KeyEvent ev) {
        } // keyReleased

        private void toggleCurrent() {
            // getSelectedIndex returns -1 when no row is selected, hence the guard before the
            // array access.
            int currIndex = getSelectedIndex();

            if (currIndex >= 0 && enabled[currIndex])
                selected[currIndex] = !selected[currIndex];

            repaint();
        } // toggleCurrent
    } // CheckListListener

	/**
	 * Returns the live array, so writes change the states directly until setListData replaces the
	 * array.
	 */
	public static boolean[] getSelectedArray(CheckBoxList cb) {
		return cb.selected;
	}

	public static boolean[] getEnabledArray(CheckBoxList cb) {
		return cb.enabled;
	}
}
