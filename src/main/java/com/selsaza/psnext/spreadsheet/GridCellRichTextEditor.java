package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.ConvertableStyledDocumentEditDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

/**
 * Cell editor with a button that opens a dialog on a copy of the cell's styled document. On
 * confirm, the copy is stored through the field, or copied back into the cell's document when
 * there is no field.
 */
public class GridCellRichTextEditor extends GridCellWithButtonEditor implements ActionListener {
	private FieldCellEditorContainer container = null;
	private String titleKey = null;

	public Field field;
	public String defaultTitle;
	public boolean multiLine;

	/**
	 * Create an editor for editing documents, associated with field.
	 */
	public GridCellRichTextEditor(FieldCellEditorContainer container, Field f) {
		this(container, f, null, false);
	}

	/**
	 * Create an editor for editing documents, with an appropriate title
	 * associated with field. If there is no field, or if you don't want to save
	 * it in the dialog, make sure it is null.
	 */
	public GridCellRichTextEditor(FieldCellEditorContainer container, Field f, String newDefaultTitle, boolean newMultiLine) {
		// The button editor always wraps a BasicRichTextCellEditor, which is what the
		// GridCellTextEditor casts on getEditor() rely on.
		super(new BasicRichTextCellEditor(newDefaultTitle), false);

		// Do not filter out newlines in the document
		((GridCellTextEditor) getEditor()).getTextComponent().getDocument().putProperty("filterNewlines",new Boolean(false));

		this.container = container;
		this.field = f;
		this.defaultTitle = newDefaultTitle;
		this.multiLine = newMultiLine;

		getButton().addActionListener(this);
	}

	/**
	 * This is the text editor we use within the grid cell.
	 */
	static class BasicRichTextCellEditor extends GridCellTextEditor {

		public ExtForumPostDocument document = null;

		/**
		 * Create an editor for editing documents.
		 */
		public BasicRichTextCellEditor(String newDefaultTitle) {
			super(new ExtJTextPane());
		}

		/**
		 * Install the document to be wrapped.
		 * 
		 * @param o
		 *            the new value. If this is a FieldData, then it must be a
		 *            FieldRichTextData object.
		 */
		@Override
		public void setValue3(Object o) {
			// Cleared first so that a value that is not a document makes hasEdit fall back to the
			// listener flag.
			document = null;

			if (o instanceof ExtForumPostDocument) {
				document = (ExtForumPostDocument) o;
				((ExtJTextPane) getTextComponent()).setDocument(document);
				// Resetting after the document is installed makes the new document start out
				// unmodified.
				resetEdit();
			} else if (o instanceof FieldRichTextData) {
				document = ((FieldRichTextData) o).getDocument();
				((ExtJTextPane) getTextComponent()).setDocument(document);
				resetEdit();
			} else if (o != null) {
				// Leave this document alone; it's not what we were expecting.
				getTextComponent().setText(o.toString());
			} else {
				getTextComponent().setText("");
			}
		}

		/**
		 * Get the document for this editor.
		 */
		@Override
		public Object getValue3() {
			FieldRichTextData retVal = null;

			Document document = ((ExtJTextPane) getTextComponent()).getDocument();

			// Styled documents that are not convertible are copied into a new
			// ConvertableStyledDocument. Unstyled documents are stored as plain text, and an
			// unreadable range gives empty text.
			if (!(document instanceof ConvertableStyledDocument)) {
				ConvertableStyledDocument ed = new ConvertableStyledDocument();

				if (document instanceof StyledDocument) {
					ed.copyInto((StyledDocument) document, 0);
					document = ed;
				} else {
					// Document isn't styled
					try {
						retVal = new FieldRichTextData(Util.getCurrentSandbox(), document.getText(0, document.getLength()));
					} catch (BadLocationException ex) {
						retVal = new FieldRichTextData(Util.getCurrentSandbox(), "");
					}
					return retVal;
				}
			}

			retVal = new FieldRichTextData(Util.getCurrentSandbox(), (ConvertableStyledDocument) document);
			return retVal;
		}

		/**
		 * Determine whether the data in the editor has changed.
		 * 
		 * @return true if the data has changed.
		 */
		@Override
		public boolean hasEdit() {
			// Convertible documents keep their own modified flag; anything else uses the flag set
			// by document events.
			if (document instanceof ConvertableStyledDocument) {
				return ((ConvertableStyledDocument) document).isModified();
			}
			return super.hasEdit();
		}

		/**
		 * Tell the editor to reset it's modified status.
		 */
		@Override
		public void resetEdit() {
			resetDocument();

			// Clear the modified status again once pending events are handled
			SwingUtilities.invokeLater(new DelayedClearModify());
		}

		/**
		 * Clears both the listener flag and the document's own modified flag.
		 */
		public void resetDocument() {
			super.resetEdit();

			if (document instanceof ConvertableStyledDocument) {
				((ConvertableStyledDocument) document).clearModified();
			}
		}

		/**
		 * Runs resetDocument on the event thread after pending events.
		 */
		class DelayedClearModify implements Runnable {

			@Override
			public void run() {
				resetDocument();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ConvertableStyledDocument d;

		JTextComponent comp = ((GridCellTextEditor) getEditor()).getTextComponent();
		Document document = comp.getDocument();

		// The dialog always edits a fresh copy in d, so cancelling leaves the cell's document
		// unchanged.
		if (document instanceof ConvertableStyledDocument) {
			d = new ConvertableStyledDocument();
			((ConvertableStyledDocument) document).copyInto(d);
		} else if (document instanceof ExtForumPostDocument) {
			d = new ConvertableStyledDocument();
			d.copyInto((StyledDocument) document, 0);
		} else {
			FieldRichTextData fieldData = new FieldRichTextData();
			fieldData.setText(comp.getText(), null);
			// The cast assumes rich text data built from plain text holds a
			// ConvertableStyledDocument.
			d = (ConvertableStyledDocument) fieldData.getDocument();
		}

		// The dialog is read-only when the cell is disabled.
		ConvertableStyledDocumentEditDialog dlg = new ConvertableStyledDocumentEditDialog(d, !cellEnabled, multiLine);
		String title = defaultTitle;
		// The field name takes precedence over defaultTitle.
		if (field != null) {
			title = field.getName();
		}
		if (title != null) {
			dlg.setTitle(title);
		}
		dlg.setDialogName("dlgEditMultiline");
		if (titleKey != null) {
			dlg.setDialogName(titleKey);
		}
		dlg.show();

		String text = null;
		try {
			text = d.getText(0, d.getLength());
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}

		// Three outcomes: confirmed with a field stores the value, confirmed without a field
		// copies the edits back into the cell's document, and cancelled refreshes the container.
		if (dlg.isConfirmed() && field != null) {
			FieldData value = new FieldRichTextData(container.getSandbox(), d);
			try {
				// With no edited object, only the global editor container receives the value, as
				// the field's default; other containers store nothing.
				if (container.getFieldDataProvider() == null) {
					// If this is the global editor, set the default value
					if (container instanceof FieldDefinitionGrid.GlobalEditorContainer) {
						value.setSandbox(container.getSandbox());
						field.setDefaultProvider((DefaultValueProvider) value);
					}
				} else {
					field.storeData(container.getSandbox(), container.getFieldDataProvider(), value, container.getEditContext(), null);
				}
			} catch (FieldPutDataException ex) {
				// A rejected value is only reported; the cell still shows d and is marked as
				// edited.
				ErrorProcessing.reportWithContext(ex, "The new value was not accepted");
			}

			if (d != comp.getDocument()) {
				comp.setDocument(d);
			}
			comp.repaint();

			if (container != null) {
				container.setHasEdit();
			}
		} else if (dlg.isConfirmed()) {
			// Copying into the existing document keeps its identity for whoever holds it. Other
			// document types get nothing copied back, but are still marked as edited.
			if (document instanceof ConvertableStyledDocument) {
				d.copyInto((ConvertableStyledDocument) document);
			} else if (document instanceof ExtForumPostDocument) {
				// Copy back into the document without changing the identity of
				// the document

				ExtForumPostDocument target = (ExtForumPostDocument) document;
				try {
					target.remove(0, target.getLength());
					target.copyInto(d, 0);
				} catch (BadLocationException ex) {
					;
				}
			}

			if (container != null) {
				container.setHasEdit();
			}
		} else {
			if (container != null) {
				container.refresh();
			}
		}
	}

}
