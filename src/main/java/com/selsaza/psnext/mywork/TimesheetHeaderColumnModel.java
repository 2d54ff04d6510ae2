/*
 * Sizes the three header columns so that they line up with a span of the attached TimesheetGrid,
 * and turns a drag on a header column into a column resize on that grid. getColumnWidth recomputes
 * the span from the active preference and the attached grid's cell bounds on each call, so nothing
 * is cached. moveColumn measures a header column and passes a width displacement to the attached
 * grid's resizeColumns.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.util.Util;

import java.awt.Point;
import java.awt.Rectangle;

public class TimesheetHeaderColumnModel extends GridColumnModelAdapter
{

    /**
     * Holds the header grid whose columns this model sizes.
     */
    public TimesheetHeaderGrid preferences;
    /**
     * Holds the timesheet grid whose column bounds the header follows.
     */
    public TimesheetGrid prefsGrid;
    public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer;

    public TimesheetHeaderColumnModel(TimesheetHeaderGrid prefsGrid, TimesheetGrid attachedGrid)
    {
        preferences = prefsGrid;
        preferenceContainer = prefsGrid.preferenceContainer;
        this.prefsGrid = attachedGrid;
        // Called with -1, which returns at once, so construction resizes nothing.
        moveColumn(-1, 0);
    }

    /**
     * Looked up on each call, so a change of the active preference is picked up.
     */
    private TimesheetGridPreferences getPreferences()
    {
        return preferenceContainer.getActivePreference().getGridPreferences(Util.getSandbox());
    }

    @Override
    public boolean isColumnVisible(int index)
    {
        return true;
    }

    /**
     * Example: a header column 205 wide at x 100 gives width 200 and end 300. A placementindex of
     * 230 then yields a displacement of 30, applied between the attached grid's columns found at x
     * 100 and x 300.
     */
    @Override
    public void moveColumn(int columnindex, int placementindex)
    {
        if(columnindex <= -1)
            return;
        Rectangle rectangle = preferences.getGridArea().getCellBounds(-1, columnindex, false);
        int sourcestart = (int)rectangle.getX();
        int width = (int)rectangle.getWidth() - 5;
        int sourceend = sourcestart + width;
        int displacement = placementindex - width;
        int rightindex = prefsGrid.getColumnAtPoint(new Point(sourcestart, 0));
        int leftindex = prefsGrid.getColumnAtPoint(new Point(sourceend, 0));
        prefsGrid.getGridArea().resizeColumns(rightindex, leftindex, -1, -1, displacement);
        prefsGrid.repaint();
    }

    /**
     * Index 0 returns the x where the span starts, index 1 the span width, and index 2 the rest up
     * to the right edge; any other index gets the index 0 result. Example: span start 300, column
     * after the span at 580, header width 900, last column ending at 1000. endx is capped to 902,
     * so the three results are 300, 280 and 322.
     */
    @Override
    public int getColumnWidth(int index)
    {
        if(index < 0)return 0;
        int preferenceswidth = preferences.getWidth();
        prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), 0, false);
        // If the span's first column is scrolled out of view, the span starts at the first visible
        // column and its end shrinks by the same amount: a start of 5 with first visible column 8
        // gives start 8 and offset 3.
        int startIndex = getPreferences().getActualsColumnIndex() + 1;
        int startOffset = 0;
        if(startIndex < prefsGrid.getFirstVisibleColumn())
        {
            startOffset = prefsGrid.getFirstVisibleColumn() - startIndex;
            startIndex = prefsGrid.getFirstVisibleColumn();
        }
        // With 7 slots and start 4, endIndex is 11. A field with id 9 or 10 and provider 14 at
        // column 12 extends it to 12, and a second such field at column 13 extends it to 13; the
        // second field counts only if the first matched.
        int leftoverColumns = prefsGrid.getSlotCount() - 1;
        Field field = getPreferences().getField(startIndex + leftoverColumns + 2, prefsGrid.getSlotCount());
        Field field1 = getPreferences().getField(startIndex + leftoverColumns + 3, prefsGrid.getSlotCount());
        int endIndex = startIndex + leftoverColumns + 1;
        int j = 0;
        if(field != null && (field.getFieldId() == 10 || field.getFieldId() == 9) && field.getProviderId() == 14)
        {
            endIndex = startIndex + leftoverColumns + 2;
            j = 1;
        }
        if(j != 0 && field1 != null && (field1.getFieldId() == 10 || field1.getFieldId() == 9) && field1.getProviderId() == 14)
            endIndex = startIndex + leftoverColumns + 3;
        endIndex -= startOffset;
        // Keeps endIndex + 1 at or after startIndex, so the end bounds are never taken left of the
        // start column.
        if(endIndex < startIndex - 1)
            endIndex = startIndex - 1;
        Rectangle startrectangle = prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), startIndex, false);
        Rectangle endrectangle = prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), endIndex + 1, false);
        Rectangle lastrectangle = prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), getPreferences().getColumnCount(prefsGrid.getSlotCount()) - 1, false);
        double startvalue = 0.0D;
        double endvalue = 0.0D;
        double value1 = 0.0D;
        double value2 = 0.0D;
        double value3 = 0.0D;
        double endx = preferenceswidth;
        if(lastrectangle != null)
        {
            endx = lastrectangle.getX() + lastrectangle.getWidth();
            if(endx > (double)preferenceswidth)
                endx = preferenceswidth + 2;
        }
        if(endrectangle != null)
        {
            endvalue = (int)endrectangle.getX();
            if(endvalue > (double)preferenceswidth)
                endx = preferenceswidth + 2;
            value3 = endx - endvalue;
        } else
        {
            // With no bounds for the column after the span, the right edge of the last frozen
            // column serves as the span end.
            int leftindex = prefsGrid.getFrozenColumnCount() - 1;
            Rectangle extremeleftrectangle = prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), leftindex, false);
            if(extremeleftrectangle != null)
            {
                endvalue = (int)extremeleftrectangle.getX() + (int)extremeleftrectangle.getWidth();
                value3 = endx - endvalue;
            }
        }
        if(index == 2)
            return (int)value3;
        if(startrectangle != null)
        {
            startvalue = (int)startrectangle.getX();
            value2 = endvalue - startvalue;
        } else
        {
            // Without start bounds, the span starts one pixel past the last frozen column. Its
            // width is kept only when that start lies left of the end and end bounds existed.
            int leftindex = prefsGrid.getFrozenColumnCount() - 1;
            Rectangle extremelefttrectangle = prefsGrid.getGridArea().getCellBounds(prefsGrid.getTopRow(), leftindex, false);
            if(extremelefttrectangle != null)
            {
                startvalue = ((int)extremelefttrectangle.getX() + (int)extremelefttrectangle.getWidth()) + 1;
                if(startvalue < endvalue && endrectangle != null)
                    value2 = endvalue - startvalue;
            }
        }
        if(index == 1)
            return (int)value2;
        if(startvalue > 0)
            value1 = startvalue;
        return (int)value1;
    }
}
