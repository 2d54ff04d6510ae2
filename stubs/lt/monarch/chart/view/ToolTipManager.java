/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.Marker;

/** Shows the description of the entity under the mouse as the component's tool tip. */
public class ToolTipManager extends MouseAdapter implements ChartPlugin {
    protected final Marker marker;
    protected Chart chart;

    public ToolTipManager(Marker marker) {
        this.marker = marker;
    }

    public void attach(Chart chart) {
        this.chart = chart;
        if (chart.container() != null)
            chart.container().getComponent().addMouseMotionListener(this);
    }

    public void reset() {
    }

    public void mouseMoved(MouseEvent e) {
        if (chart == null || chart.container() == null || chart.container().getHotSpotMap() == null)
            return;
        ChartEntity en = chart.container().getHotSpotMap().findEntityAt(e.getPoint());
        String d = en == null ? null : en.getDescription();
        // a description of several lines ("\n") is shown in as many lines
        if (d != null && d.indexOf('\n') >= 0)
            d = "<html>" + d.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        if (chart.container().getComponent() instanceof JComponent)
            ((JComponent) chart.container().getComponent()).setToolTipText(d);
    }
}
