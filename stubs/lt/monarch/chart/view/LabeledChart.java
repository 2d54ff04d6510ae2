/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.legend.Legend;

/** A chart with a title above and legends on its sides. */
public class LabeledChart extends Chart {
    protected final Chart chart;
    protected final LabelView titleView = new LabelView(null);
    protected Legend top, bottom, left, right;

    public LabeledChart(Chart chart) {
        super(chart.projector());
        this.chart = chart;
        titleView.setChart(this);
    }

    public Chart getChart() {
        return chart;
    }

    public void setContainer(lt.monarch.chart.ChartContainer c) {
        super.setContainer(c);
        chart.setContainer(c);
    }

    public void setTitle(String t) {
        titleView.setText(t);
    }

    public ChartObject getTitleView() {
        return titleView;
    }

    public java.util.Enumeration getViews() {
        java.util.Vector l = new java.util.Vector();
        l.add(titleView);
        for (Legend x : new Legend[] { top, bottom, left, right })
            if (x != null)
                l.add(x);
        l.add(chart);
        return l.elements();
    }

    private Legend attach(Legend l) {
        if (l != null) {
            l.setChart(chart);
            if (l.getSource() == null)
                l.setSource(chart);
        }
        return l;
    }

    public void setTopView(Legend l) {
        top = attach(l);
    }

    public void setBottomView(Legend l) {
        bottom = attach(l);
    }

    public void setLeftView(Legend l) {
        left = attach(l);
    }

    public void setRightView(Legend l) {
        right = attach(l);
    }

    public void draw(Graphics g) {
        Rectangle r = new Rectangle(bounds);
        int th = titleView.getPreferredHeight(g);
        titleView.setBounds(new Rectangle(r.x, r.y, r.width, th));
        r.y += th;
        r.height -= th;
        if (top != null) {
            int h = top.getPreferredSize(g, r.width).height;
            top.setBounds(new Rectangle(r.x, r.y, r.width, h));
            r.y += h;
            r.height -= h;
        }
        if (bottom != null) {
            int h = bottom.getPreferredSize(g, r.width).height;
            bottom.setBounds(new Rectangle(r.x, r.y + r.height - h, r.width, h));
            r.height -= h;
        }
        if (left != null) {
            int w = left.getPreferredSize(g, r.width / 3).width;
            left.setBounds(new Rectangle(r.x, r.y, w, r.height));
            r.x += w;
            r.width -= w;
        }
        if (right != null) {
            int w = right.getPreferredSize(g, r.width / 3).width;
            right.setBounds(new Rectangle(r.x + r.width - w, r.y, w, r.height));
            r.width -= w;
        }
        Color bg = style.getColor("background");
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        chart.paint(g, r);
        titleView.draw(g);
        for (Legend x : new Legend[] { top, bottom, left, right })
            if (x != null)
                x.draw(g);
    }
}
