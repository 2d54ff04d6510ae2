/*
 * Drives Log Capture end to end through a logged-in client against a server started once for the
 * class. logIn imitates a restarted client: it logs in again, puts in a new InstanceManager and
 * turns client mode on, and it replaces the sandbox each time. The test defines two dated user
 * fields and saves them, then logs in again so they load. It then maps task Duration and project
 * Name into those fields and captures them for two new projects at their first task's start.
 * Finally it undoes and redoes the capture, saves both projects, logs in a third time and reopens
 * them by internal id to check the captured values persisted.
 */
package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.actions.LogCaptureAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Planner > Tools > Log Capture against an in-process server, behind the log-in (LoggedInClient):
 * a log preference copies the tasks' durations and the projects' names into dated user fields of
 * the open projects at the date given; Undo takes it back and the saved projects keep it after a
 * restart.
 */
public class LogCaptureJobsTest
{
    /**
     * Milliseconds in a calendar day, 86,400,000. The capture slot runs from the capture date to
     * one DAY later.
     */
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    /**
     * The client is shared by the whole class, but sandbox is replaced on every logIn. Any field
     * or project taken from an earlier sandbox must be fetched again afterwards.
     */
    static LoggedInClient admin;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        admin = LoggedInClient.start("logcapture");
    }

    /**
     * logIn leaves client mode on, so it is switched off after the class.
     */
    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /** a client logged in anew (a restarted client), as its frame starts it */
    Sandbox logIn() throws Exception
    {
        // Client mode is off while the login is redone and turns on only after the new instance
        // manager is in place.
        Util.setClientMode(false);
        admin.logInAgain();
        // The private instanceManager is replaced by reflection so that nothing from the earlier
        // log-in's instance manager carries over.
        java.lang.reflect.Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** System > Fields: a user field of the given type, dated, added to the provider's fields */
    void datedUserField(DefaultFieldListProvider provider, String name, FieldData type)
    {
        // The new field takes the provider's data-provider id and its next free id, and the given
        // FieldData decides the field's type, duration or string here.
        UserField field = UserField.create(provider.getFieldDataProviderId(), provider.nextId(), FieldDefinitionGrid.USER, type, 2,
                FieldDataOperator.getParentOperator());
        field.setDefaultText(name);
        provider.addField(field);
    }

    /** NewAction.execute, up to its dialog, with one task: its name and duration typed into the task grid */
    Project newProject(String name, String task, String duration) throws Exception
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        // The project is filed under PLANNER, the same instance id the capture, save and open
        // actions are built with below.
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        // Name and duration go in as text through the task fields inside one undo operation, so a
        // value such as "5" is parsed by the Duration field's own format.
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        Task t = new Task(sandbox, project);
        project.addTask(t);
        sandbox.getTaskFields().nameField.putData(sandbox, t, task, (Slot) null, (FieldFormat) null);
        sandbox.getTaskFields().durationField.putData(sandbox, t, duration, (Slot) null, (FieldFormat) null);
        sandbox.getUndoManager().endOperation();
        return project;
    }

    Task firstTask(Project project)
    {
        // The first task is the only one newProject adds.
        return (Task) project.getTaskList().get(0);
    }

    @Test
    public void logCaptureWritesTheOpenProjectsValuesAtTheDateGivenIsUndoneAndSaved() throws Exception
    {
        logIn();
        datedUserField((DefaultFieldListProvider) sandbox.getSampleTask(), "Duration log", new FieldDurationData(sandbox));
        datedUserField((DefaultFieldListProvider) sandbox.getSampleProject(), "Name log", new FieldStringData(sandbox));
        // the fields page's save
        sandbox.save(true);

        logIn();
        // The fields are fetched by name again because this log-in made a new sandbox, and the
        // saved definitions must reload from the server.
        Field durationLog = sandbox.getSampleTask().getFieldByName("Duration log");
        Field nameLog = sandbox.getSampleProject().getFieldByName("Name log");
        // System > Logs: the tasks' Duration and the projects' Name into them
        LogPreference girderLog = new LogPreference("Girder log", 1);
        LogPreference.LogItem durations = new LogPreference.LogItem();
        durations.setKeyField(sandbox.getTaskFields().durationField);
        durations.setValueField(durationLog);
        girderLog.addItem(durations);
        LogPreference.LogItem names = new LogPreference.LogItem();
        names.setKeyField(sandbox.getSampleProject().nameField);
        names.setValueField(nameLog);
        girderLog.addItem(names);

        Project bridge = newProject("Bridge", "Girder", "5");
        Project tower = newProject("Tower", "Mast", "3");
        Project[] projects = { bridge, tower };
        // the capture date: the day the projects start
        long date = firstTask(bridge).getStart();
        Slot day = new Slot(date, date + DAY);
        // This is the log field's value in the slot before capture, which the undo check compares
        // against.
        String before = durationLog.formatData(sandbox, firstTask(bridge), day, null, null);

        new LogCaptureAction(sandbox, PLANNER).onCapture(new Object[] { girderLog }, date);
        for (Project project : projects)
        {
            // The log field's value in the day's slot must match the task's current Duration,
            // formatted without a slot.
            assertEquals(sandbox.getTaskFields().durationField.formatData(sandbox, firstTask(project), null, null, null),
                    durationLog.formatData(sandbox, firstTask(project), day, null, null));
            assertEquals(project.getName(), nameLog.formatData(sandbox, project, day, null, null));
        }

        // Undo takes the capture back, Redo does it again
        sandbox.getUndoManager().undo();
        // After Undo, the slot reads as it did before the capture, and Redo restores the capture
        // so the saved projects carry it.
        assertEquals(before, durationLog.formatData(sandbox, firstTask(bridge), day, null, null));
        sandbox.getUndoManager().redo();

        // The internal ids are read only after each save, because the save assigns the stored ids
        // that the reopen looks up.
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++)
        {
            assertTrue(SaveAction.saveProject(projects[i], sandbox.getSession().getProjectMRUList(), false, PLANNER));
            ids[i] = projects[i].getInternalId();
        }

        // The third log-in imitates a restart, so both projects have to come back from the server,
        // not from memory.
        logIn();
        durationLog = sandbox.getSampleTask().getFieldByName("Duration log");
        nameLog = sandbox.getSampleProject().getFieldByName("Name log");
        // These are the project names the capture wrote into Name log.
        String[] captured = { "Bridge", "Tower" };
        for (int i = 0; i < 2; i++)
        {
            OpenAction open = new OpenAction(sandbox, false, PLANNER);
            // Each project is opened by the internal id its save returned and then looked up again
            // in the project manager.
            OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, ids[i], 1)));
            Project again = sandbox.getProjectManager().getOpenProject(ids[i], 1);
            assertEquals(sandbox.getTaskFields().durationField.formatData(sandbox, firstTask(again), null, null, null),
                    durationLog.formatData(sandbox, firstTask(again), day, null, null));
            assertEquals(captured[i], nameLog.formatData(sandbox, again, day, null, null));
        }
    }
}
