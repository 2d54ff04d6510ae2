/*
 * Keeps the client's working copy of the report list: the reports, the deleted reports waiting to
 * be removed from storage, the category array and the dataset array, together with the generation
 * number and category lock that tie them to the database. Loading goes through loadFromDb, which
 * fetches the category object, rebuilds the datasets, merges in report headers newer than the
 * known generation through refreshHeaders, and then validates every report against the sandbox.
 * The editing paths (importReport, addReport, removeReports, mergeCategories, replaceOrAddReport)
 * change only the in-memory lists. saveAll then writes the deletions, the category object and the
 * changed reports under one requested generation number, which it releases afterwards. The static
 * methods work on a Database or a sandbox directly, to rewrite stored reports and to select or
 * lock single report headers.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ProgressDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class MasterReportList
{
	/**
	 * Used only by writeReportsToStream, for the progress strings it writes to the stream.
	 */
	public static ResourceBundle messages = ExtResourceBundle.load("reports.MasterReportList");
	
    /**
     * The import fields below are set by resetImportOptions and applyImportOptions and are read by
     * importReport. While cfgSkipped is true, importReport returns null for every report.
     */
    public boolean cfgSkipped = false;
    public boolean cfgOptionsChosen = false;
    public boolean cleanCopyNeeded = false;
    /**
     * In importReport, 2 hands the report to addReport, 1 tries to replace the first report with a
     * matching name, and any other value (including the initial -1) renames the import with a
     * "new" suffix.
     */
    public int duplicateNameAction = -1;
    /**
     * In importReport, 0 clears the report's shared flag, 1 sets it, 2 keeps it only when the user
     * holds license right 14, and -1 leaves it untouched because the switch has no default.
     */
    public int lockedReportAction = -1;

    //Set whenever the report list has changed.
    public boolean reportsChanged = true;

    /**
     * Reads the single category record and every stored MasterReportObject, and writes progress
     * strings to the stream as it goes: a count string, then a progress line and a name line per
     * report; then a second count string and two more lines per report during the update pass. It
     * gives each report an order (zoom) taken from the category's reportIDList, then rewrites all
     * reports and the category inside one transaction.
     */
    public static void writeReportsToStream(ObjectOutputStream stream, Database database, SessionData session) throws ExtException, SQLException, IOException {
        //Need reports first to map to IDs
        ArrayList reports = new ArrayList();
        // Selects the setup rows whose type column equals the quoted literal "ReportsCategories".
        // Only the first record that comes back is used.
        String typeCaseSql = "WHERE " + SetUpTableDef.typeColumn.getFullName(database.getMetaData()) + " = " + PersistentObject.jdbcQuote("ReportsCategories");
        PersistentObject.POSelect select = PersistentObject.beginBlobSelect(database,
                SetUpTableDef.setupObjColumn,
                typeCaseSql,
                false);

        // The select is ended right after the first record, so any further category rows are
        // ignored. cat is null when no row exists, and the ordering step and the category update
        // are then skipped.
        ReportCategoryObject cat = (ReportCategoryObject)select.nextRecord();
        select.endSelect();

        // reportCount is the denominator in the progress messages of both loops, including the
        // update loop, whose own count string is reports.size().
        int reportCount = PersistentObject.getCount(database, new MasterReportObject(), null);

        String countStr = String.valueOf(reportCount);
        stream.writeObject(countStr);
        stream.flush();

        select = PersistentObject.beginBlobSelect(database, ReportTable.reportObjColumn, null, false);
        int i = 0;
        MasterReportObject o = null;
        while(true) {
            o = (MasterReportObject)select.nextRecord();
            if (o==null) break;
            i++;
            // The name line falls back to the numeric ID when the report has no title text.
            stream.writeObject( MessageFormat.format(
                                    messages.getString("Retrieving_report_0_of_1_"),
                                    new Object[] {new Integer(i), new Integer(reportCount)}
                                )
            );
            stream.flush();
            stream.writeObject(
                    MessageFormat.format(
                            messages.getString("Report_Name_0_"),
                            new Object[] {(o.victim.getTitleText()==null) ? Long.toString(o.victim.getId()) : o.victim.getTitleText()}
                    )
            );
            stream.flush();
            reports.add(o);
        }
        select.endSelect();
        // Keyed by the report's ID as a Long. The category's reportIDList may hold either Long IDs
        // or MasterReport objects, and both kinds are looked up here by ID. Entries with no stored
        // report are skipped.
        HashMap reportsByInternalId = new HashMap();
        Iterator it = reports.iterator();
        while(it.hasNext()) {
            MasterReportObject obj = (MasterReportObject)it.next();
            if (obj.victim!=null) {
                reportsByInternalId.put(new Long(obj.victim.getId()), obj.victim);
            }
        }
        // Reports named in the category list get zoom values 1, 2, 3 and so on in list order. For
        // example, a list [42, 17] gives report 42 zoom 1 and report 17 zoom 2. pos then continues
        // in the update loop for reports whose zoom is still 0.
        int pos = 1;
        if (cat!=null && cat.reportIDList!=null) {
            it = cat.reportIDList.iterator();
            while(it.hasNext()) {
                MasterReport rep = null;
                Object obj = it.next();
                if (obj instanceof Long) {
                    rep = (MasterReport)reportsByInternalId.get(obj);
                }
                else if (obj instanceof MasterReport) {
                    rep = (MasterReport)reportsByInternalId.get( new Long(((MasterReport)obj).getId() ));
                }
                if (rep!=null) {
                    rep.zoom = pos++;
                }
            }
        }

        // Allocates one fresh generic ID and uses it as a threshold. Any stored report whose
        // internalID is at or above it is deleted and inserted again under a newly allocated ID.
        // With min 500, for example, report 512 is re-inserted, while report 20 is updated in
        // place.
        long min = NewIDProcessor.getNewIdFromDb(database, session, 1, "generic");

        // Auto-commit is turned off so the deletes, re-inserts and category update land in one
        // commit, and the caller's setting is put back afterwards. An exception thrown before the
        // commit rolls the pending changes back, and the setting is still put back.
        boolean autoCommit = database.getConnection().getAutoCommit();
        boolean newAutoCommit = false;
        database.getConnection().setAutoCommit(newAutoCommit);
        try {
        // From here the remaining work runs with auto-commit off, so every delete, update and
        // insert below is committed or rolled back together.
        countStr = String.valueOf(reports.size());
        stream.writeObject(countStr);
        stream.flush();
        it = reports.iterator();
        i = 0;
        while(it.hasNext()) {
            MasterReportObject obj = (MasterReportObject) it.next();
            i++;
            stream.writeObject(MessageFormat.format(
                                    messages.getString("Updating_report_0_of_1_"),
                                    new Object[] {new Integer(i), new Integer(reportCount)}));
            stream.flush();
            stream.writeObject(MessageFormat.format(
                                    messages.getString("Report_Name_0_"),
                                    new Object[] {(obj.victim.getTitleText()==null) ? Long.toString(obj.victim.getId()) : obj.victim.getTitleText()}));
            stream.flush();
            // A report with no position from the category list (zoom still 0) goes after all the
            // ordered ones.
            if (obj.victim.zoom==0) {
                obj.victim.zoom = pos++;
            }
            // Every report is written with state 3, generation 1 and internal lock 0, whichever
            // path it takes below.
            obj.victim.state = 3;
            obj.generation = 1;
            obj.setInternalLock(0);
            if (obj.internalID>=min) {
                //ID conflict: re-insert under a new ID.
                obj.delete(database, session, newAutoCommit);
                obj.internalID = NewIDProcessor.getNewIdFromDb(database, session, 1, "generic");
                obj.victim.setId(obj.internalID);
            }
            else {
                obj.update(database, session, null, newAutoCommit);
                // Updated reports are dropped from the list, so after the loop it holds only the
                // reports that were deleted and given new IDs.
                it.remove();
            }
        }
        // Each remaining report is inserted under the ID set in the loop above, before the commit.
        if (!reports.isEmpty()) {
            it = reports.iterator();
            while(it.hasNext()) {
                MasterReportObject obj = (MasterReportObject) it.next();
                obj.insert(database, session, null);
            }
        }
        // reportIDList is cleared because the order now lives in each report's zoom. A missing
        // dataset list is replaced by an empty one before the category is saved with schema 2.
        if (cat!=null) {
            cat.reportIDList = null;
            if (cat.datasetList==null) {
                cat.datasetList = new LinkedNodeList();
            }
            cat.schema = 2;
            cat.update(database, session, null, newAutoCommit);
        }
        database.getConnection().commit();
        }
        catch (Exception x) {
            database.getConnection().rollback();
            throw x;
        }
        finally {
            database.getConnection().setAutoCommit(autoCommit);
        }
    }

    /**
     * Gives every category that lacks an ID a fresh generic ID and stores the category object. It
     * then walks every stored report. Where a report header with the same internal ID exists, the
     * header's report takes the stored report's generators and replaces it. Each report is set to
     * state 3, has its context loaded against the sandbox, and is updated. Every write passes
     * false as its last argument.
     */
    public static void updateCategoriesAndReports(Sandbox sandbox, ObjectOutputStream stream, Database database, SessionData session) throws ExtException, SQLException, IOException {

        String typeCaseSql = "WHERE " + SetUpTableDef.typeColumn.getFullName(database.getMetaData()) + " = " + PersistentObject.jdbcQuote("ReportsCategories");
        PersistentObject.POSelect select = PersistentObject.beginBlobSelect(database,
                SetUpTableDef.setupObjColumn,
                typeCaseSql,
                false);
        ReportCategoryObject cat = (ReportCategoryObject)select.nextRecord();
        if (cat!=null && cat.categoryList!=null) {
            //Assign IDs to categories that have none.
            Iterator i = cat.categoryList.iterator();
            MasterReport.ReportCategory c;
            while ( i.hasNext() ) {
                c = (MasterReport.ReportCategory) i.next();
                // An internal ID of zero or less counts as missing. Each such category gets its
                // own newly allocated ID.
                if (c.getInternalId()<=0) {
                    long newId = NewIDProcessor.getNewIdFromDb(database, session, 1, "generic");
                    c.setInternalId(newId);
                }
            }
        }
        if (cat!=null) {
            cat.update(database, session, null, false);
        }
        select.endSelect();

        //Now update all reports.
        //Get all headers.
        ArrayList headers = selectHeaders(sandbox, -1);

        //Create dictionary internalID -> reportHeader.
        Map internalIDDictionary = new HashMap();
        Iterator i = headers.iterator();
        while ( i.hasNext() ) {
            ReportHeaderObject obj = (ReportHeaderObject)i.next();
            // The dictionary is keyed by the header's reportId. When two headers share an ID, the
            // later one wins.
            internalIDDictionary.put(obj.reportId, obj);
        }

        MasterReport.ContextProvider ctx = new MasterReport.ContextProvider();
        select = PersistentObject.beginBlobSelect(database, ReportTable.reportObjColumn, null, false);
        if (select!=null) {
            while(true) {
                MasterReportObject obj = (MasterReportObject)select.nextRecord();
                if (obj==null) break;

                if (obj.victim!=null) {
                    //This is the report as it came from DB.  Now look for a header in internalIDDictionary
                    ReportHeaderObject headerObj = (ReportHeaderObject)internalIDDictionary.get(obj.victim.getInternalId());
                    if ( headerObj != null ) {
                        //Found it: copy the generators over to the header's report.
                        headerObj.report.copyGenerators(obj.victim);
                        //Use the header's report from now on.
                        obj.victim = headerObj.report;
                    }
                    // This runs whether or not a header was found, so reports without a header are
                    // still re-contexted and rewritten.
                    obj.victim.state = 3;
                    obj.victim.loadContext(sandbox, ctx); //Resolve ranges etc. against the current dataset fields.
                    obj.update(database, session, null, false);
                }
            }
            select.endSelect();
        }

    }

    /**
     * Used by loadFromDb when the stored category object has no category list. Returns a single
     * category named from the "AllCategory" resource, with 0 as its second constructor argument.
     */
    public MasterReport.ReportCategory[] defaultCategories() {
        MasterReport.ReportCategory[] categories = new MasterReport.ReportCategory[1];
        categories[0] = new MasterReport.ReportCategory( MasterReport.bundle.getString("AllCategory"), 0 );
        return categories;
    }

    //Undo manager shared by the whole report list.
    private transient ExtUndoManager undoManager = null;
    public ExtUndoManager getUndoManager() {
        if (undoManager==null) {
            undoManager = new ExtUndoManager();
        }
        return undoManager;
    }
    
    /**
     * Elements are MasterReport.ReportCategory objects; every reader casts them. The array stays
     * null until a load or setCategories fills it.
     */
    private Object[] categories;
    /**
     * Built by buildDatasets with the predefined datasets first. Assigning it must also clear
     * datasetFields so the field cache is rebuilt.
     */
    private ReportDataset[] datasets;

    public void setCategories(Object[] categories) {
    	this.categories = categories;
    }

    public Object[] getCategories() {
    	return categories;
    }
    
    /**
     * Requires categories to be set, since the array is wrapped directly. Holds the same category
     * objects, not copies.
     */
    public NamedItemList getCategoryItems() {
        NamedItemList nil = new NamedItemList();
        nil.setName4("Report Categories");
        nil.addAll(Arrays.asList(categories));
        return nil;
    }
    
    public void setDatasets(ReportDataset[] datasets) {
        this.datasets = datasets;
        datasetFields = null;
    }

	/**
	 * Lays out the predefined datasets at the front in their own order, then the user datasets
	 * sorted with Util.itemComparator. The sort reorders the caller's list in place. For example,
	 * 3 predefined and 2 user datasets give an array of 5, with the user ones at indices 3 and 4.
	 * A null or empty list yields only the predefined datasets.
	 */
	public void buildDatasets(LinkedNodeList userDatasets) {
		ReportDataset[] d = new ReportDataset[
                    ((userDatasets==null) ? 0 : userDatasets.size()) +
                    ReportDataset.predefinedDatasets.length];
		int i = 0;
        for (i=0; i<ReportDataset.predefinedDatasets.length; i++) {
            d[i]=ReportDataset.predefinedDatasets[i];
        }
        if (userDatasets!=null && !userDatasets.isEmpty()) {
    		Collections.sort(userDatasets, Util.itemComparator);
            Iterator it = userDatasets.iterator();
            while(it.hasNext()) {
                d[i++] = (ReportDataset)it.next();
            }
        }
        datasets = d;
        datasetFields = null;
    }

    public ReportDataset[] getDatasets() {
        return datasets;
    }

    /**
     * Cached, sorted union of the fields of all datasets. It is null whenever the datasets change
     * and is rebuilt on demand by getDatasetFields.
     */
    public Field[] datasetFields = null;
    /**
     * Drops the cache if any dataset reports itself stale for it. If datasets were never set,
     * Verify.check reports the problem and the predefined datasets are used instead. It then
     * rebuilds the union and asks each dataset to map its fields to positions in the new array.
     * Returns the shared cached array.
     */
    public Field[] getDatasetFields() {
    	if (datasetFields!=null) {
    		for(int i=0; i<datasets.length; i++) {
    			if (datasets[i].isStaleFor(datasetFields)) {
    				datasetFields = null;
    				break;
    			}
    		}
    	}

    	if (datasets==null) {
            Verify.check(false, "Trying to get dataset fields with uninitialized datasets. setDataSets not called!");
    		datasets = ReportDataset.predefinedDatasets;
    	}
        if (datasetFields==null) {
            // The TreeSet keeps one copy of a field used by several datasets and orders the array
            // by the fields' natural ordering, so a dataset's index map depends on every other
            // dataset's fields.
            Set s = new TreeSet();
            for(int i=0; i<datasets.length; i++) {
                s.addAll(datasets[i].fieldSet);
            }
            datasetFields = new Field[s.size()];
            s.toArray(datasetFields);

            // Re-map the index of each fields in the dataset map.
            for(int i=0; i<datasets.length; i++) {
            	datasets[i].mapFieldArray(datasetFields);
            }
        }
        return datasetFields;
    }

    /**
     * Holds reports taken out of the list by removeReports. saveAll deletes them from storage and
     * keeps only the ones whose delete failed. purgeDeleted empties the list without saving.
     */
    private LinkedNodeList deletedReports = new LinkedNodeList();
    public LinkedNodeList getDeletedReports() {
        return deletedReports;
    }

    /** The reports removed from the list and not yet deleted from the data base. */
    public LinkedNodeList getRemovedReports() {
        return getDeletedReports();
    }

    /**
     * Undo tracking is switched on for any non-null list handed in, matching what the constructor
     * does for the initial list.
     */
    public void setReports(LinkedNodeList<MasterReport> reports) {
        this.reports = reports;
        if (this.reports!=null) {
        	this.reports.setUndoEnabled(true);
        }
    }

    public LinkedNodeList<MasterReport> getReports() {
    	return reports;
    }

    /**
     * A fresh NamedItemList named "Reports" that holds the current report objects in list order.
     */
    public NamedItemList getReportItems() {
        NamedItemList nil = new NamedItemList();
        nil.setName4("Reports");
        Iterator it = getReports().iterator();
        while(it.hasNext()) {
            nil.add(it.next());
        }
        return nil;
    }
    
    /**
     * reports and deletedReports are initialised by their field declarations before this body
     * runs, even though reports is declared further down, so neither is null here.
     */
    public MasterReportList() {
    	reports.setUndoEnabled(true);
    	deletedReports.setUndoEnabled(true);
    }
    
    /**
     * False only while loadFromDb is inside its try block. The finally block always sets it back.
     */
    private boolean loadComplete = true;
    public void setValid(boolean _valid) {
    	valid = _valid;
    }

    public boolean getValid() {
    	return valid;
    }

    public boolean getLoadComplete() {
        return loadComplete;
    }

    /**
     * Set by lockCategories and loadWithLock. Cleared by unlockCategories and by saveAll unless
     * its end state is 2. loadFromDb checks that it is false before loading.
     */
    private boolean categoriesLocked = false;

    /**
     * The category object's state as last loaded or saved. saveAll writes it back on the category
     * object and stores whatever state comes back.
     */
    private int categoryState = 2;
    private LinkedNodeList<MasterReport> reports = new LinkedNodeList<>();
    
    /**
     * Written by setValid and validateAll. loadIfNeeded revalidates an already loaded list only
     * while this is true.
     */
    private boolean valid = true;
    
    /**
     * Delegates to saveAll with end state 0. Under that end state the category object is saved
     * with its lock released and categoriesLocked ends false, and every saved report is written
     * with lock 0.
     */
    public boolean saveChanges(Sandbox sandbox, boolean unlock) {
    	return saveAll(sandbox, 0);
    }

    /** Saves the report categories and their reports (the report group tree) and releases their lock. */
    public boolean save(Sandbox sandbox) {
        return saveChanges(sandbox, true);
    }

    /** Works the reports' datasets and contexts out again against the sandbox, after their fields changed. */
    public void recalculate(Sandbox sandbox, boolean strictValidation) {
        validateAll(sandbox, strictValidation);
    }

    /**
     * Order of steps: delete the removed reports, renumber the order, save the datasets and
     * category object if the category lock is held, then save every report not in state 1. One
     * generation number is requested the first time something needs it, and it is released in the
     * finally block. Returns false if any single save failed or an ExtException was caught, but
     * the remaining steps still run after a single failed save.
     */
    public boolean saveAll(Sandbox s, int endState) {
    	// endState is the final state of the category object.
        boolean ok = true;
        // -1 means no generation number has been requested yet. The finally block releases it only
        // if one was obtained.
        long gen = -1;
        CursorMgr.pushWaitCursor();

        // Read before saving because markDatasetsClean clears the dirty flags. The value decides
        // the regeneration prompt at the end.
        boolean dirtyDatasets = hasDirtyDatasets();
        try {
        	Iterator it;

            // Save the deleted reports first, if any.
            ArrayList failedDeletes = new ArrayList();
            it = getDeletedReports().iterator();
            while(it.hasNext()) {
                MasterReport r = (MasterReport)it.next();
                // Deleted reports in state 2 are dropped without any save. All others are saved
                // with state 4, their undo history is cleared, and they are written through a
                // MasterReportObject with generation -1.
                if (r.getState()!=2) {
                    r.setState(4);
                    r.getUndoManager().requestKillUndo();
                    r.stale = false;
                    MasterReportObject ro = new MasterReportObject(r, -1);
                    if (!ro.save(true)) {
                    	ok = false;
                    	failedDeletes.add(r);
                    }
                }
            }
            // Only the failed deletions are kept, so the next saveAll tries them again.
            getDeletedReports().clear();
            getDeletedReports().addAll(failedDeletes);

            // Fill in the order of reports that are not checked out.
            renumberOrder();
        	
            // Datasets are committed and the category object is saved only while the lock is held.
            // Without the lock, only reports are saved.
            if (categoriesLocked) {
                if (gen==-1) {
                    gen = GenerationNumberProcessor.requestNewGenerationNumber(
                            Util.getSessionData(),
                            Util.getDatabase(),
                            5000L);
                }

                // Commit datasets.
                for(int i=0; i< datasets.length; i++) {
                    datasets[i].commit();
                }
                Object[] c = getCategories();
				// Categories without a positive internal ID get one from Client.newInternalId
				// before the category object is built from them.
				for (int ii = 0; ii < c.length; ii++) {
					if (((MasterReport.ReportCategory) c[ii]).getInternalId() <= 0) {
						((MasterReport.ReportCategory) c[ii]).setInternalId(Client.newInternalId());
					}
				}

            	// The category object carries the current report list for its order, the
            	// categories, the datasets and the generation number.
            	ReportCategoryObject ro = new ReportCategoryObject(
                    getReports(),       // For the order.
                    c,
            		getDatasets(),
            		gen);
            	ro.state = categoryState;
                // Keep the lock only when the end state asks for it.
                boolean ok1 = ro.save( endState!=2 );
                // After a successful save, categoriesLocked stays true only for end state 2.
                // categoryState is taken from the object even when the save failed.
                if (ok1) {
                	categoriesLocked = endState==2;
                }
                else {
                	ok = false;
                }
                categoryState = ro.state;
            }
            it = getReports().iterator();
            while(it.hasNext()) {
                MasterReport r = (MasterReport)it.next();
                // Reports in state 1 are skipped. Each other report has its undo history cleared
                // and its stale flag reset before it is written.
                if (r.state!=1) {
                    if (gen==-1) {
                        gen = GenerationNumberProcessor.requestNewGenerationNumber(
                                Util.getSessionData(),
                                Util.getDatabase(),
                                5000L);
                    }

                    r.getUndoManager().requestKillUndo();
                    r.stale = false;
                    // Reports never stored receive an internal ID from the client, as categories do.
                    if (r.getId() < 0) {
                        r.setId(Client.newInternalId());
                    }

                    PersistentObject ro;
                    // Reports that need a reload or are skeletons are written as a header object
                    // only. Any other report has its loop map built against the sandbox and is
                    // written whole.
                    if ( r.needsReload || r.isSkeleton() ) {
                        ro = new ReportHeaderObject(r, gen);
                    }
                    else {
                        r.buildLoopMap(s);
                        ro = new MasterReportObject(r, gen);
                    }
                    ro.setDBstate(r.getState());

                    // End state 0 writes the report unlocked, and any other end state keeps the
                    // current person's lock. On success the report takes the state the save left
                    // on the object; on failure its state is left as it was.
                    boolean ok1 = saveObject(ro, endState==0);
                    if (ok1) {
                    	r.setState(ro.getDBstate());
                    }
                    else {
                    	ok = false;
                    }
                }
            }
            markDatasetsClean();
        }
        catch(ExtException x) {
        	ok = false;
        	ErrorProcessing.reportWithContext(x, "Save Report Failed");
        }
        finally {
            if (gen != -1) {
                try {
                    GenerationNumberProcessor.releaseGenerationNumberProcessorNow(
                            Util.getSessionData(),
                            Util.getDatabase(),
                            gen);
                }
                catch (ExtException x) {
                    Verify.reportException(x, "Problems releasing generation number");
                }
            }
            CursorMgr.popCursor();
        }
        // Regeneration is offered only when every save succeeded and some dataset was dirty or
        // pending before the save.
        if (ok && dirtyDatasets) {
            // Offer to regenerate the data sets after dataset changes.
            GenerateProjectDataJob.activateWithConfirmation(s,
                                    1,
                                    MasterReport.bundle.getString("Data_set_changes_have_been"),
                                    MasterReport.bundle.getString("The_regenerate_data_set_job"));
        }
        return ok;
    }
    
    /**
     * Also clears the list-level undo history, so undoing past a save or load is not possible.
     */
    public void markDatasetsClean() {
        getUndoManager().requestKillUndo();
    	if (datasets!=null) {
    		for(int i=0; i<datasets.length; i++) {
        		datasets[i].dirty = false;
        	}
    	}
    }
    
    /**
     * A dataset counts if it is either dirty or pending. Returns false when no datasets are set.
     */
    public boolean hasDirtyDatasets() {
    	if (datasets!=null) {
    		for(int i=0; i<datasets.length; i++) {
        		if (datasets[i].dirty) {
                    return true;
                }
                if ( datasets[i].pending ) {
                    return true;
                }
        	}
    	}
    	return false;
    }

    public boolean hasPendingUndo() {
        return getUndoManager().canUndoMore() || getUndoManager().canRedoMore();
    }

    /**
     * Releases the lock through a fresh ReportCategoryObject, and only when this list believes it
     * holds the lock.
     */
    public void unlockCategories() {
        if (categoriesLocked) {
            ReportCategoryObject rco = new ReportCategoryObject();
            rco.unlock();
            categoriesLocked = false;
        }
    }

    /**
     * The flag is set only after setMyLock returns, so a Throwable from it leaves the list
     * unlocked.
     */
    public void lockCategories() throws Throwable {
        if (!categoriesLocked) {
            ReportCategoryObject rco = new ReportCategoryObject();
            rco.setMyLock(true);
            categoriesLocked = true;
        }
    }

    /**
     * Clears the generators of all other loaded reports in state 1.
     *
     * @param renmr the report to leave untouched
     */
    public void updateDependentReports(MasterReport renmr) {
    	Iterator it = getReports().iterator();
    	MasterReport r;
    	while (it.hasNext()) {
    		r = (MasterReport)it.next();
    		// Reports are compared by sameIdAs rather than by object identity, so a copy with the
    		// same ID is also left alone. Skeleton reports are never touched.
    		if ((!r.sameIdAs(renmr)) && (!r.isSkeleton())) {
    			if (r.state == 1) {
    				r.clearGenerators();
    			}
    		}
    	}
    }
    
    /**
     * Drops the category lock, calls checkOut on every listed report in state 3 and on every
     * deleted report not in state 2, then empties the deleted list without writing anything to the
     * database.
     */
    public void purgeDeleted() {
        MasterReport r;

        unlockCategories();

        Iterator it;
        it = getReports().iterator();
        while(it.hasNext()) {
            r = (MasterReport)it.next();
            if (r.state==3) {
                MasterReport.checkOut(r);
            }
        }

        it = getDeletedReports().iterator();
        while(it.hasNext()) {
            r = (MasterReport)it.next();
            if (r.getState()!=2) {
                MasterReport.checkOut(r);
            }
            it.remove();
        }
    }

    /**
     * Returns true at once when the lock is already held. Otherwise it loads with the lock, which
     * replaces the current categories, datasets and headers.
     */
    public boolean ensureLoaded(Sandbox isb) {
    	// Make sure we have the categories locked.
        if (categoriesLocked) {
            return true;
        }
    	return loadWithLock(isb);
    }
    
    /**
     * A list that was never loaded gets a clean copy. A loaded list is only revalidated, and only
     * while it is marked valid.
     */
    public void loadIfNeeded(Sandbox isb) {
        if (getCategories()==null) {
            loadCleanCopy(isb);
        }
        else {
            if (getValid()) {
                validate(isb);
            }
        }
    }
    
    /**
     * Arguments of loadFromDb are (requestLock, strictValidation, buildDatasets). reloadAll is the
     * only caller that asks for strict validation.
     */
    public boolean reloadAll(Sandbox isb) {
        return loadFromDb(isb, false, true, true);
    }
    
    /** Loads the list (categories, reports and data sets) without locking it. */
    public boolean load(Sandbox isb) {
        return loadCleanCopy(isb);
    }

    /** Loads the reports again from the data base, whatever is held. */
    public boolean loadReports(Sandbox isb) {
        return reloadAll(isb);
    }

    /** Brings the list up to date with the data base. */
    public boolean refresh(Sandbox isb) {
        return reloadAll(isb);
    }

    /**
     * Without the lock, non-strict, clearing dataset state first.
     */
    public boolean loadCleanCopy(Sandbox isb) {
        return loadFromDb(isb, false, false, true);
    }

    /**
     * Same as a clean copy, but dataset dirty flags and list undo history are kept.
     */
    public boolean loadWithoutLock(Sandbox isb) {
        return loadFromDb(isb, false, false, false);
    }

    /**
     * Takes the category lock while loading. loadFromDb sets categoriesLocked when the remote get
     * succeeds.
     */
    public boolean loadWithLock(Sandbox isb) {
        return loadFromDb(isb, true, false, true);
    }

	/**
	 * Merges the report headers changed since the last known generation into the given list.
	 * 
	 * @param sandbox
	 * @param reports The report list that is the base of the updates
	 */
	public void refreshHeaders(Sandbox sandbox, LinkedNodeList reports) {
		// startGeneration remembers where this call began. The recursive resync below can then
		// tell whether it is already running a full reload.
		long startGeneration = generation;
		ArrayList updates = selectHeaders(sandbox, generation);
        System.out.println("***loadReportHeaders: "+updates.size());

		// Generation -1 means a full reload: the list is emptied, and the unfiltered header select
		// supplies every report again.
		if (generation == -1) {
			//things have changed.
			reports.clear();
		}

        if (updates!=null && updates.size() > 0) {
    		//Something changed or added. Merge.
    		reportsChanged = true;
    		// Maps each existing report's ID to the report. Existing objects are kept, so
    		// references held elsewhere stay valid.
    		HashMap indexTable = new HashMap();
    		
    		ListIterator li = reports.listIterator();
    		while(li.hasNext()) {
    			MasterReport oo = (MasterReport)li.next();
    			indexTable.put(new Long(oo.getId()), oo);
    		}
    		Iterator ui = updates.iterator();
    		while(ui.hasNext()) {
    			ReportHeaderObject rho = (ReportHeaderObject)ui.next();
                MasterReport newO = rho.report;
                if (newO != null) {
    			    newO.loadedVersion = rho.generation;
                }
                
    			// A header that fails to deserialise makes the whole list resync from scratch
    			// once. When this refresh started with generation -1, the header is simply skipped
    			// so the recursion cannot repeat.
    			if (newO == null) {
    				//Something went wrong here. Force a full resync by invalidating the generation number.
    				if (startGeneration > -1) {
    					generation = -1;
    					refreshHeaders(sandbox, reports);
    					return;
    				}
    			}
    			else {
    				// An existing report that is checked out takes the new state through
    				// copyStateFrom. An existing report that is not checked out is kept as it was.
    				// A header with an unknown ID is added.
    				newO.resolveDataset(sandbox);
    				MasterReport oldO = (MasterReport)indexTable.get(new Long(newO.getId()));
    				if (oldO!=null) {
    					if (oldO.isCheckedOut()) {
    						//Copy the newly loaded state into the old report.
    						oldO.copyStateFrom(newO);
    					}
    				}
    				else {
    					//No old version of this report found.  Add the updated version.
    					indexTable.put(new Long(newO.getId()), newO);
    				}
    			}
    			// generation ends as the highest generation among the headers read. Headers that
    			// failed to load still raise it.
    			if (rho.generation > generation) {
    				generation = rho.generation;
    			}
    		}
    		
    		//rebuild the array
    		reports.clear();
    		reports.addAll(indexTable.values());
    		
            Collections.sort( reports,
            new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                	// Comparing the double difference keeps fractional zooms apart. For example,
                	// 1.5 against 1.0 gives 0.5 and sorts after, where casting to int would call
                	// them equal.
                	double i = ((MasterReport)o1).zoom - ((MasterReport)o2).zoom;
                    if ( i<0 ) return -1;
                    if ( i>0 ) return 1;
                    return 0;
                }
            }
            );
        }
	}

    /**
     * Filled by snapshotReports and consumed by updateReports, which removes matched entries and
     * clears the rest. updateReports must run after snapshotReports.
     */
    private HashMap reportsById = null;

    public void resetGeneration() {
        generation = -1;
    }

    // Remembers the reports of the current configuration by ID for updateReports().
    public void snapshotReports() {
        // Resetting the generation makes loadCleanCopy empty the list and reload every header
        // rather than only newer ones.
        generation = -1;

        Sandbox is = Util.getSandbox();
        // load the current reports of the current configuration
        loadCleanCopy(is);

        LinkedNodeList reports = getReports();
        reportsById = new HashMap(reports.size());
		Iterator it = reports.iterator();
		while(it.hasNext()) {
			MasterReport r =(MasterReport)it.next();
            reportsById.put(new Long(r.getId()), r);
		}
    }

    /**
     * Each report now loaded is matched by ID against the snapshot. A newer matching report has
     * its state copied into the snapshot object, is loaded fully if needed and set to state 3. A
     * report with no snapshot match is loaded and set to state 2. Snapshot reports that matched
     * nothing are set to state 4. Every report not in state 1 is then saved unlocked, and reports
     * whose saved DB state comes back as 4 are dropped from the list.
     */
    public void updateReports(ProgressDialog pd) throws ExtException {
        // Resyncs the snapshot reports with the reports
        // loaded from a different configuration
        Sandbox is = Util.getSandbox();
        pd.setMessage(MasterReport.bundle.getString("Updating_reports"));

        LinkedNodeList oldReports = new LinkedNodeList();
        LinkedNodeList nrs = getReports();

        if (nrs != null && nrs.size() > 0) {

            Iterator it = nrs.iterator();

            // The sandbox carries the current user's and group's tokens only while the reports are
            // resolved and loaded below. They are cleared again after the loop.
            is.userToken = Client.getUser().getUserToken();
            is.groupToken = Client.getUser().getGroupToken();

            while(it.hasNext()) {
                MasterReport nr = (MasterReport)it.next();
                if (nr!=null) {
                    nr.resolveDataset(is);

                    MasterReport oo = (MasterReport)reportsById.get(new Long(nr.getId()));
                    if (oo!=null) {
                        // The snapshot object is kept even when the loaded version is not newer.
                        // It is just removed from the map and placed in the new list.
                        if (nr.getLoadedVersion()>oo.getLoadedVersion()) {
                            oo.copyStateFrom(nr);
                            if (oo.needsReload || oo.isSkeleton()) {
                                oo.load3(is, false);
                            }
                            oo.setState(3);
                            
                    	}
                        reportsById.remove(new Long(oo.getId()));
                        oldReports.add(oo);
                    }
                    else {
                    	nr.load3(is, false);
                    	nr.setState(2);
                        oldReports.add(nr);
                    }
                }
            }

            is.userToken = null;
            is.groupToken = null;
        }
        // Sorting happens before the unmatched snapshot reports are appended, so those always end
        // up last whatever their zoom.
        Collections.sort(oldReports,
                         new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                double i = ((MasterReport)o1).zoom -
                           ( (MasterReport) o2).zoom;
                if (i < 0) {
                    return -1;
                }
                if (i > 0) {
                    return 1;
                }
                return 0;
            }
        });

		Iterator it = reportsById.values().iterator();
		while(it.hasNext()) {
			MasterReport oo =(MasterReport)it.next();
			oo.setState(4);
            oldReports.add(oo);
		}

        setReports(oldReports);

        // save all changes
        it = getReports().iterator();
        MasterReport oo;
        while( it.hasNext() ) {
            oo = (MasterReport)it.next();

            if ( oo.state != 1 ) {
                pd.setMessage(MessageFormat.format(MasterReport.bundle.getString("Updating_report_x"),
                                        new Object[] {oo.getTitleText()}));

                PersistentObject ro = new MasterReportObject(
                        oo,
                        oo.getLoadedVersion());
                ro.setDBstate(oo.getState());

                // A failed save leaves the report in the list with its state unchanged.
                boolean ok1 = saveObject(ro, true);
                if (ok1) {
                    if ( ro.getDBstate() == 4 ) {
                        // The database has removed the report, we must too.
                        it.remove();
                    }
                    else {
                        oo.setState(ro.getDBstate());
                    }
                }
            }
        }
        reportsById.clear();
    }
    
    /**
     * Walks the list in order. Reports that are not checked out are held on a stack until the next
     * checked-out report. Each gap is then filled with evenly spaced zooms between the previous
     * checked-out zoom L and the next one Z, using diff = (Z - L) / (k + 1) for k held reports.
     * For example, with L = 2, Z = 5 and held reports A then B, diff is 1: B is popped first and
     * gets 4, and A gets 3.
     */
    public void renumberOrder() {
        // Reports that are not checked out get order values spread between
        // the checked out reports around them.
        Stack checkedOut = new Stack();
        Iterator it = getReports().iterator();
        MasterReport r;
        double lastZoom = 0;
        while(it.hasNext()) {
            r = (MasterReport)it.next();
            if (r.isCheckedOut()) {
                if (!checkedOut.isEmpty()) {
                    double newZoom = r.zoom;
                    double diff = (newZoom - lastZoom)/(double)(checkedOut.size() + 1);
                    double zoom = newZoom;
                    zoom -= diff;
                    MasterReport r2;
                    while(!checkedOut.isEmpty()) {
                        r2 = (MasterReport)checkedOut.pop();
                        r2.zoom = zoom;
                        zoom -= diff;
                    }
                }
                lastZoom = r.zoom;
            }
            else {
                checkedOut.push(r);
            }
        }
        
        // Fix up anything left.
        while(!checkedOut.isEmpty()) {
            r = (MasterReport)checkedOut.pop();
            r.zoom = lastZoom + checkedOut.size() + 1.0;
        }
    }

    /**
     * Highest stored generation this list has seen. -1 makes the next header refresh fetch
     * everything.
     */
    public long generation = -1;


    /**
     * Loads the category object (with the lock if requested), sets categories and datasets, merges
     * report headers newer than the known generation, falls back to the default report list when
     * nothing was loaded, and validates. Returns false only when the remote get fails. Any
     * exception is reported and swallowed, and validation still runs.
     */
    private boolean loadFromDb(
            Sandbox isb, boolean requestLock,
            boolean strictValidation,
            boolean buildDatasets) {
        // This flag only decides whether dataset dirty flags and the list undo history are cleared
        // first. The datasets are rebuilt from the category object further down in every case.
        if (buildDatasets) {
    		markDatasetsClean();
    	}

        // Both branches require that the category lock is not already held when a load starts.
        if ( requestLock ) {
            Verify.check(!categoriesLocked, "Should not be requesting the category lock when we already have it.");
		}
		else {
            Verify.check(!categoriesLocked, "Should not be requesting clean copy when we have the lock.");
		}

        cleanCopyNeeded = false; //This variable has been used, reset it.
        
        try {
        	loadComplete = false;
        	
        	ReportCategoryObject rco = new ReportCategoryObject();
            
			// Returning here skips validation, and the finally block still restores loadComplete.
			if ( !rco.remoteGet(isb, requestLock) ) return false;
			
            // A stored category generation newer than the known one marks the list as changed
            // before the headers are merged.
            if (rco.generation>generation) {
            	reportsChanged = true;
            }

            categoryState = rco.state;
            if (requestLock) {
            	categoriesLocked = true;
            }
			if (rco.categoryList!=null) {
                setCategories(rco.categoryList.toArray());
			}
			else {
                setCategories(defaultCategories());
			}
            
            buildDatasets(rco.datasetList);
            
            // Headers are refreshed with the old generation, before it is raised to the category
            // object's generation below, so headers between the two are still read.
            refreshHeaders(isb, getReports());
            if ( rco.generation > generation) {
                generation = rco.generation;
            }
            System.out.println( "RefreshReports reportList: " + reports.size());
        }
        catch (Exception ignored) {
            Verify.reportException(ignored, "Problems loading reports.  Ignored.");
        }
        finally {
        	loadComplete = true;
        }

        // An empty or missing list is replaced by the default empty list, and the datasets are
        // rebuilt as the predefined ones only, dropping any user datasets set above.
        if (getReports()==null || getReports().size() < 1) {
            setReports(DefaultReports.emptyList(isb));
            buildDatasets((LinkedNodeList)null);
        }
        validateAll(isb, strictValidation);
		return true;
    }
    
    public void validate(Sandbox isb) {
    	validateAll(isb, false);
    }
    
    /**
     * Resolves every dataset's fields against the sandbox, loads each report's context through one
     * shared ContextProvider, and registers each report with its dataset. A non-strict run shows
     * the collected errors under a localized title and leaves valid false. A strict run sets valid
     * to ctx.hasErrors().
     */
    public void validateAll(Sandbox isb, boolean strictValidation) {
    	if (datasets!=null) {
	    	for(int i=0; i<datasets.length; i++) {
	    		datasets[i].resolveFields(isb);
	    	}
    	}
    	MasterReport.ContextProvider ctx = new MasterReport.ContextProvider();
        Iterator it = getReports().iterator();
        while(it.hasNext()) {
            MasterReport r = (MasterReport)it.next();
            r.loadContext(isb, ctx);
            if (r.getDataset()!=null) {
                r.getDataset().addReport(r);
            }
        }
    	if (!strictValidation) {
	        ctx.flushErrors(MasterReport.bundle.getString("Report_validation_Errors"));
			valid = false;
		}
		else {
			valid = ctx.hasErrors();
		}
    }
    
    /**
     * Marks the import as skipped until options are chosen. A clean copy is requested before the
     * next import only when this list does not hold the category lock.
     */
    public void resetImportOptions() {
		cfgSkipped = true;
		duplicateNameAction = -1;
		lockedReportAction = -1;

		cfgOptionsChosen = false;
		cleanCopyNeeded = !categoriesLocked;
    }
    
    /**
     * Maps import choice 28 to duplicateNameAction: 1 gives 1, 4 gives 2, and anything else gives
     * 0. It maps the reserve choice to lockedReportAction: 5 gives 1, 7 gives 2, and anything else
     * gives 0.
     */
    public void applyImportOptions(ConfigImportDialog.ConfigImportOptions importOptions) {
		cfgSkipped = false;

        duplicateNameAction = 0;
        if (importOptions.getChoice(28) == 1) {
        	duplicateNameAction = 1;
        }
        else if (importOptions.getChoice(28) == 4) {
        	duplicateNameAction = 2;
        }

        lockedReportAction = 0;
        if (importOptions.getReserveChoice() == 5) {
        	lockedReportAction = 1;
        }
        else if (importOptions.getReserveChoice() == 7) {
        	lockedReportAction = 2;
        }
        
        cfgOptionsChosen = true;
    }

    /**
     * Adds the imported report to the list, replacing or renaming on name clashes.
     * @param cfgLoadInfo
     * @param report
     * @param okToReplace
     * @return the report now in the list, or null if the import was skipped
     */
    public MasterReport importReport(CFGLoadInfo cfgLoadInfo, MasterReport report, boolean okToReplace) {
    	// Runs once per import: it reloads the list when a clean copy is needed or no categories
    	// are loaded, and shows the options dialog. A failed reload marks the import skipped and
    	// returns null.
    	if (!cfgOptionsChosen) {
    		if (cleanCopyNeeded || getCategories()==null) {
            	if (!reloadAll(cfgLoadInfo.sandbox)) {
                    cfgSkipped = true;
            		return null;
            	}
            	cleanCopyNeeded = false;
            }
    		ReportCFGOptionsDlg dlg = new ReportCFGOptionsDlg();
    		dlg.show();
    		cfgOptionsChosen = true;
    	}
		if (cfgSkipped) {
			return null;
		}

		// Realize user's options.
		boolean hasReportRights = Client.getCurrentUserRights().hasLicenseRight(14);
		switch(lockedReportAction) {
		case 0:
			report.shared = false;
			break;
		case 1:
			report.shared = true;
			break;
		case 2:
			report.shared = report.shared && hasReportRights;
			break;
		}

		//
		// Handle duplicate names.
		//
		if (duplicateNameAction==2) {
			// Add new
			return addReport(Client.getMainFrame(), cfgLoadInfo.sandbox, report);
		}
		else {
			// Replace existing
			// Find an existing version.
            Iterator c = getReports().iterator();
			while(c.hasNext()) {
				MasterReport oldR = (MasterReport)c.next();
                // Only the first report with a matching name is handled. The loop ends after it,
                // either by returning or at the break after renaming.
                if (Util.namesMatch(oldR.getTitleText(), report.getTitleText())) {
                	// Names match.
                	int action = duplicateNameAction;
                	// Replacing a report the sandbox already holds, without okToReplace, goes
                	// ahead only when import choice 1001 is 2. Even then the import is renamed
                	// instead of replacing.
                	if (duplicateNameAction==1 && !okToReplace && cfgLoadInfo.sandbox.contains((Object) oldR)) {
						if (cfgLoadInfo.importOptions.getChoice(1001) != 2) {
                            return null;
						}
						action = 0;
                    }
                	// Without license right 14, a shared report with the same name is never
                	// replaced. The user either accepts a rename or the import is dropped.
                	if (duplicateNameAction==1 && !hasReportRights) {
                		// Can't replace shared reports unless we have the
						// permissions.
						if (oldR.isShared()) {
                            if (MessageDialog.confirm( MessageFormat.format(MasterReport.bundle.getString("_0_has_the_same_name_as_a"), new Object[] {report.getTitleText()}),
                                    MasterReport.bundle.getString("Duplicate_report")) != JOptionPane.OK_OPTION) {
                                return null;
                            }
                            action = 0;
                        }
					}
                	if (action==1) {
                		// Replace
                		if (oldR.reloadFrom(cfgLoadInfo.sandbox, report)) {
                            reportsChanged = true;
                			return oldR;
                		}
                        if (MessageDialog.confirm( MessageFormat.format(MasterReport.bundle.getString("_0_has_the_same_as_locked"), new Object[] {report.getTitleText()}),
                                MasterReport.bundle.getString("Locked_report")) != JOptionPane.OK_OPTION) {
                                return null;
                        }
                        action = 0;
                	}
                	// Add New.

                	// Make up a name not currently in use.
                	boolean nameTaken = true;
                	String newName = "";
                	int numAttempts = 1;
                	// Tries the title plus the localized "new" suffix, then the same with 2, 3 and
                	// so on. For a title "Plan" the candidates are Plan+suffix, Plan+suffix+"2",
                	// Plan+suffix+"3", until no report matches.
                	while(nameTaken) {
                		newName = report.getTitleText() + MasterReport.bundle.getString("new") + ( numAttempts>1 ? Long.toString(numAttempts) : "");
                		numAttempts++;
                		nameTaken = false; // Assume good until proven otherwise.
                		// Make sure there is no conflicts.
                        Iterator checkIt = getReports().iterator();
                		while(checkIt.hasNext()) {
                			MasterReport oldReport2 = (MasterReport)checkIt.next();
                            if (Util.namesMatch(oldReport2.getTitleText(), newName)) {
                				nameTaken = true;
                				break;
                			}
                		}
                	}
                	// Change the title of the import then add.
                	report.setTitleText(newName);
                	break;
                }
            }
		}

		// -- At this point, its ok to add the report.
		report.setState(2);
		report.markNew();
		getReports().add(report);
        reportsChanged = true;
		return report;
    }

    /**
     * Looks for a report with the same name and lets the user replace it, rename the new one or
     * cancel. If there is no name clash, it looks for one with the same ID and offers replace, add
     * new or cancel. Returns the existing report when one was replaced, the added report
     * otherwise, or null when cancelled.
     */
    public MasterReport addReport(Component dialogOwner, Sandbox isb, MasterReport r) {
    	int matchIndex = 0;
        MasterReport matchingID = null;
    	MasterReport conflict = null;
    	MasterReport replaceReport = null;
    	int position = 0;
    	r.setState(2);
        r.shared = r.shared && Client.getCurrentUserRights().hasLicenseRight(14);

        // An ID of -1 is changed to Long.MIN_VALUE before any ID comparison.
        if (r.getId() == -1) {
            r.setId(Long.MIN_VALUE);
        }

        Iterator c2 = getReports().iterator();
    	search:
    	while(c2.hasNext()) {
    		MasterReport oldR = (MasterReport)c2.next();

			// Reports with other names are only checked for the same ID. The last such report
			// before a name clash is remembered.
			if (!Util.namesMatch(oldR.getTitleText(), r.getTitleText())) {
                if (oldR.sameIdAs(r)) {
                    matchingID = oldR;
                    matchIndex = position;
                }
                position++;
                continue;
            }
            int action;
            // A shared report with the same name cannot be replaced by an unshared one. Confirming
            // sets action 1, which is JOptionPane.NO_OPTION and leads to the rename path.
            if (oldR.isShared() && !r.isShared()) {
                if ( MessageDialog.showConfirm(dialogOwner, MessageFormat.format(MasterReport.bundle.getString("_0_has_the_same_name_as_a"), new Object[] {r.getTitleText()}), MasterReport.bundle.getString("Duplicate_report")) != JOptionPane.OK_OPTION) {
                    return null;
                }
                // There is a shared report with this name.  Just try to rename.
                action = 1;
            }
            else {
                action = 0;
                // Outside interactive use the action stays 0, which is OK_OPTION, so a replace is
                // tried. In the dialog, the chosen button index 0, 1 or 2 maps to replace, rename
                // or cancel, and closing it gives -1, which cancels.
                if (Util.isInteractive()) {
                    action = JOptionPane.showOptionDialog(dialogOwner,
                                                           MessageFormat.format(MasterReport.bundle.getString("_0_has_the_same_name_as_an"), new Object[] {r.getTitleText()}),
                                                           MasterReport.bundle.getString("Report"),
                                                           JOptionPane.YES_NO_CANCEL_OPTION,
                                                           JOptionPane.QUESTION_MESSAGE,
                                                           null,
                                                           new String[] {
                                                                MasterReport.bundle.getString("ReplaceButton"), 
                                                                MasterReport.bundle.getString("Rename"),
                                                                MasterReport.bundle.getString("CancelButton")
                                                              },
                                                           MasterReport.bundle.getString("ReplaceButton")
                                                           );
                }
            }
            switch (action) {
                case JOptionPane.OK_OPTION:
                    // Replace
                    if (oldR.reloadFrom(isb, r)) {
                        matchingID = null;
                        replaceReport = oldR;
                        break search;
                    }
                    if (MessageDialog.showConfirm(dialogOwner,
                                        MasterReport.bundle.getString("That_report_is_currently_locked_1"), 
                                        MasterReport.bundle.getString("Report_Locked")) != JOptionPane.OK_OPTION) {
                        return null;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    break;
            	default:
            		return null;
            }
            // Rename
            String newName = r.getTitleText();
            boolean nameTaken = true;
            // Asks again until the name matches no report. Cancelling the dialog (a null value)
            // drops the whole add.
            while(nameTaken) {
                SingleInputDialog nameDlg = new SingleInputDialog(
                        Client.getMainFrame(),
                        MasterReport.bundle,
                        "Rename_Report",
                        "What_is_the_new_name_for_the",
                        newName);
                nameDlg.setHelpPage(null);
                nameDlg.show();
                newName = nameDlg.getValue();
                if (newName==null) {
                    return null;
                }
                nameTaken = false;
                Iterator checkIt = getReports().iterator();
                while(checkIt.hasNext()) {
                    if (Util.namesMatch(((MasterReport)checkIt.next()).getTitleText(), newName)) {
                        MessageDialog.showWarning( MasterReport.bundle,
                                "That_name_is_already_being");
                        nameTaken = true;
                        break;
                    }
                }
            }
            r.setTitleText(newName);
            if ( !r.sameIdAs(oldR) && matchingID == null ) {
                // Skip ahead to the next report with the same ID.
                while(c2.hasNext() && !r.sameIdAs((MasterReport)c2.next())) {
                }
            }
            else {
        		// After a rename, the ID prompt is skipped when the clashing report shared the ID
        		// or an ID match was already remembered.
        		matchingID = null;
            }
            break;
    	}

        // Reached only when no name-clash replacement happened. Choosing Add new keeps the new
        // report alongside the one with the same ID.
        if (matchingID != null) {
            int action;
            if (matchingID.isShared() && !r.isShared()) {
                if ( MessageDialog.showConfirm(dialogOwner, MasterReport.bundle.getString("Your_new_report_has_the_same"), MasterReport.bundle.getString("Duplicate_ID")) != JOptionPane.OK_OPTION) {
                    return null;
                }
                action = 1;
            } else action = JOptionPane.showOptionDialog(dialogOwner,
                                                       MessageFormat.format(MasterReport.bundle.getString("Report_0_has_the_same_ID"), new Object[] {r.getTitleText(), matchingID}),
                                                       MasterReport.bundle.getString("Report"),
                                                       JOptionPane.YES_NO_CANCEL_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE,
                                                       null,
                                                       new String[] {
                                                            MasterReport.bundle.getString("ReplaceButton"), 
                                                            MasterReport.bundle.getString("Add_NewButton"),
                                                            MasterReport.bundle.getString("CancelButton")
                                                          },
                                                       MasterReport.bundle.getString("ReplaceButton")
                                                       );
            switch (action)
            {
                case JOptionPane.OK_OPTION:
                    // Replace
                    if (matchingID.reloadFrom(isb, r)) {
                        replaceReport = matchingID;
                        break;                            
                    }
                    if (MessageDialog.showConfirm(dialogOwner,
                                        MasterReport.bundle.getString("That_report_is_currently_locked_"), 
                                        MasterReport.bundle.getString("Add_Report_Confirm")) == JOptionPane.OK_OPTION) {
                        break;
                    }
                    return null;
                case JOptionPane.NO_OPTION:
                	break;
                default:
                    return null;
            }
        }

    	reportsChanged = true;

        // Only a report that replaced nothing is marked new and appended.
        if ( replaceReport == null ) {
            r.markNew();
            getReports().add(r);
		    return r;
        }
        else {
            return replaceReport;
        }
    }
    
    /**
     * Needs the category lock. It empties the category array, asks for a clean copy, and resets
     * the generation so the next header refresh reads everything.
     */
    public boolean resetCategories(Sandbox isb) {
    	if (ensureLoaded(isb)) {
		setCategories(new MasterReport.ReportCategory[0]);
		cleanCopyNeeded = true;
    		generation = -1;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Moves every report it may remove into the deleted list, where saveAll deletes it. Shared
     * reports stay when license right 14 is missing, with one warning for all of them. Checked-out
     * reports that cannot be checked out in the sandbox stay, with a message for each.
     */
    public void removeReports(Sandbox isb) {
    	boolean canRemoveShared = Client.getCurrentUserRights().hasLicenseRight(14);
		boolean notified = false;

		Iterator c2 = getReports().iterator();
        while(c2.hasNext()) {
            MasterReport r = (MasterReport)c2.next();
            if (!canRemoveShared && r.isShared()) {
            	// Shared reports cannot be removed without the rights; tell the user once.
            	if (!notified) {
            		notified = true;
					MessageDialog.showWarning( MasterReport.bundle,
                            "The_current_configuration");
            	}
            }
            else {
				// Test the report for checkability before allowing its removal.
				if (r.isCheckedOut()) {
					if (!r.canCheckOut(isb)) {
                        MessageDialog.showFormattedMessage(Client.getMainFrame(),
                                MasterReport.bundle,
                                "Report_0_is_locked_and_cannot",
                                new Object[] {r.getTitleText()});
						continue;
					}
				}
				c2.remove();
				getDeletedReports().add(r);
			}
		}
    }
    
    /**
     * Makes sure the lock is held, then merges the incoming categories into the current array. A
     * same index with a different name moves the old category to the first free bit. A same name
     * on another index counts as a match. Unmatched categories are appended. Report category bits
     * are remapped along the way.
     */
    public boolean mergeCategories(Sandbox isb, Object[] categories) {
        // See if we have the current category list.
        if (getCategories()==null) {
			if (!loadWithLock(isb)) {
				return false;
			}
        }
        else {
        	if (!ensureLoaded(isb)) {
        		return false;
        	}
        }
		
		// Merge the category lists and remap the bits if necessary.
		// Find which categories map to which bits.
		BitSet bits = new BitSet();
        int i;
		for(i=0; i< getCategories().length; i++) {
            MasterReport.ReportCategory rc = (MasterReport.ReportCategory)getCategories()[i];
            bits.set(rc.index);
		}
		for(i=0; i<categories.length; i++) {
            MasterReport.ReportCategory newRC = (MasterReport.ReportCategory)categories[i];
			bits.set(newRC.index);
		}
		// bits contains the union of all bits in either category list.
		
		// Find indexes and categories that already exist on both sides.
		int numNewCategories = 0;
		Object[] matches = new Object[categories.length];
		for(i=0; i< categories.length; i++) {
            MasterReport.ReportCategory newRC = (MasterReport.ReportCategory)categories[i];
			boolean maybeClash = false;
			for(int j=0; j< getCategories().length; j++) {
                MasterReport.ReportCategory oldRC = (MasterReport.ReportCategory)getCategories()[j];
				if (newRC.index==oldRC.index) {
					if (Util.namesMatch(newRC.getName(), oldRC.getName())) {
						// Match found.
						matches[i] = oldRC;
						break; // No need to test others.
					}
					else {
						// An index clash: move the old category to a free index.
						int newIndex = bits.nextClearBit(0);
						remapCategoryBit(oldRC.index, newIndex);
						bits.set(newIndex);
						oldRC.index = newIndex;
						maybeClash = true;
						if (matches[i]!=null) {
							// If we know there won't be anything else to find,
							// we're done here.
							break;
						}
					}
				}
				// No index match, but names match?  Maybe its on a different
                // index.
				else if (Util.namesMatch(newRC.getName(), oldRC.getName())) {
					matches[i] = oldRC;
					if (maybeClash) {
						// If we know there won't be anything else to find,
						// we're done here.
						break;
					}
				}
			}
			if (matches[i]==null) {
				numNewCategories++;
			}
		}

        int i2 = 0;
		if (numNewCategories>0) {
            // The array is grown once for all new categories. i2 marks the first free slot after
            // the old ones.
            Object[] newCategories = new Object[getCategories().length + numNewCategories];
			System.arraycopy(getCategories(), 0, newCategories, 0, getCategories().length);
			i2 = getCategories().length; // Where we need to start writing new cats.
			setCategories(newCategories);
		}
		for(i = 0; i< categories.length; i++) {
            MasterReport.ReportCategory rc = (MasterReport.ReportCategory)categories[i];
			// Does the new match what we already have?
            MasterReport.ReportCategory matchedRC = (MasterReport.ReportCategory)matches[i];
			if (matchedRC==null) {
				getCategories()[i2++] = rc;
			}
			else if (matchedRC.index != rc.index) {
				remapCategoryBit(matchedRC.index, rc.index);
			}
		}
		// i2 is 0 when nothing was appended. Otherwise every added slot must have been filled.
		Verify.check(i2==0 || i2==getCategories().length);
		return true;
	}

	/**
	 * Moves the category flag of every report that has the old bit set. A report that already had
	 * the new bit simply keeps it set.
	 */
	private void remapCategoryBit(int oldIndex, int newIndex) {
		MasterReport r;
		Iterator it = getReports().iterator();
		while(it.hasNext()) {
			r = (MasterReport)it.next();
			if (r.categories.get(oldIndex)) {
				r.categories.clear(oldIndex);
				r.categories.set(newIndex);
			}
		}
	}

    /**
     * Replaces the first report with the same ID in place, keeping its position, and then lets
     * every report update from it. A report with a new ID is only appended, with no propagation.
     */
    public void replaceOrAddReport(Sandbox is, MasterReport mr) {
    	boolean found = false;
		ExtListIterator it = getReports().extListIterator();
		it.reset();

		while (it.hasNext()) {
			MasterReport oo = (MasterReport)it.next();
			if (oo.getId() == mr.getId()) {
				it.set(mr);
				found = true;
				break;
			}
		}
        
		if (!found) {
			getReports().add(mr);
        	return;
		}
        
        propagateReport(is, mr);
    }

    /**
     * Every report in the list, including mr itself, is passed through propagateFrom.
     */
    public void propagateReport(Sandbox is, MasterReport mr) {
        Iterator it = MasterReportList.this.getReports().iterator();
        while(it.hasNext()) {
            MasterReport r = (MasterReport)it.next();

            r.propagateFrom(is, mr);
        }
    }

    /**
     * Linear search that returns the first report with this ID, or null.
     */
    public MasterReport getReportById(long id) {
        Iterator it = MasterReportList.this.getReports().iterator();
        MasterReport r;
        while(it.hasNext()) {
            r = (MasterReport)it.next();
            if (r.getId()==id) {
                return r;
            }
        }
        return null;
    }

    /**
     * Transient map from an old report ID (Long) to its current ID (Long). findReport and
     * findReportLocalized check it before any ID or name comparison.
     */
    public transient HashMap reportIdAliases;
    public MasterReport findReportById(long internalReportID) {
        return getReportById(internalReportID);
    }

    /**
     * Resolution order: the none report's ID returns the none report. Then an alias target present
     * in the list is returned. A report with both the ID and the title, ignoring case, returns at
     * once. Failing that, a report matched by name is preferred over one matched only by ID. Among
     * name matches, a later title match replaces an earlier one. A localizable-string match counts
     * only while no other name match is held.
     */
    public MasterReport findReport(long internalReportID, String reportName) {
        Iterator it;

        long oldId = internalReportID;
        if (oldId==MasterReport.getNoneReport().getId()) {
            return MasterReport.getNoneReport();
        }
        // reportIdAliases maps old report IDs to current ones.
        if (reportIdAliases!=null) {
            Long newId = (Long)reportIdAliases.get(new Long(oldId));
            if (newId!=null) {
                it = getReports().iterator();
                while(it.hasNext()) {
                    MasterReport r2 = (MasterReport)it.next();
                    if (r2.getId()==newId.longValue()) {
                        return r2;
                    }
                }
            }
        }
        
        MasterReport savedReport = null;
        MasterReport idMatch = null;
        MasterReport r;
        it = getReports().iterator();
        while(it.hasNext()) {
            r = (MasterReport)it.next();

            if (r.getId()==oldId) {
                if (r.getTitleText().equalsIgnoreCase(reportName)) {
                    // Name matches.
                    return r;
                }
                idMatch = r;
            }
            else if (r.getTitleText().equalsIgnoreCase(reportName)) {
                // Name matches.  Keep going in case they match perfectly.
                savedReport = r;
            }
            else if ( savedReport == null && r.getLocalizableString().matches(reportName) ) {
                // The title text may be translated while the localizable string is not.
                savedReport = r;
            }
        }
        
        if (savedReport!=null) {
        	return savedReport;
        }
        return idMatch;
    }
    
    /**
     * Like findReport but compares untranslated base names. An ID match is remembered only while
     * nothing is held, so a name match found later replaces it, while an ID match found after a
     * name match does not.
     */
    public MasterReport findReportLocalized(long oldId, LocalizableString reportName) {
        MasterReport savedReport;
        MasterReport r;

        if (oldId==MasterReport.getNoneReport().getId()) {
            return MasterReport.getNoneReport();
        }
        // reportIdAliases maps old report IDs to current ones.
        if (reportIdAliases!=null) {
            Long newId = (Long)reportIdAliases.get(new Long(oldId));
            if (newId!=null) {
                Iterator it = getReports().iterator();
                while(it.hasNext()) {
                    MasterReport r2 = (MasterReport)it.next();
                    if (r2.getId()==newId.longValue()) {
                        return r2;
                    }
                }
            }
        }

        savedReport = null;
        Iterator it = getReports().iterator();
        while(it.hasNext()) {
            r = (MasterReport)it.next();

            if (r.getId()==oldId) {
                // if ids are the same, compare un-translated names.
                if (r.getLocalizableString().getBase().equalsIgnoreCase( reportName.getBase() )) {
                    // Name matches.
                    return r;
                }
                if ( savedReport == null ) {
                    savedReport = r;
                }
            }
            else if (r.getLocalizableString().getBase().equalsIgnoreCase( reportName.getBase() )) {
                // Name matches.
                savedReport = r;
            }
        }
        return savedReport;
    }

    /** Whether a report of the name is in the list. */
    public boolean hasReport(String name) {
        return hasReportNamed(name);
    }

    /**
     * True on the first report whose title matches by Util.namesMatch. An empty list gives false.
     */
    public boolean hasReportNamed(String name) {
    	Iterator c = getReports().iterator();
		while(c.hasNext()) {
			MasterReport oldR = (MasterReport)c.next();
            if (Util.namesMatch(oldR.getTitleText(), name)) {
            	return true;
            }
    	}
    	return false;
    }    
        
	/**
	 * A generation above zero selects only headers stored with a greater generation. Zero or -1
	 * selects all headers. The result is never null, though it may be empty.
	 */
	public static ArrayList selectHeaders(Sandbox isb, long generation) {
		// Don't allow a null array to be returned.

		String clause = null;
		if ( generation > 0 ) {
			clause = "WHERE " + ReportTable.generationColumn.getFullName(isb.getDatabaseInfo()) +
				 " > " + Long.toString(generation);
		}

		ArrayList v = new ArrayList();
		PersistentObject.selectFromDB(isb, v, clause, ReportHeaderObject.class.getName());
		return v;
	}

	/**
	 * Takes the first matching row. Returns null when there is none or when its report object is
	 * null. Otherwise the report's loadedVersion is set from the row's generation.
	 */
	public static MasterReport selectHeaderById(Sandbox isb, long id) {
		MasterReport ret = null;
		String clause =
		  "WHERE " + ReportTable.internalIdColumn.getFullName(isb.getDatabaseInfo()) +
			" = " + Long.toString(id);

		ArrayList v = new ArrayList();
		PersistentObject.selectFromDB(isb, v, clause, ReportHeaderObject.class.getName());
		if (v != null && v.size() > 0) {
			ReportHeaderObject rho = (ReportHeaderObject)v.get(0);
			ret = rho.report;
			if (ret == null) {
				return null;
			}
			ret.loadedVersion = rho.generation;
			return ret;
		} else {
			return null;
		}
	}
    
    /**
     * Selects the header remotely with the lock flag set, and ends the select even when reading
     * the record throws. A report locked by the current user gets state 3. Otherwise it gets state
     * 1 and the user sees who holds the lock. Every Throwable is reported and yields null.
     */
    public static MasterReport lockReportById(Sandbox isb, long id) {
        try {
            String clause = "WHERE " + ReportTable.internalIdColumn.getFullName(isb.getDatabaseInfo()) + " = " + Long.toString(id);

            ServletConnection servlet = PersistentObject.beginRemoteSelect(
                    Client.getSessionData(),
                    Client.getDBReqHeader(),
                    ReportHeaderObject.class.getName(),
                    clause,
                    true, // lock
                    null);

            ReportHeaderObject ro;
            try {
                ro = (ReportHeaderObject)PersistentObject.getNextRemoteRecord(servlet);
            }
            catch (Throwable t) {
                PersistentObject.endRemoteSelect(servlet);
                throw t;
            }

            ArrayList errList = PersistentObject.endRemoteSelect(servlet);
            // Errors the servlet gathered during the select are turned into a single ExtException,
            // which the outer catch reports.
            if (!errList.isEmpty()) {
                throw new ExtException(ServletError.errListToString(errList, true, true));
            }

            if (ro==null) {
                return null;
            }

            if (ro.isLockedByCurrentUser()) {
                ro.report.setState(3);
            }
            else {
                String userName = ro.getLockHoldingUserName();
                if (userName==null) {
                    userName = "";
                }
                ro.report.setState(1);
                MessageDialog.showMessage(MessageFormat.format(MasterReport.bundle.getString("Report_is_currently_locked"), new Object[] {userName}), JOptionPane.WARNING_MESSAGE);
            }
            ro.report.loadedVersion = ro.generation;
            ro.report.resolveDataset(isb);
            return ro.report;
        }
        catch(Throwable x) {
            ErrorProcessing.reportWithContext(x, "Problems getting lockable record.");
        }
        
		return null;
	}

    /**
     * Row mapping for a report header: ID, internal lock, generation and header object, each bound
     * to its ReportTable column. saveAll writes it for skeleton reports and reports that need a
     * reload, and the select methods read it.
     */
    public static class ReportHeaderObject extends PersistentObject {
        public MasterReport report;
        public long reportId;
        public long generation;
        public long internalLockValue;

        public ReportHeaderObject() {
        }

        public long getReportId() {
        	return reportId;
        }

        public MasterReport getReport() {
        	return report;
        }

        @Override
        public long getInternalLock() {
            return internalLockValue;
        }

        @Override
        public void setInternalLock(long id) {
            internalLockValue=id;
        }

        /**
         * Stores an edit copy of the report, carrying over the source report's state, so the saved
         * object does not share the caller's report instance.
         */
        public ReportHeaderObject(MasterReport r, long generation) {
        	this.reportId = r.getId();
        	this.generation = generation;
        	this.report = r.copyForEdit();
            this.report.setState(r.getState());
		}

        @Override
		public void processColumns(ProcessColControl pc) throws DBInterfaceException {
			// processColumn returns the value to keep for each column. Only the ID column passes
			// true as its last argument.
			reportId = processColumn(pc, ReportTable.internalIdColumn, reportId, true);
			setInternalLock(processColumn(pc, ReportTable.internalLockColumn, getInternalLock(), false));

            generation = processColumn(pc, ReportTable.generationColumn, generation, false);

			report = (MasterReport) processColumn(pc, ReportTable.reportHeaderObjColumn, report, false);
		}
    }

    /**
     * Unlock writes lock 0, and any other save writes the current person's ID as the lock. When
     * the lock is kept and the database state comes back as 1, it is changed to 3. Returns whether
     * POSaver reported success.
     */
    public static boolean saveObject(PersistentObject ro, boolean unlock) {
        if (unlock) {
            ro.setInternalLock(0);
        }
        else {
            ro.setInternalLock(Client.getCurrentPerson().getPersonID());
        }
        POSaver saver = new POSaver(ro);
        saver.save();
        if (!unlock) {
        	if (ro.getDBstate()==1) {
        		ro.setDBstate(3);
        	}
        }
        return saver.isSucceeded();
    }
}
