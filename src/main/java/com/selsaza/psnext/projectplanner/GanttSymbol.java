/*
 * Stores a symbol's shape number, border and fill colors and an optional custom image, and saves
 * them through Externalizable with a format version. draw either paints the custom image or calls
 * buildPolygon, which scales a unit outline from the static points table by barHeight into three
 * reused polygons. These are the symbol itself, a position-free copy used to render a blurred
 * screen shadow, and a copy offset 3 pixels for a printer shadow. Blurred shadows are cached
 * statically by shape and bar height, so each pair is blurred only once.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.GaussianFilter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterGraphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class GanttSymbol implements Externalizable {

  public static final long serialVersionUID = -1214193074549486772L;

  /**
   * -1 means custom image; 0 to 5 index points, where 0 has no outline and draws nothing. Any
   * other value indexes outside points.
   */
  private int shape;
  private Color borderColor;
  private Color fillColor;
  private Image customImage;
  /**
   * Rebuilt by buildPolygon on each draw of a polygon shape. A deserialized symbol has it null
   * until first drawn.
   */
  private transient Polygon polygon; // do not serialize

  // shadow outlines
  private transient Polygon blurPolygon;
  private transient Polygon offsetPolygon;

  /**
   * Unit outlines with x from -0.5 to 0.5 around the anchor and y from 0 at the top to 1 at the
   * bottom, scaled by barHeight. 1 is a diamond; 2 and 4 point down at full and half height; 3
   * points up at full height and 5 points up within the lower half.
   */
  private static final Point2D.Float points[][];
  /**
   * Shared by every instance. The blurred image depends only on shape and barHeight because
   * blurPolygon ignores x1 and y1.
   */
  private static transient HashMap<String,BufferedImage> shadowCache;

  private static final Color shadowColor = new Color(92,92,92);

  static {
    Point2D.Float points2d2[] = { new Point2D.Float(-0.5f, 0.0f), new Point2D.Float(0.5f, 0.0f),
        new Point2D.Float(0.0f, 1.0f) };
    Point2D.Float points2d3[] = { new Point2D.Float(0, 0), new Point2D.Float(0.5f, 0.5f),
        new Point2D.Float(0.0f, 1.0f), new Point2D.Float(-0.5f, 0.5f) };
    Point2D.Float points2d4[] = { new Point2D.Float(-0.5f, 0.0f), new Point2D.Float(0.5f, 0.0f),
        new Point2D.Float(0.0f, 0.5f) };
    Point2D.Float points2d5[] = { new Point2D.Float(0.0f, 0.5f),
        new Point2D.Float(0.5f, 1.0f), new Point2D.Float(-0.5f, 1.0f) };

    Point2D.Float points2d6[] = {new Point2D.Float(0, 0), new Point2D.Float(0.5f, 1.0f), new Point2D.Float(-0.5f, 1.0f)};

    points = new Point2D.Float[6][];
    points[0] = null;
    points[1] = points2d3;
    points[2] = points2d2;
    points[3] = points2d6;
    points[4] = points2d4;
    points[5] = points2d5;

    shadowCache = new HashMap<String,BufferedImage>();
  }

  /**
   * The public no-argument constructor, which Externalizable needs, gives shape 0 with a black
   * border, red fill and no image.
   */
  public GanttSymbol() {
    this(0);
  }

  /**
   * @param shape
   */
  public GanttSymbol(int shape) {
    this(shape, Color.black, Color.red);
  }

  /**
   * @param shape
   * @param borderColor
   * @param fillColor
   */
  public GanttSymbol(int shape, Color borderColor, Color fillColor) {
    this.shape = shape;
    this.borderColor = borderColor;
    this.fillColor = fillColor;
    customImage = null;
  }

  /**
   * @param copyMe
   */
  public GanttSymbol(GanttSymbol copyMe) {
    // Shares the same Image reference; clone goes through here.
    this(copyMe.shape, copyMe.borderColor, copyMe.fillColor);

    customImage = copyMe.customImage;
  }

  public boolean equals(Object obj) {
    if (obj instanceof GanttSymbol) {
      GanttSymbol sym = (GanttSymbol) obj;

      // Colors are compared with equals, so this symbol's border and fill colors must be non-null.
      // Images match when they are the same reference or equal.
      return shape == sym.shape && borderColor.equals(sym.borderColor)
          && fillColor.equals(sym.fillColor)
          && (customImage == sym.customImage
              || (customImage != null && customImage.equals(sym.customImage)));
    }
    return false;
  }


  public Object clone() {
    return new GanttSymbol(this);
  }

  /**
   * @param shape
   */
  public void setShape(int shape) {
    this.shape = shape;

    // if changing shape and it is not custom symbol (-1) then clear custom image
    if (shape != -1) {
      customImage = null;
    }
  }

  /**
   * @return
   */
  public int getShape() {
    return shape;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  /**
   * @param icon
   */
  public void setCustomImage(Image icon) {
    customImage = icon;
  }

  /**
   * @param out
   * @throws IOException
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Version 1 appends the custom image after the colors. The call is made whether or not an
    // image is set.
    out.writeInt(1);
    out.writeInt(shape);
    out.writeObject(borderColor);
    out.writeObject(fillColor);

    ImageUtil.writeImage(customImage, out);
  }

  /**
   * @param in
   * @throws IOException
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    shape = in.readInt();
    borderColor = (Color)in.readObject();
    fillColor = (Color)in.readObject();

    // Version 0 streams end after the colors, so customImage keeps the null set by the no-argument
    // constructor.
    if (version >= 1) {
      customImage = ImageUtil.readImage(in);
    }
  }

  /**
   * buildPolygon
   * @param x1
   * @param y1
   * @param barHeight
   * @return
   */
  private Polygon buildPolygon(int x1, int y1, int barHeight) {
    Polygon p = null;

    if (points[shape] != null) {
      if (polygon == null) {
        polygon = new Polygon();
        blurPolygon = new Polygon();
        offsetPolygon = new Polygon();
      } else {
        polygon.reset();
        blurPolygon.reset();
        offsetPolygon.reset();
      }

      p = polygon;
      // blurX moves the outline's leftmost point, at -barHeight/2, to x 2 in the blur image.
      // Example: shape 1 with barHeight 10 gives offsets (0,0),(5,5),(0,10),(-5,5) and blur points
      // (7,2),(12,7),(7,12),(2,7).
      float blurX = 2 + 0.5f * barHeight;
      float blurY = 2 + 0.f;

      for (int i = 0; i < points[shape].length; i++) {
        Point2D.Float f = points[shape][i];
        // The int cast truncates toward zero, so with barHeight 11 the half-width offsets become
        // -5 and 5.
        int x = (int) (barHeight * f.x);
        int y = (int) (barHeight * f.y);

        p.addPoint(x1 + x, y1 + y);

        // add blur points
        blurPolygon.addPoint((int)(blurX + 0.f + x), (int)(blurY + 0.f + y));

        // add offset points
        offsetPolygon.addPoint(x1+x+3, y1+y+3);
      }
    }

    return p;
  }

  private final void pause(int time) {
    try {
      Thread.sleep(time);
    } catch (Exception ex) {
    }
  }

  /**
   * shape + ':' + barHeight
   * @param shape
   * @param barHeight
   * @return
   */
  private String makeCacheKey(int shape, int barHeight) {
    return Integer.toString(shape) + ":" + Integer.toString(barHeight);
  }

  /**
   * @param graphics
   * @param x1
   * @param y1
   * @param barHeight
   * @param bevel
   */
  public void draw(Graphics graphics, int x1, int y1, int barHeight, boolean bevel) {

    // The custom image is drawn as a barHeight square centered on x1, with no shadow even when
    // bevel is set.
    if (shape == -1) {
      if (customImage != null) {
        int i = 0;
        for (i = 0; i < 3; i++) {
          // drawImage returns false while the image is not fully available. Up to three attempts
          // are made, each failure followed by a 10 ms pause.
          if (graphics.drawImage(customImage, x1 - barHeight / 2, y1, barHeight, barHeight, null)) {
            break;
          } else {
            pause(10);
          }
        }
      }
    } else {
      Polygon p = buildPolygon(x1, y1, barHeight);
      if (p != null) {
        Graphics2D g2d = (Graphics2D) graphics;

        // if the bevel flag is on, then draw a shadow down and to the right.
        if (bevel) {

          Composite comp = g2d.getComposite();

          // if not printer then draw a blurred shadow
          if ((graphics instanceof PrinterGraphics) == false) {

            // lookup in cache and create if not exists
            BufferedImage blurMap = (BufferedImage) shadowCache.get(makeCacheKey(getShape(), barHeight));
            Rectangle r = blurPolygon.getBounds();
            // The blur image is the outline's bounds plus barHeight each way. For shape 1 at
            // barHeight 10 the 10 by 10 bounds give a 20 by 20 image.
            r = new Rectangle(r.width + barHeight, r.height + barHeight);

            if (blurMap == null) {
              // Runs only on a cache miss: the black outline is blurred into srcMap, and srcMap is
              // what gets cached.
              BufferedImage tmpImg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
              Graphics2D gtmp = (Graphics2D) tmpImg.getGraphics();

              gtmp.setColor(Color.black);
              gtmp.fill(blurPolygon);
              gtmp.draw(blurPolygon);

              BufferedImage srcMap = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
              (new GaussianFilter(4.0f)).filter(tmpImg, srcMap);
              blurMap = srcMap;

              shadowCache.put(makeCacheKey(getShape(), barHeight), blurMap);
            }

            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
            // In the shape 1, barHeight 10 example, x1 - 5 + 1 puts the blur apex at image x 7 on
            // screen at x1+3, and image y 2 at y1+3. This matches offsetPolygon, and the shadow is
            // drawn at 20 percent opacity.
            g2d.drawImage(blurMap, x1 - (int) (r.width * 0.25f) + 1, y1 + 1, null);
            g2d.setComposite(comp);
          }
          else {
            // Printers get an opaque gray copy of the outline, shifted 3 pixels right and down.
            g2d.setColor(shadowColor);
            g2d.fill(offsetPolygon);
            g2d.draw(offsetPolygon);
          }
        }
        // Fill and border are drawn after the shadow so they cover it, using the caller's
        // composite restored above.
        g2d.setColor(fillColor);
        g2d.fill(p);
        g2d.setColor(borderColor);
        g2d.draw(p);
      }
    }
  }
}
