package com.selsaza.psnext.util;

import com.selsaza.psnext.client.AboutBox;
import com.selsaza.psnext.client.Client;

import java.util.ResourceBundle;

/**  
 * Handles the Quit and About items of the Mac application menu.  
 */
public class OSXHandler {
   private ResourceBundle res =  ExtResourceBundle.loadBundle("actions.AboutPSNextAction");

   /** installMacHandlers 
    * <p> registers the quit and about handlers when running on Mac OS X
    * </p>
    */
   public void installMacHandlers() {
      // Registers only on Mac OS X; lowercasing makes the os.name check case-insensitive.
      if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
         try {
            // Handlers are looked up by name with no parameters, so quit and about must keep these
            // names and take no arguments.
            OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("quit", (Class[]) null));
            OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[]) null));
         } catch (Exception ex) {
            ErrorProcessing.report(ExtException.wrap(ex, "Error while loading OSXAdapter:"));
         }
      }
   }

   /**
    *   
    * exits the application
    * 
    * @return false; always
    */
   public boolean quit() {
      Client.exitApplication();
      // The false result is passed on to the event's setHandled.
      return false;
   }

   /**
    *   
    * shows the about dialog
    * 
    * @return true; always handled
    */
   public boolean about() {
      new AboutBox(
         Client.getMainFrame(), res, "About_PSNext_Title", true).showRelativeTo(Client.getMainFrame());
      return true;
   }

}
