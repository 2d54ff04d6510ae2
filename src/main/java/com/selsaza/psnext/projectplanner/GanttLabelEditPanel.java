/*
 * Edits Gantt chart label styles. A category combo picks one style from the style set. The filters
 * grid lists that style's field sets by filter, plus one blank row for adding a new one. The label
 * grid and font panel show the field set of the selected filter row. Selecting a row, switching
 * category, inserting and saving all first write the font panel's font back into the field set at
 * selectedIndex, since the font panel holds only the font being edited. save commits the checkbox
 * into the style set, drops empty sets and stops editing in both grids.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GanttLabelStyle.FieldSet;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public
class GanttLabelEditPanel
	extends	JPanel
	implements	ActionListener
{
public	static			ResourceBundle		resourceBundle				=
								ExtResourceBundle.forBaseName ("projectplanner.GanttLabelEditPanel");

private	static			GridColHeaderInfo	filterColHeader				=
								new GridColHeaderInfo (resourceBundle, "FilterCol");

// Names of the label regions.
public	static final	String[]			regionNames					= {
								resourceBundle.getString ("TopRgn"),
								resourceBundle.getString ("BottomRgn"),
								resourceBundle.getString ("LeftRgn"),
								resourceBundle.getString ("RightRgn")
							};

	public		Sandbox				sandbox						= null;
	public		GanttLabelStyleSet	styleSet					= null;
	/**
	 * Style of the category selected in categoryCombo; its field sets are the filter rows, and it
	 * is replaced whenever the category changes.
	 */
	public		GanttLabelStyle		labelStyle					= null;

// Boxes holding the filters grid and the label style grid.
	private		ExtJTitledPanel		filtersBox					= new ExtJTitledPanel ();
	private	ExtGridBagLayout		layout						= new ExtGridBagLayout ();
	private		ExtJTitledPanel		styleBox					= new ExtJTitledPanel ();

	private		FiltersGrid			filtersGrid					= null;
public		GanttLabelGrid		labelGrid					= null;
	private		ExtJButton			insertButton				= new ExtJButton ();
	private		ExtJToolBar			toolBar						= new ExtJToolBar ();
	private		ExtJButton			deleteButton				= new ExtJButton ();
	private		ExtGridBagLayout		filtersLayout				= new ExtGridBagLayout ();
public		ExtJComboBox		categoryCombo				= new ExtJComboBox ();
	private		ExtJLabel			categoryLabel				= new ExtJLabel ();
	private		ExtJLabel			fontLabel					= new ExtJLabel ();
	private		ExtJCheckBox		useChildStyle				= new ExtJCheckBox (resourceBundle,
														"Use_child_style_instead_of");
	private		FontPanel			fontPanel					= null;

	/**
	 * Row of the field set whose font the font panel currently shows; that font is written back to
	 * this row's field set before another is loaded, so selectRow updates this value last.
	 */
	private		int					selectedIndex				= 0;


public
GanttLabelEditPanel (Sandbox sandbox, GanttLabelStyleSet styleSet)
{
	this.sandbox = sandbox;
	this.styleSet = styleSet;

	// Style 1 matches wrappers[1], the category selected below, because combo position and style
	// index are used interchangeably in actionPerformed.
	labelStyle = styleSet.getStyle (1);

	// The third entry reuses the task category under its own label, so it offers the same fields
	// but, by its combo position, edits style 2.
	GanttStyleCategoryWrapper[] wrappers = {
		new GanttStyleCategoryWrapper (sandbox.getProjectCategory()),
		new GanttStyleCategoryWrapper (sandbox.getTaskCategory()),
		new GanttStyleCategoryWrapper (resourceBundle.getString ("Task_Data_Band"), sandbox.getTaskCategory())
	};

	categoryCombo.setModel (new DefaultComboBoxModel<> (wrappers));
	// Selected before this constructor attaches its action listener, so this selection does not
	// run actionPerformed.
	categoryCombo.setSelectedItem (wrappers[1]);

	filtersGrid = new FiltersGrid ();

	labelGrid = new GanttLabelGrid(sandbox, wrappers[1].getProvider(), null);

	FieldSet	fieldSet		= labelStyle.getFieldSet (0);

	// The font panel starts with the first field set's font, or a plain 12-point SansSerif font
	// when the style has no first field set.
	fontPanel = new FontPanel(
		(fieldSet != null) ? fieldSet.getFont() : new Font("SansSerif", Font.PLAIN, 12), false);

	// Any selection event this raises reaches selectRow, which uses labelGrid and fontPanel, so
	// both are built before this call.
	filtersGrid.selectCell (0, 0);
	// The checkbox mirrors styleSet.modified here, and save writes it back.
	useChildStyle.setSelected (styleSet.modified);

	selectedIndex = 0;

	// A layout failure is reported rather than thrown, and the listeners below are still attached.
	try
	{
		buildLayout();
	}	catch ( Exception ex ) {
		ErrorProcessing.reportWithContext(ex,
			"Initialization of GanttLabelEditPanel failed");
	}
	insertButton.addActionListener(this);
	deleteButton.addActionListener(this);
	categoryCombo.addActionListener(this);
} // GanttLabelEditPanel constructor.


private void
buildLayout()
	throws Exception

{
	// The buttons take their icon and tooltip from these actions; their clicks arrive through
	// actionPerformed, which tells them apart by event source.
	ExtAction	insertBefore	= new ExtAction(resourceBundle, "", "InsertBefore_Tip",
		ImageUtil.loadMenuIcon("insertbefore.png"));

	insertBefore.setPrimaryText("tbactionInsertRowBeforeDialog");
	insertButton.installAction(insertBefore);

	ExtAction	deleteAction	= new ExtAction(resourceBundle, "", "Delete_Tip",
		ImageUtil.loadMenuIcon("delete.png"));

	deleteAction.setPrimaryText("tbactionDeleteRowDialog");
	deleteButton.installAction(deleteAction);

	setLayout(layout);
	toolBar.setRequestFocusEnabled(false);
	toolBar.setBorderPainted(false);
	toolBar.setFloatable(false);
	toolBar.add(insertButton);
	toolBar.add(deleteButton);

	categoryLabel.setBundleText(resourceBundle, "CategoryLabel");
	categoryCombo.setName("cbCategory");
	categoryLabel.setLabelFor(categoryCombo);

	fontLabel.setBundleText(resourceBundle, "FontLabel");
	fontLabel.setLabelFor(fontPanel);

	filtersBox.setTitleFromBundle(resourceBundle, "FiltersBox");
	filtersBox.setLayout(filtersLayout);

	// Inside the filters box the toolbar sits in row 0 and the grid in row 1, where it takes all
	// extra space.
	filtersBox.add(toolBar, new GridBagConstraints(
		// col,	row,	width,	height,		weightx,	weighty, anchor, fill, insets, pad x,	pad y
		0,		0,		1,
			1, 0.0,		0.0,		GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets (0, 0, 6, 6), 0, 0));

	filtersBox.add(filtersGrid, new GridBagConstraints(
		0, 1,	1,
		1, 1.0,		1.0,   GridBagConstraints.CENTER,
		GridBagConstraints.BOTH , new Insets (0, 0, 0, 0), 0, 0));

	styleBox.setTitleFromBundle(resourceBundle, "StyleBox");
	styleBox.setLayout(new ExtGridBagLayout ());
	styleBox.add(labelGrid, new GridBagConstraints(
		// col, row, width, height,								weightx, weighty, anchor, fill,
		0,	1,		2, 1,	1.0,
		1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		// insets, pad x, pad y.
		new Insets(0, 0, 0, 0), 0, 0 ));
	styleBox.add(fontLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 0 ), 0, 0 ));
	styleBox.add(fontPanel, new GridBagConstraints(
		// col, row, width, height, weightx, weighty, anchor, fill,
		1,		2,		1,		1,		0.0,	0.0,		GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
		// insets, pad x, pad y.
		new Insets(4, 0, 4, 4), 0, 0 ));
	// Panel rows are the category label and combo, then the filters box, the style box and the
	// checkbox; both boxes have weight 1.0 so they share extra height.
	add(categoryLabel, new GridBagConstraints(
		// col, row, width, height, weightx, weighty, anchor, fill,
		0,	0,	1,	1,	0.0,	0.0,	GridBagConstraints.CENTER, GridBagConstraints.NONE,
		// insets, pad x, pad y.
		new Insets(6, 6, 6, 6), 0, 0));
	add(categoryCombo, new GridBagConstraints(
		// col, row, width, height, weightx, weighty, anchor, fill,
		1,	0,	1,	1,	0.0,	0.0,	GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		// insets, pad x, pad y.
		new Insets(6, 0, 6, 6), 0, 0));
	add(filtersBox, new GridBagConstraints(
		// col, row, width, height, weightx, weighty, anchor, fill,
		0,	1,	2,	1,	1.0,	1.0,	GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		// insets, pad x, pad y.
		new Insets(0, 6, 6, 6), 0, 0));
	add(styleBox, new GridBagConstraints(
		// col, row, width, height, weightx, weighty, anchor, fill,
		0,							2,			2,			1,			1.0,
		1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		// insets, pad x, pad y.
		new Insets(6, 6, 6, 6), 0, 0 ));
	add(useChildStyle, new GridBagConstraints(
		0,			  4,		3,	1, 1.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, new Insets(6, 0, 6, 6 ), 0, 0 ));
} // GanttLabelEditPanel.buildLayout.



@Override
public
void actionPerformed(ActionEvent evt)

{
	FieldSet	oldFieldSet;
	FieldSet	newFieldSet;

	// Writes the current font back, then inserts a new field set carrying that same font at the
	// selected filter row and shows it in the label grid.
	if(evt.getSource() == insertButton)
	{
		oldFieldSet = labelStyle.getFieldSet(selectedIndex);
		if(oldFieldSet != null)
			oldFieldSet.setFont(fontPanel.getCurrentFont());
		newFieldSet = new FieldSet();
		newFieldSet.setFont(fontPanel.getCurrentFont());
		labelStyle.insertFieldSet(filtersGrid.getSelectedRow(), newFieldSet);
		labelGrid.setFieldSet(labelStyle.getFieldSet(filtersGrid.getSelectedRow()));
		repaint();
	} else if(evt.getSource() == deleteButton) {
		int[] selectedRows = filtersGrid.getSelectedRows(false);

		// Removes from the highest index down so each removal leaves the lower indices valid; for
		// rows 1 and 3, removing 1 first would move the set at 3 to index 2.
		for (int rowIndex = selectedRows.length - 1; rowIndex >= 0; rowIndex--) {
			labelStyle.removeFieldSet(selectedRows[rowIndex]);
		}
		// After deletion, the field set now at the selected row, if any, is shown along with its
		// font.
		oldFieldSet = labelStyle.getFieldSet(filtersGrid.getSelectedRow());
		labelGrid.setFieldSet(oldFieldSet);
		if(oldFieldSet != null)
			fontPanel.setSelectedFont(oldFieldSet.getFont());
		repaint();
	}	else if(evt.getSource() == categoryCombo) {
			// save font for old category
			oldFieldSet = labelStyle.getFieldSet(selectedIndex);
			if(oldFieldSet != null)
				oldFieldSet.setFont(fontPanel.getCurrentFont());

			// Combo position doubles as style index: project 0, task 1, task data band 2.
			labelStyle = styleSet.getStyle(categoryCombo.getSelectedIndex());

			GanttStyleCategoryWrapper selectedWrapper = (GanttStyleCategoryWrapper)categoryCombo.getSelectedItem();

			labelGrid.setFieldProvider (selectedWrapper.getProvider());

			// The same filter row stays selected, now read from the new style.
			newFieldSet = labelStyle.getFieldSet(filtersGrid.getSelectedRow());
			labelGrid.setFieldSet(newFieldSet);
			if(newFieldSet != null)
				fontPanel.setSelectedFont(newFieldSet.getFont());
			repaint();
	}
} // GanttLabelEditPanel.actionPerformed.

/**
 * Commits the pending font and option into the style set and stops editing in both grids.
 *
 * @return <code>true</code> if editor stops were successful.
 */
public boolean
save()
{
	boolean result = false;
	FieldSet oldFieldSet = labelStyle.getFieldSet(selectedIndex);

	if (oldFieldSet != null)
		oldFieldSet.setFont(fontPanel.getCurrentFont());

	styleSet.modified = useChildStyle.isSelected();
	styleSet.removeEmptySets();

	// Both grids must stop editing for a true result; the && skips the label grid when the filters
	// grid fails.
	if (filtersGrid.stopEditing() && labelGrid.stopEditing())
		result = true;

	return result;
}


public void
selectRow(int row)

{
// Make sure we update the current font when we move away from a valid filter.
	FieldSet oldFieldSet = labelStyle.getFieldSet(selectedIndex);

	if (oldFieldSet != null)
		oldFieldSet.setFont(fontPanel.getCurrentFont());

	// When the row has no field set, the label grid gets null and the font panel keeps its current
	// font.
	FieldSet newFieldSet = labelStyle.getFieldSet(row);

	labelGrid.setFieldSet(newFieldSet);
	if (newFieldSet != null)
		fontPanel.setSelectedFont(newFieldSet.getFont());
	labelGrid.repaint();
	selectedIndex = row;
} // GanttLabelEditPanel.selectRow.


/**
 * Static accessor the inner classes use to reach the panel's font panel.
 */
public static
FontPanel getFontPanel(GanttLabelEditPanel labelEditPanel)

{
	return labelEditPanel.fontPanel;
}


public static
GridColHeaderInfo getFilterColHeader()

{
	return filterColHeader;
}


/**
 * Provides the filter of a label field set. A missing field set is created here and
 * added to the style once its filter is set.
 */
protected
class FilterProvider
	implements	MutableExpressionProvider
{
// True when the field set was created here and is not yet part of the style.
	public	boolean		created		= false;

	/**
	 * Field set whose filter is read and written; stays null when the constructor receives an
	 * object that is not a FieldSet.
	 */
	public	FieldSet	fieldSet	= null;

public
FilterProvider(Object fieldSetOrClipboard)

{
	// A null argument means the row has no field set yet; a fresh one is made but not added to the
	// style until setExpression.
	if (fieldSetOrClipboard == null)
	{
		fieldSetOrClipboard = new FieldSet();
		created = true;
	}

	if (fieldSetOrClipboard instanceof FieldSet)
		fieldSet = (FieldSet)fieldSetOrClipboard;
} // FilterProvider constructor.


@Override
public
ExpressionField getExpression()

{
	return fieldSet.getFilterField();
}


@Override
public
boolean setExpression(ExpressionField filter)

{
	fieldSet.setFilterField((FilterField)filter);
	// A created field set is added to the style, shown in the label grid and given the font
	// panel's current font.
	if (created)
	{
		labelStyle.addFieldSet (fieldSet);
		labelGrid.setFieldSet (fieldSet);
		fieldSet.setFont(getFontPanel(GanttLabelEditPanel.this).getCurrentFont());
	}
	repaint();
	labelGrid.repaint();
	// Always reports success.
	return true;
}

} // GanttLabelEditPanel.FilterProvider.


public
class FiltersGrid
	extends	PopupMenuGrid
	implements	GridDataModel,
				GridSelectionListener
{
	/**
	 * One renderer shared by every cell.
	 */
	private	GridCellWithButtonRenderer	buttonRenderer;


public
FiltersGrid()

{
	super (
		null,
		null,
		null,
		false,
		true
	);

	// The grid is its own data model and its own selection listener.
	setDataModel((GridDataModel)this);
	setSelectionMode (2);

	buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
	addGridSelectionListener((GridSelectionListener)this);
}


@Override
public
boolean isCellEditable (int row, int column)

{
	return true;
}


@Override
public
GridCellRenderer getCellRenderer (int row, int column, Object value)

{
	return buttonRenderer;
} // GanttLabelEditPanel.FiltersGrid.getCellRenderer().


@Override
public
GridCellEditor getCellEditor (int row, int column, Object value)

{
	// A new editor per edit, bound to the selected category's provider and to a FilterProvider for
	// that row's field set, which creates one when the row has none.
	return new
		FilterGridCellEditor (sandbox,
			((GanttStyleCategoryWrapper)categoryCombo.getSelectedItem()).provider,
			new FilterProvider(labelStyle.getFieldSet (row)),
			false);
} // GanttLabelEditPanel.FiltersGrid.getCellEditor().


@Override
public
Object getCellValue (int row, int column)

{
	FieldSet fieldSet = labelStyle.getFieldSet(row);

	if (fieldSet != null)
		return fieldSet.getFilterField();
	return null;
} // GanttLabelEditPanel.FiltersGrid.getCellValue().


@Override
public
boolean setCellValue(Object val, int rowIndex, int colIndex)

{
	// Mirrors FilterProvider.setExpression: a row without a field set gets a new one, added to the
	// style only when val is a FilterField; otherwise nothing changes and false is returned.
	FieldSet fieldSet = labelStyle.getFieldSet(rowIndex);
	boolean add = (fieldSet == null);

	if (fieldSet == null)
		fieldSet = new FieldSet();

	if (val instanceof FilterField)
	{
		fieldSet.setFilterField((FilterField)val);
		if (add)
		{
			labelStyle.addFieldSet(fieldSet);
			labelGrid.setFieldSet(fieldSet);
			fieldSet.setFont(getFontPanel(GanttLabelEditPanel.this).getCurrentFont());
		}
		repaint();
		labelGrid.repaint();
		return true;
	}

	return false;
}


@Override
public
boolean clear(int rowIndex, int colIndex)

{
	// Clearing a filter cell is refused.
	return false;
}


/**
 * For a style with 2 field sets this gives 3 rows: rows 0 and 1 show filters and row 2 is blank.
 */
@Override
public
int getNumRows()

{
	// One extra empty row for entering a new filter.
	return labelStyle.getFieldSetCount() + 1;
}


@Override
public
Object getRowHeaderValue (int rowIndex)

{
	return "";
}


@Override
public
int getNumColumns()

{
	return 1;
}


@Override
public
Object getColumnHeaderValue(int columnIndex)

{
	// Only column 0 exists, so any other index gets an empty header.
	if (columnIndex >=0 && columnIndex < getNumColumns())
		return filterColHeader.text;
	return "";
}


@Override
public
HelpInfo getColumnHeaderHelpInfo(int columnIndex)

{
	if (columnIndex >= 0 && columnIndex < getNumColumns())
		return new HelpInfo(filterColHeader);
	return null;
}


@Override
public
void onSelectionChanged(GridSelectionEvent evt)

{
	switch (evt.type)
	{
		case 1:
			// Only event type 1 is handled, and rows at or past getNumRows are ignored.
			if (evt.row < getNumRows())
				selectRow(evt.row);
			return;

		default:
			return;
	}
} // GanttLabelEditPanel.FiltersGrid.onSelectionChanged().

} // GanttLabelEditPanel.FiltersGrid


} // GanttLabelEditPanel.
