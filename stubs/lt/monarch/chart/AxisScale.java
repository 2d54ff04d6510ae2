/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** The marks of an axis: where they are (0..1) and their labels; a finer scale below. */
public interface AxisScale {
    int getMarkCount();

    double mapMark(int i);

    String getLabelAt(int i);

    default String getLabelAt(int i, java.util.Locale locale) {
        return getLabelAt(i);
    }

    AxisScale getSubScale();

    /** Place (0..1) of the mark. */
    default double markPosition(int i) {
        return mapMark(i);
    }

    /** Sets the stroke marks of the given level are drawn with (finer levels thinner and lighter). */
    default void applyStroke(java.awt.Graphics2D g, int level) {
        g.setStroke(new java.awt.BasicStroke(level <= 0 ? 1f : 0.5f));
    }
}
