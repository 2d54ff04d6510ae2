/*
 * Holds one stored attachment record: file name, size, owner, upload date, revision, content type,
 * storage key and raw content bytes, plus a position among its siblings. processColumns binds each
 * field to a column of ForumAttachmentTable for database exchange. writeExternal and readExternal
 * carry the same fields over a stream, behind a leading version number. setFile ties a local File
 * to the record and derives from it the storage key and a name that fits the file name column.
 * countBlocks is a standalone helper that sizes data into blocks of up to 1000000 bytes.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ForumAttachment extends PersistentObject implements Externalizable
{
    public static final long serialVersionUID = -1777777777777777775L;

    /**
     * Starts as an empty array rather than null, so content.length is usable before any data is
     * loaded.
     */
    public byte[] content = new byte[0];

    private String fileName;

    private long ownerId;

    private Date uploadDate;

    public int position;

    private long revision;

    private String contentType;

    private long attachmentKey;

    private long fileSize;

    public String storageKey;

    // --------------------------------------------------------------------------
    private transient File file = null;

    /**
     * Required by Externalizable, which builds an empty instance and then fills it through
     * readExternal.
     */
    public ForumAttachment()
    {
	// for externalizable
    }

    public void setFile(File f)
    {
	file = f;
	// Util computes the storage key from the file itself, so each call to setFile replaces the
	// previous key.
	storageKey = Util.computeStorageKey(f);

	String fn = f.getName();
	// A name longer than the file name column is cut to one less than the column length. With a
	// column length of 10, a 12-character name keeps its first 9 characters.
	if (fn.length() > ForumAttachmentTable.filenameColumn.getColLength())
	{
	    fn = fn.substring(0, ForumAttachmentTable.filenameColumn.getColLength() - 1);
	}

        setFileName(fn);
    }

    public File getFile()
    {
	return file;
    }

    public String getFileName()
    {
	return fileName;
    }

    public void setFileName(String n)
    {
	this.fileName = n;
    }

    public long getFileSize()
    {
	return fileSize;
    }

    public void setFileSize(long l)
    {
	this.fileSize = l;
    }

    public long getAttachmentKey()
    {
	return attachmentKey;
    }

    public void setAttachmentKey(long attachmentKey)
    {
	this.attachmentKey = attachmentKey;
    }

    public long getRevision()
    {
	return revision;
    }

    public void setRevision(long revision)
    {
	this.revision = revision;
    }

    public String getContentType()
    {
	return contentType;
    }

    public void setContentType(String t)
    {
	this.contentType = t;
    }

    /**
     * @return Returns the ownerId.
     */
    public long getOwnerId()
    {
	return ownerId;
    }

    /**
     * @param ownerId
     *            The ownerId to set.
     */
    public void setOwnerId(long ownerId)
    {
	this.ownerId = ownerId;
    }

    public Date getUploadDate()
    {
	return uploadDate;
    }

    public void setUploadDate(Date uploadDate)
    {
	this.uploadDate = uploadDate;
    }

    public void setPosition(int pos)
    {
	this.position = pos;
    }

    public String getStorageKey()
    {
	return storageKey;
    }

    public void setStorageKey(String storageKey)
    {
	this.storageKey = storageKey;
    }

    /**
     * Returns the number of blocks of at most 1000000 bytes needed to store
     * the specified length of data.
     */
    public static int countBlocks(long length)
    {
	long l = 1000000;
	// Integer division counts the full blocks, and any remainder adds one partial block. For
	// example, 2500000 gives 2 full blocks plus 1, so 3; exactly 1000000 gives 1; 0 gives 0.
	int ret = (int) (length / l);
	if ((length % l) != 0)
	{
	    ret++;
	}
	return ret;
    }

	public String toString() {
		// Returns the class name only, so every instance prints the same text.
		return getClass().getName();
	}    

    /**
     * Revision starts at 0 for a newly built attachment; content type and storage key
     * keep their defaults.
     */
    public ForumAttachment( String attachmentName, long attachmentKey, long attachmentSize, long posterKey, Date postDate, int position)
	{
		super();
		this.uploadDate = postDate;
		this.ownerId = posterKey;
		this.attachmentKey = attachmentKey;
		this.fileName = attachmentName;
		this.fileSize = attachmentSize;
		this.uploadDate = postDate;
		this.revision = 0;
		this.position = position;
		
	}

	/**
     * @param control
     * @throws DBInterfaceException
     */
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {

	// Each call passes the current field value with its column and stores the returned value back
	// in the field. Only these first two calls pass true as the last argument.
	attachmentKey = processColumn(control, ForumAttachmentTable.internalIdColumn, attachmentKey, true);
	position = processColumn(control, ForumAttachmentTable.segmentColumn, position, true);

	fileSize = processColumn(control, ForumAttachmentTable.ownerIdColumn, fileSize, false);
	ownerId = processColumn(control, ForumAttachmentTable.posterIdColumn, ownerId, false);
	fileName = processColumn(control, ForumAttachmentTable.filenameColumn, fileName, false);

	// The upload date goes through processColumnWithDST instead of processColumn, unlike every
	// other field here.
	uploadDate = processColumnWithDST(control, ForumAttachmentTable.postDateColumn, uploadDate, false);
	revision = processColumn(control, ForumAttachmentTable.versionColumn, revision, false);
	contentType = processColumn(control, ForumAttachmentTable.notesColumn, contentType, false);
	
	storageKey = processColumn(control, ForumAttachmentTable.encodingColumn, storageKey, false);
	content = processColumn(control, ForumAttachmentTable.binaryObjColumn, content, false);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
	// Version 1 marks streams that end with the storage key; readExternal checks it to decide
	// whether to read that last field.
	out.writeInt(1);
	
	super.writeExternal(out);
	out.writeLong(attachmentKey);
	out.writeLong(fileSize);
	out.writeLong(ownerId);
	out.writeObject(fileName );
	out.writeObject(uploadDate );
	out.writeLong(revision);
	out.writeObject(contentType);
	out.writeInt(position);
	// A null content array is replaced by an empty one, in the field and on the stream, so the
	// length and bytes can always be written.
	if( content == null )
	    content = new byte[0];
	out.writeInt(content.length);
	out.write(content);
	out.writeObject(storageKey);
    }

    public void readExternal(ObjectInput in) throws IOException,
	    ClassNotFoundException
    {
	// Fields must be read in exactly the order writeExternal writes them, starting with this
	// version number and then the superclass state.
	int ver = in.readInt();
	super.readExternal(in);
	attachmentKey = in.readLong();
	fileSize = in.readLong();
	ownerId = in.readLong();
	fileName = (String) in.readObject();
	uploadDate = (Date) in.readObject();
	revision = in.readLong();
	contentType = (String) in.readObject();
	position = in.readInt();
	int len = in.readInt();
	// The array is sized from the length written just before the bytes, and readFully either fills
	// all of it or throws rather than stopping short.
	content = new byte[len];
	in.readFully(content);

	// Version 0 streams end after the content bytes, so the storage key is left null for them.
	if (ver >= 1)
	{
	    storageKey = (String) in.readObject();
	} else
	    storageKey = null;
    }

}
