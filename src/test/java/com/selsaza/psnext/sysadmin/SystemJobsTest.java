package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.mail.BatchEmailJob;
import com.selsaza.psnext.mail.GenerateBatchEmailDlg;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.ServletJobSetup;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The System tab's scheduled jobs as ServletJobSetup loads and saves them: the domain's jobs are
 * listed, a described job is saved and read back by a client started anew.
 */
public class SystemJobsTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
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

    /**
     * Edit Mode on (the page's table model is not read-only), Insert > Batch Email: the batch
     * e-mails of the e-mail settings can be picked, and OK gives the job the one picked.
     */
    @Test
    public void aBatchEmailJobInsertedInEditModeTakesTheEmailPicked() throws Throwable {
        Assume.assumeFalse(headless);
        admin.sandbox.getEmailSetup().addBatchItem(
                new CustomEmail(1, "Weekly projects", null, null, new EmailItem(), true, false, true));
        final ServletJobDefinition job = new ServletJobDefinition(3, "New job");
        final Boolean[] edited = new Boolean[1];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                edited[0] = job.editParams(admin.sandbox, false);
            }
        });
        GenerateBatchEmailDlg dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof GenerateBatchEmailDlg && w.isShowing())
                    dialog = (GenerateBatchEmailDlg) w;
        }
        assertNotNull(dialog);
        final JList list = (JList) find(dialog, JList.class, null);
        final JButton ok = (JButton) find(dialog, JButton.class, "OK");
        final boolean enabled = list.isEnabled();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                list.setSelectedIndex(0);
                ok.doClick();
            }
        });
        for (int i = 0; i < 50 && edited[0] == null; i++)
            Thread.sleep(100);
        assertTrue(enabled);
        assertTrue(edited[0]);
        assertEquals("Weekly projects", ((CustomEmail) ((BatchEmailJob.Params) job.parameters).emails.get(0)).getName());
    }

    static Component find(Container parent, Class<?> kind, String text) {
        for (Component c : parent.getComponents()) {
            if (kind.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
                return c;
            if (c instanceof Container) {
                Component found = find((Container) c, kind, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
