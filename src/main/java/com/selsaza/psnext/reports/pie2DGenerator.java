/*
 * Builds 2D pie charts from chart and series parameters. createSeries wraps each series' data in a
 * formattedPieModel and makes a PieSeries. It stores that series' style in the shared style field
 * before applyExplosion and styleSeries write slice colors, explosions and an outline gradient
 * into it. createChart gives each pie series its own radius so several series draw as concentric
 * rings. createLegend lists the series and then the axis marks, reusing that style field.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.util.Vector;

import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.Style;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.PieSeries;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendBoxSymbol;
import lt.monarch.chart.models.SimpleChartDataModel2D;

/**
 * Implement a pie chart 2D for MChart
 */
public class pie2DGenerator extends chartGenerator {

  @Override
  public int getRowCount(ChartProvider.ChartParams chartParams) { return 0; }
  @Override
  public int getAxisIndex(ChartProvider.ChartParams chartParams) { return 0; }

  /**
   * Tag is stamped on a Style only when createLegend has to create one; pie3DGenerator switches it
   * to "pie3D" in its createSeries.
   */
  public String tag = "pie2D";
  public Style style = null;

  @Override
  public Legend createLegend(Chart chart, Vector seriesParams, AxisMapper axisMapper) {

    // Series entries fill the front of the array and axis marks the back; with 2 series and 3
    // marks the series sit at 0 and 1 and the marks at 2 to 4.
    Legend.Entry[] legendEntries = new Legend.Entry[seriesParams.size() + axisMapper.getScale().getMarkCount()];
    int i=0;
    for ( Object obj : seriesParams ) {
      ChartProvider.SeriesParams series = (ChartProvider.SeriesParams) obj;
      legendEntries[i] = new Legend.Entry(series.getDisplayName(), new PieLegendSymbol(legendEntries.length, i));
      i++;
    }

    // use the same style source
    if ( style == null ) {
      style = new Style();
      style.setTag(tag);
    }

    // add axis marks to the legend, to display axis labels for the pie wheel
    for (int j=0; j<axisMapper.getScale().getMarkCount(); j++) {
      String labelAt = axisMapper.getScale().getLabelAt(j);
      // Sub-style keys "0", "1", ... are the keys applyExplosion writes fill colors under, so mark
      // j's box takes color j when style came from a series.
      LegendBoxSymbol symbol = new LegendBoxSymbol(style.getSubStyle(""+j));     
      legendEntries[i + j] = new Legend.Entry(labelAt, symbol);     
    }

    Legend legend = new Legend();
    legend.addEntries(legendEntries, false);
    
    return legend;
  }
    
  // explode a chart slice
  public void explodeSlice(AbstractChartSeries series, int sliceIndex) {
    if (series instanceof PieSeries) {
      PieSeries pieSeries = (PieSeries) series;
      
      // The explosion radius is the series radius less 0.2; a radius of 0.5 gives 0.3.
      pieSeries.getPieChartEntity(sliceIndex).setExplosionRadius(pieSeries.getRadius() - 0.2);
    }
  }

  // apply slice colors and explode the slices flagged by the chart's explode field
  public final void applyExplosion(Sandbox sb, ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams series, AbstractChartSeries abstractChartSeries) {
    
    // apply slice colors
    if (series.colors != null && series.colors.length > 0) {
      // Color i becomes the fill of sub-style "i"; style must already be set, which createSeries
      // does before calling this method.
      for (int i = 0; i < series.colors.length; i++) {
        style.setColor(""+i, "fill", series.colors[i]);
      }                
    }
    
    // Without an explode field only the colors are applied.
    if (chartParams.explodeField == null) return;
    
    Object modelObj = abstractChartSeries.getDataModel();
    // createSeries wraps the data in formattedPieModel, so unwrap it to reach the
    // SimpleChartDataModel2D holding each slice's x value.
    if (modelObj instanceof formattedPieModel)
      modelObj = ((formattedPieModel) modelObj).getModel();    
    
    if (modelObj instanceof SimpleChartDataModel2D) {
      SimpleChartDataModel2D model = (SimpleChartDataModel2D) modelObj;
      // Slice i explodes only if its x value is a FieldDataProvider whose id matches the explode
      // field and the field's value for it is a true FieldBooleanData; anything else leaves it
      // alone.
      for (int i = 0; i < model.getValueCount(); i++) {
        Object x = model.getXValueAt(i);
        if (x instanceof FieldDataProvider) {
          FieldDataProvider provider = (FieldDataProvider) x;
          
          // check field identifier
          if (provider.getFieldDataProviderId() != chartParams.explodeField.getFieldId()) 
            continue;
          
          // The cast requires the sandbox to be a FieldSandbox; no slot is passed.
          FieldData fd = chartParams.explodeField.getData((FieldSandbox) sb, provider, (Slot) null);
          if (fd instanceof FieldBooleanData && ((FieldBooleanData) fd).getValue()) {
            // explode slice if the field is 'on'
            explodeSlice(abstractChartSeries, i);
          }
        }
      }
    }
  }
  
  public void styleSeries(PieSeries series, ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams) {
    series.setStartAngle(chartParams.sortOrder);
    
    if (seriesParams.outlinePaint != null) {
      // With an outline paint the series switches to a gradient paint mode that ends in the
      // outline color; the cast requires outlinePaint to be a Color.
      series.setPaintMode(2);
      style.setColor("center", "paint", null);
      style.setColor("end", "paint", (Color) seriesParams.outlinePaint);
      style.setFlag("gradient", "start", 0);
      style.setFlag("gradient", "end", 4);
      style.setObject("gradient", "factor", new Double(1));
    }
  }
    
  @Override
  public ChartObject createSeries(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    SimpleChartDataModel2D model;
    
    // Fields of data type 4 start from an empty model; otherwise userData must already be a
    // SimpleChartDataModel2D or the cast throws.
    if (seriesParams.dataField != null && seriesParams.dataField.getDataType() == 4) {
        model = new SimpleChartDataModel2D();        
    }
    else {
      model = (SimpleChartDataModel2D) seriesParams.userData;
    }

    formattedPieModel formattedModel = new formattedPieModel(model, chartParams);
    PieSeries series = new PieSeries(formattedModel);
    // style has to be captured before applyExplosion and styleSeries, which both write into it;
    // createLegend later reuses this same Style.
    style = series.style;
    applyExplosion(Util.getCurrentSandbox(), chartParams, seriesParams, series);
    styleSeries(series, chartParams, seriesParams);
    series.setLabelPaintMode(7);
    series.setLabelModifiers(getBarLayout(chartParams), 5, 1);
    // AlphaComposite.getInstance throws IllegalArgumentException unless transparency lies within
    // 0.0 to 1.0.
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
        // The conditional format is rendered for an empty value into a fresh renderer info, and
        // only the attributes it actually set are copied onto the base style.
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
    Chart2D chart = new Chart2D();
    
    // we support multiple series... make concentric pies...
    int pieCount = 0;
    for (int i = 0; i < seriesObj.length; i++) {
      if (seriesObj[i] instanceof PieSeries) pieCount++;
    }

    int pieNum = 0;
    // Walking backwards makes the last series pieNum 1, the innermost; with 2 pies the last gets
    // init radius 0.25 and inner radius 0, the first 0.5 and 0.5.
    for (int i = seriesObj.length - 1; i >= 0; i--) {
      if (seriesObj[i] instanceof PieSeries) {
        pieNum++;
        PieSeries pie = (PieSeries) seriesObj[i];
        pie.setInitRadius(0.5 / (double) ((double) pieCount) * (double) pieNum);
        pie.setInnerRadius(new Double(1.0 - 1.0 / (pieNum)));
        
        pie.enableExploding( pieCount == 1 ); // enable only for single pies
        pie.enableZooming( pieCount == 1 ); 
        pie.enableRotation( true );
      }
    }

    chart.getStyle().setFlag("rotationModifiers", 16);
    return chart;
  }
  
}
