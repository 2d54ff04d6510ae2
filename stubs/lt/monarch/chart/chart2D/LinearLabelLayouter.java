/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

/** Places the labels of an axis so that they do not overlap (in rows, or by leaving some out). */
public interface LinearLabelLayouter {
    /** A label of an axis: its span along the axis and its row. */
    interface Label {
        int level();

        int startPos();

        int endPos();

        int startPosY();

        int endPosY();

        void moveToY(int pos);

        void setPreferredWidth(int w);
    }

    void layout(Label[] labels);

    int getMaxLevel();

    void setVisibleRange(int start, int stop);

    Object clone();
}
