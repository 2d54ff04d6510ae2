package com.selsaza.psnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.junit.Test;

/**
 * The print preview of a view (PrintCommandHelper's preview command, PagePrinter.PreviewPanel)
 * lays the view out on pages with its page set-up: a panel taller than a page prints on several
 * pages, each holding a part of it. Its HTML export (File > Print > HTML) writes the rows of a tree and
 * ends; the page set-up chooser starts with the view's default set-up.
 */
public class PagePrinterPreviewTest {

    @Test
    public void panelPrintsOnPages() {
        StaticContainer.createExclusiveContainer();
        try {
            JPanel panel = new JPanel();
            panel.setBackground(Color.blue);
            panel.setSize(300, 2000);

            PagePrinter.PreviewPanel preview = new PagePrinter.PreviewPanel(
                    new PagePrinter.SimplePageIteratorProvider(panel, "Report"));
            JPanel pages = (JPanel) ((JScrollPane) preview.getComponent(0)).getViewport().getView();
            assertTrue("pages: " + pages.getComponentCount(), pages.getComponentCount() > 1);
            for (int i = 0; i < pages.getComponentCount(); i++) {
                BufferedImage page = (BufferedImage) ((ImageIcon) ((JLabel) pages.getComponent(i)).getIcon()).getImage();
                int blue = 0;
                for (int y = 0; y < page.getHeight(); y++)
                    for (int x = 0; x < page.getWidth(); x++)
                        if (page.getRGB(x, y) == Color.blue.getRGB())
                            blue++;
                assertTrue("page " + i + " holds a part of the panel", blue > 1000);
            }
        } finally {
            StaticContainer.clearExclusiveContainer();
        }
    }
    @Test
    public void treeExportsToHtmlAndTheExportEnds() throws Exception {
        StaticContainer.createExclusiveContainer();
        try {
            JTree tree = new JTree();
            tree.setSize(300, 400);
            PagePrinter.SimplePageIteratorProvider provider = new PagePrinter.SimplePageIteratorProvider(tree, "My Work:Overview");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            HTMLOutputObject out = new HTMLOutputObject(bytes);
            // as PagePrinter.exportHtml walks the pages
            PrintPageIterator it = provider.createIterators(null)[0];
            int pages = 0;
            while (it.hasMorePages() && pages++ < 10)
                it.writeHtmlPage(out, new Dimension(800, 1000));
            out.writeAndClose();
            assertEquals(1, pages);
            String html = bytes.toString("UTF-8");
            assertTrue(html, html.contains("<H3>My Work:Overview</H3>"));
            assertTrue(html, html.contains(">colors</P>") && html.contains(">sports</P>"));
        } finally {
            StaticContainer.clearExclusiveContainer();
        }
    }

    @Test
    public void pageSetupChooserStartsWithTheDefaultSetup() {
        StaticContainer.createExclusiveContainer();
        try {
            JComboBox combo = new JComboBox();
            PagePrinter.populateComboBox(combo, null, null, "Report");
            // PSNextPageSetupDlg.updateState reads entry 0 as the default set-up and selects it
            int named = 0;
            for (Iterator it = PagePrinter.getPreferenceList().iterator(); it.hasNext(); it.next())
                named++;
            assertEquals(named + 1, combo.getItemCount());
            assertEquals(0, combo.getSelectedIndex());
            assertTrue(String.valueOf(combo.getItemAt(0)), String.valueOf(combo.getItemAt(0)).contains("Report"));
        } finally {
            StaticContainer.clearExclusiveContainer();
        }
    }
}
