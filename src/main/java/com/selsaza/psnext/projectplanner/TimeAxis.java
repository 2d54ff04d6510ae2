package com.selsaza.psnext.projectplanner;

import com.selsaza.customnimbus.common.PainterProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.DateBucketer;
import com.selsaza.psnext.framework.DateLabelPattern;
import com.selsaza.psnext.framework.DatePatternProvider;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.List;

import javax.swing.JPanel;

/**
 * Paints a time axis (row or column header, or a swing component by itself).
 */
public class TimeAxis extends JPanel implements GridColumnModel, DateRangeProvider, TimeScaleOwner, WorkScheduleProvider, MouseListener,
		MouseMotionListener {
	/**
	 * The sandbox to get data from
	 */
	private Sandbox sandbox;

	/**
	 * The sandbox's time zone
	 */
	public TimeZone timeZone;

	private long startTime;

	private long endTime;

	private long minTime;

	private long maxTime;

	private long selectedTime;

	private long selectedPosition;

	private long unitSize;

	public Preference preference;

	private Color backgroundColor;

	private DateRangeDataModel dateModel;

	private boolean usesCustomModel;

	private GridColumnModel columnModel;

	private boolean useColumnWidths;

	private int[] tickPositions = null;

	private int dragIndex = -1;

	private int dragX;

	private boolean adjustable = false;

	private AWTEventListener shiftListener = null;

	private int axisIndex;

	private FieldDateData labelData;

	/**
	 * The painter for the header background, if any.
	 */
	public static PainterProvider.HeaderPainter headerPainter = NimbusUtilities.getHeaderPainter();

	public TimeAxis(Sandbox sb, Preference pref) {
		this(sb, pref, -1);
	}

	public TimeAxis(Sandbox sb, Preference pref, int index) {
		sandbox = sb;
		axisIndex = index;
		timeZone = sb.getTimeZone();
		startTime = 0;
		endTime = 0;
		minTime = 0;
		maxTime = 0;
		selectedTime = -1;
		selectedPosition = -1;
		unitSize = 0;
		dateModel = new DateModel(timeZone);
		usesCustomModel = false;
		columnModel = this;
		useColumnWidths = false;
		setPreference(pref);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void setPreference(Preference pref) {
		if (preference != pref) {
			preference = pref;
			// A custom date model sets the scale. Otherwise the scale comes from the new
			// preference.
			if (usesCustomModel)
				setTimeScale(dateModel.getTimeScale());
			else
				setTimeScale(preference.getScale());
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		backgroundColor = Util.getHeaderBackground();
		repaint();
	}

	public void setPreferredHeight(int height) {
		setPreferredSize(new Dimension(0, height));
	}

	/**
	 * Get the time represented by each pixel.
	 */
	public long getUnitSize() {
		// A positive unitSize is a cached value. resetCache and moveColumn set it to 0 so it is
		// computed again on the next call.
		if (unitSize > 0)
			return unitSize;

		if (useColumnWidths)
			moveColumn(0, columnModel.getColumnWidth(0));
		else {
			// Size one unit of the current scale so that it spans scaleFactor character widths.
			PlainDate time = new PlainDate(timeZone);
			// A fixed date is used so one unit of the scale is measured the same way each time.
			// The work time of that unit, divided by scaleFactor widths of "G", gives the millis
			// per pixel. For example, 28800000 ms of work over 8 × 10 px gives 360000 ms per
			// pixel.
			time.set(1999, 12, 31, 23, 59, 59);

			preference.getScale().floor(time);
			long min = time.getMillis();
			advanceDate(time, 1);
			long max = time.getMillis();
			// Never below 1, which keeps the divisions in toPixel and toTime from dividing by
			// zero.
			unitSize = Math.max(1, preference.workSchedule.workMillisBetweenDefault(min, max) / (int) (getFontMetrics(getFont()).stringWidth("G")
					* preference.getScaleFactor()));
		}
		// Tick positions depend on unitSize, so they must be rebuilt after every change to it.
		rebuildTickPositions();
		return unitSize;
	}

	private int fitTicks(int count, int index, long time) {
		// Counting starts from the range's first time and moves the selection forward tick by
		// tick. Since toTime measures from the selection, each pass steps one increment further
		// on.
		setSelectedTime(getMinTime());
		long tickTime = normalize(toTime(count));

		int result = count;
		// Counts tick increments until a tick passes the given time. The result is count plus
		// index for each tick reached.
		for (; tickTime <= time; tickTime = normalize(toTime(index))) {
			result += index;
			setSelectedTime(tickTime);
		}
		return result;
	}

	/**
	 * Fit a scale to a particular width
	 * 
	 * @param max
	 *            the time to include.
	 * @param ticks
	 *            the number of ticks to display.
	 * @param count
	 *            the time index of the first tick (can be negative).
	 * @param index
	 *            the increment between ticks
	 * @param percent
	 *            the maximum percentage by which the unit size may shrink (e.g., 100 means it cannot drop below half of what it was
	 *            originally).
	 */
	public void fitScale(long max, int ticks, int count, int index, int percent) {
		long originalSize = unitSize;
		// Bounds how far the unit size may shrink: percent 100 gives originalSize / 2, percent 0
		// leaves it at originalSize.
		long lowerLimit = (long) (originalSize / (1 + percent / 100.0));

		// Start with a size just large enough to contain the entire range.
		unitSize = preference.workSchedule.workMillisBetweenDefault(getMinTime(), max) / ticks * 101 / 100;
		// If this is within 2% of the current size, refitting would barely change the axis, so the
		// original size is kept unchanged.
		if (unitSize / (double) originalSize > 0.98) {
			unitSize = originalSize;
			return;
		}

		// Now we grow the size in fixed steps until we have a size that fits the width.
		if (unitSize < lowerLimit)
			unitSize = lowerLimit;
		long originalTime = getSelectedPosition();
		// The size grows back toward the original in 25 equal steps. The step is at least 1, so
		// unitSize always passes originalSize in time, which ends the loop.
		long delta = Math.max(1, (originalSize - unitSize) / 25);

		// fitTicks moves the selection as it counts, so once the size returns to the original, the
		// saved position is restored in place of the selection fitTicks left.
		while (fitTicks(count, index, max) > ticks) {
			unitSize += delta;
			if (unitSize > originalSize) {
				unitSize = originalSize;
				setSelectedTime(originalTime);
				break;
			}
		}
		rebuildTickPositions();
	}

	public void setSelectedTime(long time) {
		if (time < 0)
			return;

		selectedTime = time;
		clampSelection();
	}

	public long getSelectedPosition() {
		return selectedPosition;
	}

	public void clampSelection() {
		if (selectedTime < minTime)
			selectedTime = minTime;
		else if (selectedTime > maxTime)
			selectedTime = maxTime;
		// The selection is clamped to the range and then floored to a unit boundary. All pixel
		// conversions measure from this floored position.
		selectedPosition = normalize(selectedTime);
	}

	public long normalize(long time) {
		return preference.getScale().floorTime(timeZone, time);
	}

	public void applyScale(PlainDate aDate) {
		preference.getScale().floor(aDate);
	}

	// DateRangeProvider

	@Override
	public Slot getSlot() {
		return new Slot(minTime, maxTime);
	}

	/**
	 * Recompute the pixel position of each date boundary of the model.
	 */
	private void rebuildTickPositions() {
		int count = dateModel.getBoundaryCount();
		tickPositions = new int[count];
		for (int i = 0; i < count; i++)
			tickPositions[i] = toPixel(dateModel.getBoundary(i));
	}

	/**
	 * Set the range from rmin to rmax. This is padded up to the nearest unit boundary for the time scale.
	 * 
	 * @param retreatStart
	 *            set to true to retreat the start date from the pattern-based start date
	 */
	public void setRange(long rmin, long rmax, boolean retreatStart) {
		startTime = rmin;
		PlainDate aDate = new PlainDate(timeZone, startTime);
		preference.getScale().floor(aDate);
		// Bring back the start date by a few units to provide a bit of space on the left (so the
		// label doesn't start right at the edge of the axis).
		if (retreatStart) {
			retreatDate(aDate, 8);
		}
		minTime = aDate.getMillis();
		// Caps the end of the range so a very large rmax cannot carry the axis past this fixed
		// time.
		final long MAX_VALUE = 4102488000000L;
		endTime = Math.min(rmax, MAX_VALUE);
		PlainDate endDate = new PlainDate(timeZone, endTime);
		preference.getScale().floor(endDate);
		// With padding on, the end gets 5 extra units to match the 8-unit retreat at the start.
		// Without it, one unit is added so the unit holding rmax is fully shown.
		advanceDate(endDate, retreatStart ? 5 : 1);
		maxTime = endDate.getMillis();
		// The boundaries follow minTime and maxTime, so the model must be recomputed from them.
		dateModel.invalidate();
	}

	public long getRangeLength() {
		return toPixel(maxTime) - toPixel(minTime);
	}

	public void setRangeAndSelection(long rmin, long rsel, long rmax, boolean retreatStart) {
		// A negative selection means "no selection", and then the range is left as it was.
		// setSelectedTime also ignores negative times.
		if (rsel >= 0) {
			setRange(rmin, rmax, retreatStart);
			setSelectedTime(rsel);
		}
	}

	public void setRangeAndSelect(long rmin, long rsel, long rmax) {
		setRangeAndSelection(rmin, rsel, rmax, true);
	}

	/**
	 * Find the date index (for columns) corresponding to the given time.
	 */
	public int indexOf(long time) {
		return dateModel.findSlot(time);
	}

	public long getMinTime() {
		return minTime;
	}

	/**
	 * The scroll bar value of the given time: the number of units of the scale from the start of the range to the
	 * unit holding the time (0 before the range, the last unit after it).
	 */
	public int dateToScrollValue(long time) {
		int index = dateModel.findSlot(time);
		if (index >= 0)
			return index;
		return time < minTime ? 0 : Math.max(0, dateModel.getBoundaryCount() - 1);
	}

	/**
	 * Recompute the columns (units) of the axis after a change of its range or scale, and repaint it.
	 */
	public void refreshColumns() {
		dateModel.invalidate();
		resetCache();
		getUnitSize();
		repaint();
	}

	/**
	 * Rebuild the axis after its preference (lines, scale, font) was edited.
	 */
	public void rebuild() {
		preference.getCurrentSet().refreshCurrent();
		setTimeScale(preference.getScale());
		refreshColumns();
	}

	/**
	 * Report the zoomed scale of this axis to the axes that scroll with it.
	 */
	public void applyZoom() {
		refreshColumns();
		sandbox.getMessenger().sendMessage(this, axisIndex);
	}

	public long getMaxTime() {
		return maxTime;
	}

	// WorkScheduleProvider

	@Override
	public WorkSchedule getWorkSchedule() {
		return preference.workSchedule;
	}

	// Misc

	public Preference getPreference() {
		return preference;
	}

	public int getVisibleLineCount() {
		return preference.getCurrentSet().countVisibleLines();
	}

	// TimeScaleOwner

	@Override
	public void setTimeScale(TimeScale scale) {
		preference.setScale(scale);
		// Reset the selected time to the closest position in the new scale.
		setRangeAndSelect(startTime, selectedTime, endTime);
		// The unit size depends on the scale, so the cached value is cleared and the next
		// getUnitSize computes it again.
		resetCache();
	}

	@Override
	public TimeScale getTimeScale() {
		return preference.getScale();
	}

	/**
	 * Advance from the given date by the given number of units of the current scale.
	 */
	public void advanceDate(PlainDate aDate, int units) {
		preference.getCurrentLine().advance(preference.workSchedule, aDate, units);
	}

	/**
	 * Advance from the given time by the given number of units of the current scale.
	 */
	public long advanceTime(long aTime, int units) {
		PlainDate aDate = new PlainDate(timeZone, aTime);
		preference.getCurrentLine().advance(preference.workSchedule, aDate, units);
		return aDate.getMillis();
	}

	public void retreatDate(PlainDate aDate, int units) {
		preference.getCurrentLine().retreat(preference.workSchedule, aDate, units);
	}

	/**
	 * Convert a time to a pixel coordinate. Can return values beyond the visible range.
	 */
	public int toPixel(long time) {
		// Pixel 0 is the selected position. Earlier times are negative, and distance counts only
		// work time in the schedule.
		if (time >= selectedPosition)
			return
			(int) (preference.workSchedule.workMillisBetweenDefault(selectedPosition, time) / getUnitSize());
		else
			return
			-(int) (preference.workSchedule.workMillisBetweenDefault(time, selectedPosition) / getUnitSize());
	}

	/**
	 * Convert a pixel coordinate to a time.
	 */
	public long toTime(int pixel) {
		// Inverse of toPixel. Starting from the selected position, it finds the time at which
		// pixel × unitSize of work time has gone by.
		return preference.workSchedule.nextWorkStart(selectedPosition, pixel * getUnitSize(), true);
	}

	public int getLineHeight() {
		return (getFontMetrics(getPreference().getFont2()).getHeight() + 2) * preference.getCurrentSet().countVisibleLines();
	}

	public void paintLine(TimeLine line, Graphics g, int y, int width, int height, boolean fill) {
		// Update reference date (in case it changed).
		Rectangle dirty = new Rectangle();
		FontMetrics metrics = g.getFontMetrics(g.getFont());

		// Referential patterns show dates relative to the filter's result. labelData is cleared at
		// each paint in paintLines, so the reference is fetched once per paint and shared by all
		// lines.
		if (line.labelPattern instanceof DateLabelPattern.Referential) {
			if (labelData == null) {
				ExpressionField pred = preference.getFilter();

				if (pred != null)
					labelData = (FieldDateData) pred.fetchData((FieldSandbox) sandbox, (FieldDataProvider) sandbox.getDataProvider(), (Slot) null);
			}
			if (labelData != null)
				((DateLabelPattern.Referential) line.labelPattern).setReferenceTime(labelData.getLongValue());
		}

		if (fill) {
			g.setColor(backgroundColor);
			g.fill3DRect(0, y + 1, width, height - 1, true);
		}

		// Draw the separator line at the top of the band
		g.setColor(Color.black);
		g.drawLine(0, y, width, y);

		boolean avoidNargins = true;
		PlainDate aDate = new PlainDate(timeZone);
		// Starts at the unit of this line's scale that holds the selection, so its first label may
		// begin left of pixel 0.
		long startTime = line.scale.floorTime(timeZone, selectedPosition);
		int x = toPixel(startTime);
		int oldX;

		do {
			oldX = x;
			// Goes back to the start of the work day before flooring, so the interval starts on a
			// day boundary of the schedule.
			aDate.setMillis(preference.workSchedule.dayStartBefore(startTime));
			line.scale.floor(aDate);
			long time = aDate.getMillis();
			line.advance(preference.workSchedule, aDate, 1);
			startTime = aDate.getMillis();
			x = toPixel(startTime);

			String label = line.scale.formatLabel(timeZone, time, startTime, line.labelPattern);
			int labelWidth;

			// Draw the tick at the start of the interval.
			g.setColor(Color.black);
			g.drawLine(oldX, y, oldX, y + height);

			// Where the string doesn't fit completely, we trim characters at the end one at a time, adding
			// ellipses after each deletion, until we have a string that fits.
			dirty.setBounds(oldX, y + 1, x - oldX, y + height - 1);

			// The four-dot ellipses value marks "not trimmed". Once trimming starts it holds the
			// shortened label plus three dots, and only then is it drawn in place of the label.
			String ellipses = "....";
			labelWidth = metrics.stringWidth(label);
			// Trimming stops once the text fits or the label is empty. An empty label still draws
			// "...", which may overflow a very small interval.
			while (labelWidth > dirty.width && ellipses.length() > 3) {
				label = label.substring(0, label.length() - 1);
				ellipses = label + "...";
				labelWidth = metrics.stringWidth(ellipses);
			}

			// Print the labels within the particular interval between ticks.
			int newX = oldX + (dirty.width - labelWidth) / 2;
			int baseline = y + (height + metrics.getHeight()) / 2 - 2;

			// On the first interval, keep the label from starting before the left edge.
			if (avoidNargins) {
				if (labelWidth < dirty.width && newX < 0) {
					newX = 0;
					if (newX + labelWidth > x)
						newX = x - labelWidth;
				}
				avoidNargins = false;
			}

			// Keep the label from running past the right edge.
			if ((newX + labelWidth) > width)
				newX = Math.max(oldX, width - labelWidth);

			if (ellipses.compareTo("....") != 0)
				g.drawString(ellipses, newX, baseline);
			else
				g.drawString(label, newX, baseline);
		} while (oldX <= width);
	}

	@Override
	public void paint(Graphics g) {
		if (ErrorProcessing.isHandlingError())
			return;

		try {
			Font fnt = g.getFont();
			g.setFont(preference.getFont2());

			Util.setupGraphics(g, true);

			paintLines(g);
			g.setFont(fnt);
		} catch (Throwable th) {
			ErrorProcessing.reportError(th, "Error during TimeAxis paint operation.");
		}
	}

	private void paintLines(Graphics g) {
		Dimension dim = getSize();
		boolean fillBackground = false;

		if (TimeAxis.headerPainter != null)
			TimeAxis.headerPainter.paintHeader((Graphics2D) g, this, 0);
		else
			fillBackground = true;

		g.setColor(Color.black);
		g.drawLine(0, dim.height - 1, dim.width, dim.height - 1);

		int lastY = dim.height - 1;
		int lineCount = getVisibleLineCount();
		int startY = 0;
		int currentCount = 0;
		labelData = null;

		TimeLineSet lineSet = preference.getCurrentSet();

		for (int k = 0; k < lineSet.getLineCount(); k++) {
			TimeLine line = lineSet.getLine(k);

			// Lines with the none scale take no band. lineCount counts only the visible lines.
			if (line.scale == TimeScale.none)
				continue;

			// Splits the height evenly over the visible lines, using integer steps so the bands
			// cover the whole height with no gaps. For example, height 61 with 3 lines gives bands
			// ending at 20, 40 and 60.
			int endY = (currentCount + 1) * lastY / lineCount;

			paintLine(line, g, startY, dim.width, endY - startY, fillBackground);

			startY = endY;
			currentCount++;
		}
	}

	// GridColumnModel

	@Override
	public boolean isColumnVisible(int i) {
		return i >= 0;
	}

	@Override
	public void moveColumn(int i, int width) {
		if (i < 0)
			return;
		// Columns are at least 5 px wide, which keeps the divisor below from being zero.
		width = Math.max(width, 5);

		long time1 = dateModel.getBoundary(i);
		long time2 = dateModel.getBoundary(i + 1);

		long usTime = preference.workSchedule.workMillisBetweenDefault(time1, time2);
		// usTime / width is a long division, so the fraction is lost before the double is stored.
		double newUnitSize = usTime / width;
		int stringWidth = getFontMetrics(getFont()).stringWidth("G");

		// Sets the scale factor so one unit spans the requested width. getUnitSize then computes a
		// unitSize that matches this width and rebuilds the ticks.
		preference.getCurrentSet().setScaleFactor(usTime / (newUnitSize * stringWidth));
		unitSize = 0;
		getUnitSize();
		sandbox.getMessenger().sendMessage(this, axisIndex);
	}

	/**
	 * Sets the index under which this axis reports its changes.
	 * 
	 * @param index
	 *            the index of the axis
	 */
	public void setAxisIndex(int index) {
		axisIndex = index;
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	public void resetCache() {
		unitSize = 0;
	}

	@Override
	public int getColumnWidth(int i) {
		if (i < 0)
			return 0;
		if (tickPositions == null)
			getUnitSize();
		if (tickPositions != null) {
			if (i + 1 < tickPositions.length)
				return tickPositions[i + 1] - tickPositions[i];
			return 0;
		}
		// Reached only if getUnitSize left tickPositions null.
		return 5;
	}

	public DateRangeDataModel getDateModel() {
		return dateModel;
	}

	public boolean isCustomModel() {
		return usesCustomModel;
	}

	/**
	 * Use the given date model, or the default one when null.
	 */
	public void setDateModel(DateRangeDataModel model) {
		usesCustomModel = model != null;
		if (usesCustomModel)
			dateModel = model;
		else
			dateModel = new DateModel(timeZone);
		setTimeScale(dateModel.getTimeScale());
	}

	/**
	 * Find the tick of the current line under the given point, or -1 if none.
	 */
	private int findTickAt(Point point) {
		if (tickPositions == null)
			return -1;

		int lastY = getSize().height - 1;
		int lineCount = getVisibleLineCount();
		int startY = 0;
		int currentCount = 0;

		TimeLineSet lineSet = preference.getCurrentSet();

		for (int k = 0; k < lineSet.getLineCount(); k++) {
			TimeLine line = lineSet.getLine(k);

			if (line.scale == TimeScale.none)
				continue;

			int endY = (currentCount + 1) * lastY / lineCount;

			// Ticks can be dragged only on the current line's band, within 2 px on each side.
			if (line == lineSet.getCurrent() && startY <= point.y && point.y <= endY) {
				for (int t = 0; t < tickPositions.length; t++)
					if (tickPositions[t] - 2 <= point.x && point.x <= tickPositions[t] + 2)
						return t;
			}

			startY = endY;
			currentCount++;
		}
		return -1;
	}

	// MouseListener and MouseMotionListener

	@Override
	public void mousePressed(MouseEvent event) {
		try {
			dragIndex = findTickAt(event.getPoint());
			if (dragIndex >= 0) {
				// Start dragging a tick: draw the drag line in XOR mode.
				dragX = event.getX();
				Graphics g = getGraphics();
				g.setXORMode(Color.WHITE);
				g.drawLine(dragX, 0, dragX, getHeight());
				g.dispose();
			} else if (adjustable) {
				if (event.isShiftDown()) {
					if (getDateModel().handleShiftClick())
						sandbox.getMessenger().sendMessage(this, axisIndex);
				} else if (getDateModel().handleClick())
					sandbox.getMessenger().sendMessage(this, axisIndex);
			}
		} catch (Throwable th) {
			ErrorProcessing.logError(th, "Exception caught in TimeAxis.mouseReleased");
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		// Index 0 is skipped because there is no column before the first tick to resize.
		if (dragIndex > 0 && tickPositions != null) {
			try {
				// Erase the drag line and resize the column before the dragged tick.
				Graphics g = getGraphics();
				g.setXORMode(Color.WHITE);
				g.drawLine(dragX, 0, dragX, getHeight());
				g.dispose();
				// The new width is measured from the tick before the dragged one, and is never
				// under 8 px.
				moveColumn(dragIndex - 1, Math.max(8, event.getX() - tickPositions[dragIndex - 1]));
				dragIndex = -1;
			} catch (Throwable th) {
				ErrorProcessing.logError(th, "Exception caught in TimeAxis.mousePressed");
			}
		}
	}

	public void setAdjustable(boolean enabled) {
		adjustable = enabled;
	}

	private void updateShiftCursor(boolean shiftDown) {
		if (adjustable) {
			Cursor cursor = getCursor();
			if (cursor == Util.clickCursor) {
				if (shiftDown)
					setCursor(Util.shiftClickCursor);
			} else if (cursor == Util.shiftClickCursor && !shiftDown)
				setCursor(Util.clickCursor);
		}
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (findTickAt(event.getPoint()) >= 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		else if (adjustable) {
			if (event.isShiftDown())
				setCursor(Util.shiftClickCursor);
			else
				setCursor(Util.clickCursor);
		} else
			setCursor(null);
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		if (dragIndex > 0) {
			// Move the XOR drag line: erase the old one and draw the new one.
			Graphics g = getGraphics();
			g.setXORMode(Color.WHITE);
			g.drawLine(dragX, 0, dragX, getHeight());
			dragX = event.getX();
			g.drawLine(dragX, 0, dragX, getHeight());
			g.dispose();
		}
	}

	@Override
	public void mouseExited(MouseEvent event) {
		if (shiftListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(shiftListener);
			shiftListener = null;
		}
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		if (adjustable) {
			// Follow the shift key while the mouse is over the axis.
			shiftListener = new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent awtEvent) {
					updateShiftCursor(((KeyEvent) awtEvent).isShiftDown());
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(shiftListener, AWTEvent.KEY_EVENT_MASK);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	// -----------------------------------------------------------------------
	// Inner classes
	// -----------------------------------------------------------------------

	class DateModel extends DateRangeDataModel implements DatePatternProvider {
		private PlainDate date;

		public DateModel(TimeZone timeZone) {
			super(timeZone);
			configure(TimeAxis.this, TimeAxis.this, this, TimeAxis.this);
			date = new PlainDate(timeZone);
		}

		@Override
		public Object getLabel(int index) {
			date.setMillis(preference.workSchedule.dayStartBefore(getBoundary(index)));
			preference.getScale().floor(date);
			return preference.getScale().formatLabel(timeZone, date.getMillis(), getBoundary(index + 1), getDatePattern());
		}

		@Override
		public DateLabelPattern getDatePattern() {
			return preference.getCurrentSet().getCurrentLabelPattern();
		}
	}

	// -----------------------------------------------------------------------

	public static class Preference implements Externalizable, Cloneable, ItemReferencer {
		public final static long serialVersionUID = -4419517610957092500L;

		/**
		 * The set of possible time line configurations, indexed by the ordinal of their current scale. Unused elements are null.
		 */
		private TimeLineSet[] lineSets;

		/**
		 * The current time line set.
		 */
		private TimeLineSet currentSet;

		/**
		 * How work scheduling is being done: 0 = project schedule.
		 */
		private int mode;

		/**
		 * Work schedule and time zone for the display.
		 */
		public WorkSchedule workSchedule;

		/**
		 * How the reference date is set: 1 = from the sandbox, 2 = from the project.
		 */
		private int dateMode;

		/**
		 * The reference date.
		 */
		private long referenceDate;

		/**
		 * Whether the filter is enabled.
		 */
		private boolean filterEnabled;

		/**
		 * The date expression giving the reference date of referential label patterns.
		 */
		private ExpressionField filter;

		/**
		 * The font to use for painting the lines.
		 */
		private Font font = new Font("SansSerif", Font.BOLD, 12);

		public Preference() {
			this(null, TimeScale.day);
		}

		public Preference(Sandbox sb, TimeScale scale) {
			mode = 0;
			workSchedule = (sb != null ? sb.getWorkSchedule() : null);
			dateMode = 0;
			referenceDate = -1;
			filterEnabled = false;
			filter = new ExpressionField(sb, 0, -1, 2, FieldDataOperator.defaultOperator());

			if (sb != null)
				parseFilter(sb, new FieldDateData(sb, sb.getToday()).format2((FieldFormat) null));

			// One slot for each scale ordinal. setLineSet stores each set under its current,
			// finest scale, and scales with no set stay null.
			lineSets = new TimeLineSet[9];

			// Hours, minutes, and seconds.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.hour), new TimeLine(TimeScale.minute), new TimeLine(TimeScale.second) }), false);

			// Days, hours, and minutes.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.day), new TimeLine(TimeScale.hour), new TimeLine(TimeScale.minute) }), false);

			// Months, days and hours.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.month), new TimeLine(TimeScale.day), new TimeLine(TimeScale.hour) }), false);

			// Years, months and days.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.year), new TimeLine(TimeScale.month), new TimeLine(TimeScale.day) }), false);

			// Years, months and weeks.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.year), new TimeLine(TimeScale.month), new TimeLine(TimeScale.week) }), false);

			// Years and months.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.year), new TimeLine(TimeScale.month), new TimeLine(TimeScale.none) }), false);

			// Years and quarters.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.year), new TimeLine(TimeScale.quarter), new TimeLine(TimeScale.none) }), false);

			// Only years.
			setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.year), new TimeLine(TimeScale.none), new TimeLine(TimeScale.none) }), false);

			// The scale must have a set in lineSets, or currentSet is null.
			currentSet = getLineSet(scale, false);
		}

		public Preference(Preference pref) {
			lineSets = new TimeLineSet[pref.lineSets.length];
			for (int i = 0; i < pref.lineSets.length; i++)
				lineSets[i] = (pref.lineSets[i] != null ? (TimeLineSet) pref.lineSets[i].clone() : null);
			mode = pref.mode;
			workSchedule = pref.workSchedule;
			dateMode = pref.dateMode;
			referenceDate = pref.referenceDate;
			filterEnabled = pref.filterEnabled;
			font = pref.font;
			filter = (ExpressionField) pref.filter.clone();
			currentSet = getLineSet(pref.getScale(), false);
		}

		@Override
		public Object clone() {
			return new Preference(this);
		}

		// -----------------------------------------------------------------------
		// Serialization
		// -----------------------------------------------------------------------

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 2 added the filter and version 1 added filterEnabled. readExternal reads
			// these only for streams at or above those versions, so fields must always be added at
			// the end.
			out.writeInt(2); // version
			out.writeObject(lineSets);
			out.writeObject(currentSet);
			out.writeInt(mode);
			// A copy of the schedule is written and not the live one. resolveReferences later maps
			// it back into the sandbox.
			out.writeObject(workSchedule != null ? workSchedule.copy() : null);
			out.writeInt(dateMode);
			out.writeLong(referenceDate);
			out.writeObject(font);
			out.writeBoolean(filterEnabled);
			out.writeObject(filter);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			lineSets = (TimeLineSet[]) in.readObject();
			currentSet = (TimeLineSet) in.readObject();
			mode = in.readInt();
			workSchedule = (WorkSchedule) in.readObject();
			dateMode = in.readInt();
			referenceDate = in.readLong();
			font = Util.checkFont((Font) in.readObject());
			if (version >= 1)
				filterEnabled = in.readBoolean();
			if (version >= 2)
				filter = (ExpressionField) in.readObject();
		}

		// -----------------------------------------------------------------------

		public void setLineSet(TimeLineSet set, boolean makeCurrent) {
			TimeScale scale = set.getCurrentScale();

			lineSets[scale.getOrdinal()] = set;
			if (makeCurrent)
				currentSet = set;
		}

		private TimeLineSet getLineSet(TimeScale scale, boolean makeCopy) {
			TimeLineSet set = lineSets[scale.getOrdinal()];
			if (makeCopy)
				set = new TimeLineSet(set);
			return set;
		}

		public TimeLineSet getCurrentSetCopy(boolean makeCopy) {
			if (makeCopy)
				return new TimeLineSet(currentSet);
			else
				return currentSet;
		}

		public TimeLineSet getCurrentSet() {
			return currentSet;
		}

		public TimeLine getCurrentLine() {
			return currentSet.getCurrent();
		}

		/**
		 * Change only the scale, not the full time line set.
		 */
		public void setScale(TimeScale scale) {
			currentSet = getLineSet(scale, false);
		}

		public TimeScale getScale() {
			return currentSet.getCurrentScale();
		}

		public double getScaleFactor() {
			return currentSet.getScaleFactor();
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public Font getFont2() {
			return font;
		}

		// -----------------------------------------------------------------------
		// References
		// -----------------------------------------------------------------------

		public boolean resolveReferences(Sandbox aSandbox) {
			for (int i = 0; i < 9; i++)
				if (lineSets[i] != null) {
					lineSets[i].resolve(aSandbox);

					// If the current line's scale doesn't match its slot, rebuild the line set.
					if (lineSets[i].getCurrent().getScale().getOrdinal() != i)
						setLineSet(new TimeLineSet(new TimeLine[] { new TimeLine(TimeScale.forOrdinalOrNone(i + 2)), new TimeLine(TimeScale.forOrdinalOrNone(i + 1)), new TimeLine(TimeScale.forOrdinalOrNone(i)) }),
								(lineSets[i] == currentSet));
				}

			if (workSchedule != null)
				workSchedule = (WorkSchedule) workSchedule.resolve(aSandbox);
			// The default schedule is used when there was none or the reference could not be
			// resolved.
			if (workSchedule == null)
				workSchedule = aSandbox.getWorkSchedules().getDefaultSchedule();

			// An empty, missing or invalid filter is reset to today's date as a constant
			// expression.
			if (filter == null || filter.hasNoRoot() || !filter.validateWith((FieldSandbox) aSandbox, (HashSet) null))
				parseFilter(aSandbox, new FieldDateData(aSandbox, aSandbox.getToday()).format2((FieldFormat) null));
			return true;
		}

		/**
		 * Whether the preference uses the given field.
		 */
		public boolean referencesField(Field field) {
			return filter != null && filter.referencesObject(field);
		}

		/**
		 * Whether the preference uses the given field, time scale or work schedule.
		 */
		@Override
		public boolean referencesItem(Object item) {
			if (item instanceof Field)
				return referencesField((Field) item);

			for (int i = 0; i < 9; i++)
				if (lineSets[i] != null && lineSets[i].containsItem(item))
					return true;
			if (workSchedule == item)
				return true;

			return false;
		}

		// -----------------------------------------------------------------------
		// Mode and mode value methods.
		// -----------------------------------------------------------------------

		public int getDateMode() {
			return dateMode;
		}

		public long getReferenceDate() {
			return referenceDate;
		}

		public WorkSchedule getWorkSchedule() {
			return workSchedule;
		}

		public int getMode() {
			return mode;
		}

		public void setDateMode(int aDateMode) {
			dateMode = aDateMode;
		}

		public void setReferenceDate(long date) {
			referenceDate = date;
		}

		public void setWorkSchedule(WorkSchedule wsSched) {
			workSchedule = wsSched;
		}

		public void setMode(int aMode) {
			mode = aMode;
		}

		/**
		 * Apply the project's work schedule and reference date, according to the modes.
		 */
		public void applyProject(Sandbox aSandbox, Project project) {
			if (mode == 0)
				workSchedule = (project != null ? project.getWorkSchedule() : aSandbox.getWorkSchedules().getDefaultSchedule());
			if (dateMode == 2)
				referenceDate = (project != null ? project.getReferenceDate() : -1);
			else if (dateMode == 1)
				referenceDate = aSandbox.getToday();
		}

		/**
		 * Applies the project of a view's context (see applyProject): the context's project when it
		 * holds exactly one, else none (the default schedule, no project reference date).
		 */
		public void update(Sandbox aSandbox, List context) {
			Project project = null;
			if (context != null && context.size() == 1 && context.get(0) instanceof Project)
				project = (Project) context.get(0);
			applyProject(aSandbox, project);
		}

		// -----------------------------------------------------------------------
		// Filter helper methods
		// -----------------------------------------------------------------------

		/**
		 * @return The filter expression.
		 */
		public ExpressionField getFilter() {
			return filter;
		}

		public void setFilter(ExpressionField f) {
			filter = f;
		}

		public boolean parseFilter(Sandbox aSandbox, String predText) {
			ExpressionField tempFilter = new ExpressionField(aSandbox, 0, -1, 2, FieldDataOperator.defaultOperator());
			// Only expressions whose data type is 4 replace the filter. On any other result the
			// old filter is kept and false is returned.
			if (tempFilter.tryParse(aSandbox, aSandbox.getFieldListProvider(), predText) && tempFilter.getDataType() == 4) {
				filter = tempFilter;
				return true;
			} else
				return false;
		}

		public boolean isFilterEnabled() {
			return filterEnabled;
		}

		public void setFilterEnabled(boolean f) {
			filterEnabled = f;
		}
	}

	// -----------------------------------------------------------------------

	/**
	 * A line in the time axis. A line is identified by a time scale and a label pattern.
	 */
	public static class TimeLine implements Externalizable, Cloneable {
		public final static long serialVersionUID = 1547451563665945463L;

		public TimeScale scale;

		public DateLabelPattern labelPattern;

		private DateBucketer bucketer;

		public TimeLine() {
			this(TimeScale.day);
		}

		public TimeLine(TimeScale aScale) {
			scale = aScale;

			if (aScale == TimeScale.none)
				labelPattern = null;
			else
				labelPattern = DateLabelPattern.getDefaultPattern(aScale);
			bucketer = new DateBucketer(aScale, null, null);
		}

		public TimeLine(TimeLine line) {
			scale = line.scale;
			labelPattern = line.labelPattern;
			// A new bucketer is made because the bucketer holds its position while stepping and
			// must not be shared between copies.
			bucketer = new DateBucketer(scale, null, null);
		}

		@Override
		public Object clone() {
			return new TimeLine(this);
		}

		// -----------------------------------------------------------------------
		// Serialization methods
		// -----------------------------------------------------------------------

		@Override
		public void writeExternal(ObjectOutput aStream) throws IOException {
			aStream.writeInt(1); // version
			// The scale is written as a dummy, and resolveScale maps it back to a sandbox scale
			// after reading.
			aStream.writeObject(scale.toDummy());
			aStream.writeObject(labelPattern);
		}

		@Override
		public void readExternal(ObjectInput aStream) throws IOException, ClassNotFoundException {
			int version = aStream.readInt();
			scale = (TimeScale) aStream.readObject();
			// Streams before version 1 stored the pattern by name, so it is looked up against the
			// scale.
			if (version < 1)
				labelPattern = DateLabelPattern.findPattern(scale, (String) aStream.readObject(), true);
			else
				labelPattern = (DateLabelPattern) aStream.readObject();
		}

		// -----------------------------------------------------------------------
		// Reference methods
		// -----------------------------------------------------------------------

		public boolean resolveScale(Sandbox aSandbox) {
			scale = scale.resolve3(aSandbox);
			return true;
		}

		// -----------------------------------------------------------------------
		// Accessor methods
		// -----------------------------------------------------------------------

		public void setScale(TimeScale aScale) {
			scale = aScale;
		}

		public TimeScale getScale() {
			return scale;
		}

		public void setLabelPattern(DateLabelPattern aLabelPattern) {
			labelPattern = aLabelPattern;
		}

		/**
		 * Get the current label pattern.
		 */
		public DateLabelPattern getLabelPattern() {
			return labelPattern;
		}

		/**
		 * Advance from the given date by the given number of units of the current scale.
		 */
		public void advance(WorkSchedule workSchedule, PlainDate aDate, int units) {
			bucketer.configure(scale, workSchedule, aDate);
			// The first nextBucket lines the bucketer up on the bucket that holds aDate. Each
			// further call moves one unit, so units 0 returns the start of that bucket.
			bucketer.nextBucket();
			for (int j = 0; j < units; j++)
				bucketer.nextBucket();
			aDate.setMillis(bucketer.getStartTime());
		}

		public void retreat(WorkSchedule workSchedule, PlainDate aDate, int units) {
			bucketer.configure(scale, workSchedule, aDate);
			for (int j = 0; j < units; j++)
				bucketer.previousBucket();
			aDate.setMillis(bucketer.getStartTime());
		}
	}

	// -----------------------------------------------------------------------

	static class TimeLineSet implements Externalizable {
		public final static long serialVersionUID = 3537528399075839792L;

		/**
		 * The lines in the set, from coarsest to finest. Unused lines have the none scale.
		 */
		private TimeLine[] lines;

		/**
		 * The current time line (from amongst the list). This is the one with the smallest ordinal.
		 */
		private TimeLine current;

		/**
		 * The width of one unit, in character widths.
		 */
		private double labelWidth;

		public TimeLineSet() {
			lines = new TimeLine[1];
			lines[0] = new TimeLine();
			current = lines[0];
			labelWidth = 1;
		}

		public TimeLineSet(TimeLine[] someLines) {
			lines = someLines;
			current = findCurrent();
			computeLabelWidth();
		}

		public TimeLineSet(TimeLineSet set) {
			lines = new TimeLine[set.lines.length];
			for (int i = 0; i < set.lines.length; i++)
				lines[i] = (set.lines[i] != null ? (TimeLine) set.lines[i].clone() : null);
			current = findCurrent();
			labelWidth = set.labelWidth;
		}

		@Override
		public Object clone() {
			return new TimeLineSet(this);
		}

		// -----------------------------------------------------------------------
		// Serialization methods
		// -----------------------------------------------------------------------

		@Override
		public void writeExternal(ObjectOutput stream) throws IOException {
			stream.writeInt(0); // version
			stream.writeObject(lines);
			stream.writeObject(current);
			stream.writeDouble(labelWidth);
		}

		@Override
		public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
			stream.readInt();
			lines = (TimeLine[]) stream.readObject();
			current = (TimeLine) stream.readObject();
			labelWidth = stream.readDouble();
		}

		// -----------------------------------------------------------------------
		// Reference methods
		// -----------------------------------------------------------------------

		public boolean resolve(Sandbox aSandbox) {
			for (int i = 0; i < lines.length; i++)
				lines[i].resolveScale(aSandbox);

			current = findCurrent();
			return true;
		}

		/**
		 * Recompute the current line.
		 */
		public void refreshCurrent() {
			current = findCurrent();
		}

		// -----------------------------------------------------------------------
		// Accessor methods
		// -----------------------------------------------------------------------

		public TimeLine getCurrent() {
			return current;
		}

		public TimeScale getCurrentScale() {
			return current.getScale();
		}

		public DateLabelPattern getCurrentLabelPattern() {
			return current.labelPattern;
		}

		public int getLineCount() {
			return lines.length;
		}

		public TimeLine getLine(int i) {
			return lines[i];
		}

		public int countVisibleLines() {
			int n = 0;
			for (int i = 0; i < lines.length; i++)
				if (lines[i].scale != TimeScale.none)
					n++;
			return n;
		}

		private TimeLine findCurrent() {
			TimeLine aLine = null;
			// The current line is the visible line with the smallest ordinal. It is null when
			// every line has the none scale.
			for (int i = 0; i < lines.length; i++)
				if (lines[i].scale != TimeScale.none && (aLine == null || aLine.scale.getOrdinal() > lines[i].scale.getOrdinal()))
					aLine = lines[i];
			return aLine;
		}

		public double getScaleFactor() {
			return labelWidth;
		}

		public void setScaleFactor(double factor) {
			// Never below half a character width per unit.
			labelWidth = Math.max(factor, 0.5);
		}

		public void computeLabelWidth() {
			TimeZone tz = TimeZone.getDefault();
			PlainDate aDate = new PlainDate(tz);
			aDate.set(1999, 12, 31, 23, 59, 59);

			current.getScale().floor(aDate);
			long min = aDate.getMillis();

			// Sizes a unit to the width of a sample label plus 2 characters, measured in the
			// default time zone on a fixed date.
			labelWidth = current.getScale().formatLabel(tz, min, min, current.getLabelPattern()).length() + 2;
		}

		public boolean containsItem(Object object) {
			for (int i = 0; i < lines.length; i++)
				if (lines[i].scale == object)
					return true;
			return false;
		}
	}
}
