/*
 * Edits the field pairs of an interlink map in a two-column grid, with one row per
 * source-to-target pair and a toolbar button that deletes the selected rows. The constructor
 * stores the providers and the map first, because the inner grid reads the map through getMap
 * while it is being built and uses it as its row list. The column models from buildColumns read
 * sourceProvider and targetProvider each time a cell offers choices, so the setters change later
 * choices without rebuilding columns. The target column's choices are filtered by the data type of
 * the row's source field, so picking a source narrows the target list.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class InterLinkMapEditPanel extends JPanel implements ActionListener
{

	/**
	 * Supplies the delete button's text and the two column headers.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.InterLinkMapEditPanel");

	public Sandbox sandbox;

	public FieldListProvider sourceProvider;

	public FieldListProvider targetProvider;

	/**
	 * Its field pairs are the grid's rows; it is assigned before fieldGrid is created.
	 */
	private InterLink.Map map;


	private ExtJButton deleteButton = new ExtJButton(
			ImageUtil.getIcon("delete.png"));
	private FieldGrid fieldGrid;
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private ExtJToolBar toolBar = new ExtJToolBar();



	public InterLinkMapEditPanel(Sandbox sandbox, FieldListProvider sourceProvider, FieldListProvider targetProvider, InterLink.Map map)
	{
		this.sandbox = sandbox;
		this.sourceProvider = sourceProvider;
		this.targetProvider = targetProvider;
		this.map = map;

		// Must come after map is assigned, because FieldGrid's constructor passes getMap(this) to
		// its superclass.
		fieldGrid = new FieldGrid(buildColumns(sandbox));
		fieldGrid.setResizeMode(5);
		// Layout failures are reported and swallowed, so the panel is still built, possibly
		// without its toolbar or grid added.
		try
		{
			layoutComponents();
		} catch (Exception ex)
		{
			ErrorProcessing.reportError(ex, "Initialization error in InterLinkMapPanel");
		}

		// The panel handles its own button, and actionPerformed filters on the event source.
		deleteButton.addActionListener(this);
	}


	private void layoutComponents() throws Exception
	{
		deleteButton.setNameFromBundle(resourceBundle, "bDelete");
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(deleteButton);

		setLayout(layout);

		// The toolbar in row 0 has no vertical weight and only horizontal fill, so it stays one
		// button high; the grid in row 1 has both weights at 1.0 and fills both ways, taking all
		// spare space.
		add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		add(fieldGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Takes effect on the next cell edit, since the source column model reads this field when it
	 * builds the choice list.
	 */
	public void setSourceProvider(FieldListProvider provider)
	{
		this.sourceProvider = provider;
	}


	public void setTargetProvider(FieldListProvider provider)
	{
		this.targetProvider = provider;
	}

	/** Ends a cell edit in progress in the mapping grid, so its value is stored in the map. */
	public boolean commitEdits()
	{
		return fieldGrid.stopEditing();
	}

	/**
	 * False while any row lacks a source or target field, including a freshly added blank row.
	 */
	public boolean isDataValid()
	{
		return fieldGrid.isDataValid();
	}

	/**
	 * Enable or disable all the child components
	 */
	public void setEnabled(boolean flag)
	{
		// Only the grid and the delete button are switched; the panel's own enabled state is left
		// as it was.
		fieldGrid.setEnabled(flag);
		deleteButton.setEnabled(flag);
	}


	/**
	 * Catch delete button.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == deleteButton)
		{
			// Removal goes through the grid, which uses the map as its row list.
			fieldGrid.removeSelectedRows();
		}
	}

	/**
	 * Each column model reads and writes one side of the InterLink.FieldMap row it is given.
	 */
	public List buildColumns(Sandbox sandbox)
	{
		ArrayList cols = new ArrayList();

		// Source choices are any field from sourceProvider that passes the flag test, with no type
		// filter and no option-one rule.
		CategoryFieldColumnObjectModel sourceModel = new CategoryFieldColumnObjectModel()
		{
			public FieldListProvider[] getProviders(Object row)
			{
				return new FieldListProvider[]{sourceProvider};
			}

			public Field getField(Object row)
			{
				return ((InterLink.FieldMap) row).getSourceField();
			}

			public void setField(Object row, Field f)
			{
				((InterLink.FieldMap) row).setSourceField(f);
			}

			// Builds a new criteria on each call with no reference field, so the source choices do
			// not depend on the row.
			public Criteria getCriteria(Object row)
			{
				return new InterlinkFieldCriteria(false, null);
			}

			// Neither column lets the user create a field or leave the cell empty, and createField
			// returns null.
			public boolean allowsNewField(Object row)
			{
				return false;
			}

			public ExpressionField createField(Object row, FieldListProvider providers)
			{
				return null;
			}

			public boolean allowsEmpty(Object row)
			{
				return false;
			}
		};


		// Target choices come from targetProvider and are narrowed by the row's current source
		// field.
		CategoryFieldColumnObjectModel targetModel = new CategoryFieldColumnObjectModel()
		{
			public FieldListProvider[] getProviders(Object row)
			{
				return new FieldListProvider[]{targetProvider};
			}

			public Field getField(Object row)
			{
				return ((InterLink.FieldMap) row).getTargetField();
			}

			public void setField(Object row, Field f)
			{
				((InterLink.FieldMap) row).setTargetField(f);
			}

			public Criteria getCriteria(Object row)
			{
				// Example: if the row's source field has data type D, only target fields of type D
				// that are not option one are accepted. With a null row there is no type filter.
				return new InterLinkMapEditPanel.InterlinkFieldCriteria(true, row != null ? ((InterLink.FieldMap) row).getSourceField() : null);
			}

			public boolean allowsNewField(Object row)
			{
				return false;
			}

			public ExpressionField createField(Object row, FieldListProvider providers)
			{
				return null;
			}

			public boolean allowsEmpty(Object row)
			{
				return false;
			}
		};

		cols.add(new CategoryFieldColumnObjectModel.FieldColumn(sandbox, resourceBundle, "SrcCol", "fldOther.dlgEditInterlink.Source", sourceModel)
		{
			// Source cells are editable on every row.
			public boolean isEditable(Object row)
			{
				return true;
			}
		});

		cols.add(new CategoryFieldColumnObjectModel.FieldColumn(sandbox, resourceBundle, "TargetCol", "fldOther.dlgEditInterlink.Target", targetModel)
		{
			public boolean isEditable(Object row)
			{
				// Target cells need an existing row object, because their criteria is read from
				// that row's source field.
				return row != null;
			}
		});

		return cols;

	}

	/**
	 * Static access to the panel's map, used in FieldGrid's superclass call.
	 */
	public static InterLink.Map getMap(InterLinkMapEditPanel panel)
	{
		return panel.map;
	}

	public class FieldGrid extends DefaultRowObjectListGrid
	{
		public FieldGrid(List columns)
		{
			// The map supplies the rows; the two boolean arguments go to DefaultRowObjectListGrid
			// unchanged.
			super(
				com.selsaza.psnext.framework.InterLinkMapEditPanel.getMap(com.selsaza.psnext.framework.InterLinkMapEditPanel.this),
				columns, false, true);
			setGridName("gridInterlinkSourceTarget");

			GridColumnModel model = getGridColumnModel();
			// Column 0 is the source and column 1 is the target, in the order buildColumns adds
			// them.
			model.setColumnWidth(0, 128);
			model.setColumnWidth(1, 128);

			setFillerMode(2);

			setResizeMode(4);
			setColumnResizeMode(2);
		}


		/** Whether every mapping row names both a source and a target field (neither column allows empty). */
		public boolean isDataValid()
		{
			// Returns false at the first row missing either field; an empty map counts as valid.
			for (Object row : getRows())
			{
				InterLink.FieldMap fieldMap = (InterLink.FieldMap) row;
				if (fieldMap.getSourceField() == null || fieldMap.getTargetField() == null)
					return false;
			}
			return true;
		}

		/**
		 * New rows start with neither field set, so isDataValid stays false until the user fills
		 * both cells.
		 */
		public Object createRowObject()
		{
			return new InterLink.FieldMap(null, null);
		}

	}

	/**
	 * Filters the fields offered in a column; targetFlag and referenceField switch on the
	 * target-side rules.
	 */
	class InterlinkFieldCriteria implements Criteria
	{
		public boolean targetFlag;

		public Field referenceField = null;

		public InterlinkFieldCriteria(boolean tf, Field refField)
		{
			targetFlag = tf;
			referenceField = refField;
		}

		/**
		 * Rules run in order. Non-Field objects are rejected, then field.hasFlags(8203) must hold,
		 * then a set reference field demands the same data type, and for targets an option-one
		 * field is rejected.
		 */
		public boolean accepts(Object o)
		{
			if (o instanceof Field)
			{
				Field field = (Field) o;

				if (!field.hasFlags(8203))
				{
					return false;
				}

				//  If a reference field is set, filter out anything that is not
				//  the same type
				if (referenceField != null && field.getDataType() != referenceField.getDataType())
				{
					return false;
				}

				//  Disallow target fields that are option one of
				//  a single choice field
				if (targetFlag)
				{
					return !field.isOptionOne();
				}

				return true;
			}
			return false;
		}

		public Object clone()
		{
			// The copy shares the same reference field object and only carries over the flag and
			// that reference.
			return new InterLinkMapEditPanel.InterlinkFieldCriteria(this.targetFlag, this.referenceField);
		}

	}



}
