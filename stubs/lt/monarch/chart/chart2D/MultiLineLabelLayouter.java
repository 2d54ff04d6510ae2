/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

/** Puts overlapping labels on as many rows as they need, between the row counts given. */
public class MultiLineLabelLayouter implements LinearLabelLayouter, Cloneable {
    protected int minRowCount = 1, maxRowCount = 3;
    /** Width a label may take (pixels). */
    protected int preferredWidth = 60;
    protected int start = Integer.MIN_VALUE, stop = Integer.MAX_VALUE;
    protected int maxLevel = 0;
    /** Rows the labels took in the last layout. */
    protected int levels = 1;

    public MultiLineLabelLayouter() {
    }

    public MultiLineLabelLayouter(int minRows, int maxRows) {
        minRowCount = minRows;
        maxRowCount = maxRows;
    }

    public void setMinRowCount(int n) {
        minRowCount = n;
    }

    public void setMaxRowCount(int n) {
        maxRowCount = n;
    }

    public void layout(Label[] labels) {
        int rows = Math.max(1, minRowCount);
        int rowHeight = 0;
        for (Label l : labels)
            rowHeight = Math.max(rowHeight, l.endPosY() - l.startPosY());
        while (true) {
            int[] ends = new int[rows];
            java.util.Arrays.fill(ends, Integer.MIN_VALUE);
            boolean fits = true;
            for (int i = 0; i < labels.length; i++) {
                int r = i % rows;
                if (labels[i].startPos() < ends[r])
                    fits = false;
                ends[r] = labels[i].endPos();
            }
            if (fits || rows >= maxRowCount)
                break;
            rows++;
        }
        maxLevel = rows - 1;
        levels = rows;
        for (int i = 0; i < labels.length; i++) {
            int r = i % rows;
            if (r > 0)
                labels[i].moveToY(labels[i].startPosY() + r * rowHeight);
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
