/*
 * Builds an AWT Polygon from points given as fractions of a rectangle, so the same shape can be
 * re-fitted to a new size by calling scalePoints again.
 */
package com.selsaza.psnext.util;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * This class is a polygon whose relative points are scaled into
 *  a given rectangle.
 */
public class ScaledPolygon extends Polygon {
    public ScaledPolygon(Rectangle area,
                         Point2D.Float[] scaledPoints) {
        scalePoints(area.x, area.y, area.width, area.height, scaledPoints);
    }
    public void scalePoints(int originX,
                            int originY,
                            int width,
                            int height,
                            Point2D.Float[] scaledPoints) {
        // Clearing first lets scalePoints replace the old points instead of appending to them.
        reset();
        for (int index=0; index<scaledPoints.length; index++) {
            Point2D.Float scaledPoint = scaledPoints[index];
            // Each fraction spans width-1 pixels: with x=10 and width=101, a fraction of 0.5 gives
            // 10+round(50)=60, and 1.0 gives 110, the last column inside.
            addPoint(originX + Math.round((scaledPoint.x) * (width-1)),
                    originY + Math.round((scaledPoint.y) * (height-1)));
        }
    }
}
