/*
 * Shows a chart in a Swing panel and lets it take part in paged printing and HTML export. For
 * printing, computePageSize sets layoutRequested when fit-to-page is on and the chart exceeds the
 * page. While that flag is set, fitsOnPage reports false and paintPage lays the panel out at page
 * size and paints it with the printing flag set. It then restores the old bounds. The first
 * endPrint after beginPrint clears the flag. writeHtmlPage walks the chart's multi-series views
 * and emits one HTML table per series through writeCellWithSpan, which escapes text, keeps edge
 * whitespace and shares CSS classes through the output's style map.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.RepaintManager;

import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel1D;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModel3D;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.LabeledChart;

/**
 * One object serves both print roles: the constraints are a plain field that the caller sets and
 * reads back unchanged.
 */
public class MonarchPanel extends JChartPanel implements PrintPageIterator, PrintPageIterator.SettableConstraintsProvider
{
    /**
     * Same object handed to the superclass constructor; writeHtmlPage reads the chart views from
     * here.
     */
    public LabeledChart chart;
    /**
     * Null until setConstraints is first called; getConstraints returns whatever was last stored.
     */
    public Rectangle printBounds;

    public MonarchPanel(LabeledChart swingChart)
    {
        super(swingChart);
        chart = swingChart;
    }

    @Override
    public Rectangle getConstraints()
    {
        return printBounds;
    }

    @Override
    public void setConstraints(Rectangle bounds)
    {
        printBounds = bounds;
    }

    @Override
    public double scale(double width, double height, PageSetupPreference preferences)
    {
        // Reports a fixed scale of 1.0 whatever the page size and preferences; fitting a large
        // chart is done by resizing the panel in paintPage instead.
        return 1.0;
    }

    //Applies either a plain background or a gradient, depending on the gradient type.
    public void setBackgroundColor(ExtBackgroundColor color)
    {
        // A null color or a null start color leaves the current background and paint mode
        // untouched.
        if (color != null && color.startColor != null)
        {
            // A direction of -1 means a plain fill. Types 0 and 1 pick fixed start/end flag
            // pairs, and any other value falls back to the third pair.
            if (color.direction == -1)
            {
                setPaintMode(3);
                setBackground(color.startColor);
            }
            else
            {
                setPaintMode(2);
                if (color.direction == 0)
                {
                    super.style.setFlag("gradient", "start", 2);
                    super.style.setFlag("gradient", "end", 7);
                }
                else if (color.direction == 1)
                {
                    super.style.setFlag("gradient", "start", 0);
                    super.style.setFlag("gradient", "end", 4);
                }
                else
                {
                    super.style.setFlag("gradient", "start", 1);
                    super.style.setFlag("gradient", "end", 6);
                }
                super.style.setColor("start", "paint", color.startColor);
                super.style.setColor("end", "paint", color.endColor);
                // The gradient factor is fixed at 1.0 for every direction.
                super.style.setObject("gradient", "factor", new Double(1.0));
            }
        }
    }

    @Override
    public void setOpaque(boolean isOpaque)
    {
        // The superclass call comes first, so the opaque flag is stored even when the option check
        // below is off.
        super.setOpaque(isOpaque);
        //Keeps the alpha of the background in line with the opaque flag.
        if (Util.isOptionEnabled(4))
        {
            Color background = getBackground();
            if (isOpaque)
            {
                // An alpha of 0 is replaced by a fully opaque color with the same RGB, since new
                // Color(int) ignores the alpha byte of getRGB(); for example (10,20,30,0) becomes
                // (10,20,30,255).
                if (background != null && background.getAlpha() == 0)
                    setBackground(new Color(background.getRGB()));
            }
            else
            {
                // Going transparent keeps the RGB channels and sets only alpha to 0, so a later
                // setOpaque(true) brings back the same color.
                if (background != null && background.getAlpha() != 0)
                    setBackground(new Color(background.getRed(), background.getGreen(), background.getBlue(), 0));
            }
        }
    }

    /**
     * Set only by paintComponent after an exception and never reset in this class, so one failure
     * blanks the chart for the rest of the panel's life, both on screen and in print.
     */
    public boolean paintFailed = false;

    //Once painting has thrown an exception, the chart is not painted anymore.
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            if (!paintFailed)
            {
                super.paintComponent(g);
            }
        }
        catch (Exception e)
        {
            // The exception is printed and swallowed so the paint cycle, including the print paint
            // started from paintPage, carries on.
            e.printStackTrace();
            paintFailed = true;
        }
    }


    //Shows the tooltip 20 pixels below the cursor.
    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
        String text = getToolTipText(event);
        if (text != null)
            return new Point(event.getX(), event.getY() + 20);

        // Without tooltip text, null lets Swing use its default placement.
        return null;
    }

    /**
     * Set by computePageSize when a fit-to-page chart exceeds the page; while true, fitsOnPage
     * returns false and paintPage actually paints. Cleared by the first endPrint after beginPrint.
     */
    public boolean layoutRequested = false;

    /**
     * Guards endPrint so that only its first call after beginPrint clears layoutRequested; later
     * calls leave the flag alone.
     */
    public boolean firstPage = true;

    @Override
    public void beginPrint(PageSetupPreference preferences)
    {
        firstPage = true;
    }

    @Override
    public void endPrint(PageSetupPreference preferences)
    {
        if (firstPage)
        {
            firstPage = false;
            layoutRequested = false;
        }
    }

    @Override
    public boolean hasMorePages()
    {
        // The chart is always treated as a single page.
        return false;
    }

    @Override
    public boolean isDone()
    {
        return false;
    }

    @Override
    public void setupPage(PageSetupPreference preferences)
    {
    }

    @Override
    public void finishPrinting()
    {
    }

    @Override
    public boolean fitsOnPage(PageSetupPreference preferences, Dimension pageSize, boolean usePreferences)
    {
        // Reports a fit until a layout pass has been requested; after computePageSize sets
        // layoutRequested this stays false until endPrint clears it.
        return !layoutRequested;
    }

    @Override
    public boolean fitsOnPageScaled(PageSetupPreference preferences, Dimension pageSize, boolean usePreferences)
    {
        // Scaled fitting is never claimed, in line with scale returning 1.0.
        return false;
    }

    @Override
    public Dimension computePageSize(PageSetupPreference preferences, Dimension pageSize, boolean fitToPage, boolean exceedsPage)
    {
        //Print the whole chart on a single page.
        if (fitToPage && exceedsPage)
        {
            layoutRequested = true;
        }
        // The page size is returned unchanged in every case; only the flag differs. Example: with
        // fitToPage true and exceedsPage false nothing is requested, and paintPage later paints
        // nothing.
        return pageSize;
    }

    @Override
    public void paintPage(Graphics graphics, Dimension pageSize)
    {
        //Lays the chart out at page size, paints it, then restores the previous bounds.
        if (layoutRequested)
        {
            // The current double-buffering state is saved so the finally block can restore exactly
            // that value after painting into the print Graphics with buffering off.
            boolean db = RepaintManager.currentManager(this).isDoubleBufferingEnabled();
            RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
            // The on-screen bounds are saved here and put back in finally, so the screen layout
            // returns even if something in the try block throws.
            Rectangle r = getBounds();

            try
            {
                // While this is true, isShowing returns false for the duration of the print paint.
                printing = true;
                setBounds(new Rectangle(0, 0, pageSize.width, pageSize.height));
                revalidate();
                // Goes through the override above, so a chart whose painting has failed before
                // prints nothing, and a new failure sets paintFailed.
                paintComponent(graphics);
            }
            finally
            {
                printing = false;
                RepaintManager.currentManager(this).setDoubleBufferingEnabled(db);
                setBounds(r);
                revalidate();
            }
        }
    }

    public void writeCell(HTMLOutputObject output, Object value)
    {
        writeCellWithSpan(output, value, 1);
    }

    public void writeCellWithSpan(HTMLOutputObject output, Object value, int span)
    {
        // body collects table markup, header collects CSS rules, and cellTable maps a style string
        // to the class name already issued for it, so equal styles share one class.
        ArrayList body = output.getTail();
        ArrayList header = output.getHead();
        HashMap cellTable = output.getMap();

// must replace html-sensitive tokens for user and error strings.
        String str = value.toString();
        // value must not be null, since toString is called on it. Text that starts with "<HTML>"
        // is passed through as markup; anything else has its angle brackets escaped, so "a<b"
        // becomes "a&lt;b".
        if (!str.startsWith("<HTML>"))
        {
            str = str.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }

        StringBuffer sb = new StringBuffer(str);
//Making the leading space count accurately.
        int leading = 0;
        int end = 0;


        for (int i = 0; i < sb.length() && Character.isWhitespace(sb.charAt(i)); i++)
        {
            leading++;
        }

        // An all-whitespace string, including the empty string, takes this branch. Three spaces
        // become three "&nbsp;" entities, while an empty string stays empty and is caught by the
        // empty-cell check below.
        if (leading == sb.length())
        {
            sb = new StringBuffer("");
            for (int i = 0; i < leading; i++)
                sb.append("&nbsp;");
        }
        else
        {

//Making the trailing space count accurately.
            for (int i = sb.length() - 1; i >= 0 && Character.isWhitespace(sb.charAt(i)); i--)
            {
                end++;
            }
            // Example: "  ab " gives leading 2 and end 1, trims to "ab" and becomes
            // "&nbsp;&nbsp;ab&nbsp;".
            str = str.trim();
            sb = new StringBuffer(str);
//Inserting the spaces.
            for (int i = 0; i < leading; i++)
                sb.insert(0, "&nbsp;");
            for (int i = 0; i < end; i++)
                sb.append("&nbsp;");
        }

        // With no edge whitespace, str keeps the escaped text as it was and sb is dropped.
        if (leading > 0 || end > 0)
        {
            str = sb.toString();
        }


//      An empty cell still gets a non-breaking space.
        if (str.length() == 0)
        {
            str = "&nbsp;";
        }
//      Now see if we can associate the formatting with a style sheet instead.
        String colspan = "";
        String style = "";

        // COLSPAN is written only for spans above 1, so writeCell's span of 1 yields a plain TD
        // tag.
        if (span > 1)
        {
            colspan += " COLSPAN=" + span;
        }

        // Only FieldData values carry styling; their extra attributes are added only when a style
        // is also present, and they go right after any COLSPAN inside the TD tag.
        if (value instanceof FieldData)
        {
            String cellStyle = ((FieldData)value).getHtmlStyle();
            if (cellStyle != null)
            {
                style += cellStyle;

                String seed = ((FieldData)value).getHtmlAttributes();
                if (seed != null)
                {
                    colspan += seed;
                }
            }
        }

        String class_ = "";
        if (style.length() > 0)
        {
            // The style text itself is the key: the first cell with a given style gets a new class
            // name from the output's prefix and id counter, plus one CSS rule in the header, and
            // later cells with the same style reuse that name.
            String className = (String)cellTable.get(style);
            if (className == null)
            {
                className = output.getPrefix() + output.nextId();
                cellTable.put(style, className);

                header.add(" ." + className + " {" + style + "}\n");
            }
            class_ = " class=\"" + className + "\"";
        }
        // Each cell is one TD line in the body; callers write the surrounding TR lines.
        body.add("            <TD" + colspan + class_ + ">" + str + "</TD>\n");

    }


    //Exports the data of the chart series as HTML tables.
    @Override
    public void writeHtmlPage(HTMLOutputObject output, Dimension pageSize)
    {
        // When chart HTML export is off globally, the output is left untouched.
        if (!Util.isChartHtmlExportEnabled()) return;

        Enumeration views = chart.getViews();
        while (views.hasMoreElements())
        {
            Object view = views.nextElement();
            if (view instanceof MultiSeriesChartBase)
            {
                // Only views that are MultiSeriesChartBase are exported, and within them only
                // objects that are AbstractChartSeries; each such series gets its own bordered
                // table.
                ChartObject[] objects = ((MultiSeriesChartBase)view).getObjects();
                for (int i = 0; i < objects.length; i++)
                {
                    if (objects[i] instanceof AbstractChartSeries)
                    {
                        output.getTail().add("      <TABLE BORDER=1 CELLSPACING=0>\n");
                        AbstractChartSeries series = (AbstractChartSeries)objects[i];
                        ChartDataModel model = series.getDataModel();
                        // count is the number of data rows and tdCount the number of columns, used
                        // as the title's span; a model that matches none of the branches keeps
                        // both at 0, so its table holds only the title row.
                        int count = 0;
                        int tdCount = 0;

                        // The specific model types are tested before the generic 3D, 2D and 1D
                        // interfaces, so a model that also implements one of those still gets its
                        // own column layout.
                        if ((Object)model instanceof Bubble2DProvider.PSNextBubbleModel3D)
                        {
                            Bubble2DProvider.PSNextBubbleModel3D temp = (Bubble2DProvider.PSNextBubbleModel3D)(Object)model;

                            count = temp.getValueCount();
                            // One column for the entry label, plus the count that
                            // seriesList.size5() returns for the series values.
                            tdCount = temp.params.seriesList.size5() + 1;
                        }
                        else if (model instanceof MChartProvider.ChartDataDumper)
                        {
                            MChartProvider.ChartDataDumper temp = (MChartProvider.ChartDataDumper)model;

                            count = temp.getValueCount();
                            // Two columns, for the x and y values written in the row loop.
                            tdCount = 2;
                        }
                        else if (model instanceof ChartDataModel3D)
                        {
                            ChartDataModel3D temp = (ChartDataModel3D)model;
                            count = temp.getValueCount();
                            tdCount = 3;
                        }
                        else if (model instanceof ChartDataModel2D)
                        {
                            ChartDataModel2D temp = (ChartDataModel2D)model;
                            count = temp.getValueCount();
                            tdCount = 2;
                        }
                        else if (model instanceof ChartDataModel1D)
                        {
                            ChartDataModel1D temp = (ChartDataModel1D)model;
                            count = temp.getValueCount();
                            tdCount = 1;
                        }


                        output.getTail().add("         <TR>\n");
                        // The series name forms a title row spanning all tdCount columns; with
                        // tdCount 0 or 1 no COLSPAN is written.
                        writeCellWithSpan(output, series.getName(), tdCount);
                        output.getTail().add("         </TR>\n");
                        // Data rows are written only when both the row count and the column count
                        // are positive.
                        if (count != 0 && tdCount > 0)
                        {
                            for (int v = 0; v < count; v++)
                            {
                                output.getTail().add("         <TR>\n");
                                if ((Object)model instanceof Bubble2DProvider.PSNextBubbleModel3D)
                                {
                                    Bubble2DProvider.PSNextBubbleModel3D temp = (Bubble2DProvider.PSNextBubbleModel3D)(Object)model;
                                    // Before the first data row, a header row is written and
                                    // closed and a fresh row opened, so the header only appears
                                    // when there is data. Example: with 2 series and 3 entries,
                                    // the title spans 3 columns, then "Name" and 2 series names,
                                    // then 3 rows of a label and 2 values.
                                    if (v == 0)
                                    {
                                        writeCell(output, "Name");

                                        for (int k = 0; k < temp.params.seriesList.size5(); k++)
                                        {
                                            writeCell(output, temp.params.getSeries(k).getDisplayName());
                                        }

                                        output.getTail().add("         </TR>\n");
                                        output.getTail().add("         <TR>\n");
                                    }

                                    writeCell(output, temp.getEntry(v).getLabel());

                                    for (int k = 0; k < temp.params.seriesList.size5(); k++)
                                    {
                                        writeCell(output, temp.formatValue(v, k));
                                    }
                                }
                                else if (model instanceof MChartProvider.ChartDataDumper)
                                {
                                    // Same pattern as above: a fixed x and y header precedes the
                                    // first data row only.
                                    if (v == 0)
                                    {
                                        writeCell(output, "x");
                                        writeCell(output, "y");
                                        output.getTail().add("         </TR>\n");
                                        output.getTail().add("         <TR>\n");
                                    }

                                    MChartProvider.ChartDataDumper temp = (MChartProvider.ChartDataDumper)model;

                                    String xValue = temp.dumpValue(v, 1);
                                    String yValue = temp.dumpValue(v, 3);

                                    writeCell(output, xValue);
                                    writeCell(output, yValue);
                                }
                                else if (model instanceof ChartDataModel1D)
                                {
                                    ChartDataModel1D temp = (ChartDataModel1D)model;

                                    // Values are turned into strings before writeCell, so
                                    // FieldData styling never applies to these cells, though angle
                                    // brackets are still escaped.
                                    String value = temp.getValueAt(v).toString();
                                    writeCell(output, value);
                                }
                                else if (model instanceof ChartDataModel2D)
                                {
                                    ChartDataModel2D temp = (ChartDataModel2D)model;

                                    String value1 = temp.getXValueAt(v).toString();
                                    String value2 = temp.getYValueAt(v).toString();

                                    writeCell(output, value1);
                                    writeCell(output, value2);
                                }
                                else if (model instanceof ChartDataModel3D)
                                {
                                    ChartDataModel3D temp = (ChartDataModel3D)model;
                                    String value1 = temp.getXValueAt(v).toString();
                                    String value2 = temp.getYValueAt(v).toString();
                                    String value3 = temp.getZValueAt(v).toString();

                                    writeCell(output, value1);
                                    writeCell(output, value2);
                                    writeCell(output, value3);
                                }
                                // Each pass closes its own row; for the bubble and dumper models
                                // the first pass also closed the header row it opened.
                                output.getTail().add("         </TR>\n");
                            } // for
                        } // if
                        // Every exported series gets its table closed, even when it had no data
                        // rows.
                        output.getTail().add("      </TABLE>\n");
                    } // if
                } // for
            } // if
        } // while
    }

    /**
     * True only inside paintPage's try block and reset in its finally block.
     */
    public boolean printing = false;

    //The panel does not report itself as showing while it is painted for printing.
    @Override
    public boolean isShowing()
    {
        return !printing && super.isShowing();
    }
}
