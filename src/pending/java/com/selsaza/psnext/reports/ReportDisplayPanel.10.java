package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.freehep.HEPPrinterJob;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.EmailItemDialog;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFile;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ScrollableTreeDialog;
import com.selsaza.psnext.util.Util;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel extends JPanel
        implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener,
        PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider,
        PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider,
        PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {
    public static final ResourceBundle bundle = ExtResourceBundle.load("reports.ReportDisplayPanel");

    private static final Log log = Log.getLog(ReportDisplayPanel.class);
    private boolean initialized = false;
    private boolean modified = false;
    private int mode = 0;

    private Sandbox sandbox = Util.getSandbox();
    private boolean busy2 = false;
    private boolean enabled = false;
    private boolean filtersVisible = false;
    private boolean loading = false;

    private boolean dirty = false;
    private MasterReport.ExtReportFavorite currentFavorite = null;

    private MasterReportList reportList;
    private MasterReport currentReport;
    public MasterReport.ExtReportFavorite pendingFavorite = null;

    public CannedReportObject cannedReport;

    private Stack backStack = new Stack<>();
    private Stack forwardStack = new Stack<>();
    private UserDataBlock userData;

    private transient static ArrayList cachedSelection = null;
    // file filters kept as fields so that the open and save dialogs share the same instances
    private FileFilter configFileFilter = new ExtFileFilter(new String[] { "cfg" }, "Configuration Files");

    private FileFilter reportFileFilter = new ExtFileFilter(new String[] { "rpt" },
            bundle.getString("Report_Files_Description"));

    private FileFilter reportSetFileFilter = new ExtFileFilter(new String[] { "rst" },
            bundle.getString("Report_Set_Files"));

    public FileFilter defaultOpenFilter = reportFileFilter;

    //The file filter used in the open dialog
    public FileFilter fileFilter = reportFileFilter;

    // menu items
    private ExtJMenuBar menuBar = new ExtJMenuBar();
    private ExtJMenu fileMenu = new ExtJMenu(bundle, "_File");
    private ExtJMenu editMenu = new ExtJMenu(bundle, "_Edit");
    private ExtJMenu reportMenu;
    private ExtJMenu viewMenu = new ExtJMenu(bundle, "_View");
    private ExtJMenu addGraphMenu;
    private ExtJMenu toolsMenu = new ExtJMenu(bundle, "_Tools");
    private ExtJMenu helpMenu = new ExtJMenu(bundle, "_Help");

    // toolbar items
    private ExtJToolBar toolBar = ExtJToolBar.create();
    private ExtJButton newButton = new ExtJButton();
    private ExtJButton addFavoriteButton = new ExtJButton();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private PopupMenuComboBox reportCombo = new PopupMenuComboBox();

    // report tree
    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(favoritesIcon);
    private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(favoritesIcon);

    private boolean autoRefresh = true;

    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.sortChoices);

    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
    private ReportsUserOptions userOptions;

    public MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(false);
    public ReportMaintPanel maintPanel = null;

    private void refreshFavorites() {
        favoritesRootNode.removeAllChildren();
        favoritesRootNodeAlt.removeAllChildren();
        Iterator it = userOptions.favoritesIterator();

        LinkedNodeList sel = getSelectedObjects();
        // The home page becomes the current favorite only if it resolves against the current
        // selection; otherwise it is cleared in the loop below.
        currentFavorite = userOptions.getHomePage();
        // A fresh provider on the same sandbox is used for resolving, so the shared fieldIterator
        // is not moved by favorite resolution.
        FieldIteratorProvider fip = new FieldIteratorProvider(fieldIterator.getSandbox());

        while (it.hasNext()) {
            MasterReport.ExtReportFavorite fav = (MasterReport.ExtReportFavorite) it.next();

            // Each favorite is added to both roots as separate nodes, because a tree node can have
            // only one parent.
            if (fav.resolve(fip, sandbox.context, sel)) {
                favoritesRootNode.add(new DefaultMutableTreeNode(fav));
                favoritesRootNodeAlt.add(new DefaultMutableTreeNode(fav));
            } else {
                MasterReport.log.debug("Favorite " + fav.getTitleText() + " did not resolve");
                if (currentFavorite == fav) {
                    currentFavorite = null;
                }
            }
        }

        if (favoritesRootNode.getChildCount() == 0) {
            favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
            favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
        }

        ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(favoritesRootNode);
        ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(favoritesRootNodeAlt);

        // The rebuilt trees now match the user options, so the pending-refresh flag is cleared.
        dirty = false;
    }

    public void copyToClipboard(String plainText) {
        StringSelection stringSelection = new StringSelection(plainText);
        getToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

    // Delete removes the selected favorites after confirmation; in debug mode Ctrl+Q copies the
    // report title and the selected tree paths to the clipboard.
    public void handleKeyPress(KeyEvent e) {
        JTree tree = (JTree) e.getSource();
        switch (e.getKeyCode()) {
        case KeyEvent.VK_DELETE:
            TreePath[] treePaths = tree.getSelectionPaths();
            if (treePaths != null) {
                for (int n = 0; n < treePaths.length; n++) {
                    Object component = treePaths[n].getLastPathComponent();
                    if (component instanceof DefaultMutableTreeNode) {
                        component = ((DefaultMutableTreeNode) component).getUserObject();
                    }
                    if (!(component instanceof MasterReport.ReportFavorite)) {
                        continue;
                    }
                    MasterReport.ReportFavorite selFav = (MasterReport.ReportFavorite) component;
                    int answer = MessageDialog
                            .showConfirm(this, MessageFormat.format(bundle.getString("DeleteFavoriteConfirm"),
                                    selFav.toString()), bundle.getString("DeleteFavoriteDlgTitle"));
                    // The confirmation runs once per selected favorite, so deleting several
                    // favorites asks once for each; answering anything but Yes skips only that
                    // favorite.
                    if (answer != JOptionPane.YES_OPTION || selFav == null) {
                        continue;
                    }

                    // Both trees are rebuilt from the favorites list on every confirmed delete, so
                    // a later selected path may point at a node that no longer exists; the match
                    // uses the user object, not the node, so it still finds the favorite.
                    favoritesRootNode.removeAllChildren();
                    favoritesRootNodeAlt.removeAllChildren();

                    Iterator it = userOptions.favoritesIterator();
                    while (it.hasNext()) {
                        MasterReport.ReportFavorite fav = (MasterReport.ReportFavorite) it.next();
                        // Removal goes through the iterator, which is the only way to drop an
                        // element from the favorites collection while looping over it without a
                        // concurrent modification error.
                        if (fav == selFav) {
                            it.remove();
                        } else if (fav.valid) {
                            favoritesRootNode.add(new DefaultMutableTreeNode(fav));
                            favoritesRootNodeAlt.add(new DefaultMutableTreeNode(fav));
                        }
                    }

                    // A root with no children gets a plain "No_Favorites" string node; the delete
                    // handler skips it because its user object is not a ReportFavorite.
                    if (favoritesRootNode.getChildCount() == 0) {
                        favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
                        favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
                    }
                    ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(favoritesRootNode);
                    ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(favoritesRootNodeAlt);

                }
            }
            break;

        case KeyEvent.VK_Q:
            if (Util.isDebug()) {
                if (e.isControlDown()) {
                    TreePath[] treePathsQ = tree.getSelectionPaths();
                    if (treePathsQ != null) {
                        StringBuffer line = new StringBuffer(currentReport.getTitleText());
                        line.append("\t");
                        for (int x = 0; x < treePathsQ.length; x++) {
                            if (x != 0) {
                                line.append(";"); // selected paths are separated by a ;
                            }
                            for (int i = 0; i < (treePathsQ[x].getPathCount()); i++) {
                                if (i != 0) {
                                    line.append("/");
                                }

                                Object obj = (treePathsQ[x].getPathComponent(i));
                                if (obj != null && obj.toString() != null) {
                                    line.append((obj).toString());
                                }
                            }
                        }
                        line.append("\n");
                        copyToClipboard(line.toString());
                    }
                }

            }
            break;
        default:

        }
    }

    public static ArrayList getCannedReports() {
        // The canned report list is loaded once per process and shared by all panels through this
        // static field; it is never reloaded here.
        if (cachedSelection == null) {
            cachedSelection = CannedReportObject.loadAllConfigs(Util.getSandbox());
        }
        return cachedSelection;
    }

    public void commitFavorites() {
        if (userOptions.hasChanged()) {
            // A mask of -1 means no resource version is stored, so the version selection is left
            // alone.
            if (userOptions.resourceTypeMask != -1 && isVersionSelected(userOptions.resourceTypeMask)) {
                selectVersion(userOptions.resourceTypeMask);
            }
            refreshFavorites();

            // Marking unchanged afterwards keeps the next commit from rebuilding the trees again
            // when nothing new was edited.
            userOptions.markUnchanged();
        }
    }

    public ExtUndoManager getUndoManager() {
        // Modes: 0 default, 1 report, 2 report set, 3 preview. Only report and report-set modes
        // have an undo manager; the others return null.
        if (isReportMode()) {
            return currentReport != null ? currentReport.getUndoManager() : null;
        }
        if (isReportSetMode()) {
            return reportList.getUndoManager();
        }
        return null;
    }

    public void refreshView() {
        if (isReportSetMode()) {
            maintPanel.refreshPendingViews();
        }
        repaint();
    }

    public boolean isDefaultMode() {
        return mode == 0;
    }

    public boolean isReportMode() {
        return mode == 1;
    }

    public boolean isReportSetMode() {
        return mode == 2;
    }

    public boolean isPreviewMode() {
        return mode == 3;
    }

    /**
     * Applies the given version and sort option to the sandbox and, when auto-refresh is on,
     * refreshes the display.
     */
    public void applyVersion(int version, int sortOption) {
        // short-circuit reset if we're already applied
        if (version == sandbox.getVersion() && sortOption == sandbox.getSortOption()) {
            return;
        }

        sandbox.setVersion(version, sortOption);

        if (autoRefresh) {
            saveFavoriteFromFavoritesTree();
        }
    }

    public void onVersionSelected(ActionEvent ev) {
        applyVersion(((Project.ProjectVersion) versionCombo.getSelectedItem()).getMask(), // the current version selection
                sortCombo.getSelectedIndex());
        // The tooltip repeats the selection, so a long version name cut off in the combo can still
        // be read in full.
        versionCombo.setToolTipText(versionCombo.getSelectedItem().toString());
    }

    @Override
    public Component getActivePanel() {
        return reportPanel;
    }

    /**
     * Can the current report be image converted?
     */
    @Override
    public boolean isImageable() {
        // Graphs and bubble charts answer true at once; a Gantt or network only counts if no
        // earlier generator settled the answer, so the whole list is scanned before returning.
        boolean hasGantt = false;
        for (Iterator i = currentReport.iterateGenerators(sandbox); i.hasNext();) {
            Object o = i.next();
            if (o instanceof ReportGraph || o instanceof ReportBubble2D) {
                return true;
            }
            if (o instanceof ReportGantt || o instanceof ReportNetwork) {
                hasGantt = true;
            }
        }
        return hasGantt;
    }

    @Override
    public FieldDataProvider getFieldData(int sourceId) {
        return fieldIterator.getCurrent(sourceId);
    }

    @Override
    public PagePrinter.PageSetupOwner getPageSetupOwner() {
        return currentReport != null ? currentReport : null;
    }

    @Override
    public String getData(int sourceId, String fieldName) {
        // The print data callback always returns a single space, whatever source or field is asked
        // for.
        return " ";
    }

    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference ps) {
        LinkedList orderedList = new LinkedList();
        Iterator gen = currentReport.iterateGenerators(sandbox);
        while (gen.hasNext()) {
            MasterReport.ReportGenerator temp = (MasterReport.ReportGenerator) gen.next();
            // Insertion sort by scale: each generator goes in front of the first one with a larger
            // scale, so the list stays in ascending scale order and equal scales keep their
            // original order. For scales 2, 1, 2 the order becomes 1, 2, 2.
            for (ListIterator li = orderedList.listIterator(); li.hasNext();) {
                if (((MasterReport.ReportGenerator) li.next()).getScale() > temp.getScale()) {
                    // previous() steps back over the larger element so that add() inserts the new
                    // generator before it rather than after.
                    li.previous();
                    li.add(temp);
                    temp = null; // ensure it won't be added again.
                    break;
                }
            }

            // temp is still non-null only when no larger scale was found, so the generator belongs
            // at the end.
            if (temp != null) {
                orderedList.addLast(temp);
            }
        }

        LinkedList pages = new LinkedList();
        for (Iterator iterator = orderedList.iterator(); iterator.hasNext();) {
            MasterReport.ReportGenerator rp = (MasterReport.ReportGenerator) iterator.next();

            // Each generator appends its own pages to the shared list, so the page order follows
            // the ascending scale order built above.
            rp.applyPageSetup(pages, ps);
        }

        PrintPageIterator[] tmp = new PrintPageIterator[pages.size()];
        pages.toArray(tmp);
        return tmp;
    }

    @Override
    public String getKey() {
        return Rights.reportsLabel;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    public void emailPdfReport(ActionEvent ev) {
        File tmpFile = null;
        String preference = null;
        String notations = null;
        String report = "";
        try {
            CursorMgr.pushWaitCursor();

            String tempDir = System.getProperty("java.io.tmpdir");

            // java.io.tmpdir may or may not end in a separator, so one is added when missing
            // before the file name is appended.
            if (!tempDir.endsWith(System.getProperty("file.separator"))) {
                tempDir += System.getProperty("file.separator");
            }

            StringBuffer filename = new StringBuffer(tempDir);

            filename.append(Util.toFileName(currentReport.getTitleText(), false)).append(".pdf");
            tmpFile = new File(filename.toString());
            // A PDF left from an earlier run with the same report title is removed so the print
            // job writes a new file.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            HEPPrinterJob pj = new HEPPrinterJob(tmpFile);

            PagePrinter.printToJob(this, pj);

            // On cancel or failure the method returns at once; the finally block still deletes the
            // temporary file and pops the cursor.
            if (pj.isCancelled() || pj.isFailure()) {
                return;
            }

            EmailItem item = new EmailItem(-1);
            EmailItemDialog dialog1 = new EmailItemDialog(-1, item, false, true);
            dialog1.insertFile(tmpFile);
            dialog1.show();
            // A field data value of 1 means the user confirmed the email dialog; any other result
            // sends nothing.
            if (dialog1.getFieldData() == 1) {
                EmailNamedItem nItem = dialog1.getItem();
                // The user's own mail options are merged with the sandbox overrides, so a setting
                // in the sandbox takes precedence for this send.
                String mailError = MailClientProcessor.sendHtmlEmail(Client.getInstance().getPerson()
                        .getUserOptions().merge(sandbox.getOptions().overrideUserOptions()), nItem, null);
                // mailError is reported whenever it is non-null, because length() is never
                // negative; the length test adds nothing and an empty string still shows the
                // failure dialog.
                if (mailError != null && mailError.length() >= 0) {
                    StringBuffer buf = new StringBuffer(bundle.getString("Email_pdf_report_failed"));
                    MessageDialog.showMessage(buf.append(mailError).toString(), JOptionPane.ERROR_MESSAGE);

                }
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {

            // The temporary PDF is deleted in every case, including after a send, so it never
            // stays in the temp directory.
            tmpFile.delete();

            CursorMgr.popCursor();
        }
    }

    /**
     * Shows the save dialog. If the user selects a target file choice other than report (e.g. config file)
     * then the alternate handling is invoked.
     */
    public void saveReport(ActionEvent ev) {
        try {
            CursorMgr.pushWaitCursor();

            // Editing is stopped first so a value still being typed is committed before the report
            // is written out.
            sandbox.getEditor().stopEditing();

            ExtJFileChooser fc = ExtJFileChooser.createConfirming("XML");
            fc.addChoosableFileFilter(reportFileFilter);
            fc.addChoosableFileFilter(configFileFilter);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(defaultOpenFilter);
            fc.setDialogTitle(bundle.getString("SaveReportDlgTitle"));

            // The suggested file name follows the filter last used: the report title for reports,
            // a fixed export name for configuration files.
            if (defaultOpenFilter == reportFileFilter) {
                fc.setSelectedFile(new File(currentReport.getTitleText() + ".rpt"));
            } else {
                fc.setSelectedFile(new File("reportExport.cfg"));
            }

            // Show the file save dialog
            int yn = fc.showSaveDialog(Client.getFrame());

            if (yn == JFileChooser.APPROVE_OPTION) {
                String fn = fc.getSelectedFile().getPath();

                // The chosen filter, not the typed extension, decides what gets saved, and it is
                // remembered as the default for the next save.
                defaultOpenFilter = fc.getFileFilter();

                if (defaultOpenFilter == configFileFilter) {
                    // The extension is added only when missing, so "x.cfg" is not turned into
                    // "x.cfg.cfg".
                    if (!ExtFile.hasExtension(fn, ".cfg")) {
                        fn = fn + ".cfg";
                    }

                    ConfigItems items = new ConfigItems();

                    ScrollableTreeDialog dlg = new ScrollableTreeDialog(Client.getFrame(), bundle, "Configuration_Items",
                            items.getTree());

                    dlg.setHelpPage("dlgConfigurationItems");
                    dlg.show();
                    if (dlg.getFieldData() == 1) {
                        items.saveIfAllowed(fn);
                    }

                } else if (defaultOpenFilter == reportFileFilter) {
                    // ask before saving a report that contains data from other projects
                    Collection reportProjects = new HashSet();
                    currentReport.collectProjects(sandbox, reportProjects);
                    // The user must approve before a report that references any projects is saved;
                    // cancelling stops the save without writing a file.
                    if (reportProjects.size() != 0) {
                        StringBuffer msgstr = new StringBuffer(bundle.getString("This_report_has_the_following"));
                        Iterator itrProject = reportProjects.iterator();
                        while (itrProject.hasNext()) {
                            Object aProject = itrProject.next();
                            msgstr.append(aProject.toString());
                            if (itrProject.hasNext()) {
                                msgstr.append("\n ");
                            }
                        }

                        int retVal = MessageDialog.showQuestion(Util.getActiveWindow(), msgstr.toString());
                        if (retVal != JOptionPane.OK_OPTION) {
                            return;
                        }
                    }
                    // An id of -1 marks the built-in "None" report, which has no content to save.
                    if (currentReport.getId() != -1) {
                        File out = fc.getSelectedFile();

                        try {
                            FileOutputStream fos = new FileOutputStream(out);
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            // The report is written with its own externalization format into an
                            // object stream; opening reads the same .rpt format back.
                            currentReport.writeExternal(oos);
                            oos.flush();
                            fos.close();
                        } catch (IOException e) {
                            MessageDialog.showMessage(e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                            log.debug(e.getStackTrace().toString());
                        }
                    } else {
                        MessageDialog.showNotice(bundle, "The_None_report_cannot_be");
                    }
                }
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {

            CursorMgr.popCursor();
        }
    }

    /**
     * User wants to open a report.
     */
    public void openReport(ActionEvent ev) {
        try {
            CursorMgr.pushWaitCursor();

            ExtJFileChooser fc = ExtJFileChooser.create("XML");
            fc.addChoosableFileFilter(reportFileFilter);
            fc.addChoosableFileFilter(configFileFilter);
            fc.addChoosableFileFilter(reportSetFileFilter);
            fc.setFileFilter(fileFilter);
            fc.setDialogTitle(bundle.getString("ReportFileOpenDlgTitle"));
            // Several files can be picked at once; each is handled by extension, and the last
            // report that loads successfully becomes current.
            fc.setMultiSelectionEnabled(true);
            // Show the file open dialog
            int yn = fc.showOpenDialog(Client.getFrame());
            if (yn == JFileChooser.APPROVE_OPTION) {
                MasterReport lastLoadedReport = null;
                File[] files = fc.getSelectedFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String fn = f.getPath();
                    if (ExtFile.hasExtension(fn, ".cfg")) {// loading configuration
                        ConfigItems items = new ConfigItems(fn);
                        items.showLoadWarnings();
                        // Any load problem stops the whole open; files after this one in the
                        // selection are not processed.
                        if (items.isLoaded()) {
                            items.showLoadError();
                            return;
                        }
                        ConfigImportDialog dialog = new ConfigImportDialog(Client.getFrame(), bundle, "Configuration_Items",
                                items.getTree());
                        dialog.setHelpPage("dlgConfigurationItems");
                        dialog.show();

                        if (dialog.getResult() == 1) {
                            // User data is captured from the current report before the import,
                            // because reloading the configuration replaces the reports.
                            userData = currentReport.collectUserData(sandbox, currentReport.saved);
                            items.runImport(dialog.optionTree);

                            // Expanded paths are saved before the reload and restored afterwards
                            // so both trees keep their open branches.
                            ArrayList treePaths = expandedPaths(favoritesTree);
                            ArrayList treePathsAlt = expandedPaths(projectTree);
                            MasterReport.ExtReportFavorite tempTemplate;
                            // A pending favorite is used once and then cleared; otherwise the
                            // current state is captured as a temporary favorite to reapply.
                            if (pendingFavorite != null) {
                                tempTemplate = pendingFavorite.copyAsTemplate();
                                pendingFavorite = null;
                            } else {
                                tempTemplate = createFavorite("tempSave");
                            }

                            tempTemplate.setUserData(userData);

                            Client.reloadConfiguration();
                            // Marking the list changed and modified makes the save action
                            // available after the import.
                            reportList.reportsChanged = true;
                            modified = true;

                            reloadReports();

                            // apply the template with the saved user data
                            applyFavorite(tempTemplate);

                            restoreExpandedPaths(treePaths, favoritesTree);
                            restoreExpandedPaths(treePathsAlt, projectTree);

                            saveButton.getAction().setEnabled(modified);
                        }
                    } else if (ExtFile.hasExtension(fn, ".rpt")) {
                        MasterReport newReport = loadReport(f);
                        if (newReport != null) {
                            lastLoadedReport = newReport;
                        }
                    } else if (ExtFile.hasExtension(fn, ".rst")) {
                        importConfiguration(f);
                    } else {
                        MessageDialog.showNotice(bundle, "You_can_only_open_files_with");
                    }
                }
                // The report list is revalidated once after all selected files are handled, not
                // after each one.
                reportList.validate(sandbox);
                if (lastLoadedReport != null) {
                    // The change handler runs before currentReport is assigned, so it can still
                    // see the report that was shown before.
                    onReportChanged(lastLoadedReport);
                    reportCombo.setSelectedItem(lastLoadedReport);
                    currentReport = lastLoadedReport;
                }
            }

            FileFilter ff = fc.getFileFilter();
            // Only the panel's own filters are remembered, so the next open starts on the last
            // used file type.
            if (ff instanceof ExtFileFilter) {
                fileFilter = ff;
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {
            CursorMgr.popCursor();
        }
    }

}
