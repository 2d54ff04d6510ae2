/*
 * Draws the link line between two chart nodes with a 2-pixel stroke, an optional arrowhead at the
 * end point, and an optional text label near that end. The end points come from setStart and
 * setEnd, which write the inherited x1, y1, x2, y2 fields that every drawing method reads.
 * getLabel builds the label text from the task link's type and lag, and drawLabel places it on the
 * line.
 */
package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ResourceBundle;

/*
 * Connector lines between items in NetworkView
 */
public class Connector extends DLine {
	/**
	 * Supplies the localized link-type texts that getLabel appends.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("nodechart.Connector");
	private Stroke lineStroke;

	public Connector() {
		// Butt caps stop the stroke exactly at the end points, so the arrowhead tip is not covered
		// by an overhanging cap.
		lineStroke = new BasicStroke(2.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
	}

	public void setStart(Point p) {
		x1 = p.x;
		y1 = p.y;
	}

	public void setEnd(Point p) {
		x2 = p.x;
		y2 = p.y;
	}

	/**
	 * Walks the unit vector 8 px back from the end and offsets ±3.2 px across it: for
	 * (0,0)-(100,0) the base is (92,0) and the triangle is (92,-3), (100,0), (92,3).
	 */
	private void drawArrowHead(Graphics g) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len = Math.sqrt(dx * dx + dy * dy);
		double ux = dx / len;
		double uy = dy / len;
		double aw = 8.0;
		Point end = new Point((int) Math.round(x2 - ux * aw), (int) Math.round(y2 - uy * aw));
		int[] xa = new int[3];
		int[] ya = new int[3];
		double halfWidth = 3.2;
		xa[0] = (int) Math.round(end.x + uy * halfWidth);
		ya[0] = (int) Math.round(end.y - ux * halfWidth);
		xa[1] = (int) x2;
		ya[1] = (int) y2;
		xa[2] = (int) Math.round(end.x - uy * halfWidth);
		ya[2] = (int) Math.round(end.y + ux * halfWidth);
		g.fillPolygon(xa, ya, xa.length);
		g.drawPolygon(xa, ya, xa.length);
	}

	/**
	 * The label is centred 38 px back from the end toward the start; for a delta of (30,40) that
	 * is (22.8, 30.4), truncated to x2-22, y2-30.
	 */
	public void drawLabel(Graphics g, String label, Color bgColor, Font font, int lineWidth) {
		if (label == null)
			return;

		Graphics2D g2 = (Graphics2D) g;
		if (lineWidth <= 2) /* don't even bother to draw */
			return;
		double Dist = 38.0;

		int xL = (int) x2;
		int yL = (int) y2;

		double dy = (y2 - y1);
		double dx = (x2 - x1);

		double sqrY2 = dy * dy;
		double sqrX2 = dx * dx;

		// Splits the 38 px distance into x and y parts in proportion to the line's slope, without
		// needing the line's length.
		double dY = Math.sqrt((Dist * Dist) * sqrY2 / (sqrX2 + sqrY2));
		double dX = Math.sqrt((Dist * Dist) * sqrX2 / (sqrX2 + sqrY2));

		if (dx <= 0)
			xL += (int) dX;
		else
			xL -= (int) dX;

		if (dy <= 0)
			yL += (int) dY;
		else
			yL -= (int) dY;

		/* try to avoid the link box */
		double proximity = 55;

		// If the label would land within 55 px of the start's y, it is pushed 10 px further toward
		// the end to keep it clear of the box at the start.
		if ((y2 > y1) && (y2 - dY < y1 + proximity)) {
			yL += 10;
		}
		if ((y2 < y1) && (y2 + dY > y1 - proximity)) {
			yL -= 10;
		}

		/* pre-compute string bounds (Determine the size of the string) */
		Color fg = g.getColor();
		// Without a background colour, white is used to blank out the line behind the text.
		if (bgColor != null)
			g.setColor(bgColor);
		else
			g.setColor(Color.white);

		Font oldFont = g.getFont();
		g.setFont(font);
		FontMetrics fontMetrics = g.getFontMetrics();

		int strWidthE = fontMetrics.stringWidth(label);
		int strHeightE = fontMetrics.getHeight();

		/* draw filled rectangle behind text */
		g.fillRect(xL - (strWidthE / 2) - 1, yL - ((strHeightE) / 2), strWidthE + 3, strHeightE + 2);

		// Restores the caller's colour, and later its font, so the next drawing is not affected.
		g.setColor(fg);
		g.drawString(label, xL - (strWidthE / 2), yL + (strHeightE / 2) - 1);

		g.setFont(oldFont);
	}

	/**
	 * Returns null unless the node supplies a FieldDataProvider that is itself a Task.
	 */
	private Task toTask(Node node) {
		Task task = null;
		if (node instanceof FieldDataProviderProvider) {
			FieldDataProvider fdp = ((FieldDataProviderProvider) node).getFieldDataProvider();
			if (fdp instanceof Task) {
				task = (Task) fdp;
			}
		}
		return task;
	}

	/*
	 * Return the label drawn along the line, or null if nothing is to be drawn.
	 */
	public String getLabel(LinkRendererInfo info, NetworkView.ViewPreference pref) {
		String lbl = "";
		Task predTask = toTask(info.from);
		Task succTask = toTask(info.to);
		// Expects both ends to resolve to tasks.
		TaskLink link = predTask.findLink(succTask, null);

		Sandbox sb = Util.getSandbox();
		Field linkLagField = sb.getSampleTaskLink().leadLagField;
		// The lag text is formatted up front even when lag display is off.
		String lagStr = linkLagField.fetchData((FieldSandbox) sb, (FieldDataProvider) link, (Slot) null).format(linkLagField.getDefaultFormat());

		if (pref.isShowLinkType()) {
			// Type 1 is shown as start-start and type 2 as finish-finish; any other type adds no
			// text.
			if (link.getLinkType() == 1) {
				lbl += bundle.getString("start_start");
			} else if (link.getLinkType() == 2) {
				lbl += bundle.getString("finish_finish");
			}
		}
		if (pref.isShowLinkType() && pref.isShowLag() && (link.getLinkType() > 0) && (link.getLag() != 0L)) {
			lbl += " ";
		}
		if (pref.isShowLag() && (link.getLag() != 0L)) {
			lbl += lagStr;
		}
		// Compares by reference, which holds because lbl is still the starting literal when
		// nothing was appended.
		if (lbl == "") {
			lbl = null;
		}
		return lbl;
	}

	public void drawConnector(Graphics g, boolean drawHead) {
		Graphics2D g2 = (Graphics2D) g;
		Stroke s = g2.getStroke();
		g2.setStroke(lineStroke);
		// The connector is its own Line2D shape, so it is drawn directly; the arrowhead is then
		// drawn with the same stroke before the caller's stroke is put back.
		g2.draw(this);
		if (drawHead) {
			drawArrowHead(g);
		}
		g2.setStroke(s);
	}
}
