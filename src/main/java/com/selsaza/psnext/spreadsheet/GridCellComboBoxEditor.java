package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJComboBox;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.JTextComponent;

/**
 * A {@link GridCellEditor} that edits its value in a {@link JComboBox}. With the
 * truncating renderer installed, list text that must be truncated is truncated
 * at the left so that the right-most text is visible.
 */
public class GridCellComboBoxEditor extends AbstractGridCellEditor implements KeyListener, ActionListener {
	/**
	 * Set by any action or document change, and cleared only by resetEdit; hasEdit reads it.
	 */
	private boolean actionFired = false;
	public CellComboBox comboBox;
	/**
	 * When true, the next combo box action stops editing. Code that changes the selection itself
	 * clears it first, so that change does not commit the cell.
	 */
	public boolean commitPending;
	public String ellipsis = "..";

	/**
	 * Set when editing began by typing a character into the editable field, so hasEdit reports an
	 * edit before any action has fired.
	 */
	private boolean keyEdit;

	/**
	 * Create a empty combo box.
	 */
	public GridCellComboBoxEditor() {
		this(null);
	}

	/**
	 * Create a combo box with the given model.
	 * 
	 * @param model
	 */
	public GridCellComboBoxEditor(ComboBoxModel model) {
		comboBox = new CellComboBox();
		if (model != null) {
		comboBox.setModel(model);
		}
		keyEdit = false;
		commitPending = true;

		comboBox.setOpaque(false);
		comboBox.addKeyListener(this);
		// The editable field gets key events itself, so it needs the listener too; otherwise Enter
		// and Escape typed into the text would not be seen.
		comboBox.getEditor().getEditorComponent().addKeyListener(this);
		comboBox.addActionListener(this);
		
		ComboPopup popup = comboBox.getListPopup();
		if (popup != null) {
			// Clicking the popup or its list must not run the input verifier, which would stop
			// editing before the user's choice lands.
			if (popup instanceof JComponent)
				((JComponent) popup).setVerifyInputWhenFocusTarget(false);

			JList list = popup.getList();
			if (list != null) {
				list.setVerifyInputWhenFocusTarget(false);
			}
		}
	}

	/**
	 * Set the component name, for testing purposes
	 * @param name for the component
	 */
	@Override
	public void setName3(String name) {
		comboBox.setName("cb" + name);
	}

	/**
	 * Specifies whether the combobox is without decoration.
	 * 
	 * @param undecorated
	 */
	public void setUndecorated(boolean undecorated) {
		comboBox.setUndecorated(undecorated);
	}

	/**
	 * Use a truncating renderer in the combo box drop down list.
	 */
	public void useTruncatingRenderer() {
		comboBox.installTruncatingRenderer();
	}

	/**
	 * Return the editor's combo box
	 * 
	 * @return the combo box
	 */
	public JComboBox getComboBox() {
		return comboBox;
	}

	/**
	 * Return the bounds within the grid, for the live cell editor. This bounds
	 * might be different from the cell bounds, for example to make a text editor
	 * just big enough for the text.
	 * 
	 * @param pane
	 *          The components's CellPane.
	 * @param cellBounds
	 *          The cell bounds in pane coordinates.
	 * @return The editor bounds in pane coordinates, or null, if the editor
	 *         should not be installed by the Grid
	 */
	@Override
	public Rectangle getEditorBounds(Grid.CellPane pane, Rectangle cellBounds) {
		Rectangle bounds = null;
		if (comboBox != null && cellBounds != null) {
			// A copy, so the caller can change the editor bounds without changing the cell bounds.
			bounds = new Rectangle(cellBounds);
		}
		return bounds;
	}

	/**
	 * Return true if the combo box has an edit action.
	 * 
	 * @return true if the combo box has an edit action.
	 */
	@Override
	public boolean hasEdit() {
		// An action or a typed key is not enough on its own: a null value never counts as an edit.
		return (actionFired || keyEdit) && getValue3() != null;
	}

	/**
	 * Reset the edit status.
	 */
	@Override
	public void resetEdit() {
		actionFired = false;
	}

	/**
	 * Set the combo box's model.
	 * 
	 * @param model
	 *          the data model for the combo box.
	 */
	public void setModel(ComboBoxModel model) {
		comboBox.setModel(model);
	}

	/**
	 * Sets the renderer that paints the list items and the item selected from the
	 * list in the combo box field. The renderer is used if the combo box is not
	 * editable. If it is editable, the editor is used to render and edit the
	 * selected item.
	 * <p/>
	 * 
	 * @param aRenderer
	 *          the <code>ListCellRenderer</code> that paints the selected item
	 * @beaninfo description: The renderer that paints list items and the item
	 *           selected from the list
	 */
	public void setRenderer2(ListCellRenderer aRenderer) {
			comboBox.setRenderer(aRenderer);
	}

	/**
	 * Set an/or clear the editable field.
	 * 
	 * @param yesno
	 *          true/false
	 */
	public void setEditable(boolean yesno) {
		comboBox.setEditable(yesno);
	}

	/**
	 * Return the component used to paint the editor.
	 * 
	 * @param cellProperties
	 *          The cell attributes, needed for border and color attributes.
	 * @param value
	 *          the value to show in the editor.
	 * @return the component used to paint the editor.
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo cellProperties, Object value) {
		GridCellComponent.applyStyle(cellProperties, comboBox);

		keyEdit = false;
		// On an editable combo box a typed key replaces the text with that character, and
		// backspace restores the cell text instead. The value is not routed through setValue3
		// here, and a null value restores an empty text on the backspace path.
		if (comboBox.isEditable() && cellProperties.getEvent() instanceof KeyEvent) {
			// Check for backspace, which should restore the label.
			// Otherwise, clear the text and start over.
			KeyEvent keyEvent = (KeyEvent)cellProperties.getEvent();
			JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
			if (keyEvent.getKeyChar() == '\b') {
				String text = value == null ? "" : value.toString();
				editor.setText(text);
				// Caret at the end, so the next backspace deletes the last character.
				editor.setCaretPosition(text.length());
			}
			else {
				editor.setText("" + ((KeyEvent) cellProperties.getEvent()).getKeyChar());
				keyEvent.consume();
				keyEdit = true;
			}
		} else {
			setValue3(value);
			// Editing started from the keyboard must not commit on the first action, while a mouse
			// start commits as soon as an item is picked.
			commitPending = !(cellProperties.getEvent() instanceof KeyEvent);
		}

		return comboBox;
	}

	/** The choices come from the cell's data, so the editor is rebuilt when that data changed. */
	@Override
	public boolean needsRebuild(boolean dataChanged) {
		return dataChanged;
	}

	/**
	 * Return the value of the editor. If the combo box is editable and its
	 * editor holds an item, that item is returned. Otherwise, it is the selected
	 * item.
	 * 
	 * @return the value of the editor.
	 */
	@Override
	public Object getValue3() {
		if (comboBox.isEditable()) {
			// The typed text takes priority over the list selection; a null item falls back to the
			// selected item.
			Object item = comboBox.getEditor().getItem();
			if (item != null)
				return item;
		} 
		return comboBox.getSelectedItem();
	}

	/**
	 * Set the value of the editor. This is the selected item if the combo box is
	 * not editable, and the text field value if it is editable.
	 * 
	 * @param value
	 *          the value of the editor.
	 */
	@Override
	public void setValue3(Object value) {
		// With an empty model nothing is selected and commitPending is left unchanged.
		if (comboBox.getItemCount() > 0) {
			// Selecting below fires actions, and these must not stop editing.
			commitPending = false; // avoid call to actionPerformed()
			//  Look for a match in the combo box, either by equals or
			//  by equal toString() text.
			Object item = null;
			if (value != null) {
				ComboBoxModel model = comboBox.getModel();
				for (int i = 0; i < model.getSize(); ++i) {
					// Matching falls back to toString text, so the value "10" finds a list element
					// whose text is "10" even if it is a different type.
					Object test = model.getElementAt(i);
					if (test != null && (test.equals(value) || test.toString()
							.equals(value.toString()))) {
						item = test;
						break;
					}
				}
			}

			if (item != null) {
				if (comboBox.isEditable())
					comboBox.getEditor().setItem(item);
				comboBox.setSelectedItem(item);
			} else if (comboBox.isEditable()) {
				// Use the given value as is.
				comboBox.getEditor().setItem(value);
				comboBox.setSelectedItem(value);
			} else if (value == null || value.toString() == null
						|| value.toString().length() == 0) {
				// Clear the selection for an empty value.
				comboBox.setSelectedIndex(-1);
			} else {
				// Select a value that is not in the list by briefly making
				// the combo box editable.
				comboBox.setEditable(true);
				// A non-editable combo box ignores items not in its model, so editable is turned
				// on for the call and then off again.
				comboBox.setSelectedItem(value);
				comboBox.setEditable(false);
			}

			// Commits are enabled again only once programmatic selection is done.
			commitPending = true;
		}
	}

	/**
	 * Return true if the editor should start cell editing for the cell at the
	 * given row and column.
	 * 
	 * @param cellProperties
	 *          The cell attributes
	 * @param row
	 *          The row coordinate
	 * @param column
	 *          The column coordinate
	 * @return True if editing the cell should start.
	 */
	@Override
	public boolean canEditCell(GridCellEditorInfo cellProperties, int row, int column) {
		if(!cellProperties.isCellEditable()) {
			return false;
		}

		// A mouse event starts editing only on the cell that already has focus; the first click
		// just moves the focus.
		if(cellProperties.getEvent() instanceof MouseEvent) {
			// mouse preparing editor
			if(row == cellProperties.getGrid().getFocusRow() && column == cellProperties.getGrid().getFocusColumn()) {
				return true;
			} else {
				return false;
			}
		}

		// for editable combo boxes only typed keys start editing
		if (comboBox.isEditable() && cellProperties.getEvent() instanceof KeyEvent) {
			// Key presses and releases such as arrows must not start editing, because they would
			// put a stray character in the field.
			return ((KeyEvent) cellProperties.getEvent()).getID() == KeyEvent.KEY_TYPED;
		}

		return true;
	}

	/**
	 * Focus the editing component. If the grid can have multiple component with
	 * in its cells, then set the "next forcusable component" property of the editor
	 * component to the given component.
	 * 
	 * @param event
	 *          the event that triggered the edit.
	 * @param next
	 *          the next focusable component.
	 * @param cellProperties
	 *          The cell attributes.
	 */
	@Override
	public void focusEditor(EventObject event, Component next, GridCellEditorInfo cellProperties) {
		comboBox.setNextFocusableComponent(next);

		// Use a special focus sequence for editable combo boxes: make
		// sure the focus is in the text field, so that a subsequent
		// event, in this case a key event, gets routed to the text field.
		if (comboBox.isEditable()) {
			// The key event that started editing must reach the text field, not the combo box, or
			// the first typed character is lost.
			JTextComponent textField = (JTextComponent) comboBox.getEditor().getEditorComponent();
			textField.setNextFocusableComponent(next);
			textField.requestFocus();
			// A click on the text reaches only the text field, which opens no list; the list is
			// opened after the click has been handed on, so a click on the arrow leaves it open.
			if (event instanceof MouseEvent)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (comboBox.isShowing())
							comboBox.showPopup();
					}
				});
		} else {
			comboBox.requestFocus();
		}
	}

	/**
	 * Return true if the event is one that should trigger entry of cell
	 * editing, where false otherwise. Mouse drags do not start editing.
	 *
	 * @return True if an event is one that should trigger editing, false
	 *         otherwise.
	 */
	@Override
	public boolean shouldStartEdit(EventObject event) {
		if (event instanceof MouseEvent) {
			return ((MouseEvent) event).getID() != MouseEvent.MOUSE_DRAGGED;
		}

		return true;
	}

	/**
	 * Stop editing if the event is the stop key, and cancel editing for the
	 * cancel key.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Enter and Escape allow the next action to commit. Only a key on the combo box itself
			// ends editing here; a key on the text field reaches the grid some other way.
			commitPending = true;
			// cancel if escape pressed on the combo box itself
			if (event.getSource() == comboBox) {
				fireEditingCancelled();
			}
		} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			commitPending = true;
			// stop if return pressed on the combo box itself
			if (event.getSource() == comboBox) {
				stopEditing();
			}
		}
		// for all other keys, don't initiate a commit
		else {
			// Other keys, such as arrows moving through the list, fire actions that must not
			// commit.
			commitPending = false;
		}
	}

	/**
	 * No-op event handler.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * No-op event handler.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Called by the editing component when the value changes. Stops editing if a
	 * commit is pending.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		actionFired = true;

		if (this.commitPending)
			this.stopEditing();
		// commiting done for current event, reset the pending status for the
		// next events
		this.commitPending = true;
	}

	/**
	 * The combo box used as the editing component, with auto-completion and a
	 * document that records edits.
	 */
	@SuppressWarnings("serial")
	public class CellComboBox extends ExtJComboBox implements DocumentListener {
		/**
		 * Create an empty auto completing combo box.
		 */
		public CellComboBox() {
			init2();
		}

		/** The popup list of this combo box (as its look and feel builds it), or null. */
		public ComboPopup getListPopup() {
			Object child = getUI() != null ? getUI().getAccessibleChild(this, 0) : null;
			return child instanceof ComboPopup ? (ComboPopup) child : null;
		}

		
		public void init2() {
			setAutoComplete(true);
			setInputVerifier(new GridCellEditorVerifier());
			((JTextComponent) getEditor().getEditorComponent()).setInputVerifier(new GridCellEditorVerifier());
			
			// suppress the decoration drawn around focused fields
			setUndecorated(true);
		}
		
		/**
		 * Specifies whether the combobox is without decoration.
		 * 
		 * @param undecorated
		 */
		public void setUndecorated(boolean undecorated) {
			if (undecorated)
				putClientProperty("Selsaza.Undecorated", Boolean.TRUE);
			else
				putClientProperty("Selsaza.Undecorated", Boolean.FALSE);
		}
		
		/**
		 * Install a renderer that truncates the cell text to the cell width, if the
		 * text is longer than the cell display width. The text is truncated and
		 * left-padded with an ellipsis "..".
		 */
		public void installTruncatingRenderer() {
			this.setRenderer(new LeftTruncatingListRenderer());
		}

		/**
		 * Allow user to type to select from the list. Arrow keys perform normal
		 * behavior.
		 * 
		 * @param keyChar
		 *          The character to seach
		 * @return True if the key code was processed, and false otherwise.
		 */
		@Override
		public boolean selectWithKeyChar(char keyChar) {
			if (isEditable())
				return false;

			// While the popup is open, a typed key only moves the selection and must not commit.
			if (isPopupVisible())
				commitPending = false;
			if (!isPopupVisible()) {
				// Backspace with the popup closed opens it rather than moving the selection.
				if (keyChar == KeyEvent.VK_BACK_SPACE) {
					showPopup();
					requestFocus();
					commitPending = false;
				}
			}
			return super.selectWithKeyChar(keyChar);
		}
		
		class LeftTruncatingListRenderer extends DefaultListCellRenderer {
			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = 1L;
			public String fullText;
			public int textWidth; // width in pixels of the text
			public boolean truncated = false; // truncation has been done
			public FontMetrics metrics; // metrics for the text

			/**
			 * Return the component with the text truncated to fit the cell. The
			 * default renderer gets a single space instead of an empty value.
			 * 
			 * @param value
			 * @return the component to render a list row
			 */
			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// set our instance variables
				fullText = value == null ? null : value.toString();
				textWidth = measureWidth(fullText);

				// An empty or null text would give a row with zero height, so a single space is
				// drawn instead.
				if (fullText == null || fullText.length() == 0)
					value = " ";

				// let the super class do most of its normal work
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// ensure we have a font metrics
				if (metrics == null) {
					// Metrics are taken only after the first super call has set the font. The
					// first row is therefore measured with null metrics and is not truncated.
					metrics = getFontMetrics(getFont());
				}

				// clear the old truncated status and check the width
				truncated = false;
				truncateToWidth(getWidth());
				return comp;
			}

			/**
			 * Truncate a list cell to the given width.
			 * 
			 * @param width
			 */
			private void truncateToWidth(int width) {
				if (width > 0) {
					if (width < textWidth) {
						// if the width is less than what we need, do the truncation

						// insets need to be considered so we aren't too tight
						Insets insets = getInsets(new Insets(0, 0, 0, 0));

						// set the text to the truncated text
						String text = truncateText(width - (insets.left + insets.right));
						setText(text);

						// mark that we are truncated
						truncated = true;
					} else {
						// Put the full text back only if it was cut, so an untruncated label is
						// not reset on every layout.
						if (truncated == true) {
							// if width is more than what is needed and we are
							// truncated then reset to our fullText
							setText(fullText);
							truncated = false;
						}
					}
				}
			}

			/**
			 * Layout calls setBounds with the real width, so truncation is redone here as well as
			 * at render time.
			 */
			@Override
			public void setBounds(int x, int y, int width, int height) {
				// If the new width is smaller than the width of the
				// text then we should replace our text with truncated text.
				truncateToWidth(width);

				// call the super methods to do their work on the
				// component.
				super.setBounds(x, y, width, height);
			}

			/**
			 * Return the text truncated to the given width.
			 * 
			 * @param width
			 *          The desired width for the displayed text.
			 * @return The truncated version of the text.
			 */
			private String truncateText(int width) {
				if (metrics != null) {
					int runningWidth = metrics.stringWidth(ellipsis);

					// go backwards through the full text until the truncated
					// label width gets wider than the label size.
					int i = fullText.length() - 1;
					// Characters are added from the end until the width is passed. The character
					// that overflows is dropped: i + 1 keeps only the characters that fit after
					// the ellipsis. If everything fits, i ends at -1 and the whole text is kept
					// behind the ellipsis.
					for (; i >= 0; --i) {
						runningWidth += metrics.charWidth(fullText.charAt(i));
						if (runningWidth > width) {
							break;
						}
					}

					return ellipsis + fullText.substring(i + 1, fullText.length());
				} else {
					return fullText;
				}

			}

			/**
			 * Returns the width needed to layout the text and insets
			 */
			private int measureWidth(String text) {
				int width = 0;
				if (metrics != null && text != null) {
					Insets insets = getInsets(new Insets(0, 0, 0, 0));
					int textWidth = metrics.stringWidth(text);
					width = textWidth + insets.left + insets.right;
				}
				return width;
			}
		}

		/**
		 * Install a cell document that notifies this combo box of document
		 * changes.
		 */
		@Override
		public void installAutoCompleteDocument() {
			((JTextComponent) getEditor().getEditorComponent()).setDocument(new CellDocument());
		}

		@SuppressWarnings("serial")
		public class CellDocument extends AutoCompleteDocument {
			public CellDocument() {
				super();
				addDocumentListener(CellComboBox.this);
			}

			/**
			 * Set the selected item without triggering a commit.
			 */
			@Override
			public void setSelectedItem(Object value) {
				// The auto-complete selection happens while the user types, so it must not commit.
				// The earlier pending state is put back afterwards.
				boolean pending = commitPending;
				commitPending = false;
				super.setSelectedItem(value);
				commitPending = pending;
			}
		};

		/**
		 * Any change to the document counts as an edit for hasEdit.
		 */
		@Override
		public void changedUpdate(DocumentEvent paramDocumentEvent) {
			actionFired = true;
		}

		@Override
		public void insertUpdate(DocumentEvent paramDocumentEvent) {
			actionFired = true;
		}

		@Override
		public void removeUpdate(DocumentEvent paramDocumentEvent) {
			actionFired = true;
		}
	}

	/**
	 * An input verifier that stops editing when the combo box popup is not
	 * visible.
	 */
	class GridCellEditorVerifier extends InputVerifier {
		private boolean verifying = false;

		/**
		 * Create a verifier for the grid cell editor.
		 */
		public GridCellEditorVerifier() {
		}

		@Override
		public boolean verify(JComponent input) {
			// Stopping editing can move focus and run the verifier again, so this guard stops it
			// from re-entering.
			if (!verifying) {
				verifying = true;
				try {
					// While the popup is open, focus moving into the list must not end editing.
					if (comboBox.isPopupVisible() == false)
						fireEditingStopped(true, true);
				} catch (Throwable t) {
					ErrorProcessing.reportWithContext(t, "Error from GridCellComboBoxEditor.GridCellEditorVerifier verify()");
				}
				verifying = false;
			}

			// Always return true
			return true;
		}
	}
}
