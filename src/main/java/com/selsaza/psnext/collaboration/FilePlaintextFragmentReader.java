/*
 * Loads only the fragment number and binary file ID of a FileSearchTable row and leaves the
 * content column unread, so callers can list which fragments exist. processColumns maps those two
 * columns, and writeExternal and readExternal must keep the same order: a leading int, the
 * superclass state, then the two longs.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Reads the fragment number and binary file ID of a file plaintext fragment.
 */

public class FilePlaintextFragmentReader extends PersistentObject implements Externalizable {
	public static final long serialVersionUID = -1772727727747757779L;
	private long fragmentNumber;
	private long binaryFileId;

	@Override
	public String toString() {
		return getClass().getName();
	}

	@Override
	public void processColumns(ProcessColControl colControl) throws DBInterfaceException {
		// Both columns are passed true, as in FilePlaintextFragment, where they form the key of
		// FileSearchTable.
		fragmentNumber = processColumn(colControl, FileSearchTable.fragmentNumber, fragmentNumber, true);
		binaryFileId = processColumn(colControl, FileSearchTable.binaryFileId, binaryFileId, true);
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
		// Reads and discards the leading int that writeExternal always writes as 0.
		in.readInt();
		super.readExternal(in);
		fragmentNumber = in.readLong();
		binaryFileId = in.readLong();
	}
}
