/*
 * Loads icons from class-path resources, with caching, localized names and large variants, and
 * writes icons and images to object streams and reads them back. The public loaders all go through
 * loadIconImpl, which caches by resolved resource path in the current StaticContainer's
 * settingsMap and substitutes a placeholder for a missing icon. writeImageIcon encodes an icon as
 * PNG bytes packed into ints and writes them with width -1, the byte count as height, and a cache
 * key. readIcon and createIcon reverse this, reusing icons kept in the weakListeners map under the
 * same key. writeImage and readImage instead carry raw ARGB pixels with their real size.
 */
package com.selsaza.psnext.images;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageUtil
{

  /**
   * Created during class initialization, so the constructor's locale setup runs before the first
   * static call; it also supplies the Class used for resource lookups.
   */
  private static final ImageUtil instance = new ImageUtil();

  private ImageUtil()
  {
    // Any language other than "en" turns localization on; "fr", for example, makes the prefix
    // "fr_".
    String userName = Util.getLanguage();
    if (!"en".equals( userName ))
    {
      StaticContainer.getCurrentContainer().hasSelection = true;
      StaticContainer.getCurrentContainer().userName = userName + "_";
    }
  }

  /**
   * Updates the localized image name prefix from the current language.
   */
  public static void updateLocale()
  {
    String userName = Util.getLanguage();
    // A null or "en" language turns localization off and resets the prefix to "i18", so
    // localizeName would map "i18x.png" to itself anyway.
    if ((userName != null) && !"en".equals( userName ))
    {
      StaticContainer.getCurrentContainer().hasSelection = true;
      StaticContainer.getCurrentContainer().userName = userName + "_";
    } else
    {
      StaticContainer.getCurrentContainer().hasSelection = false;
      StaticContainer.getCurrentContainer().userName = "i18";
    }
  }

  public static Image loadImage( String imgName )
  {
    // This throws NullPointerException when loadIcon returns null, which happens only if the
    // placeholder itself could not be built.
    return loadIcon( imgName ).getImage();
  }

  public static ImageIcon loadToolbarIcon( String img )
  {
    // Type 0 is the toolbar size and type 1 the menu size; type 2, used by the other loaders,
    // never switches to large icons.
    return loadIconImpl( img, 0, true, true );
  }

  public static ImageIcon loadMenuIcon( String img )
  {
    return loadIconImpl( img, 1, true, true );
  }

  public static ImageIcon loadIcon( String img )
  {
    return loadIconImpl( img, 2, true, true );
  }

  public static ImageIcon getIcon( String img )
  {
    return loadIcon( img );
  }

  public static ImageIcon getImageIcon( String img )
  {
    return loadIcon( img );
  }

  public static ImageIcon findIcon( String img )
  {
    return loadIconQuiet( img );
  }

  public static ImageIcon loadIconQuiet( String img )
  {
    // Uses the same lookup as loadIcon, but a missing icon gives null instead of a report and a
    // placeholder.
    return loadIconImpl( img, 2, false, true );
  }

  /* see ImageUtil.loadToolbarIcon, ImageUtil.loadMenuIcon */
  private static ImageIcon loadIconImpl( String iconStr, int type, boolean showErr, boolean localize )
  {
    ImageIcon icon;

    boolean useLarge = false;
    int iconSize = 0;

    try
    {
      // Names are matched in lower case; a mixed-case name is reported through Verify.check, but
      // the lookup goes on with the lowered name.
      String img = iconStr.toLowerCase();
      if (img.compareTo( iconStr ) != 0)
      {
        Verify.check( false, "ImageUtil: Image filename string includes upper case characters, which are not supported. Please use all lower case characters in your image filenames: " + iconStr );
      }
      // Replaces a leading "i18" with the current prefix, e.g. "i18open.gif" becomes "de_open.gif"
      // when the prefix is "de_".
      if (localize && StaticContainer.getCurrentContainer().hasSelection)
      {
        img = localizeName( img );
      }
      if (type == 0 || type == 1)
      {
        // Large variants need a running application with loaded user options; toolbar icons switch
        // to "large/" when isSkipBlank is set, and menu icons when isCompactMode is set.
        if (Util.getApplication() != null && Client.getInstance() != null && Client.getInstance().getUserOptions() != null)
        {
          if (type == 0)
          {
            if (Client.getInstance().getUserOptions().getGlobalOptions().isSkipBlank())
            {
              img = "large/" + img;
              useLarge = true;
            }
          }
          if (type == 1)
          {
            if (Client.getInstance().getUserOptions().getGlobalOptions().isCompactMode())
            {
              img = "large/" + img;
              useLarge = true;
            }
          }
        }
      }

      // The cache key is the final resolved path, so localized, large and plain variants of one
      // name are cached separately.
      icon = (ImageIcon) StaticContainer.getCurrentContainer().settingsMap.get( img );
      if (icon != null)
      {
        return icon;
      }
      // Class.getResource resolves a relative name against this class's package, so "large/x.gif"
      // is looked up in a large folder beside ImageUtil.
      URL imgURL = instance.getClass().getResource( img );
      if (imgURL != null)
      {
        icon = new ImageIcon( imgURL );
        StaticContainer.getCurrentContainer().settingsMap.put( img, icon );
        return icon;
      }
      // When nothing was found, the lookup is repeated once with localization off, using the
      // original name and type; the retry does its own error handling, so its result is returned
      // as is.
      if (localize)
      {
        return loadIconImpl( iconStr, type, showErr, false );
      }
    } catch (Throwable e)
    {
      // inTransaction suppresses reports; it is set below once building the placeholder has
      // failed, so later failures stay silent.
      if (!StaticContainer.getCurrentContainer().inTransaction)
      {
        Verify.reportException( e, iconStr );
      }
    }

    if (showErr)
    {
      // A missing large icon falls back to the default-size lookup instead of a placeholder.
      if (useLarge)
      {
        System.out.println( "Failed to find large icon: " + iconStr );
        return loadIconImpl( iconStr, 2, showErr, localize ); // try to load icon of default size
      }
      try
      {
        if (!StaticContainer.getCurrentContainer().inTransaction)
        {
          Verify.verify( false, "Could not find icon: " + iconStr );
        }

        // Missing icons are replaced by a placeholder rather than null (a blank one when exit.gif is missing too).
        URL placeholder = instance.getClass().getResource( "exit.gif" );
        return placeholder != null ? new ImageIcon( placeholder ) : new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
      } catch (Throwable e)
      {
        // A failure while building the placeholder silences future reports and gives null, the
        // only way a reporting loader returns null.
        StaticContainer.getCurrentContainer().inTransaction = true;
        return null;
      }
    }
    return null;
  }

  public static ExtImageIcon loadExtIcon( String img )
  {
    // Unlike loadIconImpl, the name is a file path used as given, apart from a leading "i18" being
    // localized, and nothing is cached.
    if (StaticContainer.getCurrentContainer().hasSelection)
    {
      img = localizeName( img );
    }

    try
    {
      // A failure is reported and falls back to the exit.gif resource, or to null if that also
      // fails.
      return new ExtImageIcon( img );
    } catch (Throwable e)
    {
      Verify.reportException( e );
      try
      {
        return new ExtImageIcon( instance.getClass().getResource( "exit.gif" ) );
      } catch (Throwable e2)
      {
        return null;
      }
    }
  }

  public static ExtImageIcon loadExtIconResource( String imgRes )
  {
    try
    {
      // There is no localization or caching here; a missing resource or any error gives null.
      URL imgURL = instance.getClass().getResource( imgRes );

      if (imgURL != null)
      {
        ExtImageIcon icon = new ExtImageIcon( imgURL );
        return icon;
      }
    } catch (Throwable e)
    {
      return null;
    }
    return null;
  }

  /**
   * Replaces a leading "i18" in the image name with the current language prefix.
   * 
   * @param img
   * @return the localized image name
   */
  public static String localizeName( String img )
  {
    // Only a prefix at the very start is replaced: with prefix "fr_", "i18save.gif" becomes
    // "fr_save.gif", while "os_i18.gif" stays unchanged.
    if (img.startsWith( "i18" ))
    {
      String begin = img.substring( 3 );
      return StaticContainer.getCurrentContainer().userName + begin;
    }

    return img;
  }

  /**
   * Write Image as an int[] representing the pixel data of the
   * image. If the image is null, only a null object is written to the stream.
   * 
   * @param im
   * @param out
   */
  public static void writeImage( Image im, ObjectOutput out ) throws IOException
  {
    int imW = 0;
    int imH = 0;
    int[] pixels = null;

    if (im != null)
    {
      // The size comes from getWidth(null), so the image must already be loaded; the grab fills
      // pixels row by row in the default ARGB model, with scan width imW.
      imW = im.getWidth( null );
      imH = im.getHeight( null );
      pixels = new int[imW * imH];
      PixelGrabber pg = new PixelGrabber( im, 0, 0, imW, imH, pixels, 0, imW );

      try
      {
        pg.grabPixels();
        // An aborted or interrupted grab is written as a bare null, the same as a null image, so
        // readImage then reads nothing more.
        if ((pg.getStatus() & ImageObserver.ABORT) != 0)
        {
          pixels = null;
        }
      } catch (InterruptedException ie)
      {
        pixels = null;
      }
    }

    // The stream layout is the pixel array or null, then width and height only when the array is
    // present; readImage reads in the same order.
    out.writeObject( pixels );

    if (pixels != null)
    {
      out.writeInt( imW );
      out.writeInt( imH );
      pixels = null;
    }
  }

  private static ImageIcon getCachedIcon( String fileName )
  {
    // The weakListeners map of the current StaticContainer is apart from the settingsMap used by
    // loadIconImpl; matchesCachedIcon and createIcon both fill it.
    ImageIcon image = (ImageIcon) StaticContainer.getCurrentContainer().weakListeners.get( fileName );

    return image;
  }

  private static void cacheIcon( String fileName, ImageIcon inImage )
  {
    StaticContainer.getCurrentContainer().weakListeners.put( fileName, inImage );
  }

  /**
   * Decides whether imageRef may name icon in the stream. The answer is true when the key already
   * maps to this same icon, or is free (the key is then claimed), or when the cached icon encodes
   * to the same bytes; false sends writeImageIcon on to the next key.
   */
  private static boolean matchesCachedIcon( String imageRef, ImageIcon icon, int w, int h, int[] pixels, String imageFormat )
  {
    ImageIcon cachedIcon = getCachedIcon( imageRef );
    if (icon == cachedIcon)
    {
      return true;
    }

    if (cachedIcon == null)
    {
      cacheIcon( imageRef, icon );
      return true;
    }

    int cachedW = cachedIcon.getIconWidth();
    int cachedH = cachedIcon.getIconHeight();
    // Both size checks are gated on w, so the width of -1 passed by writeImageIcon skips them and
    // only the encoded bytes decide.
    if (cachedW != w)
    {
      if (w >= 0)
      {
        return false;
      }
    }
    if (cachedH != h)
    {
      if (w >= 0)
      {
        return false;
      }
    }

    int[] cachedPixels = null;
    try
    {
      // The cached icon is encoded in the same format as the incoming one, so equal packed ints
      // mean identical encoded files; an encoding failure counts as a mismatch.
      cachedPixels = encodeIcon( cachedIcon, imageFormat ).getPixels();
    } catch (IOException ioe)
    {
    }
    if (cachedPixels == null)
    {
      return false;
    }

    if (pixels.length != cachedPixels.length)
    {
      return false;
    }
    for (int i = 0; i < pixels.length; i++)
    {
      if (pixels[i] != cachedPixels[i])
      {
        return false;
      }
    }

    return true;
  }

  public static void writeIcon( Icon icon, ObjectOutput out ) throws IOException
  {
    // An ImageIcon is written in packed PNG form; any other Icon, or null, goes through plain Java
    // serialization.
    if (icon instanceof ImageIcon)
    {
      writeImageIcon( (ImageIcon) icon, out );
    } else
    {
      out.writeObject( icon );
    }
  }

  // -------------- Helper Functions ------------------------------------
  /**
   * Return true if this image has transparent pixels.
   * 
   * @param image
   * @return true if the image's color model has alpha
   */
  public static boolean hasAlpha3( Image image )
  {
    // A BufferedImage's color model is read directly; any other image gets a one-pixel grab which,
    // without forced RGB, reports the producer's own color model.
    if (image instanceof BufferedImage)
    {
      BufferedImage bimage = (BufferedImage) image;
      return bimage.getColorModel().hasAlpha();
    }

    PixelGrabber pg = new PixelGrabber( image, 0, 0, 1, 1, false );
    try
    {
      pg.grabPixels();
    } catch (InterruptedException e)
    {
    }

    return pg.getColorModel().hasAlpha();
  }

  private static BufferedImage toBufferedImage( Image image )
  {
    BufferedImage bufImage = null;
    if (image instanceof BufferedImage)
    {
      bufImage = (BufferedImage) image;
    } else
    {
      // Wrapping the image in an ImageIcon waits for it to finish loading, so its width and height
      // are known below.
      Image newImage = new ImageIcon( image ).getImage();

      // Determine if the image has transparent pixels
      boolean hasAlpha = hasAlpha3( newImage );

      // Create a buffered image with a format that's compatible with the screen
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      try
      {
        int transparency = Transparency.OPAQUE;
        if (hasAlpha)
        {
          transparency = Transparency.TRANSLUCENT;
        }

        // Create the buffered image
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gs.getDefaultConfiguration();
        // A screen-compatible image is preferred; in a headless environment the exception leaves
        // bufImage null and the fallback below is used.
        bufImage = gc.createCompatibleImage( newImage.getWidth( null ), newImage.getHeight( null ), transparency );
      } catch (HeadlessException e)
      { // The system does not have a screen
      }

      if (bufImage == null)
      {
        // Create a buffered image using the default color model
        int reqAlpha = 1;
        if (hasAlpha)
        {
          reqAlpha = 2;
        }
        bufImage = new BufferedImage( newImage.getWidth( null ), newImage.getHeight( null ), reqAlpha );
      }

      // Copy image to buffered image
      Graphics g = bufImage.createGraphics();

      // Paint the image onto the buffered image
      g.drawImage( newImage, 0, 0, null );
      g.dispose();
    }

    return bufImage;
  }

  /**
   * Packs bytes big-endian into ints, four per int; a final partial group fills the high bytes and
   * leaves the rest zero, so 5 bytes 01 02 03 04 05 give 0x01020304 and 0x05000000. The true byte
   * count has to be kept elsewhere to undo the padding.
   */
  private static int[] bytesToInts( byte[] b )
  {
    int[] out = null;
    int ct = b.length / 4;
    if (b.length % 4 > 0)
    {
      ct++;
    }
    out = new int[ct];
    int j = 0;
    int i = 0;
    int len = ((int) (b.length / 4)) * 4;
    for (i = 0; i < len; i += 4)
    {
      out[j] = ((b[i] & 0xFF) * ((int) Math.pow( 2, 24 ))) + ((b[i + 1] & 0xFF) * ((int) Math.pow( 2, 16 ))) + ((b[i + 2] & 0xFF) * ((int) Math.pow( 2, 8 ))) + (b[i + 3] & 0xFF);
      j++;
    }

    if (j < out.length)
    {
      if (i < b.length)
      {
        out[j] += ((b[i] & 0xFF) * ((int) Math.pow( 2, 24 )));
      }
      if ((i + 1) < b.length)
      {
        out[j] += ((b[i + 1] & 0xFF) * ((int) Math.pow( 2, 16 )));
      }
      if ((i + 2) < b.length)
      {
        out[j] += ((b[i + 2] & 0xFF) * ((int) Math.pow( 2, 8 )));
      }
      if ((i + 3) < b.length)
      {
        out[j] += (b[i + 3] & 0xFF);
      }
    }

    return out;
  }

  /**
   * Reverses bytesToInts by unpacking each int big-endian and trimming to len, so two ints with
   * len 5 give 8 bytes cut to 5. A null array gives null, and a len of zero or less gives an empty
   * array.
   */
  private static byte[] intsToBytes( int[] b, int len )
  {
    byte[] out = null;
    if (b == null)
    {
      // leave out as null
    } else if (len > 0)
    {
      out = new byte[b.length * 4];
      for (int i = 0, j = 0; i < b.length; i++, j += 4)
      {
        out[j] = (byte) (b[i] >>> 24);
        out[j + 1] = (byte) (b[i] >>> 16);
        out[j + 2] = (byte) (b[i] >>> 8);
        out[j + 3] = (byte) (b[i] >>> 0);
      }
      if (out.length != len)
      {
        out = Arrays.copyOf( out, len );
      }
    } else
    {
      out = new byte[0];
    }

    return out;
  }

  /**
   * Pairs the packed ints with the exact encoded byte count, which the padding in bytesToInts
   * would otherwise lose.
   */
  static class ByteArrayInterpretorInfo
  {
    private int[] pixels;
    private int   length;

    public ByteArrayInterpretorInfo(int[] pixels, int length)
    {
      super();
      this.pixels = pixels;
      this.length = length;
    }

    /**
     * @return Returns the length of the encoded bytes.
     */
    public int getLength()
    {
      return length;
    }

    /**
     * @return Returns the encoded bytes packed into ints.
     */
    public int[] getPixels()
    {
      return pixels;
    }
  }

  /**
   * Renders the icon into a BufferedImage, encodes it with ImageIO in imageFormat and packs the
   * bytes; any error is printed and turned into an IOException.
   */
  private static ByteArrayInterpretorInfo encodeIcon( ImageIcon icon, String imageFormat ) throws IOException
  {
    ByteArrayOutputStream bos = null;
    BufferedOutputStream iw = null;
    ImageOutputStream ios = null;
    BufferedImage bufImage;
    try
    {
      bos = new ByteArrayOutputStream();
      iw = new BufferedOutputStream( bos );

      bufImage = toBufferedImage( icon.getImage() );

      // Convert BufferedImage to byte array.
      ios = ImageIO.createImageOutputStream( iw );
      ImageIO.write( bufImage, imageFormat, ios );
      bos.flush();

      byte[] bytes = bos.toByteArray();
      return new ByteArrayInterpretorInfo( bytesToInts( bytes ), bytes.length );
    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      if (bos != null)
        bos.close();
      if (iw != null)
        iw.close();
      if (ios != null)
        ios.close();
    }
    // Reached only after an encoding error, which is reported to callers as an IOException.
    throw new IOException( "Could not encode icon as " + imageFormat );
  }

  /**
   * Reads what writeIcon wrote. An int array is followed by width, height and key and is rebuilt
   * through createIcon; anything else, including null or a serialized Icon, is returned unchanged.
   */
  public static Object readIcon( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    Object iconObj = null;
    int imW = 0;
    int imH = 0;
    Object obj = null;

    iconObj = in.readObject();

    if ((iconObj != null) && (iconObj instanceof int[]))
    {
      imW = in.readInt();
      imH = in.readInt();
      iconObj = createIcon( (String) in.readObject(), imW, imH, (int[]) iconObj );
    }

    return iconObj;
  }

  /**
   * This method will write a representation of this Icon to an ObjectOutput stream.
   * 
   * @param icon
   *          -The icon that we are writing out.
   * @param out
   *          -The ObjectOutput stream that we are writing this to.
   * @exception IOException
   *              if the stream is not completed properly.
   */
  public static void writeImageIcon( ImageIcon icon, ObjectOutput out ) throws IOException
  {
    if (icon == null)
    {
      out.writeObject( null );
      return;
    }

    final String imageFormat = "png";
    int iconWidth = -1;
    int iconHeight = -1;
    String imageRef = null;

    ByteArrayInterpretorInfo imageSizeInfo = encodeIcon( icon, imageFormat );
    int[] png = imageSizeInfo.getPixels();
    // The stream form stores no pixel size: width stays -1, and height carries the encoded byte
    // count that createIcon needs to pick its decoding branch and trim the padding.
    iconWidth = iconHeight;
    iconHeight = imageSizeInfo.getLength();
    // An empty encoding is written as a bare null, the same form as a null icon.
    if (png.length > 0)
    {
      String description = icon.getDescription();
      if (description == null)
      {
        description = "";
      }

      int keyPfx = 0;
      // Keys are tried as the description, then "_0_" plus the description, then "_1_" plus it,
      // and so on, until one is free, already holds this icon, or holds one with the same bytes;
      // two different icons described "a.png" thus get "a.png" and "_0_a.png".
      for (imageRef = description; !matchesCachedIcon( imageRef, icon, iconWidth, iconHeight, png, imageFormat ); imageRef = "_" + Integer.toString( keyPfx++ ) + "_" + description)
      {
        // continue looking for a free or matching cache key
      }

      // This order must match readIcon: packed bytes, width, height, key.
      out.writeObject( png );
      out.writeInt( iconWidth );
      out.writeInt( iconHeight );
      out.writeObject( imageRef );
      png = null;
    } else
    {
      out.writeObject( null );
    }
  }

  /**
   * Keeps the pixel array it was built from, so createIcon can tell whether a cached icon came
   * from the same pixels.
   */
  static class MyMemoryImageSource extends MemoryImageSource
  {
    public int[] pixels;

    public MyMemoryImageSource(int width, int height, int[] pixels) {
      super(width, height, ColorModel.getRGBdefault(), pixels, 0, width);
      this.pixels = pixels;
    }

    public boolean matchesPixels( int[] pixels2 )
    {
      if (pixels2.length != pixels.length)
      {
        return false;
      }
      for (int i = 0; i < pixels2.length; i++)
      {
        if (pixels2[i] != pixels[i])
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Returns the icon cached under fileName when its size matches (or w is negative) and, for an
   * icon built from raw pixels, when its pixels are equal too. Otherwise it builds a new icon and
   * caches it over the old entry. A null fileName always builds a new, uncached icon.
   */
  public static ImageIcon createIcon( String fileName, int w, int h, int[] pixels )
  {
    ImageIcon icon = null;
    if (fileName != null)
    {
      icon = getCachedIcon( fileName );
      if (icon != null)
      {
        if ((icon.getIconWidth() == w && icon.getIconHeight() == h) || (w < 0))
        {
          Image image = icon.getImage();
          if (image != null)
          {
            ImageProducer ip = image.getSource();
            if (ip instanceof MyMemoryImageSource)
            {
              // Only icons built from raw pixels carry their pixels; an icon decoded from bytes is
              // reused on key and size alone.
              if (!((MyMemoryImageSource) ip).matchesPixels( pixels ))
              {
                icon = null;
              }
            }
          } else
          {
            icon = null;
          }
        } else
        {
          icon = null;
        }
      }
    }

    if (icon == null)
    {
      try
      {
        // Non-negative sizes mean raw ARGB pixels. A negative size is the packed-bytes form from
        // writeImageIcon, where h is the byte count, so w -1 with h 1234 decodes the first 1234
        // bytes as an image file.
        if (w >= 0 && h >= 0)
        {
          Image img = Toolkit.getDefaultToolkit().createImage( new MyMemoryImageSource( w, h, pixels ) );
          icon = new ImageIcon( img, fileName );
        } else
        {
          icon = new ImageIcon( intsToBytes( pixels, h ), fileName );
        }
        if ((fileName != null) && (icon != null))
        {
          cacheIcon( fileName, icon );
        }
      } catch (Throwable e)
      {
        // Any failure while building the icon gives null.
        icon = null;
      }
    }
    return icon;
  }

  /**
   * Counterpart of writeImage: a null array ends the record; otherwise width and height follow,
   * and the pixels become an image in the default ARGB color model, or null if that fails.
   */
  public static Image readImage( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    int[] pixels = (int[]) in.readObject();
    if (pixels != null)
    {
      int imW = in.readInt();
      int imH = in.readInt();

      try
      {
        Toolkit tk = Toolkit.getDefaultToolkit();
        ColorModel cm = ColorModel.getRGBdefault();
        return tk.createImage( new MemoryImageSource( imW, imH, cm, pixels, 0, imW ) );
      } catch (Throwable e)
      {
        return null;
      }
    }
    return null;
  }
}
