/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;

/** Drawing settings of a chart object by name (colors, strokes, fonts, flags), with sub styles. */
public class Style {
    private final Map values = new HashMap();
    private final Map subStyles = new HashMap();
    private Style parent;
    private String tag;

    public Style() {
    }

    public Style(Style parent) {
        this.parent = parent;
    }

    private Object lookup(String key) {
        if (values.containsKey(key))
            return values.get(key);
        if (parent != null)
            return parent.lookup(key);
        return Stylesheet.defaultStylesheet.get(key);
    }

    private static String key(String a, String b) {
        return a == null || a.length() == 0 ? b : a + "." + b;
    }

    public Style getSubStyle(String name) {
        Style s = (Style) subStyles.get(name);
        if (s == null) {
            s = new Style(this);
            subStyles.put(name, s);
        }
        return s;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setColor(String name, Color c) {
        values.put(key("color", name), c);
    }

    public void setColor(String element, String name, Color c) {
        values.put(key(element, key("color", name)), c);
    }

    public Color getColor(String name) {
        return (Color) lookup(key("color", name));
    }

    public Color getColor(String element, String name) {
        Color c = (Color) lookup(key(element, key("color", name)));
        return c != null ? c : getColor(name);
    }

    public void setForeground(Color c) {
        setColor("foreground", c);
    }

    public void setForeground(String element, Color c) {
        setColor(element, "foreground", c);
    }

    /** The foreground of an element, or null when the style has none for it. */
    public Color getForeground(String element) {
        return (Color) lookup(key(element, key("color", "foreground")));
    }

    public void setBackground(String element, Color c) {
        setColor(element, "background", c);
    }

    public Color getBackground(String element) {
        return (Color) lookup(key(element, key("color", "background")));
    }

    public Color getForeground() {
        Color c = getColor("foreground");
        return c != null ? c : Color.black;
    }

    public void setBackground(Color c) {
        setColor("background", c);
    }

    public Color getBackground() {
        return getColor("background");
    }

    public void setStroke(Stroke s) {
        values.put("stroke", s);
    }

    public void setStroke(String name, Stroke s) {
        values.put(key("stroke", name), s);
    }

    public Stroke getStroke() {
        Stroke s = (Stroke) lookup("stroke");
        return s != null ? s : new BasicStroke(1f);
    }

    public Stroke getStroke(String name) {
        Stroke s = (Stroke) lookup(key("stroke", name));
        return s != null ? s : getStroke();
    }

    public void setComposite(Composite c) {
        values.put("composite", c);
    }

    public void setComposite(String element, Composite c) {
        values.put(key(element, "composite"), c);
    }

    public Composite getComposite(String element) {
        Composite c = (Composite) lookup(key(element, "composite"));
        return c != null ? c : getComposite();
    }

    public Composite getComposite() {
        Composite c = (Composite) lookup("composite");
        return c != null ? c : AlphaComposite.SrcOver;
    }

    public void setFont(String name, Font f) {
        values.put(key("font", name), f);
    }

    public void setFont(Font f) {
        values.put("font", f);
    }

    public Font getFont(String name) {
        Font f = (Font) lookup(key("font", name));
        return f != null ? f : getFont();
    }

    public Font getFont() {
        Font f = (Font) lookup("font");
        return f != null ? f : new Font("Dialog", Font.PLAIN, 10);
    }

    public void setFlag(String element, String name, int value) {
        values.put(key(element, key("flag", name)), Integer.valueOf(value));
    }

    public void setFlag(String name, int value) {
        values.put(key("flag", name), Integer.valueOf(value));
    }

    public int getFlag(String name) {
        Object o = lookup(key("flag", name));
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    public int getFlag(String element, String name) {
        return getFlag(element, name, 0);
    }

    public int getFlag(String element, String name, int defaultValue) {
        Object o = lookup(key(element, key("flag", name)));
        return o instanceof Integer ? ((Integer) o).intValue() : defaultValue;
    }

    public void setObject(String name, Object o) {
        values.put(key("object", name), o);
    }

    public void setObject(String element, String name, Object o) {
        values.put(key(element, key("object", name)), o);
    }

    public Object getObject(String name) {
        return lookup(key("object", name));
    }

    public Object getObject(String element, String name) {
        return lookup(key(element, key("object", name)));
    }

    public RenderingHints getRenderingHints() {
        RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return h;
    }
}
