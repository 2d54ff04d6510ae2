/*
 * Edits a long text cell through a dialog. Pressing the button reads the editor's text and shows
 * it in a TextAreaDialog. On confirmation it writes the text to the field of the edited row inside
 * one undo step, then refreshes the grid cell, or reverts it if the write fails. When there is no
 * provider or field, it puts the text back into the text editor and commits.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.fieldengine.FieldFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cell editor for memo (long text) fields: a text editor with a button that opens the text in a
 * multi-line dialog and writes the edited text back to the field (or to the text editor when the
 * cell has no field data provider). Without a container the button's owner handles it.
 */
public class MemoFieldGridCellEditor extends GridCellWithButtonEditor implements ActionListener {
	private FieldCellEditorContainer container;
	private Field field;
	private String title;

	/**
	 * The button listener is added only when there is a container, which is why actionPerformed
	 * uses container without a null check. The title falls back to the field's name, then to an
	 * empty string.
	 */
	public MemoFieldGridCellEditor(FieldCellEditorContainer container, Field field, String title) {
		super(new FieldGridTextEditor(container != null ? container.getSandbox() : null));
		this.container = container;
		this.field = field;
		this.title = title != null ? title : (field != null ? field.getName() : "");
		if (container != null)
			getButton().addActionListener(this);
	}

	public MemoFieldGridCellEditor(FieldCellEditorContainer container, Field field) {
		this(container, field, null);
	}

	public ExtJButton getEditButton() {
		return getButton();
	}

	public Field getField() {
		return field;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null value is shown as an empty text.
		Object value = getEditor().getValue3();
		TextAreaDialog dialog = new TextAreaDialog(Client.getMainFrame(), title, value == null ? "" : value.toString());
		dialog.show();
		// Any result other than 1 closes the editor and leaves the field untouched.
		if (dialog.getResult() != 1) {
			closeEditor();
			return;
		}
		String text = dialog.getText();
		// The container's provider comes first. Only when it has none is the grid model asked for
		// the provider of the edit row and column, and only when that model is a
		// FieldGridDataModel.
		FieldDataProvider dataProvider = container.getFieldDataProvider();
		FieldGridDataModel dataModel = null;
		if (container.getGrid() != null) {
			GridDataModel tm = container.getGrid().getDataModel();
			if (tm instanceof FieldGridDataModel) {
				dataModel = (FieldGridDataModel) tm;
				if (dataProvider == null)
					dataProvider = dataModel.getProvider(container.getGrid().getEditRow(), container.getGrid().getEditColumn(), true);
			}
		}
		// Without a provider or a field, the text goes back into the editor below instead.
		if (dataProvider != null && field != null) {
			try {
				// The undo type code comes from the grid model when there is one; otherwise it is
				// mapped from the provider's id.
				container.getSandbox().getUndoManager().beginEdit("Edit_Field",
						dataModel != null ? dataModel.getTypeCode()
								: MasterReport.ReportPanel.mapTypeCode(dataProvider.getFieldDataProviderId()));
				field.putData(container.getSandbox(), dataProvider, text, container.getSlot(), (FieldFormat) null);
				if (dataModel != null)
					dataModel.updateCell(dataProvider, container.getGrid().getEditRow(), container.getGrid().getEditColumn());
				container.getSandbox().getUndoManager().endEdit();
				notifyValueChanged();
				closeEditor();
			} catch (FieldPutDataException ex) {
				// endEdit is called on this path as well, so the undo step begun above is closed.
				// The cell is then put back from the provider, and the error is shown only when it
				// carries a message.
				container.getSandbox().getUndoManager().endEdit();
				if (dataModel != null)
					dataModel.revertCell(container.getGrid().getEditRow(), container.getGrid().getEditColumn(), dataProvider);
				if (ex.getMessage() != null)
					MessageDialog.showMessage(ex.getMessage(), 0);
			}
			// Returns so that the text is not also committed through the editor.
			return;
		}
		getEditor().setValue3(text);
		commitEdit();
	}
}
