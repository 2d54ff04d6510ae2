/*
 * Builds a pseudo-3D bar chart. Each series becomes a BarSeries3D over the 2D model carried in the
 * series' userData. createChart first lets configureAxes set up the inherited xAxis and yAxis
 * fields. It then stores those axes in the last two slots of the object array and attaches them to
 * a PseudoChart3D with box-zoom and rotation plugins.
 */
package com.selsaza.psnext.reports;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart3D.BarSeries3D;
import lt.monarch.chart.chart3D.ChartRotator;
import lt.monarch.chart.chart3D.PseudoChart3D;
import lt.monarch.chart.models.SimpleChartDataModel2D;

public class bar3DGenerator extends mixed2DGenerator {

    @Override
    public int getRowCount(ChartProvider.ChartParams params) {
        // Always one row, whatever params hold.
        return 1;
    }

    @Override
    public boolean supportsAxes() {
        return true;
    }
    
    @Override
    public ChartObject createSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams series, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
        // userData must hold a SimpleChartDataModel2D; anything else fails the cast with a
        // ClassCastException.
        SimpleChartDataModel2D model = (SimpleChartDataModel2D) series.userData;
        BarSeries3D results = new BarSeries3D(model, new PlaneMapper2D(), xMapper, yMapper);
        // Styling uses both the chart-wide params and this series' params, so name, colours, label
        // format and transparency are set before the series is returned.
        styleBarSeries3D(params, series, results);    
        return results;
  }

  @Override
  public MultiSeriesChartBase createChart(ChartProvider.ChartParams params, ChartObject[] objects, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    // Must run before the two stores below, because it sets the xAxis and yAxis fields they read.
    configureAxes(params, objects, xMapper, yMapper);
    // The caller has to leave the last two slots of objects free for the axes; an array shorter
    // than two entries throws ArrayIndexOutOfBoundsException.
    objects[objects.length - 2] = xAxis;
    objects[objects.length - 1] = yAxis;
    PseudoChart3D pseudoChart = new PseudoChart3D();
    pseudoChart.setXAxis(xAxis);
    pseudoChart.setYAxis(yAxis);
    // Zooming and rotation both act on the same axes that were just stored in objects.
    pseudoChart.addPlugin(new BoxZoomer(xAxis, yAxis));
    pseudoChart.addPlugin(new ChartRotator());
    pseudoChart.getStyle().setFlag("rotationModifiers", 2);
    return pseudoChart;
  }
}
