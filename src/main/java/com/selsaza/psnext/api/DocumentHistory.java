/*
 * Wraps one stored version of a Collaboration document together with the document it belongs to. A
 * caller can read the version's notes, date, number, rollback flag and poster, write that
 * version's file to disk, roll the document back to it, or purge it. The getters read straight
 * from the version object. The disk, rollback and purge operations first check the login status.
 * Rollback and purge also require Collaboration access, then pass the work to ForumHistoryDialog
 * with a null first argument and turn its ApiRuntimeException into a PSException.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumAttachmentPanel;
import com.selsaza.psnext.collaboration.ForumCheckoutDialog;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileVersion;
import com.selsaza.psnext.collaboration.ForumHistoryDialog;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Used to interact with the history of a Collaboration document (AKA Forum File). 
 * The history allows to search previous versions of each attachment. 
 */
public class DocumentHistory implements PSObject {
    static public ResourceBundle res = ExtResourceBundle.loadBundle("api.DocumentHistory"); //$NON-NLS-1$
    private ForumFileVersion doc;
    /**
     * The owning document, passed together with the version to rollbackFile and purgeFile.
     */
    private ForumFile parentDoc;

    ///////////////////////////////////////////////////////////////////////////////
    
    public DocumentHistory(ForumFile parent, ForumFileVersion doc) {
        this.parentDoc = parent;
        this.doc = doc;
    }

    public String getNotes() {
        return doc.getNotes();
    }

    public Date getDate() {
        return doc.getVersionDate();
    }

    public long getVersion() {
        return doc.getVersion();
    }

    public boolean isRollbackVersion() {
        return doc.isRolledBack();
    }

    public String getPosterUsername() {
        return doc.getPosterName();
    }

    public void saveAs(String outPath) throws PSException {
        AbstractSession.checkLoginStatus(this);
        File outFile = null;
        try {
            outFile = ForumCheckoutDialog.validateTargetFile(
                    outPath, true);
        } catch (ExtException e) {
            // An invalid output path is shown to the user and reported to the caller as an
            // exception.
            MessageDialog.showError(
                    e.getMessage());
            throw new PSException(e.getMessage(), e);
        }
        try {
            // Writes the bytes using this version's filename, binary file id and segment count
            // rather than the parent document's values.
            ForumAttachmentPanel.saveToFile(
                    doc.getVersionFilename(), doc.getBinaryFileId(),
                    doc.getSegmentCount(), outFile);
            // Records outPath for the file id in the client's checkout tracker, and is reached
            // only after the write succeeds.
            Client.getClient().getCheckoutTracker().setLocationName(
                    doc.getFileId(), outPath);
        } catch (PSException x) {
            // A PSException is rethrown as it is so it is not wrapped twice; any other throwable
            // is wrapped with no owning object.
            throw x;
        } catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
    }

    public void rollback() throws PSException {
        AbstractSession.checkLoginStatus(this);
        if (!Client.hasCollaborationAccess()) {
            throw new AccessException(this, res
                    .getString("The_logged_in_user_does_not"), null); //$NON-NLS-1$
        }
        try {
            ForumHistoryDialog.rollbackFile(null, parentDoc, doc);
        } catch (ApiRuntimeException e) {
            throw new PSException(e.getMessage(), 
                    e.getCause());
        }
    }

    public void purge() throws PSException {
        AbstractSession.checkLoginStatus(this);
        if (!Client.hasCollaborationAccess()) {
            throw new AccessException(this, res
                    .getString("The_logged_in_user_does_not"), null); //$NON-NLS-1$
        }
        try {
            ForumHistoryDialog.purgeFile(null, parentDoc, doc, null);
        } catch (ApiRuntimeException e) {
            throw new PSException(e.getMessage(), e.getWrappedException());
        }
    }

    @Override
    public String getCategoryName() {
        // Gives no category name for a history entry.
        return null;
    }

}
