package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.util.ConfigImportDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The sandbox's report side of a configuration import: it brings the imported report categories and
 * reports into the sandbox's report list, and keeps the old to new report id map of the import.
 */
public class ConfigImportManager {
    /** Old report id (Long) -> new report id (Long) of the reports loaded by the current import. */
    public Map reportIdMap = new HashMap();
    /** 1 while a report that reaches unresolved items is being loaded, else 0. */
    public int unresolvedState;

    private final Sandbox sandbox;
    private ConfigImportDialog.ConfigImportOptions importOptions;

    public ConfigImportManager(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * The options of the import now running: the report list takes its duplicate name and locked report
     * actions from them; they also serve reports whose load info carries none.
     */
    public void setImportOptions(ConfigImportDialog.ConfigImportOptions importOptions) {
        this.importOptions = importOptions;
        sandbox.getReportManager().applyImportOptions(importOptions);
    }

    /** Loads (and locks) the sandbox's current report categories, so imported reports merge into them. */
    public void loadCategories(Sandbox sb) {
        sb.getReportManager().ensureLoaded(sb);
    }

    /** Merges the imported report categories into the sandbox's report list. */
    public boolean loadReportCategories(Sandbox sb, Object[] categories) {
        return sb.getReportManager().mergeCategories(sb, categories);
    }

    /**
     * Adds an imported report to the sandbox's report list (replacing or renaming on name clashes) and
     * answers the report now in the list, or null when it was skipped. A report that reaches
     * unresolved items never replaces an existing one.
     */
    public Object loadReport(CFGLoadInfo cli, MasterReport report, boolean unresolved) {
        Sandbox sb = cli.sandbox != null ? cli.sandbox : sandbox;
        if (cli.sandbox == null)
            cli.sandbox = sb;
        if (cli.importOptions == null)
            cli.importOptions = importOptions;
        boolean okToReplace = !unresolved && unresolvedState == 0;
        return sb.getReportManager().importReport(cli, report, okToReplace);
    }

    /** The report categories set up in the sandbox (the value exported under the report categories tag). */
    public Object getUserPreferences() {
        MasterReportList list = sandbox.getReportManager();
        list.loadIfNeeded(sandbox);
        return list.getCategories();
    }
}
