package com.selsaza.psnext.setup;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailPropertiesNamedItem;
import com.selsaza.psnext.framework.EmptySandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScalePersistentObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.projectplanner.OverAllocationSearchDialog;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowItem;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import javax.swing.tree.DefaultMutableTreeNode;

public class ConfigItems {

	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.ConfigItems");

	public Sandbox sandbox = Util.getCurrentSandbox();

	public static class TagInfo extends Tag {
		public static final long serialVersionUID = -3750338666410379977L;
		private Object value;
		private int index;
		public boolean enabled = false;
		public Version version;

		public TagInfo(final int tagId, final Object value, final Version version, final int idx, final boolean enabled) {
			super(tagId);
			this.value = value;
			index = idx;
			this.enabled = enabled;
			this.version = version;
		}

		public Object getValue() {
			return value;
		}
		
		public Version getVersion() {
			return version;
		}
		

		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			return getValue() != null ? getValue().toString() : "NULL";
		}

	}
	private ConfigItemsTree tree;

	private String message = "";

	public void applyTree(boolean silent, final ResolveMode resolveMode, final UnresolvableMode unresolvableMode) throws Throwable {
		// flags starts with only the sign bit set, and each imported category ORs in its own bit;
		// the combined mask is passed to saveChanges so only the touched categories are saved.
		long flags = Long.MIN_VALUE;
		@SuppressWarnings("unchecked")
		final Enumeration children = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		// Tag id 0 is only a starting value; an item node reached before any tag node is
		// dispatched on id 0 and falls to the default branch.
		Tag tag = new Tag(0);
		final LinkedNodeList servletJobs = new LinkedNodeList();
		final LinkedNodeList pendingItems = new LinkedNodeList();
		EmptySandbox context = new EmptySandbox();
		context.setResolveMode(resolveMode);
		context.setUnresolvableMode(unresolvableMode);
		context.getSkills().clear();
		// The framework save and keep settings are captured here so the finally block can restore
		// them whatever happens during the import.
		final boolean oldFrmwrave = Util.isFrameworkSave();
		final boolean oldFrmwkeep = Util.isFrameworkKeep();
		Util.setFrameworkSave(false);
		Util.setFrameworkKeep(false);
		// Dialogs stay suppressed for the whole walk and are resumed in the finally block, so a
		// failing import never leaves them off.
		MessageDialog.suppressDialogs();
		try {
			// Everything imported below goes into this fresh sandbox, which is made current only
			// while the tree is applied.
			Util.setCurrentSandbox(context);
			while (children.hasMoreElements()) {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
				final ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) node.getUserObject();
				if (data == null) {
					continue;
				}
				if (data.isTagNode()) {
					tag = (Tag) data.getObject();
					if (!tag.isObjectTag()) {
						continue;
					}
					// In silent mode every node is imported; otherwise only nodes the user
					// checked.
					if (!(silent || data.isChecked())) {
						continue;
					}
					final ObjectTag objectTag = (ObjectTag) tag;
					switch (tag.tagId) {
						case 4:
						case 5:
						case 6:
						case 21:
						case 74:
							// nothing to import for these tags
							continue;
						case 22:
							flags |= 0x100L;
							context.setTimeTracking((TimeTrackingObject) objectTag.getValue());
							break;
						// The email tag and the email items below (case 25) set the same bit,
						// because both write into the same email setup.
						case 24:
							flags |= 0x200000L;
							context.setFormContainers((LinkedNodeList) objectTag.getValue());
							break;
						case 25:
							flags |= 0x400000000L;
							context.getEmailSetup().addReplaceOrSkipItems(context, (EmailSetupObject) objectTag.getValue());
							break;
						case 27:
							flags |= 0x10L;
							context.setRbsFormat((RbsFormat) objectTag.getValue());
							break;
						case 29:
							flags |= 0x20000000000000L;
							context.getReportSetup().importItems(context, (Object[]) objectTag.getValue());
							break;
						case 33:
							flags |= 0x2000000000L;
							context.setIssueTypes((IssueTypeObject) objectTag.getValue());
							break;
						case 34:
							flags |= 0x1000000000L;
							TimeScale.load((TimeScalePersistentObject) (objectTag.getValue()));
							break;
						case 47:
							flags |= 0x4000000L;
							// The incoming options carry the current lock, session id and internal
							// version before copyFrom, so the copy replaces the settings but keeps
							// these three values.
							final Sandbox.PersistentAssignmentOptions pod = context.getAssignmentOptions();
							final Sandbox.PersistentAssignmentOptions pna = (Sandbox.PersistentAssignmentOptions) objectTag.getValue();
							pna.setInternalLock(pod.getInternalLock());
							pna.setSessionID(pod.getSessionID());
							pna.setInternalVersion(pod.getInternalVersion());
							pod.copyFrom(pna);
							break;
						case 72:
							// This mask is the same one set for form nodes further down.
							flags |= 0x6c000000000L;
							break;
						case 73:
							context.getPreferences().getLevelingPreferences().setPreference((ResourceLevel.Preference) objectTag.getValue());
							break;
						case 85:
							context.getPreferences().getOverAllocationSearch().setOptions((OverAllocationSearchDialog.OptionsList) (objectTag.getValue()));
							break;
						case 116:
							flags |= 0x400000000000L;
							context.setSecurity((SecurityObject) objectTag.getValue());
							break;
						default:
							// An object tag id with no case here fails this check instead of being
							// skipped silently.
							Verify.check(false, "Not processing an item with tag id: " + tag.tagId);
					}
				} else {
					// Item nodes that are not enabled by default are never imported, even in
					// silent mode.
					if (!data.isDefaultEnabled()) {
						continue;
					}
					if (silent || data.isChecked()) {
						if (data.isField()) {
							// if here then data.getObject() will return a Field
							final DefaultField field = (DefaultField) data.getObject();
							// Fields with flag 1 are left out of the import.
							if (field.hasFlags(1)) {
								// flagged fields are skipped
							} else {
								context.getFieldProvider(field.getProviderId()).addField(field);
								field.setOptionTwo(false);
							}

						} else if (data.isNamedItem()) {
							// if here then data.getObject() will return a
							// NamedItem
							final NamedItem item = (NamedItem) data.getObject();
							// Item nodes are dispatched on the id of the last tag node seen, not
							// on anything stored in the item itself.
							switch (tag.tagId) {
								case 23:
									flags |= 0x100000L;
									if (item instanceof WorkFlowItem) {
										context.getWorkFlows(((WorkFlowItem) item).getObjectType()).insert(item);
									} else if (item instanceof WorkFlowACL) {
										int type = (((WorkFlowACL) item).getObjectType());
										// Mode 0 selects the default mode ACL list; any other mode
										// goes to the custom mode ACLs.
										if (((WorkFlowACL) item).getMode() == 0) {
											context.getDefaultModeAcls(type).insert(item);
										} else {
											context.getCustomModeAcls(type).insert(item);
										}
									}
									break;
								case 25:
									flags |= 0x400000000L;
									if (item instanceof EmailPropertiesNamedItem) {
										context.getEmailSetup().copyPropsFrom((EmailSetupObject) item);
									} else if (item instanceof CustomEmail) {
										CustomEmail email = (CustomEmail) item;
										if (email.isBatch()) {
											// The last argument reports whether the email also
											// appears in another bundle of the tree.
											context.getEmailSetup().cfgLoadBatchEmail(context, email, tree.isInOtherBundle(email, null));
										} else {
											context.getEmailSetup().cfgLoadCustomEmail(context, email, tree.isInOtherBundle(email, null));
										}
									} else if (item instanceof EmailNamedItem) {
										EmailNamedItem template = (EmailNamedItem) item;
										// A template hash is added before every template load,
										// both here and in the CfgEmail case below.
										context.getEmailSetup().addTemplateHash();
										context.getEmailSetup().cfgLoadTemplateItem(context, template.getTemplateKey(), template, false);
									} else if (item instanceof EmailSetupObject.CfgEmail) {
										EmailSetupObject.CfgEmail cfh = (EmailSetupObject.CfgEmail) item;
										boolean flag = tree.isInOtherBundle(cfh.getCurrentItem(), null);
										// Item types 0, 1 and 2 map to batch email, custom email
										// and template; any other type is ignored without a check.
										switch (cfh.getItemType()) {
											case 0:
												context.getEmailSetup().cfgLoadBatchEmail(context,
														(CustomEmail) cfh.getCurrentItem(), flag);
												break;
											case 1:
												context.getEmailSetup().cfgLoadCustomEmail(context,
														(CustomEmail) cfh.getCurrentItem(), flag);
												break;
											case 2:
												EmailNamedItem template = (EmailNamedItem) cfh.getCurrentItem();
												context.getEmailSetup().addTemplateHash();
												context.getEmailSetup().cfgLoadTemplateItem(context,
														template.getTemplateKey(), template, false);
												break;
										}
									}
									break;
								case 26:
									flags |= 0x8000L;
									context.getFixedFormats().insert(item);
									break;
								case 35:
									context.getSharedNamedItems().insert(item);
									break;
								case 40:
									flags |= 0x4000000000000L;
									context.getPortfolioItems().insert(item);
									break;
								case 41:
								case 42:
								case 43:
								case 44:
									flags |= 0x1000000L;
									context.getOpenAirItems().insert(item);
									break;
								case 45:
									flags |= 4L;
									context.getFieldLibraryItems().insert(item);
									break;
								case 46:
									flags |= 0x2000000L;
									context.getRepositoryItems().insert(item);
									break;
								case 50:
									// Items in pendingItems are collected here but are not used
									// again in this method.
									pendingItems.add(item);
									break;
								case 51:
									flags |= 0x8000000L;
									context.getTemplateProjects().insert(item);
									break;
								case 52:
									flags |= 0x20000000L;
									context.getQueries().insert(item);
									break;
								case 55:
									// Servlet jobs are held back and validated only after
									// saveChanges, once everything else is stored.
									servletJobs.add(item);
									break;
								case 75:
									flags |= 0x80000000L;
									context.getBaselines().insert(item);
									break;
								case 88:
									flags |= 0x40000L;
									context.getDpCubes().insert(item);
									break;
								case 89:
									flags |= 0x40000L;
									context.getDpQueries().insert(item);
									break;
								case 90:
									flags |= 0x40000L;
									context.getDpSourceTypes().insert(item);
									break;
								case 91:
									// The data cube, query, source type, import and export tags
									// all share one flag bit.
									flags |= 0x40000L;
									context.getDpImports().insert(item);
									break;
								case 92:
									flags |= 0x40000L;
									context.getDpExports().insert(item);
									break;
								case 117:
									flags |= 0x800000000000L;
									if (item instanceof SettableType) {
										context.getSettableTypes(((SettableType) item).getProviderId()).insert(item);
									}
									break;
								case 118:
									flags |= 0x1000000000000L;
									context.getWorkFlowDefinitions().insert(item);
									break;
								case 127:
									flags |= 0x2000000000000L;
									context.getScoringItems().insert(item);
									break;
								case 128:
									flags |= 0x80000000000L;
									context.getPreferences().getPreferenceLists().getUtilityOptions().insert(item);
									break;
								case 139:
									context.getCalendars().add(item);
									break;
								case 140:
									context.getSkills().add(item);
									break;
								case 141:
									context.getCostCategories().add(item);
									((CostCategory) item).setSandbox(context);
									break;
								case 142:
									context.getCurrencies().add(item);
									break;
								case 143:
									// append the item to the existing array
									Object[] ob = context.getReportSetup().getItems();
									if (ob == null) {
										ob = new Object[0];
									}
									Object[] obs = new Object[ob.length + 1];
									for (int z = 0; z < ob.length; z++) {
										obs[z] = ob[z];
									}
									obs[obs.length - 1] = item;
									context.getReportSetup().setItems(obs);
									break;
								case 144:
									// Items under tag 144 are accepted and skipped.
									break;
								case 145:
									flags |= 0x80000000000000L;
									context.getAssignmentMilestones().insert(item);
									break;
								case 147:
									context.getRbsExportDefinitions().add(item);
									break;
								default:
									Verify.check(false, "Not processing an item with tag id: " + tag.tagId);
							}
						} else if (data.isReport()) {
							flags |= 0x10000000000000L;
							MasterReport report = (MasterReport) data.getObject();
							context.getReportSetup().getMasterReports().add(report);
						} else if (data.isForm()) {
							flags |= 0x6c000000000L;
							TemplateSetup.TemplateSetupDef def = (TemplateSetup.TemplateSetupDef) (((ObjectTag) tag).getValue());
							MasterReport report = (MasterReport) data.getObject();
							context.getTemplateSetup().addReport(def.getId(), report);
						} else {
							// Any other node is treated as a preference item, and its list is
							// found through the TagInfo stored for the current tag id.
							flags |= 0x80000000000L;
							final TagInfo info = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tag.tagId);
							final PreferenceList list = context.getPreferences().getPreferenceLists()
									.findList(info.getMappedId(), info.getFlagMask(false));
							final PreferenceItem item = (PreferenceItem) data.getObject();
							if (list != null) {
								list.addItem(item);
							} else {
								Verify.check(false, "Can't find list for item: " + item);
							}
						}
					}
				}
			}
			// A single save writes every category whose bit was set during the walk.
			context.saveChanges(flags, false, null, null, 0L);

			for (final Iterator it = servletJobs.iterator(); it.hasNext(); ) {
				ServletJobDefinition def = (ServletJobDefinition) it.next();
				// Only jobs with a non-negative internal id are validated.
				if (def.internalId >= 0) {
					def.validate(context);
				}
			}

			// reset option two on every field
			ExtIterator iter = context.getFieldProviders();
			// Fields added earlier were already cleared once; this pass clears option two on every
			// field of every provider after the save.
			for (iter.reset(); iter.hasNext(); ) {
				ExtIterator it = ((FieldListProvider) iter.next()).getFields();
				for (it.reset(); it.hasNext(); ) {
					((DefaultField) it.next()).setOptionTwo(false);
				}
			}

		} finally {
			MessageDialog.resumeDialogs();
			Util.setFrameworkSave(oldFrmwrave);
			Util.setFrameworkKeep(oldFrmwkeep);
			// The current sandbox is set to null here, not restored to the one that was current
			// before the import.
			Util.setCurrentSandbox((Sandbox) null);
		}
	}

	/**
	 * The options are stored before loading so that loadConfigItems can read them from
	 * importOptions.
	 */
	public void runImport(ConfigImportDialog.ConfigImportOptions opts) throws Throwable {
		importOptions = opts;
		this.loadConfigItems();
	}
	public ConfigImportDialog.ConfigImportOptions importOptions;
	
}
