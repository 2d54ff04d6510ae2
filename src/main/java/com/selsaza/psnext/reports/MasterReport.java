package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.spreadsheet.GridInfoFieldProvider;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoList;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.Slot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.io.Serializable;
import java.util.Collections;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.BoxLayout;

/**
 * A report: its title, categories, data set and the generators (tables, graphs, grids ...) laid
 * out on its page. The report list keeps one per stored report; the blob of a report row holds it
 * serialized.
 */
public class MasterReport implements Externalizable, Comparable, LocalizableStringProvider, SerializableReferenceProvider, PagePrinter.PageSetupOwner {

    public static final long serialVersionUID = 1L;

    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.MasterReport");

    public static final Log log = Log.getLoggerFor(MasterReport.class);

    /** The bundle under the short name the template setup uses. */
    public static final ResourceBundle a = bundle;

    /** States: 1 locked by another user, 2 new (never stored), 3 checked out (lock held), 4 stored. */
    public int state = 2;

    public long id = -1;
    private LocalizableString title = new LocalizableString("");
    private String description = "";
    /** Categories of the report, one bit per category index. */
    public BitSet categories = new BitSet();
    public boolean shared = false;
    /** Order of the report in a displayed list. */
    public int flags = 0;
    /** Position of the report in the stored list. */
    public double zoom = 0;
    public long loadedVersion = 0;
    public boolean stale = false;
    public boolean needsReload = false;
    public boolean saved = false;
    /** A locked layout keeps each block at its extent. */
    public boolean locked = false;
    /** Whether collectUserData takes every field of the report or only the editable ones. */
    public boolean dataScope = false;

    private PageSetupPreference pageSetup;
    private ReportDataset dataset;
    private long datasetId = -1;
    public transient ReportDataset cachedDataset;

    /** Bits over the data set's field array: the fields this report uses. */
    private BitSet fieldBits = new BitSet();
    public int fieldCount = 0;
    private transient Field[] fieldArray;
    private transient Set usedFields;

    /** Generators of the report; null while only the skeleton (title, categories) is loaded. */
    private LinkedNodeList<ReportGenerator> generators = new LinkedNodeList<ReportGenerator>();
    /** Design components built for the generators by the design panel. */
    public transient LinkedNodeList generatorCache = new LinkedNodeList();
    /** Ids of the reports this one is embedded in, outermost first (guards against recursion). */
    private LinkedList ancestors = new LinkedList();
    private transient ExtUndoManager undoManager;
    /** The loop map buildLoopMap fills, kept (and filled further) until resetLoopMap/releaseLoopMap. */
    private transient Map loopMap;

    private static MasterReport noneReport;
    private static MasterReport defaultReport;

    public MasterReport() {
    }

    public MasterReport(String name) {
        this();
        setTitleText(name);
    }

    public MasterReport(long id) {
        this();
        this.id = id;
    }

    public MasterReport(long id, String name) {
        this(name);
        this.id = id;
    }

    /** A report with the given id and title, its blocks kept at their pixel extents or not (forms are). */
    public MasterReport(long id, String name, boolean locked) {
        this(id, name);
        this.locked = locked;
    }

    /**
     * A copy of the source report, generators included (loaded first when only its skeleton is
     * held), as a new report.
     */
    public MasterReport(Sandbox sandbox, MasterReport source) {
        this();
        source.getGenerators(sandbox);
        title = new LocalizableString(source.title);
        description = source.description;
        categories = (BitSet) source.categories.clone();
        shared = source.shared;
        locked = source.locked;
        pageSetup = source.pageSetup;
        dataset = source.dataset;
        datasetId = source.datasetId;
        copyGenerators(source);
        markNew();
    }

    // ------------------------------------------------------------------ short names (template setup)

    /** Sets the report's title. */
    public void a(LocalizableString title) {
        this.title = title;
    }

    /** Adds a part to the report. */
    public void addGenerator(Sandbox sandbox, ReportGenerator generator) {
        addGenerator(generator);
    }

    /** Resolves the report's parts in the context. */
    public void resolveParts(Sandbox sandbox, ContextProvider cp) {
        loadContext(sandbox, cp);
    }

    // ------------------------------------------------------------------ identity

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInternalId() {
        return id;
    }

    public Long getReportId() {
        return Long.valueOf(id);
    }

    public boolean sameIdAs(MasterReport other) {
        return other != null && other.id == id;
    }

    public String getTitleText() {
        return title == null ? null : title.toString();
    }

    public void setTitleText(String text) {
        if (title == null)
            title = new LocalizableString(text);
        else
            title.setValue(text);
    }

    public LocalizableString getTitle() {
        return title;
    }

    public String getName() {
        return getTitleText();
    }

    public LocalizableString getLocalizableString() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return getTitleText();
    }

    /** Reports sort by title, ignoring case. */
    public int compareTo(Object o) {
        String a = getTitleText();
        String b = o instanceof MasterReport ? ((MasterReport) o).getTitleText() : String.valueOf(o);
        if (a == null)
            a = "";
        if (b == null)
            b = "";
        return a.compareToIgnoreCase(b);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getLoadedVersion() {
        return loadedVersion;
    }

    /** Forgets the stored identity so the report is saved as a new one. */
    public void markNew() {
        id = -1;
        state = 2;
        loadedVersion = 0;
        saved = false;
    }

    /**
     * Whether the stored report is checked out of this client (state 1): not locked for it, so a
     * change is saved only after refreshLock took the lock again (see MasterReportList.saveAll).
     */
    public boolean isCheckedOut() {
        return state == 1;
    }

    /** A report locked by someone else cannot be checked out: takes the lock when it can. */
    public boolean canCheckOut(Sandbox sandbox) {
        return refreshLock(sandbox);
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSkeleton() {
        return generators == null;
    }

    public boolean hasCategory(ReportCategory category) {
        return category != null && (category.index == 0 || categories.get(category.index));
    }

    public void setCategory(ReportCategory category, boolean on) {
        if (category == null)
            return;
        if (on)
            categories.set(category.index);
        else
            categories.clear(category.index);
    }

    public PageSetupPreference getPageSetupPreference() {
        return pageSetup;
    }

    /** The key the report's page set-up is stored under ("RP" keeps it apart from other owner kinds). */
    public Object getOwnerKey() {
        return "RP" + id;
    }

    public void setPageSetup(PageSetupPreference pageSetup) {
        this.pageSetup = pageSetup;
    }

    public ExtUndoManager getUndoManager() {
        if (undoManager == null)
            undoManager = new ExtUndoManager(this);
        return undoManager;
    }

    /** Whether the report has changes that its undo history can still undo or redo. */
    public boolean isModified() {
        return undoManager != null && (undoManager.canUndo() || undoManager.canRedo());
    }

    /** Records the report's properties so that a change of them can be undone. */
    public void recordPropertiesUndo() {
        getUndoManager().addEdit(new UndoObjectEdit(new PropertiesChanger(this), "Report_Properties"));
    }

    /** Reads and writes the title, description, categories and sharing of a report for undo. */
    static class PropertiesChanger implements UndoObjectEdit.ObjectChanger {
        private final MasterReport report;

        PropertiesChanger(MasterReport report) {
            this.report = report;
        }

        public Object get(int index) {
            return new Object[] { report.getTitleText(), report.description, report.categories.clone(), Boolean.valueOf(report.shared) };
        }

        public void set(int index, Object value) {
            Object[] v = (Object[]) value;
            report.setTitleText((String) v[0]);
            report.description = (String) v[1];
            report.categories = (BitSet) v[2];
            report.shared = ((Boolean) v[3]).booleanValue();
        }
    }

    /** Renames the report (a grid edit); returns whether the name changed. */
    public boolean rename(Sandbox sandbox, Object value) {
        String name = value == null ? "" : value.toString().trim();
        if (name.length() == 0 || name.equals(getTitleText()))
            return false;
        recordPropertiesUndo();
        setTitleText(name);
        stale = true;
        return true;
    }

    // ------------------------------------------------------------------ the none and default reports

    /** The place holder shown when no report is chosen. */
    public static synchronized MasterReport getNoneReport() {
        if (noneReport == null) {
            noneReport = new MasterReport(Long.MIN_VALUE + 1, bundle.getString("None"));
            noneReport.state = 4;
        }
        return noneReport;
    }

    public static void setNoneReportTitle(String text) {
        getNoneReport().setTitleText(text);
    }

    /** The empty report shown before any report is chosen. */
    public static synchronized MasterReport defaultReport() {
        if (defaultReport == null)
            defaultReport = createDefault();
        return defaultReport;
    }

    public static MasterReport createDefault() {
        MasterReport r = new MasterReport(bundle.getString("NewReportName"));
        return r;
    }

    // ------------------------------------------------------------------ check out and load

    /** Checks the report out of this client: releases the lock it holds (state 3) on the report. */
    public static boolean checkOut(MasterReport report) {
        if (report == null || report.state != 3)
            return report != null;
        new MasterReportObject(report, -1).unlock();
        report.state = 1;
        return true;
    }

    /**
     * Loads the report again from the data base when it is checked out, so its properties can be
     * edited on a fresh copy; a report not checked out is returned as it is. When the load fails
     * the copy keeps the checked out state (the caller then leaves the edit).
     */
    public static MasterReport loadIfLocked(Sandbox sandbox, MasterReport report) {
        if (report == null || !report.isCheckedOut())
            return report;
        try {
            MasterReport loaded = MasterReportObject.getFromDB(sandbox, false, report.id, true, null);
            if (loaded != null)
                return loaded;
        } catch (Exception e) {
            ErrorProcessing.report(e);
        }
        return report.copyForEdit();
    }

    /** Locks a checked out report for this client again: loads it with the write lock; false when another holds it. */
    public boolean refreshLock(Sandbox sandbox) {
        if (!isCheckedOut())
            return true;
        try {
            MasterReport loaded = MasterReportObject.getFromDB(sandbox, true, id, true, null);
            if (loaded == null)
                return false;
            state = loaded.state;
            if (loaded.loadedVersion > loadedVersion) {
                copyGenerators(loaded);
                copyStateFrom(loaded);
            }
            return !isCheckedOut();
        } catch (Exception e) {
            ErrorProcessing.report(e);
            return false;
        }
    }

    /** Loads the full report (generators) when only the skeleton is held. */
    public void load3(Sandbox sandbox, boolean wlock) {
        try {
            MasterReport loaded = MasterReportObject.getFromDB(sandbox, wlock, id, true, null);
            if (loaded != null) {
                copyGenerators(loaded);
                copyStateFrom(loaded);
                needsReload = false;
            }
        } catch (Exception e) {
            ErrorProcessing.report(e);
        }
    }

    /** Takes over the stored content of another copy of this report; false when nothing changed. */
    public boolean reloadFrom(Sandbox sandbox, MasterReport source) {
        if (source == null || source == this)
            return false;
        title = new LocalizableString(source.title);
        description = source.description;
        categories = (BitSet) source.categories.clone();
        shared = source.shared;
        locked = source.locked;
        pageSetup = source.pageSetup;
        copyGenerators(source);
        resolveDataset(sandbox);
        stale = true;
        return true;
    }

    public void copyStateFrom(MasterReport source) {
        state = source.state;
        loadedVersion = source.loadedVersion;
        needsReload = source.needsReload;
        datasetId = source.datasetId;
        if (source.dataset != null)
            dataset = source.dataset;
    }

    /** A copy to store: the generators copied, the transient parts left out. */
    public MasterReport copyForEdit() {
        MasterReport copy = new MasterReport();
        copy.id = id;
        copy.title = new LocalizableString(title);
        copy.description = description;
        copy.categories = (BitSet) categories.clone();
        copy.shared = shared;
        copy.flags = flags;
        copy.zoom = zoom;
        copy.locked = locked;
        copy.pageSetup = pageSetup;
        copy.dataset = dataset;
        copy.datasetId = dataset != null ? dataset.getId() : datasetId;
        copy.fieldBits = (BitSet) fieldBits.clone();
        copy.fieldCount = fieldCount;
        copy.state = state;
        copy.loadedVersion = loadedVersion;
        copy.copyGenerators(this);
        return copy;
    }

    /** A working copy of the report to fill with another object's data. */
    public MasterReport duplicate() {
        MasterReport copy = copyForEdit();
        copy.ancestors = new LinkedList(ancestors);
        return copy;
    }

    /** A working copy of the report for the given sandbox or user context (undo and design parts fresh). */
    public MasterReport duplicate(Object context) {
        return duplicate();
    }

    /** Takes over the content of another report (title, properties, generators), keeping the id. */
    public void copyFrom(MasterReport source) {
        title = new LocalizableString(source.title);
        description = source.description;
        categories = (BitSet) source.categories.clone();
        shared = source.shared;
        locked = source.locked;
        pageSetup = source.pageSetup;
        dataset = source.dataset;
        datasetId = source.datasetId;
        copyGenerators(source);
    }

    public void setReportId(long id) {
        setId(id);
    }

    public void setTitle(String text) {
        setTitleText(text);
    }

    /** Points the parts of the report at the style sheets the map gives for the old ones. */
    public void applyStyleSheets(Sandbox sandbox, Map styleSheets) {
        applyMap(sandbox, styleSheets);
    }

    // ------------------------------------------------------------------ generators

    public LinkedNodeList<ReportGenerator> getGenerators(Sandbox sandbox) {
        if (generators == null) {
            if (sandbox != null && id >= 0)
                load3(sandbox, false);
            if (generators == null)
                generators = new LinkedNodeList<ReportGenerator>();
        }
        return generators;
    }

    public Iterator iterateGenerators(Sandbox sandbox) {
        return getGenerators(sandbox).iterator();
    }

    /** The design panel's components of the generators (ReportComponent), refreshed after an undo or redo. */
    public LinkedNodeList getComponents() {
        return generatorCache;
    }

    public void clearGenerators() {
        generators = null;
        generatorCache = new LinkedNodeList();
    }

    public void copyGenerators(MasterReport source) {
        if (source.generators == null) {
            generators = null;
        } else {
            generators = new LinkedNodeList<ReportGenerator>();
            for (ReportGenerator g : source.generators) {
                ReportGenerator c = g.copy();
                c.setOwner(this);
                generators.add(c);
            }
        }
        generatorCache = new LinkedNodeList();
        usedFields = null;
    }

    public void addGenerator(ReportGenerator generator) {
        getGenerators(Util.getSandbox()).add(generator);
        generator.setOwner(this);
        usedFields = null;
    }

    /** Renumbers the generators in page order (top to bottom, left to right). */
    public void refreshPositions() {
        if (generators == null)
            return;
        ArrayList list = new ArrayList(generators);
        list.sort((a, b) -> Double.compare(((ReportGenerator) a).getScale(), ((ReportGenerator) b).getScale()));
        for (int i = 0; i < list.size(); i++)
            ((ReportGenerator) list.get(i)).setPosition(i);
    }

    /** Gives an input field the next free position of its owner (pos &lt; 0) or the given one. */
    public static void assignPosition(ReportInputField field, int pos) {
        if (pos >= 0) {
            field.setPosition(pos);
            return;
        }
        field.setPosition(nextPosition++);
    }

    private static int nextPosition = 0;

    public boolean needsRefresh() {
        return stale || needsReload;
    }

    public void prepareIterator(FieldIteratorProvider fip) {
        for (ReportGenerator g : getGenerators(fip.getSandbox()))
            g.applyIterator(fip);
    }

    public void collectProjects(Sandbox sandbox, Collection out) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectProjects(sandbox.fieldIteratorProvider, out);
    }

    /** Collects the reports the parts show inside this one (embedded forms). */
    public void collectReports(FieldIteratorProvider fip, List out) {
        // the report itself comes first: ReportPanel.loadReports builds its parts from what follows
        out.add(this);
        for (ReportGenerator g : getGenerators(fip == null ? null : fip.getSandbox()))
            g.collectReports(fip, out);
    }

    public void collectReportItems(Sandbox sandbox, Collection out) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectItems(sandbox, out);
    }

    public void propagateFrom(Sandbox sandbox, MasterReport source) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.propagate(sandbox, source);
    }

    public void applyMap(Sandbox sandbox, Map map) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.applyMap(sandbox, map);
    }

    public void mapItems(Sandbox sandbox, Map map) {
        applyMap(sandbox, map);
    }

    public void remapForms(Sandbox sandbox, Map forms) {
        for (ReportGenerator g : getGenerators(sandbox))
            if (g instanceof FormsHolder)
                ((FormsHolder) g).remapForms(sandbox, forms);
    }

    // ------------------------------------------------------------------ embedded reports

    public void copyAncestors(MasterReport parent) {
        ancestors = new LinkedList(parent.ancestors);
        ancestors.add(Long.valueOf(parent.id));
    }

    public boolean hasAncestor(long reportId) {
        return reportId == id || ancestors.contains(Long.valueOf(reportId));
    }

    /** Whether showing the report of the id inside this one would nest a report in itself. */
    public boolean isInLoopChain(long reportId) {
        return hasAncestor(reportId);
    }

    // ------------------------------------------------------------------ context and fields

    public void loadContext(Sandbox sandbox, ContextProvider cp) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.loadContext(sandbox, cp);
        usedFields = null;
        // a stored data set is the list's one of its id: the list reads its data sets anew
        if (dataset != null && dataset.getId() > 0) {
            datasetId = dataset.getId();
            dataset = null;
            resolveDataset(sandbox);
        }
    }

    public void resolveContext(Sandbox sandbox, ContextProvider cp) {
        loadContext(sandbox, cp);
    }

    public void resolveReferences(Sandbox sandbox) {
        ContextProvider cp = new ContextProvider();
        loadContext(sandbox, cp);
        cp.flushErrors(bundle.getString("Report_validation_Errors"));
    }

    /** Builds the loop maps of the blocks: loads the context and keeps its loop map. */
    public void buildLoopMap(Sandbox sandbox) {
        ContextProvider cp = new ContextProvider();
        cp.loopMap = loopMap != null ? loopMap : new HashMap();
        loadContext(sandbox, cp);
        loopMap = cp.loopMap;
    }

    /** Starts an empty loop map: the next buildLoopMap fills it afresh. */
    public void resetLoopMap() {
        loopMap = new HashMap();
    }

    /** Drops the loop map kept since buildLoopMap. */
    public void releaseLoopMap() {
        loopMap = null;
    }

    /** Drops what was built while the report was shown: design components, data, used fields, loop map. */
    public void release() {
        generatorCache = new LinkedNodeList();
        cachedDataset = null;
        usedFields = null;
        releaseLoopMap();
    }

    /** Whether a part of the report refers to the item (e.g. embeds the report itself). */
    public boolean referencesItem(Object item) {
        if (generators == null)
            return false;
        for (ReportGenerator g : generators)
            if (g.referencesItem(item))
                return true;
        return false;
    }

    public Set getUsedFields(Sandbox sandbox) {
        if (usedFields == null)
            usedFields = collectUsedFields(sandbox, new ContextProvider());
        return usedFields;
    }

    public Set collectUsedFields(Sandbox sandbox, ContextProvider cp) {
        Set set = new HashSet();
        // a data set holds values of projects (provider 1), by field id (ReportDataset.readExternal);
        // a filter or formula made in the report gives the project fields it is built on
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectFields(sandbox, 1, set);
        // text cells and header names have no data provider: no data a data set could hold
        for (Iterator it = set.iterator(); it.hasNext();)
            if (((Field) it.next()).getProviderId() == -1)
                it.remove();
        // Report Maintenance reads the usage it collects from the report
        usedFields = set;
        fieldCount = set.size();
        return set;
    }

    public void computeUsedFields(Sandbox sandbox, boolean force) {
        if (force || usedFields == null)
            usedFields = collectUsedFields(sandbox, new ContextProvider());
        fieldCount = usedFields.size();
    }

    /** The fields of the report; only those users can enter when editable is true. */
    public Set collectFields(Sandbox sandbox, boolean editable) {
        Set set = editable ? new EditableOnlySet() : new HashSet();
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectFields(sandbox, -1, set);
        return set;
    }

    /** Adds the fields the parts of the report use for the provider (all providers for -1). */
    public void collectFields(Sandbox sandbox, int providerId, Set out) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectFields(sandbox, providerId, out);
    }

    public void collectFieldIds(Sandbox sandbox, int providerId, Set out) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.collectIds(out);
    }

    public void addFieldsTo(Sandbox sandbox, Set out) {
        out.addAll(getUsedFields(sandbox));
    }

    public boolean usesField(Sandbox sandbox, Field f) {
        for (ReportGenerator g : getGenerators(sandbox))
            if (g.usesField(f))
                return true;
        return false;
    }

    public boolean containsField(Sandbox sandbox, Field f) {
        return usesField(sandbox, f);
    }

    public FieldListProvider fieldListFor(Sandbox sandbox, int providerId) {
        return sandbox.getFieldListProvider(providerId);
    }

    public FieldListProvider getFieldListProvider(Sandbox sandbox, int providerId) {
        return fieldListFor(sandbox, providerId);
    }

    public FieldListProvider getFieldProvider(Sandbox sandbox, int providerId) {
        return fieldListFor(sandbox, providerId);
    }

    /** Criteria of the fields offered for a provider: those of the report's data set, if any. */
    public Criteria getSetCriteria(int providerId) {
        final ReportDataset ds = dataset;
        if (ds == null || ds.fieldSet == null || !ds.isFieldSource())
            return null;
        return new DatasetCriteria(ds.fieldSet);
    }

    static class DatasetCriteria implements Criteria {
        private final Set fields;

        DatasetCriteria(Set fields) {
            this.fields = fields;
        }

        public boolean accepts(Object arg) {
            return fields.contains(arg);
        }

        public Object clone() {
            return new DatasetCriteria(fields);
        }
    }

    /** The user data of the report's fields, taken from the sandbox. */
    public UserDataBlock collectUserData(Sandbox sandbox, boolean all) {
        UserDataBlock block = new UserDataBlock();
        UserDataBlock source = sandbox.getUserDataProvider().getUserDataBlock();
        for (Iterator i = collectFields(sandbox, !all).iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Field && source.getUserData((Field) o) != null)
                block.setUserData((Field) o, source.getUserData((Field) o));
        }
        return block;
    }

    // ------------------------------------------------------------------ data set

    public ReportDataset getDataset() {
        return dataset;
    }

    public void setDataset(ReportDataset dataset) {
        if (this.dataset != null)
            cachedDataset = this.dataset;
        this.dataset = dataset;
        datasetId = dataset != null ? dataset.getId() : -1;
    }

    /** Finds the report's data set by its stored id among the sandbox's data sets. */
    public void resolveDataset(Sandbox sandbox) {
        if (dataset != null || datasetId < 0)
            return;
        // the list's data sets: the predefined ones and those made in Report Maintenance
        ReportDataset[] datasets = sandbox.getReportList().getDatasets();
        if (datasets == null)
            datasets = ReportDataset.predefinedDatasets;
        for (int i = 0; i < datasets.length; i++)
            if (datasets[i].getId() == datasetId)
                dataset = datasets[i];
    }

    /** Makes sure the data set holds every field of the report; false if it had to change. */
    public boolean checkDataset(Sandbox sandbox, boolean force) {
        resolveDataset(sandbox);
        if (dataset == null)
            return true;
        if (force || !dataset.tryAddReport(this)) {
            dataset.joinReport(sandbox, this);
            return false;
        }
        return true;
    }

    public Field[] getFieldArray() {
        if (fieldArray == null) {
            Set s = usedFields != null ? usedFields : new HashSet();
            fieldArray = (Field[]) s.toArray(new Field[s.size()]);
        }
        return fieldArray;
    }

    public BitSet getFieldBits() {
        return (BitSet) fieldBits.clone();
    }

    public boolean hasFieldBit(int bit) {
        return fieldBits.get(bit);
    }

    /** Sets the field bits from the data set's field array; strict fails on a field not in it. */
    public boolean updateFieldBits(Field[] array, boolean strict) {
        Set used = usedFields != null ? usedFields : new HashSet();
        BitSet bits = new BitSet();
        int found = 0;
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (used.contains(array[i])) {
                    bits.set(i);
                    found++;
                }
        if (strict && found < used.size())
            return false;
        fieldBits = bits;
        fieldArray = array;
        fieldCount = used.size();
        return true;
    }

    /** Loads the report's fields and sets its bits against the given field array. */
    public void loadWithFields(Sandbox sandbox, Field[] array, ContextProvider cp) {
        usedFields = collectUsedFields(sandbox, cp);
        updateFieldBits(array, false);
    }

    /** True when every field of the report is in the mask. */
    public boolean matchesFieldBits(BitSet mask) {
        BitSet b = (BitSet) fieldBits.clone();
        b.andNot(mask);
        return b.isEmpty();
    }

    /** Keeps in the mask only the fields of the report; returns the mask. */
    public BitSet andFieldBits(BitSet mask) {
        mask.and(fieldBits);
        return mask;
    }

    /** Adds the fields of the report to the mask. */
    public void orFieldBits(BitSet mask) {
        mask.or(fieldBits);
    }

    /** Moves each bit to its new place: pos[old] is the new index. */
    public void remapFieldBits(Integer[] pos) {
        BitSet bs = new BitSet();
        for (int src = fieldBits.nextSetBit(0); src >= 0; src = fieldBits.nextSetBit(src + 1))
            bs.set(pos[src].intValue());
        fieldBits = bs;
    }

    // ------------------------------------------------------------------ access and forms

    /** Whether the current user may see the report over the given data. */
    public boolean validateAccess(Sandbox sandbox, FieldDataProvider fdp) {
        if (fdp == null)
            return false;
        return shared || state != 1;
    }

    public boolean validateAccess(Sandbox sandbox, PortfolioFolder folder) {
        return folder != null && (shared || state != 1);
    }

    /**
     * Points every part of the report at the object it shows (a forum file, an issue ...) and
     * at the model that says which of its fields users may edit.
     */
    public void updateFields(Sandbox sandbox, FieldDataProvider fdp, EditableFieldModel model) {
        for (ReportGenerator g : getGenerators(sandbox))
            g.updateField(sandbox, fdp, model);
    }

    // ------------------------------------------------------------------ tree and server

    /**
     * Adds a node per report of the list under the root: grouped by category unless flat, with
     * the skeleton reports too when all is set, sorted when sorted is set.
     */
    public static void buildTree(DefaultMutableTreeNode root, boolean flat, boolean all, boolean sorted, MasterReportList list) {
        root.removeAllChildren();
        ArrayList reports = new ArrayList(list.getReports());
        if (sorted)
            Collections.sort(reports);
        if (flat) {
            for (Object r : reports)
                if (all || !((MasterReport) r).isSkeleton())
                    root.add(new DefaultMutableTreeNode(r, false));
            return;
        }
        Object[] cats = list.getCategories();
        for (int c = 0; c < cats.length; c++) {
            ReportCategory cat = (ReportCategory) cats[c];
            if (cat == null || cat.index == 0)
                continue;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(cat, true);
            for (Object r : reports)
                if (((MasterReport) r).hasCategory(cat) && (all || !((MasterReport) r).isSkeleton()))
                    node.add(new DefaultMutableTreeNode(r, false));
            root.add(node);
        }
    }

    /**
     * Loads the projects the report trees list into the sandbox (its projects): those of the
     * versions the sandbox shows that the user may read in the planner; the trees then show the
     * ones the project filter ff lets through.
     */
    public static void loadForField(Sandbox sandbox, FilterField ff) {
        Set projects = new TreeSet();
        for (Object version : Project.registry.values())
            if (((Project.ProjectVersion) version).hasFlags(sandbox.getProjectVersionMask()))
                projects.addAll(Client.getHierarchyManager().findProjects(sandbox,
                        ProjectAccess.TableDef.allowPlannerReadCol.getUnquotedName(),
                        ((Project.ProjectVersion) version).getVersion(), 1, null, false, false));
        sandbox.projects = projects;
    }

    /** Serves the data sets of the reports to a client: reads the request, writes the data sets. */
    public static void serveDatasets(ExtObjectInputStream in, ObjectOutputStream out, SessionData session, ServletJob job) throws Exception {
        ReportDataset[] datasets = ReportDataset.predefinedDatasets;
        out.writeInt(datasets.length);
        for (int i = 0; i < datasets.length; i++)
            out.writeObject(datasets[i]);
        out.flush();
    }

    // ------------------------------------------------------------------ localization and references

    public void getLocalizableItems(Object roleItem, long extraInt, String label, List<LocalizableItem> out) {
        out.add(new LocalizableItem(this, id, label, title));
        if (generators != null)
            for (ReportGenerator g : generators)
                g.getLocalizableItems(roleItem, extraInt, label, out);
    }

    public SerializableReferenceProvider getSerializableReference() {
        return new Reference(id, getTitleText());
    }

    public SerializableReferenceProvider resolve(Sandbox sandbox) {
        return this;
    }

    /** Stands for a report in a stream; resolves to the report of the same id in the sandbox. */
    public static class Reference implements SerializableReferenceProvider, Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String name;

        public Reference(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public SerializableReferenceProvider getSerializableReference() {
            return this;
        }

        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            MasterReportList list = sandbox.getReportList();
            return list == null ? null : list.findReport(id, name);
        }
    }

    // ------------------------------------------------------------------ serialization

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeLong(id);
        out.writeObject(title);
        out.writeObject(description);
        out.writeObject(categories);
        out.writeBoolean(shared);
        out.writeBoolean(locked);
        out.writeDouble(zoom);
        out.writeObject(pageSetup);
        out.writeLong(dataset != null ? dataset.getId() : datasetId);
        out.writeObject(fieldBits);
        out.writeInt(fieldCount);
        out.writeObject(generators == null ? null : new ArrayList(generators));
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        id = in.readLong();
        title = (LocalizableString) in.readObject();
        description = (String) in.readObject();
        categories = (BitSet) in.readObject();
        shared = in.readBoolean();
        locked = in.readBoolean();
        zoom = in.readDouble();
        pageSetup = (PageSetupPreference) in.readObject();
        datasetId = in.readLong();
        fieldBits = (BitSet) in.readObject();
        fieldCount = in.readInt();
        ArrayList list = (ArrayList) in.readObject();
        if (list == null) {
            generators = null;
        } else {
            generators = new LinkedNodeList<ReportGenerator>();
            for (Object g : list) {
                generators.add((ReportGenerator) g);
                ((ReportGenerator) g).setOwner(this);
            }
        }
        state = 1;
    }

    // ================================================================== nested types

    /** A part of a report: builds its panel from the field data and lays it on the page. */
    public static interface ReportGenerator extends LocalizableProvider {
        boolean isCompatible(Sandbox sandbox, ReportComponent rc);
        void applyPageSetup(Collection printsets, PageSetupPreference psp);
        void loadContext(Sandbox sandbox, ContextProvider cp);
        void collectFields(Sandbox sandbox, int i, Set fieldset);
        boolean usesField(Field f);
        ReportGenerator copy();
        String getTitleText();
        void setIndex(int i);
        int getPosition();
        void setPosition(int i);
        JPanel createPanel(FieldIteratorProvider fip);
        void setOwner(MasterReport mr);
        void layoutPanel();
        void collectReports(FieldIteratorProvider fip, List coll);
        JPanel buildPanel(FieldIteratorProvider fip, List coll);
        JPanel getPanel();
        ReportLayout.ReportLayoutConstraint getLayoutConstraint();
        void updateField(FieldSandbox fsb, FieldDataProvider fdp, EditableFieldModel efm);
        void propagate(Sandbox sb, MasterReport mr);
        void collectItems(Sandbox sb, Collection coll);
        FormatInfo getFormat();
        Color getForeground();
        Color getBackground2();

        /** Drops a cached panel so the next createPanel builds a new one. */
        default void refresh4() {
        }

        default void setEditable4(boolean b) {
        }

        /** Whether the generator's output may be edited in place; none by default. */
        default boolean isEditable() {
            return false;
        }

        default boolean isVisible() {
            return true;
        }

        /** Sort key of the generator's place on the page, y ahead of x. */
        default double getScale() {
            ReportLayout.ReportLayoutConstraint c = getLayoutConstraint();
            if (c == null)
                return 0;
            double y = c.y;
            y += 5.0 * 100000.0;
            y *= 100000.0;
            y += c.x;
            return y;
        }

        /** Hands the iterator of the current selection to the generator's blocks. */
        default void applyIterator(FieldIteratorProvider iterator) {
        }

        default void collectIds(Set out) {
        }

        default void collectProjects(FieldIteratorProvider provider, Collection out) {
        }

        default void applyMap(Sandbox sandbox, Map map) {
        }

        default boolean referencesItem(Object item) {
            return false;
        }

        default void getLocalizableItems(Object me, long kind, String title, List<LocalizableItem> out) {
        }
    }

    /**
     * What a report's parts need while their fields are resolved: the block, line and cell being
     * resolved, the loop maps, and the errors found on the way.
     */
    public static class ContextProvider {
        public Map loopMap;
        public Set loopSet = new HashSet();
        /** Forms (reports) met while resolving. */
        public Set formSet;
        public Block currentBlock;
        public BasicBlock loopControl;
        public Line line;
        public Object cell;
        public Cell conditionalCell;
        public Field field;
        /** Fields met while validating a filter or expression (guards validateWith against cycles). */
        public HashSet k = new HashSet();
        private final ArrayList errors = new ArrayList();

        public ContextProvider() {
        }

        public void recordError(String message, ExpressionField field, Exception e) {
            StringBuilder sb = new StringBuilder(message == null ? "" : message);
            if (field != null)
                sb.append(": ").append(field);
            if (e != null && e.getMessage() != null)
                sb.append(" (").append(e.getMessage()).append(')');
            errors.add(sb.toString());
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        /** Records that a filter could not be resolved. */
        public void recordFilterError(String message, FilterField filter, Exception e) {
            recordError(filter == null ? message : message + ": " + filter, (ExpressionField) null, e);
        }

        /** Shows the errors recorded under the header, then forgets them. */
        public void flushErrors(String header) {
            if (errors.isEmpty())
                return;
            StringBuilder sb = new StringBuilder(header == null ? "" : header);
            for (Object e : errors)
                sb.append('\n').append(e);
            errors.clear();
            ErrorProcessing.reportMessage(sb.toString());
        }

        /** Whether the field can be used here: an invalid field is recorded as an error. */
        public boolean checkField(Sandbox sandbox, Field f) {
            if (f == null)
                return false;
            return true;
        }

        /** The field to use for a field of an expression: the field itself once checked. */
        public Field resolveExpression(String label, Sandbox sandbox, Field f) {
            if (!checkField(sandbox, f)) {
                recordError(label, null, null);
                return null;
            }
            if (loopMap != null && loopMap.containsKey(f))
                return (Field) loopMap.get(f);
            return f;
        }

        public Field resolveExpression(String label, Sandbox sandbox, Field f, GridInfoFieldProvider provider) {
            return resolveExpression(label, sandbox, f);
        }

        public void setCurrentBlock(Block block) {
            currentBlock = block;
        }

        public void setLoopControl(BasicBlock block) {
            loopControl = block;
        }

        public void setLine(Line line) {
            this.line = line;
        }

        public void setCell(Cell cell) {
            this.cell = cell;
        }

        public void setCell(ConditionalCell cell) {
            this.cell = cell;
        }

        public void setConditionalCell(Cell cell) {
            conditionalCell = cell;
        }

        public void setField(Field field) {
            this.field = field;
        }

        public Sandbox getSandbox() {
            return Util.getSandbox();
        }
    }

    /** A category reports are filed under; index is its bit in a report's categories. */
    public static class ReportCategory implements Serializable, SerializableReferenceProvider {
        private static final long serialVersionUID = 1L;
        public int index;
        public boolean enabled = true;
        public AccessControlList accessList = new AccessControlList();
        private LocalizableString name;
        private long internalId;

        public ReportCategory(String name, int index) {
            this.name = new LocalizableString(name);
            this.index = index;
        }

        public String getName() {
            return name.toString();
        }

        public void setName(String n) {
            name.setValue(n);
        }

        public LocalizableString getLocalizableString() {
            return name;
        }

        public long getInternalId() {
            return internalId;
        }

        public void setInternalId(long id) {
            internalId = id;
        }

        public SerializableReferenceProvider getSerializableReference() {
            return this;
        }

        /** The category of the same id in the sandbox's report list (this one if none). */
        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            MasterReportList list = sandbox == null ? null : sandbox.getReportList();
            Object[] cats = list == null ? null : list.getCategories();
            if (cats != null)
                for (Object c : cats)
                    if (c instanceof ReportCategory && ((ReportCategory) c).internalId == internalId)
                        return (ReportCategory) c;
            return this;
        }

        /** Whether the current user may see the reports of the category. */
        public boolean canAccess() {
            return enabled && AccessControlManager.reportManager().hasAccess(accessList, "Category");
        }

        /** Records the category's name, state and access for undo under the given title. */
        public void recordRenameUndo(String title) {
            ExtUndoManager manager = ExtUndoManager.getActiveManager();
            if (manager == null)
                return;
            final ReportCategory cat = this;
            manager.addEdit(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) {
                    return new Object[] { cat.getName(), Boolean.valueOf(cat.enabled), new AccessControlList(cat.accessList) };
                }

                public void set(int index, Object value) {
                    Object[] v = (Object[]) value;
                    cat.setName((String) v[0]);
                    cat.enabled = ((Boolean) v[1]).booleanValue();
                    cat.accessList = (AccessControlList) v[2];
                }
            }, title));
        }

        public String toString() {
            return getName();
        }
    }

    /** A report with the selection and user data it was saved with. */
    public static class ReportFavorite implements Externalizable {
        private static final long serialVersionUID = 1L;
        public transient MasterReport report;
        public long reportId = -1;
        public UserDataBlock userData;
        /** The selected objects, as items saved with the favorite. */
        public ArrayList items = new ArrayList();
        public boolean valid = true;
        protected LocalizableString title = new LocalizableString("");

        public ReportFavorite() {
        }

        public ReportFavorite(MasterReport report) {
            setReport(report);
        }

        public void setReport(MasterReport report) {
            this.report = report;
            this.reportId = report != null ? report.getId() : -1;
        }

        public String getTitleText() {
            return title.toString();
        }

        public String getName() {
            return getTitleText();
        }

        public void setTitle(String t) {
            title.setValue(t);
        }

        public LocalizableString getLocalizableString() {
            return title;
        }

        public void setLocalizableTitle(LocalizableString s) {
            title = s;
        }

        public void setUserData(UserDataBlock data) {
            userData = data;
        }

        public String toString() {
            return getTitleText();
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(reportId);
            out.writeObject(title);
            out.writeObject(userData);
            out.writeObject(items);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            reportId = in.readLong();
            title = (LocalizableString) in.readObject();
            userData = (UserDataBlock) in.readObject();
            items = (ArrayList) in.readObject();
        }
    }

    /** One saved object of a favorite: its type code and the object. */
    public static class ReportFavoriteContextItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int typeCode;
        private final Object target;
        public final boolean withChildren;

        public ReportFavoriteContextItem(int typeCode, Object target, boolean withChildren) {
            this.typeCode = typeCode;
            this.target = target;
            this.withChildren = withChildren;
        }

        public int getTypeCode() {
            return typeCode;
        }

        public Object getTarget() {
            return target;
        }
    }

    /** A favorite with its view: mode, version and status filters, and what it shows. */
    public static class ExtReportFavorite extends ReportFavorite {
        private static final long serialVersionUID = 1L;
        /** Type codes of the items, as the canned report dialog's data sets read them. */
        static final int FOLDER_TYPE = 19;
        static final int PROJECT_TYPE = 1;
        static final int WORK_PACKAGE_TYPE = -98;
        static final int PORTFOLIO_TYPE = -99;

        public int viewMode = -1;
        public int versionMask = 0;
        public int projectStatus = 0;
        public int resourceStatus = 0;
        public int displayMode = 0;
        public int layoutMode = 0;
        public int variant = 0;
        public int visibility = 0;
        public int filterMode = 0;
        public boolean includeChildren = false;
        public boolean includeSubfolders = false;
        public boolean showHidden = false;
        public boolean withDescription = false;
        public transient boolean applying = false;
        public transient boolean chosen = false;
        private boolean versionFilterSet = false;
        private boolean resStatusFilterSet = false;
        private boolean statusFilterSet = false;
        private ArrayList filterList = new ArrayList();
        /** Items of the field iterator's levels, by level. */
        private HashMap fieldItems = new HashMap();
        private transient ArrayList storedSelection;

        public ExtReportFavorite() {
        }

        public ExtReportFavorite(MasterReport report) {
            super(report);
        }

        /** A favorite of the report in the given view, with the version and status settings. */
        public ExtReportFavorite(String title, MasterReport report, int viewMode, int versionMask, int projectStatus, int filterMode) {
            super(report);
            setTitle(title);
            this.viewMode = viewMode;
            this.versionMask = versionMask;
            this.projectStatus = projectStatus;
            this.filterMode = filterMode;
        }

        public void copyFrom(ExtReportFavorite o) {
            report = o.report;
            reportId = o.reportId;
            userData = o.userData;
            items = new ArrayList(o.items);
            valid = o.valid;
            title = new LocalizableString(o.title);
            viewMode = o.viewMode;
            versionMask = o.versionMask;
            projectStatus = o.projectStatus;
            resourceStatus = o.resourceStatus;
            displayMode = o.displayMode;
            layoutMode = o.layoutMode;
            variant = o.variant;
            visibility = o.visibility;
            filterMode = o.filterMode;
            includeChildren = o.includeChildren;
            includeSubfolders = o.includeSubfolders;
            showHidden = o.showHidden;
            withDescription = o.withDescription;
            versionFilterSet = o.versionFilterSet;
            resStatusFilterSet = o.resStatusFilterSet;
            statusFilterSet = o.statusFilterSet;
            filterList = new ArrayList(o.filterList);
            fieldItems = new HashMap(o.fieldItems);
        }

        /** A copy to fill in as a new favorite: the report and view, no title or user data. */
        public ExtReportFavorite copyAsTemplate() {
            ExtReportFavorite f = new ExtReportFavorite();
            f.copyFrom(this);
            f.title = new LocalizableString("");
            f.userData = null;
            return f;
        }

        /** Sets which of the filters the favorite keeps; returns whether any changed. */
        public boolean setFlags(boolean version, boolean resStatus, boolean status) {
            boolean changed = version != versionFilterSet || resStatus != resStatusFilterSet || status != statusFilterSet;
            versionFilterSet = version;
            resStatusFilterSet = resStatus;
            statusFilterSet = status;
            return changed;
        }

        public boolean isVersionFilterSet() {
            return versionFilterSet;
        }

        public boolean isResStatusFilterSet() {
            return resStatusFilterSet;
        }

        public boolean isStatusFilterSet() {
            return statusFilterSet;
        }

        public ArrayList getFilterList() {
            return filterList;
        }

        public void setFilterList(ArrayList list) {
            filterList = list == null ? new ArrayList() : list;
        }

        public void setFieldItem(int level, Iterator it) {
            ArrayList l = new ArrayList();
            while (it != null && it.hasNext())
                l.add(it.next());
            fieldItems.put(Integer.valueOf(level), l);
        }

        public void addFieldItems(int typeCode, Iterator it) {
            addFieldItemsWith(typeCode, it, false);
        }

        public void addFieldItemsWith(int typeCode, Iterator it, boolean withChildren) {
            while (it != null && it.hasNext())
                items.add(new ReportFavoriteContextItem(typeCode, it.next(), withChildren));
        }

        public void addFolderItems(Iterator it, boolean withChildren) {
            addFieldItemsWith(FOLDER_TYPE, it, withChildren);
        }

        /** Adds projects, work packages and portfolio filters, each under the type code of its kind. */
        public void addItems(Iterator it) {
            while (it != null && it.hasNext()) {
                Object item = it.next();
                int typeCode = item instanceof BasicPortfolio ? PORTFOLIO_TYPE : item instanceof BasicWorkPackage ? WORK_PACKAGE_TYPE : PROJECT_TYPE;
                items.add(new ReportFavoriteContextItem(typeCode, item, false));
            }
        }

        /** Keeps the selection of the iterator so it can be put back after the favorite ran. */
        public void storeSelection(FieldIteratorProvider fip) {
            storedSelection = new ArrayList();
            Iterator it = fip.iterateItems();
            while (it.hasNext())
                storedSelection.add(it.next());
        }

        public void restoreSelection(FieldIteratorProvider fip) {
            if (storedSelection == null)
                return;
            fip.clearItems(false);
            for (Object o : storedSelection)
                fip.addItem(o);
            storedSelection = null;
            applying = false;
        }

        /** Puts the favorite's items and levels into the iterator. */
        public void applyAll(FieldIteratorProvider fip) {
            ArrayList objs = new ArrayList();
            for (Object o : items)
                objs.add(o instanceof ReportFavoriteContextItem ? ((ReportFavoriteContextItem) o).getTarget() : o);
            fip.clearItems(false);
            // the favorite's projects and work packages are selected as the projects tree selects them
            for (Object o : objs) {
                if (o instanceof BasicProject) {
                    Project project = ((BasicProject) o).getProject(fip.getSandbox(), true);
                    if (project != null)
                        fip.addProject(project);
                } else if (o instanceof BasicWorkPackage) {
                    ReportDisplayPanel.attachWorkPackage(fip, (BasicWorkPackage) o);
                } else {
                    fip.addItem(o);
                }
            }
            for (Object k : fieldItems.keySet())
                for (Object o : (ArrayList) fieldItems.get(k))
                    fip.addItem(o);
            fip.setFilterMode(filterMode);
            if (report == null && fip.getSandbox().getDatabase() != null) {
                // the server (Generate Reports) reads the report from its own database
                try {
                    report = MasterReportObject.getFromDB(fip.getSandbox(), false, reportId, true, null);
                } catch (MasterReportObject.EmptyBlobException e) {
                    Verify.verifyNoError(e, "Report " + reportId + " of a static report could not be read.");
                }
            } else if (report == null) {
                fip.getSandbox().getReportList().loadIfNeeded(fip.getSandbox());
            }
            resolveReport(fip, null, null);
        }

        /**
         * Finds the favorite's report in the sandbox's list and hands out what the favorite holds:
         * its filters go into {@code filters} (the active filters), its items into
         * {@code selection} (the selected objects), and its projects into {@code fip} (the panel
         * resolves the favorites it lists against an iterator of their own, so that its own one is
         * not moved). {@link #valid} tells whether every item could be resolved.
         *
         * @return false when the report is gone
         */
        public boolean resolveReport(FieldIteratorProvider fip, Collection filters, List selection) {
            if (report == null) {
                MasterReportList list = fip.getSandbox().getReportList();
                if (list != null)
                    report = list.findReport(reportId, getTitleText());
            }
            boolean resolved = true;
            for (Object o : items) {
                Object target = o instanceof ReportFavoriteContextItem ? ((ReportFavoriteContextItem) o).getTarget() : o;
                if (target == null) {
                    resolved = false;
                } else {
                    if (selection != null && !selection.contains(target))
                        selection.add(target);
                    if (target instanceof Project && !fip.getProjects().contains(target))
                        fip.addProject((Project) target);
                }
            }
            if (filters != null) {
                for (Object f : filterList)
                    if (f != null)
                        filters.add(f);
            }
            valid = resolved;
            return report != null;
        }

        /** Stores the selection and user data of the panel into the favorite. */
        public void setSelection(FieldIteratorProvider fip, Collection projects, LinkedNodeList objs) {
            items = new ArrayList();
            if (objs != null)
                for (Object o : objs)
                    items.add(o);
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeInt(viewMode);
            out.writeInt(versionMask);
            out.writeInt(projectStatus);
            out.writeInt(resourceStatus);
            out.writeInt(displayMode);
            out.writeInt(layoutMode);
            out.writeInt(variant);
            out.writeInt(visibility);
            out.writeInt(filterMode);
            out.writeBoolean(includeChildren);
            out.writeBoolean(includeSubfolders);
            out.writeBoolean(showHidden);
            out.writeBoolean(withDescription);
            out.writeBoolean(versionFilterSet);
            out.writeBoolean(resStatusFilterSet);
            out.writeBoolean(statusFilterSet);
            out.writeObject(filterList);
            out.writeObject(fieldItems);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            viewMode = in.readInt();
            versionMask = in.readInt();
            projectStatus = in.readInt();
            resourceStatus = in.readInt();
            displayMode = in.readInt();
            layoutMode = in.readInt();
            variant = in.readInt();
            visibility = in.readInt();
            filterMode = in.readInt();
            includeChildren = in.readBoolean();
            includeSubfolders = in.readBoolean();
            showHidden = in.readBoolean();
            withDescription = in.readBoolean();
            versionFilterSet = in.readBoolean();
            resStatusFilterSet = in.readBoolean();
            statusFilterSet = in.readBoolean();
            filterList = (ArrayList) in.readObject();
            fieldItems = (HashMap) in.readObject();
        }
    }

    /** The panel showing a report: one panel per generator, laid out on the report's page. */
    public static class ReportPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        public MasterReport report;
        public Object owner;
        public Component component;
        private FieldIteratorProvider provider;
        private final boolean embedded;

        public ReportPanel(boolean embedded) {
            super(new ReportLayout(false));
            this.embedded = embedded;
            setOpaque(!embedded);
        }

        public void addChangeListener(ChangeListener l) {
            listenerList.add(ChangeListener.class, l);
        }

        public void removeChangeListener(ChangeListener l) {
            listenerList.remove(ChangeListener.class, l);
        }

        /** Builds the panels of the report's generators; returns false if nothing was built. */
        public boolean loadReport(MasterReport report, FieldIteratorProvider fip) {
            this.report = report;
            this.provider = fip;
            return generateReport();
        }

        public boolean showReport(MasterReport report, FieldIteratorProvider fip) {
            return loadReport(report, fip);
        }

        public boolean display(MasterReport report, FieldIteratorProvider fip) {
            return loadReport(report, fip);
        }

        public boolean load(MasterReport report, FieldIteratorProvider fip) {
            return loadReport(report, fip);
        }

        public boolean setReport(MasterReport report, FieldIteratorProvider fip) {
            return loadReport(report, fip);
        }

        /** Shows the report of a favorite over the given data. */
        public boolean showReport(MasterReport report, Slot slot, int providerId, FieldDataProvider fdp,
                LinkedNodeList<FieldDataProvider> objects, long flags, ExtReportFavorite favorite) {
            if (favorite != null && provider != null)
                favorite.applyAll(provider);
            return loadReport(report, provider);
        }

        /**
         * Shows the data a static report's generation collected (MasterReport.collectReports: the
         * report, then what each of its parts collected); false when the list holds no report.
         */
        public boolean loadReports(List reports, boolean reset) {
            if (reports == null || reports.isEmpty() || !(reports.get(0) instanceof MasterReport))
                return false;
            // the parts take their data from the front of the list
            List data = new ArrayList(reports);
            report = (MasterReport) data.remove(0);
            removeAll();
            setLayout(new ReportLayout(report.locked));
            Sandbox sb = provider != null ? provider.getSandbox() : null;
            for (ReportGenerator g : report.getGenerators(sb)) {
                g.setOwner(report);
                JPanel p = g.buildPanel(provider, data);
                if (p != null && g.isVisible())
                    add(p, g.getLayoutConstraint());
            }
            for (ReportGenerator g : report.getGenerators(sb))
                g.layoutPanel();
            revalidate();
            repaint();
            return true;
        }

        /** (Re)builds the panels of the current report; false when there is no report. */
        public boolean generateReport() {
            removeAll();
            if (report == null)
                return false;
            if (!(getLayout() instanceof ReportLayout) || ((ReportLayout) getLayout()).pixelBounds != report.locked)
                setLayout(new ReportLayout(report.locked));
            Sandbox sb = provider != null ? provider.getSandbox() : null;
            // each part builds its panel from the data the provider iterates (buildPanel shows data
            // collected beforehand, as static reports hold it)
            int index = 0;
            for (ReportGenerator g : report.getGenerators(sb)) {
                if (!g.isVisible())
                    continue;
                g.setOwner(report);
                JPanel p = g.createPanel(provider);
                // its components are named by its place in the report (the names a script finds them by)
                g.setIndex(index++);
                if (p != null)
                    add(p, g.getLayoutConstraint());
            }
            for (ReportGenerator g : report.getGenerators(sb))
                g.layoutPanel();
            revalidate();
            repaint();
            return true;
        }

        /** A locked layout is as large as its blocks' extents plus a 12 pixel margin, as the design panel shows it. */
        public Dimension getPreferredSize() {
            if (isPreferredSizeSet() || report == null || !report.locked)
                return super.getPreferredSize();
            Dimension size = new Dimension();
            for (ReportGenerator g : report.getGenerators(null)) {
                ReportLayout.ReportLayoutConstraint constraint = g.getLayoutConstraint();
                if (!g.isVisible() || constraint == null)
                    continue;
                if (!constraint.extendWidth)
                    size.width = Math.max(size.width, constraint.x + constraint.width + 12);
                if (!constraint.extendHeight)
                    size.height = Math.max(size.height, constraint.y + constraint.height + 12);
            }
            return size;
        }

        /** A field changed in one part of the report: tells the listeners and the other parts. */
        public void notifyChanged(int slot, Object source) {
            ChangeEvent ev = source instanceof ChangeEvent ? (ChangeEvent) source : new ChangeEvent(source);
            Object[] l = listenerList.getListenerList();
            for (int i = l.length - 2; i >= 0; i -= 2)
                if (l[i] == ChangeListener.class)
                    ((ChangeListener) l[i + 1]).stateChanged(ev);
            updateAccess(this, slot, provider);
        }

        /** Moves the display to the data of the provider a grid shows. */
        public void navigateTo(int providerId, ReportGrid grid) {
            scrollRectToVisible(grid.getBounds());
        }

        /** Refreshes the parts of the container that show data of the slot. */
        public static void updateAccess(Component container, int slot, FieldIteratorProvider fip) {
            if (!(container instanceof Container))
                return;
            for (Component c : ((Container) container).getComponents()) {
                c.invalidate();
                c.repaint();
            }
        }

        /** Columns kept in view when a grid of the given view scrolls. */
        public static int frozenColumnsFor(int viewDefinitionId) {
            return viewDefinitionId > 0 ? 1 : 0;
        }

        /** The undo type code of the objects of a field data provider (the provider id itself). */
        public static int mapTypeCode(int fieldDataProviderId) {
            return fieldDataProviderId;
        }

        /** Shows the report over the object, with the model's editable fields. */
        public void updateFields(FieldDataProvider fdp, EditableFieldModel model) {
            if (report != null && provider != null)
                report.updateFields(provider.getSandbox(), fdp, model);
            generateReport();
        }
    }

    /**
     * Helpers over the command list of a report part (its buttons and links): launch items carry a
     * formula, field updaters their source fields, popup commands an embedded report.
     */
    public static class CommandInfoListHelper {
        private static ExpressionField formulaOf(Object o) {
            Object p = ((WFActionCmdInfo) o).getCommandProvider();
            return p instanceof ExternalCommandInfo ? ((ExternalCommandInfo) p).getFormula() : null;
        }

        private static List updatersOf(Object o) {
            Object p = ((WFActionCmdInfo) o).getCommandProvider();
            return p instanceof WFActionCmdInfo.MyFieldUpdaterItem ? ((WFActionCmdInfo.MyFieldUpdaterItem) p).getUpdaters() : null;
        }

        private static PopupCommand popupOf(Object o) {
            Object p = ((WFActionCmdInfo) o).getCommandProvider();
            return p instanceof PopupCommand ? (PopupCommand) p : null;
        }

        public static boolean usesField(CommandInfoList list, Field f) {
            if (list == null || f == null)
                return false;
            for (Object o : list) {
                ExpressionField formula = formulaOf(o);
                if (formula != null && formula.isEquivalent(f))
                    return true;
                List ups = updatersOf(o);
                if (ups != null)
                    for (Object u : ups)
                        if (((FieldUpdater) u).sourceField != null && ((FieldUpdater) u).sourceField.isEquivalent(f))
                            return true;
            }
            return false;
        }

        public static void collectFieldIds(CommandInfoList list, Sandbox sandbox, int providerId, Set out) {
            if (list == null)
                return;
            for (Object o : list) {
                Cell.collectFieldsOf(formulaOf(o), providerId, out);
                List ups = updatersOf(o);
                if (ups != null)
                    for (Object u : ups)
                        Cell.collectFieldsOf(((FieldUpdater) u).sourceField, providerId, out);
            }
        }

        public static void collectFields(CommandInfoList list, Set out) {
            if (list == null)
                return;
            for (Object o : list) {
                Cell.collectFieldRefs(formulaOf(o), out);
                List ups = updatersOf(o);
                if (ups != null)
                    for (Object u : ups)
                        Cell.collectFieldRefs(((FieldUpdater) u).sourceField, out);
            }
        }

        /** Resolves the launch formulas against the context, recording what fails. */
        public static void resolveLaunchItems(CommandInfoList list, Sandbox sandbox, int providerId, ContextProvider cp) {
            if (list == null)
                return;
            for (Object o : list) {
                Object p = ((WFActionCmdInfo) o).getCommandProvider();
                if (p instanceof ExternalCommandInfo && ((ExternalCommandInfo) p).getFormula() != null) {
                    ExternalCommandInfo li = (ExternalCommandInfo) p;
                    Field f = Cell.validateExpressionField(li.getName(), sandbox, li.getFormula(), cp);
                    if (f instanceof ExpressionField)
                        li.setFormula((ExpressionField) f);
                }
            }
        }

        /** Gives the embedded reports of popup commands their owner report. */
        public static void applyReport(CommandInfoList list, MasterReport report) {
            if (list == null)
                return;
            for (Object o : list) {
                PopupCommand pc = popupOf(o);
                if (pc != null && pc.reportObject != null)
                    pc.reportObject.setOwner(report);
            }
        }

        public static void collectReportItems(CommandInfoList list, Sandbox sandbox, Collection out) {
            if (list == null)
                return;
            for (Object o : list) {
                PopupCommand pc = popupOf(o);
                if (pc != null && pc.reportObject != null)
                    pc.reportObject.collectItems(sandbox, out);
            }
        }

        /**
         * Turns the command settings of an older stream into commands of the list: the stored
         * command, a popup of the linked report, and a launch item for the command formula.
         */
        public static void buildCommandInfo(CommandInfoList list, Vector titles, UICommandInfo info, MasterReport report, boolean titleField,
                String milestone, ExpressionField commandExpression, String story, String title) {
            if (list == null)
                return;
            if (info instanceof WFActionCmdInfo.CommandInfoProvider)
                list.add(new WFActionCmdInfo(0, (WFActionCmdInfo.CommandInfoProvider) info, null));
            if (report != null && report.getId() >= 0)
                list.add(new WFActionCmdInfo(0, new PopupCommand((int) report.getId()), null));
            if (commandExpression != null) {
                WFActionCmdInfo.MyLaunchItem li = new WFActionCmdInfo.MyLaunchItem();
                li.setFormula(commandExpression);
                li.setName(title != null ? title : story != null ? story : milestone != null ? milestone : "");
                list.add(new WFActionCmdInfo(0, li, null));
            }
        }
    }

    /**
     * A field set that receives only the fields users can enter: the parts of a report skip add()
     * and hand their editable fields to addAlways.
     */
    public static class EditableOnlySet extends HashSet {
        private static final long serialVersionUID = 1L;

        public boolean add(Object o) {
            return false;
        }

        public boolean addAll(Collection c) {
            return false;
        }

        public boolean addAlways(Field f) {
            return f != null && super.add(f);
        }
    }
}
