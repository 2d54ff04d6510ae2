/*
 * Turns print requests into a PDF file instead of sending them to a printer, by drawing each page
 * through PDFGraphics2D onto an output stream. The destination stream comes from the File
 * constructor or from printDialog, which asks for a file and opens it. print then closes and
 * clears that stream, so each stream serves one print call. Page size, orientation and margins
 * live in the static pdfProperties that every job shares. pageSetup or setPDFPropertiesdFrom fill
 * those properties, initPageSize copies them into pageFormat at the start of print, and the
 * setPrintable/setPageable calls choose what gets drawn.
 */
package com.selsaza.psnext.freehep;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.freehep.graphicsio.PageConstants;
import org.freehep.graphicsbase.util.UserProperties;

public class HEPPrinterJob extends PrinterJob {

    /**
     * Dialog text bundle; it also supplies the default job name, the default file name and the PDF
     * title and subject.
     */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("freehep.dialogText");

    private static Log log = Log.getLoggerFor(HEPPrinterJob.class);

    public Printable printable;
    public PageFormat pageFormat;
    public Pageable pageable;

    /**
     * Shared by every job and changed in place by pageSetup, setPDFPropertiesdFrom and print. The
     * static block fills author, title and subject when the class loads, so Client.getInstance()
     * must already be usable at that point.
     */
    public static final UserProperties pdfProperties;
    
    static {
        pdfProperties = new UserProperties(PDFGraphics2D.getDefaultProperties());
        pdfProperties.setProperty(PDFGraphics2D.AUTHOR, Client.getInstance().getPersonName().getDisplayName());
        pdfProperties.setProperty(PDFGraphics2D.TITLE, res.getString("PSNext"));
        pdfProperties.setProperty(PDFGraphics2D.SUBJECT, res.getString("PSNext1"));
    }
    
    public static final PDFExportFileType pdfHelper = new PDFExportFileType();
    /**
     * Kept across jobs: it is preselected in the save dialog and replaced after each successful
     * file open.
     */
    public static String lastFileName = res.getString("PSNext_pdf");

    /**
     * Destination for the PDF bytes; print closes it and sets it back to null, so a new
     * destination must be supplied before printing again.
     */
    public OutputStream os = null;
    public String jobName = res.getString("PSNext_PDF_Print");
    public int copies;
    /**
     * Set only through cancel(); print does not read it.
     */
    public boolean cancel = false;
    /**
     * Cleared at the start of each print and set when print catches any error, so isFailure
     * reports only the most recent run.
     */
    public boolean failure = false;

    public HEPPrinterJob() {
    }

    public HEPPrinterJob(File file) throws FileNotFoundException {
        os = new FileOutputStream(file);
    }

    public void setJobName(String newJobName) {
        jobName = newJobName;
    }

    public String getJobName() {
        return jobName;
    }

    public String getUserName() {
        return Client.getInstance().getLoginID();
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getCopies() {
        // A zero or negative stored count is reported as 1.
        return Math.max(1, copies);
    }

    public void failure() {
        failure = true;
    }

    public boolean isFailure() {
        return failure;
    }

    public void cancel() {
        cancel = true;
    }

    public boolean isCancelled() {
        return cancel;
    }

    /**
     * Runs initPageSize, writes the PDF header, draws the pages and writes the trailer. Errors are
     * reported to the user and recorded in failure rather than thrown, and the stream is closed in
     * every case.
     */
    public void print() throws PrinterException {
        try {
            CursorMgr.pushWaitCursor();
            failure = false;
            initPageSize();
            // PageFormat.getWidth/getHeight already follow the orientation, so a 612x792 paper in
            // landscape gives a 792x612 page; fractions are truncated.
            Dimension imageSize = new Dimension((int) pageFormat.getWidth(), (int) pageFormat.getHeight());
            // initPageSize has already turned the configured margins into the imageable area, and
            // the PDF page itself is written with zero margins. This leaves the shared margins at
            // zero for later jobs until setPDFPropertiesdFrom runs again.
            pdfProperties.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(0,0,0,0));
            PDFGraphics2D pdfg = new PDFGraphics2D(os, imageSize);
            pdfg.setProperties(pdfProperties);
            // In multi-page mode each openPage/closePage pair adds one page to the same document.
            pdfg.setMultiPage(true);
            PDFGraphics2D.setClipEnabled(true);
            pdfg.writeHeader();
            if (pageable != null) {
                int nPages = pageable.getNumberOfPages();
                for (int ii = 0; ii < nPages; ii++) {
                    pageable.getPageFormat(ii);
                    // Every page is drawn with this job's pageFormat and the same imageSize.
                    PageFormat pageFormat = this.pageFormat;
                    pdfg.openPage(imageSize, null);
                    // The graphics object is shared across pages, so the clip is reset and then
                    // set to the full page before each page draws.
                    pdfg.setClip(null);
                    pdfg.setClip(0, 0, imageSize.getWidth(), imageSize.getHeight());
                    pageable.getPrintable(ii).print(pdfg, pageFormat, ii);
                    pdfg.closePage();
                }
            } else if (printable != null) {
                // Without a Pageable, page indexes 0, 1, 2… are requested until the Printable
                // returns NO_SUCH_PAGE.
                int status = Printable.PAGE_EXISTS;
                int pageIndex = 0;
                while (status != Printable.NO_SUCH_PAGE) {
                    pdfg.openPage(imageSize, null);
                    status = printable.print(pdfg, pageFormat, pageIndex++);
                    pdfg.closePage();
                }
            }
            pdfg.writeTrailer();
            pdfg.closeStream();
        } catch (IOException ioe) {
            MessageDialog.showMessage(ioe.getLocalizedMessage(), 0);
            log.debug(Arrays.toString(ioe.getStackTrace()));
            failure = true;
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Encountered problems processing the PDF print request.\n"
                    + "The PDF file was not generated.");
            failure = true;
        } finally {
            // Errors from flush or close are ignored so that the cursor is still restored.
            if (null != os) {
                try {
                    os.flush();
                    os.close();
                } catch (Throwable e) {
                }
                os = null;
            }
            CursorMgr.popCursor();
        }
    }

    public void setPrintable(Printable p, PageFormat f) {
        printable = p;
        pageFormat = f;
    }

    public void setPrintable(Printable p) {
        printable = p;
    }

    public void setPageable(Pageable doc) throws NullPointerException {
        pageable = doc;
    }

    /**
     * Returns a copy of the argument, with this job's paper swapped in once pageFormat is set; the
     * argument's orientation is kept.
     */
    public PageFormat defaultPage(PageFormat page) {
        PageFormat newFormat = (PageFormat) page.clone();
        if (pageFormat != null)
            newFormat.setPaper(pageFormat.getPaper());
        return newFormat;
    }

    /**
     * Shows no dialog; it answers exactly like defaultPage.
     */
    public PageFormat pageDialog(PageFormat pageFormat) throws HeadlessException {
        PageFormat newFormat = (PageFormat) pageFormat.clone();
        if (this.pageFormat != null)
            newFormat.setPaper(this.pageFormat.getPaper());
        return newFormat;
    }

    public PageFormat validatePage(PageFormat page) {
        PageFormat newFormat = (PageFormat) page.clone();
        if (pageFormat != null)
            newFormat.setPaper(pageFormat.getPaper());
        return newFormat;
    }

    /**
     * Instead of choosing a printer, asks for the destination PDF file and opens it into os.
     * Returns false if the user cancels the chooser, and true once a file has opened.
     */
    public boolean printDialog() throws HeadlessException {
        // Uses the pageable's first page when a pageable is set; the computed margins are in
        // inches at 72 points per inch.
        Paper p = pageable != null ? pageable.getPageFormat(0).getPaper() : new Paper();
        final int INCH = 72;
        final double LEFT = p.getImageableX() / INCH;
        final double RIGHT = (p.getWidth() - p.getImageableWidth() - p.getImageableX()) / INCH;
        final double TOP = p.getImageableY() / INCH;
        final double BOT = (p.getHeight() - p.getImageableHeight() - p.getImageableY()) / INCH;

        ExtJFileChooser fc;
        File file;
        // Repeats with a fresh chooser until a file opens or the user cancels; each failed open
        // shows an error dialog and then loops.
        do {
            fc = ExtJFileChooser.createConfirming(HEPPrinterJob.class.getName());
            fc.setFileFilter(new ExtFileFilter(new String[] { "pdf" }, res.getString("PDF_files")));
            fc.setDialogTitle(res.getString("Destination_PDF_File"));
            fc.setSelectedFile(new File(lastFileName));

            int result = fc.showSaveDialog(Client.getMainFrame());

            if (result != JFileChooser.APPROVE_OPTION) {
                return false;
            }

            file = fc.getSelectedFile();
            os = null;
            try {
                os = new FileOutputStream(file);
            } catch (IOException ioe) {
                StringBuffer msg = new StringBuffer(ioe.getLocalizedMessage());
                // Moves the part of the message that starts at " (" onto its own line. For
                // example, "/out/report.pdf (Permission denied)" has " (" at index 15, which is
                // past 10, so that space becomes a newline.
                int pos = msg.indexOf(" (");
                if (pos > 10) {
                    msg.replace(pos, pos + 1, "\n");
                }
                msg.insert(0, res.getString("BadFilePreMsg"));
                msg.append(res.getString("BadFilePostMessage"));
                ErrorProcessing.showMessageDialogNoHelp(null, msg.toString(), res.getString("PrintMsgDlgTitle"),
                        JOptionPane.ERROR_MESSAGE, false);
            }
        } while (null == os);
        lastFileName = file.getPath();
        return true;
    }

    public static boolean pageSetup(String reportName) {
        // Looks up the page setup preference stored under the report name and passes it to the
        // other pageSetup.
        return HEPPrinterJob.pageSetup((PageSetupPreference) Client.getPreferences().getPageSetupPreferenceList().findByName(reportName));
    }

    /**
     * Copies margins, orientation and paper size from the preference into the shared
     * pdfProperties; the paper size is truncated to whole points.
     */
    public static void setPDFPropertiesdFrom(PageSetupPreference pageSetupPreference) {
        pdfProperties.setProperty(PDFGraphics2D.PAGE_MARGINS, pageSetupPreference.getInsets());
        pdfProperties.setProperty(PDFGraphics2D.ORIENTATION, pageSetupPreference.orientation == PageFormat.LANDSCAPE
                ? "Landscape"
                : "Portrait");
        // The page size is the preference's paper (its media, else the current container's page
        // format, else a default paper).
        Paper p = pageSetupPreference.resolvePaper(null);
        pdfProperties.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, new Dimension(((int) p.getWidth()), ((int) p
                .getHeight())));
    }

    /**
     * Loads the preference into pdfProperties, then shows the PDF option panel over them. On OK
     * the edited options are written back and true is returned. On cancel the properties keep the
     * values just loaded from the preference.
     */
    public static boolean pageSetup(PageSetupPreference pageSetupPreference) {
        HEPPrinterJob.setPDFPropertiesdFrom(pageSetupPreference);
        JPanel optionsPanel = pdfHelper.createLocalizedOptionPanel(pdfProperties);
        int rtn = JOptionPane.showConfirmDialog(Client.getMainFrame(), optionsPanel,
                res.getString("Options_for") + pdfHelper.getDescription(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (rtn == JOptionPane.OK_OPTION) {
            pdfHelper.applyChangedOptions(optionsPanel, pdfProperties);
            return true;
        }
        return false;
    }

    /**
     * Builds pageFormat from pdfProperties, creating one if none was set. The size comes from the
     * custom page size, else the named page size, else "International".
     */
    public void initPageSize() {
        if (pageFormat == null) {
            pageFormat = new PageFormat();
        }
        if (pdfProperties.getProperty(PDFGraphics2D.ORIENTATION).equals("Landscape"))
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
        else
            pageFormat.setOrientation(PageFormat.PORTRAIT);
        Dimension d = pdfProperties.getPropertyDimension(PDFGraphics2D.CUSTOM_PAGE_SIZE);
        if (d == null) {
            d = PageConstants.getSize(pdfProperties.getProperty(PDFGraphics2D.PAGE_SIZE));
            if (d == null)
                d = PageConstants.getSize("International");
        }
        // Size and imageable area are set on the unrotated paper, and setOrientation applies the
        // rotation. For example, 612x792 with 36-point margins on every side gives an imageable
        // area at (36,36) of 540x720.
        Paper paper = pageFormat.getPaper();
        paper.setSize(d.getWidth(), d.getHeight());
        Insets margins = PageConstants.getMargins(pdfProperties.getPropertyInsets(PDFGraphics2D.PAGE_MARGINS), "Portrait");
        paper.setImageableArea(margins.left, margins.top, d.getWidth() - (margins.left + margins.right), d.getHeight()
                - (margins.top + margins.bottom));
        pageFormat.setPaper(paper);
    }

}
