package com.selsaza.psnext.util;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.ProgressStatusBar;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Base class for an interactive background thread. Derive from this class and override
 * the doWork() method with the code you want to run. If the request was made from within
 * the AWT thread, and the thread run time exceeds a certain limit use the progress dialog.
 * <p>
 * WorkerThreadManagers handle all sandboxing in a consistent manner: 1) While a
 * sandboxed thread runs, a new one is not forked off; nested requests run directly. 2)
 * Only one nesting level of WorkerThreadManagers (ie, the first within a given set
 * parent thread) will display a progress dialog (after a fixed amount of time).
 * <p>
 * Example usage: <code><pre>
 *     WorkerThreadManager saveThread = new WorkerThreadManager(1000)
 *     {
 *         public Object doWork(WorkerThreadManager manager)
 *         {
 *             saveChangeOrders();
 *             return null;
 *         }
 *     };
 *     saveThread.execute(true);
 * </pre></code>
 * <p>
 * The <code>doWork()</code> method should periodically check the status of the
 * <code>WorkerThreadManager</code> for user cancellation using the
 * <code>isCancelled()</code> method. The following code shows a typical example of how
 * this could be achieved within the middle of a long computation :
 * 
 * <pre>
 *             int progress = 0;
 *             for (int i = 0; i &lt; numRecords; i++)
 *             {
 *                 if (isCancelled())
 *                     break;
 *                 
 *                 progress++;
 *                 setProgress(progress, numRecords);
 *             }
 * </pre>
 */
public abstract class WorkerThreadManager
{
    /*
     * locale-specific strings for UI
     */
    public static final ResourceBundle resources = ExtResourceBundle.forBaseName("util.WorkerThreadManager");

    /** Whether or not to disable the manager */
    public boolean enabled = true;

    /** The progress (and/or cancellation) interface */
    private InteractiveInterface progressUi = null;

    /** The invoked worker */
    private SwingWorker worker = null;

    /** The thread result, set by the worker */
    private Object result = null;

    /** The timeout interval defined for this manager */
    private int timeout = 0;

    /** Whether thread has executed and finished its task */
    private boolean finished = false;

    /** Synchronization with the worker */
    private Semaphore semaphore = new Semaphore(0);

    /** First user parameter */
    private Object firstParam = null;

    /** Second user parameter */
    private Object secondParam = null;

    /** Third user parameter */
    private Object thirdParam = null;

    /** Title which appears on the progress dlg */
    private String progressTitle = "";

    /** Error occurred in thread */
    private boolean errorOccurred = false;

    /**
     * Whether the worker thread may be interrupted when the work is cancelled.
     */
    private boolean interruptible;

    /**
     * Enter a nested call; while nested, work runs directly on the calling thread.
     */
    public static void enterNestedCall()
    {
        // While retryCount is above zero, executeWithUi runs work directly on the calling thread
        // instead of forking a worker.
        StaticContainer.getCurrentContainer().retryCount++;
    }

    /**
     * Leave a nested call entered with <code>enterNestedCall()</code>.
     */
    public static void exitNestedCall()
    {
        // Each exit must pair with one enterNestedCall; an extra exit drives the count below zero,
        // which the executeWithUi check treats like no nesting.
        StaticContainer.getCurrentContainer().retryCount--;
    }

    /**
     * Change the tag determining whether thread is complete or not
     * 
     * @param value
     *            New finished tag value
     */
    public void setFinished(boolean value)
    {
        finished = value;
    }

    /**
     * Determine if thread has executed and finished its task
     * 
     * @return <code>true</code> if task finished, <code>false</code> otherwise
     */
    private boolean isFinished()
    {
        return finished;
    }

    /**
     * Cleanup after the full sandboxed thread is complete (there need be only one such
     * thread). This is invoked by the worker through <code>finishThread()</code>.
     * 
     * @param lockCount
     *            Nesting count when the worker was started
     */
    private void finishTopThread(int lockCount)
    {
        // The progress display is closed only when the nesting count still equals the count
        // captured when this worker was forked, so a nested manager's worker does not close the
        // outer display.
        if (StaticContainer.getCurrentContainer().lockCount == lockCount)
        {
            if (enabled && (progressUi != null))
                progressUi.close();
            else
                Verify.check(false, "Thread finish should only be called from the top thread.");
        }
    }

    /**
     * Determine if an error is pending or the user has cancelled. Invokes the worker
     * thread's <code>cancel()</code> method if either condition holds.
     */
    private void handleCancellation()
    {
        if (enabled)
        {
            // A pending error takes precedence over the user's cancel request, and it also sets
            // errorOccurred so that isCancelled reports true from then on.
            if (ErrorProcessing.hasPendingErrors())
            {
                // Ensure cancellation of doWork() because error has occurred.
                errorOccurred = true;
                if (worker != null)
                    worker.cancel(interruptible);
            }
            else if (!isFinished())
            {
                if (progressUi != null)
                {
                    progressUi.refresh();
                    if (progressUi.isCancelRequested() && (worker != null))
                        worker.cancel(interruptible);
                }
            }
        }
    }

    /**
     * Create a manager with a specified interval before a progress bar is displayed. If
     * the task completes before this interval, there is no status display, and the task
     * completes synchronously. Otherwise a dialog is shown.
     * 
     * @param timeoutInterval
     *            Interval in milliseconds before a long thread shows a progress bar
     */
    public WorkerThreadManager(int timeoutInterval)
    {
        timeout = timeoutInterval;
    }

    /**
     * Create a manager with a specified interval before a progress bar is displayed and
     * three unspecified parameters. If the task completes before this interval, there is
     * no status display, and the task completes synchronously.
     * 
     * @param timeoutInterval
     *            Interval in milliseconds before a long thread shows a progress bar
     * @param user1
     *            First user parameter (meaning is class-specific)
     * @param user2
     *            Second user parameter (meaning is class-specific)
     * @param user3
     *            Third user parameter (meaning is class-specific)
     */
    public WorkerThreadManager(int timeoutInterval, Object user1, Object user2, Object user3)
    {
        timeout = timeoutInterval;
        firstParam = user1;
        secondParam = user2;
        thirdParam = user3;
    }

    /**
     * Create a manager with a specified interval before a progress bar is displayed and
     * three unspecified parameters. If the task completes before this interval, there is
     * no status display, and the task completes synchronously.
     * 
     * @param timeoutInterval
     *            Interval in milliseconds before a long thread shows a progress bar
     * @param user1
     *            First user parameter (meaning is class-specific)
     * @param user2
     *            Second user parameter (meaning is class-specific)
     * @param user3
     *            Third user parameter (meaning is class-specific)
     * @param s
     *            Progress title
     */
    public WorkerThreadManager(final int timeoutInterval, Object user1, Object user2, Object user3, String s)
    {
        this(timeoutInterval, user1, user2, user3);
        progressTitle = s;
    }

    /**
     * Fetch the thread's first user parameter.
     * 
     * @return The value as set by the constructor
     */
    public Object getFirstParam()
    {
        return firstParam;
    }

    /**
     * Fetch the thread's second user parameter.
     * 
     * @return The value as set by the constructor
     */
    public Object getSecondParam()
    {
        return secondParam;
    }

    /**
     * Fetch the thread's third user parameter.
     * 
     * @return The value as set by the constructor
     */
    public Object getThirdParam()
    {
        return thirdParam;
    }

    /**
     * Override this method to contain the code to be run.
     * 
     * @param manager
     *            This <code>WorkerThreadManager</code> instance
     * @return An user object optionally returned by the worker. Can be null.
     */
    public abstract Object doWork(WorkerThreadManager manager);

    /**
     * Execute the worker's <code>doWork()</code> method.
     * 
     * @return Result of <code>doWork()</code>
     */
    private Object runWork()
    {
        // finished is set only after doWork returns normally; if doWork throws, it stays false.
        Object result = doWork(this);
        setFinished(true);
        return result;
    }

    /**
     * Start the thread and execute it, assuming it's not interruptible.
     */
    public void executeDefault()
    {
        execute(false);
    }

    /**
     * Start the thread and execute it. Uses the status bar if there is one, otherwise a
     * progress dialog.
     * 
     * @param _interruptible
     *            If <code>true</code>, the thread can be safely interrupted
     */
    public void execute(boolean _interruptible)
    {
        executeWithDialog(_interruptible, false);
    }

    /**
     * Start the thread and execute it.
     * 
     * @param _interruptible
     *            If <code>true</code>, the thread can be safely interrupted
     * @param ownerDlg
     *            Indicates whether the manager uses its own progress dialog
     */
    public void executeWithDialog(boolean _interruptible, boolean ownerDlg)
    {
        // When ownerDlg is false, no display is passed, and executeWithUi picks the status bar or
        // falls back to a new dialog.
        WorkerProgressDialog progressDlg = ownerDlg ? new WorkerProgressDialog() : null;
        executeWithUi(_interruptible, progressDlg);
    }

    /**
     * Start the thread and execute it. Without a given progress display, the status bar
     * is used if there is one, otherwise a progress dialog.
     * 
     * @param _interruptible
     *            If <code>true</code>, the thread can be safely interrupted
     * @param progressDlg
     *            The progress dialog to use for this instance, can be null
     */
    public void executeWithUi(boolean _interruptible, InteractiveInterface progressDlg)
    {
        /*
         * Want to see if the thread action should be performed immediately, or if a
         * progress dialog should be shown.
         */
        if ((StaticContainer.getCurrentContainer().sandboxed) || !enabled || !Util.isClient()
                || (!((Util.getRunContext() == null) || Util.getRunContext().allowBackgroundThreads))
                || !SwingUtilities.isEventDispatchThread() || (StaticContainer.getCurrentContainer().retryCount > 0))
        {
            /*
             * An interrupted thread starts no further work.
             */
            if (Thread.currentThread().isInterrupted())
                return;

            // Disable further sandbox requests
            enabled = false;

            /*
             * Remember the status message to restore it afterwards
             */
            String tmpCurLocale = StaticContainer.getCurrentContainer().currentLocale;

            // The wait cursor is pushed only when there is a main window, and the same test guards
            // the pop, so pushes and pops stay paired.
            boolean setWaitCursor = Util.isInteractive()
                    || Util.areDialogsEnabled();
            try
            {
                if (setWaitCursor && (Util.getMainWindow() != null))
                    CursorMgr.pushCursorState(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), Util.getMainWindow());
                // This runs synchronously on the calling thread; result is overwritten even when
                // doWork returns null.
                result = runWork();
            }
            finally
            {
                if (setWaitCursor && (Util.getMainWindow() != null))
                    CursorMgr.popCursorState(Util.getMainWindow());
                // This restores the status message that was current before the work, since doWork
                // may have changed it through setStatusMessage.
                setStatusMessage(tmpCurLocale);
            }
            return;
        }

        // interruptible is set only on the forked path, because it is read only when cancelling
        // the worker.
        interruptible = _interruptible;

        // Set up exception-safe background thread
        StaticContainer.getCurrentContainer().sandboxed = true;
        // The worker captures this incremented count as startCount, and finishTopThread compares
        // against it. The count is never decremented in the code here.
        StaticContainer.getCurrentContainer().lockCount++;

        try
        {
            // Start background thread
            progressUi = progressDlg;
            // The status bar and the dialog both wait for the full timeout before the progress UI
            // takes over.
            int wakeupTimeout = timeout;
            if (progressUi == null)
            {
                // See if there's a status bar
                progressUi = ProgressStatusBar.getActiveInstance();
                if (progressUi == null)
                {
                    // Fall back to a progress dialog
                    progressUi = new WorkerProgressDialog();
                    wakeupTimeout = timeout;
                }
            }

            // Set the title
            progressUi.setMessage(progressTitle);

            // The semaphore is released by the worker, so acquire returns early when a short task
            // finishes before the timeout.
            worker = new SwingWorker(semaphore)
            {
                // Nesting count when this thread was forked off
                public final int startCount = StaticContainer.getCurrentContainer().lockCount;

                @Override
                public Object doInBackground()
                {
                    // doInBackground runs off the event thread, so doWork must not touch Swing
                    // components directly; setStatusMessage and setProgress go through invokeLater
                    // for that reason.
                    return invokeWork(WorkerThreadManager.this);
                }

                @Override
                public void done()
                {
                    finishThread(WorkerThreadManager.this, startCount);
                }
            };
            worker.execute();

            // Wait for worker to invoke its release
            boolean setWaitCursor = Util.isInteractive()
                    || Util.areDialogsEnabled();
            try
            {
                if (setWaitCursor && (Util.getMainWindow() != null))
                    CursorMgr.pushCursorState(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), Util.getMainWindow());

                // This blocks the event thread for at most wakeupTimeout milliseconds. A timeout
                // or an interrupt both simply continue to the cancellation check.
                semaphore.acquire(wakeupTimeout);
            }
            catch (InterruptedException ie)
            {
                // Okay, just show progress dialog
            }
            finally
            {
                if (setWaitCursor && (Util.getMainWindow() != null))
                    CursorMgr.popCursorState(Util.getMainWindow());
            }
            handleCancellation();

            // worker.get() is called twice; a null result leaves the earlier value of result
            // untouched.
            if (worker.get() != null)
                // Keep the worker's result
                result = worker.get();
        }
        finally
        {
            // sandboxed is cleared even when the setup or the wait throws, so later requests are
            // not forced onto the direct path.
            worker = null;
            StaticContainer.getCurrentContainer().sandboxed = false;
            // This overwrites the status message with the completion text on every forked run,
            // whatever doWork last set.
            setStatusMessage(resources.getString("ThreadCompleteMessage"));
        }
    }

    /**
     * Use to determine if the user has cancelled. If so, the <code>doWork()</code>
     * should finalize work and terminate (return).
     * 
     * @return <code>true</code> if the user has cancelled this thread or an error
     *         occurred, <code>false</code> otherwise
     */
    public boolean isCancelled()
    {
        // The direct path sets enabled to false, so there cancellation is judged only by the
        // thread's interrupt flag.
        if (enabled && (progressUi != null))
            return progressUi.isCancelRequested() || errorOccurred;
        return Thread.currentThread().isInterrupted();
    }

    /** After the work ran: whether it was cancelled by the user or by an error. */
    public boolean wasInterrupted()
    {
        return isCancelled();
    }

    public boolean wasCancelled()
    {
        return isCancelled();
    }

    /**
     * Obtain whatever was returned from the <code>doWork()</code> method.
     * 
     * @return The result of <code>doWork()</code>, or <code>null</code>
     */
    public Object getResult()
    {
        return result;
    }

    public void setMessage(String message)
    {
        setStatusMessage(message);
    }

    /**
     * Update the status message indicating what's happening. This is also shown on the
     * progress display, if there is one.
     * 
     * @param message
     *            Visual indication of what this thread is doing
     */
    public void setStatusMessage(String message)
    {
        StaticContainer.getCurrentContainer().currentLocale = message;
        if (progressUi != null)
        {
            // Update progress dialog (if it's up)
            final String status = new String(message);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // This reads progressUi at run time, which may be a different display than the
                    // one present when the update was queued.
                    getProgressUi(WorkerThreadManager.this).setDetail(status);
                }
            });
        }
    }

    /**
     * Update the progress, between the specified range. If not interested in the
     * progress, or setProgress isn't called, then just call <code>isCancelled()</code>
     * which does the polling.
     * 
     * @param current
     *            An integer greater than zero but less than <code>max</code>
     * @param max
     *            An integer greater than zero
     */
    public void setProgress(final int current, final int max)
    {
        if (progressUi != null)
        {
            // Update progress dialog (if it's up)
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // Updates are queued in call order on the event thread; for example,
                    // setProgress(5, 10) followed by setProgress(6, 10) shows 6 of 10.
                    getProgressUi(WorkerThreadManager.this).setProgress(current, max);
                }
            });
        }
    }

    /**
     * Interface for processing each record during a remote select
     */
    public interface ListLoadProcessor
    {
        /**
         * Process each record as its returned
         * 
         * @param obj
         *            The record returned by the select
         */
        public void processRecord(PersistentObject obj);

        /**
         * Get the results of the select
         * 
         * @return The list of results built from the processed records
         */
        public ArrayList getResults();
    }

    /**
     * Simple class for loading selected records into a list
     */
    public static class SimpleListLoadProcessor implements ListLoadProcessor
    {
        /** The list of records read in */
        private ArrayList records = new ArrayList();

        public void processRecord(PersistentObject obj)
        {
            records.add(obj);
        }

        public ArrayList getResults()
        {
            return records;
        }
    }

    /**
     * loadRecords on the current client session: the objects of the class, selected by the
     * where clause.
     */
    public static DBResult loadObjects(String className, String where, String message, int timeout)
    {
        return loadRecords(Util.getClientSession(), className, where, message, timeout);
    }

    /**
     * Convenience method that loads records asynchronously. A progress display is shown
     * if the load takes longer than the timeout. Any errors or server warnings are
     * displayed to the user, and the cancelled tag is set to <code>true</code>.
     * 
     * @param session
     *            The session on which to load the records
     * @param table
     *            Table name
     * @param tags
     *            List of tag names
     * @param message
     *            Status message shown while loading
     * @param timeout
     *            Interval in milliseconds before a long thread shows a progress bar
     * @return Results passed back on load thread exit
     * 
     * @see PersistentObject#beginRemoteSelect
     */
    public static DBResult loadRecords(ClientSession session, String table, String tags, String message, int timeout)
    {
        return loadRecordsIntoList(session, table, tags, message, timeout, null);
    }

    /**
     * Convenience method that loads records asynchronously. A progress display is shown
     * if the load takes longer than the timeout. Any errors or server warnings are
     * displayed to the user, and the cancelled tag is set to <code>true</code>.
     * 
     * @param session
     *            The session on which to load the records
     * @param table
     *            Table name
     * @param tags
     *            List of tag names
     * @param message
     *            Status message shown while loading
     * @param timeout
     *            Interval in milliseconds before a long thread shows a progress bar
     * @param list
     *            List passed on to the remote select, can be <code>null</code>
     * @return Results passed back on load thread exit
     * 
     * @see PersistentObject#beginRemoteSelect
     */
    public static DBResult loadRecordsIntoList(ClientSession session, String table, String tags, String message, int timeout, List list)
    {
        return loadRecordsWithProcessor(session, table, tags, message, timeout, list, new SimpleListLoadProcessor());
    }

    /**
     * Convenience method that loads records asynchronously. A progress display is shown
     * if the load takes longer than the timeout. Any errors or server warnings are
     * displayed to the user, and the cancelled tag is set to <code>true</code>.
     * 
     * @param session
     *            The session on which to load the records
     * @param table
     *            Table name
     * @param tags
     *            List of tag names
     * @param message
     *            Status message shown while loading
     * @param timeout
     *            Interval in milliseconds before a long thread shows a progress bar
     * @param list
     *            List passed on to the remote select, can be <code>null</code>
     * @param processor
     *            Processes each returned record and builds the results
     * @return Results passed back on load thread exit. This includes the processed
     *         records, and flags for cancellation and errors
     * 
     * @see PersistentObject#beginRemoteSelect
     */
    public static DBResult loadRecordsWithProcessor(ClientSession session, String table, String tags, String message, int timeout,
            List list, final ListLoadProcessor processor)
    {
        ArrayList objList = new ArrayList();

        DBResult dbResult = new DBResult();
        /*
         * Parameters handed to the worker thread.
         */
        class RemoteSelectParams {
            public ClientSession session;
            public String tags;
            public String table;
            public String message;
            public List list;

            public RemoteSelectParams(ClientSession s, String t, String tb, String m, List l)
            {
                session = s;
                tags = t;
                table = tb;
                message = m;
                list = l;
            }
        }
        
        /*
         * Perform remote thread.
         */
        WorkerThreadManager worker = new WorkerThreadManager(timeout, new RemoteSelectParams(session, tags, table, message, list), null,
                null)
        {
            @Override
            public Object doWork(WorkerThreadManager manager)
            {
                DBWorkerStatus dbWorkerStatus = new DBWorkerStatus();
                RemoteSelectParams remSelectParams = (RemoteSelectParams) manager.getFirstParam();

                try
                {
                    manager.setStatusMessage(remSelectParams.message);

                    // Records are streamed one at a time into the processor, so on failure data
                    // stays unset while any partially processed records remain inside the
                    // processor.
                    ServletConnection sConn = PersistentObject.beginRemoteSelect(remSelectParams.session.getSessionData(),
                            remSelectParams.session.getDBReqHeader(), remSelectParams.table, remSelectParams.tags, remSelectParams.list);

                    PersistentObject obj;
                    while ((obj = PersistentObject.getNextRemoteRecord(sConn)) != null)
                        processor.processRecord(obj);

                    dbWorkerStatus.data = processor.getResults();
                    // Server warnings come back from endRemoteSelect; any exception skips this
                    // call and is recorded in failure instead.
                    dbWorkerStatus.errors = PersistentObject.endRemoteSelect(sConn);
                }
                catch (Throwable ex)
                {
                    dbWorkerStatus.failure = ex;
                }

                return dbWorkerStatus;
            }
        };

        worker.executeDefault();

        /*
         * The Worker Thread is complete, we now check for any errors, or return the
         * loaded result
         */
        DBWorkerStatus dbWorkerStatus = new DBWorkerStatus();

        // On cancellation, success is set and value stays null; warnings and failures are not
        // reported.
        if (worker.isCancelled())
        {
            dbResult.success = true;
            return dbResult;
        }

        // On the direct path the result comes from runWork; on the forked path it is kept only
        // when worker.get() returned non-null.
        dbWorkerStatus = (DBWorkerStatus) worker.getResult();

        // Warnings set cancelled but still return the loaded data below.
        if ((dbWorkerStatus.errors != null) && (!dbWorkerStatus.errors.isEmpty()))
        {
            ErrorProcessing.showErrorMessage("SELECT warnings issued by server:"
                    + ServletError.errListToString(dbWorkerStatus.errors, true, true));
            dbResult.cancelled = true;
        }

        // Report any other exceptions thrown by the select call
        if (dbWorkerStatus.failure != null)
        {
            ErrorProcessing.report(dbWorkerStatus.failure);
            dbResult.cancelled = true;
        }

        // Load the list of selected objects (or any partial list upon error)
        dbResult.value = dbWorkerStatus.data;

        return dbResult;
    }

    /**
     * Convenience method that loads records asynchronously for the current session.
     * 
     * @param table
     *            Table name
     * @param tags
     *            List of tag names
     * @param message
     *            Status message shown while loading
     * @param timeout
     *            Interval in milliseconds before a long thread shows a progress bar
     * @return Results passed back on load thread exit
     * @see #loadRecords(ClientSession, String, String, String, int)
     */
    public static DBResult loadRecordsForSession(String table, String tags, String message, int timeout)
    {
        return loadRecords(Util.getCurrentSession(), table, tags, message, timeout);
    }

    /**
     * Worker's doWork() method invocation. It is invoked automatically when the thread is
     * forked off.
     * 
     * @param worker
     *            The thread manager thread that was forked off
     * @return The result of <code>doWork()</code>
     */
    public static Object invokeWork(WorkerThreadManager worker)
    {
        return worker.runWork();
    }

    /**
     * Finish the thread manager once its worker is done.
     * 
     * @param worker
     *            The thread manager that's finished
     * @param lockCount
     *            Nesting count when the worker was started
     */
    public static void finishThread(WorkerThreadManager worker, int lockCount)
    {
        worker.finishTopThread(lockCount);
    }

    /**
     * Trivial method to obtain the user interface associated with the progress
     * management.
     * 
     * @param worker
     *            The thread manager
     * @return Progress UI associated with the thread manager
     */
    public static InteractiveInterface getProgressUi(WorkerThreadManager worker)
    {
        return worker.progressUi;
    }

    /**
     * This interface simply brings together various progress reporting methods.
     */
    public interface InteractiveInterface
    {
        /**
         * Set the title of the progress display.
         * 
         * @param titleString
         *            New title
         */
        public void setMessage(String titleString);

        /**
         * Redraw the panel and update the display.
         */
        public void refresh();

        /**
         * Close the progress display.
         */
        public boolean close();

        /**
         * Set the progress of a calculation that goes from 0 to <code>max</code>.
         * 
         * @param current
         *            Current progress
         * @param max
         *            Maximum progress
         */
        public void setProgress(int current, int max);

        /**
         * Set the status message to display.
         * 
         * @param message
         *            New message
         */
        public void setDetail(String message);

        /**
         * Query whether the user has cancelled.
         * 
         * @return <code>true</code> if the use has cancelled, <code>false</code>
         *         otherwise
         */
        public boolean isCancelRequested();
    }

    /**
     * Interface for safely running threads.
     */
    public interface Worker
    {
        /**
         * Simple execute method with three parameters each of which may be null. Useful
         * to populate user-defined member data inside of this worker.
         * 
         * @param param1
         *            First parameter
         * @param param2
         *            Second parameter
         * @param param3
         *            Third parameter
         * @throws Throwable
         *             If an error occurs during work
         */
        public void execute(Object param1, Object param2, Object param3) throws Throwable;

        /**
         * Associate this worker with a manager for status reporting purposes.
         * 
         * @param manager
         *            Manager to associate with this worker
         */
        public void setManager(WorkerThreadManager manager);
    }

    /**
     * Convenience function to execute a worker that might throw an exception.
     * Exceptions are caught and re-thrown to the caller. The worker thread is allowed
     * to be interrupted on cancellation.
     * 
     * @param statusMsg
     *            Message to display. Through this call's binding with an operation's
     *            <code>WorkerThreadManager</code>, a status message can also be changed
     *            later.
     * @param worker
     *            User-defined code. Cannot be <code>null</code>.
     * @param param1
     *            First parameter
     * @param param2
     *            Second parameter
     * @param param3
     *            Third parameter
     * @return <code>true</code> if the worker completed its task, and
     *         <code>false</code> if it was cancelled
     * @throws Throwable
     *             If an error was thrown during work
     */
    public static boolean runWorkerSafely(String statusMsg, final Worker worker, Object param1, Object param2, Object param3)
            throws Throwable
    {
        final String finalStatusMsg = statusMsg;
        // The progress UI appears after 3000 ms. Errors are returned as the work result instead of
        // being thrown, so they cross the thread boundary and can be re-thrown here.
        WorkerThreadManager mgr = new WorkerThreadManager(3000)
        {
            @Override
            public Object doWork(WorkerThreadManager manager)
            {
                manager.setStatusMessage(finalStatusMsg);
                try
                {
                    worker.execute(param1, param2, param3);
                    return null;
                }
                catch (Throwable t)
                {
                    return t;
                }
            }
        };
        // This binds the worker to the manager before execution, so the worker can update the
        // status message during its work.
        worker.setManager(mgr);
        mgr.execute(true);

        Object result = mgr.getResult();
        if (result instanceof Throwable)
            // An error was thrown
            throw (Throwable) result;

        return !mgr.isCancelled();
    }

}
