package com.selsaza.psnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.framework.PageSetupPreference;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The common File commands of a view: the save chooser of File > Print > PDF / HTML gives a typed
 * name the extension of the chosen file type, and File > Snapshot takes its picture of a view that
 * names no active panel of its own from the view itself.
 */
public class PrintExportTest {

    @Test
    public void aTypedFileNameGetsTheExtensionOfItsType() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        ExtJFileChooser fc = ExtJFileChooser.createConfirming("PDF");
        fc.setFileFilter(new ExtFileFilter(new String[] { "pdf" }, "PDF"));
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setSelectedFile(new File(dir, "report"));
        fc.approveSelection();
        assertEquals("report.pdf", fc.getSelectedFile().getName());
        // a name with the extension keeps it
        fc.setSelectedFile(new File(dir, "plan.PDF"));
        fc.approveSelection();
        assertEquals("plan.PDF", fc.getSelectedFile().getName());
    }

    /** A view printing its own pages (the planner and resource views). */
    static class View extends JPanel implements PagePrinter.PrintPageIteratorProvider {
        private static final long serialVersionUID = 1L;

        @Override
        public PrintPageIterator[] createIterators(PageSetupPreference pageSetup) {
            return new PrintPageIterator[0];
        }

        @Override
        public void dispose() {
        }
    }

    @Test
    public void theSnapshotOfAViewIsTheViewItself() {
        View view = new View();
        PagePrinter.PrintHelper helper = new PagePrinter.PrintHelper(view);
        assertSame(view, helper.activePanelProvider.getPanel());
    }
}
