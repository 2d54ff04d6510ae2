/*
 * Builds horizontal bar charts on top of the mixed 2D generator. Bars are styled as usual and then
 * given orientation 1. configureAxes swaps the mappers: the grid receives them reversed, the
 * vertical axis is built on the x mapper and the horizontal axis on the y mapper. Each axis takes
 * the format of the mapper it is built on, so yAxisFormat goes to the vertical axis. Hidden series
 * are created with a plane mapper that swaps each point's coordinates.
 */
package com.selsaza.psnext.reports;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.BarSeries;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.chart2D.ScrollableAxis2DY;
import lt.monarch.chart.mapper.DateAxisMapper;
import lt.monarch.chart.mapper.LabelAxisMapper;

public class hbar2DGenerator extends mixed2DGenerator {

  @Override
  public void styleBarSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams series, BarSeries barSeries) {
    super.styleBarSeries(params, series, barSeries);
    // Orientation is set after the shared styling so it is not changed by it.
    barSeries.setOrientation(1);
  }

  @Override
  public void styleConnectedSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams series, ConnectedSeries connectedSeries) {
    super.styleConnectedSeries(params, series, connectedSeries);
  }

  @Override
  public boolean supportsAxes() {
    return true;
  }
  
  @Override
  public ChartObject createSeries(ChartProvider.ChartParams params, ChartProvider.SeriesParams series, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
      // Hidden series go through the overload that takes a plane mapper, given one that swaps x
      // and y.
      if (series.isHidden()) {
          return super.createSeries(params, series, new ReversingPlaneMapper(), xMapper, yMapper);
      }
      
    return super.createSeries(params, series, xMapper, yMapper);
  }

  @Override
  public void configureAxes(ChartProvider.ChartParams params, ChartObject[] objects, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    // The grid is placed in slot 0 only when there are rows, and it receives the mappers in
    // swapped order to match the turned chart.
    if (getRowCount(params) != 0) {
      objects[0] = createGrid(params, yMapper, xMapper);
    }
    // The vertical axis is drawn from the x mapper because the bars lie horizontally.
    yAxis = new ScrollableAxis2DY(xMapper);
    if (params.yAxisFormat != null) {
      // yAxisFormat must actually be an AxisFormatInfo, or this cast throws ClassCastException.
      if ( ((AxisFormatInfo)params.yAxisFormat).fontOverride) {
        yAxis.style.setFont("label", params.yAxisFormat.getFont());
      }
      if (params.yAxisFormat.color != null) {
          yAxis.style.setForeground("label", params.yAxisFormat.color);
      }
      yAxis.setDrawDots( ((AxisFormatInfo)params.yAxisFormat).showTicks);
    }
    xAxis = null;

    // A label mapper gets the plain horizontal axis; a date mapper or any other mapper gets the
    // extended axis built with xAxisFormat, and for dates its pending layout is switched off.
    if (yMapper instanceof LabelAxisMapper) {
      xAxis = new ScrollableAxis2DX(yMapper);
    }
    else if (yMapper instanceof DateAxisMapper) {
      // create extended axis version
      xAxis = new ExtScrollableAxis2DX(yMapper, params.xAxisFormat);
      ((ExtScrollableAxis2DX)xAxis).setPendingLayout(false);
    }
    else {
      // create extended axis version
      xAxis = new ExtScrollableAxis2DX(yMapper, params.xAxisFormat);
    }
    // Same formatting as the vertical axis, here taken from xAxisFormat.
    if (params.xAxisFormat != null) {
      if ( ((AxisFormatInfo)params.xAxisFormat).fontOverride) {
        xAxis.style.setFont("label", params.xAxisFormat.getFont());
      }
      if (params.xAxisFormat.color != null) {
          xAxis.style.setForeground("label", params.xAxisFormat.color);
      }
      xAxis.setDrawDots(((AxisFormatInfo)params.xAxisFormat).showTicks);
    }
  }
  
  /**
   * Swaps the two coordinates before passing them to the wrapped mapper: map(3, 7) returns
   * mapper.map(7, 3).
   */
  static class ReversingPlaneMapper implements PlaneMapper {
      /**
       * Public, so a caller can replace the wrapped mapper; it starts as a PlaneMapper2D.
       */
      public PlaneMapper mapper = new PlaneMapper2D();

    public ReversingPlaneMapper() {}

    @Override
    public NormalizedPoint map(double x, double y) {
      return mapper.map(y, x);
    }

    @Override
    public NormalizedPoint map(double x, double y, NormalizedPoint dst) {
      return mapper.map(y, x, dst);
    }
  }
}
