/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.AbstractChartObject;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;

/** The legend of a chart: a symbol and a text per series (or per slice of a pie). */
public class Legend extends AbstractChartObject {
    /** One entry of the legend. */
    public static class Entry {
        public LegendSymbol symbol;
        public String text;
        public lt.monarch.chart.Style style;

        public Entry(String text, LegendSymbol symbol) {
            this.symbol = symbol;
            this.text = text;
        }

        public Entry(String text, LegendSymbol symbol, lt.monarch.chart.Style style) {
            this(text, symbol);
            this.style = style;
        }
    }

    protected Chart source;
    protected Entry[] entries;
    protected int maxColumns = 0;
    protected int border = 0;
    protected Color borderColor = Color.gray;
    protected Rectangle bounds = new Rectangle();

    public Legend() {
    }

    public Legend(Chart source) {
        this.source = source;
    }

    public Chart getSource() {
        return source;
    }

    public void setSource(Chart c) {
        source = c;
    }

    public void setEntries(Entry[] e) {
        entries = e;
    }

    /** Adds entries to the legend, after those of the chart's series unless replace is set. */
    public void addEntries(Entry[] e, boolean replace) {
        List l = new ArrayList();
        if (!replace && entries != null)
            for (Entry x : entries)
                l.add(x);
        for (Entry x : e)
            if (x != null)
                l.add(x);
        entries = (Entry[]) l.toArray(new Entry[l.size()]);
    }

    public void setMaxColumns(int n) {
        maxColumns = n;
    }

    public void setBorder(int b) {
        border = b;
    }

    public void setBorder(int b, Color c) {
        border = b;
        borderColor = c;
    }

    public void setBounds(Rectangle r) {
        bounds = r;
    }

    public Entry[] getEntries() {
        if (entries != null)
            return entries;
        List l = new ArrayList();
        if (source instanceof MultiSeriesChartBase)
            for (ChartObject o : ((MultiSeriesChartBase) source).getObjects())
                if (o instanceof AbstractChartSeries) {
                    Entry[] e = ((AbstractChartSeries) o).createLegendEntries();
                    if (e != null)
                        for (Entry x : e)
                            l.add(x);
                }
        return (Entry[]) l.toArray(new Entry[l.size()]);
    }

    private int columns(FontMetrics fm, int width, Entry[] es) {
        int w = 0;
        for (Entry e : es)
            w = Math.max(w, fm.stringWidth(e.text) + 24);
        int cols = Math.max(1, width / Math.max(1, w));
        if (maxColumns > 0)
            cols = Math.min(cols, maxColumns);
        return Math.min(cols, Math.max(1, es.length));
    }

    public Dimension getPreferredSize(Graphics g, int width) {
        Entry[] es = getEntries();
        FontMetrics fm = g.getFontMetrics(style.getFont());
        int w = 0;
        for (Entry e : es)
            w = Math.max(w, fm.stringWidth(e.text) + 24);
        int cols = columns(fm, width, es);
        int rows = (es.length + cols - 1) / cols;
        return new Dimension(Math.min(width, cols * w) + 8, rows * (fm.getHeight() + 2) + 8);
    }

    public void draw(Graphics g) {
        Entry[] es = getEntries();
        if (es.length == 0)
            return;
        g.setFont(style.getFont());
        FontMetrics fm = g.getFontMetrics();
        int cols = columns(fm, bounds.width, es);
        int cw = Math.max(1, (bounds.width - 8) / cols), rh = fm.getHeight() + 2;
        for (int i = 0; i < es.length; i++) {
            int x = bounds.x + 4 + (i % cols) * cw, y = bounds.y + 4 + (i / cols) * rh;
            if (es[i].symbol != null)
                es[i].symbol.draw(g, es[i].style != null ? es[i].style : style, new Rectangle(x, y + 2, 14, rh - 6));
            g.setColor(style.getForeground());
            g.drawString(es[i].text == null ? "" : es[i].text, x + 18, y + fm.getAscent());
        }
        if (border > 0) {
            g.setColor(borderColor);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }
}
