package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBLockException;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.customize.APIClientEvent;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.help.HelpUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Class handles PSNExtException errors. Note, because errors can be
 * encountered in many different threads, we have to be careful to always
 * execute on the AWT EventDispatchThread. This requirement exists for all
 * methods of this class that reference GUI objects/Swing/AWT.
 */
public class ErrorProcessing {
  // resource bundle with messages for this class
  public static ResourceBundle resourceBundle = ExtResourceBundle.createBundle(
      "util.ErrorProcessing", false, true);

  private static Log log = Log.getLoggerFor(ErrorProcessing.class);

  // True when we are at a top-level catch block
  private boolean handlingFatal = false;
  // Enable/disable logging.
  private boolean logEnabled = true;
  // When set true, supress display for programmatic error-reporting
  private boolean suppressDisplay = false;
  // When set true, this is a simple string, not a Throwable object.
  private boolean dialogMessage = false;
  // Either a message and/or a Throwable exception (optional)
  public Throwable throwable;
  public String message;
  // Used for error display: Only display once for the same error in a 5 min.
  // period.
  private boolean suppressRepeats = true;
  private String dialogTitle = null;
  private String dialogText = null;
  private Object displayObject; // can be string or BundleString
  private String messageTitle;
  private BundleString titleBundle;
  private Object[] titleArgs;
  private BundleString messageBundle;
  private Object[] messageArgs;
  private int severity; // AWT JOptionPane severity
  private String helpKey = null; // Help page for this message dialog.

  private Component parentComponent = null;

  public static void ensureLoaded() {
    // Forces static initialization to execute when called
  }

  /**
   * Save this error in the iconMap, for five minutes. We'll strip out
   * timestamps first.
   * 
   * @param msg
   *          String
   */
  private static void rememberError(String msg) {
    // A message suppressed by "don't display again" is remembered for 300000 ms (5 minutes) from
    // now, keyed by the text with its timestamp line removed.
    Long life = new Long(System.currentTimeMillis() + 300000);
    // The key is the stripped text so that two reports of the same error differing only in the
    // timestamp line share one entry.
    StaticContainer.getCurrentContainer().iconMap.put(stripTimestamp(msg), life);
  }

  /**
   * Return true if this is a message we already reported recently.
   * 
   * @param msg
   *          String
   * @return boolean
   */
  private static boolean wasRecentlyReported(String msg) {
    boolean found = false;
    String prefix = stripTimestamp(msg);

    // The map holds expiry times, not report times; an entry is live while now is before its
    // value.
    Long val = (Long) StaticContainer.getCurrentContainer().iconMap.get(prefix);
    if (val != null) {
      // An expired entry is removed on lookup, so the map only shrinks when the same message is
      // checked again after expiry.
      if (System.currentTimeMillis() >= val.longValue()) {
        // Forget stale errors
        StaticContainer.getCurrentContainer().iconMap.remove(prefix);
      } else {
        found = true;
      }
    }
    return found;
  }

  /**
   * Return a message with any timestamp removed, so we can treat identical
   * messages as duplicates for suppressRepeats purposes.
   * 
   * @param msg
   *          String
   * @return String
   */
  private static String stripTimestamp(String msg) {
    String result = msg;
    // A fresh timestamp is built only to learn its leading label, up to and including the first
    // colon, e.g. "\nServer timestamp:" or "\nClient timestamp:".
    String ts = getTimestamp();
    int firstQ = ts.indexOf(':');
    String prefix = ts;
    if (firstQ > 0) {
      prefix = ts.substring(0, firstQ + 1);
    }
    // The label is searched for in the message; the line it starts is cut through its ending
    // newline.
    int posFirst = msg.indexOf(prefix);
    int posEnd = msg.indexOf('\n', posFirst + prefix.length());
    // When the label is not present the message is returned unchanged. If the label is present but
    // no newline follows it, posEnd is -1 and everything from the label on is kept after the
    // prefix part, i.e. substring(0) of the message is appended.
    if (posFirst >= 0) {
      // Example: "boom\nClient timestamp: 01 Jan ...\nrest" becomes "boom" followed by "rest" with
      // the timestamp line gone.
      result = msg.substring(0, posFirst) + msg.substring(posEnd + 1);
    }
    return result;
  }

  /**
   * Toggle batch mode (so we disable error display during batch operations.)
   * 
   * @param b
   *          New mode value.
   */
  public static void setBatchMode(boolean b) {
    // Batch mode reuses the container's repaintPending flag; constructors read it to decide
    // whether display is suppressed.
    StaticContainer.getCurrentContainer().repaintPending = b;
  }

  /**
   * Constructor for stack-processed error messages.
   * 
   * @param t
   *          Throwable
   */
  private ErrorProcessing(Throwable t) {
    throwable = t;
    this.message = null;
    // Suppress display when headless or in batch mode.
    suppressDisplay = GraphicsEnvironment.isHeadless()
        || StaticContainer.getCurrentContainer().repaintPending;
  }

  /**
   * Constructor for simple text introduced errors.
   * 
   * @param message
   *          String
   */
  private ErrorProcessing(String message) {
    this.throwable = null;
    this.message = message;
    // Suppress display when headless or in batch mode.
    suppressDisplay = GraphicsEnvironment.isHeadless()
        || StaticContainer.getCurrentContainer().repaintPending;
  }

  /**
   * Constructor for message dialogs.
   * 
   * @param objToDisplay
   *          Object that will appear as the content of the message
   * @param objTitle
   *          Object shown as the message title.
   * @param severity
   *          AWT JOptionPane severity
   * @param suppressDisplay
   *          Suppress actual display.
   * @param aHelpKey
   *          String Help page for the Help button.
   */
  private ErrorProcessing(Component parent, Object objToDisplay, Object[] msgArgs, String objTitle,
      int severity, boolean suppressDisplay, String aHelpKey) {
    // Message dialog
    this.dialogMessage = true;
    // Component that message dialog should be centered on
    this.parentComponent = parent;
    // A BundleString message is formatted now with its arguments; the bundle and arguments are
    // also kept so display can show the localizable form.
    if (objToDisplay instanceof BundleString) {
      this.messageBundle = (BundleString) objToDisplay;
      this.messageArgs = msgArgs;
      if (this.messageArgs != null) {
        this.displayObject = MessageFormat.format(((BundleString) objToDisplay).toString(),
            this.messageArgs);
      } else {
        this.displayObject = ((BundleString) objToDisplay).toString();
      }
    } else {
      // Normal string
      this.displayObject = objToDisplay;
    }
    this.messageTitle = objTitle;
    this.severity = severity;
    this.helpKey = aHelpKey;
    this.suppressDisplay = suppressDisplay;
  }

  /**
   * Constructor for locatlizable message dialogs.
   * 
   * @param objToDisplay
   *          Object that will appear as the content of the message
   * @param objTitle
   *          Object shown as the message title.
   * @param severity
   *          AWT JOptionPane severity
   * @param suppressDisplay
   *          Suppress actual display.
   * @param aHelpKey
   *          String Help page for the Help button.
   */
  private ErrorProcessing(Component parent, BundleString bundleToDisplay, Object[] msgArgs,
      BundleString bundleTitle, Object[] titleArgs, int severity, boolean suppressDisplay,
      String aHelpKey) {
    // Message dialog
    this.dialogMessage = true;
    // Component that message dialog should be centered on
    this.parentComponent = parent;
    this.messageBundle = bundleToDisplay;
    this.messageArgs = msgArgs;
    // Arguments are optional; with none, the bundle text is used unformatted, so braces in it are
    // not treated as placeholders.
    if (this.messageArgs != null) {
      this.displayObject = MessageFormat.format(this.messageBundle.toString(), this.messageArgs);
    } else {
      this.displayObject = this.messageBundle.toString();
    }

    this.titleBundle = bundleTitle;
    this.titleArgs = titleArgs;
    // bundleTitle must be non-null here; a null title bundle throws NullPointerException in this
    // constructor.
    if (this.titleArgs != null) {
      // The formatted title is kept in messageTitle; displayObject keeps the message text.
      this.messageTitle = MessageFormat.format(this.titleBundle.toString(), this.titleArgs);
    } else {
      this.messageTitle = this.titleBundle.toString();
    }
    this.severity = severity;
    this.helpKey = aHelpKey;
    this.suppressDisplay = suppressDisplay;
  }

  /**
   * Return true if an error is being displayed or is waiting to be.
   * 
   * @return boolean
   */
  public static boolean hasPendingErrors() {
    // An error counts as pending while one is on screen (refreshPending set by the display lock)
    // or while the queue is not empty.
    return StaticContainer.getCurrentContainer().refreshPending
        || (!StaticContainer.getCurrentContainer().iconList.isEmpty());
  }

  /**
   * Enable or disable logging.
   * 
   * @param val
   *          boolean
   */
  public void setLogEnabled(boolean val) {
    this.logEnabled = val;
  }

  /**
   * Turn off the suppressing logic (check to only display one message per
   * sequence of the same error)
   * 
   * @param val
   *          boolean
   */
  public void setSuppressRepeats(boolean val) {
    this.suppressRepeats = val;
  }

  /**
   * Used during unwinding, to avoid retry of any Verify error.
   * 
   * @return boolean
   */
  public static boolean isHandlingError() {
    // The container's validating flag is set by handleFatal and cleared only when that fatal error
    // has been displayed.
    return StaticContainer.getCurrentContainer().validating;
  }

  /**
   * Handle an error that cannot be recovered from. The error is queued for
   * display and the handling flag stays set until it has been displayed.
   * 
   * @param t
   *          Throwable
   * @param context
   *          String
   */
  public static void handleFatal(Throwable t, String context) {
    // The fatal error is wrapped with its context and always queued rather than shown directly, so
    // display happens later on the event dispatch thread.
    ExtException fatal = ExtException.wrap(t, context);
    ErrorProcessing ep = new ErrorProcessing(fatal);
    ep.handlingFatal = true;
    // validating is set before queueing and stays true until display() of this error clears it, so
    // isHandlingError reports true for the whole interval.
    StaticContainer.getCurrentContainer().validating = true;
    ep.enqueue();
    // In API mode this throws; callers must not rely on code after handleFatal running.
    rethrow(fatal);
  }

  /**
   * In API mode, rethrow the error as an ApiRuntimeException, except for
   * verify errors that are not to be reported.
   * 
   * @param t
   *          Throwable
   */
  private static void rethrow(Throwable t) {
    // Java precedence groups this as (non-reportable verify error outside debug mode) OR (not API
    // mode); either case returns without throwing.
    if (t instanceof VerifyError && !Util.isDebugMode() && !((VerifyError) t).isReportable()
        || !Util.isApiMode()) {
      return;
    }
    // Verify errors are converted to ExtException before being handed to API callers.
    t = unwrapVerifyError(t);
    // An existing ApiRuntimeException is rethrown as is so it is not wrapped twice.
    if (t instanceof ApiRuntimeException) {
      throw (ApiRuntimeException) t;
    } else {
      throw new ApiRuntimeException(t, null);
    }
  }

  /**
   * Report an error and, in API mode, rethrow it.
   * 
   * @param t
   *          Throwable
   */
  public static void report(Throwable t) {
    reportError(t, false);
  }

  /**
   * Report a thrown error, and throw it.
   * 
   * @param t
   *          Throwable error to report.
   */
  public static void reportError(Throwable t, boolean quiet) {
    // With quiet set, nothing is displayed or logged here, but the error is still rethrown in API
    // mode.
    if (!quiet) {
      ErrorProcessing err = new ErrorProcessing(t);
      err.reportNow();
    }
    rethrow(t);
  }

  /**
   * Report an error with added context, then rethrow the original error.
   * 
   * @param e
   *          Throwable
   * @param context
   *          String
   */
  public static void reportWithContext(Throwable e, String context) {
    ExtException num = ExtException.wrap(e, context);
    ErrorProcessing err = new ErrorProcessing(num);
    err.reportNow();
    // The context-wrapped error is only displayed; the original, unwrapped error is what gets
    // rethrown.
    rethrow(e);
  }

  /**
   * Report error without suppressing repeats.
   * 
   * @param e
   *          Throwable
   */
  // ---- reporting under the other names it is called by ----

  public static void handle(Throwable t) { report(t); }
  public static void handle(Throwable t, String context) { reportWithContext(t, context); }
  public static void handleException(Throwable t, String context) { reportWithContext(t, context); }
  public static void handleError(Throwable t) { report(t); }
  public static void handleError(Throwable t, String context) { reportWithContext(t, context); }
  public static void reportException(Throwable t, String context) { reportWithContext(t, context); }
  public static void reportError(Throwable t, String context) { reportWithContext(t, context); }
  public static void reportError(String message) { reportMessage(message); }
  public static void process(Throwable t) { report(t); }
  public static void process(Throwable t, String context) { reportWithContext(t, context); }
  public static void showError(Throwable t, String context) { reportWithContext(t, context); }
  public static void showError(String message) { showErrorMessage(message); }
  public static void logError(Throwable t, String context) { reportQuietlyWithContext(t, context); }
  public static void reportWithMessage(Throwable t, String context) { reportWithContext(t, context); }
  public static void processWithMessage(Throwable t, String context) { reportWithContext(t, context); }
  public static void handleWithMessage(Throwable t, String context) { reportWithContext(t, context); }
  public static void showMessage(String message) { showErrorMessage(message); }

  public static void reportQuietly(Throwable e) {
    ErrorProcessing ep = new ErrorProcessing(e);
    // Repeat suppression is off, so this error shows even if the same text was marked within the
    // last five minutes.
    ep.setSuppressRepeats(false);
    ep.reportNow();
    rethrow(e);
  }

  /**
   * Report error with context, without suppressing repeats.
   * 
   * @param e
   *          Throwable
   */
  public static void reportQuietlyWithContext(Throwable e, String context) {
    ErrorProcessing err = new ErrorProcessing(ExtException.wrap(e, context));
    err.setSuppressRepeats(false);
    err.reportNow();
    rethrow(e);
  }

  /**
   * Use ErrorProcessing.report() to display a simple string with no stack trace.
   * 
   * @param message
   *          String
   */
  public static void reportMessage(String message) {
    ErrorProcessing err = new ErrorProcessing(message);
    err.setSuppressRepeats(false);
    err.reportNow();
    // In API mode the message is also thrown to the caller after being reported.
    if (Util.isApiMode()) {
      throw new ApiRuntimeException(null, message);
    }
  }

  /**
   * Show an error details dialog, or log the message when no dialog can be
   * shown.
   * 
   * @param msgText
   *          String
   * @param detailText
   *          String
   * @param helpKey
   *          String
   */
  public static void showErrorDetailsDialog(String msgText, String detailText, String helpKey) {
    // The dialog needs both a client and permission to show dialogs; otherwise the main message is
    // logged at info level and the detail text is dropped.
    if (Util.isClient() && Util.canShowDialogs()) {
      ErrDialogDetails ep = new ErrDialogDetails(msgText);
      ep.configure(detailText);
      ep.setHelpPage(helpKey);
      ep.setModal(true);
      ep.show();
    } else {
      log.info(msgText);
    }
  }

  /**
   * Display an error with detail messages attached, in the AWT error dialog.
   * 
   * @param mainMsg
   *          String
   * @param detailMsg
   *          String
   */
  public static void showErrorDetails(String mainMsg, String detailMsg) {
    showErrorDetailsDialog(mainMsg, detailMsg, null);
  }

  /**
   * Show an error dialog similar to ErrDialog, but without the -Details
   * capability.
   * 
   * @param errmsg
   *          String
   */
  /**
   * Shows a log of collected messages (one a line) in a scrollable error dialog; without a client
   * that may show dialogs the log is written to the log file.
   * 
   * @param messages
   *          String the collected messages
   * @param title
   *          String the dialog title
   * @param helpKey
   *          String the help page, or null
   */
  public static void showErrors(String messages, String title, String helpKey) {
    if (Util.isClient() && Util.canShowDialogs()) {
      ScrollableMsgDlg.showMessage(Client.getMainFrame(), messages, title, JOptionPane.ERROR_MESSAGE, false, helpKey);
    } else {
      log.info(messages);
    }
  }

  public static void showErrorMessage(String errmsg) {
    showErrorDetailsDialog(errmsg, null, null);
  }

  /**
   * Show an AWT message dialog, after checks to see if we are in API mode. Factor
   * this code so we don't need to call JOptionPane directly from plugins.
   * 
   * @param obj
   *          Object
   * @param title
   *          String
   * @param severity
   *          int
   * @param suppressDisplay
   *          boolean
   * @param helpKey
   *          String
   */
  public static void showMessageDialog(Component parent, Object objToDisplay, String objTitle,
      int severity, boolean suppressDisplay, String helpKey) {
    showMessageDialogWithArgs(parent, objToDisplay, null, objTitle, severity, suppressDisplay,
        helpKey);
  }

  public static void showMessageDialogWithArgs(Component parent, Object objToDisplay,
      Object[] msgArgs, String objTitle, int severity, boolean suppressDisplay, String helpKey) {
    // A null message is turned into an error report instead of a dialog, so callers get a visible
    // failure rather than an empty box.
    if (objToDisplay == null) {
      ExtException e = new ExtException("Null string object used in Message Dialog");
      // Fake a stack trace, so we can display caller, sort of.
      e.fillInStackTrace();
      report(e);
    } else {

      ErrorProcessing err = new ErrorProcessing(parent, objToDisplay, msgArgs, objTitle, severity,
          suppressDisplay, helpKey);
      // Don't need to duplicate this into the log screen, just show it.
      err.setLogEnabled(false);
      err.reportNow();
    }
  }

  public static void showBundleMessageDialog(Component parent, BundleString objToDisplay,
      Object[] msgArgs, BundleString objTitle, Object[] titleArgs, int severity,
      boolean suppressDisplay, String helpKey) {
    // objToDisplay itself must be non-null; only a null text from the bundle is caught here.
    if (objToDisplay.toString() == null) {
      ExtException e = new ExtException("Null string object used in Message Dialog");
      // Fake a stack trace, so we can display caller, sort of.
      e.fillInStackTrace();
      report(e);
    } else {
      ErrorProcessing err = new ErrorProcessing(parent, objToDisplay, msgArgs, objTitle, titleArgs,
          severity, suppressDisplay, helpKey);
      // Don't need to duplicate this into the log screen, just show it.
      err.setLogEnabled(false);
      err.reportNow();
    }
  }

  public static void showMessageDialogNoHelp(Component parent, Object objToDisplay, String objTitle,
      int severity, boolean suppressDisplay) {
    showMessageDialog(parent, objToDisplay, objTitle, severity, suppressDisplay, null);
  }

  /**
   * Display all pending error messages.
   */
  public static void reportPendingErrors() {
    // The check reports the wrong-thread case; the following if makes the call a no-op on any
    // other thread in the client.
    Verify.check((!Util.isClient() || SwingUtilities.isEventDispatchThread()),
        "Can only reportPendingErrs in event dispatch thread.");
    if ((!Util.isClient() || SwingUtilities.isEventDispatchThread())) {
      showPendingErrors();
    }
  }

  /**
   * Turn a verify error into an ExtException, wrapping its embedded error when
   * there is one.
   * 
   * @param t
   *          Throwable
   * @return Throwable
   */
  public static Throwable unwrapVerifyError(Throwable t) {
    if (t instanceof VerifyError) {
      VerifyError ve = (VerifyError) t;
      Throwable inner = ve.getEmbedded();
      if (inner != null) {
        t = ExtException.wrap(inner, "(Embedded in Verify):" + ve.getMessage());
      } else {
        t = ExtException.wrap(t, "(Verify alone)");
      }
    }
    return t;
  }

  /**
   * report the error immediately, preempting any queued messages.
   */
  public void reportNow() {
    // While another error is being displayed, new errors are queued rather than shown, to avoid
    // nested modal dialogs.
    if (StaticContainer.getCurrentContainer().refreshPending) {
      // Another error is being displayed: queue this one.
      if (Thread.currentThread().isInterrupted()) {
        return;
      } else {
        enqueue();
      }
    } else {
      // Outside the client, in an API session's thread, in restricted mode, or on the event
      // dispatch thread, queued errors are flushed first so this one is shown after older ones.
      if (!Util.isClient() || Util.isApiMode() || Util.isRestrictedMode() || SwingUtilities.isEventDispatchThread()) {
        showPendingErrors();
        display();
      } else if (!Thread.currentThread().isInterrupted()) {
        // From other client threads the error is queued and shown later on the event dispatch
        // thread.
        enqueue();
      }
    }
  }

  /**
   * A queue of things we may want to display sometime in the next second.
   */
  private void enqueue() {
    // Avoid sneaking in extra references to parent component when
    // message is held over.
    parentComponent = null;
    StaticContainer.getCurrentContainer().iconList.addElement(this);
    scheduleDisplay();
  }

  private static void scheduleDisplay() {
    // The flush runs later on the event dispatch thread; if a display is still in progress at that
    // time, releaseDisplayLock schedules another flush when it ends.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (!StaticContainer.getCurrentContainer().refreshPending) {
          ErrorProcessing.flushPendingErrors();
        }
      }
    });
  }

  /**
   * Empty the queue, displaying each pending error.
   */
  private static void showPendingErrors() {
    // The size check and the poll are separate, so another thread may empty the queue in between;
    // a null poll result is skipped.
    while (StaticContainer.getCurrentContainer().iconList.size() > 0) {
      ErrorProcessing err = pollPendingError();
      if (err != null) {
        err.display();
      }
    }
  }

  /**
   * Synchronized so reading and removing the head happen together; the queue itself may also be
   * touched by unsynchronized enqueue calls.
   */
  private static synchronized ErrorProcessing pollPendingError() {
    ErrorProcessing result = null;
    if (StaticContainer.getCurrentContainer().iconList.size() > 0) {
      result = (ErrorProcessing) StaticContainer.getCurrentContainer().iconList.get(0);
      StaticContainer.getCurrentContainer().iconList.remove(0);
    }
    return result;
  }

  /**
   * Retrieve version information, in textual format.
   * 
   * @return String
   */
  private static String getServerVersionInfo() {
    String splash = "";
    String version = "java.version";
    String vendor = "java.vm.vendor";
    String name = "java.vm.name";
    String vmversion = "java.vm.version";

    if (Util.isClient()) {
      // The server properties may be missing; each field then shows the localized "Unknown" text.
      Properties p = Client.getServerProperties();
      splash = "\n" + resourceBundle.getString("Servlet_Version_")
          + (Client.getServerVersion() != null ? Client.getServerVersion().getName()
              : resourceBundle.getString("Unknown"))
          + " / " + Client.getServerRuntimeVersion() + "\n" + version + ": "
          + (p != null ? p.getProperty(version) : resourceBundle.getString("Unknown")) + "\n"
          + vendor + ": " + (p != null ? p.getProperty(vendor) : resourceBundle.getString("Unknown"))
          + "\n" + name + ": "
          + (p != null ? p.getProperty(name) : resourceBundle.getString("Unknown")) + "\n"
          + vmversion + ": "
          + (p != null ? p.getProperty(vmversion) : resourceBundle.getString("Unknown"));
    } else {
      // Outside the client this process is the server, so its own release version and system
      // properties are reported.
      splash = "\n" + resourceBundle.getString("Servlet_Version_") + (PSNextVersions.releaseVersion != null ? PSNextVersions.releaseVersion.getName() : resourceBundle.getString("Unknown")) + " / " + Util.getRuntimeVersion() // runtime version info
          + "\n" + version + ": " + System.getProperties().getProperty(version) + "\n" + vendor
          + ": " + System.getProperties().getProperty(vendor) + "\n" + name + ": "
          + System.getProperties().getProperty(name) + "\n" + vmversion + ": "
          + System.getProperties().getProperty(vmversion);
    }

    return splash;
  }

  private static String getClientVersionInfo() {
    String splash = "";
    String version = "java.version";
    String vendor = "java.vm.vendor";
    String name = "java.vm.name";
    String vmversion = "java.vm.version";

    if (Util.isClient()) {
      splash = "\n" + resourceBundle.getString("Client_Version_")
          + (PSNextVersions.hotfixVersion != null ? PSNextVersions.hotfixVersion.getName()
              : resourceBundle.getString("Unknown"))
          + " / " + Util.getRuntimeVersion() + "\n" + version + ": "
          + System.getProperties().getProperty(version) + "\n" + vendor + ": "
          + System.getProperties().getProperty(vendor) + "\n" + name + ": "
          + System.getProperties().getProperty(name) + "\n" + vmversion + ": "
          + System.getProperties().getProperty(vmversion);
    } else {
      // Outside the client the client JVM properties are unknown and are always shown as
      // "Unknown".
      splash = "\n" + resourceBundle.getString("Client_Version_") + (PSNextVersions.hotfixVersion != null ? PSNextVersions.hotfixVersion.getName() : resourceBundle.getString("Unknown"))
          + " / " + Util.getRuntimeVersion() // runtime version info
          + "\n" + version + ": " + resourceBundle.getString("Unknown") + "\n" + vendor
          + ": " + resourceBundle.getString("Unknown") + "\n" + name + ": "
          + resourceBundle.getString("Unknown") + "\n" + vmversion + ": "
          + resourceBundle.getString("Unknown");
    }
    return splash;
  }

  /**
   * Retrieve version information, in textual format.
   * 
   * @return String
   */
  private static String getVersionInfo() {
    return getServerVersionInfo() + "\n" + getClientVersionInfo();
  }

  /**
   * Get a timestamp.
   * 
   * @return String
   */
  private static String getTimestamp() {
    // A fixed US English locale keeps month names stable, which stripTimestamp relies on when
    // matching the label.
    Locale l = new Locale("en", "US");
    Calendar c = null;

    TimeZone z = StaticContainer.getCurrentContainer().getDefaultTimeZone();
    // The server time zone is used when the container has one; the label then says "Server",
    // otherwise "Client" with the JVM default zone.
    if (z != null) {
      // Server-based method of obtaining timestamp
      c = Calendar.getInstance(z, l);
    }
    // Client side method
    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", l);
    String source = "Client";
    if (c != null) {
      sdf.setCalendar(c);
      source = "Server";
    }
    String ts = sdf.format(new Date());
    // The result starts and ends with a newline, e.g. "\nServer timestamp: 05 Mar 2020 14:03:22
    // CET\n"; stripTimestamp removes it from label to the trailing newline.
    ts = "\n" + source + " timestamp: " + ts + "\n";
    return ts;
  }

  /**
   * Describe a Verify Error.
   * 
   * @param t
   *          VerifyError original error.
   * @return String reported error
   */
  private static String describeVerifyError(VerifyError t1) {
    String details = resourceBundle.getString("An_internal_check")
        + resourceBundle.getString("is_not_apparent");
    // The verify error's own trace comes first, then the embedded error's full report if there is
    // one.
    details += "\n" + ExtException.getStackTraceString(t1);
    if (t1.getEmbedded() != null) {
      details += "\nOriginal exception information:\n";
      if (t1.getEmbedded() instanceof ExtException) {
        details += ((ExtException) t1.getEmbedded()).buildReport();
      } else {
        details += ExtException.getStackTraceString(t1.getEmbedded());
      }
    }
    return details;
  }

  /**
   * Describe an HttpIO Error.
   * 
   * @param t
   *          HttpIOException to report.
   * @return String describing it.
   */
  private static String describeHttpIOError(HttpIOException t) {
    Object[] args = new Object[3];
    args[0] = t.getMessage();
    // getWrapped must be non-null here; a null wrapped error throws NullPointerException.
    args[1] = t.getWrapped().toString();
    // formatContext(2) is passed as the third format argument; Util.formatParts decides which of
    // the three parts appear.
    args[2] = t.formatContext(2);
    String details = resourceBundle.getString("A_problem_occurred");
    String[] fmt = {
        "\n(Additional information: {0})", "\n(Problem details: {1}.)",
        "\n(Internal location: {2})"
    };

    String extra = Util.formatParts(fmt, args);
    // A trailing newline is added only when at least one detail part was produced.
    if (extra.length() > 0) {
      extra += "\n";
    }
    return details + extra;
  }

  /**
   * Describe an error, either by showing its internal structure (if we can) or
   * just by displaying the stack trace.
   * 
   * @param t
   *          Throwable error to describe.
   * @return String error message
   */
  public static String describeError(Throwable t) {
    String result = null;
    if (t instanceof VerifyError) {
      result = describeVerifyError((VerifyError) t);
      result += getTimestamp();
      result += getVersionInfo();
    } else if (t instanceof HttpIOException) {
      result = describeHttpIOError((HttpIOException) t);
      result += getTimestamp();
      result += getVersionInfo();
    } else if (t instanceof ServletException
        && (((ServletException) t).getServletError().getExceptionName()
            .equals(DBConcurrencyException.class.getName())
            || ((ServletException) t).getServletError().getExceptionName()
                .equals(DBConnParam.ConnectionParameterException.class.getName()))) {
      ServletException st = (ServletException) t;
      Object[] args = new Object[2];
      args[0] = st.getMessage();
      args[1] = st.formatContext(2);
      result = ((ServletException) t).getServletError().formatMessage();

      String[] fmt = {
          resourceBundle.getString("_n_Additional_information_"),
          resourceBundle.getString("_n_Internal_location_1_")
      };
      String details = Util.formatParts(fmt, args);
      if (details.length() > 0) {
        details += "\n";
      }
      result += details;
      result += getTimestamp();
      result += getVersionInfo();
    } else if (t instanceof ClientCommand.ClientCommandException) {
      result = describeCommandError(t);
      result += getTimestamp();
      result += getVersionInfo();
    } else {
      // describeThrowable adds its own timestamp and version info, so they are not appended again
      // here.
      result = describeThrowable(t);
    }
    return result;
  }

  /**
   * Display this error to the user.
   */
  private void display() {

    if (dialogMessage) {
      // Dialog messages are logged first at error level; logAtLevel maps the level by severity
      // when display is suppressed.
      logAtLevel(displayObject.toString(), 4);

      if (Util.isClient() && !suppressDisplay) {
        // With both bundles the localizable title and message are shown; with only a message
        // bundle the plain title string is used.
        if (messageBundle != null && titleBundle != null) {
          showBundleOptionPaneWithTitle(messageBundle, messageArgs, titleBundle, titleArgs,
              severity, helpKey);
        } else if (messageBundle != null) {
          showBundleOptionPane(messageBundle, messageArgs, messageTitle, severity, helpKey);
        } else {
          showOptionPane(displayObject, messageTitle, severity, helpKey);
        }
      }

    } else if (throwable != null) {
      String s = describeError(throwable);
      boolean linkOutOfMem = false;
      if (throwable instanceof OutOfMemoryError) {
        linkOutOfMem = true;
      }
      // Out-of-memory is detected either directly or as the root cause of a wrapped error; servlet
      // exceptions are excluded since their cause comes from the server.
      if (throwable instanceof ExtException && !(throwable instanceof ServletException)
          && ((ExtException) throwable).getRootCause() instanceof OutOfMemoryError) {
        linkOutOfMem = true;
      }

      if (throwable instanceof VerifyError) {
        VerifyError vfe = (VerifyError) throwable;
        logAtLevel(s, 3);
        if (Util.isClient() && !suppressDisplay) {
          // Verify errors reach the user only in debug mode or when marked reportable; they are
          // always logged.
          if (Util.isDebugMode() || (vfe.isReportable())) {
            showErrorDialog(s);
          }
        }
      } else if (throwable instanceof HttpIOException || (throwable instanceof ServletException
          && (((ServletException) throwable).getServletError().getExceptionName()
              .equals(DBConcurrencyException.class.getName())
              || ((ServletException) throwable).getServletError().getExceptionName()
                  .equals(DBConnParam.ConnectionParameterException.class.getName())))) {
        logAtLevel(s, 3);

        if (Util.isClient() && !suppressDisplay) {
          showErrorDialog(s);
        }
      } else if (throwable instanceof ServletException
          && ((ServletException) throwable).getServletError().getExceptionName()
              .equals(PSNextVersions.VersionException.class.getName())) {
        // Old client message: without dialogs, or when the user agrees, leave the client.
        if (!Util.canShowDialogs() || JOptionPane.showConfirmDialog(Util.getMainFrame(),
            resourceBundle.getString("obsolete_client"),
            resourceBundle.getString("PSNext_Error"), JOptionPane.YES_NO_OPTION,
            JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
          try {
            Client.shutdown(false);
          } catch (Throwable e) {
          }
        }
      } else if (throwable instanceof ServletException
          && ((ServletException) throwable).getServletError().getExceptionName()
              .equals(DomainConfig.BackupUpdateException.class.getName())) {
        s = resourceBundle.getString("The_database_is_being_backed");
        logAtLevel(s, 3);
        if (Util.isClient() && !suppressDisplay) {
          JOptionPane.showMessageDialog(Util.getMainFrame(), s, resourceBundle.getString("PSNext_Error"),
              JOptionPane.ERROR_MESSAGE);
        }
      } else if (throwable instanceof ServletException
          && ((ServletException) throwable).getServletError().getExceptionName()
              .equals(DomainConfig.RestoreLoginException.class.getName())) {
        s = resourceBundle.getString("The_database_is_being_restored");
        logAtLevel(s, 3);
        if (Util.isClient() && !suppressDisplay) {
          JOptionPane.showMessageDialog(Util.getMainFrame(), s, resourceBundle.getString("PSNext_Error"),
              JOptionPane.ERROR_MESSAGE);
        }
      } else if (throwable instanceof Sandbox.HadToClearCacheException || (throwable instanceof ExtException
          && ((ExtException) throwable).getRootCause() instanceof Sandbox.HadToClearCacheException)) {

        logAtLevel(s, 4);
        if (Util.isClient() && !suppressDisplay && Util.canShowDialogs()) {
          String txt = throwable.getMessage() + "\n\n" + getMemoryHint();
          String title = resourceBundle.getString("PSNext_Error");
          JOptionPane.showMessageDialog(Util.getMainFrame(), txt, title,
              JOptionPane.ERROR_MESSAGE);
        }
      } else if (throwable instanceof APIClientEvent.DisabledClientCommandException) {
        // Don't unwind, just warn
        if (Util.isClient() && !suppressDisplay && Util.canShowDialogs()) {
          String title = resourceBundle.getString("PSNext_Error");
          JOptionPane.showMessageDialog(Util.getMainFrame(), throwable.getMessage(), title,
              JOptionPane.ERROR_MESSAGE);
        }
      } else {
        // Only the generic branch unwinds the active undo step; the specific branches above leave
        // it in place.
        ExtUndoManager.unwindActiveUndo();
        if (s != null) {
          logAtLevel(s, 4);
          if (Util.isClient() && !suppressDisplay) {
            showErrorDialog(s);
          }
        }
      }
      // The out-of-memory notice is shown in addition to the branch's own message.
      if (linkOutOfMem) {
        showOutOfMemoryMessage();
      }
      // Unrecoverable VM errors: warn, log and hide the main window.
      if (throwable instanceof java.lang.ThreadDeath
          || throwable instanceof java.lang.VirtualMachineError) {
        String txt = "A fatal Java virtual machine error has occurred, from which recovery is not possible.\n";
        String title = "PSNext Error";
        if (Util.canShowDialogs() && Util.isClient() && !suppressDisplay) {
          JOptionPane.showMessageDialog(Util.getMainFrame(), txt, title,
              JOptionPane.ERROR_MESSAGE);
        }
        String ltxt = title + "\n" + txt;
        System.out.println(ltxt);
        log.fatal(title + txt);
        if (Util.getMainWindow() != null) {
          Util.getMainWindow().setVisible(false);
        }
      }
    } else if (message != null) {
      logAtLevel(message, 3);
      if (Util.isClient() && !suppressDisplay) {
        // Plain string errors get the timestamp and version info appended for display, but the log
        // entry has only the message.
        String txt = message + getTimestamp() + getVersionInfo();
        showErrorDialog(txt);
      }
    }
    // Only handleFatal sets handlingFatal, and validating is cleared here after display whichever
    // branch ran.
    if (handlingFatal) {
      StaticContainer.getCurrentContainer().validating = false;
    }
  }

  public static String getMemoryHint() {
    String txt = null;
    // Without a client or current user the hint is null, and callers concatenate it as the text
    // "null".
    if (Util.isClient() && Util.getCurrentUser() != null) {
      String s = resourceBundle.getString("You_may_be_able_to_avoid");
      String docroot = HelpUtil.getDocRoot();
      String oomURL = docroot + "memory.htm";
      txt = MessageFormat.format(s, oomURL);
    }
    return txt;
  }

  /**
   * Report an out-of-memory condition.
   */
  private void showOutOfMemoryMessage() {
    if (!Util.isClient()) {
      logAtLevel(resourceBundle.getString("Out_of_Memory_Error_detected"), 4);
    } else {
      String cnctor = resourceBundle.getString("Out_of_Memory_Err") + "\n\n" + getMemoryHint();
      logAtLevel(cnctor, 4);
      if ((!suppressDisplay) && Util.canShowDialogs()) {
        String title = resourceBundle.getString("PSNext_Error");
        JOptionPane.showMessageDialog(Util.getMainFrame(), cnctor, title, JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Log output at the specified level (unless logging has been disabled.)
   * 
   * @param s
   *          String
   * @param level
   *          int logging level to use
   */
  private void logAtLevel(String s, int level) {
    if (s == null) {
      return;
    }
    // Suppressed displays are always logged, at a level matching the severity.
    boolean forceLog = false;
    // Suppressed messages are always logged so they are not lost; for dialog messages the level
    // follows the JOptionPane severity.
    if (suppressDisplay) {
      forceLog = true;
      if (dialogMessage) {
        switch (severity) {
        case JOptionPane.ERROR_MESSAGE:
          level = 4;
          break;
        case JOptionPane.INFORMATION_MESSAGE:
          level = 2;
          break;
        case JOptionPane.WARNING_MESSAGE:
          level = 3;
          break;
        case JOptionPane.QUESTION_MESSAGE:
          level = 3;
          break;
        default:
          level = 2;
          break;
        }
      }
    }
    // Outside the client everything is logged even when logging was disabled.
    if (forceLog || logEnabled || !Util.isClient()) {
      switch (level) {
      case 1:
        log.debug(s);
        break;
      case 2:
        log.info(s);
        break;
      case 3:
        log.warn(s);
        break;
      case 5:
        log.fatal(s);
        break;
      // Levels outside 1 to 5 fall back to error.
      default:
      case 4:
        log.error(s);
        break;
      } // end switch

    }
  }

  /**
   * Prevent overlapping display of errors.
   * 
   * @return boolean
   */
  public static boolean tryBeginDisplay() {
    // Display can begin only in the client, outside restricted mode, on the event dispatch thread,
    // and when nothing is already on screen.
    if (!StaticContainer.getCurrentContainer().refreshPending && Util.isClient()
        && !Util.isRestrictedMode() && SwingUtilities.isEventDispatchThread()) {
      return acquireDisplayLock();
    }
    return false;
  }

  /**
   * Undo tryBeginDisplay, to allow an error to be redisplayed.
   */
  public static void releaseDisplay() {
    releaseDisplayLock();
  }

  /**
   * Get a lock on the display, to prevent recursive or overlapping displays
   * (which can easily lock app.)
   */
  private static synchronized boolean acquireDisplayLock() {
    // refreshPending doubles as the display lock; check and set happen under the class lock so
    // only one dialog is shown at a time.
    if (!StaticContainer.getCurrentContainer().refreshPending) {
      StaticContainer.getCurrentContainer().refreshPending = true;
      return true;
    }
    return false;
  }

  /**
   * Release the display lock and schedule display of any queued errors.
   */
  private static synchronized void releaseDisplayLock() {
    StaticContainer.getCurrentContainer().refreshPending = false;
    // Releasing the lock schedules a flush so errors queued while the dialog was open are shown
    // next.
    scheduleDisplay();
  }

  /**
   * Display an error using ErrDialog.
   * 
   * @param s
   *          error string to display.
   */
  public void showErrorDialog(String s) {
    if (!Util.canShowDialogs()) {
      return;
    }
    // Check to see if we already reported it recently
    // Or if we ignore this error on command
    if (suppressRepeats && wasRecentlyReported(s)) {
      return;
    }
    ErrDialog err = new ErrDialog(s);
    err.configure(suppressRepeats, dialogTitle, dialogText);
    err.setModal(true);
    // If another display holds the lock this dialog is silently not shown; it is not queued.
    if (acquireDisplayLock()) {
      try {
        err.show();
      } finally {
        releaseDisplayLock();
      }
    }
  }

  /**
   * Display an error dialog showing a simple AWT pane message.
   * 
   * @param message
   *          Object
   * @param title
   *          String
   */
  public void showOptionPane(Object message, String title, int severity, String helpPage) {
    if (!Util.canShowDialogs()) {
      return;
    }
    // Queued errors have no parent component, so they centre on the main frame.
    Component owner = (parentComponent != null) ? parentComponent : Util.getMainFrame();
    if (acquireDisplayLock()) {
      try {
        ExtJOptionPane.showMessage(owner, message, title, severity, helpPage);
      } finally {
        releaseDisplayLock();
      }
    }
  }

  /**
   * Show a bundle message to the user.
   * 
   * @param message
   *          BundleString to be shown
   * @param title
   *          String title of the message
   * @param severity
   *          int warning level
   * @param helpPage
   *          String help page name
   */
  public void showBundleOptionPane(BundleString message, Object[] args, String title, int severity,
      String helpPage) {
    showBundleOptionPaneWithTitle(message, args, title, null, severity, helpPage);
  }

  public void showBundleOptionPaneWithTitle(BundleString message, Object[] arguments, Object title,
      Object[] args, int severity, String helpPage) {
    if (!Util.canShowDialogs()) {
      return;
    }
    Component owner = (parentComponent != null) ? parentComponent : Util.getMainFrame();
    if (acquireDisplayLock()) {
      try {
        ExtJOptionPane.showBundleMessage(owner, message, arguments, title, args, severity,
            /* optionKey */null, helpPage);
      } finally {
        releaseDisplayLock();
      }
    }
  }

  /**
   * Return a more helpful description of a PSNext Exception.
   * 
   * @param t
   *          Throwable
   * @return String
   */
  public static String describeCommandError(Throwable t) {
    if (t == null) {
      return null;
    }
    String result = null;
    ClientCommand.ClientCommandException cce = (ClientCommand.ClientCommandException) t;
    String errmsg = MessageFormat.format(resourceBundle.getString("custCommandError"), cce.message);
    if (t instanceof ExtException) {
      result = errmsg + '\n' + ((ExtException) t).buildReport();
    } else {
      result = errmsg + '\n' + ExtException.getStackTraceString(t);
    }
    return result;
  }

  /**
   * Return a more helpful description of a PSNext Exception.
   * 
   * @param t
   *          Throwable
   * @return String
   */
  public static String describeThrowable(Throwable t) {
    if (t == null) {
      return null;
    }
    String header = resourceBundle.getString("An_unexpected_error") + resourceBundle.getString("is_not_apparent");
    String result = null;
    if (t instanceof ServletException) {
      // Pop instance variables into human-readable form.
      ServletException st = (ServletException) t;
      String example = st.formatContext(3);
      if (example.length() > 0) {
        header += "\n\nClient Context:\n" + example;
      }
      header += "\n\nServer-side information for ServletException: ";
      ServletError se = st.getServletError();
      header += "\n" + se.formatMessage();
      header += "\nClient-side information for ServletException: ";
      result = header + '\n' + ExtException.getStackTraceString(st);
    } else if (t instanceof com.selsaza.psnext.dbinterface.DBInterfaceException) {
      DBInterfaceException dbe = (DBInterfaceException) t;
      String example = dbe.formatContext(3);
      if (example.length() > 0) {
        header += "\n\nClient Context:\n" + example;
        ((ExtException) dbe).context.clear();
      }
      if (dbe.getObjectDescription() != null) {
        header += "\n\nError occurred on PersistentObject: " + dbe.getObjectDescription();
      }
      if (((ExtException) dbe).wrapped instanceof ServletException) {
        header += "\nServletError:";
        ServletError se = ((ServletException) ((ExtException) dbe).wrapped).getServletError();
        header += "\n" + se.formatMessage();
        header += "\nClient-side information for ServletException: ";
        result = header + '\n' + ExtException.getStackTraceString(((ExtException) dbe).wrapped);
      } else {
        result = header + '\n' + dbe.buildReport();
      }
    } else if (t instanceof ExtException) {
      result = header + '\n' + ((ExtException) t).buildReport();
    } else {
      result = header + '\n' + ExtException.getStackTraceString(t);
    }
    result += getTimestamp();
    result += getVersionInfo();
    return result;
  }

  /**
   * Handle a list of simple ServletError warnings, by bundling them into a single
   * message, and then sharing that message with the log, the GUI (if there), and
   * API callers (if in API mode.)
   * 
   * @param parent
   *          Component parent component.
   * @param msg
   *          String error message to display. If missing, supply generic
   *          concurrency error.
   * @param title
   *          String message subject. If missing, supply generic concurrency
   *          title.
   * @param errList
   *          ArrayList list of servlet errors to display.
   */
  public static void showConcurrencyWarnings(Component parent, String msg, String title,
      ArrayList errList) {
    // errList must be non-null, and msg and title must be non-null; empty strings get the generic
    // concurrency texts.
    if (errList.size() <= 0) {
      return;
    }
    if (msg.length() <= 0) {
      msg = resourceBundle.getString("The_data_that_you_re_attempting");
    }
    if (title.length() <= 0) {
      title = resourceBundle.getString("Concurrency_alert");
    }

    // for multiple errors process differently
    int errCount = errList.size();

    // Only a single concurrency or lock error gets the short warning dialog; anything else lists
    // every server warning.
    if (errCount == 1) {
      ServletError err = (ServletError) errList.get(0);
      // for one occurance do the simple thing
      if (err instanceof DBError) {
        if (((DBError) err).getExceptionName().equals(DBConcurrencyException.class.getName())
            || ((DBError) err).getExceptionName().equals(DBLockException.class.getName())) {
          showMessageDialogNoHelp(parent, msg, title, JOptionPane.WARNING_MESSAGE,
              false);
          if (Util.isApiMode()) {
            throw new ApiRuntimeException(null, msg);
          }
          return;
        }
      }
    }
    msg = "SELECT warnings issued by server:" + ServletError.errListToString(errList, true, true);
    ErrorProcessing.showErrorMessage(msg);
    if (Util.isApiMode()) {
      throw new ApiRuntimeException(null, msg);
    }
  }

  /**
   * Save an error report stored in the given string to a file.
   * 
   * @param parent
   *          Component
   * @param errString
   *          String
   * @return File the file saved, or null if error.
   */
  public static File saveErrorReport(Component parent, String errString) {
    File savedFile = null;
    // The flag stays true if the chooser is unavailable or throws, so the report is then written
    // to the default directory.
    boolean swallowErrors = true;
    // Show file chooser if have GUI
    if (!Util.isRestrictedMode()) {
      try {
        ExtJFileChooser fc = ExtJFileChooser.createConfirming("ERROR");
        String def = "PSNextErrorReport.txt";
        File f = new File(def);
        fc.setSelectedFile(f);
        int resp = fc.showSaveDialog(parent);
        if (resp == JFileChooser.APPROVE_OPTION) {
          f = fc.getSelectedFile();
          savedFile = f;
          writeReport(f, errString);
        }
        // Feature entered and exited normally.
        swallowErrors = false;
      } catch (Throwable e) {
        // Failed, try using default directory.
      }
    }
    // If no gui present or fileChooser screws up
    if (swallowErrors) {
      try {
        // Put in the default directory
        String root = FileSystemView.getFileSystemView().getDefaultDirectory().toString();
        String def = root + "/PSNextErrorReport.txt";
        // savedFile is set before writing and cleared again if the write fails.
        savedFile = new File(def);
        writeReport(savedFile, errString);
      } catch (Throwable e) {
        // Nothing more we can do.
        savedFile = null;
      }
    }
    return savedFile;
  }

  /**
   * Write the report to disk.
   * 
   * @param f
   *          File
   * @param errString
   *          String
   * @throws Throwable
   */
  private static void writeReport(File f, String errString) throws Throwable {
    BufferedWriter b;
    FileOutputStream s = new FileOutputStream(f);
    b = new BufferedWriter(new OutputStreamWriter(s));
    try {
    StringBuffer rep = new StringBuffer(errString);

    // Systematically turn returns into their platform
    // specific representation.
    while (rep.length() > 0) {
      StringBuffer line = new StringBuffer();
      for (int i = 0; i < rep.length(); i++) {
        char ch = rep.charAt(i);
        if (ch == '\n') {
          break;
        } else {
          line.append(ch);
        }
      }
      b.write(new String(line));
      b.newLine(); // abstracts line separator;
      // Deleting one past the line is safe for the last line because StringBuffer.delete clamps
      // the end to the length.
      rep.delete(0, line.length() + 1);
    }
    // Add a trailing newline.
    b.newLine();
    } finally {
      b.close();
    }
  }

  /**
   * Display all pending error messages.
   */
  public static void flushPendingErrors() {
    showPendingErrors();
  }

  public static Log getLog() {
    return log;
  }

  public static void markError(String msg) {
    rememberError(msg);
  }

  /**
   * Panel to display the error.
   */
  public class DetailPanel extends JPanel {
    private LineBreak lineBreaker = new LineBreak();
    private String text;

    public DetailPanel() {
      this.setOpaque(true);
      Font f = getFont();
      setFont(new Font(f.getFontName(), Font.BOLD, f.getSize()));
    }

    public void setText(String s) {
      text = s;
    }

    @Override
    public void paint(Graphics g) {
      super.paint(g);
      if (text != null) {
        // Antialias text
        Util.setAntialias(g, true);
        Insets inset = getInsets();

        int width = getWidth() - (inset.left + inset.right);
        Color c = getForeground();
        g.setColor(c);
        // Text is drawn inside the insets, wrapped to the available width.
        lineBreaker.drawText(g, inset.left, inset.top - 1, width, text, 10, false);
      }
    }

    public int getPreferredWidth() {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension scr = tk.getScreenSize();
      // Before the panel is laid out, the preferred width is two thirds of the screen width, e.g.
      // 1280 on a 1920-pixel screen.
      return (2 * scr.width / 3);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension d;
      int w = getPreferredWidth();
      // Once sized, the current width is used so the measured height matches the actual wrapping.
      if (getWidth() > 0) {
        w = getWidth();
      }
      Insets inset = getInsets();
      int width = w - (inset.left + inset.right);
      FontMetrics fm = getFontMetrics(getFont());
      if (text != null && (text.length() != 0)) {
        d = lineBreaker.measureText(fm, width, text);
      } else {
        d = new Dimension(0, 0);
      }
      d.width += inset.left + inset.right;
      d.height += inset.top + inset.bottom;
      return d;
    }
  }

  /**
   * Extended dialog for displaying more informative error dialogs.
   */
  public class ErrDialog extends ExtJDialog {
    public String detailText;
    public boolean dontDisplayAgain = false;
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();

    public JLabel statusLabel = new JLabel();
    public ExtJLabel messageLabel;
    public DetailPanel detailPanel;
    public JEditorPane linkPane; // error link
    public ExtJButton closeButton = new ExtJButton();
    public ExtJButton saveButton = new ExtJButton();
    public ExtJButton dontDisplayButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJButton copyButton = new ExtJButton();

    /**
     * Put up a dialog showing everything we have.
     * 
     * @param furthermsg
     *          String whatever further details we have at top level.
     */
    public ErrDialog(String furthermsg) {
      this(Util.getMainFrame());
      detailText = furthermsg;
    }

    /**
     * Constructor for ErrDialog
     */
    private ErrDialog(Frame parent) {
      super(parent);
      this.setTitle(resourceBundle.getString("PSNext_Error"));
      setHelpPage(null);
      setPersistBounds(false);
      ParserDelegator delegator = new ParserDelegator();

      linkPane = new JEditorPane();
      messageLabel = new ExtJLabel();
      detailPanel = new DetailPanel();
    }

    @Override
    public void show() {
      pack();
      // Centred over its owner; super.show() shows it without coming back here.
      setLocationRelativeTo(getOwner());
      super.show();
    }

    public void configure(boolean supressOption, String title, String helpPage) {
      // This dialog is showing information
      this.setName("dlgErrMsgProcessing");
      if (title != null) {
        this.setTitle(title);
      }
      if (helpPage != null) {
        this.setHelpPage(helpPage);
      }
      // Only offer help when a help page is set and not in restricted mode.
      boolean showHelp = ((!Util.isRestrictedMode()) && (getHelpPage() != null));

      messageLabel.setToolTipText("".length() != 0 ? "" : null);

      String s = resourceBundle.getString("generalError");

      // Get message text, or just use whatever message was sent
      String detail;
      // The summary uses the exception message, or its toString in debug mode, plus the wrapped
      // error's message for ExtException.
      if (throwable != null) {
        if (Util.isDebugMode()) {
          detail = throwable.toString();
        } else {
          detail = throwable.getLocalizedMessage();
        }

        // Report inner message and object when present
        if (throwable instanceof ExtException) {
          Throwable t2 = ((ExtException) throwable).getWrapped();
          if (t2 != null) {
            detail += resourceBundle.getString("origExcMsg");
            if (Util.isDebugMode()) {
              detail += t2.toString();
            } else {
              detail += t2.getLocalizedMessage();
            }
          }
        }

      } else {
        detail = message;
      }
      if (detail != null) {

        // The summary is cut to 300 characters plus "..."; the full text remains available through
        // the details link.
        if (detail.length() > 300) {
          detail = detail.substring(0, 300) + "...";
        }
        // display text in the detail panel
        detailPanel.setText(detail);
      }
      String htmlString = "<html>";
      messageLabel.setText(htmlString + s + "</html>");

      linkPane.setToolTipText("".length() != 0 ? "" : null);
      linkPane.setContentType("text/html");
      // The bundle pattern takes the HTML opening, the link start and the closing tags as
      // arguments 0, 1 and 2.
      String linkText = MessageFormat.format(resourceBundle.getString("seeDetailError"),
          new String[] {
              htmlString, "<a href=qqq>", "</a></body></html>"
          });

      linkPane.setText(linkText);
      linkPane.setOpaque(false);
      linkPane.setCaretPosition(0);
      linkPane.addHyperlinkListener(new LinkFollower(detailText));
      linkPane.setEditable(false);
      // Need to remove border around the link pane
      linkPane.setBorder(
          BorderFactory.createMatteBorder(0, 0, 0, 0, this.getBackground()));
      // A fully transparent background lets the dialog show through the link pane.
      linkPane.setBackground(new Color(0, 0, 0, 0));

      buttonLayout.setHgap(6);
      buttonLayout.setVgap(0);
      buttonPanel.setLayout(buttonLayout);

      copyButton.setToolTipText("".length() != 0 ? "" : null);
      copyButton.setBundleText(resourceBundle, "Copy_to_Clipboard");
      copyButton.setActionCommand("copy");
      buttonPanel.add(copyButton, null);

      saveButton.setToolTipText("".length() != 0 ? "" : null);
      String sstr = resourceBundle.getString("Save_to_File");
      if (!Util.isRestrictedMode()) {
        sstr += "...";
      }
      saveButton.setText(sstr);
      saveButton.setActionCommand("Save");
      buttonPanel.add(saveButton, null);

      closeButton.setToolTipText("".length() != 0 ? "" : null);
      closeButton.setBundleText(resourceBundle, "Close");
      closeButton.setActionCommand("");
      buttonPanel.add(closeButton, null);

      // The "don't display" button is offered only when repeat suppression is on, since marking
      // has no effect otherwise.
      if (supressOption) {
        dontDisplayButton.setToolTipText("".length() != 0 ? "" : null);
        dontDisplayButton.setBundleText(resourceBundle,
            "Dont_Display_this_Error");
        dontDisplayButton.setActionCommand("");
        buttonPanel.add(dontDisplayButton, null);
      }
      if (showHelp) {
        helpButton.setToolTipText("".length() != 0 ? "" : null);
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.setActionCommand("");
        buttonPanel.add(helpButton, null);
      }

      statusLabel.setForeground(new Color(207, 0, 0));
      statusLabel.setText("  ");
      this.getContentPane().setLayout(new ExtGridBagLayout());

      this.getContentPane().add(messageLabel,
          new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));

      this.getContentPane().add(detailPanel,
          new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));

      this.getContentPane().add(linkPane,
          new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));

      this.getContentPane().add(buttonPanel,
          new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
              GridBagConstraints.NONE, new Insets(4, 12, 4, 12), 0, 0));

      this.getContentPane().add(statusLabel,
          new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, new Insets(4, 12, 12, 12), 0, 0));
      SymAction lSymAction = new SymAction();
      saveButton.addActionListener(lSymAction);
      closeButton.addActionListener(lSymAction);
      dontDisplayButton.addActionListener(lSymAction);
      helpButton.addActionListener(lSymAction);
      copyButton.addActionListener(lSymAction);
    }

    class SymAction implements ActionListener {
      public SymAction() {
      }

      @Override
      public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        if (object == saveButton) {
          onSave(event);
        } else if (object == closeButton) {
          onClose(event);
        } else if (object == dontDisplayButton) {
          onDontDisplay(event);
        } else if (object == helpButton) {
          onHelp(event);
        } else if (object == copyButton) {
          onCopy(event);
        }
      }
    }

    // Class for the listener of the hyperlink
    class LinkFollower implements HyperlinkListener {
      public String detailText;

      public LinkFollower(String text) {
        detailText = text;
      }

      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          // Create a detail popup
          try {
            // Create error details and format to assigned detailText
            ErrDialogDetails details = new ErrDialogDetails(detailText);
            details.configure(resourceBundle.getString("detailTitle"));
            details.setModal(true);
            details.show();
          } catch (Exception ex) {
            ErrorProcessing.getLog()
                .error("ERROR: Trouble displaying error message details.");
          }
        }
      }
    }

    public void onSave(ActionEvent event) {
      File savedTo = saveErrorReport(this, detailText);
      if (savedTo != null) {
        statusLabel.setText(resourceBundle.getString("Saved_to_") + savedTo.toString());
      }
    }

    public void onClose(ActionEvent event) {
      this.setVisible(false);
    }

    public void onCopy(ActionEvent event) {
      // Copy the details as text to the clipboard.
      Clipboard clip = this.getToolkit().getSystemClipboard();
      StringSelection txt = new StringSelection(detailText);
      clip.setContents(txt, txt);
    }

    public void onDontDisplay(ActionEvent event) {
      // Marking the details text suppresses the same error for five minutes.
      ErrorProcessing.markError(detailText);
      onClose(event);
    }

    public void onHelp(ActionEvent event) {
      showHelp();
    }
  }

  /**
   * Dialog which displays the error details in text format.
   */
  public static class ErrDialogDetails extends ExtJDialog {
    public String detailText;
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();

    public JScrollPane scrollPane = new JScrollPane();
    public JTextArea textArea = new JTextArea();
    public ExtJButton closeButton = new ExtJButton();
    public ExtJButton copyButton = new ExtJButton();
    public ExtJButton saveButton = new ExtJButton();

    /**
     * Constructor for ErrDialogDetails with parameter
     */
    public ErrDialogDetails(String details) {
      this();
      detailText = details;
    }

    /**
     * Constructor for ErrDialogDetails
     */
    private ErrDialogDetails() {
      this(Util.getMainFrame());
    }

    /**
     * Constructor for ErrDialogDetails
     */
    private ErrDialogDetails(Frame aFrame) {
      super(aFrame);
      this.setTitle(resourceBundle.getString("PSNext_Error"));
      setHelpPage(null);
      detailText = "";
      setPersistBounds(false);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension pref = super.getPreferredSize();
      double width = pref.getWidth();
      double height = pref.getHeight();

      // If text too wide or too high
      if (height > (400 + 5) || width > (100 + 700)) {
        double hsbHeight = 0.0;

        // Leave room for a horizontal scroll bar
        JScrollBar hsb = scrollPane.getHorizontalScrollBar();
        if (hsb != null) {
          hsbHeight = hsb.getPreferredSize().getHeight();
        }

        // Leave room for a vertical scroll bar
        double vsbWidth = 0.0;
        JScrollBar vsb = scrollPane.getVerticalScrollBar();
        if (vsb != null) {
          vsbWidth = vsb.getPreferredSize().getWidth();
        }
        // Example: preferred 900 by 300 becomes 800 wide and 300 plus the horizontal scroll bar
        // height high.
        height = height > 400 + 5 ? 400 + 5 : height + hsbHeight;
        width = width > 100 + 700 ? 100 + 700 : width + vsbWidth;
        pref.setSize(width, height);
      }
      return pref;
    }

    @Override
    public void show() {
      pack();
      // Centred over its owner; super.show() shows it without coming back here.
      setLocationRelativeTo(getOwner());
      super.show();
    }

    public void configure(String title) {
      // This dialog is showing information
      this.setName("dlgErrMsgProcessingDetail");
      if (title != null) {
        this.setTitle(title);
      }

      this.getContentPane().setLayout(new ExtGridBagLayout());
      this.setSize(800, 405);
      scrollPane.setToolTipText("".length() != 0 ? "" : null);
      scrollPane.setOpaque(true);
      this.getContentPane().add(scrollPane,
          new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));

      textArea.setToolTipText("".length() != 0 ? "" : null);
      scrollPane.getViewport().add(textArea);
      textArea.setBounds(0, 0, 488, 333);
      textArea.setEditable(false);

      buttonLayout.setHgap(6);
      buttonLayout.setVgap(0);
      buttonPanel.setLayout(buttonLayout);

      copyButton.setToolTipText("".length() != 0 ? "" : null);
      copyButton.setBundleText(resourceBundle, "Copy_to_Clipboard");
      copyButton.setActionCommand("copy");
      buttonPanel.add(copyButton, null);

      saveButton.setToolTipText("".length() != 0 ? "" : null);
      String sstr = resourceBundle.getString("Save_to_File");
      if (!Util.isRestrictedMode()) {
        sstr += "...";
      }
      saveButton.setText(sstr);
      saveButton.setActionCommand("Save");
      buttonPanel.add(saveButton, null);

      closeButton.setToolTipText("".length() != 0 ? "" : null);
      closeButton.setBundleText(resourceBundle, "Close");
      closeButton.setActionCommand("");
      buttonPanel.add(closeButton, null);
      this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 12, 4, 12), 0, 0));

      textArea.setTabSize(2);
      SymAction slSymAction = new SymAction();
      closeButton.addActionListener(slSymAction);
      saveButton.addActionListener(slSymAction);
      copyButton.addActionListener(slSymAction);

      // Set the text of the detail.
      textArea.setText(detailText);
      textArea.setCaretPosition(0);
      textArea.setName("tfErrMsgDetail");
    }

    class SymAction implements ActionListener {
      public SymAction() {
      }

      @Override
      public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        if (object == saveButton) {
          onSave(event);
        } else if (object == closeButton) {
          onClose(event);
        } else if (object == copyButton) {
          onCopy(event);
        }
      }
    }

    public void onSave(ActionEvent event) {
      ErrorProcessing.saveErrorReport(this, detailText);
    }

    public void onClose(ActionEvent event) {
      this.setVisible(false);
    }

    public void onCopy(ActionEvent event) {
      // Copy the details as text to the clipboard.
      Clipboard clip = this.getToolkit().getSystemClipboard();
      StringSelection txt = new StringSelection(detailText);
      clip.setContents(txt, txt);
    }
  }

}
