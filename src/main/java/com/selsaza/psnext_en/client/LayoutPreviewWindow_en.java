/*
 * Maps twelve area keys, such as Planner and ProjectControl, to English names for a layout preview
 * window.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.LayoutPreviewWindow. */
public class LayoutPreviewWindow_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Keys without spaces map to spaced display text, so CostItems shows as Cost Items and
        // MyWork as My Work.
        return new Object[][] {
            { "Approval", "Approval" },
            { "Collaboration", "Collaboration" },
            { "CostItems", "Cost Items" },
            { "Documents", "Documents" },
            { "MyWork", "My Work" },
            { "Planner", "Planner" },
            { "PortfolioControl", "Portfolio Control" },
            { "ProjectControl", "Project Control" },
            { "Reports", "Reports" },
            { "Resources", "Resources" },
            { "System", "System" },
            { "Users", "Users" },
        };
    }
}
