/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;

/** A 2D chart with up to four axes around its plot area. */
public class Chart2D extends MultiSeriesChartBase {
    protected Axis2DX bottomX, topX;
    protected Axis2DY leftY, rightY;

    public Chart2D() {
        super(new SimpleProjector2D());
    }

    private void attach(Axis2D a, int side) {
        if (a != null) {
            a.setChart(this);
            a.setSide(side);
        }
    }

    public void setXAxis(Axis2DX a) {
        setBottomXAxis(a);
    }

    public void setYAxis(Axis2DY a) {
        setLeftYAxis(a);
    }

    public void setBottomXAxis(Axis2DX a) {
        bottomX = a;
        attach(a, 0);
    }

    public void setTopXAxis(Axis2DX a) {
        topX = a;
        attach(a, 1);
    }

    public void setLeftYAxis(Axis2DY a) {
        leftY = a;
        attach(a, 2);
    }

    public void setRightYAxis(Axis2DY a) {
        rightY = a;
        attach(a, 3);
    }

    /** Sets the plot area from the room the axes need. */
    public void layout(Graphics g) {
        for (Axis2D a : new Axis2D[] { bottomX, topX, leftY, rightY })
            if (a != null)
                a.prepare(g);
        bottomMargin = bottomX != null ? bottomX.getHeight() + 8 : 10;
        topMargin = topX != null ? topX.getHeight() + 8 : 10;
        leftMargin = leftY != null ? leftY.getHeight() + 10 : 10;
        rightMargin = rightY != null ? rightY.getHeight() + 10 : 15;
        setupProjector();
    }

    public void validate(Graphics g) {
        layout(g);
    }

    public void draw(Graphics g) {
        fillBackground(g);
        layout(g);
        for (ChartObject o : objects)
            o.draw(g);
        for (Axis2D a : new Axis2D[] { bottomX, topX, leftY, rightY })
            if (a != null)
                a.draw(g);
    }
}
