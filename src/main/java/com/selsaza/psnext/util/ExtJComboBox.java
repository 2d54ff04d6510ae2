package com.selsaza.psnext.util;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Combo box that can complete what is typed in it from its items (setAutoComplete), and can take
 * its name and tool tip from a bundle.
 */
public class ExtJComboBox extends JComboBox {

	public String bundleName = null;
	public String helpKey = null;
	private boolean autoComplete = false;

	public ExtJComboBox() {
		super();
	}

	public ExtJComboBox(Object[] items) {
		super(items);
	}

	public ExtJComboBox(Vector items) {
		super(items);
	}

	public ExtJComboBox(ComboBoxModel model) {
		super(model);
	}

	/** Names the combo box after the key and sets its tool tip from the bundle ("key_Tip"). */
	public void setBundle(ResourceBundle bundle, String key) {
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			bundleName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		helpKey = key;
		setName(key);
		if (bundle.containsKey(key + "_Tip"))
			setToolTipText(bundle.getString(key + "_Tip"));
	}

	/** Sets the key of the combo box's help. */
	public void setHelpId(String helpId) {
		helpKey = helpId;
	}

	/** Makes the combo box editable, completing typed text from its items. */
	public void setAutoComplete(boolean on) {
		autoComplete = on;
		// the completing document is put in once: a new one would drop the text the editor shows
		if (on && !(((JTextComponent) getEditor().getEditorComponent()).getDocument() instanceof AutoCompleteDocument)) {
			setEditable(true);
			installAutoCompleteDocument();
		}
	}

	/**
	 * True while the selection is being changed by code rather than by the user: the user selects
	 * through the open popup list or with the keys while the combo box has the focus, so a change
	 * made with the popup closed and the focus elsewhere comes from the program.
	 */
	public boolean isSelectingProgrammatically() {
		return !isPopupVisible() && !isFocusOwner();
	}

	/** Puts an AutoCompleteDocument in the editor. */
	public void installAutoCompleteDocument() {
		((JTextComponent) getEditor().getEditorComponent()).setDocument(new AutoCompleteDocument());
	}

	/**
	 * The editor's document: after each insertion it looks for the first item starting with the
	 * text, selects it and shows its remaining part selected.
	 */
	public class AutoCompleteDocument extends PlainDocument {
		private boolean selecting = false;

		public AutoCompleteDocument() {
			super();
		}

		/** Selects the item in the combo box. */
		public void setSelectedItem(Object value) {
			selecting = true;
			try {
				ExtJComboBox.this.setSelectedItem(value);
			} finally {
				selecting = false;
			}
		}

		@Override
		public void remove(int offs, int len) throws BadLocationException {
			if (selecting)
				return;
			super.remove(offs, len);
		}

		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (selecting)
				return;
			super.insertString(offs, str, a);
			if (!autoComplete)
				return;
			String typed = getText(0, getLength());
			Object item = lookupItem(typed);
			if (item == null)
				return;
			setSelectedItem(item);
			String full = item.toString();
			super.remove(0, getLength());
			super.insertString(0, full, a);
			JTextComponent editor = (JTextComponent) getEditor().getEditorComponent();
			editor.setCaretPosition(full.length());
			editor.moveCaretPosition(Math.min(typed.length(), full.length()));
		}

		/** Puts the text in the editor as it is, without matching it to an item or selecting one. */
		public void completeText(String text) throws BadLocationException {
			super.remove(0, getLength());
			super.insertString(0, text, null);
		}

		private Object lookupItem(String prefix) {
			if (prefix.length() == 0)
				return null;
			ComboBoxModel model = getModel();
			String p = prefix.toLowerCase();
			Object first = null;
			for (int i = 0; i < model.getSize(); i++) {
				Object item = model.getElementAt(i);
				if (item != null && item.toString().toLowerCase().startsWith(p)) {
					if (item.toString().toLowerCase().equals(p))
						return item;
					if (first == null)
						first = item;
				}
			}
			return first;
		}
	}
}
