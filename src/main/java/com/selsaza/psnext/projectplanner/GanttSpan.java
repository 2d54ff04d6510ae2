/*
 * Holds a Gantt bar style (pattern number, pattern-or-line flag and two colors), saves it through
 * Externalizable, and turns it into a ColorDrawer with createDrawer. createDrawers builds one
 * black sample of every style, and its array positions line up with patternIndex values. The
 * static drawShadow methods paint a drop shadow around a box from preloaded shadow images and
 * graded gray lines, or draw bevel corners through drawTopBevel, drawBottomBevel and
 * drawLeftBevel, which set single pixels. drawShadow restores the antialiasing hint and composite
 * it changes, but leaves the color set to the last shade drawn.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.PagePrinter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PrinterGraphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GanttSpan implements Externalizable {

  public static final long serialVersionUID = 2142569251276627208L;

  /**
   * Picks which drawer createDrawer builds, read against usePattern: 0 to 10 for bar patterns and
   * 0 to 8 for line styles. Other values fall back to Solid or Middle(0).
   */
  private int patternIndex = 0;
  /**
   * True picks a BarDrawer fill pattern, false a GanttLineDrawer line.
   */
  private boolean usePattern = true;
  /**
   * Passed only to bar drawers; line drawers get primaryColor alone.
   */
  private Color secondaryColor = Color.black;
  private Color primaryColor = Color.blue;

  /**
   * Writes a leading int 0, then the four fields. readExternal must consume the same five values
   * in this exact order, so a new field has to be added to both methods together.
   */
  public void writeExternal(ObjectOutput outStream) throws IOException {
    outStream.writeInt(0);
    outStream.writeInt(patternIndex);
    outStream.writeBoolean(usePattern);
    outStream.writeObject(secondaryColor);
    outStream.writeObject(primaryColor);
  }

  /**
   * The fields keep their declared defaults until these reads replace them. The leading int is
   * read first so the field reads stay aligned with what writeExternal wrote.
   */
  public void readExternal(ObjectInput inStream) throws IOException, ClassNotFoundException {
    int version = inStream.readInt();
    patternIndex = inStream.readInt();
    usePattern = inStream.readBoolean();
    secondaryColor = (Color)inStream.readObject();
    primaryColor = (Color)inStream.readObject();
  }

  /** createDrawer - bar drawer when a pattern is used, otherwise a line drawer */
  public ColorDrawer createDrawer() {
    ColorDrawer retVal;

    // Indices 1 to 10 map to hatch, shiny and gradient drawers. 0 and any unlisted value,
    // negatives included, give Solid. Every bar drawer gets both colors.
    if (usePattern) {
      switch (patternIndex) {
      case 1:
        retVal = new BarDrawer.BackHatch(primaryColor, secondaryColor);
        break;
      case 2:
        retVal = new BarDrawer.ForeHatch(primaryColor, secondaryColor);
        break;
      case 3:
        retVal = new BarDrawer.CrossHatch(primaryColor, secondaryColor);
        break;
      case 4:
        retVal = new BarDrawer.HorzHatch(primaryColor, secondaryColor);
        break;
      case 5:
        retVal = new BarDrawer.VertHatch(primaryColor, secondaryColor);
        break;
      case 6:
        retVal = new BarDrawer.GridHatch(primaryColor, secondaryColor);
        break;
      case 7:
        retVal = new BarDrawer.Shiny(primaryColor, secondaryColor);
        break;
      case 8:
        retVal = new BarDrawer.SmoothShiny(primaryColor, secondaryColor);
        break;
      case 9:
        retVal = new BarDrawer.InverseGradient(primaryColor, secondaryColor);
        break;
      case 10:
        retVal = new BarDrawer.Gradient(primaryColor, secondaryColor);
        break;
      case 0:
      default:
        retVal = new BarDrawer.Solid(primaryColor, secondaryColor);
      }
    } else {
      // Three groups of three, Top, Middle and Bottom, with second argument 0 for indices 0 to 2,
      // 1 for 3 to 5 and 2 for 6 to 8. Index 1 and any other value give Middle(0). Example:
      // patternIndex 7 builds Middle(primaryColor, 2).
      switch (patternIndex) {
      case 0:
        retVal = new GanttLineDrawer.Top(primaryColor, 0);
        break;
      case 2:
        retVal = new GanttLineDrawer.Bottom(primaryColor, 0);
        break;
      case 3:
        retVal = new GanttLineDrawer.Top(primaryColor, 1);
        break;
      case 4:
        retVal = new GanttLineDrawer.Middle(primaryColor, 1);
        break;
      case 5:
        retVal = new GanttLineDrawer.Bottom(primaryColor, 1);
        break;
      case 6:
        retVal = new GanttLineDrawer.Top(primaryColor, 2);
        break;
      case 7:
        retVal = new GanttLineDrawer.Middle(primaryColor, 2);
        break;
      case 8:
        retVal = new GanttLineDrawer.Bottom(primaryColor, 2);
        break;
      case 1:
      default:
        retVal = new GanttLineDrawer.Middle(primaryColor, 0);
      }
    }

    return retVal;
  }

  /** static createDrawers*/
  public static ColorDrawer [] createDrawers(boolean bars) {
    ColorDrawer [] retVal;

    if (bars) {
      retVal = new ColorDrawer[11];
      retVal[0] = new BarDrawer.Solid(Color.black, Color.black);
      retVal[1] = new BarDrawer.BackHatch(Color.black, Color.black);
      retVal[2] = new BarDrawer.ForeHatch(Color.black, Color.black);
      retVal[3] = new BarDrawer.CrossHatch(Color.black, Color.black);
      retVal[4] = new BarDrawer.HorzHatch(Color.black, Color.black);
      retVal[5] = new BarDrawer.VertHatch(Color.black, Color.black);
      retVal[6] = new BarDrawer.GridHatch(Color.black, Color.black);
      retVal[7] = new BarDrawer.GridHatch(Color.black, Color.black);
      retVal[7] = new BarDrawer.Shiny(Color.black, Color.black);
      retVal[8] = new BarDrawer.SmoothShiny(Color.black, Color.black);
      retVal[9] = new BarDrawer.InverseGradient(Color.black, Color.black);
      retVal[10] = new BarDrawer.Gradient(Color.black, Color.black);
    } else {
      retVal = new ColorDrawer[9];
      retVal[0] = new GanttLineDrawer.Top(Color.black, 0);
      retVal[1] = new GanttLineDrawer.Middle(Color.black, 0);
      retVal[2] = new GanttLineDrawer.Bottom(Color.black, 0);
      retVal[3] = new GanttLineDrawer.Top(Color.black, 1);
      retVal[4] = new GanttLineDrawer.Middle(Color.black, 1);
      retVal[5] = new GanttLineDrawer.Bottom(Color.black, 1);
      retVal[6] = new GanttLineDrawer.Top(Color.black, 2);
      retVal[7] = new GanttLineDrawer.Middle(Color.black, 2);
      retVal[8] = new GanttLineDrawer.Bottom(Color.black, 2);
    }

    return retVal;
  }

  // These are "private statics". These are base colors used
  // to create the bevel and drop shadow
  private static final Color shade92 = new Color(92,92,92);
  private static final Color shade111 = new Color(111,111,111);
  private static final Color shade148 = new Color(148,148,148);
  private static final Color shade205 = new Color(205,205,205);
  private static final Color shade99 = new Color(99,99,99);
  private static final Color shade121 = new Color(121,121,121);
  private static final Color shade158 = new Color(158,158,158);
  private static final Color shade215 = new Color(215,215,215);

  /**
   * Loaded once when the class initializes and shared by every call; the large set is drawn only
   * when densityHigh is true.
   */
  private static final Image shadowLeftImage = ImageUtil.loadImage("shadowleft.gif");
  private static final Image shadowRightBottomImage = ImageUtil.loadImage("shadowrightb.gif");
  private static final Image shadowRightTopImage = ImageUtil.loadImage("shadowrightt.gif");

  private static final Image largeShadowLeftImage = ImageUtil.loadImage("shadowleft_large.png");
  private static final Image largeShadowRightBottomImage = ImageUtil.loadImage("shadowrightb_large.png");
  private static final Image largeShadowRightTopImage = ImageUtil.loadImage("shadowrightt_large.png");

  /**
   * drawShadow - draws a drop shadow below and to the right of a box
   * @param bevel draw even when PagePrinter.canDrawOn(g) is true
   * @param g Graphics context
   * @param x1 x value of the left side
   * @param x2 x value of the right side
   * @param y1 y value of the top
   * @param boxHeight height of box
   * @param drawLeft whether to draw the bevels instead of the shadow images
   */
  static public void drawShadow( boolean bevel, Graphics g, int x1, int x2,
    int y1, int boxHeight, boolean drawLeft ) {
    // Delegates with densityHigh and densityLow both false, so this form takes the regular-density
    // path.
    drawShadow(bevel, g, x1, x2, y1, boxHeight, drawLeft, false, false);
  }
  /**
   * Draws only when bevel is true or PagePrinter.canDrawOn(graphics) returns false. graphics is
   * cast to Graphics2D unconditionally, so it must be one.
   */
  static public void drawShadow( boolean bevel, Graphics graphics, int x1, int x2,
    int y1, int boxHeight, boolean drawLeft, boolean densityHigh, boolean densityLow ) {

    if (bevel || !PagePrinter.canDrawOn(graphics)) {

      // With densityHigh, printer graphics get no shadow at all. The return comes before any hint
      // or composite change, so there is nothing to restore.
      if (densityHigh && graphics instanceof PrinterGraphics)
        return;

      Graphics2D g = (Graphics2D) graphics;

      // remember the current rendering hint and the current composite
      Object aaHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      // Saved so that both density branches can restore it at the end.
      Composite composite = g.getComposite();

      // if not printer then set composite alpha
      if ((graphics instanceof PrinterGraphics) == false) {
        if (!densityHigh) {
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        } else {
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        }
      }

      // offset used when the bevels are drawn
      int operator = 0;
      // With drawLeft, the bottom lines start one pixel further left and the right columns end one
      // pixel lower.
      if (drawLeft)
        operator = 1;

      // draw the bevels or the shadow images
      if (drawLeft) {
        // The bevels sit just outside the box: one below the bottom-left corner, one right of the
        // top-right corner and one at the bottom-right corner.
        drawLeftBevel(graphics, x1+1, y1+boxHeight+1);
        drawTopBevel(graphics, x2+1, y1+1);
        drawBottomBevel(graphics, x2+1, y1+boxHeight+2);
      } else {
        // densityLow omits the top-right image. In that case toff becomes 0 below, and the
        // right-hand lines run up to the box top.
        if (densityHigh) {
          g.drawImage(largeShadowLeftImage, new AffineTransform(1,0,0,1,x1+1,y1+boxHeight+1), null);
         if (!densityLow) {
          g.drawImage(largeShadowRightTopImage, new AffineTransform(1,0,0,1,x2+1,y1+1), null);
         }
          g.drawImage(largeShadowRightBottomImage, new AffineTransform(1,0,0,1,x2+1,y1+boxHeight+1), null);
        }
        else {
          g.drawImage(shadowLeftImage, new AffineTransform(1,0,0,1,x1+1,y1+boxHeight+1), null);
          g.drawImage(shadowRightTopImage, new AffineTransform(1,0,0,1,x2+1,y1+1), null);
          g.drawImage(shadowRightBottomImage, new AffineTransform(1,0,0,1,x2+1,y1+boxHeight+1), null);
        }
      }


      // Seven bottom lines and six right columns fade from alpha 0.216 outward to 0.027, replacing
      // the 0.3 composite. Example: with x1=10, x2=50, y1=20, boxHeight=12 and drawLeft false, the
      // bottom lines span x 19 to 50 at y 33 to 39, and the right columns at x 51 to 56 span y 29
      // to 32.
      if (densityHigh) {
        // density high
        int toff = 9;
        if (densityLow) {
          toff = 0;
        }
        // bottom shadow
        g.setColor(Color.black);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.21600002f));
        g.drawLine(x1-operator+9, y1+boxHeight+1, x2, y1+boxHeight+1);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.19800001f));
        g.drawLine( x2+1, y1+toff, x2+1, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+2, x2, y1+boxHeight+2);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.171f));
        g.drawLine( x2+2, y1+toff, x2+2, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+3, x2, y1+boxHeight+3);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.135f));
        g.drawLine( x2+3, y1+toff, x2+3, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+4, x2, y1+boxHeight+4);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.087f));
        g.drawLine( x2+4, y1+toff, x2+4, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+5, x2, y1+boxHeight+5);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.054000005f));
        g.drawLine( x2+5, y1+toff, x2+5, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+6, x2, y1+boxHeight+6);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.027000003f));
        g.drawLine( x2+6, y1+toff, x2+6, y1+boxHeight+operator);
        g.drawLine(x1-operator+9, y1+boxHeight+7, x2, y1+boxHeight+7);
        // Restores the caller's composite and hint before returning; the color stays black.
        g.setComposite(composite);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaHint);
      }
      else {
        // regular density

        // bottom shadow
        g.setColor(shade92);
        // Four bottom lines and four right columns step from shade92 beside the box to shade215
        // farthest out. Example: with x1=10, x2=50, y1=20 and boxHeight=12, the bottom lines run
        // from x 14 to 50 at y 33 to 36, and the right columns at x 51 to 54 run from y 25 to 32.
        g.drawLine(x1-operator+4, y1+boxHeight+1, x2, y1+boxHeight+1);
        g.setColor(shade99);
        g.drawLine( x2+1, y1+5, x2+1, y1+boxHeight+operator);
        g.setColor(shade111);
        g.drawLine(x1-operator+4, y1+boxHeight+2, x2, y1+boxHeight+2);
        g.setColor(shade121);
        g.drawLine( x2+2, y1+5, x2+2, y1+boxHeight+operator);
        g.setColor(shade148);
        g.drawLine(x1-operator+4, y1+boxHeight+3, x2, y1+boxHeight+3);
        g.setColor(shade158);
        g.drawLine( x2+3, y1+5, x2+3, y1+boxHeight+operator);
        g.setColor(shade205);
        g.drawLine(x1-operator+4, y1+boxHeight+4, x2, y1+boxHeight+4);
        g.setColor(shade215);
        g.drawLine( x2+4, y1+5, x2+4, y1+boxHeight+operator);
        g.setComposite(composite);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaHint);
      }
    }
  }

  // These are "private statics". These are base colors used
  // to create the bevel and drop shadow
  private static final Color shade103 = new Color(103,103,103);
  private static final Color shade127 = new Color(127,127,127);
  private static final Color shade167 = new Color(167,167,167);
  private static final Color shade186 = new Color(186,186,186);
  private static final Color shade228 = new Color(228,228,228);
  private static final Color shade234 = new Color(234,234,234);

  /**
   * drawTopBevel - static method drawing a bevel at the top.
   * @param g Graphics context where we're drawing.
   * @param tipX x value of tip
   * @param tipY y value of tip
   */
  public static void drawTopBevel(Graphics g, int tipX, int tipY) {
    // Each drawLine with equal endpoints sets one pixel. These 13 pixels fill a 4 by 4 block from
    // (tipX, tipY), darkest at the bottom-left, and leave the three top-right pixels untouched.
    g.setColor( shade234 );
    g.drawLine( tipX+1, tipY, tipX+1, tipY);
    g.drawLine( tipX+3, tipY+2, tipX+3, tipY+2);

    g.setColor( shade228 );
    g.drawLine( tipX, tipY, tipX, tipY);
    g.drawLine( tipX+3, tipY+3, tipX+3, tipY+3);
    g.drawLine( tipX+2, tipY+1, tipX+2, tipY+1);

    g.setColor( shade186 );
    g.drawLine( tipX+1, tipY+1, tipX+1, tipY+1);
    g.drawLine( tipX+2, tipY+2, tipX+2, tipY+2);

    g.setColor( shade167 );
    g.drawLine( tipX, tipY+1, tipX, tipY+1);
    g.drawLine( tipX+2, tipY+3, tipX+2, tipY+3);

    g.setColor( shade158 );
    g.drawLine( tipX+1, tipY+2, tipX+1, tipY+2);

    g.setColor( shade127 );
    g.drawLine( tipX, tipY+2, tipX, tipY+2);
    g.drawLine( tipX+1, tipY+3, tipX+1, tipY+3);

    g.setColor( shade103 );
    g.drawLine( tipX, tipY+3, tipX, tipY+3);
  }

  // These are "private statics". These are base colors used
  // to create the bevel and drop shadow
  private static final Color shade221 = new Color(221,221,221);
  private static final Color shade176 = new Color(176,176,176);
  private static final Color shade199 = new Color(199,199,199);

  /**
   * drawBottomBevel - static method drawing a bevel at the bottom.
   * @param g Graphics context where we're drawing.
   * @param tipX x value of tip
   * @param tipY y value of tip
   */
  public static void drawBottomBevel(Graphics g, int tipX, int tipY) {
    // Nine pixels in a 4 wide by 3 high block, darkest at the tip (shade121) and lightening away
    // from it. The three bottom-right pixels are left untouched.
    g.setColor( shade221 );
    g.drawLine( tipX+1, tipY+2, tipX+1, tipY+2);
    g.drawLine( tipX+3, tipY, tipX+3, tipY);

    g.setColor( shade215 );
    g.drawLine( tipX+2, tipY+1, tipX+2, tipY+1);
    g.drawLine( tipX, tipY+2, tipX, tipY+2);

    g.setColor( shade176 );
    g.drawLine( tipX+1, tipY+1, tipX+1, tipY+1);
    g.drawLine( tipX+2, tipY, tipX+2, tipY);

    g.setColor( shade158 );
    g.drawLine( tipX, tipY+1, tipX, tipY+1);

    g.setColor( shade148 );
    g.drawLine( tipX+1, tipY, tipX+1, tipY);

    g.setColor( shade121 );
    g.drawLine( tipX, tipY, tipX, tipY);
  }


  // These are "private statics". These are base colors used
  // to create the bevel and drop shadow
  private static final Color shade134 = new Color(134,134,134);

  /** drawLeftBevel
   * @param g Graphics to draw on
   * @param x position of bevel
   * @param y position of bevel
   *
   */
  public static void drawLeftBevel(Graphics g, int x, int y) {
      // Seven pixels in a 2 wide by 4 high block. The right column lightens downward from
      // shade134, and the bottom-left pixel is left untouched.
      g.setColor( shade199 );
      g.drawLine( x, y, x, y);

      g.setColor( shade205 );
      g.drawLine( x, y+1, x, y+1);

      g.setColor( shade221 );
      g.drawLine( x, y+2, x, y+2);
      g.drawLine( x+1, y+3, x+1, y+3);

      g.setColor( shade134 );
      g.drawLine( x+1, y, x+1, y);

      g.setColor( shade148 );
      g.drawLine( x+1, y+1, x+1, y+1);

      g.setColor( shade176 );
      g.drawLine( x+1, y+2, x+1, y+2);
  }


}
