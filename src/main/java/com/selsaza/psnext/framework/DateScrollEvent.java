package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.ScrollEvent;

/**
 * A horizontal scroll of a time-scaled view, carrying the date it scrolled to so that the views scrolled along
 * (gantt, graph, distribution grids) can show the same date.
 */
public class DateScrollEvent extends ScrollEvent {
    private static final long serialVersionUID = 1L;

    /** The kind of scroll (1: the view's position changed). */
    public final int kind;
    /** The date at the new position. */
    public final long date;
    /** The date at the new position (the same as date). */
    public final long a;

    public DateScrollEvent(Object source, int kind, int value, long date) {
        super(source, value, 0);
        this.kind = kind;
        this.date = date;
        this.a = date;
    }
}
