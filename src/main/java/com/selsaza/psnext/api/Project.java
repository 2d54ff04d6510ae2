package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.PooledRiskSetUpDialog;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DeepCopy;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A class that interacts with the project database.
 * <p/>
 * The typical pattern for working with a project is as follows:
 * <ol>
 * <li> Log in to a session.</li>
 * <li> Instantiate a new Project object using {@link Project#Project(String, String, int)}, or
 * get an existing project.</li>
 * <li> Explicitly {@link #open(boolean)} the project, if you plan to save any changes.</li>
 * <li> Now you may view or modify the project information. Using the Project object,
 * you may get or set project fields, and then you may {@link #getTaskOutlineList()} to get the tasks.
 * You may add links between tasks using {@link #addTaskLink(Task, Task)}, and
 * save baselines using {@link #saveBaseline(int)}.
 * </li>
 * <li> If there are any changes to the data, be sure to {@link #save()} the project to the database,
 * and {@link #publish()} it if needed. </li>
 * <li> {@link #close() Close} the project and end the session. </li>
 * </ol>
 */
public class Project extends Wrapper {
    /** The resource bundle */
    public static ResourceBundle res = ExtResourceBundle.getBundle("api.Project");
    /** Category id of projects */
    public static final int CATEGORY_ID = 1;

    /** constructor argument constant for all versions */
    public static final int VERSION_ALL = -1;
    /** constructor argument constant for published version */
    public static final int VERSION_PUBLISHED = 0;
    /** constructor argument constant for working version */
    public static final int VERSION_WORKING = 1;
    /** constructor argument constant for 2nd working version */
    public static final int VERSION_WORKING2 = 2;
    /** constructor argument constant for 3rd working version */
    public static final int VERSION_WORKING3 = 3;
    /** constructor argument constant for 4th working version */
    public static final int VERSION_WORKING4 = 4;
    /** constructor argument constant for 5th working version */
    public static final int VERSION_WORKING5 = 5;
    /** constructor argument constant for objective version */
    public static final int VERSION_OBJECTIVE = 6;
    /** constructor argument constant for 2nd objective version */
    public static final int VERSION_OBJECTIVE2 = 7;
    /** constructor argument constant for 3rd objective version */
    public static final int VERSION_OBJECTIVE3 = 8;
    /** constructor argument constant for template version */
    public static final int VERSION_TEMPLATE = 15;

    /** ACL permission constant for read write access */
    public static final int READWRITE_ACCESS = 0;
    /** ACL permission constant for interlink access */
    public static final int INTERLINKSOURCE_ACCESS = 1;
    /** ACL permission constant for admin access */
    public static final int ADMIN_ACCESS = 2;

    /** The wrapped object */
    private com.selsaza.psnext.projectplanner.Project project;
    /** Whether the project is locked for the current user */
    private boolean locked = false;
    /** Whether the project is fully loaded */
    private boolean fullyPopulated = false;
    /** Whether the project is an EmptyProject (created by constructor) */
    private boolean emptyProject = false;
    /** Whether the project skeleton project is active */
    private boolean active = false;
    /** The projects task list hierarchy */
    private TaskOutlineList taskList = null;
    /** The resource request list*/
    private WrappedList resourceRequestList = null;
    /** The generated project ID (saving without an id will revert to this) */
    private String generatedID = null;

    /**
     * Creates a project object from a project skeleton.
     *
     * @param project The BasicProject object to create the wrapper from.
     */
    public Project(BasicProject project) {
        // The sandbox passed to super is taken from Util.getSandbox(), not from the skeleton.
        super(Util.getSandbox());
        //if the project is not cached then copy its basic information
        if (project.getProject(null,false) == null) {
            copyBasicProjectInfo(project);
        }
        //else use the cached one.
        else {
            // The cached project is reused. Its lock is taken from the skeleton, and it is then
            // prepared for this wrapper's sandbox.
            this.project = project.getProject(Util.getSandbox(), true);
            active = project.active;
            //set the internal lock to the same as the basic project object
            this.project.setInternalLock(project.getInternalLock());
            //prepare the project for the sandbox.
            this.project.prepareForSandbox(sandbox);
        }
    }

    /**
     * Creates a project object from an existing reference.
     * This must be used if the project is already loaded.
     *
     * @param p - the com.selsaza.psnext.projectplanner.Project object to be used.
     */
    public Project(com.selsaza.psnext.projectplanner.Project p) {
        super(p.getSandbox());
        project = p;
        fullyPopulated = true;
        // The wrapped project is stamped with the current client session id before the lock is
        // evaluated on the next line.
        project.setSessionID(Client.getSessionData().getSessionID());
        // Locked counts as held either when the current user owns the lock, or when the internal
        // lock equals the current user's id and no session id is set.
        locked = project.isLockedByCurrentUser() || (project.getInternalLock() == Client.getCurrentUser().getInternalID() && project.getSessionID() == 0);
        active = project.isActive();
    }

    /**
     * Builds a skeleton project from a BasicProject. The ACL is resolved against this wrapper's
     * sandbox. Task data is not loaded, so fullyPopulated stays as it was.
     */
    private void copyBasicProjectInfo(BasicProject orig){
        project = new com.selsaza.psnext.projectplanner.Project(sandbox);
        project.setName6(orig.getName());
        project.setId(orig.mID);
        project.setVersion(orig.mVersion);
        project.setInternalId3(orig.mInternalID);
        project.setInternalLock(orig.getInternalLock());
        project.setSessionID(orig.getSessionID());
        //set the ACL on the basic project.
        project.getAccess().setEffectiveAcl(orig.mProjectACL.resolve(sandbox));
        active = orig.active;
    }
    /**
     * Creates an empty project with the initial values set.
     *
     * @param name String, the project name
     * @param id String, the project id
     * @param version int, the project version.
     */
    public Project(String name, String id, int version)
    throws InvalidDataException, PSException
    {
        super(Util.getSandbox());
        // Only the published, working, objective and template versions pass through to setVersion.
        if (version != VERSION_TEMPLATE && (version > VERSION_OBJECTIVE3 || version < VERSION_PUBLISHED)) {
            throw new InvalidDataException(this, res.getString("The_version_parameter_must"));
        }
        try {
            emptyProject = true;

            project = new com.selsaza.psnext.projectplanner.Project(sandbox, true);
            // the initial values of a new project (start today, the default schedule), as NewAction sets them
            project.initDefaults();
            // The id generated by the new project is kept so that a later saveAs with an empty id
            // can fall back to it.
            generatedID = project.getId();
            if (name == null) {
                name = "";
            }
            // A null name or id is stored as an empty string, never as null.
            setStringFieldProgramattically("name", name);
            if (id == null) {
                id = "";
            }
            project.setId(id);

            project.setVersion(version);
            // A newly built project starts with every access flag enabled, and its creator's
            // access, as the planner's NewAction gives a new project.
            project.getAccess().enableAllFlags();
            project.getAccess().grantFullAccess();
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }

    /**
     * Gets the non-project (internal id -99, published version).
     * @return the non-project.
     */
    public static Project getNonProject() throws PSException {
        Project nonProj = null;
        try {
            ClientSession s = Util.getClientSession();
            // The non-project is read by internal id -99 and version 0.
            String where = com.selsaza.psnext.projectplanner.Project.buildWhereByInternalId(
                    s.getDBReqHeader().getMetaData(), -99L, 0, false);

            com.selsaza.psnext.projectplanner.Project.ClientProjLoader loader =
                new com.selsaza.psnext.projectplanner.Project.ClientProjLoader(s, where, true);

            com.selsaza.psnext.projectplanner.Project p =
                com.selsaza.psnext.projectplanner.Project.openProject
                (Util.getSandbox(), loader, true, true, false, 0);

            // Returns null when no non-project is loaded. In that case nothing is wrapped and no
            // error is raised.
            if (p != null) {
                nonProj = new Project(p);
            }
            return nonProj;
        } catch (Throwable t) {
            throw PSException.wrap(nonProj, t);
        }
    }

    /**
     * Create a copy of this Project. The copy is not saved to the server.
     * @return Project, the deep copied project
     */
    public Project copy() throws PSException {
        try {
            com.selsaza.psnext.projectplanner.Project p =
                (com.selsaza.psnext.projectplanner.Project) DeepCopy.deepCopy(project);
            // The deep copy is bound to this wrapper's sandbox before being wrapped. The wrapper
            // constructor then marks it fully populated.
            p.prepareForSandbox(sandbox);
            return new Project(p);
        } catch (ExtException ee) {
            throw new PSException(ee);
        }
    }

    /**
     * Checks to see if the data on the Project has changed since it was retrieved from the server.
     *
     * @return boolean true if the project has been modifed; false if not.
     */
    public boolean hasChanged() {
        return project.isModified();
    }

    /**
     * Opens a project.  Must be called explicitly so that users can
     * open the project locked or read-only.
     *
     * @param readOnly - pass in <code>true</code> to open as "read-only"
     *
     *@throws InvalidDataException - if readOnly is false and this project is the published version
     *@throws LockException - if readOnly is false and the project could not be locked because it is already locked by another user
     */
    public void open(boolean readOnly)
    throws AccessException, InvalidDataException, LockException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        if (!readOnly) {
            // Version 0 is VERSION_PUBLISHED and is only ever opened read-only.
            if (project.getVersion() == 0) {
                throw new InvalidDataException(this, res.getString("This_Project_object_was_constructed"));
            }

            if (!Client.isAuthenticated()) {
                throw new AccessException(this, res.getString("The_logged_in_user_does_not2"), null);
            }

        }

        try {
            boolean isLockedRequest = !readOnly;
            String where = getOpenCriteria();
            // The loader requests a lock only when readOnly is false. Threaded loading is always
            // used here.
            open(new com.selsaza.psnext.projectplanner.Project.ClientProjLoader(
                            Util.getClientSession(), where, isLockedRequest),
                    true, true);
            // Marks the wrapper fully populated and active, and reads back whether the current
            // user really holds the lock. The lock test below depends on that value.
            setApiProjectOpenMembers();

            // all this jazz if we try to lock an already locked project
            boolean forceLockException = (isLockedRequest && locked && project.isReady());
            // A lock was asked for and not obtained, or asked for on a project this wrapper
            // already holds locked and ready. In both cases the open is reported as a
            // LockException instead of returning normally.
            if ((!locked && isLockedRequest) || forceLockException) {
                // throw a lock exception when a lock is requested but is not obtained
                locked = false;

                // open() does not check locks on each task, we do that here
                // but we do not open the tasks yet
                if (forceLockException) {
                    // Only tasks with a nonzero lock owned by another user raise the exception.
                    // That user's id is reported instead of the project lock owner's.
                    Iterator it = project.getTaskListIterator();
                    while (it.hasNext()) {
                        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) it.next();
                        if (t.isLocked() && (t.getInternalLock() != 0) &&
                            (t.getInternalLock() != Client.getCurrentUserId())) {
                            throw new LockException(this, t.getInternalLock());
                        }
                    }
                }
                // if task locks are OK, then issue the project lock exception
                throw new LockException(this, project.getInternalLock());
            }
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }


    /**
     * Closes a project.
     * <p/>
     * If you have called close then you must explicitly
     * call open or saveAs before calling other methods on this project.
     */
    public void close()
    throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);

        try {
            if (project == null) {
                return;
            }

            // A lock held by this wrapper is released directly, whether or not the project was
            // fully loaded.
            if (locked) {
                project.unlockForCurrentUser();
                locked = false;
            }
            
            if (fullyPopulated) {
                //unregister the project from the sandbox
                sandbox.getProjectRegistry().unregister(project);

                // project closed event
                sandbox.getEventRecorder().fireEvent(this, 104);

                // Swaps the fully loaded project for a light skeleton that keeps only name, id,
                // version, internal id, ACL and lock. Later calls still work on it, and the task
                // data can be garbage collected.
                com.selsaza.psnext.projectplanner.Project tempProject = new com.selsaza.psnext.projectplanner.Project(sandbox);
                tempProject.setName6(project.getName());
                tempProject.setId(project.getId());
                tempProject.setVersion(project.getVersion());
                tempProject.setInternalId3(project.getInternalId());
                tempProject.getAccess().setEffectiveAcl(project.getAccess().getEffectiveAcl());
                tempProject.setInternalLock(project.getInternalLock());

                // release the fully loaded project
                project = null;
                project = tempProject;

                fullyPopulated = false;
                locked = false;
            }
            // Runs in every path, so delayed saves are flushed even when the project was never
            // fully loaded.
            project.getDelayedSave().resetState(false);

            // force creation of tasklist so that new task wrappers
            // are created after the next call to "open()"
            taskList = null;
            resourceRequestList = null;
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Inserts a template into the project.
     * The project must be opened fully.
     * The task parameter specifies where to insert the template.
     * <p/>
     * If the taskID is null or empty, the template is inserted at the root of
     * the current project.
     *
     * @param templateID The target template's ID.
     * @param  taskID the ID of the target Task to insert the template into.
     *
     * @throws PSException if more than one version 15 template with the id exists.
     * @throws PSException if no version 15 template with the id exists.
     * @throws PSException if the project is not open
     */
    public void insertTemplate(String templateID, String taskID)
    throws PSException {
        AbstractSession.checkLoginStatus(this);

        // Templates are only inserted into a fully opened project, because the task outline is
        // needed to find the target task.
        if (!fullyPopulated) {
            throw new PSException(res.getString("The_project_must_first_be"));
        }

        Task task = null;
        if (taskID != null && taskID.length() > 0) {
            Iterator it = getTaskOutlineList().iterator();
            while (it.hasNext()) {
                Task tmp = (Task) it.next();
                // Task ids are matched ignoring case, and the first match wins. An id that is
                // given but not found is an error, unlike a null or empty id, which means the
                // root.
                if (tmp.getID().equalsIgnoreCase(taskID)) {
                    task = tmp;
                    break;
                }
            }
            if (task == null) {
                throw new PSException(MessageFormat.format(res.getString("A_Task_with_ID_of_0_could"), taskID));
            }
        }

        try {
            DBMetaData metaData = Client.getDatabase().getMetaData();

            // only return templates
            String where;
            where = "WHERE " + ProjectTableDef.versionCol.getFullName(metaData) +
            " = " + VERSION_TEMPLATE;

            // Without a template id every version-15 project matches, so the uniqueness check
            // below fails whenever there is more than one template.
            if (templateID != null && templateID.length() > 0) {
                where += " AND " + ProjectTableDef.idCol.getFullName(metaData) +
                         " = " + PersistentObject.jdbcQuote(templateID);
            }
            ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSessionData(),
                                               Client.getDatabase(),
                                               BasicProject.class.getName(),
                                               where,
                                               false, null);
            BasicProject bp = (BasicProject)PersistentObject.getNextRemoteRecord(conn);
            // Reading a second record checks uniqueness: exactly one template must match,
            // otherwise it is an error.
            boolean multiple = PersistentObject.getNextRemoteRecord(conn) != null;
            ArrayList errorList = PersistentObject.endRemoteSelect(conn);
            if (multiple) {
                throw new PSException(this, res.getString("There_are_multiple_templates"));
            }
            if (bp == null) {
                throw new PSException(this, res.getString("There_is_not_a_template_with"));
            }
            if (!errorList.isEmpty()) {
                throw new PSException(this, res.getString("Got_ProjectOpenSave_select") +
                                      ServletError.errListToString(errorList, true, true));
            }

            com.selsaza.psnext.projectplanner.Project template =
            com.selsaza.psnext.projectplanner.Project.
            openClientProjectDefault(Util.getClientSession(), sandbox, bp.mInternalID,
                                     bp.mVersion, false);
            if (template != null)
            {
                // The template's tasks are inserted under the target task, or at the root when
                // there is no task.
                project.insertTasks(template.getTaskListIterator(), (task == null) ? null : task.getTask(),false);
                project.markDirty();
                // force creation of tasklist
                taskList = null;
                resourceRequestList = null;
                getTaskOutlineList();
            }
        } catch (ExtException ex) {
            throw PSException.wrap(this, ex);
        }

    }

    /**
     * Determines whether or not the project is locked by the current user.
     *
     * @return boolean, whether or not the project is locked by the logged-in user.
     *
     * @throws PSException if the project has not been populated.
     */
    public boolean isLockedByCurrentUser() throws PSException {
        try {
            // A constructor-made project that has never been loaded has no lock state worth
            // reporting.
            if (emptyProject && !fullyPopulated) {
                throw new PSException(res.getString("This_project_not_populated"));
            }
            boolean locked = project.isLockedByCurrentUser();
            return locked;
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }

    /**
     * Checks to see whether the project is locked by some user.
     *
     * @throws PSException if the project has not been populated.
     */
    public boolean isLocked()
    throws PSException
    {
        try {
            if (emptyProject && !fullyPopulated) {
                throw new PSException(res.getString("This_project_not_populated"));
            }
            // fetch the lock from the local copy (if project was opened with lock=false then this may not be current)
            return (project.getInternalLock() != 0);
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }
    /**
     * Saves this project to the server and keeps a lock on the server for this
     * project if the project was locked.
     * <p/>
     * The project must be opened and locked first.
     *
     * @throws PSException This exception is thrown if the project is not opened or not locked,
     *               or if the project could not be saved.
     */
    public void save() throws AccessException, PSException {
        AbstractSession.checkLoginStatus(this);
        if (!fullyPopulated) {
            throw new PSException(res.getString("The_project_must_be_opened"));
        }
        // Saving with save() requires the lock. saveAs below clears the lock and does not require
        // it.
        if (!locked) {
            throw new PSException(res.getString("The_project_can_not_be_saved"));
        }
        save(false,this.project.getVersion());
    }

    /**
     * Saves this project to the server with a new name,
     * will use the same ID.
     *
     * @param name String, the new name of the project
     * @param version int, the version to save to.
     * @throws InvalidDataException This exception is thrown if the project version being saved is VERSION_PUBLISHED.
     * @throws PSException This exception is thrown if the project could not be saved.
     */
    public void saveAs(String name,int version) throws AccessException, InvalidDataException, PSException {
        // Names are compared ignoring case. A name that matches the current one, apart from case,
        // only changes the version.
        if (name.equalsIgnoreCase(project.getName())) {
            saveAs(version);
        } else {
            saveAs(name,project.getId(),version);
        }
    }
    /**
     * Saves this project to the server with a new name and id.
     *
     * @param name String, the new name of the project to be saved.
     * @param id String, the new id of the project to be saved.
     * @param version int, the version to save to.
     * @throws InvalidDataException This exception is thrown if the project version being saved is VERSION_PUBLISHED.
     * @throws PSException This exception is thrown if the project could not be saved.
     */
    public void saveAs(String name, String id, int version) throws AccessException, InvalidDataException, PSException {
        AbstractSession.checkLoginStatus(this);
        if (!Client.isAuthenticated()) {
            throw new AccessException(this, res.getString("The_logged_in_user_does_not2"), null);
        }
        if (version == 0) {
            throw new InvalidDataException(this, res.getString("You_can_not_save_a_project"));
        }
        try {
            // When the name and id both match, ignoring case, this reduces to a version-only
            // saveAs.
            if (name.equalsIgnoreCase(project.getName()) && id.equalsIgnoreCase(project.getId())) {
                saveAs(version);
            } else {
                // - sets a tag to override possible lock on this project.
                project.setInternalLock(0);
                // - sets a tag to recreate calculations
                project.setRefreshing(true);

                // if saving the project as a new project id
                // then its calculations should be recalculated.
                if (version != 0 && project.getId()!=id)  {
                    project.setReady(false);
                }

                // - change name
                setStringFieldProgramattically("name", name);
                // - if id is provided then changes it, otherwise puts back the generated value.
                if (id == null || id.length() == 0) {
                    project.setId(generatedID);
                } else {
                    setStringField("id", id);
                }

                save(true, version);

                // if all goes ok then set the appropriate tags.
                active = true;
                fullyPopulated = true;
                locked = true;
                // When detached, and when the saved version is not registered in the sandbox, the
                // project is closed straight away, so it drops back to the skeleton state.
                if (version == project.getVersion() && sandbox.getProjectRegistry().findProject(project.getProjectID(),version) == null && Util.isDetached()) {
                    close();
                }
            }
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }

    }
    /**
     * Saves this project to the server with a new version
     * and keeps a lock for this user.
     *
     * @param version int, the version to save to.
     * @throws InvalidDataException This exception is thrown if the project version being saved is VERSION_PUBLISHED
     * @throws PSException This exception is thrown if the project could not be saved.
     */
    public void saveAs(int version) throws AccessException, InvalidDataException, PSException {
        AbstractSession.checkLoginStatus(this);
        if (!Client.isAuthenticated()) {
            throw new AccessException(this, res.getString("The_logged_in_user_does_not2"), null);
        }

        if (version == 0) {
            throw new InvalidDataException(this, res.getString("You_can_not_save_a_project"));
        }

        try {
            // sets a tag to override possible lock on this project.
            project.setInternalLock(0);

            // - keeps the values for id
            if (project.getId() == null || project.getId().length() == 0) {
                // An empty id is replaced by the generated id. Otherwise the current id is set
                // again through the field path.
                project.setId(generatedID);
            } else {
                setStringField("id", project.getId());
            }

            // Saving to a different version than the current one forces recalculation.
            if (version != 0 && project.getVersion() != version)  {
                project.setReady(false);
            }

            save(false, version);

            // sets the tags to signal the project is fully populated
            active = true;
            fullyPopulated = true;
            locked = true;
            if (version == project.getVersion() && sandbox.getProjectRegistry().findProject(project.getProjectID(),version) == null && Util.isDetached()) {
                close();
            }
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }


    /**
     * Publishes this project to the database replacing the previous published version.
     *
     * @throws InvalidDataException - if the project version being published is not VERSION_WORKING
     *
     * @throws PSException  if the Project is an "empty" Project and has not been populated or "Project" has not been saved
     *
     * @throws AccessException if the logged in user is not authenticated
     *
     */
    public void publish()
    throws InvalidDataException, AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        if (!Client.isAuthenticated()) {
            throw new AccessException(this, res.getString("The_logged_in_user_does_not2"), null);
        }
        // Only VERSION_WORKING can be published, unless the system property
        // psnext.relaxPublishRules is "true", ignoring case.
        if (project.getVersion() != VERSION_WORKING) {
            String setting = System.getProperty("psnext.relaxPublishRules");
            if (setting == null  || (setting != null && !setting.equalsIgnoreCase("true"))) {
                throw new InvalidDataException(this, res.getString("WrongVersionForPublish"));
            }
        }
        // A constructor-made project is only refused when it is also unloaded and has no stored
        // internal id, meaning it has never been saved.
        if (emptyProject && !fullyPopulated && project.getInternalId() <= 0) {
            throw new PSException(res.getString("This_project_not_populated"));
        }

        try {
            String serr = ProjectProcessor.publishProject(Util.getClientSession(), project, false).getMessage();
            // The processor reports failure through its error message, not by throwing. A
            // non-empty message is turned into an exception.
            if (serr != null && serr.length() > 0) {
                throw new PSException(serr);
            }
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex, MessageFormat.format(res.getString("was_not_published_"), toString()));
        }
    }

    /**
     * Gets the task tree of this project. The project must be opened first.
     * Changes made to the tasks may be saved back to the the server using <code>Project.save()</code>.
     *
     * @return TaskList, the Project Task outline list
     * @throws PSException if the project has not been opened
     */
    public TaskOutlineList getTaskOutlineList() throws PSException {
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be1"), res.getString("task_outline")));
        }
        // Built lazily and cached until close, template insertion or the next open clears it.
        if (taskList == null) {
            try {
                taskList = new TaskOutlineList((com.selsaza.psnext.projectplanner.Project.TaskOutlineList) project.getTreeModel(), project);
            } catch (Throwable e) {
                throw PSException.wrap(this, e);
            }
        }
        return taskList;
    }

    /**
     * Sets the InterLink source to an external Project.
     * <UL>
     * <LI> If task is null then the InterLink source specified is the external Project itself.
     * <LI> If task is not null then the InterLink source specified is the given task within
     *      the external Project.
     * <LI> If both are null then the interlink is removed.
     * </UL>
     *
     *@param p the external Project in which the interlink source task resides
     *
     *@param t the Interlink source task (when NULL then uses the project
     *         as the interlink source)
     *
     *@throws InvalidDataException - if project is NULL and task is not, or the task is invalid
     */
    public void setInterLinkSource(Project p, Task t)
        throws InvalidDataException, PSException
    {
        try {
            InterLink link = null;

            if (p == null) {
                if (t == null) {
                    // both NULL, this is allowed, it means that
                    //   the existing interlink is removed
                    link = null;
                }
                else {
                    throw new InvalidDataException(this, res.getString("setInterLinkSource_Project"));
                }
            }
            else {
                if (t == null) {
                    //   project link:
                    link = new InterLink();
                    // An internal task id of -1 marks a project-level interlink. The getters below
                    // and storeInterLinkMap read a negative task id this way.
                    link.setTaskInternalId(-1L);
                    link.setTaskName( (String) null);
                    link.setInternalId(p.project.getInternalId());
                    link.setTaskLink(false);
                    link.setVersion(p.project.getVersion());
                    link.setProjectName(p.project.getName());
                }
                else {
                    com.selsaza.psnext.projectplanner.Task interLinkTask =
                        (com.selsaza.psnext.projectplanner.Task) t.getWrappedObject();

                    // A negative internal id means the task has never been stored, so it cannot be
                    // a link source.
                    if (interLinkTask == null || interLinkTask.getInternalId() < 0) {
                        throw new InvalidDataException(this, res.getString("Invalid_Task_and_or_Project"));
                    }

                    //   set link:
                    link = new InterLink();
                    link.setTaskInternalId( interLinkTask.getInternalId() );
                    // The link's task name is filled from the task's notes field.
                    link.setTaskName( interLinkTask.getNotes() );
                    link.setInternalId( p.project.getInternalId() );
                    link.setTaskLink( false );
                    link.setVersion( p.project.getVersion() );
                    link.setProjectName( p.project.getName() );
                }
            }
            project.setInterLink(link);
        }
        catch (Throwable t2) {
            throw PSException.wrap(this, t2);
        }
    }

    /**
     * Sets the Map used to Interlink this Project with its source
     *
     *@param map java.util.Map of fields to map (source/target names)
     *         fields missing are not mapped.
     *
     *@throws InvalidDataException - if the map contains invalid names or types
     *                               or if project doesn't have Interlink set
     */
    public void setInterLinkFieldMap(Map map)
        throws PSException, InvalidDataException
    {
        try {
            InterLink link = project.getInterLink();

            if (link == null) {
                throw new InvalidDataException(this, res.getString("Project_setInterlinkFieldMap_") +  getStringField("name") +
                                               res.getString("_does_not_have_interlink"));
            }

            storeInterLinkMap(this,
                              map,
                              link,
                              sandbox,
                              true);
        }
        catch (PSException e) {
            throw e;
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Sets the system-Map used to Interlink this Project with its source
     *
     *@param map InterLinkMap to set (must be system-map)
     *
     *@throws InvalidDataException - if project doesn't have Interlink set
     */
    public void setSystemInterLinkFieldMap(InterLinkMap map)
        throws PSException, InvalidDataException
    {
        try {
            InterLink link = project.getInterLink();

            if (link == null) {
                throw new InvalidDataException(this, res.getString("Project_setInterlinkFieldMap_") +
                                               getStringField("name") +
                                               res.getString("_does_not_have_interlink"));
            }

            link.setMapping(map.getWrappedObject());
        }
        catch (PSException e) {
            throw e;
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /*
     * Sets the system Map used to Interlink this Project with its source
     *
     *@param - the name of the system map
     *
     *@throws InvalidDataException - if the system map supplied by the client is not found
     *                               or if the project doesn't have Interlink set
     */
    public void setSystemInterLinkFieldMap(String systemMapName) throws PSException, InvalidDataException {
        try {
            InterLink link = project.getInterLink();

            if (link == null) {
                throw new InvalidDataException(this, res.getString("Project_setInterlinkFieldMap_") +  getStringField("name") + res.getString("_does_not_have_interlink"));
            }

            boolean isMapFound = false;
            Iterator systemMaps = sandbox.getSystemMaps().iterator();
            while (systemMaps.hasNext()) {
                InterLink.Map map = (InterLink.Map)systemMaps.next();
                // The map name is matched ignoring case, and the first matching system map is
                // used.
                if (map.getName().compareToIgnoreCase(systemMapName) == 0) {
                    link.setMapping(map);
                    isMapFound = true;
                    break;
                }
            }

            if (isMapFound == false) {
                throw new InvalidDataException(this, res.getString("sysMapNotFound"));
            }
        }
        catch (PSException e) {
            throw e;
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Copies the interlink fields from the source project &
     * interlinked task (if available) onto this Project.
     */
    public void update() throws AccessException, PSException {
        AbstractSession.checkLoginStatus(this);

        try {
           project.refreshInterLinks();
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Return the source InterLink Project for this Project or NULL if not applicable.
     */
    public Project getInterLinkProjectSource()
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);

        try {
            InterLink link = project.getInterLink();

            if (link == null) {
                return null;
            }

            // only project interlinks have projects as sources
            if (link.isTaskLink()) {
                return null;
            }

            // A non-negative task id means a task source, which getInterLinkTaskSource handles.
            // Only a negative id leads to a project.
            if (link.getTaskInternalId() >= 0) {
                return null;
            }

            Object source = link.findSource(sandbox);

            if (source == null) {
                return null;
            }

            return new Project((com.selsaza.psnext.projectplanner.Project) source);
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Return the source InterLink Task for this Project or NULL if not applicable.
     */
    public Task getInterLinkTaskSource()
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);

        Object source;

        try {
            InterLink link   = project.getInterLink();

            if (link == null) {
                return null;
            }

            if (link.isTaskLink() ) {
                return null;
            }

            long taskID = link.getTaskInternalId();

            if (taskID < 0) {
                return null;
            }
            source = link.findSource(sandbox);
            if (source == null) {
                return null;
            }

            com.selsaza.psnext.projectplanner.Project sourceProject = null;

            if (source instanceof com.selsaza.psnext.projectplanner.Task) {
                sourceProject = ((com.selsaza.psnext.projectplanner.Task) source).getProject();
            } else {
                sourceProject = (com.selsaza.psnext.projectplanner.Project) source;
            }

            if (taskID < 0) {
                return null;
            }

            // findTaskById may return null, and the dereference on the next line would then throw.
            // That exception is wrapped as a PSException.
            com.selsaza.psnext.projectplanner.Task task = sourceProject.findTaskById(taskID);

            // Only tasks with flag bit 16 are returned as sources. Any other task gives null.
            if (task.isFlagBit16()) {
                return new Task(task);
            } else {
                return null;
            }
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Get the Interlink Map for the project.
     * @return a Map instance or null in case the project has no interlink.
     */
    public Map getInterLinkFieldMap() throws PSException {
        try {
            InterLink link = project.getInterLink();

            if (link == null) {
                return null;
            }

            return buildInterLinkMap(link.getFieldMappings());
        }
        catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * getSystemInterLinkFieldMap
     *
     * Get the system Interlink Map for the project.
     *
     * @return instance of InterLinkMap object, or null if the project has no interlink
     *
     */
    public InterLinkMap getSystemInterLinkFieldMap()
        throws PSException
    {
        try {
            InterLinkMap ilMap = null;

            InterLink interLink = project.getInterLink();
            if (interLink != null) {
                InterLink.Map map = interLink.getMapping();
                ilMap = new InterLinkMap(map);
            }

            return ilMap;
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }


    // fetches a java.util.Map from an InterLink.Map
    public static Map buildInterLinkMap(InterLink.Map map) {
        Iterator it = map.iterator();
        Map resultMap = new HashMap();

        while (it.hasNext()) {
            InterLink.FieldMap fmap = (InterLink.FieldMap) it.next();
            Field sourceField = fmap.getSourceField();
            Field targetField = fmap.getTargetField();

            String sourceName = null;

            if (sourceField instanceof DefaultField) {
                sourceName = ((DefaultField) sourceField).getInternalName();
            }
            else {
                sourceName = sourceField.getFieldName();
            }

            String targetName = null;

            if (targetField instanceof DefaultField) {
                targetName = ((DefaultField) targetField).getInternalName();
            }
            else {
                targetName = targetField.getFieldName();
            }

            resultMap.put(sourceName, targetName);
        }
        return resultMap;
    }

    // Choose either 'source' or 'target' field providers depending on value of target parameter.
    public static void storeInterLinkMap(PSObject po, Map map, InterLink link, Sandbox sb, boolean target) throws InvalidDataException {
        Iterator it = map.entrySet().iterator();
        boolean isSystemMap = link.getTaskInternalId() < 0;
        DefaultFieldListProvider srcFieldProvider = null;

        if (isSystemMap) {
            srcFieldProvider = sb.getFieldListProvider(1);
        }
        else {
            srcFieldProvider = sb.getFieldListProvider(2);
        }

        DefaultFieldListProvider trgtFieldProvider = null;

        if (target) {
            trgtFieldProvider = sb.getFieldListProvider(1);
        }
        else {
            trgtFieldProvider = sb.getFieldListProvider(2);
        }

        LinkedNodeList fieldMaps = link.getFieldMappings();

        // clear - we will reset all to this map:
        fieldMaps.clear();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String sourceFieldName = ( String )entry.getKey();
            String targetFieldName = ( String )entry.getValue();

            // The name is first looked up as a lower-case name, then by the general lookup.
            Field srcField = srcFieldProvider.getFieldByLowerName(sourceFieldName);
            if (srcField == null) {
                srcField = srcFieldProvider.getFieldByNameExcluding(sourceFieldName, null);
            }

            if (srcField == null) {
                throw new InvalidDataException(po, res.getString("Invalid_InterLink_map_entry_") + sourceFieldName + res.getString("_does_not_exist_in_the_system_"));
            }

            Field trgtField = trgtFieldProvider.getFieldByLowerName(targetFieldName);
            if (trgtField == null) {
                trgtField = trgtFieldProvider.getFieldByNameExcluding(targetFieldName, null);
            }

            if (trgtField == null) {
                throw new InvalidDataException(po, res.getString("Invalid_InterLink_map_entry_1") + targetFieldName + res.getString("_does_not_exist_in_the_system_1"));
            }

            // Source and target must share a data type, or the entry is refused.
            if (srcField.getDataType() != trgtField.getDataType()) {
                throw new InvalidDataException(po, res.getString("Invalid_InterLink_map_entry_2") +
                                               targetFieldName +
                                               res.getString("_has_different_data_type") + sourceFieldName + "'.");
            }
            fieldMaps.add(new InterLink.FieldMap(srcField, trgtField));
        }
    }


    /**
     * Imports from the specified XML File a single project.
     * <p/>
     * The parameters allow control of how the project will be imported into the system.
     * <p/>
     * @param  xmlFile String, the project XML file to be imported
     * @param userID long, the owner id to set on project
     * @param dateFormat String, format date XML files
     * @param decimalFormat String, format used for XML number data
     * @param replaceAssignments boolean, whether assignments are replaced
     * @param taskCalendarIgnore String, passed on to the import
     * @param log StringBuffer, receives the import log.
     *
     * @return Project the imported project
     */
    public static Project importXML(
                String xmlFile,
                long userID,
                String dateFormat,
                String decimalFormat,
                boolean replaceAssignments,
                String taskCalendarIgnore,
                StringBuffer log)
    throws PSException
    {
        AbstractSession.checkLoginStatus(null);

        Project project = null;
        ImportXML importObj = null;

        // Whether the user is an admin is read before the import and passed into it.
        boolean isAdmin = Client.isSysAdmin();
        
        try {
            importObj = new ImportXML( Util.getSandbox() );

            importObj.importFile( xmlFile,
                                  userID,
                                  dateFormat,
                                  decimalFormat,
                                  replaceAssignments,
                                  taskCalendarIgnore,
                                  isAdmin,
                                  true );

            if (importObj.getProject() != null) {
                project = new Project(importObj.getProject());
            }

            // The log is only appended after a successful import. A null log throws, and that is
            // wrapped as an import failure.
            log.append( importObj.getLogText() );
        }
        catch(Throwable t){
            throw PSException.wrap( null, t, res.getString("Project_xml_import_failed"));
        }
        return project;
    }

    /**
     * Exports this project to the specified XML File.
     * @param xmlFile String, the file name for the project XML to be exported to
     * @param what long, Indicates the export context - what you really want to export.
     *
     * @throws PSException if the export failed.
     */
    public void exportXML(String xmlFile, long what)
    throws PSException {
        exportXML(xmlFile,null,what);
    }

    /**
     * Exports this project to the specified XML File.
     * The exported XML project may be imported with {@link #importXML}
     * @param xmlFile String, the file name for the project XML to be exported to
     * @param xmlResourcePoolFile String, the file name for the project's associated resource pool XML to be exported to
     * @param what long, Indicates the export context - what you really want to export.
     *
     * @throws PSException if the export failed.
     */
    public void exportXML(String xmlFile, String xmlResourcePoolFile, long what)
    throws PSException {
        ExportXML exportObj = null;
        boolean isAdmin = Client.isSysAdmin();
        AbstractSession.checkLoginStatus(this);

        try{
            // prepareSave runs before export so the exported data matches what a save would write.
            project.prepareSave();
            exportObj = new ExportXML(project.getSandbox());
            exportObj.export(xmlFile,xmlResourcePoolFile,what, project,isAdmin);
        }
        catch(Throwable t){
            throw PSException.wrap(this, t,res.getString("Project_xml_export_failed"));
        }
    }

    /**
     * Return the category name
     * @return String
     */
    @Override
    public String getCategoryName() {
        return res.getString("Project");
    }

    /**
     * Return the unique category ID
     * @return int
     */
    @Override
    public int getCategory() {
        return CATEGORY_ID;
    }

    /**
     * Return the string representation of the Project.
     * @return String of "name(id)".
     */
    @Override
    public String toString() {
        String name = project.getName() + "(" + project.getId()+")";
        return name;
    }

    /**
     * Convenience method to return the version of the project
     * @return int
     */
    public int getVersionID() {
        return project.getVersion();
    }

     /**
      * Sets the calendar to use with this project.
      * Passing null sets the default calendar.
      *
      *@param calendar - the Calendar to set for this Project.
      */
    public void setCalendar(Cal calendar)
        throws PSException
    {
        try {
            if (calendar == null) {
                project.setWorkSchedule(sandbox.getDefaultWorkSchedule());
            }
            else {
                project.setWorkSchedule(calendar.getWorkSchedule());
            }
        }
        catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Gets the calendar used with this project.
     *
     *@return the Calendar used by this Project.
     */
    public Cal getCalendar()
        throws PSException
    {
        try {
            return new Cal(project.getWorkScheduleField());
        }
        catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }
    /**
     * Returns choices for a project level field.
     *
     * @return List of data objects which may be constants (when there are
     * pre-defined values)
     */
    public static List getFieldValues(String fieldName) throws DataFormatException, PSException {
        return getFieldValues(fieldName, Util.getSandbox().getDefaultProvider());
    }

    public static void setFieldValues(String fieldName, List list) throws DataFormatException, PSException {
        setFieldValues(fieldName, list, Util.getSandbox().getDefaultProvider());
    }

    /**
     * Updates the progress of the tasks on the project.
     *
     *@param   asOf      A Date specifying the 'as of date' to apply.
     *
     *@param   override  passed on to each task's schedule propagation.
     *
     *@param   updateAsOfDate A boolean specifying whether the 'as of date' field should be updated to the 'asOf' date param.
     *
     * @throws PSException  if project has not been opened
     */
    public void updateProgress(Date asOf, boolean override, boolean updateAsOfDate)
        throws PSException
    {
        try {
            if (!fullyPopulated) {
                throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be2"), "updateProgress"));
            }

            HashSet recalculated = new HashSet();

            // The as-of date is normalized to a day, and the same set of recalculated tasks is
            // shared across all tasks, so each task is recalculated only once.
            Date asOfDay = Util.normalizeDate(new Date(asOf.getTime()));

            com.selsaza.psnext.projectplanner.Task task = null;
            ExtIterator it = project.getTaskListIterator();

            // reset the iterator before walking the tasks
            it.rewind();
            while (it.hasNext()) {
                task = ( com.selsaza.psnext.projectplanner.Task )it.next();
                task.propagateSchedule(recalculated, asOfDay.getTime(), override);
            }

            if (updateAsOfDate) {
                // The stored as-of date is the date as passed in, not the normalized one.
                setDateField("as of date", new Date(asOf.getTime()));
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Applies Timesheets (TimesheetLines) to the project timephased portions of
     * this project's assignments between the 2 given dates, overwriting previous
     * adjustments and applying to actual work but not to remaining work.
     *
     * @param start The lower boundary of Timesheets
     *
     * @param end The upper boundary of Timesheets
     *
     * @throws PSException if the period is invalid,
     * or if apply could not be performed, or if project is not open
     */
    public void applyTimesheets(Date start, Date end)
        throws PSException
    {
        try {
            applyTimesheets(start, end, true, true, false);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Applies Timesheets (TimesheetLines) to the project timephased portions of
     * this project's assignments between the 2 given dates. The range is
     * extended to whole weeks or periods.
     *
     * @param start The lower boundary of Timesheets
     *
     * @param end The upper boundary of Timesheets
     *
     * @param isOverwrite A flag indicating whether we should overwrite any effects from prior applyTimesheets
     *
     * @param applyToActual A flag indicating whether we should apply values to the Assignment Actual phase or not.
     *
     * @param applyToRemaining A flag indicating whether we should apply values to the Assignment Remaining phase or not.
     *
     * @throws PSException
     */
    public void applyTimesheets(Date start, Date end, boolean isOverwrite,
                                boolean applyToActual, boolean applyToRemaining)
        throws PSException
    {
        try {
            if (!fullyPopulated) {
                throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be2"), "applyTimesheets"));
            }

            // Extend the range to the start and end of the containing weeks or periods
            Date ts1 = Util.normalizeDate(start);
            long delta = 0;

            PlainDate st = new PlainDate( Util.getSandbox().getTimeZone(), ts1.getTime() );
            delta = sandbox.getCalendarRules().getDeltaDaysToStartDateOfWeekOrPeriod( st, 0 );
            PlainDate adj_start_date = new PlainDate( st );
            adj_start_date.addDays( ( int )delta );

            ts1 = end;

            ts1 = Util.normalizeDate(ts1);
            PlainDate ed = new PlainDate( Util.getSandbox().getTimeZone(), ts1.getTime() );
            delta = sandbox.getCalendarRules().getDeltaDaysToEndOfWeekOrPeriod( ed, 0 );
            PlainDate adj_end_date = new PlainDate( ed );
            adj_end_date.addDays( ( int )delta );

            // This check runs on the widened dates, so a start and end in the same week always
            // pass.
            if( adj_end_date.before( adj_start_date ) ) {
                throw new PSException(this, res.getString("The_end_of_the_period_containing"));
            }

            try {
                project.applyTimesheetRange( adj_start_date, adj_end_date, isOverwrite, applyToActual, applyToRemaining );
            } catch ( Assignment.ApplyException e ) {
                throw new PSException( this, res.getString( "CanNotApply" ) );
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Applies Timesheet inputs to Managed Tasks
     *
     * @throws PSException
     */
    public void applyManagedTaskInputs()
        throws PSException
    {
        try {
            project.applyManagedInputs();
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Gets the Task with the given id.
     *
     * Return the Task or NULL if not found
     */
    public Task getTask(String id) throws PSException {
        if (taskList == null) {
            getTaskOutlineList();
        }
        // Returns null for an id not in the task map. The lookup is an exact map match, unlike the
        // case-insensitive search in insertTemplate.
        return (Task)taskList.map.get(id);
    }

    /**
     * Returns true if this "Project" representation is the non-project
     * returned by {@link #getNonProject()}.
     *
     * @return whether this "Project" is the non-project.
     */
    public boolean isNonProject() {
        // -99 is the internal id of the non-project
        return (project.getInternalId() == -99L) ? true : false;
    }

    /**
     * Sets a skeleton project to Active.
     *
     */
    public void activate() throws PSException {
        try {
            //Build list for project processing
            List pbl = populateProjAndBuildListForDeActivate();
            if (active) {
                throw new PSException(res.getString("This_project_is_already_active_"));
            }
            LinkedNodeList errorList = ProjectProcessor.activateProjects(
                Util.getClientSession(),
                new CollectionExtIterator(pbl));

            if (errorList != null && !errorList.isEmpty()) {
                throw new PSException(res.getString("The_selected_project_could"));
            }

            active = true;

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }
    /**
     * Sets a skeleton project to Inactive.
     *
     */
    public void deactivate() throws PSException {
        try {
            //Build list for project processing
            List pbl = populateProjAndBuildListForDeActivate();
            if (!active) {
                throw new PSException(res.getString("This_project_is_already_inactive_"));
            }
            LinkedNodeList errorList = ProjectProcessor.deactivateProjects(
                Util.getClientSession(),
                new CollectionExtIterator(pbl));

            if (errorList != null && !errorList.isEmpty()) {
                throw new PSException(res.getString("The_selected_project_could1"));
            }

            active = false;

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }
    /**
     * Add a link between tasks.
     *
     * @param taskPred The predecessor
     * @param taskSucc The successor
     * @return TaskLink, the newly added task link
     * @throws InvalidDataException  if link could not be created.
     * @throws InvalidDataException  if predecessor task does not exist within this project
     * @throws InvalidDataException  if successor task does not exist within this project
     */
    public TaskLink addTaskLink(Task taskPred, Task taskSucc)
        throws InvalidDataException, PSException
    {
        // Both tasks must resolve by id in this project's task map, or no link is created.
        if (getTask(taskPred.getID()) == null) {
            throw new InvalidDataException(this, res.getString("The_predecessor_task_does"));
        }

        if (getTask(taskSucc.getID()) == null) {
            throw new InvalidDataException(this, res.getString("The_successor_task_does_not"));
        }

        com.selsaza.psnext.projectplanner.TaskLink link = null;
        try {
            link = com.selsaza.psnext.projectplanner.TaskLink.create(sandbox, (com.selsaza.psnext.projectplanner.Task) taskPred.getWrappedObject(), (com.selsaza.psnext.projectplanner.Task) taskSucc.getWrappedObject());
            project.markDirty();
        }
        catch (Exception ex) {
            throw new InvalidDataException(this, ex.getMessage(), ex);
        }
        catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
        return new TaskLink( link, true );
    }
    /**
     * Remove a link between two tasks.
     *
     * @param taskPred The predecessor
     * @param taskSucc The successor
     * @throws InvalidDataException  if either the predecessor or the successor task do not exists within the project.
     */
    public void removeTaskLink(Task taskPred, Task taskSucc)
        throws InvalidDataException, PSException
    {
        if (getTask(taskPred.getID()) == null || getTask(taskSucc.getID()) == null) {
            throw new InvalidDataException(this, res.getString("Either_the_predecessor_or"));
        }
        try {
            ((com.selsaza.psnext.projectplanner.Task) taskPred.getWrappedObject())
                .findSuccessorLink(
                    (com.selsaza.psnext.projectplanner.Task) taskSucc.getWrappedObject(),
                    (com.selsaza.psnext.projectplanner.TaskLink) null)
                .setTasks( (com.selsaza.psnext.projectplanner.Task) null,
                               (com.selsaza.psnext.projectplanner.Task) null);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Saves the specified baseline. The project must be open.
     *
     * @param baseline A number from 1 to 14
     *
     * @throws PSException if the given number is not a valid baseline number or if the project
     * has not been opened.
     */
    public void saveBaseline(int baseline)
        throws PSException
    {
        //Have to adjust the baseline for the index.
        int bNumber = baseline - 1;
        if (bNumber < 0 || bNumber > 13) {
            throw new PSException(this, baseline + res.getString("is_not_a_valid_baseline_number_"));
        }
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be2"), "saveBaseline"));
        }
        try {
            project.setBaseline(bNumber, 1);
        }
        catch(Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Gets the list of permissions that are set for this Project.
     *
     * @return List of permissions. Empty if no permissions set.
     *
     *@throws PSException - if not populated.
     */
    public List getProjectPermissions()
        throws PSException
    {
        if (emptyProject && !fullyPopulated) {
            throw new PSException(res.getString("This_project_not_populated"));
        }
        try {
            Access access = project.getAccess();

            // A missing Access object is created and attached, so the returned ACL list can be
            // edited and the change persists on the project.
            if (access == null) {
                access = new Access(sandbox);
                project.setAccess(access);
            }
            return new WrappedACL(access.getEffectiveAcl(), project);
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Gets the list of permissions that are set for this work package.
     *
     * @param wpID String work package ID
     *
     * @return List of permissions. Empty if no permissions set.
     */
    public List getWorkPackagePermissions(String wpID) throws PSException {
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be1"), res.getString("work_package_permission")));
        }

        try {
            com.selsaza.psnext.projectplanner.Task task = project.findTaskByCode(wpID);
            if (task == null) {
                throw new PSException(res.getString("wpDoesNotExist"));
            }
            Access access = task.getAccess();
            if (access == null) {
                access = new Access(sandbox);
                task.setAccess(access);
            }
            return new WrappedACL(access.getEffectiveAcl(), task);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Runs the specified Pooled Risk Simulation on this Project.
     *
     * @param options
     *         A PooledRiskSimulationOptions
     *         object specifying set-up & output specifications.
     *
     * @throws PSException
     *          If the project has not been opened, has no buffer task,
     *          the leveling dates are invalid or the simulation failed.
     */
    public void runPooledRiskSimulation(PooledRiskSimulationOptions options) throws PSException {
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be2"), res.getString("pooled_risk_sim")));
        }
        if (!project.hasFlaggedTask()) {
            throw new PSException(res.getString("NeedBufferTaskMsg"));
        }

        // The leveling options are only merged in when leveling is both requested and set. A
        // finish date before the start date is refused.
        if (options.getLevelResourceOptions() != null && options.getPerformResourceLeveling()) {
            if (options.getLevelResourceOptions().getFinishDate() != null) {
                if (options.getLevelResourceOptions().getFinishDate().before(options.getLevelResourceOptions().getStartDate())) {
                    throw new PSException(res.getString("badstartdate"));
                }
            }
            options.options.setResourcePreference(options.getLevelResourceOptions().options);
        }

        try {
            new PooledRiskSetUpDialog.PooledRiskSimulator(project, options.options, getTabID()).run();
            // critical path changed event
            sandbox.getEventRecorder().fireEvent(this, 101);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Attaches the Project object to the already open Project.
     *
     * @throws PSException if project is not open
     */
    public void attach() throws PSException {
        com.selsaza.psnext.projectplanner.Project p = sandbox.getProjectRegistry().findProject(project.getId(), project.getVersion());
        if (p == null) {
            throw new PSException(res.getString("projNotOpen"));
        }
        // The wrapper switches to the registered instance and takes its lock state from it.
        project = p;
        setApiProjectOpenMembers();
    }

    /**
     * Gets the list of resource requests for this Project.
     *
     * @return List of resource requests.
     * @throws PSException if the project is not open or not in resource request mode.
     */
    public List getResourceRequestList() throws PSException {
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be1"), res.getString("request")));
        }
        // Resource request mode 0 means requests are not used for this project.
        if (project.getResourceRequestMode() == 0) {
            throw new PSException(res.getString("ResReqModeError"));
        }
        if (resourceRequestList == null) {
            try {
                resourceRequestList = new ResourceRequest.ResourceRequestList(project);
            } catch (Throwable t) {
                throw PSException.wrap(this, t);
            }
        }
        return resourceRequestList;
    }

    /**
     * Return the list of issues associated with this project.
     *
     * @return List of Issue objects for this project.
     */
    public List getIssues()
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        // An empty project has to be cached first so that
        // its issues can be read from the database
        if(isEmptyProject()) {
            project.setSessionInfo(project.getInternalId(), project.getVersion());
            project.openSkeletonAnywhere();
        }

        // Issues and documents are only reachable for projects that have been published at least
        // once.
        if(!mostLikelyHasPublishedProject(project)){
            throw new PSException(res.getString("The_project_must_be_published_issue"));
        }

        List wrappedIssues = null;
        List issues = null;

        try {
            // Issues are looked up by internal project id only. The zeros leave the other filters
            // open, and an issue id of 0 means all issues.
            issues = IssueObject.findIssues( this.project.getInternalId(), 0, 0, 0);
            wrappedIssues = new ArrayList(issues.size());

            for (Iterator i = issues.iterator(); i.hasNext(); ) {
                IssueObject issue = (IssueObject) i.next();

                issue.resolveReferences( Util.getSandbox() );
                issue.setProject( project.getSlot(0) );
                wrappedIssues.add( new Issue(issue) );
            }
        } catch(Throwable e) {
             throw PSException.wrap(null, e);
        }
        return wrappedIssues;
    }
    /**
     * Return the issue object with the given id
     *
     * @param id internal id of the issue to find
     * @return the Issue Object representation, or null if not found or the id is not a number.
     */
    public Issue getIssue( String id)
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        // An empty project has to be cached first so that
        // its issues can be read from the database
        if(isEmptyProject()) {
            project.setSessionInfo(project.getInternalId(), project.getVersion());
            project.openSkeletonAnywhere();
        }

        if(!mostLikelyHasPublishedProject(project)){
            throw new PSException(res.getString("The_project_must_be_published_issue"));
        }

        Issue domainIssue = null;
        List issues = null;
        long issueID = 0;

        try {
            issueID = new Long( id ).longValue();
        } catch(NumberFormatException e) {
            return null;
        }

        try {
            issues = IssueObject.findIssues( this.project.getInternalId(), 0, 0, issueID);
            // Anything other than exactly one match returns null.
            if ( issues.size() == 1 ) {
                IssueObject issue = (IssueObject) issues.get(0);
                issue.resolveReferences( Util.getSandbox() );
                issue.setProject( project.getSlot(0) );
                domainIssue = new Issue(issue);
            }
        } catch(Throwable e) {
             throw PSException.wrap(null, e);
        }
        return domainIssue;
    }

    /**
     * Return the list of documents associated with this Project.
     *
     * @return List of Document objects for this project.
     */
    public List getDocuments()
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        // An empty project has to be cached first so that
        // its documents can be read from the database
        if(isEmptyProject()) {
            project.setSessionInfo(project.getInternalId(), project.getVersion());
            project.openSkeletonAnywhere();
        }

        if(!mostLikelyHasPublishedProject(project)){
            throw new PSException(res.getString("The_project_must_be_published_issue"));
        }

        List wrappedDocs = null;
        List docs = null;

        try {
            docs = loadDocumentList(null);
            wrappedDocs = new ArrayList(docs.size());
            for (Iterator i = docs.iterator(); i.hasNext(); ) {
                ForumFile doc = (ForumFile) i.next();
                doc.loadReferences( Util.getSandbox() );
                doc.setProject( project.getSlot(0) );
                wrappedDocs.add( new Document( doc ) );
            }
        } catch(Throwable e) {
             throw PSException.wrap(null, e);
        }

        return wrappedDocs;
    }
    /**
     * Return the document object with the given ID
     *
     * @param id version key of the document to find
     * @return the Document Object representation, or null if not found or the id is not a number.
     */
    public Document getDocument( String id)
        throws AccessException, PSException
    {
        AbstractSession.checkLoginStatus(this);
        // An empty project has to be cached first so that
        // its documents can be read from the database
        if(isEmptyProject()) {
            project.setSessionInfo(project.getInternalId(), project.getVersion());
            project.openSkeletonAnywhere();
        }

        if(!mostLikelyHasPublishedProject(project)){
            throw new PSException(res.getString("The_project_must_be_published_doc"));
        }

        Document document = null;
        List docs = null;

        try {
           long dID = 0;
           // The id is only parsed to make sure it is numeric. The original string is what goes
           // into the query.
           try {
            dID = new Long( id ).longValue();
           } catch(NumberFormatException e) {
               return null;
           }
            docs = loadDocumentList(id);
            if ( docs.size() == 1 ) {
                ForumFile doc = (ForumFile) docs.get(0);
                doc.loadReferences( Util.getSandbox() );
                doc.setProject( project.getSlot(0) );
                document = new Document( doc );
            }
        } catch(Throwable e) {
             throw PSException.wrap(null, e);
        }

        return document;
    }

   /**
    * Returns the WorkFlowActions available for this Project.
    */
    public List getWorkFlowActions() {
        WorkFlowNode currentNode =  project.getWorkFlowNode(sandbox);
        List lst = new ArrayList();

        if (currentNode != null) {
            for (com.selsaza.psnext.workflow.WorkFlowAction a :  (LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction>)currentNode.getActions()) {
                lst.add(new WorkFlowAction(a));
            }
        }
        return lst;
    }

    /**
     * Performs the given action against this project if it is allowed to.
     * If multiple actions are allowed with the same name then all of them are performed.
     * The action must be retrieved from the {@link #getWorkFlowActions()} method first and then the project must be locked.
     *
     *@param act - representing the action to be performed.
     *
     * @throws PSException - if the action could not be performed
     */
    public void performAction(WorkFlowAction act) throws LockException, PSException {
        if (!fullyPopulated) {
            throw new PSException(MessageFormat.format(res.getString("The_project_must_first_be2"), "performAction"));
        }
        if (!project.isLockedByCurrentUser()) {
            throw new LockException(this,project.getInternalLock());
        }
        boolean actionPerformed = false;
        com.selsaza.psnext.workflow.WorkFlowAction actionToPerform = act.getAction();
        for (com.selsaza.psnext.workflow.WorkFlowAction action :
                (LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction>)project.getWorkFlowNode(sandbox).getActions()) {
            // Every workflow action whose name matches, ignoring case, is performed, not just the
            // first one.
            if (action.getName().equalsIgnoreCase(actionToPerform.getName())) {
                project.performAction(sandbox, action.getActionIndex());
                actionPerformed = true;
            }
        }
        if (!actionPerformed) {
            throw new PSException(res.getString("invalidAction"));
        }

    }

    //returns a where clause to use for opening or locking a project.
    private String getOpenCriteria() {
        DBMetaData metaData = Client.getDatabase().getMetaData();
        String where = null;
        // An internal id below 1 means the project is not stored yet, so it is found by version,
        // active flag and any non-empty name or id.
        if (project.getInternalId() < 1) {
            //ID + version
            where  = "WHERE " + ProjectTableDef.versionCol.getFullName(metaData) +
                " = " + project.getVersion() +
                " AND "+ ProjectTableDef.activeCol.getFullName(metaData)+" = '1'";
            if (project.getName() != null && project.getName().length() > 0) {
                where += " AND " + ProjectTableDef.nameCol.getFullName(metaData) +
                         " = " + PersistentObject.jdbcQuote(project.getName());
            }
            if (project.getId() != null && project.getId().length() > 0) {
                where += " AND " + ProjectTableDef.idCol.getFullName(metaData) +
                         " = " + PersistentObject.jdbcQuote(project.getId());
            }
        } else {
            //Internal ID + version
            where = com.selsaza.psnext.projectplanner.Project.buildWhereByInternalId(metaData,
                    project.getInternalId(),  project.getVersion(), true);
        }
        return where;
    }

    private List populateProjAndBuildListForDeActivate() throws PSException {
        List pbl = new ArrayList(1);
        try {

            ProjectOpenSave pos = null;
            // Without an internal id, the one matching stored project is loaded and its basic data
            // copied into this wrapper before the processing entry is built.
            if (project.getInternalId() < 0) {
                //If no internal ID is set then populate other data members of "this"
                DBMetaData metaData = Client.getDatabase().getMetaData();

                String where = "WHERE " + ProjectTableDef.versionCol.getFullName(metaData) +
                " = " + project.getVersion();

                if (project.getName() != null && project.getName().length() > 0) {
                    where += " AND " + ProjectTableDef.nameCol.getFullName(metaData) +
                                 " = " + PersistentObject.jdbcQuote(project.getName());
                }
                if (project.getId() != null && project.getId().length() > 0) {
                    where += " AND " + ProjectTableDef.idCol.getFullName(metaData) +
                                 " = " + PersistentObject.jdbcQuote(project.getId());
                }
                //find the project in a remote select
                ServletConnection conn = PersistentObject.beginRemoteSelect(
                                                       Client.getSessionData(),
                                                       Client.getDatabase(),
                                                       BasicProject.class.getName(),
                                                       where,
                                                       false, null);
                BasicProject bp = (BasicProject)PersistentObject.getNextRemoteRecord(conn);
                boolean multiple = PersistentObject.getNextRemoteRecord(conn) != null;
                ArrayList errorList = PersistentObject.endRemoteSelect(conn);
                if (multiple) {
                    throw new PSException(this, res.getString("There_are_multiple_projects"));
                }
                if ( bp == null ) {
                    throw new PSException(this,res.getString("There_is_not_a_project_with"));
                }
                // copy to "this"
                copyBasicProjectInfo(bp);
                if (!errorList.isEmpty()) {
                    throw new PSException(this,res.getString("Got_ProjectOpenSave_select")+
                                     ServletError.errListToString(errorList, true, true));
                }
                pos = new ProjectOpenSave(2,bp);
            }
            else {
                pos = new ProjectOpenSave(project);
            }
            pbl.add(pos);
        } catch (Throwable t) {
            throw PSException.wrap(this, t, res.getString("Problem_creating_List_for"));
        }
        return pbl;
    }
    /**
     *  Common save method for save() and saveAs().
     *
     * @throws PSException if the project could not be saved.
     * Use getMessage to see the explicit reason.
     */
    private void save(boolean saveAs, int version)
    throws PSException
    {
        try {
            project.prepareSave();

            int saveAsFlag = saveAs ? 1 : 0;
            // When validation fails, nothing is saved and no error is raised.
            if (SaveAction.validateForSave(project))  {
                //Finally save to the appropriate table.
                if (!project.saveDefault(version,Rights.defaultRightsSet,saveAsFlag)) {
                    // force flush, could be locked, other critical error
                    project.getDelayedSave().resetState(false);
                    throw new PSException(MessageFormat.format(res.getString("not_saved_"),this.toString()));
                }
                // - unsets tag to recreate calculations
                project.setRefreshing(false);
                // the resource request list is rebuilt on next access
                resourceRequestList = null;
            }
        }
        catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }
    /**
     * Opens a project using the passed loader and registers it in the sandbox.
     *
     * @param loader the loader used to fetch the project.
     * @param changeContextToProject passed on to the project loading.
     * @param threaded whether the threaded loading is used
     */
    private void open(
        PersistentObjectLoader loader,
        boolean changeContextToProject, boolean threaded)
    throws PSException
    {
        try {
            // do not load an already open project twice
            if (StaticContainer.getInstance().readOnlyMode) {
                // In read-only mode an id already in the registry is refused, so the same project
                // is never loaded into the sandbox twice.
                if ( sandbox.getProjectRegistry().isOpen(project.getId()) ) {
                    throw new PSException(res.getString("ProjAlreadyLoadedMsg"));
                }
            }
            List list;
            if (threaded)
                list = com.selsaza.psnext.projectplanner.Project.threadedLoadList(loader, changeContextToProject, true);
            else
                list = com.selsaza.psnext.projectplanner.Project.loadList(loader, changeContextToProject, true);

            if (list == null || list.size() == 0) {
                throw new PSException(res.getString("The_project_was_not_opened_n"));
            }
            // When more than one project matches, every loaded copy is unlocked first, so a failed
            // open leaves no stray locks before the exception is thrown.
            if (list.size() > 1) {
                // unlock the projects
                for (com.selsaza.psnext.projectplanner.Project p : (List<com.selsaza.psnext.projectplanner.Project>)list) {
                    p.unlockForCurrentUser();
                }
                throw new PSException(res.getString("There_is_more_than_one_project"));
            }

            // The project held before loading is unregistered here, and the loaded project is
            // registered further down. The wrapper field is replaced in between, so the
            // order of these steps matters.
            sandbox.getProjectRegistry().unregister(project);
            // project closed event
            sandbox.getEventRecorder().fireEvent(this, 104);

            project = (com.selsaza.psnext.projectplanner.Project)list.get(0);
            // loadSelf returning false is reported as an access failure, and the message includes
            // this project's text form.
            if (!project.loadSelf(Util.getSandbox(),loader.isLoaded(),1)) {
                throw new AccessException(this,res.getString("The_logged_in_user_does_not")+this,null);
            }
            project.setSuspended(false);
            sandbox.getProjectRegistry().register(project);
            // Slot 1 holds the open project and slot 2 its first task. Both are overwritten on
            // every open.
            sandbox.setSlot(1, project);
            sandbox.setSlot(2, project.getFirstTask());
            // project opened event
            sandbox.getEventRecorder().fireEvent(this, 102);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }


    // implementation of abstract method from Wrapper:

    /** {@inheritDoc} */
    @Override
    public boolean changesCriticalPath() { return true; }

    /** {@inheritDoc} */
    @Override
    public com.selsaza.psnext.projectplanner.Project getCriticalPathProvider() {
        if (! fullyPopulated) {
            return null;
        }
        return project;
    }

    @Override
    public String getID() {
        return project.getId();
    }
    @Override
    public FieldDataProvider getFieldDataProvider() {
        return project;
    }
    public String getUniqueTaskId() {
        return project.getUniqueTaskId();
    }

    /** Returns the wrapped project */
    @Override
    public Object getWrappedObject() {
        return project;
    }

    /** Returns the tab id of the project planner */
    public long getTabID() { return 4L; }

    private void setApiProjectOpenMembers() {
        fullyPopulated = true;
        emptyProject = false;
        // Opening always sets active. The lock flag mirrors the current user's hold on the
        // project.
        active = true;
        if (project.isLockedByCurrentUser()) {
            locked = true;
        } else {
            locked = false;
        }
    }

    /**
    *  <p>Loads one or all documents defined on a project.</p>
    *
    *  @param fileKey  Version key of the file to optionally load. If this is passed as null
    *                  then all files for the project will be fetched.
    */
    private List loadDocumentList( String fileKey)
        throws PSException
    {
        List docs = null;
        try {
            DBMetaData metaData = Client.getDatabase().getMetaData();

            String where;
            StringBuffer sb = new StringBuffer();

            sb.append( "WHERE " +
                ForumFileTable.posterId.getFullName(metaData) + " = " +
                PersonTable.internalId.getFullName(metaData) );

            sb.append( " AND (" +
                ForumFileTable.internalId.getFullName(metaData) + " = " +
                ForumFileVersionTable.fileId.getFullName(metaData) + ")" );

            sb.append( " AND (" +
                ForumFileTable.currentVersion.getFullName(metaData) + " = " +
                ForumFileVersionTable.internalId.getFullName(metaData) + ")" );

            sb.append( " AND (" +
                ForumFileTable.projectId.getFullName(metaData) + " = " +
                Long.toString( project.getInternalId() ) + ")" );

            sb.append( " AND (" +
                ForumFileTable.deletedColumn.getFullName(metaData) + " = 0)" );

            // With a key given, the selection narrows to that one version key. With null, all
            // non-deleted files of the project are returned.
            if( fileKey != null) {
                sb.append( " AND " + ForumFileTable.currentVersion.getFullName(metaData) + " = " + fileKey);
            }
            where = sb.toString();

            ServletConnection sql = PersistentObject.beginRemoteSelect( Client.getSessionData(), Client.getDatabase(), "com.selsaza.psnext.collaboration.ForumFile", where,  null);

            ArrayList errorList;
            try {
                docs = (ArrayList)PersistentObject.getRemoteSelectList( sql );
            } finally {
                errorList = PersistentObject.endRemoteSelect( sql );
            }

            if( !errorList.isEmpty() )
            {
                throw new PSException( "Got ForumFile select warnings:" +
                    ServletError.errListToString( errorList, true, true ) );
            }
            return docs;
        } catch (Throwable t) {
            throw new PSException(t);
        }
    }
    /**
     * check if a project has a published version
     * @param project com.selsaza.psnext.projectplanner.Project
     * @return true if the project has a published version
     */
    public static boolean mostLikelyHasPublishedProject(com.selsaza.psnext.projectplanner.Project project) {
        // A published project is assumed to exist as published. Any other version relies on its
        // published count.
        if(project.getVersion() != VERSION_PUBLISHED){
            if(project.getPublishedCount() > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    public boolean isEmptyProject() {
        return emptyProject;
    }
}
