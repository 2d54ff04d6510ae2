/*
 * Builds the field list for user records. initialize creates one field object for each user
 * attribute, rights set, object rights set, permission and reference, all bound to the given
 * sandbox, and registers them with the superclass through addField. Most of them are also kept in
 * instance fields so that later hooks can reach them: afterValidate uses the two reorganization
 * fields, and rebuildIdMap adds an alias on top of the id map the superclass builds. initialize
 * must run before either hook, because every field reference stays null until it does. The
 * provider id 10 is also passed into the reference fields and the internal id field.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

public class SampleUser extends SampleFieldListProvider {
	/**
	 * Only the "User" key is read from this bundle, by toString.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("sysadmin.SampleUser");

	public static final long serialVersionUID = -6193367198583757470L;

	/**
	 * All of these references stay null until initialize assigns them; the instance is not usable
	 * before that call.
	 */
	public User.LoggedInField loggedInField;

	public User.HostField hostField;

	public User.PortField portField;

	public User.PrimaryIDField primaryIdField;

	public User.LoginIDField loginIdField;

	public User.FirstNameField firstNameField;

	public User.MiddleNameField middleNameField;

	public User.LastNameField lastNameField;

	public User.NameField nameField;

	public User.OrgField orgField;

	public User.OrgHistoryField orgHistoryField;

	public User.ReOrgField reOrgField;

	public User.EmailAddress1Field emailAddress1Field;

	public User.EmailAddress2Field emailAddress2Field;

	public User.EmailAddress3Field emailAddress3Field;

	public User.IdField idField;

	public User.InvalidLoginsField invalidLoginsField;

	public User.LockoutField lockoutField;

	public User.PasswordNeverExpiresField passwordNeverExpiresField;

	/**
	 * Declared as plain Field because it holds a Global.InternalIDField that is built with the
	 * literal provider id and a user table column.
	 */
	public Field internalIdField;

	public User.RoleField roleField;

	/**
	 * Each UserRightsField is built with two numbers, a label key and an XML item. Across the
	 * eighteen fields of this type, the second number runs from 0 to 17 and each value is used
	 * once, as is each first number.
	 */
	public User.UserRightsField resourcesRights;

	public User.UserRightsField projectControlRights;

	public User.UserRightsField plannerRights;

	public User.UserRightsField costItemsRights;

	public User.UserRightsField approvalsRights;

	public User.UserRightsField myWorkRights;

	public User.UserRightsField documentsRights;

	public User.UserRightsField collaborationRights;

	public User.UserRightsField reportsRights;

	public User.UserRightsField staticReportsRights;

	public User.UserRightsField reportDesignRights;

	public User.UserRightsField systemRights;

	public User.UserRightsField usersRights;

	public User.UserRightsField reorganizationRights;

	public User.UserRightsField globalDataAccessRights;

	public User.UserRightsField portfolioControlRights;

	public User.UserRightsField ramRights;

	/**
	 * Object rights fields take null where the rights fields take an XML item. Across the sixteen
	 * fields, their second number runs from 0 to 15 and each value is used once.
	 */
	public User.UserObjRightsField docObjRights;

	public User.UserObjRightsField issueObjRights;

	public User.UserObjRightsField resObjRights;

	public User.UserObjRightsField resComObjRights;

	public User.UserObjRightsField resCalObjRights;

	public User.UserObjRightsField costItemObjRights;

	public User.UserObjRightsField projectObjRights;

	public User.UserObjRightsField taskObjRights;

	public User.UserObjRightsField portfolioFolderObjRights;

	public User.UserObjRightsField timesheetObjRights;

	public User.UserObjRightsField orgObjRights;

	public User.UserObjRightsField jobClassObjRights;

	public User.UserObjRightsField skillObjRights;

	public User.UserObjRightsField configObjRights;

	public User.UserObjRightsField reportDefObjRights;

	public User.UserObjRightsField userObjRights;

	public User.MappedReOrgField mappedReOrgField;

	public User.DocPermissionField docPermissionField;

	public User.IssuePermissionField issuePermissionField;

	public User.CostPermissionField costPermissionField;

	public User.ResourcePermissionField resourcePermissionField;

	public User.OrganizationPermissionField organizationPermissionField;

	public User.ProjectPermissionField projectPermissionField;

	/**
	 * Plain Field holding a User.WPPermissionField.
	 */
	public Field wpPermissionField;

	public Organization.OrganizationReferenceField organizationReferenceField;

	public Global.GlobalReferenceField globalReferenceField;

	public IssueObject.IssuesReferenceField issuesReferenceField;

	public User.ResourceReferenceField resourceReferenceField;

	public User.UserRightsField workOfflineRights;

	@Override
	public int getFieldDataProviderId() {
		return 10;
	}

	@Override
	public String toString() {
		return bundle.getString("User"); //$NON-NLS-1$
	}

	@Override
	public void initialize(Sandbox frameworkSandbox) {
		// Construction order here does not decide the order of the list; that follows the addField
		// calls further down.
		loggedInField = new User.LoggedInField(frameworkSandbox);

		hostField = new User.HostField(frameworkSandbox);

		portField = new User.PortField(frameworkSandbox);

		primaryIdField = new User.PrimaryIDField(frameworkSandbox);

		loginIdField = new User.LoginIDField(frameworkSandbox);

		firstNameField = new User.FirstNameField(frameworkSandbox);

		middleNameField = new User.MiddleNameField(frameworkSandbox);

		lastNameField = new User.LastNameField(frameworkSandbox);

		nameField = new User.NameField(frameworkSandbox);
		// The name field becomes the superclass's default field as soon as it exists.
		defaultField = nameField;

		orgField = new User.OrgField(frameworkSandbox);

		orgHistoryField = new User.OrgHistoryField(frameworkSandbox);

		reOrgField = new User.ReOrgField(frameworkSandbox);

		emailAddress1Field = new User.EmailAddress1Field(frameworkSandbox);

		emailAddress2Field = new User.EmailAddress2Field(frameworkSandbox);

		emailAddress3Field = new User.EmailAddress3Field(frameworkSandbox);

		idField = new User.IdField(frameworkSandbox);

		invalidLoginsField = new User.InvalidLoginsField(frameworkSandbox);

		lockoutField = new User.LockoutField(frameworkSandbox);

		passwordNeverExpiresField = new User.PasswordNeverExpiresField(
				frameworkSandbox);

		roleField = new User.RoleField(frameworkSandbox);

		// The first numbers differ for every rights field (9 here, 48 for RAM, 47 for portfolio
		// control), so no two rights fields share one.
		resourcesRights = new User.UserRightsField(frameworkSandbox, 9,
				0, "Resources", User.resrightsXMLItemF);

		ramRights = new User.UserRightsField(frameworkSandbox, 48,
				16, "RAM", User.ramrightsXMLItemF);

		portfolioControlRights = new User.UserRightsField(frameworkSandbox, 47,
				15, "Portfolio_Control",
				User.portfoliorightsXMLItemF);

		projectControlRights = new User.UserRightsField(frameworkSandbox, 10,
				1, "Project_Control",
				User.pcontrolrightsXMLItemF);

		plannerRights = new User.UserRightsField(frameworkSandbox, 11,
				2, "Planner", User.plannerrightsXMLItemF);

		costItemsRights = new User.UserRightsField(frameworkSandbox, 12,
				3, "Cost_Items", User.costitemsrightsXMLItemF);

		approvalsRights = new User.UserRightsField(frameworkSandbox, 13,
				4, "Approvals", User.approvalrightsXMLItemF);

		myWorkRights = new User.UserRightsField(frameworkSandbox, 14,
				5, "My_Work", User.myworkrightsXMLItemF);

		documentsRights = new User.UserRightsField(frameworkSandbox, 54,
				17, "Documents", User.documentsrightsXMLItemF);

		collaborationRights = new User.UserRightsField(frameworkSandbox, 15,
				6, "Collaboration", User.collabrightsXMLItemF);

		reportsRights = new User.UserRightsField(frameworkSandbox, 16,
				7, "Reports", User.reportsrightsXMLItemF);

		staticReportsRights = new User.UserRightsField(frameworkSandbox, 43,
				13, "Static_Reports",
				User.staticReportsrightsXMLItemF);

		reportDesignRights = new User.UserRightsField(frameworkSandbox, 34,
				11, "Report_Design",
				User.rptdesignrightsXMLItemF);

		systemRights = new User.UserRightsField(frameworkSandbox, 18,
				8, "System", User.offlinerightsXMLItemF);

		usersRights = new User.UserRightsField(frameworkSandbox, 19,
				9, "Users", User.systemrightsXMLItemF);

		reorganizationRights = new User.UserRightsField(frameworkSandbox, 23,
				10, "Reorganization",
				User.reorgrightsXMLItemF);

		globalDataAccessRights = new User.UserRightsField(frameworkSandbox, 37,
				12, "Global_Data_Access",
				User.globalrightsXMLItemF);

		// Object rights first numbers continue upward from 55 and do not overlap those of the
		// rights fields above.
		docObjRights = new User.UserObjRightsField(frameworkSandbox, 55,
				0, "DocObj", null);

		issueObjRights = new User.UserObjRightsField(frameworkSandbox, 56,
				1, "IssueObj", null);

		resObjRights = new User.UserObjRightsField(frameworkSandbox, 57,
				2, "ResObj", null);

		resComObjRights = new User.UserObjRightsField(frameworkSandbox, 58,
				3, "ResComObj", null);

		resCalObjRights = new User.UserObjRightsField(frameworkSandbox, 59,
				4, "ResCalObj", null);

		costItemObjRights = new User.UserObjRightsField(frameworkSandbox, 60,
				5, "CostItemObj", null);

		projectObjRights = new User.UserObjRightsField(frameworkSandbox, 61,
				6, "ProjectObj", null);

		taskObjRights = new User.UserObjRightsField(frameworkSandbox, 62,
				7, "TaskObj", null);

		portfolioFolderObjRights = new User.UserObjRightsField(frameworkSandbox, 64,
				8, "PortfolioFolderObj", null);

		timesheetObjRights = new User.UserObjRightsField(frameworkSandbox, 65,
				9, "TimesheetObj", null);

		orgObjRights = new User.UserObjRightsField(frameworkSandbox, 66,
				10, "OrgObj", null);

		jobClassObjRights = new User.UserObjRightsField(frameworkSandbox, 67,
				11, "JobClassObj", null);

		skillObjRights = new User.UserObjRightsField(frameworkSandbox, 68,
				12, "SkillObj", null);

		configObjRights = new User.UserObjRightsField(frameworkSandbox, 69,
				13, "ConfigObj", null);

		reportDefObjRights = new User.UserObjRightsField(frameworkSandbox, 70,
				14, "ReportDefObj", null);

		userObjRights = new User.UserObjRightsField(frameworkSandbox, 71,
				15, "UserObj", null);

		mappedReOrgField = new User.MappedReOrgField(frameworkSandbox);

		docPermissionField = new User.DocPermissionField(frameworkSandbox);

		issuePermissionField = new User.IssuePermissionField(frameworkSandbox);

		costPermissionField = new User.CostPermissionField(frameworkSandbox);

		resourcePermissionField = new User.ResourcePermissionField(frameworkSandbox);

		organizationPermissionField = new User.OrganizationPermissionField(
				frameworkSandbox);

		projectPermissionField = new User.ProjectPermissionField(frameworkSandbox);

		wpPermissionField = new User.WPPermissionField(frameworkSandbox);

		// Each reference field receives this provider's id. The argument order differs: the Global
		// constructor takes the id first and the sandbox last, while the other two take the
		// sandbox first.
		organizationReferenceField = new Organization.OrganizationReferenceField(
				frameworkSandbox, getFieldDataProviderId(),
				36);

		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(),
				33, frameworkSandbox);

		issuesReferenceField = new IssueObject.IssuesReferenceField(frameworkSandbox,
				getFieldDataProviderId(), 41);

		resourceReferenceField = new User.ResourceReferenceField(frameworkSandbox);

		// Built last among the rights fields, but registered below between the global data access
		// and portfolio control rights.
		workOfflineRights = new User.UserRightsField(frameworkSandbox, 44,
				14, "Work_Offline", User.reorgrightsXMLItemF);

		// Fields are added in this sequence: login state and identity, names, organization and
		// mail, lockout and role, rights, object rights, permissions, references, the
		// reorganization pair, and finally the three labelled fields.
		addField(loggedInField);
		addField(hostField);
		addField(portField);
		addField(primaryIdField);
		addField(loginIdField);
		addField(firstNameField);
		addField(middleNameField);
		addField(lastNameField);
		addField(nameField);
		addField(idField);
		addField(orgField);
		addField(orgHistoryField);
		addField(emailAddress1Field);
		addField(emailAddress2Field);
		addField(emailAddress3Field);
		addField(invalidLoginsField);
		addField(lockoutField);
		addField(passwordNeverExpiresField);
		addField(roleField);
		addField(resourcesRights);
		addField(projectControlRights);
		addField(plannerRights);
		addField(costItemsRights);
		addField(approvalsRights);
		addField(myWorkRights);
		addField(documentsRights);
		addField(collaborationRights);
		addField(reportsRights);
		addField(staticReportsRights);
		addField(reportDesignRights);
		addField(systemRights);
		addField(usersRights);
		addField(reorganizationRights);
		addField(globalDataAccessRights);
		// Placed here in the list although it is constructed after every other rights field.
		addField(workOfflineRights);
		addField(portfolioControlRights);
		addField(ramRights);
		addField(docObjRights);
		addField(issueObjRights);
		addField(resObjRights);
		addField(resComObjRights);
		addField(resCalObjRights);
		addField(costItemObjRights);
		addField(projectObjRights);
		addField(taskObjRights);
		addField(portfolioFolderObjRights);
		addField(timesheetObjRights);
		addField(orgObjRights);
		addField(jobClassObjRights);
		addField(skillObjRights);
		addField(configObjRights);
		addField(reportDefObjRights);
		addField(userObjRights);
		addField(projectPermissionField);
		addField(wpPermissionField);
		addField(organizationPermissionField);
		addField(resourcePermissionField);
		addField(costPermissionField);
		addField(docPermissionField);
		addField(issuePermissionField);

		// References are registered only after all permissions.
		addField(globalReferenceField);
		addField(organizationReferenceField);
		addField(resourceReferenceField);
		addField(issuesReferenceField);

		// The reorganization fields are added late, but they are kept in instance fields because
		// afterValidate reaches them directly.
		addField(reOrgField);
		addField(mappedReOrgField);
		
		// corporate preference set field
		Field prefSetField = new User.CorporatePreferenceSetField(frameworkSandbox);	
		prefSetField.setLabel("fldUsers.CorporatePreferenceSet");
		addField(prefSetField);
		
		// internal id and tokens used
		internalIdField = new Global.InternalIDField(frameworkSandbox, 10, 
				49, UserTable.personIdColumn);
		internalIdField.setLabel("fldUsers.InternalID");
		addField(internalIdField);

		Field numTokensUsed = new User.TokenField(frameworkSandbox);
		numTokensUsed.setLabel("fldUsers.TokensUsed");
		addField(numTokensUsed);

	}

	@Override
	public boolean rebuildIdMap() {
		// The alias is added only when the superclass rebuild reports success. On false the map is
		// left as the superclass made it, and false is returned.
		if (super.rebuildIdMap() == true) {
			// After this put, a lookup by key 31 returns the same value as key 73, so both ids
			// reach one field. The nested boxing just yields the key 31.
			super.idMap.put(new Integer(Integer.valueOf(31).intValue()),
					super.idMap.get(73));
			return true;
		}
		return false;
	}

	@Override
	public void afterValidate() {

		// Clears option one on both reorganization fields only when running as a client, with
		// session data present, and not in offline mode. In every other case the method does
		// nothing.
		if (Util.isClient()) {
			if (Client.getSessionData() != null) {
				if (Util.isOfflineMode() == false) {
					reOrgField.clearOptionOne();
					mappedReOrgField.clearOptionOne();
				}
			}
		}
	}

}
