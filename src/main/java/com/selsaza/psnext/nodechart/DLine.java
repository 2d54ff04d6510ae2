package com.selsaza.psnext.nodechart;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/**
 * DLine extends Line2D.Double with intersection functionality
 */
public class DLine extends Line2D.Double {

	/**
	 * used by crosses(), checks if the intersection point is within the ranges of the endpoint definitions
	 * 
	 * @param l
	 *            Line2D.Double
	 * @param start
	 *            if 1, start-point was outside; if 2, end-point was outside
	 * @return true if clipped to the range of the endpoints specified by start
	 */
	private boolean clipEndpoint(Line2D.Double l, int start) {
		// Computes where this line meets l and, if the point lies within l's bounds, moves the
		// outside endpoint onto it.
		double x = 0, y = 0;

		// Two vertical lines never give a single crossing point.
		if ((getX2() == x1) && (l.getX2() == l.x1))
			return false;
		else if (l.getX2() == l.x1) {
			/* l is vertical */
			x = l.x1;
			y = y1 + (y2 - y1) * (l.x1 - x1) / (x2 - x1);
		} else if (getX2() == x1) {
			/* our line is vertical */
			x = x1;
			y = l.y1 + (l.y2 - l.y1) * (x1 - l.x1) / (l.x2 - l.x1);
		} else {
			double ourM = (y2 - y1) / (x2 - x1);
			double lM = (l.y2 - l.y1) / (l.x2 - l.x1);

			if (ourM == lM)
				return false; /* lines are parallel */

			// Solves ourM*(x - x1) + y1 = lM*(x - l.x1) + l.y1 for x.
			x = (ourM * x1 - lM * l.x1 + l.y1 - y1) / (ourM - lM);
			y = lM * (x - l.x1) + l.y1;
		}

		if (containsPoint(x, y, l)) {
			if (start == 1) {
				x1 = x;
				y1 = y;
			} else {
				x2 = x;
				y2 = y;
			}
			return true;
		}

		return false;
	}

	private static boolean isBetween(double v, double s1, double s2) {
		if (s1 < s2)
			return (s1 <= v) && (v <= s2);
		else
			return (s2 <= v) && (v <= s1);
	}

	private static boolean containsPoint(double x, double y, Line2D.Double l) {
		return isBetween(x, l.x1, l.x2) && isBetween(y, l.y1, l.y2);
	}

	/**
	 * checks the intersect of two lines
	 * 
	 * @param l
	 *            Line2D.Double to be checked against
	 * @return returns true if intersect, false otherwise
	 */
	public boolean crosses(Line2D.Double l) {
		// relativeCCW tells which side of l each endpoint lies on; endpoints on the same side, or
		// touching, mean no crossing.
		if (l.relativeCCW(x1, y1) >= 0) {
			if ((l.relativeCCW(x2, y2) >= 0)) {
				return false;
			} else if (clipEndpoint(l, 2)) {
				return true;
			} else
				return false;
		} else if ((l.relativeCCW(x2, y2) <= 0)) {
			return false;
		} else if (clipEndpoint(l, 1)) {
			return true;
		} else
			return false;
	}

	public boolean crossesRect(Rectangle r) {
		Line2D.Double l = new Line2D.Double(r.x, r.y, (r.x + r.width), r.y);

		if (crosses(l)) {
			return true;
		}

		// Each edge starts where the previous one ended, walking the rectangle clockwise from the
		// top-left corner.
		l.setLine(l.x2, l.y2, l.x2, r.y + r.height);

		if (crosses(l))
			return true;

		l.setLine(l.x2, l.y2, r.x, l.y2);

		if (crosses(l))
			return true;

		l.setLine(l.x2, l.y2, l.x2, r.y);

		if (crosses(l))
			return true;

		return false;
	}

	/**
	 * test if line crosses an arbitrary polygon
	 * 
	 * @param p
	 *            polygon to test against
	 * @return true if intersects
	 */
	public boolean crossesPolygon(Polygon p) {
		Line2D.Double l = new Line2D.Double();
		int x_0 = p.xpoints[0], y_0 = p.ypoints[0];
		int x_1, y_1;
		// Only consecutive vertex pairs are tested; the closing edge from the last point back to
		// the first is not.
		for (int i = 1; i < p.npoints; i++) {
			x_1 = p.xpoints[i];
			y_1 = p.ypoints[i];
			l.setLine(x_0, y_0, x_1, y_1);
			if (crosses(l))
				return true;
			x_0 = x_1;
			y_0 = y_1;
		}
		return false;
	}

	@Override
	public String toString() {
		return ("(" + x1 + "," + y1 + ") - (" + x2 + "," + y2 + ")");
	}
}
