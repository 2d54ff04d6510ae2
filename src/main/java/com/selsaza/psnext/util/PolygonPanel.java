/*
 * Paints a Swing panel as a shape instead of a rectangle. createShape builds a ScaledPolygon from
 * the point array and the panel size, and for shape types 6, 7 and 8 swaps it for a rounded
 * rectangle, a circle or an ellipse over the polygon's bounding box. getShape, paint and
 * paintShaped all go through createShape. The painting methods fill that shape with the background
 * colour and clear the opaque flag while Swing paints, so the full rectangle is not filled.
 * getInsets widens the usual insets by fractions of the current size.
 */
package com.selsaza.psnext.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A JPanel that paints itself as a given polygon.
 */
public class PolygonPanel extends JPanel {

	private Point2D.Float[] points;
	/**
	 * Fractions of the panel's height and width, applied in getInsets; must be non-null before any
	 * getInsets call.
	 */
	private Insets2D insets;
	/**
	 * Shape types 6, 7 and 8 get special shapes in createShape; any other value keeps the polygon.
	 */
	private int shapeType = 0;


	public static class Insets2D {
		public float top, left, bottom, right;

		public Insets2D(float top, float left, float bottom, float right) {
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}
	}

	/**
	 * Bundles the constructor arguments; shapeType stays 0, a plain polygon, unless the
	 * three-argument form is used.
	 */
	public static class Parameters {
		public Point2D.Float[] points;
		public Insets2D insets;
		public int shapeType = 0;

		public Parameters(Point2D.Float[] points, Insets2D insets) {
			this.points = points;
			this.insets = insets;
		}

		public Parameters(int shapeType, Point2D.Float[] points, Insets2D insets) {
			this.shapeType = shapeType;
			this.points = points;
			this.insets = insets;
		}
	}

	public PolygonPanel(int shapeType, Point2D.Float[] points, Insets2D insets) {
		// Opaque by default, so paint fills the shape.
		setOpaque(true);
		this.shapeType = shapeType;
		this.points = points;
		this.insets = insets;
	}
	
	public PolygonPanel(Parameters prm) {
		this(prm.shapeType, prm.points, prm.insets);
	}
	
	public void applyBackground(Graphics2D g2) {
		g2.setColor(getBackground());
	}
	
	/**
	 * Adds the fractional insets to the inset object it returns; for example, a left fraction of
	 * 0.1 on a 200-pixel-wide panel adds 20.
	 */
	public Insets getInsets(Insets insets) {
		if (insets == null) insets = super.getInsets();
		else super.getInsets(insets);

		int width = getWidth(), height = getHeight();
		insets.top += (int) (this.insets.top * height);
		insets.left += (int) (this.insets.left * width);
		insets.bottom += (int) (this.insets.bottom * height);
		insets.right += (int) (this.insets.right * width);
		
		return insets;
	}
	
	public Insets getInsets() {
		return getInsets(null);
	}
	
	public int getShapeType() {
		return shapeType;
	}
	
	/**
	 * Shrinks the bounds by reductionAmount on each side and ignores shapeType.
	 */
	public Polygon getPolygon(int reductionAmount) {
		Rectangle bounds = new Rectangle(getWidth(), getHeight());
		bounds.grow(-reductionAmount, -reductionAmount);
		
		return new ScaledPolygon(bounds, points);
	}

    public Shape getShape(int reductionAmount) {
        return createShape(reductionAmount, 0, 0);
    }

	public Shape createShape(int reductionAmount, int tx, int ty) {
        Rectangle bounds = new Rectangle(getWidth(), getHeight());
        // safeBounds is the same Rectangle as bounds, so this grow shrinks bounds itself before
        // the offset; for a 100x40 panel with reduction 2, bounds becomes (2,2,96,36).
        Rectangle safeBounds = bounds;
        safeBounds.grow(-reductionAmount, -reductionAmount);
        bounds.x += tx;
        bounds.y += ty;

        Shape shape = new ScaledPolygon(bounds, points);
		if (shapeType == 6) {
            bounds = shape.getBounds();
            // Arc is a third of the height, at least 7: a height of 30 gives 9, and a height of 15
            // gives 4, which is raised to 7.
            int arc = (int) (bounds.height * .33);
            if (arc < 7) arc = 7;
			shape = new RoundRectangle2D.Float(
                bounds.x, bounds.y,
                bounds.width, bounds.height,
                arc, arc
            );
		}
        else if (shapeType == 7) {
            bounds = shape.getBounds();
            // When width equals height, neither branch runs and the polygon shape is kept.
            int diff = bounds.width - bounds.height;
            if (diff > 0) {
                bounds.width = bounds.height;
                // The circle takes the height as its diameter and is centred horizontally: a 96x36
                // box with diff 60 starts 30 pixels right.
                shape = new Ellipse2D.Float(
                    bounds.x + (diff + 1) / 2, bounds.y,
                    bounds.width, bounds.height
                );
            }
            else if (diff < 0) {
                bounds.height = bounds.width;
                shape = new Ellipse2D.Float(
                    bounds.x, bounds.y + (-diff + 1) / 2,
                    bounds.width, bounds.height
                );
            }
        }
        else if (shapeType == 8) {
            bounds = shape.getBounds();
            shape = new Ellipse2D.Float(
                bounds.x, bounds.y,
                bounds.width, bounds.height
            );
        }

        return shape;
    }

	public void paint(Graphics g) {
		Util.setAntialiasing(g, true);

		boolean opaque = isOpaque();
		// Swing's own painting fills the whole rectangle of an opaque component; clearing the flag
		// leaves the area outside the shape unpainted, and the flag is restored below.
		setOpaque(false);

		Shape polygon = getShape(0);
        if (opaque) {
            Graphics2D g2 = (Graphics2D) g;

            applyBackground(g2);
            g2.fill(polygon);
        }

		super.paint(g);
		setOpaque(opaque);
	}

    public void paintShaped(Graphics g, int reductionAmt, int borderX, int borderY) {
        Util.setAntialiasing(g, true);

        boolean opaque = isOpaque();
        setOpaque(false);

        // Only the shape fill and the border are painted here; children and super.paint are not.
        Shape polygon = createShape(reductionAmt, borderX, borderY);
        if (opaque) {
            Graphics2D g2 = (Graphics2D) g;

            applyBackground(g2);
            g2.fill(polygon);
        }
        Border border = getBorder();
        if (border != null)
            border.paintBorder(this, g, borderX, borderY, getWidth(), getHeight());

        setOpaque(opaque);
    }

}
