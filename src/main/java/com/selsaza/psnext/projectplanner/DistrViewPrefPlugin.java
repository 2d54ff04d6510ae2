/*
 * A tabbed options page that edits a distribution view preference inside the user options dialog.
 * The constructor clones the preference into workingPreference and builds every tab on that copy:
 * grid columns, distribution, filters and sorting, projects, the preference's own panel, and the
 * category and approval tabs only when the preference implements their Pref interface. reset
 * pushes each panel's edits into the copy and marks the original as modified in its sandbox when
 * it is registered and its serialized form differs. It then copies the working preference back and
 * asks the owner to refresh. The dialog title follows getTitle and is updated on tab changes and
 * option changes once attachDialog has stored the dialog.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.SerializableReferenceProvider;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DistrViewPrefPlugin extends ExtJTabbedPane
                                 implements UserOptionsDialogPlugin
{
   /**
    * Supplies the tab titles looked up by key in addBundleTab.
    */
   public static ResourceBundle bundle =
      ExtResourceBundle.forBaseName("projectplanner.DistrViewPrefPlugin");

   /**
    * The preference being edited; it stays unchanged until reset copies the working copy into it.
    */
   public DistrViewPreference preference;
   /**
    * The clone that every panel edits, so the original changes only in reset.
    */
   public DistrViewPreference workingPreference;
   public FieldGridColumnModelEditPanel columnModelPanel;
   public DistrViewEditPanel distrViewPanel;
   public EditPanel commonPanel;
   public AllProjectsPanel allProjectsPanel;
   public ApprovalModePanel approvalModePanel;
   /** the category option tab, for a preference that offers it (ShowCategoryPanel.Pref), else null */
   public ShowCategoryPanel categoryPanel;
   public FiltersAndSortingOptionsPanel filtersPanel;

   /**
    * Null until attachDialog; refreshTitle does nothing before that.
    */
   private UserOptionsMasterDialog masterDialog = null;

   public DistrViewPrefPlugin(
      DistrViewPreference pref,
      FieldListProvider[] providAllUserFields,
      FieldListProvider[] providColOptions,
      long filterUid
   ) {
      preference = pref;
      workingPreference = (DistrViewPreference) preference.clone();

      Sandbox sbx = workingPreference.getSandbox();
      // Gets the column option providers; createColumnPanel is public so another column panel can
      // be supplied.
      columnModelPanel = createColumnPanel(
         sbx,
         workingPreference,
         providColOptions
      );
      distrViewPanel = new DistrViewEditPanel(
         sbx, workingPreference, providAllUserFields, providColOptions
      );

      commonPanel = workingPreference.getEditPanel();
      allProjectsPanel = new AllProjectsPanel(workingPreference);
      // The sort providers, filter providers and outliner come from public methods that return
      // null here.
      filtersPanel =
         new FiltersAndSortingOptionsPanel(
            sbx, getSortProviders(), getFilterProviders(), getOutliner(), false
         );

      addBundleTab(bundle, "SprdShtTab", columnModelPanel);
      addBundleTab(bundle, "DistrTab", distrViewPanel);
      addBundleTab(bundle, "Filters_and_Sorting", filtersPanel);
      addBundleTab(bundle, "Projects", allProjectsPanel);
      // This tab's title comes from the panel's own resource bundle and title key.
      addBundleTab(
         commonPanel.getResourceBundle(), commonPanel.getTitle(), (Component) commonPanel
      );

      if (pref instanceof ShowCategoryPanel.Pref) {
         categoryPanel = new ShowCategoryPanel();
         addBundleTab(bundle, "Category", categoryPanel);
      }
      else {
         categoryPanel = null;
      }

      // Tested on the original preference while the panel is given workingPreference cast to the
      // same Pref interface.
      if (pref instanceof ApprovalModePanel.Pref) {
         approvalModePanel = new ApprovalModePanel(
            (ApprovalModePanel.Pref) workingPreference, filterUid
         );
         addBundleTab(bundle, "Approval", approvalModePanel);
      }
      else {
         approvalModePanel = null;
      }

      // Any change of selected tab refreshes the dialog title.
      addChangeListener(
         new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               refreshTitle();
            }
         }
      );
   }

   /**
    * Null by default; a subclass can return the providers that the filters and sorting tab offers.
    */
   public FieldSortListProvider[] getSortProviders() {
      return null;
   }

   public Outliner getOutliner() {
      return null;
   }


   public ViewPrefFilterListProvider[] getFilterProviders() {
      return null;
   }

   @Override
   public void attachDialog(UserOptionsMasterDialog dialog) {
      masterDialog = dialog;
      // Shows the first tab each time the page is attached, then sets the title for it.
      getModel().setSelectedIndex(0);
      refreshTitle();
   }

   public FieldGridColumnModelEditPanel createColumnPanel(
      FieldSandbox sbx,
      DistrViewPreference pref,
      FieldListProvider[] providAllUserFields
   ) {
      return new FieldGridColumnModelEditPanel(
         sbx,
         (DefaultFieldGridColumnModel) pref.getGridColumnModel(),
         providAllUserFields
      );
   }

   // UserOptionsDialogPlugin implementation

   @Override
   public boolean isAvailable() {
      return true;
   }

   @Override
   public void reset() {
      // Every panel writes its edits into workingPreference first, so the comparison below sees
      // all of them.
      commonPanel.apply();
      columnModelPanel.applyChanges();
      distrViewPanel.apply();
      allProjectsPanel.savePreference();
      // Keeps the original's localizable string, so copyFrom writes that same string back into the
      // original.
      workingPreference.setLocalizableString(
         preference.getLocalizableString()
      );
      // Only a preference registered in the sandbox whose serialized form changed is flagged as
      // modified.
      if (
         workingPreference.getSandbox().isRegistered(preference) &&
         !SerializableMatcher.isSerializedEqual(
            preference, workingPreference
         )
      ) {
         workingPreference.getSandbox().setModified(
            (SerializableReferenceProvider) preference
         );
      }
      // Copies after the comparison, which needs the original still unchanged.
      preference.copyFrom(workingPreference);
      // The owner is optional; without one nothing is refreshed.
      if (preference.getOwner() != null) {
         preference.getOwner().refresh(preference.getSandbox(), false);
      }
   }

   @Override
   public Component asComponent() {
      return this;
   }

   @Override
   public String getHelpKey(UserOptionsTreeNode optionsTreeNode) {
      // The tree node is not used; the key comes from getHelpTabId.
      return getHelpTabId();
   }

   /**
    * The help id of the selected tab; by default the title, which is the help key where a subclass
    * supplies no other.
    */
   public String getHelpTabId() {
      return getTitle();
   }

   @Override
   public void onOptionChanged(UserOptionItem item) {
      refreshTitle();
   }

   public void refreshTitle() {
      // Before attachDialog there is no dialog to update.
      if (masterDialog != null) {
         masterDialog.updateTitle(getTitle());
      }
   }

   /**
    * Null by default; subclasses supply the title.
    */
   public String getTitle() {
      return null;
   }

}
