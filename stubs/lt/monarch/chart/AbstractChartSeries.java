/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Shape;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendBoxSymbol;
import lt.monarch.chart.legend.LegendSymbol;

/** A series of points drawn from a data model through a plane mapper and two axis mappers. */
public abstract class AbstractChartSeries extends AbstractChartObject implements ChartEntity {
    private static final Color[] PALETTE = { new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59), new Color(0x8064A2),
            new Color(0x4BACC6), new Color(0xF79646), new Color(0x2C4D75), new Color(0x772C2A) };
    private static int created = 0;

    protected ChartDataModel model;
    protected PlaneMapper mapper;
    protected AxisMapper xMapper;
    protected AxisMapper yMapper;
    protected String name;
    protected int paintMode = 0;
    protected Color fillColor;
    protected Color lineColor;
    protected Marker marker;
    protected Composite fillComposite;
    protected BasicStroke stroke;
    protected int selectedIndex = -1;
    private final int seriesIndex = created++;
    protected final ChartEntity entity = this;

    protected AbstractChartSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        this.model = model;
        this.mapper = mapper != null ? mapper : new lt.monarch.chart.chart2D.PlaneMapper2D();
        this.xMapper = xMapper;
        this.yMapper = yMapper;
    }

    public Projector getProjector() {
        return chart().projector();
    }

    /** The entity of the point at the index: the model's label as its short description (what a label marker writes), its description as the tip. */
    public ChartEntity getMarkerEntity(int index) {
        if (!(model instanceof ChartDataModelAnnotations))
            return new IndexedChartElementEntity(this, index, name);
        final ChartDataModelAnnotations a = (ChartDataModelAnnotations) model;
        return new IndexedChartElementEntity(this, index, a.getDescriptionAt(index)) {
            public String getShortDescription() {
                return a.getLabelAt(index);
            }
        };
    }

    /** Draws the chart again. */
    public void repaint() {
        if (chart() != null && chart().container() != null)
            chart().container().getComponent().repaint();
    }

    public ChartDataModel getDataModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaintMode(int m) {
        paintMode = m;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public Color getFillColor() {
        return fillColor != null ? fillColor : getSeriesColor();
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public Color getLineColor() {
        return lineColor != null ? lineColor : getFillColor();
    }

    public Color getSeriesColor() {
        return PALETTE[seriesIndex % PALETTE.length];
    }

    public void setFillComposite(Composite c) {
        fillComposite = c;
    }

    public void setStroke(BasicStroke s) {
        stroke = s;
    }

    public void showMarkers(Marker m) {
        marker = m;
        style.setObject("marker", m);
    }

    public LegendSymbol createLegendSymbol() {
        return new LegendBoxSymbol(getFillColor());
    }

    /** One legend entry: the series name and its symbol. */
    public Legend.Entry[] createLegendEntries() {
        return new Legend.Entry[] { new Legend.Entry(name == null ? "" : name, createLegendSymbol()) };
    }

    protected static double value(Object o) {
        return AbstractAxisMapper.toDouble(o);
    }

    protected double mapX(Object v, int i) {
        if (xMapper == null)
            return model.getValueCount() <= 1 ? 0.5 : (double) i / (model.getValueCount() - 1);
        return xMapper.map(v);
    }

    protected double mapY(Object v) {
        return yMapper == null ? value(v) : yMapper.map(v);
    }

    /** Records the area of a point so the tool tip and drill down find it. */
    protected void addHotSpot(Shape area, int index) {
        if (chart() != null && chart().container() != null && chart().container().getHotSpotMap() != null)
            chart().container().getHotSpotMap().mapEntity(getMarkerEntity(index), area);
    }

    /** Draws the markers at the points of the series. */
    public void drawMarkers(Graphics g) {
        if (marker == null || !(model instanceof ChartDataModel2D))
            return;
        ChartDataModel2D m = (ChartDataModel2D) model;
        NormalizedPoint p = new NormalizedPoint();
        for (int i = 0; i < m.getValueCount(); i++) {
            Object y = m.getYValueAt(i);
            if (y == null)
                continue;
            marker.reset();
            marker.setLocation(chart().projector(), mapper.map(mapX(m.getXValueAt(i), i), mapY(y), p));
            marker.setEntity(getMarkerEntity(i));
            marker.prepare(g);
            marker.draw(g);
            addHotSpot(marker.getBounds(), i);
        }
    }
}
