package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ConfigItemDataProvider.
 */
public class ConfigItemDataProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AliasMap", "AliasMap" },
        { "BatchEmail", "BatchEmail" },
        { "Build", "Build" },
        { "Calendar", "Calendar" },
        { "Category", "Category" },
        { "CfgItem", "CfgItem" },
        { "Collection", "Collection" },
        { "CorpPref", "CorpPref" },
        { "CostItemCategory", "CostItemCategory" },
        { "CostItemUnitGroup", "CostItemUnitGroup" },
        { "CostLog", "CostLog" },
        { "DefaultPerms", "DefaultPerms" },
        { "Description", "Description" },
        { "DocType", "DocType" },
        { "Email", "Email" },
        { "ExportScenario", "ExportScenario" },
        { "ExpressionField", "ExpressionField" },
        { "ExtUICommand", "ExtUICommand" },
        { "Field", "Field" },
        { "FieldACL", "FieldACL" },
        { "FieldDataType", "FieldDataType" },
        { "FieldKind", "FieldKind" },
        { "FieldSet", "FieldSet" },
        { "FilterField", "FilterField" },
        { "FiscalPeriod", "FiscalPeriod" },
        { "Form", "Form" },
        { "FormulaText", "FormulaText" },
        { "Icon", "Icon" },
        { "InProcessUICommand", "InProcessUICommand" },
        { "InterLinkMap", "InterLinkMap" },
        { "IssueType", "IssueType" },
        { "LastModBy", "LastModBy" },
        { "Log", "Log" },
        { "MajVersion", "MajVersion" },
        { "MinVersion", "MinVersion" },
        { "Name", "Name" },
        { "PermRole", "PermRole" },
        { "PickList", "PickList" },
        { "PlannerLog", "PlannerLog" },
        { "PortFilter", "PortFilter" },
        { "Pref", "Pref" },
        { "ProjectType", "ProjectType" },
        { "Report", "Report" },
        { "ResourceLog", "ResourceLog" },
        { "RptCat", "RptCat" },
        { "SchedJob", "SchedJob" },
        { "StaticReport", "StaticReport" },
        { "StyleSheet", "StyleSheet" },
        { "TableLookupDef", "TableLookupDef" },
        { "TemplateEmail", "TemplateEmail" },
        { "TriggeredEmail", "TriggeredEmail" },
        { "Type", "Type" },
        { "UICommand", "UICommand" },
        { "UserRole", "UserRole" },
        { "UsersLog", "UsersLog" },
        { "ValRule", "ValRule" },
        { "ViewDef", "ViewDef" },
        { "WorkFlow", "WorkFlow" },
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
