package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.projectplanner.SortOptions;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.Outliner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Row iterator for data banding: the objects of a source iterator are sorted by the band fields
 * (SortOptions.FieldOption) and grouped by their values; each group gets a band header row before
 * its objects, one level per band field. The iterator stands before a row: hasNext() tells whether
 * there is one, current() gives its object (null on band rows), isBandRow() whether it is a band row, getOutlineLevel() its
 * outline level (0 for the first band field; objects are one level below the last band), getBandLabel() the
 * band's label, getBandObjects() the objects of the band, getBandValues(level) the band values up to that level (the key
 * under which a band's expansion is kept).
 */
public class DataBandIterator extends ExtIteratorAdapter implements Cloneable {

	/** One row: a band header or an object. */
	private static class Row {
		boolean band;
		int level;
		Object object;
		String label;
		List values;
		List members;
	}

	private Sandbox sandbox;
	private Outliner outliner;
	private List rows;
	private int position;

	public DataBandIterator(Sandbox sandbox, ExtIterator objects, Outliner outliner, Collection bandOptions) {
		this.sandbox = sandbox;
		this.outliner = outliner;
		this.rows = buildRows(objects, bandOptions == null ? new ArrayList() : new ArrayList(bandOptions));
	}

	private DataBandIterator(DataBandIterator src) {
		this.sandbox = src.sandbox;
		this.outliner = src.outliner;
		this.rows = src.rows;
		this.position = src.position;
	}

	private String labelOf(Field field, Object o) {
		String s = field.getFormattedValue(sandbox, (FieldDataProvider) o, null);
		return s == null ? "" : s;
	}

	private List buildRows(ExtIterator objects, final List options) {
		ArrayList items = new ArrayList();
		objects.reset();
		while (objects.hasNext())
			items.add(objects.next());
		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				for (Iterator it = options.iterator(); it.hasNext();) {
					int r = ((SortOptions.FieldOption) it.next()).compareRows(sandbox, o1, o2);
					if (r != 0)
						return r;
				}
				return 0;
			}
		});
		ArrayList out = new ArrayList();
		int depth = options.size();
		List previous = null;
		Row[] open = new Row[depth];
		for (Iterator it = items.iterator(); it.hasNext();) {
			Object o = it.next();
			ArrayList values = new ArrayList(depth);
			for (int d = 0; d < depth; d++)
				values.add(labelOf(((SortOptions.FieldOption) options.get(d)).getField(), o));
			// a band starts at the first level whose value differs from the previous object's
			int first = 0;
			if (previous != null)
				while (first < depth && values.get(first).equals(previous.get(first)))
					first++;
			for (int d = first; d < depth; d++) {
				Row band = new Row();
				band.band = true;
				band.level = d;
				band.label = (String) values.get(d);
				band.values = new ArrayList(values.subList(0, d + 1));
				band.members = new ArrayList();
				out.add(band);
				open[d] = band;
			}
			for (int d = 0; d < depth; d++)
				open[d].members.add(o);
			Row row = new Row();
			row.level = depth;
			row.object = o;
			row.values = values;
			out.add(row);
			previous = values;
		}
		return out;
	}

	private Row row() {
		if (position >= rows.size())
			throw new NoSuchElementException();
		return (Row) rows.get(position);
	}

	@Override
	public boolean hasNext() {
		return position < rows.size();
	}

	@Override
	public Object next() {
		Object o = row().object;
		position++;
		return o;
	}

	@Override
	public void reset() {
		position = 0;
	}

	@Override
	public Object current() {
		return hasNext() ? row().object : null;
	}

	@Override
	public Object peekNext() {
		return current();
	}

	@Override
	public Object getCurrent() {
		return current();
	}

	@Override
	public Object peek() {
		return current();
	}

	@Override
	public Object clone() {
		return new DataBandIterator(this);
	}

	/** The outline level of the current row. */
	public int getOutlineLevel() {
		return row().level;
	}

	/** Whether the current row is a band header. */
	public boolean isBandRow() {
		return hasNext() && row().band;
	}

	/** The label (band value) of the current band row. */
	public Object getBandLabel() {
		return row().label;
	}

	/** The objects of the current band (for an object row, the object alone). */
	public ExtIterator getBandObjects() {
		Row r = row();
		if (r.band)
			return new CollectionExtIterator(r.members);
		ArrayList one = new ArrayList();
		one.add(r.object);
		return new CollectionExtIterator(one);
	}

	/** The band values of the current row from the first level to the given one. */
	public List getBandValues(int level) {
		List values = row().values;
		return new ArrayList(values.subList(0, Math.min(level + 1, values.size())));
	}

	public Outliner getOutliner() {
		return outliner;
	}
}
