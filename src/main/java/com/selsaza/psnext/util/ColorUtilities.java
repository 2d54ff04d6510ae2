package com.selsaza.psnext.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Static utility routines for Color
 */
public class ColorUtilities {

  public static ResourceBundle resources = 
      ExtResourceBundle.forBaseName("util.ColorUtilities");
  
  // add color to the preset list.
  public static ArrayList getPresetColors() {
    // A new list is built on each call, so callers may change it freely. The order matches the
    // checks in getColorName.
    ArrayList colors = new ArrayList();
    colors.add(Color.WHITE);
    colors.add(Color.BLACK);
    colors.add(Color.GRAY);
    colors.add(Color.RED);
    colors.add(Color.PINK);
    colors.add(Color.ORANGE);
    colors.add(Color.YELLOW);
    colors.add(Color.GREEN);
    colors.add(Color.MAGENTA);
    colors.add(Color.CYAN);
    colors.add(Color.BLUE);
    
    return colors;
  }
  
  /**
   * An entry of a color choice list: the color itself, or for null the "None" label (choosing it
   * sets no color, as list entries that are not colors do).
   */
  public static Object createColorEntry(Color color) {
    return color != null ? color : getColorName(null);
  }

  // give a name to the preset colors
  // display name of default color
  public static String getColorName(Color curColor) {
    String retval;
    // A null color gets the "_None_" text, and any color outside the preset list gets "Custom".
    // Color.equals also compares alpha, so a translucent red counts as Custom.
    if (curColor == null)
      retval = resources.getString("_None_"); 
    else if (curColor.equals(Color.WHITE))
      retval = resources.getString("White");
    else if (curColor.equals(Color.BLACK))
      retval = resources.getString("Black");
    else if (curColor.equals(Color.GRAY))
      retval = resources.getString("Gray");
    else if (curColor.equals(Color.RED))
      retval = resources.getString("Red");
    else if (curColor.equals(Color.PINK))
      retval = resources.getString("Pink");
    else if (curColor.equals(Color.ORANGE))
      retval = resources.getString("Orange");
    else if (curColor.equals(Color.YELLOW))
      retval = resources.getString("Yellow");
    else if (curColor.equals(Color.GREEN))
      retval = resources.getString("Green");
    else if (curColor.equals(Color.MAGENTA))
      retval = resources.getString("Magenta");
    else if (curColor.equals(Color.CYAN))
      retval = resources.getString("Cyan");
    else if (curColor.equals(Color.BLUE))
      retval = resources.getString("Blue");
    else
      retval = resources.getString("Custom");
    
    return retval;
  }
}
