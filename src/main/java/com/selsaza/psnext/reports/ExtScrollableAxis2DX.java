/*
 * Lays out and paints the labels and ticks of a horizontal chart axis that may scroll. Format
 * options choose between one row, several wrapped rows, rotated text, ladder text and image text.
 * applyFormatInfo picks the label layouter and decides whether a layout is pending. autoSize then
 * runs once, measuring labels and either raising the rotation or narrowing the mapper's view range
 * until a label fits its slot. prepare measures labels again to get the axis height, and
 * drawLabels builds labels through createLabels, which also draws ticks, and paints them. Both
 * inner layouters read pendingLayout and skip trimming labels while it is set.
 */
package com.selsaza.psnext.reports;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lt.monarch.chart.AbstractChartObject;
import lt.monarch.chart.Axis;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.Projector;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.Axis2D;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.LinearLabelLayouter;
import lt.monarch.chart.chart2D.MultiLineLabelLayouter;
import lt.monarch.chart.chart2D.Point2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.chart2D.SimpleLinearLabelLayouter;
import lt.monarch.chart.chart2D.SimpleProjector2D;
import lt.monarch.chart.util.Graphics2DFallback;
import lt.monarch.chart.util.ImageTextPainter;
import lt.monarch.chart.util.LadderTextPainter;
import lt.monarch.chart.util.TextLabelBase;
import lt.monarch.util.ObjectArray;
import lt.monarch.util.SpecialSymbols;
import lt.monarch.util.TextPainter;

/**
 * Keeps its own copies of settings the superclass also receives, such as label position and paint
 * mode, because createLabels branches on them.
 */
public class ExtScrollableAxis2DX extends ScrollableAxis2DX implements MChartProvider.AutoSizingAxis 
{
  /**
   * Pixel cap on a measured or painted label's width; it stays at Integer.MAX_VALUE unless
   * applyFormatInfo finds a positive angle value.
   */
  private int maxLabelWidth = Integer.MAX_VALUE;
  /**
   * Clamped copy in -1..1 that createLabels uses to place unrotated labels: 0 centers the label on
   * its tick, 1 puts it right of the tick and -1 left of it.
   */
  private float relativeLabelPosition; 
  /**
   * Set to the font's space width, capped at 10, in autoSize and prepare; createLabels reads it,
   * so it must be set before labels are measured.
   */
  private int tickLength; 
  private int axisHeight;
  /**
   * Widest measured label text, capped by maxLabelWidth; autoSize compares it with the slot width.
   */
  private int labelWidth;
  /**
   * 7 is the starting mode; createLabels treats 8 as ladder text, 9 as image text and any other
   * value as LabelTextPainter text.
   */
  private int labelPaintMode = 7; 
  private boolean scrollableMode;
  /**
   * Smallest non-negative distance between neighbouring label anchors found by measureLabels; it
   * stays Integer.MAX_VALUE when fewer than two labels exist.
   */
  private int minLabelGap;
  /**
   * autoRotate requires !scrollableMode, so the two never hold together; pendingLayout is true
   * while either one still has to be resolved by autoSize.
   */
  private boolean autoRotate, pendingLayout;
  private AxisFormatInfo.WithRowOptions formatInfo;
  
  /**
   * Copy of the last bounds measured; measureLabels returns early for equal bounds, so clearing
   * this forces a new measurement.
   */
  public Object lastBounds;
  
  /**
   * applyFormatInfo needs formatInfo assigned first; alignTop is then taken from the hide-labels
   * flag.
   */
  public ExtScrollableAxis2DX(ScrollableAxisMapper mapper, AxisFormatInfo.WithRowOptions info) {
    super(mapper);
    formatInfo = info;
    applyFormatInfo();
    alignTop = info.hideLabels;    
  }

  @Override
  public boolean needsResize() {
    return pendingLayout;
  }
  
  /**
   * Setting true makes autoSize measure and fit the labels again on its next call, and the inner
   * layouters stop trimming labels meanwhile.
   */
  public void setPendingLayout(boolean val) {
    pendingLayout = val;
  }
  
  /**
   * Does nothing when formatInfo is null.
   */
  public void applyFormatInfo() {
    if (formatInfo != null) {
      if (formatInfo.wrap) {
        // Wrapping uses a multi-row layouter; the row limits go to both the layouter and the axis.
        ExtMultiLineLabelLayouter mll = new ExtMultiLineLabelLayouter(); 
        // Here the remove-overlap flag (showGrid) selects several label rows. Ellipsis (the truncate flag, rotated) is used only when the labels are
        // not clipped.
        mll.multiRow = ((AxisFormatInfo) formatInfo).showGrid;
        mll.useEllipsis = !((AxisFormatInfo) formatInfo).showGrid && ((AxisFormatInfo) formatInfo).rotated;
        mll.setMinRowCount(formatInfo.stepSize);
        mll.setMaxRowCount(formatInfo.maxLines);       
        setLabelLayout(mll);
        setMinRowCount(formatInfo.stepSize);
        setMaxRowCount(formatInfo.maxLines);
      }
      else {        
        // Degrees to radians, e.g. 45 gives π/4 ≈ 0.785.
        setLabelsRotation(formatInfo.rotationDegrees * Math.PI / 180.0);
        // The plain layouter is kept only when neither rotation nor overlap removal is asked for;
        // otherwise ExtSimpleLinearLabelLayouter is used, with ellipsis following the rotated
        // flag.
        if (!((AxisFormatInfo) formatInfo).rotated && !((AxisFormatInfo) formatInfo).showGrid)
          setLabelLayout(new SimpleLinearLabelLayouter());
        else 
          setLabelLayout(new ExtSimpleLinearLabelLayouter(((AxisFormatInfo) formatInfo).rotated));
        // Overlap switches to ladder painting (mode 8).
        if (formatInfo.overlap)
          setLabelPaintMode(8);        
      }
      // Scroll fitting needs both the visible flag and a scrollable mapper.
      scrollableMode = ((AxisFormatInfo) formatInfo).visible && getMapper() instanceof ScrollableAxisMapper;
      autoRotate = !scrollableMode && ((AxisFormatInfo) formatInfo).inverted && !formatInfo.wrap;      
      pendingLayout = scrollableMode || autoRotate;
      
      // A positive value is multiplied by the screen resolution to give the width cap in pixels;
      // e.g. 1.5 at 96 dpi gives 144.
      if (((AxisFormatInfo) formatInfo).angle > 0.0) {
        int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
        maxLabelWidth = (int) (((AxisFormatInfo) formatInfo).angle * screenRes);       
      }
    }
  }
    
  @Override
  public void setRelativeLabelPosition(float position) {
    // The superclass gets the raw value and only the local copy is clamped, e.g. 2.5 becomes 1
    // here.
    super.setRelativeLabelPosition(position);
    if (position < -1) position = -1;
    if (position > 1) position = 1;
    relativeLabelPosition = position;
  }  
   
  @Override
  public void setLabelPaintMode(int labelPaintMode) {
    // Kept locally because createLabels selects the painter from it.
    super.setLabelPaintMode(labelPaintMode);
    this.labelPaintMode = labelPaintMode;
  }
  
  /**
   * Value computed by prepare; 0 before the first prepare.
   */
  public int getHeight()   {    
    return axisHeight;
  }
    
  @Override
  public void autoSize(Graphics g, Rectangle maxBounds) {            
    if (pendingLayout) {
      // Rendering hints are applied before measuring, so the font metrics come from the same hints
      // the style sets.
      Graphics2DFallback.strategy.setHints(g, style.getRenderingHints()); 
                    
      FontMetrics fm = g.getFontMetrics(getFont());      
      tickLength = Math.min(fm.stringWidth(" "), 10);
      double labelHeight = fm.getHeight();   
      // A null maxBounds skips measuring and returns with pendingLayout still true, so the next
      // call tries again.
      if (maxBounds != null)
        measureLabels(g, maxBounds);      
      
      if (maxBounds == null || maxBounds.isEmpty())
        return;      
      
      double effectiveLabelWidth;
      // Width the label takes along the axis: the text width when unrotated, the line height when
      // vertical, otherwise the smaller of h/|sin| and w/|cos|. E.g. h 16 and w 80 at π/6 give
      // min(32, 92.4), ceiled to 32.
      if (labelRotation == 0)
        effectiveLabelWidth = labelWidth;
      else if (Math.abs(labelRotation) == Math.PI/2)
        effectiveLabelWidth = labelHeight;
      else
        effectiveLabelWidth = Math.ceil(Math.min(Math.abs(labelHeight / Math.sin(labelRotation)),
                                                 Math.abs(labelWidth / Math.cos(labelRotation))));
                                                   
      // Slot width per mark, e.g. 600 px and 9 marks give 60. The local maxLabelWidth below is
      // separate from the field: it is the smaller of the slot and the tightest gap minus 2, never
      // below 1. E.g. a 50 px gap gives min(48, 60) = 48.
      double projWidth = (double) maxBounds.width / Math.max(1, getMapper().getScale().getMarkCount() + 1);
      double maxLabelWidth = Math.max(Math.min(minLabelGap - 2, projWidth), 1);
      
      // With wrapping, a label may take up to maxLines slots.
      if (formatInfo.wrap)
        maxLabelWidth *= formatInfo.maxLines;      
 
      // Nothing changes when the label plus a 2 px margin fits; e.g. 48 < 80 + 2 triggers fitting.
      if (maxLabelWidth < effectiveLabelWidth + 2) {
        // In auto-rotate mode the rotation grows. Otherwise, in scroll mode, the mapper's view
        // range becomes 0 to slot/(width + 2), e.g. 48 / 82 ≈ 0.59.
        if (autoRotate) {
          // Rotated by θ, a label of height h spans h/sin θ along the axis, so sin θ = h/slot
          // makes it fit; e.g. asin(16/48) ≈ 0.34 rad. A slot narrower than the height forces
          // vertical text, and the current rotation keeps its sign and only grows in size.
          double rotAngle = (maxLabelWidth >= labelHeight) ? 
                             Math.asin(labelHeight / maxLabelWidth) : Math.PI / 2;
          if (labelRotation < 0.0) 
            labelRotation = Math.min(labelRotation, - rotAngle);
          else             
            labelRotation = Math.max(labelRotation, rotAngle);        
        }
        else if (scrollableMode) {
          ((ScrollableAxisMapper)getMapper()).getViewRange().setRange(0, maxLabelWidth / (effectiveLabelWidth + 2));          
        }        
      }    
      // Cleared even when nothing had to change, so fitting happens once per pending request.
      pendingLayout = false;
    }       
  }  
  
  @Override
  public void prepare(Graphics g) {
    // Skips all work until the chart exists and has a positive width. tickLength is set before
    // measureLabels because createLabels offsets labels with it.
    if (chart() == null) return;    
    
    Rectangle bounds = chart().getBounds();     
    if (bounds == null || bounds.width <= 0) return;         
    orderRowCounts();
    
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    FontMetrics fm = g.getFontMetrics(getFont());     
    
    tickLength = Math.min(fm.stringWidth(" "), 10);    
    measureLabels(g, bounds);
    
    // Two tick lengths plus the measured label band, e.g. tick 4 and band 30 give 38; the title
    // height is added when the title position flag is 1.
    axisHeight = 2 * tickLength + maxRotatedLabelHeight;
    
    if (title != null) {
      TextPainter p = new TextPainter(title);
      p.setMargin(0);              
      if (style.getFlag("title", "position") == 1) {
        g.setFont(style.getFont("title"));
        g.setColor(style.getColor("title"));      
        axisHeight += p.getMinimumSize(g).height;
      }
    }  
  }    

  /**
   * Multi-row labels are not drawn when rotated. Labels are rebuilt with draw set, so ticks are
   * painted in the tick color before the label color is set.
   */
  public void drawLabels(Graphics g, LinearLabelLayouter labelLayout)
  {                 
    if (labelLayout instanceof MultiLineLabelLayouter && labelRotation != 0)
      return;             
    chart().validate(g);
    
    g.setColor(style.getForeground("ticks") == null ? 
			   style.getForeground() : style.getForeground("ticks"));  
    Projector proj = chart().projector();    
    Rectangle bounds = getBounds();
	    
    // With alignTop the bounds move up by the axis height less the title height plus one tick.
    // createLabels adds the same offset back when drawing ticks, so the ticks keep their y while
    // the labels move up.
    if (alignTop)
      bounds.y -= (getHeight() - getTitleHeight(g) + tickLength);
    
    ExtLabel[] labels = createLabels(g, labelLayout, proj, bounds, true);
    if (labelLayout instanceof MultiLineLabelLayouter)
      drawTicks(labels, g);
    g.setColor(style.getForeground("label"));
    // The layouter may null out labels it dropped, so nulls are skipped.
    for (int i = 0; i < labels.length; ++i)    
      if (labels[i] != null)        
        labels[i].paint(g);        
  }  
   
  /**
   * With labels on several rows, each label gets a tick from the axis line down to its own row,
   * in the current (ticks) color, so labels of the lower rows stay tied to their position.
   */
  private void drawTicks(ExtLabel[] labels, Graphics g)
  {
    Rectangle axis = getBounds();
    for (int i = 0; i < labels.length; ++i) {
      ExtLabel label = labels[i];
      if (label == null || label.bounds == null)
        continue;
      int x = label.getAnchorX();
      g.drawLine(x, axis.y, x, label.bounds.y);
    }
  }

  /**
   * Without Graphics2D only the font ascent becomes the label height, and width and gap keep their
   * old values. Otherwise a trial layout runs on a clone of the layouter, so the real layouter's
   * visible range is untouched, and labelWidth, minLabelGap and maxRotatedLabelHeight are derived
   * from it.
   */
  private void measureLabels(Graphics g, Rectangle bounds)
  {
    if (!Graphics2DFallback.strategy.isGraphics2D(g)) {
      maxRotatedLabelHeight = g.getFontMetrics(getFont()).getAscent();
      return;
    }
    
    // Same bounds as the last run, so its results still hold.
    if (lastBounds != null && lastBounds.equals(bounds))
      return;
    
    // Stores a copy, so later changes to the caller's rectangle cannot produce a stale match.
    lastBounds = bounds.clone();
    
    LinearLabelLayouter ll = (LinearLabelLayouter)getLabelLayout().clone();
    ll.setVisibleRange(bounds.x, bounds.x + bounds.width);    
    SimpleProjector2D proj = new SimpleProjector2D();
    // Projects onto the given bounds rather than through the chart's projector, so measured
    // positions follow the bounds passed in.
    proj.setProjectionArea(bounds);
    
    // draw is false, so no ticks are painted while measuring.
    ExtLabel[] labels = createLabels(g, ll, proj, bounds, false);
    int minY = 0, maxY = 0, leftPos = 0;
    // labelWidth starts at 1 and minLabelGap at MAX_VALUE; both stay so when no label exists.
    labelWidth = 1;
    minLabelGap = Integer.MAX_VALUE;  
  
    int i = 0;
    // Takes the first non-null label as the starting extent; instanceof also rejects null entries
    // left by the layouter.
    for (; i < labels.length; i++)  
    {
      if (!(labels[i] instanceof ExtLabel))
        continue;
      
      ExtLabel aLabel = (ExtLabel) labels[i];
      maxY = aLabel.endPosY();
      minY = aLabel.startPosY();
      labelWidth = aLabel.metrics.stringWidth(aLabel.text);
      leftPos = aLabel.getAnchorX();
      
      // Advances past the found label by hand, because break skips the loop's own increment.
      i++;
      break;
    }
    
    // continue after the first label found above
    for (; i < labels.length; i++)    
    {
      if (!(labels[i] instanceof ExtLabel))
        continue;
      
      ExtLabel myLabel = (ExtLabel) labels[i];
      maxY = Math.max(myLabel.endPosY(), maxY);
      minY = Math.min(myLabel.startPosY(), minY);
      labelWidth = Math.max(myLabel.metrics.stringWidth(myLabel.text), labelWidth);
      
      int rightPos = myLabel.getAnchorX();
      
      // Within one level marks are walked from last to first, so the earlier label has the larger
      // anchor and this difference is positive; a new level restarts at the right end and is not
      // counted. The smallest gap found bounds the slot width in autoSize.
      int delta = leftPos - rightPos;
      if (delta >= 0 && delta < minLabelGap)
        minLabelGap = delta;
      leftPos = rightPos;
    }
    
    // The measured width is capped by the configured pixel limit.
    labelWidth = Math.min(maxLabelWidth, labelWidth);
    // Height of the band covering every label, including labels moved to lower rows.
    maxRotatedLabelHeight = maxY - minY;    
  }
  
  /**
   * Static access lets the inner layouters read the flag through the outer instance.
   */
  public static boolean isPendingLayout(ExtScrollableAxis2DX x) {
    return x.pendingLayout;
  }

  /**
   * Builds one ExtLabel per labelled mark, level by level from the first scale down its
   * sub-scales, and places each label tickLength below bounds.y. It then passes them to the
   * layouter, which may null some out. With draw set it also paints a tick for every mark inside
   * the projected range.
   */
  private ExtLabel[] createLabels(Graphics g, LinearLabelLayouter labelLayout, Projector proj, Rectangle bounds, boolean draw)
  {      
    int markLength = tickLength;
    
    Font labelFont = getFont();
    Font keyLabelFont = getKeyLabelFont();
    
    ObjectArray labels = new ObjectArray();
    
    Point pt = new Point();    
    Point2D locMarkPt = new Point2D(0, 0);
    Point2D locMinPt = new Point2D(0, 0);
    Point2D locMaxPt = new Point2D(1, 1);
    // Projecting the unit corners gives the pixel range of the axis; a zero or reversed range
    // yields no labels.
    Point minPt = proj.project(locMinPt);
    Point maxPt = proj.project(locMaxPt);
    
    if (minPt.x >= maxPt.x)
      return new ExtLabel[0];
    
    boolean recurse = false;
  
    int accepted = 0;
    int totalAccepted = 0;
    AxisScale marks = mapper.getScale();
    
    int levelI = 1;
    //label tracking
    Set oldLabels = new HashSet();
    
    while (marks != null)
    {    
    
      // The key font falls back to the plain label font when there is no sub-scale, when its first
      // label is null, or when its marks would be no more than minTickSpacing apart.
      if (marks.getSubScale() == null || (marks.getSubScale().getMarkCount() > 0 && marks.getSubScale().getLabelAt(0,chart().getLocale()) == null) 
          || (maxPt.x - minPt.x) / ((double)(marks.getSubScale().getMarkCount() + 1)) <= minTickSpacing) {
        keyLabelFont = labelFont;        
      }
    
      // A level with more than two marks beyond what the previous level accepted gets the finer
      // treatment: half-length ticks and the plain font.
      if (totalAccepted != 0 && marks.getMarkCount() > totalAccepted + 2)
        recurse = true;
    
      totalAccepted = 0;
     
      if (recurse)
      {
        // When recursing, ticks halve per level, e.g. 10, 5, 2; the loop stops after a level drawn
        // with length 2 or less.
        markLength /= 2;
        keyLabelFont = labelFont;
      }    

      FontMetrics fm = g.getFontMetrics(keyLabelFont);
      
      if (markLength <= 1)
        markLength = 1;
      
      finestVisibleScale = marks;
      // Marks are walked from last index to first. The break below stops the level at the first
      // mark left of the range, which ends it when marks map in increasing order.
      for(int index = marks.getMarkCount() - 1; index >= 0; --index)
      {
        locMarkPt.x = marks.mapMark(index);
        proj.project(locMarkPt, pt);
    
        String labelString = marks.getLabelAt(index,chart().getLocale());
        
        //we might include mark twice, so track by value
        Double mVal = locMarkPt.x;
        if (oldLabels.contains(mVal)) {
          labelString = null;
        }
        else {
          oldLabels.add(mVal);
        }
        
        if (pt.x < minPt.x)
          break;
        
        if (pt.x <= maxPt.x)
        {
          // Ticks point down from the axis when orientation is 0 and up otherwise.
          if (draw) {
            if (alignTop) {
	          if (getTickOrientation() == 0)
                 g.drawLine(pt.x, bounds.y + (getHeight() - getTitleHeight(g) + tickLength), pt.x, bounds.y + (getHeight() - getTitleHeight(g) + tickLength) + markLength + 1);
	          else
                 g.drawLine(pt.x, bounds.y + (getHeight() - getTitleHeight(g) + tickLength), pt.x, bounds.y + (getHeight() - getTitleHeight(g) + tickLength) - markLength - 1);
	        }
	        else
	        {
            if (getTickOrientation() == 0)
               g.drawLine(pt.x, bounds.y, pt.x, bounds.y + markLength);
            else
               g.drawLine(pt.x, bounds.y, pt.x, bounds.y - markLength);	          
	        } 
          }
          
          // Counted for every mark inside the range, labelled or not; the counts drive the
          // recursion test.
          ++totalAccepted;
    
          if (labelString != null)
          {            
            ExtLabel label; 
            // Ladder and image painters take whole degrees, e.g. -π/4 gives -45.
            int rotation = (int)(labelRotation * 180.0 / Math.PI);
            if (labelPaintMode == 8)
            {
              LadderTextPainter painter = new LadderTextPainter(rotation);
              painter.setText(labelString);
              Rectangle slotRect = painter.findBounds(g, new Rectangle(pt.x, bounds.y + tickLength, 0, 0));
              // For negative rotation the ladder slot moves down by its own height.
              if (labelRotation < 0.0) 
                slotRect.y += slotRect.height;
              label = new ExtLabel(levelI, slotRect, keyLabelFont, labelString, painter, fm);
            }
            else if (labelPaintMode == 9)
            {
              ImageTextPainter painter = new ImageTextPainter(rotation, chart().container().getComponent().getBackground());
              painter.setText(labelString);
              Rectangle slotRect = painter.findBounds(g, new Rectangle(pt.x, bounds.y + tickLength, 0, 0));
              // Centers the image slot on the tick.
              slotRect.x -= (slotRect.width / 2);
              label = new ExtLabel(levelI, slotRect, keyLabelFont, labelString, painter, fm);
            }
            else
            {
              LabelTextPainter painter = new LabelTextPainter(labelString);
              painter.setTruncate(getDrawDots());
		          painter.setRotation(labelRotation);
              painter.setAnchor(new Point(pt.x, bounds.y + tickLength));
		
			        // Width is capped by maxLabelWidth; height covers all lines plus one pixel.
			        int w = Math.min(painter.getPreferredSize(fm).width, maxLabelWidth);
              int h = painter.getPreferredSize(fm).height;         
                  
              if (labelRotation != 0 && Graphics2DFallback.strategy.isGraphics2D(g)) {
                if (labelRotation < 0.0) {
                  // Bounding box of text rotated by θ: wd = w|cos| + h|sin|, ht = w|sin| + h|cos|,
                  // and dt = h|sin| is how far the box reaches right of the anchor. E.g. w 80, h
                  // 16 and θ = -π/6 give wd 77, ht 53, dt 8.
                  int wd = (int)(Math.abs(w * Math.cos(labelRotation)) + Math.abs(h * Math.sin(labelRotation)));
                  int ht = (int)(Math.abs(w * Math.sin(labelRotation)) + Math.abs(h * Math.cos(labelRotation)));
                  int dt = (int)Math.abs(h * Math.sin(labelRotation));                 
                  // Trims the box where it passes the right edge, then where it passes the left
                  // edge, so the rectangle stays inside bounds.
                  if (pt.x + dt > bounds.x + bounds.width) {
                    wd += ((bounds.x + bounds.width) - pt.x - dt);
                    dt = (bounds.x + bounds.width) - pt.x;
                  }
                  if (pt.x - wd + dt < bounds.x) {                  
                    wd = pt.x + dt - bounds.x;
                  }
                  Rectangle rect = new Rectangle(pt.x - wd + dt, bounds.y + tickLength, wd, ht);
                  // fitHeight lowers the height by the part of the rotated text lost to clipping.
                  rect.height = painter.fitHeight(rect, fm);              
                  label = new ExtLabel(levelI, rect , keyLabelFont, labelString, painter, fm);                                
                }
                else {
                  int wd = (int)(Math.abs(w * Math.cos(labelRotation)) + Math.abs(h * Math.sin(labelRotation)));
                  int ht = (int)(Math.abs(w * Math.sin(labelRotation)) + Math.abs(h * Math.cos(labelRotation)));
                  // For positive angles the box reaches dt left of the anchor, so clipping works
                  // from pt.x - dt.
                  int dt = (int)Math.abs(h * Math.sin(labelRotation)); 
                
                  // clip against the right and left boundaries
                  if (pt.x - dt + wd > bounds.x + bounds.width) {
                    wd = (bounds.x + bounds.width) - pt.x + dt;                                
                  }                
                  if (pt.x - dt < bounds.x) {
                    wd += pt.x - dt - bounds.x;
                    dt = pt.x - bounds.x;
                  }

                  Rectangle rect = new Rectangle(pt.x - dt, bounds.y + tickLength, wd, ht);                
                  rect.height = painter.fitHeight(rect, fm);                  
                  label = new ExtLabel(levelI, rect , keyLabelFont, labelString, painter, fm);                  
                }
              }
              else {
                // Unrotated: x = pt.x + w(rel - 1)/2, so rel 0 centers the label. E.g. pt 10 and w
                // 40 give x -10; with bounds.x 0 the left edge clips, so x becomes 0 and the width
                // 10 + 20 - 0 = 30. The right edge is trimmed the same way.
                int wd = w, x = (int)(pt.x + w * (relativeLabelPosition - 1) / 2);
                if (pt.x + w * (1 + relativeLabelPosition) / 2 > bounds.x + bounds.width) {
                  wd = (int) ((bounds.x + bounds.width) - pt.x - w * (relativeLabelPosition - 1) / 2);
                }
                
                if (pt.x + w * (relativeLabelPosition - 1) / 2 < bounds.x) {
                  wd = (int) (pt.x + w * (1 + relativeLabelPosition) / 2 - bounds.x);
                  x = bounds.x;
                }
                
                label = new ExtLabel(levelI, new Rectangle(x, bounds.y + tickLength, wd, h),
                                     keyLabelFont, labelString, painter, fm);                                                                                               
              }
              
            }
            
            labels.addElement(label);
          }
        }
      }
      
      if (markLength <= 2)
        break;
    
      // The next level is treated as finer when this level accepted more marks than the previous
      // one, except when the first level accepted only one.
      recurse = totalAccepted > accepted && (accepted != 0 || totalAccepted > 1);
      accepted = totalAccepted;
    
      // Stops at the layouter's maximum level.
      if (levelI + 1 > labelLayout.getMaxLevel())
        break;
        
      marks = marks.getSubScale();
      // After a level with more than two marks, the key font is no longer used.
      if (totalAccepted > 2)
        keyLabelFont = labelFont;
                  
      ++levelI;
    }
    
    ExtLabel[] array = new ExtLabel[labels.size()];
  
    labels.toArray(array);
    
    // The layouter may move, shrink or null out entries of this array, so callers skip nulls.
    labelLayout.layout(array);      
    
    return array;
  }  

  /**
   * Inner class so it can read the axis's pending flag. createRows spreads labels over rows until
   * none overlap, then stacks the rows and trims labels.
   */
  public class ExtMultiLineLabelLayouter extends MultiLineLabelLayouter
  {       
    public boolean useEllipsis = false;
    public boolean multiRow = true;
    
    @Override
    public Object clone() {
      // Copies the row limits and both flags, so the clone made by measureLabels lays out like the
      // original.
      ExtMultiLineLabelLayouter obj = new ExtMultiLineLabelLayouter();
      obj.maxRowCount = super.maxRowCount;
      obj.minRowCount = super.minRowCount;
      obj.useEllipsis = useEllipsis;
      obj.multiRow = multiRow;
      return obj;
    }
        
    public void createRows(LinearLabelLayouter.Label[] labels)
    {
      boolean success = false;
      int count = 0;
      int maxCount = super.minRowCount;
      
      Vector rows = new Vector();
      // Tries minRowCount rows first and adds one row per pass until no row has overlapping
      // neighbours or the count passes maxRowCount. Because the counter rises after the check,
      // rows keeps the count last tried.
      while(!success)
      {        
        
        rows.removeAllElements();              
        for(int index = 0; index < maxCount; ++index)
          rows.addElement(new Vector());
        
        int rowIndex = 0;
        // Labels are dealt round-robin from the end of the array, so with n rows, row r gets the
        // r-th, (r + n)-th, … label taken.
        for(int index = labels.length - 1; index >= 0; --index)
        {
          if (labels[index] == null)
            continue;          
          ((Vector)rows.elementAt(rowIndex)).addElement(labels[index]);
          if (++rowIndex == maxCount)
            rowIndex = 0;
        }
        
        success = true;
        for(int index = 0; index < rows.size(); ++index)
        {
          Vector row = (Vector)rows.elementAt(index);
          for(int i = 0;i < row.size() - 1; ++i)
          {
            LinearLabelLayouter.Label label1 = (LinearLabelLayouter.Label)row.elementAt(i);
            LinearLabelLayouter.Label label2 = (LinearLabelLayouter.Label)row.elementAt(i + 1);
            // Overlap means a label's right edge reaches the next label's left edge in the same
            // row.
            if (label1.endPos() >= label2.startPos())
              success = false;
          }
        }
        
        ++maxCount; // row incr
        if (success || maxCount > super.maxRowCount)
          success = true;
      }
      
      int maxWidth = 0;
      int ellipsisWidth = -1;
      boolean ellipsis = this.useEllipsis;
      boolean labelCut = this.useEllipsis || multiRow; 
      for(int index = 0; index < rows.size(); ++index)
      {
        Vector row = (Vector)rows.elementAt(index);
        if (row.size() > 0) 
        {
          // Largest width a label may take: the layouter's preferred width times the row count.
          maxWidth = super.preferredWidth * rows.size();          
          // Ellipsis stays on only if the preferred width exceeds the width of "M..." in the first
          // label's font; the test runs once.
          if (ellipsis && ellipsisWidth == -1) {
            ellipsisWidth = ((ExtLabel)row.elementAt(0)).metrics.stringWidth("M" + "...");            
            ellipsis = super.preferredWidth > ellipsisWidth;
          }
        }
        
        LinearLabelLayouter.Label previous = null;
        for(int i = 0; i < row.size(); ++i)
        {
          LinearLabelLayouter.Label label = (LinearLabelLayouter.Label)row.elementAt(i);             
          // The row index moves each label down by whole label heights, e.g. row 2 of 15 px labels
          // starts 30 px lower.
          label.moveToY(label.startPosY() + index * (label.endPosY() - label.startPosY()));          
           
          // No trimming happens without ellipsis or multi-row mode, or while autoSize still has to
          // fit the labels.
          if (!labelCut || isPendingLayout(ExtScrollableAxis2DX.this))
            continue;
          
          if (ellipsis) {
            // With ellipsis, labels past the stop edge are cut to end there; others may shrink to
            // maxWidth, which setPreferredWidth applies only when narrower.
            if (label.endPos() > stop) 
              label.setPreferredWidth(stop - label.startPos());
            else
              label.setPreferredWidth(maxWidth);    
            previous = label;
          }         
          else if (previous != null && previous.endPos() >= label.startPos()) {
            // Maps the row and position back to the dealing order: position i of row r was taken
            // as number i·n + r from the end. E.g. n 3, r 1 and i 2 give labels[length - 8].
            labels[labels.length - 1 - (i*rows.size() + index)] = null;
            row.setElementAt(null, i);            
          }
          else {
            if (label.endPos() > stop) 
              label.setPreferredWidth(stop - label.startPos());  
            previous = label;
          }
          
        }
      }
    }    
  } 
  
  /**
   * Drops labels outside start..stop and thins or shortens overlapping LabelTextPainter labels;
   * does nothing while a layout is pending.
   */
  public class ExtSimpleLinearLabelLayouter extends SimpleLinearLabelLayouter 
  { 
    public boolean useEllipsis = false; 
    
    public ExtSimpleLinearLabelLayouter(boolean useEllipsis) {
      this.useEllipsis = useEllipsis; 
    }
    
    public void eliminateOutbound(LinearLabelLayouter.Label[] labels)
    {
      if (isPendingLayout(ExtScrollableAxis2DX.this))
        return;        
        
      int border = 0;
      int borderW = 0;
      ExtLabel prevLabel = null;
      boolean ellipsis = useEllipsis;
      // Walks from the end of the array. For one level whose marks map left to right this goes
      // left to right, and border holds the start of the last kept label.
      for(int i = labels.length - 1; i >= 0; --i)
      {          
        if (labels[i] == null || !(labels[i] instanceof ExtLabel))
          continue;
        if (labels[i].startPos() < super.start || labels[i].endPos() > super.stop)
        {          
          labels[i] = null;
          continue;
        }
                    
        ExtLabel currentLabel = (ExtLabel)labels[i];   
    
        if (currentLabel.painter instanceof LabelTextPainter)  
        {        
          LabelTextPainter painter = (LabelTextPainter)currentLabel.painter;
          double minAngle = painter.getRotation();
          int startPosX = 0; 
          
          // Rotated labels are compared by anchor x and unrotated ones by left edge. For negative
          // angles borderW is taken from the previous label's text before the test.
          if (minAngle != 0.0) {
            startPosX = painter.getAnchor().x;
            if (minAngle < 0.0 && prevLabel != null) 
              borderW = prevLabel.metrics.stringWidth(((LabelTextPainter)prevLabel.painter).getJoinedText());
          } else {
            startPosX = currentLabel.startPos();            
          }
          
          int deltaX = startPosX - border;
          // The gap clears when |Δ·sin θ| is at least one line height, or |Δ·cos θ| is at least
          // the previous text width. E.g. unrotated with a previous width of 50, Δ 60 keeps the
          // label and Δ 40 does not. With border and borderW at 0, the first label always clears.
          int labelHeight = currentLabel.metrics.getHeight(); 
          
          // Once a gap narrower than one line height shows up after the first label, ellipsis is
          // off for all later labels.
          if (ellipsis && deltaX < labelHeight && prevLabel != null) 
            ellipsis = false;          
            
          // no overlap with the previous label
          if (Math.abs((deltaX * Math.sin(minAngle))) >= labelHeight ||
              (Math.abs((deltaX * Math.cos(minAngle))) >= borderW)) {            
            border = startPosX;
            prevLabel = currentLabel;
            if (minAngle >= 0) borderW = currentLabel.metrics.stringWidth(painter.getJoinedText());
          }
          else if (ellipsis) {
            // With ellipsis the overlap is cut instead. For negative angles the current label
            // keeps its right edge and shrinks to Δ·cos θ; otherwise the previous label shrinks to
            // that width, e.g. 40.
            border = startPosX;          
            int sumW = (int)(deltaX * Math.cos(minAngle));              
            
            if (minAngle < 0.0) {                             
              currentLabel.bounds.x += currentLabel.bounds.width - sumW;
              currentLabel.bounds.width = sumW;              
            }
            else {
              prevLabel.bounds.width = sumW; 
              borderW = currentLabel.metrics.stringWidth(painter.getJoinedText());
            }
            prevLabel = currentLabel;
          } 
          else {
            // Without ellipsis, an overlapping label is dropped.
            labels[i] = null;
          }
        }       
        else if (currentLabel.painter instanceof LadderTextPainter && labels[i].startPos() < super.start)
        {
        }
      }
    }
    
  }

  /**
   * Label with a mutable pixel rectangle that the layouters move and shrink: its x range is its
   * position along the axis and its y range its place across it. It also carries the metrics used
   * to measure it, which the layouters reuse.
   */
  private static class ExtLabel extends TextLabelBase implements LinearLabelLayouter.Label  {    
    public int labelIndex;
    public Rectangle bounds;
    public String text;
    public TextPainter painter;
    public FontMetrics metrics;
    
    public ExtLabel(int levelIndex, Rectangle bounds, Font font, String text, TextPainter painter, FontMetrics fm)
    {
      super(text, font);
      this.bounds=bounds;
      this.labelIndex=levelIndex;
      this.text = text;
      this.painter = painter;
      this.metrics = fm;
    }    
    
    @Override
    public void setPreferredWidth(int w) {
      // Only narrows, keeping the center: x 100, width 60 and w 40 give x 110, width 40. Zero,
      // negative or wider values are ignored.
      if (w > 0 && w < (bounds.width)) {
        bounds.x += (bounds.width - w) / 2;
        bounds.width = w;
      }      
    }
    
    /**
     * Tick x for LabelTextPainter labels with an anchor, otherwise the left edge; measureLabels
     * and drawTicks use it.
     */
    public int getAnchorX() {
      Point pt = null;
      if (painter instanceof LabelTextPainter)
         pt = ((LabelTextPainter)painter).getAnchor();
      if (pt != null)
         return pt.x;
      else
         return startPos(); 
    }

    @Override
    public int level()
    {
      return labelIndex;
    }

    public int position()
    {
      // Anchor x when known, otherwise the rectangle's center.
      if (painter instanceof LabelTextPainter && ((LabelTextPainter)painter).getAnchor() != null)
         return ((LabelTextPainter)painter).getAnchor().x;
      else
         return bounds.x + bounds.width / 2;
    }

    @Override
    public int startPos()
    {
      return bounds.x;
    }

    @Override
    public int endPos()
    {
      return bounds.x + bounds.width;
    }    

    public void moveTo(int pos)
    {
      // Centers the rectangle on pos.
      bounds.x = pos - bounds.width / 2;
    }
    
    @Override
    public void moveToY(int pos)
    {
      bounds.y = pos;
    }
   
    @Override
    public int startPosY()
    {
      return bounds.y;
    }
    
    @Override
    public int endPosY()
    {
      return bounds.y + bounds.height;
    }  

    public void paint(Graphics g)
    {
      // Paints through the label's own painter into its current rectangle.
      drawText(g, bounds, painter);
    }
    
    /**
     * Four corners of the rotated text box, starting at the anchor: along the baseline by w·cos
     * and w·sin, then across by the height. Returns null for other painters or unrotated text.
     */
    public Polygon fullLabelArea()
    {                
      if (!(painter instanceof LabelTextPainter))
        return null;
      LabelTextPainter lp = (LabelTextPainter)painter;
      double angle = lp.getRotation();
      
      if (lp.getPreferredSize(metrics) == null || angle == 0)
        return null;      
      
      Polygon poly = new Polygon();
      
      int w1 = (int)Math.abs(Math.cos(angle) * lp.getPreferredSize(metrics).width);
      int w2 = (int)Math.abs(Math.sin(angle) * lp.getPreferredSize(metrics).width);
      int h1 = (int)Math.abs(Math.sin(angle) * lp.getPreferredSize(metrics).height);
      int h2 = (int)Math.abs(Math.cos(angle) * lp.getPreferredSize(metrics).height);
      Point anchor = lp.getAnchor();

      if (angle > 0) {
        poly.addPoint(anchor.x, anchor.y);
        poly.addPoint(anchor.x + w1, anchor.y + w2);
        poly.addPoint(anchor.x + w1 - h1, anchor.y + w2 + h2);
        poly.addPoint(anchor.x - h1, anchor.y + h2);
      } else {
        poly.addPoint(anchor.x, anchor.y);
        poly.addPoint(anchor.x + h1, anchor.y + h2);
        poly.addPoint(anchor.x + h1 - w1, anchor.y + h2 + w2);
        poly.addPoint(anchor.x - w1, anchor.y + w2);
      }
      
      return poly;
    }
      
  }  

  /**
   * Text painter for one label. It splits text into lines, can rotate about an anchor, and when
   * painting clips each line to the given rectangle, adding an ellipsis to shortened lines when
   * truncate is set.
   */
  public static class LabelTextPainter extends TextPainter 
  {
    private String ellipsisText = "...";
    private String[] lines;
    private double rotation = 0.0;
    private Dimension cachedSize = null;
    private Point anchor = null;
    private boolean truncate = true;
    
    public LabelTextPainter(String text)
    {
      setText(text);
    }
    
    @Override
    public void setText(String text)
    {
      // Null text gives no lines, so nothing is painted and the size is 1 × 1.
      if(text == null) 
      {
        lines = new String[0];
        return;
      }
  
      int rows = 1;
    
      // Counts '\n' to size the array: n newlines give n + 1 lines.
      for(int i = 0; i < text.length(); i++)
      {
        if(text.charAt(i) == '\n')
          rows++;
      }
    
      lines = new String[rows];
      for(int i = 0; i < rows; i++)
        lines[i] = new String();
    
      int index = 0;
    
      for(int i = 0; i < text.length(); i++)
      {
        switch(text.charAt(i))
        {
         // '\n' moves to the next line and falls through to continue, so neither '\n' nor '\r' is
         // copied.
         case '\n':
          index++;
    
         case '\r':
          continue;
    
         default:
          lines[index] = lines[index] + text.charAt(i);
        }
      }
      cachedSize = null;
    }
    
    public void setRotation(double angle) {
      rotation = angle;
    }  
    
    public void setAnchor(Point p) {
      // Stores a copy, so later changes to the caller's point do not move the anchor.
      anchor = new Point(p);
    } 
    
    public Point getAnchor() {
      return anchor;
    }
    
    public double getRotation() {
      return rotation;
    }      
    
    public Dimension getPreferredSize(FontMetrics fm) {
      if (cachedSize != null)
        return cachedSize;
      int width = 0;
      int height = fm.getHeight() * lines.length;
      if (System.getProperty("java.version").compareTo("1.4") < 0) {
        for(int i = 0; i < lines.length; i++)
        {
          width = Math.max(width, SpecialSymbols.getStringWidth(fm, lines[i]));
        }
      }
      else
      {
        for(int i = 0; i < lines.length; i++)
        {
          width = Math.max(width, fm.stringWidth(lines[i]));
        }
      }
    
      return new Dimension(width + 1, height + 1);
    }  
    
    /**
     * For a positive angle, when the rectangle's left edge lies right of where the rotated text
     * starts (anchor.x - h·sin θ), the height drops by that horizontal cut times tan θ. Beyond the
     * threshold angle, one line height comes off that reduction. Negative angles do the same with
     * the right edge.
     */
    public int fitHeight(Rectangle bounds, FontMetrics fm)
    {      
      int height = bounds.height; 
      
      if (rotation > 0) {          
        if (bounds.x > (anchor.x - Math.abs(fm.getHeight() * Math.sin(rotation)))) {            
          if (rotation < 1.3962634015954636)
            height -= (int)Math.abs(((bounds.x - anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation))) * Math.tan(rotation))); 
          else
            height -= (int)Math.abs(((bounds.x - anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation))) * Math.tan(rotation) - fm.getHeight())); 
        }        
      } else if (rotation < 0) {
        if ((bounds.x + bounds.width) < (anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)))) { 
          if (rotation > -1.3962634015954636)
            height -= (int)Math.abs(((anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)) - bounds.x - bounds.width) * Math.tan(rotation))); 
          else
            height -= (int)Math.abs(((anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)) - bounds.x - bounds.width) * Math.tan(rotation) + fm.getHeight())); 
        }
      }        
      return height;
    }
    
    /**
     * Lines joined back with '\n', without the '\r' characters setText removed; the layouter
     * measures label width from it.
     */
    public String getJoinedText()
    {
      String text = "";
    
      for(int i = 0; i < lines.length; i++)
      {
        text = text + lines[i];
    
        if(i < lines.length - 1)
          text = text + '\n';
      }
    
      return text;
    }
    
    public void setTruncate(boolean t) {
      this.truncate = t;
    }
          
    /**
     * Without Graphics2D the rotation is reset to 0 for good, so text is drawn flat. Otherwise the
     * graphics rotates about the text's start point, each line is drawn clipped and centered, and
     * the rotation is undone at the end.
     */
    public void paint(Graphics g, Rectangle bounds)
    {        
      FontMetrics fm = g.getFontMetrics();
      
      int xx = bounds.x, yy = bounds.y;

      Graphics2D g2 = null;
      if (Graphics2DFallback.strategy.isGraphics2D(g))
        g2 = (Graphics2D)g;
      else
        rotation = 0;
      // Horizontal span of the widest line after rotation.
      int wAdjusted = (int)Math.abs(getPreferredSize(fm).width * Math.cos(rotation));    
      if (rotation > 0 && g2 != null) {
        int adj = 0;
        if (bounds.x > (anchor.x - Math.abs(fm.getHeight() * Math.sin(rotation)))) {            
          if (rotation < 1.3962634015954636)
            adj += (int)Math.abs(((bounds.x - anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation))) * Math.tan(rotation))); 
          else
            adj += (int)Math.abs(((bounds.x - anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation))) * Math.tan(rotation) - fm.getHeight()));             
        }          
        // Pivot for positive angles is the anchor, raised by adj where the left side was cut; for
        // negative angles it is the text's left end, lowered by its rise w·|sin θ| less the
        // right-side cut.
        xx = anchor.x;
        yy = bounds.y - adj;
        g2.rotate(rotation, xx, yy);
      } else if (rotation < 0 && g2 != null) {
        int adj = 0;
        if ((bounds.x + bounds.width) < (anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)))) { 
          if (rotation > -1.3962634015954636)
            adj += (int)Math.abs(((anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)) - bounds.x - bounds.width) * Math.tan(rotation))); 
          else
            adj += (int)Math.abs(((anchor.x + Math.abs(fm.getHeight() * Math.sin(rotation)) - bounds.x - bounds.width) * Math.tan(rotation) + fm.getHeight())); 
        }          
        xx = anchor.x - wAdjusted;
        yy = bounds.y + (int)Math.abs(getPreferredSize(fm).width * Math.sin(rotation)) - adj;
        g2.rotate(rotation, xx, yy);
      }        
                                      
      for(int i = 0; i < lines.length; i++)
      {
        if(lines[i] == null) 
          continue;

        String line = lines[i];
        int textWidth = 0;
        
        if (System.getProperty("java.version").compareTo("1.4") < 0) 
          textWidth = SpecialSymbols.getStringWidth(fm, lines[i]);
        else 
          textWidth = fm.stringWidth(lines[i]);
          
        int w = getPreferredSize(fm).width;
        int adjustX = 0;
        int leftLimit = bounds.x;
        int rightLimit = bounds.x + w;          
        // Horizontal range each line covers after rotation; line i is offset by i line heights
        // times |sin θ|.
        if (rotation > 0) {
          leftLimit = anchor.x - (int)Math.abs((i + 1) * fm.getHeight() * Math.sin(rotation));
          rightLimit = anchor.x - (int)Math.abs(i * fm.getHeight() * Math.sin(rotation)) + wAdjusted;                        
        } else if (rotation < 0) {
          leftLimit = anchor.x + (int)Math.abs(i * fm.getHeight() * Math.sin(rotation)) - wAdjusted;
          rightLimit = anchor.x + (int)Math.abs((i + 1) * fm.getHeight() * Math.sin(rotation));
          // Skips a line lying wholly right of the rectangle.
          if (rightLimit >= bounds.x + bounds.width && rightLimit - wAdjusted >= bounds.x + bounds.width) 
            continue;              
        }
         
        // -- cut the part of the image starting from left
        if (bounds.x > leftLimit)
          adjustX += (int) ((bounds.x - leftLimit) / Math.cos(rotation)); 
        
        // Horizontal cuts become distances along the rotated baseline by dividing by cos θ, e.g.
        // 10 px at θ = π/3 gives 20 px. The left cut shifts the start, and both cuts shorten the
        // usable width.
        if (bounds.x + bounds.width < rightLimit)
          w -= (int)((rightLimit - bounds.x - bounds.width) / Math.cos(rotation));          
          
        w -= adjustX; // -- adjust for the part of the image cut from the left
        
        // Lines wider than the usable width are shortened to fit.
        if(textWidth > w)
        {
          line = truncateToWidth(line, fm, w);
          if (System.getProperty("java.version").compareTo("1.4") < 0) 
            textWidth = SpecialSymbols.getStringWidth(fm, line);
          else 
            textWidth = fm.stringWidth(line);                        
        }
    
        // A line is skipped when no width is left or it still reaches past the painter's width.
        if(textWidth + adjustX > getPreferredSize(fm).width || w <= 0) 
          continue;          
        
        int yPos = yy + i * fm.getHeight() + fm.getAscent();
        // Centers the text in the usable width after the left cut.
        int xPos = xx + adjustX + w / 2 - (textWidth / 2);
        
        if (g2 != null)                     
          g2.drawString(line, xPos, yPos);
        else 
          g.drawString(line, xPos, yPos);            
      }
      // Rotating back about the same pivot restores the transform for the next label.
      if (rotation > 0 && g2 != null) {
        g2.rotate(-rotation, xx, yy);
      }
      else if (rotation < 0 && g2 != null) {
        g2.rotate(-rotation, xx, yy);
      }
    }    

    /**
     * Keeps the longest prefix whose width plus the ellipsis stays below maxWidth, then appends
     * the ellipsis when truncate is set. E.g. max 30 and an ellipsis of 9 keep characters while
     * the prefix stays under 21. Text that fits is returned as a copy, and the result can be the
     * ellipsis alone.
     */
    private String truncateToWidth(String text, FontMetrics fm, int maxWidth)
    {
      String result = "";
    
      if (text.length() == 0 || fm.stringWidth(text) <= maxWidth)
        return new String(text);
      
      int textWidth = 0;
      if (truncate)
        textWidth = fm.stringWidth(ellipsisText);
      
      boolean constructing = true;
    
      for(int i = 0; i < text.length() && constructing; i++)
      {
        String ch = text.substring(i, i + 1);
    
        if(fm.stringWidth(result.concat(ch)) + textWidth < maxWidth)
          result = result.concat(ch);
        else
          constructing = false;
      }
    
      if (truncate)
        return result.concat(ellipsisText);
      else
        return result;
    }
  }


}
