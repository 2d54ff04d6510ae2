package com.selsaza.psnext.graph;

import com.selsaza.psnext.projectplanner.SteppedLineDrawer;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ColorDrawerProvider;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws bars and lines based on data in an object.
 */
public abstract class DataGrapher {

	/**Iterator contains all the bars and lines.*/
	public ExtIterator iterator;
	
	/**Data graph range.*/
	public GraphRange range;
	
	/**Mode for the drawing: 0 side by side, 1 stacked, otherwise overlapped.*/
	public int mode;
	
	/**No of bars.*/
	public int barCount;

	/** 
	 * Constructs new instance, saving a reference to the given range.
	 * @param iterator11 iterator
	 * @param range range for data
	 * @param mode int mode
	 */
	public DataGrapher(ExtIterator iterator11, GraphRange range, int mode) {
		// Goes through setIterator so barCount is computed before any drawing; assigning the field
		// directly would leave it at zero.
		this.setIterator(iterator11);
		this.range = range;
		this.mode = mode;
	}
	
	/**
	 * Returns the double value of the data object for the specified index.
	 * @param data data object
	 * @param index index for data
	 * @return double value of data
	 */
	public abstract double getValue(Object data, int index);
	
	/**
	 * Sets the iterator.
	 * @param iterator11 iterator
	 */
	public void setIterator(ExtIterator iterator11) {
		this.iterator = iterator11;
		countBars();
	}
	
	/**
	 * Returns the mode for the drawing.
	 * @return int mode for the drawing 
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Draws the bars for the specified data object and rectangle.
	 * @param g graphics object
	 * @param data data object
	 * @param rect rectangle bounding area on Swing screen
	 */
	public void drawBars(Graphics g, Object data, Rectangle rect) {
		int dataIndex = 0;
		int barIndex = 0;
		
		double lastValue = 0;
		
		iterator.reset();
		while (iterator.hasNext()) {
			ColorDrawer colorDrawer = ((ColorDrawerProvider) iterator.next()).getColorDrawer();
			if (colorDrawer instanceof BarDrawer) {
				double value = getValue(data, dataIndex);

				int left, right;
				if (mode == 1) {
					// stacked
					left = rect.x + 1;
					right = rect.x + rect.width;
					
					// In stacked mode each bar starts where the previous one ended, so value
					// becomes the running total.
					value += lastValue;
				}
				else if (mode == 0) {
					// side by side
					int barWidth = (int) (rect.width / barCount) - 1; 
					left = rect.x + barIndex * (barWidth + 1) + 1;
					right = left + barWidth - 1;
				}
				else {
					// overlap
					left = rect.x + 1;
					right = rect.x + rect.width;
				}
				
				// A zero total draws nothing, but lastValue still advances below.
				if (value != 0) {
					// Top and bottom are swapped for negative steps so the drawer always gets the
					// larger value first.
					boolean forward = value > lastValue; 
					colorDrawer.draw(g, 
							left, 
							range.toPixel(rect, forward ? value :  lastValue), 
							right, 
							range.toPixel(rect, forward ? lastValue : value));
				}
				// Only stacked mode carries the running total; other modes start every bar at
				// zero.
				lastValue = mode == 1 ? value : 0;
				barIndex++;
			}
			// Counts every item, bars and lines alike, so getValue indexes match the iterator
			// position.
			dataIndex++;
		}
	}
	
	/**
	 * Draws the lines for the specified data object and rectangle.
	 * @param g graphics object
	 * @param lastStateData last state data for the lines
	 * @param data data object
	 * @param rect rectangle bounding area on Swing screen
	 */
	public void drawLines(Graphics g, Object lastStateData, Object data, Rectangle rect) {
		int dataIndex = 0;

		iterator.reset();
		while (iterator.hasNext()) {
			ColorDrawer colorDrawer = ((ColorDrawerProvider) iterator.next()).getColorDrawer();
			if (colorDrawer instanceof SteppedLineDrawer) {
				double nextValue = getValue(data, dataIndex);
				// With no previous state the line is flat at the current value.
				double lastValue = nextValue;
				if (lastStateData != null)
					lastValue = getValue(lastStateData, dataIndex);
				
				colorDrawer.draw(g, rect.x, range.toPixel(rect, nextValue), rect.x + rect.width, range.toPixel(rect, lastValue));
			}
			dataIndex++;
		}
	}
	
	/**
	 * Draws the bars and lines for the specified data objects and rectangle.
	 * @param g graphics object
	 * @param prevData data object
	 * @param currData data object current
	 * @param rect rectangle bounding area on Swing screen
	 */
	public void draw(Graphics g, Object prevData, Object currData, Rectangle rect) {
		// Bars are drawn first so lines paint over them.
		drawBars(g, currData, rect);
		drawLines(g, prevData, currData, rect);
	}
	
	/**
	 * Adds the values from the given object to the range object.
	 * @param data data object
	 */
	public void addValues(Object data) {
		int dataIndex = 0;
		double total = 0;
		int mode = getMode();

		iterator.reset();
		while (iterator.hasNext()) {
			ColorDrawer colorDrawer = ((ColorDrawerProvider) iterator.next()).getColorDrawer();
			double value = getValue(data, dataIndex);
			
			if (colorDrawer instanceof BarDrawer && mode == 1) {
				// In stacked mode the range must include the cumulative height, not each single
				// value, or stacked bars would run past the scale.
				total += value;
				value = total;
			}
			range.include(value);

			dataIndex++;
		}
	}
	
	/**
	 * Counts the bars.
	 */
	private void countBars() {
		barCount = 0;
		iterator.reset();
		while (iterator.hasNext()) {
			ColorDrawer colorDrawer = ((ColorDrawerProvider) iterator.next()).getColorDrawer();
			if (colorDrawer instanceof BarDrawer)
				barCount++;
		}
	}
}
