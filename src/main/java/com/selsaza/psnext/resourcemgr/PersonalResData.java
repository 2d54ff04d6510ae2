/*
 * Holds the data stored per person: person id, lock value, generation counters, a non-inactive
 * flag, a merged base work schedule and an optional override schedule. processColumns maps the
 * scalar fields to PersonalResDataTable columns and puts the rest in the blob column.
 * writeExternal and readExternal write a format number first (currently 3), so older streams can
 * still be read. After loading, applySandbox or applyWorkSchedules must resolve the schedules
 * before they are used.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MergeWorkSchedule;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ResourceBundle;

//
// Per-person resource data stored in the PersonalResData table.
//

public class PersonalResData extends PersistentObject implements Externalizable
{
	/**
	 * Supplies the localized pattern used by toString.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("resourcemgr.PersonalResData");
	public static final long serialVersionUID = 2747133272090031022L;

	// constructor

	public PersonalResData()
	{
		// Starts with no schedule; getBaseSchedule, writeExternal and applySandbox need one, and
		// applyWorkSchedules creates it from the default schedule.
		setWorkSchedule((MergeWorkSchedule) null);
	}
	//
	// constructor overload
	//

	public PersonalResData(WorkSchedule ws)
	{
		// Wraps the given schedule as the base of a merged schedule.
		MergeWorkSchedule mws = new MergeWorkSchedule(ws);
		setWorkSchedule(mws);
	}
	//
	// get/setInternalLock()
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

	// NonInactiveRes flag
	public boolean isNonInactive()
	{
		return this.nonInactive;
	}
	public void setNonInactive(boolean b)
	{
		this.nonInactive = b;
	}

	//
	// getPersonId()
	//

	public long getPersonId()
	{
		return this.personId;
	}

	//
	// the names under which the snapshot and the API read the record
	//

	public long getUserId()
	{
		return getPersonId();
	}

	/**
	 * These aliases return the generationNum field widened to long; processColumns loads the
	 * GenerationNum column into internalVersion2 instead, so they reflect the serialized field.
	 */
	public long getGenerationNumber()
	{
		return getGenerationNum();
	}

	public long getDirtyStamp()
	{
		return getGenerationNum();
	}

	// the revision of the record: its generation number
	public long getRevision()
	{
		return getGenerationNum();
	}

	// true while the record belongs to a working copy that is not yet published
	private transient boolean workingCopy;

	public void setWorkingCopy(boolean workingCopy)
	{
		// The flag is transient and is not written by writeExternal, so it reads back as false
		// after deserialization.
		this.workingCopy = workingCopy;
	}

	public boolean isWorkingCopy()
	{
		return workingCopy;
	}

	//
	// setPersonId()
	//

	public void setPersonId(long l)
	{
		this.personId = l;
	}
	//
	// getWorkSchedule/setWorkSchedule()
	//
	public MergeWorkSchedule getWorkSchedule()
	{
		return this.workSchedule;
	}
	// for convenience, getting only the base schedule merged
	public WorkSchedule getBaseSchedule()
	{
		MergeWorkSchedule mws = getWorkSchedule();
		// Needs a non-null work schedule.
		return mws.getMergedSchedule();
	}
	public void setWorkSchedule(MergeWorkSchedule ws)
	{
		this.workSchedule = ws;
	}
	//
	// overrideSchedule
	//
	public void setOverrideSchedule(MergeWorkSchedule ows)
	{
		this.overrideSchedule = ows;
	}
	public MergeWorkSchedule getOverrideSchedule()
	{
		return this.overrideSchedule;
	}
	//
	// setGenerationNum() / getGenerationNum()
	//
	public void setGenerationNum(int n)
	{
		this.generationNum = n;
	}
	public int getGenerationNum()
	{
		return this.generationNum;
	}
	
	//
	// get/setInternalVersion2
	//
	public long getInternalVersion2()
	{
		return this.internalVersion2;
	}
	public void setInternalVersion2(long v)
	{
		this.internalVersion2 = v;
	}
	//
	// toString()
	//

	@Override
	public String toString()
	{
		// The person id is the only argument passed to the localized pattern.
		Object[] args = { new Long(getPersonId()) };
		return MessageFormat.format(resources.getString("PersonalResData_0_"), args);
	}

	//
	// processColumns()
	//

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException
	{
		// The person id is passed as the key column; each call gets the current value and stores
		// the returned one back in the field.
		setPersonId(processColumn(pcc, PersonalResDataTable.personIdCol, this.getPersonId(), true));
		setInternalVersion2(processColumn(pcc, PersonalResDataTable.generationNumCol, this.getInternalVersion2(), false));
		setInternalLock(processColumn(pcc, PersonalResDataTable.internalLockCol, this.getInternalLock(), false));
		setNonInactive(processColumn(pcc, PersonalResDataTable.nonInactiveResCol, this.isNonInactive(), false));
		// State not held in its own column travels in the blob column.
		processBlobColumn(pcc, PersonalResDataTable.personalResDataObjCol, false);
	}

	//
	// writeExternal()
	//

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Format 3 is written first; readExternal branches on this number, so it must change
		// whenever the field order changes.
		out.writeInt(3);
		super.writeExternal(out);
		out.writeLong(getPersonId());
		out.writeLong(getInternalVersion2());
		out.writeLong(getInternalLock());
		// The base schedule is written through its Externalizable methods, matching the read path
		// for formats 2 and above.
		getWorkSchedule().writeExternal(out);
		out.writeInt(this.generationNum);
		// The override may be null; writeObject records null, and readExternal reads it back as
		// null.
		out.writeObject(this.overrideSchedule);
	}

	//
	// readExternal()
	//

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The format number is read before the superclass state, mirroring the write order.
		int internalVersion = in.readInt();
		super.readExternal(in);
		setPersonId(in.readLong());
		setInternalVersion2(in.readLong());
		setInternalLock(in.readLong());

		// Streams of format 0 or 1 hold the schedule as a whole serialized object.
		if (internalVersion < 2)
		{
			// Old version read in an old style MergeWorkSchedule object
			MergeWorkSchedule old = (MergeWorkSchedule) in.readObject();
			setWorkSchedule(old);
		} else
		{
			// New version read in the object using the Externalizable interface
			MergeWorkSchedule mws = new MergeWorkSchedule();
			mws.readExternal(in);
			setWorkSchedule(mws);
		}

		// Older formats carry no generation number or override, so those fields keep their
		// defaults of -1 and null.
		if (internalVersion >= 3)
		{
			this.generationNum =  in.readInt();
			this.overrideSchedule = (MergeWorkSchedule)in.readObject();
		}
	}

	//
	// applySandbox()
	//

	public void applySandbox(Sandbox mbox)
	{
		// Resolves the base schedule, which must be set, and then the optional override against
		// the sandbox.
		getWorkSchedule().resolveFromSandbox(mbox);
		if (this.overrideSchedule != null)
			this.overrideSchedule.resolveFromSandbox(mbox);
	}

	//
	// applyWorkSchedules()
	//

	public void applyWorkSchedules(WorkScheduleList ws)
	{
		// Creates the base schedule from the list's default when none exists, so this call also
		// prepares an instance built with the no-argument constructor.
		if (getWorkSchedule() == null)
			setWorkSchedule(new MergeWorkSchedule(ws.getDefaultSchedule()));
		getWorkSchedule().resolveBase(ws);
		if (this.overrideSchedule != null)
			this.overrideSchedule.resolveBase(ws);
	}
	//
	// private
	//

	private long internalLock = 0;
	private long personId;
	/**
	 * A new record counts as not inactive until a loaded column says otherwise.
	 */
	private boolean nonInactive = true;
	private MergeWorkSchedule workSchedule;
	private MergeWorkSchedule overrideSchedule = null;	/* schedule override */
	/**
	 * -1 means that no generation number has been set or read.
	 */
	private int generationNum = -1;
	private long internalVersion2;

} // end class definition
