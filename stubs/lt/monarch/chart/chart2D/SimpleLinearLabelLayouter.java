/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

/** Keeps the labels on one row; a label that would overlap the one before is moved to the next row. */
public class SimpleLinearLabelLayouter implements LinearLabelLayouter, Cloneable {
    protected int start = Integer.MIN_VALUE, stop = Integer.MAX_VALUE;
    protected int maxLevel = 0;

    public void layout(Label[] labels) {
        maxLevel = 0;
        int lastEnd = Integer.MIN_VALUE;
        int rowHeight = 0;
        for (Label l : labels)
            rowHeight = Math.max(rowHeight, l.endPosY() - l.startPosY());
        for (Label l : labels) {
            if (l.startPos() < lastEnd) {
                l.moveToY(l.startPosY() + rowHeight);
                maxLevel = 1;
            } else {
                lastEnd = l.endPos();
            }
        }
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setVisibleRange(int start, int stop) {
        this.start = start;
        this.stop = stop;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
