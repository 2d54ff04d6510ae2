package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;

import java.awt.Component;
import java.awt.FontMetrics;

/**
 * MyTaskGridRowModel extends DefaultGridRowModel to provide a two-line header to the MyTask Grid.
 */
public class MyTaskGridRowModel extends DefaultGridRowModel {
    public int           headerHeight4 = -1;
    public int           rowHeight     = -1;

    public Component             component     = null;
    /* MyTask grid preferences */
    public MyWorkTaskPreference.PreferenceContainer   preferences;


    public MyTaskGridRowModel(Component component, MyWorkTaskPreference.PreferenceContainer preferences) {
        this.component = component;
        this.preferences = preferences;
    }

    @Override
    public void invalidateCache() {
        super.invalidateCache();
        headerHeight4 = -1;
        rowHeight = -1;
    }

    @Override
    public int getRowHeight(int row) {
        // Row -1 is the header: two lines of the bold font plus 4 px. A 15 px line height gives 2
        // * 15 + 4 = 34.
        if (row == -1) { //doing a header
            if (headerHeight4 == -1) { //don't do fontMetric lookup unless we have to
                FontMetrics fm = component.getFontMetrics(preferences.getPreference().getBoldFont());
                headerHeight4 = 2 * fm.getHeight() + 4; //stacked 2 for MyTask
            }
            return headerHeight4;
        }

        // Heights are cached until invalidateCache resets them to -1, so a font change needs that
        // call to take effect.
        if (rowHeight == -1) {
            FontMetrics fm = component.getFontMetrics(preferences.getPreference().getPlainFont());
            rowHeight = fm.getHeight() + 4;
        }
        return rowHeight;
    }
}
