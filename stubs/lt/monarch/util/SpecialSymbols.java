/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.util;

import java.awt.FontMetrics;

/** Text measuring that counts the special symbols the labels may hold. */
public class SpecialSymbols {
    public static int getStringWidth(FontMetrics fm, String s) {
        return s == null ? 0 : fm.stringWidth(s);
    }
}
