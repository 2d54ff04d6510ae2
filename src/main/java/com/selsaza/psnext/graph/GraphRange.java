package com.selsaza.psnext.graph;

import java.awt.Rectangle;

public class GraphRange {
	private double min, max;
	
	public GraphRange(double min, double max) {
		setRange(min, max);
	}
	
	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
	}
	
	public void include(double value) {
		min = Math.min(min, value);
		max = Math.max(max, value);
	}
	
	public double getMin() {
		return min;
	}
	
	public double getMax() {
		return max;
	}
	
	public double getSpan() {
		return max - min;
	}
	
	/**
	 * Larger values map to smaller y, since screen y grows downward; max maps to area.y. Needs max
	 * != min, hence ensureNonEmpty.
	 */
	public int toPixel(Rectangle area, double value) {
		return area.y + (int) ((max-value) / (max - min) * area.height);
	}

	/**
	 * Widens a zero span to one unit, e.g. 5..5 becomes 5..6.
	 */
	public void ensureNonEmpty() {
		if (max == min)
			max = min+1;
	}

	/**
	 * Rounds the range outward to nice label values: whole multiples of a 1, 2 or 5 times 10^n step
	 * that cuts the span into about five parts, e.g. 3..97 becomes 0..100.
	 */
	public void makeNice() {
		ensureNonEmpty();
		double raw = getSpan() / 5;
		double unit = Math.pow(10, Math.floor(Math.log10(raw)));
		double scaled = raw / unit;
		double step = (scaled <= 1 ? 1 : scaled <= 2 ? 2 : scaled <= 5 ? 5 : 10) * unit;
		setRange(Math.floor(min / step) * step, Math.ceil(max / step) * step);
	}
}
