/*
 * Turns report data entries into a Swing bubble chart built on Monarch chart classes.
 * createChartPanel picks an axis mapper for each of the first two series from its field type, then
 * adds one series per bubble style. Each series reads its own entry list through a
 * PSNextBubbleModel3D. Styles below 3 become bubble series; higher styles become scatter series
 * drawing marker type style − 3. A DrillDown plugin follows hover and selection, and on a select
 * it calls selectEntry, which runs a command and then notifyReportPanel. Those two methods read
 * the panel field that createChartPanel stores, so they need it to have run first.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.freehep.PDFGraphics2D;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JPanel;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModel3D;
import lt.monarch.chart.ChartDataModelAnnotations;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.HotSpotMap;
import lt.monarch.chart.IndexedChartElementEntity;
import lt.monarch.chart.Marker;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.chart2D.Axis2D;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.BubbleSeries;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScatterSeries;
import lt.monarch.chart.chart2D.ScrollableAxis2DY;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendMarkerSymbol;
import lt.monarch.chart.legend.LegendSymbol;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.mapper.MathAxisScale;
import lt.monarch.chart.mapper.ScrollableLabelAxisMapper;
import lt.monarch.chart.mapper.ScrollableMathAxisMapper;
import lt.monarch.chart.marker.BaloonLabelMarker;
import lt.monarch.chart.marker.LabeledMarker;
import lt.monarch.chart.marker.SimpleMarkerBase;
import lt.monarch.chart.models.SimpleChartDataModel3D;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.util.DrillDown;
import lt.monarch.chart.util.Graphics2DFallback;
import lt.monarch.chart.view.LabelView;
import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.view.ToolTipManager;

import unnamed.SandboxCommand;

/**
 * Provides Monarch-based bubble chart for the reports.
 */
public class Bubble2DProvider {

    /**
     * Both series classes implement this so the drill-down code can get from a marker's parent
     * entity back to the model and its DataEntry without knowing which series class drew the
     * marker.
     */
    interface ModelGetter {
        PSNextBubbleModel3D getModel();
    }

    /**
     * Scatter series over the bubble model with its own marker loop. It skips points with null or
     * off-range coordinates, draws selected points in the focus style and registers hotspots for
     * each drawn point.
     */
    class PSNextScatterSeries extends ScatterSeries implements ModelGetter {

        /** Declare the version here to remove compiler warnings */
        private static final long serialVersionUID = 1L;

        public PSNextScatterSeries(
            final PSNextBubbleModel3D model,
            final Axis2D xAxis,
            final Axis2D yAxis)
        {
            super(model, xAxis, yAxis);
        }

        @Override
        public PSNextBubbleModel3D getModel() {
            // The cast relies on the constructor having handed a PSNextBubbleModel3D to the
            // superclass.
            return (PSNextBubbleModel3D) model;
        }

        /**
         * One marker object from the style is reused for every entry: each pass positions it,
         * attaches the entry's entity, draws it, maps hotspots and resets it. When no marker is
         * configured, nothing is drawn and no hotspots are mapped.
         */
        public void drawMarkers(final Graphics g) {
            final Marker marker = (Marker) style.getObject("marker");
            if (marker == null) {
                return;
            }
            Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
            final HotSpotMap hotSpotMap = chart().container().getHotSpotMap();
            final Projector projector = getProjector();
            final Rectangle clip = chart().projector().getProjectionArea();
            final Point p = new Point();
            // np1 is a scratch normalized point; mapper.map(x, y, np1) writes into it on each pass
            // instead of creating a new point.
            final NormalizedPoint np1 = mapper.map(0.0, 0.0);

            g.setColor(style.getForeground());
            final int n = model.getValueCount();
            for (int i = 0; i < n; i++) {

                // Entries missing either coordinate are skipped before mapping, so the axis
                // mappers are never handed a null.
                if ((model.getXValueAt(i) == null) || (model.getYValueAt(i) == null)) {
                    continue;
                }

                final double xValue = xMapper.map(model.getXValueAt(i));
                final double yValue = yMapper.map(model.getYValueAt(i));

                // Mapped coordinates live in 0..1 across the visible axis range. A point mapping
                // to, say, x = 1.2 lies beyond the axis end, so it is neither drawn nor mapped as
                // a hotspot.
                if (yValue < 0.0 || yValue > 1.0 || xValue < 0.0 || xValue > 1.0) {
                    continue;
                }

                projector.project(mapper.map(xValue, yValue, np1), p);
                final ChartEntity markerEntity = getMarkerEntity(i);
                marker.setLocation(projector, np1);
                marker.setEntity(markerEntity);

                // The marker is shared by all points, so its fill and outline colors are saved
                // before a possible switch to the focus style and restored after drawing. Without
                // the restore, every later point would keep the focus colors. The stroke is
                // likewise reset to null.
                if (marker instanceof SimpleMarkerBase) {
                    final SimpleMarkerBase smb = (SimpleMarkerBase) marker;
                    final Color fillColor = smb.getFillColor();
                    final Color outlineColor = smb.getOutlineColor();

                    // The selection flag is keyed by the entry index as text, so entry 7 is looked
                    // up under "7".
                    if (style.getFlag("" + i, "selection") == 1) { // draw using focus
                        smb.setFillColor(style.getBackground("focus"));
                        smb.setOutlineColor(style.getForeground("focus"));
                        Graphics2DFallback.strategy.setStroke(g, style.getStroke("focus"));
                    }

                    marker.prepare(g);
                    marker.draw(g);

                    smb.setFillColor(fillColor);
                    smb.setOutlineColor(outlineColor);
                    Graphics2DFallback.strategy.setStroke(g, null);
                } else {
                    marker.prepare(g);
                    marker.draw(g);
                }

                // Hotspots are mapped only outside draft mode. The second mapping at the projected
                // point keeps a marker clickable even when its clipped bounds come out empty.
                if (!chart().isDraftMode()) {
                    // map entity
                    hotSpotMap.mapEntity(markerEntity, clip.intersection(marker.getBounds()));

                    // additional hotspot at the marker point, in case the marker is clipped by the chart area
                    hotSpotMap.mapEntity(markerEntity, projector.project(np1));
                }
                // Resetting clears this point's location and entity so they do not carry over to
                // the next entry.
                marker.reset();
            }
        }
    }

    /**
     * Bubble series that lets the superclass draw the bubbles and then draws the configured label
     * marker on top at each visible point.
     */
    class PSNextBubbleSeries extends BubbleSeries implements ModelGetter{
        
        /** Declare the version here to remove compiler warnings */
        private static final long serialVersionUID = 1L;
        
        public PSNextBubbleSeries(
            final PSNextBubbleModel3D model,
            final Axis2D xAxis,
            final Axis2D yAxis)
        {
            super(model, xAxis, yAxis);   
        }
        
        @Override
        public PSNextBubbleModel3D getModel() {
            return (PSNextBubbleModel3D) model;
        }
        
        @Override
        public void drawMarkers(Graphics g) {
            // For PDF output, clipping is switched off only while the superclass draws. The
            // finally block turns it back on even if drawing throws, so later drawing on the same
            // PDF graphics is clipped again.
            if (g instanceof PDFGraphics2D) {
                PDFGraphics2D pdf = (PDFGraphics2D) g;
                // flag to request the unclipped graphics
                pdf.clipEnabled = false;
                try {
                    super.drawMarkers(g);
                } finally {
                    pdf.clipEnabled = true;
                }
            } else {
                super.drawMarkers(g);
            }
            
            // Labels are drawn after the bubbles with a fully opaque SRC_OVER composite. This
            // keeps them from taking the bubbleScale alpha that createChartPanel sets on the chart
            // style.
            final Marker marker = (Marker) style.getObject("marker");
            if (marker != null) {
                Graphics2DFallback.strategy.setComposite(g, AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 1.0F));

                final Projector projector = chart().projector();
                final Point p = new Point();
                final NormalizedPoint np1 = mapper.map(0.0, 0.0);
                final int n = model.getValueCount();
                for (int i = 0; i < n; i++) {
                    final double xValue = xMapper.map(model.getXValueAt(i));
                    final double yValue = yMapper.map(model.getYValueAt(i));

                    // As in the scatter series, only points that map inside 0..1 on both axes get
                    // a label.
                    if (yValue < 0.0 || yValue > 1.0 || xValue < 0.0 || xValue > 1.0) {
                        continue;
                    }

                    projector.project(mapper.map(xValue, yValue, np1), p);
                    final ChartEntity markerEntity = getMarkerEntity(i);
                    marker.setLocation(projector, np1);
                    marker.setEntity(markerEntity);
                    marker.prepare(g);
                    marker.draw(g);
                    // Reset after each point so the shared marker carries no location or entity
                    // into the next pass.
                    marker.reset();    
                }
                
                
            }
        }
        
        
    }

    /**
     * Bubble chart data model, supports date axis
     */
    static class PSNextBubbleModel3D extends AbstractChartDataModel implements
            ChartDataModel3D, ChartDataModel2D, ChartDataModelAnnotations {

        /** Declare the version here to remove compiler warnings */
        private static final long serialVersionUID = 1L;

        /**
         * Raw list holding ReportBubble2D.DataEntry objects. getValueCount treats a null list as
         * zero entries, so a series with no list draws nothing.
         */
        private ArrayList entries;
        public ReportBubble2D.ChartParams params;

        public PSNextBubbleModel3D(ReportBubble2D.ChartParams params, ArrayList entries) {
            this.entries = entries;
            this.params = params;
        }

        public int getValueCount() {
            return entries != null ? entries.size() : 0;
        }

        public ReportBubble2D.DataEntry getEntry(int index) {
            return (ReportBubble2D.DataEntry) entries.get(index);
        }

        /**
         * The X value is built from values[0] according to the field type of series 0. Type 4
         * gives a Date from the value truncated to a long of milliseconds. Type 2 gives the
         * formatted text that the ScrollableLabelAxisMapper chosen in createChartPanel expects.
         * Any other type gives a Double, e.g. 1.5 becomes Double 1.5.
         */
        public Object getXValueAt(int index) {
            if (params.getSeries(0).field.getFieldType() == 4) {
                return new Date((long) getEntry(index).values[0]);

            } else if (params.getSeries(0).field.getFieldType() == 2) { // handling alternative label display
                return formatValue(index, 0);
            } else {
                return new Double(getEntry(index).values[0]);
            }
        }

        /**
         * Same conversion as getXValueAt, using values[1] and the field type of series 1.
         */
        public Object getYValueAt(int index) {
            if (params.getSeries(1).field.getFieldType() == 4) {
                return new Date((long) getEntry(index).values[1]);

            } else if (params.getSeries(1).field.getFieldType() == 2) {
                return formatValue(index,1);
            } else {
                return new Double(getEntry(index).values[1]);
            }
        }

        /**
         * Z is always numeric and comes from values[2]. createChartPanel sets the bubble radius
         * range from data.mins[2] and data.maxs[2].
         */
        public Object getZValueAt(int index) {
            return new Double(getEntry(index).values[2]);
        }

        /**
         * fieldIndex selects both the series whose effective format is used and the value slot, so
         * series i has to describe values[i].
         */
        public String formatValue(int index, int fieldIndex) {
            ReportBubble2D.DataEntry entry = getEntry(index);
            FieldFormat ff = params.getSeries(fieldIndex).getEffectiveFormat();
            return ff.format(entry.values[fieldIndex]);
        }

        /**
         * The entry label is followed by one "name: value" line per series. With three series this
         * gives, e.g., "Task A\nCost: 12\nHours: 3\nSize: 5", each value formatted by formatValue.
         */
        public String getDescriptionAt(int index) {
            ReportBubble2D.DataEntry e = getEntry(index);
            StringBuffer res = new StringBuffer(e.getLabel());
            for (int i = 0; i < params.seriesList.size5(); i++) {
                res.append("\n");
                res.append(params.getSeries(i).getDisplayName());
                res.append(": ");
                res.append(formatValue(index, i));
            }
            return res.toString();
        }

        public String getLabelAt(int index) {
            return getEntry(index).getLabel();
        }
    }

    /**
     * Numeric axis mapper over [min, max] whose scale formats tick keys with the effective format
     * of series fieldIndex. When that format is null, it falls back to the superclass formatting.
     */
    static class PSNextFormattedAxisMapper extends ScrollableMathAxisMapper {
        /** Declare the version here to remove compiler warnings */
        private static final long serialVersionUID = 1L;

        public int fieldIndex;
        public ReportBubble2D.ChartParams params;

        public PSNextFormattedAxisMapper(ReportBubble2D.ChartParams params, int fieldIndex, double min, double max) {
            super(min, max);
            this.fieldIndex = fieldIndex;
            this.params = params;
        }

        public AxisScale createScale() {
            return new MathAxisScale(super.range) {
                /** Declare the version here to remove compiler warnings */
                private static final long serialVersionUID = 1L;

                // The locale is ignored; labels come from the locale-free overload.
                public String getLabelAt(int index, Locale loc) {
                    return getLabelAt(index);
                }
                
                // The format is looked up on every call, so a change to the series format after
                // the chart is built shows up the next time labels are formatted.
                public String formatKey(double key) {
                    FieldFormat ff = params.getSeries(fieldIndex).getEffectiveFormat();
                    if (ff != null) {
                        return ff.format(key);
                    } else {
                        return super.formatKey(key);
                    }
                }

            };
        }
    }

    /**
     * Legend symbol adapter
     */
    static public class legendIconAdapter implements Icon {
        /**
         * A BubbleSeries over an empty model that is never added to a chart. It only holds the
         * fill color and bubble style and produces the legend symbol.
         */
        public BubbleSeries series = new BubbleSeries(new SimpleChartDataModel3D(), new PlaneMapper2D(),
                new MathAxisMapper(), new MathAxisMapper());
        public int bubbleStyle;
        public LegendSymbol symbol;

        public legendIconAdapter(Color c, int bubbleStyle) {
            this.bubbleStyle = bubbleStyle;
            setIconColor(c);
        }

        /**
         * The style is re-applied because the marker legend symbol takes the fill color when it is
         * constructed. A new color therefore needs a new symbol.
         */
        public void setIconColor(Color c) {
            series.setFillColor(c);
            setIconStyle(this.bubbleStyle);
        }

        /**
         * Styles below 3 are bubble styles handed to the series. From 3 up they are marker types
         * offset by 3, e.g. style 5 gives createMarker(2, 0), the same offset createChartPanel
         * uses.
         */
        public void setIconStyle(int bubbleStyle) {
            this.bubbleStyle = bubbleStyle;

            if (bubbleStyle < 3) { // bubble
                series.setBubbleStyle(bubbleStyle);
                symbol = series.createLegendSymbol();
            } else {
                Marker m = MChartProvider.createMarker(bubbleStyle - 3, 0);
                if (m instanceof SimpleMarkerBase) {
                    SimpleMarkerBase mb = (SimpleMarkerBase) m;
                    mb.setOutlineColor(series.getFillColor());
                }
                symbol = new LegendMarkerSymbol(series.getFillColor(), m);
            }
        }

        /**
         * The icon has a fixed size of 30 by 12 pixels, and paintIcon draws the symbol inside that
         * box at (x, y).
         */
        public int getIconHeight() {
            return 12;
        }

        public int getIconWidth() {
            return 30;
        }

        /**
         * The symbol is drawn with the adapter series' style, so the fill color set through
         * setIconColor applies.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Rectangle bounds = new java.awt.Rectangle(x, y, getIconWidth(),
                    getIconHeight());
            symbol.draw(g, series.style, bounds);
        }
    }

    /**
     * Baloon label marker that also draws a base marker, forwarding the
     * marker calls to it
     */
    static public class BaloonLabelMarkerPlus extends BaloonLabelMarker {
        /** Declare the version here to remove compiler warnings */
        private static final long serialVersionUID = 1L;
        
        /**
         * The base marker gets every setEntity, setLocation, prepare and reset call, so it always
         * sits at the same point and entity as the balloon label.
         */
        public Marker baseMarker;
        
        public BaloonLabelMarkerPlus(Marker baseMarker) {
            this.baseMarker = baseMarker;
        }
        
        public void setEntity(ChartEntity entity) {
            super.setEntity(entity);
            baseMarker.setEntity(entity);
        }
        
        public void setLocation(Projector p, NormalizedPoint location) {
            super.setLocation(p, location);
            baseMarker.setLocation(p, location);
        }
        
        public void reset() {
            super.reset();
            baseMarker.reset();
        }
        
        public void prepare(Graphics g) {
            super.prepare(g);
            baseMarker.prepare(g);
        }
        
        /**
         * The bounds are the union of the label and the base marker. The hotspot that drawMarkers
         * maps from them therefore covers both.
         */
        public Rectangle getBounds() {
            Rectangle b = super.getBounds();
            b.add(baseMarker.getBounds());
            return b;
        }
        
        /**
         * The base marker is drawn first in the outline color, then the balloon label over it.
         */
        public void draw(Graphics g) {
            g.setColor(getOutlineColor());
            baseMarker.draw(g);
            super.draw(g);
        }
    }

    /** report params */
    public final ReportBubble2D.ChartParams chartParams;

    /** field data iterator provider */
    public final FieldIteratorProvider iteratorProvider;

    // needed for drill down logic
    public JPanel panel;

    /**
     * ctor
     * 
     * @param iteratorProvider
     * @param chartParams
     */
    public Bubble2DProvider(FieldIteratorProvider iteratorProvider, ReportBubble2D.ChartParams chartParams) {
        super();
        this.chartParams = chartParams;
        this.iteratorProvider = iteratorProvider;
    }

    /**
     * Creates Monarch chart panel using bubble series
     * 
     * @param data
     */
    public JPanel createChartPanel(ReportBubble2D.TripleFieldProcessor data) {

        final Chart2D chart = new Chart2D();
        // The bubbleScale value is the alpha for everything drawn through the chart style; e.g.
        // 0.5 draws half-transparent bubbles.
        chart.getStyle().setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, chartParams.bubbleScale));

        ScrollableAxisMapper xMapper;
        ScrollableAxisMapper yMapper;

        // Each axis mapper follows its series field type: type 4 gets a date mapper, type 2 a
        // label mapper and anything else a formatted numeric mapper. The range comes from
        // data.mins and data.maxs at the series index.
        if (chartParams.getSeries(0).field.getFieldType() == 4) {
            xMapper = MChartProvider.createDateMapper(data.mins[0],data.maxs[0],chartParams.getSeries(0).getEffectiveFormat());
        } else if (chartParams.getSeries(0).field.getFieldType() == 2) {
            // The cast requires a type 2 series to have a FieldStringData.ChartingFieldFormat as
            // its effective format; otherwise it throws ClassCastException.
            xMapper = new ScrollableLabelAxisMapper(((FieldStringData.ChartingFieldFormat)chartParams.getSeries(0).getEffectiveFormat()).getLabels());
        } else {
            xMapper = new PSNextFormattedAxisMapper(chartParams, 0, data.mins[0], data.maxs[0]);
        }

        if (chartParams.getSeries(1).field.getFieldType() == 4) {
            yMapper = MChartProvider.createDateMapper(data.mins[1],data.maxs[1],chartParams.getSeries(1).getEffectiveFormat());
        } else if (chartParams.getSeries(1).field.getFieldType() == 2) {
            yMapper = new ScrollableLabelAxisMapper(((FieldStringData.ChartingFieldFormat)chartParams.getSeries(1).getEffectiveFormat()).getLabels());
        } else {
            yMapper = new PSNextFormattedAxisMapper(chartParams, 1, data.mins[1], data.maxs[1]);
        }


        Axis2DY yAxis = new ScrollableAxis2DY(yMapper);
        // Only the X axis is built as ExtScrollableAxis2DX and receives chartParams.xAxisFormat.
        Axis2DX xAxis = new ExtScrollableAxis2DX(xMapper, chartParams.xAxisFormat);

        yAxis.style.setColor("title", Color.BLACK);
        xAxis.style.setColor("title", Color.BLACK);

        xAxis.setTitle(chartParams.getSeries(0).getDisplayName());
        yAxis.setTitle(chartParams.getSeries(1).getDisplayName());

        yAxis.setTitlePosition(1);
        xAxis.setTitlePosition(1);

        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);

        if (chartParams.xAxisFormat != null) {
            // The axis format is cast to AxisFormatInfo. The font is replaced only when
            // fontOverride is set, and the label color only when one is given. showTicks decides
            // whether tick dots are drawn.
            if (((AxisFormatInfo) chartParams.xAxisFormat).fontOverride) {
                xAxis.style.setFont("label", chartParams.xAxisFormat.getFont());
            }

            if (chartParams.xAxisFormat.color != null) {
                xAxis.style.setForeground("label", chartParams.xAxisFormat.color);
            }

            xAxis.setDrawDots(((AxisFormatInfo) chartParams.xAxisFormat).showTicks);
        }

        if (chartParams.yAxisFormat != null) {
            if (((AxisFormatInfo) chartParams.yAxisFormat).fontOverride) {
                yAxis.style.setFont("label", chartParams.yAxisFormat.getFont());
            }

            if (chartParams.yAxisFormat.color != null) {
                yAxis.style.setForeground("label", chartParams.yAxisFormat.color);
            }

            yAxis.setDrawDots(((AxisFormatInfo) chartParams.yAxisFormat).showTicks);
        }

        // Box zooming works on both axes. Points left outside the visible range are skipped by the
        // drawMarkers methods above.
        chart.addPlugin(new BoxZoomer(xAxis, yAxis));

        // creating a grid
        Grid g = MChartProvider.createGrid(chartParams.getXGridLines(), chartParams.getYGridLines(),
                chartParams.background, chartParams.borderColor,
                chartParams.precision, chartParams.legendVisible,
                chartParams.foregroundColor, chartParams.limit,
                false,
                xMapper,
                yMapper);

        // The grid and both axes are installed first; the series loop below appends each series
        // with addObject.
        chart.setObjects(new ChartObject[] { g, xAxis, yAxis });

        // Each bubble style j gets one series over data.entries[j], so entries must hold at least
        // as many lists as there are styles. Every bubble series gets the same radius range from
        // mins[2] and maxs[2], so bubble sizes can be compared across series.
        for (int j = 0; j < chartParams.bubbleStyles.size5(); j++) {
            if (chartParams.getBubbleStyle(j).size < 3) { // use bubble

                PSNextBubbleSeries series;

                series = new PSNextBubbleSeries(new PSNextBubbleModel3D(chartParams, data.entries[j]), xAxis, yAxis);
                series.setBubblesRadiusRange(data.mins[2], data.maxs[2]);
                series.setFillColor(chartParams.getBubbleStyle(j).color);
                series.setBubbleStyle(chartParams.getBubbleStyle(j).size);
                series.setName(chartParams.getBubbleStyle(j).getDisplayName(j));
                series.setSelectionEnabled(true);
                series.setSelectionMarkerColor(Color.gray);

                Marker baloonMarker = null;

                // labelMode 1 gives plain labels and 2 gives balloon labels; any other value
                // leaves bubbles without a label marker.
                if (chartParams.labelMode == 1) { // labels
                    baloonMarker = new LabeledMarker();
                } else if (chartParams.labelMode == 2) { // balloon labels
                    baloonMarker = new BaloonLabelMarker();
                }

                if (baloonMarker != null) {
                    series.showMarkers(baloonMarker);
                    MChartProvider.applyMarkerFormat(baloonMarker, chartParams.labelFormat);
                }

                chart.addObject(series);
            } else {
                // Scatter styles map to marker types by subtracting 3, e.g. style size 4 draws
                // marker type 1.
                int markerType = chartParams.getBubbleStyle(j).size - 3;
                Marker markerToDraw;

                ScatterSeries s = new PSNextScatterSeries(new PSNextBubbleModel3D(chartParams, data.entries[j]),
                        xAxis,
                        yAxis);
                s.setName(chartParams.getBubbleStyle(j).getDisplayName(j));
                Marker m = MChartProvider.createMarker(markerType, 0);

                // With plain labels, a SimpleMarkerBase shape is wrapped in a LabeledMarker. Any
                // other shape is replaced by what createMarker(-1, 1) returns, so m itself is then
                // not drawn.
                if (chartParams.labelMode == 1) { // labels
                    if (m instanceof  SimpleMarkerBase) {
                        markerToDraw =  new LabeledMarker(m);
                    } else {
                        markerToDraw = MChartProvider.createMarker(-1, 1);
                    }
                } else if (chartParams.labelMode == 2) { // balloon labels
                    markerToDraw = new BaloonLabelMarkerPlus(m);
                } else {
                    markerToDraw = m;
                }

                // A null marker leaves the series without markers. The outline color goes on the
                // base shape m, which BaloonLabelMarkerPlus forwards its draw calls to.
                if (markerToDraw != null) { // set prop. values of marker
                    s.showMarkers(markerToDraw);
                    if (chartParams.labelMode != 0) {
                        MChartProvider.applyMarkerFormat(markerToDraw, chartParams.labelFormat);
                    }
                    if (m instanceof SimpleMarkerBase) {
                        ((SimpleMarkerBase) m).setOutlineColor(chartParams.getBubbleStyle(j).color);
                    }
                }
                chart.addObject(s);
            }
        }

        // LabeledChart wraps the chart so a title and legend can be attached around it.
        LabeledChart lc = new LabeledChart(chart);

        // A title is set only when it is non-empty. The font and alignment apply only when fontSet
        // is true and a font is present, and the colors only when colorsSet is true. The
        // conditional format runs last against the title text, so any color, font or alignment it
        // yields overrides the ones above.
        if(chartParams.title != null && !chartParams.title.isEmpty()) {
            lc.setTitle(chartParams.getTitle());

            // apply the title formatting
            LabelView titleView = (LabelView) lc.getTitleView();
            if (titleView != null && chartParams.labelFormat != null) {
                if (chartParams.labelFormat.fontSet && chartParams.labelFormat.font != null) {
                    titleView.setFont(chartParams.labelFormat.font);
                    int alignment = MChartProvider.toAlignment(chartParams.labelFormat.getAlignment());
                    if (alignment != -1) {
                        titleView.setHorizontalAlignment(alignment);
                    }
                }

                if (chartParams.labelFormat.colorsSet) {
                    titleView.getStyle().setForeground(chartParams.labelFormat.foreground);
                    titleView.getStyle().setBackground(chartParams.labelFormat.background);
                }

                if (chartParams.labelFormat.getConditionalFormat() != null) {
                    GridCellRendererInfo info = new GridCellRendererInfo(null);
                    chartParams.labelFormat.getConditionalFormat().render(chartParams.getTitle(), info, null, null);
                    if (info.getBackground() != null) {
                        titleView.getStyle().setBackground(info.getBackground());
                    }
                    if (info.getForeground() != null) {
                        titleView.getStyle().setForeground(info.getForeground());
                    }
                    if (info.getFont() != null) {
                        titleView.setFont(info.getFont());
                    }
                    if (info.getAlignment() != -1) {
                        int alignment = MChartProvider.toAlignment(info.getAlignment());
                        if (alignment != -1) {
                            titleView.setHorizontalAlignment(alignment);
                        }
                    }
                }
            }
        }

        // A legend is built only when labels are on, and applyLegendFormat is also given
        // labelMode.
        if (chartParams.labelMode != 0) {
            Legend legend = new Legend(chart);
            MChartProvider.applyLegendFormat(chartParams.valueFormat, chartParams.labelMode, lc, legend);
        }

        // Hover and select behaviour switch on when a command list exists, even an empty one.
        // selectEntry additionally needs it to be non-empty.
        final boolean hasReport = chartParams.getCommandList() != null;

        final DrillDown drill = new DrillDown() {
            /** Declare the version here to remove compiler warnings */
            private static final long serialVersionUID = 1L;

            // The hand cursor is set on the panel's parent while the pointer is over a marker
            // whose series implements ModelGetter. Otherwise a cursor is cleared only if one was
            // set, so a cursor set by someone else is not disturbed needlessly.
            public void mouseMoved(MouseEvent e) {
                if (hasReport) {
                    final ChartEntity entity = chart().container().getHotSpotMap().findEntityAt(e.getPoint());
                    if (entity != null && (entity instanceof IndexedChartElementEntity)
                            && ((IndexedChartElementEntity) entity).getParentEntity() instanceof ModelGetter) {
                        panel.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        if (panel.getParent().isCursorSet()) {
                            panel.getParent().setCursor(null);
                        }
                    }
                }
            }
        };
        // On "SELECT" the marker index and the parent entity's hash code are passed to
        // BubbleSeries.setSelectedEntity. Any other command clears the selection with -1, -1. With
        // a command list present, the chosen entry is then looked up through the series' model and
        // passed to selectEntry.
        drill.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final ChartEntity s = drill.getLastSelectedEntity();

                if (e.getActionCommand().equals("SELECT")) {
                    if (s instanceof IndexedChartElementEntity) {
                        final IndexedChartElementEntity markerEntity = (IndexedChartElementEntity) s;
                        final ChartEntity parentEntity = markerEntity.getParentEntity();
                        BubbleSeries.setSelectedEntity(markerEntity.getIndex(), parentEntity.hashCode());
                        if (hasReport && (parentEntity instanceof ModelGetter)) {
                            selectEntry(((ModelGetter) parentEntity)
                                    .getModel().getEntry(markerEntity.getIndex()));
                        }
                    }
                } else {
                    BubbleSeries.setSelectedEntity(-1, -1);
                }
            }
        });

        chart.addPlugin(drill);

        JChartPanel jchartPanel = new MonarchPanel(lc);
        if (chartParams.fillColor != null) {
            jchartPanel.setBackground(chartParams.fillColor);
        }

        // Tooltips are off unless columnMode is non-zero, which adds a balloon ToolTipManager. A
        // SimpleHotSpotMap is installed in that case, or when a command list exists, since the
        // series map their markers into it and DrillDown looks entities up in it.
        jchartPanel.disableToolTips();

        if (chartParams.columnMode != 0) {
            BaloonLabelMarker m = new BaloonLabelMarker();
            chart.addPlugin(new ToolTipManager(m));
            jchartPanel.setHotSpotMap(new SimpleHotSpotMap());
            if (chartParams.countFormat != null) {
                MChartProvider.applyBaloonFormat(m, chartParams.countFormat);
            }
        } else if (hasReport) {
            // browsing is enabled
            jchartPanel.setHotSpotMap(new SimpleHotSpotMap());
        }

        // Stored for the drill-down code. selectEntry and notifyReportPanel call
        // panel.getParent(), so they also need the panel to have been added to a container.
        this.panel = jchartPanel;

        return jchartPanel;
    }

    public void selectEntry(ReportBubble2D.DataEntry entry) {
        // This acts only when the panel's grandparent is a MasterReport.ReportPanel and the
        // command list is non-empty.
        if (panel.getParent().getParent() instanceof MasterReport.ReportPanel) {

            // process master/detail links if any
            if ((chartParams.getCommandList() != null) && (chartParams.getCommandList().size() > 0)) {
                try {
                    // The current field data provider is used unless the entry came from its own
                    // provider. In that case the iterator context is first registered under that
                    // provider's id, so the command sees it.
                    FieldDataProvider detailedFdp = Util.getContext().getCurrentFieldDataProvider();

                    if (entry.source instanceof FieldDataProvider) {
                        detailedFdp = (FieldDataProvider) entry.source;
                        // make sure iterator context is filled correctly.
                        iteratorProvider.setIteratorContext(detailedFdp.getFieldDataProviderId(), (Object) detailedFdp);

                    }

                    // select entry in the current window.
                    Util.getContext().getCommandExecutor().handle(
                            new SandboxCommand(36, Util.getContext(), detailedFdp, chartParams, 128L, null));

                    notifyReportPanel(detailedFdp.getFieldDataProviderId());

                } catch (ExtException e) {
                    // An ExtException is reported here and not passed on, so a failed command
                    // leaves the chart usable and skips the notification.
                    ErrorProcessing.report(e);
                }
            }
        }
    }

    /**
     * The search starts at the panel's parent and goes up the component tree to the first
     * MasterReport.ReportPanel, which is notified with the provider id and this provider. If no
     * ancestor is a ReportPanel, nothing happens.
     */
    public void notifyReportPanel(int fdpId) {
        Component p = panel.getParent();

        while (p != null) {
            if (p instanceof MasterReport.ReportPanel) {
                ((MasterReport.ReportPanel) p).notifyChanged(fdpId, this);
                break;
            }
            p = p.getParent();
        }
    }
}
