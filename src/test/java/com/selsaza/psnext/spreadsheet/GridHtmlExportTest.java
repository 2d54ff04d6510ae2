package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.util.HTMLOutputObject;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * File > HTML... writes a grid as the screen shows it: a grid that hides its column header (a
 * report's grid, whose header rows are rows of the report) writes no header row.
 */
public class GridHtmlExportTest {

    static String html(Grid grid) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HTMLOutputObject out = new HTMLOutputObject(bytes);
        new Grid.GridPPIWrapper(grid).writeHtmlPage(out, new Dimension(800, 1000));
        out.writeAndClose();
        return bytes.toString("UTF-8");
    }

    @Test
    public void aHiddenColumnHeaderIsNotWritten() throws Exception {
        Grid grid = GridEditingTest.grid(new GridEditingTest.RowModel("Alpha", "12/18/26"), null);
        assertTrue(html(grid).contains("<th>C0</th>"));
        grid.setColumnHeaderVisible(false);
        String html = html(grid);
        assertFalse(html, html.contains("<th>"));
        assertTrue(html, html.contains("<td>Alpha</td>") && html.contains("<td>12/18/26</td>"));
    }
}
