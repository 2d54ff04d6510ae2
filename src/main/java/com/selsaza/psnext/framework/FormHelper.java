/*
 * Finds the master reports that a field data provider may open. For a workflow provider, it first
 * looks at the forms on the node matching the state's latest node id, then at the item's form
 * node. It returns as soon as either source gives an accessible report. Otherwise it falls back to
 * the sandbox's master report iterator for the provider's id, passing notFormId through. Every
 * candidate is kept only if isAccessible accepts it for the same sandbox and instance.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.workflow.WFFormData;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.ArrayList;
import java.util.Iterator;

public class FormHelper {
    /**
     * Only form entries with flag 4 set and a report that passes isAccessible are collected.
     */
    private static void collectReports(Sandbox sandbox, FieldDataProvider instance, Iterator<WFFormData> data, ArrayList reports) {
        while (data.hasNext()) {
            WFFormData wff = data.next();
            if (wff.hasFlag(4)) {
                // The cast assumes every form report is a TemplateMasterReport, so a report of any
                // other type throws ClassCastException here.
                TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) wff.getReport();
                if (report != null && report.isAccessible(sandbox, instance, true)) {
                    reports.add(report);
                }
            }
        }
    }
    
    /**
     * Return the master reports available for a specific field data provider
     * @param sandbox needed to get the information from
     * @param instance FieldDataProvider
     * @return the list of accessible master reports
     */
    public static ArrayList getMasterReports(Sandbox sandbox, FieldDataProvider instance, long notFormId) {
        // All three stages share one list. Each workflow stage returns only when it added
        // something, so the list is still empty when a later stage starts and results never mix.
        ArrayList reports = new ArrayList();
        if (instance instanceof WorkFlowInfoProvider) {
            WorkFlowInfoProvider wfip = (WorkFlowInfoProvider) instance;
            WorkFlowItem wfi = wfip.getItem(sandbox);
            if (wfi != null) {
                WorkFlowState wfs = wfip.getState(sandbox);
                if (wfs != null) {
                    WorkFlowNode state = wfi.findNodeById(wfs.getLatestNodeId());
                    if (state != null && !state.getForms().isEmpty()) {
                        Iterator data = state.getForms().iterator();
                        collectReports(sandbox, instance, data, reports);
                        // Once the current state's node supplies a report, the item's form node
                        // and the sandbox-wide reports are not consulted.
                        if (!reports.isEmpty())
                            return reports;
                    }
                }
                // This is reached when there is no state, the state's node is not found, that node
                // has no forms, or none of its reports was accessible.
                WorkFlowNode formNode = wfi.getFormNode();
                if (formNode != null && !formNode.getForms().isEmpty()) {
                    Iterator data = formNode.getForms().iterator();
                    collectReports(sandbox, instance, data, reports);
                    if (!reports.isEmpty())
                        return reports;
                }
            }
        }
        
        // This covers non-workflow providers, workflow providers without an item, and workflow
        // sources that gave nothing. A null instance gets an empty list.
        if (instance != null) {
            ExtIterator iter = sandbox.masterReportIterator(instance.getFieldDataProviderId(), notFormId, true);
            iter.reset();
            while (iter.hasNext()) {
                TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) iter.next();
                if (report.isAccessible(sandbox, instance, true))
                    reports.add(report);
            }
        }
        return reports;
    }
}
