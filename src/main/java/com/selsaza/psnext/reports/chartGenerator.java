/*
 * Base for chart generators. It provides default hooks (axis support, row count, axis setup,
 * series and chart creation, legend) that subclasses override. It also holds styling helpers for
 * bar and line series and static factories for grids and markers, which pass the chart params to
 * MChartProvider. An instance keeps the last visible bar series and the last visible line series.
 * Each visible series styled afterwards stacks on that one and replaces it, so the order of
 * styling calls sets the stacking order, and the state carries over for as long as the instance is
 * reused.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Vector;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.Marker;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.BarSeries;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart3D.BarSeries3D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.swing.JChartPanel;

public class chartGenerator {
    /**
     * Indexed by SeriesParams.outlineIndex in styleConnectedSeries, so valid indices are 0 to 4:
     * three 1-pixel dash patterns, then solid strokes 2 and 4 pixels wide.
     */
    public static final BasicStroke[] dashStrokes = {
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {1.0f, 2.0f}, 0.0f),
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {4.0f, 4.0f}, 0.0f),
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {6.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f}, 0.0f),
        new BasicStroke(2.0f),
        new BasicStroke(4.0f),
    };

    public boolean supportsAxes() { return true; }

    public int getAxisIndex(ChartProvider.ChartParams params) { return 0; }
    /**
     * By default there is one row per item in params.
     */
    public int getRowCount(ChartProvider.ChartParams params) { return params.getItemCount(); }
    public void configureAxes(int seriesItemCount, ScrollableAxisMapper xMapper, AxisMapper yMapper) {}
    /** Lets a generator set its axes up from the chart's objects before the chart is made. */
    public void configureAxes(ChartProvider.ChartParams params, ChartObject[] objects, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {}

    /**
     * The defaults below return null, so a subclass that is asked for series or a chart must
     * override them.
     */
    public ChartObject createSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams series, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) { return null; }
    
        public MultiSeriesChartBase createChart(ChartProvider.ChartParams params, ChartObject[] objects, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) { return null; }
        public void configureChart(MultiSeriesChartBase chart, JChartPanel chartPanel, ScrollableAxisMapper xAxis, ScrollableAxisMapper yAxis) { }

    /**
     * The default legend uses only the chart; objects and yAxis are ignored.
     */
    public Legend createLegend(Chart chart, Vector objects, AxisMapper yAxis) { 
        return new Legend(chart); 
    }

    // label position flag for the chart's render mode
    public int getBarLayout(ChartProvider.ChartParams params) {
        // Mapping: renderMode 2 gives 1, renderMode 1 gives 0, and any other value, including 0,
        // gives 2.
        if (params.renderMode == 2) {
            return 1;
        }
        if (params.renderMode == 1) {
            return 0;
        }
        return 2;
    }

    /**
     * Last visible bar series styled by this instance; the next visible bar series stacks on it.
     */
    public BarSeries stackBarSeries = null;
    public ConnectedSeries stackLineSeries = null;

    public void styleBarSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams seriesParams, BarSeries series) {
        series.setName(seriesParams.getDisplayName());
        // With an outline paint the series uses a two-colour paint: the fill paint, or the series'
        // current fill colour when there is none, and the outline paint. Without an outline, only
        // a fill paint is applied.
        if (seriesParams.outlinePaint != null) {
            series.setPaintMode(2);
            if (seriesParams.fillPaint != null) {
                // fillPaint and outlinePaint must be Color instances here, or the casts throw
                // ClassCastException.
                series.style.setColor("start", "paint", (Color) seriesParams.fillPaint );
            } else {
                series.style.setColor("start", "paint", series.style.getColor("fill"));
            }
            series.style.setColor("center", "paint", (Color) seriesParams.outlinePaint );
        } else if (seriesParams.fillPaint != null) {
            series.setFillColor( (Color) seriesParams.fillPaint );
        }
        if (seriesParams.shadowPaint != null) {
            series.style.setColor("outline", (Color) seriesParams.shadowPaint);
        }
        // Only visible series join the stack, so a hidden series neither stacks on the previous
        // one nor becomes the base for the next.
        if (seriesParams.isVisible()) {
            if (stackBarSeries != null) {
                series.setStackBaseSeries(stackBarSeries);
            }
            stackBarSeries = series;
        }
        series.setShowNullValues(true);
        series.style.setFlag("label", "position", getBarLayout(params));
        // transparency serves directly as the alpha, so it must lie between 0.0 and 1.0;
        // AlphaComposite.getInstance rejects anything outside that range.
        series.style.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, params.transparency));
        if (params.valueFormat != null) {
            // Font and colours from valueFormat apply only to the "label" style key, and each only
            // when its set flag is on.
            if (params.valueFormat.fontSet) {
                series.style.setFont("label", params.valueFormat.font);
            }
            if (params.valueFormat.colorsSet) {
                series.style.setBackground("label", params.valueFormat.background);
                series.style.setForeground("label", params.valueFormat.foreground);
            }

            FormatInfo fi = params.valueFormat;
            // Renders an empty value into a fresh info object, then copies any background,
            // foreground and font it filled in onto the series' base style key "".
            if (fi.getCellFormat() != null) {
                GridCellRendererInfo info = new GridCellRendererInfo(null);
                fi.getCellFormat().render( "", info, null, null );

                if (info.getBackground() != null) {                                             
                    series.style.setBackground("", info.getBackground());
                }
                if (info.getForeground() != null) {                                            
                    series.style.setForeground("", info.getForeground());
                }

                if (info.getFont() != null) {                                             
                    series.style.setFont("", info.getFont());
                }

            }
        }
    }

    /**
     * Runs the full 2D styling first, including stacking, and then applies valueFormat again to
     * the base style key "". The cell format comes last, so its colours and font win over
     * valueFormat's on that key.
     */
    public void styleBarSeries3D(ChartProvider.ChartParams params, ChartProvider.SeriesParams seriesParams, BarSeries3D series3D) {
        styleBarSeries(params, seriesParams, series3D);
        if (params.valueFormat != null) {
            if (params.valueFormat.fontSet) {
                series3D.style.setFont("", params.valueFormat.font);
            }
            if (params.valueFormat.colorsSet) {
                series3D.style.setBackground("", params.valueFormat.background);
                series3D.style.setForeground("", params.valueFormat.foreground);
            }

            FormatInfo fi = params.valueFormat;
            if (fi.getCellFormat() != null) {
                GridCellRendererInfo info = new GridCellRendererInfo(null);
                fi.getCellFormat().render( "", info, null, null );

                if (info.getBackground() != null) {                                             
                    series3D.style.setBackground("", info.getBackground());
                }
                if (info.getForeground() != null) {                                            
                    series3D.style.setForeground("", info.getForeground());
                }

                if (info.getFont() != null) {                                             
                    series3D.style.setFont("", info.getFont());
                }

            }
        }
        // The 0 to 1 transparency is scaled to 0 to 255 and truncated: 0.5 gives 127.5, stored as
        // 127.
        series3D.setTransparencyValue((int) (255 * params.transparency));
    }
    
    public void styleConnectedSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams seriesParams, ConnectedSeries series) {
        // The marker may be null, in which case no markers are shown and the marker format is
        // skipped.
        Marker marker = createMarker(params, seriesParams);
        if (marker != null) {
            series.showMarkers(marker);
            if (params.valueFormat != null) {
                MChartProvider.applyMarkerFormat(marker, params.valueFormat);                
            }
        }

        if (seriesParams.fillPaint != null) {
            // For lines the fill paint sets the line colour; it must be a Color.
            series.setLineColor((Color) seriesParams.fillPaint);
        }
        if (seriesParams.showSymbols) {
            // Symbols are filled with the series' current foreground at the chart's transparency,
            // which must lie between 0.0 and 1.0.
            series.setFillColor(series.style.getForeground());
            series.setFillComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, params.transparency));
        }
        if (seriesParams.barStyle) {
            series.setLineType(1);
        }
        // -1 keeps the default stroke; any other value must be 0 to 4 to index dashStrokes, or an
        // ArrayIndexOutOfBoundsException is thrown.
        if (seriesParams.outlineIndex != -1) {
            series.setStroke(dashStrokes[seriesParams.outlineIndex]);
        }
        series.setName(seriesParams.getDisplayName());
        // Line stacking follows the same rule as bars, using its own chain, so bar and line series
        // never stack on each other.
        if (seriesParams.isVisible()) {
            if (stackLineSeries != null) {
                series.setStackBaseSeries(stackLineSeries);
            }
            stackLineSeries = series;
        }
    }

    /**
     * The mappers are passed on in the order given; a horizontal chart calls this with them
     * swapped.
     */
    public static Grid createGrid(ChartProvider.ChartParams params, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
        return MChartProvider.createGrid(params.hasCategoryAxis(), 
                                         params.hasValueAxis(), 
                                         params.getPlotBackgroundColorInfo(), 
                                         params.foregroundColor, 
                                         params.sliceIndex, 
                                         params.exploded, 
                                         params.barColor, 
                                         params.colorIndex, 
                                         params.enabled2, 
                                         xMapper, 
                                         yMapper);
    }
    
    /**
     * Example: showLabels true and renderMode 0 gives mode 2; renderMode 1 gives 1 whether or not
     * labels are shown.
     */
    public static Marker createMarker(ChartProvider.ChartParams params, ChartProvider.SeriesParams series) {
        // A series whose values are labelled gets labelled markers when the chart sets no label
        // mode of its own.
        return MChartProvider.createMarker(series.fillIndex, series.showLabels && params.renderMode == 0 ? 2 : params.renderMode); 
    }
}
