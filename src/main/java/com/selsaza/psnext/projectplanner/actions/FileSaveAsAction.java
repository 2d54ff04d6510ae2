/*
 * Exports the project in the slot given by projectHandle to an XML file the user picks. The
 * chooser offers only the XML filter and pre-fills a file name built from the project name. If no
 * project is loaded, a message is shown instead of the dialog. Change code 52 is broadcast in the
 * finally block on every path. The undo history is reset unless the dialog was cancelled.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Action which saves the current project as an XML file.
 */
public class FileSaveAsAction extends ExtAction {
    
    /** A resource bundle containing action string localization data */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
            "projectplanner.actions.FileSaveAsAction");
    
    public Sandbox sandbox;
    
    /**
     * Holds the last chosen file; the chooser opens on that file's parent the next time.
     */
    public File currentDirectory;
    private long projectHandle;
    
    /**
     * Constructor
     * 
     * @param sand
     *            the sandbox instance
     * @param projectHandle
     *            the project handle
     */
    public FileSaveAsAction(Sandbox sand, long projectHandle) {
        super(resourceBundle, "File_Save_As", "Save_a_file", ImageUtil
                .loadMenuIcon("exportxml.png"));
        
        this.sandbox = sand;
        this.projectHandle = projectHandle;
        setPrimaryText("tbactionExportFile");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // Enabled only while a project is loaded in the slot.
        action.setEnabled(sandbox.getProject(projectHandle) != null);
    }
    
    /**
     * Lets the user choose a file and exports the current project to it.
     * 
     * @param event
     *            the action event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // A missing project or a caught exception leaves this true, so the undo history is reset
        // then as well.
        boolean success = true;
        try {
            CursorMgr.pushWaitCursor();
            
            ExtJFileChooser fileChooser = ExtJFileChooser.createConfirming("PLANNER");
            ExtFileFilter filter = new ExtFileFilter(new String[] { "xml" }, resourceBundle
                    .getString("XML_Files"));
            fileChooser.addChoosableFileFilter(filter);
            
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(filter);
            fileChooser.setDialogTitle(resourceBundle.getString("Save_Project_As"));
            
            Project project = sandbox.getProject(projectHandle);
            if (project != null) {
                // The project name is turned into a file name by Util.toFileName to pre-fill the
                // dialog.
                String currentName = Util.toFileName(project.getName());
                fileChooser.setSelectedFile(new File(currentName));
                
                if (currentDirectory != null) {
                    fileChooser.setCurrentDirectory(currentDirectory);
                }
                
                if (fileChooser.showSaveDialog(Client.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                    currentDirectory = fileChooser.getSelectedFile();
                    
                    String fileNamePath = currentDirectory.getPath();
                    FileFilter fileFilter = fileChooser.getFileFilter();
                    // The XML filter is the only one added and the accept-all filter is off, so
                    // the export branch is the expected path.
                    if (fileFilter == filter) {
                        ExportXML exp = new ExportXML(sandbox, fileNamePath,
                                2117631L);
                        // The project is looked up again by handle and written to the chosen path.
                        exp.export(sandbox.getProject(projectHandle), fileNamePath);
                    } else {
                        Verify.check(false, "This shouldn't happen... we are only allowing explicit file filters");
                    }
                } else {
                    success = false;
                }
            } else {
                MessageDialog.showMessage(resourceBundle, "No_Current_Project");
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {
            // Sent with a null source on every path, including cancel and error.
            sandbox.getNotifier().broadcast((Object) null, 52);
            if (success) {
                sandbox.getUndoManager().reset();
            }
            CursorMgr.popCursor();
        }
    }
    
}
