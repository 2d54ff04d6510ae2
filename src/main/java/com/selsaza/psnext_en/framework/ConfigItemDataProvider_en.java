/*
 * Maps short configuration item type codes, such as CfgItem, CorpPref and ValRule, to readable
 * English names, and also names a few field data types like decimal, integer and yes_no. Lookups
 * go by exact, case-sensitive key, so a code spelled differently from the table finds nothing
 * here.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ConfigItemDataProvider.
 */
public class ConfigItemDataProvider_en extends ListResourceBundle
{
    /**
     * Returns the static table itself; ListResourceBundle reads it into its own key map on the
     * first lookup and keeps that map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values often spell the code out rather than echo it, e.g. ExpressionField becomes Formula
     * Field and InProcessUICommand becomes Custom Command. In the lowercase rows, such as
     * effort_rate, underscores turn into spaces. If a key appeared twice, the later row would win,
     * since ListResourceBundle puts rows into a map in order.
     */
    static final Object[][] contents = {
        { "AliasMap", "Alias Map" },
        { "BatchEmail", "Batch Email" },
        { "Build", "Build" },
        { "Calendar", "Calendar" },
        { "Category", "Category" },
        { "CfgItem", "Configuration Item" },
        { "Collection", "Collection" },
        { "CorpPref", "Corporate Preference" },
        { "CostItemCategory", "Cost Item Category" },
        { "CostItemUnitGroup", "Cost Item Unit Group" },
        { "CostLog", "Cost Log" },
        { "DefaultPerms", "Default Permissions" },
        { "Description", "Description" },
        { "DocType", "Document Type" },
        { "Email", "Email" },
        { "ExportScenario", "Export Scenario" },
        { "ExpressionField", "Formula Field" },
        { "ExtUICommand", "External Command" },
        { "Field", "Field" },
        { "FieldACL", "Field Access Control" },
        { "FieldDataType", "Field Data Type" },
        { "FieldKind", "Field Kind" },
        { "FieldSet", "Field Set" },
        { "FilterField", "Filter Field" },
        { "FiscalPeriod", "Fiscal Period" },
        { "Form", "Form" },
        { "FormulaText", "Formula" },
        { "Icon", "Icon" },
        { "InProcessUICommand", "Custom Command" },
        { "InterLinkMap", "Interlink Map" },
        { "IssueType", "Issue Type" },
        { "LastModBy", "Last Modified By" },
        { "Log", "Log" },
        { "MajVersion", "Major Version" },
        { "MinVersion", "Minor Version" },
        { "Name", "Name" },
        { "PermRole", "Permission Role" },
        { "PickList", "Pick List" },
        { "PlannerLog", "Planner Log" },
        { "PortFilter", "Portfolio Filter" },
        { "Pref", "Pref" },
        { "ProjectType", "Project Type" },
        { "Report", "Report" },
        { "ResourceLog", "Resource Log" },
        { "RptCat", "Report Category" },
        { "SchedJob", "Scheduled Job" },
        { "StaticReport", "Static Report" },
        { "StyleSheet", "Style Sheet" },
        { "TableLookupDef", "Table Lookup" },
        { "TemplateEmail", "Template Email" },
        { "TriggeredEmail", "Triggered Email" },
        { "Type", "Type" },
        { "UICommand", "Command" },
        { "UserRole", "User Role" },
        { "UsersLog", "Users Log" },
        { "ValRule", "Validation Rule" },
        { "ViewDef", "View Definition" },
        { "WorkFlow", "Workflow" },
        { "Workspace", "Workspace" },
        { "decimal", "decimal" },
        { "effort_rate", "effort rate" },
        { "integer", "integer" },
        { "limit", "limit" },
        { "string", "string" },
        { "time", "time" },
        { "typestring", "typestring" },
        { "unit_rate", "unit rate" },
        { "yes_no", "yes no" },
    };
}
