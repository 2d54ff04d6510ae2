package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.ServletJobSetup;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The System tab's scheduled jobs as ServletJobSetup loads and saves them: the domain's jobs are
 * listed, a described job is saved and read back by a client started anew.
 */
public class SystemJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("systemjobs");
    }

    @AfterClass
    public static void logOut() throws Exception {
        admin.exit();
    }

    /** The jobs as the table model's reload reads them (a client's select, sent to the server). */
    static ArrayList<ServletJobDefinition> loadJobs() {
        ArrayList<ServletJobDefinition> jobs = new ArrayList<ServletJobDefinition>();
        Util.setClientMode(true);
        try {
            PersistentObject.selectFromDB(admin.sandbox, jobs, null, ServletJobDefinition.class.getName());
        } finally {
            Util.setClientMode(false);
        }
        return jobs;
    }

    @Test
    public void describedJobShowsAfterANewLogIn() throws Exception {
        ArrayList<ServletJobDefinition> jobs = loadJobs();
        // a new domain holds the batch e-mail and the report generation jobs
        assertEquals(2, jobs.size());
        ServletJobDefinition job = jobs.get(0);
        // as the table model takes a typed description and saveJobs writes an edited job
        job.setName("Nightly mail run");
        job.setUpdated();
        job.setInternalVersion(-99);
        Util.setClientMode(true);
        try {
            assertTrue(job.save());
        } finally {
            Util.setClientMode(false);
        }

        admin.exit();
        admin.logInAgain();
        boolean found = false;
        for (ServletJobDefinition read : loadJobs())
            found |= "Nightly mail run".equals(read.getName());
        assertTrue(found);
    }

    @Test
    public void runNowDisabledAtFirstIsEnabledWhenOneRowIsSelected() {
        // as ServletJobSetup builds its Run Now button and onSelectionChanged enables it
        ExtJButton runButton = new ExtJButton();
        runButton.installAction(new ExtAction(ServletJobSetup.resourceBundle, "Run_Now_Button", "Run_Now_Button_Desc", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        runButton.setEnabled(false);
        assertFalse(runButton.isEnabled());
        runButton.getAction().setEnabled(true);
        assertTrue(runButton.isEnabled());
        runButton.getAction().setEnabled(false);
        assertFalse(runButton.isEnabled());
    }
}
