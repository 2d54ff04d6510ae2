package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.StaticContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * A report's chart as the report display panel builds it (ReportGraph.collectReports captures the
 * series into a DataCaptureChart, buildPanel copies it into the chart provider and attaches it to
 * the panel), painted into an image: horizontal bars run along x, radar spokes spread around.
 */
public class ReportChartTest {

    static BufferedImage draw(int chartType) {
        DataCaptureChart capture = new DataCaptureChart();
        ChartProvider.ChartParams params = new ChartProvider.ChartParams("Effort", chartType);
        capture.applyParams(params);
        ChartProvider.SeriesParams series = new ChartProvider.SeriesParams(null, false, Color.red);
        series.setVisible(true);
        capture.removeSeries(series);
        String[] categories = { "Alpha", "Beta", "Gamma", "Delta" };
        for (int i = 0; i < categories.length; i++)
            capture.addCategoryValue(series, categories[i], 10 * (i + 1));
        ArrayList models = new ArrayList();
        models.add(series.userData);
        capture.setSeriesList(models);

        MChartProvider provider = new MChartProvider();
        provider.copyFrom(capture);
        JPanel panel = new JPanel(new BorderLayout());
        provider.attachTo(panel);
        panel.setSize(600, 400);
        layout(panel);
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 600, 400);
        panel.printAll(g);
        g.dispose();
        return image;
    }

    static void layout(Container c) {
        c.doLayout();
        for (Component child : c.getComponents())
            if (child instanceof Container)
                layout((Container) child);
    }

    static boolean isRed(int rgb) {
        int r = (rgb >> 16) & 255, gr = (rgb >> 8) & 255, b = rgb & 255;
        return r > 200 && gr < 80 && b < 80;
    }

    /** The longest run of series-coloured pixels along one row. */
    static int longestRow(BufferedImage image) {
        int best = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            int run = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                run = isRed(image.getRGB(x, y)) ? run + 1 : 0;
                best = Math.max(best, run);
            }
        }
        return best;
    }

    @Test
    public void chartsOfAReport() {
        // vertical bars are narrow, horizontal bars are long
        assertTrue(longestRow(draw(0)) < 150);
        assertTrue(longestRow(draw(2)) > 200);

        // the radar's line goes round the spokes
        BufferedImage radar = draw(6);
        int minX = 600, maxX = -1, minY = 400, maxY = -1;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 600; x++)
                if (isRed(radar.getRGB(x, y))) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
        assertTrue("radar width " + (maxX - minX), maxX - minX > 60);
        assertTrue("radar height " + (maxY - minY), maxY - minY > 60);
    }

    /**
     * A stacked chart of two date series (the field's dates as the captured values): the bounds of
     * the stacked values are the sums of the dates per category.
     */
    @Test
    public void twoDateSeriesAreStacked() {
        DataCaptureChart capture = new DataCaptureChart();
        capture.applyParams(new ChartProvider.ChartParams("Finish", 0));
        long day = 10000L * 24 * 3600 * 1000; // a fixed date (1997)
        ArrayList models = new ArrayList();
        for (int s = 1; s <= 2; s++) {
            ChartProvider.SeriesParams series = new ChartProvider.SeriesParams(
                    new ConstantField(new FieldDateData((FieldSandbox) null)), false, Color.red);
            capture.removeSeries(series);
            capture.addCategoryValue(series, "Alpha", day * s);
            models.add(series.userData);
        }
        capture.setSeriesList(models);
        assertEquals(3.0 * day, capture.maxValue, 0.0);
    }

    /**
     * A category chart of a date series with the grid's date line kept in the graph's range: the
     * category axis has no dates, so the chart is drawn without the date bounds.
     */
    @Test
    public void dateLineOverCategoriesIsDrawn() {
        StaticContainer.createExclusiveContainer();
        DataCaptureChart capture = new DataCaptureChart();
        ChartProvider.ChartParams params = new ChartProvider.ChartParams("Finish", 0);
        params.exploded = true;
        params.enabled2 = true;
        capture.applyParams(params);
        ChartProvider.SeriesParams series = new ChartProvider.SeriesParams(
                new ConstantField(new FieldDateData((FieldSandbox) null)), false, Color.red);
        series.setVisible(true);
        capture.removeSeries(series);
        capture.addCategoryValue(series, "Alpha", 10000L * 24 * 3600 * 1000);
        ArrayList models = new ArrayList();
        models.add(series.userData);
        capture.setSeriesList(models);

        MChartProvider provider = new MChartProvider();
        provider.copyFrom(capture);
        JPanel panel = new JPanel(new BorderLayout());
        provider.attachTo(panel);
        panel.setSize(600, 400);
        layout(panel);
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        panel.printAll(image.createGraphics());
        StaticContainer.clearExclusiveContainer();
    }
}
