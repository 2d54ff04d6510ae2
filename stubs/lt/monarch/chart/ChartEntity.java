/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.util.Properties;

/** What a point or series of the chart stands for: shown as tool tip, used by drill down. */
public interface ChartEntity {
    default ChartEntity getParentEntity() {
        return null;
    }

    default String getDescription() {
        return null;
    }

    default String getShortDescription() {
        return getDescription();
    }

    /** Puts the entity's texts into the sheet. */
    default void fillEntitySheet(Properties sheet) {
        if (getDescription() != null)
            sheet.setProperty("description", getDescription());
        if (getShortDescription() != null)
            sheet.setProperty("shortDescription", getShortDescription());
    }
}
