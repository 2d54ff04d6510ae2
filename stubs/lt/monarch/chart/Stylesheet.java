/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/** The settings styles fall back on. */
public class Stylesheet {
    public static final Stylesheet defaultStylesheet = new Stylesheet();

    private final Map values = new HashMap();

    public Stylesheet() {
        values.put("font", new Font("Dialog", Font.PLAIN, 10));
        values.put("font.axis.label", new Font("Dialog", Font.PLAIN, 10));
        values.put("font.axis.title", new Font("Dialog", Font.BOLD, 11));
        values.put("font.title", new Font("Dialog", Font.BOLD, 13));
        values.put("color.foreground", Color.black);
        values.put("color.grid", new Color(0xC8C8C8));
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Font getFont(String name) {
        Font f = (Font) values.get("font." + name);
        return f != null ? f : (Font) values.get("font");
    }
}
