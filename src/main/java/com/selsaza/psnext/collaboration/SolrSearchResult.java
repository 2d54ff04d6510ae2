/*
 * Carries one search hit, a forum file id and an optional highlight snippet, from server to client
 * through Externalizable. The public no-argument constructor is the one deserialization uses.
 * readExternal must read the fields in the order writeExternal writes them.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SolrSearchResult implements Externalizable {

	public static final long	serialVersionUID	= -1777774447777777772L;

	/*
	 * A search result for returning to the client.
	 */
	public long					fid;
	public String				highlight			= null;

	public SolrSearchResult(long _fid) {
		fid = _fid;
	}

	public SolrSearchResult() {
	}

	public long getFid() {
		return fid;
	}

	public String getHighlight() {
		return highlight;
	}

	public void setHighlight(String h) {
		highlight = h;
	}

	@Override
	public void writeExternal(ObjectOutput oos) throws IOException {
		// A leading int 0 is written and read back unused, so both sides must keep it.
		oos.writeInt(0);
		oos.writeLong(fid);
		oos.writeObject(highlight);
	}

	@Override
	public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
		ois.readInt();
		fid = ois.readLong();
		highlight = (String) ois.readObject();
	}

	/**
	 * The logger.
	 */
	private static Log log = Log.getLoggerFor(SolrSearchResult.class);

};
