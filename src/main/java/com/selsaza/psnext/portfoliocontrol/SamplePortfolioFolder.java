/*
 * Builds the field list for portfolio folder objects under provider id 19. initialize creates each
 * field with the provider id and its own field number, and gives it a resource label key. It then
 * registers the field with addField in a fixed order; the name and description fields are also
 * bound to PortfolioFolderTable columns. Most created fields are kept in public members so other
 * code can reach them, while the formula, permission and submitted-user fields are only
 * registered. The shared static bundle supplies the localized toString text and is passed to each
 * permission field.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SamplePortfolioFolder extends SampleFieldListProvider {
	public static final long serialVersionUID = 1L;

	public SamplePortfolioFolder() {
	}

	@Override
	public int getFieldDataProviderId() {
		// Same value as the literal 19 passed to InternalIDField in initialize, so the two must
		// change together.
		return 19;
	}

	/**
	 * Returns a localized String representation of this Object.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Read from the static bundle created at class load; a missing key makes
		// ResourceBundle.getString throw MissingResourceException.
		return bundle.getString("Portfolio_Folder");
	}

	/**
	 * Holds the field numbers that initialize gives the name (0), description (1), criteria (18)
	 * and metrics (3) fields, in that order.
	 */
	public static final int[] fieldIds = {
			                    0, 1,
			                    18, 3
	                    };

	/**
	 * <B>Method Description:</B> initialize.
	 *
	 * @param sb the sandbox
	 */
	@Override
	public void initialize(Sandbox sb) {
		// Every field number passed in this method is distinct, covering 0 through 24 except 2.
		// The name and description fields are tied to table columns right after construction.
		nameField = new BasicHierarchicalCategory.BasicNameField(getFieldDataProviderId(), 0, 1, sb);
		nameField.setColumn(PortfolioFolderTable.nameCol);
		descriptionField = new BasicHierarchicalCategory.BasicDescriptionField(getFieldDataProviderId(), 1, 1, sb);
		descriptionField.setColumn(PortfolioFolderTable.descriptionCol);
		metricsField = new PortfolioFolder.MetricsField(getFieldDataProviderId(), 3, sb);
		criteriaField = new PortfolioFolder.CriteriaField(getFieldDataProviderId(), 18, sb);
		rankingDescriptionsField = new PortfolioFolder.DescriptionField(getFieldDataProviderId(), 17, sb);
		// The three project reference fields take only the sandbox and a field number, without the
		// provider id the other fields receive.
		allProjectsField = new PortfolioFolder.AllProjectsReferenceField(sb, 4);
		objectiveProjectsField = new PortfolioFolder.ObjectiveProjectsReferenceField(sb, 5);
		plannerProjectsField = new PortfolioFolder.PlannerProjectsReferenceField(sb, 6);
		parentField = new BasicHierarchicalCategory.ParentReferenceField(sb, getFieldDataProviderId(), 7);
		allChildrenField = new BasicHierarchicalCategory.AllChildrenReferenceField(sb, getFieldDataProviderId(), 8);
		directChildrenField = new BasicHierarchicalCategory.DirectChildrenReferenceField(sb, getFieldDataProviderId(), 9);
		parentListField = new BasicHierarchicalCategory.ParentListReferenceField(sb, getFieldDataProviderId(), 23);
		globalField = new Global.GlobalReferenceField(getFieldDataProviderId(), 10, sb);
		// Each label is a dotted key, with the fld prefix for value fields and the ref prefix for
		// reference fields.
		nameField.setLabel("fldPortfolioFolder.Name");
		descriptionField.setLabel("fldPortfolioFolder.Description");
		metricsField.setLabel("fldPortfolioFolder.RankingWeights");
		criteriaField.setLabel("fldPortfolioFolder.RankingCriteria");
		rankingDescriptionsField.setLabel("fldPortfolioFolder.RankingDescriptions");
		allProjectsField.setLabel("refPortfolioFolder.AllProjects");
		objectiveProjectsField.setLabel("refPortfolioFolder.ObjectiveProjects");
		plannerProjectsField.setLabel("refPortfolioFolder.StandardProjects");
		parentField.setLabel("refPortfolioFolder.Parent");
		allChildrenField.setLabel("refPortfolioFolder.AllDescendents");
		directChildrenField.setLabel("refPortfolioFolder.DirectDescendents");
		parentListField.setLabel("refPortfolioFolder.ParentList");
		globalField.setLabel("refPortfolioFolder.Global");
		addField(nameField);
		addField(descriptionField);
		addField(metricsField);
		addField(criteriaField);
		addField(rankingDescriptionsField);
		addField(allProjectsField);
		addField(objectiveProjectsField);
		addField(plannerProjectsField);
		addField(parentField);
		addField(allChildrenField);
		addField(directChildrenField);
		addField(parentListField);
		addField(globalField);

		// Created, labelled and added in one step without being stored in a member, like the
		// permission and submitted-user fields below.
		Field ruleField = new PortfolioFolder.FormulaProviderField(getFieldDataProviderId(), 11, sb);
		ruleField.setLabel("fldPortfolioFolder.RankableFilter");
		addField(ruleField);

		// Each PermittedUsers field gets a permission name string, the shared bundle with its own
		// key, and a dialog title key. The four differ only in these strings and in their field
		// numbers 12 to 15.
		AccessControlManager.PermittedUsers readers = new AccessControlManager.PermittedUsers("Read", sb, getFieldDataProviderId(), 12, bundle, "Readers");
		readers.setLabel("fldPortfolioFolder.Readers");
		readers.setDialogTitle("dlgRankingReaders");
		addField(readers);

		AccessControlManager.PermittedUsers writers = new AccessControlManager.PermittedUsers("Write", sb, getFieldDataProviderId(), 13, bundle, "Writers");
		writers.setLabel("fldPortfolioFolder.Writers");
		writers.setDialogTitle("dlgRankingWriters");
		addField(writers);

		AccessControlManager.PermittedUsers rankers = new AccessControlManager.PermittedUsers("UserRank", sb, getFieldDataProviderId(), 14, bundle, "Rankers");
		rankers.setLabel("fldPortfolioFolder.Rankers");
		rankers.setDialogTitle("dlgRankers");
		addField(rankers);

		AccessControlManager.PermittedUsers managers = new AccessControlManager.PermittedUsers("MgrRank", sb, getFieldDataProviderId(), 15, bundle, "Managers");
		managers.setLabel("fldPortfolioFolder.Managers");
		managers.setDialogTitle("dlgRankingManagers");
		addField(managers);

		// The permissions editor uses field number 16 and the same bundle but sets no dialog
		// title.
		AccessControlManager.PermissionsEditor acEditor = new AccessControlManager.PermissionsEditor(sb, getFieldDataProviderId(), 16, bundle, "Permissions");
		acEditor.setLabel("fldPortfolioFolder.Permissions");
		addField(acEditor);

		rankingStatusField = new PortfolioFolder.RankingStatusField(sb, 19);
		rankingStatusField.setLabel("fldPortfolioFolder.RankingState");
		addField(rankingStatusField);
		rankingPrevStatusField = new PortfolioFolder.RankingPrevStatusField(sb, 24);
		// This field gets a null label; the cast gives the null a String type for choosing the
		// setLabel overload.
		rankingPrevStatusField.setLabel((String) null);
		addField(rankingPrevStatusField);
		// Submitted and unsubmitted rankers are typed as PermittedUsers and get dialog titles like
		// the permission fields above.
		AccessControlManager.PermittedUsers submittedField = new PortfolioFolder.SubmittedUsers(sb, 20);
		submittedField.setLabel("fldPortfolioFolder.SubmittedRankers");
		submittedField.setDialogTitle("dlgSubmittedRankers");
		addField(submittedField);
		AccessControlManager.PermittedUsers unsubmittedField = new PortfolioFolder.UnSubmittedUsers(sb, 21);
		unsubmittedField.setLabel("fldPortfolioFolder.UnsubmittedRankers");
		unsubmittedField.setDialogTitle("dlgUnsubmittedRankers");
		addField(unsubmittedField);
		// Passes 19, the value getFieldDataProviderId() returns, along with field number 22 and
		// the table's internal id column.
		internalIdField = new Global.InternalIDField(sb, 19, 22, PortfolioFolderTable.internalIdCol);
		internalIdField.setLabel("fldPortfolioFolder.InternalID");
		addField(internalIdField);
	}   //initialize

	/**
	 * Public so other code can read the created fields; all stay null until initialize runs.
	 */
	public DefaultField nameField, descriptionField;
	public Field metricsField, criteriaField, rankingDescriptionsField, rankingStatusField, rankingPrevStatusField, allProjectsField, objectiveProjectsField;
	public Field plannerProjectsField, allChildrenField, directChildrenField, parentListField, parentField, globalField, internalIdField;
	/**
	 * Loaded once when the class initializes and shared by all instances; toString and the
	 * permission fields read from it.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("portfoliocontrol.SamplePortfolioFolder");
}
