package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * This class provides functionality to draw a bar on a graphics context.
 * Additional subclasses provide for more customized drawing.
 *
 */
public abstract class BarDrawer implements
                                ColorDrawer,
                                Externalizable,
                                MutableBorderColor {
  public static final long serialVersionUID = 1L;

  //be careful to maintain serization versions

  /** The primary draw color. */
  private Color fillColor;

  /** The border draw color. */
  private Color borderColor;
  private boolean rounded;
  
  /**
   * Creates a <code>BarDrawer</code> with a specified primary color and
   * border color.
   *
   * @param fillColor the fillColor
   * @param borderColor the border color
   * @param rounded whether the bar corners are cut off
   */
  public BarDrawer(Color fillColor, Color borderColor, boolean rounded) {
    this.fillColor = fillColor;
    this.borderColor = borderColor;
    this.rounded = rounded;
  }
  
  /**
   * Returns a clone of this <code>BarDrawer</code>.
   *
   * @return a clone of this <code>BarDrawer</code>
   */
  public abstract Object clone();

  /**
   * Compares this <code>BarDrawer</code> against the specified object.
   * Returns true if the objects are the same. Two <code>BarDrawer</code>
   * are the same if they have the same rounding and identical draw colors.
   *
   * @return true if the objects are the same; false otherwise
   */
  public boolean equals(Object obj) {
    // Drawers of different subclasses can compare equal here; each subclass adds its own
    // instanceof check. The fill color is dereferenced, while a null border color matches only
    // another null border color.
    if (obj instanceof BarDrawer) {
      BarDrawer barDrawer = (BarDrawer)obj;
      if (rounded == barDrawer.rounded) {
      
        if (fillColor.equals(barDrawer.fillColor)) {
          if (borderColor == null) {
            return barDrawer.borderColor == null;
          } else {
            return borderColor.equals(barDrawer.borderColor);
          }
        }
      }
    }
    return false;
  }

  //---- Externalizable state persistence operations ----

  /**
   * Save the object state.
   *
   * @param out object output stream
   * @exception IOException output IO error
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Format version 1: fill color, border color, then the rounded flag. Subclasses nest this
    // whole block, including this int, inside their own format.
    out.writeInt(1);
    out.writeObject(fillColor);
    out.writeObject(borderColor);
    out.writeBoolean(rounded);
  };

  /**
   * Restore the object state.
   *
   * @param in object input stream
   * @exception IOException input IO error
   * @exception ClassNotFoundException classes not found error
   */
  public void readExternal(ObjectInput in) throws IOException,
                                                   ClassNotFoundException {
    // Version 0 streams end after the two colors, so rounded is read only from version 1 on and
    // defaults to false before that. The field order here must stay in step with writeExternal.
    int version = in.readInt();
    setFillColor((Color)in.readObject());
    borderColor = (Color)in.readObject();
    if (version >= 1) {
      rounded = in.readBoolean();
    } else {
      rounded = false;
    }
  };

  public boolean isRounded() {
    return rounded;
  }
  
  public void setRounded(boolean rounded) {
    this.rounded = rounded;
  }

  //---- ColorDrawer implementation ----

  /**
   * Returns the primary fill color.
   *
   * @return which color to use
   */
  public Color getFillColor() {
    return fillColor;
  }


  /**
   * Returns the second gradient color. In this class it is the fill color.
   *
   * @return which color to use
   */
  public Color getGradientColor() {
    return fillColor;
  }

  /**
   * Sets the gradient color in this object. In this class it sets the
   * fill color.
   *
   * @param color which color to use
   */
  public void setGradientColor(final Color color) {
    // In this base class the gradient color and the fill color are the same field.
    fillColor = color;
  }


  /**
   * Sets the main color in this object.
   *
   * @param color which color to use
   */
  public void setFillColor(Color color) {
    fillColor = color;
  }

  /** The drawer's color (ColorDrawer): the fill color. */
  public Color getColor() {
    return getFillColor();
  }

  /** Sets the drawer's color (ColorDrawer): the fill color. */
  public void setColor(Color color) {
    setFillColor(color);
  }

  /**
   * Returns the color used to draw an object border.
   *
   * @return which color to use
   */
  public Color getBorderColor() {
    return borderColor;
  }

  /**
   * Sets the color used to draw an object border.
   *
   * @param color which color to use
   */
  public void setBorderColor(Color color) {
    borderColor = color;
  }

  /**
   * Builds an eight-point outline with each corner cut by a 2-pixel diagonal. For x=0, y=0,
   * width=10, height=6 the points are (0,2), (2,0), (8,0), (10,2), (10,4), (8,6), (2,6), (0,4).
   */
  private Polygon createCornerPolygon(int x, int y, int width, int height) {
    int[] xPoints = new int[8];
    int[] yPoints = new int[8];
    xPoints[0] = x;
    yPoints[0] = y + 2;
    xPoints[1] = x + 2;
    yPoints[1] = y;
    
    xPoints[2] = x + width - 2;
    yPoints[2] = y;
    xPoints[3] = x + width;
    yPoints[3] = y + 2;

    xPoints[4] = x + width;
    yPoints[4] = y + height - 2;
    xPoints[5] = x + width - 2;
    yPoints[5] = y + height;
    
    xPoints[6] = x + 2;
    yPoints[6] = y + height;
    xPoints[7] = x;
    yPoints[7] = y + height - 2;
    
    return new Polygon(xPoints, yPoints, xPoints.length);
  }
  
  public void fillBar(Graphics g, int x, int y, int w, int h) {
    // Corners are cut only when both sides are at least 4, so the two 2-pixel cuts on one side
    // never cross each other; smaller bars fall back to a plain rectangle.
    if (rounded && w >= 4 && h >= 4) {
      // AWT fills cover w by h pixels while outlines cover w+1 by h+1, so the fill is widened by
      // one to match the footprint that outlineBar draws.
      Polygon p = createCornerPolygon(x,y,w+1,h+1);
      g.fillPolygon(p);
    } else {
      g.fillRect(x, y, w+1, h+1);
    }
  }

  public void outlineBar(Graphics g, int x, int y, int w, int h) {
    // Uses the same 4-pixel threshold as fillBar, so the fill and the outline always agree on
    // whether the corners are cut.
    if (rounded && w >= 4 && h >= 4) {
      Polygon p = createCornerPolygon(x,y,w,h);
      g.drawPolygon(p);      
    } else {
      g.drawRect(x, y, w, h);
    }
  }

  /**
   * Returns as string representation of this object.
   *
   * @return a <code>String</code> representation of this object
   */
  public String toString() {
    // Output is the fill and border colors as ARGB hex, separated by a space; an entry is left out
    // when that color is null.
    StringBuffer buf = new StringBuffer();
    if (fillColor != null) {
      buf.append(Integer.toHexString(fillColor.getRGB()));
    }
    if (borderColor != null) {
      if (buf.length() > 0) {
        buf.append(" ");
      }
      buf.append(Integer.toHexString(borderColor.getRGB()));
    }
    return buf.toString();
  }
  
  /**
   * Draws a slash like diagonal line pattern.
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   * @param s the offset of the first line
   */
  public void drawSlashHatch(Graphics g,
                             int x1, int y1,
                             int x2, int y2,
                             int s) {
    // The offset must be in 1..8 because lines are 8 pixels apart; a larger offset would skip the
    // first line.
    Verify.check(s > 0 && s <= 8);
    g.setColor(fillColor);
    // The top-left end walks right along the top edge and then down the right edge; the
    // bottom-left end walks down the left edge and then along the bottom. Each line joins the two,
    // giving "/" strokes. With a 16-pixel tile and s=4 the first line runs from (4,0) to (0,4) and
    // the next from (12,0) to (0,12).
    int lhx = x1 - s;
    int lhy = y1;
    int rhx = x1;
    int rhy = y1 - s;
    while (true) {
      lhx += 8;
      if (lhx > x2) {
        lhy += (lhx - x2);
        lhx = x2;
      }
      rhy += 8;
      if (rhy > y2) {
        rhx += (rhy - y2);
        rhy = y2;
      }
      // The loop stops once either end has run past the bottom-right corner.
      if (rhx > x2 || lhy > y2) {
        break;
      }
      g.drawLine(lhx, lhy, rhx, rhy);
    }
  }

  /**
   * Draws a backslash like diagonal line pattern.
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   * @param s the offset of the first line
   */
  public void drawBackslashHatch(Graphics g,
                                 int x1, int y1,
                                 int x2, int y2,
                                 int s) {
    // Same 1..8 offset rule and 8-pixel spacing as drawSlashHatch.
    Verify.check(s > 0 && s <= 8);
    g.setColor(fillColor);
    // Mirror of the slash walk: one end climbs the left edge and then moves right along the top,
    // the other moves right along the bottom and then climbs the right edge, giving "\" strokes.
    // With a 16-pixel tile and s=4 the first line runs from (0,12) to (4,16).
    int lhx = x1;
    int lhy = y2 + s;
    int rhx = x1 - s;
    int rhy = y2;
    while (true) {
      rhx += 8;
      if (rhx > x2) {
        rhy -= rhx - x2;
        rhx = x2;
      }
      lhy -= 8;
      if (lhy < y1) {
        // lhy is below y1 here, so subtracting the difference moves lhx to the right by the
        // overshoot.
        lhx -= (lhy - y1);
        lhy = y1;
      }
      if (lhx > x2 || rhy < y1) {
        break;
      }
      g.drawLine(lhx, lhy, rhx, rhy);
    }
  }

  /**
   * Draws a horizontal line pattern.
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   */
  public void drawHorizontalLines(Graphics g,
                                  int x1, int y1,
                                  int x2, int y2) {
    g.setColor(fillColor);
    // Lines at y1+2 and then every 4 rows. On a 16-pixel tile these are rows 2, 6, 10 and 14, so
    // the spacing carries on evenly across tile seams.
    for (int y = y1 + 2; y <= y2; y += 4) {
      g.drawLine(x1, y, x2, y);
    }
  }

  /**
   * Draws a vertical line pattern.
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   */
  public void drawVerticalLines(Graphics g,
                                int x1, int y1,
                                int x2, int y2) {
    g.setColor(fillColor);
    // Columns x1+2 and then every 4, which also repeats evenly on a 16-pixel tile.
    for (int x = x1 + 2; x <= x2; x += 4) {
      g.drawLine(x, y1, x, y2);
    }
  }

  /**
   * Paints the bar's interior. Subclasses override this method to
   * have custom variations of painting a bar.
   * <p>
   * This method is meant to be called from within this class and from
   * subclasses only.
   * <p>
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   */
  public void paintInterior(Graphics g,
                            int x1, int y1,
                            int x2, int y2) {

    // default - do nothing

  }

  /**
   * Draws the bar.  This method is part of the ColorDrawer interface.
   */
  public void draw(Graphics g,
                   final int x1, final int y1,
                   final int x2, final int y2) {


    /* NOTE: most subclasses do not implement this method, they inherit the
     * implementation as found here in the base class. In general,
     * subclasses need *not* override this method, but should override the
     * paintInterior method only.
     */
     
     paintBar(g, x1, y1, x2, y2, true);
     
  }

  /**
   * Paints the bar's interior and it's border (unlike the
   * paintInterior method).
   * <p>
   * This method is meant to be called from within this class and from
   * subclasses only.
   * <p>
   *
   * @param g the graphics context
   * @param x1 the left border
   * @param y1 the upper border
   * @param x2 the right border
   * @param y2 the lower border
   * @param clear whether to clip and clear the background first
   */
  public void paintBar(Graphics g,
                       int x1, int y1,
                       int x2, int y2,
                       boolean clear) {

    // get the clip rect - note!! this may be null
    Rectangle clip = g.getClipBounds();

    // the area cleared and painted inside; the border uses the full bounds
    int left = x1;
    int top = y1;
    int right = x2;
    int bottom = y2;

    // clip to the visible area
    if (clear && clip != null) {
      // if off the left or top, do nothing
      if (x2 < clip.x || y2 < clip.y) {
        return;
      }

      // Clip right and bottom are exclusive limits, x + width and y + height.
      final int clipRight = clip.x + clip.width;
      final int clipBottom = clip.y + clip.height;

      // if off the right or bottom, do nothing
      if (x1 > clipRight || y1 > clipBottom) {
        return;
      }

      // chop off the left
      if (x1 < clip.x) {
        left = clip.x;
      }

      // chop off the top
      if (y1 < clip.y) {
        top = clip.y;
      }

      // chop off the right
      if (x2 > clipRight) {
        right = clipRight;
      }

      // chop off the bottom
      if (y2 > clipBottom) {
        bottom = clipBottom;
      }

    }


    // clear what's behind
    if (clear) {
      // Clears with the shared background color so that hatch gaps and gradient areas do not show
      // what was painted before.
      g.setColor(Util.getBackgroundColor());
      fillBar(g, left, top,
                 right - left, bottom - top);
    }

    // paint the inside
    paintInterior(g, left, top, right, bottom);

    // draw the border
    if (borderColor != null) {
      g.setColor(borderColor);
      outlineBar(g, x1, y1,
                    x2 - x1, y2 - y1);
    }

  } // paintBar
  
  /**
   * This class provides a single color solid fill.
   *
   */
  public static class Solid extends BarDrawer {
    public static final long serialVersionUID = 1L;

    /**
     * Create a solid color <code>BarDrawer</code> with the
     * draw colors each set to black.
     */
    public Solid() {
      // The two-argument and no-argument constructors all end up here with rounded set to false.
      this(Color.black, Color.black, false); // black fill as default
    }

    public Solid(final Color fillColor,
                 final Color borderColor) {
      this(fillColor, borderColor, false);
    }
    
    /**
     * Creates a solid color <code>BarDrawer</code> with the
     * specified fill color and border color.
     *
     * @param fillColor the fill color
     * @param borderColor the border color
     * @param rounded whether the bar corners are cut off
     */
    public Solid(final Color fillColor,
                 final Color borderColor,
                 final boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    /**
     * Returns a clone of the <code>Solid</code> bar drawer.
     *
     * @return a clone of the <code>Solid</code> bar drawer
     */
    public Object clone() {
      return new Solid(getFillColor(), getBorderColor(), isRounded());
    }

    /**
     * Compares this <code>Solid</code> bar drawer object against
     * the specified object. Return true if the objects are the same.
     *
     * @return  true if the specified object matches this object;
     *          false, otherwise
     */
    public boolean equals(final Object obj) {
      return (obj instanceof Solid && super.equals(obj));
    }

    /**
     * Draws the <code>Solid</code> object.
     *
     * @param g the graphics context
     * @param x1 left x-position
     * @param y1 upper y-position
     * @param x2 right x-position
     * @param y2 lower y-position
     */
    public void draw(Graphics g,
                     final int x1, final int y1,
                     final int x2, final int y2) {

      // paint the inside
      g.setColor(getFillColor());
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

      // draw the border
      if (getBorderColor() != null) {
        g.setColor(getBorderColor());
        outlineBar(g, x1, y1, x2 - x1, y2 - y1);
      } // if - border

    } // draw

  } // Solid

  //-- hatched backgrounds: extra public classes

  /**
   * The hatched bar is an object which paints an object interior
   * relief image. HatchedBar is abstracted with the
   * subclass supplying the hatch image.
   */
  public static abstract class HatchedBar extends BarDrawer {
    public static final long serialVersionUID = 1L;

    /**
     * A 16x16 tile with a white background and hatch lines in the fill color, repeated across the
     * bar interior.
     */
    public TexturePaint textureFill; // paint w/ 16x16 image

    /**
     * HatchedBar draw'er is designed to vary the bar drawing between
     * basic line hatch crosshatch vertical
     * horizontal and plus types. The background color is white
     * and the hatch color is controlled by <code>fillColor</code>.
     *
     * @param fillColor the <code>fillColor</code> to use
     * @param borderColor the <code>borderColor</code> to use
     * @param rounded whether the bar corners are cut off
     */
    public HatchedBar(Color fillColor,
                      Color borderColor,
                      boolean rounded) {
      super(fillColor, borderColor, rounded);
      // paintHatchTile is called from here, before any subclass constructor body runs, so
      // implementations may rely only on state set by the base constructor, such as the fill
      // color.
      BufferedImage waffleImg =
        new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
      Graphics2D buff = waffleImg.createGraphics();

      // fill it with white
      buff.setColor(Color.WHITE);
      buff.fillRect(0, 0, 16, 16);

      // common method, invoked with buffer view rect of 16 x 16
      paintHatchTile(buff, 16);

      // create using result of paint tile
      textureFill =
        new TexturePaint(waffleImg, new Rectangle(0, 0, 16, 16));

    } // HatchedBar

    /**
     * Paints the hatch portion onto tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public abstract void paintHatchTile(Graphics2D g, int dim);

    /**
     * The tile bakes in the fill color, so each setter rebuilds it after updating the state.
     */
    public void setRounded(boolean rounded) {
      super.setRounded(rounded);
      HatchedBar.this.createWaffleImage();
    }
    
    public void setFillColor(final Color fillColor) {
      super.setFillColor(fillColor);
      HatchedBar.this.createWaffleImage();
    }
    
    public void setBorderColor(final Color borderColor) {
      super.setBorderColor(borderColor);
      HatchedBar.this.createWaffleImage();
    }
    
    /**
     * Create 16x16 pixel hatch.
     * Using this image as a paint texture produces a visual of the hatch
     * pattern and color combination.
     */
    private final void createWaffleImage() {

      final int imgSize = 16; // tile size in pixels

      // new 16x16 image waffle
      BufferedImage waffleImg =
        new BufferedImage(imgSize, imgSize, BufferedImage.TYPE_INT_RGB);
      Graphics2D buff = waffleImg.createGraphics();

      // fill it with white
      buff.setColor(Color.WHITE);
      buff.fillRect(0, 0, imgSize, imgSize);

      // common method to paint tile gfx
      paintHatchTile(buff, imgSize);

      // create using result of paint tile 16x16
      textureFill =
        new TexturePaint(waffleImg, new Rectangle(0, 0, imgSize, imgSize));

    } // createWaffleImage

    /**
     * Paint the interior bar of the draw'er. This custom paint bar
     * code uses the texture of the hatching pattern to draw the bar.
     *
     * @param g the graphics context
     * @param x1 the left border
     * @param y1 the upper border
     * @param x2 the right border
     * @param y2 the lower border
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {

      // Requires a Graphics2D context. The previous paint is restored so that the border color set
      // later by paintBar is not overridden by the texture.
      Graphics2D g2d = (Graphics2D)g;

      // save original paint
      Paint prevPaint = g2d.getPaint();

      g2d.setPaint(textureFill);
      fillBar(g2d, x1, y1, x2 - x1, y2 - y1);

      // set graphics paint back
      g2d.setPaint(prevPaint);
    }
    
  } // HatchedBar(class)

  /**
   * This class provides forward diagonal hatch pattern.
   *
   * @see HatchedBar
   */
  public static class ForeHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    /**
     * Constructs a fore hatch draw's with
     * the <code>fillColor</code> and
     * <code>borderColor</code> set to black.
     */
    public ForeHatch() {
      this(Color.black, Color.black, false);
    }

    public ForeHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }
    
    /**
     * Creates a forward hatch draw's with the
     * specified color fill <code>fillColor</code> and
     * border color.
     *
     * @see HatchedBar
     *
     * @param fillColor the fill color to use
     * @param borderColor the border color to use
     * @param rounded whether the bar corners are cut off
     */
    public ForeHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    /**
     * Paint fore-wards diagonal pattern on tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {
      drawSlashHatch(g, 0, 0, dim, dim, 4);
    }

    public Object clone() {
      return new ForeHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      if (obj instanceof ForeHatch) {
        return super.equals(obj);
      }
      return false;
    }

  } // ForeHatch

  /**
   * This class provides backward diagonal hatch pattern.
   *
   * @see HatchedBar
   */
  public static class BackHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    /**
     * Constructs a back hatch draw's with the
     * <code>fillColor</code> and
     * <code>borderColor</code> set to black.
     */
    public BackHatch() {
      this(Color.black, Color.black, false);
    }

    public BackHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }

    /**
     * Creates a backward hatch draw's with the
     * specified color fill <code>fillColor</code> and
     * border color.
     *
     * @see HatchedBar
     *
     * @param fillColor the fill color to use
     * @param borderColor the border color to use
     * @param rounded whether the bar corners are cut off
     */
    public BackHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    public Object clone() {
      return new BackHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof BackHatch && super.equals(obj));
    }

    /**
     * Paint back-wards diagonal pattern on tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {


      // backwards hatched
      drawBackslashHatch(g, 0, 0, dim, dim, 4);


    } // paintHatchTile

  } // BackHatch

  /**
   * This class provides a cross hatch pattern.
   *
   * @see HatchedBar
   */
  public static class CrossHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    public CrossHatch() {
      this(Color.black, Color.black, false);
    }

    public CrossHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }
    
    /**
     * Creates a cross hatch draw's with the
     * specified color and border color.
     *
     * @param fillColor the fill color to use
     * @param borderColor the border color to use
     * @param rounded whether the bar corners are cut off
     */
    public CrossHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    public Object clone() {
      return new CrossHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof CrossHatch && super.equals(obj));
    }

    /**
     * Paint forward and back hatch lines on same tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {
      int sA = 4; // start spacing is even
      int sB = 4;

      // the odd number adjustment
      if (dim % 2 == 1) {
        sB--;
      }

      // crosshatched
      drawSlashHatch(g, 0, 0, dim, dim, sA);
      drawBackslashHatch(g, 0, 0, dim, dim, sB);

    } // paintHatchTile

  } // CrossHatch

  /**
   * This class provides a horizontal line pattern.
   *
   * @see HatchedBar
   */
  public static class HorzHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    public HorzHatch() {
      this(Color.black, Color.black, false);
    }

    public HorzHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }
    
    /**
     * Creates a horizontal line pattern draw's with the
     * specified color and border color.
     *
     * @param fillColor the fill color to use
     * @param borderColor the border color to use
     * @param rounded whether the bar corners are cut off
     */
    public HorzHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    public Object clone() {
      return new HorzHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof HorzHatch && super.equals(obj));
    }

    /**
     * Paints horizontal lines every fourth row on the tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {
      drawHorizontalLines(g, 0, 0, dim, dim);
    } // paintHatchTile

  } // HorzHatch

  /**
   * This class provides a vertical line pattern.
   *
   * @see HatchedBar
   */
  public static class VertHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    public VertHatch() {
      this(Color.black, Color.black, false);
    }

    public VertHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }

    /**
     * Creates a vertical line pattern draw's with the
     * specified color and border color.
     *
     * @param fillColor the fill color to use
     * @param borderColor the border color to use
     * @param rounded whether the bar corners are cut off
     */
    public VertHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    public Object clone() {
      return new VertHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof VertHatch && super.equals(obj));
    }

    /**
     *  Paint vertical lines every fourth column.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {
      drawVerticalLines(g, 0, 0, dim, dim);
    } // paintHatchTile

  } // VertHatch

  /**
   * This class provides a plus or grid symbol pattern.
   */
  public static class GridHatch extends HatchedBar {
    public static final long serialVersionUID = 1L;

    public GridHatch() {
      this(Color.black, Color.black, false);
    }

    public GridHatch(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, false);
    }

    /**
     * Creates a grid hatch draw's with the
     * specified color fill color and border color.
     *
     * @param fillColor the fill color to use
     * @param borderColor which color to use
     * @param rounded whether the bar corners are cut off
     */
    public GridHatch(Color fillColor, Color borderColor, boolean rounded) {
      super(fillColor, borderColor, rounded);
    }

    public Object clone() {
      return new GridHatch(getFillColor(), getBorderColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof GridHatch && super.equals(obj));
    }

    /**
     * Paints both horizontal and vertical lines on the tile.
     *
     * @param g the graphics context
     * @param dim the size to fill in
     */
    public void paintHatchTile(Graphics2D g, int dim) {

      drawHorizontalLines(g, 0, 0, dim, dim);
      drawVerticalLines(g, 0, 0, dim, dim);

    } // paintHatchTile

  } // GridHatch

  //-- gradient fill methods

  /**
   * Generate a new color which blends the two colors.
   *
   * @param c1 the first color
   * @param c2 the second color
   * @param blend the share of the first color
   * @return the resulting color
   */
  public static Color blendColors(Color c1, Color c2, double blend) {
    // blend is the share of c1, and 1 - blend the share of c2. For example, blending white with
    // black at 0.8 gives about 0.8 gray in each component. Alpha is dropped, so the result is
    // opaque. A blend outside 0..1 can push a component out of range, and the float Color
    // constructor then throws IllegalArgumentException.
    float r = (float)blend;
    float ri = 1 - r;
    float[] compA = new float[3];
    float[] compB = new float[3];
    c1.getColorComponents(compA);
    c2.getColorComponents(compB);
    return new Color(compA[0] * r + compB[0] * ri,
                     compA[1] * r + compB[1] * ri,
                     compA[2] * r + compB[2] * ri);
  } // blendColors

  /**
   * A gradient bar drawer is another image drawer which sets up a
   * accent color which can be drawn as a gradient interior to the bar.
   */
  public abstract static class GradientDrawer extends BarDrawer {
    public static final long serialVersionUID = 1L;

    private Color gradientColor;

    /**
     * Create a <code>GradientDrawer</code> with the
     * <code>fillColor</code> and
     * <code>borderColor</code> set to black and
     * <code>gradientColor</code> to white.
     */
    public GradientDrawer() {
      this(Color.black, Color.black, Color.white, false);
    }

    /** Create a <code>GradientDrawer</code> with the specified colors. */
    public GradientDrawer(Color fillColor,
                          Color borderColor,
                          Color gradientColor,
                          boolean rounded) {
      super(fillColor, borderColor, rounded);
      this.gradientColor = gradientColor;
    }

    /**
     * Also requires the same gradient color. The other object's gradient color is dereferenced, so
     * it must be non-null.
     */
    public boolean equals(final Object obj) {
      return ((obj instanceof GradientDrawer && super.equals(obj) &&
              (((GradientDrawer)obj).gradientColor.
               equals(gradientColor)))) ;
    }

    /**
     * Overrides the base, which reports the fill color as its gradient color.
     */
    public Color getGradientColor() {
      return gradientColor;
    }

    public void setGradientColor(Color gradient) {
      gradientColor = gradient;
    }


    //---- Externalizable state persistence operations ----

    /**
     * Save the object state.
     *
     * @param out object output stream
     * @exception IOException output IO error
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      // Writes this class's version before the nested base block, which brings its own version
      // int, so the stream holds two version numbers in a row.
      out.writeInt(2);
      super.writeExternal(out);
      out.writeObject(gradientColor);
    };

    /**
     * Restore the object state.
     *
     * @param in object input stream
     * @exception IOException input IO error
     * @exception ClassNotFoundException classes not found error
     */
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
      // Streams below version 2 hold the two colors directly with no nested base version, so they
      // are read by hand and rounded keeps its current value. From version 2 the base block is
      // nested after this int. Version 0 carries no gradient color at all.
      int version = in.readInt();
      if (version < 2) {
        setFillColor((Color)in.readObject());
        setBorderColor((Color)in.readObject());
      } else {
        super.readExternal(in);
      }
      if (version > 0) {
        gradientColor = (Color)in.readObject();
      }
    };

  } // GradientDrawer

  /**
   * A shiny bar is another image drawer which sets up a accent
   * color which can be drawn as a gradient interior to the bar.
   */
  public static class Shiny extends GradientDrawer {
    public static final long serialVersionUID = 1L;

    /**
     * Create a <code>Shiny</code> drawer object with the
     * fill color and border color set black, and gradient set to white.
     */
    public Shiny() {
      this(Color.black, Color.black, Color.white, false);
    }

    public Shiny(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, Color.white, false);
    }
      
    public Shiny(Color fillColor, Color borderColor, Color gradientColor) {
      this(fillColor, borderColor, gradientColor, false);
    }
    
    /**
     * Create a <code>Shiny</code> drawer object with the specified
     * fill color, border color, and gradient fill color.
     */
    public Shiny(Color fillColor,
                 Color borderColor,
                 Color gradientColor,
                 boolean rounded) {
      super(fillColor, borderColor, gradientColor, rounded);
    }

    public Object clone() {
      return new Shiny(getFillColor(), getBorderColor(), getGradientColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof Shiny && super.equals(obj));
    } // equals

    /**
     * Paint the interior bar of the of the draw'er. This custom paint bar
     * code draws 2 partial bar images, each at different gradient blend in
     * terms of percentage between the two accent colors.
     *
     * @param g the graphics context
     * @param x1 the left border
     * @param y1 the upper border
     * @param x2 the right border
     * @param y2 the lower border
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {

      // paint the ground color
      g.setColor(getFillColor());
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

      // proportion: percentages for adjusting vertical sizes of top/bot areas

      Color clrTop = BarDrawer.blendColors(getGradientColor(), getFillColor(), .80);
      Color clrMid = BarDrawer.blendColors(getGradientColor(), getFillColor(), .30);
      Color clrBot = getFillColor();

      final float gradientTopBlend = .5f;
      final float gradientBotBlend = .3f;

      // The top band is half the inclusive height and the bottom band 30 percent of it, truncated.
      // For y1=0 and y2=9 that gives 10 rows: a top band of 5 and a bottom band of 3, with the 2
      // rows between them keeping the plain fill.
      final int topHeight =
        (int)(((y2 - y1 + 1) * gradientTopBlend));
      final int botHeight =
        (int)(((y2 - y1 + 1) * gradientBotBlend));

      final GradientPaint gradientPaintTop =
        new GradientPaint(x1,
                          y1,
                          clrTop,
                          x1,
                          y1 + topHeight,
                          clrMid);

      final GradientPaint gradientPaintMid =
        new GradientPaint(x1,
                          y2 - botHeight,
                          clrBot,
                          x1,
                          y2,
                          BarDrawer.blendColors(getGradientColor(),
                                                getFillColor(), .50) );

      Graphics2D uG = (Graphics2D)g;
      uG.setPaint(gradientPaintTop);
      fillBar(uG, x1, y1, x2 - x1, topHeight);

      uG.setPaint(gradientPaintMid);
      fillBar(uG, x1, y2 - botHeight, x2 - x1, botHeight);

    } // paintInterior

  } // Shiny

  /**
   * A smooth shiny bar is another image drawer which sets up a accent
   * color which can be drawn as a gradient interior to the bar.
   */
  public static class SmoothShiny extends GradientDrawer {
    public static final long serialVersionUID = 1L;

    /**
     * Create a <code>SmoothShiny</code> drawer object with the
     * fill color and border color set black, and gradient set to white.
     */
    public SmoothShiny() {
      this(Color.black, Color.black, Color.white, false);
    }

    public SmoothShiny(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, Color.white, false);
    }
    
    public SmoothShiny(Color fillColor, 
                       Color borderColor, 
                       Color gradientColor) {
      this(fillColor, borderColor, gradientColor, false);
    }

    /**
     * Create a <code>SmoothShiny</code> drawer object with the specified
     * fill color, border color, and gradient fill color.
     */
    public SmoothShiny(Color fillColor,
                       Color borderColor,
                       Color gradientColor,
                       boolean rounded) {
      super(fillColor, borderColor, gradientColor, rounded);
    }

    public Object clone() {
      return new SmoothShiny(getFillColor(), getBorderColor(), getGradientColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof SmoothShiny && super.equals(obj));
    } // equals

    /**
     * Paint the interior bar. This custom paint bar
     * code draws 2 half bar images, each at different gradient blend in
     * terms of percentage between the two accent colors.
     *
     * @param g the graphics context
     * @param x1 the left border
     * @param y1 the upper border
     * @param x2 the right border
     * @param y2 the lower border
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {

      // paint the ground color
      g.setColor(getFillColor());
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

      // proportion: percentages for adjusting vertical sizes of top/bot areas
      Color clrTop = BarDrawer.blendColors(getGradientColor(), getFillColor(), 0);
      Color clrMid = BarDrawer.blendColors(getGradientColor(), getFillColor(), .6);

      final float gradientTopBlend = .5f;
      final float gradientBotBlend = .5f;

      // Both bands are half the inclusive height, truncated, so together they cover the bar. With
      // an odd height they overlap by a row; for 9 rows each band is 4.
      final int topHeight =
        (int)(((y2 - y1 + 1) * gradientTopBlend));
      final int botHeight =
        (int)(((y2 - y1 + 1) * gradientBotBlend));

      final GradientPaint gradientPaintTop =
        new GradientPaint(x1,
                          y1,
                          clrMid,
                          x1,
                          y1 + topHeight,
                          clrTop);

      final GradientPaint gradientPaintMid =
        new GradientPaint(x1,
                          y2 - botHeight,
                          clrTop,
                          x1,
                          y2,
                          clrMid);

      Graphics2D uG = (Graphics2D)g;
      uG.setPaint(gradientPaintTop);
      fillBar(uG, x1, y1, x2 - x1, topHeight);

      uG.setPaint(gradientPaintMid);
      fillBar(uG, x1, y2 - botHeight, x2 - x1, botHeight);

    } // paintInterior

  } // SmoothShiny

  /**
   * An inverse gradient bar is another image drawer which sets up
   * a accent color which can be drawn as a gradient interior to the bar.
   *
   */
  public static class InverseGradient extends GradientDrawer {
    public static final long serialVersionUID = 1L;

    /**
     * Create a <code>InverseGradient</code> drawer object with the
     * fill color and border color set black, and gradient set to white.
     */
    public InverseGradient() {
      this(Color.black, Color.black, Color.white, false);
    }

    public InverseGradient(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, Color.white, false);
    }
    
    public InverseGradient(Color fillColor, 
                           Color borderColor, 
                           Color gradientColor) {
      this(fillColor, borderColor, gradientColor, false);
    }
    
    /**
     * Create a <code>InverseGradient</code> drawer object with
     * the specified fill color, border color, and gradient fill color.
     */
    public InverseGradient(Color fillColor,
                           Color borderColor,
                           Color gradientColor,
                           boolean rounded) {
      super(fillColor, borderColor, gradientColor, rounded);
    }

    public Object clone() {
      return new InverseGradient(getFillColor(), getBorderColor(), getGradientColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof InverseGradient && super.equals(obj));
    } // equals

    /**
     * Paint the interior bar of the of the draw'er.
     *
     * @param g the graphics context
     * @param x1 the left border
     * @param y1 the upper border
     * @param x2 the right border
     * @param y2 the lower border
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {


      // paint the ground color
      g.setColor(getFillColor());
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

      // proportion: percentages for adjusting vertical sizes of top/bot areas

      Color clrTop = BarDrawer.blendColors(getGradientColor(), getFillColor(), 0);
      Color clrMid = BarDrawer.blendColors(getGradientColor(), getFillColor(), .50);

      final float gradientTopBlend = .5f;
      final float gradientBotBlend = .5f;

      final int topHeight =
        (int)(((y2 - y1 + 1) * gradientTopBlend));
      final int botHeight =
        (int)(((y2 - y1 + 1) * gradientBotBlend));

      final GradientPaint gradientPaintTop =
        new GradientPaint(x1,
                          y1,
                          clrTop,
                          x1,
                          y1 + topHeight,
                          clrMid);

      final GradientPaint gradientPaintMid =
        new GradientPaint(x1,
                          y2 - botHeight,
                          clrMid,
                          x1,
                          y2,
                          clrTop);

      Graphics2D uG = (Graphics2D)g;
      uG.setPaint(gradientPaintTop);
      fillBar(uG, x1, y1, x2 - x1, topHeight);

      uG.setPaint(gradientPaintMid);
      fillBar(uG, x1, y2 - botHeight, x2 - x1, botHeight);

    } // paintInterior

  } // InverseGradient

  /**
   * A simple gradient bar is another image drawer which sets up a accent
   * color which can be drawn as a top to bottom gradient interior to
   * the bar.
   */
  public static class Gradient extends GradientDrawer {
    public static final long serialVersionUID = 1L;

    /** Create a <code>Gradient</code> drawer */
    public Gradient() {
      this(Color.black, Color.black, Color.white, false);
    }

    public Gradient(Color fillColor, Color borderColor) {
      this(fillColor, borderColor, Color.white, false);
    }
    
    /**
     * Create a Gradient drawer object with the specified
     * fill color, border color, and gradient fill color.
     */
    public Gradient(Color fillColor,
                    Color borderColor,
                    Color gradientColor,
                    boolean rounded) {
      super(fillColor, borderColor, gradientColor, rounded);
    }

    public Object clone() {
      return new Gradient(getFillColor(), getBorderColor(), getGradientColor(), isRounded());
    }

    public boolean equals(final Object obj) {
      return (obj instanceof Gradient && super.equals(obj));
    } // equals

    /**
     * Paint the interior bar of the draw'er. This code
     * creates and uses a smooth blend
     *
     * @param g the graphics context
     * @param x1 the left border
     * @param y1 the upper border
     * @param x2 the right border
     * @param y2 the lower border
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {


      // paint the ground color
      g.setColor(getFillColor());
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

      // The ramp starts at 45 percent gradient color at the top and reaches the pure fill color at
      // the bottom edge.
      Color clr1 = BarDrawer.blendColors(getGradientColor(), getFillColor(), .45);
      Color clr2 = getFillColor();

      final GradientPaint gradientPaintUp =
        new GradientPaint(x1,
                          y1,
                          clr1,
                          x1,
                          y2,
                          clr2);

      ((Graphics2D)g).setPaint(gradientPaintUp);
      fillBar(g, x1, y1, x2 - x1, y2 - y1);

    } // paintInterior
  } // Gradient

  public static class BigShiny extends GradientDrawer {
    public static final long serialVersionUID = 1L;

    //===== Constructors =====
  
    /**
     * Constructs an <code>BigShiny</code> draw's with
     * a black fill color, black border color, and white gradient color.
     */
    public BigShiny() {
      this(Color.black, Color.black, Color.white, false);
    }
    
    public BigShiny(Color fillColor, 
                    Color borderColor, 
                    Color gradientColor) {
      this(fillColor, borderColor, gradientColor, false);
    }
    
    /**
     * Constructs an <code>BigShiny</code> draw's with
     * a fill color, border color, and gradient color.
     */
    public BigShiny(Color fillColor,
                    Color borderColor,
                    Color gradientColor,
                    boolean rounded) {
      super(fillColor, borderColor, gradientColor, rounded);
    }

    //===== Duplication =====
  
    public Object clone() {
      return new BigShiny(getFillColor(), getBorderColor(), getGradientColor(), isRounded());
    }
  
    //===== Comparison =====

    public boolean equals(final Object obj) {
      return (obj instanceof BigShiny && super.equals(obj));
    }
  
    //===== Painting =====
  
    /**
     * Paint the interior bar of the draw'er. It uses
     * a top to middle gradient and a lower gradient
     * blended from the fill and gradient colors.
     */
    public void paintInterior(Graphics g, int x1, int y1, int x2, int y2) {
    
      // draw's main fill color
      Color clrCenter = getFillColor();
    
      // draw's gradient color
      Color clrGradient = getGradientColor();
    
      // fill with the gradient color
      g.setColor(clrGradient);
      // Unlike the other gradient drawers, the ground is filled with the gradient color, so the
      // gap between the two bands shows the gradient color.
      fillBar(g, x1, y1, x2 - x1, y2 - y1);
    
      // proportion: percentages for adjusting vertical sizes of top/bot areas
    
      Color clrTop = BarDrawer.blendColors(clrCenter, clrGradient, .80);
      Color clrMid = clrGradient;
      Color clrBot = BarDrawer.blendColors(clrCenter, clrGradient, .50);
    
      final float gradientTopBlend = .50f; // percent of height for top blend
      final float gradientBotBlend = .30f; // percent of height for bottom blend
    
      // As in Shiny, the top band is 50 percent and the bottom band 30 percent of the inclusive
      // height, truncated.
      final int topHeight = (int)(((y2 - y1 + 1) * gradientTopBlend));
      final int botHeight = (int)(((y2 - y1 + 1) * gradientBotBlend));
    
      final GradientPaint gradientPaintTop =
        new GradientPaint(x1, y1, clrTop, x1, y1 + topHeight, clrMid);
    
      final GradientPaint gradientPaintBot =
        new GradientPaint(x1, y2 - botHeight, clrMid, x1, y2, clrBot);
    
      // draw's interior top
      Graphics2D uG = (Graphics2D)g;
      uG.setPaint(gradientPaintTop);
      fillBar(uG, x1, y1, x2 - x1, topHeight);
    
      // draw's interior bot
      uG.setPaint(gradientPaintBot);
      fillBar(uG, x1, y2 - botHeight, x2 - x1, botHeight);
    
    } // paint interior

  } // BigShiny

  /**
   * The horizontal gradient is a filled graphics obj which sets up a accent
   * color which appears as a gradient interior to the bar.
   */
  public static class HorizontalGradient extends BarDrawer {
    public static final long serialVersionUID = 1L;

    public int direction;
    public Color gradientColor;

    /**
     * Creates a horizontal gradient with a white fill color, black
     * gradient and border colors and direction 0.
     */
    public HorizontalGradient() {
      this(Color.white, Color.black, Color.black, 0, false);
    }

    public HorizontalGradient(Color fillColor, 
                              Color gradientColor, 
                              Color borderColor,
                              int direction) {
      this(fillColor, gradientColor, borderColor, direction, false);
    }

    /**
     * @param fillColor the start color of the gradient
     * @param gradientColor the end color of the gradient
     * @param borderColor the border color
     * @param direction 0 vertical, 1 horizontal, 2 diagonal,
     *        any other value the opposite diagonal
     * @param rounded whether the bar corners are cut off
     */
    public HorizontalGradient(final Color fillColor,
                              final Color gradientColor,
                              final Color borderColor,
                              final int direction,
                              boolean rounded) {
      super(fillColor, borderColor, rounded);
      this.gradientColor = gradientColor;
      this.direction = direction;
    }

    public void setGradientColor(Color value) {
      gradientColor = value;
    }

    public Color getGradientColor() {
      return gradientColor;
    }

    public Object clone() {
      return new HorizontalGradient(getFillColor(),
                                    getGradientColor(),
                                    getBorderColor(),
                                    direction,
                                    isRounded());
    }

    /**
     * Checks direction and gradient color before the base fields. The other object's gradient
     * color is dereferenced.
     */
    public boolean equals(final Object obj) {
      return obj instanceof HorizontalGradient &&
      ((HorizontalGradient)obj).direction == direction &&
      ((HorizontalGradient)obj).gradientColor.equals(gradientColor) &&
      super.equals(obj);
    }

    /**
     * Paints the bar interior fill with the gradient.
     */
    public void paintInterior(Graphics g, final int x1, final int y1,
                              final int x2, final int y2) {
      Point p1 = new Point(x1, y1);
      // Width and height are inclusive of both edges, so x1=2 and x2=5 give w=4.
      final int w = x2 - x1 + 1;
      final int h = y2 - y1 + 1;
      Point p2;

      // Direction 0 ramps top to bottom, 1 left to right, 2 along one diagonal, and any other
      // value along the other diagonal. The gradient end points are corners of the bar.
      if (direction == 0) {
        // vertical
        p2 = new Point(x1, y2);
      } else
      if (direction == 1) {
        // horizontal
        p2 = new Point(x2, y1);
      } else
      if (direction == 2) {
        // diagonally
        p2 = new Point(x2, y2);
      } else {
        // the other diagonal
        p1 = new Point(x1, y2);
        p2 = new Point(x2, y1);
      }

      Graphics2D g2d = (Graphics2D)g;
      GradientPaint gPaint = new GradientPaint(p1,
                                               getFillColor(),
                                               p2,
                                               gradientColor);
      g2d.setPaint(gPaint);
      // The interior is filled at w by h, which together with fillBar's added pixel covers one
      // pixel more than x2 - x1 each way.
      fillBar(g2d, x1, y1, w, h);
    }

    //---- Externalizable state persistence operations ----

    /**
     * Save the object state.
     *
     * @param out object output stream
     * @exception IOException output IO error
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      // This class writes its own layout and never calls the base writeExternal, so the rounded
      // flag is not part of its stream.
      int version = 1;
      out.writeInt(version);
      out.writeObject(getFillColor());
      out.writeObject(getBorderColor());
      out.writeObject(gradientColor);
      out.writeInt(direction);
    };

    /**
     * Restore the object state.
     *
     * @param in object input stream
     * @exception IOException input IO error
     * @exception ClassNotFoundException classes not found error
     */
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
      // The rounded flag is not read here, so after restore it keeps the value set at
      // construction. A version 0 stream stops after the two colors, leaving the gradient color
      // and direction as constructed.
      int version = in.readInt();
      setFillColor((Color)in.readObject());
      setBorderColor((Color)in.readObject());
      if (version > 0) {
        gradientColor = (Color)in.readObject();
        direction = in.readInt();
      }
    };

  } // HorizontalGradient

} // BarDrawer
