package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * Holds file attachment information read from the forum file tables.
 **/
public class ForumFileAttachmentLink extends com.selsaza.psnext.dbinterface.PersistentObject {

    public static final long serialVersionUID = -1777777777777777772L;

    private long versionId;
    private long fileId;
    private long linkId;
    private String fileName;
    private long fileSize;

    /**
     * Returns the class name.
     *
     * @return String -- The class name.
     */
    @Override
    public String toString() {
        return this.getClass().getName();
    }

    @Override
    public void processColumns(ProcessColControl pcc)
            throws DBInterfaceException {
        // The file id is read from ForumFileTable as the key column (true), while the version
        // columns come from ForumFileVersionTable, so loading needs both tables.
        fileId = processColumn(pcc, ForumFileTable.internalId, fileId, true);
        versionId = processColumn(pcc, ForumFileVersionTable.version, versionId, false);
        linkId = processColumn(pcc, ForumFileVersionTable.binaryFileId, linkId, false);
        fileName = processColumn(pcc, ForumFileVersionTable.versionFilename, fileName, false);
        fileSize = processColumn(pcc, ForumFileVersionTable.fileSize, fileSize, false);
    }

    /**
     * Returns the version of the file or link.
     *
     * @return The version of the file or link.
     */
    public long getVersionId() {
        return versionId;
    }

    /**
     * Returns identifier of the file.
     *
     * @return The identifier of the file.
     */
    public long getFileId() {
        return fileId;
    }

    /**
     * Returns the identifier of the link.
     *
     * @return The identifier of the link.
     */
    public long getLinkId() {
        return linkId;
    }

    /**
     * Returns the file or link name.
     *
     * @return The file or link name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the size of the file's version in bytes.
     */
    public long getFileSize() {
        return fileSize;
    }
}
