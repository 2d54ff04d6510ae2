/*
 * Defines the year time scale: the constructor hands the resource labels, the suffix "y" and the
 * display id to BuiltInTimeScale. Each date step changes a PlainDate in place: floor resets six
 * fields, while ceil and roundToUnit add plus or minus one to field 1.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

public class YearTimeScale extends BuiltInTimeScale {
    public static final long serialVersionUID = -6787370610222746249L;

    public YearTimeScale(int displayId) {
        super(TimeScale.resources, "Year", "Years", "yearLabel", displayId, "y");
    }

    @Override
    public void floor(PlainDate dt) {
        dt.set(2, 0);
        dt.set(5, 1);
        dt.set(11, 0);
        dt.set(12, 0);
        dt.set(13, 0);
        dt.set(14, 0);
    }

    @Override
    public void ceil(PlainDate dt) {
        dt.add(1, 1);
    }

    @Override
    public void roundToUnit(PlainDate dt) {
        dt.add(1, -1);
    }
}
