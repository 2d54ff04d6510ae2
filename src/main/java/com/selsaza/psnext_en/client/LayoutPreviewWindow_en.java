package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.LayoutPreviewWindow. */
public class LayoutPreviewWindow_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Approval", "Approval" },
            { "Collaboration", "Collaboration" },
            { "CostItems", "CostItems" },
            { "Documents", "Documents" },
            { "MyWork", "MyWork" },
            { "Planner", "Planner" },
            { "PortfolioControl", "PortfolioControl" },
            { "ProjectControl", "ProjectControl" },
            { "Reports", "Reports" },
            { "Resources", "Resources" },
            { "System", "System" },
            { "Users", "Users" },
        };
    }
}
