/*
 * Keeps the bar styles of a Gantt chart in an ordered list, together with a maximum row count, an
 * auto-scale flag and a default filter. The sandbox constructor builds three default styles, and
 * the copy constructor deep-copies them. Stored data carries a version number, so older data can
 * still be read. Call resolve against a sandbox after reading, so the filters are checked and the
 * style list is topped up to three.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/***************************************************************************
 * 
 * A set of GanttBarStyles, with the maximum row count, the auto-scale flag and
 * the default filter.
 */

public class GanttBarStyleSet implements Externalizable {
	public static final long serialVersionUID = -238568834345711423L;

	/**
	 * Holds GanttBarStyle objects. It stays null after the no-argument constructor until
	 * readExternal fills it.
	 */
	private ArrayList styles;
	private int maxRowCount = 12;
	private boolean autoScale = false;
	private Field defaultFilter = null;

	public GanttBarStyleSet() {
		styles = null;
		autoScale = false;
		defaultFilter = null;
	}

	public GanttBarStyleSet(Sandbox sbx) {
		styles = new ArrayList();

		// Indexes 0, 1 and 2 select the three default layouts built by GanttBarStyle's
		// constructor.
		for (int i = 0; i < 3; i++)
			styles.add(new GanttBarStyle(sbx, i));

		maxRowCount = 12;
		autoScale = false;
		defaultFilter = sbx.getTaskFields().completedDateField;
	}

	public GanttBarStyleSet(final GanttBarStyleSet rhs) {
		styles = new ArrayList(rhs.styles.size());
		// Each style is cloned, so editing the copy's region sets leaves the source unchanged.
		for (int i = 0; i < rhs.styles.size(); i++)
			styles.add(((GanttBarStyle) rhs.styles.get(i)).clone()); // cannot use addAll!

		maxRowCount = rhs.maxRowCount;
		autoScale = rhs.autoScale;
		defaultFilter = rhs.defaultFilter;
	}

	public Object clone() {
		return new GanttBarStyleSet(this);
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeInt(3); // version
		out.writeObject(styles);
		out.writeInt(maxRowCount);
		out.writeBoolean(autoScale);
		out.writeObject(defaultFilter != null ? defaultFilter.getReference() : null);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final int version = in.readInt();
		final Object styleObj = in.readObject();
		// Older data stored the styles as an array, which is turned into a list here.
		if (styleObj instanceof GanttBarStyle[]) {
			styles = new ArrayList();
			GanttBarStyle[] styleArray = (GanttBarStyle[]) styleObj;
			for (int i = 0; i < styleArray.length; i++)
				styles.add(styleArray[i]);
		} else
			styles = (ArrayList) styleObj;
		maxRowCount = in.readInt();
		// Version 0 has no auto-scale flag, and versions before 2 have no default filter, which
		// stays null until resolve sets it.
		if (version >= 1)
			autoScale = in.readBoolean();
		if (version >= 2)
			defaultFilter = (Field) in.readObject();
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	public void setMaxRowCount(final int maxRowCount) {
		// Clamps the value to 6..100, so 3 becomes 6 and 250 becomes 100. readExternal does not
		// clamp.
		this.maxRowCount = Math.min(Math.max(maxRowCount, 6), 100);
	}

	public GanttBarStyle getStyle(final int i) {
		return (GanttBarStyle) styles.get(i);
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(final boolean autoScale) {
		this.autoScale = autoScale;
	}

	public Field getDefaultFilter() {
		return defaultFilter;
	}

	public void setDefaultFilter(final Field defaultFilter) {
		this.defaultFilter = defaultFilter;
	}

	/**
	 * Removes empty region sets (that could not be resolved).
	 */

	public void pruneEmptyRegions() {
		for (int i = 0; i < styles.size(); i++)
			((GanttBarStyle) styles.get(i)).removeEmptyRegionSets();
	}

	/**
	 * Returns TRUE if any style of this set uses the specified field.
	 */

	public boolean usesField(Field field) {
		for (int i = 0; i < styles.size(); i++)
			if (((GanttBarStyle) styles.get(i)).usesField(field))
				return true;
		return false;
	}

	/**
	 * Resolves the fields in a gantt style set.
	 */

	public boolean resolve(Sandbox sbx) {
		defaultFilter = Field.validateField(sbx, defaultFilter);
		// Falls back to the task's completed date (the bars' default completion field) when the
		// stored filter no longer resolves.
		if (defaultFilter == null)
			defaultFilter = sbx.getTaskFields().completedDateField;

		for (int i = 0; i < styles.size(); i++) {
			// Stops at the first style that fails, leaving later styles unresolved and skipping
			// the top-up below.
			if (!((GanttBarStyle) styles.get(i)).resolveFields(sbx)) {
				return false;
			}
		}

		// Appends only one style, so a stored list of one style ends with two.
		if (styles.size() < 3)
			styles.add(new GanttBarStyle(sbx, 2));

		return true;
	}
}
