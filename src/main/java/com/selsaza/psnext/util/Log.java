package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class extends the Root of a Log4j Logger. It refers to an exterior
 * logging configuration file (a Property (ini) file).
 */

public class Log extends Logger {
  /**
   * Factory creating the Log instances
   */
  private static final MyLoggerFactory loggerFactory = new MyLoggerFactory();
  /**
   * The UI's localization dependent resource bundle.
   */
  private static ResourceBundle bundle = null;

  private static boolean configFailed = false;
  private static String lastMessage;

  /**
   * A initialization block that configures the root logger with
   * BasicConfigurator if the user has not done anything else before we get
   * called.
   */
  static {
    // Any appender that is already on the root logger means someone else set up logging, so the
    // existing setup is kept.
    Log.externalLogging = false;
    try {
      Log.externalLogging = getRoot().getAllAppenders().hasMoreElements();
      if (!Log.externalLogging) {
        // With nothing set up, the fallback is a console at WARN level using an ISO8601 timestamp
        // layout.
        BasicConfigurator.resetConfiguration();
        getRoot().setLevel(Level.WARN);
        // add a console appender with the PSN basic layout
        final ConsoleAppender appender = new ConsoleAppender(
          new TTCCLayout("ISO8601"));
        getRoot().addAppender(appender);
      }
    } catch (final RuntimeException rte) {
      // keep the current configuration
    }
  }
  /**
   * A flag to indicate that logging is being done by someone else and thus
   * we should not attempt to configure the logging system ourselves.
   */
  private static boolean externalLogging;

  /**
   * Placeholder until configureClient loads a properties configuration. applyConfigName copies
   * whatever this holds.
   */
  private String configFileName = "UNINITIALIZED LOGGING CONFIGURATION FILE NAME";

  /**
   * Creates a logger with the given name.
   *
   * @param name
   */
  public Log(final String name) {
    super(name);
  }

  /**
   * Gets the localization dependent resource bundle.
   *
   * @return the current resource bundle.
   */
  public static ResourceBundle getBundle() {
    if (bundle == null)
      bundle = ExtResourceBundle.forBaseName("util.Log");
    return bundle;
  }

  /**
   * Get a Log object for an explicit Class object.
   *
   * @param c
   * @return a new or cached logger instance for the given class.
   */
  public static Log getLoggerFor(final Class c) {
    return getNamedLogger(c.getName());
  }

  public static Log getLog(final Class c) {
    return getLoggerFor(c);
  }

  public static Log forClass(final Class c) {
    return getLoggerFor(c);
  }

  /** Hides Logger.getLogger(Class) so the Log of the class is given. */
  public static Log getLogger(final Class c) {
    return getLoggerFor(c);
  }

  /**
   * Get a Log object for an explicit name.
   *
   * @param name
   * @return a new or cached logger instance for the given class.
   */
  public static Log getNamedLogger(final String name) {
    try {
      // The factory makes Log4j create Log objects. If a plain Logger already exists under this
      // name, the cast fails and a separate Log is returned that is not registered with Log4j.
      final Logger log = Logger.getLogger(name, loggerFactory);
      if (log instanceof Log)
        return (Log)log;
    } catch (final Exception e) {
      ErrorProcessing
          .reportWithContext(
              e,
              "Error occurred getting a logger instance."
                  + "\n"
                  + getBundle().getString("Current_logging_configuration")
                  + StaticContainer.getCurrentContainer().loggingConfigFileName);
    }
    return new Log(name);
  }

  /**
   * Factory that makes Log4j create Log instances.
   */
  static public class MyLoggerFactory implements LoggerFactory {
    /**
     * Get a new instance of a Log.
     */
    public Logger makeNewLoggerInstance(final String name) {
      return new Log(name);
    }
  }

  /**
   * Configure logging from servlet
   *
   * @param context
   */
  public void configureFromServlet(final ServletContext context) {
    configure(PSServlet.getConfigPath(), "PSLogging.properties");
  }

  static class ErrHandler implements ErrorHandler {
    public ErrorHandler delegate;

    public ErrHandler(final ErrorHandler old) {
      this.delegate = old;
    }

    public void error(final String arg0, final Exception arg1, final int arg2) {
      // Records the failure in the static flags that configure() checks, then lets the wrapped
      // handler do its normal reporting.
      Log.setConfigFailed(true);
      Log.setLastMessage(arg0 + ": " + arg1.getMessage());
      this.delegate.error(arg0, arg1, arg2);
    }

    public void error(final String arg0) {
      Log.setConfigFailed(true);
      Log.setLastMessage(arg0);
      this.delegate.error(arg0);
    }

    public void error(final String arg0, final Exception arg1, final int arg2,
        final LoggingEvent arg3) {
      Log.setConfigFailed(true);
      Log.setLastMessage(arg0 + ": " + arg1.getMessage());
      this.delegate.error(arg0, arg1, arg2, arg3);
    }

    public void setLogger(final Logger logger) {
      this.delegate.setLogger(logger);
    }

    public void activateOptions() {
      this.delegate.activateOptions();
    }

    public void setBackupAppender(final Appender backup) {
      this.delegate.setBackupAppender(backup);
    }

    /**
     * Passes the appender on to the wrapped handler as its primary appender.
     */
    public void setAppender(final Appender primary) {
      this.delegate.setAppender(primary);
    }

  }

  /**
   * Configure logging from servlet
   *
   * @param serverFile
   * @param propertiesFileName
   */
  public void configure(final String serverFile, final String propertiesFileName) {

    // Clears the earlier setup and the failure flag, so each call starts over.
    BasicConfigurator.resetConfiguration(); // remove previous configuration
    setConfigFailed(false);

    String instancePropertyFileWarning = null;
    File parentDir = null;
    final Properties props = new Properties();
    Properties instanceProps = null;

    String basePropertyFileName = null;
    String instancePropertyFileName = null;

    try {
      // Configure our instance based on our properties file
      if (serverFile == null)
        throw new Exception(
            "The PSNext servlet 'config' parameter is missing.");

      if (serverFile.length() <= 0)
        throw new Exception("The PSNext servlet 'config' parameter is empty.");

      // The logging properties are looked up in the directory of the domain config file, not
      // relative to the working directory.
      final File propsDotPsasFile = new File(serverFile);

      File propsDotPsasFileCanonicalForm;
      try {
        propsDotPsasFileCanonicalForm = propsDotPsasFile.getCanonicalFile();
      } catch (final IOException ioe) {
        throw new Exception(
            "Could not get canonical form of PSNext domain config file: "
                + ioe.getMessage());
      }

      if (propsDotPsasFileCanonicalForm == null)
        throw new Exception(
            "Could not get canonical form of PSNext domain config file.");

      parentDir = propsDotPsasFileCanonicalForm.getParentFile();

      if (parentDir == null)
        throw new Exception(
            "Could not get directory of PSNext domain config file.");

      final File propertiesFile = new File(parentDir, propertiesFileName);
      try {
        basePropertyFileName = propertiesFile.getAbsolutePath();

        // verify that file exists
        if (!propertiesFile.exists())
          throw new Exception(
              "PSNext logging configuration file "
                  + propertiesFile.getAbsolutePath() + " does not exist.");

        // verify that file is readable
        if (!propertiesFile.canRead())
          throw new Exception(
              "Access to PSNext logging configuration file "
                  + propertiesFile.getAbsolutePath() + " is denied.");

        final InputStream props_stream = new FileInputStream(propertiesFile);
        try {
          props.load(props_stream);
        } finally {
          props_stream.close();
        }
        // Instance properties use the base properties as defaults. Keys in the instance file
        // replace base keys, and other base keys still apply.
        instanceProps = new Properties(props);
      } catch (final SecurityException se) {
        throw new Exception("Access to PSNext logging configuration file "
            + propertiesFile.getAbsolutePath() + " is denied: "
            + se.getMessage());
      }

      // load Instance-specific property file
      final String instancePropertiesFileName = PSServlet.getInstanceName()
          + "Log.properties";
      final File instancePropertyFile = new File(parentDir,
          instancePropertiesFileName);
      // A missing or unreadable instance file is not an error. It only produces a warning, which
      // is logged at the end.
      try {
        instancePropertyFileName = instancePropertyFile.getAbsolutePath();

        // verify that file exists
        if (!instancePropertyFile.exists())
          instancePropertyFileWarning = "PSNext Instance logging configuration file  "
              + instancePropertyFile.getAbsolutePath() + " does not exist.";
        else if (!instancePropertyFile.canRead()) // verify that file is readable
          instancePropertyFileWarning = "Access to PSNext Instance logging configuration file "
              + instancePropertyFile.getAbsolutePath() + " is denied.";
        else {
          final InputStream instance_props_stream = new FileInputStream(
              instancePropertyFile);
          try {
            instanceProps.load(instance_props_stream);
          } finally {
            instance_props_stream.close();
          }
        }
      } catch (final SecurityException se) {
        instancePropertyFileWarning = "Access to PSNext Instance logging configuration file "
            + instancePropertyFile.getAbsolutePath()
            + " is denied: "
            + se.getMessage();
      }
      // Configures from the combined properties, so the base settings apply even when there is no
      // instance file.
      PropertyConfigurator.configure(instanceProps);
      if (configFailed)
        throw new Exception(
            "Error occurred during first PSNext logging configuration attempt: "
                + lastMessage);

      // Look around when we're done to see if everything looks ok...
      final Enumeration appenders = Logger.getRoot().getAllAppenders();
      // A configuration with no root appenders counts as a failure, so the fallback file logging
      // below takes over.
      if (!appenders.hasMoreElements())
        throw new Exception("No PSNext logging appenders were found.");
      while (appenders.hasMoreElements()) {
        final Appender appender = (Appender)appenders.nextElement();
        // substitute the existing one with our own.
        appender.setErrorHandler(new ErrHandler(appender.getErrorHandler()));
      }
      forcedLog(
          getClass().getName(),
          Priority.INFO,
          getBundle().getString("PSNext_servlet_logging_started_"),
          null);
      if (configFailed)
        throw new Exception(
            "Error occurred during first PSNext logging attempt: "
                + lastMessage);
    } catch (final Exception e) {
      // Printed to standard output because logging itself is not working at this point.
      System.out.println(e.getMessage()
          + "  Standard logging configuration attempt failed.");

      // All of our attempts to configure a real logging class have failed, so
      // reset the configuration and get a console logger...
      BasicConfigurator.resetConfiguration();

      getRoot().setLevel(Level.WARN);

      // add a console appender with the PSN basic layout
      final ConsoleAppender appender = new ConsoleAppender(
          new TTCCLayout("ISO8601"));
      getRoot().addAppender(appender);

      // Fallback locations are tried in order: the config directory, the filesystem root of the
      // working directory, the temp directory, the working directory, then the user's home. The
      // first one that can be opened is used.
      File latestPSNextLog = null;
      FileOutputStream logfile_stream = null;

      try {
        if (parentDir != null) {
          // FileOutputStream truncates an existing PSNext.log, so each fallback start replaces the
          // previous fallback log.
          latestPSNextLog = new File(parentDir, "PSNext.log");
          logfile_stream = new FileOutputStream(latestPSNextLog);
        }
      } catch (final Exception fos_e) {
        debug("Could not write log output file in PSNext configuration directory: "
            + fos_e.getMessage());
      }

      if (logfile_stream == null) {
        // walk up to the root (toplevel) directory...
        try {
          File rootDir = new File(System.getProperty("user.dir"));

          while (rootDir.getParentFile() != null)
            rootDir = rootDir.getParentFile();

          latestPSNextLog = new File(rootDir, "PSNext.log");
          logfile_stream = new FileOutputStream(latestPSNextLog);
        } catch (final Exception fos_e) {
          debug("Could not write log output file in current working directory's root directory: "
              + fos_e.getMessage());
        }
      }

      // try the default temporary directory
      if (logfile_stream == null) {
        try {
          // Creates a new uniquely named file, so this step never overwrites an earlier log.
          latestPSNextLog = File.createTempFile("PSNext", ".log");
          logfile_stream = new FileOutputStream(latestPSNextLog);
        } catch (final Exception fos_e) {
          debug("Could not write log output file in default temporary directory: "
              + fos_e.getMessage());
        }
      }
      // try the current directory
      if (logfile_stream == null) {
        try {
          final File rootDir = new File(System.getProperty("user.dir"));
          latestPSNextLog = new File(rootDir, "PSNext.log");
          logfile_stream = new FileOutputStream(latestPSNextLog);
        } catch (final Exception fos_e) {
          debug("Could not write log output file in current working directory: "
              + fos_e.getMessage());
        }
      }
      // try the app server user's home directory
      if (logfile_stream == null) {
        try {
          final File rootDir = new File(System.getProperty("user.home"));
          latestPSNextLog = new File(rootDir, "PSNext.log");
          logfile_stream = new FileOutputStream(latestPSNextLog);
        } catch (final Exception fos_e) {
          debug("Could not write log output file in app server account's home directory: "
              + fos_e.getMessage());
        }
      }

      // The console appender is always added. The file appender is added only when one of the
      // locations could be opened.
      if (logfile_stream != null) {
        debug("Configuring file Writer appender.");
        final WriterAppender fileAppender = new WriterAppender(new TTCCLayout(
            "ISO8601"), logfile_stream);
        getRoot().addAppender(fileAppender);
      } else {
        // unable to open a log file...
        error("Unable to open a fallback log file.");
        System.out.println("Unable to open a PSNext fallback log file.");
      }

      forcedLog(
          getClass().getName(),
          Priority.INFO,
          "Fallback logging for PSNext servlet started"
              + (logfile_stream != null ? " on "
                  + latestPSNextLog.getAbsolutePath() : "."), null);
    }

    // Runs after either path, so the file names are recorded in the active log even when the
    // fallback was used.
    if (basePropertyFileName != null)
      forcedLog(getClass().getName(), Priority.INFO,
          "Base logging configuration file: " + basePropertyFileName, null);
    if (instancePropertyFileName != null)
      forcedLog(getClass().getName(), Priority.INFO,
          "Instance-specific logging configuration file: "
              + instancePropertyFileName, null);
    if (instancePropertyFileWarning != null)
      warn(instancePropertyFileWarning);
  }

  /**
   * Log the servlet version
   */
  public void logVersion() {
    forcedLog(getClass().getName(), Priority.INFO, "PSNext Servlet Version: "
           + PSNextVersions.releaseVersion.getName() + " / " + Util.getBuildVersion(), null
    );
  }

  /**
   * Logs the servlet shutdown and shuts logging down.
   */
  public void shutdownServlet() {
    forcedLog(getClass().getName(), Priority.INFO,
        getBundle().getString("PSNext_servlet_shutting_down_"), null);
    LogManager.shutdown();
  }

  /**
   * Method called to configure logging for the PSNext client application.
   *
   * @param properties
   *            the Properties object to configure, read from the
   *            PSLogging.properties file.
   * @param cfgName
   *            name of the configuration file (used when logging the source of
   *            the configuration to the log file). Will be saved in
   *            StaticContainer by {@link #applyConfigName()}.
   */
  public void configureClient(final Properties properties,
      final String cfgName) {
    // When logging was set up externally, the configuration is left alone and only its name is
    // logged.
    if (externalLogging) {
      final String[] args = { cfgName };
      final String message = MessageFormat.format(getBundle().getString(
          "external_logging"), args);
      forcedLog(getClass().getName(), Priority.INFO, message, null);
    } else if (properties == null) {
      // configure for a console appender with logging turned off
      BasicConfigurator.configure();
      getRoot().setLevel(Level.OFF);
    } else {
      BasicConfigurator.resetConfiguration();
      PropertyConfigurator.configure(properties);
      // Every message from this thread carries the user name followed by "/0" as context.
      NDC.push(System.getProperty("user.name") + "/0");
      forcedLog(
          getClass().getName(),
          Priority.INFO,
          getBundle().getString("Logging_for_PSNext_client")+ cfgName,
          null);
      this.configFileName = cfgName;
    }
  }

  /**
   * Stores the configuration file name in the StaticContainer.
   */
  public void applyConfigName() {
    StaticContainer.getCurrentContainer().loggingConfigFileName = this.configFileName;
  }

  public void configureFromFile(final String logFileNameAndPath) {
    try {
      PropertyConfigurator.configure(new File(logFileNameAndPath)
          .getAbsolutePath());
      forcedLog(
          getClass().getName(),
          Priority.INFO,
          getBundle().getString("Logging_for_PSNext_client") + logFileNameAndPath
           + ".",
           null);
      this.configFileName = logFileNameAndPath;
    } catch (final Exception e) {
      System.out.println(e.getMessage()
          + "Standard logging configuration attempt failed.");
    }
  }

  /**
   * Logs the client shutdown and shuts logging down.
   */
  public void shutdownClient() {
    forcedLog(getClass().getName(), Priority.INFO,
        getBundle().getString("PSNext_client_logging_shutting"), null);
    LogManager.shutdown();
  }

  public void logMessage(final String msg) {
    forcedLog(getClass().getName(), Priority.INFO, msg, null);
  }

  /**
   * Use this to override the class's default notion of whether logging is
   * external to this library.
   *
   * @param b
   *            whether or not external logging is being used.
   */
  public void setExternalLogging(final boolean b) {
    externalLogging = b;
  }

  /**
   * @param configFailed
   * @return the given value
   */
  public static boolean setConfigFailed(final boolean configFailed) {
    // Returns its argument so the call can be used inside an expression.
    Log.configFailed = configFailed;
    return configFailed;
  }

/**
 * @param lastMessage
 * @return the given message
 */
public static String setLastMessage(final String lastMessage) {
  Log.lastMessage = lastMessage;
  return lastMessage;
}

}
