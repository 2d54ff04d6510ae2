package com.selsaza.psnext.freehep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.reports.ChartProvider;
import com.selsaza.psnext.reports.MChartProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.freehep.graphics2d.VectorGraphics;

import org.junit.Test;

/**
 * The snapshot export (HEPExportDialog's PDF file type, as the dialog calls it once the user chose
 * PDF and a file) writes a drawn chart into a PDF file; its EMF file type writes a tree that has no
 * foreground colour of its own.
 */
public class PDFExportTest {

    @Test
    public void chartToPdf() throws Exception {
        MChartProvider provider = new MChartProvider();
        provider.applyParams(new ChartProvider.ChartParams("Costs", 0));
        ChartProvider.SeriesParams series = new ChartProvider.SeriesParams(null, false, Color.blue);
        series.setVisible(true);
        provider.removeSeries(series);
        for (int i = 0; i < 3; i++)
            provider.addCategoryValue(series, "Q" + (i + 1), 5 + i);
        ArrayList models = new ArrayList();
        models.add(series.userData);
        provider.setSeriesList(models);
        JPanel panel = new JPanel(new BorderLayout());
        provider.detachFrom(panel);
        Component chart = panel.getComponent(0);
        chart.setSize(500, 300);

        File file = File.createTempFile("snapshot", ".pdf");
        file.deleteOnExit();
        new PDFExportFileType().exportToFile(file, chart, null, new Properties(), "test");
        byte[] pdf = Files.readAllBytes(file.toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        assertTrue(pdf.length > 2000);
        assertTrue(new String(pdf, "ISO-8859-1").contains("%%EOF"));
    }

    /**
     * A page drawn as the Gantt's view pane draws it: a gradient background, then bars in their
     * colours (also one equal to the colour set before the gradient) on graphics made from it.
     */
    @Test
    public void colourAfterGradientReplacesIt() throws Exception {
        PDFGraphics2D pdf = new PDFGraphics2D(new ByteArrayOutputStream(), new Dimension(600, 800));
        pdf.writeHeader();
        pdf.openPage(new Dimension(600, 800), null);
        Graphics2D pane = (Graphics2D) pdf.create();
        pane.setColor(Color.black);
        pane.setPaint(new GradientPaint(0, 0, Color.white, 0, 700, Color.gray));
        pane.fillRect(0, 0, 600, 700);
        Graphics2D bars = (Graphics2D) pane.create(0, 20, 600, 600);
        bars.setColor(Color.blue);
        assertEquals(Color.blue, bars.getPaint());
        pane.setPaint(new GradientPaint(0, 0, Color.white, 0, 700, Color.gray));
        pane.setColor(Color.black);
        assertEquals(Color.black, pane.getPaint());
        bars.dispose();
        pane.dispose();
        pdf.closePage();
        pdf.writeTrailer();
        pdf.closeStream();
    }

    @Test
    public void treeWithoutForegroundToEmf() throws Exception {
        JTree tree = new JTree();
        tree.setForeground(null);
        tree.setSize(200, 150);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // as EMFExportFileType.exportToFile draws it; device independent: no screen size is asked for
        VectorGraphics graphics = new EMFExportFileType().getGraphics(out, tree);
        graphics.setDeviceIndependent(true);
        graphics.startExport();
        tree.print(graphics);
        graphics.endExport();
        byte[] emf = out.toByteArray();
        // the EMF header record (type 1) and its " EMF" signature at offset 40
        assertEquals(1, emf[0]);
        assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
        assertTrue(emf.length > 1000);
    }
}
