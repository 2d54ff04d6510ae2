/*
 * Builds and maintains a Swing tree model of a person's work. loadTree fills a hidden root with up
 * to two group nodes: one for the tasks the person manages and one for the current user's own
 * assignments. Each group holds project, work-package, parent-task and leaf rows. Leaf rows get
 * input objects either from stored inputs or from fresh defaults, and id-string indexes record
 * which tasks and assignments appear. addTasks and addAssignments merge newly picked items into
 * the loaded structures (projects, hierarchy), which loadTree reuses when force_read is false.
 * rebuildIndex must run after the tree or its expansion changes, because getNodeAt and getRowOf
 * only read the row maps it fills.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class MyTaskTree extends DefaultTreeModel
{

	public static final long serialVersionUID = 3235328006691139642L;

	/**
	 * MyWorkProject objects for the managed-tasks section; set by loadTree when force_read is true
	 * and extended by addTasks, and reused as is when force_read is false.
	 */
	public List projects = null;

	/**
	 * Project and work-package lookups keyed by id string, taken from the hierarchy manager's
	 * assignmentMap and taskMap after a forced load; addTasks checks them before falling back to
	 * the caches.
	 */
	public HashMap projectIndex = null;
	public HashMap workPackageIndex = null;

	/**
	 * Loaded assignment hierarchy for the current user, read by the second half of loadTree and
	 * extended by addAssignments through its projectsById, workPackagesById and assignmentsById
	 * maps.
	 */
	public ProjectHierarchyManager.AssignmentHierarchy hierarchy = null;

	/**
	 * Fallback stores that addTasks and addAssignments consult by id string when a project or work
	 * package is not yet in the loaded indexes.
	 */
	public HashMap projectCache = new HashMap();
	public HashMap workPackageCache = new HashMap();
	/**
	 * Number of visible rows counted by the last rebuildIndex.
	 */
	public int rowCount = 0;
	public boolean reloading = false;

	/**
	 * Inverse row maps kept in step by indexNodes: row number to node and node to row number; both
	 * are cleared together in rebuildIndex.
	 */
	public HashMap rowToNode = new HashMap();
	public HashMap nodeToRow = new HashMap();
	/**
	 * Used as sets of ids: the key is a task unique id or an assignment's project uid as a string,
	 * and the value is always ".".
	 */
	public HashMap taskIndex = new HashMap();
	public HashMap assignmentIndex = new HashMap();

	public LinkedNodeList taskQueue = new LinkedNodeList();

	public LinkedNodeList changedNodes = new LinkedNodeList();
	/**
	 * Edit-tracking lists: applyPersonalInputs removes a row from queuedNodes or updatedNodes when
	 * it clears that row's dirty or rollup-dirty flag, and adds final rows to addedNodes.
	 */
	public LinkedNodeList queuedNodes = new LinkedNodeList();
	public LinkedNodeList updatedNodes = new LinkedNodeList();
	public LinkedNodeList addedNodes = new LinkedNodeList();

	public TasksPlugin plugin = null;
	public MyWorkTaskPreference.PreferenceContainer preferences = null;

	/**
	 * The root node is built with the plugin and never replaced, so clearTree and loadTree work on
	 * that same root; pref supplies the milestone, child-task and summary-task flags that loadTree
	 * passes to the hierarchy manager.
	 */
	public MyTaskTree(MyWorkTaskPreference.PreferenceContainer pref, TasksPlugin inPlugin)
	{
		super(new MyTaskTreeNode(inPlugin));

		this.preferences = pref;
		this.plugin = inPlugin;
	}

	public void clearTree()
	{
		((MyTaskTreeNode) this.getRoot()).removeAllChildren();
	}

	/**
	 * Numbers the visible rows depth first in pre-order, starting at row, and returns the next
	 * free row. A child gets a number before its own children, and only expanded nodes that allow
	 * children are descended. Example: root children P (expanded, leaf children W1 and W2) and Q
	 * (collapsed): P gets 0, W1 gets 1, W2 gets 2, Q gets 3, and the call returns 4.
	 */
	public int indexNodes(MyTaskTreeNode node, int row)
	{
		int inc = row;

		int i = 0;
		boolean leaf = true;

		MyTaskTreeNode child = null;

		i = 0;

		while (i < node.getChildCount())
		{
			child = (MyTaskTreeNode) node.getChildAt(i);
			leaf = !(child.getAllowsChildren());

			// The node passed in is not numbered itself, so the root never has a row.
			this.rowToNode.put(new Integer(inc), child);
			this.nodeToRow.put(child, new Integer(inc));

			inc++;

			if ((!leaf) && (child.isExpanded()))
			{
				inc = this.indexNodes(child, inc);
			}

			i++;
		}

		return inc;
	}

	public void rebuildIndex()
	{
		// Clearing first drops rows of nodes that were collapsed or removed since the last build;
		// otherwise stale numbers would stay in both maps.
		this.rowToNode.clear();
		this.nodeToRow.clear();

		int row = 0;

		row = this.indexNodes((MyTaskTreeNode) super.getRoot(), row);
		// The returned value is one past the last row, so it equals the count of visible rows.
		this.rowCount = row;
	}

	public boolean isTaskVisible(MyWorkTask task)
	{
		// every task is currently shown

		return true;
	}

	/**
	 * Rebuilds the whole tree in two passes: managed tasks for personId go under managelist, and
	 * the current user's assignments go under mylist. A group node is attached to the root only if
	 * it received a project. When force_read is false, projects and hierarchy from an earlier
	 * forced call are reused, so that earlier call must have happened.
	 */
	public void loadTree(long personId, PlainDate startDate, PlainDate finishDate, boolean force_read)
	{
		// Paired with popCursor in the finally block, so the wait cursor is removed even if
		// loading throws.
		CursorMgr.pushWaitCursor();

		try
		{
			// Both indexes are emptied along with the tree, since each pass below re-registers
			// every row it adds.
			this.clearTree();
			this.assignmentIndex.clear();
			this.taskIndex.clear();

			Sandbox sandbox = Util.getSandbox();

			MyTaskTreeNode root = (MyTaskTreeNode) this.getRoot();

			MyTaskTreeNode managelist = new MyTaskTreeNode(plugin);
			MyTaskTreeNode mylist = new MyTaskTreeNode(plugin);

			managelist.isManagedTasksNode = true;
			managelist.childrenAllowed = true;
			managelist.isVisible = true;

			mylist.isAssignmentsNode = true;
			mylist.childrenAllowed = true;
			mylist.isVisible = true;

			if (force_read)
			{
				ProjectHierarchyManager driver = Client.getHierarchyManager();

				boolean showMilestones = this.preferences.getPreference().getShowMilestoneTasks();
				boolean showProjectTasks = this.preferences.getPreference().getShowChildTasks();
				boolean showSummaryTasks = this.preferences.getPreference().getShowSummaryTasks();

				// Reads the managed projects for personId in the given date window, honoring the
				// three display preferences; the driver's maps are captured right after so later
				// additions can find existing projects and work packages.
				projects = driver.loadManagedTaskHierarchy(new LinkedNodeList(), personId, startDate, finishDate, 1L, showMilestones, showProjectTasks, showSummaryTasks);

				this.projectIndex = driver.assignmentMap;
				this.workPackageIndex = driver.taskMap;
			}

			Iterator j = projects.iterator();

			while (j.hasNext())
			{
				MyWorkProject project = (MyWorkProject) j.next();

				// prepare project for display

				project.validateReferences(sandbox);

				// A project or work package is attached only when at least one row was added
				// beneath it, so empty branches never appear.
				boolean project_touched = false;

				MyTaskTreeNode projectNode = new MyTaskTreeNode(plugin);

				projectNode.setAllowsChildren(true);
				projectNode.projectNode = true;
				projectNode.setVisible(true);
				projectNode.project = project;

				Iterator k1 = project.getWorkPackages().iterator();

				while (k1.hasNext())
				{
					boolean package_touched = false;

					BasicWorkPackage wp = (BasicWorkPackage) k1.next();

					MyTaskTreeNode wpNode = new MyTaskTreeNode(plugin);

					wpNode.setAllowsChildren(true);
					wpNode.workPackageNode = true;
					wpNode.setVisible(true);
					wpNode.workPackage = wp;

					// Parent-task chains under the work package come first; buildTaskNodeForUser
					// returns null for a chain with no rows, and that chain is skipped.
					Iterator k2 = wp.getOutlineSet().iterator();

					while (k2.hasNext())
					{
						BasicTask task = (BasicTask) k2.next();

						MyTaskTreeNode taskNode = this.buildTaskNodeForUser(personId, task, startDate, finishDate);

						if (taskNode != null)
						{
							wpNode.add(taskNode);

							package_touched = true;
							project_touched = true;
						}
					}

					k2 = wp.getTaskSet().iterator();

					while (k2.hasNext())
					{
						MyWorkTask task = (MyWorkTask) k2.next();

						// prepare is called before the visibility check and before the task's
						// inputs are read.
						task.prepare(sandbox);

						if (this.isTaskVisible(task))
						{
							MyTaskTreeNode taskNode = new MyTaskTreeNode(plugin);
							this.taskIndex.put(Long.toString(task.getUniqueId()), ".");

							taskNode.setAllowsChildren(false);
							taskNode.myTask = task;
							taskNode.task = task;
							taskNode.isTask = true;

							// Stored inputs are used as the row's live inputs. A separate copy
							// taken after updateEstimatedFinish becomes originalTaskInputs, and
							// isFinalRow marks the row as having saved inputs. Without stored
							// inputs, fresh ones are built and given defaults.
							if (task.getInputs() != null)
							{
								taskNode.taskInputs = task.getInputs();
								taskNode.taskInputs.validateUserData(sandbox);

								taskNode.originalTaskInputs = new MyTaskInputs();

								taskNode.updateEstimatedFinish();

								taskNode.originalTaskInputs.copyFrom(task.getInputs());

								taskNode.isFinalRow = true;
							}
							else
							{
								taskNode.taskInputs = this.createTaskInputs(personId, taskNode.myTask);
								taskNode.applyDefaults();
							}

							// The row is expanded when personId is the task's resource and
							// selected when personId is its owner.
							taskNode.isExpandedRow = task.getResourceId() == personId;
							taskNode.isSelected = task.getOwnerId() == personId;

							task.loadPersons();

							wpNode.add(taskNode);

							// Attaches the task's assignments as child rows; this may also make
							// the task node hidden and allow children.
							this.addAssignmentNodes(personId, taskNode, task);

							package_touched = true;
							project_touched = true;
						}
					}

					if (package_touched)
					{
						projectNode.add(wpNode);
					}
				}

				// Parent tasks and tasks directly under the project, outside any work package, are
				// added after the work packages, so project children come in the order work
				// packages, task chains, tasks.
				Iterator parents = project.getParentTasks().iterator();

				while (parents.hasNext())
				{
					BasicTask task = (BasicTask) parents.next();

					MyTaskTreeNode taskNode = this.buildTaskNodeForUser(personId, task, startDate, finishDate);

					if (taskNode != null)
					{
						projectNode.add(taskNode);
						project_touched = true;
					}
				}

				parents = project.getTasks().iterator();

				while (parents.hasNext())
				{
					MyWorkTask task = (MyWorkTask) parents.next();

					task.prepare(sandbox);

					if (this.isTaskVisible(task))
					{
						MyTaskTreeNode taskNode = new MyTaskTreeNode(plugin);
						this.taskIndex.put(Long.toString(task.getUniqueId()), ".");

						taskNode.setAllowsChildren(false);
						taskNode.myTask = task;
						taskNode.task = task;
						taskNode.isTask = true;

						if (task.getInputs() != null)
						{
							taskNode.taskInputs = task.getInputs();
							taskNode.taskInputs.validateUserData(sandbox);

							taskNode.originalTaskInputs = new MyTaskInputs();

							taskNode.updateEstimatedFinish();

							taskNode.originalTaskInputs.copyFrom(task.getInputs());

							taskNode.isFinalRow = true;
						}
						else
						{
							taskNode.taskInputs = this.createTaskInputs(personId, taskNode.myTask);
							taskNode.applyDefaults();
						}

						taskNode.isExpandedRow = task.getResourceId() == personId;
						taskNode.isSelected = task.getOwnerId() == personId;

						task.loadPersons();

						projectNode.add(taskNode);

						this.addAssignmentNodes(personId, taskNode, task);

						project_touched = true;
					}
				}

				if (project_touched) managelist.add(projectNode);
			}

			if (force_read)
			{
				ProjectHierarchyManager driver = Client.getHierarchyManager();

				boolean showMilestones = this.preferences.getPreference().getShowMilestoneTasks();
				boolean showProjectTasks = this.preferences.getPreference().getShowChildTasks();
				boolean showSummaryTasks = this.preferences.getPreference().getShowSummaryTasks();

				// The assignment pass always loads for the logged-in user, not for personId, and
				// lets each loaded assignment fill its task fields before rows are built.
				hierarchy = driver.loadAssignmentHierarchy(new LinkedNodeList(), Client.getCurrentUser().getPersonID(), startDate, finishDate, showMilestones, false, showProjectTasks, showSummaryTasks, null, null);
				for (Iterator loaded = hierarchy.assignmentsById.values().iterator(); loaded.hasNext();)
					((BasicAssignment) loaded.next()).loadTaskFields(sandbox);
			}

			Iterator j1 = hierarchy.projects.iterator();

			while (j1.hasNext())
			{
				MyWorkProject project = (MyWorkProject) j1.next();

				// prepare project for display

				project.validateReferences(sandbox);

				boolean project_touched = false;

				MyTaskTreeNode projectNode = new MyTaskTreeNode(plugin);

				projectNode.setAllowsChildren(true);
				projectNode.projectNode = true;
				projectNode.setVisible(true);
				projectNode.project = project;
				// Project and work-package nodes in the assignments section are flagged isLocked;
				// the managed section leaves the flag unset.
				projectNode.isLocked = true;

				Iterator k1 = project.getWorkPackages().iterator();

				while (k1.hasNext())
				{
					BasicAssignment assignment;
					BasicTask task;

					boolean package_touched = false;

					BasicWorkPackage wp = (BasicWorkPackage) k1.next();

					MyTaskTreeNode wpNode = new MyTaskTreeNode(plugin);

					wpNode.setAllowsChildren(true);
					wpNode.workPackageNode = true;
					wpNode.setVisible(true);
					wpNode.workPackage = wp;
					wpNode.isLocked = true;

					Iterator k2 = wp.getOutlineSet().iterator();

					while (k2.hasNext())
					{
						task = (BasicTask) k2.next();

						MyTaskTreeNode taskNode = this.buildTaskNode(task, startDate, finishDate);

						if (taskNode != null)
						{
							wpNode.add(taskNode);

							package_touched = true;
							project_touched = true;
						}
					}

					k2 = wp.getChildSet().iterator();

					while (k2.hasNext())
					{
						assignment = (BasicAssignment) k2.next();

						// saveUserFields runs on every assignment before the visibility check,
						// including any that might be filtered out.
						assignment.saveUserFields(sandbox);

						if (this.isAssignmentVisible(assignment, startDate, finishDate))
						{
							MyTaskTreeNode assignmentNode = new MyTaskTreeNode(plugin);
							this.assignmentIndex.put(Long.toString(assignment.getProjectUid()), ".");

							assignmentNode.setAllowsChildren(false);
							assignmentNode.assignment = assignment;
							assignmentNode.isAssignment = true;

							// Same rule as for tasks: stored inputs are validated and copied into
							// originalAssignmentInputs and the row is marked final; otherwise
							// fresh inputs with defaults are used.
							if (assignment.getInputs() != null)
							{
								assignmentNode.assignmentInputs = assignment.getInputs();
								assignmentNode.assignmentInputs.validateUserData(sandbox);

								assignmentNode.originalAssignmentInputs = new MyAssignmentInputs();

								assignmentNode.updateEstimatedFinish();

								assignmentNode.originalAssignmentInputs.copyFrom(assignment.getInputs());

								assignmentNode.isFinalRow = true;
							}
							else
							{
								assignmentNode.assignmentInputs = this.createAssignmentInputs(personId, assignment);
								assignmentNode.applyDefaults();
							}

							wpNode.add(assignmentNode);

							package_touched = true;
							project_touched = true;
						}
					}

					if (package_touched)
					{
						projectNode.add(wpNode);
					}
				}

				Iterator parents = project.getParentTasks().iterator();

				while (parents.hasNext())
				{
					BasicTask task = (BasicTask) parents.next();

					MyTaskTreeNode taskNode = this.buildTaskNode(task, startDate, finishDate);

					if (taskNode != null)
					{
						projectNode.add(taskNode);
						project_touched = true;
					}
				}

				parents = project.getAssignments().iterator();

				while (parents.hasNext())
				{
					BasicAssignment assignment = (BasicAssignment) parents.next();

					assignment.saveUserFields(sandbox);

					if (this.isAssignmentVisible(assignment, startDate, finishDate))
					{
						MyTaskTreeNode assignmentNode = new MyTaskTreeNode(plugin);
						this.assignmentIndex.put(Long.toString(assignment.getProjectUid()), ".");

						assignmentNode.setAllowsChildren(false);
						assignmentNode.assignment = assignment;
						assignmentNode.isAssignment = true;

						if (assignment.getInputs() != null)
						{
							assignmentNode.assignmentInputs = assignment.getInputs();
							assignmentNode.assignmentInputs.validateUserData(Util.getSandbox());

							assignmentNode.originalAssignmentInputs = new MyAssignmentInputs();

							assignmentNode.updateEstimatedFinish();

							assignmentNode.originalAssignmentInputs.copyFrom(assignment.getInputs());

							assignmentNode.isFinalRow = true;
						}
						else
						{
							assignmentNode.assignmentInputs = this.createAssignmentInputs(personId, assignment);
							assignmentNode.applyDefaults();
						}

						projectNode.add(assignmentNode);

						project_touched = true;
					}
				}

				if (project_touched) mylist.add(projectNode);
			}

			// The managed group is added before the assignments group, so when both exist the
			// managed tasks are the root's first child.
			if (managelist.getChildCount() > 0)
			{
				root.add(managelist);
			}

			if (mylist.getChildCount() > 0)
			{
				root.add(mylist);
			}
		}
		finally
		{
			CursorMgr.popCursor();
		}
	}

	/**
	 * Builds a title node for a task chain in the assignments section: linked assignments become
	 * leaf rows, outline children are built recursively, and the result is null when nothing was
	 * added. That pruning keeps branches without assignments out of the tree.
	 */
	public MyTaskTreeNode buildTaskNode(BasicTask task, PlainDate startDate, PlainDate finishDate)
	{
		MyTaskTreeNode taskNode = new MyTaskTreeNode(plugin);

		taskNode.setAllowsChildren(true);
		taskNode.isTaskTitle = true;
		taskNode.task = task;

		Iterator children;

		if (task.getLinkSet().size() > 0)
		{
			children = task.getLinkSet().iterator();

			while (children.hasNext())
			{
				BasicAssignment child = (BasicAssignment) children.next();

				child.saveUserFields(Util.getSandbox());

				if (this.isAssignmentVisible(child, startDate, finishDate))
				{
					MyTaskTreeNode childNode = new MyTaskTreeNode(plugin);
					this.assignmentIndex.put(Long.toString(child.getProjectUid()), ".");

					childNode.setAllowsChildren(false);
					childNode.assignment = child;
					childNode.isAssignment = true;

					if (child.getInputs() != null)
					{
						childNode.assignmentInputs = child.getInputs();
						childNode.assignmentInputs.validateUserData(Util.getSandbox());

						childNode.originalAssignmentInputs = new MyAssignmentInputs();

						childNode.updateEstimatedFinish();

						childNode.originalAssignmentInputs.copyFrom(child.getInputs());

						childNode.isFinalRow = true;
					}
					else
					{
						// Fallback inputs here are keyed to the logged-in user, since this method
						// has no person id parameter.
						long personId = Client.getCurrentUser().getPersonID();

						childNode.assignmentInputs = this.createAssignmentInputs(personId, child);
						childNode.applyDefaults();
					}

					taskNode.add(childNode);
				}
			}
		}

		if (task.getOutlineSet().size() > 0)
		{
			children = task.getOutlineSet().iterator();

			while (children.hasNext())
			{
				BasicTask child = (BasicTask) children.next();

				MyTaskTreeNode childNode = this.buildTaskNode(child, startDate, finishDate);

				if (childNode != null)
				{
					taskNode.add(childNode);
				}
			}
		}

		if (taskNode.getChildCount() <= 0)
		{
			return null;
		}
		else
		{
			return taskNode;
		}
	}

	/**
	 * Managed-section counterpart of buildTaskNode: the summary set holds work tasks that become
	 * task rows with their assignment rows, outline children recurse, and null comes back when no
	 * row was added.
	 */
	public MyTaskTreeNode buildTaskNodeForUser(long userId, BasicTask task, PlainDate startDate, PlainDate finishDate)
	{
		MyTaskTreeNode taskNode = new MyTaskTreeNode(plugin);

		taskNode.setAllowsChildren(true);
		taskNode.isTaskTitle = true;
		taskNode.task = task;

		Iterator children;

		if (task.getSummarySet().size() > 0)
		{
			children = task.getSummarySet().iterator();

			while (children.hasNext())
			{
				MyWorkTask child = (MyWorkTask) children.next();

				child.prepare(Util.getSandbox());

				if (this.isTaskVisible(child))
				{
					MyTaskTreeNode childNode = new MyTaskTreeNode(plugin);
					this.taskIndex.put(Long.toString(child.getUniqueId()), ".");

					childNode.setAllowsChildren(false);
					childNode.myTask = child;
					childNode.task = child;
					childNode.isTask = true;

					if (child.getInputs() != null)
					{
						childNode.taskInputs = child.getInputs();
						childNode.taskInputs.validateUserData(Util.getSandbox());

						childNode.originalTaskInputs = new MyTaskInputs();

						childNode.updateEstimatedFinish();

						childNode.originalTaskInputs.copyFrom(child.getInputs());

						childNode.isFinalRow = true;
					}
					else
					{
						childNode.taskInputs = this.createTaskInputs(userId, child);
						childNode.applyDefaults();
					}

					child.loadPersons();

					this.addAssignmentNodes(userId, childNode, child);

					taskNode.add(childNode);
				}
			}

			// When summary tasks exist but none was added, the node is dropped at this point.
			if (taskNode.getChildCount() <= 0)
			{
				taskNode = null;
			}
		}

		if (task.getOutlineSet().size() > 0)
		{
			children = task.getOutlineSet().iterator();

			while (children.hasNext())
			{
				BasicTask child = (BasicTask) children.next();

				MyTaskTreeNode childNode = this.buildTaskNodeForUser(userId, child, startDate, finishDate);

				if (childNode != null)
				{
					taskNode.add(childNode);
				}
			}
		}

		if (taskNode.getChildCount() <= 0)
		{
			return null;
		}
		else
		{
			return taskNode;
		}
	}

	/**
	 * Creates blank assignment inputs keyed to userId and to ids read from the assignment; callers
	 * follow it with applyDefaults on the node.
	 */
	public MyAssignmentInputs createAssignmentInputs(long userId, BasicAssignment assignment)
	{
		MyAssignmentInputs assignmentInputs = new MyAssignmentInputs();

		assignmentInputs.rowId = userId;
		((MyTaskInputs) assignmentInputs).projectId = assignment.getTaskUid();
		((MyTaskInputs) assignmentInputs).taskId = assignment.getProjectUid();
		assignmentInputs.resourceId = assignment.getResourceUid();
		assignmentInputs.resourceId = assignment.getAssignmentUid();

		return assignmentInputs;
	}

	/**
	 * Creates blank task inputs with rowId userId, the task's getEarlyStart value as projectId and
	 * its unique id as taskId, the same value addTasks uses as the project key.
	 */
	public MyTaskInputs createTaskInputs(long userId, MyWorkTask task)
	{
		MyTaskInputs taskInputs = new MyTaskInputs();

		taskInputs.rowId = userId;
		taskInputs.projectId = task.getEarlyStart();
		taskInputs.taskId = task.getUniqueId();

		return taskInputs;
	}

	/**
	 * Adds one leaf row per assignment of task under taskNode, marked isInheritingRow. Once at
	 * least one is added, the task node allows children and is hidden; a task without assignments
	 * keeps its settings.
	 */
	public void addAssignmentNodes(long personId, MyTaskTreeNode taskNode, MyWorkTask task)
	{
		Iterator assignments = task.getAssignments().iterator();

		while (assignments.hasNext())
		{
			BasicAssignment assignment = (BasicAssignment) assignments.next();

			assignment.saveUserFields(Util.getSandbox());

			MyTaskTreeNode assignmentNode = new MyTaskTreeNode(plugin);
			assignmentNode.setAllowsChildren(false);
			assignmentNode.isInheritingRow = true;
			assignmentNode.isAssignment = true;
			assignmentNode.assignment = assignment;

			// Stored inputs are validated and used, and the row is marked final; otherwise default
			// inputs keyed to personId are built.
			if (assignment.getInputs() != null)
			{
				assignmentNode.isFinalRow = true;
				assignmentNode.assignmentInputs = assignment.getInputs();
				assignmentNode.assignmentInputs.validateUserData(Util.getSandbox());

				assignmentNode.updateEstimatedFinish();
			}
			else
			{
				assignmentNode.assignmentInputs = this.createAssignmentInputs(personId, assignment);
				assignmentNode.applyDefaults();
			}

			taskNode.add(assignmentNode);
			taskNode.setAllowsChildren(true);
			taskNode.setVisible(false);
		}
	}

	/**
	 * Switches every child of parent to fresh inputs for the logged-in user: the current inputs
	 * are kept in savedAssignmentInputs, and pending edit flags are dropped along with their queue
	 * entries. Every child must be an assignment node, because next.assignment is read without a
	 * check.
	 */
	public void applyPersonalInputs(MyTaskTreeNode parent)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			MyTaskTreeNode next = (MyTaskTreeNode) parent.getChildAt(i);

			if (next.isFinalRow)
			{
				// The indexOf check keeps a node from being listed twice in addedNodes when this
				// runs more than once.
				if (this.addedNodes.indexOf(next) == -1) addedNodes.add(next);
			}

			if (next.isDirty)
			{
				next.isDirty = false;
				this.queuedNodes.remove(next);
			}

			if (next.isRollupDirty)
			{
				next.isRollupDirty = false;
				this.updatedNodes.remove(next);
			}

			// Saved before the replacement below, so the earlier inputs stay reachable through
			// savedAssignmentInputs.
			next.savedAssignmentInputs = next.assignmentInputs;

			MyAssignmentInputs personal = new MyAssignmentInputs();

			personal.rowId = Client.getCurrentUser().getPersonID();
			((MyTaskInputs) personal).projectId = next.assignment.getTaskUid();
			((MyTaskInputs) personal).taskId = next.assignment.getProjectUid();
			personal.resourceId = next.assignment.getResourceUid();
			personal.resourceId = next.assignment.getAssignmentUid();

			next.assignmentInputs = personal;
			next.applyDefaults();
		}
	}

	/**
	 * Removes final children from addedNodes and drops their saved inputs; assignmentInputs is not
	 * changed here.
	 */
	public void clearPersonalInputs(MyTaskTreeNode parent)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			MyTaskTreeNode next = (MyTaskTreeNode) parent.getChildAt(i);

			if (next.isFinalRow)
			{
				if (this.addedNodes.indexOf(next) != -1) addedNodes.remove(next);
			}

			next.savedAssignmentInputs = null;
		}
	}

	/**
	 * Refreshes an edited node: its grid data model queues it (or takes it out of the queues
	 * when unchanged) and repaints its rows.
	 */
	public void refreshNode(MyTaskTreeNode node)
	{
		plugin.getDataModel().refreshNode(node);
	}

	/**
	 * Returns null for a row that the last rebuildIndex did not number, such as a negative row or
	 * one at or past rowCount.
	 */
	public MyTaskTreeNode getNodeAt(int row)
	{
		Integer key = new Integer(row);
		MyTaskTreeNode node = (MyTaskTreeNode) this.rowToNode.get(key);
		return node;
	}

	/**
	 * Returns -1 for a node without a row, such as a child of a collapsed node or a node added
	 * since the last rebuildIndex.
	 */
	public int getRowOf(MyTaskTreeNode node)
	{
		Integer row = (Integer) this.nodeToRow.get(node);

		if (row == null)
		{
			return -1;
		}
		else
		{
			return row.intValue();
		}
	}

	/**
	 * Merges picked tasks into projects and the managed indexes so the managed section can show
	 * them. A project or work package missing from the index is taken from the cache, cleared of
	 * its children and registered. The task then goes into the work package (its getEarlyFinish
	 * value is above zero) or directly into the project. Notes for all picked tasks are loaded in
	 * one call at the end.
	 */
	public void addTasks(ArrayList tasks, boolean insertRequired)
	{
		Iterator j = tasks.iterator();

		MyWorkTask workTask;
		MyWorkProject project = null;
		BasicWorkPackage bwp = null;

		int i = 0;

		Iterator l = tasks.iterator();

		ArrayList list = new ArrayList();

		while (l.hasNext())
		{
			AddTaskTreeNode taskNode = (AddTaskTreeNode) l.next();
			workTask = taskNode.myWorkTask;

			list.add(workTask);

			long projectId = taskNode.myWorkTask.getEarlyStart();

			// The task's getEarlyStart value is the project key, matching createTaskInputs.
			project = (MyWorkProject) this.projectIndex.get(Long.toString(projectId));

			if (project == null)
			{
				project = (MyWorkProject) this.projectCache.get(Long.toString(projectId));
				this.projects.add(project);
				this.projectIndex.put(Long.toString(projectId), project);

				// A newly registered project starts empty, so only tasks added through this method
				// appear under it.
				project.getWorkPackages().clear();
				project.getParentTasks().clear();
				project.getTasks().clear();

				i++;
			}

			// A value of zero or less means the task sits directly under the project, not in a
			// work package.
			long taskId = taskNode.myWorkTask.getEarlyFinish();

			if (taskId > 0)
			{
				bwp = (BasicWorkPackage) this.workPackageIndex.get(Long.toString(taskId));

				if (bwp == null)
				{
					bwp = (BasicWorkPackage) this.workPackageCache.get(Long.toString(taskId));

					bwp.getChildSet().clear();
					bwp.getOutlineSet().clear();
					bwp.getTaskSet().clear();

					this.workPackageIndex.put(Long.toString(taskId), bwp);

					project.getWorkPackages().add(bwp);
				}

				i++;
			}

			if (insertRequired)
			{
				AddTaskTreeNode requiredTask = null;
				BasicTask referencedTask = null;

				// With insertRequired, the ancestors of the picked node up to the nearest
				// container are copied into a chain. Example: container C holding T1, T1 holding
				// T2, T2 holding X. The copy of T2 gets X in its summary set, the copy of T1 gets
				// the T2 copy in its outline set, and the walk stops at C. insertTaskNode then
				// merges that chain.
				requiredTask = (AddTaskTreeNode) taskNode.getParent();

				if (!requiredTask.isContainer())
				{
					// rebuild the chain of parent tasks above the added task
					BasicTask basicTask = new BasicTask(requiredTask.basicTask);
					basicTask.getSummarySet().add(workTask);

					requiredTask = (AddTaskTreeNode) requiredTask.getParent();

					while (!requiredTask.isContainer())
					{
						referencedTask = new BasicTask(requiredTask.basicTask);
						referencedTask.getOutlineSet().add(basicTask);
						basicTask = referencedTask;

						requiredTask = (AddTaskTreeNode) requiredTask.getParent();
					}

					if (taskId > 0)
					{
						this.insertTaskNode(bwp.getOutlineSet(), basicTask, workTask);
					}
					else
					{
						this.insertTaskNode(project.getParentTasks(), basicTask, workTask);
					}
				}
				else
				{
					// The picked node sits right under a container, so no chain is needed and the
					// task is added directly.
					if (taskId > 0)
					{
						bwp.getTaskSet().add(workTask);
					}
					else
					{
						project.getTasks().add(workTask);
					}
				}
			}
			else
			{
				if (taskId > 0)
				{
					bwp.getTaskSet().add(workTask);
				}
				else
				{
					project.getTasks().add(workTask);
				}
			}
		}

		Client.getHierarchyManager().loadNotesForTasks(list, (HashMap) null);
	}

	/**
	 * Merges picked tasks into hierarchy as assignments for personId. Existing assignments for all
	 * picked tasks are fetched first in one call. A task already in assignmentsById is only marked
	 * assigned; otherwise a project is found or loaded, a work package is found in the cache, an
	 * assignment is reused or created, and the assignment is placed and registered. Notes are
	 * loaded for all new assignments at the end.
	 */
	public void addAssignments(ArrayList tasks, PlainDate startDate, PlainDate finishDate, long personId, boolean insertRequired)
	{
		BasicAssignment assignment;
		MyWorkTask workTask;
		MyWorkProject project = null;
		BasicWorkPackage bwp = null;

		int i = 0;

		Iterator j = null;
		Iterator l = tasks.iterator();

		j = tasks.iterator();

		ArrayList list = new ArrayList();
		ArrayList keys = new ArrayList();

		while (l.hasNext())
		{
			// Keys are unique ids as strings, matching the lookup into map further down.
			keys.add(Long.toString(((AddTaskTreeNode) l.next()).myWorkTask.getUniqueId()));
		}

		HashMap map = ProjectHierarchyManager.mapAssignmentsById(keys, personId);

		while (j.hasNext())
		{
			assignment = null;

			AddTaskTreeNode taskNode = (AddTaskTreeNode) j.next();
			workTask = taskNode.myWorkTask;

			// Lookup key is taskKey(task unique id, personId); a hit means the assignment is
			// already shown, so it is only flagged assigned and nothing else is added.
			assignment = (BasicAssignment) this.hierarchy.assignmentsById.get(taskKey(workTask.getUniqueId(), personId));

			if (assignment != null)
			{
				assignment.setAssigned(true);
				continue;
			}

			long projectId = taskNode.myWorkTask.getEarlyStart();

			project = (MyWorkProject) this.hierarchy.projectsById.get(Long.toString(projectId));

			if (project == null)
			{
				// Project lookup falls back from the hierarchy to projectCache and then to a
				// server load, and the result is registered and emptied so it holds only the added
				// items.
				project = (MyWorkProject) this.projectCache.get(Long.toString(projectId));

				if (project == null)
				{
					project = Client.getHierarchyManager().loadProject(projectId, false);
				}

				this.hierarchy.projects.add(project);
				this.hierarchy.projectsById.put(Long.toString(projectId), project);

				project.getWorkPackages().clear();
				project.getParentTasks().clear();
				project.getTasks().clear();

				i++;
			}

			long taskId = taskNode.myWorkTask.getEarlyFinish();

			if (taskId > 0)
			{
				bwp = (BasicWorkPackage) this.hierarchy.workPackagesById.get(Long.toString(taskId));

				if (bwp == null)
				{
					bwp = (BasicWorkPackage) this.workPackageCache.get(Long.toString(taskId));

					bwp.getChildSet().clear();
					bwp.getOutlineSet().clear();
					bwp.getTaskSet().clear();

					this.hierarchy.workPackagesById.put(Long.toString(taskId), bwp);

					project.getWorkPackages().add(bwp);
				}

				i++;
			}

			assignment = (BasicAssignment) map.get(Long.toString(workTask.getUniqueId()));

			// No stored assignment exists, so one is built from the task, flagged as coming from
			// the task, and given personId as its assignment uid.
			if (assignment == null)
			{
				assignment = new BasicAssignment(project, workTask);
				assignment.setFromTask(true);
				assignment.setAssignmentUid(personId);
			}
			else
			{
				assignment.setProject(project);
			}

			assignment.setAssigned(true);
			// the task's fields its row reads (name, ID, read-only flag, dates), as loadTree gives the loaded ones
			assignment.loadTaskFields(Util.getSandbox());

			// Inputs already set on the picked node take the place of whatever the assignment
			// carries.
			if (taskNode.assignmentInputs != null)
			{
				assignment.setInputs(taskNode.assignmentInputs);
			}

			list.add(assignment);

			if (insertRequired)
			{
				AddTaskTreeNode requiredTask = null;
				BasicTask referencedTask = null;

				requiredTask = (AddTaskTreeNode) taskNode.getParent();

				// Same ancestor-chain copy as in addTasks, except the deepest copy links the
				// assignment in its link set instead of holding a work task; insertTask merges it.
				if (!requiredTask.isContainer())
				{
					// rebuild the chain of parent tasks above the new assignment
					BasicTask basicTask = new BasicTask(requiredTask.basicTask);
					basicTask.getLinkSet().add(assignment);

					requiredTask = (AddTaskTreeNode) requiredTask.getParent();

					while (!requiredTask.isContainer())
					{
						referencedTask = new BasicTask(requiredTask.basicTask);
						referencedTask.getOutlineSet().add(basicTask);
						basicTask = referencedTask;

						requiredTask = (AddTaskTreeNode) requiredTask.getParent();
					}

					if (taskId > 0)
					{
						this.insertTask(bwp.getOutlineSet(), basicTask);
						// Every placement below also registers the assignment in assignmentsById
						// under taskKey(project uid, assignment uid).
						this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
					}
					else
					{
						this.insertTask(project.getParentTasks(), basicTask);
						this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
					}
				}
				else
				{
					if (taskId > 0)
					{
						bwp.getChildSet().add(assignment);

						this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
					}
					else
					{
						project.getAssignments().add(assignment);

						this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
					}
				}
			}
			else
			{
				if (taskId > 0)
				{
					bwp.getChildSet().add(assignment);

					this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
				}
				else
				{
					project.getAssignments().add(assignment);

					this.hierarchy.assignmentsById.put(taskKey(assignment.getProjectUid(), assignment.getAssignmentUid()), assignment);
				}
			}
		}

		Client.getHierarchyManager().loadNotesForAssignments(list, personId);
	}

	public boolean isAssignmentVisible(BasicAssignment assignment, PlainDate startDate, PlainDate finishDate)
	{
		// every assignment is currently shown

		return true;
	}

	// Merges a single-branch task chain into the set, reusing tasks that are already present.
	public boolean insertTask(Set set, BasicTask task)
	{
		// Walks down the existing tree along the chain, comparing internalId at each level. When
		// the chain reaches its last task and that task exists in the tree, only the first
		// assignment in the chain task's link set is added to the existing task's link set.
		// Otherwise the rest of the chain is added to the deepest set that matched. Returns true
		// on every path.
		Set currentSet;
		BasicTask node1;

		currentSet = set;
		node1 = task;

		boolean stillLooking = true;

		// Example: the set holds A (id 1) with outline {B (id 2)}, and the chain is A' (1), B'
		// (2), C' (3). A matches and the walk moves to B', B matches and moves to C'. B's outline
		// set is empty, so the loop ends and C' is added there.
		while ((currentSet.size() != 0) && (stillLooking))
		{
			stillLooking = false;

			Iterator m = currentSet.iterator();

			while ((m.hasNext()) && (!stillLooking))
			{
				BasicTask current = (BasicTask) m.next();

				// A match moves both the tree level and the chain level one step down; the inner
				// loop stops because stillLooking becomes true.
				if (current.internalId == node1.internalId)
				{
					currentSet = current.getOutlineSet();

					if (node1.getOutlineSet().size() > 0)
					{
						// The chain is single-branch, so the first outline element is its only
						// continuation.
						node1 = (BasicTask) node1.getOutlineSet().toArray()[0];
						stillLooking = true;
					}
					else
					{
						BasicAssignment versus = (BasicAssignment) node1.getLinkSet().toArray()[0];
						current.getLinkSet().add(versus);
						return true;
					}
				}
			}
		}

		// Reached either when the current level is empty or when no task on it matched; the
		// unmatched remainder of the chain is added as a new branch.
		currentSet.add(node1);
		return true;
	}

	// Merges a single-branch task chain into the set and attaches the work task to its deepest task.
	public boolean insertTaskNode(Set set, BasicTask task, MyWorkTask node)
	{
		// Same walk as insertTask. When the chain's last task already exists in the tree, node is
		// added to that task's summary set. Otherwise the unmatched remainder, which already holds
		// node, is added as a new branch. Returns true on every path.
		Set currentSet;
		BasicTask requiredParent;

		currentSet = set;
		requiredParent = task;

		boolean stillLooking = true;

		while ((currentSet.size() != 0) && (stillLooking))
		{
			stillLooking = false;

			Iterator m = currentSet.iterator();

			while ((m.hasNext()) && (!stillLooking))
			{
				BasicTask current = (BasicTask) m.next();

				if (current.internalId == requiredParent.internalId)
				{
					currentSet = current.getOutlineSet();

					if (requiredParent.getOutlineSet().size() > 0)
					{
						requiredParent = (BasicTask) requiredParent.getOutlineSet().toArray()[0];
						stillLooking = true;
					}
					else
					{
						current.getSummarySet().add(node);
						return true;
					}
				}
			}
		}

		currentSet.add(requiredParent);
		return true;
	}

	/**
	 * Builds the composite key used in assignmentsById; for example, taskKey(42, 7) gives "42 :
	 * 7".
	 */
	private String taskKey(long a, long b)
	{
		return Long.toString(a) + " : " + Long.toString(b);
	}

}
