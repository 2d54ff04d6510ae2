/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A chart: the objects it draws inside its bounds, through its projector. */
public abstract class Chart extends AbstractChartObject {
    protected Projector projector;
    protected ChartContainer container;
    protected Rectangle bounds = new Rectangle();
    protected final List plugins = new ArrayList();
    private boolean draftMode = false;
    private Locale locale = Locale.getDefault();

    protected Chart(Projector projector) {
        this.projector = projector;
        chart = this;
    }

    public Projector projector() {
        return projector;
    }

    public ChartContainer container() {
        return container;
    }

    public void setContainer(ChartContainer container) {
        this.container = container;
        for (Object p : plugins)
            if (p instanceof ChartPlugin)
                ((ChartPlugin) p).attach(this);
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle r) {
        bounds = new Rectangle(r);
    }

    /** Lays the chart out (plot area, axes) for the graphics before parts of it are measured. */
    public void validate(Graphics g) {
    }

    public boolean isDraftMode() {
        return draftMode;
    }

    public void setDraftMode(boolean b) {
        draftMode = b;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale l) {
        locale = l;
    }

    public void addPlugin(ChartPlugin plugin) {
        plugins.add(plugin);
        if (container != null)
            plugin.attach(this);
    }

    /** Puts the chart back to its first view (no zoom, no rotation). */
    public void reset() {
        for (Object p : plugins)
            ((ChartPlugin) p).reset();
    }

    /** Draws the chart in the given bounds. */
    public void paint(Graphics g, Rectangle r) {
        setBounds(r);
        draw(g);
    }

    protected void fillBackground(Graphics g) {
        Color bg = style.getColor("background");
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    protected static Graphics2D g2(Graphics g) {
        return (Graphics2D) g;
    }
}
