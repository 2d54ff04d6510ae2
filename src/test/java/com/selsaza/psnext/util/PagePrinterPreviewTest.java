package com.selsaza.psnext.util;

import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * The print preview of a view (PrintCommandHelper's preview command, PagePrinter.PreviewPanel)
 * lays the view out on pages with its page set-up: a panel taller than a page prints on several
 * pages, each holding a part of it.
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
}
