package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

import com.selsaza.psnext.actions.PrintHTMLAction;
import com.selsaza.psnext.actions.PrintPDFAction;
import com.selsaza.psnext.actions.PrintPreviewAction;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PageSetupPreferenceList;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.freehep.HEPPrinterJob;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.print.attribute.standard.Media;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

/**
 * Printing of the views: page set-up, print (with or without the print dialog), preview, and the
 * menus and action listeners of these commands. A view gives the pages as PrintPageIterators
 * (PrintPageIteratorProvider); each iterator paints its pages one after the other.
 */
public final class PagePrinter
{
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.PagePrinter");
    public static final Log log = Log.getLoggerFor(PagePrinter.class);

    private static PageSetupPreferenceList preferenceList = null;

    private PagePrinter()
    {
    }

    // =====================================================================================
    // The providers
    // =====================================================================================

    /** A view that can be printed: the iterators over its pages, for a page set-up. */
    public interface PrintPageIteratorProvider
    {
        /** Called createIterators or getPrintPageIterators by the views, each the other. */
        public default PrintPageIterator[] createIterators(PageSetupPreference pageSetup)
        {
            return getPrintPageIterators(pageSetup);
        }

        public default PrintPageIterator[] getPrintPageIterators(PageSetupPreference pageSetup)
        {
            return createIterators(pageSetup);
        }

        /** The key of the view's page set-up (its kind). */
        public default String getKey()
        {
            return getClass().getName();
        }

        /** Releases what the view holds (listeners, dialogs) when it is closed. */
        public void dispose();

        /** Whether the view offers a print preview (its print commands then include Print Preview). */
        public default boolean hasPreview()
        {
            return true;
        }

        /**
         * The rows the view shows and prints, built again when forced, with the outline nodes when
         * outline is set; a view without rows of its own (a chart) has none: null.
         */
        public default ExtIterator getRowIterator(boolean forced, boolean outline)
        {
            return null;
        }
    }

    /** Something that has a page set-up of its own (a view preference, say). */
    public interface PageSetupOwner
    {
        public PageSetupPreference getPageSetupPreference();

        public void setPageSetup(PageSetupPreference pageSetup);

        /** The owner's name, shown in the page set-up dialog's title. */
        public String getName();

        /** The key its page set-up is stored under. */
        public Object getOwnerKey();

        /** The owner's own page set-up, which takes the place of the default. */
        public default PageSetupPreference getOverridePreference()
        {
            return getPageSetupPreference();
        }
    }

    /** A view whose page set-up belongs to another object. */
    public interface PageSetupOwnerProvider
    {
        public PageSetupOwner getPageSetupOwner();
    }

    /** A component whose active panel is exported as a snapshot. */
    public interface ActivePanelProvider
    {
        public Component getActivePanel();
    }

    /** A view whose pages are images (painted into a picture before printing). */
    public interface PrintPageImageableProvider
    {
        /** Whether the view's pages can be turned into an image (a view answers for its content). */
        public default boolean isImageable() { return true; }
    }

    /** A view printing data providers (rows of objects). */
    public interface PrintFDPProvider
    {
        /** The data provider printed for the given id. */
        public FieldDataProvider getFieldData(int fieldDataProviderId);
    }

    /** A view printing data it holds itself. */
    public interface PrintDataProvider
    {
        /** A text for the page header or footer: the given data id (person, manager ...), or "". */
        public String getData(int dataId, String key);
    }

    /** A panel printed as a snapshot (a picture of it). */
    public interface SnapshotPrint extends ActivePanelProvider
    {
    }

    /** Pages whose last one may be printed in part of its height. */
    public interface PartialHeightProvider
    {
        /** Whether the cells of this column may be split across a page break. */
        public boolean isSplittable(int column);

        /**
         * The height of the part of a cell (width x height, showing value) that fits above bottom,
         * so a page can break inside the cell.
         */
        public int getPartialHeight(GridCellRendererInfo info, Object value, int width, int height, int bottom);
    }

    /** Access to the printing of a view. */
    public interface Accessor
    {
        /** Hands the printer to the object that prints the view. */
        public void accept(PagePrinter printer);
    }

    /**
     * Prints a component as it is shown, cut into pages: the title on top, the component scaled
     * to the width of the page.
     */
    public static class BasicPrintPageIteratorWrapper implements PrintPageIteratorProvider, ActivePanelProvider
    {
        protected final Component component;
        protected final String title;

        public BasicPrintPageIteratorWrapper(Component component, String title)
        {
            this.component = component;
            this.title = title;
        }

        @Override
        public PrintPageIterator[] createIterators(PageSetupPreference pageSetup)
        {
            return new PrintPageIterator[] { new ComponentPageIterator(component, title) };
        }

        @Override
        public String getKey()
        {
            return title;
        }

        @Override
        public Component getActivePanel()
        {
            return component;
        }

        /** The wrapper holds nothing of its own: the component stays with its owner. */
        @Override
        public void dispose()
        {
        }
    }

    /** As BasicPrintPageIteratorWrapper, for panels (split panes, trees). */
    public static class SimplePageIteratorProvider extends BasicPrintPageIteratorWrapper
    {
        public SimplePageIteratorProvider(Component component, String title)
        {
            super(component, title);
        }
    }

    /** The pages of a component: a picture of it, cut in page-high slices. */
    static class ComponentPageIterator implements PrintPageIterator
    {
        private final Component component;
        private final String title;
        private int offset = 0;
        private double scale = 1.0;

        ComponentPageIterator(Component component, String title)
        {
            this.component = component;
            this.title = title;
        }

        @Override
        public void beginPrint(PageSetupPreference pageSetup)
        {
            offset = 0;
        }

        @Override
        public void endPrint(PageSetupPreference pageSetup)
        {
        }

        @Override
        public boolean fitsOnPage(PageSetupPreference pageSetup, Dimension nativeCanvasSize, boolean landscape)
        {
            return hasMorePages();
        }

        @Override
        public boolean fitsOnPageScaled(PageSetupPreference pageSetup, Dimension nativeCanvasSize, boolean landscape)
        {
            return true;
        }

        @Override
        public Dimension computePageSize(PageSetupPreference pageSetup, Dimension pageSize, boolean landscape,
                boolean expandOnly)
        {
            return pageSize;
        }

        @Override
        public void paintPage(Graphics g, Dimension clip)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            int titleHeight = 0;
            if (title != null && offset == 0) {
                titleHeight = g2.getFontMetrics().getHeight() + 4;
                g2.setColor(Color.black);
                g2.drawString(title, 0, g2.getFontMetrics().getAscent());
            }
            int w = Math.max(1, component.getWidth());
            scale = Math.min(1.0, clip.width / (double) w);
            int sliceHeight = (int) ((clip.height - titleHeight) / scale);
            g2.translate(0, titleHeight);
            g2.scale(scale, scale);
            g2.clipRect(0, 0, w, sliceHeight);
            g2.translate(0, -offset);
            component.printAll(g2);
            g2.dispose();
            offset += sliceHeight;
        }

        /** The title and, for a tree, the text of its shown rows; the component is then done. */
        @Override
        public void writeHtmlPage(HTMLOutputObject data, Dimension clip)
        {
            if (title != null)
                data.getTail().add("<H3>" + Util.escapeHtml(title) + "</H3>");
            if (component instanceof JTree) {
                JTree tree = (JTree) component;
                for (int row = 0; row < tree.getRowCount(); row++) {
                    TreePath path = tree.getPathForRow(row);
                    String text = tree.convertValueToText(path.getLastPathComponent(), false, tree.isExpanded(row),
                            tree.getModel().isLeaf(path.getLastPathComponent()), row, false);
                    data.getTail().add("<P style=\"margin-left:" + (path.getPathCount() - 1) * 16 + "px\">"
                            + Util.escapeHtml(text) + "</P>");
                }
            }
            offset = component.getHeight();
        }

        @Override
        public boolean hasMorePages()
        {
            return offset < component.getHeight();
        }

        @Override
        public boolean isDone()
        {
            return !hasMorePages();
        }

        @Override
        public void setupPage(PageSetupPreference pageSetup)
        {
        }

        @Override
        public void finishPrinting()
        {
        }
    }

    // =====================================================================================
    // The command helpers of the views
    // =====================================================================================

    /**
     * What a print command works on: the view's pages and, for snapshots, its panel (the one it
     * names as active, else the view itself).
     */
    public static class PrintHelper
    {
        public PrintPageIteratorProvider provider;
        public ActivePanel activePanelProvider;

        public PrintHelper(final PrintPageIteratorProvider provider)
        {
            this.provider = provider;
            if (provider instanceof ActivePanelProvider)
                activePanelProvider = new ActivePanel((ActivePanelProvider) provider);
            else if (provider instanceof Component)
                activePanelProvider = new ActivePanel(() -> (Component) provider);
        }
    }

    /** The panel a view's provider shows as active, read when the snapshot is taken. */
    public static class ActivePanel
    {
        private final ActivePanelProvider provider;

        public ActivePanel(ActivePanelProvider provider)
        {
            this.provider = provider;
        }

        public Component getPanel()
        {
            return provider.getActivePanel();
        }
    }

    /**
     * Serves the print commands (page set-up, print, preview, snapshots, HTML) of a view: while
     * registered, its listeners stand on the delegator's print actions.
     */
    public static class PrintCommandHelper extends PrintHelper
    {
        /** Passed to the print and preview: whether the print follows changes of the view. */
        public boolean listening;
        private final ExtActionDelegator delegator;
        private final List<Integer> ids = new ArrayList<Integer>();
        private final List<ExtActionListener> listeners = new ArrayList<ExtActionListener>();
        private boolean registered = false;

        /** The listener of one print command of the helper's view. */
        public class PlannerViewActionListener extends ExtActionListenerAdapter
        {
            public PlannerViewActionListener()
            {
                super();
            }
        }

        public PrintCommandHelper(ExtActionDelegator delegator, PrintPageIteratorProvider provider)
        {
            this(delegator, provider, true);
        }

        public PrintCommandHelper(ExtActionDelegator delegator, PrintPageIteratorProvider provider, boolean listening)
        {
            super(provider);
            this.delegator = delegator;
            this.listening = listening;
            add(ExtActionIDs.PAGE_SETUP, new PageSetupListener(this));
            add(ExtActionIDs.PDF_PAGE_SETUP, new PdfPageSetupListener(this));
            add(ExtActionIDs.PRINTER_PAGE_SETUP, new PrinterPageSetupListener(this));
            if (provider == null || provider.hasPreview())
                add(ExtActionIDs.PRINT_PREVIEW, new PrintPreviewListener(this));
            add(ExtActionIDs.PRINT, new PrintListener(this));
            add(ExtActionIDs.PRINT_PDF, new PrintPdfListener(this));
            if (activePanelProvider != null) {
                add(ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE, new ExportSnapshotToFileListener(this));
                add(ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD, new ExportSnapshotToClipboardListener(this));
            }
            add(ExtActionIDs.PRINT_HTML, new PrintHtmlListener(this));
        }

        private void add(Integer id, ExtActionListener l)
        {
            ids.add(id);
            listeners.add(l);
        }

        /** Puts the listeners on the delegator's print actions. */
        public void register()
        {
            if (registered || delegator == null)
                return;
            for (int i = 0; i < ids.size(); i++)
                delegator.addListener(ids.get(i), listeners.get(i));
            registered = true;
        }

        /** Takes the listeners off again. */
        public void unregister()
        {
            if (!registered || delegator == null)
                return;
            for (int i = 0; i < ids.size(); i++)
                delegator.removeListener(ids.get(i), listeners.get(i));
            registered = false;
        }

        public void install() { register(); }
        public void uninstall() { unregister(); }
        public void activate() { register(); }
        public void deactivate() { unregister(); }
    }

    // =====================================================================================
    // Page set-ups
    // =====================================================================================

    /** The list of named page set-ups. */
    public static synchronized PageSetupPreferenceList getPreferenceList()
    {
        if (preferenceList == null)
            preferenceList = new PageSetupPreferenceList();
        return preferenceList;
    }

    /** The page set-up of the owner, else the named one of the key. */
    public static PageSetupPreference getPreference(PageSetupOwner owner, String key)
    {
        if (owner != null && owner.getPageSetupPreference() != null)
            return owner.getPageSetupPreference();
        Object p = getPreferenceList().getItem(key);
        return p instanceof PageSetupPreference ? (PageSetupPreference) p : new PageSetupPreference(key);
    }

    public static void showNamedPageSetupDialog(String key)
    {
        new PSNextPageSetupDlg(key).setVisible(true);
    }

    public static void editPageSetup(String key)
    {
        showNamedPageSetupDialog(key);
    }

    public static void pageSetupByName(String key)
    {
        showNamedPageSetupDialog(key);
    }

    /** The media (paper sizes) of the default printer. */
    public static Object[] getSupportedMedia()
    {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (service == null)
            return new Object[0];
        Object values = service.getSupportedAttributeValues(Media.class, null, null);
        List<Object> out = new ArrayList<Object>();
        if (values instanceof Object[])
            for (Object v : (Object[]) values)
                if (v instanceof MediaSizeName)
                    out.add(v);
        return out.toArray();
    }

    /** The media name of the given name (as the printer calls it), or null if it has none. */
    public static String getMediaSizeName(String name)
    {
        for (Object m : getSupportedMedia())
            if (m.toString().equalsIgnoreCase(name))
                return m.toString();
        return null;
    }

    /** Fills the combo box with the named page set-ups, selecting the current one. */
    public static void populateComboBox(JComboBox combo, PageSetupPreference current, PageSetupOwner owner, String key)
    {
        combo.removeAllItems();
        // entry 0: the setup the owner and key use by default
        combo.addItem(MessageFormat.format(PSNextPageSetupDlg.resources.getString("DefaultComboBoxItem"), getPreference(owner, key)));
        for (Iterator it = getPreferenceList().iterator(); it.hasNext();)
            combo.addItem(it.next());
        if (current != null)
            combo.setSelectedItem(current);
    }

    // =====================================================================================
    // Printing
    // =====================================================================================

    /** Whether the graphics draw on a printer (bevels and shades are left out there). */
    public static boolean canDrawOn(Graphics g)
    {
        return g instanceof PrinterGraphics;
    }

    private static PageSetupPreference pageSetupOf(PrintPageIteratorProvider provider)
    {
        PageSetupOwner owner = provider instanceof PageSetupOwnerProvider
                ? ((PageSetupOwnerProvider) provider).getPageSetupOwner() : null;
        return getPreference(owner, provider.getKey());
    }

    /**
     * The pages of the provider as a Printable. Each iterator in turn: beginPrint and setupPage,
     * none if it is done already; then per page computePageSize (the part of the page it fills),
     * paintPage, and fitsOnPage, which moves it on to its next page and answers whether there is
     * one; endPrint and finishPrinting after its last page.
     */
    static Printable printable(final PrintPageIteratorProvider provider, final PageSetupPreference pageSetup)
    {
        final PrintPageIterator[] iterators = provider.createIterators(pageSetup);
        return new Printable() {
            private int current = 0;
            private int lastPage = -1;
            private boolean started = false;
            private boolean morePages = false;

            @Override
            public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
            {
                if (pageIndex == lastPage)
                    return PAGE_EXISTS;
                while (iterators != null && current < iterators.length) {
                    PrintPageIterator it = iterators[current];
                    if (!started) {
                        it.beginPrint(pageSetup);
                        it.setupPage(pageSetup);
                        started = true;
                        morePages = !it.isDone();
                    }
                    if (morePages)
                        break;
                    it.endPrint(pageSetup);
                    it.finishPrinting();
                    current++;
                    started = false;
                }
                if (iterators == null || current >= iterators.length)
                    return NO_SUCH_PAGE;
                PrintPageIterator it = iterators[current];
                Dimension page = new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight());
                Dimension size = it.computePageSize(pageSetup, page, true, true);
                // a copy: what the page leaves in the graphics (translation, clip) does not reach the next
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(pf.getImageableX(), pf.getImageableY());
                it.paintPage(g2, new Dimension(Math.min(size.width, page.width), Math.min(size.height, page.height)));
                g2.dispose();
                morePages = it.fitsOnPage(pageSetup, page, true);
                lastPage = pageIndex;
                return PAGE_EXISTS;
            }
        };
    }

    /** Prints the view's pages after the print dialog (nothing if it is cancelled). */
    public static void printWithDialog(PrintPageIteratorProvider provider, boolean listening)
    {
        print(provider, true);
    }

    /** The File > Print > PDF command: the view's pages go to a PDF file, without the printer's dialog. */
    public static void printWithoutDialog(PrintPageIteratorProvider provider, boolean listening)
    {
        exportPdf(provider);
    }

    private static void print(PrintPageIteratorProvider provider, boolean dialog)
    {
        PageSetupPreference pageSetup = pageSetupOf(provider);
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pf = job.defaultPage();
        pageSetup.applyToFormat(pf);
        job.setPrintable(printable(provider, pageSetup), pf);
        job.setJobName(provider.getKey());
        try {
            if (!dialog || job.printDialog())
                job.print();
        } catch (PrinterException e) {
            ErrorProcessing.reportWithContext(e, "Printing " + provider.getKey());
        }
    }

    /**
     * Prints the view's pages on the given job without asking (e.g. a PDF job writing a file): the
     * view's page set-up, its key as job name.
     */
    public static void printToJob(PrintPageIteratorProvider provider, PrinterJob job)
    {
        PageSetupPreference pageSetup = pageSetupOf(provider);
        if (job instanceof HEPPrinterJob)
            HEPPrinterJob.setPDFPropertiesdFrom(pageSetup);
        PageFormat pf = job.defaultPage();
        pageSetup.applyToFormat(pf);
        job.setPrintable(printable(provider, pageSetup), pf);
        job.setJobName(provider.getKey());
        try {
            job.print();
        } catch (PrinterException e) {
            ErrorProcessing.reportWithContext(e, "Printing " + provider.getKey());
        }
    }

    /**
     * The pages of a view as they would print, one under the other, with the page set-up they were
     * laid out with. Shown in a dialog, or by the client in place of its main panel; applySetup2()
     * hands that page set-up back to the view's owner.
     */
    public static class PreviewPanel extends JPanel implements ClientListener
    {
        private static final long serialVersionUID = 1L;
        private final PrintPageIteratorProvider provider;
        private final PageSetupPreference pageSetup;

        public PreviewPanel(PrintPageIteratorProvider provider)
        {
            super(new BorderLayout());
            this.provider = provider;
            this.pageSetup = pageSetupOf(provider);
            PageFormat pf = PrinterJob.getPrinterJob().defaultPage();
            pageSetup.applyToFormat(pf);
            Printable p = printable(provider, pageSetup);
            JPanel pages = new JPanel();
            pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
            try {
                for (int i = 0; i < 200; i++) {
                    BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, img.getWidth(), img.getHeight());
                    g.setColor(Color.black);
                    int r = p.print(g, pf, i);
                    g.dispose();
                    if (r != Printable.PAGE_EXISTS)
                        break;
                    JLabel page = new JLabel(new ImageIcon(img));
                    page.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                    pages.add(page);
                }
            } catch (PrinterException e) {
                ErrorProcessing.reportWithContext(e, "Print preview of " + provider.getKey());
            }
            add(new JScrollPane(pages), BorderLayout.CENTER);
            // the preview stands in place of the main panel (Client.showPreview) until it is closed
            JToolBar bar = new JToolBar();
            bar.setFloatable(false);
            bar.add(new ExtAction(resources, "Close")
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    applySetup2();
                    Client.getClient().hidePreview();
                }
            });
            add(bar, BorderLayout.NORTH);
        }

        /** Gives the page set-up of the preview to the view that owns it. */
        public void applySetup2()
        {
            PageSetupOwner owner = provider instanceof PageSetupOwnerProvider
                    ? ((PageSetupOwnerProvider) provider).getPageSetupOwner() : null;
            if (owner != null)
                owner.setPageSetup(pageSetup);
        }

        @Override
        public boolean canClose() { return true; }

        @Override
        public void saveState() { applySetup2(); }

        @Override
        public boolean isDirty() { return false; }
    }

    /** Shows the pages as they would print, one under the other, in place of the client's main panel. */
    public static void showPreview(Frame owner, PrintPageIteratorProvider provider, boolean listening)
    {
        Client.getClient().showPreview(new PreviewPanel(provider));
    }

    /** Writes the view's pages as HTML into a file chosen by the user. */
    public static void exportHtml(PrintPageIteratorProvider provider)
    {
        ExtJFileChooser fc = ExtJFileChooser.createConfirming("HTML");
        fc.setFileFilter(new ExtFileFilter(new String[] { "html", "htm" }, resources.getString("HTML").replace("&", "")));
        if (fc.showSaveDialog(Util.getMainFrame()) != ExtJFileChooser.APPROVE_OPTION)
            return;
        PageSetupPreference pageSetup = pageSetupOf(provider);
        try {
            FileOutputStream stream = new FileOutputStream(fc.getSelectedFile());
            try {
                HTMLOutputObject out = new HTMLOutputObject(stream);
                // HTML has no pages: each part of the view writes all of its content at once
                for (PrintPageIterator it : provider.createIterators(pageSetup)) {
                    it.beginPrint(pageSetup);
                    it.setupPage(pageSetup);
                    it.writeHtmlPage(out, new Dimension(800, 1000));
                    it.endPrint(pageSetup);
                    it.finishPrinting();
                }
                out.writeAndClose();
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            ErrorProcessing.reportWithContext(e, "HTML export of " + provider.getKey());
        }
    }

    // =====================================================================================
    // Menus
    // =====================================================================================

    /**
     * Adds to the menu a Print item printing the panel (a picture of it under the title, in
     * page-high slices) through the print dialog.
     */
    public static void addPrintAction(final JPanel panel, ExtJMenu menu, final String title)
    {
        // a view that lays out its own pages prints them, and may also preview them or write
        // them as PDF or HTML; any other panel prints as a picture
        final PrintPageIteratorProvider provider = panel instanceof PrintPageIteratorProvider
                ? (PrintPageIteratorProvider) panel : new SimplePageIteratorProvider(panel, title);
        menu.addActionItem(new ExtAction(resources, "Print")
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                printWithDialog(provider, false);
            }
        });
        if (!(panel instanceof PrintPageIteratorProvider))
            return;
        menu.addActionItem(new PrintPreviewAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                showPreview(Util.getMainFrame(), provider, false);
            }
        });
        menu.addActionItem(new PrintPDFAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                exportPdf(provider);
            }
        });
        menu.addActionItem(new PrintHTMLAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                exportHtml(provider);
            }
        });
    }

    /** Writes the view's pages into a PDF file chosen by the user (a FreeHEP print job). */
    public static void exportPdf(PrintPageIteratorProvider provider)
    {
        ExtJFileChooser fc = ExtJFileChooser.createConfirming("PDF");
        fc.setFileFilter(new ExtFileFilter(new String[] { "pdf" }, resources.getString("PDF_").replace("&", "")));
        if (fc.showSaveDialog(Util.getMainFrame()) != ExtJFileChooser.APPROVE_OPTION)
            return;
        try {
            printToJob(provider, new HEPPrinterJob(fc.getSelectedFile()));
        } catch (FileNotFoundException e) {
            ErrorProcessing.reportWithContext(e, "PDF export of " + provider.getKey());
        }
    }

    /** As addPrintAction; with separator, a separator follows the Print item. */
    public static void addPrintActionWithSeparator(final JPanel panel, ExtJMenu menu, final String title, boolean separator)
    {
        addPrintAction(panel, menu, title);
        if (separator)
            menu.addSeparator();
    }

    /** The File menu's sub-menus; each workspace adds its own print actions (addMenuItem). */
    public static ExtJMenu createPageSetupMenu()
    {
        ExtJMenu menu = new ExtJMenu(resources, "Page_Setup");
        return menu;
    }

    public static ExtJMenu createPrintMenu()
    {
        ExtJMenu menu = new ExtJMenu(resources, "Print");
        return menu;
    }

    public static ExtJMenu createSnapshotMenu()
    {
        ExtJMenu menu = new ExtJMenu(resources, "Snapshot");
        return menu;
    }

    public static ExtJMenu createExportMenu()
    {
        ExtJMenu menu = new ExtJMenu(resources, "Export");
        return menu;
    }
}
