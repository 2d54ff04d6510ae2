/*
 * Draws a chart's plot-area background. It fills the normalized unit square with a solid colour or
 * a two-colour gradient, outlines it, and draws horizontal and vertical grid lines from the axis
 * scales and an optional styled line. setLineStyle may set minDate and maxDate from date axis
 * ranges. draw maps those dates to a straight line in normalized space and stops grid lines where
 * they meet it. All fields are public and read on each draw.
 */
package com.selsaza.psnext.reports;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Date;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.Grid;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;
import lt.monarch.chart.mapper.DateAxisMapper;
import lt.monarch.chart.util.Graphics2DFallback;

public class GradientGrid extends Grid {

  /**
   * Grid lines for an axis are enabled only when requested and that axis has a mapper, so draw can
   * use the mapper of any enabled axis without a null check.
   */
  public GradientGrid(final Color gradientColor, final int gradientDirection, final PlaneMapper anyMapper, final AxisMapper anyXAxisMapper, final AxisMapper anyYAxisMapper, final boolean drawXGrid, final boolean drawYGrid) {
    super(anyMapper, anyXAxisMapper, anyYAxisMapper);

    this.gradientColor = gradientColor;
    this.gradientDirection = gradientDirection;

    xGridEnabled = drawXGrid && anyXAxisMapper != null;
    yGridEnabled = drawYGrid && anyYAxisMapper != null;
  }

  public GradientGrid(final PlaneMapper anyMapper, final AxisMapper anyXAxisMapper, final AxisMapper anyYAxisMapper, final boolean drawXGrid, final boolean drawYGrid) {
    this(null, -1, anyMapper, anyXAxisMapper, anyYAxisMapper, drawXGrid, drawYGrid);
  }

  /**
   * Reports no y mapper while y grid lines are off, even if one was passed to the constructor.
   */
  public AxisMapper getYMapper() {
    return yGridEnabled ? super.yMapper : null;
  }

  public AxisMapper getXMapper() {
    return xGridEnabled ? super.xMapper : null;
  }

  /**
   * Accepts style indexes from -1 (a solid BasicStroke) up to the last dash stroke. Any other
   * index returns before lineColor or lineStyleIndex change. With keepInGraphRange and a date y
   * axis, the y range is combined with the x axis dates to give the date line's end points.
   */
  public void setLineStyle(Color anyLineColor, final int aLineStyleIndex, final boolean keepInGraphRange) {
    if (aLineStyleIndex < -1 || aLineStyleIndex >= chartGenerator.dashStrokes.length) {
      anyLineColor = null;
      return;
    }
    lineColor = anyLineColor;
    lineStyleIndex = aLineStyleIndex;
    if (keepInGraphRange && super.yMapper instanceof DateAxisMapper) {
      final Date minGridConstraint = ((DateAxisMapper)super.yMapper).getRange().getMinimum();
      final Date maxGridConstraint = ((DateAxisMapper)super.yMapper).getRange().getMaximum();
      Date minXConstraint = null;
      Date maxXConstraint = null;
      if (super.xMapper instanceof DateAxisMapper) {
        minXConstraint = ((DateAxisMapper)super.xMapper).getRange().getMinimum();
        maxXConstraint = ((DateAxisMapper)super.xMapper).getRange().getMaximum();
      }
      else if (super.xMapper instanceof PSTimeAxisMapper) {
        minXConstraint = ((PSTimeAxisMapper)super.xMapper).getStartDate();
        maxXConstraint = ((PSTimeAxisMapper)super.xMapper).getEndDate();
      }
      // An x axis that is neither a DateAxisMapper nor a PSTimeAxisMapper has no dates, so no
      // bounds are set; otherwise the bounds keep the earlier of the two minimums and the later of
      // the two maximums.
      if (minXConstraint != null) {
        minDate = minXConstraint.getTime() < minGridConstraint.getTime() ? minXConstraint : minGridConstraint;
        maxDate = maxXConstraint.getTime() > maxGridConstraint.getTime() ? maxXConstraint : maxGridConstraint;
      }
    }
  }

  /**
   * Paints in a fixed order: fill, outline, y grid, x grid, then the date line, so later strokes
   * sit on the fill. The x grid and date line strokes are restored afterwards.
   */
  public void draw(final Graphics g) {
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

    // Draft mode turns antialiasing off after the style's hints are applied, so it wins over them.
    if (chart().isDraftMode()) {
      Graphics2DFallback.strategy.setAntialiasing(g, false);
    }
    final Color fillColor = getFillColor();
    final Object oldStroke = style.getStroke();
    Graphics2DFallback.strategy.setStroke(g, oldStroke);
    final Projector projector = getProjector();
    // This one NormalizedPoint is handed to every later three-argument map call here.
    final NormalizedPoint p = super.mapper.map(0.0, 0.0);
    final Point pointA = projector.project(super.mapper.map(0.0, 0.0, p));
    final Point pointB = projector.project(super.mapper.map(0.0, 1.0, p));
    final Point pointC = projector.project(super.mapper.map(1.0, 1.0, p));
    final Point pointD = projector.project(super.mapper.map(1.0, 0.0, p));
    // Corners go (0,0), (0,1), (1,1), (1,0) in normalized units, so the polygon traces the border
    // without crossing itself.
    final Polygon rect = new Polygon();
    rect.addPoint(pointA.x, pointA.y);
    rect.addPoint(pointB.x, pointB.y);
    rect.addPoint(pointC.x, pointC.y);
    rect.addPoint(pointD.x, pointD.y);
    // The gradient starts at B, normalized (0,1), in the fill colour. Direction 0 ends at C (1,1),
    // 1 ends at A (0,0), and any other value ends at D (1,0). linearGradient is passed as the
    // cyclic flag, so the paint is cyclic.
    if (gradientColor != null && fillColor != null && gradientDirection != -1) {
      final boolean linearGradient = true;
      final Color color1 = fillColor;
      final Color color2 = gradientColor;
      Point point1 = null;
      if (gradientDirection == 0) {
        point1 = pointC;
      }
      else if (gradientDirection == 1) {
        point1 = pointA;
      }
      else {
        point1 = pointD;
      }
      new GradientFill(g, pointB, color1, point1, color2, linearGradient, rect);
    }
    else if (fillColor != null) {
      // The style's composite is applied only to the solid fill and reset to null at once, so grid
      // lines are drawn without it.
      Graphics2DFallback.strategy.setComposite(g, this.style.getComposite());
      g.setColor(fillColor);
      g.fillPolygon(rect);
      Graphics2DFallback.strategy.setComposite(g, null);
    }
    if (this.style.getFlag("grid", "outline") == 1) {
      g.setColor(getGridColor());
      g.drawPolygon(rect);
    }
    final Point pointLine1 = new Point();
    final Point pointLine2 = new Point();
    g.setColor(getGridColor());
    double minY = 0.0;
    double maxY = 1.0;
    double minX = 0.0;
    double maxX = 1.0;
    double lineSlope = 0.0;
    double lineIntersect = 0.0;
    // line through the min/max dates in normalized coordinates; grid lines are clipped against it
    if (minDate != null && maxDate != null) {
      minY = super.yMapper.map(minDate);
      maxY = super.yMapper.map(maxDate);
      minX = super.xMapper.map(minDate);
      maxX = super.xMapper.map(maxDate);
      // With equal y values, slope and intercept stay 0. Example: minX 0.0, minY 0.2, maxX 0.6,
      // maxY 0.8 give slope 1.0 and intercept 0.2.
      if (maxY != minY) {
        lineSlope = (maxY - minY) / (maxX - minX);
        lineIntersect = maxY - lineSlope * maxX;
      }
    }
    // Draws the top y scale, then descends into sub-scales only while the current level has five
    // marks or fewer and yDepth allows another level.
    if (yGridEnabled) {
      AxisScale scale = super.yMapper.getScale();
      int depth = 0;
      while (depth < super.yDepth && scale != null) {
        final int markCount = scale.getMarkCount() - 1;
        for (int i = markCount; i >= 0; --i) {
          final double x = scale.mapMark(i);
          if (!(x < 0.0) && !(x > 1.0)) {
            // A horizontal line runs from x 0 to where it meets the date line, clamped to [0, 1].
            // With slope 1.0 and intercept 0.2, a mark at 0.5 stops at x 0.3. A zero slope would
            // divide by zero, so the line is then drawn full width.
            double limitedMaxX = Math.min(1.0, Math.max(0.0, (x - lineIntersect) / lineSlope));
            if (lineSlope == 0.0) {
              limitedMaxX = 1.0;
            }
            projector.project(super.mapper.map(0.0, x, p), pointLine1);
            projector.project(super.mapper.map(limitedMaxX, x, p), pointLine2);
            g.drawLine(pointLine1.x, pointLine1.y, pointLine2.x, pointLine2.y);
          }
        }
        if (scale.getMarkCount() > 5 || depth + 1 == super.yDepth) {
          break;
        }
        scale = scale.getSubScale();
        ++depth;
      }
    }
    if (xGridEnabled) {
      final Stroke oldStroke2 = ((Graphics2D)g).getStroke();
      AxisScale xscale = super.xMapper.getScale();
      // start from the finest time scale
      if (xscale instanceof PSTimeAxisMapper.PSTimeScale) {
        PSTimeAxisMapper.PSTimeScale timeScale = (PSTimeAxisMapper.PSTimeScale)xscale;
        while (true) {
          timeScale = (PSTimeAxisMapper.PSTimeScale)timeScale.getSubScale();
          if (timeScale == null) {
            break;
          }
          xscale = timeScale;
        }
      }
      int depth2 = 0;
      while (depth2 < super.xDepth && xscale != null) {
        if (xscale instanceof PSTimeAxisMapper.PSTimeScale) {
          ((PSTimeAxisMapper.PSTimeScale)xscale).applyStroke((Graphics2D)g, depth2);
        }
        final int markCount2 = xscale.getMarkCount() - 1;
        for (int i2 = markCount2; i2 >= 0; --i2) {
          final double x2 = (xscale instanceof PSTimeAxisMapper.PSTimeScale) ? ((PSTimeAxisMapper.PSTimeScale)xscale).markPosition(i2) : xscale.mapMark(i2);
          if (!(x2 < 0.0) && !(x2 > 1.0)) {
            double y;
            // When slope and intercept are both 0, as without dates, vertical lines start at y 0.
            // Otherwise they start at the date line and run to y 1: x 0.3 with slope 1.0 and
            // intercept 0.2 starts at y 0.5.
            if (lineSlope == 0.0 && lineIntersect == 0.0) {
              y = 0.0;
            }
            else {
              y = Math.min(1.0, Math.max(lineSlope * x2 + lineIntersect, 0.0));
            }
            projector.project(super.mapper.map(x2, y, p), pointLine1);
            projector.project(super.mapper.map(x2, 1.0, p), pointLine2);
            g.drawLine(pointLine1.x, pointLine1.y, pointLine2.x, pointLine2.y);
          }
        }
        if (xscale.getMarkCount() > 5 || depth2 + 1 == super.xDepth) {
          break;
        }
        xscale = xscale.getSubScale();
        ++depth2;
      }
      ((Graphics2D)g).setStroke(oldStroke2);
    }
    // Without dates the line goes corner to corner, normalized (0,0) to (1,1). With dates, its
    // ends are clamped in screen pixels to the projected (0,0) and (1,1) corners, and the other
    // coordinate is recomputed from the line equation. Clamping is skipped when minY equals maxY.
    if (lineColor != null) {
      final Stroke oldStroke3 = ((Graphics2D)g).getStroke();
      projector.project(super.mapper.map(minX, minY, p), pointLine1);
      projector.project(super.mapper.map(maxX, maxY, p), pointLine2);
      if (minDate != null && maxDate != null) {
        final Point maxMax = new Point();
        final Point minMin = new Point();
        projector.project(super.mapper.map(0.0, 0.0, p), minMin);
        projector.project(super.mapper.map(1.0, 1.0, p), maxMax);
        // clip the line to the plot area in screen coordinates
        if (maxY != minY) {
          final double lessSlope = (pointLine1.getY() - pointLine2.getY()) / (pointLine1.getX() - pointLine2.getX());
          final double lessIntercept = pointLine1.getY() - lessSlope * pointLine1.getX();
          if (pointLine1.x < minMin.x) {
            pointLine1.x = minMin.x;
            pointLine1.y = (int)(lessSlope * pointLine1.getX() + lessIntercept);
          }
          if (pointLine2.x > maxMax.x) {
            pointLine2.x = maxMax.x;
            pointLine2.y = (int)(lessSlope * pointLine2.getX() + lessIntercept);
          }
          if (pointLine1.y > minMin.y) {
            pointLine1.y = minMin.y;
            pointLine1.x = (int)((pointLine1.getY() - lessIntercept) / lessSlope);
          }
          if (pointLine2.y < maxMax.y) {
            pointLine2.y = maxMax.y;
            pointLine2.x = (int)((pointLine2.getY() - lessIntercept) / lessSlope);
          }
        }
      }
      if (lineStyleIndex >= 0) {
        ((Graphics2D)g).setStroke(chartGenerator.dashStrokes[lineStyleIndex]);
      }
      else {
        ((Graphics2D)g).setStroke(new BasicStroke());
      }
      g.setColor(lineColor);
      g.drawLine(pointLine1.x, pointLine1.y, pointLine2.x, pointLine2.y);
      ((Graphics2D)g).setStroke(oldStroke3);
    }
  }

  /**
   * Paints the shape during construction, saving and restoring the Graphics2D paint; the object
   * itself holds nothing.
   */
  private class GradientFill {
    public GradientFill(final Graphics g, final Point startPoint, final Color startColor, final Point endpoint, final Color endColor, final boolean cyclic, final Shape shape) {
      final Graphics2D g2 = (Graphics2D)g;
      final Paint oldP = g2.getPaint();
      g2.setPaint(new GradientPaint(startPoint, startColor, endpoint, endColor, cyclic));
      g2.fill(shape);
      g2.setPaint(oldP);
    }
  }

  public Color gradientColor;
  /**
   * -1 disables the gradient; draw shows how 0, 1 and other values pick the end corner.
   */
  public int gradientDirection = -1;
  public Color lineColor = null;
  public int lineStyleIndex;
  /**
   * Set only by setLineStyle; draw maps them onto the axes only when both are non-null.
   */
  public Object minDate;
  public Object maxDate;
  public boolean yGridEnabled;
  public boolean xGridEnabled;
}
