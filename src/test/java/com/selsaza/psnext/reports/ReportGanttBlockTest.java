package com.selsaza.psnext.reports;

import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGanttView;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GANTT block of a report, on the projects of ReportJobsTest (Bridge with its task Piers,
 * Tunnel with Bore), behind the licence check. Its Gantt view is a Swing view (its grid takes drops),
 * so it needs a display; the display is asked for before the log-in, which makes the client headless.
 */
public class ReportGanttBlockTest {

    static boolean headless;

    @BeforeClass
    public static void logIn() throws Throwable {
        headless = GraphicsEnvironment.isHeadless();
        ReportJobsTest.logIn();
    }

    @AfterClass
    public static void clientModeOff() {
        ReportJobsTest.clientModeOff();
    }

    /** Edit > Add GANTT Block, Design Mode off: the block's Gantt has a row (and its bar) for each project's task. */
    @Test
    public void aNewGanttBlockHasARowForEachProjectsTask() {
        Assume.assumeFalse(headless);
        ReportGantt gantt = new ReportGantt(ReportJobsTest.admin.sandbox);
        gantt.createPanel(ReportJobsTest.selectAllProjects(ReportJobsTest.admin.sandbox));
        TaskGanttView.FieldDataModel rows = gantt.ganttView.dataModel;
        List<String> names = new ArrayList<String>();
        for (int r = 0; r < rows.getNumRows(); r++)
            if (rows.getRowData(r) instanceof Task)
                names.add(((Task) rows.getRowData(r)).getName());
        assertTrue(names.toString(), names.contains("Piers") && names.contains("Bore"));
    }
}
