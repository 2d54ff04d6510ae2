package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

public class ReportDataset implements Externalizable {
	/** Resource bundle for the messages of this class */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDataset");

	public static final long serialVersionUID = -7535418505049244461L;
	/**
	 * Predefined dataset of skeleton projects.
	 */
	public static final ReportDataset skeletonProjects = new ReportDataset(0,
			bundle.getString("_Skeleton_Projects_"), true);
	/**
	 * Id of the predefined exposed-fields dataset.
	 */
	private static final int EXPOSED_FIELDS_DATASET_ID = -3;
	/**
	 * Predefined dataset holding the exposed fields.
	 */
	public static final ReportDataset exposedFields = new ReportDataset(EXPOSED_FIELDS_DATASET_ID,
			bundle.getString("_Exposed_Fields_"), true);
	public static final ReportDataset[] predefinedDatasets = { new ReportDataset(-1L,
			bundle.getString("_Use_Full_Projects_"), true), skeletonProjects, new ReportDataset(-99L,
			bundle.getString("_Use_Best_"), true), exposedFields, new ReportDataset(-2L,
			bundle.getString("_Extended_Access_Fields_"), true) };

	/** user-visible name of this dataset */
	private String name;
	/** unique id chosen by the server */
	private long id = 0;
	/** flag to tell whether name or field set have changed */
	public boolean dirty = false;
	/** flag to tell that this dataset is awaiting a save for its id field */
	public boolean pending = false;

	/** set of dataset fields, which might form part of the masks below */
	public Set fieldSet;
	/** list of reports in the current dataset; may be ordered in any way */
	private transient LinkedNodeList reports;

	/** count of bits set in the bitset interpretation of this dataset */
	private transient int cachedFieldCount = -1;
	/** or'ed-together mask of fields used by member reports */
	private transient BitSet cachedReportMask = null;

	/**
	 * current bitset interpretation of this dataset for matching other masks
	 */
	private transient BitSet fieldMask;
	/**
	 * Field array to which the index of fieldMask bits correspond. Used to
	 * detect when fieldMask is obsolete in comparison to the newest known
	 * fields.
	 */
	private transient Field fieldArray[] = null;

	/** Default constructor used for externalization */
	public ReportDataset() {
		pending = false;
	}

	/**
	 * Constructor for dataset creation visible in the preferences panel
	 * 
	 * @param id
	 *            unique server identifier
	 * @param name
	 *            initial dataset name
	 * @param predefined
	 *            unused
	 */
	public ReportDataset(long id, String name, boolean predefined) {
		this(id, name);
		this.pending = false;
		this.dirty = false;
		this.fieldSet = new HashSet();
	}

	/**
	 * Constructor for a dataset with a given id and name
	 * 
	 * @param id
	 *            unique server identifier
	 * @param dsname
	 *            initial dataset name
	 */
	public ReportDataset(long id, String dsname) {
		this.id = id;
		this.name = dsname;
	}

	public ReportDataset(Sandbox sb, MasterReport mr) {
		this.name = MessageFormat.format(bundle.getString("_0_DS"), new String[] { mr.getTitleText() });
		// start the dataset in "pending" state
		this.pending = true;
		fieldMask = mr.getFieldBits();
		fieldSet = new HashSet(mr.getUsedFields(sb));
		fieldArray = mr.getFieldArray();
		reports = new LinkedNodeList();
		reports.setUndoEnabled(true);
	}

	/** Constructor for dataset creation by the user while awaiting a save */
	public ReportDataset(String dsname) {
		this.name = dsname;
		pending = true;
		dirty = true;
		fieldMask = new BitSet();
		fieldSet = new HashSet();
		reports = new LinkedNodeList();
		reports.setUndoEnabled(true);
	}

	public String toString() {
		return getName();
	}

	/**
	 * Returns unique server identifier
	 */
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sets name of this dataset
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns bitset representing fields included in this dataset, based on the
	 * current list of fields in the program
	 */
	public BitSet getFieldMask() {
		if (fieldMask != null) {
			return (BitSet) fieldMask.clone();
		} else {
			return new BitSet();
		}
	}

	/**
	 * Tests whether this dataset includes a particular field bit.
	 */
	public boolean containsField(int position) {
		if (fieldMask != null) {
			return fieldMask.get(position);
		} else {
			return false;
		}
	}

	/**
	 * Discards cached knowledge about reports using this dataset
	 */
	public void clearCache() {
		cachedReportMask = null;
	}

	/**
	 * Updates fieldMask in accordance with new bit positions for existing bits
	 * 
	 * @param pos
	 *            an array indexed by old bit position, returning new bit
	 *            position
	 */
	public void remapFields(Integer[] pos) {
		BitSet bs = new BitSet();
		for (int src = fieldMask.nextSetBit(0); src >= 0; src = fieldMask.nextSetBit(src + 1)) {
			bs.set(pos[src].intValue());
		}
		fieldMask = bs;
		clearCache();
	}

	/**
	 * Returns the number of fields included in this dataset
	 */
	public int getFieldCount() {
		if (cachedFieldCount < 0) {
			cachedFieldCount = fieldSet.size();
			if (fieldMask != null) {
				Verify.isTrue(cachedFieldCount == fieldMask.cardinality(), "fieldset.size:" + cachedFieldCount
						+ " != bitset.size " + fieldMask.cardinality());
			}
		}
		return cachedFieldCount;
	}

	/**
	 * Returns the current number of reports assigned to this dataset
	 */
	public int getReportCount() {
		return reports.size();
	}

	/**
	 * Updates the indicated report so that is is using this dataset, and also
	 * updates the previous dataset of the report.
	 * 
	 * @param sb
	 *            used to find the fields included in the report to add to this
	 *            dataset if necessary
	 * @param mr
	 *            the report to update the dataset assignment for
	 * @return <code>false</code> if the report could not be attached
	 */
	public boolean attachReport(Sandbox sb, MasterReport mr) {
		ReportDataset previousDataset = (ReportDataset) mr.getDataset();
		int abandonedFields = -1;
		// attach to this dataset and check for dataset impacts
		if (mr.getDataset() == this) {
			// selecting the current dataset again detaches the report
			mr.setDataset(null);
		} else {
			int missingFieldCount = this.countMissingFields(mr);
			// if the list is complete, then just add the report
			if (missingFieldCount == 0) {
				this.addReport(mr);
			} else {
				// dynamic datasets can't become custom
				if (isEphemeral()) {
					MessageDialog.showNotice(bundle, "_0_cannot_be_used_for", new Object[] { this.getName(),
							Integer.toString(missingFieldCount), mr.getTitleText() });
					return false;
				}
				if (mr.getDataset() != null) {
					abandonedFields = mr.getDataset().countFieldsExcluding(sb, mr);
				}
				String msgText = MessageFormat.format(bundle.getString("Report_Data_Set_0_is"), this.getName(), Integer
						.toString(missingFieldCount), mr.getTitleText(), Integer.toString(this.getFieldCount()
						+ missingFieldCount));

				if (abandonedFields > 0) {
					// describe the effect on the old dataset
					msgText += MessageFormat.format(bundle.getString("The_old_dataset_0_will"), mr.getDataset()
							.getName(), Integer.toString(abandonedFields), Integer.toString(mr.getDataset()
							.getFieldCount()
							- abandonedFields));
				}
				if (MessageDialog.showQuestion(msgText + bundle.getString("_nDo_you_want_to_add_the_fields"), bundle
						.getString("Add_Fields_to_Data_Set_")) != 0) {
					return false;
				}

				// add the fields of the report to this dataset
				joinReport(sb, mr);
			}
			mr.setDataset(this);
		}
		if ((previousDataset != null) && (previousDataset.isEphemeral() == false)) {
			if (abandonedFields == -1) {
				abandonedFields = previousDataset.countFieldsExcluding(sb, mr);
			}
			if (abandonedFields > 0) {
				if (MessageDialog.showConfirm(MessageFormat.format(bundle.getString("Data_set_1_now_has_0_"),
						Integer.toString(abandonedFields), previousDataset.getName(), Integer.toString(previousDataset
								.getFieldCount()
								- abandonedFields), Integer.toString(previousDataset.getFieldCount())), bundle
						.getString("Remove_Unused_Fields_")) == 0) {
					previousDataset.detachReport(sb, mr);
				} else {
					previousDataset.removeReport(mr);
				}
			} else {
				previousDataset.removeReport(mr);
			}
		}
		return true;
	}

	/**
	 * Detaches all reports from this dataset, trying to lock each in turn for
	 * maintenance. Reports that cannot be locked keep their dataset link.
	 */
	public void clearReports(Sandbox sb, boolean saveLockFlag, Field f[]) {
		CursorMgr.pushWaitCursor();
		Client.showStatus(bundle.getString("Loading_reports_for_maintenance"));
		try {
			LinkedNodeList us = new LinkedNodeList(reports);
			for (Iterator iter = us.iterator(); iter.hasNext();) {
				MasterReport mr = (MasterReport) iter.next();
				if (!ReportMaintPanel.tryLockReport(mr, sb, saveLockFlag, f)) {
					continue;
				}
				iter.remove();
				// only update the links if they are still correct
				if (mr.getDataset() == this) {
					mr.setDataset(null);
				}
			}
			reports.clear();
			reports.addAll(us);
			this.recordUndoState();
			clearCache();
		} finally {
			CursorMgr.popCursor();
		}
	}

	/**
	 * Adds a report to this dataset without changing the dataset fields. The
	 * dataset takes the report's title as name if it has none.
	 */
	public void addReport(MasterReport mr) {
		if (reports == null) {
			reports = new LinkedNodeList();
			reports.setUndoEnabled(true);
			name = mr.getTitleText();
		} else if (name == null || name.length() == 0) {
			name = mr.getTitleText();
		}
		reports.add(mr);
		clearCache();
	}

	/**
	 * Tests whether the report fits this dataset without modifying the
	 * dataset. The field array is mapped first if it is not known yet.
	 */
	public boolean tryAddReport(MasterReport mr) {
		if (isFieldSource()) {
			if (fieldArray == null) {
				Field fArray[] = new Field[fieldSet.size()];
				fieldSet.toArray(fArray);
				mapFieldArray(fArray);
			}
			if (!mr.updateFieldBits(fieldArray, true)) {
				return false;
			}
			return matchesReport(mr);
		} else {
			return true;
		}
	}

	/**
	 * Updates the dataset to include any (additional) fields needed by the
	 * report being added. After calling this function, the added report will
	 * match the dataset.
	 */
	public void joinReport(Sandbox sb, MasterReport mr) {
		reports.add(mr);
		fieldSet.addAll(mr.getUsedFields(sb));
		mr.updateFieldBits(fieldArray, false);
		mr.orFieldBits(this.fieldMask);
		cachedFieldCount = -1;
		clearCache();
		this.dirty = true;
	}

	/**
	 * Removes a report from the dataset, and updates the dataset to consist of
	 * the union of fields in all reports excluding the current report. After
	 * calling this method, the detached report will no longer be part of the
	 * dataset.
	 */
	public void detachReport(Sandbox sb, MasterReport mr) {
		fieldMask.clear();
		fieldSet.clear();
		MasterReport.ContextProvider accessProvider = new MasterReport.ContextProvider();
		for (ListIterator iter = reports.listIterator(); iter.hasNext();) {
			MasterReport listed = (MasterReport) (iter.next());
			if (listed != mr) {
				fieldSet.addAll(listed.collectUsedFields(sb, accessProvider));
				listed.updateFieldBits(fieldArray, false);
				listed.orFieldBits(this.fieldMask);
			} else {
				iter.remove();
			}
		}
		cachedFieldCount = -1;
		clearCache();
		this.dirty = true;
	}

	/**
	 * Removes a report from the dataset. After calling this method, the
	 * detached report will no longer be part of the dataset.
	 */
	public void removeReport(MasterReport mr) {
		// remove this report from the dataset report list
		if (reports != null) {
			ListIterator iter = reports.listIterator();
			while (iter.hasNext()) {
				if (((MasterReport) iter.next()) == mr) {
					iter.remove();
					break;
				}
			}
			clearCache();
		}
	}

	/**
	 * Assigns an id to this dataset if it needs one and clears the pending
	 * flag
	 */
	public void commit() {
		if ((id <= 0) && isEphemeral() == false) {
			id = Client.nextUniqueId();
		}
		pending = false;
	}

	public void writeExternal(ObjectOutput os) throws IOException {
		os.writeInt(1); // version 1
		os.writeLong(id);
		os.writeObject(name);
		// write dataset fields. No field count needed -- let end of list
		// indicate this
		for (Iterator iter = fieldSet.iterator(); iter.hasNext();) {
			os.writeInt(((Field) (iter.next())).getFieldId());
		}
		os.writeInt(Integer.MIN_VALUE);
	}

	public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
		int mark = is.readInt(); // read version number
		if (mark > 0) {
			id = is.readLong();
			name = (String) (is.readObject());
		}
		int fieldId = is.readInt();
		fieldSet = new HashSet();
		while (fieldId != Integer.MIN_VALUE) {
			fieldSet.add(new DummyField(1, fieldId));
			fieldId = is.readInt();
		}
	}

	/**
	 * Returns <code>true</code> if fields could be successfully resolved.
	 * Converts the placeholder fields read from the stream to actual fields.
	 * After calling this method, any field mask must be recomputed for this
	 * dataset.
	 * 
	 * @param fds
	 *            FieldSandbox implementation from which fields can be resolved
	 */
	public boolean resolveFields(FieldSandbox fds) {
		if (id == EXPOSED_FIELDS_DATASET_ID) {
			fieldSet = new HashSet();
			ExtIterator fldIter = new CriteriaExtIterator(((Sandbox) fds).getFieldManager().getFields(),
					new DefaultFieldListProvider.ExposedFieldCriteria());
			fldIter.reset();
			while (fldIter.hasNext()) {
				Object nxt = fldIter.next();
				fieldSet.add(nxt);
			}
		} else {
			if (isEphemeral() == false) {
				// resolve field id's to field data elements in the current
				// context
				Iterator iter = fieldSet.iterator();
				fieldSet = new HashSet();
				while (iter.hasNext()) {
					Field fid = (Field) (iter.next());
					Field field = (Field) fid.resolveSelf(fds);
					if (field != null) {
						fieldSet.add(field);
					} else {
						Verify.isTrue(false, getName() + " data set could not find field " + Integer.toString(fid.getFieldId()));
					}
				}
			}
		}
		if (reports != null) {
			reports.clear();
		} else {
			reports = new LinkedNodeList();
			reports.setUndoEnabled(true);
		}

		return true;
	}

	/**
	 * Returns <code>true</code> if the given field array is not the one the
	 * field mask of this dataset was computed for.
	 * 
	 * @param fa
	 *            array of fields used for comparison
	 */
	public boolean isStaleFor(Field fa[]) {
		return (fa != fieldArray);
	}

	/**
	 * Capture the fieldIndex array to use to translate field data into bits.
	 * Should be called before computing matches using this dataset. If called
	 * with a different field array then the dataset bit mask will be updated.
	 * This method also clears some cached results
	 */
	public void mapFieldArray(Field fa[]) {
		// number fields properly if field array has changed
		if (fa != fieldArray) {
			// create a new mask based on the current fields for this id
			fieldMask = new BitSet();
			if (fieldSet != null) {
				int need = fieldSet.size();
				for (int ii = 0; ii < fa.length; ii++) {
					if (fieldSet.contains(fa[ii])) {
						fieldMask.set(ii);
						if (need == 1) {
							// stop once all fields are found
							break;
						}
						need--;
					}
				}
			}
			this.fieldArray = fa;
			clearCache();
		}
		cachedFieldCount = -1;
	}

	/**
	 * Determines whether the field bits of the indicated report match the
	 * field mask of this dataset.
	 * 
	 * @param mr
	 *            the report to check
	 */
	public boolean matchesReport(MasterReport mr) {
		return mr.matchesFieldBits(fieldMask);
	}

	/**
	 * Returns <code>true</code> if this dataset is ephemeral: it has no server
	 * id and is neither dirty nor pending
	 */
	public boolean isEphemeral() {
		return (id <= 0) && (dirty == false) && (pending == false);
	}

	/**
	 * Returns <code>true</code> if this dataset is connected to a field list in
	 * the field engine
	 */
	public boolean isFieldSource() {
		return !isEphemeral() || (id == EXPOSED_FIELDS_DATASET_ID) || (id == -2L);
	}

	/**
	 * Returns the number of fields added to a dataset to include the field
	 * references from a report
	 */
	public int countMissingFields(MasterReport mr) {
		if (isFieldSource() == false) {
			return 0;
		}
		BitSet scratchMask = (BitSet) (fieldMask.clone());
		mr.andFieldBits(scratchMask);
		int presentFields = scratchMask.cardinality();
		return mr.fieldCount - presentFields;
	}

	/**
	 * Simple utility for counting the number of reports making use of a
	 * particular field.
	 * 
	 * @param sb
	 *            sandbox for loading reports
	 * @param fid
	 *            id of the field being checked
	 */
	public int countReportsUsing(Sandbox sb, int fid) {
		int affectedCount = 0;
		MasterReport.ContextProvider accessProvider = new MasterReport.ContextProvider();
		for (Iterator iter = this.reports.iterator(); iter.hasNext();) {
			MasterReport mr = (MasterReport) iter.next();
			mr.loadWithFields(sb, fieldArray, accessProvider);
			if (mr.hasFieldBit(fid)) {
				++affectedCount;
			}
		}
		return affectedCount;
	}

	/**
	 * Removes the indicated field from the dataset entirely, and detaches any
	 * report using it from the dataset
	 */
	public void removeField(Sandbox sb, int fid, Field fieldArray[]) {
		MasterReport.ContextProvider accessProvider = new MasterReport.ContextProvider();
		for (Iterator iter = this.reports.iterator(); iter.hasNext();) {
			MasterReport mr = (MasterReport) iter.next();
			mr.loadWithFields(sb, this.fieldArray, accessProvider);
			if (mr.hasFieldBit(fid)) {
				mr.setDataset(null);
				iter.remove();
			}
		}
		fieldMask.clear(fid);
		fieldSet.remove(fieldArray[fid]);
		this.dirty = true;
		cachedFieldCount = -1;
		clearCache();
	}

	/**
	 * Adds the indicated field to the dataset
	 */
	public void addField(int fid, Field fieldArray[]) {
		fieldMask.set(fid);
		fieldSet.add(fieldArray[fid]);
		cachedFieldCount = -1;
		this.dirty = true;
	}

	/**
	 * Updates the cached report mask to the superset of fields used by the
	 * reports in this dataset
	 */
	public void computeReportMask() {
		BitSet bs = new BitSet();
		if (isFieldSource()) {
			MasterReport.ContextProvider accessProvider = new MasterReport.ContextProvider();
			for (Iterator iter = this.reports.iterator(); iter.hasNext();) {
				MasterReport mr = (MasterReport) iter.next();
				mr.loadWithFields(Util.getSandbox(), fieldArray, accessProvider);
				mr.orFieldBits(bs);
			}
		}
		cachedReportMask = bs;
	}

	/**
	 * Returns <code>true</code> iff any report is using a particular dataset
	 * field
	 */
	public boolean usesField(int fi) {
		if (cachedReportMask == null) {
			computeReportMask();
		}
		return cachedReportMask.get(fi);
	}

	/**
	 * Tells how many fields of the current dataset are not used by the reports
	 * other than the excluded report
	 */
	public int countFieldsExcluding(Sandbox sb, MasterReport excluded) {
		if (isEphemeral()) {
			return 0;
		}
		MasterReport.ContextProvider accessProvider = new MasterReport.ContextProvider();
		Iterator iter = reports.iterator();
		BitSet reportFields = new BitSet();
		while (iter.hasNext()) {
			MasterReport mr = (MasterReport) (iter.next());
			mr.loadWithFields(sb, this.fieldArray, accessProvider);
			if (mr != excluded) {
				mr.orFieldBits(reportFields);
			}
		}
		return getFieldCount() - reportFields.cardinality();
	}

	/**
	 * Pure method used to find the best dataset ID for a report, from a list of
	 * datasets. Returns the best dataset id, or 0 if no suitable dataset is
	 * found.
	 */
	public static long findBestDatasetId(ReportDataset[] datasets, MasterReport mr) {
		return findBestDatasetId(datasets, mr.getFieldBits());
	}

	/**
	 * Variant of findBestDatasetId() that just needs a BitSet. Useful for
	 * finding best dataset for fields
	 */
	public static long findBestDatasetId(ReportDataset[] datasets, BitSet mask) {
		long bestDatasetId = 0;
		if (mask != null) {
			int bestDiscards = Integer.MAX_VALUE;
			for (int ii = 0; ii < datasets.length; ii++) {
				ReportDataset ds = datasets[ii];
				BitSet work = ds.getFieldMask();
				work.and(mask);
				int possibleMatch = work.cardinality();
				// see if this is a full match
				if ((mask.cardinality() - possibleMatch) == 0) {
					int discards = ds.getFieldCount() - possibleMatch;
					if (discards < bestDiscards) {
						bestDatasetId = ds.getId();
						if (discards == 0) {
							break;
						}
						bestDiscards = (int) discards;
					}
				}
			}
		}
		return bestDatasetId;
	}

	/**
	 * Sub-method of assignDatasets(). Searches to find the best-fitting dataset
	 * for the indicated report.
	 * 
	 * @param mr
	 *            master report
	 * @param dsSet
	 *            set of field-capable datasets for matches
	 * @param maxFields
	 *            maximum field count of a dataset extended for the report
	 */
	private static ReportDataset selectDataset(MasterReport mr, Collection dsSet, int maxFields) {
		ReportDataset datasetCandidate = null;
		ReportDataset fieldCandidate = null;
		// unmatched and assignable field count
		int candidateLoss = Integer.MAX_VALUE;
		int fieldExcess = Integer.MAX_VALUE;

		// the previously assigned dataset is the first choice
		if (mr.cachedDataset != null) {
			if (mr.matchesFieldBits(mr.cachedDataset.fieldMask)) {
				candidateLoss = 0;
				fieldExcess = mr.cachedDataset.getFieldCount() - mr.fieldCount;
				datasetCandidate = mr.cachedDataset;
			}
		}

		for (Iterator iter = dsSet.iterator(); iter.hasNext();) {
			ReportDataset ds = (ReportDataset) (iter.next());

			BitSet work = (BitSet) (ds.fieldMask.clone()); // modifies mask
			mr.andFieldBits(work);
			int matchcount = work.cardinality();
			int loss = mr.fieldCount - matchcount;
			int excess = ds.getFieldCount() - matchcount;
			if (loss == 0) {
				if (excess < fieldExcess) {
					candidateLoss = 0;
					fieldExcess = excess;
					datasetCandidate = ds;
					if (fieldExcess == 0) {
						break;
					}
				}
				continue;
			}
			// at least 50% match
			if (loss <= candidateLoss && ds.pending == true && (ds.getFieldCount() + loss) < maxFields && matchcount >= (mr.fieldCount / 2)) {
				if ((loss != candidateLoss) || (excess < fieldExcess)) {
					fieldCandidate = ds;
					candidateLoss = loss;
					fieldExcess = excess;
				}
			}
		}

		if (datasetCandidate == null) {
			return fieldCandidate;
		}

		return datasetCandidate;
	}

	/**
	 * Assign projects to datasets according to field lists, creating new
	 * datasets where necessary. Fields must already be assigned in each master
	 * report in the supplied array.
	 * 
	 * @param sb
	 *            Used to find fields for new record memberships
	 * @param mrlist
	 *            List of master reports to assign to a dataset
	 * @param baseSet
	 *            Set of datasets available for assignment. Reports being
	 *            reattached to a base dataset are pulled out of it before
	 *            assignment.
	 * @param fa
	 *            unused
	 * @param maxBaseFields
	 *            maximum number of fields allowed when extending a pending
	 *            dataset; otherwise a new dataset is created for the report
	 * @return Array of the ephemeral original datasets followed by the
	 *         non-ephemeral field-based datasets, or <code>baseSet</code> if
	 *         no report needed an assignment
	 */
	public static ReportDataset[] assignDatasets(Sandbox sb, MasterReport mrlist[], ReportDataset baseSet[],
			Field fa[], int maxBaseFields) {
		// allow minimal dataset contraction
		if (maxBaseFields < 10) {
			maxBaseFields = 10;
		}
		final List scanlist = new LinkedNodeList();
		// split out the reports that need a dataset assignment
		for (int ii = 0; ii < mrlist.length; ii++) {
			if (mrlist[ii].getDataset() != null && mrlist[ii].getDataset().getId() != -1L) {
				mrlist[ii].cachedDataset = mrlist[ii].getDataset();
				mrlist[ii].getDataset().removeReport(mrlist[ii]);
				mrlist[ii].setDataset(null);
			}
			if (mrlist[ii].fieldCount > 0 && mrlist[ii].getDataset() == null) {
				scanlist.add(mrlist[ii]);
			}
		}

		if (scanlist.isEmpty() == false) {
			// sort reports by descending field count
			Collections.sort(scanlist, new Comparator() {
				public int compare(Object ei, Object ej) {
					if (ei instanceof MasterReport && ej instanceof MasterReport) {
						MasterReport cei = (MasterReport) ei;
						MasterReport cej = (MasterReport) ej;
						if (cei.fieldCount < cej.fieldCount) {
							return 1;
						} else if (cei.fieldCount > cej.fieldCount) {
							return -1;
						}
					}
					return 0;
				}

				// equal only to itself
				public boolean equals(Object o) {
					return o == this;
				}
			});
			// collect the field-based datasets from the datasets provided

			Set dsSet = new TreeSet(Util.DEFAULT_COMPARATOR);
			// add any original field sources
			int ephemeralCount = 0;
			if (baseSet != null) {
				for (int ii = 0; ii < baseSet.length; ii++) {
					if (baseSet[ii].isFieldSource()) {
						dsSet.add(baseSet[ii]);
					} else {
						++ephemeralCount;
					}
				}
			}

			// Calculate all the dataset changes that need to be made to
			// accommodate this list of reports
			while (scanlist.isEmpty() == false) {
				MasterReport mr = (MasterReport) (scanlist.remove(0));
				ReportDataset ds = selectDataset(mr, dsSet, maxBaseFields);
				if (ds != null) {
					if (ds.pending) {
						ds.joinReport(sb, mr);
					} else {
						ds.addReport(mr);
					}
				} else {
					// create a new snapshot from this report
					ds = new ReportDataset(sb, mr);
					dsSet.add(ds);
					ds.addReport(mr);
				}
				mr.setDataset(ds);
			}
			// Convert the set used for lookup to the array of datasets
			ReportDataset rval[] = new ReportDataset[dsSet.size() + ephemeralCount];
			int dstx = 0;
			// add any ephemeral originals
			if (baseSet != null) {
				for (int ii = 0; ii < baseSet.length; ii++) {
					if (baseSet[ii].isEphemeral()) {
						rval[dstx++] = baseSet[ii];
					}
				}
			}
			// add the non-ephemeral field-based datasets
			for (Iterator iter = dsSet.iterator(); iter.hasNext();) {
				ReportDataset curds = (ReportDataset) (iter.next());
				// ephemerals were already added above
				if (curds.isEphemeral() == false) {
					rval[dstx++] = curds;
				}
			}
			baseSet = rval;
		}
		return baseSet;
	}

	/** Records the internal state of a ReportDataset for undo support */
	class UndoDatasetChange extends ExtUndo {
		public Set fieldSnapshot;
		public String nameSnapshot;
		public boolean dirtySnapshot;

		/** Saves current state for later undo */
		public UndoDatasetChange() {
			// clone the fieldset so future changes don't affect the snapshot
			fieldSnapshot = new HashSet(ReportDataset.this.fieldSet);
			nameSnapshot = ReportDataset.nameOf(ReportDataset.this);
			dirtySnapshot = ReportDataset.this.dirty;
		}

		// swap and call items that are shared between undo() and redo()
		private void swapState() {
			Set tempDS = fieldSnapshot;
			fieldSnapshot = ReportDataset.this.fieldSet;
			ReportDataset.this.fieldSet = tempDS;
			// swap the names to track previous/later on the undo/redo chain
			String tempNS = nameSnapshot;
			nameSnapshot = ReportDataset.nameOf(ReportDataset.this);
			setNameOf(ReportDataset.this, tempNS);
			boolean tempDB = dirtySnapshot;
			dirtySnapshot = ReportDataset.this.dirty;
			ReportDataset.this.dirty = tempDB;
			Field[] tempFA = fieldArrayOf(ReportDataset.this);
			setFieldArrayOf(ReportDataset.this, null); // force field mask recompute
			ReportDataset.this.mapFieldArray(tempFA);

		}

		/** Restores the remembered state of the parent dataset */
		@Override
		public void undo() {
			super.undo();
			swapState();
		}

		/** Swaps the remembered state of the parent dataset to alternative */
		@Override
		public void redo() {
			super.redo();
			swapState();
		}
	}

	/**
	 * Records the current state of this dataset in the active undo manager
	 * while an undo sequence is active.
	 */
	public void recordUndoState() {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			ExtUndoManager.getActiveManager().addUndo(new UndoDatasetChange());
		}
	}

	/**
	 * Exposes name for access by other elements
	 */
	public static String nameOf(ReportDataset rds) {
		return rds.name;
	}

	/**
	 * Sets name for access by other elements
	 */
	public static String setNameOf(ReportDataset rds, String name) {
		rds.name = name;
		return name;
	}

	/**
	 * Exposes field array for access by other elements
	 */
	public static Field[] fieldArrayOf(ReportDataset rds) {
		return rds.fieldArray;
	}

	/**
	 * Sets field array for access by other elements
	 */
	public static Field[] setFieldArrayOf(ReportDataset rds, Field[] fa) {
		rds.fieldArray = fa;
		return fa;
	}

}
