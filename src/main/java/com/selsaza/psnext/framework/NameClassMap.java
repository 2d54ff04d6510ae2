/*
 * Builds one fixed table from class names, written in binary form with $ before a nested class
 * name, to the Class objects that now stand for them, and register hands a fresh table to
 * ExtObjectInputStream.setClassOverrides. The private constructor fills every entry, so register
 * is the only way an instance is made and each call rebuilds the whole table. Many keys name a
 * package or outer class other than the target's, such as a framework name resolving to a workflow
 * class, while a few map a name to the class of that very name.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.CostDefinitionView;
import com.selsaza.psnext.fieldengine.ConfigItemFieldListProvider;
import com.selsaza.psnext.fieldengine.SolutionFieldListProvider;
import com.selsaza.psnext.fieldengine.SummarizedIndirectField;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.WorkspaceFieldListProvider;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.reports.MatrixFilterDlg;
import com.selsaza.psnext.resourcemgr.ResourceDefinitionView;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.sysadmin.UserDefinitionView;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.workflow.DocWorkFlowACL;
import com.selsaza.psnext.workflow.DocWorkFlowACLList;
import com.selsaza.psnext.workflow.DocWorkFlowEmail;
import com.selsaza.psnext.workflow.DocWorkFlowItem;
import com.selsaza.psnext.workflow.IssueWorkFlowACL;
import com.selsaza.psnext.workflow.IssueWorkFlowEmail;
import com.selsaza.psnext.workflow.IssueWorkFlowItem;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.workflow.WorkFlow;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowACLList;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowField;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowList;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultStyledDocument;

//////////////////////////////////////////////////////////////////////////////
/**
* A customized {@link java.util.HashMap} that maps names to
* {@link java.lang.Class} objects.  That facilitates mapping class names
* used by the Java serialization process to the class loaded at runtime.
*/
//////////////////////////////////////////////////////////////////////////////

public class NameClassMap extends HashMap
{
	/**
	 * Entries are plain HashMap puts keyed by exact string, so a key matches only when it equals
	 * the looked-up name character for character, including case, package and the $ separator; a
	 * key put twice keeps the later value.
	 */
	private NameClassMap()
	{
      // Names with ResourceMgr, CostMgr and SysAdmin as the outer class resolve to the view
      // preference classes nested in ResourceDefinitionView, CostDefinitionView and
      // UserDefinitionView, each list name paired with the list class and each item name with the
      // item class.
      put("com.selsaza.psnext.resourcemgr.ResourceMgr$ViewPreferenceList"  , ResourceDefinitionView.ViewPreferenceList.class);
      put("com.selsaza.psnext.resourcemgr.ResourceMgr$ViewPreference"      , ResourceDefinitionView.ViewPreference.class);
      put("com.selsaza.psnext.costmgr.CostMgr$ViewPreferenceList"          , CostDefinitionView.ViewPreferenceList.class);
      put("com.selsaza.psnext.costmgr.CostMgr$ViewPreference"              , CostDefinitionView.ViewPreference.class);
      put("com.selsaza.psnext.sysadmin.SysAdmin$ViewPreferenceList"        , UserDefinitionView.ViewPreferenceList.class);
      put("com.selsaza.psnext.sysadmin.SysAdmin$ViewPreference"            , UserDefinitionView.ViewPreference.class);
      // A framework list name resolving to EmailNamedItemList, a class of a different name in this
      // package.
      put("com.selsaza.psnext.framework.WorkFlowEmailList"                 , EmailNamedItemList.class);
      // Identity entry: the class literal is resolved through NameClassMap's own class loader, so
      // the lookup yields the ImageIcon that loader sees.
      put("javax.swing.ImageIcon"                                           , ImageIcon.class);
      // ImageIcon's accessible nested class is not public, so no class literal can name it from
      // here; its Class is taken from a throwaway icon's accessible context instead, which means
      // building this map constructs an ImageIcon.
      put("javax.swing.ImageIcon$AccessibleImageIcon"                       , new ImageIcon().getAccessibleContext().getClass());
      // Another identity entry, for the Swing styled document class.
      put("javax.swing.text.DefaultStyledDocument" , DefaultStyledDocument.class);
      // These four field engine names map to classes of exactly the same names.
      put("com.selsaza.psnext.fieldengine.SummarizedIndirectField"         , SummarizedIndirectField.class);
      put("com.selsaza.psnext.fieldengine.ConfigItemFieldListProvider"     , ConfigItemFieldListProvider.class);
      put("com.selsaza.psnext.fieldengine.SolutionFieldListProvider"       , SolutionFieldListProvider.class);
      put("com.selsaza.psnext.fieldengine.WorkspaceFieldListProvider"      , WorkspaceFieldListProvider.class);
      // SolutionBundle's nested field classes, each keyed by its own binary name.
      put("com.selsaza.psnext.setup.SolutionBundle$BuildField"             , SolutionBundle.BuildField.class);
      put("com.selsaza.psnext.setup.SolutionBundle$LastModifiedByField"    , SolutionBundle.LastModifiedByField.class);
      put("com.selsaza.psnext.setup.SolutionBundle$NameField"              , SolutionBundle.NameField.class);
      put("com.selsaza.psnext.setup.SolutionBundle$MajorVersionField"      , SolutionBundle.MajorVersionField.class);
      put("com.selsaza.psnext.setup.SolutionBundle$MinorVersionField"      , SolutionBundle.MinorVersionField.class);
      // ConfigItemDataProvider's nested field classes, each mapped to itself.
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$NameField"                          , ConfigItemDataProvider.NameField.class                            );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$TypeField"                          , ConfigItemDataProvider.TypeField.class                            );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$DescriptionField"                   , ConfigItemDataProvider.DescriptionField.class                     );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$CategoryField"                      , ConfigItemDataProvider.CategoryField.class                        );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$FieldKindField"                     , ConfigItemDataProvider.FieldKindField.class                       );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$FieldDataTypeField"                 , ConfigItemDataProvider.FieldDataTypeField.class                   );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$FormulaTextField"                   , ConfigItemDataProvider.FormulaTextField.class                     );
      put("com.selsaza.psnext.framework.ConfigItemDataProvider$CollectionField"                    , ConfigItemDataProvider.CollectionField.class                      );
	  put("com.selsaza.psnext.framework.ConfigItemDataProvider$NameField"                          , ConfigItemDataProvider.NameField.class                            );
      // Names in the framework package that resolve to the document and issue workflow classes in
      // the workflow package; the key keeps the framework package while the target does not.
      put("com.selsaza.psnext.framework.DocWorkFlowACL"                                   , DocWorkFlowACL.class);
      put("com.selsaza.psnext.framework.DocWorkFlowACLList"                               , DocWorkFlowACLList.class);
      put("com.selsaza.psnext.framework.DocWorkFlowEmail"                                 , DocWorkFlowEmail.class);
      put("com.selsaza.psnext.framework.DocWorkFlowItem"                                  , DocWorkFlowItem.class);
	  put("com.selsaza.psnext.framework.IssueWorkFlowACL"                                 , IssueWorkFlowACL.class);
	put("com.selsaza.psnext.framework.IssueWorkFlowEmail"                               , IssueWorkFlowEmail.class);
	put("com.selsaza.psnext.framework.IssueWorkFlowItem"                                , IssueWorkFlowItem.class);
      // A nested list class of Sandbox, mapped under its own name.
      put("com.selsaza.psnext.framework.Sandbox$PersistentProjectValidationRuleList"      , Sandbox.PersistentProjectValidationRuleList.class);
      // The core workflow names follow the same pattern, framework package in the key and workflow
      // package in the target, including nested classes of WorkFlow, WorkFlowItem and
      // WorkFlowState.
      put("com.selsaza.psnext.framework.WorkFlow"                                         , WorkFlow.class);
      put("com.selsaza.psnext.framework.WorkFlow$ValidationItem"                          , WorkFlow.ValidationItem.class);
      put("com.selsaza.psnext.framework.WorkFlow$ValidationItemList"                      , WorkFlow.ValidationItemList.class);
      put("com.selsaza.psnext.framework.WorkFlowACL"                                      , WorkFlowACL.class);
      put("com.selsaza.psnext.framework.WorkFlowACLList"                                  , WorkFlowACLList.class);
      put("com.selsaza.psnext.framework.WorkFlowAction"                                   , WorkFlowAction.class);
      put("com.selsaza.psnext.framework.WorkFlowField"                                    , WorkFlowField.class);
      put("com.selsaza.psnext.framework.WorkFlowItem"                                     , WorkFlowItem.class);
      put("com.selsaza.psnext.framework.WorkFlowItem$HistoryItem"                         , WorkFlowItem.HistoryItem.class);
      put("com.selsaza.psnext.framework.WorkFlowItemList"                                 , WorkFlowItemList.class);
      put("com.selsaza.psnext.framework.WorkFlowList"                                     , WorkFlowList.class);
      put("com.selsaza.psnext.framework.WorkFlowNode"                                     , WorkFlowNode.class);
      put("com.selsaza.psnext.framework.WorkFlowState"                                    , WorkFlowState.class);
      put("com.selsaza.psnext.framework.WorkFlowState$WorkFlowNodeState"                  , WorkFlowState.WorkFlowNodeState.class);
	  // Nested history field and recorded action classes of WorkFlowState, each keyed by its own
	  // binary name.
	  put("com.selsaza.psnext.framework.WorkFlowState$WorkFlowNodeStateHistoryField"      , WorkFlowState.WorkFlowNodeStateHistoryField.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$ActionTypeHistoryField"             , WorkFlowState.ActionTypeHistoryField.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$FromStateHistoryField"              , WorkFlowState.FromStateHistoryField.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$DetailHistoryField"                 , WorkFlowState.DetailHistoryField.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$RecordedAction"                     , WorkFlowState.RecordedAction.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$ToStateHistoryField"                , WorkFlowState.ToStateHistoryField.class);
	  put("com.selsaza.psnext.framework.WorkFlowState$UserHistoryField"                   , WorkFlowState.UserHistoryField.class);
	  // A nested field of the reports filter dialog, mapped to itself.
	  put("com.selsaza.psnext.reports.MatrixFilterDlg$ConstantOneField"                   , MatrixFilterDlg.ConstantOneField.class);
      // Assignment's three internal id fields, each mapped to itself.
      put("com.selsaza.psnext.projectplanner.Assignment$ResourceInternalIdField"          , Assignment.ResourceInternalIdField.class);
      put("com.selsaza.psnext.projectplanner.Assignment$ProjectInternalIdField"           , Assignment.ProjectInternalIdField.class);
	  put("com.selsaza.psnext.projectplanner.Assignment$TaskInternalIdField"              , Assignment.TaskInternalIdField.class);
	  // SampleTimesheet's nested id fields; the keys spell ID in capitals, matching the nested
	  // class names on the right.
	  put("com.selsaza.psnext.mywork.SampleTimesheet$ProjectInternalIDField"              , SampleTimesheet.ProjectInternalIDField.class);
	  put("com.selsaza.psnext.mywork.SampleTimesheet$ResourceInternalIDField"             , SampleTimesheet.ResourceInternalIDField.class);
	  put("com.selsaza.psnext.mywork.SampleTimesheet$TaskInternalIDField"                 , SampleTimesheet.TaskInternalIDField.class);
	  // A nested wrapper of ViewField, mapped to itself.
	  put("com.selsaza.psnext.fieldengine.ViewField$WorkFlowPicklistWrapper"              , ViewField.WorkFlowPicklistWrapper.class              );      
	  // Key and target names differ here: the DefaultCommandParamDataProvider name resolves to
	  // DefaultCommandInfoProvider.
	  put("com.selsaza.psnext.workflow.WFActionCmdInfo$DefaultCommandParamDataProvider"   , WFActionCmdInfo.DefaultCommandInfoProvider.class);
	  // Likewise EffortDataField resolves to EffortDataProviderField, a nested class of another
	  // name.
	  put("com.selsaza.psnext.projectplanner.LaborAssignment$EffortDataField"             , LaborAssignment.EffortDataProviderField.class);
      // Identity entry for Swing's abstract document base class.
      put("javax.swing.text.AbstractDocument"                                              , AbstractDocument.class);
	}

	/**
	 * Register a new NameClassMap.
	 */
	public static void register()
	{
		// Each call builds a new map, running every put again including the ImageIcon creation,
		// and passes it to setClassOverrides.
		ExtObjectInputStream.setClassOverrides(new NameClassMap());
	}
}
