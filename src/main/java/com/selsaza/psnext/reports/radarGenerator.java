/*
 * Builds radar charts whose category labels become the radar's axes. configureAxes must run before
 * createSeries, since it creates the shared radarMapper and axisSet with one axis per x-scale
 * mark. createSeries gives every series the same mapper, so a shift-drag zoom or plain-drag
 * rotation on any series moves all of them. It also restyles the shared axis set each time.
 * createChart puts the axis set in slot 0 of the series array and returns a new RadarChart.
 */
package com.selsaza.psnext.reports;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel1D;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Marker;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.PolarPoint;
import lt.monarch.chart.chart2D.RadarAxisSet;
import lt.monarch.chart.chart2D.RadarChart;
import lt.monarch.chart.chart2D.RadarMapper;
import lt.monarch.chart.chart2D.RadarSeries;
import lt.monarch.chart.models.SimpleChartDataModel2D;

/**
 * Implement a Radar chart
 */
public class radarGenerator extends chartGenerator {

  /** 
   * keeps track of axis titles to axis index mapping
   */  
  class PSRadarMapper extends RadarMapper {
    /**
     * Maps each axis title to its index as an Integer; a repeated title keeps the last index put.
     */
    public HashMap axisIndexes = new HashMap();
    
    public PSRadarMapper(AxisMapper axisMapper) {
      super(axisMapper);
      axisCount = 0;  // will be adjusted when axis are set
    }    
    
    public void putAxis(int index, Object axisTitle) {
      axisIndexes.put(axisTitle, new Integer(index));
      // axisCount ends at the largest index passed, so indices 0, 1 and 2 leave it at 2.
      axisCount = Math.max(index, axisCount);
    }
   
    @Override
    public PolarPoint mapAxis(int axisName, double coordinate) {
      return mapAxis(axisName,coordinate,new PolarPoint());
    }

    /**
     * 0.4 is both the default and the upper bound, and at 0.4 mapAxis leaves coordinates
     * unchanged.
     */
    public double zoomFactor = 0.4;

    /**
     * Clamped to 0.1 to 0.4, so 0.05 becomes 0.1 and 1.0 becomes 0.4; the radar can shrink to a
     * quarter of its size but never grow past it.
     */
    public void setZoom(double zoom) {
      zoomFactor = zoom;

      if (zoomFactor < 0.1)
        zoomFactor = 0.1;

      if (zoomFactor > 0.4)
        zoomFactor = 0.4;
    }
    
    @Override
    public PolarPoint mapAxis(int axisName, double coordinate, PolarPoint point) {
      // Coordinates scale by zoomFactor / 0.4; at zoom 0.2 a coordinate of 10 maps as 5.
      return super.mapAxis(axisName, coordinate/0.4*zoomFactor,point);
    }    
  }

  /** 
   * radar series that can be zoomed and rotated with the mouse
   */  
  class PSRadarSeries extends RadarSeries implements MouseListener, MouseMotionListener {

    public PSRadarSeries(PSRadarMapper radarMapper, ChartDataModel1D chartDataModel1D) {
      super(radarMapper, chartDataModel1D);      
    }
    
    // enable zooming and rotating
    private boolean zooming, rotating;
    private Point dragStart = null;
    
    /**
     * Listeners are removed and super.deactivate runs only while the series belongs to a chart.
     */
    @Override
    public void deactivate() {
      if (chart() != null) {
        chart().container().removeMouseListener(this);
        chart().container().removeMouseMotionListener(this);
        super.deactivate();
      }
    }
    
    @Override
    public void activate() {
      super.activate();
      if (chart() != null) {
        chart().container().addMouseListener(this);
        chart().container().addMouseMotionListener(this);
      }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // A click cancels any mode left from a press, then always turns off draft mode, repaints and
      // consumes the event.
      if (!e.isConsumed() && (zooming || rotating)) {
        zooming = rotating = false;
        dragStart = null;
      }
      chart().setDraftMode(false);
      repaint();
      
      e.consume();
    }
    
    @Override
    public void mouseEntered(MouseEvent arg0) {
    }
    
    @Override
    public void mouseExited(MouseEvent arg0) {
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
      // Shift, with or without Ctrl, starts zooming and no modifier starts rotating; Ctrl alone
      // starts neither, though dragStart is still set, and only a started mode consumes the event.
      if (!e.isConsumed() && chart().container().getComponent().getBounds().contains(e.getPoint())) {
        dragStart = e.getPoint();
        zooming = (e.getModifiers() & MouseEvent.SHIFT_MASK) != 0;
        rotating = (e.getModifiers() & (MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK)) == 0;
        if (zooming || rotating) e.consume();
      }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
      // Ends any drag begun by a press and consumes the release.
      if (dragStart != null) {
        zooming = rotating = false;
        dragStart = null;
        repaint();
        
        e.consume();
      }
    }

    @Override
    public void mouseMoved(MouseEvent arg0) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      // Drags with no prior press, or outside the chart bounds, are ignored.
      if (dragStart == null || !chart().getBounds().contains(e.getPoint())) return;
      
      Point screenCenter = chart().projector().project(mapper.mapAxis(0, 0.0));
      Point p = e.getPoint(); 
      
      if (zooming) {
        double d1 = Math.sqrt( (screenCenter.y-dragStart.y)*(screenCenter.y-dragStart.y) + (screenCenter.x-dragStart.x)*(screenCenter.x-dragStart.x) );
        double d2 = Math.sqrt( (screenCenter.y-p.y)*(screenCenter.y-p.y) + (screenCenter.x-p.x)*(screenCenter.x-p.x) );
        // Zoom changes by the ratio of the current to the starting distance from the center; at
        // zoomFactor 0.4, moving from 100 to 50 pixels out gives 0.2.
        double factor = ((PSRadarMapper) mapper).zoomFactor;        
        ((PSRadarMapper) mapper).setZoom(factor * d2 / d1);
        
        dragStart.x = p.x;
        dragStart.y = p.y;
        
        repaint();
      }
      
      if (rotating) {
        double a1 = Math.atan2((double)(screenCenter.y - dragStart.y), (double)(screenCenter.x - dragStart.x));
        double a2 = Math.atan2((double)(screenCenter.y - p.y), (double)(screenCenter.x - p.x));
        // The rotation step is the change in angle around the center between the start and current
        // points, added to the first axis position.
        double step = a2 - a1;
        
        dragStart.x = p.x;
        dragStart.y = p.y;
        
        double newValue = mapper.getInitAxisPosition() + step;
        // A single wrap keeps the position in -PI to PI; 3.0 plus a step of 0.5 gives 3.5, which
        // becomes about -2.78.
        if (newValue < -Math.PI)
          newValue += 2*Math.PI;
        if (newValue > Math.PI)
          newValue -= 2*Math.PI;
                
        mapper.setInitAxisPosition(newValue);
        repaint();
      }

      e.consume();
    }
  }


  /**
   * Created by configureAxes and shared by every series and by createChart; each configureAxes
   * call replaces both.
   */
  public PSRadarMapper radarMapper;
  public RadarAxisSet axisSet;

  @Override
  public int getRowCount(ChartProvider.ChartParams chartParams) { return 1; }
  @Override
  public int getAxisIndex(ChartProvider.ChartParams chartParams) { return 0; }

  // configure axes
  @Override
  public void configureAxes(int axisIndex1, ScrollableAxisMapper xAxisMapper, AxisMapper yAxisMapper) {
    radarMapper = new PSRadarMapper(yAxisMapper);    
    axisSet = new RadarAxisSet(radarMapper);

    int axisIndex = 0;
    // Each x-axis mark label becomes both the axis title and a key in radarMapper's index map.
    for (; axisIndex < xAxisMapper.getScale().getMarkCount(); axisIndex++) {
      String lbl = xAxisMapper.getScale().getLabelAt(axisIndex);
      // set axis title for radar mappers
      axisSet.setTitle(axisIndex, lbl.toString());
      radarMapper.putAxis(axisIndex, lbl);
    }
  }
  
  @Override
  public ChartObject createSeries(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    SimpleChartDataModel2D model;
    
    if (seriesParams.dataField != null && seriesParams.dataField.getDataType() == 4) {
      model = new SimpleChartDataModel2D();        
    }
    else {
      model = (SimpleChartDataModel2D) seriesParams.userData;
    }

    formattedPieModel formattedModel = new formattedPieModel(model, chartParams);
    
    RadarSeries radarSeries = new PSRadarSeries(radarMapper, formattedModel);

    radarSeries.setName(seriesParams.getDisplayName());
    // The fill paint colors the line, and the area too only when barStyle is set; the cast
    // requires a Color, and without a fill paint both colors keep their defaults.
    if (seriesParams.fillPaint != null) {
      radarSeries.setLineColor((Color) seriesParams.fillPaint);
      if (seriesParams.barStyle) {
        radarSeries.setFillColor((Color) seriesParams.fillPaint);
      } else {
        radarSeries.setFillColor(null);
      }
    }
    
    // The grid is made fully opaque; since every createSeries call restyles the shared axis set,
    // the last call's settings remain.
    axisSet.style.setComposite("grid", AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));

    // With a category axis one grid level and the axis labels are shown; otherwise the grid depth
    // drops to 0 and the labels are hidden.
    if (chartParams.hasCategoryAxis()) {
      axisSet.setGridDepth(1);
      axisSet.showAxisLabels(true);
      if (chartParams.sliceIndex != -1) {
        // sliceIndex holds the grid line style (see GridPropDlg): an index into dashStrokes; -1 keeps
        // the default stroke.
        axisSet.style.setStroke("grid", dashStrokes[chartParams.sliceIndex]);
      }
    }
    else {
      axisSet.setGridDepth(0);
      axisSet.showAxisLabels(false);
    }
    
    if (chartParams.getPlotBackgroundColorInfo() != null) {
      axisSet.style.setBackground("grid", chartParams.getPlotBackgroundColor());
    }
    
    if (chartParams.foregroundColor != null) {
      axisSet.style.setForeground("grid", chartParams.foregroundColor);
    }
    
    // The x-axis format styles the axis labels and the y-axis format the axis titles; both casts
    // require AxisFormatInfo instances.
    if (chartParams.xAxisFormat != null) {
      if (((AxisFormatInfo) chartParams.xAxisFormat).fontOverride) {
        axisSet.style.setFont("axis.label", chartParams.xAxisFormat.getFont());
      }
      if (chartParams.xAxisFormat.color != null) {
        axisSet.style.setForeground("axis.label", chartParams.xAxisFormat.color);
      }
    }
    
    if (chartParams.yAxisFormat != null) {
      if (((AxisFormatInfo) chartParams.yAxisFormat).fontOverride) {
        axisSet.style.setFont("axis.title", chartParams.yAxisFormat.getFont());
      }
      if (chartParams.yAxisFormat.color != null) {
        axisSet.style.setForeground("axis.title", chartParams.yAxisFormat.color);
      }
    }
    
    if (seriesParams.outlineIndex > -1) {
      radarSeries.style.setStroke(dashStrokes[seriesParams.outlineIndex]);
    }

    radarSeries.style.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, chartParams.transparency));

    Marker marker = MChartProvider.createMarker(seriesParams.fillIndex, 1);
    if (marker != null) radarSeries.showMarkers(marker);
    
    return radarSeries;
  }

  @Override
  public MultiSeriesChartBase createChart(ChartProvider.ChartParams chartParams, ChartObject[] seriesObj, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
    
    // add axis set as the first 'series'
    ((Object[]) seriesObj)[0] = axisSet;
    RadarChart chart = new RadarChart();
    
    return chart;
  }

}
