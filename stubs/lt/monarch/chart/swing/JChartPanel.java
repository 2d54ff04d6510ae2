/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import javax.swing.JPanel;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartContainer;
import lt.monarch.chart.HotSpotMap;
import lt.monarch.chart.SimpleHotSpotMap;

/** A Swing panel showing a chart over its whole area. */
public class JChartPanel extends JPanel implements ChartContainer {
    protected Chart chart;
    /** Settings of the panel's own painting (background gradient ...). */
    public lt.monarch.chart.Style style = new lt.monarch.chart.Style();
    protected HotSpotMap hotSpotMap = new SimpleHotSpotMap();
    private boolean toolTips = true;
    /** How the panel paints: 0 as shown, 2 for printing, 3 a still image of the chart. */
    protected int paintMode = 0;

    public void setPaintMode(int m) {
        paintMode = m;
        repaint();
    }

    public int getPaintMode() {
        return paintMode;
    }

    public JChartPanel(Chart chart) {
        setBackground(Color.white);
        setChart(chart);
    }

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
        if (chart != null)
            chart.setContainer(this);
        repaint();
    }

    public Component getComponent() {
        return this;
    }

    public HotSpotMap getHotSpotMap() {
        return hotSpotMap;
    }

    public void setHotSpotMap(HotSpotMap map) {
        hotSpotMap = map;
    }

    public void disableToolTips() {
        toolTips = false;
        setToolTipText(null);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (chart == null)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Insets in = getInsets();
        if (hotSpotMap != null)
            hotSpotMap.clear();
        chart.paint(g2, new Rectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom));
        g2.dispose();
    }
}
