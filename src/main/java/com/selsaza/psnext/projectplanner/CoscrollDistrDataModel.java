package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DateScrollEvent;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.graph.FieldGraphFormat;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.ScrollNotifier;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/**
 * Distribution grid model whose leading columns come from getColumnModel(); all time-slot columns
 * follow them, so column indexes passed to or returned from the superclass are shifted by that
 * count.
 */
public abstract class CoscrollDistrDataModel extends IndexerFieldGridDistrDataModel
                                             implements DateRangeProvider, GridDataListener,
                                                        ScrollListener
{
  public static ResourceBundle messages =
    ExtResourceBundle.forBaseName(
      "projectplanner.CoscrollDistrDataModel");

  public long objectId;

  public Grid grid;

  public Slot dateRange;	// date range of period of interest

  public Slot selectedRange;	// selected time range, used instead of the projects' bounds when set

  public Slot timesheetSlot;	// timesheet period shown in timesheet mode

  public ScrollNotifier scrollNotifier;

  private boolean showCategory;	// show category

  private boolean showField;	// show field name


  private int eventId;

  public CoscrollDistrDataModel(Sandbox sb,
                                int redrawEvent,	// event fired when grid data changes
                                long objId
                                )
  {
    super(sb);
    objectId = objId;
    // Cache must be flushed by clearCache() whenever cell values or the time scale change, since
    // dependent cells cannot be tracked individually.
    setCacheSize(700);
    scrollNotifier = new ScrollNotifier();
    showCategory = false;
    showField = false;
    selectedRange = null;
    // While true, scroll events caused by following another view are not re-broadcast, which keeps
    // coscrolled views from echoing each other.
    suppressScrollSync = false;
    this.eventId = redrawEvent;
  }

  public abstract DistrViewOptions getViewOptions();

  public abstract DistrGridColumnModel getColumnModel();

  @Override
  public abstract ExtIterator getRowIterator();

  @Override
  public abstract ExtIterator getBackingIterator();

  @Override
  public abstract Slot getSlot();

  public void setDisplayFlags(boolean showCategory, boolean showField) {
    this.showCategory = showCategory;
    this.showField = showField;
    // Must run after the flags are stored, because the column model's count may depend on them;
    // grid must already be set.
    grid.setFixedColumnCount(getColumnModel().getColumnCount());
  }

  public boolean isShowCategory() {
    return showCategory;
  }

  public boolean isShowField() {
    return showField;
  }

  // overriden
  /**
   * Refresh the model, rebuilding its row indexer.
   */
  public void refresh() {
    refresh(true);
  }

  @Override
  public void refresh(boolean force) {
    super.refresh(force);
    // Reconfigures from view options unless only the category column is shown.
    if (!showCategory || showField)
      configure(this,
		getViewOptions(),
		getViewOptions(),
		(WorkScheduleProvider) null);
    // With a selected range the bucket count is 0 so the explicit range drives the columns;
    // otherwise 20 buckets are used.
    setBucketCount(selectedRange != null ? 0 : 20);
    // Forces getDateRange to recompute from the current projects or selection on next call.
    dateRange = null;
  }// refresh

  public void setDateRangeModel(DateRangeDataModel drm)
  {
    super.setDateRange(drm);
  }

  @Override
  public Field getCellField(int row,
			   int col,
			   FieldDataProvider fdp)
  {
    // Negative row or column (headers) has no cell field.
    if (row >= 0 && col >= 0) {
      DistrViewRowIterator dvri = (DistrViewRowIterator) getIndexer().advanceTo(row);
      if (dvri != null)
	return dvri.createCellField(getSandbox(),
				    grid,
				    col);
    }
    return null;
  }// getCellField

  /**
   * The field of a distribution cell is the one its row iterator builds for the column.
   */
  @Override
  public Field getField(int row, int col, FieldDataProvider fdp) {
    return getCellField(row, col, fdp);
  }

  @Override
  public int getNumColumns() {
    // first two columns are for category and fieldName
    return super.getNumColumns() + getColumnModel().getColumnCount();
  }

  @Override
  public int getNumRows() {
    // the grid's data model provides the column header row handling; grid
    // data mode provides everything but the column header row, but sets
    // numRows to the grid rows + 1
    IteratorIndexer iter = getIndexer();
    if (iter != null)
      return iter.size() + 1;
    else
      return 0;
  }// getNumRows

  @Override
  public Slot getSlot(int row,
			  int col) {
    // Converts a grid column to a time-slot index by removing the leading columns; e.g. with 2
    // leading columns, grid column 5 is slot 3.
    return super.getSlot(row, col - getColumnModel().getColumnCount());
  }

  @Override
  public int findSlot(long time) {
    // Inverse of getColumnSlot: slot index plus the leading column count gives the grid column.
    return super.findSlot(time) + getColumnModel().getColumnCount();
  }

  @Override
  public Object getColumnHeaderValue(int col) {
    int numpre = getColumnModel().getColumnCount();
    // Only columns 0 and 1 have labels among the leading columns; any other leading column falls
    // through with a negative index.
    if (col < numpre) {
      if (col == 0)
	return messages.getString("Category");
      if (col == 1)
	return messages.getString("Field");
    }
    return super.getColumnHeaderValue(col - numpre);
  }// getColumnHeaderValue

  // returns current range of grid
  public Slot getDateRange(boolean allResources) {
    // Result is cached in dateRange until refresh() clears it, so later changes to selectedRange
    // or projects are seen only after a refresh.
    if (dateRange == null) {
      if (selectedRange != null) {
	dateRange = new Slot(selectedRange);
      } else {
	// Sentinels make the first project set both bounds; if no projects are iterated, earliest
	// stays above latest.
	long earliest = Long.MAX_VALUE;
	long latest = Long.MIN_VALUE;
	ExtIterator iter;
	if (allResources)
	  iter = getSandbox().getProjectCache().iterateProjects(objectId);
	else
	  iter = new OneObjectExtIterator(getSandbox().getProject(objectId));
	iter.reset();
	while (iter.hasNext()) {
	  Project proj = (Project) iter.next();
	  earliest = Math.min(earliest,
			      proj.getStartTimeValue());
	  latest = Math.max(latest,
			    proj.getFinishTimeValue());
	}
	// Finish is clamped to 4102488000000 ms so open-ended projects do not produce an unbounded
	// range.
	if (earliest <= latest)	// have valid range
	  dateRange = new Slot(earliest, Math.min(latest, 4102488000000L)); // finish is capped at the start of year 2100
	else {
	  // Empty project set falls back to a zero-length range at the sandbox's current date.
	  long time = getSandbox().getCurrentDate();
	  dateRange = new Slot(time, time);
	}
      }// use natural bounds
      // Start is aligned to the view's time unit so the first column begins on a unit boundary.
      dateRange.setStart(getViewOptions().getTimeScale().floorTime(getSandbox().getCalendar(), dateRange.getStart()));
    }
    // otherwise dateRange is already set
    return dateRange;
  }// getDateRange

  @Override
  public boolean isFormatEditable(FieldData data,
			 FieldFormat format) {
    // An empty value is shown blank when the view hides zero values; a graph cell always draws.
    return data.isEditable() && getViewOptions().isHideZeroes() && !(format instanceof FieldGraphFormat);
  }

  public void addScrollListener(ScrollListener listener) {
    scrollNotifier.addScrollListener(listener);
  }

  public void removeScrollListener(ScrollListener listener) {
    scrollNotifier.removeScrollListener(listener);
  }

  public void fireDateScroll() {
    int col = grid.getFirstVisibleColumn();
    // Uses the superclass directly because the visible column is already a slot index here,
    // without the leading-column offset.
    Slot slot = super.getSlot(0, col);
    if (slot != null)
      scrollNotifier.fireScroll(new DateScrollEvent(grid,
						    1,
						    col,
						    slot.getStart()));
  }// fireDateScroll

  private boolean suppressScrollSync;

  public boolean isTimescale() {
    return isShowCategory();
  }

  public boolean isCoscrolling() {
    return isShowField();
  }

  /** the display flags under the names the views use (setDisplayFlags) */
  public void setTimescale(boolean timescale, boolean coscrolling) {
    setDisplayFlags(timescale, coscrolling);
    // The slot columns may change with the shared scale, so cached cell values are dropped.
    clearCache();
  }

  // ScrollListener
  @Override
  public void scrolled(ScrollEvent event) {
    // xOffset is a scroll-direction code: 1 for columns, 2 for rows; yOffset carries the column or
    // row index.
    if (event.xOffset == 1) { // Cols scroll
      if (event instanceof DateScrollEvent) {
	// Flag brackets the grid scroll so the grid's own resulting event is not re-broadcast as a new
	// date scroll.
	suppressScrollSync = true;
	grid.scrollToColumn(findSlot(((DateScrollEvent) event).date));
	suppressScrollSync = false;
      } else if (event.getSource() == grid) {
	// col scroller comes form the grid:
	// pass on the date at which the user scrolled
	if (!suppressScrollSync) {
	  Slot slot = super.getSlot(0, event.yOffset);
	  if (slot != null)
	    scrollNotifier.fireScroll(new DateScrollEvent(grid,
							  1,
							  event.yOffset,
      							  slot.getStart()));
	}
        if (getViewOptions().hasDrawerList())
          grid.repaint();// force header to repaint
      }
    } else if (event.xOffset == 2) {// Rows scroll
      grid.scrollTo(event.yOffset);
    }
  }// scrolled

  public Slot getSelectedRange() {
    return selectedRange;
  }

  /** The timesheet period chosen in the approval tool bar (null when no timesheet is shown). */
  public Slot getTimesheetSlot() {
    return timesheetSlot;
  }

  public void setTimesheetSlot(Slot slot) {
    timesheetSlot = slot;
  }

  public void setSelectedRange(Slot newSel) {
    selectedRange = newSel;
  }

  // GridDataListener
  @Override
  public void onDataChanged(GridDataEvent event) {
    // flushing the whole cache
    // when a cell data is modified
    // the problem is that other cells values change when a cell data changes
    // but those cannot be known by the DataModel
    clearCache();
    if (event.getSource() instanceof Grid) {
      Grid grid = (Grid) event.getSource();
      grid.invalidateRange(-1, -1, -1, -1);
    }
    getSandbox().getProjectCache().markModified(objectId);

    getSandbox().getEventManager().broadcast(event.getSource(), eventId);
  }// onDataChanged

  public boolean zoomInScale() {
    // Cache is flushed only when the scale actually changed, as cached values are per time bucket.
    if (super.zoomIn()) {
      // flushing DataModel's cache
      clearCache();
      return true;
    }
    return false;
  }// zoomInScale

  public boolean zoomOutScale() {
    if (super.zoomOut()) {
      clearCache();
      return true;
    }
    return false;
  }// zoomOutScale
}
