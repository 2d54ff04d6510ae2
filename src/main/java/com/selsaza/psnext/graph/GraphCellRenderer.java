/*
 * Swing panel that paints one grid cell of a graph row. A graph cell plots its values with a
 * FieldDataGrapher and adds dashed horizontal grid lines, while a y-axis cell draws tic marks and
 * right-aligned labels. prepareRenderer must run before paint, since it stores the cell value, the
 * previous column's graph data and a tooltip that lists each field with its value. Tics come from
 * outside through setTics; without them only the styled panel is painted.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Iterator;

import javax.swing.JPanel;

public class GraphCellRenderer extends JPanel implements GridCellRenderer {
	/**
	 * The dash is one pixel on and seven off, for the light grid lines.
	 */
	private static final float[] dashPattern = { 1, 7 };
	private BasicStroke gridStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashPattern, 0);
	
	private Tics tics;
	private FieldData data;
	private FieldGraphData graphData;
	private boolean valid;
	
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object value) {
		GridCellComponent.applyStyle(info, this);
		data = value instanceof FieldData? (FieldData) value : null;
		graphData = null;
		// The cell to the left is read only when one exists inside the grid, and is kept only if
		// it is graph data; it is passed to the grapher along with the current data.
		if (info.getColumn() > info.getGrid().getFirstColumn()) {
			Object previous = info.getGrid().getDataModel().getCellValue(info.getRow(), info.getColumn() - 1);
			if (previous instanceof FieldGraphData)
				graphData = (FieldGraphData) previous;
		}
		setToolTipText(null);
		if (data instanceof FieldGraphData) {
			FieldGraphData gd = (FieldGraphData) data;
			FieldFormat fmt = gd.getFormat();
			if (fmt instanceof FieldGraphFormat) {
				FieldGraphFormat gfmt = (FieldGraphFormat) fmt;
				StringBuffer tip = new StringBuffer();
				// The tooltip covers only as many entries as both the drawer list and the data
				// have, pairing drawer i's field with data i, e.g. "Cost: 10  Work: 4".
				int count = Math.min(gfmt.getDrawerList().size(), gd.size4());
				for (int i = 0; i < count; i++) {
					Field f = ((FieldDrawer) gfmt.getDrawerList().get(i)).getField();
					FieldData gdata = gd.getData(i);
					if (tip.length() > 0) tip.append("  ");
					tip.append(f.toString());
					tip.append(": ");
					tip.append(gdata.toString());
				}
				setToolTipText(tip.toString());
			}
		}
		return this;
	}

	public void setTics(Tics t) {
		this.tics = t;
	}
	
	public Tics getTics() {
		return this.tics;
	}
	
	public boolean isTicsValid() {
		return valid;
	}
	
	public void setTicsValid(boolean valid) {
		this.valid = valid;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (tics != null) {
			FieldDrawerList drawerList = null;
			
			FieldFormat fmt = data != null ? data.getFormat() : null;
			if (fmt instanceof FieldGraphFormat) {
				drawerList = ((FieldGraphFormat) fmt).getDrawerList();
				if (drawerList instanceof FormatFieldDrawerList) {
					g.setFont(((FormatFieldDrawerList)drawerList).getFont());
				}
			}

			FontMetrics fm = g.getFontMetrics();
			// Half a text height plus a margin is kept free above and below, so labels centred on
			// the top and bottom tics fit. With 12-pixel text the area starts at y 7 and is 15
			// pixels shorter than the panel.
			Rectangle drawArea = new Rectangle(0, (fm.getHeight()+3)/2, getWidth(), getHeight()-(fm.getHeight()+3));
			
			if (data instanceof FieldGraphData) {
				if (drawerList != null && fmt instanceof FieldGraphFormat) {
					FieldGraphFormat fgf = ((FieldGraphFormat) fmt);
					// The grapher is given the tic range, so plotted values line up with the tics
					// in the same row.
					FieldDataGrapher fGrapher = new FieldDataGrapher(drawerList.extIterator(), tics.getRange(), fgf.getPrecision(), fgf.getFormat());
					fGrapher.draw(g, graphData, data, drawArea);
					g.setColor(Color.LIGHT_GRAY);
					((Graphics2D) g).setStroke(gridStroke);
					Iterator iterator = tics.iterator();
					while (iterator.hasNext()) {
						Tics.Item tic = (Tics.Item) iterator.next();
						int y = tics.toPixel(drawArea, tic.value);
						g.drawLine(0, y, getWidth(), y);
					}
				}
			}
			else if (data instanceof FieldYAxisData) {
				// Tic marks take the last three pixels; labels end one pixel to their left and are
				// centred on the tic using half the ascent.
				int ticXStart = getWidth()-3;
				g.setColor(Color.BLACK);
				Iterator iterator = tics.iterator();
				while (iterator.hasNext()) {
					Tics.Item tic = (Tics.Item) iterator.next();
					int y = tics.toPixel(drawArea, tic.value);
					g.drawLine(ticXStart, y, ticXStart+3, y);
					g.drawString(tic.label, ticXStart-1-fm.stringWidth(tic.label), y + (fm.getAscent()-1)/2);
				}
			}
		}
	}
}
