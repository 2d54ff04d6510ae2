package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The file plaintext fragment keeps a portion of the flattened plaintext of a binary file object.
 */

public class FilePlaintextFragment extends PersistentObject implements Externalizable {
	public static final long serialVersionUID = -1777727727747757779L;
	private long fragmentNumber;
	private long binaryFileId;
	private long fileOrPostId;
	private String content;

	/**
	 * Set the fragment number
	 *
	 * @param number
	 */
	public void setFragmentNumber(long number) {
		fragmentNumber = number;
	}

	/**
	 * Set the ID of the file or post
	 *
	 * @param fileOrPostId
	 */
	public void setFileOrPostId(long fileOrPostId) {
		this.fileOrPostId = fileOrPostId;
	}

	/**
	 * Set the binary file id associated with this plaintext fragment
	 *
	 * @param binaryFileId
	 */
	public void setBinaryFileId(long binaryFileId) {
		this.binaryFileId = binaryFileId;
	}

	/**
	 * Set the string content of this plaintext fragment, converted to lower case
	 *
	 * @param s
	 */
	public void setContent(String s) {
		content = s;
		content = content.toLowerCase();
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	@Override
	public void processColumns(ProcessColControl colControl) throws DBInterfaceException {
		fragmentNumber = processColumn(colControl, FileSearchTable.fragmentNumber, fragmentNumber, true);
		binaryFileId = processColumn(colControl, FileSearchTable.binaryFileId, binaryFileId, true);
		fileOrPostId = processColumn(colControl, FileSearchTable.fileOrPostId, fileOrPostId, false);
		content = processColumn(colControl, FileSearchTable.fileContent, content, false);
	}

	/**
	 * Support Externalizable
	 *
	 * @param out
	 * @throws IOException
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		out.writeLong(fragmentNumber);
		out.writeLong(binaryFileId);
		out.writeLong(fileOrPostId);
		out.writeObject(content);
	}

	/**
	 * Support Externalizable
	 *
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		fragmentNumber = in.readLong();
		binaryFileId = in.readLong();
		fileOrPostId = in.readLong();
		content = (String) in.readObject();
	}
}
