package unnamed;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.selsaza.psnext.util.EventListeners;

import java.util.EventListener;
import java.util.EventObject;

import javax.swing.SwingWorker;

import org.fest.swing.core.Robot;

/**
 * Implements the {@link CommandSink} needed to run scripts.
 */
public class ScriptRunner implements CommandSink {
    private EventListeners listeners = new EventListeners();

    /**
     * This method implements the {@link CommandSink} interface.
     */
    @Override
    public void runCommand(final String script) throws Exception {
        // The script runs on a SwingWorker background thread, while done() runs on the event
        // thread to report the result.
        class CommandWorker extends SwingWorker {
            public String error;

            @Override
            public Object doInBackground() throws Exception {
                // A fresh robot is created for each run and cleaned up in finally; windows are
                // left open so the application under test stays usable.
                Robot robot = null;
                try {
                    robot = FilteredRobot.createRobot();
                    String prelude =
                        "import org.fest.swing.finder.*;\n"
                            + "import org.fest.swing.fixture.*;\n"
                            + "import org.fest.swing.core.*;\n"
                            + "import com.selsaza.psnext.fest.*;\n"
                            + "import com.selsaza.psnext.fest.matcher.*;\n"
                            + "import static com.selsaza.psnext.fest.Finder.*;\n"
                            + "import unnamed.*;\n"
                            + "import org.fest.swing.data.*;\n"
                            + "Finder.setRobot(robot);\n";

                    Interpreter bsh = new Interpreter();
                    // Strict Java mode makes BeanShell reject loosely typed code in the user's
                    // script.
                    bsh.setStrictJava(true);
                    bsh.set("robot", robot);
                    // The prelude imports the finder and fixture packages and binds Finder to this
                    // run's robot before the user script is evaluated.
                    bsh.eval(prelude);
                    bsh.eval(script);
                } catch (TargetError ex) {
                    ex.printStackTrace();
                    // TargetError is caught before EvalError, so an exception thrown inside the
                    // script reports its own text rather than the interpreter's wrapper.
                    error = ex.getTarget().toString();
                } catch (EvalError ex) {
                    ex.printStackTrace();
                    error = "Line number: " + Integer.toString(ex.getErrorLineNumber()) + '\n' + ex.getMessage();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                } finally {
                    if (robot != null) {
                        robot.cleanUpWithoutDisposingWindows();
                    }
                }
                return null;
            }

            @Override
            public void done() {
                // A null error means success; listeners receive it either way.
                fireOutput(error);
            }
        }
        (new CommandWorker()).execute();
    }

    /**
     * Registers a listener that is told when a script run finishes.
     *
     * @param listener the listener
     */
    public void addListener(ScriptListener listener) {
        listeners.add(ScriptListener.class, listener);
    }

    public void removeListener(ScriptListener listener) {
        listeners.remove(ScriptListener.class, listener);
    }

    public void fireOutput(String text) {
        // We pass this delegator instead of an event along to listeners in order to only instantiate the event one time.
        listeners.fireListeners(ScriptListener.class, new EventListeners.FireDelegator() {
            public ScriptEvent event = null;

            @Override
            public void fire(EventListener listener) {
                if (event == null) {
                    // The event is created lazily, so it is built only once and only if at least
                    // one listener exists.
                    event = new ScriptEvent(ScriptRunner.this, text);
                }
                ((ScriptListener)listener).onOutput(event);
            }
        });
    }

    /**
     * <code>ScriptListener</code> is told when a script run finishes.
     */
    public static interface ScriptListener extends EventListener {
        /**
         * Called when a script run finishes.
         *
         * @param ev event holding the error message, or {@code null} on success
         */
        public void onOutput(ScriptEvent ev);
    }

    public class ScriptEvent extends EventObject {
        public String text;

        public ScriptEvent(Object source, String text) {
            super(source);
            this.text = text;
        }
    }
}
