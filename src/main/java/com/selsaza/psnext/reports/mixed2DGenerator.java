/*
 * Builds a two-dimensional chart that mixes bar and line series over scrollable axis mappers.
 * configureAxes builds the grid and picks an x axis class from the type of the x mapper, then
 * stores both axes in the public fields. createChart calls configureAxes, puts the axes on the top
 * or bottom and left or right sides from the format flags, and returns a Chart2D. configureChart
 * adds a box zoomer over those same fields, so createChart must run on this generator first.
 * createSeries builds each series as a line or a bar series from its parameters.
 */
package com.selsaza.psnext.reports;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BarSeries;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.LinearLabelLayouter;
import lt.monarch.chart.chart2D.MultiLineLabelLayouter;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.chart2D.ScrollableAxis2DY;
import lt.monarch.chart.chart2D.SplineSeries;
import lt.monarch.chart.mapper.DateAxisMapper;
import lt.monarch.chart.mapper.LabelAxisMapper;
import lt.monarch.chart.models.SimpleChartDataModel2D;
import lt.monarch.chart.swing.JChartPanel;

public class mixed2DGenerator extends chartGenerator {
	public Axis2DX xAxis;
	public Axis2DY yAxis;

    @Override
    public boolean supportsAxes() {
        return false;
    }

    @Override
    public int getAxisIndex(ChartProvider.ChartParams chartInfo) {
        return 2;
    }

    @Override
    public ChartObject createSeries(ChartProvider.ChartParams chartInfo, ChartProvider.SeriesParams sp,
                                    ScrollableAxisMapper xAxisMapper,
                                    ScrollableAxisMapper yAxisMapper) {
        // Every series gets its own new PlaneMapper2D; the overload below accepts any PlaneMapper.
        return createSeries(chartInfo, sp, new PlaneMapper2D(), xAxisMapper, yAxisMapper);
    }

    public ChartObject createSeries(ChartProvider.ChartParams chartInfo, ChartProvider.SeriesParams sp,
                                    PlaneMapper mapper,
                                    ScrollableAxisMapper xAxisMapper,
                                    ScrollableAxisMapper yAxisMapper) {

        // sp.userData must hold a SimpleChartDataModel2D, or this cast throws ClassCastException.
        SimpleChartDataModel2D model = (SimpleChartDataModel2D) sp.userData;
        // Hidden series are drawn as connected lines and the rest as bars; a spline is used only
        // when lineStyle is set and the series is not visible, otherwise straight segments.
        if (sp.isHidden()) {
            ConnectedSeries series;
            if (sp.lineStyle && !sp.isVisible())
                series = new SplineSeries(model, mapper, xAxisMapper, yAxisMapper);
            else
                series = new ConnectedSeries(model, mapper, xAxisMapper, yAxisMapper);
            styleConnectedSeries(chartInfo, sp, series);
            return series;
        } else {
            BarSeries chartSeries = new BarSeries(model, mapper, xAxisMapper, yAxisMapper) {
                @Override
				public Color getSeriesColor() {
                    return super.getSeriesColor();
                }
            };
            styleBarSeries(chartInfo, sp, chartSeries);
            return chartSeries;
        }
    }

    @Override
    public void configureAxes(ChartProvider.ChartParams chartInfo, ChartObject[] ch,
                           ScrollableAxisMapper xAxisMapper,
                           ScrollableAxisMapper yAxisMapper) {
        // The grid goes into slot 0 only when getRowCount is non-zero; otherwise ch[0] is left
        // untouched.
        if (getRowCount(chartInfo) != 0) {
            ch[0] = createGrid(chartInfo, xAxisMapper, yAxisMapper);
        }

        yAxis = new ScrollableAxis2DY(yAxisMapper);
        // The format is cast to AxisFormatInfo for the font override and tick flags, so it must be
        // that type whenever it is non-null.
        if (chartInfo.yAxisFormat != null) {
            if (((AxisFormatInfo) chartInfo.yAxisFormat).fontOverride)
                yAxis.style.setFont("label", chartInfo.yAxisFormat.getFont());
            if (chartInfo.yAxisFormat.color != null)
                yAxis.style.setForeground("label", chartInfo.yAxisFormat.color);
            yAxis.setDrawDots(((AxisFormatInfo) chartInfo.yAxisFormat).showTicks);
        }

        // The x axis class follows the mapper type, tested in this order: label, date, PS time
        // scale, and anything else falls back to ExtScrollableAxis2DX.
        if (xAxisMapper instanceof LabelAxisMapper) {
            xAxis = new ScrollableAxis2DX(xAxisMapper);
        } else if (xAxisMapper instanceof DateAxisMapper) {
            xAxis = new ExtScrollableAxis2DX(xAxisMapper, chartInfo.xAxisFormat);
            // Date labels are turned by PI/3 (60 degrees) when there is no x format or the format
            // is inverted; the null test comes first, so inverted is never read from a missing
            // format.
            if (chartInfo.xAxisFormat == null || chartInfo.xAxisFormat.inverted)
                xAxis.setLabelsRotation(Math.PI / 3);
        } else if (xAxisMapper instanceof PSTimeAxisMapper) {
            // The time-scale axis allows one label row per scale of the mapper, and
            // MultiRowTimeScale places each label level in its own row.
            xAxis = new Axis2DTimeScale(xAxisMapper, chartInfo.xAxisFormat);
            xAxis.setLabelLayout(new MultiRowTimeScale());
            int rows = ((PSTimeAxisMapper) xAxisMapper).getScaleCount();
            xAxis.setMaxRowCount(rows);
            xAxis.setTitlePosition(1);
            xAxis.setTickOrientation(1);
        } else {
            xAxis = new ExtScrollableAxis2DX(xAxisMapper, chartInfo.xAxisFormat);
        }

        // The styling matches the y axis and comes after the class choice, so it reaches every
        // kind of x axis.
        if (chartInfo.xAxisFormat != null) {
            if (((AxisFormatInfo) chartInfo.xAxisFormat).fontOverride)
                xAxis.style.setFont("label", chartInfo.xAxisFormat.getFont());
            if (chartInfo.xAxisFormat.color != null)
                xAxis.style.setForeground("label", chartInfo.xAxisFormat.color);
            xAxis.setDrawDots(((AxisFormatInfo) chartInfo.xAxisFormat).showTicks);
        }
    }

    @Override
    public MultiSeriesChartBase createChart(final ChartProvider.ChartParams chartInfo, ChartObject[] ch,
                                            ScrollableAxisMapper xAxisMapper,
                                            ScrollableAxisMapper yAxisMapper) {

        configureAxes(chartInfo, ch, xAxisMapper, yAxisMapper);

        // The caller must reserve the last two slots of ch for the x and y axes; configureAxes must
        // run first so both fields are set.
        ch[ch.length - 2] = xAxis;
        ch[ch.length - 1] = yAxis;

        Chart2D chart = new Chart2D() {
            @Override
            public void layout(Graphics g) {
                // An auto-sizing x axis needs the projection area, which exists only after a
                // layout. Laying out once with the axis detached from the chart, then restoring it,
                // gives that area without the axis; autoSize then runs, and the final layout
                // includes the resized axis.
                if (mixed2DGenerator.this.xAxis instanceof MChartProvider.AutoSizingAxis
                        && ((MChartProvider.AutoSizingAxis) mixed2DGenerator.this.xAxis).needsResize()) {
                    Axis2DX tmp = mixed2DGenerator.this.xAxis;
                    // This repeats the placement test in createChart below, so the axis is
                    // detached from, and restored to, the same side it was attached to.
                    boolean top = chartInfo.xAxisFormat != null &&
                            (chartInfo.xAxisFormat.hideLabels || chartInfo.enabled2);
                    mixed2DGenerator.this.xAxis = null;
                    if (top)
                        setTopXAxis(null);
                    else
                        setBottomXAxis(null);
                    super.layout(g);
                    if (top)
                        setTopXAxis(tmp);
                    else
                        setBottomXAxis(tmp);
                    mixed2DGenerator.this.xAxis = tmp;
                    ((MChartProvider.AutoSizingAxis) mixed2DGenerator.this.xAxis)
                            .autoSize(g, projector.getProjectionArea());
                }
                // This runs in every case; when a resize was needed it is the second pass, with
                // the resized axis attached again.
                super.layout(g);
            }
        };

        // The x axis goes on top when labels are hidden or enabled2 is set, with tick orientation
        // 0 if inverted and 1 otherwise; with no x format it always sits at the bottom.
        if (chartInfo.xAxisFormat != null &&
                (chartInfo.xAxisFormat.hideLabels || chartInfo.enabled2)) {
            chart.setTopXAxis(xAxis);
            if (chartInfo.xAxisFormat.inverted)
                xAxis.setTickOrientation(0);
            else
                xAxis.setTickOrientation(1);
        } else
            chart.setBottomXAxis(xAxis);

        // The y axis moves to the right only when its labels are hidden and enabled2 is off; a
        // null y format or enabled2 keeps it on the left.
        if (chartInfo.yAxisFormat != null &&
                chartInfo.yAxisFormat.hideLabels && !chartInfo.enabled2)
            chart.setRightYAxis(yAxis);
        else
            chart.setLeftYAxis(yAxis);

        return chart;
    }

    @Override
    public void configureChart(MultiSeriesChartBase chart, final JChartPanel cp,
                               final ScrollableAxisMapper xAxisMapper, final ScrollableAxisMapper yAxisMapper) {
        // support zooming
        BoxZoomer boxZoomer = new BoxZoomer(xAxis, yAxis) {
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                // View ranges are fractions of the full range 0..1, so a maximum below 1 or a
                // minimum above 0 on either axis means the chart is zoomed, e.g. an x view of
                // 0.2..0.7. The move cursor then shows over the chart bounds. Outside the bounds,
                // or once both views are back to 0..1, any set cursor is cleared.
                if (xAxisMapper.getViewRange().getMaximum() < 1.0 ||
                        xAxisMapper.getViewRange().getMinimum() > 0.0 ||
                        yAxisMapper.getViewRange().getMaximum() < 1.0 ||
                        yAxisMapper.getViewRange().getMinimum() > 0.0) {
                    if (chart().getBounds().contains(e.getPoint()))
                        cp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    else if (cp.isCursorSet())
                        cp.setCursor(null);
                } else {
                    if (cp.isCursorSet())
                        cp.setCursor(null);
                }
            }
        };
        chart.addPlugin(boxZoomer);

    }

    class MultiRowTimeScale extends MultiLineLabelLayouter {
        @Override
        public void layout(LinearLabelLayouter.Label[] labels) {
            // The inherited levels field gets the highest label level and rightmost gets the
            // lowest; null slots are skipped.
            levels = Integer.MIN_VALUE;
            int rightmost = Integer.MAX_VALUE;
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null) {
                    int level = labels[i].level();
                    levels = Math.max(levels, level);
                    rightmost = Math.min(rightmost, level);
                }
            }

            for (int i = 0; i < labels.length; i++) {
                LinearLabelLayouter.Label l = labels[i];
                if (labels[i] == null)
                    continue;
                // Each label moves down by (levels - level + rightmost) label heights. With levels
                // 1..3, level 3 moves 1 row and level 1 moves 3 rows, so higher levels land on
                // upper rows. If every label is null nothing moves and levels stays at
                // Integer.MIN_VALUE.
                l.moveToY(l.startPosY() + (levels - l.level() + rightmost) * (l.endPosY() - l.startPosY()));
            }

        }
    }

}
