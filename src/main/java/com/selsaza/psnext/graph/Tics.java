package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.spreadsheet.Grid;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

public class Tics {
	
	private GraphRange range;
	
	private ArrayList items;
	
	public static class Item {
		public double value;
		public String label;
		
		public Item(double v, String l) {
			value = v; label = l;
		}
	}
	
	private void computeTicks(int wantedCount, FieldFormat fieldFormat) {
		// The step is rounded up to 1, 2, 2.5, 5 or 10 times a power of ten,
		// then the range is widened to whole steps and a tic is placed at each step.
		
		double span = range.getSpan();
		// Needs wantedCount >= 2 and a positive span. Example: span 37 with 3 wanted gives width
		// 18.5, power 10, scaled 1.85, step 2 * 10 = 20.
		double wantedStepWidth = span / (wantedCount-1);
		double logUnit = Math.floor(Math.log(wantedStepWidth) / Math.log(10));
		double multScale = Math.pow(10, logUnit);
		double scaledSpan = wantedStepWidth / multScale;
		final double[] nicePresets = { 1.0, 2.0, 2.5, 5.0, 10.0 };
		double tickSpacing = wantedStepWidth;
		// A scaled value above 10 cannot occur, since it stays below 10, so the fallback keeps the
		// raw width only in degenerate cases.
		for (int i = 0; i < nicePresets.length; i++) {
			if (scaledSpan <= nicePresets[i]) {
				tickSpacing = nicePresets[i] * multScale;
				break;
			}
		}
		
		// round
		range.setRange(
				Math.floor(range.getMin() / tickSpacing) * tickSpacing,
				Math.ceil(range.getMax() / tickSpacing) * tickSpacing
		);

		double currentValue = range.getMax();
		// Half a step of slack stops floating error from dropping or adding the lowest tic.
		// Example: range 0..40 by 20 gives tics 40, 20, 0.
		double limit = range.getMin() - tickSpacing / 2;
		items = new ArrayList(wantedCount+1);
		while (currentValue > limit) {
			String label = fieldFormat != null ? fieldFormat.formatValue(currentValue) : "";
			items.add(new Item(currentValue, label));
			currentValue -= tickSpacing;
		}
	}

	
	/**
	 * Builds tics at rounded positions, widening the range to whole steps.
	 * 
	 * @param wantedCount desired number of tics
	 * @param fieldFormat format of the labels, or null for empty labels
	 */
	public Tics(GraphRange range, int wantedCount, FieldFormat fieldFormat) {
		this.range = range;
		computeTicks(wantedCount, fieldFormat);
	}
	
	public Tics(Grid grid, int row, int colMin, int colMax, int wantedCount) {
		// Starting at 0..0 keeps zero inside the range, so axes always include the origin.
		range = new GraphRange(0, 0);
		
		FieldDataGrapher fGrapher = null;
		for (int col = colMin; col <= colMax; col++) {
			Object data = grid.getDataModel().getCellValue(row, col);
			if (data instanceof FieldGraphData) {
				if (fGrapher == null) {
					FieldFormat fmt = ((FieldGraphData) data).getFormat();
					if (fmt instanceof FieldGraphFormat) {
						FieldGraphFormat fgf = ((FieldGraphFormat) fmt);
						fGrapher = new FieldDataGrapher(fgf.getDrawerList().extIterator(), range, fgf.getPrecision(), fgf.getFormat());
					}
				}
				// Only the first graph cell with a graph format creates the grapher; later cells
				// are graphed with it, and cells before it are skipped.
				if (fGrapher != null) {
					fGrapher.addValues(data);
				}
			}
		}
		range.ensureNonEmpty();
		// Without any graph cell the labels fall back to a plain double format.
		computeTicks(wantedCount, fGrapher != null ? fGrapher.getFormat() : new FieldDoubleData.doubleFormat());
	}
	
	public Iterator iterator() {
		return items.iterator();
	}

	public int toPixel(Rectangle drawArea, double value) {
		return range.toPixel(drawArea, value);
	}

	public GraphRange getRange() {
		return range;
	}
	
	
}
