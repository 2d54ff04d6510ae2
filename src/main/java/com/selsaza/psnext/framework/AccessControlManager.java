package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldAccessItemData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.FieldACL;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 I manage constraint checking and editing of access control bundles.
 */
public class AccessControlManager {
   /**
    * Message source for the texts this class formats: the data format and empty-list errors in
    * PermissionsEditor, the at-least-one message of checkAtLeastOne, and the Close label of the
    * members dialog.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName ("framework.AccessControlManager");
   /**
    * Used only by checkItem, to report at debug level a user id that the sandbox does not know.
    */
   private static Log log = Log.getLoggerFor (AccessControlManager.class);

   /**
    * Lets a field data provider hand out an access list and its manager by index; PermittedUsers
    * passes its itemType and PermissionsEditor its listIndex as that index, and
    * PermissionsEditor.storeData casts any provider to this type.
    */
   public interface ACLProvider {
      public AccessControlList getList (int index);
      public AccessControlManager getManager (int index);
   }

   /**
    * The editing side used by PermissionsEditor: editPermissions is called from the cell button
    * with a read-only flag and a help key, and a true result ends cell editing; allowsEmpty is
    * asked before storeData accepts a list with no items.
    */
   public interface ACLEditor extends ACLProvider {
      public boolean editPermissions (int index, boolean readOnlyControls, String helpKey);
      public boolean allowsEmpty ();
   }

   private String name;
   private String layout;
   /**
    * Bundle identifier to AccessBundleObject, filled by the constructor; every check looks its
    * identifier up here, and each check treats an identifier missing from this table in its own
    * way.
    */
   public Hashtable bundleObjects = new Hashtable ();
   /**
    * Width of each group in layout characters, one more than the highest sortOrder seen in it.
    * There are eight slots, so a groupIndex of eight or more throws inside the constructor's try
    * and stops loading; slots no entry uses stay -1.
    */
   private int[] groupSizes = {-1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * One more than the highest groupIndex seen; stays -1 when no entry was loaded.
    */
   private int groupCount = -1;
   /**
    * Dialog listeners, created on demand by getNodes and handed to every dialog that
    * showEditDialog opens.
    */
   private LinkedNodeList nodeList;
   private String helpPage = "dlgPermissions";
   /**
    * Mask of every rightIndex the bundle uses, built with AccessItem.setBit and read back through
    * getRightsBits.
    */
   private long rightsBits = 0;
   /**
    * Set only by the factories, and only in client mode; when true, allows skips the list lookup
    * and labelFor marks every right.
    */
   private boolean allAccess = false;
   /**
    * Dialog kind used by editWithOptions and editWithNames; the other edit paths take a kind
    * argument or pass their own value instead.
    */
   public int kind = -1;

   /**
    * Loads the class "com.selsaza.psnext.framework." + name reflectively as a ResourceBundle
    * whose values are AccessBundleObject. Each entry widens its group to sortOrder + 1, raises
    * groupCount to groupIndex + 1, and adds its rightIndex to rightsBits.
    */
   private AccessControlManager (String name, int kind) {
      this.kind = kind;
      this.name = name;
      String className = "com.selsaza.psnext.framework." + name;

      // Any failure, such as an unknown class, a value of another type or a group index past the
      // array, lands in the catch below; entries read before it stay in bundleObjects and the
      // remaining keys are never read.
      try {
         // build the acess object structure from the resource bundle
         ResourceBundle tmp = (ResourceBundle) getClass ().getClassLoader ().loadClass (className).newInstance ();
         Enumeration enumer = tmp.getKeys ();

         while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement ();
            // Every value of the bundle must be an AccessBundleObject, or this cast ends the
            // loading.
            AccessBundleObject objBundle = (AccessBundleObject) tmp.getObject (key);

            // figure out how large we need to make the group field
            if (objBundle.sortOrder >= groupSizes[objBundle.groupIndex])
               groupSizes[objBundle.groupIndex] = objBundle.sortOrder + 1;

            // how many groups
            if (objBundle.groupIndex >= groupCount)
               groupCount = objBundle.groupIndex + 1;

            // collect the rights bits used by this bundle
            rightsBits = AccessItem.setBit (rightsBits, objBundle.rightIndex);
            // Example: entries at group 0 sortOrder 0, group 0 sortOrder 2 and group 1 sortOrder 0
            // leave groupSizes starting {3, 1}, groupCount 2 and rightsBits holding their three
            // right indexes.
            bundleObjects.put (key, objBundle);
         }
      }
      catch (Throwable ex) {
         // The half-built manager is still handed back to its factory, which then lays out
         // whatever was loaded.
         ErrorProcessing.reportWithContext (ex, "Cannot load/find access bundle:" + className);
      }
   } // constructor

   /**
    Select an AccessControlManager from a string
    identifying the resource bundle.
    */
   public static AccessControlManager forName (String name) {
      // A name matching no branch leaves this null, and null is returned. Two names are compared
      // ignoring case and the rest exactly; the Poo names resolve to the same managers as the
      // Project names.
      AccessControlManager manager = null;

      if (name.equals ("AccessCostBundle"))
         manager = costManager ();
      else if (name.equals ("AccessOrgDocBundle"))
         manager = orgDocManager ();
      else if (name.equals ("AccessOrgIssueBundle"))
         manager = orgIssueManager ();
      else if (name.equals ("AccessOrgSetupBundle"))
         manager = orgSetupManager ();
      else if (name.equals ("AccessProjectBundle"))
         manager = projectManager ();
      else if (name.equalsIgnoreCase ("AccessProjectWPBundle"))
         manager = projectWpManager ();
      else if (name.equals ("AccessPooBundle"))
         manager = projectManager ();
      else if (name.equalsIgnoreCase ("AccessPooWPBundle"))
         manager = projectWpManager ();
      else if (name.equals ("AccessUserBundle"))
         manager = userManager ();
      else if (name.equals ("AccessResourceBundle"))
         manager = resourceManager ();
      else if (name.equals ("AccessReportBundle"))
         manager = reportManager ();
      else if (name.equals ("AccessStaticReportBundle"))
         manager = staticReportManager ();
      else if (name.equals ("AccessFieldBundle"))
         manager = fieldManager ();
      else if (name.equals ("AccessFormTabBundle"))
         manager = formTabManager ();
      else if (name.equals ("AccessViewDefBundle"))
         manager = viewDefManager ();
      else if (name.equals ("AccessCollabDocWFBundle"))
         manager = collabDocWfManager ();
      else if (name.equals ("AccessCollabIssueWFBundle"))
         manager = collabIssueWfManager ();
      else if (name.equals ("AccessPortfolioFolderBundle"))
         manager = portfolioFolderManager ();
      else if (name.equals ("AccessResponsibleWFBundle"))
         manager = responsibleWfManager ();
      else if (name.equals ("AccessTypesBundle"))
         manager = typesManager ();

      return (manager);
   }

   // Access factories

   //NOTE: if you are adding a new manager, please make sure to add it to the forName() method above also!

   public static AccessControlManager costManager () {
      // Each factory creates its manager once and keeps it in the StaticContainer instance, so
      // every later call returns the same object with its listeners, help page and layout.
      if (StaticContainer.getInstance ().costAccessManager == null) {
         // The second argument becomes kind, the dialog kind that editWithOptions and
         // editWithNames pass on.
         StaticContainer.getInstance ().costAccessManager = new AccessControlManager ("AccessCostBundle", 7);
         // The layout must exist before labelFor or toAclString can mark positions, since
         // computeLayout assigns each entry's sequence.
         StaticContainer.getInstance ().costAccessManager.computeLayout ();
         // Outside client mode allAccess keeps its initial false, so every check goes through the
         // lists; in client mode it is true when the current user's secondary rights contain the
         // whole given set.
         if (Util.isClientMode ())
            StaticContainer.getInstance ().costAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit47Set);
      }
      return (StaticContainer.getInstance ().costAccessManager);
   }

   public static AccessControlManager orgDocManager () {
      // Same steps as costManager with kind 7; orgSetupManager below tests the same right set for
      // all access.
      if (StaticContainer.getInstance ().orgDocAccessManager == null) {
         StaticContainer.getInstance ().orgDocAccessManager = new AccessControlManager ("AccessOrgDocBundle", 7);
         StaticContainer.getInstance ().orgDocAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().orgDocAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit67Set);
      }
      return (StaticContainer.getInstance ().orgDocAccessManager);
   }

   public static AccessControlManager orgIssueManager () {
      // Kind 7 again, with its own right set deciding all access.
      if (StaticContainer.getInstance ().orgIssueAccessManager == null) {
         StaticContainer.getInstance ().orgIssueAccessManager = new AccessControlManager ("AccessOrgIssueBundle", 7);
         StaticContainer.getInstance ().orgIssueAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().orgIssueAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit68Set);
      }
      return (StaticContainer.getInstance ().orgIssueAccessManager);
   }

   public static AccessControlManager orgSetupManager () {
      if (StaticContainer.getInstance ().orgSetupAccessManager == null) {
         StaticContainer.getInstance ().orgSetupAccessManager = new AccessControlManager ("AccessOrgSetupBundle", 7);
         StaticContainer.getInstance ().orgSetupAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().orgSetupAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit67Set);
      }
      return (StaticContainer.getInstance ().orgSetupAccessManager);
   }

   public static AccessControlManager projectManager () {
      // projectManager and projectWpManager test the same right set for all access but differ in
      // kind, 1 and 2.
      if (StaticContainer.getInstance ().projectAccessManager == null) {
         StaticContainer.getInstance ().projectAccessManager = new AccessControlManager ("AccessProjectBundle", 1);
         StaticContainer.getInstance ().projectAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().projectAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit45Set);
      }
      return (StaticContainer.getInstance ().projectAccessManager);
   }

   public static AccessControlManager projectWpManager () {
      if (StaticContainer.getInstance ().projectWpAccessManager == null) {
         StaticContainer.getInstance ().projectWpAccessManager = new AccessControlManager ("AccessProjectWPBundle", 2);
         StaticContainer.getInstance ().projectWpAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().projectWpAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit45Set);
      }
      return (StaticContainer.getInstance ().projectWpAccessManager);
   }

   public static AccessControlManager userManager () {
      if (StaticContainer.getInstance ().userAccessManager == null) {
         StaticContainer.getInstance ().userAccessManager = new AccessControlManager ("AccessUserBundle", 7);
         StaticContainer.getInstance ().userAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().userAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit69Set);
      }
      return (StaticContainer.getInstance ().userAccessManager);
   }

   public static AccessControlManager resourceManager () {
      if (StaticContainer.getInstance ().resourceAccessManager == null) {
         StaticContainer.getInstance ().resourceAccessManager = new AccessControlManager ("AccessResourceBundle", 7);
         StaticContainer.getInstance ().resourceAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().resourceAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit46Set);
      }
      return (StaticContainer.getInstance ().resourceAccessManager);
   }

   public static AccessControlManager reportManager () {
      // The report, static report, field, responsible and types managers pass kind -1.
      if (StaticContainer.getInstance ().reportAccessManager == null) {
         StaticContainer.getInstance ().reportAccessManager = new AccessControlManager ("AccessReportBundle", -1);
         StaticContainer.getInstance ().reportAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().reportAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit49Set);
      }
      return (StaticContainer.getInstance ().reportAccessManager);
   }

   public static AccessControlManager formTabManager () {
      // The form tab manager is the only one with kind 0.
      if (StaticContainer.getInstance ().formTabAccessManager == null) {
         StaticContainer.getInstance ().formTabAccessManager = new AccessControlManager ("AccessFormTabBundle", 0);
         StaticContainer.getInstance ().formTabAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().formTabAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit14AltSet);
      }
      return (StaticContainer.getInstance ().formTabAccessManager);
   }

   public static AccessControlManager staticReportManager () {
      if (StaticContainer.getInstance ().staticReportAccessManager == null) {
         StaticContainer.getInstance ().staticReportAccessManager = new AccessControlManager ("AccessStaticReportBundle", -1);
         StaticContainer.getInstance ().staticReportAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().staticReportAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit3AltSet);
      }
      return (StaticContainer.getInstance ().staticReportAccessManager);
   }

   public static AccessControlManager fieldManager () {
      if (StaticContainer.getInstance ().fieldAccessManager == null) {
         StaticContainer.getInstance ().fieldAccessManager = new AccessControlManager ("AccessFieldBundle", -1);
         StaticContainer.getInstance ().fieldAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().fieldAccessManager.allAccess = Client.getCurrentUserRights ().secondaryContainsAll (Rights.rightBit63Set);
      }
      return (StaticContainer.getInstance ().fieldAccessManager);
   }

   public static AccessControlManager viewDefManager () {
      // From this manager on, client mode sets allAccess to false outright, so these managers
      // grant only what the lists hold.
      if (StaticContainer.getInstance ().viewDefAccessManager == null) {
         StaticContainer.getInstance ().viewDefAccessManager = new AccessControlManager ("AccessViewDefBundle", -1);
         StaticContainer.getInstance ().viewDefAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().viewDefAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().viewDefAccessManager);
   }

   public static AccessControlManager collabDocWfManager () {
      if (StaticContainer.getInstance ().collabDocWfAccessManager == null) {
         StaticContainer.getInstance ().collabDocWfAccessManager = new AccessControlManager ("AccessCollabDocWFBundle", 22);
         StaticContainer.getInstance ().collabDocWfAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().collabDocWfAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().collabDocWfAccessManager);
   }

   public static AccessControlManager collabIssueWfManager () {
      if (StaticContainer.getInstance ().collabIssueWfAccessManager == null) {
         StaticContainer.getInstance ().collabIssueWfAccessManager = new AccessControlManager ("AccessCollabIssueWFBundle", 17);
         StaticContainer.getInstance ().collabIssueWfAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().collabIssueWfAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().collabIssueWfAccessManager);
   }

   public static AccessControlManager portfolioFolderManager () {
      if (StaticContainer.getInstance ().portfolioFolderAccessManager == null) {
         StaticContainer.getInstance ().portfolioFolderAccessManager = new AccessControlManager ("AccessPortfolioFolderBundle", 19);
         StaticContainer.getInstance ().portfolioFolderAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().portfolioFolderAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().portfolioFolderAccessManager);
   }

   public static AccessControlManager responsibleWfManager () {
      if (StaticContainer.getInstance ().responsibleWfAccessManager == null) {
         StaticContainer.getInstance ().responsibleWfAccessManager = new AccessControlManager ("AccessResponsibleWFBundle", -1);
         StaticContainer.getInstance ().responsibleWfAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().responsibleWfAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().responsibleWfAccessManager);
   }

   public static AccessControlManager typesManager () {
      if (StaticContainer.getInstance ().typesAccessManager == null) {
         StaticContainer.getInstance ().typesAccessManager = new AccessControlManager ("AccessTypesBundle", -1);
         StaticContainer.getInstance ().typesAccessManager.computeLayout ();
         if (Util.isClientMode ())
            StaticContainer.getInstance ().typesAccessManager.allAccess = false;
      }
      return (StaticContainer.getInstance ().typesAccessManager);
   }

   public String getName () {
      return (name);
   }

   public String getLayout () {
      return (layout);
   }

   /**
    provide a label describing the rights that this user has for
    the given access control list.
    */
   public String toAclString (AccessControlList list) {
      // one entry per item: its type, id and the rights it marks in this manager's layout, so two
      // lists give the same text only when their items are the same.
      StringBuffer text = new StringBuffer ();
      for (Iterator iter = list.iterator (); iter.hasNext ();) {
         AccessItem item = (AccessItem)iter.next ();
         // Items appear in list iteration order, each closed by a semicolon, so an empty list
         // gives an empty string; the list itself must not be null.
         text.append (item.getType ()).append (':').append (item.getAccessId ()).append ('=')
            .append (item.capitalizeMarked (getLayout (), bundleObjects)).append (';');
      }
      return (text.toString ());
   }

   public String labelFor (AccessControlList list) {
      // Under all access the list is not consulted at all: the label starts from the layout and
      // every entry's column is replaced.
      if (allAccess) {
         StringBuffer label = new StringBuffer (getLayout ());

         // mark all elements as being set
         Enumeration enumer = bundleObjects.elements ();
         while (enumer.hasMoreElements()) {
            AccessBundleObject bundleObject = (AccessBundleObject)enumer.nextElement ();
            // sequence is the column computeLayout stored; an entry with accelerator 'r' at
            // sequence 0 turns a layout starting with '-' into one starting with 'R'.
            label.setCharAt (bundleObject.sequence,
                              Character.toUpperCase (bundleObject.accelerator));
         }

         return (label.toString ());
      }
      else {
         String resultString = null;
         // Otherwise only the current user's own item counts; without one the bare layout is
         // returned, which marks no right.
         AccessItem itemRight =
            list.findItemForUser (Client.getCurrentUser ());

         resultString =
            (itemRight != null)
            ? itemRight.capitalizeMarked (getLayout (), bundleObjects) :
            layout;

         return (resultString);
      }
   } // labelFor

   /**
    * Places each bundle entry at a fixed column: groups side by side in index order, two blanks
    * between groups, each entry at its group's start plus its sortOrder, and records that column
    * in the entry's sequence. It runs again before every dialog, and gives the same layout each
    * time while bundleObjects is unchanged.
    */
   public void computeLayout () {
      int width = 0;

      // Example: groupSizes {3, 1} with groupCount 2 give width 3 + 1, plus 2 for the one gap, so
      // 6.
      for (int i=0; i<groupCount; ++i) {
         width += groupSizes[i]; // items
      }

      // add 2 more characters for every group except the first one
      // (separate each group)
      width += 2 * (groupCount - 1);

      StringBuffer buf = new StringBuffer (width);

      // first we build a totally uninteresting buffer - with lots of blanks
      for (int i=0; i<width; ++i) {
         // Columns no entry claims, such as an unused sortOrder or a group gap, stay blank in the
         // final layout.
         buf.append (' ');
      }
      Enumeration enumer = bundleObjects.elements ();

      // then we set a - for every position.
      while (enumer.hasMoreElements()) {
         AccessBundleObject objBundle = (AccessBundleObject)enumer.nextElement ();
         int selPos = 0;
         // Offset of the entry's group: the sizes of all earlier groups plus a two-character gap
         // after each.
         for (int group = 0; group < objBundle.groupIndex; ++group) {
            selPos += groupSizes[group];
            selPos += 2;
         }

         // Example with the entries group 0 sortOrder 0 and 2 and group 1 sortOrder 0: columns 0,
         // 2 and 3 + 2 + 0 = 5, so the layout is "- -  -".
         selPos += objBundle.sortOrder;
         buf.setCharAt (selPos, '-');
         // labelFor and capitalizeMarked rely on this column to place the entry's mark.
         objBundle.sequence = selPos;
      }
      layout = buf.toString ();
   }

   public void setNodes (LinkedNodeList nodes) {
      nodeList = nodes;
   }

   public void addListener (AccessDialogListener object) {
      getNodes ().addLast (object);
   }

   /**
    * Drops the listener list; the next getNodes starts a fresh empty one.
    */
   public void clearNodes () {
      nodeList = null;
   }

   public LinkedNodeList getNodes () {
      // Created on first use and after clearNodes, so addListener and showEditDialog never see
      // null.
      if (nodeList == null)
         setNodes (new LinkedNodeList ());
      return (nodeList);
   }

   public void setHelpPage (String page) {
      helpPage = page;
   }

   /**
    Bring up a dialog allowing the user to set permissions.
    */
   public int editWithProvider (AccessControlList list, String title, FieldDataProvider dataProvider, boolean allowSelfGrant, boolean removeRight) {
      // Uses the provider's own id as the dialog kind, with no named targets and the default item
      // shown.
      return (showEditDialog (list, title, allowSelfGrant, false, 1, removeRight, true, dataProvider, dataProvider.getFieldDataProviderId (), null));
   }

   /**
    Bring up a dialog allowing the user to set permissions.
    */
   public int editWithFlag (AccessControlList list, String title, boolean allowSelfGrant) {
      // Passes no provider and kind -1 instead of this manager's kind.
      return (showEditDialog (list, title, allowSelfGrant, false, 1, false, true, null, -1, null));
   }

   /**
    Bring up a dialog allowing the user to set permissions.
    */
   public int editForProvider (AccessControlList list, String title, FieldDataProvider dataProvider) {
      // Like editWithProvider but with self-granting off and the provider id as kind.
      return (showEditDialog (list, title, false, false, 1, false, true, dataProvider, dataProvider.getFieldDataProviderId (), null));
   }

   /**
    Bring up a dialog allowing the user to set permissions.
    */
   public int editWithOptions (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, boolean allowEmpty) {
      // The one short form that passes this manager's own kind to the dialog.
      return (showEditDialog (list, title, allowSelfGrant, false, 1, removeRight, allowEmpty, null, kind, null));
   }

   public int editFull (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint, boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind) {
      // The kind parameter hides the field of the same name, and the argument is what the dialog
      // receives.
      return (showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, null));
   }

   // variant of editFull () taking a list of named target items.
   public int editWithNames (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint, boolean allowEmpty, boolean listTypeStaff, NamedItemList namedTargetList) {
      // No provider; the dialog gets this manager's kind and the given named targets.
      return (showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, null, kind, namedTargetList));
   }

   public int editWithNamesAndProvider (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint, boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind, NamedItemList namedTargetList) {
      // Calls the eleven-argument form directly with the default item shown.
      return (showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, namedTargetList, false));
   }

   /** Shows the permissions dialog with the default item shown. */
   public int showEditDialog (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight,
                              int buttonHint, boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider,
                              int kind, NamedItemList namedTargetList) {
      // The ten-argument form always shows the default item.
      return showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff,
                             dataProvider, kind, namedTargetList, false);
   }

   public int showEditDialog (AccessControlList list,
                              String title,
                              boolean allowSelfGrant,
                              boolean removeRight,
                              int buttonHint,
                              boolean allowEmpty,
                              boolean listTypeStaff,
                              FieldDataProvider dataProvider,
                              int kind,
                              NamedItemList namedTargetList,
                              boolean hideDefaultItem) {
      // The list's default sandbox is resolved before the dialog reads it; a null list goes to the
      // dialog as is.
      if (list != null)
         list.resolveDefaultSandbox ();

      computeLayout (); // need to do this first if roleDlg called directly
      // Modal over the main frame, with this manager supplying the layout and bundle entries the
      // dialog shows.
      AccessDialog diag = new AccessDialog (Client.getMainFrame (), title,
                                            true
                                            , list, this,
                                            allowSelfGrant, removeRight,
                                            buttonHint, allowEmpty,
                                            listTypeStaff, dataProvider, kind,
                                            namedTargetList, hideDefaultItem);
      diag.setHelpPage (helpPage);
      // The dialog gets this manager's listener list, so listeners added before the call are the
      // ones it reaches.
      diag.setLinkedNodes (getNodes ());
      boolean isHelping = Help.getInstance ().isHelpEnabled ();
      // switch help on while the dialog is shown, then restore the previous state
      Help.getInstance ().setHelpEnabled (true);
      // show returns only once the modal dialog closes, so the help setting is restored and the
      // result read after the user is done.
      diag.show ();
      Help.getInstance ().setHelpEnabled (isHelping);
      return (diag.getResult ());
   } // showEditDialog

   /**
    Bring up a dialog allowing the user to set permissions.
    */
   public int editItem (AccessControlList list, int itemType, String title) {
      // Hides the default item and uses itemType as the dialog kind, with no provider or named
      // targets.
      return (showEditDialog (list, title, false, false, 1, true, false, null, itemType, null, true));
   }

   public boolean allows (BasicUser user, AccessControlList list, String bundleIdentifier) {
      // Two stages: the entry's own user restriction from allowsBundle, then either all access or
      // the right bit on the user's list item. An identifier unknown to bundleObjects passes the
      // first stage but fails hasPermission, so it is allowed only under all access.
      return (allowsBundle (user, bundleIdentifier) && (allAccess || hasPermission (user, list, bundleIdentifier)));
   }

   /**
    Whether the bundle is allowed for the given user.
    */
   public boolean allowsBundle (BasicUser user, String bundleIdentifier) {
      // Identifiers unknown to bundleObjects are not restricted here; only a known entry's
      // isAllowedFor can refuse.
      AccessBundleObject bundleObject = (AccessBundleObject) bundleObjects.get (bundleIdentifier);
      if (bundleObject != null)
         return (bundleObject.isAllowedFor (user));
      else
         return (true);
   } // allowsBundle

   // called by allows ()
   public boolean hasPermission (BasicUser user, AccessControlList list, String bundleIdentifier) {
      // A null or empty list grants nothing, and so does a user without an item or an unknown
      // identifier. allAccess is not considered here; allows adds it.
      if (list != null && !list.isEmpty ()) {
         AccessItem itemAccess = list.findItemForUser (user);

         if (itemAccess != null) {
            // now check access to a particular entity
            AccessBundleObject bundleObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);
            if (bundleObject != null) {
               // we also check whether the item is allowed for this user.
               return (itemAccess.isFlagSet (bundleObject.rightIndex) && bundleObject.isAllowedFor (user));
            }
         }
         // I don't find an AccessItem for this User
      }
      return (false);
   } // hasPermission ()

   /**
    This checks whether the access control list for the item allows the user
    to access the given bundles.  It also verifies whether the access to the item is not
    restricted by other conditions (here, user's rights).
    */
   public boolean allowsWithRights (BasicUser user, AccessControlList itemAcl, String bundleIdentifier, BitSet rights) {
      // The entry's user restriction comes first, so even a User holding every bit of rights can
      // be refused by isAllowedFor.
      if (!allowsBundle (user, bundleIdentifier))
         return (false);

      // Only User instances can take this shortcut; other BasicUser objects go straight to the
      // list, and allAccess is not consulted on any path.
      if ((user instanceof User) && ((User)user).getRights ().containsAll (rights))
         return (true);

      return (hasPermission (user, itemAcl, bundleIdentifier));
   } // allowsWithRights

   /**
    Does this access item allow this bundle identifier?
    */
   public boolean allowsItem (AccessItem item, String bundleIdentifier) {
      // Reads the bit straight from the given item, with no list and no isAllowedFor; a null item
      // or an unknown identifier gives false.
      if (item != null) {
         // now check access to a particular entity
         AccessBundleObject bundleObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);
         if (bundleObject == null) {
            AccessBundleObject debugObject;
            for (int i=0; i<50; ++i) {
               debugObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);
            }
            return (false);
         }

         return (item.isFlagSet (bundleObject.rightIndex));
      }
      else return (false);
   } // allowsItem

   /**
    Does this organization have this access right?
    */
   public boolean allowsOrganization (Organization org, AccessControlList list, String bundleIdentifier) {
      // No list, or an empty one, grants nothing.
      if (list == null || list.isEmpty ())
         return (false);

      boolean result = false;

      // inspects ACL and see if the organization is granted the right
      AccessItem itemAccess = list.findItemForOrganization (org);
      // Here bundleIdentifier must be a key of bundleObjects, since its entry is used without a
      // null test once an item is found.
      if (itemAccess != null) {
         // now check access to a particular entity
         AccessBundleObject bundleObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);

         result = itemAccess.isFlagSet (bundleObject.rightIndex);
      }
      return (result);
   } // allowsOrganization

   /**
    is this item in this sandbox allowed to exercise this (bundle) right?
    */
   public boolean checkItem (Sandbox sandbox, AccessItem item, AccessControlList acl, String bundleIdentifier) {
      // Works out from the item's type whom it stands for, then runs the matching check against
      // acl.
      switch (item.getType ()) {
         // Matches the item itself in the list through findItem instead of resolving a user or
         // organization.
         case -99:
            return (allowsItemIn (item, acl, bundleIdentifier));

         // These types name an organization, looked up in the sandbox by the item's access id.
         case 1:
         case 2:
         case 6:
            // items resolved to an organization of the sandbox
            return (allowsOrganization (sandbox.findOrganization (item.getAccessId ()), acl, bundleIdentifier));

         // These types name a user; a user the sandbox does not know is logged and passed on as
         // null to hasPermission.
         case 3:
         case 5: {
            // items resolved to a user of the sandbox
            BasicUser user = sandbox.getUserList ().findById (item.getAccessId ());
            if (user == null && log.isDebugEnabled ())
               log.debug ("hasPermission: Did not find user ID = " + item.getAccessId () + "/accessItem = " + item);
            return (hasPermission (user, acl, bundleIdentifier));
         }

         // Any other type fails the Verify check and counts as no access.
         default:
            Verify.check (false, "Unknown Type " + Integer.toString (item.getType ()) + "\nProbably should be using getACLPermissionIterator() instead of iterating through the ACL list.");
            return (false);
      }
   } // checkItem

   /**
    Check for access using absolute permisions.
    */
   public boolean allowsItemIn (AccessItem accessItem, AccessControlList list, String bundleIdentifier) {
      // Same empty-list rule as hasPermission, but the item is matched by findItem; once an item
      // matches, the identifier must be known.
      if (list != null && !list.isEmpty ()) {
         AccessItem itemAccess = list.findItem (accessItem);

         if (itemAccess != null) {
            // now check access to a particular entity
            AccessBundleObject bundleObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);
            return (itemAccess.isFlagSet (bundleObject.rightIndex));
         }
         else
            return (false);
      }
      else return (false);
   } // allowsItemIn

   public boolean allowsCurrentUser (AccessControlList list, String bundleIdentifier) {
      // Goes through allows, so the bundle restriction and all access apply to the client's
      // current user.
      return (allows (Client.getCurrentUser (), list, bundleIdentifier));
   }

   public boolean isAllAccess () {
      return allAccess;
   }

   /**
    Make sure that a grant exists add it if it's not there.
    */
   public int grantUser (BasicUser user, AccessControlList list, String bundleIdentifier) {
      // create a blank item with indexedFlags as a long value
      AccessItem newItem;
      // Every path below overwrites this with the returned index.
      int insertedAt = -1;
      // The identifier must be known, since every path reads its rightIndex.
      AccessBundleObject bundleObject = (AccessBundleObject)bundleObjects.get (bundleIdentifier);
      long accessFlags = 0;

      // An empty list gets a fresh type 3 item for the user that holds only this right.
      if (list == null || list.isEmpty ()) {
         // make sure that there is always a list to add the item to
         if (list == null)
            list = new AccessControlList ();

         // setBit on a zero mask gives a mask holding just this right.
         accessFlags = AccessItem.setBit (accessFlags, bundleObject.rightIndex);
         // New items are created for the user argument.
         newItem = new AccessItem (3, user.getInternalId (), accessFlags);
         insertedAt = list.insertSorted (newItem);
      }
      else {
         AccessItem itemAccess =
            list.findItemForUser (user);

         // An existing item leaves the result at 0 when it already holds the right or is a type 3
         // item updated in place.
         if (itemAccess != null) {
            insertedAt = 0;
            // and check if the bit is actually set.
            if (!itemAccess.isFlagSet (bundleObject.rightIndex)) {
               // Items of a type other than 3 are rebuilt as a type 3 copy carrying the right, and
               // that copy is added to the list.
               if (itemAccess.getType () != 3) {
                  // we need to convert the item to a normal one
                  itemAccess = new AccessItem (3, user.getInternalId (), itemAccess.getFlags ());
                  // The new type 3 item takes the old item's flags plus this right; the old item
                  // stays in the list unchanged.
                  itemAccess.setBitSet (bundleObject.rightIndex);
                  accessFlags = 0;
                  newItem = itemAccess;
                  insertedAt = list.insertSorted (newItem);
               }
               else {
                  // A type 3 item is changed in place, so nothing is inserted.
                  itemAccess.setBitSet (bundleObject.rightIndex);
               }
            }
         }
         else {
            // use setBit to create the same object we used earlier.
            accessFlags = AccessItem.setBit (accessFlags, bundleObject.rightIndex);
            newItem = new AccessItem (3, user.getInternalId (), accessFlags);
            // No item for the user yet: a new type 3 item holding only this right goes in at its
            // sorted place.
            insertedAt = list.insertSorted (newItem);
         }
      }

      // The index insertSorted gave, or 0 when an existing item was reused.
      return (insertedAt);
   } // grantUser

   /**
    Make sure that a grant exists.
    */
   public int grantCurrent (AccessControlList list, String bundleIdentifier) {
      return (grantUser (Client.getCurrentUser (), list, bundleIdentifier));
   } // grantCurrent

   /**
    * Filters users by manager.allows against a fixed list and identifier; resolve2 wraps the
    * sandbox's user list with it.
    */
   public static class PermissionCriteria implements Criteria {
      public String permission;
      public AccessControlManager manager;
      public AccessControlList list;

      public PermissionCriteria (AccessControlManager manager, AccessControlList list, String permission) {
         this.manager = manager;
         this.list = list;
         this.permission = permission;
      }

      @Override
      public Object clone () {
         // The clone shares the same manager and list objects.
         return (new PermissionCriteria (manager, list, permission));
      }

      @Override
      public boolean accepts (Object o) {
         // Every object tested must be a BasicUser.
         return (manager.allows ((BasicUser) o, list, permission));
      }
   }

   /**
    This field is used to enter the list of users
    allowed a particular permission.
    */
   public static class PermittedUsers extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, ReferenceInterface {
      public static final long serialVersionUID = 1;
      public String permissionName;
      public int itemType;
      /**
       * Passed as the help page of the members dialog; null until setDialogTitle.
       */
      private String dialogTitle = null;

      public PermittedUsers () {
         super ();
      }

      public PermittedUsers (Sandbox sandbox, int fieldID, int dataProviderID, ResourceBundle bundle, String bundleIdentifier) {
         // Option one is turned on only by this constructor.
         this (null, -1, sandbox, fieldID, dataProviderID, 67109377, bundle, bundleIdentifier);
         this.setOptionOne (true);
      }

      public PermittedUsers (String permissionName, Sandbox sandbox, int fieldID, int dataProviderID, ResourceBundle bundle, String bundleIdentifier) {
         // Both public constructors pass itemType -1, the index resolve2 asks the provider for.
         this (permissionName, -1, sandbox, fieldID, dataProviderID, 67109377, bundle, bundleIdentifier);
      }

      private PermittedUsers (String permissionName, int itemType, Sandbox sandbox, int fieldID, int dataProviderID, int mode, ResourceBundle bundle, String bundleIdentifier) {
         // Values are kept as a sandbox list of strings, filled afresh by fetchData.
         super (fieldID, dataProviderID, mode, bundle, bundleIdentifier, null, new FieldListData (sandbox, new FieldStringData ()), FieldDataOperator.getParentOperator ());
         this.permissionName = permissionName;
         this.itemType = itemType;
      }

      /**
       Return a special iterator that restricts the list
       to those users with allowed rights only.
       */
      @Override
      public Object resolve2 (FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
         // Only providers that can supply an access list get a filtered list; any other provider
         // gets an empty iterator.
         if (provider instanceof ACLProvider) {
            ACLProvider aclProvider = (ACLProvider) provider;
            PermissionCriteria criteria = new PermissionCriteria (aclProvider.getManager (itemType), aclProvider.getList (itemType), permissionName);
            // The sandbox must be a Sandbox here; users are tested through the criteria as the
            // iterator advances.
            ExtIterator iterator = new CriteriaExtIterator (((Sandbox)sandbox).getUserList ().iterator (), criteria);
            iterator.rewind ();
            return (iterator);
         }
         return (new LinkedNodeList.EmptyListItr ());
      }

      @Override
      public ExtIterator getIterator (FieldSandbox sandbox) {
         // Unlike resolve2, this gives the sandbox's user role list without filtering.
         return (((Sandbox) sandbox).getUserRoleList ().extIterator ());
      }

      @Override
      public boolean isLoop () {
         return (true);
      }

      public void setDialogTitle (String dialogTitle) {
         this.dialogTitle = dialogTitle;
      }

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
         // Starts from a copy of the field's data with its state reset, so each call builds the
         // entries again.
         FieldListData tmp = (FieldListData) getDataCopy ();
         tmp.resetState ();

         // put current users in data.
         if (sandbox instanceof Sandbox) {
            // A sandbox that is not a Sandbox leaves the list empty; otherwise there is one entry
            // per permitted user, its display name carrying the user's internal id.
            ExtIterator iterator = (ExtIterator) resolve2 (sandbox, provider, slot);
            iterator.rewind ();
            while (iterator.hasNext ()) {
               BasicUser anEntry = (BasicUser) iterator.next ();
               // now go and add the id as a private string
               tmp.add (new FieldStringData.WithID (sandbox, anEntry.getDisplayName2 (), anEntry.getInternalId ()));
            }
         }
         return (tmp);
      }

      @Override
      public GridCellRenderer getRenderer (FieldCellRendererContainer container) {
         return (new GridCellWithButtonRenderer (new GridCellTextRenderer (), 1));
      }

      @Override
      public GridCellEditor getEditor (final FieldCellEditorContainer container) {
         // The text part is made read-only, so the value can only be viewed through the button.
         final GridCellWithButtonEditor cellEditor = new GridCellWithButtonEditor (new GridCellTextEditor (), false);

         ((GridCellTextEditor) cellEditor.getEditor ()).getTextComponent ().setEditable (false);
         cellEditor.getButton ().addActionListener (new ActionListener () {
               @Override
               public void actionPerformed (ActionEvent event) {
                  try {
                     //Show the GetMembersDialog
                     GetMembersDialog userListDialog = new GetMembersDialog (Util.getActiveFrame (), getName (), true) {
                        private static final long serialVersionUID = 1;

                        @Override
                        public MutableTreeNode getFieldData () {
                           return (new DefaultMutableTreeNode ());
                        }

                        @Override
                        public boolean isSelectableObject (Object object) {
                           return (false);
                        }

                        @Override
                        public void handleResult (int result) {
                        }
                     };

                     // Permitted users are gathered, sorted by Util.NAME_COMPARATOR and added
                     // under the tree's existing root, then the model is rebuilt around that root
                     // with the root hidden.
                     DefaultMutableTreeNode userNodeRoot = (DefaultMutableTreeNode)userListDialog.getMembersTree ().getModel ().getRoot ();
                     ExtIterator iterator = (ExtIterator) resolve2 (container.getSandbox (), container.getFieldDataProvider (), container.getSlot ());
                     iterator.rewind ();

                     // sort a linked node list
                     LinkedNodeList nodeList = new LinkedNodeList ();
                     while (iterator.hasNext ()) {
                        nodeList.add ((BasicUser) iterator.next ());
                     }
                     Collections.sort (nodeList, Util.NAME_COMPARATOR);
                     for (Object aNodeList : nodeList) {
                        userNodeRoot.add (new DefaultMutableTreeNode (aNodeList));
                     }
                     userListDialog.getMembersTree ().setModel (new DefaultTreeModel (userNodeRoot));
                     userListDialog.getMembersTree ().setRootVisible (false);

                     userListDialog.hintLabel.setVisible (false);
                     userListDialog.setMessage (container.getField ().getName () + ":");

                     // OK is hidden and Cancel, relabelled Close, becomes the default button, so
                     // Enter closes the dialog.
                     userListDialog.getOkButton ().setVisible (false);
                     userListDialog.getCancelButton ().setLocalizedText (AccessControlManager.resourceBundle, "Close");
                     userListDialog.getRootPane ().setDefaultButton (userListDialog.getCancelButton ());

                     // dialogTitle is what the dialog gets as its help page.
                     userListDialog.setHelpPage (getDialogTitle (PermittedUsers.this));
                     userListDialog.show ();
                  }
                  catch (Throwable ex) {
                     // Errors are reported, not rethrown, so the editing-started event below still
                     // fires.
                     ErrorProcessing.reportWithContext (ex, "Problems bringing up Permission List dialog");
                  }
                  // Runs once the dialog is closed or after an error.
                  cellEditor.fireEditingStarted ();
               }
            }
         );
         return (cellEditor);
      }

      public static String getDialogTitle (PermittedUsers field) {
         return field.dialogTitle;
      }
   } // PermittedUsers

   /**
    I am a field that allows editing of permissions.
    */
   public static class PermissionsEditor extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
      public static final long serialVersionUID = 1;
      /**
       * Index handed to ACLProvider.getList and ACLEditor.editPermissions; the shorter constructor
       * sets -1.
       */
      public int listIndex;
      /**
       * Help key passed to editPermissions; this class has no setter for it.
       */
      private String dialogKey = "dlgPermissions";

      public PermissionsEditor () {
         super ();
      }

      public PermissionsEditor (Sandbox sandbox, int fieldID, int dataProviderID, ResourceBundle bundle, String bundleIdentifier) {
         this (-1, sandbox, fieldID, dataProviderID, bundle, bundleIdentifier);
      }

      public PermissionsEditor (int listIndex, Sandbox sandbox, int fieldID, int dataProviderID, ResourceBundle bundle, String bundleIdentifier) {
         super (fieldID, dataProviderID, 1, bundle, bundleIdentifier, null, new FieldListData (sandbox, new FieldStringData ()), FieldDataOperator.getParentOperator ());
         this.listIndex = listIndex;
      }

      @Override
      public void storeData (FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
         // Every value is checked before the list is touched; one value that is not
         // FieldAccessItemData aborts with Data_format_error and leaves the list as it was.
         if (data instanceof FieldListData) {
            FieldListData fieldValues = (FieldListData)data;

            ArrayList changedItems = new ArrayList ();

            // copy all items to the arraylist and check that it'is not zero long.
            Object tmpAccItem;
            for (Iterator iterator = fieldValues.iterator (); iterator.hasNext ();) {
               tmpAccItem = iterator.next ();
               if (!(tmpAccItem instanceof FieldAccessItemData))
                  throw new FieldPutDataException (AccessControlManager.resourceBundle.getString ("Data_format_error"));

               changedItems.add (((FieldAccessItemData)tmpAccItem).getAccessItem ());
            }

            // An empty list is refused only when the provider is an ACLEditor that disallows it;
            // other providers may store an empty list. The message is formatted with this field.
            if (changedItems.isEmpty () && (provider instanceof ACLEditor) && !((ACLEditor)provider).allowsEmpty () ) {
               throw new FieldPutDataException (MessageFormat.format (AccessControlManager.resourceBundle.getString ("EmptyListNotAllowed"), this));
            }

            // The provider must implement ACLProvider, as this cast is unconditional; a null list
            // means nothing is stored and no error is raised.
            AccessControlList list = ((ACLProvider)provider).getList (listIndex);
            if (list != null) {
               // remove all items
               list.clear ();
               // Items go in the order of the field values.
               for (Iterator iterator = changedItems.iterator (); iterator.hasNext ();) {
                  list.addItem ((AccessItem)iterator.next ());
               }
               // bind the list to the sandbox and refresh it from the provider
               list.bindSandbox ((Sandbox) sandbox);
               list.refreshFromProvider (provider, (Sandbox) sandbox);
            }
         }
         else
            throw new FieldPutDataException (this + " only accepts lists of access items for input");
      }

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
         // Each access item is wrapped in FieldAccessItemData, the form storeData expects back;
         // providers without a list, or with a null list, give an empty list.
         FieldListData tmp = new FieldListData (sandbox, new FieldStringData ());
         if (provider instanceof ACLProvider) {
            AccessControlList list = ((ACLProvider)provider).getList (listIndex);
            if (list != null) {
               for (Iterator iterator = list.iterator (); iterator.hasNext ();) {
                  tmp.add (new FieldAccessItemData (sandbox, (AccessItem)iterator.next ()));
               }
            }
         }
         return (tmp);
      }

      @Override
      public GridCellRenderer getRenderer (FieldCellRendererContainer container) {
         return (new GridCellWithButtonRenderer (new GridCellTextRenderer (), 1));
      }

      @Override
      public GridCellEditor getEditor (final FieldCellEditorContainer container) {
         final GridCellWithButtonEditor cellEditor = new GridCellWithButtonEditor (new GridCellTextEditor (), false);
         ((GridCellTextEditor)cellEditor.getEditor ()).getTextComponent ().setEditable (false);
         cellEditor.getButton ().addActionListener (new ActionListener () {
               @Override
               public void actionPerformed (ActionEvent event) {
                  try {
                     // Only ACLEditor providers open a dialog; the dialog is read-only when the
                     // cell is disabled, and a true result stops editing in the container.
                     FieldDataProvider provider = container.getFieldDataProvider ();
                     if (provider instanceof ACLEditor)
                        if (((ACLEditor)provider).editPermissions (listIndex, !cellEditor.isCellEnabled (), getDialogKey (PermissionsEditor.this)))
                           container.setEditing (false);
                  }
                  catch (Throwable ex) {
                     ErrorProcessing.reportWithContext (ex, "Problems bringing up Permission Edit dialog");
                  }
                  // Fires after the dialog, after an error, and for providers that open nothing.
                  cellEditor.fireEditingStarted ();
               }
            }
         );
         return (cellEditor);
      }

      public static String getDialogKey (PermissionsEditor editor) {
         return editor.dialogKey;
      }
   } // PermissionsEditor

   public int getKind () {
      return (kind);
   }

   public long getRightsBits () {
      return (rightsBits);
   }

   /**
    * dreamACL must not be null. Only entries marked defaultAllowed are required to appear on at
    * least one item.
    */
   public String checkAtLeastOne (AccessControlList dreamACL, String message) {
      // loop over all bundle items and return a message indicating at least one item
      // must be set
      for (Enumeration enumer = bundleObjects.elements (); enumer.hasMoreElements ();) {

         AccessBundleObject tmp = (AccessBundleObject) enumer.nextElement ();
         // The first required right no item holds ends the loop; Hashtable enumeration has no set
         // order, so with several missing, the label reported can vary. Example: two required
         // entries A and B, and a list whose items hold only A's right, give the message built
         // from B's label and the message argument.
         if (tmp.defaultAllowed && !dreamACL.hasIndexedItem (tmp.rightIndex)) {
            return (MessageFormat.format (resourceBundle.getString ("At_least_one_memeber_must"), new Object[]{tmp.label, message}));
         }
      }
      // null means every required right is held by some item.
      return (null);
   }

   // The forms other classes use for the managers and checks above.

   /**
    * The default manager: that of the project permissions, whose rights (Read, ReadWorking,
    * Write, ReadCost, WriteCost, D1, I1, MyWorkRead, InterlinkSource...) the projects' and work
    * packages' access lists are checked by; Read and Write keep the indexes the field permissions
    * give them.
    */
   public static AccessControlManager getInstance () {
      return projectManager ();
   }

   public static AccessControlManager getDefault () {
      // Unlike getInstance, this returns the responsible workflow manager.
      return responsibleWfManager ();
   }

   public static AccessControlManager getActiveManager () {
      return projectManager ();
   }

   /**
    The manager the roles panel starts with: that of its first category, the portfolio folders.
    */
   public static AccessControlManager getDefaultRights () {
      return portfolioFolderManager ();
   }

   /**
    A new list holding the default access list stored for the named bundle, or an empty list when
    none is stored.
    */
   public static AccessControlList getRightsFromBundle (String bundleName) {
      // Util.getSandbox may give null, and then no stored defaults are looked up.
      Sandbox sandbox = Util.getSandbox ();
      AccessControlList defaults = sandbox == null ? null : sandbox.getCorporateAccessControlList (bundleName);
      return defaults == null ? new AccessControlList () : new AccessControlList (defaults);
   }

   public static AccessControlManager forBundle (String bundleName) {
      // Resolves through forName, so an unknown name gives null.
      return forName (bundleName);
   }

   public static AccessControlManager forIssues () {
      return responsibleWfManager ();
   }

   public static AccessControlManager forIssueFields () {
      return collabIssueWfManager ();
   }

   public static AccessControlManager forProjects () {
      return projectManager ();
   }

   public static AccessControlManager forWorkPackages () {
      return projectWpManager ();
   }

   public static AccessControlManager forOrganizations () {
      // Organization names differ in target: forOrganizations and the issue getters give the org
      // issue manager, getOrganizationManager and the document getters the org doc manager, and
      // getOrganizationAccessManager the org setup manager.
      return orgIssueManager ();
   }

   public static AccessControlManager forCostItems () {
      return costManager ();
   }

   public static AccessControlManager forResources () {
      return resourceManager ();
   }

   public static AccessControlManager forUsers () {
      return userManager ();
   }

   public static AccessControlManager getCollaborationManager () {
      return collabDocWfManager ();
   }

   public static AccessControlManager getDocumentManager () {
      return orgDocManager ();
   }

   public static AccessControlManager getOrganizationDocumentManager () {
      return orgDocManager ();
   }

   public static AccessControlManager getFileOrganizationManager () {
      return orgDocManager ();
   }

   public static AccessControlManager getIssueManager () {
      return orgIssueManager ();
   }

   public static AccessControlManager getOrganizationIssueManager () {
      return orgIssueManager ();
   }

   public static AccessControlManager getProjectManager () {
      return projectManager ();
   }

   public static AccessControlManager getNodeManager () {
      // The node manager is the work package manager.
      return projectWpManager ();
   }

   public static AccessControlManager projectWPManager () {
      return projectWpManager ();
   }

   public static AccessControlManager getOrganizationManager () {
      return orgDocManager ();
   }

   public static AccessControlManager getOrganizationAccessManager () {
      return orgSetupManager ();
   }

   public static AccessControlManager getGlobalManager () {
      return orgSetupManager ();
   }

   public static AccessControlManager getHierarchyManager () {
      return orgSetupManager ();
   }

   public static AccessControlManager getCostManager () {
      return costManager ();
   }

   public static AccessControlManager getCostItemAccessManager () {
      return costManager ();
   }

   public static AccessControlManager costItemManager () {
      return costManager ();
   }

   public static AccessControlManager getResourceManager () {
      return resourceManager ();
   }

   public static AccessControlManager getResourceAccessManager () {
      return resourceManager ();
   }

   public static AccessControlManager getUserManager () {
      return userManager ();
   }

   /** The name of the bundle this manager's permissions come from. */
   public String getBundleName () {
      // Same string as getName, the bundle's simple class name.
      return getName ();
   }

   public boolean hasAccess (Sandbox sandbox, AccessItem item, AccessControlList acl, String bundleIdentifier) {
      // Same as checkItem, including its type dispatch and its failure on an unknown type.
      return checkItem (sandbox, item, acl, bundleIdentifier);
   }

   public boolean hasAccess (AccessItem item, String bundleIdentifier) {
      // The item-only forms all go to allowsItem: no list, no user restriction and no all access.
      return allowsItem (item, bundleIdentifier);
   }

   public boolean hasFieldAccess (AccessItem item, String bundleIdentifier) {
      return allowsItem (item, bundleIdentifier);
   }

   public boolean isAllowed (AccessItem item, String bundleIdentifier) {
      return allowsItem (item, bundleIdentifier);
   }

   public boolean itemAllows (AccessItem item, String bundleIdentifier) {
      return allowsItem (item, bundleIdentifier);
   }

   public boolean isPermitted (AccessItem item, String bundleIdentifier) {
      return allowsItem (item, bundleIdentifier);
   }

   /** True when the current user is granted the permission by the list. */
   public boolean hasAccess (AccessControlList list, String bundleIdentifier) {
      // The list-only forms check the client's current user through allows.
      return allowsCurrentUser (list, bundleIdentifier);
   }

   public boolean hasPrivilege (AccessControlList list, String bundleIdentifier) {
      return allowsCurrentUser (list, bundleIdentifier);
   }

   public boolean isPermitted (AccessControlList list, String bundleIdentifier) {
      return allowsCurrentUser (list, bundleIdentifier);
   }

   public boolean checkAccess (FieldACL list, String bundleIdentifier) {
      // A FieldACL is passed where an AccessControlList is expected.
      return allowsCurrentUser (list, bundleIdentifier);
   }

   /**
    * Checks an edited access list before its object is saved: the message of checkAtLeastOne (a
    * right that no member of the list holds any more), with the object's name, or null when the
    * list is complete.
    */
   public String checkAccess (AccessControlList list, String objectName) {
      return checkAtLeastOne (list, objectName);
   }

   public boolean hasUserAccess (BasicUser user, AccessControlList list, String bundleIdentifier) {
      // Both user forms are allows with the given user.
      return allows (user, list, bundleIdentifier);
   }

   public boolean checkUser (BasicUser user, AccessControlList list, String bundleIdentifier) {
      return allows (user, list, bundleIdentifier);
   }

   public boolean isUnrestricted () {
      // Reflects the allAccess value the factory set, false outside client mode.
      return isAllAccess ();
   }

   public void setHelpTopic (String page) {
      // Each of these setters stores the help page showEditDialog passes to the next dialog.
      setHelpPage (page);
   }

   public void setHelpId (String page) {
      setHelpPage (page);
   }

   public void setHelpKey (String page) {
      setHelpPage (page);
   }

   public void setHelpFile (String page) {
      setHelpPage (page);
   }

   public void setDialogId (String page) {
      setHelpPage (page);
   }

   public void setDialogName (String page) {
      setHelpPage (page);
   }

   public void selectDialog (String page) {
      setHelpPage (page);
   }

   /** Replaces the dialog's listeners by the given one. */
   public void setDialogListener (AccessDialogListener listener) {
      // addListener recreates the list through getNodes, so a null listener is stored as a node
      // here; setAccessDialogListener below skips null.
      clearNodes ();
      addListener (listener);
   }

   /** A null listener leaves the dialog with none. */
   public void setAccessDialogListener (AccessDialogListener listener) {
      clearNodes ();
      if (listener != null)
         addListener (listener);
   }

   public void clearDialogListener () {
      clearNodes ();
   }

   public void dispose () {
      // These only drop the listeners; layout, help page and the cached manager stay.
      clearNodes ();
   }

   public void disposeDialog () {
      clearNodes ();
   }

   public void resetDialog () {
      clearNodes ();
   }

   public int showDialog (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight,
                          int buttonHint, boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind) {
      // No named targets, default item shown.
      return showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, null);
   }

   public int showDialog (AccessControlList list, String title, FieldDataProvider dataProvider) {
      // Both three-argument forms are editForProvider.
      return editForProvider (list, title, dataProvider);
   }

   public int showAccessDialog (AccessControlList list, String title, FieldDataProvider dataProvider) {
      return editForProvider (list, title, dataProvider);
   }

   /**
    * Same as editWithOptions, using this manager's kind.
    */
   public int showDialog (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, boolean allowEmpty) {
      return editWithOptions (list, title, allowSelfGrant, removeRight, allowEmpty);
   }

   public int showEditor (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint,
                          boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind, NamedItemList targets) {
      // The ten-argument aliases all reach showEditDialog with the default item shown.
      return showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, targets);
   }

   public int editPermissions (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint,
                               boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind, NamedItemList targets) {
      return showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, targets);
   }

   public int editAcl (AccessControlList list, String title, boolean allowSelfGrant, boolean removeRight, int buttonHint,
                       boolean allowEmpty, boolean listTypeStaff, FieldDataProvider dataProvider, int kind, NamedItemList targets) {
      return showEditDialog (list, title, allowSelfGrant, removeRight, buttonHint, allowEmpty, listTypeStaff, dataProvider, kind, targets);
   }

   public int showEditor (AccessControlList list, String title, FieldDataProvider dataProvider, boolean allowSelfGrant, boolean removeRight) {
      // Both forms with provider and flags are editWithProvider.
      return editWithProvider (list, title, dataProvider, allowSelfGrant, removeRight);
   }

   public int showPermissionsDialog (AccessControlList list, String title, FieldDataProvider dataProvider, boolean allowSelfGrant, boolean removeRight) {
      return editWithProvider (list, title, dataProvider, allowSelfGrant, removeRight);
   }

   public int editPermissions (AccessControlList list, String title, boolean allowSelfGrant) {
      // The three-argument aliases are editWithFlag, with no provider and kind -1.
      return editWithFlag (list, title, allowSelfGrant);
   }

   public int editAccessControl (AccessControlList list, String title, boolean allowSelfGrant) {
      return editWithFlag (list, title, allowSelfGrant);
   }

   public int promptAccess (AccessControlList list, String title, boolean allowSelfGrant) {
      return editWithFlag (list, title, allowSelfGrant);
   }
}
