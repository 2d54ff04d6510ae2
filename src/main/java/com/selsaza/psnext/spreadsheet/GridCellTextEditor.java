package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * This class is the typical Grid Editor for most fields in the application. It
 * manages fields which are enabled or disabled, and which accept new values
 * (when keyboard is used) or preserve old values (when the mouse is used).
 * 
 */
public class GridCellTextEditor extends AbstractGridCellEditor implements GridCellEditor.EditableTextContainer, KeyListener, DocumentListener {

	// The actual text component
	private JTextComponent component = null;

	// We only do special processing of text when we started by starting with a
	// key.
	private boolean startedByKey;

	// Keep track of our parent grid (only valid when shown)
	public Grid grid = null;

	/**
	 * Set by any document change and cleared only by resetEdit.
	 */
	private boolean modified = false;

	/**
	 * When set, arrow keys always move in the grid, also when editing did not start with a key.
	 */
	private boolean navigationEnabled = false;

	public void setNavigationEnabled(boolean enabled) {
		navigationEnabled = enabled;
	}

	/**
	 * General editor
	 */
	public GridCellTextEditor() {
		bindComponent(new CellTextField());
		// Only the default field gets the key listener; a component passed in gets no arrow-key
		// navigation.
		component.addKeyListener(this);
	}

	/**
	 * Special component
	 */
	public GridCellTextEditor(JTextComponent iNewComponent) {
		bindComponent(iNewComponent);
	}

	private void bindComponent(JTextComponent iNewComponent) {

		component = iNewComponent;
		component.setName("tfGridCellEditor");
		// The verifier ends the edit whenever focus tries to leave the component.
		component.setInputVerifier(new GridCellEditorVerifier());
		// Listens only to the document present now; a document installed later is not watched.
		component.getDocument().addDocumentListener(this);

		startedByKey = false;
		grid = null;

		if (component instanceof JTextField && Util.isJvmAtLeast(4)) {
			NimbusUtilities.setTextFieldOverrides((JTextField) component);
		}
	}

	/**
	 * Define the component name.
	 */
	@Override
	public void setName3(String name) {
		component.setName("tf" + name);
	}

	/**
	 * Set up our component.
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo context, Object value) {
		GridCellComponent.applyStyle(context, component);
		if (context.getGrid() == null) {
			component.setOpaque(false); // disable textfield backgrounds
		}
		component.setFont(context.getFont());

		component.setSelectionColor(Color.blue);

		startedByKey = false;
		// When a typed key starts the edit, the text is cleared so the key replaces the content. A
		// backspace is consumed instead, and the old value stays.
		if (context.getEvent() instanceof KeyEvent) {
			KeyEvent ev = (KeyEvent) context.getEvent();
			if (ev.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
				// A backspace that starts the edit is consumed
				ev.consume();
			} else {
				startedByKey = true;
			}
		}
		grid = context.getGrid();

		// A read-only component always shows the value, even when the edit was started by a key.
		if (startedByKey && component.isEditable()) {
			component.setText("");
		} else {
			setValue3(value);
		}

		if (context.rightToLeft) {
			component.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else {
			component.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
		return component;
	}

	@Override
	public boolean hasEdit() {
		return modified;
	}

	@Override
	public void resetEdit() {
		this.modified = false;
	}

	public void setModified() {
		this.modified = true;
	}

	/**
	 * Accept a new value and display it.
	 */
	@Override
	public void setValue3(Object value) {
		if (value != null) {
			component.setText(value.toString());
		} else {
			component.setText("");
		}
	}

	/**
	 * Return the edited value.
	 */
	@Override
	public Object getValue3() {
		return component.getText();
	}

	/**
	 * Edits start on a double click or a typed key, or on any other event, if
	 * the cell and the component are editable.
	 */
	@Override
	public boolean canEditCell(GridCellEditorInfo context, int row_ignored, int column_ignored) {

		// A mouse start needs a double click, a key start needs KEY_TYPED (presses are rejected),
		// and any other event, including none, starts the edit.
		if (!context.isCellEditable()) {
			return false;
		}

		if (component.isEditable()) {
			if (context.getEvent() instanceof MouseEvent) {
				return ((MouseEvent) context.getEvent()).getClickCount() >= 2;
			} else if (context.getEvent() instanceof KeyEvent) {
				return ((KeyEvent) context.getEvent()).getID() == KeyEvent.KEY_TYPED;
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	public void focusEditor(EventObject ev_ignored, Component originator, GridCellEditorInfo ei) {
		// A key event caused us to start (otherwise MouseEvent)
		if (ev_ignored instanceof KeyEvent) {
			// Only key starts take focus; a mouse start leaves focus where it is.
			component.requestFocus();
		}
		component.setNextFocusableComponent(originator);
	}

	@Override
	public boolean shouldStartEdit(EventObject ev_ignored) {
		return true;
	}

	@Override
	public void keyTyped(KeyEvent evt) {
		// Just a pass through
	}

	/**
	 * Whether the event is a left or right arrow without modifiers, pressed in
	 * this component while the grid is known.
	 */
	private boolean isArrowKey(KeyEvent evt) {
		// Only bare left or right arrows count; any of shift, ctrl, meta or alt excludes the key.
		if (grid != null && evt.getSource() == component && (evt.getKeyCode() == KeyEvent.VK_RIGHT || evt.getKeyCode() == KeyEvent.VK_LEFT) && (evt.getModifiers() & (KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.META_MASK | KeyEvent.ALT_MASK)) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if this was a navigation character. If so, dispatch it to the
	 * cell grid since the editor likes to eat all input.
	 */
	@Override
	public void keyPressed(KeyEvent evt) {
		try {
			// If we started with a character, arrows navigate in the grid
			if ((startedByKey || navigationEnabled) && isArrowKey(evt)) {
				grid.getCellPane().dispatchEvent(evt);
				evt.consume();
			}
		} catch (Throwable ex) {
			ErrorProcessing.reportWithContext(ex, "Error from GridCellTextEditor.keyPressed()");
		}
	}

	@Override
	public void keyReleased(KeyEvent e_ignored) {
	}

	/**
	 * We need to know when this text field is removed so that we forget about
	 * the grid
	 */
	class CellTextField extends ExtJTextField {
		@Override
		public void removeNotify() {
			super.removeNotify();
			// Forgetting the grid when the field leaves the hierarchy stops arrow keys from being
			// forwarded.
			grid = null;
		}
	}

	/**
	 * Stops editing when the component is verified, guarding against
	 * reentrant calls. Leaving the component is always allowed.
	 */
	class GridCellEditorVerifier extends InputVerifier {
		private boolean verifying = false;

		@Override
		public boolean verify(JComponent input_ignored) {
			// Stopping the edit can move focus and call verify again; the flag stops that
			// recursion. Leaving is always allowed.
			if (!verifying) {
				verifying = true;
				try {
					fireEditingStopped(true, true);
				} catch (Throwable ex) {
					ErrorProcessing.reportWithContext(ex, "Error from GridCellTextEditor.GridCellEditorVerifier verify()");
				}
				verifying = false;
			}
			return true;
		}
	}

	public JTextComponent getTextComponent() {
		return component;
	}

	public JTextComponent getTextField() {
		return component;
	}

	/** Shows the text in the editor. */
	public void setText(String text) {
		setValue3(text);
	}

	public void setEditorText(String text) {
		setValue3(text);
	}

	public void setTextValue(String text) {
		setValue3(text);
	}

	public void setReadOnly(boolean readOnly) {
		setEditable3(!readOnly);
	}

	/**
	 * Document listener methods: any change marks the editor as modified.
	 */

	@Override
	public void changedUpdate(DocumentEvent e) {
		modified = true;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		modified = true;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		modified = true;
	}

	/**
	 * Set whether the text component is editable.
	 */
	@Override
	public void setEditable3(boolean b) {
		if (component != null) {
			component.setEditable(b);
		}
	}
}
