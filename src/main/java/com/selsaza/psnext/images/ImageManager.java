/*
 * Holds two logos loaded through ImageUtil.loadImage at construction; loadLogos can be called
 * again to reload them, picking the main logo file by a Util option.
 */
package com.selsaza.psnext.images;

import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Image;

public class ImageManager
{
  public final int iconSize = 10;
  public Image     logoImage;
  public Image     hiddenLogo;

  public ImageManager(Component ref)
  {
    super();
    loadLogos( ref );
  }
  
  public void loadLogos( Component ref )
  {
    String filename =  Util.isOptionEnabled( 4 ) ? "logouitinynimbus.png" : "logouitiny.png";
    
    logoImage = ImageUtil.loadImage( filename );
    hiddenLogo = ImageUtil.loadImage( "logouihidden.png" );
  }
}
