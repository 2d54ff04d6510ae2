/*
 * A modal dialog that edits a named list of filter expressions shown as grid rows. The caller's
 * FilterSet is cloned, and the grid works directly on that clone. On OK, the clone is copied back
 * into the caller's set, but only if it has no duplicates. FiltersGrid presents the set's entries
 * as RowItem objects holding a position and a field. Its FieldModel supplies the providers, builds
 * new filter expressions and writes edited fields back by index. After the dialog closes,
 * getFieldData tells the caller whether OK was accepted.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.framework.CategoryFieldColumnObjectModel;
import com.selsaza.psnext.framework.ExpressionGridCellEditor;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The GraphFiltersDialog provides the ability to edit a filter set.
 */
public class GraphFiltersDialog extends ExtJDialog implements ActionListener {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.GraphFiltersDialog");
	// These variables need to be exposed so that the variables
	// have a value within the filter model's methods.
	public Sandbox sandbox;
	/**
	 * The caller's set; it changes only through copyFrom when OK is accepted.
	 */
	public FilterSet filters;
	/**
	 * The copy the grid edits; Cancel discards it by simply closing.
	 */
	public FilterSet workingFilters;
	public Field field;
	/**
	 * Set to true only on an accepted OK.
	 */
	private boolean confirmed = false;
	// List of filters
	private FiltersGrid grid;
	private ExtJLabel nameLabel = new ExtJLabel(bundle, "_Name_");
	private PopupMenuTextField nameField = new PopupMenuTextField();
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton insertButton = new ExtJButton();
	private ExtJButton deleteButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();

	public GraphFiltersDialog(Sandbox sandbox, FilterSet filters, Field field) {
		super(Client.getMainFrame(), bundle, "Graph_Filters", true);
		this.sandbox = sandbox;
		this.field = field;
		this.filters = filters;
		// Cloning keeps grid edits away from the caller's set until OK.
		this.workingFilters = (FilterSet) filters.clone();
		// Must come after field is assigned, because the FiltersGrid constructor reads the
		// dialog's field to gather providers; it must also come before buildLayout, which adds the
		// grid.
		this.grid = new FiltersGrid(sandbox, workingFilters);
		buildLayout();
		nameField.setText(workingFilters.getLabel());
		pack();
		// Set the column width after pack is called
		grid.getGridColumnModel().moveColumn(1, 360);
		// All buttons share one listener, and actionPerformed tells them apart by event source.
		insertButton.addActionListener(this);
		deleteButton.addActionListener(this);
		okButton.addActionListener(this);
		helpButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	private void buildLayout() {
		// Left buttons
		ExtAction action = new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
		action.setPrimaryText("tbactionInsertRowBeforeDialog");
		insertButton.installAction(action);
		ExtAction delaction = new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		delaction.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(delaction);
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(insertButton);
		toolBar.add(deleteButton);
		nameField.setName("tfName");
		nameLabel.setLabelFor(nameField);
		// Dialog buttons
		GridLayout dlgLayout = new GridLayout(1, 3, 12, 12);
		JPanel dlgButtonBox = new JPanel();
		dlgButtonBox.setLayout(dlgLayout);
		okButton.setBundleText(bundle, "OK");
		cancelButton.setBundleText(bundle, "Cancel");
		helpButton.setBundleText(bundle, "_Help");
		// Bottom panel
		ExtGridBagLayout layout = new ExtGridBagLayout();
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(6, 6, 6, 6));
		panel.setLayout(layout);
		getContentPane().add(panel);
		// Pressing Enter activates OK.
		getRootPane().setDefaultButton(okButton);
		dlgButtonBox.add(okButton, null);
		dlgButtonBox.add(cancelButton, null);
		dlgButtonBox.add(helpButton, null);
		panel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		panel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		panel.add(toolBar, new GridBagConstraints(0, 2, 2, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
		// Only the grid has a vertical weight of 1, so it takes any extra height when the dialog
		// is resized.
		panel.add(grid, new GridBagConstraints(0, 3, 2, 1, 1.00, 1.00, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
		panel.add(dlgButtonBox, new GridBagConstraints(0, 4, 2, 1, 1.00, 0.00, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == okButton) {
			// When duplicates are found, the dialog stays open and nothing is copied back.
			if (workingFilters.hasDuplicates()) {
				MessageDialog.showNotice(bundle, "Duplicate_categories_found_");
			}
			else {
				// The label is set on the working copy before copyFrom, so the trimmed name
				// travels with the filters.
				workingFilters.setLabel(nameField.getText().trim());
				filters.copyFrom(workingFilters);
				confirmed = true;
				dispose();
			}
		}
		else if (evt.getSource() == cancelButton) {
			dispose();
		}
		else if (evt.getSource() == helpButton) {
			openHelp("dlgGraphFilters");
		}
		else if (evt.getSource() == insertButton) {
			// Repainting afterwards refreshes the dialog after the grid changes its rows.
			grid.replaceSelectedRow();
			repaint();
		}
		else if (evt.getSource() == deleteButton) {
			grid.removeSelectedRows();
			repaint();
		}
	}

	/**
	 * Returns true only after OK was accepted; it returns false after Cancel, or after the dialog
	 * was closed any other way.
	 */
	public boolean getFieldData() {
		return confirmed;
	}

	/********************************************
	 * Inner Classes
	 ********************************************/
	public class FiltersGrid extends DefaultRowObjectListGrid {
		// The FiltersGrid needs to remember the filter set so that
		// as a row is changed the row can be stored by the index.
		private FilterSet filterSet;
		private ArrayList columns;
		private CategoryFieldColumnObjectModel fieldModel;
		public FieldListProvider[] providers;

		public FiltersGrid(Sandbox sandbox, FilterSet aFilterSet) {
			super(aFilterSet, null, false, true);
			filterSet = aFilterSet;
			// Providers come from the dialog's field's provider ID; createRowObject uses
			// providers[0], so the list must not be empty.
			ArrayList list = GatherIteratorProvider.gatherList(sandbox, GraphFiltersDialog.this.field.getProviderId());
			providers = (FieldListProvider[]) list.toArray(new FieldListProvider[list.size()]);
			fieldModel = new FieldModel();
			columns = new ArrayList();
			// Overrides editability so the category cell can be edited on every row, including a
			// new one.
			columns.add(new CategoryFieldColumnObjectModel.CategoryColumn(bundle, "Category", "fldOther.dlgGraphFilters.Category", fieldModel) {
				@Override
				public boolean isEditable(Object rowObject) {
					return true;
				}
			});
			columns.add(new CategoryFieldColumnObjectModel.FieldColumn(sandbox, bundle, "Field", "fldOther.dlgGraphFilters.Filter", fieldModel) {
				@Override
				public boolean isEditable(Object rowObject) {
					return true;
				}

				@Override
				public ExpressionGridCellEditor createExpressionEditor(final Sandbox editorSandbox, FieldListProvider prov, CategoryFieldColumnObjectModel model, final RowObjectGrid rowGrid, final int rowIndex, Object rowObj) {
					// A null row object means the editor was opened past the last row, so a fresh
					// row is created for it.
					final Object p_initRow = rowObj == null ? rowGrid.createRowObject() : rowObj;
					final boolean newRow = rowObj == null;
					return new FilterGridCellEditor(editorSandbox, prov, new ExpressionProvider(p_initRow), model.getCriteria(p_initRow), false) {
						@Override
						public void onExpressionChanged(ExpressionField field) {
							// A new row is stored in the grid only once its expression changes, so
							// opening an editor on the blank row adds nothing by itself.
							if (newRow) {
								rowGrid.setRowObject(rowIndex, p_initRow);
								rowGrid.repaint();
							}
						}
					};
				}
			});
			setColumnObjects(columns);
			GridColumnModel model = getGridColumnModel();
			model.moveColumn(0, 128);
			model.moveColumn(1, 384);
			// Shows at least 2 rows and aims for 5 visible rows.
			setMinimumRowCount(2);
			setVisibleRowCount(5);
		}

		@Override
		public Object createRowObject() {
			// The new row's index equals the set's size, one past the last entry. Its field is a
			// default filter built from the first provider.
			return new RowItem(filterSet.size(), fieldModel.createField(null, (FieldListProvider) providers[0]));
		}

		@Override
		public void setRowObject(int index, Object rowObject) {
			// Appends when the index is at or past the end, otherwise inserts at that index. For
			// example, with 3 filters, index 3 appends and index 1 inserts, shifting the old
			// entries 1 and 2 down.
			if (index >= filterSet.size()) {
				filterSet.add(((RowItem) rowObject).field);
			}
			else {
				filterSet.add(index, ((RowItem) rowObject).field);
			}
		}

		@Override
		public Object getRowObject(int index) {
			// Null beyond the end is what createExpressionEditor treats as a new row.
			if (index >= filterSet.size()) {
				return null;
			}
			else {
				// The index is kept so that setField can later write the edited field back into
				// the same slot.
				return new RowItem(index, (Field) filterSet.get(index));
			}
		}

		public static FilterSet getFilterSet(FiltersGrid aGrid) {
			return aGrid.filterSet;
		}

		class FieldModel implements CategoryFieldColumnObjectModel {
			@Override
			public FieldListProvider[] getProviders(Object rowObject) {
				return providers;
			}

			@Override
			public Field getField(Object rowObject) {
				return ((RowItem) rowObject).field;
			}

			@Override
			public void setField(Object rowObject, Field field) {
				((RowItem) rowObject).field = field;
				// Writes into the set only for an index inside its range. A new row's index equals
				// the size, so only its RowItem changes until setRowObject adds it.
				int index = ((RowItem) rowObject).index;
				if ((index >= 0) && (index < getFilterSet(FiltersGrid.this).size())) {
					getFilterSet(FiltersGrid.this).set(index, field);
				}
			}

			@Override
			public Criteria getCriteria(Object rowObject) {
				return new DefaultFieldListProvider.FieldTypeCriteria(4);
			}

			@Override
			public boolean allowsNewField(Object rowObject) {
				return true;
			}

			@Override
			public ExpressionField createField(Object rowObject, FieldListProvider prov) {
				FilterFieldBuilder fBldr = new FilterFieldBuilder(GraphFiltersDialog.this.sandbox, prov);
				LinkedNodeList children = new LinkedNodeList();
				// A fresh filter starts with a single constant true child.
				children.add(new ConstantField(new FieldBooleanData(GraphFiltersDialog.this.sandbox, true)));
				return fBldr.buildFilter(null, ExpressionField.bracketFormulaName(), -1, 4, children, FieldDataOperator.getParentOperator());
			}

			@Override
			public boolean allowsEmpty(Object rowObject) {
				return false;
			}
		}
	}

	/**
	 * Pairs a filter field with its position in the filter set; that position lets edits be
	 * written back.
	 */
	static class RowItem {
		public int index;
		public Field field;

		public RowItem(int anIndex, Field aField) {
			index = anIndex;
			field = aField;
		}
	}
}
