package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.*;

import java.awt.Rectangle;

import org.junit.Test;

import com.selsaza.psnext.util.ExtIterator;

/**
 * Two grids that keep the same current row, as the planner's Task Utilization view keeps its
 * field and distribution grids in Request mode (both without selection ranges, mode 0): each
 * moves the other to its current row when its selection changes.
 */
public class GridSelectionSyncTest {

	static int events;

	/** TaskDistrView.onSelectionChanged's request branch: the other grid takes this one's row. */
	static void follow (final Grid source, final Grid other)
	{
		source.addGridSelectionListener(new GridSelectionListener()
		{
			public void onSelectionChanged (GridSelectionEvent evt)
			{
				events++;
				if (evt.type == 4 || evt.type == 1)
					other.setSelectedRow(source.getCurrentRow(), false);
			}
		});
	}

	/** LinksView on a selection made elsewhere (message 100): the links grid reads the rows of the new current task. */
	@Test
	public void updateSelectionReadsTheRowsAgain () throws Exception
	{
		final int[] current = {0};
		FieldGridDataModel links = new FieldGridDataModel(null)
		{
			int rows;
			@Override public void refresh () { super.refresh(); rows = current[0] + 2; }
			@Override public int getNumRows () { return rows; }
			@Override public int getNumColumns () { return 1; }
			@Override public com.selsaza.psnext.fieldengine.FieldDataProvider getProvider (int row, int column, boolean create) { return null; }
			@Override public void setProvider (int row, int column, com.selsaza.psnext.fieldengine.FieldDataProvider provider) { }
			@Override public com.selsaza.psnext.fieldengine.Field getField (int row, int column, com.selsaza.psnext.fieldengine.FieldDataProvider provider) { return null; }
		};
		Grid grid = new Grid(links, null, null);
		current[0] = 2;
		grid.updateSelection();
		assertEquals(4, grid.getRowCount());
	}

	@Test
	public void aRowSelectedInOneGridBecomesCurrentInBothOnce () throws Exception
	{
		Grid field = GridEditingTest.grid(new GridEditingTest.RowModel("Canal"), null);
		Grid distr = GridEditingTest.grid(new GridEditingTest.RowModel("0.00"), null);
		field.setSelectionMode(0, true, true);
		distr.setSelectionMode(0, true, true);
		follow(field, distr);
		follow(distr, field);

		events = 0;
		field.selectRow(0);
		assertEquals(0, field.getCurrentRow());
		assertEquals(0, distr.getCurrentRow());
		assertTrue(events < 10);
		// the row already current: nothing changes and no one is told
		events = 0;
		distr.selectRow(0);
		assertEquals(0, events);
	}

	/** The timesheet branch: the other grid takes this one's selected ranges, unheard. */
	static void mirror (final Grid source, final Grid other)
	{
		source.addGridSelectionListener(new GridSelectionListener()
		{
			public void onSelectionChanged (GridSelectionEvent evt)
			{
				events++;
				if (evt.type != 4 && evt.type != 1)
					return;
				boolean first = true;
				ExtIterator ei = source.getSelectionRanges(false);
				for (ei.goToLast(); ei.hasPrevious();) {
					Rectangle i = (Rectangle) ei.previous();
					if (first) {
						other.setSelectedRow(i.y, false);
						first = false;
					}
					other.addSelection(i, false);
				}
			}
		});
	}

	@Test
	public void aTimesheetRowSelectedInOneGridIsSelectedInBothWithoutLooping () throws Exception
	{
		Grid field = GridEditingTest.grid(new GridEditingTest.RowModel("Canal"), null);
		Grid distr = GridEditingTest.grid(new GridEditingTest.RowModel("8.00"), null);
		field.setSelectionMode(1, true, true);
		distr.setSelectionMode(1, true, true);
		mirror(field, distr);
		mirror(distr, field);

		events = 0;
		field.selectRow(0);
		assertEquals(0, distr.getCurrentRow());
		assertEquals(0, distr.getSelectedRows(false)[0]);
		// only the clicked grid's listeners hear of it
		assertTrue(events < 10);
	}
}
