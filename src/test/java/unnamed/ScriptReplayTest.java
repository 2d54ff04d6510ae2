package unnamed;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.URLCellEditor;
import com.selsaza.psnext.util.SingleInputDialog;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The recorder's script for a click on a dialog's OK button (the path ComponentEventRecorder's
 * ButtonRecorder builds), then its replay through ScriptRunner on a dialog of the program.
 */
public class ScriptReplayTest
{
    SingleInputDialog dialog;
    JFrame owner;

    @After
    public void tearDown() throws Exception
    {
        if (dialog != null)
            SwingUtilities.invokeAndWait(() -> { dialog.dispose(); owner.dispose(); });
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void recordedClickReplays() throws Exception
    {
        ComponentPath path = new ComponentPath();
        path.addStep(new NamedSelector("dlgSingleInput"));
        path.addStep(new ButtonSelector("OK"));
        path.addStep(new ButtonClick());
        String script = path.toString();
        assertEquals("dialog(\"dlgSingleInput\").button(\"OK\").click();", script);

        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        SwingUtilities.invokeAndWait(() -> {
            owner = new JFrame();
            dialog = new SingleInputDialog(owner, URLCellEditor.resourceBundle, "URL_definition",
                    "Input_a_URI_or_use_the_", "http://example.org/a");
        });
        // the dialog is modal: shown later on the event thread, it waits there for the replayed click
        SwingUtilities.invokeLater(() -> dialog.b(100, 100));
        while (!dialog.isShowing())
            Thread.sleep(20);
        final String[] result = { "none" };
        final CountDownLatch done = new CountDownLatch(1);
        ScriptRunner runner = new ScriptRunner();
        runner.addListener(ev -> { result[0] = ev.text; done.countDown(); });
        runner.runCommand(script);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNull(result[0]);
        assertTrue(dialog.confirmed);
        assertEquals("http://example.org/a", dialog.getValue());
    }
}
