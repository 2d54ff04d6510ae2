/*
 * Scrollable horizontal chart axis that draws time labels in stacked rows, one row per nested
 * sub-scale. The constructor copies visibility and label placement from the format options and,
 * for a PSTimeAxisMapper, installs custom scales. prepare measures the row height from the font,
 * and autoSize runs while relayoutNeeded is set to narrow the view range until the finest scale's
 * labels fit their bins. drawLabels walks the scales from coarse to fine, draws ticks and collects
 * Label objects, then hands the labels to the layouter and paints them.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.reports.PSTimeAxisMapper.PSTimeScale;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.monarch.chart.AxisScale;
import lt.monarch.chart.Projector;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.LinearLabelLayouter;
import lt.monarch.chart.chart2D.MultiLineLabelLayouter;
import lt.monarch.chart.chart2D.Point2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.util.TextLabelBase;
import lt.monarch.util.ObjectArray;

@SuppressWarnings("deprecation")
public class Axis2DTimeScale extends ScrollableAxis2DX implements MChartProvider.AutoSizingAxis
{
   public Axis2DTimeScale(ScrollableAxisMapper timeMapper, AxisFormatInfo.WithRowOptions cfg)
   {
      super(timeMapper);
      this.options = cfg;
      // An invisible axis never asks for the autoSize pass. alignTop makes drawLabels stack the
      // rows upward and shift label boxes above the axis.
      relayoutNeeded = cfg.visible;
      alignTop = cfg.hideLabels;

      if (timeMapper instanceof PSTimeAxisMapper)
      {
         // The mapper keeps its own scales when the option list is null or empty.
         if (cfg.timeScales != null && !cfg.timeScales.isEmpty())
             ((PSTimeAxisMapper)timeMapper).setCustomScales(cfg.timeScales);
      }
   }

   public AxisFormatInfo.WithRowOptions options;

   /**
    * Used as the row height until prepare measures the font.
    */
   public int rowHeight = 15;

   @Override
   public void prepare(Graphics g)
   {
      super.prepare(g);
      try
      {
         // Ascent plus 4 pixels of padding; any Throwable while measuring falls back to 15.
         rowHeight = g.getFontMetrics(getFont()).getAscent() + 4;
      }
      catch (Throwable t)
      {
         rowHeight = 15;
      }
   }

   public int getHeight()
   {
      // One row per level plus one more: maxRowCount 2 with a row height of 15 gives 45.
      return rowHeight * (maxRowCount + 1);
   }

   /* 
    * AutoResize for time scale
    */
   @Override
   public boolean needsResize()
   {
      return relayoutNeeded;
   }

   /**
    * Cleared at the end of autoSize, so the resize runs once per request.
    */
   public boolean relayoutNeeded;

   @Override
   public void autoSize(Graphics g, Rectangle bounds)
   {
      AxisScale scale = mapper.getScale();

      // Descends to the finest scale, the last one in the sub-scale chain.
      while (scale.getSubScale() != null)
         scale = scale.getSubScale();

      Font font = getFont();
      FontMetrics fm = g.getFontMetrics(font);

      Projector projector = chart().projector();

      Point2D p1 = new Point2D(0, 0);
      Point p1s = new Point();

      // kft ends as the smallest ratio of bin width to label width (label width includes 4 pixels
      // of spacing), capped at 1. A 60-pixel label in a 30-pixel bin gives 0.5. The loop skips the
      // last mark and casts to PSTimeScale, so the finest scale must be one.
      double kft = 1.0;
      final int spacing = 4;
      for (int j = 0; j < scale.getMarkCount() - 1; j++)
      {
         double stringLength = fm.stringWidth(scale.getLabelAt(j, chart().getLocale()));
         stringLength += spacing;

         //	spacing so labels dont touch each other
         p1.x = ((PSTimeScale) scale).getBinStartPosition(j);
         projector.project(p1, p1s);
         int x1 = p1s.x;
         p1.x += ((PSTimeScale) scale).getBinWidth(j);
         projector.project(p1, p1s);
         int x2 = p1s.x;
         double rectLength = x2 - x1;

         if (stringLength * kft > rectLength)
            kft = rectLength / stringLength;

      }
      // Only when some label does not fit is the mapper's view range narrowed to run from 0 to
      // kft.
      if (kft < 1.0)
      {
         ((ScrollableAxisMapper) getMapper()).getViewRange().setRange(0, kft);
      }
      relayoutNeeded = false;
   }

   @SuppressWarnings(
   {
      "unchecked", "ManualArrayCopy"
   })
   public void drawLabels(Graphics g, LinearLabelLayouter layouter)
   {
      // Rotated labels with a multi-line layouter are not drawn by this method.
      if (layouter instanceof MultiLineLabelLayouter && labelRotation != 0.0)
      {
         return;
      }

      Font bigFont = getFont();
      Font smallFont = getFont(); //changing to bigger font to markers at month boundaries...
      FontMetrics fm = g.getFontMetrics(smallFont);
      // Ticks are as tall as a space in the label font, capped at 10 pixels.
      int tickHeight = Math.min(fm.stringWidth(" "), 10); //p_actually, maxTickSize..

      chart().validate(g);
      // Tick colour falls back to the general foreground when no tick colour is set.
      g.setColor((style.getForeground("ticks") == null) ? style.getForeground() : style.getForeground("ticks"));

      ObjectArray allLabels = new ObjectArray();

      Point scaleLabelPos = new Point();
      Point2D p1 = new Point2D(0, 0);
      Point2D p0 = new Point2D(0, 0);
      Point2D p1u = new Point2D(0, 0);
      p1.set(0.0, 0.0);
      Point p1s = new Point();
      Projector projector = chart().projector();
      // p0s and p1us are the screen positions of chart coordinates 0 and 1, the visible ends of
      // the axis; labels and ticks outside them are skipped.
      Point p0s = projector.project(p0.set(0, 0));
      Point p1us = projector.project(p1u.set(1, 1));
      Rectangle viewport = getBounds();

      int oldCount = 0;
      boolean markersOverlaps = false;

      AxisScale scale = mapper.getScale();

      int maxLevel = layouter.getMaxLevel();
      int base = 0;
      int level = 1;

      // base counts the scales available, up to maxLevel, so layoutLevel = base - level reverses
      // the rows: with base 3, levels 1, 2, 3 map to rows 2, 1, 0. Without alignTop the rows are
      // 0, 1, 2.
      if (alignTop)
      {
         while (scale != null && base < maxLevel)
         {
            level++;
            base++;
            scale = scale.getSubScale();
         }
         level = 1;
      }

      scale = mapper.getScale();

      for (; scale != null && level <= maxLevel; scale = scale.getSubScale(), level++)
      {
         int layoutLevel = level - 1;
         if (alignTop)
         {
            layoutLevel = base - level;
         }

         //	skip scales whose labels would overlap
         if ((double) (p1us.x - p0s.x) / (scale.getMarkCount() + 1) < 1)
            continue; // ===>

         if (oldCount != 0 && scale.getMarkCount() > oldCount + 2)
            markersOverlaps = true;

         // The halving carries over, so each further overlapping scale halves the tick height
         // again, down to 1 pixel.
         if (markersOverlaps)
         {
            tickHeight = tickHeight / 2;
         }
         if (tickHeight <= 1)
            tickHeight = 1;

         finestVisibleScale = scale;
        
         int countMarkers = 0;
         int lastX = p0s.x;
         int labelWidth = viewport.x - p0s.x + viewport.width;
         
         // For a time scale the label box spans the projected bin, and the label is made only if
         // the bin overlaps the visible range, trimmed to the bin width. For other scales the
         // label is kept only if its mark lies strictly inside the axis, and the box starts at the
         // axis origin and runs to the viewport's right edge.
         for (int j = scale.getMarkCount() - 1; j >= 0; j--) // reverse order
         {
            String label = null;
            
            if (scale instanceof PSTimeScale)
            {
               p1.x = ((PSTimeScale) scale).getBinStartPosition(j);
               projector.project(p1, p1s);
               lastX = p1s.x;
               p1.x += ((PSTimeScale) scale).getBinWidth(j);
               projector.project(p1, p1s);
               labelWidth = p1s.x - lastX;

               if (lastX < p1us.x && p1s.x > p0s.x)
               {
                  // trimming is allowed ... 
                  label = ((PSTimeScale) scale).getLabelWithMetrics(j, chart().getLocale(), labelWidth, fm);
                  
                  // Setting label position.
                  p1.x = scale.mapMark(j);
                  projector.project(p1, scaleLabelPos);
               }
            }
            else
            {
               p1.x = scale.mapMark(j);
               projector.project(p1, scaleLabelPos);

               if (scaleLabelPos.x < p1us.x && scaleLabelPos.x > p0s.x)
               {
                  label = scale.getLabelAt(j, chart().getLocale());
               }

            }
            int h = 0;
            // With alignTop the label box is moved up by the full viewport height.
            if (this.alignTop)
               h = viewport.height;
            if (label != null)
            {
               allLabels.addElement(createLabel(g, layoutLevel, scaleLabelPos, smallFont, label,
                                                new Rectangle(lastX, viewport.y - h, labelWidth, viewport.height), getDrawDots()));

               // labels dilation : if time scale (if exists) showing base units.
               boolean showTicks = true;
               if (scale instanceof PSTimeScale)
               {
                  // On a time scale only base-unit marks get ticks and count as markers; other
                  // scales tick every label.
                  showTicks = ((PSTimeScale) scale).isBaseUnit();
               }

               if (showTicks)
               {
                  // rendering ticks
                  if (scaleLabelPos.x > p0s.x && scaleLabelPos.x < p1us.x)
                     if (getTickOrientation() == 0)
                        g.drawLine(scaleLabelPos.x, viewport.y, scaleLabelPos.x, viewport.y + tickHeight);
                     else
                        g.drawLine(scaleLabelPos.x, viewport.y, scaleLabelPos.x, viewport.y - tickHeight);
                  countMarkers++;
               }
            }
         }

         // Set when this scale drew more markers than the previous one, unless the previous drew
         // none and this drew just one; it drives tick halving for the next scale.
         markersOverlaps = countMarkers > oldCount && (oldCount != 0 || countMarkers > 1);

         oldCount = countMarkers;

         if (countMarkers > 2)
            smallFont = bigFont;
      }

      // The layouter positions the collected labels through their start, end and move methods
      // before they are painted.
      Label[] texts = new Label[allLabels.size()];
      allLabels.toArray((Object[]) texts);

      layouter.layout(texts);

      if (layouter instanceof MultiLineLabelLayouter)
      {
      }

      g.setColor(style.getForeground("label"));

      for (int i = 0; i < texts.length; i++)
      {
         if (texts[i] != null && texts[i].level == maxLevel)
         {
            texts[i].setFont(bigFont);
         }

         if (texts[i] != null)
         {
            texts[i].paint(g);
         }
      }
   }

   /**
    * The label box is ascent plus 4 pixels tall and sits 1 pixel below bounds.y; with alignTop it
    * drops another ascent plus 4. An ascent of 11 gives a 15-pixel box at offset 1, or 16 with
    * alignTop.
    */
   private Label createLabel(Graphics g, int layoutLevel, Point scaleLabelPos, Font bigFont, String label, Rectangle bounds, boolean fTruncate)
   {
      FontMetrics fm = g.getFontMetrics(bigFont);
      int topOffset = 0;
      if (alignTop)
         topOffset = fm.getAscent() + 4;
 
      return (new Label(layoutLevel, new Rectangle(bounds.x, bounds.y + 1 + topOffset, bounds.width, fm.getAscent() + 4), 
                        bigFont, label, fTruncate));
   }

   /**
    * A text box the layouter moves by its centre and edges; paint outlines the box and draws the
    * text centred, cut down to preferredWidth.
    */
   private static class Label extends TextLabelBase implements LinearLabelLayouter.Label
   {

      public int level;
      public Rectangle bounds;
      public Font font;

      public String text;
      /**
       * The layouter may narrow this through setPreferredWidth, which changes where truncateText
       * cuts.
       */
      public int preferredWidth = 0; // defaults to the bounds width
      public int extraWidth = 0;
      public boolean truncate = true;

      public Label(int level, Rectangle bounds, Font font, String text, boolean fTruncate)
      {
         super (text, font);
         this.bounds = bounds;
         this.level = level;
         this.text = text;
         this.font = font;
         this.preferredWidth = bounds.width;
         this.truncate = fTruncate;
      }

      /**
       * drawText reads this field, so a font set after layout takes effect at paint time.
       */
      public void setFont(Font font)
      {
         this.font = font;
      }

      @Override
      public void setPreferredWidth(int preferredWidth)
      {
         this.preferredWidth = preferredWidth;
      }

      /**
       * Centres the box on x: x = 100 with width 40 puts bounds.x at 80.
       */
      public void moveTo(int x)
      {
         bounds.x = x - bounds.width / 2;
      }

      @Override
      public void moveToY(int y)
      {
         bounds.y = y;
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
         drawText(g, bounds);
      }

      @Override
      public int level()
      {
         return level;
      }

      public int position()
      {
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

      /**
       * Internal method to draw this object on Graphics.
       * @param bounds : bounds to draw the object.
       */
      public void drawText(Graphics g, Rectangle bounds)
      {
         g.setFont(font);
         FontMetrics fm = g.getFontMetrics();

         // truncate if longer than preferredWidth
         String drawLine = truncateText(text, fm, preferredWidth);
         
          g.drawRect (bounds.x, bounds.y, bounds.width, bounds.height); 

         // Text is centred horizontally with a 1-pixel nudge, and the baseline sits at (ascent +
         // height - descent) / 2: ascent 11, descent 3 and height 15 put it 11 pixels below the
         // top.
         g.drawString(drawLine, bounds.x + (bounds.width - fm.stringWidth(drawLine)) / 2 + 1, bounds.y + (fm.getAscent() + bounds.height - fm.getDescent()) / 2);
      }

      /**
       * Returns the text unchanged when it is empty or fits. With truncate set, the width of "..."
       * is reserved first, and an empty string is returned if even that does not fit; the prefix
       * then grows while it still fits and is capped at length - 1 characters. With 6-pixel
       * characters, a 9-pixel "..." and a width of 30, three characters fit (18 + 9 = 27) but four
       * do not (33), giving "abc...". Without truncate nothing is reserved and no suffix is added.
       */
      public String truncateText(String text, FontMetrics fm, int preferredWidth)
      {
         if (text.length() == 0 || fm.stringWidth(text) <= preferredWidth)
            return text;
         int textWidth = 0;
         if (truncate)
         {
            textWidth = fm.stringWidth("...");
            if (textWidth > preferredWidth)
               return "";
         }
         char text1[] = text.toCharArray();
         int i = 0;
         
         while (i < text.length() - 1)
         {
            int charsWidth = fm.charsWidth(text1, 0, i + 1);
            if (charsWidth + textWidth <= preferredWidth)
               i++;
            else
               break;
         }
         
         String truncated = text.substring(0, i);
         if (truncate)
            truncated += "...";
         return truncated;
      }

      public Polygon fullLabelArea()
      {
         return null;
      }
   }

}
