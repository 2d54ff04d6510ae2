/*
 * Opens projects and work packages, either picked in an open dialog or handed in by a caller, and
 * registers them with the sandbox. When dispatch does not handle the event, actionPerformed shows
 * the dialog. launch then packs the lock type, write flag and item iterator into a list and passes
 * it to the OPEN command, and execute reads the same list layout and calls openProjects.
 * openProjects records which projects are already loaded, loads each node through loadNodes, and
 * then adds the results to the recent list, the project cache and this context. Each result is
 * also checked by a ReadOnlyPrompt, which finally reports read-only outcomes and offers to rescue
 * projects left with the special lock value.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.ClientObjectLoader;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.ProjectTreePanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.InterLinkUpdateDialog;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectLockReqProcessor;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.RescueProject;
import com.selsaza.psnext.projectplanner.WorkPackage;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.KeyProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.SandboxEvent;

public class OpenAction extends ExtAction
	implements ClientCommandProvider
{
	/**
	 * Shared by MyCommand and ReadOnlyPrompt for all of their notices and message texts.
	 */
	static public ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.OpenAction");
	public Sandbox sandbox;
	/**
	 * Combined in execute with the interlink-check option to decide whether interlinks are
	 * collected while opening.
	 */
	public boolean readOnly;
	/**
	 * Passed to the recent list and the project cache so that opened items are recorded against
	 * this context.
	 */
	private long contextId;

	/**
	 * Command descriptor for OPEN: it gives the command id, a display name from the bundle and one
	 * reference field.
	 */
	public static class MyCommand extends ClientCommand
	{
		@Override
		public Long getCommandId()
		{
			return ClientCommands.OPEN;
		}

		@Override
		public String getCommandName()
		{
			return OpenAction.bundle.getString("SimpleName");
		}

		@Override
		public void initialize(Sandbox sd)
		{
			addField
				(new CommandReferenceField
				(sd, 0, bundle, "defaultRefFieldName"));
		}

		@Override
		public int getFieldDataProviderId()
		{
			return 1;
		}
	}


	public OpenAction(Sandbox sd, ResourceBundle bundle, String nameKey, String tipKey, boolean readOnly, long contextId)
	{
		super(bundle, nameKey, tipKey, ImageUtil.loadMenuIcon("openfile.png"), null);
		sandbox = sd;
		this.readOnly = readOnly;
		this.contextId = contextId;
		// Set after super so that the shared resource key and toolbar text override what the
		// bundle keys supplied.
		setResourceKey("Open");
		setPrimaryText("tbactionOpenProject");
	}

	public OpenAction(Sandbox sd, boolean readOnly, long contextId)
	{
		// Convenience form that uses the class bundle with its standard Open keys.
		this(sd, bundle, "Open_ctrlO", "Open_a_project", readOnly, contextId);
	}

	/** An open action with its own label (e.g. a recent project's name) and a tip from a bundle. */
	public OpenAction(Sandbox sd, String label, BundleString secondary, boolean readOnly, long contextId)
	{
		// Passes no icon, so only the given label and secondary text describe this action.
		super(label, secondary, 0, 0, null);
		sandbox = sd;
		this.readOnly = readOnly;
		this.contextId = contextId;
	}

	public ClientSession getSession() throws Exception
	{
		return Util.getClientSession();
	}

	public ProjectMRUList getMruList()
	{
		return sandbox.getPreferences().getRecentProjects();
	}

	/**
	 * Walks the nodes once from reset and loads each one, writing into loadedByKey, which the
	 * caller shares. A later node in the same selection therefore sees earlier ones as already
	 * loaded. Results go to newProjects or newWorkPackages in iteration order. A failed load shows
	 * a notice and drops the node from the recent list.
	 */
	public void loadNodes
		(
		ClientSession session,
		ExtIterator nodeI,
		KeyProvider keyProvider,
		HashMap loadedByKey,
		int projectLockType,
		boolean writable,
		HashMap newProjects, 
		HashMap newWorkPackages,
		ProjectMRUList mruList)
	{
		for (nodeI.reset(); nodeI.hasNext(); )
		{
			ProjectOpenNode node = (ProjectOpenNode)nodeI.next();
			// Type 2 nodes are opened as whole projects.
			if (node.getType() == 2)
			{
				Object key = keyProvider.getKey(node);
				// A duplicate, whether already open in the sandbox or repeated in this selection,
				// only gets a notice and is skipped.
				if (!loadedByKey.containsKey(key))
				{
					Project project = Project.openClientProject(session, sandbox, node.getInternalId8(), node.getVersion3(), writable);
					if (project != null)
					{
						loadedByKey.put(key, project);
						newProjects.put(key, project);
					}
					else
					{
						// Removing the failed node stops the recent list from offering it again;
						// the list may be null.
						if (mruList != null)
						{
							mruList.removeNode(node, contextId);
						}
						MessageDialog.showNotice
							(bundle, "ProjLoadFailed", new Object[]{ node.getDisplayName() });
					}
				}
				else
				{
					MessageDialog.showNotice
						(bundle, "ProjAlreadyLoadedMsg", new Object[]{ node.getDisplayName() });
				}
			}
			else if (node.getType() == 3)
			{
				boolean fail = false;
				Long projectId = null;
				String projectName = null;
				Object wpInform = node.getObject();
				if (wpInform instanceof BasicWorkPackage)
				{
					projectId = new Long(((BasicWorkPackage)wpInform).projectId);
					projectName = ((BasicWorkPackage)wpInform).projectName;
				}
				else if (wpInform instanceof ProjectOpenSave.SimpleMembers)
				{
					// A node that carries only SimpleMembers has no project id, so the owning
					// project is looked up on the server; null means that lookup failed.
					BasicProject bp = findBasicProject
						(session, node.getInternalId8(), node.getVersion3());
					if (bp != null)
					{
						projectId = new Long(bp.mInternalID);
						projectName = bp.getName();
					}
					else
					{
						fail = true;
						MessageDialog.showNotice
							(bundle, "WPLoadFailed", new Object[]{ node.getDisplayName() });
					}
				}
				else
				{
					Verify.checkWithMessage(false, "Unexpected type for pon: " + wpInform.getClass());
					fail = true;
				}

				// Keyed by project id, this map holds both fully opened projects and the projects
				// of work packages loaded earlier in this loop.
				Project projectAlreadyLoadedOrSameWpLoaded = (Project)loadedByKey.get(projectId);
				if (projectAlreadyLoadedOrSameWpLoaded != null)
				{
					// Three cases refuse the work package: a template project, the project loaded
					// under another version, or a project that already holds a task with this
					// internal id.
					if (projectAlreadyLoadedOrSameWpLoaded.isTemplateFlag())
					{
						MessageDialog.showMessage(bundle, "ProjWPAlreadyLoadedMsg");
						fail = true;
					}
					else if (projectAlreadyLoadedOrSameWpLoaded.getVersion() != node.getVersion3())
					{
						MessageDialog.showNotice(bundle, "ProjAlreadyLoadedMsg", new Object[]{ projectName });
						fail = true;
					}
					else if (projectAlreadyLoadedOrSameWpLoaded.findTaskByInternalId(node.getInternalId8()) != null)
					{
						MessageDialog.showMessage(bundle, "WPAlreadyLoadedMsg");
						fail = true;
					}
				}

				if (!fail)
				{
					WorkPackage wp = WorkPackage.load(session, sandbox, node.getInternalId8(), node.getVersion3(), writable);

					if (wp != null)
					{
						// Recording the work package's project under its id lets a second work
						// package of the same project reach the checks above. For example, two
						// work packages of project 7, version 1: the first stores project 7, and
						// the second finds it, passes the version check and is refused only if its
						// task is already present.
						if (projectAlreadyLoadedOrSameWpLoaded == null)
						{
							Project dummy = wp.getProject();
							loadedByKey.put(projectId, dummy);
						}
						// The key is the work package's own internal id, from IdKeyProvider.
						newWorkPackages.put(keyProvider.getKey(wp), wp);
					}
					else
					{
						if (mruList != null)
						{
							mruList.removeNode(node, contextId);
						}
						MessageDialog.showNotice(bundle, "WPLoadFailed",
							new Object[]{ node.getDisplayName() });
					}
				}
			}
		}
	}

	/**
	 * Open the selected projects.
	 **/
	public void openProjects(ExtIterator nodeI, int projectLockType, boolean writable, boolean readOnlyAddInterlinks) throws Exception
	{
		// Keyed by IdKeyProvider, so a Long project id taken from a work package finds the same
		// entry as the project itself.
		HashMap loadedByKey = new HashMap();
		ProjectMRUList mruList = getMruList();
		KeyProvider idKeyProvider = new IdKeyProvider();
		ReadOnlyPrompt prompt = new ReadOnlyPrompt(writable);
		do // creates a block scope
		{
			// Find out what we already have loaded.
			ExtIterator loadedIter = sandbox.getObjects(164033L);
			for (loadedIter.reset(); loadedIter.hasNext(); )
			{
				Project project = (Project)loadedIter.next();
				loadedByKey.put
					(idKeyProvider.getKey(project), project);
			}
		} while (false);

		// Handle Projects or Work Packages in order of listing.
		HashMap newProjects = new LinkedHashMap();
		HashMap newWorkPackages = new LinkedHashMap();
		loadNodes(getSession(), nodeI, idKeyProvider, loadedByKey, projectLockType,	writable, newProjects, newWorkPackages, mruList);

		do // creates a block scope
		{
			try
			{
				ArrayList interLinks = new ArrayList();
				CollectionExtIterator projI = new CollectionExtIterator(newProjects.values());
				// The projects are loaded again in bulk, and the iterator it returns, not
				// newProjects itself, drives the per-project work.
				ExtIterator projectI = Project.loadProjects
					(sandbox, projI, writable, 2).getProjects();
				for (projectI.reset(); projectI.hasNext(); )
				{
					Project p = (Project)projectI.next();
					if (mruList != null)
					{
						mruList.addNode(new ProjectOpenSave
							(2, new ProjectOpenSave.SimpleMembers(p)),
							contextId);
					}
					// Each project is put into this context's cache before the read-only check and
					// before the event announces it.
					sandbox.getProjectCache().addToContext(contextId, p);
					prompt.checkProject(p);
					if (readOnlyAddInterlinks)
					{
						InterLink.collectLinks(interLinks, p);
					}
					sandbox.getEventSupport().fireEvent(SandboxEvent.create(38, sandbox, p));
				}

				CollectionExtIterator wpI = new CollectionExtIterator(newWorkPackages.values());

				// All work packages are normalized together before any of them is registered one
				// by one.
				WorkPackage.normalizeLoad(getSession(), sandbox, wpI, writable, true);

				for (wpI.reset(); wpI.hasNext(); )
				{
					WorkPackage wp = (WorkPackage)wpI.next();

					if (mruList != null)
					{
						mruList.addNode(new ProjectOpenSave
							(3, new ProjectOpenSave.SimpleMembers(wp)),
							contextId);
					}
					prompt.checkWorkPackage(wp);

					if (readOnlyAddInterlinks)
					{
						InterLink.collectLinks(interLinks, wp.getTaskIterator());
					}

					// Checks whether the work package's project, by id and version, is already
					// open in the cache.
					Project checkProject = sandbox.getProjectCache().find(wp.getProject().getInternalId(), wp.getProject().getVersion());

					if (checkProject == null)
					{
						// The work package's own project becomes a new cached project; it is
						// recalculated before being added, then put in the context, and access is
						// requested on its first task.
						Project wpproj = wp.getProject();
						wpproj.recalculate();
						sandbox.getProjectCache().add(wpproj);
						sandbox.addProjectToContext(contextId, wpproj);
						sandbox.requestAccess(2, wpproj.getFirstTask());
					}
					else
					{
						// The project is already open; merge the loaded tasks into it.
						checkProject.absorbTasks(wp.getProject());
						// Back links are fixed after absorbing and before recalculation, so that
						// the recalculation sees consistent task links.
						checkProject.fixTaskBackLinks();
						checkProject.recalculate();
					}
				}
				// Fired once, after every project and work package has been registered.
				sandbox.getStateEventSupport().fireStateChange(this, 113);

				// Report projects opened read-only and offer to rescue failed saves.
				prompt.promptAndRescue(getSession(), sandbox, contextId);

				// The list is filled only when readOnlyAddInterlinks is set, so the dialog appears
				// only then.
				if (!interLinks.isEmpty())
				{
					CollectionExtIterator wrk = new CollectionExtIterator(interLinks);
					InterLinkUpdateDialog d = new InterLinkUpdateDialog(sandbox, wrk);
					d.setVisible(true);
				}
			}
			catch (Throwable e)
			{
				// Errors in this phase are reported, not thrown; errors from getSession or
				// loadNodes above still reach the caller.
				ErrorProcessing.report(e);
			}
		} while (false);
	}

	/**
	 * Wraps one BasicProject as a type 2 node and sends it down the same launch path the dialog
	 * uses.
	 */
	public void openProject(BasicProject checkBP, int projectLockType, boolean writeable) throws Exception
	{
		ProjectOpenSave obj = new ProjectOpenSave(2, checkBP);
		launch(sandbox, this, writeable, projectLockType, new OneObjectExtIterator(obj));
	}

	public OpenSaveDialog showOpenDialog() throws Exception
	{
		// Used as the dialog's initial version when no project-tree preference has been stored.
		int lastSelVers = -5000;
		InstanceState is = sandbox.getInstanceState();
		if (is != null)
		{
			PreferenceItem pi = is.getPreference(30);
			if (pi instanceof ProjectTreePanel.PrefItem)
			{
				ProjectTreePanel.PrefItem spec = (ProjectTreePanel.PrefItem)pi;
				lastSelVers = spec.getVersionId();
			}
		}


		OpenSaveDialog d = new OpenSaveDialog	(
			sandbox, bundle, "Project_Open", lastSelVers,
			ProjectAccess.TableDef.allowPlannerReadCol,
			"", 8);
		d.setHelpId("dlgProjectOpen");
		// The caller reads isConfirmed and the selection from the returned dialog after show
		// returns.
		d.show();
		return d;
	}

	@Override
	public void updateEnabled()
	{
		// The listener for the focused component decides enablement if there is one; otherwise
		// this action applies its own rule.
		ExtActionListener listener = findListener(getFocusOwner2());
		if (listener != null)
		{
			listener.applyEnabled(this);
		}
		else
		{
			applyEnabled(this);
		}
	}

	/**
	 * Always enables the action and refreshes its menu text and tooltip from its display name and
	 * description.
	 */
	@Override
	public void applyEnabled(ExtAction action)
	{
		action.setMenuText(action.getDisplayName());
		action.setToolTip(action.getShortDescription());
		action.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		boolean b = dispatch(ae);

		// The open dialog appears only when dispatch did not handle the event.
		if (!b)
		{
			OpenSaveDialog odlg;
			try
			{
				odlg = showOpenDialog();

				if (odlg.isConfirmed())
				{

					ExtIterator items = odlg.getSelectedItems();

					if (items != null)
					{
						// Only items matching the dialog's selection criteria are passed on; the
						// dialog's selected version goes in launch's projectLockType position.
						ExtIterator newI = new CriteriaExtIterator
							(items, odlg.getDataModel().getSelectionCriteria(true));
						launch(sandbox, this,  odlg.isWriteEnabled(), odlg.getSelectedVersion(), newI);
					}
				}
			}
			catch (Throwable t)
			{
				ErrorProcessing.report(t);
			}
		}
	}

	/**
	 * Builds the argument list as lock type Integer, write Boolean, then items; execute reads the
	 * list by these positions, so the order must match.
	 */
	public static void launch
		(Sandbox sb, ClientCommandProvider provider, boolean writeable, int projectLockType, ExtIterator items)
		throws ExtException
	{
		ArrayList a = new ArrayList(3);
		a.add(new Integer(projectLockType));
		a.add(Boolean.valueOf(writeable));
		a.add(items);

		provider.getCommand().execute(sb, provider, a, items);
	}

	@Override
	public Object execute(Sandbox sb, Object retainOfUnknownUse) throws ExtException
	{
		List a = (List)retainOfUnknownUse;
		int projectLockType = ((Integer)a.get(0)).intValue();
		boolean writeEnabled = ((Boolean)a.get(1)).booleanValue();
		ExtIterator items = (ExtIterator)a.get(2);
		// Interlinks are collected only when this action is read-only and the interlink check is
		// enabled in the options.
		boolean interLinkFlag = this.readOnly && sb.getPreferences().getOptions().isInterLinkCheckEnabled();

		try
		{
			openProjects(items, projectLockType, writeEnabled, interLinkFlag);
		}
		catch (Exception e)
		{
			// Any failure while opening reaches the command caller as an ExtException.
			throw ExtException.wrap(e, "Problem opening projects.");
		}

		return null;
	}

	@Override
	public ClientCommand getCommand()
	{
		return ClientCommands.getCommand(ClientCommands.OPEN);
	}


	/**
	 * Collects messages across all check calls and shows them once in promptAndRescue. Its
	 * readOnly field receives the writable flag from openProjects, so checks run only when write
	 * access was requested.
	 */
	public static class ReadOnlyPrompt
	{
		private boolean readOnly;
		private StringBuffer messages;
		private StringBuffer lockedNames;
		private LinkedNodeList/*<Project>*/ lockedProjects;

		public ReadOnlyPrompt(boolean ro)
		{
			this.readOnly = ro;
			this.messages = new StringBuffer();
			this.lockedNames = new StringBuffer();
			this.lockedProjects = new LinkedNodeList();
		}

		/**
		 * Only the first matching case applies: a published version 0, a missing write permission,
		 * the rescue lock value, a lock held by another user, or a project locked by the current
		 * user, which is reported and then unlocked.
		 */
		public void checkProject(Project p)
		{
			if (this.readOnly && p.isReady())
			{
				if (p.getVersion() == 0)
				{
					messages.append
						(MessageFormat.format
						(bundle.getString("The_Project_0_is_published_n"), p.getName()));
				}
				else if (!p.hasPermission(1))
				{
					messages.append
						(
						MessageFormat.format
							(
							bundle.getString("You_do_not_have_write_permission1"),
							p.getName()
							)
						);
				}
				else if (p.getInternalLock() == 9223372036854775806L)
				{
					// The header is written once and later names are joined with commas. For
					// projects A and B the result is the PrevSaveFailedMsg text, two newlines,
					// then "A, B".
					if (lockedNames.length() == 0)
					{
						lockedNames.append(bundle.getString("PrevSaveFailedMsg") + "\n\n");
					}
					else
					{
						lockedNames.append(", ");
					}
					lockedNames.append(p.getName());
					// Kept so that promptAndRescue can try to rescue exactly these projects.
					lockedProjects.add(p);
				}
				else if (!p.isLockedByCurrentUser())
				{
					messages.append
						(
						MessageFormat.format
							(
							bundle.getString("Project_0_is_currently_locked"),
							p.getName(), p.getLockHoldingUserName()
							)
						);
				}
				else if (p.isLockedByCurrentUser() && p.isReady())
				{
					messages.append(MessageFormat.format(bundle.getString("One_or_more_of_the_work_packages"), p.getName()));
					// The lock is released after the message is recorded.
					p.unlockForCurrentUser();
				}
			}
		}

		/**
		 * Runs only when write access was requested and the work package came back read-only; the
		 * first matching case adds its message.
		 */
		public void checkWorkPackage(WorkPackage wp)
		{
			if (this.readOnly && wp.isReadOnly())
			{
				if (wp.getProject().getVersion() == 0)
				{
					messages.append
						(MessageFormat.format
							(bundle.getString("The_workpackage_0_is_published_n"), wp.getTask().getTaskName()));
				}
				else if (!wp.isLockedByCurrentUser())
				{
					messages.append
						(MessageFormat.format
							(
							bundle.getString("Workpackage_0_in_project"),
							wp.getTask().getTaskName(), wp.getProject().getName(),
							wp.getLockHoldingUserName()
							)
						);
				}
				else if (!wp.getTask().hasPermission(1))
				{
					messages.append
						(
						MessageFormat.format
							(
							bundle.getString("You_do_not_have_write_permission"),
							wp.getTask().getTaskName(), wp.getProject().getName()
							)
						);
				}
			}
		}

		/**
		 * Shows the collected read-only messages in one notice, then, if any projects carried the
		 * rescue lock value, asks once whether to rescue them all.
		 */
		public void promptAndRescue(ClientSession session, Sandbox sandbox, long contextId)
		{
			if (messages.length() > 0)
			{
				MessageDialog.showHelpNotice(bundle, "Project_has_been", new Object[]{ messages }, "dlgLoadedReadOnly");
			}

			if (lockedNames.length() > 0)
			{
				lockedNames.append("\n\n" + bundle.getString("LoadSaveFixMsg"));
				lockedNames.append(bundle.getString("YesToLockProjMsg"));
				lockedNames.append(bundle.getString("RescueSureToSaveMsg"));

				// The rescue runs only when the confirm dialog returns 0.
				if (MessageDialog.showConfirm(lockedNames.toString()) == 0)
				{
					LinkedNodeList/*<Project>*/ write2Locks = new LinkedNodeList();
					DBMetaData metaData = session.getDBReqHeader().getMetaData();
					ExtIterator rescues = lockedProjects.extIterator();
					for (rescues.reset(); rescues.hasNext(); )
					{
						Project project = (Project)rescues.next();
						RescueProject rp = null;
						// Selects the rescue record for this project's internal id and version.
						String condition = "WHERE "
							+ RescueProject.Table.internalIdColumn.getFullName(metaData) + " = "
							+ project.getInternalId() + " AND "
							+ RescueProject.Table.versionColumn.getFullName(metaData) + " = "
							+ project.getVersion();
						PersistentObjectLoader loader =	new ClientObjectLoader(session, RescueProject.class.getName(), condition, false);
						try
						{
							loader.connect();
							try
							{
								rp = (RescueProject)loader.loadObject();
							}
							finally
							{
								// Disconnects in finally so the loader is closed even if the load
								// throws.
								loader.disconnect();
							}

							// A rescue counts only when the record holds a project and the lock
							// request returns 2. The cached copy is then removed, and the rescued
							// project gets the current user's lock owner and is prepared for the
							// sandbox.
							if (rp != null)
							{
								if (rp.project == null)
								{
									rp = null;
								}
								else if (ProjectLockReqProcessor.requestLock
									(session, project, 9223372036854775806L, false, false, false) == 2)
								{
									sandbox.getProjectCache().remove(project, false);
									rp.project.setLockOwner(session.getSessionData().getInternalPersonID(), session.getSessionID());
									rp.project.prepareForSandbox(sandbox);
									write2Locks.add(rp.project);
								}
								else
								{
									rp = null;
								}
							}
						}
						catch (Throwable t)
						{
							// If the load fails before rp is assigned, rp stays null and the
							// failure notice below is shown as well.
							ErrorProcessing.reportMessage(t.getMessage());
						}
						// Each project that could not be rescued gets its own notice, so one
						// failure does not stop the rest.
						if (rp == null)
						{
							MessageDialog.showNotice
								(bundle, "RescueFailMsg", new Object[]{ project.getName() });
						}
					}
					if (!write2Locks.isEmpty())
					{
						// Reload the rescued projects so they can be saved.
						try
						{
							// The rescued projects are reloaded with write access, marked not
							// ready and added to this context.
							ExtIterator aWrite2 =
								Project.loadProjects(sandbox, write2Locks.extIterator(), true, 2).getProjects();

							for (aWrite2.reset(); aWrite2.hasNext(); )
							{
								Project write2Proj = (Project)aWrite2.next();
								write2Proj.setReady(false);
								sandbox.getProjectCache().addToContext(contextId, write2Proj);
							}
						}
						catch (Throwable t)
						{
							ErrorProcessing.report(t);
						}
					}

					// Fired whenever the user confirmed, even if no project was rescued.
					sandbox.getStateEventSupport().fireStateChange(this, 104);
				}
			}
		}
	}

	/**
	 * Finds the project that owns a work package. The condition starts with a comma and the work
	 * package table, matches that table's id and version, and joins projects by project id. The
	 * project version is matched against the same wpVersionId. Returns null, after reporting, on
	 * any error, and null when no row is loaded.
	 */
	public static BasicProject findBasicProject(ClientSession session, long wpInternalId, int wpVersionId)
	{
		BasicProject result = null;
		DBMetaData metaData = session.getDBReqHeader().getMetaData();
		try
		{
			String condition = ", " + (WorkPackageTableDef.getQualifiedTableName(metaData, WorkPackageTableDef.tableName()))
				+ " WHERE "
				+ WorkPackageTableDef.internalIdColumn.getFullName(metaData)
				+ " = " + Long.toString(wpInternalId)
				+ " AND "
				+ WorkPackageTableDef.versionColumn.getFullName(metaData)
				+ " = " + Long.toString(wpVersionId)
				+ " AND "
				+ ProjectTableDef.internalIdCol.getFullName(metaData)
				+ " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData)
				+ " AND "
				+ ProjectTableDef.versionCol.getFullName(metaData)
				+ " = " + Long.toString(wpVersionId);

			PersistentObjectLoader loader = new ClientObjectLoader
				(session, BasicProject.class.getName(), condition, false);
			loader.connect();
			try
			{
				result = (BasicProject)loader.loadObject();
			}
			finally
			{
				loader.disconnect();
			}
		}
		catch (Exception e)
		{
			ErrorProcessing.reportWithContext(e, "Cannot get BasicProject from server.");
		}
		return result;
	}

	/**
	 * Maps a project, a work package, an open node or a raw Long to a Long internal id, so that a
	 * project and its node share one key. Any other type fails Verify.check and yields null.
	 */
	public static class IdKeyProvider implements KeyProvider
	{
		@Override
		public Object getKey(Object source)
		{
			Object result;
			if (source instanceof Project)
			{
				Project project = (Project)source;
				result = new Long(project.getInternalId());
			}
			else if (source instanceof WorkPackage)
			{
				WorkPackage workPackage = (WorkPackage)source;
				result = new Long(workPackage.getInternalId());
			}
			else if (source instanceof ProjectOpenNode)
			{
				ProjectOpenNode pon = (ProjectOpenNode)source;
				result = new Long(pon.getInternalId8());
			}
			else if (source instanceof Long)
			{
				result = source;
			}
			else
			{
				Verify.check(false);
				result = null;
			}

			return result;
		}
	}
}
