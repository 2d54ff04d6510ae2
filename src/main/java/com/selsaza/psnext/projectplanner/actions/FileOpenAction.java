/*
 * Lets the user pick one or more MPX or XML project files and imports them into the project slot
 * given by projectHandle. The chooser's selected filter decides how each file is read. MPX files
 * go through ReadMPX. XML files go through one ImportXML instance, which is kept across files when
 * an import fails. The first successful XML import ends the loop and places its project in the
 * slot. The wait cursor pushed at the start is always popped in the finally block, and the undo
 * history is reset unless the dialog was cancelled.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.importexport.XML;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ReadMPX;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFile;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Action which opens MPX or XML project files.
 */
public class FileOpenAction extends ExtAction {
    
    /** A resource bundle containing action string localization data */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
            "projectplanner.actions.FileOpenAction");
    
    /**
     * Supplies the project cache, notifier and undo manager used after each import.
     */
    public Sandbox sandbox;
    
    /**
     * Holds the last selected file, not a folder; JFileChooser.setCurrentDirectory opens on the
     * parent of a file, so the next dialog starts where the last import came from.
     */
    public File currentDirectory;
    
    /**
     * Identifies the project slot that imported projects are placed into through the project
     * cache.
     */
    public long projectHandle;
    
    /**
     * Constructor
     * 
     * @param sandbox
     *            the sandbox instance
     * @param projectHandle
     *            the project handle
     */
    public FileOpenAction(Sandbox sandbox, long projectHandle) {
        super(resourceBundle, "File_Open", "Open_a_file", ImageUtil
                .loadMenuIcon("importxml.png"));
        
        this.sandbox = sandbox;
        this.projectHandle = projectHandle;
        setPrimaryText("tbactionImportFile");
        
        // The action starts enabled only when the client has planner access.
        setDefaultEnabled(Client.hasPlannerAccess());
    }
    
    /**
     * Lets the user choose one or more project files and imports them.
     * 
     * @param event
     *            the action event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Cleared only when the dialog is cancelled; a caught exception leaves it true, so the
        // undo history is still reset in that case.
        boolean success = true;
        try {
            CursorMgr.pushWaitCursor();
            
            ExtJFileChooser fileChooser = ExtJFileChooser.create("PLANNER");
            
            ExtFileFilter mpxFilter = new ExtFileFilter(new String[] { "mpx" },
                    resourceBundle.getString("MPX_Files"));
            ExtFileFilter xmlFilter = new ExtFileFilter(new String[] { "xml" },
                    resourceBundle.getString("XML_Files"));
            fileChooser.addChoosableFileFilter(mpxFilter);
            fileChooser.addChoosableFileFilter(xmlFilter);
            // With the accept-all filter removed, the user can only choose between the MPX and XML
            // filters, and that choice drives the file type below.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(xmlFilter);
            fileChooser.setDialogTitle(resourceBundle.getString("Open_Project_File"));
            fileChooser.setMultiSelectionEnabled(true);
            
            // Null on first use, so the chooser keeps its own default folder.
            if (currentDirectory != null) {
                fileChooser.setCurrentDirectory(currentDirectory);
            }
            
            if (fileChooser.showOpenDialog(Client.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                File[] files = fileChooser.getSelectedFiles();
                
                ImportXML importer = null;
                
                // Set once the XML importer is created while more selected files follow; only then
                // are sandbox changes finished and the log considered after the loop.
                boolean lastLoop = false;
                // Stays true until an XML import returns non-zero; later XML files then reuse the
                // same importer with refresh turned off.
                boolean useNewImport = true;
                FileFilter fileFilter = fileChooser.getFileFilter();
                int errorTotal = 0;
                
                for (int i = 0; i < files.length; i++) {
                    currentDirectory = files[i];
                    String fileNamePath = currentDirectory.getPath();
                    boolean isMPXfile = false;
                    boolean isXMLfile = false;
                    
                    // The chosen filter overrides the name: under the XML filter "plan" becomes
                    // "plan.xml", and under the MPX filter "plan" becomes "plan.mpx".
                    if (fileFilter == mpxFilter) {
                        isMPXfile = true;
                        if (!ExtFile.hasExtension(fileNamePath, ".mpx")) {
                            fileNamePath += ".mpx";
                        }
                    } else if (fileFilter == xmlFilter) {
                        isXMLfile = true;
                        
                        if (!ExtFile.hasExtension(fileNamePath, ".xml")) {
                            fileNamePath += ".xml";
                        }
                    } else if (ExtFile.hasExtension(fileNamePath, ".mpx")) {
                        isMPXfile = true;
                    } else if (ExtFile.hasExtension(fileNamePath, ".xml")) {
                        isXMLfile = true;
                    } else {
                        MessageDialog.showMessage(resourceBundle, "Open_MPX_Msg");
                    }
                    
                    if (isMPXfile) {
                        ReadMPX impMPX = new ReadMPX(sandbox);
                        Project importedProject = impMPX.importProject(fileNamePath);
                        // A null result means nothing was imported, so the project slot is left
                        // unchanged; an imported project opens in this tab, as the XML one does.
                        if (importedProject != null) {
                            sandbox.getProjectCache().addToContext(projectHandle, importedProject);
                            sandbox.notifyChange(2, importedProject.getFirstTask());
                        }
                    } else if (isXMLfile) {
                        boolean doImport = true;
                        
                        if (useNewImport) {
                            // With three files at i = 0, 3 > 1 sets lastLoop; with a single file
                            // it stays false.
                            if (files.length > i + 1) {
                                lastLoop = true;
                            }
                            importer = new ImportXML(sandbox, 2117631L, lastLoop);
                            // A return value of 0 counts as a successful import.
                            doImport = importer.importFile(fileNamePath, true) == 0;
                        } else {
                            XML.setDoRefresh(false);
                            doImport = importer.importFile(fileNamePath, true) == 0;
                        }
                        
                        if (doImport) {
                            // Forces the for loop to end after this pass, so files after the first
                            // successful XML import are not read.
                            i = files.length; // Stop import loop
                            XML.setDoRefresh(true);
                            // the imported project opens in this tab, as an opened one does
                            if (importer.getProject() != null) {
                                sandbox.getProjectCache().addToContext(projectHandle, importer.getProject());
                            }
                        } else {
                            useNewImport = false;
                        }
                    } // endif isMPXfile
                } // for loop
                
                // Only when lastLoop is set does the importer finish its sandbox changes and
                // decide on the log; the log opens after any failed XML import or when the
                // importer reports errors.
                if (lastLoop) {
                    importer.finishSandboxChanges(true, true);
                    
                    boolean showLog = false;
                    if (!useNewImport || (useNewImport && importer.getErrorTotal() > 0)) {
                        showLog = true;
                    }
                    if (showLog) {
                        importer.showLog();
                    }
                }
                
                // Notify listeners that project files were opened
                sandbox.getNotifier().broadcast(this, 113);
            } else {
                // A cancelled dialog keeps the undo history intact.
                success = false;
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {
            if (success) {
                sandbox.getUndoManager().reset();
            }
            CursorMgr.popCursor();
        }
    }
    
}
