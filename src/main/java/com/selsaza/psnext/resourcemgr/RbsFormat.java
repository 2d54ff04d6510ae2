/*
 * Holds the resource breakdown format settings: a prefix, a suffix, a list of separators and a
 * list of strings, stored as one serialized object in the setup-table row whose type is RbsFormat.
 * The two loadRbsFormat methods read that row, either remotely with or without a lock, or straight
 * from a database, and copy the result into the caller's instance through copyFrom. The nth
 * getters and setters pad their lists with defaults, so indexes beyond the current size can be
 * read or written.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/** RbsFormat parameter */

public class RbsFormat extends PersistentObject
{
	public static final long serialVersionUID = 3697853716646863849L;
	public static ResourceBundle res = ExtResourceBundle.forBaseName("resourcemgr.RbsFormat");

	public static final String AUTO = res.getString("Auto");
	public static final String RBSFORMAT_ID = "RbsFormat"; //$NON-NLS-1$

	//
	// loadRbsFormat()
	//

	public static boolean loadRbsFormat(RbsFormat pref, boolean lock) throws Throwable
	{
		// check that connection to db is ok
		if (Util.isOffline())
		{
			// off-line
			return false;
		}

		// The where clause picks the setup row by its type value.
		DBMetaData c = Client.getDatabase().getMetaData();
		String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(c) + " = " + jdbcQuote(RBSFORMAT_ID);

		if (lock)
		{
			// The caller already holds the lock, so nothing is reloaded and pref keeps its
			// in-memory values.
			if (pref.isLockedByCurrentUser()) // already locked
				return true;

			POLocker loc = new POLocker(pref, whereClause);
			loc.setExclusive(true);
			loc.setBlobColumn(SetUpTableDef.setupObjColumn);
			loc.lock();
			// On a failed lock a LockException carrying the locker's object is thrown, and pref is
			// left unchanged.
			if (loc.isLocked())
			{
				RbsFormat op2 = (RbsFormat)loc.getObject();
				pref.copyFrom(op2);
			} else
				throw new LockException(loc.getObject());
		} else
		{
			// Only the first record is kept; the loop drains any remaining records before the
			// select is ended.
			ServletConnection conn = beginRemoteBlobSelect(Client.getSessionData(), Client.getServer(), SetUpTableDef.setupObjColumn, whereClause, lock);
			RbsFormat prefRead = (RbsFormat)getNextRemoteBlobRecord(conn);
			RbsFormat nextRead = prefRead;
			while (nextRead != null)
				nextRead = (RbsFormat)getNextRemoteBlobRecord(conn);
			endRemoteBlobSelect(conn);
			// Returns true only when the stored version differs from pref's, after copying the
			// stored values in.
			if (pref.getInternalVersion() != prefRead.getInternalVersion())
			{
				pref.copyFrom(prefRead); // changed on disk
				return true;
			}
			return false; // no change
		}

		// Reached only on the locking path after a successful copy.
		return true;
	}

	//
	// loadRbsFormat() - utility
	//

	public static void loadRbsFormat(Database d, RbsFormat pref) throws ExtException
	{
		DBMetaData c = d.getMetaData();
		String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(c) + " = " + jdbcQuote(RBSFORMAT_ID);

		PersistentObject.POSelect s = beginBlobSelect(d, SetUpTableDef.setupObjColumn, whereClause, false);
		RbsFormat pr = (RbsFormat)s.nextRecord();
		reportWarningsIfNecessary(s.endSelect(), "SELECT warning(s) reported in load RBS format:");
		// If no row exists, pref keeps its current values.
		if (pr != null)
			pref.copyFrom(pr);
	}

	//
	// constructor
	//

	public RbsFormat()
	{
		// Starts with an empty prefix and suffix; setNthSeparator(9, ".") fills indexes 0 to 8
		// with "." placeholders and sets index 9, giving ten separators.
		setPrefix(new String(""));
		setSuffix(new String(""));
		setSeparatorList(new ArrayList());
		setStringList(new ArrayList());
		setNthSeparator(9, ".");
	}

	//
	// constructor
	//

	public RbsFormat(RbsFormat obj)
	{
		// The lists of obj must be non-null, because copyFrom clones them.
		copyFrom(obj);
	}

	//
	// copyFrom()
	//

	public void copyFrom(RbsFormat obj)
	{
		// ArrayList.clone is shallow, so the copy gets its own lists while sharing the immutable
		// String elements, and edits to one list do not change the other.
		setSeparatorList((ArrayList)obj.getSeparatorList().clone());
		setStringList((ArrayList)obj.getStringList().clone());
		setPrefix(obj.getPrefix());
		setSuffix(obj.getSuffix());
		setInternalLock(obj.getInternalLock());
		// Version, lock and session are copied too, so a later version check compares against the
		// copied source.
		setInternalVersion(obj.getInternalVersion());
		setSessionID(obj.getSessionID());
	}

	//
	// getInternalLock / setInternalLock
	//
	@Override
	public long getInternalLock()
	{
		return this.internalLock;
	}
	@Override
	public void setInternalLock(long l)
	{
		this.internalLock = l;
	}

	//
	// getPrefix() / setPrefix()
	//

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	//
	// getSuffix() / setSuffix()
	//

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public ArrayList getSeparatorList()
	{
		return separatorList;
	}
	public void setSeparatorList(ArrayList separatorList)
	{
		this.separatorList = separatorList;
	}
	//
	// getStringList
	//
	public ArrayList getStringList()
	{
		return stringList;
	}
	public void setStringList(ArrayList stringList)
	{
		this.stringList = stringList;
	}
	//
	// getNthSeparator()
	//
	public String getNthSeparator(int n)
	{
		// A linear walk; a negative or out-of-range n returns "". For example, with [".", "-"],
		// n=1 gives "-" and n=5 gives "".
		if (getSeparatorList().size() > 0)
		{
			int i = 0;
			Iterator sit = getSeparatorList().iterator();
			while (sit.hasNext())
			{
				String cur = (String)sit.next();
				if (i == n)
				{
					return cur;
				}
				i++;
			}
		}
			return "";
	}

	//
	// setNthSeparator()
	//

	public void setNthSeparator(int n, String sep)
	{
		// Negative indexes are ignored.
		if (n < 0)
		{
			return;
		}
		int curSepSize = getSeparatorList().size();
		// placeholders
		if ((curSepSize - 1) < n)
		{
			// For example, with 2 separators and n=4, "." is added at indexes 2 and 3 and then sep
			// at index 4; when n equals the size, only sep is appended.
			for (int i = curSepSize; i < n; i++)
			{
				getSeparatorList().add(new String("."));
			}
			// add the requested element
			getSeparatorList().add(sep);
		}
		else
		{
			// An existing index is replaced in place.
			getSeparatorList().set(n, sep);
		}
		return;
	}

	//
	// getNthString()
	//

	public String getNthString(int n)
	{
		if(n < getStringList().size())
		{
			return (String)getStringList().get(n);
		} else {
			// A missing string reads as "1", the same value setNthString uses for padding.
			return "1";
		}
	}

	//
	// setNthString()
	//

	public void setNthString(int i, String str)
	{
		// placeholders
		for(int c = getStringList().size();  c <= i; c++)
		{
			// For example, with size 1 and i=3, "1" is added at indexes 1, 2 and 3, and then index
			// 3 is overwritten with str.
			getStringList().add("1");
		}
		getStringList().set(i, str);
		return;
	}

	//
	// writeObject()
	//

	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		// The stream format number comes first; readObject reads it and ignores it.
		out.writeInt(0);	// version zero
		// A null prefix, suffix or separator list is written as an empty value, while the string
		// list is written as it is.
		out.writeObject((getPrefix() == null ? "" : getPrefix()));
		out.writeObject((getSuffix() == null ? "" : getSuffix()));
		out.writeObject((getSeparatorList() == null ? new ArrayList() : getSeparatorList()));
		out.writeObject(getStringList());
	}

	//
	// readObject()
	//

	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Only format 0 exists, so the number read here is not checked.
		in.readInt();	// version 0 here
		setPrefix((String)in.readObject());
		setSuffix((String)in.readObject());
		setSeparatorList((ArrayList)in.readObject());
		setStringList((ArrayList)in.readObject());
	}

	//
	// processColumns()
	//

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException
	{
		// Every row is written with RBSFORMAT_ID in the key type column, which is the value the
		// load methods select on.
		processColumn(pcc, SetUpTableDef.typeColumn, RBSFORMAT_ID, true);
		processBlobColumn(pcc, SetUpTableDef.setupObjColumn, false);
		setInternalLock(processColumn(pcc, SetUpTableDef.internalLockColumn, this.getInternalLock(), false));
	}

	//
	// getTableName()
	//

	public String getTableName()
	{
		return SetUpTableDef.tableName();
	}

	//
	// private
	//

	private String prefix;
	private String suffix;
	/**
	 * The lock is saved through its own column, not through the serialized stream written by
	 * writeObject.
	 */
	private long internalLock;

	// List to hold the separators
	private ArrayList separatorList;
	// List to hold the strings
	private ArrayList stringList;

} // end RbsFormat
