package com.selsaza.psnext.fieldengine;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Stack;

public class FieldIteratorProvider implements FDPContextProvider {

	private static final ResourceBundle bundle = ExtResourceBundle.loadBundle("fieldengine.FieldIteratorProvider"); //$NON-NLS-1$

	public final static String[] levelNames = new String[4];

	public static final boolean[] contextFlags = new boolean[34];

	public interface FieldIteratorFilterProvider {
		
		public boolean acceptsCategory(int filterCategory);

		public boolean acceptsField(int f);

		public boolean accepts(Sandbox sandbox, FieldDataProvider fdp);

		public int getFilterType();

		public int getFieldId();
		
		public boolean isEnabled();
		
		public int getLevel();
		
		public boolean isRecursive();
		
		public Slot getSlot();
		
		public ExpressionField getExpressionField();
		
		public int getLevelCount();
		
		public FilterField getFilterField();
		
		public boolean acceptsValue(Object value);

		public boolean hasCategory(int cat);
	}

	static {
		levelNames[0] = bundle.getString("None"); //$NON-NLS-1$
		levelNames[1] = bundle.getString("Parents_Only"); //$NON-NLS-1$
		levelNames[2] = bundle.getString("Children_Only"); //$NON-NLS-1$
		levelNames[3] = bundle.getString("Specific_Levels"); //$NON-NLS-1$
	}

	private Sandbox sandbox;

	private long contextId;

	private Slot slot;

	private WorkSchedule schedule, altSchedule;

	public GroupByIteratorProvider groupBy = null;

	public Object contextValue = null;

	private LinkedNodeList<Project> projects = new LinkedNodeList<Project>();

	private LinkedNodeList entries = new LinkedNodeList();

	// keys of the projects and tasks that are allowed to be iterated
	public HashSet<SPKey> projectKeys = new HashSet<SPKey>();

	public HashSet<SPKey> taskKeys = new HashSet<SPKey>();

	private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<TaskIDProvider>();

	private Stack stack = new Stack();

	public transient HashSet[] providerSets;

	public boolean invalid = false;

	public boolean caching = false;

	private int depth = 0;

	private FilterField filterField = null;

	public static class SPKey extends ComboCache.ComboKey {
		public SPKey(ProjectIDProvider s) {
			super(s.getProjectID(), s.getVersion());
		}

		public SPKey(long key0, int key1) {
			super(key0, key1);
		}

		public SPKey(TaskIDProvider s) {
			super(s.getTaskID(), s.getVersion());
		}

		/**
		 * Hashes on the first key only.
		 */
		@Override
		public int hashCode() {
			// Must stay consistent with equals: the version is left out of the hash because a -1
			// version compares equal to every version of the same id.
			return (int) getInternalId3();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ComboCache.ComboKey) {
				ComboCache.ComboKey other = (ComboCache.ComboKey) obj;
				return ( //
						this.getInternalId3() == other.getInternalId3() //
								&& (
									(this.getVersion2() == other.getVersion2())
									|| (this.getVersion2() == -1) 
									|| (other.getVersion2() == -1)
								) //								
						);
			}
			return false;
		}
	}

	/**
	 * Returns true when the object's key parts agree with every context the grabber holds. Each
	 * key part set to Long.MIN_VALUE is skipped. Long.MAX_VALUE means the part is identified by
	 * its key string (an id or name) rather than by a numeric id.
	 */
	public boolean matchesContext(ViewFieldDataProvider object, Object context) {
		ContextGrabber grabber = (ContextGrabber) context;

		long projectId = object.getKey(0);
		long taskId = object.getKey(2);
		int versionId = object.getVersion();

		// Check the project
		if (projectId != Long.MIN_VALUE) {
			BasicProjectInfoProvider currentProject = null;
			Object currentProjectObject = grabber.getContext(1);
			if (currentProjectObject instanceof BasicProjectInfoProvider)
				currentProject = (BasicProjectInfoProvider) currentProjectObject;
			else if (currentProjectObject != null)
				currentProject = (Project) (resolveContext(grabber, 1));
			if (currentProject == null) {
				// Try deducing the project from the task
				Object currentTaskObject = grabber.getContext(2);
				if (currentTaskObject instanceof BasicProjectInfoProvider)
					currentProject = (BasicProjectInfoProvider) currentTaskObject;
				else if (currentTaskObject != null) {
					Task currentTask = (Task) (resolveContext(grabber, 2));
					if (currentTask != null) {
						Project currentProject2 = currentTask.getProject();
						currentProject = currentProject2;
					}
				}
			}
			if (currentProject != null) {
				if (projectId == Long.MAX_VALUE)
				{
					if (!currentProject.getId().equals(object.getKeyString(0)))
						return false;
				} else {
					if (currentProject.getProjectID() != projectId)
						return false;
				}

				// A version of -1 on the object accepts any version of the current project.
				if (currentProject.getVersion() != versionId && versionId != -1)
					return false;
			} else if (contextId == 4L || contextId == 32768L || contextId == 2L) {
				PortfolioFolder folder = (PortfolioFolder) (resolveContext(grabber, 19));
				if (folder == null)
					return false;
				Project project = null;
				if (projectId == Long.MAX_VALUE) {
					project = sandbox.findProject(object.getKeyString(0), versionId, contextId);
				} else {
					project = sandbox.findProject(projectId, versionId, contextId);
				}

				if (project == null || project.getPortfolioFolder() != folder) {
					return false;
				}
			}
			// The project key set is consulted only when no task keys restrict the iteration or
			// the object carries no task. A name-keyed project is first resolved to its internal
			// id so that the SPKey lookup can match.
			if ((taskKeys == null || taskKeys.isEmpty() || (taskId == Long.MIN_VALUE)) && projectKeys != null
					&& !projectKeys.isEmpty()) {
				if (projectId == Long.MAX_VALUE) {
					Project value = object.getProject(sandbox);
					if (value != null)
						projectId = value.getInternalId();
				}
				if (!projectKeys.contains

				(new SPKey(projectId, versionId))) {
					return false;
				}
			}
		}
		// Check the task
		if (taskId != Long.MIN_VALUE) {
			TaskIDProvider currentTaskObject = null;
			if (taskId == Long.MAX_VALUE) {
				currentTaskObject = (Task) getCurrent(2);
				// For a name-keyed task the current task's name is compared with the key string. A
				// null current task imposes no constraint here.
				if (currentTaskObject != null && !((Task) currentTaskObject).getName15().equals(object.getKeyString(2)))
					return false;
			} else if ((currentTaskObject = (TaskIDProvider) grabber.getContext(2)) != null && currentTaskObject.getTaskID() != taskId)
				return false;

			if (currentTaskObject != null && currentTaskObject.getVersion() != versionId && versionId != -1)
				return false;
			if (taskKeys != null && !taskKeys.isEmpty()) {
				Task va = null;
				if (object.getTask(getSandbox()) != null) {
					va = object.getTask(getSandbox()).getOwnerTask();
				}
				// A task passes when its owner task is in the task keys or that owner's project is
				// in the project keys. An object with no resolvable owner task is rejected.
				if (va == null || (!taskKeys.contains(new SPKey(va)) && !projectKeys.contains(new SPKey(va.getProject()))))
					return false;
			}
		}

		// If class field data provider is available,
		// - the current resource is contained in (or is) the class field data
		// provider
		Resource resource = null;
		long resourceId = object.getKey(3);
		if (resourceId != Long.MIN_VALUE) {
			boolean fromCostObject = false;
			FieldDataProvider tmp = resolveContext(grabber, 6);
			// Resource context lookup order: resource first, then the user's labor resource (or
			// the user itself when none exists), then context 11.
			if (tmp == null) {
				FieldDataProvider user = (BasicUser) resolveContext(grabber, 10);
				if (user != null) {
					tmp = currentUser().getLaborResource(sandbox);
					if (tmp == null)
						tmp = user;
				}
			}
			if (tmp == null) {
				tmp = resolveContext(grabber, 11); // can return Cost value
				// The value from context 11 may be a Cost, so resolveResource is told the resource
				// came from a cost object.
				fromCostObject = true;
			}
			FieldDataProvider currentResource = tmp;
			if (currentResource != null) {
				if ((resource = resolveResource(resource, resourceId, object, fromCostObject)) != null)
					resourceId = resource.getInternalID();
				// Fall back to the user named by the resource key
				if (resource == null && resourceId == Long.MAX_VALUE && currentResource != null) {
					String resourceName = object.getKeyString(3);
					BasicUser user = getSandbox().getUserDirectory().findUser(resourceName);
					if (user != null) {
						resourceId = user.getInternalId();
					}
				}
				if (currentResource.getInternalId() != resourceId)
					return false;
			}
			// With a task key present, the current assignment must agree on task, resource and
			// version. Without an assignment, a current timesheet must agree on task and resource.
			if (taskId != Long.MIN_VALUE) {
				fromCostObject = false;
				Assignment assignment = (Assignment) resolveContext(grabber, 5);
				if (assignment == null) {
					tmp = resolveContext(grabber, 12); // can return Cost value
					fromCostObject = true;
					assignment = (Assignment) tmp;
				}
				if (assignment != null) {
					if ((resource = resolveResource(resource, resourceId, object, fromCostObject)) != null)
						resourceId = resource.getInternalID();
					if (taskId == Long.MAX_VALUE) {
						if (!assignment.getTask().getName15().equals(object.getKeyString(2)))
							return false;
					} else {
						if (assignment.getTaskID() != taskId)
							return false;
					}
					// Unlike the project check, the assignment version must match exactly; -1 is
					// not treated as a wildcard here.
					if (assignment.getResourceId() != resourceId || assignment.getVersion() != versionId)
						return false;
				} else {// no current assignment
					TimesheetObject currentTimesheet = (TimesheetObject) resolveContext(grabber, 14);
					if (currentTimesheet != null) {
						if ((resource = resolveResource(resource, resourceId, object, false)) != null)
							resourceId = resource.getInternalID();
						if (taskId == Long.MAX_VALUE) {
							if (!currentTimesheet.getTask().getName15().equals(object.getKeyString(2)))
								return false;
						} else {
							if (currentTimesheet.taskId != taskId)
								return false;
						}
						if (currentTimesheet.resourceId != resourceId)
							return false;
					}
				}
			}
			// Check the resource against the resource, generic resource,
			// organization, job classification and skill contexts
			if (hasProviders(6) || hasProviders(11) || hasProviders(7) || hasProviders(8) || resolveContext(grabber, 9) != null
					|| hasProviders(9)) {
				if ((resource = resolveResource(resource, resourceId, object, false)) == null) {
					return false;
				}
				resourceId = resource.getInternalID();

				if (!resource.isGeneric()) {
					HashSet resources = getProviders(6);
					if (resources != null) {
						if ((resource == null || !resources.contains(resource))) {
							return false;
						}
					}
					Skill val = (Skill) (resolveContext(grabber, 9));
					if (val != null) {
						boolean res = true;

						// The skill context only restricts labor resources. Other resources pass
						// whatever their skills.
						if (resource instanceof LaborResource) {
							// Verify if current skill is included in resource
							// skill
							ExtIterator iter = ((LaborResource) resource).getSkillList().extIterator();
							iter.reset();
							while (iter.hasNext()) {
								Skill resourceSkill = (Skill) iter.next();
								// res flips to false as soon as a matching skill is found; if it
								// stays true, the resource lacks the skill and is rejected.
								if (val.equals(resourceSkill)) {
									res = false;
									break;
								}
							}

							if (res) {
								return false;
							}
						}
					}
					// Check if either resource or one of its skill is included
					// in group by skills
					resources = getProviders(9);
					if (resources != null) {
						boolean res = true;

						if (resource != null) {
							if (resources.contains(resource)) {
								res = false;
							}

							if (resource instanceof LaborResource) {
								ExtIterator iter = ((LaborResource) resource).getSkillList().extIterator();
								iter.reset();
								while (iter.hasNext()) {
									Skill resourceSkill = (Skill) iter.next();
									if (resources.contains(resourceSkill)) {
										res = false;
										break;
									}
								}
							}
						}

						if (res) {
							return false;
						}
					}
				} else {
					// Generic resources are checked only against the generic-resource set, never
					// against the resource, skill or group-by sets.
					HashSet genericResources = getProviders(11);
					if (genericResources != null
							&& ((resource == null) || !genericResources.contains(resource))) {
						return false;
					}
				}
			}
		}
		// Check the organization, job classification, portfolio folder,
		// issue and forum file contexts
		long organizationId = object.getKey(4);
		if (organizationId != Long.MIN_VALUE) {
			Organization val = (Organization) (resolveContext(grabber, 7));
			if (val != null && (val.getInternalId() != organizationId))
				return false;

			HashSet values = getProviders(7);
			if (values != null) {
				// An organization outside the set is still accepted when the resolved resource
				// itself is in the set.
				if (!values.contains(getSandbox().getOrganization(organizationId))) {
					if (resource == null || !values.contains(resource))
						return false;
				}
			}
		}

		long jobClassId = object.getKey(5);
		if (jobClassId != Long.MIN_VALUE) {
			JobClassification val = (JobClassification) (resolveContext(grabber, 8));
			if (val != null && (val.getInternalId() != jobClassId))
				return false;

			HashSet values = getProviders(8);
			if (values != null) {
				if (!values.contains(getSandbox().getJobClassification(jobClassId))) {
					// Generic resources cannot satisfy the job classification set through the
					// resource fallback.
					if (resource == null || resource.isGeneric() || !values.contains(resource))
						return false;
				}
			}
		}

		long portfolioId = object.getKey(6);
		if (portfolioId != Long.MIN_VALUE) {
			PortfolioFolder val = (PortfolioFolder) (resolveContext(grabber, 19));
			if (val != null) {
				if (val.getInternalId() != portfolioId)
					return false;
			}
			HashSet values = getProviders(19);
			if (values != null) {
				// Unlike organization and job classification, a portfolio folder has no resource
				// fallback; it must be in the set.
				if (!values.contains(getSandbox().getPortfolioManager().getFolder(portfolioId))) {
					return false;
				}
			}

		}
		long issueId = object.getKey(7);
		if (issueId != Long.MIN_VALUE) {
			IssueObject obj = (IssueObject) (resolveContext(grabber, 17));
			if (obj != null) {
				if (obj.getInternalId() != issueId)
					return false;
			}
		}

		long forumId = object.getKey(8);
		if (forumId != Long.MIN_VALUE) {
			ForumFile file = (ForumFile) (resolveContext(grabber, 22));
			if (file != null) {
				if (file.getInternalId() != forumId)
					return false;
			}
		}
		
		return true;
	}

	public static Sandbox sandboxOf(FieldIteratorProvider fip) {
		return fip.sandbox;
	}

	public static FilterField filterFieldOf(FieldIteratorProvider fip) {
		return fip.filterField;
	}

	public static IssueObject issueOf(FieldIteratorProvider fip) {
		return fip.currentIssue();
	}

	public static ForumFile forumFileOf(FieldIteratorProvider fip) {
		return fip.currentForumFile();
	}

	public static boolean isFlagged(FieldIteratorProvider fip) {
		return fip.isFlaggedContext();
	}

	public static LaborAssignment laborAssignmentOf(FieldIteratorProvider fip) {
		return fip.currentLaborAssignment();
	}

	public static TimesheetObject timesheetOf(FieldIteratorProvider fip) {
		return fip.currentTimesheet();
	}

	public static TaskStep taskStepOf(FieldIteratorProvider fip) {
		return fip.currentTaskStep();
	}

	public static NonLaborAssignment nonLaborAssignmentOf(FieldIteratorProvider fip) {
		return fip.currentNonLaborAssignment();
	}

	public static LaborResource laborResourceOf(FieldIteratorProvider fip) {
		return fip.currentLaborResource();
	}

	public static Cost costOf(FieldIteratorProvider fip) {
		return fip.currentCost();
	}

	public static JobClassification jobClassificationOf(FieldIteratorProvider fip) {
		return fip.currentJobClassification();
	}

	public static Skill skillOf(FieldIteratorProvider fip) {
		return fip.currentSkill();
	}

	public static Organization organizationOf(FieldIteratorProvider fip) {
		return fip.currentOrganization();
	}

	public static CostCategory costCategoryOf(FieldIteratorProvider fip) {
		return fip.currentCostCategory();
	}

	public static boolean isProjectLevelOf(FieldIteratorProvider fip) {
		return fip.isProjectLevel();
	}

	public static boolean isTaskLevelOf(FieldIteratorProvider fip) {
		return fip.isTaskLevel();
	}

	public static ExtIterator filteredIteratorOf(FieldIteratorProvider fip, FieldIteratorFilterProvider filter) {
		ExtIterator iter = fip.getDefaultIterator(filter);
		return iter;
	}

	private static class CH extends DataHolder implements ContextGrabber {

		public CH() {
			this(5);
		}

		public CH(int size) {
			super(size);
		}

		@Override
		public void copyFrom(ContextGrabber obj) {
			super.copyFrom((DataHolder) obj);
		}

		/**
		 * May return null if there is not a context object of the requested type.
		 */
		@Override
		public FieldDataProvider getContext(int contextId) {
			ensureResolved();
			for (int i = 0; i < count; i++) {
				if (getProvider(i) != null && getProvider(i).getFieldDataProviderId() == contextId)
					return getProvider(i);
			}
			return null;
		}

		@Override
		public void setContext(int contextId, Object obj) {
			// Reuses an existing slot for the same id. A null value clears that slot and shrinks
			// count only when it is the last one. Otherwise the value fills the last free slot
			// seen, or is appended.
			int freeSlot = -1;
			for (int i = 0; i < count; i++) {
				if (getProvider(i) == null) {
					freeSlot = i;
				} else if (getProvider(i).getFieldDataProviderId() == contextId) {
					setProvider(i, (FieldDataProvider) obj);
					if (obj == null) {
						if (i == count-1)
							count--;
					}
					return;
				}
			}

			// Setting null for an id that is not held leaves the holder unchanged.
			if (obj != null) {
				if (freeSlot == -1)
					freeSlot = count++;
				setProvider(freeSlot, (FieldDataProvider) obj);
			}
		}

		@Override
		public final FieldDataProvider findProvider(int providerId, Object in) {
			if (in instanceof FieldDataProvider[]) {
				FieldDataProvider[] array = (FieldDataProvider[]) in;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && array[j].getFieldDataProviderId() == providerId)
						return array[j];
				}
			}

			return null;
		}
	}

	/**
	 * Stores providers in pairs: the even slot holds the current context and the odd slot the
	 * previous one for the same id. The default size of 10 holds five pairs.
	 */
	private static class CHWithPrev extends CH implements ContextGrabberWithPrev {

		public CHWithPrev() {
			this(10);
		}

		public CHWithPrev(int size) {
			super(size);
		}

		@Override
		public Object clone() {
			// The clone is sized to the current count so all pairs are copied.
			CHWithPrev withPrev = new CHWithPrev(count);
			withPrev.copyFrom((ContextGrabber) this);
			return withPrev;
		}

		@Override
		public FieldDataProvider getContext(int id) {
			return getProviderInSlot(0, id);
		}

		@Override
		public FieldDataProvider getPrevContext(int id) {
			return getProviderInSlot(1, id);
		}

		public FieldDataProvider getProviderInSlot(int slot, int id) {
			ensureResolved();
			// Stepping by two keeps the search inside one side of the pairs: slot 0 for current,
			// slot 1 for previous.
			for (int i = slot; i < count; i += 2) {
				if (getProvider(i) != null && getProvider(i).getFieldDataProviderId() == id)
					return getProvider(i);
			}
			return null;
		}

		@Override
		public void setContext(int id, Object obj) {
			// differentiate objects by the first of each pair
			FieldDataProvider inSlot;
			int freeSlot = -1;
			for (int i = 0; i < count; i += 2) {
				int inSlotId;
				inSlot = getProvider(i);
				if (inSlot == null) {
					FieldDataProvider prevInSlot = getProvider(i + 1);
					if (prevInSlot == null) {
						freeSlot = i;
						continue;
					}
					inSlotId = prevInSlot.getFieldDataProviderId();
				} else
					inSlotId = inSlot.getFieldDataProviderId();
				if (id == inSlotId) {
					setProvider(i, (FieldDataProvider) obj);
					// Count drops by a whole pair only when clearing the last pair and its current
					// side was already empty.
					if (obj == null && inSlot == null && i + 1 == count - 1) {
						count -= 2;
					}
					return;
				}
			}

			if (obj != null) {
				// New entries take a free pair or append one, always starting with an empty
				// previous side.
				if (freeSlot == -1) {
					freeSlot = count;
					count += 2;
				}
				setProvider(freeSlot, (FieldDataProvider) obj);
				setProvider(freeSlot + 1, null);
			}
		}

	}

	private interface ContextGrabber {
		public void setContext(int contextId, Object obj);

		public FieldDataProvider getContext(int contextId);

		public void clear3();

		public void copyFrom(ContextGrabber obj);

		public Object getValue();

		public void append(Object v);

		public Object getBySandbox(Sandbox sandbox);

		public void assignState(Object obj);

		public FieldDataProvider findProvider(int providerId, Object in);

		public Object getInSandbox(Sandbox sandbox);

		public void loadSnapshot(Object snapshot);

	}

	private interface ContextGrabberWithPrev extends ContextGrabber {
		public FieldDataProvider getPrevContext(int id);

		public Object clone();
	}
}
