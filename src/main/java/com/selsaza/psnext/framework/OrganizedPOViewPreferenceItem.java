package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.spreadsheet.GridColumnModel;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The view preference of a grid of organized persistent objects (users, resources, contracts,
 * cost items): its columns, its sort / group order, the filters it applies, and its view flags
 * (the flags every view is made with, 3, show an item as one row: its history and its other "me"
 * entry have flags of their own).
 */
public abstract class OrganizedPOViewPreferenceItem extends DefaultWithGridPreferenceItem implements FieldGridColumnModelProvider {
	public static final long serialVersionUID = 1L;

	public static final int SHOW_HISTORY = 32;
	public static final int SHOW_OTHER_ME = 64;
	/** Gantt options of views that show a gantt beside the grid, kept in the view flags too. */
	public static final int SHOW_GANTT_BORDER = 4;
	public static final int GANTT_SYNC = 8;
	public static final int GANTT_FILL = 16;

	protected int viewFlags;
	protected DefaultFieldGridColumnModel columnModel = new DefaultFieldGridColumnModel();
	protected FieldSortObjectList sortObjects = new FieldSortObjectList();
	protected ArrayList filters = new ArrayList();
	/** The point-to-keep field the view compares its rows by (null when none was given). */
	protected Field comparingField;
	protected transient Sandbox sandbox;

	public OrganizedPOViewPreferenceItem() {
		super();
	}

	public OrganizedPOViewPreferenceItem(OrganizedPOViewPreferenceItem item) {
		super(item);
		copyFrom(item);
	}

	/**
	 * A view showing the point-to-keep field and the two sort fields as columns, sorted by the sort
	 * fields (ascending).
	 */
	public OrganizedPOViewPreferenceItem(Sandbox sandbox, String viewName, int viewFlags, ComparingField pointToKeep,
			ComparingField firstSort, ComparingField secondSort) {
		super(viewName);
		this.sandbox = sandbox;
		this.viewFlags = viewFlags;
		this.comparingField = pointToKeep instanceof Field ? (Field) pointToKeep : null;
		ComparingField[] fields = { pointToKeep, firstSort, secondSort };
		for (int i = 0; i < fields.length; i++)
			if (fields[i] instanceof Field && columnModel.findColumn((Field) fields[i]) == null)
				columnModel.addColumn(columnModel.createColumn((Field) fields[i]));
		if (firstSort instanceof Field)
			sortObjects.addSort((Field) firstSort, true, false, sandbox);
		if (secondSort instanceof Field)
			sortObjects.addSort((Field) secondSort, true, false, sandbox);
	}

	@Override
	public void copyFrom(DefaultPreferenceItem original) {
		super.copyFrom(original);
		if (original instanceof OrganizedPOViewPreferenceItem) {
			OrganizedPOViewPreferenceItem o = (OrganizedPOViewPreferenceItem) original;
			viewFlags = o.viewFlags;
			sandbox = o.sandbox;
			columnModel = (DefaultFieldGridColumnModel) o.columnModel.clone();
			sortObjects = (FieldSortObjectList) o.sortObjects.clone();
			filters = new ArrayList(o.filters);
			comparingField = o.comparingField;
		}
	}

	/**
	 * Binds the preference to the sandbox after an edit: its sandbox, and its sort fields resolved
	 * again in it (a copyFrom takes the sort fields as the edited copy held them).
	 */
	public void store(Sandbox sandbox) {
		this.sandbox = sandbox;
		sortObjects.resolveAll(sandbox, false);
		Field resolved = FieldSandboxUtilities.resolveMatchingField(sandbox, comparingField);
		if (resolved != null)
			comparingField = resolved;
	}

	/**
	 * Binds a preference read back from storage to the sandbox: its columns, sort fields and
	 * comparing field become the sandbox's fields (columns whose field is gone are dropped).
	 */
	@Override
	public boolean isValid(Sandbox sandbox) {
		super.isValid(sandbox);
		if (!columnModel.resolve(sandbox))
			return false;
		store(sandbox);
		return true;
	}

	/** The view's first sort field (the one its rows are ordered by first); null when it sorts by none. */
	public Field getPrimaryField() {
		return sortObjects.getPrimarySortField();
	}

	public boolean isPrimaryEnabled() {
		return getPrimaryField() != null;
	}

	public Field getComparingField() {
		return comparingField;
	}

	/** The view compares by its point-to-keep field whenever it has one. */
	public boolean isComparingEnabled() {
		return comparingField != null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(viewFlags);
		out.writeObject(columnModel);
		out.writeObject(sortObjects);
		out.writeObject(filters);
		out.writeObject(DummyField.forField(comparingField));
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		viewFlags = in.readInt();
		columnModel = (DefaultFieldGridColumnModel) in.readObject();
		sortObjects = (FieldSortObjectList) in.readObject();
		filters = (ArrayList) in.readObject();
		comparingField = (Field) in.readObject();
	}

	public int getViewFlags() {
		return viewFlags;
	}

	/** The id of the view this preference belongs to; each kind of view gives its own. */
	public abstract int getViewId();

	/** The field list the view's columns are chosen from. */
	public abstract SampleFieldListProvider getColumnFieldProvider(Sandbox sandbox);

	public boolean isHistoryShown() {
		return (viewFlags & SHOW_HISTORY) != 0;
	}

	public boolean isOtherMeShown() {
		return (viewFlags & SHOW_OTHER_ME) != 0;
	}

	public boolean isShowGanttBorder() {
		return (viewFlags & SHOW_GANTT_BORDER) != 0;
	}

	public boolean isGanttSync() {
		return (viewFlags & GANTT_SYNC) != 0;
	}

	public boolean isGanttFill() {
		return (viewFlags & GANTT_FILL) != 0;
	}

	public void setShowGanttBorder(boolean showGanttBorder) {
		setViewFlag(SHOW_GANTT_BORDER, showGanttBorder);
	}

	public void setGanttSync(boolean ganttSync) {
		setViewFlag(GANTT_SYNC, ganttSync);
	}

	public void setGanttFill(boolean ganttFill) {
		setViewFlag(GANTT_FILL, ganttFill);
	}

	private void setViewFlag(int flag, boolean on) {
		viewFlags = on ? (viewFlags | flag) : (viewFlags & ~flag);
	}

	public FieldGridColumnModel getGridColumnModel() {
		return columnModel;
	}

	/**
	 * The view's column model. Typed GridColumnModel: a view with a distribution grid (e.g.
	 * RacContractView) returns its distribution column model here.
	 */
	public GridColumnModel getColumnModel() {
		return columnModel;
	}

	/** Replaces the columns of the view (subclasses set their default columns this way). */
	public void setColumnModel(DefaultFieldGridColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	/** The fields shown as columns, in column order. */
	public List getColumns() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < columnModel.getFieldCount(); i++)
			list.add(columnModel.getField(i));
		return list;
	}

	public Font getHeaderFont() {
		return getBoldFont();
	}

	public Font getCellFont() {
		return getPlainFont();
	}

	public Font getFont() {
		return getPlainFont();
	}

	/** The sort (and group) order of the view. */
	public FieldSortObjectList getSortObjects() {
		return sortObjects;
	}

	public FieldSortObjectList getSortSpecifier() {
		return sortObjects;
	}

	/** The sort entries on fields of the given provider. */
	public FieldSortObjectList getSortObjectsFor(int providerId) {
		FieldSortObjectList list = new FieldSortObjectList(sortObjects.getSortMode());
		for (Iterator it = sortObjects.iterator(); it.hasNext();) {
			FieldSortObject so = (FieldSortObject) it.next();
			if (so.getField() != null && so.getField().getProviderId() == providerId)
				list.add(so);
		}
		return list;
	}

	/** The filter fields applied to the view. */
	public List getFilters() {
		return filters;
	}

	public boolean isFilterUsed(Field filter) {
		return filters.contains(filter);
	}

	/** Adds a field to the sort order (grouped: as a group) and shows it as a column. */
	public void addField(ComparingField field, boolean ascending, boolean grouped) {
		if (!(field instanceof Field))
			return;
		Field f = (Field) field;
		sortObjects.addSort(f, ascending, grouped, sandbox);
		if (columnModel.findColumn(f) == null)
			columnModel.addColumn(columnModel.createColumn(f));
	}

	/** Removes a field from the sort order; with removeGroup also when it is a group. */
	public void removeField(ComparingField field, boolean sort, boolean removeGroup) {
		if (!(field instanceof Field))
			return;
		FieldSortObject so = sortObjects.findObject((Field) field);
		if (so != null && (removeGroup || !so.grouped))
			sortObjects.removeField((Field) field);
	}

	/** Makes the field the only sort (grouped: as a group) of the view. */
	public void addSortField(ComparingField field, boolean ascending, boolean grouped) {
		if (field instanceof Field)
			sortObjects.setSort((Field) field, ascending, grouped, sandbox);
	}

	/** Flips the sort direction of the field. */
	public void removeSortField(ComparingField field) {
		if (field instanceof Field)
			sortObjects.toggleSort((Field) field, sandbox);
	}

	public void removeColumn(ComparingField field) {
		if (!(field instanceof Field))
			return;
		for (int i = columnModel.getFieldCount() - 1; i >= 0; i--)
			if (columnModel.getField(i) == field)
				columnModel.removeColumn(i);
	}

	/** Adds a filter (or group criterion) field to the view. */
	public void addCriterion(ComparingField field) {
		if (field instanceof Field && !filters.contains(field))
			filters.add(field);
	}

	/** The filter fields applied to the view (each must accept an object for it to be shown). */
	public ArrayList getFilterFields() {
		return filters;
	}

	public FieldGridColumnModel getFieldColumnModel() {
		return columnModel;
	}

	/** The view's columns, as the grid's column model follows the active view (ActiveItemFieldGridColumnModel). */
	public FieldGridColumnModel getFieldGridColumnModel() {
		return columnModel;
	}

	public FieldSortObjectList getSortFields() {
		return sortObjects;
	}

	/** Whether every filter field of the view accepts the object. */
	public boolean accepts(OrganizedPO po) {
		for (Iterator it = filters.iterator(); it.hasNext();) {
			Object f = it.next();
			if (f instanceof FilterField && !((FilterField) f).evaluate(sandbox, (FieldDataProvider) po))
				return false;
		}
		return true;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}
}
