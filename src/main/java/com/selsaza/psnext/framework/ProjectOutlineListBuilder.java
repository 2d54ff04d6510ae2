/*
 * Builds and keeps a tree-shaped outline list of projects, work packages, portfolios and portfolio
 * folders for display, and rebuilds it only after a setter has marked it stale. buildOutlineList
 * loads the project hierarchy through the session's hierarchy manager. It then appends level-0
 * group headers chosen by bits in flags, each followed by deeper child nodes, and drops a header
 * that gained no children. The result is sorted by the comparator and optionally regrouped by
 * field values through GroupList, and the earlier expansion state is reapplied by looking nodes up
 * in a HashMap. expandProject later splices a project's work packages into the built list, and
 * static fields plus the nested field classes supply locked-by and version columns cached per
 * provider id.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExtIteratorFLP;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.GroupingList;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.OutlineListNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SubTreeExtIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

/**
 * Build project outline list
 * 
 */
public class ProjectOutlineListBuilder {
	/**
	 * Supplies the group header labels, the localized names of the synthesized fields and the N_A
	 * placeholder used by GroupList.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.ProjectOutlineListBuilder");
	// synthesized fields to display lock owner and version information in the result list of
	// projects and tasks
	public static Field lockedBy1Field;
	/**
	 * These four are static, so one instance per provider id (1 or 2) is shared by every builder
	 * once created.
	 */
	public static Field lockedBy2Field;
	public static Field version1Field;
	public static Field version2Field;
	/**
	 * Holds the last built list; buildOutlineList returns it, and both the refresh path and
	 * expandProject change it in place.
	 */
	public OutlineList outlineList;

	/**
	 * The header nodes are created lazily and then reused, so the same header objects reappear in
	 * every rebuild.
	 */
	public MutableOutlineNode myProjectsNode;
	public MutableOutlineNode filtersNode;
	public MutableOutlineNode portfolioNode;
	public MutableOutlineNode projectsNode;
	public MutableOutlineNode openedProjectsNode;
	public Sandbox sandbox;
	public ClientSession session;
	public Outliner outliner;
	/**
	 * An empty map means no grouping; a non-empty one wraps the sorted list in a GroupList.
	 */
	public HashMap groupMap;
	public Comparator comparator;
	/**
	 * Filled by the hierarchy manager during loadData; as a TreeSet, its elements must be mutually
	 * comparable.
	 */
	public Set danglingItems;
	private Set interlinkItems;
	private Set projectItems;
	/**
	 * True only when loadData ran with createWorkPackages set; buildOutlineList skips reloading
	 * only while this is true and both item sets exist.
	 */
	public boolean fullyLoaded;
	/**
	 * Holds either a concrete version number or one of the negative codes that VersionCriteria
	 * handles as ranges.
	 */
	public int versionFilter;

	private int viewMode;
	public String accessType;
	private ColDef tableDef;
	private boolean rebuildNeeded;
	private boolean refreshNeeded;
	/**
	 * Bit 1 adds opened projects, 2 adds my projects, 4 adds portfolio filters, 8 adds the folder
	 * tree, 16 shows dangling work packages and 32 flattens.
	 */
	private int flags;
	public Field dateField;

	/**
	 * setTableDef also sets rebuildNeeded, and groupMap starts empty, so the first build is a
	 * full, ungrouped one.
	 */
	public ProjectOutlineListBuilder(Sandbox sandbox, ClientSession session,
			ColDef allowPlannerReadCol, int versionFilter, int viewMode, int flags)
	{
		this.sandbox = sandbox;
		this.session = session;
		setTableDef(allowPlannerReadCol);
		this.versionFilter = versionFilter;
		this.viewMode = viewMode;
		this.flags = flags;
		fullyLoaded = false;
		this.groupMap = new HashMap();
		rebuildNeeded = true;
	}

	public boolean isRebuildNeeded(){
		return rebuildNeeded;
	}

	/**
	 * Forces a full rebuild on the next buildOutlineList but leaves fullyLoaded alone, so cached
	 * items can still be reused.
	 */
	public void invalidate(){
		rebuildNeeded = true;
	}

	/**
	 * When no full rebuild is pending, the next build redoes only the opened-projects section.
	 */
	public void markRefresh(){
		refreshNeeded = true;
	}

	public Sandbox getSandbox()
	{
		return sandbox;
	}

	/**
	 * An unchanged value leaves rebuildNeeded as it is, so no rebuild is forced.
	 */
	public void setVersionFilter(int versionFilter) {
		if (this.versionFilter != versionFilter) {
			this.versionFilter = versionFilter;
			rebuildNeeded = true;
		}
	}

	/**
	 * -1 becomes -5001, which VersionCriteria reads as any version except 15; fullyLoaded is
	 * cleared only when the filter really changed, so only then is the data reloaded.
	 */
	public void applyVersionFilter(int filter) {
		if (filter == -1)
			setVersionFilter(-5001);
		else {
			setVersionFilter(filter);
		}
		if (rebuildNeeded)
			fullyLoaded = false;
	}

	/**
	 * accessType is chosen by identity comparison against the known ColDef constants; any other
	 * column leaves it empty. A rebuild is always requested, even when the same column is passed
	 * again.
	 */
	public void setTableDef(ColDef tableDef) {
		this.tableDef = tableDef;
		accessType = "";

		if (tableDef == ProjectAccess.TableDef.allowPlannerReadCol)
			accessType = "Read";
		else
			if (tableDef == ProjectAccess.TableDef.allowPlannerWriteCol)
				accessType = "Write";
			else
				if (tableDef == ProjectAccess.TableDef.allowInterlinkSrcCol)
					accessType = "InterlinkSource";
				else
					if (tableDef == ProjectAccess.TableDef.allowDocReadCol)
						accessType = "D1";
					else
						if (tableDef == ProjectAccess.TableDef.allowIssueReadCol)
							accessType = "I1";

		this.rebuildNeeded = true;
	}

	public void setViewMode(int mode) {
		if (viewMode != mode) {
			viewMode = mode;
			rebuildNeeded = true;
		}
	}

	public boolean isDanglingShown() {
		return (flags & 16) != 0;
	}

	/**
	 * -33 is the complement of 32, so only bit 32 is cleared. Neither branch sets rebuildNeeded.
	 */
	public void setFlattened(boolean on) {
		if (on)
			flags |= 32;
		else
			flags &= -33;
	}

	public boolean isFlattened() {
		return (flags & 32) != 0;
	}

	/**
	 * Header type codes run from 100 to 104; the refresh path finds the opened-projects header by
	 * its type, 104.
	 */
	private MutableOutlineNode getMyProjectsNode() {
		if (myProjectsNode == null) {
			myProjectsNode = createGroupNode(100, messages
					.getString("My_Projects"));

			myProjectsNode.setExpanded(true);
		}

		return myProjectsNode;
	}

	private MutableOutlineNode getFiltersNode() {
		if (filtersNode == null) {
			filtersNode = createGroupNode(101,
					messages.getString("Portfolio_Filters"));

			// Initial expansion follows the current container's enabled flag; the projects header
			// below uses its busy flag instead.
			filtersNode.setExpanded(StaticContainer
					.getCurrentContainer().enabled);
		}

		return filtersNode;
	}

	/**
	 * Created as type 102 with no folder; addFolderTree later attaches the root folder's container
	 * to it.
	 */
	private MutableOutlineNode getPortfolioNode() {
		if (portfolioNode == null) {
			portfolioNode = createFolderNodeTyped(null, true);

			portfolioNode.setExpanded(true);
		}

		return portfolioNode;
	}

	private MutableOutlineNode getProjectsNode() {
		if (projectsNode == null) {
			projectsNode = createGroupNode(103,
					messages.getString("Projects"));

			projectsNode.setExpanded(StaticContainer
					.getCurrentContainer().busy);

		}

		return projectsNode;
	}

	private MutableOutlineNode getOpenedProjectsNode() {
		if (openedProjectsNode == null) {
			openedProjectsNode = createGroupNode(104,
					messages.getString("Opened_Projects"));

			openedProjectsNode.setExpanded(true);
		}

		return openedProjectsNode;
	}

	public void setOutliner(Outliner o) {
		this.outliner = o;
		invalidate();
	}

	public void setGroupMap(HashMap gm) {
		this.groupMap = gm;
		invalidate();
	}

	public void setComparator(Comparator c) {
		this.comparator = c;
		invalidate();
	}

	/**
	 * A full rebuild runs while rebuildNeeded is set; otherwise, if markRefresh was called and bit
	 * 1 is set, only the opened-projects section is replaced. The wait cursor is pushed and always
	 * popped in finally.
	 */
	public OutlineList buildOutlineList()
	{
		if (rebuildNeeded) {
			try {
				CursorMgr.pushWaitCursor();
				// Saves, for every expandable node of the old list, whether it showed children, so
				// the state can be reapplied to equal nodes in the new list.
				HashMap savedExpansion = null;
				if (outlineList != null) {
					savedExpansion = new HashMap();
					for (Iterator it = outlineList.iterator(); it.hasNext();) {
						Object cur = it.next();
						if (outliner.isExpandable(cur))
							savedExpansion.put(cur, outliner
									.hasChildrenOf(cur));
					}
				}

				OutlineList temp = new OutlineList();

				if (!(fullyLoaded && projectItems != null && danglingItems != null))
					loadData(session, false);
				// In flattened mode every readable work package is loaded and attached to its
				// owning project found through MultiVerProjHashMap; packages with no owner found
				// are left out.
				if (isFlattened()) {
					ArrayList workPackages = session
							.getHierarchyManager()
							.loadWorkPackages(
									session,
									ProjectAccess.TableDef.allowPlannerReadCol,
									versionFilter,
									viewMode,
									"com.selsaza.psnext.framework.BasicWorkPackage");

					com.selsaza.psnext.framework.ProjectHierarchyManager.MultiVerProjHashMap projMap = new com.selsaza.psnext.framework.ProjectHierarchyManager.MultiVerProjHashMap();

					for (Iterator iter = projectItems.iterator(); iter
							.hasNext();) {
						BasicProject pt = (BasicProject) iter.next();
						projMap.putProject(pt);
					}
					for (Iterator iter = workPackages.iterator(); iter
							.hasNext();) {
						BasicWorkPackage bwp = (BasicWorkPackage) iter.next();
						BasicProject owner = (BasicProject) projMap.getByWorkPackage(bwp);
						if (owner != null)
							owner.getWorkPackages().add(bwp);
					}

				}

				// Each header is added before its children so that, when none are added,
				// removeLast takes away exactly the header.
				if ((flags & 2) != 0) {

					addNode(temp, getMyProjectsNode(), 0);
					boolean b = addProjects(temp,
							new CriteriaExtIterator(new CollectionExtIterator(
									projectItems), new MyCriteria()), 1);

					// Dangling packages come first, then interlink packages that are not already
					// dangling, so no package is listed twice; b is true when any of the three
					// calls added a node.
					if (isDanglingShown()) {
						boolean b1 = addWorkPackages(
								temp,
								new CriteriaExtIterator(
										new CollectionExtIterator(danglingItems),
										new MyCriteria()), 1, false) || b;

						b = addWorkPackages(
								temp,
								new CriteriaExtIterator(
										new CollectionExtIterator(interlinkItems),
										new NotInDanglingCriteria()), 1, true) || b1;
					}

					if (!b)
						temp.removeLast();
				}

				// View mode 2 skips the portfolio sections here and the opened-projects section
				// below.
				if (viewMode != 2) {
					Set portfolio = session.getHierarchyManager()
							.loadPortfolios(session, tableDef, accessType,
									versionFilter, viewMode, projectItems,
									danglingItems, false, true, true);

					if ((flags & 4) != 0) {
						addNode(temp, getFiltersNode(), 0);

						// When no portfolio kept a project, each portfolio header was already
						// removed, so the filters header is last and removeLast takes it away.
						if (!addPortfolios(temp,
								new CollectionExtIterator(portfolio), 1))
							temp.removeLast();
					}

					if ((flags & 8) != 0) {
						addFolderTree(temp);
					}
				}

				// Unlike the other headers, the projects header stays even when it has no
				// children.
				addNode(temp, getProjectsNode(), 0);

				addProjects(temp, new CollectionExtIterator(
						projectItems), 1);

				if ((isDanglingShown()) && (danglingItems.size() > 0)) {
					addWorkPackages(temp,
							new CollectionExtIterator(danglingItems), 1, true);
				}
				if ((flags & 1) != 0) {
					if (viewMode != 2) {
						addNode(temp, getOpenedProjectsNode(), 0);

						ExtIterator src = sandbox.getProjectList()
								.iteratorFor(164033L);

						if (!addProjects(temp, new CriteriaExtIterator(src,
								new VersionCriteria()), 1))
							temp.removeLast();
					}

				}

				// Hierarchy is computed after all nodes are appended and before sorting and
				// grouping, which depend on it.
				temp.updateHierarchy();

				if (comparator != null) {
					temp.sort(comparator);
				}

				if (groupMap.isEmpty())
					outlineList = temp;
				else
					outlineList = new GroupList(sandbox, temp
							.extIterator(), outliner, groupMap);

				// Each expandable node in the new list gets its saved state back, and its map
				// entry is removed so it is used once. A project node (type 2) that showed no
				// children before has its work packages loaded and spliced in when the list is not
				// flattened, and b2 then triggers one updateHierarchy over the whole list.
				if (savedExpansion != null) {
					boolean b2 = false;

					ExtIterator it = outlineList.extIterator();
					while (it.hasNext()) {
						Object cur = (Object) it.peekNext();

						if (outliner.isExpandable(cur)) {
							Boolean b3 = (Boolean) savedExpansion
									.remove(cur);

							if (b3 != null) {
								boolean b4 = b3.booleanValue();

								if ((b4 == false) && (!isFlattened())
										&& (((ProjectOpenNode) cur).getType() == 2)) {
									expandProject((ProjectOpenNode) cur, true,
											false);
									b2 = true;
								}

								outliner.setExpanded(cur, b4);
							}
						}

						it.next();
					}

					if (b2) {
						outlineList.updateHierarchy();
					}
				}

				// Cleared only after the build completed; if anything throws, rebuildNeeded stays
				// true and the next call tries again.
				rebuildNeeded = false;
			} finally {
				CursorMgr.popCursor();
			}
		} else {
			if (refreshNeeded) {
				if ((flags & 1) != 0) {
					// No list exists yet, so a full rebuild is needed; the recursive call takes
					// the rebuild branch.
					if (outlineList == null) {
						rebuildNeeded = true;
						return buildOutlineList();
					}

					try {
						CursorMgr.pushWaitCursor();
						HashMap savedExpansion = new HashMap();

						ProjectOpenSave pos = null;

						// Advances to the opened-projects header without consuming it, so the
						// second loop saves expansion for the header and every node after it.
						ExtIterator it = outlineList.extIterator();
						it.reset();
						while (it.hasNext()) {
							ProjectOpenSave cur = (ProjectOpenSave) it
									.peekNext();

							if (cur.getType() == 104) {
								pos = cur;

								break;
							}

							it.next();
						}
						Object cur;
						while (it.hasNext()) {
							cur = it.next();

							if (outliner.isExpandable(cur)) {
								savedExpansion.put(cur, outliner
										.hasChildrenOf(cur));
							}
						}

						// The new section is built in its own list with the same sorting and
						// grouping as a full build; if no opened project passes the filter, the
						// old section stays unchanged.
						OutlineList recentFiles = new OutlineList();

						addNode(recentFiles, getOpenedProjectsNode(), 0);

						ExtIterator src = sandbox.getProjectList()
								.iteratorFor(164033L);

						if (addProjects(recentFiles, new CriteriaExtIterator(
								src, new VersionCriteria()), 1))
						{
							recentFiles.updateHierarchy();

							if (comparator != null) {
								recentFiles.sort(comparator);

							}

							if (!groupMap.isEmpty()) {
								recentFiles = new GroupList(sandbox,
										recentFiles.extIterator(), outliner,
										groupMap);

							}

							it = recentFiles.extIterator();

							while (it.hasNext()) {
								cur = it.next();

								if (outliner.isExpandable(cur)) {
									Boolean b2 = (Boolean) savedExpansion
											.remove(cur);

									if (b2 != null) {
										boolean b3 = b2.booleanValue();

										outliner.setExpanded(cur, b3);

									}

								}

							}

							// Removes the header and every node after it, since the
							// opened-projects section is the last one appended in a full build,
							// and then inserts the new section's nodes.
							if (pos != null) {
								Iterator kids = outlineList
										.iteratorAt(pos.getListNode());

								while (kids.hasNext()) {
									kids.next();
									kids.remove();
								}

							}

							Iterator it2 = recentFiles.iterator();

							while (it2.hasNext())
								outlineList
										.insertAfter((OutlineListNode) it2
												.next(),
												(DefaultOutlineListNode) null);
						}
					} finally {
						CursorMgr.popCursor();
					}
				}
				// Cleared even when bit 1 is off, in which case the refresh request is simply
				// dropped.
				refreshNeeded = false;
			}
		}

		return outlineList;
	}

	/**
	 * Creates the field lazily for provider 1 or 2 and returns null for any other id; the
	 * FieldSandbox of the first call is the one kept.
	 */
	public static Field getLockedByField(FieldSandbox fs, int providerId) {
		if (providerId == 1) {
			if (lockedBy1Field == null) {
				lockedBy1Field = new LockedByField(fs, providerId);
			}

			return lockedBy1Field;
		}
		if (providerId == 2) {
			if (lockedBy2Field == null) {
				lockedBy2Field = new LockedByField(fs, providerId);
			}

			return lockedBy2Field;
		}

		return null;
	}

	public static Field getVersionStringField(FieldSandbox fs,
			int providerId)
	{
		if (providerId == 1) {
			if (version1Field == null) {
				version1Field = new VersionStringField(fs, providerId);
			}

			return version1Field;
		}
		if (providerId == 2) {
			if (version2Field == null) {
				version2Field = new VersionStringField(fs, providerId);
			}

			return version2Field;
		}

		return null;
	}

	/**
	 * Provider 1 lists the eligible fields first, then locked-by and then version, joined
	 * serially.
	 */
	public static FieldListProvider createLockedFieldProvider(
			Sandbox sandbox) {
		LinkedNodeList list = new LinkedNodeList();

		list.add(getLockedByField(sandbox, 1));

		list.add(getVersionStringField(sandbox, 1));

		return new ExtIteratorFLP(
				1,
				new SerialIterator(
						new ExtIterator[] {
								com.selsaza.psnext.framework.EligibleFieldCriteria
										.getEligibleFields(sandbox.getFieldListProvider()),
								list.extIterator() }));
	}

	/**
	 * Provider 2 collects locked-by, version, the field with provider 2 and id 152, and the
	 * eligible fields in an IdentityHashSet, so a field object already present is not added twice;
	 * the order follows the set.
	 */
	public static FieldListProvider createVersionFieldProvider(
			Sandbox sandbox) {
		IdentityHashSet list = new IdentityHashSet();

		list.add(getLockedByField(sandbox, 2));
		list.add(getVersionStringField(sandbox, 2));
		list.add(FieldSandboxUtilities.findFieldByIds(sandbox.getFieldSandbox(), 2, 152));

		ExtIterator it = com.selsaza.psnext.framework.EligibleFieldCriteria
				.getEligibleFields(sandbox.getFieldListProvider());
		it.reset();

		while (it.hasNext())
			list.add(it.next());

		return new ExtIteratorFLP(2, new CollectionExtIterator(list));
	}

	/**
	 * Passes the target level to getChildIndex, as expandProject does; nodes above level 0 are
	 * always expanded, while level-0 headers keep their own state.
	 */
	private void addNode(OutlineList list, MutableOutlineNode item, int level)
	{
		list.add(item);
		item.getChildIndex(level);

		if (level > 0)
			item.setExpanded(true);
	}

	public MutableOutlineNode createGroupNode(int groupType, String label)
	{
		return new ProjectOpenSave(groupType, label);
	}

	/**
	 * Type 102 marks the portfolio-strategy root; other folders are type 1, the same as
	 * createFolderNode.
	 */
	public MutableOutlineNode createFolderNodeTyped(
			BasicPortfolio.WithPortfolioFolder portfolioFolder,
			boolean portfolioStrategy) {
		return new ProjectOpenSave(portfolioStrategy ? 102 : 1,
				portfolioFolder);
	}

	public MutableOutlineNode createPortfolioNode(BasicPortfolio item)
	{
		return new ProjectOpenSave(0, item);
	}

	public MutableOutlineNode createFolderNode(
			BasicPortfolio.WithPortfolioFolder item)
	{
		return new ProjectOpenSave(1, item);
	}

	/**
	 * Version name and lock owner are cached only when the project already has a user data block;
	 * otherwise no values are cached.
	 */
	public MutableOutlineNode createProjectNode(CombinedBasicProject item)
	{
		ProjectOpenNode projNode = new ProjectOpenSave(2, item);

		// Version and lock values are cached in the project's user data (made when missing, as for work packages).
		if (item.getUserDataBlock() != null) {
			item.putCachedValue(sandbox, getVersionStringField(
					sandbox, 1), new FieldStringData(sandbox,
							Project.versionName(projNode.getVersion3())), null);

			item.putCachedValue(sandbox, getLockedByField(sandbox, 1),
					new FieldStringData(sandbox, projNode.getLockOwner()), null);
		}

		return projNode;
	}

	/**
	 * Looks up the field with provider 2 and id 152 once and keeps it for later work package
	 * nodes.
	 */
	private Field getDateField() {
		if (dateField == null) {
			dateField = FieldSandboxUtilities.findFieldByIds(
					sandbox.getFieldSandbox(), 2, 152);
		}

		return dateField;
	}

	/**
	 * A user data block is always ensured before caching. A dangling package is named "project :
	 * task" (for example "Alpha" and "Design" give "Alpha : Design"); a non-dangling package with
	 * version 15 is named by its task alone; other packages keep their name. Version, lock owner
	 * and date are cached in every case.
	 */
	public MutableOutlineNode createWorkPackageNode(BasicWorkPackage item,
			boolean isDangling) {
		ProjectOpenNode projNode = new ProjectOpenSave(3, item);

		if (item.userDataBlock == null)
			item.userDataBlock = new UserDataBlock();

		if (isDangling)
			item.putCachedValue(sandbox, sandbox.getProjectFieldList().nameField,
					new FieldStringData(sandbox, item.projectName + " : "
							+ item.taskName), null);
		else
			if (item.version == 15)
				item
						.putCachedValue(
								sandbox,
								sandbox.getProjectFieldList().nameField,
								new FieldStringData(sandbox, item.taskName), null);

		item.putCachedValue(sandbox, getVersionStringField(sandbox, 2),
				new FieldStringData(sandbox, Project.versionName(projNode
						.getVersion3())), null);

		item.putCachedValue(sandbox, getLockedByField(sandbox, 2),
				new FieldStringData(sandbox, projNode.getLockOwner()), null);

		item.putCachedValue(sandbox, getDateField(),
				new FieldDateData(sandbox, item.dateValue, true), null);

		return projNode;
	}

	/**
	 * Resets the iterator so it is read from its start, and returns true if at least one node was
	 * added.
	 */
	private boolean addWorkPackages(OutlineList outList, ExtIterator workPackages, int depth,
			boolean isDangling) {
		boolean output = false;

		workPackages.reset();

		while (workPackages.hasNext()) {
			MutableOutlineNode item = createWorkPackageNode(
					(BasicWorkPackage) workPackages.next(), isDangling);

			addNode(outList, item, depth);

			output = true;
		}

		return output;
	}

	/**
	 * Accepts a CombinedBasicProject as is, wraps a plain Project in a new CombinedBasicProject,
	 * and adds a BasicWorkPackage as dangling only when dangling packages are shown; any other
	 * element is skipped. When dangling packages are shown, a project's own packages go one level
	 * deeper. Returns true if any node was added.
	 */
	private boolean addProjects(OutlineList outList, ExtIterator projects, int depth) {
		boolean output = false;

		projects.reset();

		while (projects.hasNext()) {
			Object o = projects.next();

			if ((o instanceof CombinedBasicProject)) {
				CombinedBasicProject theProject = (CombinedBasicProject) o;

				addNode(outList, createProjectNode(theProject), depth);

				if (isDanglingShown()) {
					if (theProject.hasWorkPackages()) {
						addWorkPackages(outList,
								new CollectionExtIterator(theProject
										.getWorkPackages()), depth + 1, false);
					}
				}

				output = true;
			} else {
				if (((o instanceof BasicWorkPackage))
						&& (isDanglingShown())) {
					addWorkPackages(outList, new OneObjectExtIterator(
							o), depth, true);
					output = true;
				} else if ((o instanceof Project)) {
					CombinedBasicProject theProject = new CombinedBasicProject(
							(Project) o, true);

					addNode(outList, createProjectNode(theProject), depth);
					if (isDanglingShown()) {
						if (theProject.hasWorkPackages()) {
							addWorkPackages(outList,
									new CollectionExtIterator(
											theProject.getWorkPackages()),
									depth + 1, false);
						}
					}

					output = true;
				}
			}
		}

		return output;
	}

	/**
	 * A portfolio with no project added is removed again; this works because addProjects appended
	 * nothing, which leaves the portfolio node last.
	 */
	private boolean addPortfolios(OutlineList outList, ExtIterator portfolios, int depth) {
		boolean output = false;

		portfolios.reset();

		while (portfolios.hasNext()) {
			BasicPortfolio item = (BasicPortfolio) portfolios.next();

			addNode(outList, createPortfolioNode(item), depth);

			if (addProjects(outList, new CollectionExtIterator(
					item.children), depth + 1)) {
				output = true;
			} else {
				outList.removeLast();
			}
		}

		return output;
	}

	/**
	 * The first pass groups projects, and dangling packages when shown, by folder id into
	 * containers, also creating a container for every ancestor folder so the path to the root can
	 * be shown. The second pass walks the folder tree from the root and emits each folder that has
	 * a container, at a depth equal to its ancestor count, followed by its items. Returns false at
	 * once when the sandbox has no folder tree.
	 */
	private boolean addFolderTree(OutlineList outList) {
		boolean output = false;

		PortfolioFolder rootPF = sandbox.getPortfolioFolder();

		if (rootPF == null)
		{
			return false;
		}

		HashMap map = new HashMap();

		ExtIterator it = new CollectionExtIterator(projectItems);

		if (isDanglingShown()) {
			it = new SerialIterator(
					new ExtIterator[] {
							it,
							new CollectionExtIterator(danglingItems) });
		}

		for (it.reset(); it.hasNext();)
		{
			Object currentObject = it.next();

			CombinedBasicProject currentProject = null;
			BasicWorkPackage currentWorkpackage = null;

			Object folderIDObject = null;

			if ((currentObject instanceof CombinedBasicProject))
			{
				currentProject = (CombinedBasicProject) currentObject;
				folderIDObject = new Long(currentProject.portFolderID);
			}
			else
			{
				if (!(currentObject instanceof BasicWorkPackage))
				{
					continue;

				}

				currentWorkpackage = (BasicWorkPackage) currentObject;
				folderIDObject = new Long(currentWorkpackage.folderId);
			}

			BasicPortfolio container = (BasicPortfolio.WithPortfolioFolder) map
					.get(folderIDObject);

			if (container == null)
			{
				PortfolioFolder pF = (PortfolioFolder) rootPF
						.getFolderById(((Long) folderIDObject).longValue());

				// Items whose folder id is not in the folder tree are left out of the folder view.
				if (pF == null)
				{
					continue;

				}

				container = new BasicPortfolio.WithPortfolioFolder();
				container.name = pF.getName();
				container.internalId = pF.getInternalId();
				((BasicPortfolio.WithPortfolioFolder) container).setFolder(pF);

				map.put(folderIDObject, container);

				if (currentProject != null)
				{
					container.children.add(currentProject);

				}
				else if (currentWorkpackage != null)
				{
					container.children.add(currentWorkpackage);

				}

				PortfolioFolder tempPF = (PortfolioFolder) pF.getParent();

				// Ancestors get empty containers; an ancestor that later turns out to hold items
				// has them added through the branch below.
				while (tempPF != null)
				{
					Long folderID = new Long(tempPF.getInternalId());

					container = (BasicPortfolio.WithPortfolioFolder) map
							.get(folderID);

					if (container == null)
					{
						container = new BasicPortfolio.WithPortfolioFolder();
						container.name = tempPF.getName();
						container.internalId = tempPF.getInternalId();
						((BasicPortfolio.WithPortfolioFolder) container)
								.setFolder(tempPF);

						map.put(folderID, container);

					}

					tempPF = (PortfolioFolder) tempPF.getParent();

				}

			}

			else if (currentProject != null)
				container.children.add(currentProject);
			else
				if (currentWorkpackage != null)
					container.children.add(currentWorkpackage);
		}

		it = new SubTreeExtIterator(sandbox.getPortfolioFolder());

		for (it.reset(); it.hasNext();)
		{
			PortfolioFolder currentPF = (PortfolioFolder) it.next();

			BasicPortfolio container = (BasicPortfolio.WithPortfolioFolder) map
					.get(new Long(currentPF.getInternalId()));

			if (container != null)
			{
				// Counts the ancestors to get the depth; the root is 0, and a folder two steps
				// below the root is 2.
				int ii = 0;

				TreeNode tempPF = currentPF.getParent();

				while (tempPF != null)
				{
					ii++;

					tempPF = tempPF.getParent();

				}

				// The root folder reuses the portfolio header node, so it keeps its expansion
				// across rebuilds.
				if (ii == 0)
				{
					ProjectOpenSave topNode = ((ProjectOpenSave) getPortfolioNode());

					topNode.setPortfolioFolder((BasicPortfolio.WithPortfolioFolder) container);

					addNode(outList, (MutableOutlineNode) topNode, ii);

				}
				else
				{
					addNode(outList, (MutableOutlineNode) createFolderNode((BasicPortfolio.WithPortfolioFolder) container), ii);

				}

				// Items sit one level below their folder; a folder container that exists only as
				// an ancestor has no items and gets just its header.
				addProjects(outList, new CollectionExtIterator(
						container.children), ii + 1);

				output = true;

			}

		}

		return output;

	}

	/**
	 * Passes a fresh danglingItems set for the hierarchy manager to fill while it returns the
	 * projects, then loads interlink packages with the same version filter. buildOutlineList calls
	 * this with false, so fullyLoaded stays false and the next rebuild loads again.
	 */
	public void loadData(ClientSession session, boolean createWorkPackages)
	{
		danglingItems = new TreeSet();

		projectItems = session.getHierarchyManager()
				.loadPlannerProjectHierarchy(session, accessType,
						versionFilter, viewMode, danglingItems, false,
						(viewMode != 2));

		interlinkItems = session.getHierarchyManager()
				.loadInterlinkWorkPackages(session, versionFilter);

		fullyLoaded = createWorkPackages;
	}

	/**
	 * Does nothing for a node that holds no BasicProject, for a summary-only project that is not
	 * loaded, or for a project without work packages. Otherwise it removes the current
	 * descendants, saving their expansion on request, remembers the following node as the
	 * insertion anchor, reloads packages when allowed, then builds, filters, sorts and groups the
	 * new nodes and inserts them.
	 */
	public void expandProject(ProjectOpenNode project, boolean reload,
			boolean keepExpansionState) {
		if (!(project.getObject() instanceof BasicProject))
			return;

		BasicProject bp = (BasicProject) project.getObject();
		Project p = bp.getProject(sandbox, false);

		if ((p != null) && (!p.isLoaded()) && (p.isSummaryOnly())) {
			return;
		}

		if (!bp.hasWorkPackages())
			return;

		HashMap expState = null;

		Iterator it = outlineList.getChildIterator(project);

		if (it.hasNext()) {
			it.next();
			while (it.hasNext()) {
				OutlineNode kid = (OutlineNode) it.next();

				// Descendants end at the first node at or above the project's level.
				if (kid.getOutlineLevel() <= project.getOutlineLevel()) {
					break;
				}

				if ((keepExpansionState) && (outliner.isExpandable(kid))) {
					if (expState == null) {
						expState = new HashMap();
					}

					expState.put(kid, outliner.hasChildrenOf(kid));
				}

				it.remove();
			}
		}

		LinkedNodeList.Node nopos = ((DefaultOutlineListNode) project)
				.getListNode();

		Object newNext = null;
		if (nopos.hasNext()) {
			nopos = nopos.getNext();
			newNext = nopos.getValue();
		}

		if ((p == null) || (p.isLoaded()) || (!p.isSummaryOnly())
				|| (reload)) {
			bp.loadWorkPackages(session);
		}

		OutlineList wpList = new OutlineList();

		Iterator k = bp.getWorkPackages().iterator();

		while (k.hasNext()) {
			BasicWorkPackage wpkg = (BasicWorkPackage) k.next();

			// Only packages that pass the builder's accessType check are shown.
			if (!wpkg.checkAccess(accessType)) {
				continue;
			}

			wpList.add(createWorkPackageNode(wpkg, false));
		}

		wpList.updateHierarchy();

		if (comparator != null) {
			wpList.sort(comparator);
		}

		OutlineList sortList = groupMap.isEmpty() ? wpList
				: new GroupList(sandbox, wpList.extIterator(), outliner, groupMap);

		k = sortList.iterator();

		while (k.hasNext()) {
			MutableOutlineNode node = (MutableOutlineNode) k.next();

			outlineList.insertAfter((OutlineListNode) node, (DefaultOutlineListNode) newNext);

			if (node.getOutlineLevel() == 0) {
				node.addChild(project);
			}
			// Levels are made relative to the project: a project at level 1 and a node at level 0
			// in the sorted list gives level 2.
			node.getChildIndex(project.getOutlineLevel()
					+ node.getOutlineLevel() + 1);
		}

		// Expansion is restored only when keepExpansionState was requested, after updateHierarchy
		// has refreshed the levels in the whole list.
		if (keepExpansionState) {
			outlineList.updateHierarchy();

			if (expState != null) {
				it = outlineList.getChildIterator(project);

				if (it.hasNext()) {
					it.next();
					while (it.hasNext()) {
						OutlineNode kid = (OutlineNode) it.next();

						if ((kid.getOutlineLevel() <= project
								.getOutlineLevel())
								|| (!outliner.isExpandable(kid)))
						{
							continue;
						}

						Boolean b = (Boolean) expState.remove(kid);

						if (b != null)
							outliner.setExpanded(kid, b.booleanValue());
					}
				}
			}
		}
	}

	/**
	 * Placeholder field with id 5000 that resolves to the shared LockedByField for its provider
	 * id.
	 */
	public static class ResolveLockedByField extends DummyField {
		public static final long serialVersionUID = 1L;

		public ResolveLockedByField() {
		}

		public ResolveLockedByField(int providerId) {
			super(providerId, 5000);
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox) {
			return getLockedByField(sandbox, getProviderId());
		}

	}

	static class LockedByField extends UserField {
		public LockedByField(FieldSandbox sandbox, int providerId) {
			super(providerId, 5000, 1, new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());

			setLocalizedName(
					ProjectOutlineListBuilder.messages, "Locked_By");

			setColDef(new ColDef(""));
		}

		/**
		 * For a Project, a lock value is passed only when its template flag is set, and 0
		 * otherwise; a Task always passes its own lock; other providers yield null.
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot attrib) {
			if ((provider instanceof Project)) {
				Project p = (Project) provider;

				return new FieldStringData(
						sandbox,
						ProjectOpenSave.getUserName(p.isTemplateFlag() ? p
								.getInternalLock() : 0L));
			}

			if ((provider instanceof Task))
			{
				return new FieldStringData(sandbox,
						ProjectOpenSave.getUserName(((Task) provider)
								.getInternalLock()));
			}

			return null;
		}

		@Override
		public Field createDummy() {
			return new ResolveLockedByField(getProviderId());
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox) {
			return this;
		}

	}

	/**
	 * Placeholder field with id 5001 that resolves to the shared VersionStringField for its
	 * provider id.
	 */
	public static class ResolveVersionStringField extends DummyField {
		public static final long serialVersionUID = 1L;

		public ResolveVersionStringField() {
		}

		public ResolveVersionStringField(int providerId) {
			super(providerId, 5001);
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox) {
			return getVersionStringField(sandbox, getProviderId());
		}

	}

	public static class VersionStringField extends UserField {
		public VersionStringField(FieldSandbox fs, int providerId) {
			super(providerId, 5001, 1, new FieldStringData(fs),
					FieldDataOperator.getParentOperator());

			setLocalizedName(
					ProjectOutlineListBuilder.messages, "Version");

			setColDef(new ColDef(""));
		}

		/**
		 * A Task takes its project's version text through a recursive call; any other provider
		 * yields an empty string rather than null.
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldData, Slot attrib) {
			if ((fieldData instanceof Project)) {
				Project p = (Project) fieldData;

				return new FieldStringData(sandbox, p.getVersionText());
			}

			if ((fieldData instanceof Task)) {
				Task t = (Task) fieldData;

				return fetchData(sandbox, t.getProject(), attrib);
			}

			return new FieldStringData(sandbox, "");
		}

		@Override
		public Field createDummy() {
			return new ResolveVersionStringField(getProviderId());
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox) {
			return this;
		}

	}

	/**
	 * Keeps projects managed by the current user and work packages assigned to them; every other
	 * element is rejected.
	 */
	class MyCriteria implements Criteria {
		public MyCriteria() {
		}

		@Override
		public boolean accepts(Object element) {
			if ((element instanceof BasicProject)) {
				BasicProject p = (BasicProject) element;

				return p.managedByMe();
			}
			if ((element instanceof BasicWorkPackage)) {
				BasicWorkPackage w = (BasicWorkPackage) element;

				return w.isCurrentUserAssigned();
			}

			return false;
		}

		@Override
		public Object clone() { return new MyCriteria(); }
	}

	/**
	 * Reads the builder's versionFilter each time it is called. -5000 accepts all, -5001 all
	 * except 15, -5002 all except 0, -5003 versions 1 to 5, and -5004 anything outside 6 to 8; any
	 * other filter must equal the version, so filter 3 accepts only version 3. Only Project
	 * instances can pass.
	 */
	class VersionCriteria
	implements Criteria
	{
		public VersionCriteria()
		{
		}

		@Override
		public boolean accepts(Object element) {
			if ((element instanceof Project)) {
				Project p = (Project) element;

				int version = p.getVersion();

				switch (versionFilter) {
				case -5000:
					return true;
				case -5001:
					return version != 15;
				case -5002:
					return version != 0;
				case -5003:
					return (version >= 1) && (version <= 5);
				case -5004:
					return (version < 6) || (version > 8);
				}

				return version == versionFilter;

			}

			return false;
		}

		@Override
		public Object clone() { return new VersionCriteria(); }
	}

	/**
	 * Checks membership in the current danglingItems; as a TreeSet it compares elements, so the
	 * tested items must be comparable with the dangling ones.
	 */
	class NotInDanglingCriteria
	implements Criteria
	{
		public NotInDanglingCriteria()
		{
		}

		@Override
		public Object clone() {
			return new NotInDanglingCriteria();
		}

		@Override
		public boolean accepts(Object obj) {
			return !ProjectOutlineListBuilder.this.danglingItems
					.contains(obj);
		}

	}

	/**
	 * Grouping list whose values compare equal when FieldData.compareValues returns 0, and whose
	 * group headers are built as ProjectOpenSave nodes.
	 */
	static class GroupList extends GroupingList
	{
		public Sandbox sandbox;

		public GroupList(Sandbox sandbox, ExtIterator baseList, Outliner outliner, HashMap groupMap)
		{
			super(baseList, outliner, groupMap);
			this.sandbox = sandbox;
		}

		@Override
		public boolean isSameValue(Object v1, Object v2) {
			return ((FieldData) v1).compareValues(sandbox,
					(FieldData) v2) == 0;
		}

		/**
		 * Returns the node's field data provider id, or -1 when it has none.
		 */
		@Override
		public Object detachNode(Object node) {
			FieldDataProvider fdp = ((ProjectOpenNode) node)
					.getFieldDataProvider();

			return fdp != null ? fdp.getFieldDataProviderId() : -1;
		}

		/**
		 * The header copies the base node's type, object and expansion state.
		 */
		@Override
		public MutableOutlineNode createGroupNode(Object baseNode) {
			ProjectOpenNode base = (ProjectOpenNode) baseNode;

			ProjectOpenNode gn = new ProjectOpenSave(base.getType(),
					base.getObject());

			gn.setExpanded(base.isExpanded());

			return gn;
		}

		/**
		 * Labels the header as "field name: value", for example "Status: Open"; if the accessor
		 * throws, the localized N_A text is used as the value. Headers are type 105 and always
		 * expanded.
		 */
		@Override
		public MutableOutlineNode createChildNode(Object parentValue,
				DataAccessor accessor, Object baseNode) {
			Object value = ProjectOutlineListBuilder.messages
					.getString("N_A");
			try
			{
				value = accessor.getValue(baseNode);

				if (value == null) {
					value = accessor.getValue(baseNode);
				}
			}
			catch (Exception localException)
			{
			}

			String temp = ((
					FieldDataAccessor) accessor).field
					.getName()
					+ ": " + value;

			ProjectOpenSave gn = new ProjectOpenSave(105, value)
			{
				public String label = temp;

				@Override
				public String getDisplayName()
				{
					return label;
				}

			}
			;

			gn.setExpanded(true);

			return gn;
		}

	}

	/**
	 * Accepts the eligible fields of providers 1 and 2, and also the field with provider 2 and id
	 * 152 even when it is not eligible; elements are cast to Field.
	 */
	public static class FieldCriteria implements Criteria {
		public EligibleFieldCriteria eligibleCriteria = new EligibleFieldCriteria(
				new int[] { 1, 2 });

		@Override
		public boolean accepts(Object element) {
			Field f;
			return (this.eligibleCriteria.accepts(f = (Field) element))
					|| ((f.getProviderId() == 2) && (f
							.getFieldId() == 152));
		}

		@Override
		public Object clone()
		{
			return new FieldCriteria();
		}

	}
}
