package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.PrintPageIterator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ResourceBundle;

/**
 * GanttLegend is a printable object that prints a legend of the gantt bar styles and gantt symbol styles of a view
 * preference.
 * 
 * @see com.selsaza.psnext.util.PrintPageIterator
 */
public class GanttLegend implements PrintPageIterator {

    /** Viewing preference object */
    public TaskGanttView.ViewPreference viewPreference;

    /** Resource strings from the gantt resource bundle */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.GanttLegend");

    /** Flag should show legend */
    public boolean showLegend = false;

    /** At the beginning of a print session is set to true and set to false by endPrint */
    public boolean atPageStart = true;

    /** Title */
    public String title;

    /**
     * Constructor.
     * 
     * @param viewPreference
     * @param title
     */
    public GanttLegend(TaskGanttView.ViewPreference viewPreference, String title) {
        this.viewPreference = viewPreference;
        this.title = title;
    }

    /** Set when the page scale is not 1; the legend is then not printed */
    public boolean suppressed = false;

    /**
     * Called at the beginning of a printing session.
     */
    @Override
    public void beginPrint(PageSetupPreference psp) {
        atPageStart = true;
    }

    /**
     * Called at the end of a printing session to clean up.
     */
    @Override
    public void endPrint(PageSetupPreference psp) {
        // Tied to setupPage and computePageSize: showLegend is cleared at the end of each session,
        // so a legend is printed only if computePageSize sets it again.
        if (atPageStart == true) {
            atPageStart = false;
            showLegend = false;
        }
    }

    /**
     * Returns <code>true</code> if the legend will fit on a page by itself.
     */
    @Override
    public boolean fitsOnPage(PageSetupPreference psp, Dimension pageDim, boolean finalFormat) {
        // Reports that the legend does not fit on its own page while the legend is pending or
        // suppressed.
        return !showLegend && !suppressed;
    }

    /**
     * Returns <code>true</code> if the legend will fit on a page by itself scaled to fit.
     */
    @Override
    public boolean fitsOnPageScaled(PageSetupPreference psp, Dimension pageDim, boolean finalFormat) {
        return false;
    }

    /**
     * Returns <code>true</code> if there are more pages to process.
     */
    @Override
    public boolean hasMorePages() {
        // hasMorePages and isDone both return the suppressed flag, so the two always give the same
        // answer.
        return suppressed;
    }

    /**
     * Returns <code>true</code> if this object has printed all of it's pages.
     */
    @Override
    public boolean isDone() {
        return suppressed;
    }

    /**
     * Called before a page will be printed. Marks the legend as suppressed when the page scale is not 1.
     * 
     * @param psp the PageSetupPreference for the next page to print, may be null.
     */
    @Override
    public void setupPage(PageSetupPreference psp) {
        if (psp != null)
            suppressed = psp.scale != 1;
    }

    @Override
    public void finishPrinting() {
    }

    /**
     * Computes and returns the page size to use when printing. A minimal size is returned when the legend is
     * suppressed; otherwise the given size is returned and the legend is marked for printing when both
     * <code>finalFormat</code> and <code>splitHorzOrVert</code> are true.
     * 
     * @param stanard the page size to return when the legend is not suppressed.
     * @param finalFormat if true together with splitHorzOrVert, the legend will be printed.
     */
    @Override
    public Dimension computePageSize(PageSetupPreference psp, Dimension stanard, boolean finalFormat,
            boolean splitHorzOrVert) {
        if (suppressed) {
            // Return small dimension when scale != 1
            return new Dimension(1, 2);
        }

        if (finalFormat == true && splitHorzOrVert == true) {
            // Print the Legend only when finalFormat and splitHorzOrVert are true
            showLegend = true;
        }
        return stanard;
    }

    /**
     * Paint the current page with the given Graphics context.
     */
    @Override
    public void paintPage(Graphics g, Dimension pageDim) {
        if (showLegend) {
            int labelX = 50;
            int startY = 50;
            double endX = pageDim.getWidth();
            // Print title
            g.setFont(new Font("SansSerif", Font.PLAIN, 20));
            FontMetrics fontMetrics = g.getFontMetrics();
            // The title is centred using the width of the "Gantt_Legend" string, while the text
            // actually drawn is "Gantt_Legend1"; the centring is right only if both resolve to the
            // same width.
            int len = fontMetrics.stringWidth(resourceBundle.getString("Gantt_Legend"));
            g.drawString(resourceBundle.getString("Gantt_Legend1"), (int) (endX / 2.0 - len / 2), startY);

            GanttBarStyleSet barStyleSet = viewPreference.getBarStyles();
            GanttSymbolStyleSet symbolStyleSet = viewPreference.getSymbolStyles();

            int barWidth = 50;
            int gap = 50;
            // Only the first two bar and symbol styles are drawn: index 0 is the project styles
            // and index 1 the task styles.
            int styleCount = 2;
            startY += 50;

            Font smallFont = new Font("SansSerif", Font.PLAIN, 8);
            Font mediumFont = new Font("SansSerif", Font.PLAIN, 12);
            Font largeFont = new Font("SansSerif", Font.PLAIN, 14);
            Font boldFont = new Font("SansSerif", Font.PLAIN, 12);
            Font largeBoldFont = largeFont.deriveFont(Font.BOLD);
            // deriveFont returns a new Font and leaves boldFont unchanged, so boldFont stays
            // plain.
            boldFont.deriveFont(Font.BOLD);

            // The medium font is set first so that the label column is measured in the same font
            // used to draw the filter names.
            g.setFont(mediumFont);
            // Bars and symbols start right of the widest filter name
            int xOrigin = measureLabelWidth(g) + 50;
            int startX = xOrigin;

            for (int i = 0; i < styleCount; i++) {
                g.setFont(largeBoldFont);
                GanttBarStyle barStyle = barStyleSet.getStyle(i);
                GanttSymbolStyle symbolStyle = symbolStyleSet.getStyle(i);

                if (i == 0) {
                    g.drawString(resourceBundle.getString("Project_Gantt_Bar_Styles_"), labelX, startY);
                    startY += 50;
                }

                if (i == 1) {
                    // Pulls the task section heading 15 pixels closer to the project rows that
                    // come before it.
                    startY -= 15;
                    g.drawString(resourceBundle.getString("Task_Gantt_Bar_Styles_"), labelX, startY);
                    startY += 50;
                }

                int count1 = barStyle.getRegionSetCount();
                int count2 = symbolStyle.getFieldSymbolSetCount();

                for (int j = 0; j < count1; j++) {
                    GanttBarStyle.RegionSet regionSet = barStyle.getRegionSet(j);
                    g.setFont(mediumFont);
                    g.setColor(Color.black);
                    if (regionSet.getFilter().getName().compareTo(resourceBundle.getString("_No_Filter_")) == 0) {
                        g.drawString(resourceBundle.getString("Default"), labelX, startY - 12);
                    } else {
                        g.drawString(regionSet.getFilter().getName(), labelX, startY - 12);
                    }

                    // Loops over 22 region slots, which are assumed to line up with
                    // GanttBarGrid.regionNames.
                    for (int k = 0; k < 22; k++) {
                        if (regionSet.getRegion(k).isEnabled()) {
                            String label = GanttBarGrid.regionNames[k];
                            GanttBarStyle.Region region = regionSet.getRegion(k);
                            ColorDrawer drawer = region.getDrawer();
                            GanttSymbol startSymbol = region.getStartSymbol();
                            // The end of the sample bar is drawn with the region's middle symbol.
                            GanttSymbol endSymbol = region.getMiddleSymbol();
                            if (viewPreference.isShowShadows() && drawer instanceof BarDrawer) {
                                // Shadows appear only for BarDrawer regions, and only when shadows
                                // are shown.
                                GanttSpan.drawShadow(false, g, startX, startX + barWidth, startY - 30, 16, true);
                            }
                            // The sample is 50 pixels wide and 16 pixels high; its top edge sits
                            // 30 pixels above the baseline of the caption.
                            drawer.draw(g, startX, startY - 30, startX + barWidth, startY - 14);
                            if (startSymbol != null) {
                                startSymbol.draw(g, startX, startY - 30, 16, viewPreference.isShowShadows());
                            }
                            if (endSymbol != null) {
                                endSymbol.draw(g, startX + barWidth, startY - 30, 16, viewPreference.isShowShadows());
                            }
                            g.setFont(smallFont);
                            g.setColor(Color.black);
                            fontMetrics = g.getFontMetrics();
                            len = fontMetrics.stringWidth(label);
                            g.drawString(label, startX + barWidth / 2 - len / 2, startY);
                            startX += gap + barWidth;
                            // Wraps to a new row once x comes within 75 pixels of the right edge
                            // of the page, then starts again at the label column.
                            if (startX > endX - 75.0) {
                                startX = xOrigin;
                                startY += 50;
                            }
                        }
                    }

                    // Every region set begins on a new row, even if its last row had only partly
                    // filled.
                    startY += 50;
                    startX = xOrigin;
                }
                // The symbol heading is drawn only when symbol sets exist, again pulled up by 15
                // pixels.
                if (count2 > 0) {
                    startY -= 15;
                    g.setFont(largeBoldFont);
                    g.setColor(Color.black);
                    if (i == 0) {
                        g.drawString(resourceBundle.getString("Project_Gantt_Symbols_"), labelX, startY);
                        startY += 50;
                    }
                    if (i == 1) {
                        g.drawString(resourceBundle.getString("Task_Gantt_Symbols_"), labelX, startY);
                        startY += 50;
                    }
                }
                for (int j = 0; j < count2; j++) {
                    GanttSymbolStyle.FieldSymbolSet fsl = symbolStyle.getFieldSymbolSet(j);
                    g.setFont(mediumFont);
                    g.setColor(Color.black);
                    if (fsl.getFilterField().getName().compareTo(resourceBundle.getString("_No_Filter_1")) == 0) {
                        g.drawString(resourceBundle.getString("Default1"), labelX, startY - 12);
                    } else {
                        g.drawString(fsl.getFilterField().getName(), labelX, startY - 12);
                    }
                    int len1 = 0;
                    for (int k = 0; k < fsl.getSymbolCount(); k++) {
                        GanttSymbolStyle.FieldSymbol fieldSymbol = fsl.getSymbol(k);
                        if (fieldSymbol.getSymbol() != null) {
                            fieldSymbol.getSymbol().draw(g, startX + barWidth / 2, startY - 30, 16,
                                    viewPreference.isShowShadows());
                        }
                        g.setFont(smallFont);
                        g.setColor(Color.black);
                        len1 = g.getFontMetrics().stringWidth(fieldSymbol.getField().getName());
                        g.drawString(fieldSymbol.getField().getName(), startX + barWidth / 2 - len1 / 2, startY);
                        startX += gap + barWidth;
                        if (startX > endX - 75.0) {
                            startX = xOrigin;
                            startY += 50;
                        }
                    }
                    startY += 50;
                    startX = xOrigin;
                }
            }
        }
    }

    /**
     * HTML output is not produced by the legend; this method does nothing.
     */
    @Override
    public void writeHtmlPage(HTMLOutputObject htmlOutputObject, Dimension pageDim) {
    }

    /**
     * Measures the width of the widest filter name shown in the legend, plus a margin of 10.
     */
    private int measureLabelWidth(Graphics g) {
        GanttBarStyle barStyle;
        GanttSymbolStyle symbolStyle;
        GanttBarStyleSet barStyleSet = viewPreference.getBarStyles();
        GanttSymbolStyleSet symbolStyleSet = viewPreference.getSymbolStyles();
        Graphics2D g2 = (Graphics2D) g;
        int maxLen = 0;
        int styleCount = 2;
        for (int i = 0; i < styleCount; i++) {
            barStyle = barStyleSet.getStyle(i);
            symbolStyle = symbolStyleSet.getStyle(i);

            int count1 = barStyle.getRegionSetCount();
            int count2 = symbolStyle.getFieldSymbolSetCount();

            // Using FontMetrics object to obtain the String's length
            FontMetrics fontMetrics = g2.getFontMetrics();
            int len = 0;

            for (int j = 0; j < count1; j++) {
                GanttBarStyle.RegionSet regionSet = barStyle.getRegionSet(j);

                // The lookups use "_No_Filter_2" and "Default2" here, while paintPage uses other
                // keys; the measured widths match the drawn text only if the keys resolve to the
                // same strings.
                if (regionSet.getFilter().getName().compareTo(resourceBundle.getString("_No_Filter_2")) == 0) {
                    len = fontMetrics.stringWidth(resourceBundle.getString("Default2"));
                    if (len > maxLen) {
                        maxLen = len;
                    }
                } else {
                    len = fontMetrics.stringWidth(regionSet.getFilter().getName());
                    if (len > maxLen) {
                        maxLen = len;
                    }
                }
            }
            for (int j = 0; j < count2; j++) {
                GanttSymbolStyle.FieldSymbolSet fieldSymbolSet = symbolStyle.getFieldSymbolSet(j);
                if (fieldSymbolSet.getFilterField().getName().compareTo(resourceBundle.getString("_No_Filter_3")) == 0) {
                    len = fontMetrics.stringWidth(resourceBundle.getString("Default3"));
                    if (len > maxLen) {
                        maxLen = len;
                    }
                } else {
                    len = fontMetrics.stringWidth(fieldSymbolSet.getFilterField().getName());
                    if (len > maxLen) {
                        maxLen = len;
                    }
                }
            }
        }
        // Example: with a widest name of 120 pixels this returns 130, and paintPage then starts
        // the samples at x = 180.
        return maxLen + 10;
    }
}
