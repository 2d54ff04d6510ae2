package com.selsaza.psnext.mail;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class BatchEmailApp {

	  public static ResourceBundle bundle              = ExtResourceBundle.forBaseName("mail.BatchEmailApp");

	  private static Log log = Log.getLoggerFor(BatchEmailApp.class);

	  public boolean usePack = false;

	  public BatchEmailFrame frame = null;

	  public BatchEmailApp(String aServletHost, boolean aSilentMode)
	  {
	    frame = new BatchEmailFrame(aServletHost, aSilentMode);
	    //Validate frames that have preset sizes
	    //Pack frames that have useful preferred size info,
	    // e.g. from their layout
	    if (usePack) {
	      frame.pack();
	    } else {
	      frame.validate();
	    }
	  
	    //Center the window
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension frameSize  = frame.getSize();
	    if (frameSize.height > screenSize.height) {
	      frameSize.height = screenSize.height;
	    }
	    if (frameSize.width > screenSize.width) {
	      frameSize.width = screenSize.width;
	    }
	    // The frame is centered on the screen and is first clamped to the screen size, so the
	    // offsets are never negative.
	    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	    if (aSilentMode) {
	      frame.setVisible(false);
	    }
	    else {
	      frame.setVisible(true);
	    }
	  }
  
	  public static void exitApp()
	  {
	    log.shutdownClient();
	    Util.exit(0);
	  }

	  /**Main method*/
	  public static void main(String[] aArgs) {

	    String paramServletUrl = "";
	    String paramLog        = "";
	    boolean paramSilent    = true;

	    try {
	      Util.setGuiMode(false);

	      boolean paramDebug     = false;
	      
	      // Set parameters from Command Line
	      for (int i=0; i < aArgs.length; i++) {
	        if (aArgs[i] != null) {
	          // Options are matched ignoring case. Any argument that is not an option becomes the
	          // servlet URL, and the last one wins. A "-log" with no file after it leaves the log
	          // missing.
	          if (aArgs[i].equalsIgnoreCase("-debug"))
	            paramDebug = true;
	          else if (aArgs[i].equalsIgnoreCase("-interactive"))
	            paramSilent = false;
	          else if (aArgs[i].equalsIgnoreCase("-log")) {
	            if (i + 1 < aArgs.length)
	              paramLog = aArgs[++i];
	          }
	          else
	            paramServletUrl = aArgs[i];
	        }
	      }
	      
	     // A log file is required in both modes, and the application exits before any logging is
	     // configured.
	     if (paramLog.length() < 1) {
		      if (paramSilent)
		        System.out.println(bundle.getString("Log_missing"));
		      else
		        JOptionPane.showMessageDialog(null,
		          bundle.getString("Log_missing"), "", JOptionPane.ERROR_MESSAGE);
		      Util.exit(0);
		    }	 
	     
	      // Configure the log from the given file
	      log.configureFromFile(paramLog);
	      // This runs after the log is configured from the file, and the configuration name is
	      // applied only once the container exists.
	      StaticContainer.createExclusiveContainer();

	      log.applyConfigName();

	      Util.setStrictOrder(true);
	      Util.setDebug(paramDebug);

	      // If silent mode is requested disable dialog
	      if (paramSilent) {
	        MessageDialog.setAutoAnswer(true);
	        ErrorProcessing.setBatchMode(true);
	      }

	      log.info((paramSilent ? "silent = true" : "silent = false"));
	      log.info("log = " + paramLog);
	      log.info("servlet URL = " + paramServletUrl);
	      
	      // If silent mode is requested, servlet url is required
	      if (paramSilent && (paramServletUrl.length() < 1)) {
	        MessageDialog.showMessage(bundle.getString("ServletURL_missing"), 0);
	        exitApp();
	      }
	      
	    } catch (Throwable t) {
	      ErrorProcessing.reportWithContext(t, "PSNext Batch Email Utility");
	      exitApp();
	    }
	    // This is reached only when exitApp did not terminate the process.
	    new BatchEmailApp(paramServletUrl, paramSilent);
	  }

}
