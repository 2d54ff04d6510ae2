/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Graphics;

/** An axis: the line, the marks of its mapper's scale and their labels. */
public abstract class Axis extends AbstractChartObject {
    protected AxisMapper mapper;
    protected String title;
    protected int titlePosition = 0;
    protected boolean drawDots = false;
    protected int tickOrientation = 0;
    protected double labelsRotation = 0;

    protected Axis(AxisMapper mapper) {
        this.mapper = mapper;
    }

    public AxisMapper getMapper() {
        return mapper;
    }

    public void setTitle(String t) {
        title = t;
    }

    public String getTitle() {
        return title;
    }

    public void setTitlePosition(int p) {
        titlePosition = p;
    }

    public void setDrawDots(boolean b) {
        drawDots = b;
    }

    public void setTickOrientation(int o) {
        tickOrientation = o;
    }

    public void setLabelsRotation(double r) {
        labelsRotation = r;
    }

    /** Measures what the axis needs before the chart is drawn. */
    public void prepare(Graphics g) {
    }
}
