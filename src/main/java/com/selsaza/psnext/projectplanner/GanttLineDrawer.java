package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.LineDrawer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Abstract class for Line Drawers.
 * <p>
 * A Line Drawer computes the line size and offset information according to a specific convention.
 * <p>
 * GanttLineDrawers can be drawn
 * <ul>
 * <li>Top</li>
 * <li>Middle</li>
 * <li>Bottom</li>
 * </ul>
 * The line width is computed from the height of the drawing area.
 */
public abstract class GanttLineDrawer extends LineDrawer {
    /**
     * A line drawer that places a horizontal line within a band and scales its thickness to the
     * band height; subclasses only choose the vertical offset.
     */
    public static final long serialVersionUID = 1L;

    /** the Stroke to draw the line */
    public BasicStroke stroke = null;

    /** the dash style */
    public int dashStyle;

    /** the dash style the cached stroke was built with */
    private transient int strokeDashStyle;

    /**
     * Constructor for a Line Drawer.
     * 
     * @param color the line color
     * @param dashStyle the dash style
     */
    public GanttLineDrawer(Color color, int dashStyle) {
        super(color);
        this.dashStyle = dashStyle;
    }

    /**
     * Creates a deep copy of a Gantt Line Drawer.
     * 
     * @return a deep copy of the current Gantt Line Drawer
     */
    @Override
    public abstract Object clone();

    /**
     * Compares this Gantt Line Drawer against the specified Object. If the Object is an instance of the same class as
     * this Gantt Line Drawer, the drawing attributes are compared for equality.
     * 
     * @param obj an Object to compare against this Gantt Line Drawer
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof GanttLineDrawer)
                && (dashStyle == ((GanttLineDrawer) obj).dashStyle && super.equals(obj));
    }

    // I/O
    /**
     * Writes this GanttLineDrawer object to an object output stream.
     * 
     * @param output the object output stream
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version is written before the superclass data; readExternal must read the fields
        // back in the same order.
        output.writeInt(0);
        super.writeExternal(output);
        output.writeInt(dashStyle);
    }

    /**
     * Reads a GanttLineDrawer object from an object input stream.
     * 
     * @param input the object input stream
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        input.readInt();
        super.readExternal(input);
        dashStyle = input.readInt();
    }

    /********************************************************************************************************************************
     * Computation operations
     * *******************************************************************************************************************************
     */
    /**
     * Determine the dimensions of a line based on the height of the line owner's drawing area.
     * 
     * @param height the height of the line's owner's drawing area (number of pixels)
     * @return the line width
     */
    public int computeWidth(int height) {
        // Thickness is a quarter of the band height, but never less than 2 pixels; for example,
        // height 20 gives 5 and height 6 gives 2.
        return Math.max(2, height / 4);
    }

    /**
     * Determine the offset of the line based on the height of the line owner's drawing area.
     * 
     * @param height the height of the line's owner's drawing area (number of pixels)
     * @return the line offset
     */
    public abstract int computeOffset(int height);

    /********************************************************************************************************************************
     * Draw operations.
     * *******************************************************************************************************************************
     */
    /**
     * Draws a gantt line inside the rectangle given by the owner's component dimensions.
     * 
     * @param graphics the Graphics output context
     * @param x the left start position
     * @param y the top start position
     * @param stopX the right stop position
     * @param stopY the bottom stop position
     * @see GanttLineDrawer#computeWidth
     */
    @Override
    public void draw(Graphics graphics, int x, int y, int stopX, int stopY) {
        int height = stopY - y;
        int width = computeWidth(height);
        // The cached stroke is rebuilt only when the width, the dash style or the stroke itself
        // changes.
        if (stroke == null || stroke.getLineWidth() != width || strokeDashStyle != dashStyle) {
            stroke = createStroke(width, dashStyle);
            strokeDashStyle = dashStyle;
        }
        Graphics2D g2 = (Graphics2D) graphics;
        // The caller's stroke is restored afterwards so that later drawing on the same Graphics is
        // unaffected.
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(stroke);
        graphics.setColor(color);
        int offset = computeOffset(height);
        // y is the top of the band; the subclass offset moves it to the line's centre, since
        // strokes are centred on the path.
        y += offset;
        graphics.drawLine(x, y, stopX, y);
        g2.setStroke(oldStroke);
    }

    /**
     * Line drawer for the <code>Top</code> convention when drawing gantt lines.
     */
    public static class Top extends GanttLineDrawer {
        public static final long serialVersionUID = 1L;

        /**
         * Default constructor for a Top gantt lines.
         */
        public Top() {
            // Defaults to a solid black line with dash style 0.
            this(Color.black, 0);
        }

        /**
         * Constructor for a Top gantt lines.
         * 
         * @param color the line color
         * @param dashStyle the dash style
         */
        public Top(Color color, int dashStyle) {
            super(color, dashStyle);
        }

        /**
         * Creates a deep copy of a Top Gantt Line Drawer.
         * 
         * @return a deep copy of the current Top Gantt Line Drawer
         */
        @Override
        public Object clone() {
            return new Top(getColor(), dashStyle);
        }

        /**
         * Compares this Top Gantt Line Drawer against the specified Object. If the Object is an instance of the same
         * class as this Top Gantt Line Drawer, the drawing attributes are compared for equality.
         * 
         * @param obj an Object to compare against this Top Gantt Line Drawer
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Top) && super.equals(obj);
        }

        // Methods defined in GanttLineDrawer
        @Override
        public int computeOffset(int height) {
            // Offsetting by half the width keeps the stroke inside the top of the band; for height
            // 20 the offset is 2 (5 / 2).
            return computeWidth(height) / 2;
        }
    }

    /**
     * Line drawer for the <code>Middle</code> convention when drawing gantt lines.
     */
    public static class Middle extends GanttLineDrawer {
        public static final long serialVersionUID = 1L;

        /**
         * Default constructor for a Middle gantt lines.
         */
        public Middle() {
            this(Color.black, 0);
        }

        /**
         * Constructor for a Middle gantt lines.
         * 
         * @param color the line color
         * @param dashStyle the dash style
         */
        public Middle(Color color, int dashStyle) {
            super(color, dashStyle);
        }

        /**
         * Creates a deep copy of a Middle Gantt Line Drawer.
         * 
         * @return a deep copy of the current Middle Gantt Line Drawer
         */
        @Override
        public Object clone() {
            return new Middle(getColor(), dashStyle);
        }

        /**
         * Compares this Middle Gantt Line Drawer against the specified Object. If the Object is an instance of the same
         * class as this Middle Gantt Line Drawer, the drawing attributes are compared for equality.
         * 
         * @param obj an Object to compare against this Middle Gantt Line Drawer
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Middle) && super.equals(obj);
        }

        // Methods defined in GanttLineDrawer
        @Override
        public int computeOffset(int height) {
            // Puts the line in the centre of the band; for height 20 the offset is 10.
            return height / 2;
        }
    }

    /**
     * Line drawer for the <code>Bottom</code> convention when drawing gantt lines.
     * 
     * @see GanttLineDrawer
     */
    public static class Bottom extends GanttLineDrawer {
        public static final long serialVersionUID = 1L;

        /**
         * Default constructor for a Bottom gantt lines.
         */
        public Bottom() {
            this(Color.black, 0);
        }

        /**
         * Constructor for a Bottom gantt lines.
         * 
         * @param color the line color
         * @param dashStyle the dash style
         */
        public Bottom(Color color, int dashStyle) {
            super(color, dashStyle);
        }

        /**
         * Creates a deep copy of a Bottom Gantt Line Drawer.
         * 
         * @return a deep copy of the current Bottom Gantt Line Drawer
         */
        @Override
        public Object clone() {
            return new Bottom(getColor(), dashStyle);
        }

        /**
         * Compares this Bottom Gantt Line Drawer against the specified Object. If the Object is an instance of the same
         * class as this Bottom Gantt Line Drawer, the drawing attributes are compared for equality.
         * 
         * @param obj an Object to compare against this Bottom Gantt Line Drawer
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Bottom) && super.equals(obj);
        }

        // Methods defined in GanttLineDrawer
        @Override
        public int computeOffset(int height) {
            // Keeps the thick stroke inside the bottom of the band; for height 20 the offset is 20
            // - 2 = 18.
            return height - computeWidth(height) / 2;
        }
    }
}
