/*
 * Holds English text for a chart grid properties dialog: fill and gradient color controls,
 * gradient directions, line patterns and thicknesses, 3D back, side and floor colors, pie angles
 * and button labels. ListResourceBundle serves each value by exact key from the single static
 * array.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.GridPropDlg.
 */
public class GridPropDlg_en extends ListResourceBundle
{
    /**
     * Returns the static array; entries out of alphabetical order cause no problem because
     * ListResourceBundle stores them in a map keyed by string.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Most keys prefixed with b map to the name without the prefix, as bLine45Color gives Line45
     * Color, but bBGColor and bGradient keep it as B BGColor and B Gradient. The later _Text keys
     * such as okButton_Text give control-style names like OkButton, while
     * backgroundColorLabel_Text, gradientColorLabel_Text and gradientLabel_Text give readable
     * labels ending in a colon.
     */
    static final Object[][] contents = {
        { "Choose_Gradient_ColorPrompt", "Choose Gradient Color" },
        { "Choose_Grid_FillPrompt", "Choose Fill Color" },
        { "Diagonal", "Diagonal" },
        { "Horizontal", "Horizontal" },
        { "None", "None" },
        { "Vertical", "Vertical" },
        { "bBGColor", "B BGColor" },
        { "bGradient", "B Gradient" },
        { "backgroundColorLabel_Text", "Background color:" },
        { "gradientColorLabel_Text", "Gradient color:" },
        { "gradientLabel_Text", "Gradient:" },
        { "45_Degree_Line", "45 Degree Line" },
        { "Chart_Background", "Chart Background" },
        { "Choose_Line_ColorPrompt", "Choose Line Color" },
        { "Color_", "Color" },
        { "Dashed", "Dashed" },
        { "DlgTitle", "Grid Properties" },
        { "Dotted", "Dotted" },
        { "Grid_Background", "Grid Background" },
        { "Grid_Colors", "Grid Colors" },
        { "Grid_Lines", "Grid Lines" },
        { "MTA_", "MTA" },
        { "Pattern_", "Pattern" },
        { "Pie_Attributes", "Pie Attributes" },
        { "SOS", "SOS" },
        { "Sample", "Sample" },
        { "Show_45_degree_line", "Show 45 degree line" },
        { "Solid", "Solid" },
        { "Start_Angle_", "Start Angle" },
        { "Thick", "Thick" },
        { "Tilt_Angle_", "Tilt Angle" },
        { "Very_Thick", "Very Thick" },
        { "_Help", "Help" },
        { "bBackBGColor", "Back BG Color" },
        { "bBackLineColor", "Back Line Color" },
        { "bFloorBGColor", "Floor BG Color" },
        { "bFloorLineColor", "Floor Line Color" },
        { "bLine45Color", "Line45 Color" },
        { "bLineColor", "Line Color" },
        { "bSideBGColor", "Side BG Color" },
        { "bSideLineColor", "Side Line Color" },
        { "bSimpleLineColor", "Simple Line Color" },
        { "backBackgroundLabel_Text", "BackBackgroundLabel" },
        { "backLineLabel_Text", "BackLineLabel" },
        { "backgroundLabel_Text", "BackgroundLabel" },
        { "cancelButton_Text", "CancelButton" },
        { "floorBackgroundLabel_Text", "FloorBackgroundLabel" },
        { "floorLineLabel_Text", "FloorLineLabel" },
        { "lineLabel_Text", "LineLabel" },
        { "okButton_Text", "OkButton" },
        { "sideBackgroundLabel_Text", "SideBackgroundLabel" },
        { "sideLineLabel_Text", "SideLineLabel" },
        { "simpleLineLabel_Text", "SimpleLineLabel" },
    };
}
