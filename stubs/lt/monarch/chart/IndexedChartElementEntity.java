/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** The entity of one point (by index) of a series. */
public class IndexedChartElementEntity implements ChartEntity {
    private final ChartEntity parent;
    private final int index;
    private final String description;

    public IndexedChartElementEntity(ChartEntity parent, int index, String description) {
        this.parent = parent;
        this.index = index;
        this.description = description;
    }

    public int getIndex() {
        return index;
    }

    public ChartEntity getParentEntity() {
        return parent;
    }

    public String getDescription() {
        return description;
    }
}
