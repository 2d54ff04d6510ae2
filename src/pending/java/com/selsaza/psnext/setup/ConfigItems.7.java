package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.CFGMapObjectProcessor;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import com.selsaza.psnext.workflow.WorkFlowACL;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.tree.DefaultMutableTreeNode;

public class ConfigItems {

	public static ResourceBundle messages = ExtResourceBundle.getBundle("setup.ConfigItems");

	private static Log log = Log.getLog(ConfigItems.class);

	public Sandbox sandbox = Util.getSandbox();
	private ViewPreferences viewPreferences = Client.getClient().getViewPreferences();
	private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();
	private ConfigItemsTree tree;
	private boolean initialized = false;
	private Map objectMap = null;
	public HashMap extraData = new HashMap();
	public boolean changed = false;
	public CfgLoadedMap loadedItems = new CfgLoadedMap();
	public CfgLoadedList itemsToSave = new CfgLoadedList();
	public ConfigImportDialog.ConfigImportOptions importOptions;
	
	private class CfgLoadedList extends ArrayList<Object> {
		public Iterator<SolutionBundle> solutionBundleIterator() {
			return getSolutionBundles().iterator();
		}
		public ArrayList<SolutionBundle> getSolutionBundles() {
			ArrayList<SolutionBundle> a = new ArrayList<SolutionBundle>();
			Iterator it = this.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof SolutionBundle)
					a.add((SolutionBundle)o);
			}
			return a;
		}
		public Object[] getReportCategories() {
			ArrayList a = new ArrayList();
			Iterator it = this.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof MasterReport.ReportCategory) 
					a.add((MasterReport.ReportCategory)o);
			}
			return a.toArray();
		}
				public void removeReports() {
					Iterator it = this.iterator();
					while (it.hasNext()) {
						Object o = it.next();
						if (o instanceof MasterReport)
							it.remove();
					}
				}
				//works through the items, remapping fields
				public void applyFieldRemaps() {
					// The sandbox field-id pass below runs at most once, and only if the list
					// holds at least one NeedsFieldRemap item, so it happens before the first
					// remap call sees the ids.
					boolean inside = false;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof ConfigItems.NeedsFieldRemap) {
							if (!inside) {  //first time, remap the field ids that differ from the sandbox
								inside = true;	
								// The tree walk is skipped entirely when nothing has changed;
								// every NeedsFieldRemap item is still remapped either way.
								if (changed) {
									Enumeration enE = ((DefaultMutableTreeNode)tree.getModel().getRoot()).preorderEnumeration();
									while (enE.hasMoreElements()) {
										ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData)((DefaultMutableTreeNode)enE.nextElement()).getUserObject();
										if (nd.isField() && !nd.isExcluded()) {
											DefaultField f  = (DefaultField)(nd.getObject());
											if (!f.hasFlag(1)) {
												Field fn = FieldSandboxUtilities.findField(sandbox.getFieldTable(f.getTableType()), f.getName());
												// Only fields whose name exists in the sandbox table
												// under a different id are renumbered; a field
												// missing from the sandbox (null) keeps its loaded
												// id.
												if (fn != null  &&  fn.getFieldId() != f.getFieldId()) {
													
													changeFieldId(f,  fn.getFieldId());
												}
											}
										}
									}
								}
							}
							((NeedsFieldRemap)o).remap(sandbox, extraData);
						}
					}
				}


				//keep track of lists of keys for workspaces
				private Map<Workspace, Set> workspaceSets;
				public void addWorkspaceSet(Workspace ws, Set set) {
					if (workspaceSets == null) workspaceSets = new HashMap<Workspace, Set>();  
					workspaceSets.put(ws, set);
				}	

				//remaps the ids for all the fields that are applicable
				public void applyFields(ViewDefNamedItemList vdl, Set cycleDetector) {
					boolean inside = false;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof Field) {
							if (!inside) {
								inside = true;
								// A fresh identity set is created only when the caller passes null
								// and a Field is present; the same set is shared by every Field in
								// this pass, so cycles are tracked across all of them.
								if (cycleDetector == null) cycleDetector = new IdentityHashSet();
							}
							((Field)o).remapIds(vdl.idRemap, cycleDetector);
						}
					}
				}
				public void runMapProcessors() {
					// getPreferenceSets never returns null, so this early return does not stop the
					// processors from running, even on an empty map.
					if (loadedItems.getPreferenceSets() == null)  //if it is null, then we don't need to run the processor
						return;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof CFGMapObjectProcessor) 
							((CFGMapObjectProcessor)o).process(loadedItems);
					}
				}

				public void applyWorkspaceSets() {
					if (workspaceSets == null) return; 
					Iterator it = workspaceSets.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry me = (Map.Entry)(it.next());
						((Workspace)me.getKey()).addAllKeys((Set)me.getValue());
					}

				}


				private Map<CorporatePreferenceSet, CorporatePreferenceSet> preferenceSetMappings;
				public void addPreferenceSetMapping(CorporatePreferenceSet orig, CorporatePreferenceSet remapped) {
					if (preferenceSetMappings == null) preferenceSetMappings = new HashMap<CorporatePreferenceSet, CorporatePreferenceSet>();
					preferenceSetMappings.put(orig, remapped);
				}
				public void mergePreferenceSets() {
					if (preferenceSetMappings == null) return;
					// Ids are only added to the target set, never removed, so merging the same
					// mapping twice changes nothing more. A mapping whose source is null would
					// fail here.
					Iterator it = preferenceSetMappings.keySet().iterator();  
					while (it.hasNext()) {
						CorporatePreferenceSet cps = (CorporatePreferenceSet)(it.next());
						Set s = cps.getItemIds().getIds();
						CorporatePreferenceSet cpsSrc = preferenceSetMappings.get(cps);  //set with the stuff to merge
						Set ids = cpsSrc.getItemIds().getIds();  //items to copy over
						Iterator it2 = ids.iterator();
						while (it2.hasNext()) 
							s.add(it2.next());
					}
				}
				public void refreshAccessControls() {
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof WorkFlowACL)
							((AccessControlList)o).removeUnresolvedItems();
					}
				}
				public void applyStyleSheets() {
					Map h = loadedItems.getStyleSheets();
					if (h != null) {
						for (int i=0; i < size(); i++) {
							Object o = get(i);
							if (o instanceof StyleSheet.StyleSheetProvider)
								((StyleSheet.StyleSheetProvider)o).resolveStyleSheets(sandbox, h); 
						}
					}
				}
				public void applyReportCategories(boolean importReportCategories, CFGLoadInfo cli) {
					// The one-time setup below resets the report id map and loads categories only
					// when the first MasterReport is met; a list with no reports leaves the config
					// manager untouched.
					boolean inside = false;  //for presetting the categories
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof MasterReport) {
							if (!inside) {
								inside = true;
								sandbox.getConfigManager().reportIdMap = new HashMap();  //old report id -> new report id
								boolean addMiscToUserCategory = true;
								// Option 28 is set to 2 after loading, so categories are loaded
								// only on the first import that still has it at 0.
								if (importOptions.getOption(28) == 0) {
									sandbox.getConfigManager().loadCategories(sandbox);  //load it
									importOptions.setOption(28, 2);
								}
								sandbox.getConfigManager().setImportOptions(importOptions);
							}
							MasterReport mr = (MasterReport)o;
							MasterReport newMr;

							boolean isUnresolved = false;
							boolean reachableUnresolved = tree.reachesUnresolved(mr);
							if (reachableUnresolved) 
								isUnresolved = true;

							// The unresolved state is swapped to 1 only around loadReport for
							// reports that reach an unresolved item, then restored, so one
							// report's state never carries over to the next.
							int saveunresolved = sandbox.getConfigManager().unresolvedState;
							if (reachableUnresolved) {
								isUnresolved = true;
								sandbox.getConfigManager().unresolvedState = 1;
							}
							// The id is read before loadReport because the old id is the key of
							// reportIdMap.
							long oldrptId = mr.getId();  //remember the old id for the id map
							newMr = (MasterReport)sandbox.getConfigManager().loadReport(cli, mr, isUnresolved);
							sandbox.getConfigManager().unresolvedState = saveunresolved;  //restore the unresolved state

							if (newMr != null) {									
								Map h = loadedItems.getStyleSheets();
								if (h != null)
									newMr.applyStyleSheets(sandbox, h);
								long newrptid = mr.getId();
								sandbox.getConfigManager().reportIdMap.put(new Long(oldrptId), new Long(newrptid));
							}


						}
					}  //end list iteration
					// Reports are removed only after the loop ends, because removing them while
					// the index loop runs would shift the items still to be visited.
					if (inside) //had reports
						removeReports();  //so we don't try to load these again						

				}
				//iterates through the FormsHolders, remapping their forms
				public void remapForms4(Map remapper) {
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof FormsHolder) {
							FormsHolder mr = (FormsHolder)o;
							mr.remapForms(sandbox, remapper);
						}
					}
				}
				public void applySolutionBundles(final Map tagHandlers) {
					Iterator itr = solutionBundleIterator();
					while (itr.hasNext()) {
						SolutionBundle sb = (SolutionBundle)(itr.next());
						sb.apply(sandbox, tagHandlers, loadedItems);
					}
				}

				public void applyUserRoles() {
					for (int i=0; i < size(); i++) {
						Object o = get(i);  
						if (o instanceof UserRoleObject) {
							((UserRoleObject)o).resolve(loadedItems);
						}
					}
				}
				/** Adds the loaded PreferenceItems to the current corporate set that has the name of the given one. */
				public void addPreferenceItems(CorporatePreferenceSet addTo) {  
					if (addTo == null) return;  

					//get the current one
					CorporatePreferenceSet current = (CorporatePreferenceSet)(getViewPreferences(ConfigItems.this).getCorporateSets().find(addTo.getLocalizableString()));
					//for each PreferenceItem, add it to the current
					for (int i=0; i < size(); i++) {
						Object o = get(i);  
						if (o instanceof PreferenceItem)
							current.getItemIds().addItem((PreferenceItem)o);
					}
				}
				public void loadReports(boolean doWork) {
					if (!doWork) return;

					Object[] rept = itemsToSave.getReportCategories();
					// Nothing is loaded when itemsToSave holds no report categories.
					if (rept == null || rept.length == 0) return;

					sandbox.getConfigManager().loadReportCategories(sandbox, rept);


				}


		}

	public static class CfgLoadedMap extends HashMap<Long, ArrayList> {
		/**
		 * Returns null for a missing key, so callers that iterate over keySet get a list for every
		 * key.
		 */
		public ArrayList getList(Long key) {  //get the object list, if not a list, return null
			Object o = get(key);
			if (o instanceof ArrayList) return (ArrayList)o;
			return null;
		}

		public Collection getPreferenceSets() {
			Collection c = new ArrayList();
			//go through and build a PrefSet for each id in the foundmap
			Iterator it = keySet().iterator();
			while (it != null && it.hasNext()) {
				Long id = (Long)(it.next());
				ArrayList o = getList(id);
				for (int i=0; i < o.size(); i++) {
					if (o.get(i) instanceof PreferenceItem)
						c.add(CorporatePreferenceSet.createCFGMapObject(id.longValue(), (PreferenceItem)o.get(i)));
				}
			}
			return c;
		}
		/**
		 * Keeps at most one item per class under a key once the list exists. Returns the earlier
		 * same-class item, or null when the key had no list or no match; the key is always re-put,
		 * so an empty list is created for a new key.
		 */
		public Object addItem(Long key, Object item) {  //returns the item of the same class already in the list, if any
			Object o = null;
			ArrayList list = getList(key);
			boolean replaced = false;
			if (list != null) {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Object clsnme = it.next();
					// Matching is by exact runtime class, not instanceof, so a subclass instance
					// never counts as the same kind as its parent. Reassigning the loop variable
					// leaves the list unchanged: the existing element stays in place and the new
					// item is dropped, yet the old one is still returned.
					if (clsnme.getClass() == item.getClass()) {
						o = clsnme;
						clsnme = item;
						replaced = true;
					}
				}


			} else {
				list = new ArrayList();
			}
			// Only adds when no same-class item was found, so a duplicate class never grows the
			// list.
			if (!replaced)
				list.add(item);
			put(key, list);
			return o;
		}
		public Map getStyleSheets() {
			// Keyed by the same id as the loaded map; if one list holds several StyleSheets, the
			// last one wins. Returns null rather than an empty map when none are found, which
			// callers check before applying.
			Map h = new HashMap();
			Iterator it = entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry)it.next();
				ArrayList v = (ArrayList)me.getValue();

				for (int i=0; i < v.size(); i++) {
					Object o = v.get(i);
					if (o instanceof StyleSheet)
						h.put(me.getKey(), o);
				}
			}
			if (h.size() > 0) return h;
			return null;
		}
	};



	public interface NeedsFieldRemap {  //list of items requiring mapping
		public void remap(Sandbox sbx, Map extraData);
	}


	/**
	 * Represents a tag for a config item.
	 */
	public static class Tag implements Externalizable {
		public static final long serialVersionUID = 503590425805777170L;
		public int tagId;

		/** Public constructor:  required by Externalizable */
		public Tag() {}
		public Tag(int id) {
			tagId = id;
		}

		/**
		 * The first int is a format marker written as 0 by writeExternal; it is read to keep the
		 * stream aligned but not otherwise used.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			int v = in.readInt();
			tagId = in.readInt();
		}
		/**
		 * The leading 0 must stay first, since readExternal consumes one int before the tag id.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			out.writeInt(tagId);

		}

		public boolean isSimpleType() {
			return (tagId == 32 ||
					tagId == 1 ||
					tagId == 2 ||
					tagId == 3);
		}
		public boolean isScopedType() { 
			return (tagId == 28  ||
					tagId == 29);

		}
		public boolean isObjectTag() { return this instanceof ObjectTag; }

		public boolean hasFieldTag() {
			return  (tagId == 8 || tagId == 9 || tagId == 10 || tagId == 11 || tagId == 13 || tagId == 14
						|| tagId == 17 || tagId == 111 || tagId == 112 || tagId == 18 || tagId == 19 || tagId == 30
						|| tagId == 31 || tagId == 12 || tagId == 80 || tagId == 102 || tagId == 103 || tagId == 104
						|| tagId == 15 || tagId == 76 || tagId == 77 || tagId == 16 || tagId == 106 || tagId == 107
						|| tagId == 105 || tagId == 20 || tagId == 36 || tagId == 37 || tagId == 38 || tagId == 39
						|| tagId == 48 || tagId == 49 || tagId == 53 || tagId == 54 || tagId == 56 || tagId == 57
						|| tagId == 58 || tagId == 59 || tagId == 60 || tagId == 61 || tagId == 62 || tagId == 63
						|| tagId == 64 || tagId == 83 || tagId == 65 || tagId == 66 || tagId == 67 || tagId == 68
						|| tagId == 69 || tagId == 70 || tagId == 71 || tagId == 78 || tagId == 79 || tagId == 81
						|| tagId == 82 || tagId == 84 || tagId == 108 || tagId == 109 || tagId == 110 || tagId == 113
						|| tagId == 114 || tagId == 115 || tagId == 93 || tagId == 94 || tagId == 95 || tagId == 96
						|| tagId == 97 || tagId == 98 || tagId == 99 || tagId == 100 || tagId == 101 || tagId == 119
						|| tagId == 120 || tagId == 121 || tagId == 122 || tagId == 123 || tagId == 124 || tagId == 125
						|| tagId == 126 || tagId == 129 || tagId == 130 || tagId == 131 || tagId == 132 || tagId == 133
						|| tagId == 134 || tagId == 135 || tagId == 136 || tagId == 137 || tagId == 138 || tagId == 146
						);
		}
		/**
		 * Maps the tag id to the id used for the loaded objects; unknown tag ids are reported and map to 0.
		 */
		public int getMappedId() {
			int id = 0;
			switch (tagId) {
			case 8:
			case 9:
			case 61:
				id = 0;
				break;
			case 10:
			case 11:
			case 62:
				id = 1;
				break;
			case 12:
				break;
			case 13:
			case 77:
				id = 4;
				break;
			case 14:
			case 105:
				id = 5;
				break;
			case 15:
				id = 17;
				break;
			case 16:
				id = 24;
				break;
			case 17:
				id = 25;
				break;
			case 18:
				id = 32;
				break;
			case 19:
				id = 33;
				break;
			case 20:
				id = 34;
				break;
			case 30:
				id = 2;
				break;
			case 31:
				id = 3;
				break;
			case 36:
				id = 28;
				break;
			case 37:
				id = 27;
				break;
			case 38:
				id = 29;
				break;
			case 39:
			case 63:
				id = 7;
				break;
			case 48:
			case 69:
			case 81:
			case 94:
			case 96:
			case 99:
			case 108:
			case 113:
			case 129:
			case 132:
				id = 9;
				break;
			case 49:
			case 70:
			case 82:
			case 95:
			case 97:
			case 100:
			case 109:
			case 114:
			case 130:
			case 133:
				id = 8;
				break;
			case 53:
			case 64:
				id = 6;
				break;
			case 54:
				id = 26;
				break;
			case 56:
			case 65:
				id = 11;
				break;
			case 57:
			case 66:
				id = 12;
				break;
			case 58:
			case 67:
				id = 10;
				break;
			case 59:
			case 68:
				id = 13;
				break;
			case 60:
			case 71:
			case 84:
			case 93:
			case 98:
			case 101:
			case 110:
			case 115:
			case 131:
			case 134:
				id = 14;
				break;
			case 76:
				id = 18;
				break;
			case 78:
				id = 15;
				break;
			case 79:
				id = 16;
				break;
			case 80:
			case 106:
			case 111:
			case 120:
			case 124:
			case 136:
			case 138:
				id = 20;
				break;
			case 83:
			case 146:
				id = 19;
				break;
			case 102:
			case 107:
			case 112:
				id = 23;
				break;
			case 103:
			case 121:
			case 125:
				id = 21;
				break;
			case 104:
			case 122:
			case 126:
				id = 22;
				break;
			case 119:
			case 123:
			case 135:
			case 137:
				id = 30;
				break;
			default:
				Verify.isTrue(false, "Not handling a particular id: " + tagId);
			}	
			return id;
		}

		/**
		 * Flag masks are powers of two so they can be combined. For some ids the mask depends on
		 * ulater: 9 and 93 to 95 give 2 when it is true and 4 when false, and ids 61 to 71, 83 and
		 * 123 to 126 give 32768 when true and 4 when false. Unlisted ids give 0.
		 */
		public long getFlagMask(boolean ulater) {
			long val = 0;
			switch (tagId) {

			case 8:
			case 10:
			case 12:
			case 13:
			case 14:
			case 30:
			case 31:
			case 39:
			case 48:
			case 49:
			case 53:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 119:
			case 120:
			case 121:
			case 122:
			case 146:
				val = 4L;
				break;
			case 9:
			case 93:
			case 94:
			case 95:
				val = ulater ? 2L : 4L;
				break;
			case 11:
			case 36:
			case 38:
			case 96:
			case 97:
			case 98:
				val = 32L;
				break;
			case 15:
			case 76:
			case 77:
			case 80:
			case 81:
			case 82:
			case 84:
			case 102:
			case 103:
			case 104:
				val = 1L;
				break;
			case 16:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
				val = 8L;
				break;
			case 17:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
				val = 512L;
				break;
			case 37:
			case 54:
			case 99:
			case 100:
			case 101:
				val = 16L;
				break;
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 83:
			case 123:
			case 124:
			case 125:
			case 126:
				val = ulater ? 32768L : 4L;
				break;
			case 78:
			case 132:
			case 133:
			case 134:
			case 137:
			case 138:
				val = 131072L;
				break;
			case 79:
			case 129:
			case 130:
			case 131:
			case 135:
			case 136:
				val = 64L;
				break;
			default:
				val = 0;
				break;
			}
			return val;
		}
		public boolean isFlagged() {
			boolean changeFlags = false;
			switch (tagId) {
			case 23:
			case 26:
			case 35:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 50:
			case 51:
			case 52:
			case 55:
			case 75:
			case 127:
			case 139:
			case 140:
				changeFlags = true;
				break;
			default:
				break;
			}
			return changeFlags;
		}
		public boolean isSubType() {
			boolean sub = false;
			switch (tagId) {
			case 41:
			case 42:
			case 43:
			case 44:
				sub = true;
				break;
			}
			return sub;
		}

		public int getTemplateKind() {
			return TemplateSetup.toTemplateId(tagId);
		}

		/**
		 * Scoped tags, and tags whose base id is 25, check permission 14; every other tag checks
		 * permission 13.
		 */
		public boolean requiresPermission() {
			if (isScopedType() || toBaseTagId(tagId) == 25)
				return Client.getPermissions().hasPermission(14);
			else
				return Client.getPermissions().hasPermission(13);
		}
		//bitmask of ids   
		public boolean isInSet(BitSet set) { 
			return set.get(tagId);
		}

		public int getTagId() { return tagId; }
	};



	public static class ObjectTag extends Tag {  //for object types
		public static final long serialVersionUID = 5036782805777170L;
		private Object value;
		public ObjectTag() { super(); }
		public ObjectTag(int id) { super(id); }

		public Object getValue() { return value; }
		public void setValue(Object v) { value = v; }
		/**
		 * The stream order is the Tag fields, then one marker int, then the value object;
		 * writeExternal must keep the same order.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			int v = in.readInt();
			value = in.readObject();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(0);
			out.writeObject(value);
		}
		//load all the objects directly, regardless of namespace
		public void loadValue(Sandbox sbx) throws Throwable {
			switch (tagId) {
			case 4:
			case 5:
			case 6:
				value = TemplateSetup.loadTemplateList(sbx, getTemplateKind(), false);
				break;  
			case 21:
				// Loads the remote roles rather than the sandbox copy.
				value = PermRolesSetupItem.loadRemote(false);   //not the sandbox version
				break;
			case 22:
				sbx.loadFlagged(256L, false);
				value = sbx.getTableDefinitions();
				break;
			case 24:
				CurrencySetup.CurrencyList cl = new CurrencySetup.CurrencyList(null); 
				cl.remoteGet(false);
				value = cl.currencyList;
				break;
			case 25:
				sbx.loadFlagged(17179869184L, false);
				value = sbx.getSavedSearches();
				break;
			case 27:
				value = sbx.getFilterDefinitions();
				break;
			case 29:
				value = sbx.getConfigManager().getUserPreferences();
				break;
			case 33:
				value = IssueTypeObject.loadRemote(false, false);
				break;
			case 34:
				value = TimeScale.loadPersistent(false);
				break;
			case 47:
				value = sbx.getForms();
				break;
			case 72:
				// Turns a template definition into its template id, and leaves any other value as
				// it is.
				if (value instanceof TemplateSetup.TemplateSetupDef)
					value = new Integer(((TemplateSetup.TemplateSetupDef)value).getTemplateId());
				break;
			case 73:
				value = Client.getClient().getPeriodDefinitions();
				break;
			case 74:
				value = Client.getClient().getInternalMessages();
				break;
			case 85:
				value = Client.getClient().getEpsData();
				break;
			case 116:
				sbx.loadFlagged(70368744177664L, false);
				value = sbx.getTimesheetPeriodDefinitions();
				break;
			default:
				value = null;  //get on the next pass...
				break;			
			}
		}
	};

	/**
	 * An item, with info about the item.
	 */
	public static class TagInfo extends Tag {  //for object types
		public static final long serialVersionUID = -3750338666410379977L;
		private Object value;  //for simple types
		/**
		 * Keeps the position the item had when loaded, so the original order can be restored after
		 * sorting or filtering.
		 */
		private int index;  //for maintaining the 'original' order of the items..
		public boolean enabled = false;
		public Version version;

		/** What kind of tag is this, and what is its value? */
		public TagInfo(int id, Object v, Version ver, int i, boolean e) { 
			super(id);
			value = v; 
			index = i; 
			enabled = e;
			version = ver;
		}
		public Object getValue() {
			return value; 
		}
		public Version getVersion() { return version; }
		public int getIndex() { return index; }
		public String toString() { return getValue() != null ? getValue().toString() : "NULL"; }
	};

	/**
	 * Sized for bit indexes 0 to 147, which covers every tag id in the switches above, up to 146.
	 */
	public static final BitSet allTags = new BitSet(148);
	public static final BitSet linkedTagSet;
	public static final BitSet fieldTagSet;
	public static final BitSet allTagSet;
}
