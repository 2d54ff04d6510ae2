/*
 * Stand-in for com.sun.awt.AWTUtilities (removed from the JDK): each call hands on to what
 * java.awt.Window and GraphicsDevice do themselves since Java 7.
 */
package com.sun.awt;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

public final class AWTUtilities
{
    private AWTUtilities()
    {
    }

    public static enum Translucency
    {
        PERPIXEL_TRANSPARENT, TRANSLUCENT, PERPIXEL_TRANSLUCENT
    }

    public static boolean isTranslucencySupported(Translucency kind)
    {
        if (GraphicsEnvironment.isHeadless())
            return false;
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.valueOf(kind.name()));
    }

    public static float getWindowOpacity(Window window)
    {
        return window.getOpacity();
    }

    public static void setWindowOpacity(Window window, float opacity)
    {
        window.setOpacity(opacity);
    }

    /** An opaque window gets an opaque background; a non-opaque one a fully transparent one. */
    public static void setWindowOpaque(Window window, boolean opaque)
    {
        Color bg = window.getBackground();
        if (bg == null)
            bg = Color.white;
        window.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), opaque ? 255 : 0));
    }

    public static boolean isWindowOpaque(Window window)
    {
        return window.isOpaque();
    }
}
