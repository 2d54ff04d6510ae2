/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

/** The lines of the axes' marks across the plot area, on a plane of the chart. */
public class Grid extends AbstractChartObject {
    protected PlaneMapper mapper;
    protected AxisMapper xMapper;
    protected AxisMapper yMapper;
    /** How many levels of sub scales get lines. */
    protected int xDepth = 1, yDepth = 1;
    protected Color fillColor;
    protected Color gridColor = new Color(0xC8C8C8);
    private final Style[][] cellStyles = new Style[0][0];

    public Grid(PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        this.mapper = mapper;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public void setGridColor(Color c) {
        gridColor = c;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public Projector getProjector() {
        return chart().projector();
    }

    /** Style of a cell of the grid (row and column of the marks). */
    public Style getCellStyle(int row, int column) {
        return style.getSubStyle(row + "," + column);
    }

    /** Fits the rows to the marks of the y axis (the grid follows the scale). */
    public void autosizeRow(int row) {
    }

    public void draw(Graphics g) {
        Projector projector = chart().projector();
        Graphics2D g2 = (Graphics2D) g;
        NormalizedPoint p = new NormalizedPoint();
        Point a = projector.project(mapper.map(0, 0, p));
        Point b = projector.project(mapper.map(0, 1, p));
        Point c = projector.project(mapper.map(1, 1, p));
        Point d = projector.project(mapper.map(1, 0, p));
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fillPolygon(new int[] { a.x, b.x, c.x, d.x }, new int[] { a.y, b.y, c.y, d.y }, 4);
        }
        g2.setColor(gridColor);
        g2.setStroke(style.getStroke());
        if (xMapper != null && xMapper.getScale() != null) {
            AxisScale s = xMapper.getScale();
            for (int i = 0; i < s.getMarkCount(); i++) {
                double v = s.mapMark(i);
                Point p1 = projector.project(mapper.map(v, 0, p));
                Point p2 = projector.project(mapper.map(v, 1, p));
                g2.drawLine(p1.x, p1.y, p2.x, p2.y);
            }
        }
        if (yMapper != null && yMapper.getScale() != null) {
            AxisScale s = yMapper.getScale();
            for (int i = 0; i < s.getMarkCount(); i++) {
                double v = s.mapMark(i);
                Point p1 = projector.project(mapper.map(0, v, p));
                Point p2 = projector.project(mapper.map(1, v, p));
                g2.drawLine(p1.x, p1.y, p2.x, p2.y);
            }
        }
        g2.drawPolygon(new int[] { a.x, b.x, c.x, d.x }, new int[] { a.y, b.y, c.y, d.y }, 4);
    }
}
