/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.ChartPlugin;

/** Clicking a point of the chart selects its entity and tells the listeners. */
public class DrillDown extends MouseAdapter implements ChartPlugin {
    protected Chart chart;
    protected ChartEntity lastSelected;
    private final List listeners = new ArrayList();

    public void attach(Chart chart) {
        this.chart = chart;
        if (chart.container() != null) {
            chart.container().getComponent().addMouseListener(this);
            chart.container().getComponent().addMouseMotionListener(this);
        }
    }

    public void reset() {
        lastSelected = null;
    }

    /** The chart this plugin is attached to (null before attach). */
    public Chart chart() {
        return chart;
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public ChartEntity getLastSelectedEntity() {
        return lastSelected;
    }

    protected ChartEntity entityAt(MouseEvent e) {
        if (chart == null || chart.container() == null || chart.container().getHotSpotMap() == null)
            return null;
        return chart.container().getHotSpotMap().findEntityAt(e.getPoint());
    }

    public void mousePressed(MouseEvent e) {
        ChartEntity en = entityAt(e);
        if (en == null)
            return;
        lastSelected = en;
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "drilldown");
        for (Object l : listeners.toArray())
            ((ActionListener) l).actionPerformed(ev);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        if (chart != null && chart.container() != null)
            chart.container().getComponent().setCursor(java.awt.Cursor.getPredefinedCursor(entityAt(e) != null ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
    }
}
