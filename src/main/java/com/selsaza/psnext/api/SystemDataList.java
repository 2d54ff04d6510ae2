package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;
import java.text.MessageFormat;

/**
 * <code>SystemDataList</code> is the base class for all Admin sections of 
 * the application. Admin sections are typically accessed as a list of objects.
 *
 * @see ProjectServerSession
 * @see SystemSession 
 */

public abstract class SystemDataList extends java.util.ArrayList implements SystemData {
   /**
    * Resource bundle for translation
    */
   public static ResourceBundle res = ExtResourceBundle.forBaseName("api.SystemTableLookupList");

   /**
    * The underlying services object
    */
   private com.selsaza.psnext.framework.Sandbox sandbox;

   /**
    * Returns the services object for this object
    * 
    * @return underlying services object
    */
   public com.selsaza.psnext.framework.Sandbox getSandbox() {
      return sandbox;
   }

   /**
    * Sets the services object for this object
    * 
    * @param sandbox
    *           services object
    */
   public void setSandbox(Sandbox sandbox) {
      this.sandbox = sandbox;
   }

   /**
    * setSandbox must come first because syncUp reads getSandbox(). syncUp runs during
    * construction, before the subclass's own field initialisers, so an override may rely only on
    * the sandbox.
    */
   public SystemDataList(Sandbox sandbox) {
      setSandbox(sandbox);
      syncUp();
   }

   /**
    * Returns the appropriate dataMask that needs to be loaded from the Services
    * layer.
    * <p>
    * Each implementing class should override this method.
    */
   public abstract long getLoadMask();

   /**
    * Returns the appropriate syncMask that needs to be locked for the
    * implementing class's category which is to be synced up.
    * <p>
    * Each implementing class should override this method.
    */
   public abstract long getLockMask();

   /**
    * Copies the appropriate services structures into the
    * java list structure for the appropriate administration category
    */
   public abstract void syncUp();

   /**
    * Locks the part of the admin system indicated by the system
    * configuration
    * parameter.
    * <p>
    * If the user has no access, an AccessException is thrown. If an error
    * occurs during locking the method throws a PSException.
    */
   public void lock() throws PSException {
      
      // Access is checked before anything is loaded, so a refused user never takes a lock.
      if(!com.selsaza.psnext.client.Client.hasAdminAccess()) {
         throw new AccessException(this, MessageFormat.format(res.getString("You_do_not_have_access_to"), new Object[] {getCategoryName()}), null);
      }   
      
      try {
         // A non-zero lock mask makes this load also lock the category. syncUp then replaces the
         // list contents with the freshly loaded data, so edits made to the list before locking
         // are lost.
         getSandbox().loadCategories(getLoadMask(), getLockMask(), 0, false);
         syncUp();
      }
      catch (Throwable e) {
         // Any failure, including runtime errors, reaches the caller as a PSException.
         throw PSException.wrap(this, e);
      }
   }

   /**
    * Saves the changes to the category.
    *
    * @see #lock
    */
   public abstract void save(boolean commit) throws PSException;

   /**
    * Releases the lock and any changes to the current category.
    */
   public abstract void unlock() throws PSException;

   /**
    * Replaces the list of objects with the current list of objects
    *
    */
   public void refresh() throws PSException {
      /* Load the current system definition */
      try {
         // A lock mask of zero reloads without locking, so refresh works whether or not this user
         // holds the lock. Unsaved list changes are replaced.
         getSandbox().loadCategories(getLoadMask(), 0, 0, false);
         /* Rebuild the list */
         syncUp();
      }

      catch (Throwable e) {
         throw PSException.wrap(this, e);
      }
   }

   /** Returns the name of the category of this objects
    *
    * @return name of category
    */
   public abstract String getCategoryName();
}
