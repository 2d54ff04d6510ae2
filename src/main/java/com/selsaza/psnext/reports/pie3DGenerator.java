/*
 * Builds 3D pie charts by reusing pie2DGenerator's legend and applyExplosion, which calls the
 * explodeSlice override here. createSeries builds a PieSeries3D and skips styleSeries, so neither
 * a start angle nor an outline gradient is set on the series. Instead, createChart turns the start
 * angle into the projector's rotation. It also nests several series as concentric pies and sets
 * the elevation from viewAngle.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.Util;

import java.awt.AlphaComposite;

import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.Projector;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart3D.Chart3D;
import lt.monarch.chart.chart3D.ChartRotator;
import lt.monarch.chart.chart3D.PieSeries3D;
import lt.monarch.chart.chart3D.PlaneMapper3DZ;
import lt.monarch.chart.chart3D.SimpleProjector3D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.models.SimpleChartDataModel2D;
import lt.monarch.chart.swing.JChartPanel;

/**
 * Implement a pie chart 3D for MChart
 */
public class pie3DGenerator extends pie2DGenerator {

  @Override
  public ChartObject createSeries(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {    
    // Changing tag only affects a Style that createLegend creates itself, and it stays "pie3D" for
    // later calls on this instance.
    tag = "pie3D";
    
    SimpleChartDataModel2D model;
    
    if (seriesParams.dataField != null && seriesParams.dataField.getDataType() == 4) {
      model = new SimpleChartDataModel2D();
    }
    else {
      model = (SimpleChartDataModel2D) seriesParams.userData;
    }
    
    formattedPieModel formattedModel = new formattedPieModel(model, chartParams);

    PieSeries3D series = new PieSeries3D(formattedModel, new PlaneMapper3DZ(+0.5), new PlaneMapper3DZ(+0.4)) {
      // the series adds no legend entries of its own
      public Legend.Entry[] createLegendEntries() {
        return null;
      }
    }; 
    // Captured before applyExplosion, which writes slice colors into it.
    style = series.style;
    applyExplosion(Util.getCurrentSandbox(), chartParams, seriesParams, series);
    series.setLabelModifiers(getBarLayout(chartParams), 5, 1);

    series.style.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, chartParams.transparency));

    if (chartParams.dataLabelFormat != null) {
      if (chartParams.dataLabelFormat.fontSet) {
        series.style.setFont("label", chartParams.dataLabelFormat.font);
      }

      if (chartParams.dataLabelFormat.colorsSet) {
        series.style.setBackground("label", chartParams.dataLabelFormat.background);
        series.style.setForeground("label", chartParams.dataLabelFormat.foreground);
      }

      // for conditional formatting
      FormatInfo sf = chartParams.dataLabelFormat;
      if (sf.getConditionalFormat() != null) {
        GridCellRendererInfo rendererInfo = new GridCellRendererInfo(null);
        sf.getConditionalFormat().render("", rendererInfo, null, null);

        // rendererInfo may not hold background, foreground etc
        if (rendererInfo.getBackground() != null) {
          series.style.setBackground("", rendererInfo.getBackground());
        }
        if (rendererInfo.getForeground() != null) {
          series.style.setForeground("", rendererInfo.getForeground());
        }
        if (rendererInfo.getFont() != null) {
          series.style.setFont("", rendererInfo.getFont());
        }
      }
    }
    
    return series;
  }


  @Override
  public MultiSeriesChartBase createChart(ChartProvider.ChartParams chartParams, ChartObject[] seriesObj, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    // The elevation set here is overwritten below from chartParams.viewAngle.
    Chart3D chart = new Chart3D(new PieProjector3D()); // use special projector that keeps the rotation angle in [0, 2*PI]
    ((SimpleProjector3D) chart.projector()).setElevationAngle(Math.PI / 4);
    
    chart.addPlugin(new ChartRotator());

    // we support multiple series... make concentric pies...
    int pieCount = 0;
    for (int i = 0; i < seriesObj.length; i++) {
      // Only PieSeries3D objects are counted; any other object gets no radius.
      if (seriesObj[i] instanceof PieSeries3D) pieCount++;
    }

    int pieNum = 0;
    // Walking forward with x = pieCount + 1 - pieNum makes the first series outermost; with 3 pies
    // the radii are 0.7, about 0.467 and about 0.233, and the inner radii 2/3, 1/2 and 0.
    for (int i = 0; i < seriesObj.length; i++) {
      if (seriesObj[i] instanceof PieSeries3D) {
        pieNum++;
        int x = pieCount + 1 - pieNum;
        PieSeries3D pie = (PieSeries3D) seriesObj[i];
        pie.setPieRadius(0.7 / (double) (pieCount) * (x));
        pie.setInnerRadius(new Double(1.0 - 1.0 / x));

        // Rotation is not toggled here, unlike the 2D chart.
        pie.enableExploding(pieCount == 1); // enable only for single pies
        pie.enableZooming(pieCount == 1);
      }
    }
    
    Projector projector = chart.projector();
    if (projector instanceof SimpleProjector3D) {
      SimpleProjector3D simple = (SimpleProjector3D) projector;
      // sortOrder in degrees becomes a rotation of 180 minus it, in radians; 270 gives -PI/2,
      // which PieProjector3D wraps to 3PI/2.
      simple.setRotationAngle((180 - chartParams.sortOrder) * Math.PI / 180);
      // viewAngle is in degrees, so 45 reproduces the PI/4 set above.
      simple.setElevationAngle(chartParams.viewAngle * Math.PI / 180);
    }

    chart.getStyle().setFlag("rotationModifiers", 0);

    return chart;
  }

  /**
   * Leaves the chart and panel unchanged for 3D pies.
   */
  @Override
  public void configureChart(MultiSeriesChartBase chart, JChartPanel chartPanel, ScrollableAxisMapper xAxisMapper, ScrollableAxisMapper yAxisMapper) {
  }

  @Override
  public void explodeSlice(AbstractChartSeries series, int sliceIndex) {
    // Unlike the 2D version, the explode radius is fixed at 0.1 rather than derived from the pie
    // radius.
    if (series instanceof PieSeries3D) {
      PieSeries3D pieSeries = (PieSeries3D) series;
      // Sets the explode radius for the entry at sliceIndex.
      pieSeries.setExplodeRadius(sliceIndex, 0.1);
    }
  }


  /**
   * Full turns are added or subtracted until the angle lies in 0 to 2PI, so 5PI becomes PI and
   * -PI/2 becomes 3PI/2; the result is stored straight into the rotationAngle field.
   */
  class PieProjector3D extends SimpleProjector3D {
    @Override
    public void setRotationAngle(double rotationAngle) {
      while (rotationAngle > 2.0*Math.PI) rotationAngle -= 2.0*Math.PI;
      while (rotationAngle < 0) rotationAngle += 2.0*Math.PI;
      
      this.rotationAngle = rotationAngle;
    }
  }

}
