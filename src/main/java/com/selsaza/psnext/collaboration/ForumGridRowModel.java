/*
 * Computes grid row heights from the preference container's fonts, measured on the given
 * component, and caches the header and body heights until invalidateCache resets them to -1.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;

import java.awt.Component;

/**
 * Implements gridElementRowModel as required by GridElement.
 */
public class ForumGridRowModel extends DefaultGridRowModel {

        public int headerHeight2 = -1;
        public int rowHeight = -1;
        public Component component = null;
        public ForumPreference.ForumPreferenceContainer preferences;

        public ForumGridRowModel (Component component, ForumPreference.ForumPreferenceContainer preferences) {
                this.component = component;
                this.preferences = preferences;
        }

        public void invalidateCache() {
                super.invalidateCache();
                headerHeight2 = -1;
                rowHeight = -1;
        }

        /**
         * Row -1 is the header, twice the bold line height plus 4, so a 15-pixel line gives 34;
         * every other row is the plain line height plus 4. A cached value of -1 means not yet
         * measured.
         */
        public int getRowHeight (int row) {
                if (row == -1) {
                        if (headerHeight2 == -1) {
                                headerHeight2 = 2 * component.getFontMetrics(preferences.getPreference().getBoldFont()).getHeight() + 4;
                        }
                        return headerHeight2;
                }
                else {
                        if (rowHeight == -1)
                                rowHeight = component.getFontMetrics (preferences.getPreference().getPlainFont()).getHeight() + 4;
                        return rowHeight;
                }
        }
}
