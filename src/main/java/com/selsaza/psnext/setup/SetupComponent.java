/*
 * Hosts the System setup tab: a split pane with a sorted list of setup plugins on the left and the
 * selected plugin's panel on the right, with its own menu bar and toolbar of actions. saveState
 * builds the plugins on first use, filtered by privilege and sorted for display, and the list
 * model reads the plugins array, so list rows and array indexes match. A row selection goes
 * through the selection listener to showSelectedPlugin, which asks the current plugin whether it
 * may be left before it swaps panels and records selectedPluginIndex. Edit mode is the selected
 * plugin's pending state, switched by toggleEditMode, and most actions enable themselves from it.
 * The file actions import and export configuration and XML files; a configuration import first
 * inspects the archive's jar signature and asks the user through SigInfoDialog or a yes/no prompt.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.help.ComponentHelpEditDialog;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ConfigImportExportDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtFile;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.GUICleaner;
import com.selsaza.psnext.util.JCustomToolTip;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ScrollableTreeDialog;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Lifecycle as the code shows it: the constructor builds the UI with no plugins; saveState creates
 * them and starts the action list listening; isDirty stops listening once the current plugin
 * agrees to be left; clean destroys the plugins, releases every action and nulls most fields, so
 * no other method should be called afterwards.
 */
public class SetupComponent extends JPanel implements ClientListener, FocusOwnerProvider, GUICleaner, LinkData.Activator, TopLevelComponent, TabIdProvider
{
    public static final long serialVersionUID = 1851724653421104724L;
    /**
     * Loaded once and shared by every instance and by the static nested classes, so SigInfoDialog
     * and the static status-title helpers read their texts from the same bundle.
     */
    public static ResourceBundle bundle = ExtResourceBundle.load("setup.SetupComponent");

    /**
     * Edit-mode switch for the selected plugin; the toolbar shows it as a toggle button and the
     * View menu as a check box item, and both take their state from isEditMode rather than from
     * their own clicks.
     */
    class DesignAction extends ExtAction
    {
	public DesignAction()
	{
	    super(bundle, "Edit_Mode", "Edit_Mode1", ImageUtil.loadMenuIcon("design.png"), SetupComponent.this);
	    setResourceKey("EditMode");
	    setPrimaryText("tbactionSystemEditMode");
	}

	/**
	 * A toggle button or check box item flips its own selected state when clicked, even when
	 * toggleEditMode refuses the change after a lock failure or a cancelled save, so both widgets
	 * are set back from the real edit state here.
	 */
	public void updateCheckState()
	{
	    if (getButton() instanceof JToggleButton)
		((JToggleButton)getButton()).setSelected(isEditMode());
	    if (getMenuItem() instanceof JCheckBoxMenuItem)
		((JCheckBoxMenuItem)getMenuItem()).setSelected(isEditMode());
	}

	/**
	 * The boolean result of toggleEditMode is not needed: updateCheckState right after it makes
	 * the widgets match whatever state the toggle left behind.
	 */
	public void actionPerformed(ActionEvent e)
	{
	    toggleEditMode();
	    updateCheckState();
	}

	/**
	 * Enabled only while a plugin is shown and allowEdit is true; showSelectedPlugin resets
	 * allowEdit to true for each newly shown plugin, and setAllowEdit lets a plugin turn editing
	 * off afterwards.
	 */
	public void applyEnabled(ExtAction action)
	{
	    action.setEnabled(currentPluginOf(SetupComponent.this) != null && allowEdit);
	    updateCheckState();
	}
    }

    public JSplitPane splitPane = new JSplitPane();
    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    public JPanel leftPanel = new JPanel();
    public ExtGridBagLayout leftLayout = new ExtGridBagLayout();
    /**
     * Created in buildUi as an anonymous ExtJList with its own tooltips; stays null until the
     * constructor has run buildUi, and its row indexes match indexes into plugins.
     */
    public ExtJList pluginList = null;
    public JPanel rightPanel = new JPanel();
    public ExtGridBagLayout rightLayout = new ExtGridBagLayout();

    public ExtFileFilter configFilter = new ExtFileFilter(new String[]{"cfg"}, "Configuration Files");
    public ExtFileFilter xmlFilter = new ExtFileFilter(new String[]{"xml"}, "XML Files");
    /**
     * Remembered chooser filters: openFilter keeps the last ExtFileFilter left selected in the
     * open dialog and saveFilter the filter the save dialog ended on, so each dialog reopens with
     * the filter used last.
     */
    public FileFilter openFilter = configFilter;
    public FileFilter saveFilter = configFilter;

    /**
     * Null until createPlugins runs from saveState; afterwards sorted for display, and its indexes
     * are the list's row indexes and the possible values of selectedPluginIndex.
     */
    public SetupPlugin[] plugins;
    public ExtJMenuBar menuBar = new ExtJMenuBar();
    public ExtJToolBar toolBar = new ExtJToolBar();
    public JPanel toolBarPanel = new JPanel(new BorderLayout());
    /**
     * These initial menus are replaced by fresh instances each time installControls runs,
     * including the call made from buildUi, so references to them go stale after every rebuild.
     */
    public ExtJMenu fileMenu = new ExtJMenu(bundle, "File");
    public ExtJMenu editMenu = new ExtJMenu(bundle, "_Edit");
    public ExtJMenu viewMenu  = new ExtJMenu(bundle, "View");
    public ExtJMenu toolsMenu = new ExtJMenu(bundle, "Tools");
    public ExtJMenu helpMenu = new ExtJMenu(bundle, "Help");
    /**
     * Holds every action made in buildUi; listening starts in saveState and stops in isDirty and
     * clean, and dataChanged and showSelectedPlugin use it to refresh the action states.
     */
    private ExtActionList actionList;

    public ExtAction helpGeneralAction;
    public ExtAction helpSupportAction;
    public ExtAction aboutAction;
    public ExtAction exitAction;
    public ExtAction optionsAction;
    public ExtAction saveAction;
    public ExtAction refreshAction;
    public ExtAction designAction;
    public ExtAction fileSaveAsAction;
    public ExtAction fileOpenAction;
    public ExtAction fileLocalizeAction;

    /**
     * Stays -1 until a plugin has been shown; showSelectedPlugin sets it only after the new panel
     * is installed and the plugin has built its menus and refreshed, so it can briefly lag behind
     * the list selection.
     */
    public int selectedPluginIndex = -1;
    /**
     * Set only for the moment showSelectedPlugin puts the list selection back, so the selection
     * listener ignores that programmatic change instead of re-entering showSelectedPlugin.
     */
    public boolean suppressSelection = false;
    /**
     * Read by DesignAction.applyEnabled; reset to true whenever a different plugin is shown.
     */
    public boolean allowEdit = true;
    /**
     * Taken from Util.getSandbox in the constructor and handed to most plugins, to the XML import
     * and export and to the workspace lookup; clean sets it to null.
     */
    public Sandbox sandbox;
    /**
     * Non-null only inside activate, while the linked plugin is being selected and shown, so the
     * plugin can read the link during its build and refresh.
     */
    public LinkData pendingLink = null;

    /**
     * Exports to a file whose typed extension picks the format: .cfg goes through a tree dialog of
     * configuration items, .xml through ExportXML, and any other name only shows a notice.
     */
    class FileSaveAsAction extends ExtAction
    {
	/**
	 * Last file chosen in the save dialog; JFileChooser uses the parent folder when given a file
	 * that is not a directory, so the next dialog opens where the last export went.
	 */
	public File lastSavedFile;

	public FileSaveAsAction()
	{
	    super(bundle, "Save_As_XML", "Save_as_an", ImageUtil.loadMenuIcon("exportxml.png"));
	    setResourceKey("Export");
	    setPrimaryText("tbactionExportFile");
	}

	/**
	 * Export, like import and localization, is disabled while the selected plugin is in edit mode.
	 */
	public void applyEnabled(ExtAction action) { action.setEnabled(!isEditMode()); }

	public void actionPerformed(ActionEvent e)
	{
	    try
	    {
		// The wait cursor pushed here is popped in the finally block, so a cancelled dialog, an
		// early exit or an exception all leave the cursor stack balanced.
		CursorMgr.pushWaitCursor();
		// The sandbox is flushed before the chooser opens, so the export that follows works on
		// flushed data.
		sandbox.flush();
		ExtJFileChooser chooser = ExtJFileChooser.createConfirming("XML");
		chooser.addChoosableFileFilter(configFilter);
		chooser.addChoosableFileFilter(xmlFilter);
		chooser.setFileFilter(saveFilter);
		// With the accept-all filter turned off, the filter the user leaves selected is one of the
		// two added here, and that is what becomes saveFilter at the end.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle(bundle.getString("Export_File"));
		// Start in the location of the last saved file
		if (lastSavedFile != null)
		    chooser.setCurrentDirectory(lastSavedFile);

		// Only an approved dialog exports; on cancel control skips straight to storing the chosen
		// filter.
		if (chooser.showSaveDialog(Client.getFrame()) == JFileChooser.APPROVE_OPTION)
		{
		    lastSavedFile = chooser.getSelectedFile();
		    String filePath = lastSavedFile.getPath();

		    // The format follows the extension actually typed, not the selected filter, so a name
		    // without .cfg or .xml reaches the notice and nothing is written.
		    if (ExtFile.hasExtension(filePath, ".cfg"))
		    {
			ConfigItems items = new ConfigItems();
			ScrollableTreeDialog dialog = new ConfigImportExportDialog(Client.getFrame(), bundle,
				"Configuration_Option_For", new Object[]{ lastSavedFile.getName() },
				items.getTree(), 2, true);
			dialog.setHelpPage("dlgConfigurationItems");
			dialog.show();
			// The file is written only when the dialog's field data is 1; any other value leaves
			// the disk untouched.
			if (dialog.getFieldData() == 1)
			    items.saveIfAllowed(filePath);
		    }
                    else if (ExtFile.hasExtension(filePath, ".xml"))
		    {
			// The same numeric argument is given to the ExportXML constructor and to exportToFile.
			ExportXML exportXML = new ExportXML(sandbox, filePath, 6291710L);
			exportXML.exportToFile(filePath, null, 6291710L, true);
		    }
                    else
                        MessageDialog.showNotice(bundle, "You_have_selected_to_save", new Object[] { ".xml", ".cfg" });
		}
		// Runs after a cancelled dialog too, so the next save dialog reopens with whatever filter
		// was last selected.
		saveFilter = chooser.getFileFilter();
	    }
	    catch (Throwable t)
	    {
		// Every failure, dialogs included, is reported here instead of escaping the action.
		ErrorProcessing.report(t);
	    }
	    finally
	    {
		CursorMgr.popCursor();
	    }
	}
    }

    /**
     * Imports the selected files one after another: configuration files are signature-checked,
     * loaded into ConfigItems, shown in a confirmation tree and then imported; XML files go
     * straight to ImportXML.
     */
    class FileOpenAction extends ExtAction
    {
        /**
         * Last file handled; the next open dialog starts in its folder.
         */
        public File lastFile;
        /**
         * Signer name copied into the import options; confirmSignedFile sets it to the
         * certificate's subject CN when a signed file is accepted and to an empty string when an
         * unsigned file is accepted.
         */
        public String signatureText = "";

        public FileOpenAction()
        {
	    super(bundle, "Open_XML", "Open_an_XML", ImageUtil.loadMenuIcon("importxml.png"));
            setResourceKey("Import");
	    setPrimaryText("tbactionImportFile");
        }

	public void applyEnabled(ExtAction action) { action.setEnabled(!isEditMode()); }

	public void actionPerformed(ActionEvent e)
        {
            try
	    {
		CursorMgr.pushWaitCursor();
		// Show select Files dialog
		ExtJFileChooser chooser = ExtJFileChooser.create("XML");
		chooser.addChoosableFileFilter(configFilter);
		chooser.addChoosableFileFilter(xmlFilter);
		chooser.setFileFilter(openFilter);
		chooser.setDialogTitle(bundle.getString("Import_File"));
		// Several files may be picked; they are processed in the order the chooser returns them.
		chooser.setMultiSelectionEnabled(true);
		// Start in the location of the last opened file
		if (lastFile != null)
		    chooser.setCurrentDirectory(lastFile);

		if (chooser.showOpenDialog(Client.getFrame()) == JFileChooser.APPROVE_OPTION)
		{
		    File[] files = chooser.getSelectedFiles();
		    // A return inside this loop ends the whole action, so files later in the selection are
		    // not processed and openFilter is not updated on that path.
		    for (int i = 0; i<files.length; i++)
		    {
			lastFile = files[i];
			// Check if filename has extension, if not add one based on file type selection.
			String fileToImport = lastFile.getPath();
			boolean hasCFG = ExtFile.hasExtension(fileToImport, ".cfg");
			boolean hasXML = ExtFile.hasExtension(fileToImport, ".xml");
			// Example: typing settings with the configuration filter active imports settings.cfg,
			// and with the XML filter settings.xml; with any other filter no suffix is added and
			// the name ends in the notice below.
			if (!hasCFG && !hasXML)
			{
			    FileFilter fileFilter = chooser.getFileFilter();
			    if (fileFilter == configFilter)
				fileToImport += ".cfg";
			    else if ( fileFilter == xmlFilter)
				fileToImport += ".xml";
			}

			if (ExtFile.hasExtension(fileToImport, ".cfg"))
			{
			    // Declining the signature prompt stops this file and every later one in the
			    // selection.
			    if (!confirmSignedFile(fileToImport))
				return;

			    // Load File
			    ConfigItems items = new ConfigItems(fileToImport);
			    // Warnings are shown before the loaded check, so they appear even when the import
			    // stops just after.
			    items.showLoadWarnings();
			    // When isLoaded reports true the load error is shown and the action returns,
			    // skipping this and any later files.
			    if (items.isLoaded())
			    {
				items.showLoadError();
				return;
			    }
			    // First pass, before the dialog: names are resolved and unresolvable references
			    // kept, giving the tree the user reviews.
			    items.applyTree(true, ResolveMode.BY_NAME, UnresolvableMode.KEEP);

			    // Raise Dialog
			    ConfigImportDialog dialog = new ConfigImportDialog(Client.getFrame(), bundle, "Configuration_Option_For", new Object[]{ lastFile.getName() }, items.getTree());
			    dialog.setHelpPage("dlgConfigurationItems");
			    dialog.show();
			    if (dialog.getResult() == 1)
			    {
				// Second pass, run only after the user confirms, resolves by name again but sets
				// unresolvable references to a resolvable object before runImport.
				items.applyTree(false, ResolveMode.BY_NAME, UnresolvableMode.SET_TO_RESOLVABLE_OBJECT);
				// The signer name found by confirmSignedFile travels into the import through the
				// dialog's options.
				dialog.options.setSignerName(signatureText);
				items.runImport(dialog.options);
				// A configuration import refreshes the whole client and then the current setup
				// plugin, if one is shown; an XML import refreshes only the plugin.
				Client.refreshAll();
				if (currentPluginOf(SetupComponent.this) != null)
				    currentPluginOf(SetupComponent.this).refresh();
			    }
			}
                        else if (ExtFile.hasExtension(fileToImport, ".xml"))
			{
			    // Same numeric argument as the export uses.
			    ImportXML importXML = new ImportXML(sandbox, 6291710L);
			    importXML.importFile(fileToImport);
			    if (currentPluginOf(SetupComponent.this) != null)
				currentPluginOf(SetupComponent.this).refresh();
			}
			else
			    MessageDialog.showNotice(bundle, "You_can_only_open_files_with", new Object[] { ".xml", ".cfg" });
		    }
		}
		// Store file filter for next time dialog used
		FileFilter chooserFilter = chooser.getFileFilter();
		// Only an ExtFileFilter is remembered, so leaving another kind of filter selected keeps
		// the previous openFilter.
		if (chooserFilter instanceof ExtFileFilter)
		    openFilter = chooserFilter;
	    }
	    catch (Throwable t)
	    {
		ErrorProcessing.report(t);
	    }
	    finally
	    {
		CursorMgr.popCursor();
	    }
        }

        /*
         * Checks the signature of a configuration file and asks the user whether to go on.
         * Returns false when the user declines; the caller then stops the import.
         */
        private boolean confirmSignedFile(String configFileName)
        {
            // Taken from the first code signer of an entry whose name contains CONFIG_DATA; when
            // no such signer is found but the manifest lists digests, both bit 1 and bit 8 are set
            // (1 | 8 = 9), so the file is treated as signed with missing signatures.
            CodeSigner signer = null;
            // Flag bits: 1 signed, 2 unsigned entries, 4 self signed, 8 missing signatures, 16 verified
            int sigInfoFlags = 0;
            Manifest configManifest = null;
            JarFile zipFile = null;

            try
            {
                // Opened with the JarFile defaults, which verify signatures as entries are read;
                // when the file is not a zip and the code is not in development mode, zipFile
                // stays null and every later step falls through to the unsigned prompt.
                zipFile = new JarFile(new File(configFileName));
            }
            catch (ZipException e)
            {
                // Not a zip archive
                if (Util.isDevelopmentMode())
                    return true;
            }
            catch (IOException e)
            {
                // Other open errors are reported and the check goes on with a null archive, which
                // again ends in the unsigned prompt.
                ErrorProcessing.report(e);
            }

            InputStream zoneIn = null;
            try
            {
                zoneIn = zipFile.getInputStream(zipFile.getEntry("META-INF/MANIFEST.MF"));
            }
            catch (IOException e)
            {
                ErrorProcessing.report(e);
            }
            catch (NullPointerException e)
            {
                // No archive or no manifest entry
            }
            catch (SecurityException se) {
                // A security exception here means the archive carries a signature
                sigInfoFlags |= 1;
            }

            // The manifest stream is closed after parsing whether parsing succeeded or not, before
            // the archive is scanned further.
            if (zoneIn != null)
            {
                try
                {
                    configManifest = new Manifest(zoneIn);
                }
                catch (SecurityException se)
                {
                    ErrorProcessing.report(se);
                }
                catch (IOException e)
                {
                    ErrorProcessing.report(e);
                }
                try
                {
                    zoneIn.close();
                }
                catch (IOException e)
                {
                    ErrorProcessing.report(e);
                }
            }

            // Have signature but couldn't get manifest for some reason. Get it another way
            if (((sigInfoFlags & 1) > 0) && (configManifest == null))
            {
                try
                {
                    configManifest = zipFile.getManifest();
                }
                catch (IOException e)
                {
                    ErrorProcessing.report(e);
                }
            }

            if (configManifest != null)
            {
                // Names of manifest sections that carry at least one attribute whose name contains
                // -Digest, such as SHA-256-Digest; these are the entries the manifest lists with a
                // digest.
                Set<String> digested = new HashSet<String>();
                for (Map.Entry<String, Attributes> entry : configManifest.getEntries().entrySet())
                {
                    for (Object attrKey : entry.getValue().keySet())
                    {
                        if ((attrKey instanceof Attributes.Name) && (((Attributes.Name)attrKey).toString().indexOf("-Digest") != -1))
                            digested.add(entry.getKey());
                    }
                }
                // Names of every non-directory entry in the archive, filled by whichever of the
                // two branches below runs.
                Set<String> entries = new HashSet<String>();

                // On Java 6 the entries are read through a JarInputStream
                if (System.getProperty("java.version").contains("1.6."))
                {
                    // add the entries to the entries-vector
                    JarEntry jarEntry;
                    JarInputStream jis = null;
                    InputStream is = null;
                    try
                    {
                        is = new FileInputStream(new File(configFileName));
                        jis = new JarInputStream(is);
                        // Entries are gathered into a map by name while the stream is read to its
                        // end, and only then examined for signers.
                        HashMap<String,JarEntry> entrySet = new HashMap<String,JarEntry>();
                        jarEntry = jis.getNextJarEntry();
                        while(jarEntry != null)
                        {
                            entrySet.put(jarEntry.getName(), jarEntry);
                            jarEntry = jis.getNextJarEntry();
                        }
                        jis.close();
                        is.close();
                        for (String entryName : entrySet.keySet())
                        {
                            jarEntry = entrySet.get(entryName);
                            if (!jarEntry.isDirectory())
                            {
                                String en = entryName;
                                if ((jarEntry.getCodeSigners() != null) && (entryName.contains("CONFIG_DATA")))
                                {
                                    sigInfoFlags |= 1;
                                    signer = jarEntry.getCodeSigners()[0];
                                }
                                entries.add(en);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        Verify.unexpected(e);
                    }
                    finally
                    {
                        try
                        {
                            if (jis != null)
                                jis.close();
                            if (is != null)
                                is.close();
                        }
                        catch (IOException e)
                        {
                            ErrorProcessing.report(e);
                        }
                    }
                }
                else
                {
                    for (Enumeration<JarEntry> entries2 = zipFile.entries(); entries2.hasMoreElements(); )
                    {
                        JarEntry entry = (JarEntry)entries2.nextElement();
                        if (!entry.isDirectory())
                        {
                            String en = entry.getName();
                            // On this path the signer comes from the entry whose name contains
                            // "CONFIG_DATA". Directory entries are never added to the entry set.
                            if ((entry.getCodeSigners() != null)  && (entry.getName().contains("CONFIG_DATA")))
                            {
                                sigInfoFlags |= 1;
                                signer = entry.getCodeSigners()[0];
                            }
                            entries.add(en);
                        }
                    }
                }


                //get a set of files that are unsigned
                Set<String> unsigned = new HashSet<String>(entries);
                // Example: entries {CONFIG_DATA.xml, META-INF/A.SF} with digested
                // {CONFIG_DATA.xml} give unsigned {META-INF/A.SF}, which the META-INF check below
                // ignores, and an empty unknown set, so neither bit 2 nor bit 8 is set.
                unsigned.removeAll(digested);
                //get a set of digested names that have no matching entry
                Set<String> unknown = new HashSet<String>(digested);
                unknown.removeAll(entries);

                // Check Signer of file
                if (signer != null)
                {
                    //get certificate path
                    List<? extends Certificate> certChain = signer.getSignerCertPath().getCertificates();

                    // Check for a single certificate signer
                    if (certChain.size() > 0)
                    {
                        // A chain of one certificate sets bit 4; bit 16 is set first and then
                        // cleared by any failed link check or by a chain that reaches no platform
                        // trust anchor.
                        if (certChain.size() == 1)
                            sigInfoFlags |= 4;
                        sigInfoFlags |= 0x10;
                        //verify each certificate in the chain
                        for (int i=0; i<certChain.size(); i++)
                        {
                            Certificate certValidator = null;
                            Certificate toValidate = certChain.get(i);

                            // Each certificate is checked with the public key of the next one, and
                            // the last with its own key. Example: in a chain of three, index 0 is
                            // verified by 1, 1 by 2, and 2 by itself.
                            if (i < certChain.size()-1)
                                certValidator = certChain.get(i + 1);
                            else
                                certValidator = certChain.get(i);

                            try
                            {
                                toValidate.verify(certValidator.getPublicKey());
                            }
                            catch (InvalidKeyException e)
                            {
                                // Any failed link clears bit 16; later links are still checked but
                                // nothing in the loop can set the bit again.
                                sigInfoFlags &= ~0x10;
                            }
                            catch (CertificateException e)
                            {
                                sigInfoFlags &= ~0x10;
                            }
                            catch (NoSuchAlgorithmException e)
                            {
                                sigInfoFlags &= ~0x10;
                            }
                            catch (NoSuchProviderException e)
                            {
                                sigInfoFlags &= ~0x10;
                            }
                            catch (SignatureException e)
                            {
                                sigInfoFlags &= ~0x10;
                            }
                        }
                        // The chain must also lead to a certificate authority known to the platform
                        if (((sigInfoFlags & 0x10) > 0) && !isAnchoredPath(signer.getSignerCertPath()))
                            sigInfoFlags &= ~0x10;
                    }
                    // Empty certificate chain
                    else
                        sigInfoFlags |= 8;
                }
                // Entries carry digests but no signer was found
                else if ((signer == null) && (digested.size() > 0))
                    sigInfoFlags |= 9;

                // Are there unsigned objects?
		for (String unsignedObj : unsigned)
		{
		    // Signature files and the manifest live under META-INF/ and are not listed with
		    // digests, so only other names count; one such name is enough to set bit 2.
		    if (!unsignedObj.startsWith("META-INF/"))
		    {
			sigInfoFlags |= 2;
			break;
		    }
		}
		// Are there missing signatures?
		if (unknown.size() > 0)
		    sigInfoFlags |= 8;
            }

            if (zipFile != null)
            {
                try
                {
                    // The archive is closed before any dialog is shown.
                    zipFile.close();
                }
                catch (IOException e)
                {
                    ErrorProcessing.report(e);
                }
            }

            // Build Signature window / display output warnings
            X509Certificate cert = null;
            // The dialog gets the first certificate of the signer's path, which for an X.509 path
            // is the signing certificate itself; without a signer it gets null and shows no
            // certificate details.
            if (signer != null)
                cert = (X509Certificate) signer.getSignerCertPath().getCertificates().get(0);

            // Bit 1 alone chooses the prompt: a file with no signature gets a plain yes/no
            // question, while any signed file, verified or not, gets SigInfoDialog. A result of 0
            // accepts the unsigned file and clears any signer name left from an earlier file.
            if ((sigInfoFlags & 1) == 0)
            {
                // File is not signed, ask them if its ok first
                if (MessageDialog.showYesNoConfirm(Client.getFrame(), bundle, "File_Unsigned_Continue", "File_Sig_Info") == 0)
                    signatureText = "";
                else
                    return false;
            }
            else
            {
                // Example: a signed data entry whose two-certificate chain verifies and reaches a
                // platform trust anchor, with no undigested or missing entries, arrives here as 1
                // | 16 = 17, the value the dialog shows as verified.
                SigInfoDialog sigInfoDialog = new SigInfoDialog(sigInfoFlags, cert);
                sigInfoDialog.showRelativeTo(Client.getFrame());
                // The accepted state is read once the dialog has been shown; on acceptance the
                // subject CN becomes signatureText, and the return value is the user's choice.
                if (sigInfoDialog.isAccepted())
                    signatureText = sigInfoDialog.getFieldData();
                return sigInfoDialog.isAccepted();
            }

            return true;
        }

        /*
         * Validates a certificate path against the platform's default trust anchors.
         */
        private boolean isAnchoredPath(CertPath path)
        {
            try
            {
                // Initialising with a null KeyStore makes the factory use the platform's default
                // trust store, whose accepted issuers become the anchors.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
                for (TrustManager tm : tmf.getTrustManagers())
                {
                    if (tm instanceof X509TrustManager)
                    {
                        for (X509Certificate issuer : ((X509TrustManager) tm).getAcceptedIssuers())
                            anchors.add(new TrustAnchor(issuer, null));
                    }
                }
                // PKIXParameters rejects an empty anchor set, so finding no anchors is returned as
                // not anchored.
                if (anchors.isEmpty())
                    return false;
                PKIXParameters params = new PKIXParameters(anchors);
                // Revocation checking is off: only the chain and its link to an anchor are
                // validated, with no CRL or OCSP lookup.
                params.setRevocationEnabled(false);
                CertPathValidator.getInstance("PKIX").validate(path, params);
                return true;
            }
            catch (GeneralSecurityException e)
            {
                // Any validation failure, including a path that ends at an untrusted root, yields
                // false without a report.
                return false;
            }
        }
    }

    /**
     * Opens the localizable items dialog under a wait cursor; disabled in edit mode like import
     * and export.
     */
    class FileLocalizeAction extends ExtAction
    {
	public FileLocalizeAction()
	{
	    super(bundle, "Localize", "Localize_Tip", null);
	    setResourceKey("Localize");
	    setPrimaryText("tbactionLocalize");
	}

	public void applyEnabled(ExtAction action) { action.setEnabled(!isEditMode()); }

	public void actionPerformed(ActionEvent e)
	{
	    try
	    {
		CursorMgr.pushWaitCursor();
		LocalizableItemsDialog dlg = new LocalizableItemsDialog(false);
		dlg.show();
	    }
	    catch (Throwable t)
	    {
		ErrorProcessing.report(t);
	    }
	    finally
	    {
		CursorMgr.popCursor();
	    }
	}
    }

    /**
     * Toolbar and File menu action shown only when installControls is asked to include Save.
     */
    class SaveAction extends ExtAction
    {
	public SaveAction()
	{
	    super(bundle, "Save_ctrlS", "Save1", ImageUtil.loadMenuIcon("save.png"), SetupComponent.this);
	    setResourceKey("Save");
	    setPrimaryText("tbactionSystemSave");
        }

	public void applyEnabled(ExtAction action)
        {
	    // Evaluated through the action list; the current plugin's hasChanges decides it, which is
	    // why dataChanged asks for an update after changes that no key or click follows.
	    action.setEnabled(isEditMode() && currentPluginOf(SetupComponent.this) != null && currentPluginOf(SetupComponent.this).hasChanges());
        }

	public void actionPerformed(ActionEvent e)
        {
	    try
	    {
		if (currentPluginOf(SetupComponent.this) == null)
		    return;
		CursorMgr.pushWaitCursor();
		// Calls onDiscard and then onEdited(false) on the current plugin; a SaveCancelException
		// from either ends the action without any message.
		currentPluginOf(SetupComponent.this).onDiscard();
		currentPluginOf(SetupComponent.this).onEdited(false);
	    }
	    catch (SaveCancelException e1)
	    {
	    }
	    catch (Throwable t)
	    {
		ErrorProcessing.report(t);
	    }
	    finally
	    {
		CursorMgr.popCursor();
	    }
	}
    }

    /**
     * Reloads data: the whole client outside edit mode, and only the current plugin inside it.
     */
    class RefreshAction extends ExtAction
    {
	public RefreshAction()
        {
	    super(bundle, "Refresh_F5", "Refresh_Data", ImageUtil.loadMenuIcon("refresh.png"), SetupComponent.this);
	    setResourceKey("Refresh");
	    setPrimaryText("tbactionRefresh");
        }

	public void actionPerformed(ActionEvent e)
        {
	    // In edit mode the client-wide refresh is skipped; isEditMode being true guarantees a
	    // current plugin, so the call cannot meet null.
	    if (isEditMode())
		currentPluginOf(SetupComponent.this).refresh();
	    else
		Client.refreshAll();

	    // The current plugin, if any, is refreshed after either branch.
	    if (currentPluginOf(SetupComponent.this) != null)
		currentPluginOf(SetupComponent.this).refresh();
	}
    }

    /**
     * Opens the user options dialog from the Tools menu.
     */
    class OptionsAction extends ExtAction
    {
	public OptionsAction()
        {
	    super(bundle, "Options", "Show_options_dialog", null, null);
	    setResourceKey("Options");
        }

	public void actionPerformed(ActionEvent e)
        {
	    // dispatch comes from ExtAction; when it returns true the event counts as handled and no
	    // dialog is opened here.
	    if (dispatch(e))
		return;
	    showOptionsDialog();
        }
    }

    /**
     * Connects the plugin list to showSelectedPlugin through refreshSelection.
     */
    class SetupListSelectionListener implements ListSelectionListener
    {
	public SetupListSelectionListener()
	{
	}

	public void valueChanged(ListSelectionEvent event)
        {
	    // Selection changes made by showSelectedPlugin itself while restoring the previous row are
	    // ignored here.
	    if (!suppressSelection)
		refreshSelection(SetupComponent.this);
        }
    }
    public SetupListSelectionListener selectionListener = new SetupListSelectionListener();
    /**
     * Filled by getWorkspace on the first lookup that returns a workspace.
     */
    public Workspace workspace;

    /**
     * Relies on plugins having been created, as it walks the array; each plugin is destroyed, its
     * component cleaned and its slot nulled, then menus, bars and the action list are released and
     * the references dropped.
     */
    public void clean()
    {
	for (int i = 0; i < plugins.length; i++)
	{
	    SetupPlugin plugin = plugins[i];
	    plugin.destroy();
	    if (plugin instanceof Component)
		Util.cleanupComponent((Component) plugin);
	    plugins[i] = null;
	}
	Util.cleanupComponent(fileMenu);
	Util.cleanupComponent(editMenu);
	Util.cleanupComponent(viewMenu);
	Util.cleanupComponent(toolsMenu);
	Util.cleanupComponent(helpMenu);
	Util.cleanupComponent(menuBar);
	Util.cleanupComponent(toolBar);
	// Listening stops before the list is cleared and the actions released.
	actionList.stopListening();
	actionList.clear();
	designAction.release();
	if (HSVAction.getInstance() != null)
	    HSVAction.getInstance().release();
	helpGeneralAction.release();
	helpSupportAction.release();
	aboutAction.release();
	exitAction.release();
	optionsAction.release();
	saveAction.release();
	refreshAction.release();
	designAction.release();
	fileSaveAsAction.release();
	fileOpenAction.release();
	fileLocalizeAction.release();
	// Clears the shared HSVAction instance set in buildUi.
	HSVAction.setInstance((ExtAction) null);
	helpGeneralAction = null;
	helpSupportAction = null;
	aboutAction = null;
	exitAction = null;
	optionsAction = null;
	saveAction = null;
	refreshAction = null;
	designAction = null;
	fileSaveAsAction = null;
	fileOpenAction = null;
	fileLocalizeAction = null;
	fileMenu = null;
	editMenu = null;
	viewMenu = null;
	toolsMenu = null;
	helpMenu = null;
	sandbox = null;
    }

    /**
     * Builds the UI and attaches the list model; plugins are not created here but later by
     * saveState.
     */
    public SetupComponent()
    {
	try
	{
	    sandbox = Util.getSandbox();
	    // The tab is named from getIdPrefix, giving tabSystem; activate only accepts links whose
	    // component equals this name.
	    setName("tab" + getIdPrefix());
	    buildUi();
	    pluginList.addListSelectionListener(selectionListener);

            // The model reads the plugins field on every call, so it sees the array that
            // createPlugins assigns later without being replaced.
            pluginList.setModel(new AbstractListModel()
	    {
		public Object getElementAt(int index) { return plugins[index]; }
		public int getSize() { return plugins.length; }
	    });
	    // A new list has no selection, so this branch shows the toolbar and menu bar directly.
	    if (pluginList.getSelectedIndex() < 0)
		showBars(toolBar, menuBar);
	    else
		showSelectedPlugin();
	}
	catch (Exception e)
	{
	    ErrorProcessing.reportWithContext(e, "Initialization error in SetupComponent");
	}
    }

    /**
     * Prefix for component names: tabSystem, listSystem, and mSystemFile through mSystemHelp.
     */
    public String getIdPrefix()
    {
	return "System";
    }

    /**
     * Lets a developer edit the selected plugin's help text and description in place; reached only
     * from the popup buildUi adds when help editing is allowed in development mode.
     */
    public void editSelectedItem()
    {
	if (pluginList.getSelectedIndex() >= 0)
	{
	    pluginList.getSelectedValue();
	    int index = pluginList.getSelectedIndex();
	    SetupPlugin plugin = plugins[index];
	    HelpEditInfo info = plugin.getHelpInfo();
	    String bundleName = info.getBundleName();
	    String text = info.getText();
	    String textKey = info.getTextKey();
	    String description = info.getDescription();
	    String toolTipText = info.getToolTipText();
	    // A plugin whose help info has no bundle name gets a message and no dialog.
	    if (bundleName == null)
	    {
		MessageDialog.showMessage("Setup item " + plugin.toString() + " does not have bundle setup to process edits.");
		return;
	    }
	    ComponentHelpEditDialog dialog = new ComponentHelpEditDialog(Client.getFrame(), info, bundleName, text, textKey, description, toolTipText);
	    // When getFieldData returns true the method returns before the dialog is shown.
	    if (dialog.getFieldData())
		return;
	    dialog.show();
	    if (dialog.getResult() == 1 && dialog.isChanged())
	    {
		String newText = dialog.getTextValue();
		String newDescription = dialog.getTooltipValue();
		// Only values that existed before are overwritten, so a plugin whose text or description
		// was null keeps it null.
		if (text != null)
		    info.setText(newText);
		if (description != null)
		    info.setDescription(newDescription);
	    }
	}
    }

    /**
     * Builds the panel once: the plugin list with tooltips and the optional edit popup, every
     * action in the action list, the menus and toolbar, and the split pane with a placeholder on
     * the right.
     */
    @SuppressWarnings("serial")
    private void buildUi() throws Exception
    {
	setLayout(mainLayout);

	// The action list must exist before the actions below are registered in it.
	actionList = new ExtActionList();
	// Left Panel (list of items)
	pluginList = new ExtJList()
	{
	    // One tooltip is created lazily and reused for every row.
	    public JToolTip toolTip = null;

	    public JToolTip createToolTip()
	    {
		if (toolTip == null)
		    toolTip = new JCustomToolTip(this, true);
		return toolTip;
	    }

	    public String getToolTipText(MouseEvent evt)
	    {
		// locationToIndex gives the nearest row, so a point below the last row shows the last
		// plugin's tooltip; it is -1 only for an empty list.
		int index = locationToIndex(evt.getPoint());
		if (-1 < index)
		{
		    HelpEditInfo info = plugins[index].getHelpInfo();
		    getToolTipText();
		    return info.toolTipText;
		}
		return null;
	    }
	};
        Help.getInstance().register(pluginList);
	// The edit popup exists only when help editing is allowed and the code runs in development
	// mode.
	if (Util.isHelpEditingAllowed() && Util.isDevelopmentMode())
	{
	    pluginList.addMouseListener(new java.awt.event.MouseAdapter()
	    {
	      public void mouseClicked(MouseEvent e)
	      {
	      }

	       public void mousePressed(MouseEvent e)
	       {
	           maybeShowPopup(e);
	       }

	       public void maybeShowPopup(MouseEvent e)
	       {
	          // Only a right-button press opens the popup; the row under the pointer is selected
	          // first, which fires the selection listener and may switch plugins.
	          if (e.getButton() == MouseEvent.BUTTON3)
	          {
	                final JPopupMenu listPopup = new JPopupMenu("Popup");
	                JMenuItem item1 = new JMenuItem("Edit");
	                listPopup.add(item1);

	                int index = pluginList.locationToIndex(new Point(e.getX(), e.getY()));
	                pluginList.setSelectedIndex(index);

	                listPopup.show(e.getComponent(), e.getX(), e.getY());

	                // The listener is attached after the popup is shown and fires only on a later
	                // click of Edit.
	                item1.addActionListener(new ActionListener()
	                {
	                   public void actionPerformed(ActionEvent e)
	                   {
	                        // A menu item's action command defaults to its text, so this matches
	                        // the Edit item.
	                        if (e.getActionCommand().equals("Edit"))
	                        {
	                              editSelectedItem();
	                        }
	                   }
	                });
	          }
	       }
	    });
	}
	pluginList.setName("list" + getIdPrefix());

  	// HSVAction is also kept as a shared instance for addExtraTools and clean; every action is
  	// registered in actionList and the fields hold what addAction returns.
  	HSVAction.setInstance(actionList.addAction(new HSVAction()));
  	helpGeneralAction = actionList.addAction(new HelpGeneralAction());
  	helpSupportAction = actionList.addAction(new HelpSupportAction());
  	aboutAction = actionList.addAction(new AboutPSNextAction());
  	exitAction = actionList.addAction(new ExitAction());
  	optionsAction = actionList.addAction(new OptionsAction());
  	saveAction = actionList.addAction(new SaveAction());
  	refreshAction = actionList.addAction(new RefreshAction());
  	designAction = actionList.addAction(new DesignAction());
  	fileSaveAsAction = actionList.addAction(new FileSaveAsAction());
  	fileOpenAction = actionList.addAction(new FileOpenAction());
  	fileLocalizeAction = actionList.addAction(new FileLocalizeAction());

  	// The toolbar panel sits in row 0 with no vertical weight, so all extra height goes to the
  	// split pane in row 1.
  	add(toolBarPanel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  	// installControls replaces the menu fields with new menus filled from the actions just
  	// created.
  	installControls(toolBar, menuBar);
  	splitPane.setLeftComponent(leftPanel);
  	// The placeholder stays until showSelectedPlugin clears the right panel for a plugin.
  	ExtJLabel pleaseChooseLabel = new ExtJLabel(bundle, "Please_choose_a_component");
  	rightPanel.add(pleaseChooseLabel);
  	splitPane.setRightComponent(rightPanel);
  	leftPanel.setLayout(leftLayout);
  	rightPanel.setLayout(rightLayout);
  	pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  	add(splitPane, new GridBagConstraints(0,
  					      1,
  					      1,
  					      1,
  					      1.0,
  					      1.0,
  					      GridBagConstraints.CENTER,
  					      GridBagConstraints.BOTH,
  					      new Insets(0, 0, 0, 0),
  					      0,
  					      0));
  	splitPane.add(leftPanel, "left");
  	leftPanel.add(new JScrollPane(pluginList), new GridBagConstraints(0,
  									 0,
  									 1,
  									 1,
  									 1.0,
  									 1.0,
  									 GridBagConstraints.CENTER,
  									 GridBagConstraints.BOTH,
  									 new Insets(0, 0, 0, 0),
  									 0,
  									 0));
  	splitPane.add(rightPanel, "right");
  	// The list starts 170 pixels wide, and continuous layout redraws both sides while the divider
  	// is dragged.
  	splitPane.setDividerLocation(170);
  	splitPane.setContinuousLayout(true);
    }

    public void installControls(ExtJToolBar toolBar, JMenuBar menuBar) { installControls(toolBar, menuBar, true); }

    /**
     * Rebuilds both bars from scratch and replaces the menu fields each call; the Edit menu starts
     * disabled.
     */
    public void installControls(ExtJToolBar toolBar, JMenuBar menuBar, boolean showSaveAction)
    {
	// Build Tool Bar
	menuBar.removeAll();
	toolBar.removeAll();
	fileMenu = new ExtJMenu(bundle, "File");
	editMenu = new ExtJMenu(bundle, "_Edit");
	editMenu.setEnabled(false);
	viewMenu = new ExtJMenu(bundle, "View");
	toolsMenu = new ExtJMenu(bundle, "Tools");
	helpMenu = new ExtJMenu(bundle, "Help");
	fileMenu.setName("m" + getIdPrefix() + "File");
	editMenu.setName("m" + getIdPrefix() + "Edit");
	viewMenu.setName("m" + getIdPrefix() + "View");
	toolsMenu.setName("m" + getIdPrefix() + "Tools");
	helpMenu.setName("m" + getIdPrefix() + "Help");
	toolBar.addAction(refreshAction);
	toolBar.addSeparator();
	toolBar.addToggleAction(designAction);
	// When showSaveAction is false, Save is left out of both the toolbar and the File menu.
	if (showSaveAction)
	{
	    toolBar.addSeparator();
	    toolBar.addAction(saveAction);
	}
	menuBar.add(fileMenu);
	menuBar.add(editMenu);
	menuBar.add(viewMenu);
	menuBar.add(toolsMenu);
	menuBar.add(helpMenu);
	if (showSaveAction)
	{
	    fileMenu.addActionItem(saveAction);
	    fileMenu.addSeparator();
	}
	fileMenu.addActionItem(fileLocalizeAction);
	fileMenu.addActionItem(fileOpenAction);
	fileMenu.addActionItem(fileSaveAsAction);
	fileMenu.addSeparator();
	// The print entry prints the right panel, which holds the current plugin.
	PagePrinter.addPrintAction(rightPanel, fileMenu, Rights.systemLabel);
	fileMenu.addActionItem(exitAction);
	viewMenu.addActionItem(refreshAction);
	viewMenu.addSeparator();
	viewMenu.addCheckBoxActionItem(designAction);
	toolsMenu.addActionItem(optionsAction);
	helpMenu.addActionItem(helpGeneralAction);
	helpMenu.addActionItem(helpSupportAction);
	helpMenu.addSeparator();
	helpMenu.addActionItem(aboutAction);
    }

    /**
     * True only when a plugin has been shown and it reports pending; toggleEditMode is what sets
     * and clears the pending flag.
     */
    public boolean isEditMode()
    {
        return (selectedPluginIndex != -1) && (getCurrentPlugin() != null) && getCurrentPlugin().isPending();
    }

    public void setAllowEdit(boolean b)
    {
        allowEdit = b;
    }

    /**
     * The current page's data changed (by a drop, perhaps, which no key or click follows): the
     * enabled state of the actions (Save) follows once the change is handled.
     */
    public void dataChanged()
    {
        // Updates are queued only while the action list listens, that is between saveState and
        // isDirty or clean.
        if (actionList.isListening())
            actionList.updateLater();
    }

    public void showBars(ExtJToolBar toolbar, JMenuBar bar)
    {
	toolBarPanel.removeAll();
	// The 1 by 35 filler gives the toolbar at least 35 pixels of height; checking the last
	// component keeps repeated calls from adding one filler each.
	if (!(toolbar.getComponent(toolbar.getComponentCount() - 1) instanceof Box.Filler))
	{
	    Dimension gap = new Dimension(1, 35);
	    toolbar.add(new Box.Filler(gap, gap, gap));
	}
	// Where a screen menu bar is used, the menu bar is installed there instead of into the panel.
	if (Util.useScreenMenuBar())
	    Util.installScreenMenuBar(bar);
	else
	    toolBarPanel.add(bar, BorderLayout.NORTH);
	toolBarPanel.add(new ScrollStrip(toolbar, ExtJToolBar.HORIZONTAL, Util.hasFlag(4)), BorderLayout.SOUTH);
	toolBarPanel.validate();
	toolBarPanel.repaint();
	// Pinning minimum and maximum size to the preferred size keeps the layout from stretching or
	// squeezing the bar area.
	toolBarPanel.setMinimumSize(toolBarPanel.getPreferredSize());
	toolBarPanel.setMaximumSize(toolBarPanel.getPreferredSize());
	validate();
    }

    /**
     * Adds a separator and the shared HSVAction to a toolbar supplied by the caller.
     */
    public void addExtraTools(ExtJToolBar toolBar)
    {
	toolBar.addSeparator();
	toolBar.addAction(HSVAction.getInstance());
    }

    /**
     * A null result is not cached, so the lookup is retried on each call until the sandbox returns
     * a workspace.
     */
    public Workspace getWorkspace()
    {
        if (workspace == null)
	    workspace = sandbox.getWorkspace((TabIdProvider) this);
        return workspace;
    }

    /**
     * Grants by default when there is no workspace; in application mode 2 code 71 is always
     * granted. Example: isAllowed(18) with a workspace returns getWorkspace().isAllowed(0, 18).
     */
    public boolean isAllowed(int privilegeCode)
    {
	if (Util.getApplicationMode() == 2 && privilegeCode == 71)
	    return true;
        if (getWorkspace() != null)
	    return getWorkspace().isAllowed(0, privilegeCode);
	return true;
    }

    /**
     * Adds one plugin per privilege code the user holds, so the list length depends on rights; the
     * array is then sorted with Util.displayComparator, making display order, not this insertion
     * order, the index order used everywhere else.
     */
    private void createPlugins()
    {
	// This local Vector shadows the pluginList field; the list component is not touched here.
	Vector<SetupPlugin> pluginList = new Vector<SetupPlugin>(32);
	if (isAllowed(18))
	    pluginList.addElement(new CurrencySetup(this, "ovrCurrencyFormat"));
	if (isAllowed(15))
	    pluginList.addElement(new WorkScheduleListPanel(sandbox, this, "ovrCalendars"));
	if (isAllowed(41))
	    pluginList.addElement(new ExportScenarioPanel(sandbox, this, "ovrXMLExportScenarios"));
	if (isAllowed(42))
	    pluginList.addElement(new CannedReportPanel(sandbox, this, "ovrStaticReports"));
	if (isAllowed(57))
	    pluginList.addElement(new ViewDefinitionsPanel(sandbox, this, "ovrViewDefinitions"));
	if (isAllowed(65))
	    pluginList.addElement(new StyleSheetPanel(sandbox, this, "ovrStyleSheets"));
	if (isAllowed(43))
	    pluginList.addElement(new ServletJobSetup(sandbox, this, "ovrScheduledJobs"));
	if (isAllowed(16))
	    pluginList.addElement(new CollaborationSetupPlugin(this, "ovrCollaboration"));
	if (isAllowed(8))
	    pluginList.addElement(new TypePlugin(sandbox, this, "ovrTypes"));
	if (isAllowed(17))
	    pluginList.addElement(new CostPlugin(sandbox, this, "ovrCostItem"));
	if (isAllowed(38))
	    pluginList.addElement(new DefaultPermissionsPanel(sandbox, this, "ovrDefaultPermissions"));
	if (isAllowed(19))
	    pluginList.addElement(new EmailPanel(sandbox, this, "ovrEMail"));
	if (isAllowed(20))
	    pluginList.addElement(new DefineFieldsPanel(sandbox, this, "ovrFields"));
	if (isAllowed(21))
	    pluginList.addElement(new FiscalPeriodPanel(sandbox, this, "ovrFiscalPeriods"));
	if (isAllowed(44))
 	    pluginList.addElement(new InterLinkMapPanel(sandbox, this, "ovrInterlink"));
	if (isAllowed(37))
	    pluginList.addElement(new MatrixLookupListPanel(sandbox, this, "ovrTableLookupDefinitions"));
	if (isAllowed(22))
	    pluginList.addElement(new JobClassificationDefinitionPlugin(sandbox, this, "ovrJobClassifications"));
	if (isAllowed(23))
	    pluginList.addElement(new OrganizationDefinitionPlugin(sandbox, this, "ovrOrganizations"));
	if (isAllowed(24))
 	    pluginList.addElement(new DefinePortfoliosPanel(sandbox, this, "ovrPorfolios"));
	if (isAllowed(29))
 	    pluginList.addElement(new DefineFolderPortfoliosPanel(sandbox, this, "ovrPortfolioFolders"));
	if (isAllowed(25))
	    pluginList.addElement(new FormsSetup(sandbox, this, "ovrFormDesign"));
	if (isAllowed(71))
	    pluginList.addElement(new WorkspaceSetup(sandbox, this, "ovrWorkspaceDesign"));
	if (isAllowed(27))
	    pluginList.addElement(new RbsFormatPlugin(sandbox, this, "ovrRBSFormat"));
	if (isAllowed(28))
	    pluginList.addElement(new SkillsDefinitionPlugin(sandbox, this, "ovrSkills"));
	if (isAllowed(30))
            pluginList.addElement(new TimeScalePlugin(this, "ovrTimeScale"));
	if (isAllowed(31))
 	    pluginList.addElement(new TimeTrackingPanel(sandbox, this, "ovrTimeTracking"));
	if (isAllowed(32))
 	    pluginList.addElement(new WorkFlowPlugin(sandbox, this, "ovrWorkFlows"));
	if (isAllowed(33))
 	    pluginList.addElement(new CorporatePrefsPanel(sandbox, this, "ovrCorporatePreferences"));
	if (isAllowed(34))
	    pluginList.addElement(new PermRolesSetupPlugin(this, "ovrPermissionRoles"));
	if (isAllowed(35))
 	    pluginList.addElement(new PurgePlugin(sandbox, this, "ovrPurge"));
	if (isAllowed(36))
 	    pluginList.addElement(new AddProjAccessPlugin(sandbox, this, "ovrAddProjectAccess"));
        if (isAllowed(39))
            pluginList.addElement(new LogPreferencePlugin(sandbox, this, "ovrLogs"));
        if (isAllowed(40))
            pluginList.addElement(new AssignmentOptionsPlugin(sandbox, this, "ovrAssignmentOptions"));
        if (isAllowed(26))
            pluginList.addElement(new UICommandPlugin(sandbox, this, "ovrUICommands"));
	if (isAllowed(2))
 	    pluginList.addElement(new SecurityPlugin(sandbox, this, "ovrSecurity"));
	if (isAllowed(10))
 	    pluginList.addElement(new ProjectValidationRuleListPanel(sandbox, this, "ovrProjectValidationRules"));
	if (isAllowed(66))
	    pluginList.addElement(new SolutionsPlugin(sandbox, this, "ovrSolutions"));
	if (isAllowed(70))
	    pluginList.addElement(new UserRolesPlugin(sandbox, this, "ovrUserRoles"));

	// convert from Vector to Array and sort
	plugins = pluginList.toArray(new SetupPlugin[pluginList.size()]);
	// Sorting in place after the copy keeps the array, the list rows and selectedPluginIndex in
	// one order.
	Arrays.sort(plugins, Util.displayComparator);
    }

    /**
     * Title of the selected plugin for printing, or an empty string when nothing is selected.
     */
    public String getPrintTitle()
    {
	int index = pluginList.getSelectedIndex();
	if (index >= 0)
	    return plugins[index].toString();
	return "";
    }

    /**
     * Puts the formatted read-only title into the client's status; showEditModeMessage does the
     * same for edit mode.
     */
    static public void showReadOnlyMessage(String currentDialog)
    {
	Client.setStatusTitle(MessageFormat.format(bundle.getString("Read_Only_Title"), new Object[] { currentDialog }));
    }

    static public void showEditModeMessage(String currentDialog)
    {
	Client.setStatusTitle(MessageFormat.format(bundle.getString("Edit_Mode_Title"), new Object[] { currentDialog }));
    }

    /**
     * Handles only links whose component matches this tab's name; others are ignored and any
     * failure is reported.
     */
    public void activate(LinkData link, boolean doAction)
    {
	try
	{
	    if (link != null && link.getComponent().equals(getName()))
	    {
		link.setTabIndex(9);
		// pendingLink is visible while showSelectedPlugin builds and refreshes the plugin and is
		// cleared afterwards.
		pendingLink = link;
		int index = findPluginIndex(link);
		if (index > -1)
		{
		    // setSelectedIndex normally fires the listener, which shows the plugin; the explicit
		    // call then finds the index current and only updates the action states.
		    pluginList.setSelectedIndex(index);
		    showSelectedPlugin();
		}
		pendingLink = null;
	    }
	}
	catch (Throwable t)
	{
	    ErrorProcessing.report(t);
	}
    }

    /**
     * Maps a link's view to a plugin index, or -1 when no plugin key matches.
     */
    public int findPluginIndex(LinkData data)
    {
	String view = data.getView();
	if (view.startsWith("view"))
	    view = view.substring(4); // trim off the view prefix
	String itemKey = "ovr" + view;
	int size = plugins.length;
	String key;
	for (int i = 0; i < size; i++)
	{
	    key = plugins[i].getKey();
	    if (key != null)
	    {
		int last = key.length() - 1;
		// Trailing digits are stripped from the key before comparing. Example: view viewCalendars
		// gives ovrCalendars, which matches a key ovrCalendars2 case-insensitively; a key made
		// only of digits is compared whole.
		for (int j = last; j >= 0; j--)
		{
		    if (!Character.isDigit(key.charAt(j)))
		    {
			key = key.substring(0, j + 1);
			break;
		    }
		}
		if (itemKey.equalsIgnoreCase(key))
		    return i;
	    }
	}
	return -1; // not found
    }

    /**
     * Delegates to the current plugin when it provides a focus owner, otherwise returns its panel;
     * null when no valid plugin is shown.
     */
    public Component getFocusOwner()
    {
        if ((selectedPluginIndex >= 0) && (selectedPluginIndex < plugins.length) && (plugins[selectedPluginIndex] != null))
        {
            if (plugins[selectedPluginIndex] instanceof FocusOwnerProvider)
                return ((FocusOwnerProvider)plugins[selectedPluginIndex]).getFocusOwner();
            return plugins[selectedPluginIndex].getPanel();
        }
        return null;
    }

    /**
     * Returns null for -1 or any index outside the array.
     */
    private SetupPlugin getCurrentPlugin()
    {
        if ((selectedPluginIndex >= 0) && (selectedPluginIndex < plugins.length))
            return plugins[selectedPluginIndex];
        return null;
    }

    private void showSelectedPlugin()
    {
        try
        {
            // Every early return below still passes through finally, which pops this cursor.
            CursorMgr.pushWaitCursor();

            int index = pluginList.getSelectedIndex();
            if (index == -1) // nothing selected
                return;

            SetupPlugin plugin = plugins[index];
            if (index == selectedPluginIndex)
            {
                // Same plugin: only update the action states
                actionList.updateAll();
                return;
            }
    	    // The current plugin may refuse to be left; the list selection is then put back with
    	    // notifications suppressed, so this method is not re-entered.
    	    if ((selectedPluginIndex != -1) && !getCurrentPlugin().canDeactivate())
            {
                suppressSelection = true; // disable change notifications
                pluginList.setSelectedIndex(selectedPluginIndex);
                suppressSelection = false; // enable change notifications
                return;
            }
            
    		// Order: the new panel is installed and allowEdit reset before buildMenus and refresh,
    		// and selectedPluginIndex changes only after them, so during those calls
    		// currentPluginOf still returns the previous plugin.
    		rightPanel.removeAll();
            rightPanel.add(plugin.getPanel(), new GridBagConstraints(0,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          1.0,
                                                                          1.0,
                                                                          GridBagConstraints.CENTER,
                                                                          GridBagConstraints.BOTH,
                                                                          new Insets(0, 0, 0, 0),
                                                                          0,
                                                                          0));
    		allowEdit = true;
            plugin.buildMenus();
    		plugin.refresh();
            selectedPluginIndex = index;
    		splitPane.doLayout();
    		rightPanel.validate();
    		rightPanel.repaint();
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
        finally
        {
    	    CursorMgr.popCursor();
        }
    }

    public boolean canClose()
    {
        if (selectedPluginIndex != -1)
    	    return getCurrentPlugin().canDeactivate();
        return true;
    }

    public long getCapabilities()
    {
	return 256L;
    }

    /** The System tab's flag. */
    public long getTabId()
    {
	return getCapabilities();
    }

    /**
     * Installs the screen menu bar if used, creates the plugins on the first call only, rebuilds
     * the current plugin's menus and starts the action list listening.
     */
    public void saveState()
    {
        if (Util.useScreenMenuBar())
            Util.installScreenMenuBar(menuBar);
        if (plugins == null)
            createPlugins();
        if (selectedPluginIndex != -1)
            getCurrentPlugin().buildMenus();
    	actionList.startListening();
    }

    /**
     * Returns whether the tab may be left: the current plugin, if any, is asked canDeactivate, and
     * only a yes stops the action list from listening.
     */
    public boolean isDirty()
    {
        boolean canLeave = true;
        if (selectedPluginIndex != -1)
            canLeave = getCurrentPlugin().canDeactivate();
        if (canLeave)
            actionList.stopListening();
        return canLeave;
    }

    /**
     * Returns whether leaving edit mode may go on. With unsaved changes the user is asked: result
     * 0 applies them, result 2 cancels, and any other result falls through to onFinish like the
     * no-changes path; both completing paths end edit mode and mark the plugin changed.
     */
    public boolean promptSaveChanges()
    {
        try
        {
    	    if (getCurrentPlugin() == null)
	    		return true;
    	    if (getCurrentPlugin().hasChanges())
            {
        		int result = MessageDialog.showYesNoConfirm(this, bundle.getString("Save_changes_"), bundle.getString("Unsaved_Changes"), "dlgSetupUnsavedChanges");
        		if (result == 0)
                {
        		    getCurrentPlugin().onApply();
        		    getCurrentPlugin().exitEditMode();
        		    getCurrentPlugin().setChanged(true);
        		    return true;
        		}
        		else if (result == 2)
                {
        		    return false;
        		}
    	    }
    	    getCurrentPlugin().onFinish();
    	    getCurrentPlugin().exitEditMode();
    	    getCurrentPlugin().setChanged(true);
    	    return true;
    	}
    	catch (SaveCancelException e)
    	{
    	    return false;
    	}
    	catch (Throwable t)
    	{
    	    ErrorProcessing.report(t);
    	    // After an unexpected error the user decides; a result of 0 lets edit mode end anyway.
    	    int result = MessageDialog.showConfirm(this, bundle.getString("A_problem_occurred_while_leaving"), bundle.getString("Design_Mode"));
    	    return result == 0;
    	}
    }

    /**
     * Returns true when the mode actually changed, and false when there is no plugin, saving is
     * cancelled, or locking fails.
     */
    public boolean toggleEditMode()
    {
	if (getCurrentPlugin() == null)
	    return false;

	// Leaving edit mode happens only after promptSaveChanges agrees; the plugin then loses pending
	// and is marked changed.
	if (getCurrentPlugin().isPending())
	{
	    if (promptSaveChanges())
	    {
		getCurrentPlugin().setPending(false);
		getCurrentPlugin().onEdited(false);
		getCurrentPlugin().exitEditMode();
		getCurrentPlugin().setChanged(true);
		return true;
	    }
	    else
		return false;
	}
	else
	{
	    // test the locking scheme
	    try
	    {
		// onRemove and onEdited(false) run first, so a LockException or any other failure returns
		// false before any edit-mode state is touched.
		getCurrentPlugin().onRemove();
		getCurrentPlugin().onEdited(false);
	    }
	    catch (LockException e)
	    {
		e.showMessage(getCurrentPlugin().getTitleFor(e.getLockedObject()));
		return false;
	    }
	    catch (ExtException e)
	    {
		MessageDialog.showMessage(e.getMessage());
		return false;
	    }
	    catch (Throwable t)
	    {
		ErrorProcessing.reportWithContext(t, MessageFormat.format(bundle.getString("Unable_to_lock_0_"), new Object[] { getCurrentPlugin().getTitle() }));
		return false;
	    }
	    // Reached only after the lock test passed; pending is set last, so isEditMode turns true
	    // only after enterEditMode has run.
	    getCurrentPlugin().setChanged(false);
	    getCurrentPlugin().enterEditMode();
	    getCurrentPlugin().setPending(true);
	    return true;
	}
    }

    public JMenuBar getMenuBar()
    {
	return menuBar;
    }

    public ExtJToolBar getToolBar()
    {
	return toolBar;
    }

    /**
     * Builds the options dialog, selects its global node and restores its window state before
     * returning it.
     */
    public UserOptionsMasterDialog showOptionsDialog()
    {
	UserOptionsMasterDialog userOptionsMasterDialog = new UserOptionsMasterDialog();
	userOptionsMasterDialog.selectActiveChild(userOptionsMasterDialog.globalNode);
	userOptionsMasterDialog.restoreWindowState();
	return userOptionsMasterDialog;
    }

    /**
     * Static bridges that let inner classes reach the private showSelectedPlugin and
     * getCurrentPlugin of a given instance.
     */
    public static void refreshSelection(SetupComponent component)
    {
	component.showSelectedPlugin();
    }

    public static SetupPlugin currentPluginOf(SetupComponent component)
    {
	return component.getCurrentPlugin();
    }

    /**
     * Draws one icon at its natural size in the top-left corner; the icon must not be null, as the
     * constructor reads its size.
     */
    public static class ImagePanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        private ImageIcon icon;

        public ImagePanel(ImageIcon icon)
        {
            this.icon = icon;
            setPreferredSize(new Dimension(this.icon.getIconWidth(),this.icon.getIconHeight()));
        }

        public void paintComponent(Graphics g)
        {
            g.drawImage(this.icon.getImage(), 0, 0, this);
        }
    }

    /**
     * Dialog box with signature contents
     */
    public static class SigInfoDialog extends ExtJDialog implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        // Image Icons
        public static final ImageIcon approvedIcon;
        /**
         * The three icons are loaded once for the class and shared by every dialog.
         */
        public static final ImageIcon warnIcon;
        public static final ImageIcon cannotCheckIcon;

        /**
         * Runs on first use of the class and needs Client.getInstance() to be available at that
         * moment.
         */
        static
        {
            // Switch the icon setting while loading the icons
            boolean hideSelected = Client.getInstance().getUserOptions().getGlobalOptions().isPlain();
            Client.getInstance().getUserOptions().getGlobalOptions().setPlain(true);

            approvedIcon = ImageUtil.loadToolbarIcon("approve.png");
            warnIcon = ImageUtil.loadMenuIcon("warn.png");
            cannotCheckIcon = ImageUtil.loadToolbarIcon("cannotcheckout.png");

            // Restore the previous setting
            Client.getInstance().getUserOptions().getGlobalOptions().setPlain(hideSelected);
        }

        // Boolean Checker for certificate
        private boolean confirmed = false;
        /**
         * True only when the flags have bit 1 and a certificate was given; it decides whether a
         * missing date shows the not-part-of-certificate text.
         */
        private boolean hasCertificate = false;
        /**
         * Same bit layout as in confirmSignedFile: 1 signed, 2 unsigned entries, 4 self signed, 8
         * missing signatures, 16 verified.
         */
        private int flags = 0;
        // Strings to display the certificate info
        private String subjectCN = "";
        /**
         * All six name fields stay empty without a certificate, so getFieldData then returns an
         * empty string.
         */
        private String subjectO = "";
        private String subjectOU = "";
        private String issuerCN = "";
        private String issuerO = "";
        private String issuerOU = "";
        private Date expiresDate = null;
        private Date issuedDate = null;

        // Form components
        private ExtJButton yesButton = new ExtJButton();
        private ExtJButton noButton = new ExtJButton();

        private ExtJLabel signedLabel = new ExtJLabel();
        private ExtJLabel subjectCNLabel = new ExtJLabel();
        private ExtJLabel subjectOLabel = new ExtJLabel();
        private ExtJLabel subjectOULabel = new ExtJLabel();
        private ExtJLabel issuerCNLabel = new ExtJLabel();
        private ExtJLabel issuerOLabel = new ExtJLabel();
        private ExtJLabel issuerOULabel = new ExtJLabel();

        private ExtJLabel signerLabel = new ExtJLabel();
        private ExtJLabel signerCNValue = new ExtJLabel();
        private ExtJLabel signerOValue = new ExtJLabel();
        private ExtJLabel signerOUValue = new ExtJLabel();
        private ExtJLabel issuerLabel = new ExtJLabel();
        private ExtJLabel issuerCNValue = new ExtJLabel();
        private ExtJLabel issuerOValue = new ExtJLabel();
        private ExtJLabel issuerOUValue = new ExtJLabel();

        private ExtJLabel validityLabel = new ExtJLabel();
        private ExtJLabel issuedLabel = new ExtJLabel();
        private ExtJLabel expiresLabel = new ExtJLabel();
        private ExtJLabel issuedDateValue = new ExtJLabel();
        private ExtJLabel expiresDateValue = new ExtJLabel();

        private JScrollPane contentScrollPane = new JScrollPane();

        /**
         * hasSig is the full flag set from confirmSignedFile, not just the signed bit.
         */
        public SigInfoDialog(int hasSig, X509Certificate cert)
        {
            // Certs can be found in the subject/issuer principles
            this.flags = hasSig;
            // Details are read only for a signed file with a certificate; getName returns the RFC
            // 2253 form, which getCertField splits on commas.
            if (((hasSig & 1) > 0) && (cert != null))
            {
                hasCertificate = true;

                String subject = cert.getSubjectX500Principal().getName();
                String issuer = cert.getIssuerX500Principal().getName();
                subjectCN = getCertField(subject, "CN");
                subjectO = getCertField(subject, "O");
                subjectOU = getCertField(subject, "OU");
                issuerCN = getCertField(issuer, "CN");
                issuerO = getCertField(issuer, "O");
                issuerOU = getCertField(issuer, "OU");
                issuedDate = cert.getNotBefore();
                expiresDate = cert.getNotAfter();
            }

            // Initialize Components
            initComponents();

            pack();
        }

        /**
         * The subject CN, which FileOpenAction keeps as the signer name after acceptance.
         */
        public String getFieldData() { return subjectCN; }

        private void initComponents()
        {
            yesButton.setName("bYes");
            noButton.setName("bNo");
            signedLabel.setName("labelSigned");
            subjectCNLabel.setName("labelSCN");
            subjectOLabel.setName("labelSO");
            subjectOULabel.setName("labelSOU");
            issuerCNLabel.setName("labelICN");
            issuerOLabel.setName("labelIO");
            issuerOULabel.setName("labelIOU");

            signerLabel.setName("labelSigner");
            signerCNValue.setName("labelSignerCN");
            signerOValue.setName("labelSignerO");
            signerOUValue.setName("labelSignerOU");
            issuerLabel.setName("labelIssuer");
            issuerCNValue.setName("labelIssuerCN");
            issuerOValue.setName("labelIssuerO");
            issuerOUValue.setName("labelIssuerOU");

            validityLabel.setName("labelValidity");
            issuedLabel.setName("labelIssued");
            expiresLabel.setName("labelExpires");
            issuedDateValue.setName("labelIssuedDate");
            expiresDateValue.setName("labelExpirationDate");

            if ((flags & 1) > 0)
                signedLabel.setBundleText(bundle, "File_Signed");
            else
                signedLabel.setBundleText(bundle, "File_Unsigned");

            // Each field label is followed by its attribute abbreviation in brackets, such as the
            // CN label and (CN).
            subjectCNLabel.setText("<html><body>" + bundle.getString("CN_Label") + " (CN)</body></html>");
            subjectOLabel.setText("<html><body>" + bundle.getString("O_Label") + " (O)</body></html>");
            subjectOULabel.setText("<html><body>" + bundle.getString("OU_Label") + " (OU)</body></html>");
            issuerCNLabel.setText("<html><body>" + bundle.getString("CN_Label") + " (CN)</body></html>");
            issuerOLabel.setText("<html><body>" + bundle.getString("O_Label") + " (O)</body></html>");
            issuerOULabel.setText("<html><body>" + bundle.getString("OU_Label") + " (OU)</body></html>");

            signerLabel.setBundleText(bundle, "Signer_Label");
            signerCNValue.setRawText("<html><body>" + Util.escapeHtml(subjectCN) + "</body></html>");
            signerOValue.setRawText("<html><body>" + Util.escapeHtml(subjectO) + "</body></html>");
            signerOUValue.setRawText("<html><body>" + Util.escapeHtml(subjectOU) + "</body></html>");

            issuerLabel.setBundleText(bundle, "Issuer_Label");
            issuerCNValue.setRawText("<html><body>" + Util.escapeHtml(issuerCN) + "</body></html>");
            issuerOValue.setRawText("<html><body>" + Util.escapeHtml(issuerO) + "</body></html>");
            issuerOUValue.setRawText("<html><body>" + Util.escapeHtml(issuerOU) + "</body></html>");

            validityLabel.setBundleText(bundle, "Validity");
            issuedLabel.setBundleText(bundle, "Issued_On");
            expiresLabel.setBundleText(bundle, "Expires_On");
            // Parse the date objects
            FieldDateData.StyleDateFormat format = new FieldDateData.StyleDateFormat(DateFormat.SHORT, DateFormat.SHORT, false);

            // A date is formatted when present; for a signed file with a certificate but no date
            // the not-part-of-certificate text appears, and otherwise the value stays blank.
            if (issuedDate != null)
                issuedDateValue.setText(FieldDateData.formatDate(GregorianCalendar.getInstance(), issuedDate.getTime(), format));
            else if ((issuedDate == null) && ((flags & 1) > 0) && hasCertificate)
                issuedDateValue.setRawText("<html><body>" + Util.escapeHtml(bundle.getString("Not_part_of_cert")) + "</body></html>");

            if (expiresDate != null)
                expiresDateValue.setText(FieldDateData.formatDate(GregorianCalendar.getInstance(), expiresDate.getTime(), format));
            else if ((expiresDate == null) && ((flags & 1) > 0) && hasCertificate)
                expiresDateValue.setRawText("<html><body>" + Util.escapeHtml(bundle.getString("Not_part_of_cert")) + "</body></html>");

            // Form Layout and organization
            JPanel problemPanel = new JPanel();
            problemPanel.setLayout(new ExtGridBagLayout());
            int nextProblemPanelRow = 0;
            int numProblemPanelRows = 0;

            // Signed and verified
            if (flags == 17)
            {
                problemPanel.add(new ImagePanel(approvedIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                problemPanel.add(new JLabel(bundle.getString("Verified")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                nextProblemPanelRow++;
                numProblemPanelRows++;
            }
            // Otherwise list each problem
            else
            {
                // Signed but not verified
		if (((flags & 1) > 0) && ((flags & 0x10) == 0))
                {
                    problemPanel.add(new ImagePanel(cannotCheckIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Not_Verified")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
                // Date not valid anytime yet
                if ((issuedDate != null) && issuedDate.after(new Date()))
                {
                    // Certificate dates are compared with the current time at the moment the
                    // dialog is built.
                    problemPanel.add(new ImagePanel(warnIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Not_Yet_Valid")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
                // Date expired
                if ((expiresDate != null) && expiresDate.before(new Date()))
                {
                    problemPanel.add(new ImagePanel(warnIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Expired")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
                // Certificate is self signed
                if ((flags & 4) > 0)
                {
                    problemPanel.add(new ImagePanel(warnIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Self_Signed")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
                // Has unsigned objects
                if ((flags & 2) > 0)
                {
                    problemPanel.add(new ImagePanel(warnIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Contains_Unsigned")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
                // Missing signatures
                if ((flags & 8) > 0)
                {
                    problemPanel.add(new ImagePanel(warnIcon), new GridBagConstraints(0, nextProblemPanelRow, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    problemPanel.add(new JLabel(bundle.getString("Missing_Signatures")), new GridBagConstraints(2, nextProblemPanelRow, 9, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

                    nextProblemPanelRow++;
                    numProblemPanelRows++;
                }
            }

            // Both buttons go to actionPerformed, which records the choice and disposes the
            // dialog.
            yesButton.setBundleText(bundle, "Yes");
            yesButton.addActionListener(this);
            noButton.setBundleText(bundle, "No");
            noButton.addActionListener(this);

            // Certificate Panel
            JPanel details = new JPanel();
            details.setVisible(true);
            details.setLayout(new ExtGridBagLayout());
            // Ten-column grid: section headers span all ten columns, and each field row has a
            // blank spacer in column 0, its label in columns 1-2 and its value in columns 3-9.
            details.add(signerLabel, new GridBagConstraints(0, 0, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(subjectCNLabel, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(signerCNValue, new GridBagConstraints(3, 1, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(subjectOLabel, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(signerOValue, new GridBagConstraints(3, 2, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(subjectOULabel, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(signerOUValue, new GridBagConstraints(3, 3, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 4, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerLabel, new GridBagConstraints(0, 5, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerCNLabel, new GridBagConstraints(1, 6, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerCNValue, new GridBagConstraints(3, 6, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerOLabel, new GridBagConstraints(1, 7, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerOValue, new GridBagConstraints(3, 7, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerOULabel, new GridBagConstraints(1, 8, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuerOUValue, new GridBagConstraints(3, 8, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 9, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));
            details.add(validityLabel, new GridBagConstraints(0, 10, 10, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 11, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuedLabel, new GridBagConstraints(1, 11, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(issuedDateValue, new GridBagConstraints(3, 11, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            details.add(new JLabel(" "), new GridBagConstraints(0, 12, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(expiresLabel, new GridBagConstraints(1, 12, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
            details.add(expiresDateValue, new GridBagConstraints(3, 12, 7, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            contentScrollPane.add(details);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            buttonPanel.add(yesButton);
            buttonPanel.add(noButton);

            JPanel headerPanel = new JPanel();
            headerPanel.setLayout(new ExtGridBagLayout());

            JPanel signedPanel = new JPanel();
            signedPanel.setLayout (new FlowLayout(FlowLayout.CENTER));

            // Unsigned files get a warning icon before the label
            if ((flags & 1) <= 0)
                signedPanel.add(new ImagePanel(warnIcon));

            signedPanel.add(signedLabel);

            headerPanel.add(signedPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            // Extra Components to add
            int ver = 0;
            // Certificate details and the problem list appear only for signed files: details fill
            // rows 1-5 and problems rows 6-8, pushing the Continue question to row 9; an unsigned
            // file gets the question in row 1.
            if ((flags & 1) > 0)
            {
                // Certificate details
                if ((flags & 1) > 0) {
                    headerPanel.add(details, new GridBagConstraints(0, 1, 1, 5, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                    ver += 5;
                }
                headerPanel.add(problemPanel, new GridBagConstraints(0, 1+ver, 1, 3, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
                ver += 3;
            }

            JPanel centerPanel  = new JPanel();
            FlowLayout centerLayout = new FlowLayout();
            centerLayout.setAlignment(FlowLayout.CENTER);
            centerPanel.setLayout(centerLayout);

            centerPanel.add(new JLabel(bundle.getString("Continue")));
            headerPanel.add(centerPanel, new GridBagConstraints(0, 1+ver, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));

            setLayout(new BorderLayout());
            add(headerPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            // Example: a signed file with three problem rows gets a minimum of 365 by 435 + 30 × 3
            // = 525; the verified case or one row gives 365 by 435; an unsigned file keeps 320 by
            // 140.
            setMinimumSize(new Dimension(320, 140)); // Default

            // Grow the window for the certificate details and problem rows
            if ((17 == flags) || (((flags & 1) > 0) && (numProblemPanelRows == 1)))
                setMinimumSize(new Dimension(365, 435));
            else if (((flags & 1) > 0) && (numProblemPanelRows > 1))
                setMinimumSize(new Dimension(365, 435 + (30 * numProblemPanelRows)));

            setBundleTitle(bundle, "File_Sig_Info");

            setIconImage(ImageUtil.loadIcon("selsaza_i.png").getImage());
        }

        /**
         * Returns the text of the last comma-separated token starting with the field name, minus
         * that name and the one character after it. Example: CN=Build Key,O=Example Org with field
         * CN gives Build Key. Without field= in the name, the not-part-of-certificate text is
         * returned.
         */
        private String getCertField(String principalName, String field)
        {
            field = field.toUpperCase();
            // Is the field present in the name
            String certValue = "";
            if ((principalName != null) && !principalName.isEmpty() && principalName.contains(field+"="))
            {
                StringTokenizer st = new StringTokenizer(principalName, ",");
                String nextToken;
                // Process Certificate
                while (st.hasMoreTokens())
                {
                    nextToken = st.nextToken();
                    if (nextToken.startsWith(field))
                        certValue = nextToken.substring(field.length()+1);
                }
            }
            else
                certValue = bundle.getString("Not_part_of_cert");

            // Example: a\b becomes a\\b; the not-part-of-certificate text passes through this step
            // too.
            if (certValue.contains("\\"))
            {
                // Double each backslash
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<certValue.length(); i++)
                {
                    if (certValue.charAt(i) == '\\')
                        sb.append('\\');
                    sb.append(certValue.charAt(i));
                }
                certValue = sb.toString();
            }

            return certValue;
        }

        /**
         * Stays false unless Yes was pressed.
         */
        public boolean isAccepted() { return confirmed; }

        public void actionPerformed(ActionEvent event)
        {
            if (event.getSource() == yesButton)
                confirmed = true;
            else if (event.getSource() == noButton)
                confirmed = false;

            // Either button closes the dialog, after which isAccepted gives the final answer.
            dispose();
        }
    }

    /**
     * Unchecked signal that ends a save quietly; SaveAction swallows it and promptSaveChanges
     * turns it into false.
     */
    public static class SaveCancelException extends RuntimeException
    {
        public SaveCancelException() { super(""); }
    }
}
