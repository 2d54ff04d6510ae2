/*
 * Builds a cross-tab report block: the values of one field become columns, the values of another
 * become rows, and each intersection collects the data providers that fall into it, shown in a
 * grid inside a panel. ReportMatrix owns one MatrixParams, which holds every persisted setting:
 * header, cells, totals, sort modes and conditional styles. createPanel builds a MatrixGrid whose
 * ReportMatrixDataModel walks the block iterator once, filing each provider into MatrixCell lists
 * keyed by MatrixKey(column value, row value), including extra total keys. A data cell's value and
 * style are computed on first request and cached in its MatrixCell; the style comes from the first
 * ConditionalStyle whose MatrixFilter, compiled from MatrixFilterPhrase objects into an expression
 * field, yields true for that cell. loadContext must resolve the params against a sandbox before
 * createPanel reads them, which buildPanel does in that order; most other interface methods
 * forward to MatrixParams.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldMultiData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import unnamed.SandboxCommand;

/**
 * Report block whose persisted state is name, params, layout constraint and the two header counts;
 * grid, sandbox and blockIndex are transient and are rebuilt by createPanel, loadContext and
 * setPosition.
 */
public class ReportMatrix
	implements Externalizable, MasterReport.ReportGenerator, Header.HeaderDataProvider, StyleSheet.StyleSheetProvider, FormsHolder, ItemReferencer
{
	/**
	 * Resource bundle for the block title, total labels, placeholder texts and filter messages
	 * used throughout the class.
	 */
	public static final ResourceBundle BUNDLE_RESOURCES = ExtResourceBundle.getBundle("reports.ReportMatrix");

	public static final long serialVersionUID = -1958209432381259295L;

	/**
	 * Holds all matrix configuration; inner classes reach it through getParams, and the copy
	 * constructor deep-copies it so a copied block can be edited independently.
	 */
	private MatrixParams params;
	public String name = Report.strings.getString("Default_Name");

	/**
	 * Number of fixed rows or columns beyond the first; layoutPanel adds one to each because model
	 * row 0 and column 0 are always the header row and header column.
	 */
	public int headerColumns = 0, headerRows = 0;
	public ReportLayout.ReportLayoutConstraint layoutConstraint;

	/**
	 * Stays -1 until setPosition is called, and returns to -1 after deserialization because it is
	 * transient.
	 */
	private transient int blockIndex = -1;
	/**
	 * Replaced by a new MatrixGrid on every createPanel and cleared by refresh4; layoutPanel and
	 * MyPPIWrapper dereference it, so they need createPanel to have run first.
	 */
	private transient Grid grid;

	public JPanel panel;

	/**
	 * Set by the sandbox constructor, createPanel and loadContext; field reads in the data model
	 * and header documents use it, so it must be set before a panel is built.
	 */
	private transient Sandbox sandbox = null;
	public FieldIteratorProvider iteratorProvider;

	/**
	 * Needed by Externalizable; params stays null until readExternal fills it, so no other method
	 * may be called before that.
	 */
	public ReportMatrix()
	{
	}

	/**
	 * New blocks start with a 100 by 100 layout constraint and default params; params must exist
	 * before setFormat, which writes into it.
	 */
	public ReportMatrix(Sandbox sb)
	{
		sandbox = sb;
		layoutConstraint = new ReportLayout.ReportLayoutConstraint(100, 100);
		params = new MatrixParams(sb);
		setFormat(new FormatInfo());
	}

	/**
	 * Deep-copies params, format and layout constraint and names the copy through the
	 * ReportCopyName pattern; sandbox, grid and panel are not carried over, so the copy needs
	 * loadContext and createPanel before display.
	 */
	public ReportMatrix(ReportMatrix rcy)
	{
		params = new MatrixParams(rcy.params);
		name = MessageFormat.format(Report.strings.getString("ReportCopyName"), rcy.name);	
		layoutConstraint = (ReportLayout.ReportLayoutConstraint) rcy.layoutConstraint.clone();
		setFormat(new FormatInfo(rcy.getFormat()));
		headerColumns = rcy.headerColumns;
		headerRows = rcy.headerRows;
	}

	// MasterReport.ReportGenerator

	public void collectReports(FieldIteratorProvider sb, List results)
	{

	}

	/**
	 * Resolves the params against the sandbox before building the panel so the data model sees
	 * resolved fields; the results list is not used.
	 */
	public JPanel buildPanel(FieldIteratorProvider sb, List results)
	{
		loadContext(sb.getSandbox(), new MasterReport.ContextProvider());
		return createPanel(sb);
	}

	/**
	 * Stores the format inside params, so params must already be set.
	 */
	public void setFormat(FormatInfo i)
	{
		params.format = i;
	}

	/**
	 * Version 0 stream: version, name, params, layout constraint, then header columns and rows;
	 * readExternal reads the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		final int version = 0;

		out.writeInt(version);
		out.writeObject(name);
		out.writeObject(params);
		out.writeObject(layoutConstraint);
		out.writeInt(headerColumns);
		out.writeInt(headerRows);
	}

	/**
	 * The version number is read and ignored; every stream is read with the version 0 layout.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt();

		name = (String) in.readObject();

		params = (MatrixParams) in.readObject();

		// The layout entry may be a plain Rectangle instead of a constraint; that case is wrapped
		// in a new constraint with both flags false.
		Object layoutParam = in.readObject();
		if (layoutParam instanceof ReportLayout.ReportLayoutConstraint)
		{
			layoutConstraint = (ReportLayout.ReportLayoutConstraint) layoutParam;
		}
		else
		{
			layoutConstraint = new ReportLayout.ReportLayoutConstraint((Rectangle) layoutParam, false, false);
		}

		headerColumns = in.readInt();
		headerRows = in.readInt();
	}

	public void setIndex(int ind)
	{
	}

	/**
	 * Returns the index given to setPosition, or -1 if none was given.
	 */
	public int getPosition()
	{
		return blockIndex;
	}

	public void setPosition(int pos)
	{
		blockIndex = pos;
	}

	public ReportLayout.ReportLayoutConstraint getLayoutConstraint()
	{
		return layoutConstraint;
	}

	public String getTitleText()
	{
		return BUNDLE_RESOURCES.getString("Report_Matrix_Block");
	}

	/**
	 * Without a format the block reports white background and, below, black foreground.
	 */
	public Color getBackground2()
	{
		return getFormat() != null ? getFormat().background : Color.WHITE;
	}

	public Color getForeground()
	{
		return getFormat() != null ? getFormat().foreground : Color.BLACK;
	}

	/**
	 * Header documents with text become a read-only transparent text pane; an empty document
	 * yields an empty JLabel so the grid-bag cell still holds a component.
	 */
	public Component createDocumentComponent(ExtForumPostDocument doc, int alignment)
	{
		if (doc.getLength() > 0)
		{
			ExtJTextPane pane = new ExtJTextPane();
			// A caret whose adjustVisibility does nothing, so setting the document and selecting
			// text never scrolls the surrounding view to the caret.
			pane.setCaret(new DefaultCaret()
			{
				public void adjustVisibility(Rectangle nloc)
				{
				}
			});
			pane.setDocument(doc);
			// Left alignment needs no change; for other alignments all text is selected first
			// because setParagraphAttributes acts on the paragraphs of the selection, and false
			// merges the alignment into the existing attributes.
			if (alignment != StyleConstants.ALIGN_LEFT)
			{
				pane.select(0, pane.getDocument().getLength());
				SimpleAttributeSet sas = new SimpleAttributeSet(pane.getParagraphAttributes());
				StyleConstants.setAlignment(sas, alignment);
				pane.setParagraphAttributes(sas, false);
			}
			pane.setOpaque(false);
			pane.setEditable(false);
			pane.setEnabled(true);
			return pane;
		}
		return new JLabel();
	}

	/**
	 * Reports every loop as substituted, and the next method returns a single space for any
	 * substitution name, so placeholders in header text render blank.
	 */
	public boolean substituteLoop(ExtForumPostDocument doc, Collection blocks, int blockIndex)
	{
		return true;
	}

	public String getSubstitutionText(int ind, String name)
	{
		return " ";
	}

	/**
	 * Returns the provider at the given depth of the sandbox provider stack, or null when no stack
	 * exists; the sandbox must be set.
	 */
	public FieldDataProvider getFieldDataProvider(int ind)
	{
		if (sandbox.providerStack != null)
			return sandbox.providerStack.getCurrent(ind);
		else
			return null;
	}

	/**
	 * Column, row, page and total-page queries all answer -1; these values reach header documents
	 * built in createPanel.
	 */
	public int getCol()
	{
		return -1;
	}

	public int getPage()
	{
		return -1;
	}

	public int getRow()
	{
		return -1;
	}

	public int getTotalPages()
	{
		return -1;
	}

	public void setOwner(MasterReport parent)
	{

	}

	/**
	 * Reuses one panel across rebuilds by clearing its children, then lays out three header
	 * components and a new grid with ExtGridBagLayout.
	 */
	public JPanel createPanel(FieldIteratorProvider sb)
	{
		iteratorProvider = sb;
		sandbox = sb.getSandbox();
		if (panel == null)
			panel = new JPanel(new ExtGridBagLayout());
		else
			panel.removeAll();
		// The format's background applies only when its colorsSet flag is on; otherwise white.
		if (params.format.colorsSet)
			panel.setBackground(params.format.background);
		else
			panel.setBackground(Color.WHITE);
		// Left, center and right header components share grid cell (0,0) and overlap; only their
		// paragraph alignment separates the texts visually.
		panel.add(createDocumentComponent(params.header.buildLeftDocument(sandbox, this), StyleConstants.ALIGN_LEFT), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(createDocumentComponent(params.header.buildCenterDocument(sandbox, this), StyleConstants.ALIGN_CENTER), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(createDocumentComponent(params.header.buildRightDocument(sandbox, this), StyleConstants.ALIGN_RIGHT), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Constructing the grid builds a new data model, which runs the full pass over the block
		// iterator, so every createPanel recomputes the matrix.
		grid = new MatrixGrid(sb, getFormat());
		// The grid sits under the header in row 1 and, with weights 1.0, takes all extra space.
		panel.add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Must follow createPanel because it uses the grid; for example headerRows 2 gives 3 fixed
	 * rows, the model's header row plus two more, and the selection is then cleared.
	 */
	public void layoutPanel()
	{
		grid.updateLayout();
		grid.setFixedRowCount(headerRows + 1);
		grid.setFixedColumnCount(headerColumns + 1);
		grid.setSelection(-1, -1, -1, -1);
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public FormatInfo getFormat()
	{
		return params.format;
	}

	// orders blocks by their position in the layout
	public double getSortKey()
	{
		return (5.0 * 100000.0 + layoutConstraint.y) * 100000.0 + layoutConstraint.x;
	}

	/**
	 * Looks up or creates the cell for the pair (cp1 column value, cp2 row value); a new cell
	 * whose key holds a TotalsObject starts with that total's style, checked row side first, so a
	 * grand total cell gets the row total style until the model constructor replaces it.
	 */
	public static void addToCell(HashMap cells, FieldDataProvider fdp, Object cp1, Object cp2)
	{
		MatrixKey key = new MatrixKey(cp1, cp2);
		MatrixCell cell = (MatrixCell) cells.get(key);

		if (cell == null)
		{
			cell = new MatrixCell();
			if (cp2 instanceof TotalsObject)
			{
				cell.cell = ((TotalsObject) cp2).cell;
			}
			else if (cp1 instanceof TotalsObject)
			{
				cell.cell = ((TotalsObject) cp1).cell;
			}
			cells.put(key, cell);
		}

		// Each call appends the provider, so one provider added under four keys appears in four
		// cell lists.
		cell.add(fdp);
	}

	/**
	 * Equal type codes are always comparable; across different codes only the pairs 5 and 7, 0 and
	 * 1, and two FieldStringData values count as comparable.
	 */
	public static boolean areComparable(FieldData fd1, FieldData fd2)
	{
		if (fd1.getTypeCode() != fd2.getTypeCode())
		{
			if ((fd1.getTypeCode() == 5 || fd1.getTypeCode() == 7) && (fd2.getTypeCode() == 5 || fd2.getTypeCode() == 7))
				return true;
			if (fd1 instanceof FieldStringData && fd2 instanceof FieldStringData)
				return true;
			if ((fd1.getTypeCode() == 0 || fd1.getTypeCode() == 1) && (fd2.getTypeCode() == 0 || fd2.getTypeCode() == 1))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Hash key for a (column, row) pair; both parts take part in equals and hashCode, so neither
	 * may be null, and setKeys makes the key reusable for lookups.
	 */
	static class MatrixKey
	{
		public Object first, second;

		public MatrixKey(Object cp1, Object cp2)
		{
			setKeys(cp1, cp2);
		}

		/**
		 * Returns the key itself so a lookup can call setKeys inside the map get.
		 */
		public Object setKeys(Object cp1, Object cp2)
		{
			first = cp1;
			second = cp2;
			return this;
		}

		public boolean equals(Object obj)
		{
			return obj instanceof MatrixKey && ((MatrixKey) obj).first.equals(first) && ((MatrixKey) obj).second.equals(second);
		}

		public int hashCode()
		{
			// Shifting the second hash keeps swapped pairs apart; with hashes 1 and 2, (1,2) gives
			// 1 ^ 4 = 5 while (2,1) gives 2 ^ 2 = 0.
			return (first.hashCode() ^ (second.hashCode() << 1));
		}
	}

	/**
	 * Grid model for the matrix: row 0 and column 0 are headers, so grid row r and column c map to
	 * rowValues[r-1] and columnValues[c-1]; all data is gathered in the constructor.
	 */
	public class ReportMatrixDataModel implements GridDataModel, Externalizable
	{
		public static final long serialVersionUID = 2146713312125467287L;

		public FieldIteratorProvider iteratorProvider;
		/**
		 * Maps a MatrixKey of (column value, row value) to the MatrixCell holding that
		 * intersection's providers; getCellValue also adds cells here for empty intersections.
		 */
		public HashMap cellMap = new HashMap();
		/**
		 * Distinct axis values in display order; when a total name is set, its TotalsObject is the
		 * last entry.
		 */
		public Object columnValues[], rowValues[];
		public Slot slot;

		/**
		 * One key reused for every getCell lookup; its contents change on each call, so it must
		 * never be stored as a map key.
		 */
		public MatrixKey lookupKey = new MatrixKey(null, null);
		public MatrixCell lookupCell = new MatrixCell();


		/**
		 * Writes only the axis values and the slot; cellMap and iteratorProvider are not part of
		 * the stream.
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			final int version = 0;
			out.writeInt(version);

			out.writeObject(columnValues);
			out.writeObject(rowValues);
			out.writeObject(slot);
			
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();

			columnValues = (Object[]) in.readObject();
			rowValues = (Object[]) in.readObject();
			slot = (Slot) in.readObject();
		}

		/**
		 * Builds the whole matrix eagerly: chooses the slot and schedule, reads the axis values of
		 * every provider, fills cellMap and then fixes the axis arrays.
		 */
		public ReportMatrixDataModel(FieldIteratorProvider sb)
		{
			iteratorProvider = sb;

			// A total whose name is null yields no TotalsObject, which turns off that total row or
			// column.
			TotalsObject rowTotal = TotalsObject.create(params.getRowTotalName(), params.rowTotalCell);
			TotalsObject columnTotal = TotalsObject.create(params.getColumnTotalName(), params.columnTotalCell);

			// The grand total needs hasTotals plus both a row and a column total.
			boolean showGrandTotal = params.hasTotals && rowTotal != null && columnTotal != null;

			// With no effective view there is no data: a 3 by 3 placeholder of X1..X3 and Y1..Y3
			// is shown and cellMap stays empty, so every data cell goes through the empty-cell
			// path.
			if (params.getEffectiveViewId() == -1)
			{
				columnValues = new String[] { "X1", "X2", "X3" };
				rowValues = new String[] { "Y1", "Y2", "Y3" };
			}
			else
			{
				slot = sb.getSlot();


				WorkSchedule workSchedule = null;
				// Date blocks initialise their range before the schedule is read and clear
				// asOfTime; non-date blocks with a positive asOfTime drop the slot, so field reads
				// run without one.
				if (params.isDateBlock())
				{
					params.initRange(sandbox, slot, true);
					if (params.schedule != null)
						workSchedule = params.schedule;
					if (sb.asOfTime > 0)
						sb.asOfTime = 0;
				}
				else
				if (sb.asOfTime > 0)
				{
					slot = null;
				}

				// The provider's schedule is set on every build, to null unless a date block
				// supplied one.
				sb.setSchedule(workSchedule);
				
				// Level 0 is the field of the header cell, level 1 the optional sort field whose
				// value orders that axis.
				Field columnField = params.getColumnField(0);
				Field columnOrderField = params.getColumnField(1);

				Field rowField = params.getRowField(0);
				Field rowOrderField = params.getRowField(1);

				// A missing axis field is replaced by a constant string field, so every provider
				// falls into one row or column labelled with the UNKNOWN_FIELD text.
				if (rowField == null)
				{
					rowField = new ConstantField(new FieldStringData(null, BUNDLE_RESOURCES.getString("UNKNOWN_FIELD")));
				}

				if (columnField == null)
				{
					columnField = new ConstantField(new FieldStringData(null, BUNDLE_RESOURCES.getString("UNKNOWN_FIELD")));
				}

				// createSet decides ordering and duplicate handling for each axis.
				Set rowDupSet = createSet(rowField, params.rowSortMode);
                Set columnDupSet = createSet(columnField, params.columnSortMode);


				ExtIterator viewIterator = sb.blockIterator(params);

				
				while (viewIterator.hasNext())
				{
					FieldDataProvider fdp = (FieldDataProvider) viewIterator.next();

					try
					{
						FieldData columnValue;

						// When the field belongs to the provider's own kind it is read directly;
						// otherwise getDataForced aggregates over an iterator from buildIterator
						// using the header cell's operator.
						if (fdp != null && columnField.getProviderId() == fdp.getFieldDataProviderId())
						{
							columnValue = columnField.getDataChecked(sandbox, fdp, slot);

							if (columnOrderField != null)
							{
								// The sort field's value is paired with the header value in
								// OrderedMatrixData, order value first, so sorting can use it
								// while format2 displays only the header value.
								columnValue = new OrderedMatrixData(sandbox, columnOrderField.getDataChecked(sandbox, fdp, slot), columnValue);
							}
						}
						else
						{
							columnValue = columnField.getDataForced(sandbox, fdp, slot, sb.buildIterator(fdp, columnField.getProviderId(), null), params.getColumnHeaderCell().getOperator());


							if (columnOrderField != null)
							{
								columnValue = new OrderedMatrixData(sandbox, columnOrderField.getDataForced(sandbox, fdp, slot, sb.buildIterator(fdp, columnField.getProviderId(), null), params.getColumnHeaderCell().getOperator()), columnValue);
							}
						}

						FieldData rowValue;

						if (fdp != null && rowField.getProviderId() == fdp.getFieldDataProviderId())
						{
							rowValue = rowField.getDataChecked(sandbox, fdp, slot);
							if (rowOrderField != null)
							{
								rowValue = new OrderedMatrixData(sandbox, rowOrderField.getDataChecked(sandbox, fdp, slot), rowValue);
							}
						}
						else
						{
							rowValue = rowField.getDataForced(sandbox, fdp, slot, sb.buildIterator(fdp, rowField.getProviderId(), null), params.getRowHeaderCell().getOperator());
							if (rowOrderField != null)
							{
								rowValue = new OrderedMatrixData(sandbox, rowOrderField.getDataForced(sandbox, fdp, slot, sb.buildIterator(fdp, rowField.getProviderId(), null), params.getRowHeaderCell().getOperator()), rowValue);
							}
						}


						// Each provider goes into its own cell and, where enabled, the row total
						// cell, the column total cell and the grand total cell.
						addToCell(cellMap, fdp, columnValue, rowValue);
						if (rowTotal != null)
							addToCell(cellMap, fdp, columnValue, rowTotal);
						if (columnTotal != null)
							addToCell(cellMap, fdp, columnTotal, rowValue);
						if (showGrandTotal)
							addToCell(cellMap, fdp, columnTotal, rowTotal);

						// The sets drop repeated values, by equals for a LinkedHashSet or by the
						// comparator for a TreeSet, so each distinct value gets one row or column.
						columnDupSet.add(columnValue);
						rowDupSet.add(rowValue);
					}
					catch (FieldGetDataException e)
					{
						;
					}
				}

				// The array gets one extra slot and toArray fills the first ones; with 3 distinct
				// columns the array has length 4 and index 3 holds the column total.
				if (columnTotal != null)
				{
					columnValues = new Object[columnDupSet.size() + 1];
					columnDupSet.toArray(columnValues);
					columnValues[columnValues.length - 1] = columnTotal;
				}
				else
				{
					columnValues = columnDupSet.toArray();
				}

				if (rowTotal != null)
				{
					rowValues = new Object[rowDupSet.size() + 1];
					rowDupSet.toArray(rowValues);
					rowValues[rowValues.length - 1] = rowTotal;
				}
				else
				{
					rowValues = rowDupSet.toArray();
				}

				// The grand total intersection takes the grand total style; it is absent only when
				// no provider reached it.
				if (showGrandTotal)
				{
					MatrixKey key = new MatrixKey(columnTotal, rowTotal);
					MatrixCell cell = (MatrixCell) cellMap.get(key);
					if (cell != null)
					{
						cell.cell = params.grandTotalCell;
					}
				}
			}
		}

		/**
		 * Sort mode 0, or a field with no value iterator, gives a comparator-sorted TreeSet; mode
		 * 1 keeps the field's listed order in a LinkedHashSet; any other mode sorts the listed
		 * values. Seeded values stay on the axis even when no provider carries them.
		 */
		private Set createSet(Object groupField, int sortMode)
		{
			Set result = null;
			if (sortMode != 0)
			{
				Iterator cpIt = ((Field) groupField).getValueIterator();
				if (cpIt != null)
				{
					if (sortMode == 1)
						result = new LinkedHashSet();
					else
						result = new TreeSet(new GroupBySortIterator.FDComparator(sandbox));

					while (cpIt.hasNext())
					{
						Object next = cpIt.next();
						String strValue = next.toString();
						// Each listed value is stored as a FieldStringData of its toString text.
						result.add(new FieldStringData(sandbox, strValue));
					}
				}
			}

			if (result == null) // no sort mode or no value set
			{
				result = new TreeSet(new GroupBySortIterator.FDComparator(sandbox));
			}

			return result;
		}


		/**
		 * One extra row, and below one extra column, for the header.
		 */
		public int getNumRows()
		{
			return (rowValues.length + 1);
		}

		public int getNumColumns()
		{
			return (columnValues.length + 1);
		}

		/**
		 * Returns the cell only for r and c from 1 to the axis lengths, so header positions give
		 * null; it is also null when no provider fell into that intersection.
		 */
		public MatrixCell getCell(int r, int c)
		{
			if (c - 1 < columnValues.length && r - 1 < rowValues.length && c > 0 && r > 0)
			{
				MatrixCell result = (MatrixCell) cellMap.get(lookupKey.setKeys(columnValues[c - 1], rowValues[r - 1]));
				return result;
			}
			else
			{
				return null;
			}
		}

	/**
	 * @return definition of the cell, or null for the corner cell
	 */
		public Cell getCellDefinition(int r, int c)
		{
			if (r == 0)
			{
				if (c == 0)
				{
					return null;
				}
				else
				{
					return params.getColumnHeaderCell();
				}
			}

			if (c == 0)
			{
				return params.getRowHeaderCell();
			}
			else
			{
				return resolveCell(getCell(r, c));
			}
		}
		
		/**
		 * Resolves the style lazily and caches it on the cell; cells preset with a total style
		 * skip the filters, and a cell that matched nothing stays null, so the search repeats on
		 * the next call.
		 */
		public Cell resolveCell(MatrixCell matrixCell)
		{
			if (matrixCell != null)
			{
				if (matrixCell.cell == null)
				{
					matrixCell.cell = params.findCellStyle(sandbox, slot, matrixCell);
				}

				return matrixCell.cell;
			}
			else
				return null;
		}

		/**
		 * Returns header values or computes and caches a data cell's value; out-of-range positions
		 * give an empty string.
		 */
		public Object getCellValue(int r, int c)
		{
			if (c <= columnValues.length && r <= rowValues.length)
			{
				// header row
				if (r == 0)
				{
					if (c == 0)
					{
						return "";
					}
					else
					{
						// The header value's format is reset to the header cell's format on every
						// request.
						Object header = columnValues[c - 1];
						if (header instanceof FieldData)
							((FieldData) header).setFormat(params.getColumnHeaderCell().getFormat2());
						return header;
					}
				}

				// row headers
				if (c == 0)
				{
					Object header = rowValues[r - 1];
					if (header instanceof FieldData)
						((FieldData) header).setFormat(params.getRowHeaderCell().getFormat2());
					// Rendering the row header publishes the row value as the provider context,
					// and rendering a data cell publishes its column value as auxState, for field
					// evaluation during these calls.
					iteratorProvider.context = header;
					return header;
				}

				iteratorProvider.auxState = columnValues[c - 1];

				// the matrix cell
				MatrixCell mc = getCell(r, c);

				// An empty intersection shows the empty cell's field evaluated against Global with
				// no provider, iterator or operator; the result is stored in cellMap, so later
				// calls return the cached value.
				if (mc == null)
				{
					if (params.emptyCell != null)
					{
						Field colf = params.emptyCell.getField();

						if (colf != null)
						{
							MatrixCell cell = new MatrixCell();
							cell.value = "";
							cell.cell = params.emptyCell;

							ExtIterator masterIterator = null;
							FieldDataOperator fdo = null;
							Global global = sandbox.getGlobal();
							try
							{
								FieldData res = colf.getDataForced(sandbox, global, slot, masterIterator, fdo);
								if (res != null)
								{
									FieldFormat fmt = params.emptyCell.getFormat2();
									// The result is shown unless the format hides empty values and
									// the result is editable; otherwise the cached value stays the
									// empty string.
									if (fmt == null || !fmt.hidesEmpty() || !res.isEditable())
									{
										// List data gets the format applied to its items unless
										// the field's data type is 12; every other result takes
										// the format directly.
										if (res instanceof FieldListData && colf.getDataType() != 12 && fmt != null)
										{
											((FieldListData) res).setItemFormat(fmt);
										}
										else
										{
											res.setFormat(fmt);
										}
										cell.value = res;
									}
								}
							}
							catch (FieldGetDataException e)
							{
								;
							}

							cellMap.put(new MatrixKey(columnValues[c - 1], rowValues[r - 1]), cell);

							return cell.value;
						}
						else
						{
							return "";
						}
					}
					else
					{
						return "";
					}
				}

				// A cached value is returned unchanged; only a rebuild, which creates a new model,
				// recomputes it.
				if (mc.value != null)
				{
					return mc.value;
				}

				Cell style = resolveCell(mc);

				Field selectedField = style.getField();

				// A style without a field shows an empty string, which is cached.
				if (selectedField == null)
				{
					mc.value = "";
					return mc.value;
				}
				else
				{
					// Builds the member iterator that the field aggregates over; see getIterator
					// for when it is null or nested.
					ExtIterator masterIterator = getIterator(mc, selectedField, params.getEffectiveViewId());
					FieldDataOperator fdo = style.getOperator();
					FieldFormat fmt = style.getFormat2();

					FieldDataProvider rowCell = null;
					boolean hasMatch = false;

					// check whether at least one member matches
					if (slot != null)
					{
						Iterator it = mc.iterator();

						while (it.hasNext())
						{
							rowCell = (FieldDataProvider) it.next();
							if (selectedField.hasAnyMatch(sandbox, rowCell, slot, masterIterator, fdo))
							{
								hasMatch = true;
								break;
							}
						}

						if (!hasMatch)
						{
							mc.value = "";
							return mc.value;
						}
					}


					FieldData result;

					try
					{
						result = selectedField.getDataForced(sandbox, rowCell, slot, masterIterator, fdo);

						// A null result skips this check and is handled by the null check below.
						if (fmt != null && fmt.hidesEmpty() && result != null && result.isEditable())
						{
							return "";
						}

						if (result != null)
						{
							if (result instanceof FieldListData && selectedField.getDataType() != 12 && fmt != null)
							{
								((FieldListData) result).setItemFormat(fmt);
							}
							else
							{
								result.setFormat(fmt);
							}
						}
					}
					catch (FieldGetDataException e)
					{
						// A read failure is shown as the exception's reason text and cached like a
						// normal value.
						result = new FieldStringData(sandbox, e.getReason());
					}
					mc.value = result;

					return mc.value;
				}
			}
			else
			{
				return "";
			}
		}

		public Object getRowHeaderValue(int r)
		{
			return null;
		}

		public Object getColumnHeaderValue(int c)
		{
			return null;
		}

		public HelpInfo getColumnHeaderHelpInfo(int column)
		{
			return null;
		}

		public boolean setCellValue(Object value, int r, int c)
		{
			return false;
		}

		public boolean isCellEditable(int r, int c)
		{
			return false;
		}

		public boolean clear(int r, int c)
		{
			return false;
		}

		/**
		 * Returns null for constant or missing fields, provider id 0, or no member list; a field
		 * of the view's own kind iterates the members directly, and any other kind nests a summary
		 * group iterator under them.
		 */
		public ExtIterator getIterator(LinkedNodeList nl, Field selectedField, int viewDefinitionId)
		{
			if (selectedField instanceof ConstantField || selectedField == null || selectedField.getProviderId() == 0)
			{
				return null;
			}
			else
			{
				if (nl != null)
				{
					ExtIterator masterIterator = nl.nodeIterator();
					// Rewound so iteration starts at the first member.
					masterIterator.rewind();
					if (viewDefinitionId == selectedField.getProviderId())
					{
						return masterIterator;
					}
					else
					{
						return new BasicNestedIterator(masterIterator, iteratorProvider.summaryGroupProvider(selectedField.getProviderId(), params));
					}
				}
				else
				{
					return null;
				}
			}
		}
	}

	/**
	 * Supplies the provider list that a MatrixRefField iterates; MatrixFilter implements it with
	 * the cell being evaluated.
	 */
	interface FDPListProvider
	{
		LinkedNodeList getList();
	}

	/**
	 * Persisted configuration of one matrix block; it extends BasicBlock for the view and
	 * iteration settings and adds cells, totals, sorting and conditional styles.
	 */
	public static class MatrixParams extends BasicBlock
		implements Externalizable, OutlineNode, StyleSheet.StyleSheetProvider, ItemReferencer
	{
		public static final long serialVersionUID = -8205971364259160055L;

		public FormatInfo format;
		public Header header;

		/**
		 * The corner, data, total, upper-corner and empty cells each define a field, format and
		 * commands for one part of the grid.
		 */
		public Cell cornerCell;
		public Cell dataCell;

		/**
		 * The fields of these two cells are the column and row axis fields read by
		 * getColumnField(0) and getRowField(0).
		 */
		public Cell columnHeaderCell, rowHeaderCell;

		public Field columnSortField;
		public Field rowSortField;


		public LocalizableString rowTotalName;
		public LocalizableString columnTotalName;
		public boolean hasTotals;
		public Cell rowTotalCell;
		public Cell columnTotalCell;
		public Cell grandTotalCell;


		/**
		 * Sort modes follow createSet: 0 sorts naturally, 1 keeps the axis field's listed order,
		 * other values sort the listed values.
		 */
		public int rowSortMode;
		public int columnSortMode;

		public LocalizableString upperCornerName;
		public Cell upperCornerCell;

		public Cell emptyCell;

		public Color gridColor; 

		/**
		 * Ordered list of filter and style pairs; findCellStyle uses the first match, so list
		 * order is priority, and undo is enabled on the list.
		 */
		public LinkedNodeList conditionalStyles;

		public MatrixParams()
		{
		}

		/**
		 * New params show constant X and Y headers and one catch-all style; both total names are
		 * set, so a total row and column appear, while hasTotals stays false, so no grand total.
		 */
		public MatrixParams(Sandbox sb)
		{
			header = new Header("", false);
			cornerCell = new Cell();
			dataCell = new Cell();
			columnHeaderCell = new Cell(new ConstantField(new FieldStringData(sb, "X")), -1);
			rowHeaderCell = new Cell(new ConstantField(new FieldStringData(sb, "Y")), -1);
			conditionalStyles = new LinkedNodeList();
			conditionalStyles.setUndoEnabled(true);
			addConditionalStyle(sb, 0);

			rowTotalName = new LocalizableString(BUNDLE_RESOURCES.getString("TotalsLabel"));
			columnTotalName = new LocalizableString(BUNDLE_RESOURCES.getString("TotalsLabel"));

			columnSortMode = 0;
			rowSortMode = 0;
			columnSortField = null;
			rowSortField = null;

		}

		public BasicStyle getBaseStyle()
		{
			if (format != null)
			{
				return format.getStyleSheet();
			}
			else
				return null;
		}

		/**
		 * Inserts at idx a style with an empty filter, which buildField turns into constant true,
		 * and an empty text cell tied to this block's view id.
		 */
		public void addConditionalStyle(Sandbox sb, int idx)
		{
			Cell cond = new Cell(Cell.createTextField(sb, ""), -1);
			cond.fieldId = viewDefinitionId;
			conditionalStyles.add(idx, new ConditionalStyle(new MatrixFilter(sb), cond));
		}

		/** The filter of the conditional style at the given row of the style list, or null past its end. */
		public MatrixFilter getFilter(int row)
		{
			if (conditionalStyles == null || row < 0 || row >= conditionalStyles.size())
				return null;
			return ((ConditionalStyle) conditionalStyles.get(row)).filter;
		}

		public Cell getColumnHeaderCell()
		{
			return columnHeaderCell;
		}

		public Cell getRowHeaderCell()
		{
			return rowHeaderCell;
		}

		/**
		 * Level 0 reads the header cell's field and any other level the sort field; the setter
		 * below replaces the header cell's field in place.
		 */
		public Field getColumnField(int level)
		{
			if (level == 0)
				return columnHeaderCell.getField();
			else
				return columnSortField;
		}

		public void setColumnField(int level, Field field)
		{
			if (level == 0)
				columnHeaderCell.replaceField(field);
			else
				columnSortField = field;
		}

		public Field getRowField(int level)
		{
			if (level == 0)
				return rowHeaderCell.getField();
			else
				return rowSortField;
		}

		public void setRowField(int level, Field field)
		{
			if (level == 0)
				rowHeaderCell.replaceField(field);
			else
				rowSortField = field;
		}

		/**
		 * Checks styles in list order and returns the first whose filter is true for the cell, or
		 * null when none is.
		 */
		public Cell findCellStyle(Sandbox sb, Slot slot, MatrixCell cell)
		{
			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				if (style.filter.evaluate(sb, slot, cell))
					return style.cell;
			}
			return null;
		}

		/**
		 * Null when no name is set; a null name disables that total in the data model, and the
		 * setters create the string on demand.
		 */
		public String getRowTotalName()
		{
			if (rowTotalName != null)
				return rowTotalName.getValue();
			return null;
		}

		public void setRowTotalName(String name)
		{			
			if (rowTotalName == null)
				rowTotalName = new LocalizableString();
			rowTotalName.setValue(name);
		}

		public String getColumnTotalName()
		{
			if (columnTotalName != null)
				return columnTotalName.getValue();
			return null;
		}

		public void setColumnTotalName(String name)
		{
			if (columnTotalName == null)
				columnTotalName = new LocalizableString();
			columnTotalName.setValue(name);
		}

		/**
		 * Attaches the sandbox to the conditional style cells and to any total and empty cells.
		 */
		public void collectDataReferences(Sandbox sb, Collection collection)
		{
			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.cell.attachSandbox(sb, collection);
			}

			if (rowTotalCell != null)
				rowTotalCell.attachSandbox(sb, collection);
			if (columnTotalCell != null)
				columnTotalCell.attachSandbox(sb, collection);
			if (grandTotalCell != null)
				grandTotalCell.attachSandbox(sb, collection);
			if (emptyCell!=null)
				emptyCell.attachSandbox(sb, collection);			
		}

		public void applyToReport(MasterReport rep)
		{
			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.cell.attachReport(rep);
			}

			if (rowTotalCell != null)
				rowTotalCell.attachReport(rep);
			if (columnTotalCell != null)
				columnTotalCell.attachReport(rep);
			if (grandTotalCell != null)
				grandTotalCell.attachReport(rep);
			if (emptyCell != null)
				emptyCell.attachReport(rep);
		}

		/**
		 * BasicBlock copies its own state; copyFrom copies the rest.
		 */
		public MatrixParams(MatrixParams params)
		{
			super(params);
			copyFrom(params);
		}

		/**
		 * Cells, names and styles are duplicated so edits to the copy do not reach the source,
		 * while sort fields are shared by reference; upperCornerName is copied only when the
		 * source has one.
		 */
		public void copyFrom(MatrixParams params)
		{
			header = new Header(params.header);
			cornerCell = params.cornerCell.duplicate();
			dataCell = params.dataCell.duplicate();
			columnHeaderCell = params.columnHeaderCell.duplicate();
			columnSortField = params.columnSortField;
			rowHeaderCell = params.rowHeaderCell.duplicate();
			rowSortField = params.rowSortField;

			if (params.rowTotalName != null)
				rowTotalName = new LocalizableString(params.rowTotalName);
			else
				rowTotalName = null;

			if (params.columnTotalName != null)
				columnTotalName = new LocalizableString(params.columnTotalName);
			else
				columnTotalName = null;

			if (params.upperCornerName != null)
				upperCornerName = new LocalizableString(params.upperCornerName);

			hasTotals = params.hasTotals;
			gridColor = params.gridColor;

			if (params.upperCornerCell != null)
				upperCornerCell = params.upperCornerCell.duplicate();
			else
				upperCornerCell = null;

			if (params.rowTotalCell != null)
				rowTotalCell = params.rowTotalCell.duplicate();
			else
				rowTotalCell = null;

			if (params.columnTotalCell != null)
				columnTotalCell = params.columnTotalCell.duplicate();
			else
				columnTotalCell = null;

			if (params.grandTotalCell != null)
				grandTotalCell = params.grandTotalCell.duplicate();
			else
				grandTotalCell = null;

			if (params.emptyCell != null)
				emptyCell = params.emptyCell.duplicate();
			else
				emptyCell = null;			

			// The new style list gets undo enabled and deep copies of each source style, in the
			// same order.
			conditionalStyles = new LinkedNodeList();
			conditionalStyles.setUndoEnabled(true);

			for (Iterator i = params.conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				conditionalStyles.add(new ConditionalStyle(style));
			}

			columnSortMode = params.columnSortMode;
			rowSortMode = params.rowSortMode;
		}

		/**
		 * Version 4 stream written after the BasicBlock part; each later version only appends
		 * entries, and readExternal must read them in this order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);

			final int version = 4;
			out.writeInt(version);

			out.writeObject(format);
			out.writeObject(cornerCell);
			out.writeObject(dataCell);
			out.writeObject(columnHeaderCell);
			out.writeObject(rowHeaderCell);

			out.writeObject(conditionalStyles);

			//since v1
			out.writeObject(header);

			//since v2
			out.writeObject(rowTotalName);
			out.writeObject(rowTotalCell);
			out.writeObject(columnTotalName);
			out.writeObject(columnTotalCell);
			out.writeBoolean(hasTotals);
			out.writeObject(grandTotalCell);

			//since v3
			out.writeInt(rowSortMode);
			out.writeInt(columnSortMode);
			out.writeObject(upperCornerName);
			out.writeObject(upperCornerCell);
			out.writeObject(emptyCell);
			out.writeObject(gridColor);

			//since v4
			out.writeObject(columnSortField);
			out.writeObject(rowSortField);
		}

		/**
		 * Reads the version-dependent sections; entries missing from older streams receive
		 * defaults.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);

			final int versionNumber = in.readInt();

			format = (FormatInfo) in.readObject();

			cornerCell = (Cell) in.readObject();
			dataCell = (Cell) in.readObject();
			columnHeaderCell = (Cell) in.readObject();
			rowHeaderCell = (Cell) in.readObject();
			// The stored style list is used as read, with undo switched on again.
			conditionalStyles = (LinkedNodeList) in.readObject();
			conditionalStyles.setUndoEnabled(true);

			if (versionNumber > 0)
			{
				header = (Header) in.readObject();
			}
			else
			{
				header = new Header("", false);
			}

			if (versionNumber > 1)
			{
				// Older streams stored names as plain strings; these are wrapped in
				// LocalizableString.
				Object rowTotalNm = in.readObject();
				if (rowTotalNm instanceof String)
					rowTotalName = new LocalizableString((String) rowTotalNm);
				else
					rowTotalName = (LocalizableString) rowTotalNm;

				rowTotalCell = (Cell) in.readObject();

				Object colTotalNm = in.readObject();
				if (colTotalNm instanceof String)
					columnTotalName = new LocalizableString((String) colTotalNm);
				else
					columnTotalName = (LocalizableString) colTotalNm;

				columnTotalCell = (Cell) in.readObject();
				hasTotals = in.readBoolean();
				grandTotalCell = (Cell) in.readObject();
			}
			else
			{
				rowTotalName = null;
				rowTotalCell = null;
				columnTotalName = null;
				columnTotalCell = null;
				hasTotals = false;
				grandTotalCell = null;
			}


			if (versionNumber > 2)
			{
				rowSortMode = in.readInt();
				columnSortMode = in.readInt();

				Object uppNm = in.readObject();
				if (uppNm instanceof String)
					upperCornerName = new LocalizableString((String) uppNm);
				else
					upperCornerName = (LocalizableString) uppNm;

				upperCornerCell = (Cell) in.readObject();
				emptyCell = (Cell) in.readObject();
				gridColor = (Color) in.readObject();
			}
			else
			{
				columnSortMode = 0;
				// Streams before version 3 default the row axis to listed order and the column
				// axis to mode 0.
				rowSortMode = 1;
				upperCornerName = new LocalizableString();
				upperCornerCell = null;
				emptyCell = null;
				gridColor = null;
			}

			// Streams before version 4 leave both sort fields as they were, null after the no-arg
			// constructor.
			if (versionNumber > 3)
			{
				columnSortField = (Field) in.readObject();
				rowSortField = (Field) in.readObject();
			}
		}

		/**
		 * Collects translatable texts under keyPrefix; the upper corner name is offered only when
		 * not empty, and every present cell and style adds its own items.
		 */
		public void getLocalizableItems(Object report, long externalizationToken, String keyPrefix, List<LocalizableItem> results)
		{
			super.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			if (rowTotalName != null)
			{
				results.add(new LocalizableItem(report, externalizationToken, keyPrefix + ".TotalRowName", rowTotalName, false));
			}

			if (columnTotalName != null)
			{
				results.add(new LocalizableItem(report, externalizationToken, keyPrefix + ".TotalsColName", columnTotalName, false));
			}

			if (upperCornerName != null && !upperCornerName.isEmpty4())
			{
				results.add(new LocalizableItem(report, externalizationToken, keyPrefix + ".UpperCornerCellName", upperCornerName, false));
			}

			header.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			cornerCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);

			if (rowTotalCell != null)
				rowTotalCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			if (columnTotalCell != null)
				columnTotalCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			if (grandTotalCell != null)
				grandTotalCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			if (upperCornerCell != null)
				upperCornerCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			if (emptyCell != null)
				emptyCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			dataCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			columnHeaderCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			rowHeaderCell.getLocalizableItems(report, externalizationToken, keyPrefix, results);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.getLocalizableItems(report, externalizationToken, keyPrefix, results);
			}
		}

		/**
		 * True as soon as any part refers to the field, checking BasicBlock, header, cells, sort
		 * fields, styles and format in turn.
		 */
		public boolean matchesField(Field selectedField)
		{
			if (super.matchesField(selectedField))
				return true;

			if (header.referencesItem(selectedField))
				return true;

			if (cornerCell.refersToField(selectedField))
				return true;

			if (rowTotalCell != null && rowTotalCell.refersToField(selectedField))
				return true;

			if (columnTotalCell != null && columnTotalCell.refersToField(selectedField))
				return true;

			if (grandTotalCell != null && grandTotalCell.refersToField(selectedField))
				return true;

			if (emptyCell != null && emptyCell.refersToField(selectedField))
				return true;

			if (columnSortField != null && Field.refersTo(columnSortField, selectedField))
				return true;

			if (rowSortField != null && Field.refersTo(rowSortField, selectedField))
				return true;


			if (dataCell.refersToField(selectedField))
				return true;

			if (columnHeaderCell.refersToField(selectedField))
				return true;

			if (rowHeaderCell.refersToField(selectedField))
				return true;


			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				if (style.matchesField(selectedField))
					return true;
			}

			if (format != null && format.usesField(selectedField))
			{
				return true;
			}

			return false;
		}

		/**
		 * Gathers referenced fields under the mask; each filter contributes its compiled
		 * cachedField, which exists only after evaluate has built it and is cleared again by
		 * setContext.
		 */
		public void collectReferencedFields(Sandbox sb, int mask, Set collection)
		{
			super.collectReferencedFields(sb, mask, collection);

			columnHeaderCell.collectFields(sb, mask, collection);
			rowHeaderCell.collectFields(sb, mask, collection);

			if (rowTotalCell != null)
				rowTotalCell.collectFields(sb, mask, collection);
			if (columnTotalCell != null)
				columnTotalCell.collectFields(sb, mask, collection);
			if (grandTotalCell != null)
				grandTotalCell.collectFields(sb, mask, collection);
			if (emptyCell != null)
				emptyCell.collectFields(sb, mask, collection);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.cell.collectFields(sb, mask, collection);
				Cell.collectFieldsOf(style.filter.cachedField, mask, collection);
			}

			if (format != null)
				format.collectFields(mask, collection);

			if (columnSortField != null)
			{
				columnSortField.collectFields(mask, collection);
			}

			if (rowSortField != null)
			{
				rowSortField.collectFields(mask, collection);
			}
		}

		/**
		 * Gathers referenced field ids from the same parts, including each filter's compiled
		 * field.
		 */
		public void collectIds(Set set)
		{
			super.collectIds(set);
			columnHeaderCell.collectReferencedFields(set);
			rowHeaderCell.collectReferencedFields(set);

			if (rowTotalCell != null)
				rowTotalCell.collectReferencedFields(set);
			if (columnTotalCell != null)
				columnTotalCell.collectReferencedFields(set);
			if (grandTotalCell != null)
				grandTotalCell.collectReferencedFields(set);
			if (emptyCell != null)
				emptyCell.collectReferencedFields(set);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.cell.collectReferencedFields(set);
				Cell.collectFieldRefs(style.filter.cachedField, set);
			}

			if (format != null)
				format.collectIds(set);
		}

		/**
		 * The fixed cells are gathered in one array so nulls among the optional ones can be
		 * skipped.
		 */
		@Override
		public void collectStyleSheets(Sandbox sb, Map<Long, StyleSheet> map)
		{
			if (format != null)
				format.collectStyleSheets(map);
			Cell[] cells = { cornerCell, dataCell, columnHeaderCell, rowHeaderCell, rowTotalCell, columnTotalCell, grandTotalCell, emptyCell };
			for (int i = 0; i < cells.length; i++)
				if (cells[i] != null)
					cells[i].collectStyleSheets(sb, map);
		}

		/**
		 * Applies the id map to the format, every cell and each conditional style cell.
		 */
		public void remapItems(Sandbox sb, Map map)
		{
			if (format != null)
				format.remapItems(sb, map);
			cornerCell.applyMap(sb, map);
			dataCell.applyMap(sb, map);
			columnHeaderCell.applyMap(sb, map);
			rowHeaderCell.applyMap(sb, map);
			if (rowTotalCell != null)
				rowTotalCell.applyMap(sb, map);
			if (columnTotalCell != null)
				columnTotalCell.applyMap(sb, map);
			if (grandTotalCell != null)
				grandTotalCell.applyMap(sb, map);
			if (emptyCell != null)
				emptyCell.applyMap(sb, map);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.updateFormMap(sb, map);
			}
		}

		/**
		 * Remaps forms in every cell, including the optional ones and the style cells.
		 */
		public void remapForms3(Sandbox sb, Map context)
		{
			cornerCell.remapForms(sb, context);
			dataCell.remapForms(sb, context);
			columnHeaderCell.remapForms(sb, context);
			rowHeaderCell.remapForms(sb, context);

			if (rowTotalCell != null)
				rowTotalCell.remapForms(sb, context);
			if (columnTotalCell != null)
				columnTotalCell.remapForms(sb, context);
			if (grandTotalCell != null)
				grandTotalCell.remapForms(sb, context);
			if (emptyCell != null)
				emptyCell.remapForms(sb, context);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.cell.remapForms(sb, context);
			}
		}

		/**
		 * Resolves every field against the provider and makes this node the parent of each main
		 * and style cell; the messages name the sort fields for Cell.resolveField.
		 */
		public void remapProvider(Sandbox sb, MasterReport.ContextProvider provider)
		{
			super.remapProvider(sb, provider);

			if (format != null)
				format.loadContext(sb, provider);

			header.isValid(sb);

			cornerCell.resolveFields(sb, provider);
			dataCell.resolveFields(sb, provider);

			columnHeaderCell.resolveFields(sb, provider);
			rowHeaderCell.resolveFields(sb, provider);

			if (rowTotalCell != null)
				rowTotalCell.resolveFields(sb, provider);
			if (columnTotalCell != null)
				columnTotalCell.resolveFields(sb, provider);
			if (grandTotalCell != null)
				grandTotalCell.resolveFields(sb, provider);
			if (emptyCell != null)
				emptyCell.resolveFields(sb, provider);

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				style.setContext(sb, provider);
				style.cell.setParentNode(this);
			}

			cornerCell.setParentNode(this);
			dataCell.setParentNode(this);
			columnHeaderCell.setParentNode(this);
			rowHeaderCell.setParentNode(this);

			if (columnSortField != null)
			{
				String res = Report.strings.getString("ColSortField") + " " + columnSortField.getName();
				Cell.resolveField(res, sb, columnSortField, provider);
			}

			if (rowSortField != null)
			{
				String rowSort = Report.strings.getString("RowSortField") + " " + rowSortField.getName();
				Cell.resolveField(rowSort, sb, rowSortField, provider);
			}
		}

		/**
		 * Styles are checked first; format and header are dereferenced directly, so both must be
		 * non-null.
		 */
		public boolean referencesItem(Object item)
		{

			for (Iterator i = conditionalStyles.iterator(); i.hasNext();)
			{
				ConditionalStyle style = (ConditionalStyle) i.next();
				if (style.referencesItem(item))
					return true;
			}

			return super.referencesItem(item) //
					|| format.referencesItem(item) || header.referencesItem(item) //
					|| cornerCell.referencesItem(item) || dataCell.referencesItem(item) //
					|| columnHeaderCell.referencesItem(item) || rowHeaderCell.referencesItem(item) //
					//totals
					|| rowTotalCell != null && rowTotalCell.referencesItem(item) //
					|| columnTotalCell != null && columnTotalCell.referencesItem(item) //
					|| grandTotalCell != null && grandTotalCell.referencesItem(item) //
					|| emptyCell != null && emptyCell.referencesItem(item);
		}

		/**
		 * Swaps the style at i with the one above, raising its priority; for i = 2, entries 2 and
		 * 1 trade places, and i = 0 or out-of-range i changes nothing.
		 */
		public void moveStyleUp(int i)
		{
			if (i > 0 && i < conditionalStyles.size())
			{
				Object reg = conditionalStyles.get(i);
				conditionalStyles.set(i, conditionalStyles.get(i - 1));
				conditionalStyles.set(i - 1, reg);
			}
		}

		/**
		 * Swaps the style at i with the one below; the last index is left alone.
		 */
		public void moveStyleDown(int i)
		{
			if (i < conditionalStyles.size() - 1)
			{
				Object reg = conditionalStyles.get(i);
				conditionalStyles.set(i, conditionalStyles.get(i + 1));
				conditionalStyles.set(i + 1, reg);
			}
		}

		public void removeStyle(int i)
		{
			if (i < conditionalStyles.size())
			{
				conditionalStyles.remove(i);
			}
		}

		public MatrixFilter getStyleFilter(int i)
		{
			if (i >= 0 && i < conditionalStyles.size())
			{
				return ((ConditionalStyle) conditionalStyles.get(i)).filter;
			}
			else
				return null;
		}

		public Cell getStyleCell(int i)
		{
			if (i >= 0 && i < conditionalStyles.size())
				return ((ConditionalStyle) conditionalStyles.get(i)).cell;
			else
				return null;
		}

		/**
		 * Records an edit only while the active undo manager has an open sequence; the snapshot
		 * must be taken before the params change.
		 */
		public void saveUndoState()
		{
			if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
				ExtUndoManager.getActiveManager().addEdit(new UndoMatrixParamsEdit("ReportMatrix.MatrixParams edit data"));
		}

		/**
		 * Snapshot for undoing params edits; cells, format, header and the style list are saved by
		 * reference, so an edit must replace them to be undoable, while names are cloned because
		 * their setters change them in place.
		 */
		class UndoMatrixParamsEdit extends BasicBlock.UndoBasicBlockEdit
		{
			public Cell savedCornerCell, savedDataCell, savedColumnHeaderCell, savedRowHeaderCell;

			public FormatInfo savedFormat;

			public Header savedHeader;

			public Cell savedRowTotalCell;
			public LocalizableString savedRowTotalName;
			public Cell savedColumnTotalCell;
			public LocalizableString savedColumnTotalName;
			public boolean savedHasTotals;
			public Cell savedGrandTotalCell;

			public int savedRowSortMode;
			public int savedColumnSortMode;
			public LocalizableString savedUpperCornerName;
			public Cell savedUpperCornerCell;
			public Cell savedEmptyCell;
			public Color savedGridColor;
			public LinkedNodeList savedConditionalStyles;

			public UndoMatrixParamsEdit(String description)
			{
				super(description);
				savedCornerCell = cornerCell;
				savedDataCell = dataCell;
				savedColumnHeaderCell = columnHeaderCell;
				savedRowHeaderCell = rowHeaderCell;
				savedFormat = format;
				savedHeader = header;

				savedRowTotalCell = rowTotalCell;
				if (rowTotalName != null)
					savedRowTotalName = (LocalizableString) rowTotalName.clone();
				else
					savedRowTotalName = null;
				savedColumnTotalCell = columnTotalCell;
				if (columnTotalName != null)
					savedColumnTotalName = (LocalizableString) columnTotalName.clone();
				else
					savedColumnTotalName = null;
				savedGrandTotalCell = grandTotalCell;
				savedHasTotals = hasTotals;

				savedRowSortMode = rowSortMode;
				savedColumnSortMode = columnSortMode;
				if (upperCornerName != null)
					savedUpperCornerName = (LocalizableString) upperCornerName.clone();
				else
					savedUpperCornerName = null;
				savedUpperCornerCell = upperCornerCell;
				savedEmptyCell = emptyCell;
				savedGridColor = gridColor;

				savedConditionalStyles = conditionalStyles;
			}

			/**
			 * One swap serves undo and redo: after undo the saved fields hold the edited state, so
			 * redo swaps it back.
			 */
			private void swapState()
			{
				Cell tmp1;
				tmp1 = cornerCell;
				cornerCell = savedCornerCell;
				savedCornerCell = tmp1;

				tmp1 = dataCell;
				dataCell = savedDataCell;
				savedDataCell = tmp1;

				tmp1 = columnHeaderCell;
				columnHeaderCell = savedColumnHeaderCell;
				savedColumnHeaderCell = tmp1;

				tmp1 = rowHeaderCell;
				rowHeaderCell = savedRowHeaderCell;
				savedRowHeaderCell = tmp1;

				FormatInfo tmp3 = format;
				format = savedFormat;
				savedFormat = tmp3;

				Header tmp4 = header;
				header = this.savedHeader;
				savedHeader = tmp4;

				Cell tmpCel = rowTotalCell;
				rowTotalCell = savedRowTotalCell;
				savedRowTotalCell = tmpCel;

				tmpCel = columnTotalCell;
				columnTotalCell = savedColumnTotalCell;
				savedColumnTotalCell = tmpCel;

				LocalizableString tmpName = rowTotalName;
				rowTotalName = savedRowTotalName;
				savedRowTotalName = tmpName;

				tmpName = columnTotalName;
				columnTotalName = savedColumnTotalName;
				savedColumnTotalName = tmpName;

				tmpCel = grandTotalCell;
				grandTotalCell = savedGrandTotalCell;
				savedGrandTotalCell = tmpCel;

				boolean tmpB = hasTotals;
				hasTotals = savedHasTotals;
				savedHasTotals = tmpB;

				int tmpI;
				tmpI = rowSortMode;
				rowSortMode = savedRowSortMode;
				savedRowSortMode = tmpI;

				tmpI = columnSortMode;
				columnSortMode = savedColumnSortMode;
				savedColumnSortMode = tmpI;

				tmpName = upperCornerName;
				upperCornerName = savedUpperCornerName;
				savedUpperCornerName = tmpName;

				tmpCel = upperCornerCell;
				upperCornerCell = savedUpperCornerCell;
				savedUpperCornerCell = tmpCel;

				tmpCel = emptyCell;
				emptyCell = savedEmptyCell;
				savedEmptyCell = tmpCel;

				Color tmpColor = gridColor;
				gridColor = savedGridColor;
				savedGridColor = tmpColor;

				LinkedNodeList tmpNL = conditionalStyles;
				conditionalStyles = savedConditionalStyles;
				savedConditionalStyles = tmpNL;
			}

			public void undo()
			{
				super.undo();
				swapState();
			}

			public void redo()
			{
				super.redo();
				swapState();
			}
		}

		/**
		 * The params act as a leaf outline node with no parent or children.
		 */
		public OutlineNode getParent2()
		{
			return null;
		}

		public int getChildCount()
		{
			return 0;
		}

		public boolean isExpanded()
		{
			return false;
		}

		public boolean hasChildren()
		{
			return false;
		}

		public ExtIterator getChildren()
		{
			return null;
		}

		public int getViewDefinitionId()
		{
			return viewDefinitionId;
		}
	}

	/**
	 * One comparison in a filter: a left operand with an optional operator, a comparison operator
	 * and a right operand, plus flags that choose the operator nodes placed before it.
	 */
	static class MatrixFilterPhrase implements Externalizable, ItemReferencer
	{
		public static final long serialVersionUID = -4093759905643635253l;

		/**
		 * Bits 1, 2, 4 and 8 each add an operator node in appendTo; the value indexes labels.
		 */
		public int flags;

		public int leftOperator;
		public Field leftField;
		public int comparisonOperator;
		public int rightOperator;
		public Field rightField;

		/**
		 * One label for each of the 16 combinations of the four flag bits.
		 */
		public static final String labels[] = new String[16];


		/**
		 * Bit 8 adds operator 27's name, bit 2 operator 30's or else bit 4 operator 31's, and bit
		 * 1 operator 26's; for i = 3 the label is 30's name, a space, then 26's name, and i = 1
		 * gets 26's name alone.
		 */
		static
		{
			int operateCnt = labels.length;
			for (int i = 0; i < operateCnt; i++)
			{
				StringBuffer temp = new StringBuffer("");
				if ((i & 8) != 0)
				{
					temp.append(FieldDataOperator.getOperator(27).getDisplayName());
					temp.append(" ");
				}
				if ((i & 2) != 0)
					temp.append(FieldDataOperator.getOperator(30).getDisplayName());
				else if ((i & 4) != 0)
					temp.append(FieldDataOperator.getOperator(31).getDisplayName());

				if ((i & 1) != 0)
				{
					if (i != 1)
						temp.append(" ");
					temp.append(FieldDataOperator.getOperator(26).getDisplayName());
				}
				labels[i] = temp.toString();
			}
		}

		/**
		 * Index 0 and out-of-range values give an empty label.
		 */
		public static String getLabelFor(int i)
		{
			if (i <= 0 || i >= labels.length)
				return "";
			else
				return labels[i];
		}

		/**
		 * Operand fields are those whose provider id is neither 0 nor -1; unset fields have id -1.
		 */
		public static boolean isOperandField(Field field)
		{
			return field.getProviderId() != 0 && field.getProviderId() != -1;
		}

		public static boolean isUnsetField(Field field)
		{
			return field.getProviderId() == -1;
		}

		public MatrixFilterPhrase()
		{
		}

		public MatrixFilterPhrase(MatrixFilterPhrase filter)
		{
			copyFrom(filter);
		}

		
		/**
		 * Copies the phrase values; the fields are shared, not duplicated.
		 */
		public void copyFrom(MatrixFilterPhrase filter)
		{
			flags = filter.flags;

			leftOperator = filter.leftOperator;
			leftField = filter.leftField;

			comparisonOperator = filter.comparisonOperator;

			rightOperator = filter.rightOperator;
			rightField = filter.rightField;
		}

		public MatrixFilterPhrase(FieldSandbox sb)
		{
			flags = 0;

			leftOperator = 0;
			leftField = null;

			comparisonOperator = 0;

			rightOperator = 0;
			rightField = null;
		}

		/**
		 * Both fields must be non-null.
		 */
		public String toString()
		{
			StringBuffer result = new StringBuffer((leftField).toString());
			result.append(" ");
			result.append(FieldDataOperator.getOperator(comparisonOperator).toString());
			result.append(" ");
			result.append((rightField).toString());
			return result.toString();
		}

		/**
		 * Adjusts operators and the right side so both sides have comparable data and the
		 * comparison suits their types; leftData and rightData track the types as the operators
		 * are chosen.
		 */
		public void normalize(FieldSandbox sb)
		{
			FieldData leftData;

			// For data type 12, the element template of the list data stands in for the whole
			// value.
			if (leftField.getDataType() == 12)
			{
				leftData = ((FieldListData) leftField.getData())
						.getElementTemplate();
			}
			else
			{
				leftData = leftField.getDataCopy();
			}

			FieldData rightData;

			if (rightField.getDataType() == 12)
			{
				rightData = ((FieldListData) rightField.getData())
						.getElementTemplate();
			}
			else
			{
				rightData = rightField.getData();
			}

			// An incomparable right side is replaced by a constant copy of the left data, with its
			// operator cleared.
			if (!ReportMatrix.areComparable(leftData, rightData))
			{
				rightField = new ConstantField((FieldData) leftData.clone());
				rightData = leftData;
				rightOperator = 0;
			}

			// Operator 88 is kept only on an unset left field; any other non-operand left field
			// gets operator 0.
			if (!isUnsetField(leftField) && leftOperator == 88)
			{
				leftOperator = 0;
			}

			if (!isOperandField(leftField) && leftOperator != 88)
			{
				leftOperator = 0;
			}
			else
			{
				ArrayList leftFields = new ArrayList();
				leftFields.add(leftField);

				// An existing left operator is kept only when validation under the list operator
				// yields data, which then becomes the left type.
				if (leftOperator != 0)
				{
					FieldDataOperator leftOper = FieldDataOperator.getOperator(leftOperator);
					try
					{
						FieldData res = leftOper.validate(sb, leftFields, FieldDataOperator.getListOperator());
						if (res == null)
						{
							leftOperator = 0;
						}
						else
						{
							leftData = res;
						}
					}
					catch (Exception ex)
					{
						leftOperator = 0;
					}
				}
				// Without an operator the first that fits is chosen: 17 when the data can be
				// incremented, 16 when it can be assigned, otherwise 18, then validated to get the
				// left type.
				if (leftOperator == 0)
				{
					if (leftData.canIncrement(sb, leftData))
						leftOperator = 17;
					else
					if (leftData.canAssign(sb, leftData))
						leftOperator = 16;
					else
						leftOperator = 18;

					FieldDataOperator fdo = FieldDataOperator.getOperator(leftOperator);


					try
					{
						leftData = fdo.validate(sb, leftFields, (FieldDataOperator) null);
					}
					catch (Exception ex)
					{
						
					}
				}
			}


			// Only operand fields on the right carry an operator; others get 0 at the end of this
			// block.
			if (isOperandField(rightField))
			{
				ArrayList rightFields = new ArrayList();
				rightFields.add(rightField);

				if (rightOperator != 0)
				{
					FieldDataOperator rightOper = FieldDataOperator.getOperator(rightOperator);
					try
					{
						FieldData res = rightOper.validate(sb, rightFields, (FieldDataOperator) null);
						if (res == null)
						{
							rightOperator = 0;
						}
						else
						{
							rightData = res;
						}
					}
					catch (Exception ex)
					{
						rightOperator = 0;
					}
				}
				if (rightOperator == 0)
				{
					FieldData res = null;
					// Comparisons 12, 69 and 13 always get right operator 18; others first try
					// reusing the left operator, then fall back to the same 17, 16, 18 order.
					if (comparisonOperator != 12 && comparisonOperator != 69 && comparisonOperator != 13)
					{
						if (leftOperator != 0)
						{
							FieldDataOperator rightOper = FieldDataOperator.getOperator(leftOperator);
							try
							{
								res = rightOper.validate(sb, rightFields, (FieldDataOperator) null);
								if (res != null)
								{
									rightOperator = leftOperator;
									rightData = res;
								}
							}
							catch (Exception ex)
							{
								;
							}
						}

						if (rightOperator == 0)
						{
							if (rightData.canIncrement(sb, rightData))
								rightOperator = 17;
							else
							if (rightData.canAssign(sb, rightData))
								rightOperator = 16;
							else
								rightOperator = 18;
						}
					}
					else
					{
						rightOperator = 18;
					}

					// If no validation has produced data yet, the chosen operator is validated now
					// to get the right type.
					if (res == null)
					{
						FieldDataOperator rightOper = FieldDataOperator.getOperator(rightOperator);
						try
						{
							res = rightOper.validate(sb, rightFields, (FieldDataOperator) null);
						}
						catch (Exception ex)
						{
							;
						}
					}

					if (res != null)
						rightData = res;
				}
			}
			else
			{
				rightOperator = 0;
			}

			// Mismatched types pick the comparison: a type 12 left side keeps 12 or 69 and
			// otherwise becomes 12, while a type 12 right side becomes 13.
			if (rightData.getTypeCode() != leftData.getTypeCode())
			{
				if (leftData.getTypeCode() == 12)
				{
					if (comparisonOperator != 12 && comparisonOperator != 69)
						comparisonOperator = 12;
				}
				else if (rightData.getTypeCode() == 12)
				{
					comparisonOperator = 13;
				}
			}
				
			// Comparisons 12, 13 and 69 fall back to 7 unless one side has type 12 or the left has
			// type 2.
			if ((comparisonOperator == 12 || comparisonOperator == 13 || comparisonOperator == 69) && rightData.getTypeCode() != 12 && leftData.getTypeCode() != 12 && leftData.getTypeCode() != 2)
			{
				comparisonOperator = 7;
			}
		}

		/**
		 * Flags are cleared during the build so the phrase is tested alone, with no leading
		 * operator nodes, and restored afterwards; it is valid only when the test expression
		 * computes a FieldBooleanData.
		 */
		public boolean isValid(FieldSandbox sb)
		{
			ExpressionFieldBuilder temp = new ExpressionFieldBuilder(sb, ((Sandbox) sb).getGlobal());
			LinkedNodeList nodes = new LinkedNodeList();

			int saved = flags;
			flags = 0;
			appendTo(sb, temp, nodes, null, false);
			flags = saved;


			ExpressionField constrFld = temp.build(Report.strings, "TestField", -999, 0, nodes, FieldDataOperator.getParentOperator());

			if (constrFld != null)
			{
				try
				{
					FieldData resFld = constrFld.computeData(sb, (FieldDataOperator) null);
					return resFld instanceof FieldBooleanData;
				}
				catch (Exception e)
				{
					ErrorProcessing.showMessage(e.getMessage());
					return false;
				}
			}

			return false;
		}

		public boolean matchesField(Field field)
		{
			return Field.refersTo(leftField, field) || Field.refersTo(rightField, field);
		}

		/**
		 * Each field is resolved against the provider, with a message naming it for
		 * Cell.resolveField.
		 */
		public void setContext(Sandbox sb, MasterReport.ContextProvider provider)
		{
			String message;

			if (leftField != null)
			{
				message = BUNDLE_RESOURCES.getString("Matrix_Report_filter") + " " + leftField.toString();
				leftField = Cell.resolveField(message, sb, leftField, provider);
			}
			if (rightField != null)
			{
				message = BUNDLE_RESOURCES.getString("Matrix_Report_filter") + " " + rightField.toString();
				rightField = Cell.resolveField(message, sb, rightField, provider);
			}
		}

		public boolean referencesItem(Object item)
		{
			return Field.refersTo(leftField, item) || Field.refersTo(rightField, item);
		}

		public String getLabel()
		{
			return getLabelFor(flags);
		}

		/**
		 * Appends this phrase's expression nodes; the first phrase always uses setting 1 and
		 * ignores its flags, while later ones use their flags, so flags 10 (8 and 2) add nodes 27
		 * and 30.
		 */
		public void appendTo(FieldSandbox sb, ExpressionFieldBuilder builder, LinkedNodeList nodes, FDPListProvider fdpProvider, boolean first)
		{
			int opSetting = first ? 0x01 : flags;

			if ((opSetting & 8) != 0)
			{
				nodes.add(builder.operatorNode(27));
			}

			if ((opSetting & 2) != 0)
			{
				nodes.add(builder.operatorNode(30));
			}
			else if ((opSetting & 4) != 0)
			{
				nodes.add(builder.operatorNode(31));
			}

			if ((opSetting & 1) != 0)
			{
				nodes.add(builder.operatorNode(26));
			}

			// A constant or unset left field without operator 88 is appended as a plain node.
			if (!isOperandField(leftField) && (leftOperator != 88))
			{
				nodes.add(leftField);
			}
			else
			{
				if (leftOperator != 0)
				{
					nodes.add(builder.operatorNode(leftOperator));
					nodes.add(builder.operatorNode(26));
				}

				// Operand fields are preceded by a MatrixRefField and node 14; the reference
				// iterates the current cell's list through fdpProvider, and an operator wraps the
				// group between nodes 26 and 27.
				nodes.add(new MatrixRefField(sb, leftField.getProviderId(), fdpProvider));
				nodes.add(builder.operatorNode(14));
				nodes.add(leftField);

				if (leftOperator != 0)
				{
					nodes.add(builder.operatorNode(27));
				}
			}

			nodes.add(builder.operatorNode(comparisonOperator));

			if (isOperandField(rightField))
			{
				if (rightOperator != 0)
				{
					nodes.add(builder.operatorNode(rightOperator));
					nodes.add(builder.operatorNode(26));
				}

				nodes.add(new MatrixRefField(sb, rightField.getProviderId(), fdpProvider));
				nodes.add(builder.operatorNode(14));
				nodes.add(rightField);

				if (rightOperator != 0)
				{
					nodes.add(builder.operatorNode(27));
				}
			}
			else
			{
				nodes.add(rightField);
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			final int version = 0;
			out.writeInt(version);

			out.writeInt(flags);

			out.writeInt(leftOperator);
			// Fields pass through DummyField.toSerializable before writing.
			out.writeObject(DummyField.toSerializable(leftField));
			out.writeInt(comparisonOperator);

			out.writeInt(rightOperator);
			out.writeObject(DummyField.toSerializable(rightField));
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();

			flags = in.readInt();

			leftOperator = in.readInt();
			leftField = (Field) in.readObject();
			comparisonOperator = in.readInt();

			rightOperator = in.readInt();
			rightField = (Field) in.readObject();
		}
	}

	/**
	 * Grid showing one ReportMatrixDataModel; it draws headers from model row 0 and column 0,
	 * applies block and cell styles, and turns clicks on cells with commands into sandbox
	 * commands.
	 */
	class MatrixGrid extends Grid implements MouseListener, BasicStyle
	{
		public GridCellRenderer cellRenderer;


		public MatrixGrid(FieldIteratorProvider sb, FormatInfo fi)
		{
			// Creating the model here runs the whole data pass before any other grid setup.
			super(new ReportMatrixDataModel(sb), null, null);

			setRowModel(new DefaultGridRowModel(this)
			{
				public int getRowHeight(int row)
				{
					if (row < 0)
						return 0;
					else
						return super.getRowHeight(row);
				}
			});

			this.setColumnModel(new DefaultGridColumnModel()
			{
				// Column 0 sizes from the row header cell, got through position (1, 0), and other
				// columns from the column header cell; when isFixedWidth is false the width is
				// getFixedWidth() times 72, so 1.5 gives 108.
				public int getColumnWidth(int column)
				{
					if (column == -1)
						return 0;
					ReportMatrixDataModel model = (ReportMatrixDataModel) MatrixGrid.this.getDataModel();
					Cell cell;
					if (column > 0)
					{
						cell = model.getCellDefinition(0, column);
					}
					else
					{
						cell = model.getCellDefinition(1, column);
					}
					if (cell == null || cell.isFixedWidth())
					{
						return super.getColumnWidth(column);
					}
					else
					{
						int result = (int) (cell.getFixedWidth() * 72d);
						return result;
					}

				}

				// A column is visible only when its header cell exists and reports isFixedWidth
				// true.
				public boolean isColumnVisible(int column)
				{
					if (column < 0)
						return false;

					ReportMatrixDataModel model = (ReportMatrixDataModel) MatrixGrid.this.getDataModel();
					Cell cell;
					if (column > 0)
					{
						cell = model.getCellDefinition(0, column);
					}
					else
					{
						cell = model.getCellDefinition(1, column);
					}
					return cell != null && cell.isFixedWidth();
				}
			});

			// This row model replaces the one set above; row 0 is hidden by the row header cell's
			// lock and every other row by the column header cell's lock.
			this.setRowModel(new DefaultGridRowModel(this, true, true)
			{
				public int getRowHeight(int row)
				{
					if (row < 0)
						return 0;
					else
						return super.getRowHeight(row);
				}

				public boolean isRowHidden(int row)
				{
					if (row == 0)
						return ReportMatrix.getParams(ReportMatrix.this).getRowHeaderCell().isLocked();

					return ReportMatrix.getParams(ReportMatrix.this).getColumnHeaderCell().isLocked();
				}
			});

			// Clicks are heard on the cell area; the grid's own headers are hidden because the
			// model supplies them in row 0 and column 0.
			getCellArea().addMouseListener(this);
			setRowHeaderVisible(false);
			setColumnHeaderVisible(false);
			getSelectionModel().select(-1, 0);
			setGridLineWidth(0);
			setRowSizingMode(2);
			setColumnSizingMode(2);
			setAutoResize(true);
			applyDefaultSettings();
			// The block format adds its border, colors when colorsSet is on, and a font when one
			// is set.
			if (fi != null)
			{
				if (fi.applyBorders)
					setBorder(new ReportComponentBorder(fi));
				if (fi.colorsSet)
				{
					setBackground(fi.background);
					setForeground(fi.foreground);
				}
				if (fi.fontSet && fi.font != null)
				{
					setFont(fi.font);
				}
			}

			// One renderer instance serves every cell.
			cellRenderer = new MatrixFieldRenderer(sb.getSandbox());

		}

		public BasicStyle getCellStyle()
		{
			return this;
		}

		/**
		 * The base style renders first and the cell's style sheet second into the same map, so
		 * cell settings come last.
		 */
		public void render(Object customInfo, GridCellRendererInfo info, GridCellBorderInfo borderProvider, Map map)
		{
			map = new HashMap();
			BasicStyle style = ReportMatrix.getParams(ReportMatrix.this).getBaseStyle();
			if (style != null)
			{
				style.render(customInfo, info, borderProvider, map);
			}

			Cell cell = ((ReportMatrixDataModel) getDataModel()).getCellDefinition(info.getRow(), info.getColumn());

			// The corner and empty intersections have no definition and borrow the empty cell's
			// style.
			if (cell == null)
			{
				cell = ReportMatrix.getParams(ReportMatrix.this).emptyCell;
			}

			if (cell != null && cell.formatInfo != null)
			{
				BasicStyle cellStyle = cell.formatInfo.getStyleSheet();
				if (cellStyle != null)
				{
					cellStyle.render(customInfo, info, borderProvider, map);
				}
			}
		}

		public void applyOptions(GridDisplayOptions options)
		{

		}

		/**
		 * Resets colors to defaults, then applies block format and cell format, cell last; since
		 * isCellEditable always returns false, focus is always cleared.
		 */
		public void configureRenderer(int row, int col, GridCellRendererInfo cri)
		{
			super.configureRenderer(row, col, cri);


			Color bgColor = Util.getDefaultBackground();
			Color fgColor = Util.getDefaultForeground();

			cri.setForeground(fgColor);
			cri.setBackground(bgColor);

			ReportMatrixDataModel model = (ReportMatrixDataModel) getDataModel();
			Cell cell = model.getCellDefinition(cri.getRow(), cri.getColumn());

			cri.setFocused(cri.isFocused() && (cell != null && model.isCellEditable(cri.getRow(), cri.getColumn())));

			if (ReportMatrix.getParams(ReportMatrix.this).format != null)
			{
				ReportMatrix.getParams(ReportMatrix.this).format.applyRendererInfo(cri);
			}

			if (cell == null)
			{
				cell = ReportMatrix.getParams(ReportMatrix.this).emptyCell;
			}

			if (cell != null && cell.formatInfo != null)
			{
				cell.formatInfo.applyRendererInfo(cri);
			}
		}

		/**
		 * Block borders apply to every cell except the corner, then the cell's own borders; when
		 * the provider is active and no border was set, all four sides are drawn in the default
		 * background color.
		 */
		public void prepareBorderInfo(int row, int col, GridCellBorderInfo bri)
		{
			super.prepareBorderInfo(row, col, bri);

			ReportMatrixDataModel model = (ReportMatrixDataModel) getDataModel();

			if (ReportMatrix.getParams(ReportMatrix.this).format != null && (row != 0 || col != 0))
			{
				ReportMatrix.getParams(ReportMatrix.this).format.applyBorderInfo(bri);
			}

			Cell cell = model.getCellDefinition(row, col);

			if (cell != null && cell.formatInfo != null)
			{
				cell.formatInfo.applyBorderInfo(bri);
			}

			if (model.iteratorProvider.active && !(bri.borderTop || bri.borderLeft || bri.borderBottom || bri.borderRight))
			{
				bri.borderTop = bri.borderLeft = bri.borderBottom = bri.borderRight = true;
				bri.borderColor = ReportGrid.defaultBackground;
			}
		}


		public GridCellRenderer getCellRenderer(int row, int col, Object value)
		{
			return cellRenderer;
		}


		/**
		 * Cells with an icon render as a labelled icon; every other value goes to the
		 * word-wrapping text renderer.
		 */
		class MatrixFieldRenderer extends FieldGridRenderer
		{
			private GridCellLabelRenderer labelRenderer;

			public MatrixFieldRenderer(Sandbox sb)
			{
				super(sb);

				super.textRenderer.setWordWrap(true);
				labelRenderer = new GridCellLabelRenderer();
			}

			public Component renderCell(GridCellRendererInfo cri, Object value)
			{
				Cell cell = ((ReportMatrixDataModel) MatrixGrid.this.getDataModel()).getCellDefinition(cri.getRow(), cri.getColumn());
				if (cell != null)
				{
					Icon icon = cell.getIcon();
					if (icon != null)
					{
						JLabel label = (JLabel) labelRenderer.prepareRenderer(cri, value);
						label.setIcon(icon);


						if (icon instanceof Cell.BarIconAdapter)
						{
							// A bar icon takes its fill from the value as a double; a value that
							// is not FieldData or cannot convert gives 0, and a bar without
							// outline shows a blank text.
							Cell.BarIconAdapter adptr = (Cell.BarIconAdapter) icon;
							try
							{
								FieldData data = (FieldData) value;
								adptr.fillFraction = data.getDoubleValue();
							}
							catch (Throwable ex)
							{
								adptr.fillFraction = 0;
							}

							if (!adptr.outlined)
								label.setText(" ");
						}

						return label;
					}
				}

				return super.textRenderer.prepareRenderer(cri, value);
			}
		}

		/**
		 * Acts only on cells with commands when the grid sits two levels below a ReportPanel; it
		 * posts the command with the cell and, for data positions, the matrix cell, then notifies
		 * the panel, and any error is only logged.
		 */
		public void mouseClicked(MouseEvent event)
		{
			try
			{
				Point point = new Point(event.getX(), event.getY());

				int row = this.getRowAt(point);
				int col = this.getColumnAt(point);

				ReportMatrixDataModel model = (ReportMatrixDataModel) getDataModel();
				Cell cell = model.getCellDefinition(row, col);
				Container container = getParent().getParent();

				if (cell != null && container instanceof MasterReport.ReportPanel && cell.getCommandList() != null && cell.getCommandList().size() > 0)
				{
					Slot slotToUse = null;
					MatrixCell matrixCell = null;
					if (row != 0 && col != 0)
					{
						matrixCell = model.getCell(row, col);
					}

					Util.getSandbox().getEventBus().post(new SandboxCommand(36, ReportMatrix.getSandbox(ReportMatrix.this), ReportMatrix.getSandbox(ReportMatrix.this).getGlobal(), cell, 128L, slotToUse, matrixCell));
					((MasterReport.ReportPanel) container).notifyChanged(0, this);
				}
			}
			catch (Throwable e)
			{
				ErrorProcessing.logError(e, "Exception caught in ReportGrid.mouseClicked");
			}
		}

		public void mouseExited(MouseEvent event)
		{

		}

		public void mouseEntered(MouseEvent event)
		{

		}

		public void mousePressed(MouseEvent event)
		{

		}

		public void mouseReleased(MouseEvent event)
		{

		}

		/**
		 * The tooltip is the name of the cell's command list, or null when it has none.
		 */
		public String getTooltipText(int row, int column)
		{
			String ttext = null;


			Cell cell = ((ReportMatrixDataModel) getDataModel()).getCellDefinition(row, column);

			if (cell != null && cell.getCommandList() != null && cell.getCommandList().size() > 0)
			{
				ttext = cell.getCommandList().getName();
			}

			return ttext;
		}

		/**
		 * Also sets the hand cursor when the cell has commands.
		 */
		public boolean isClickable(int row, int column)
		{
			Cell cell = ((ReportMatrixDataModel) getDataModel()).getCellDefinition(row, column);

			if (cell != null && cell.getCommandList() != null && cell.getCommandList().size() > 0)
			{
				getCellArea().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return true;
			}
			return false;
		}

	}

	/**
	 * Print page iterator over the block's grid, supplying the block header and layout bounds; the
	 * grid is taken at construction, so createPanel must have run.
	 */
	public class MyPPIWrapper extends Grid.GridPPIWrapper implements PrintPageIterator.ConstraintsProvider
	{

		public MyPPIWrapper()
		{
			super(ReportMatrix.getGrid(ReportMatrix.this));
		}

		public void configurePage(PageSetupPreference pageSetupObj)
		{
			super.configurePage(pageSetupObj);
		}

		public void finishPage()
		{
			super.finishPage();
		}

		public Header getHeader()
		{
			return ReportMatrix.getParams(ReportMatrix.this).header;
		}

		// ConstraintsProvider Methods

		public java.awt.Rectangle getConstraints()
		{
			return ReportMatrix.this.layoutConstraint;
		}

		/**
		 * Fits the grid to the page without enlarging: an 800 by 600 grid on a 400 by 900 page
		 * gives min(0.5, 1.5) = 0.5; an empty grid gives 1.
		 */
		public double scale(double pageWidth, double pageHeight, PageSetupPreference pageSetup)
		{
			Dimension sz = ReportMatrix.getGrid(ReportMatrix.this).getPreferredGridSize();

			if (sz != null && sz.height > 0 && sz.width > 0)
			{
				double scaleHorz, scaleVert, minScale;

				scaleVert = pageHeight / sz.getHeight();
				scaleHorz = pageWidth / sz.getWidth();

				minScale = Math.min(scaleHorz, scaleVert);

				return Math.min(1, minScale);
			}
			else
			{
				return 1;
			}
		}
	}

	/**
	 * Marker key for total rows and columns; equals is not overridden, so it matches only itself
	 * in MatrixKey lookups, and its text becomes the header through toString.
	 */
	static
	class TotalsObject
	{
		public String text;
		public Cell cell;

		private TotalsObject(String text, Cell cell)
		{
			this.text = text;
			this.cell = cell;
		}

		public String toString()
		{
			return text;
		}

		public static TotalsObject create(String text, Cell cell)
		{
			if (text != null)
				return new TotalsObject(text, cell);
			else
				return null;
		}
	}

	/**
	 * Providers of one intersection plus the cached display value and resolved style.
	 */
	public static class MatrixCell extends LinkedNodeList<FieldDataProvider>
		implements Externalizable
	{
		public Object value;
		public Cell cell;

		/**
		 * Members follow value and style and end with a null marker; writing stops at the first
		 * null member.
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(0);

			out.writeObject(value);
			out.writeObject(cell);

			for (Iterator i = this.iterator(); i.hasNext();)
			{
				Object next = i.next();
				if (next == null)
				{
					Verify.check(false, "Had a null in the fdplist.");
					break;
				}
				out.writeObject(next);
			}

			out.writeObject(null);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();

			value = in.readObject();
			cell = (Cell) in.readObject();

			// Reads members until the null marker.
			for (Object next = in.readObject(); next != null; next = in.readObject())
			{
				this.add((FieldDataProvider) next);
			}
		}
	}

	static class FDPKey
	{

	}

	/**
	 * Reference field that loops over a provider list: resolveTarget walks the list from its
	 * provider, while getIterator walks the sandbox block list for blockIndex.
	 */
	protected static class MatrixRefField extends ReferenceField
	{
		public static final long serialVersionUID = 8457050054730058971L;

		public int blockIndex;
		public FDPListProvider listProvider;

		public MatrixRefField()
		{
		}

		public MatrixRefField(FieldSandbox sb, int id, FDPListProvider list)
		{
			// The label uses the global label of the id, clamped at 0, so id -3 is labelled as 0.
			super(0, 0, 16, null, MessageFormat.format("[Matrix Ref {0}]", new Object[]{Report.getGlobalLabel(Math.max(id, 0))}), new FieldReferenceData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);

			blockIndex = id;
			listProvider = list;
		}

		public boolean isLoop()
		{
			return true;
		}

		public Object resolveTarget(FieldSandbox sb, FieldDataProvider fdp)
		{
			if (listProvider != null)
			{
				LinkedNodeList list = listProvider.getList();
				return list.nodeIterator();
			}
			else
			{
				return null;
			}
		}

		public ExtIterator getIterator(FieldSandbox sb)
		{
			if (sb instanceof Sandbox)
			{
				Sandbox sandbox = (Sandbox) sb;
				LinkedNodeList list = sandbox.getBlockList(blockIndex);
				return list.valueIterator();
			}
			else
			{
				return null;
			}
		}

		public Object resolveSelf(FieldSandbox sb)
		{
			return this;
		}
	}

	/**
	 * Pairs a filter with the style cell used when the filter is true.
	 */
	static class ConditionalStyle implements Externalizable, ItemReferencer, LocalizableProvider
	{
		public static final long serialVersionUID = -4550161850881136845L;

		public MatrixFilter filter; 
		public Cell cell;

		public ConditionalStyle()
		{

		}

		public ConditionalStyle(MatrixFilter filter, Cell cell)
		{
			this.filter = filter;
			this.cell = cell;
		}

		/**
		 * Deep copy: both cell and filter are duplicated.
		 */
		public ConditionalStyle(ConditionalStyle style)
		{
			cell = style.cell.duplicate();
			filter = new MatrixFilter(style.filter);
		}

		public boolean matchesField(Field fld)
		{
			return filter.matches(fld) || cell.refersToField(fld);
		}

		public void updateFormMap(Sandbox sb, Map map)
		{
			cell.applyMap(sb, map);
		}

		public void setContext(Sandbox sb, MasterReport.ContextProvider provider)
		{
			cell.resolveFields(sb, provider);
			filter.setContext(sb, provider);
		}

		public boolean referencesItem(Object arg)
		{
			return cell.referencesItem(arg) || filter.referencesItem(arg);
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			final int version = 0;
			out.writeInt(version);

			out.writeObject(cell);
			out.writeObject(filter);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();
			cell = (Cell) in.readObject();
			filter = (MatrixFilter) in.readObject();
		}

		public void getLocalizableItems(Object report, long externalizationToken, String keyPrefix, List<LocalizableItem> results)
		{
			cell.getLocalizableItems(report, externalizationToken, keyPrefix, results);
		}
	}

	/**
	 * Two-item data whose display text is always the second item, the header value, whatever
	 * format is passed.
	 */
	public static class OrderedMatrixData extends FieldMultiData
	{
		public OrderedMatrixData()
		{
			super();
		}

		public OrderedMatrixData(FieldSandbox sb, FieldData data1, FieldData data2)
		{
			super(sb, data1, data2);
		}

		public String format2(FieldFormat matchInfo)
		{
			return items.get(1).toString();
		}
	}

	/**
	 * Filter over a cell's providers, compiled from its phrases into one boolean field; text, when
	 * non-empty, replaces the description.
	 */
	static class MatrixFilter implements Externalizable, FDPListProvider, ItemReferencer
	{
		public static final long serialVersionUID = 2146713312125467286L;

		public LinkedNodeList phrases;
		public String text = "";
		/**
		 * Compiled lazily by evaluate and cleared by setContext, copyFrom and readExternal so the
		 * next evaluation recompiles it.
		 */
		public transient Field cachedField = null;
		/**
		 * Set to the cell under test just before each evaluation, so MatrixRefField nodes iterate
		 * that cell.
		 */
		public transient LinkedNodeList currentList;

		public LinkedNodeList getList()
		{
			return currentList;
		}


		public MatrixFilter()
		{

		}

		public MatrixFilter(Sandbox sb)
		{
			phrases = new LinkedNodeList();
		}

		/**
		 * Phrases are copied one by one, and cachedField starts empty, so the copy compiles its
		 * own expression.
		 */
		public MatrixFilter(MatrixFilter filter)
		{
			phrases = new LinkedNodeList();

			for (Iterator i = filter.phrases.iterator(); i.hasNext();)
			{
				MatrixFilterPhrase phrase = (MatrixFilterPhrase) i.next();
				phrases.add(new MatrixFilterPhrase(phrase));
			}

			text = new String(filter.text);
		}

		/**
		 * Unlike the copy constructor, this shares the phrase list.
		 */
		public void copyFrom(MatrixFilter filter)
		{
			cachedField = null;
			phrases = filter.phrases;
			text = filter.text;
		}

		/**
		 * Non-empty text wins, then the Yes label for no phrases, otherwise the first phrase's
		 * description.
		 */
		public String toString()
		{
			if (text.length() > 0)
			{
				return text;
			}
			else if (phrases.isEmpty())
			{
				return BUNDLE_RESOURCES.getString("_Yes_");
			}
			else
			{
				MatrixFilterPhrase phrase = (MatrixFilterPhrase) phrases.getFirst();
				return phrase.toString();
			}
		}

		public boolean matches(Field field)
		{
			for (Iterator i = phrases.iterator(); i.hasNext();)
			{
				MatrixFilterPhrase phrase = (MatrixFilterPhrase) i.next();
				if (phrase.matchesField(field))
				{
					return true;
				}
			}
			return false;
		}

		public void setContext(Sandbox sb, MasterReport.ContextProvider provider)
		{
			cachedField = null;

			for (Iterator i = phrases.iterator(); i.hasNext();)
			{
				MatrixFilterPhrase phrase = (MatrixFilterPhrase) i.next();
				phrase.setContext(sb, provider);
			}
		}

		public boolean referencesItem(Object arg)
		{
			for (Iterator i = phrases.iterator(); i.hasNext();)
			{
				MatrixFilterPhrase phrase = (MatrixFilterPhrase) i.next();
				if (phrase.referencesItem(arg))
					return true;
			}
			return false;
		}

		/**
		 * Evaluates against Global with the slot after publishing the cell list; a non-boolean
		 * result or a read failure counts as false.
		 */
		public boolean evaluate(FieldSandbox sb, Slot slot, LinkedNodeList list)
		{
			if (cachedField == null)
			{
				cachedField = buildField(sb, phrases, this);
			}

			currentList = list;

			try
			{
				FieldData data = cachedField.getDataForced(sb, ((Sandbox) sb).getGlobal(), slot, null, null);
				if (data instanceof FieldBooleanData)
				{
					return ((FieldBooleanData) data).getValue();
				}
				else
				{
					return false;
				}
			}
			catch (FieldGetDataException ex)
			{
				return false;
			}
		}

		/**
		 * Joins the phrases into one expression and keeps it only if a test computation yields a
		 * FieldBooleanData; no phrases or a failed build give a constant true field, so an empty
		 * filter matches every cell.
		 */
		public static Field buildField(FieldSandbox sb, LinkedNodeList phrases, FDPListProvider fdpProvider)
		{
			Field filterField = null;

			if (!phrases.isEmpty())
			{
				ExpressionFieldBuilder builder = new ExpressionFieldBuilder(sb, ((Sandbox) sb).getGlobal());

				boolean firstFlg = true;
				LinkedNodeList nodes = new LinkedNodeList();

				for (Iterator i = phrases.iterator(); i.hasNext();)
				{
					MatrixFilterPhrase phrase = (MatrixFilterPhrase) i.next();
					phrase.appendTo(sb, builder, nodes, fdpProvider, firstFlg);
					firstFlg = false;
				}

				// The first phrase starts with node 26, so the chain ends with the matching node
				// 27.
				nodes.add(builder.operatorNode(27));

				ExpressionField constrFld = builder.build(Report.strings, "Time_Distr_Header", -13, 0, nodes, FieldDataOperator.getParentOperator());

				if (constrFld != null)
				{
					try
					{
						FieldData resFld = constrFld.computeData(sb, (FieldDataOperator) null);
						if (resFld instanceof FieldBooleanData)
						{
							filterField = constrFld;
						}
					}
					catch (Exception e)
					{
						ErrorProcessing.showMessage(e.getMessage());
					}
				}
			}

			if (filterField == null)
			{
				filterField = new ConstantField(new FieldBooleanData(sb, true));
			}

			return filterField;
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			final int version = 0;
			out.writeInt(version);

			out.writeObject(text);
			out.writeObject(phrases);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();
			text = (String) in.readObject();
			phrases = (LinkedNodeList) in.readObject();
			cachedField = null;
		}
	}

	/**
	 * Adds a single print wrapper, which needs the grid built.
	 */
	public void applyPageSetup(Collection ppis, PageSetupPreference setup)
	{
		ppis.add(new ReportMatrix.MyPPIWrapper());
	}

	public void propagate(Sandbox sb, MasterReport r)
	{
		params.applyToReport(r);
	}

	public void collectItems(Sandbox sb, Collection c)
	{
		params.collectDataReferences(sb, c);
	}

	/**
	 * Rebuilding creates a new grid and model, dropping every cached cell value, then reapplies
	 * layout.
	 */
	public void rebuild(FieldIteratorProvider provider)
	{
		createPanel(provider);
		layoutPanel();
	}

	/**
	 * Any field edit rebuilds the whole matrix, but only after a panel has been built.
	 */
	public void updateField(FieldSandbox sb, FieldDataProvider fdp, EditableFieldModel source)
	{
		if (iteratorProvider != null)
		{
			rebuild(iteratorProvider);
		}
	}

	public void setEditable4(boolean flag)
	{
	}

	/**
	 * Shows the edit dialog modally and reports whether it was applied; the undo guard covers only
	 * the dialog's construction, not show.
	 */
	public boolean isCompatible(Sandbox sb, ReportComponent prior)
	{
		ExtUndoManager.incrementGuard();
		ReportEditMatrixDlg dlg = new ReportEditMatrixDlg(sb, params, prior);
		dlg.setModal(true);
		ExtUndoManager.decrementGuard();
		dlg.show();
		return dlg.applied;
	}

	public MasterReport.ReportGenerator copy()
	{
		return new ReportMatrix(this);
	}

	public String toString()
	{
		return name;
	}

	public void getLocalizableItems(Object report, long externalizationToken, String keyPrefix, List<LocalizableItem> results)
	{
		params.getLocalizableItems(report, externalizationToken, keyPrefix, results);
	}

	public boolean usesField(Field fld)
	{
		return params.matchesField(fld);
	}

	public void collectFields(Sandbox sb, int mask, Set collection)
	{
		params.collectReferencedFields(sb, mask, collection);
	}

	public void collectIds(Set collection)
	{
		params.collectIds(collection);
	}

	public void collectProjects(FieldIteratorProvider fdp, Collection collection)
	{
		params.collectProjects(fdp, collection);
	}

	public void applyIterator(FieldIteratorProvider provider)
	{
		params.applyIterator(provider);
	}

	public BasicStyle getBaseStyle()
	{
		return params.getBaseStyle();
	}

	@Override
	public void collectStyleSheets(Sandbox sb, Map<Long, StyleSheet> map)
	{
		params.collectStyleSheets(sb, map);
	}

	public void applyMap(Sandbox sb, Map context)
	{
		params.remapItems(sb, context);
	}

	public void remapForms(Sandbox sb, Map context)
	{
		params.remapForms3(sb, context);
	}

	/**
	 * Sets the sandbox before remapping so the params resolve against it.
	 */
	public void loadContext(Sandbox sb, MasterReport.ContextProvider provider)
	{
		sandbox = sb;
		params.remapProvider(sandbox, provider);
	}



	public boolean referencesItem(Object item)
	{
		return params.referencesItem(item);
	}

	public boolean isVisible()
	{
		return true;
	}

	/**
	 * After this the grid is null, so layoutPanel and printing need createPanel again.
	 */
	public void refresh4()
	{
		grid = null;
	}

	/**
	 * Static accessors through which inner classes read the private params, sandbox and grid.
	 */
	public static MatrixParams getParams(ReportMatrix matrix2) {
		return matrix2.params;
	}
	public static Sandbox getSandbox(ReportMatrix matrix2) {
		return matrix2.sandbox;
	}
	public static Grid getGrid(ReportMatrix matrix2) {
		return matrix2.grid;
	}

}
