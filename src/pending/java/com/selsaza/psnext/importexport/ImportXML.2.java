package com.selsaza.psnext.importexport;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Imports XML data into a sandbox and saves the imported objects.
 */
public class ImportXML implements WorkerThreadManager.Worker {

	/**
	 * the localized messages resource
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

	private TimeScale primaryTimeScale = TimeScale.day;
	private TimeScale secondaryTimeScale = TimeScale.hour;

	private static Log log = Log.getLoggerFor(ImportXML.class);

	private WorkerThreadManager workerManager = null;

	/**
	 * All imported data is saved via the Sandbox.
	 */
	private Sandbox sandbox;
	public LinkedNodeList nodeList = new LinkedNodeList();
	public LinkedNodeList items = new LinkedNodeList();

	private int errorCount2 = 0;
	private int organizationCount = 0;
	private int skippedCount = 0;
	private int userCount = 0;
	private int projectCount = 0;
	private int costCategoryCount = 0;
	private int skillCount = 0;
	private int pendingCount = 0;
	private int costCount = 0;
	private int calendarCount = 0;
	private int skippedCount2 = 0;
	private int taskCount = 0;
	private int dependencyCount = 0;
	private int assignmentCount = 0;
	private int warningCount = 0;
	private int errorCount3 = 0;

	private int extendedAttributeCount = 0;
	// temporary ids of new items start at -1000
	private int lastTempId = -1000;
	private int baselineCount = 0;
	private boolean indexResources = true;
	private boolean defaultUserOrgEnabled = false;
	private boolean hasChanges = false;
	private boolean dialogActive = false;
	/**
	 * When true the project is not registered for recalculation before the critical path is calculated
	 */
	private boolean criticalPathDeferred = false;

	// sandbox locks
	private boolean calendarLocked = false;
	private boolean fieldLocked = false;
	private boolean calendarsImported = false;
	private boolean jobClassLocked = false;
	private boolean calendarsImported2 = false;
	private boolean portfolioFolderLocked = false;
	private boolean ignoreUnknownFields = false;
	private boolean optionEnabled = false;
	private boolean replaceExisting = false;
	private boolean nonProjectAdded = false;

	/**
	 * true when the critical path of the project has to be calculated
	 */
	private boolean criticalPathChanged = false;

	private Project project = null;

	/**
	 * Keeps custom field definitions found in input
	 */
	private HashMap customFieldDefs = new HashMap();

	/**
	 * Imported resources by name.
	 */
	private HashMap resourcesByName2 = null;
	/**
	 * Imported resources by key.
	 */
	private HashMap costFieldLookup = null;

	/**
	 * contains XML.DelayedDataItem objects that are processed when the imported data is saved.
	 */
	private ArrayList delayedItems = new ArrayList();

	private XML.DelayedDataItem delayedItemAlt = null;

	private boolean multiFileMode = false;

	private Field actualUnitsAdjustmentField = null;

	private void saveImportedData() throws Throwable {
		if (getSandbox() != null) {
			// In single-file mode each store below is saved with its lock released, and the
			// matching lock flag is cleared so finishSandboxChanges does not release it a second
			// time. In multi-file mode the locks stay held until finishSandboxChanges(true, ...)
			// is called.
			final boolean isStandalone = !multiFileMode;
			logMessage(ImportXML.messages.getString("Get_NewIDs"));
			// Real ids must be in place before any save, because the saves below write objects and
			// their parent links by id.
			this.assignNewIds();
			syncUserRoles(StaticContainer.getCurrentContainer().userRoles);
			if (organizationCount > 0) {
				if (hasChanges)
					checkTokenAllocation();
				logMessage(ImportXML.messages.getString("Saving_User_Roles"));
				// save user roles
				if (StaticContainer.getCurrentContainer().userRoles
						.contains(UserRoleObject.noRightsRole))
					StaticContainer.getCurrentContainer().userRoles
					.remove(UserRoleObject.noRightsRole);

				getSandbox().getUserRoleList().clear();
				getSandbox().getUserRoleList().addAll(
						StaticContainer.getCurrentContainer().userRoles);
				getSandbox().getUserRoleList().add(UserRoleObject.noRightsRole);
				getSandbox().getUserRoleStore().save(isStandalone);
				if (isStandalone)
					replaceExisting = false;

				notifyProgress(120);
				// The user-role save and the user save both turn editing back on afterwards.
				StaticContainer.getCurrentContainer().canEdit = true;
			}

			// Delayed items are resolved after id assignment and before the field, organization
			// and other saves, so they can refer to the final ids.
			if (delayedItems.size() > 0) {
				logMessage(ImportXML.messages.getString("Process_Delayed_Items"));
				importDelayedItems();
			}

			finishImport();

			// The sandbox hears of the change before the organizations are updated and the stores
			// below are written.
			getSandbox().getChangeNotifier().fireChange(getSandbox(), 164033L);
			getSandbox().getOrganizations().update(getSandbox());

			if ((assignmentCount > 0) || errorCount3 > 0) {
				logMessage(ImportXML.messages.getString("Saving_User_Defined_Fields"));
				getSandbox().saveUserFields(isStandalone);
				if (isStandalone)
					fieldLocked = false;
			}

			if (errorCount2 > 0) {
				logMessage(ImportXML.messages.getString("Saving_Organizations"));
				notifyProgress(1);
				getSandbox().saveOrganizations(isStandalone, null, false, true);
				if (isStandalone)
					calendarsImported = false;
			}

			if (costCategoryCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Job_Classifications"));
				notifyProgress(9);
				getSandbox().getJobClassifications().prepareForSave(3, true);
				if (isStandalone) {
					getSandbox().releaseJobClassifications();
					jobClassLocked = false;
				}
				// prepareForSave runs before the lock is released, and both happen before the
				// write to the server. Skills and portfolio folders below follow the same order.
				JobClassification.writeToServer(getSandbox().getJobClassifications(), (LinkedNodeList) null);
			}

			if (skillCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Skills"));
				notifyProgress(13);
				getSandbox().getSkills().prepareForSave(3, true);
				if (isStandalone) {
					getSandbox().releaseSkills();
					calendarsImported2 = false;
				}
				Skill.writeSkill(getSandbox().getSkills(), (LinkedNodeList) null);
			}

			if (pendingCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Portfolio_Folders"));
				if (isStandalone) {
					getSandbox().getPortfolioFolders().unlock();
					portfolioFolderLocked = false;
				}
				getSandbox().savePortfolioFolders((LinkedNodeList) null);
			}

			if (taskCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Work_Schedules"));
				getSandbox().saveWorkSchedules(isStandalone);
				if (isStandalone)
					calendarLocked = false;
			}

			if (nonProjectAdded) {
				// When any non-project charge was imported, the system setting that enables them
				// is switched on so the charges stay usable.
				sandbox.getSystemSettings().setUseNonProjectCharges(true);
				sandbox.saveSystemSettings(isStandalone, true);
				if (isStandalone)
					ignoreUnknownFields = false;
			}

			if (userCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Users"));
				notifyProgress(21);
				getSandbox().saveUsers();
				notifyProgress(120);
				StaticContainer.getCurrentContainer().canEdit = true;
				logMessage(ImportXML.messages.getString("Updating_OrgOrg_Table"));
			}

			if (this.projectCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Resources"));
				notifyProgress(19);
				getSandbox().saveResources(indexResources, true);
			}

			if (this.costCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Costs"));
				notifyProgress(17);
				getSandbox().saveCosts(indexResources, true);
			}

			if (skippedCount2 > 0 || calendarCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Cost_Setup"));
				notifyProgress(17);
				getSandbox().saveCostSetup(true);
			}

			if (criticalPathChanged) {
				// When deferred, the project is neither marked as changed nor recalculated before
				// ck() runs, and no progress is reported for it.
				if (!criticalPathDeferred) {
					sandbox.getChangeNotifier().projectChanged(project);
					sandbox.recalculateProject(4L, project);
				}
				logMessage(ImportXML.messages.getString("Calculating_Critical_Path"));
				project.ck();
				if (!criticalPathDeferred)
					notifyProgress(101);
				// The flag is cleared so a later save does not calculate the critical path again.
				criticalPathChanged = false;
			}
			// The org-org table is reset after all saves so it is rebuilt from the saved
			// organizations.
			OrgOrgTable.resetOrgOrg();
			logMessage(ImportXML.messages.getString("Saving_Complete"));
		}
	}

	/**
	 * When isClose is true, every lock this import still holds is released and all lock flags are
	 * cleared. When force2 is true, the sandbox data is restored and the dialog state is reset.
	 */
	public void finishSandboxChanges(final boolean isClose, final boolean force2) throws Throwable {
		if (isClose) {
			if (calendarLocked)
				sandbox.lockWorkSchedules(false);
			if (fieldLocked)
				sandbox.lockUserFields(false);
			if (calendarsImported)
				sandbox.lockOrganizations(false);
			if (jobClassLocked)
				sandbox.unlockJobClassifications();
			if (calendarsImported2)
				sandbox.unlockSkills();
			if (portfolioFolderLocked)
				sandbox.unlockPortfolioFolders();
			if (ignoreUnknownFields) {
				sandbox.releaseLock(0x100L);
				// The system settings are reloaded after their lock is released, so the sandbox
				// shows the stored values.
				sandbox.reloadSystemSettings(true);
			}
			if (replaceExisting)
				sandbox.getUserRoleStore().setMyLock(false);
			calendarLocked = false;
			fieldLocked = false;
			calendarsImported = false;
			jobClassLocked = false;
			calendarsImported2 = false;
			ignoreUnknownFields = false;
			replaceExisting = false;
		}

		if (force2) {
			displayMessage(ImportXML.messages.getString("Restoring_data_after_import"),
					false);
			sandbox.restoreData();
			dialogActive = false;
		}

	}

	private void refreshSandboxData(final boolean errorsFound) throws Throwable {
		// In multi-file mode the locks are kept, so later files can go on writing to the same
		// sandbox.
		if (!multiFileMode)
			finishSandboxChanges(true, false);

		if (dialogActive) {
			if (errorsFound) {
				sandbox.setRefreshPending(false);
				displayMessage(
						ImportXML.messages.getString("Sandbox_refresh_data_after_import"),
						false);
				// With errors found, the whole client is reloaded instead of only restoring the
				// sandbox data.
				Client.reload(true);
				dialogActive = false;
			} else {
				if (!multiFileMode)
					finishSandboxChanges(false, true);
			}
		} else {
			// Without an active dialog, the refresh is left to XML's own flag instead of being
			// done here.
			if (!XML.isDoRefresh()) {
				sandbox.setRefreshPending(false);
				XML.setDoRefresh(true);
			}
		}
	}

	/**
	 * Replaces the temporary ids of imported items with ids from the client.
	 */
	public void assignNewIds() {
		// Temporary ids count down from -1000, so -1000 - lastTempId is how many were handed out;
		// for example lastTempId -1012 reserves 12 ids. Every id below is drawn from that
		// reservation.
		Client.reserveIds(-1000 - lastTempId);

		if (organizationCount > 0) {
			for (int i = 0; i < StaticContainer.getCurrentContainer().userRoles.size(); i++) {
				final UserRoleObject u = (UserRoleObject) StaticContainer.getCurrentContainer().userRoles
						.get(i);
				// Anything at or below -1000 still carries a temporary id; ids above that are
				// already real and are left alone.
				if (u.getInternalId() <= -1000L) {
					u.setInternalId(Client.nextId());
				}
			}
		}

		if (errorCount2 > 0) {
			ExtIterator orgs = getSandbox().getOrganizations().elements();
			orgs.reset();
			while (orgs.hasNext()) {
				final Organization organization = (Organization) orgs.next();
				if (organization.getInternalId() <= -1000L) {
					// Ids are assigned before the parent link is copied, so a child sees its
					// parent's new id only if the parent came earlier in the iteration.
					// rebuildTree runs after the whole pass so that the tree is built from the
					// final ids.
					organization.assignId(Client.nextId());
					if (organization.getParent() != null) {
						organization.setParentId(organization.getParent().getInternalId());
					}
				}
			}
			getSandbox().getOrganizations().rebuildTree();
		}

		if (costCategoryCount > 0) {
			ExtIterator lit = getSandbox().getJobClassifications().elements();
			lit.reset();
			while (lit.hasNext()) {
				final JobClassification jc = (JobClassification) lit.next();
				// Only items in DB state 2 or 3 are given new ids; a temporary id in any other
				// state is kept.
				if (jc.getInternalId() <= -1000L
						&& ((jc.getDBstate() == 2) || (jc.getDBstate() == 3))) {
					jc.assignId(Client.nextId());
					if (jc.getParent() != null) {
						jc.setParentId(jc.getParent().getInternalId());
					}
				}
			}
			getSandbox().getJobClassifications().rebuildTree();
		}

		if (skillCount > 0) {
			ExtIterator lit = getSandbox().getSkills().elements();
			lit.reset();
			while (lit.hasNext()) {
				final Skill skill = (Skill) lit.next();
				if (skill.getInternalId() <= -1000L
						&& ((skill.getDBstate() == 2) || (skill.getDBstate() == 3))) {
					skill.assignId(Client.nextId());
					if (skill.getParent() != null) {
						skill.setParentId(skill.getParent().getInternalId());
					}
				}
			}
			getSandbox().getSkills().rebuildTree();
		}

		if (pendingCount > 0) {
			ExtIterator lit = getSandbox().getPortfolioFolders().elements();
			lit.reset();
			while (lit.hasNext()) {
				final PortfolioFolder pending = (PortfolioFolder) lit.next();
				if (pending.getInternalId() <= -1000L
						&& ((pending.getDBstate() == 2) || (pending.getDBstate() == 3))) {
					pending.assignId(Client.nextId());
					if (pending.getParent() != null) {
						pending.setParentId(pending.getParent().getInternalId());
					}
				}
			}
			getSandbox().getPortfolioFolders().rebuildTree();
		}

		if (userCount > 0) {
			// The loop runs over a copy of the values because replaceId re-keys the user map while
			// it is being walked.
			final ExtIterator lit = new LinkedNodeList(getSandbox().getUsers().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final User user = (User) lit.next();

				if (user.getInternalId() <= -1000L) {
					final long oldId = user.getInternalId();
					user.setInternalID(Client.nextId());
					// Every map keyed by the old temporary id is moved to the new id: the person
					// record, the user map, and a labor resource that shares the user's id.
					// Skipping one leaves an entry under an id that is never saved.
					getSandbox().replacePersonId(oldId, user.getPerson());
					getSandbox().getUsers().replaceId(oldId, user);
					final LaborResource lr = getSandbox().getResources().find(oldId);
					if (lr != null) {
						lr.setId(user.getInternalId());
						getSandbox().getResources().replaceId(oldId, lr);
					}
				}
			}
		}

		if (projectCount > 0) {
			// The loop walks a copy of the resources, because each one is removed and added again
			// under its new id.
			final ExtIterator lit = new LinkedNodeList(getSandbox().getResources().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final LaborResource resource = (LaborResource) lit.next();
				final long x = resource.getInternalId();
				if (x <= -1000L) {
					resource.setId(Client.nextId());
					getSandbox().replacePersonId(x, resource.getPersonRecord());
					// The entry is removed under the old id before the add, so the resource is not
					// stored under both keys.
					getSandbox().getResources().remove(x);
					getSandbox().getResources().add((OrganizedPO) resource);
				}

				// Registration and the name and key lookups run for every new or changed resource,
				// including ones that already had a real id. The lookup maps start as null, so
				// they must be created before this pass whenever indexResources is true.
				if (indexResources
						&& (resource.getDBstate() == 2 || resource.getDBstate() == 3)) {
					// The saved copy is found under the id just assigned, so a resource that got a
					// new id here has no saved match.
					if (resource.getOtherMe() == null) {
						resource.setOtherMe(getSandbox().getSavedResources().find(resource.getInternalId()));
					}

					getSandbox().registerResource(resource);
					resourcesByName2.put(resource.getName(), resource);
					costFieldLookup.put(resource.getKey(), resource);
				}
				// Only state-2 resources get a user created for their person record.
				if (defaultUserOrgEnabled && resource.getDBstate() == 2) {
					createUserFromPerson(resource.getPersonRecord());
				}

			}
		}
		if ((skippedCount2 > 0) || (calendarCount > 0) || (costCount > 0)) {
			ExtIterator lit = getSandbox().unitGroups();
			lit.reset();
			while (lit.hasNext()) {
				final UnitGroup ucc = (UnitGroup) lit.next();
				if (ucc.getInternalId() <= -1000L
						&& ((ucc.getDBstate() == 2) || (ucc.getDBstate() == 3))) {
					ucc.setInternalId(Client.nextId());
				}
				// The base unit is checked separately from its group, and its id is replaced
				// whatever the group's DB state.
				if (ucc.getBaseUnit().getInternalId() <= -1000L) {
					ucc.getBaseUnit().setInternalId(Client.nextId());
				}
			}

			ExtIterator categories = getSandbox().costCategories();
			categories.reset();
			while (categories.hasNext()) {
				final CostCategory cc = (CostCategory) categories.next();
				// Cost categories are tested by getCategoryId, but the new id is written with
				// setInternalId.
				if (cc.getCategoryId() <= -1000L
						&& ((cc.getDBstate() == 2) || (cc.getDBstate() == 3))) {
					cc.setInternalId(Client.nextId());
				}
			}
		}

		if (this.costCount > 0) {
			final ExtIterator lit = new LinkedNodeList(getSandbox().getCosts().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final Cost cost = (Cost) lit.next();
				final long y = cost.getInternalId();
				if (y <= -1000L
						&& ((cost.getDBstate() == 2) || (cost.getDBstate() == 3))) {
					cost.setId(Client.nextId());
					getSandbox().getCosts().remove(y);
					getSandbox().getCosts().add((OrganizedPO) cost);
				}

				// prepareForSerialization runs for every cost, whether or not its id changed.
				cost.prepareForSerialization();
				if (indexResources
						&& (cost.getDBstate() == 2 || cost.getDBstate() == 3)) {
					if (cost.getOtherMe() == null) {
						// This looks up the saved cost by y, which is the id from before
						// reassignment.
						cost.setOtherMe(getSandbox().getSavedCosts().find(y));
					}

					getSandbox().registerCost(cost);
				}

			}
		}

	}

	/**
	 * Returns the field list provider of the given object type, or null for an unknown type.
	 */
	public DefaultFieldListProvider getFieldListProvider(String alias) {
		// Lookup is an exact, case-sensitive match on the alias. An unknown alias returns null,
		// and a null alias throws.
		SampleFieldListProvider result = null;
		if (alias.equals("Global")) {
			result = getSandbox().getGlobalFields();
		} else if (alias.equals("Project")) {
			result = getSandbox().getProjectFields();
		} else if (alias.equals("Organization")) {
			result = getSandbox().getOrganizationFields();
		} else if (alias.equals("JobClass")) {
			result = getSandbox().getJobClassFields();
		} else if (alias.equals("Skill")) {
			result = getSandbox().getSkillFields();
		} else if (alias.equals("User")) {
			result = getSandbox().getUserFields();
		} else if (alias.equals("Task")) {
			result = getSandbox().getTaskFields();
		} else if (alias.equals("TaskLink")) {
			result = getSandbox().getTaskLinkFields();
		} else if (alias.equals("TaskStep")) {
			result = getSandbox().getTaskStepFields();
		} else if (alias.equals("Resource")) {
			result = getSandbox().getResourceFields();
		} else if (alias.equals("CostCategory")) {
			result = getSandbox().getCostCategoryFields();
		} else if (alias.equals("Cost")) {
			result = getSandbox().getCostFields();
		} else if (alias.equals("LaborAssignment")) {
			result = getSandbox().getLaborAssignmentFields();
		} else if (alias.equals("NonLaborAssignment")) {
			result = getSandbox().getNonLaborAssignmentFields();
		} else if (alias.equals("PortfolioFolder")) {
			result = getSandbox().getPortfolioFolderFields();
		}

		return result;
	}

	/**
	 * Defines the custom fields found in the input and parses their formulas and default expressions.
	 * Fields that were only created for formulas and are not referenced by any of them are removed again.
	 */
	public int createCustomFields() {
		final ArrayList formulaFields = new ArrayList();
		final Collection values = customFieldDefs.values();
		final Iterator keys = values.iterator();

		while (keys.hasNext()) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) keys.next();
			// A field is created for a definition without one in two cases: it is neither a lookup
			// nor indexed, or it is a used formula or calculated field while baselineCount is 1.
			// Indexed definitions created here are marked unused until a parsed expression is
			// found that refers to them.
			if ((((!defn.isLookup() && !defn.indexed) && defn.field == null) ||
					((!defn.isLookup() && defn.isFormulaOrCalculated() && (defn.unused2 == false)) && baselineCount == 1))
					&& defn.field == null) {
				applyCustomField(
						defn.alias,
						null,
						defn.objectType,
						"",
						-1,
						-1,
						null,
						"",
						false,
						false);
				if (defn.indexed) {
					defn.unused = true;
					formulaFields.add(defn);
				}
			}
		}

		final ArrayList activeFields = new ArrayList();
		final Collection values2 = customFieldDefs.values();
		final Iterator keys2 = values2.iterator();

		while (keys2.hasNext()) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) keys2.next();
			// Only definitions that have a field and are not marked unused get their expressions
			// parsed.
			if ((defn.isPlainKind() || defn.isListKind() || defn.isFormulaOrCalculated()) && defn.field != null && defn.unused == false) {

				DefaultFieldListProvider listProvider = defn.listProvider;
				if (listProvider == null) {
					listProvider = getFieldListProvider(defn.alias);
				}

				if (defn.isPlainKind() || defn.isListKind() || defn.isFormulaOrCalculated()) {

					ExpressionField expr = null;
					FieldData fData = null;
					boolean isTyped = false;

					// A formula or calculated field gets a new expression. For plain and list
					// kinds, only indexed definitions go on, and they reuse their existing field
					// and its field data.
					if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
						if (defn.hasFormula()) {
							expr = new ExpressionField(sandbox,
									listProvider.getFieldDataProviderId(),
									-1,
									2,
									fData,
									FieldDataOperator.defaultOperator());
						}
					} else {
						if (defn.field != null && !defn.indexed && (defn.isListKind() || defn.isPlainKind())) {
							continue;
						}
						isTyped = true;
						expr = (ExpressionField) defn.field;
						fData = expr.getFieldData();
					}

					try {
						if (defn.isCalculated()) {
							ExpressionField defaultExpr = new ExpressionField(sandbox,
									listProvider.getFieldDataProviderId(),
									-1,
									2,
									fData,
									FieldDataOperator.defaultOperator());
							// Default expressions are parsed against the global fields, while
							// formulas use the object's own field list.
							defaultExpr.parse(sandbox, sandbox.getGlobalFields(), defn.help, true);

							// A parsed expression is counted as active even when attaching it to
							// the field fails, so the fields it refers to are kept.
							activeFields.add(defaultExpr);
							try {
								defn.field.setDefaultProvider((DefaultValueProvider) defaultExpr);
							} catch (Exception e) {
								MessageDialog.showMessage(e.getMessage());
								log.debug(e.getMessage());
							}
						}
					} catch (Exception e1) {
						final Object[] args = {
								messages.getString("Formula"),
								e1.getMessage(),
								defn.objectType,
								defn.description,
								defn.help
						};
						reportError(MessageFormat.format(
								messages.getString("Expression_Parse_Msg"),
								args));
					}

					try {
						if (defn.hasFormula()) {

							expr.parse(sandbox, listProvider, defn.formula, true);
							activeFields.add(expr);
							if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
								UserField uField = (UserField) defn.field;
								try {
									uField.setFormula(expr);
								} catch (Exception e1) {
									MessageDialog.showMessage(e1.getMessage());
									log.debug(e1.getMessage());
								}
							}
						}
					} catch (Exception e) {
						if (!defn.isPlainKind() && !defn.isListKind()) {
							// A formula-field parse failure is skipped without any error report.
							// Plain and list kinds report it and keep the formula as literal text.
							continue;
						}
						String role = "";

						if (defn.isListKind()) {
							role = messages.getString("Filter");
						} else {
							role = messages.getString("Formula");
						}

						final Object[] args = {
								role,
								e.getMessage(),
								defn.objectType,
								defn.description,
								defn.formula
						};
						reportError(MessageFormat.format(
								messages.getString("Expression_Parse_Msg"),
								args));

						expr.setLiteralText(sandbox, defn.formula);
						if (isTyped) {
							expr.setFieldData(fData);
						}

						if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
							UserField uField = (UserField) defn.field;
							try {
								uField.setFormula(expr);
							} catch (Exception e1) {
								MessageDialog.showMessage(e1.getMessage());
								log.debug(e1.getMessage());
							}
						}
					}
				}
			}
		}

		// An indexed field created above is removed again when no parsed expression is equivalent
		// to it.
		for (int i = 0; i < formulaFields.size(); i++) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) formulaFields.get(i);
			final Field bucketFormulaField = defn.field;
			boolean defnActive = false;
			for (int j = 0; j < activeFields.size(); j++) {
				final ExpressionField expr = (ExpressionField) activeFields.get(j);
				if (expr.isEquivalent(bucketFormulaField)) {
					defnActive = true;
					break;
				}
			}

			if (!defnActive && defn.unused) {
				if (defn.listProvider != null) {
					defn.listProvider.removeField(bucketFormulaField);
					defn.listProvider = null;
					defn.field = null;
					defn.indexed = false;
					log.debug("Remove field unused in formulas: " + defn.objectType + "=" + defn.description);
				}
			}
		}

		return 0;
	}


}
