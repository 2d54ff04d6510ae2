/*
 * Provides the setup page where field definitions are browsed and edited. A category combo box
 * picks the FieldListProvider to show, and a tabbed pane shows one FieldDefinitionTab per Prefs
 * entry kept in the user options. Every tab shares a single FieldList that follows the selected
 * provider. Toolbar and menu actions (new, edit or inspect, copy, delete, properties) work on the
 * active tab's grid and record pending work in panel state: the modified flag, deletedFieldMap,
 * pendingProvider and lists of new or dropped columns and indexes. applyChanges then writes that
 * work to the database and the sandbox and clears it. Static helpers build reports of where a
 * field is referenced and format sample field values.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableColumnProcessor;
import com.selsaza.psnext.dbinterface.TableIndexProcessor;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.ItemListDialog;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UpdateExposedFieldsJob;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.FieldDefinitionGrid.FieldDefinitionTab;
import com.selsaza.psnext.setup.FieldDefinitionGrid.FieldList;
import com.selsaza.psnext.setup.FieldDefinitionGrid.Prefs;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SeparatorLabel;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements the SetupPlugin lifecycle for its host SetupComponent. It also listens to the
 * category combo box as an ActionListener and observes the field-tab preference observable so that
 * it can refresh when those preferences change.
 */
public class DefineFieldsPanel extends JPanel implements SetupPlugin, ActionListener, PagePrinter.ActivePanelProvider, Observer
{
   public static final long serialVersionUID = -3020573687970205052L;

   /**
    * Public and static so that the nested listeners, the action classes and the static
    * reference-report helpers all read their strings from the same bundle.
    */
   static public ResourceBundle resourceBundle = ExtResourceBundle.load("setup.DefineFieldsPanel");
   /**
    * Shared by every instance; toString returns its title, so the panel's display name comes from
    * the bundle entry rather than from the title field.
    */
   private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Fields");

   /**
    * Returns the title passed to the three-argument constructor, or null when the panel was built
    * with the two-argument constructor.
    */
   @Override
   public String getKey()
   {
      return title;
   }

   @Override
   public HelpEditInfo getHelpInfo()
   {
      return helpInfo;
   }

   @Override
   public String toString()
   {
      return helpInfo.title;
   }

   /**
    * The title is assigned only after the delegated constructor has finished, so nothing run
    * during construction can see it through getKey.
    */
   public DefineFieldsPanel(Sandbox sandbox, SetupComponent setupRoot, String title)
   {
      this(sandbox, setupRoot);
      this.title = title;
   }

   /**
    * Empties whatever bars menuBar and toolBar hold at this moment, so the later buildToolbar call
    * appends its controls to empty bars instead of adding them a second time.
    */
   @Override
   public void onCreate()
   {
      Util.clearComponents(menuBar);
      Util.clearComponents(toolBar);
   }

   /**
    * Although it extends ExtJTabbedPane, it is used only as a MouseListener installed on
    * tabbedPane. A double-click on the tab strip opens a dialog that edits the list of tab Prefs
    * and then rebuilds all field tabs from that list.
    */
   class TabbedPaneListener extends ExtJTabbedPane implements MouseListener
   {

      /**
       * Keeps the dialog buttons consistent with the selection. New is always enabled. Edit and
       * Copy need a selection. Delete also needs at least two entries, so the list can never
       * become empty. The move actions need a neighbour in that direction. Example: with 3 entries
       * and index 2 selected, Move Down is off and Move Up is on.
       */
      public void updateDialogButtons(final ItemListDialog dlg)
      {
         dlg.getNewAction().setEnabled(true);
         final int selectedIndex = dlg.getList().getSelectedIndex();
         final boolean hasSel = (selectedIndex != -1);
         dlg.getEditAction().setEnabled(hasSel);
         dlg.getCopyAction().setEnabled(hasSel);
         dlg.getDeleteAction().setEnabled(hasSel && dlg.getList().getModel().getSize() > 1);
         dlg.getMoveDownAction().setEnabled(hasSel && selectedIndex < dlg.getList().getModel().getSize() - 1);
         dlg.getMoveUpAction().setEnabled(hasSel && selectedIndex > 0);
      }

      @Override
      public void mouseClicked(final MouseEvent e)
      {
         // Only multi-clicks open the dialog; single clicks are left to the tab pane's normal
         // selection handling.
         if (e.getClickCount() > 1)
         {
            final ItemListDialog dlg = new ItemListDialog(new BundleString(DefineFieldsPanel.resourceBundle, "Field_tab_preferences"), new BundleString(DefineFieldsPanel.resourceBundle, "Field_tabs_"));
            dlg.addMoveActions();
            // The dialog edits this model, which holds the Prefs objects themselves. Tabs are
            // rebuilt from it only when the dialog is accepted at the end of this method.
            final DefaultComboBoxModel prefsModel = new DefaultComboBoxModel();
            dlg.getList().setModel(prefsModel);
            dlg.setDialogName("dlgFieldTabPreferences");
            dlg.getCopyAction().setPrimaryText("tbactionCopyFieldTab");
            dlg.getDeleteAction().setPrimaryText("tbactionDeleteFieldTab");
            dlg.getEditAction().setPrimaryText("tbactionEditFieldTab");
            dlg.getNewAction().setPrimaryText("tbactionInsertRowFieldTab");
            dlg.getMoveDownAction().setPrimaryText("tbactionMoveDownFieldTab");
            dlg.getMoveUpAction().setPrimaryText("tbactionMoveUpFieldTab");

            // Keep track of the selected tab and field so we can restore it if it changes
            int selectedTabIndex = tabbedPane.getSelectedIndex();
            // A one-element array lets the anonymous Edit listener swap in the edited Prefs object
            // even though the captured variable must be final. It stays null when the selected tab
            // is not a field tab.
            Prefs[] prefsToSelect = new Prefs[1];
            if (tabbedPane.getSelectedComponent() instanceof FieldDefinitionTab)
               prefsToSelect[0] = ((FieldDefinitionTab)tabbedPane.getSelectedComponent()).grid.prefs;
            else
               prefsToSelect[0] = null;
            // Captured before any tabs are rebuilt, so that the same field's row can be refreshed
            // in the newly created selected tab.
            DefaultField selField = getSelectedField();

            // Only FieldDefinitionTab children contribute entries, so a model index matches a tab
            // index only when every tab is a field tab.
            for (int i = 0; i < tabbedPane.getComponentCount(); ++i)
            {
               final Component tab = tabbedPane.getComponent(i);
               if (tab instanceof FieldDefinitionTab)
               {
                  final FieldDefinitionTab defTab = (FieldDefinitionTab)tab;
                  prefsModel.addElement(defTab.grid.prefs);
               }
            }
            dlg.getList().addListSelectionListener(new ListSelectionListener() {
               @Override
               public void valueChanged(final ListSelectionEvent e)
               {
                  TabbedPaneListener.this.updateDialogButtons(dlg);
               }
            });
            // Preselects the entry at the current tab index, and the listener then updates the
            // buttons. When the index is out of range there is no selection event, so the buttons
            // are updated directly.
            if (selectedTabIndex < prefsModel.getSize())
               dlg.getList().setSelectedIndex(selectedTabIndex);
            else
               updateDialogButtons(dlg);

            // Now set up the FieldDefinitionTab preferences dialog
            dlg.getNewAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  final Prefs prefs = FieldDefinitionGrid.everythingPrefs();
                  final DefineFieldsPreferenceDialog fpdlg = new DefineFieldsPreferenceDialog(prefs);
                  fpdlg.show();
                  if (fpdlg.isAccepted())
                  {
                     final int selIndex = dlg.getList().getSelectedIndex();
                     if (selIndex < 0)
                     {
                        prefsModel.addElement(fpdlg.prefs);
                        dlg.getList().setSelectedIndex(prefsModel.getSize() - 1);
                     }
                     else
                     {
                        prefsModel.insertElementAt(fpdlg.prefs, selIndex);
                        dlg.getList().setSelectedIndex(selIndex);
                     }
                     TabbedPaneListener.this.updateDialogButtons(dlg);
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            // Edit replaces the entry at the same index with the dialog's Prefs. If the replaced
            // entry was the one for the active tab, prefsToSelect is pointed at the replacement so
            // that the tab stays selected after the rebuild.
            dlg.getEditAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  final int selIndex = dlg.getList().getSelectedIndex();
                  if (selIndex != -1)
                  {
                     final Prefs prefs = (Prefs)prefsModel.getElementAt(selIndex);
                     final DefineFieldsPreferenceDialog fpdlg = new DefineFieldsPreferenceDialog(prefs);
                     fpdlg.show();
                     if (fpdlg.isAccepted())
                     {
                        prefsModel.removeElementAt(selIndex);
                        prefsModel.insertElementAt(fpdlg.prefs, selIndex);
                        dlg.getList().setSelectedIndex(selIndex);

                        if (prefsToSelect[0] == prefs)
                           prefsToSelect[0] = fpdlg.prefs;
                     }
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            // Copy collects every current Prefs into a sorted NamedItemList only to get a name
            // that is not already used, then clones the selected entry under that name. An
            // accepted copy lands right after the original; for example, copying index 1 inserts
            // and selects index 2.
            dlg.getCopyAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  final int selIndex = dlg.getList().getSelectedIndex();
                  if (selIndex != -1)
                  {
                     final NamedItemList prefsNames = new NamedItemList();
                     for (int i = 0; i < prefsModel.getSize(); ++i)
                        prefsNames.insertSorted((Prefs)prefsModel.getElementAt(i));
                     final Prefs prefs = (Prefs)prefsModel.getElementAt(selIndex);
                     final Prefs newPrefs = (Prefs)prefs.clone();
                     newPrefs.name = prefsNames.makeUniqueName(prefs.name);
                     final DefineFieldsPreferenceDialog fpdlg = new DefineFieldsPreferenceDialog(newPrefs);
                     fpdlg.show();
                     if (fpdlg.isAccepted())
                     {
                        prefsModel.insertElementAt(fpdlg.prefs, selIndex + 1);
                        dlg.getList().setSelectedIndex(selIndex + 1);
                     }
                     TabbedPaneListener.this.updateDialogButtons(dlg);
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            // Delete never removes the only entry. When the last entry is removed, the selection
            // steps back one place: with 3 entries and index 2 selected, the size drops to 2,
            // selIndex equals the size, so index 1 is selected.
            dlg.getDeleteAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  int selIndex = dlg.getList().getSelectedIndex();
                  if (selIndex != -1)
                  {
                     if (prefsModel.getSize() > 1)
                     {
                        prefsModel.removeElementAt(selIndex);
                        if (selIndex == prefsModel.getSize())
                           --selIndex;
                        dlg.getList().setSelectedIndex(selIndex);
                     }
                     TabbedPaneListener.this.updateDialogButtons(dlg);
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            // Moves the entry by removing it and reinserting it one place earlier; the selection
            // follows the moved entry.
            dlg.getMoveUpAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  final int selIndex = dlg.getList().getSelectedIndex();
                  if (selIndex > 0)
                  {
                     final Object item = prefsModel.getElementAt(selIndex);
                     prefsModel.removeElementAt(selIndex);
                     prefsModel.insertElementAt(item, selIndex - 1);
                     dlg.getList().setSelectedIndex(selIndex - 1);
                     TabbedPaneListener.this.updateDialogButtons(dlg);
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            // Mirror of Move Up. The size check stops the last entry from being reinserted past
            // the end.
            dlg.getMoveDownAction().addListener(new ExtActionListenerAdapter() {
               @Override
               public void actionPerformed(final ActionEvent e)
               {
                  final int selIndex = dlg.getList().getSelectedIndex();
                  if (selIndex != -1 && selIndex < prefsModel.getSize() - 1)
                  {
                     final Object item = prefsModel.getElementAt(selIndex);
                     prefsModel.removeElementAt(selIndex);
                     prefsModel.insertElementAt(item, selIndex + 1);
                     dlg.getList().setSelectedIndex(selIndex + 1);
                     TabbedPaneListener.this.updateDialogButtons(dlg);
                  }
               }

               @Override
               public Container getContainer()
               {
                  return dlg;
               }
            });
            dlg.show();
            // The tabs are rebuilt only when getFieldData reports true after the dialog closes;
            // otherwise every change made in the model is dropped.
            if (dlg.getFieldData())
            {
               // All tabs are recreated in model order. An entry that is the same object as
               // prefsToSelect sets the index and ends the search. Until that happens, any entry
               // that isSameAs the original also moves the index. Example: if entries 1 and 3 are
               // equivalent and entry 3 is the identical object, index 3 wins.
               tabbedPane.removeAll();
               LinkedNodeList newPrefsList = new LinkedNodeList();
               for (int i = 0; i < prefsModel.getSize(); ++i)
               {
                  Prefs prefsThing = (Prefs)prefsModel.getElementAt(i);
                  if (prefsToSelect[0] != null)
                  {
                     if (prefsToSelect[0] == prefsThing)
                     {
                        selectedTabIndex = i;
                        prefsToSelect[0] = null;
                     }
                     else if (prefsThing.isSameAs(prefsToSelect[0]))
                        selectedTabIndex = i;
                  }
                  // Checks that the shared fieldList is still bound to the provider currently
                  // chosen in the combo box before new tabs are built on it.
                  Verify.check(fieldList.getProvider() == getSelectedProvider());
                  FieldDefinitionTab tab = new FieldDefinitionTab(fieldList, DefineFieldsPanel.this, prefsThing);
                  tab.setEditing(isReadOnly());
                  addFieldTab(tab);
                  newPrefsList.add(prefsModel.getElementAt(i));
               }
               // Deleting entries can leave the old index past the end; in that case the selection
               // is left to the tab pane's own default.
               if (selectedTabIndex < tabbedPane.getComponentCount())
                  tabbedPane.setSelectedIndex(selectedTabIndex);
               if (selField != null)
               {
                  // Only the tab that ends up selected refreshes the remembered field's row; the
                  // other tabs load their rows when they are shown.
                  Component tab = tabbedPane.getSelectedComponent();
                  if (tab instanceof FieldDefinitionTab)
                     ((FieldDefinitionTab)tab).grid.refreshFieldRow(selField);
               }
               // Cleared because the old tab object is gone, so the next tab change does not read
               // a selection from a removed grid.
               selectedTab = null;
               // Stores the new order and contents in the user options, where initComponents reads
               // them the next time the panel is built.
               Client.getInstance().getUserOptions().setFieldTabPrefs(newPrefsList);
            }
         }
      }

      @Override
      public void mouseEntered(final MouseEvent e)
      {
      }

      @Override
      public void mouseExited(final MouseEvent e)
      {
      }

      @Override
      public void mousePressed(final MouseEvent e)
      {
      }

      @Override
      public void mouseReleased(final MouseEvent e)
      {
      }

   }

   /**
    * Observer callback for the field-tab preference observable registered in the constructor. Both
    * arguments are ignored and the whole panel is refreshed.
    */
   @Override
   public void update(Observable observable, Object object)
   {
      refresh();
   }

   /** Creates new form DefineFieldsPanel */
   public DefineFieldsPanel(Sandbox sandbox, SetupComponent setupRoot)
   {
      setupComponent = setupRoot;
      this.sandbox = sandbox;
      unsavedFields = new HashSet();
      try
      {
         // A failure here is reported rather than thrown, so the panel is still constructed with
         // whatever components were built before the error.
         initComponents();
      }
      catch (Exception ex)
      {
         ErrorProcessing.reportWithContext(ex, "Initialization error in DefineFieldsPanel");
      }
      populateCategories();

      Client.getInstance().getUserOptions().getFieldTabPrefsObservable().addObserver(this);

      // Carries the field selection across tab switches. It reads the selected field from the
      // previously selected tab, reloads the new tab's fields, then refreshes that field's row
      // there. The first switch has no previous tab, so nothing is carried over.
      tabbedPane.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(final ChangeEvent e)
         {
            final Component tab = tabbedPane.getSelectedComponent();
            if (tab instanceof FieldDefinitionTab)
            {
               DefaultField selField = null;
               if (selectedTab != null)
                  selField = selectedTab.grid.getSelectedField();
               selectedTab = (FieldDefinitionTab)tab;
               selectedTab.grid.reloadFields(true);
               if (selField != null)
                  selectedTab.grid.refreshFieldRow(selField);
            }
         }
      });
      tabbedPane.setSelectedIndex(0);
      modified = false;
      deletedFieldMap = new HashMap();
      pendingProvider = null;
      refreshFields(true);
      categoryComboBox.addActionListener(this);
   }

   /**
    * Builds the category list. Providers with flag 8 are split by flag 32 into two groups, each
    * headed by a separator. The second group is appended only when it holds at least one provider,
    * since its separator alone gives a size of 1. View providers with a view definition follow
    * under a user-defined separator.
    */
   public void populateCategories()
   {
      final Vector fieldlistProviders = new Vector(36);
      Vector emailListProviders = new Vector(7);

      fieldlistProviders.add(new SeparatorLabel(resourceBundle.getString("BuiltInCategories")));
      emailListProviders.add(new SeparatorLabel(resourceBundle.getString("EmailCategories")));
      SeparatorLabel.setRendererEnabled(categoryComboBox, true);

      for (ExtIterator it = sandbox.fieldListProviders(); it.hasNext();)
      {
         FieldListProvider flp = (FieldListProvider)it.next();
         if (flp.hasFlag(8))
         {
            if (flp.hasFlag(32))
               emailListProviders.addElement(flp);
            else
               fieldlistProviders.addElement(flp);
         }
      }
      if (emailListProviders.size() > 1)
         fieldlistProviders.addAll(emailListProviders);
      // Counts every built-in item, separators included, so the comparison below can start just
      // past the user-defined separator.
      final int builtInCategories = fieldlistProviders.size();

      Iterator uit = sandbox.viewFieldListProviders();
      if (uit.hasNext())
      {
         // The separator is added whenever the iterator has any entries, even if every view
         // provider is then skipped for lacking a view definition.
         fieldlistProviders.addElement(new SeparatorLabel(resourceBundle.getString("UserDefinedCategories")));
         while (uit.hasNext())
         {
            ViewFieldListProvider viewProv = (ViewFieldListProvider)uit.next();
            if (viewProv.viewDefinition != null)
               fieldlistProviders.addElement(viewProv);
         }
      }

      // Avoids replacing the model when nothing relevant has changed. If the sizes match, only
      // entries after the user-defined separator are compared. Example: size 10 with 6 built-in
      // items compares indices 7 to 9. With no user-defined entries, i starts past the end, so
      // rebuild stays true.
      boolean rebuild = true;
      if (categoryComboBox.getModel().getSize() == fieldlistProviders.size())
      {
         int i = builtInCategories + 1;
         while (i < fieldlistProviders.size() && categoryComboBox.getModel().getElementAt(i).equals(fieldlistProviders.get(i)))
            ++i;
         rebuild = i != fieldlistProviders.size();
      }
      if (rebuild)
      {
         Object selectedCategory = categoryComboBox.getSelectedItem();
         // Keeps the current category when it still exists and falls back to the sample task
         // otherwise, so the new model always has a selection.
         if (selectedCategory == null || !fieldlistProviders.contains(selectedCategory))
            selectedCategory = sandbox.getSampleTask();
         DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(fieldlistProviders);
         comboBoxModel.setSelectedItem(selectedCategory);
         categoryComboBox.setModel(comboBoxModel);
         // Sizes the popup to the screen. A prototype cell's height minus 2 divides the screen
         // height minus 175, and the result is clamped to 20 to 35. Example: a 1080-pixel screen
         // gives 905; an 18-pixel cell gives 16 and then 56 rows, clamped to 35. A failure in
         // measuring, or a usable height of 100 or less, leaves 35.
         int maxRowCount = 35;
         try
         {
            Object[] prototypeArr = new Object[] { "testMMgg" };
            Component comp = categoryComboBox.getRenderer().getListCellRendererComponent(new JList(prototypeArr), prototypeArr[0], 0, false, false);
            if (comp != null)
            {
               int listItemHeight = comp.getPreferredSize().height - 2;
               // Fit the popup row count to the screen height
               int popupSize = Toolkit.getDefaultToolkit().getScreenSize().height - 175;
               if (popupSize > 100)
               {
                  maxRowCount = popupSize / listItemHeight;
                  if (maxRowCount < 20)
                     maxRowCount = 20;
                  else if (maxRowCount > 35)
                     maxRowCount = 35;
               }
            }
         }
         catch (Throwable e)
         {
         }
         // Never asks for more visible rows than the list has items.
         categoryComboBox.setMaximumRowCount(Math.min(fieldlistProviders.size(), maxRowCount));
      }
   }

   @Override
   public Component getActivePanel()
   {
      return tabbedPane.getSelectedComponent();
   }

   /**
    * Prefs that carry a resource bundle get a localized tab title through appendBundleTab; others
    * use the Prefs toString as a literal title.
    */
   public void addFieldTab(FieldDefinitionTab tab)
   {
      if (tab.grid.prefs.bundle != null)
         tabbedPane.appendBundleTab(tab.grid.prefs.bundle, tab.grid.prefs.name, tab);
      else
         tabbedPane.addTab(tab.grid.prefs.toString(), tab);
   }

   /**
    * Actions are created before buildToolbar installs their buttons. Saved tab Prefs whose columns
    * no longer resolve against the sandbox are removed from the collection returned by the user
    * options. If none remain, the default list is created and stored.
    */
   private void initComponents() throws Exception
   {
      tabbedPane.addMouseListener(new TabbedPaneListener());

      setBorder(new EmptyBorder(6, 0, 6, 0));
      setLayout(new ExtGridBagLayout());

      menuBar = setupComponent.getMenuBar();
      toolBar = setupComponent.getToolBar();

      createActions();
      buildToolbar();

      setName("panelDefineFields");
      tabbedPane.setName("tbpDefineFields");

      // The user options contains the list of tab preferences
      Collection prefsList = (Collection)Client.getInstance().getUserOptions().getFieldTabPrefs();
      if (prefsList != null)
      {
         for (Iterator itr = prefsList.iterator(); itr.hasNext();)
         {
            Prefs p = ((Prefs)itr.next());
            if (!p.resolveColumns(sandbox))
               itr.remove();
         }
      }
      // But if there isn't a (valid) list of tab preferences, create default preferences
      if (prefsList == null || prefsList.isEmpty())
      {
         prefsList = FieldDefinitionGrid.defaultPrefsList();
         Client.getInstance().getUserOptions().setFieldTabPrefs(prefsList);
      }

      // Create the field list and the tabs
      SampleTask tmp = sandbox.getSampleTask();
      // One FieldList, built on the sample task, is shared by every tab, so a provider change made
      // through fieldList applies to all tabs.
      fieldList = new FieldList(tmp);
      for (Iterator itr = prefsList.iterator(); itr.hasNext();)
         addFieldTab(new FieldDefinitionTab(fieldList, this, (Prefs)itr.next()));
      // A second change listener; the one added in the constructor runs separately and handles
      // carrying the field selection.
      tabbedPane.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(final ChangeEvent e)
         {
            onTabChanged(e);
         }
      });

      categoryComboBox.setName("cbCategory");
      categoryComboBox.setHelpId("fldFields.Category");

      categoryLabel.setBundleText(resourceBundle, "Category_");
      categoryLabel.setLabelFor(categoryComboBox);

      // The label sits in column 0 and the combo box in column 1 of the first row. The tab pane
      // spans both columns in the second row and takes all spare space because its weights are
      // 1.0.
      add(categoryComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      add(categoryLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      add(tabbedPane, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 6, 0), 0, 0));
   }

   /**
    * Chooses the New action's label from the active grid's allowed add types. A mask made of only
    * one of the listed bits gets a specific label, 0 clears the label, and any mix falls to the
    * generic one. Example: 6 fails every test, since (6 & 4) is 4, not 6, so it gets
    * tbactionDefineField.
    */
   public void onTabChanged(final ChangeEvent event)
   {
      refreshTabs();
      final Component comp = getActivePanel();
      int allowedTypes = 0;
      if (comp instanceof FieldDefinitionTab)
         allowedTypes = ((FieldDefinitionTab)comp).grid.getAllowedAddTypes();

      if (allowedTypes == 0)
         newAction.setPrimaryText(null);
      else if ((allowedTypes & 4) == allowedTypes)
         newAction.setPrimaryText("tbactionSystemNewFilter");
      else if ((allowedTypes & 2) == allowedTypes)
         newAction.setPrimaryText("tbactionSystemNewFormula");
      else if ((allowedTypes & 8) == allowedTypes)
         newAction.setPrimaryText("tbactionNewField");
      else if ((allowedTypes & 0x2000) == allowedTypes)
         newAction.setPrimaryText("tbactionNewField");
      else
         newAction.setPrimaryText("tbactionDefineField");
   }

   public void refreshTabs()
   {
   }

   /**
    * Listeners are attached when the panel joins a component hierarchy. removeNotify calls
    * clearListeners on the same six actions, so each add and remove cycle starts again from a
    * fresh set.
    */
   @Override
   public void addNotify()
   {
      super.addNotify();

      newAction.addListener(new NewListener());

      propertiesAction.addListener(new PropertiesListener());
      editAction.addListener(new EditListener(false));
      // Edit and inspect share EditListener; the flag changes only how the action is enabled, not
      // what it does.
      inspectAction.addListener(new EditListener(true));
      copyAction.addListener(new CopyListener());
      deleteAction.addListener(new DeleteListener());
   }

   @Override
   public void removeNotify()
   {
      super.removeNotify();

      newAction.clearListeners();
      propertiesAction.clearListeners();
      editAction.clearListeners();
      inspectAction.clearListeners();
      copyAction.clearListeners();
      deleteAction.clearListeners();
   }

   public boolean hasFieldEditPermission()
   {
      return Client.getRights().hasLicenseRight(13);
   }

   /**
    * Written only through setChanged. buildMenus sets it to true just before exitEditMode, and
    * buildToolbar and the listeners' enabling rules read it.
    */
   private boolean readOnly;

   @Override
   public boolean isReadOnly()
   {
      return readOnly;
   }

   @Override
   public void setChanged(boolean readOnly)
   {
      this.readOnly = readOnly;
   }

   /**
    * Every field tab leaves edit mode, then the Edit controls are swapped for Inspect. Finally the
    * host's edit control is enabled according to the license right from hasFieldEditPermission.
    */
   @Override
   public void exitEditMode()
   {
      for (int i = 0, tabNum = tabbedPane.getComponentCount(); i < tabNum; ++i)
      {
         Component comp = tabbedPane.getComponentAt(i);
         if (comp instanceof FieldDefinitionTab)
            ((FieldDefinitionTab)comp).exitEditMode();
      }
      SetupComponent.showReadOnlyMessage(toString());
      updateEditButtons(false);
      setupComponent.setAllowEdit(hasFieldEditPermission());
   }

   /**
    * Reverse of exitEditMode. refreshFields(false) hands the provider to each tab again without
    * rebinding or resorting the shared field list.
    */
   @Override
   public void enterEditMode()
   {
      for (int i = 0, tabNum = tabbedPane.getComponentCount(); i < tabNum; ++i)
      {
         Component comp = tabbedPane.getComponentAt(i);
         if (comp instanceof FieldDefinitionTab)
            ((FieldDefinitionTab)comp).enterEditMode();
      }
      SetupComponent.showEditModeMessage(toString());
      updateEditButtons(true);
      refreshFields(false);
   }

   /**
    * Replaces item 0 of editMenu with the action for the new mode, and swaps the matching toolbar
    * button at the same index so the toolbar order is kept. If the expected button is missing,
    * Verify reports it unless the other one is already there.
    */
   public void updateEditButtons(boolean edit)
   {
      if (edit)
      {
         editMenu.remove(0);
         editMenu.addActionItemAt(editAction, 0);
         int inspectIndex = toolBar.getComponentIndex(inspectButton);
         if (inspectIndex >= 0)
         {
            toolBar.remove(inspectIndex);
            toolBar.add(editButton, inspectIndex);
         }
         else
            Verify.check(toolBar.getComponentIndex(editButton) >= 0, "Neither edit nor inspect button is present");
      }
      else
      {
         editMenu.remove(0);
         editMenu.addActionItemAt(inspectAction, 0);
         int editIndex = toolBar.getComponentIndex(editButton);
         if (editIndex >= 0)
         {
            toolBar.remove(editIndex);
            toolBar.add(inspectButton, editIndex);
         }
         else
            Verify.check(toolBar.getComponentIndex(inspectButton) >= 0, "Neither edit nor inspect button is present");
      }
   }

   /**
    * These first instances are replaced by the host's bars in initComponents and again on every
    * buildToolbar call.
    */
   private JMenuBar menuBar = new JMenuBar();
   public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
   private ExtJToolBar toolBar = new ExtJToolBar();

   public PopupMenuComboBox categoryComboBox = new PopupMenuComboBox();
   private ExtJLabel categoryLabel = new ExtJLabel();

   public Sandbox sandbox;
   /**
    * Set by the delete and properties actions and cleared by onEdited(false). hasChanges reports
    * it, and applyChanges only touches indexes when it is true.
    */
   public boolean modified;
   /**
    * Fields deleted since the last save, used as a set through put(field, true) and handed to
    * sandbox.purgeDeleted during applyChanges.
    */
   public HashMap deletedFieldMap;
   /**
    * A provider whose pending update is applied, then cleared, when the category changes or when
    * changes are applied.
    */
   public FieldListProvider pendingProvider;
   /**
    * The tab last seen by the constructor's change listener; it is the source of the field carried
    * to the next tab.
    */
   public FieldDefinitionTab selectedTab = null;
   private boolean active = false;
   private String title = null;

   public FieldList fieldList;
   /**
    * Set by onRemove from the server settings; onFinish and applyChanges use it to decide whether
    * view definitions are saved and reloaded.
    */
   public boolean viewDefinitionsEnabled;

   public SetupComponent setupComponent = null;

   /**
    * Fields listed here skip the data-loss prompts in confirmDelete, confirmTypeChange and
    * confirmKindChange; onRemove and onDiscard empty it.
    */
   public HashSet unsavedFields;

   /**
    * ColDef lists of pending schema work. deleteField appends dropped columns; applyChanges
    * consumes all four lists and clears them, and onFinish clears them as well.
    */
   public List newIndexes = new ArrayList();
   public List droppedIndexes = new ArrayList();
   public List newColumns = new ArrayList();
   public List droppedColumns = new ArrayList();

   @Override
   public boolean hasChanges()
   {
      return modified;
   }

   /**
    * Marking the panel unedited also discards the recorded deletions, so a later save does not
    * purge them.
    */
   @Override
   public void onEdited(boolean edited)
   {
      modified = edited;
      if (!modified)
         deletedFieldMap.clear();
   }

   /**
    * Leaves setup mode. When something changed, the cached versions are set to -1 so that
    * Client.reloadDefinitions fetches fresh data with a mask that gains an extra bit for view
    * definitions. The provider reload and the clearing of the schema lists always run, so pending
    * column and index work is dropped here.
    */
   @Override
   public void onFinish() throws Throwable
   {
      sandbox.setSetupMode(false);

      // Tell the backend to refresh the field data if anything changed
      long edmask = 262144L;
      if (viewDefinitionsEnabled)
      {
         edmask |= 0x20000000L;
         sandbox.setViewDefinitionsModified(false);
      }
      if (hasChanges())
      {
         sandbox.getFieldGeneration().setInternalVersion(-1);
         if (viewDefinitionsEnabled)
            sandbox.getViewDefinitionList().setInternalVersion(-1);
         Client.reloadDefinitions(edmask);
         populateCategories();
         onEdited(false);
      }
      refreshFields(true); // reload the providers
      getDroppedColumns().clear();
      getNewColumns().clear();
      getNewIndexes().clear();
      getDroppedIndexes().clear();
      sandbox.getMenuExclusions().refresh(this, 34);
   }

   public Sandbox getSandbox()
   {
      return sandbox;
   }

   /**
    * Decides from the server settings whether view definitions take part, records that in
    * viewDefinitionsEnabled, loads definitions with the matching mask, then rebuilds the
    * categories and the field list.
    */
   @Override
   public void onRemove() throws Throwable
   {
      long edmask = 262144L;
      if (Client.getServerSettings().enableViewDefinitions())
      {
         edmask |= 0x20000000L;
         viewDefinitionsEnabled = true;
      }
      else
         viewDefinitionsEnabled = false;
      Client.loadDefinitions(edmask, edmask, 0L, false);
      populateCategories();
      refreshFields(true); // reload the provider
      unsavedFields.clear();
   }

   /**
    * Runs the same applyChanges path with commit false; that flag reaches sandbox.save and
    * saveViewDefinitions. unsavedFields is then emptied.
    */
   @Override
   public void onDiscard() throws Throwable
   {
      applyChanges(false);
      unsavedFields.clear();
   }

   @Override
   public void onApply() throws Throwable
   {
      applyChanges(true);
   }

   /**
    * Collects view definitions whose depth needs tables. Depth 4 counts as yes without asking.
    * Depths 3 and 2 ask, titled by table name or view name. Any other depth is skipped. Yes adds
    * the table name and comment, plus the source and alias when either is non-empty. No still
    * keeps the definition. Cancel aborts with false.
    */
   public boolean validateViewDefinitions(Component root)
   {
      if (!Client.isViewDefinitionsAllowed())
      {
         MessageDialog.showError(resourceBundle, "View_Defs_Disabled");
         return false;
      }

      List viewDefs = new ArrayList();
      List lookupTables = new ArrayList();
      int response;
      boolean addedAny = false;
      for (Iterator it = sandbox.viewFieldListProviders(); it.hasNext();)
      {
         ViewDefinition viewDef = ((ViewFieldListProvider)it.next()).viewDefinition;
         if (viewDef == null)
            continue;
         if (viewDef.getMaxDepth() == 4)
            response = 0;
         else if (viewDef.getMaxDepth() == 3)
            response = MessageDialog.askYesNoCancel(root, resourceBundle, "ModKey_Table_Message", new Object[] {
                  viewDef.getName(), viewDef.getTableName() }, "Mod_Table_Title", new Object[] { viewDef.getTableName() });
         else if (viewDef.getMaxDepth() == 2)
            response = MessageDialog.askYesNoCancel(root, resourceBundle, "ModKey_Table_Message", new Object[] {
                  viewDef.getName(), viewDef.getTableName() }, "Mod_Table_Title", new Object[] { viewDef.getName() });
         else
            continue;
         if (response == 0)
         {
            lookupTables.add(viewDef.getTableName());
            lookupTables.add(viewDef.getComment());
            if (viewDef.getSourceName() != null && viewDef.getSourceName().length() > 0
                  || viewDef.getAlias() != null && viewDef.getAlias().length() > 0)
            {
               lookupTables.add(viewDef.getSourceName());
               lookupTables.add(viewDef.getAlias());
            }
         }
         else if (response == 2) // Cancel
         {
            MessageDialog.showMessage(resourceBundle, "Cancel_Save_Message", 2);
            return false;
         }
         // else ignore
         viewDefs.add(viewDef);
      }
      // Nothing to create counts as success. On success every collected definition has its depth
      // reset; if createTables fails, an error is shown and false is returned.
      if (viewDefs.isEmpty() && lookupTables.isEmpty() || ViewDefinition.createTables(lookupTables, viewDefs))
      {
         for (Iterator it = viewDefs.iterator(); it.hasNext();)
            ((ViewDefinition)it.next()).resetDepth();
      }
      else
      {
         MessageDialog.showError(resourceBundle, "Create_Table_Error");
         return false;
      }
      return true;
   }

   /**
    * Order of steps: view definitions, then schema changes, then the global flag, purging
    * deletions, assigning internal ids, saving and reloading, queueing jobs for new columns,
    * clearing the lists, and finally applying a pending provider update.
    */
   public void applyChanges(boolean commit) throws Throwable
   {
      if (viewDefinitionsEnabled)
      {
         boolean changed = false;
         // The loop does not stop at the first change, so flushCounts runs on every view provider.
         for (Iterator it = sandbox.viewFieldListProviders(); it.hasNext();)
         {
            if (((ViewFieldListProvider)it.next()).flushCounts())
               changed = true;
         }
         // Saves only when something changed and validation passed. Otherwise a commit just marks
         // the definitions unmodified, including when validation refused.
         if (changed && validateViewDefinitions(this))
            sandbox.saveViewDefinitions(commit);
         else if (commit)
            sandbox.setViewDefinitionsModified(false);
      }

      // Drop any columns that have been removed, add any that need it and update the indexes if need be
      if (getNewColumns().size() > 0 || getDroppedColumns().size() > 0 || getNewIndexes().size() > 0 || getDroppedIndexes().size() > 0)
      {
         // just pop up a warning to let the user know that this could take a while.
         String msgDlgMesage = "";
         if (getNewColumns().size() > 0)
            msgDlgMesage = MessageFormat.format(resourceBundle.getString("About_to_create_new_cols"), Integer.toString(getNewColumns().size()));
         if (getDroppedColumns().size() > 0)
            msgDlgMesage += MessageFormat.format(resourceBundle.getString("About_to_drop_new_cols"), Integer.toString(getDroppedColumns().size()));
         if (getNewIndexes().size() > 0)
            msgDlgMesage += MessageFormat.format(resourceBundle.getString("About_to_create_0_new_indexes_"), Integer.toString(getNewIndexes().size()));
         if (msgDlgMesage.length() > 0)
            MessageDialog.showNotice(this, msgDlgMesage + "\n" + resourceBundle.getString("This_might_take_a_while"), "dlgMightTakeAWhile");
         // Starts empty, so when only indexes changed the error report below is skipped.
         // alterTableColumns returns the ColDefs that failed, each carrying an error code.
         List errors = new ArrayList();
         if (getNewColumns().size() > 0 || getDroppedColumns().size() > 0)
         {
            CursorMgr.pushWaitCursor();
            try
            {
               errors = TableColumnProcessor.alterTableColumns(Util.getDBReqHeader(), Util.getSessionData(), getNewColumns(), getDroppedColumns());
            }
            finally
            {
               CursorMgr.popCursor();
            }
         }
         if (errors != null && !errors.isEmpty())
         {
            // provide feedback as to what happened
            String finalMessage = resourceBundle.getString("Exposed_Col_Errors");
            for (Iterator it = errors.iterator(); it.hasNext();)
            {
               ColDef origCol = (ColDef)it.next();
               Object args[] = new Object[] { origCol.getUnquotedName(), origCol.getUnquotedTableName() };
               // Each failed column adds one line, chosen by its error code; any code not listed
               // gets the generic message. The column and table names are the format arguments.
               switch (origCol.getErrorCode())
               {
                  case 1:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_INSERT_COL_EXISTS"), args) + "\n";
                     break;
                  case 2:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_INSERT_COL_TYPE_MISMATCH"), args) + "\n";
                     break;
                  case 3:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_INSERT_EXCEPTION"), args) + "\n";
                     break;
                  case 4:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_INSERT_INVALID_TABLE"), args) + "\n";
                     break;
                  case 10:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_DROP_EXCEPTION"), args) + "\n";
                     break;
                  case 11:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_DROP_COL_NOT_EXISTS"), args) + "\n";
                     break;
                  case 12:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_DROP_INVALID_TABLE"), args) + "\n";
                     break;
                  default:
                     finalMessage += MessageFormat.format(resourceBundle.getString("ALTER_ERROR_UNKOWN"), args) + "\n";
                     break;
               }
               // since we could not insert the colums, remove from the indexes list;
               if (origCol.getErrorCode() != 1 && origCol.getErrorCode() < 10)
               {
                  getNewIndexes().remove(origCol);
                  DefaultFieldListProvider provider = sandbox.getProviderForTable(origCol.getUnquotedTableName());
                  if (provider != null)
                  {
                     DefaultField origField = provider.findFieldByName(origCol.getUnquotedName());
                     if (origField != null)
                        origField.setColDef((ColDef)null); // remove column information from origField
                  }
               } // remove columns that could not be inserted.
            } // go through all columns in error
            MessageDialog.showText(this, finalMessage);
         } // display error message
         // add or drop any indexes that need changing
         if (modified && (!getNewIndexes().isEmpty() || !getDroppedIndexes().isEmpty()))
         {
            CursorMgr.pushWaitCursor();
            try
            {
               TableIndexProcessor.createTableIndexes(Util.getSessionData(), Util.getDBReqHeader(), getNewIndexes(), getDroppedIndexes());
            }
            finally
            {
               CursorMgr.popCursor();
            }
         } // modify indexes
      } // need to update some database information?

      // The default provider's field with id 4 is computed and, if it yields boolean data, that
      // value is copied into global flag 1 before saving.
      Field userField = sandbox.getDefaultProvider().getFieldById(4);
      if (userField != null)
      {
         FieldData value = userField.computeData(sandbox);
         if (value instanceof FieldBooleanData)
            sandbox.getGlobalFlag(1).setValue(((FieldBooleanData)value).getValue());
      }
      sandbox.purgeDeleted(Field.class, deletedFieldMap);

      Iterator it;
      // Each of the four loops gives any entry still holding internal id -1 a fresh id before the
      // save; entries of other types are skipped.
      for (it = sandbox.getStatusIconMaps().iterator(); it.hasNext();)
      {
         Object listItem = it.next();
         if (listItem instanceof RangedStatusIconMap)
         {
            RangedStatusIconMap gadget = (RangedStatusIconMap)listItem;
            if (gadget.getInternalId() == -1)
               gadget.setInternalId(Client.newInternalId());
         }
      }
      for (it = sandbox.getFieldACLs().iterator(); it.hasNext();)
      {
         Object listItem = it.next();
         if (listItem instanceof FieldACL)
         {
            FieldACL gadget = (FieldACL)listItem;
            if (gadget.getInternalId() == -1)
               gadget.setInternalId(Client.newInternalId());
         }
      }
      for (it = sandbox.getAliasMaps().iterator(); it.hasNext();)
      {
         Object listItem = it.next();
         if (listItem instanceof AliasMapList.AliasMap)
         {
            AliasMapList.AliasMap gadget = (AliasMapList.AliasMap)listItem;
            if (gadget.getInternalId() == -1)
               gadget.setInternalId(Client.newInternalId());
         }
      }
      for (it = sandbox.getPickLists().iterator(); it.hasNext();)
      {
         Object listItem = it.next();
         if (listItem instanceof NamedPickList)
         {
            NamedPickList gadget = (NamedPickList)listItem;
            if (gadget.getInternalId() == -1)
               gadget.setInternalId(Client.newInternalId());
         }
      }
      sandbox.save(commit);

      // Reloads the provider with the same mask used in onFinish and refreshes the menu exclusions
      // after the save.
      sandbox.reload(262144L); // reload the provider
      sandbox.getMenuExclusions().refresh(this, 34);

      // if columns were added to some tables, queue the matching update jobs
      if (!getNewColumns().isEmpty())
      {
         List tableNames = getNewColumns();
         Iterator localIt = tableNames.iterator();
         Set<String> tableNamesSet = new HashSet<String>();
         while (localIt.hasNext())
            tableNamesSet.add(((ColDef)localIt.next()).getUnquotedTableName());
         if (tableNamesSet.contains(FieldListProvider.TABLE_NAMES[1]) || tableNamesSet.contains(FieldListProvider.TABLE_NAMES[2]) || tableNamesSet.contains(FieldListProvider.TABLE_NAMES[14]))
            GenerateProjectDataJob.activateWithConfirmation(sandbox, 2, resourceBundle.getString("Exposed_field_changes_have"), resourceBundle.getString("The_Generate_Project_Data"));
         if (tableNamesSet.contains(FieldListProvider.TABLE_NAMES[17]))
            UpdateExposedFieldsJob.requestUpdateExposedFields(17);
         if (tableNamesSet.contains(FieldListProvider.TABLE_NAMES[22]))
            UpdateExposedFieldsJob.requestUpdateExposedFields(22);
      } // new columns were added to the database
      // Emptied only after the jobs above have read the new columns, so the next apply starts with
      // no pending schema work.
      getDroppedColumns().clear();
      getNewColumns().clear();
      getNewIndexes().clear();
      getDroppedIndexes().clear();

      // Applies the pending provider update while keeping the selection: the selected field is
      // read first, the tab's fields are reloaded, and then that field's row is refreshed.
      if (pendingProvider != null)
      {
         DefaultField selectedField = null;
         if (selectedTab != null)
            selectedField = selectedTab.grid.getSelectedField();
         pendingProvider.applyPendingUpdate();
         pendingProvider = null;
         if (selectedTab != null)
         {
            selectedTab.grid.reloadFields(true);
            if (selectedField != null)
               selectedTab.grid.refreshFieldRow(selectedField);
         }
      }
      repaint();
   }

   @Override
   public String getTitleFor(PersistentObject target)
   {
      return getTitle();
   }

   @Override
   public String getTitle()
   {
      return resourceBundle.getString("Field_data");
   }

   /**
    * When a separator entry is selected, the selection moves to the next entry and that entry is
    * returned, cast to a provider. Example: the header separator at index 0 selected gives the
    * provider at index 1.
    */
   public FieldListProvider getSelectedProvider()
   {
      Object selObj = categoryComboBox.getSelectedItem();
      if (selObj instanceof FieldListProvider)
         return (FieldListProvider)selObj;
      int selectedIndex = categoryComboBox.getSelectedIndex();
      categoryComboBox.setSelectedIndex(selectedIndex + 1);
      FieldListProvider provider = (FieldListProvider)categoryComboBox.getSelectedItem();
      return provider;
   }

   // Reset the field list for the newly selected field list provider
   public void refreshFields(boolean resetList)
   {
      FieldListProvider provider = getSelectedProvider();
      if (resetList)
         fieldList.setProvider(provider);
      for (int i = 0, tabNum = tabbedPane.getComponentCount(); i < tabNum; ++i)
      {
         Component comp = tabbedPane.getComponentAt(i);
         if (comp instanceof FieldDefinitionTab)
         {
            FieldDefinitionTab defTab = (FieldDefinitionTab)comp;
            if (resetList)
            {
               fieldList.resort(defTab.grid);
               resetList = false;
            }
            defTab.setProvider(provider);
         }
      }
      repaint();
   }

   /**
    * Reacts only to the category combo box. The old provider's pending update is applied before
    * the list switches to the new provider.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == categoryComboBox)
      {
         if (pendingProvider != null)
         {
            pendingProvider.applyPendingUpdate();
            pendingProvider = null;
         }
         refreshFields(true);
      }
   }

   /**
    * The pending state is the active flag; updateActions clears it when the panel is allowed to
    * deactivate.
    */
   @Override
   public boolean isPending()
   {
      return active;
   }

   @Override
   public void setPending(boolean pending)
   {
      active = pending;
   }

   /**
    * Activation sequence: rebuild and show the bars, repopulate the categories, start action
    * listening, force read-only and leave edit mode so the Inspect controls show, attach the
    * design action's controls, and clear the modified state.
    */
   @Override
   public void buildMenus()
   {
      buildToolbar();
      refreshTabs();
      setupComponent.showBars(toolBar, menuBar);
      populateCategories();
      actionList.startListening();
      setChanged(true);
      exitEditMode();

      setupComponent.designAction.setButton(globalButton);
      setupComponent.designAction.setMenuItem(globalMenuItem);

      repaint();

      onEdited(false);
   }

   /**
    * canDeactivate returns this result, so false keeps the panel active while the save prompt is
    * unresolved.
    */
   @Override
   public boolean updateActions()
   {
      // Listening stops only once leaving is allowed, so a cancelled save prompt keeps it running.
      if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges())
         return false;
      actionList.stopListening();
      active = false;
      return true;
   }

   @Override
   public boolean canDeactivate()
   {
      return updateActions();
   }

   @Override
   public Component getPanel()
   {
      return this;
   }

   /**
    * Besides rebuilding the categories and the field list, it resolves columns again only for the
    * selected tab's Prefs.
    */
   @Override
   public void refresh()
   {
      populateCategories();
      refreshFields(true);
      Component comp = tabbedPane.getSelectedComponent();
      if (comp instanceof FieldDefinitionTab)
         ((FieldDefinitionTab)comp).grid.prefs.resolveColumns(getSandbox());
   }

   public ExtActionList actionList;

   public ExtAction newAction;
   public ExtJButton newButton = new ExtJButton();
   public ExtAction propertiesAction;
   public ExtJButton propertiesButton = new ExtJButton();
   public ExtAction editAction;
   public ExtJButton editButton = new ExtJButton();
   public ExtAction inspectAction;
   public ExtJButton inspectButton = new ExtJButton();
   public ExtAction copyAction;
   public ExtJButton copyButton = new ExtJButton();
   public ExtAction deleteAction;
   public ExtJButton deleteButton = new ExtJButton();
   public AbstractButton globalButton;
   public JMenuItem globalMenuItem;
   public ExtJMenu editMenu;

   /**
    * Each action is registered in actionList, which buildMenus starts and updateActions stops, and
    * is installed on its own button. The listeners are attached separately in addNotify.
    */
   private void createActions()
   {
      actionList = new ExtActionList();
      propertiesAction = actionList.addAction(new PropertiesAction());
      propertiesButton.installAction(propertiesAction);
      newAction = actionList.addAction(new NewAction());
      newButton.installAction(newAction);
      editAction = actionList.addAction(new EditAction());
      editButton.installAction(editAction);
      inspectAction = actionList.addAction(new InspectAction());
      inspectButton.installAction(inspectAction);
      copyAction = actionList.addAction(new CopyAction());
      copyButton.installAction(copyAction);
      deleteAction = actionList.addAction(new DeleteAction());
      deleteButton.installAction(deleteAction);
   }

   /**
    * Takes the host's bars again on every call and adds the shared controls. It then adds
    * Properties, New, either Inspect or Edit depending on readOnly, Copy and Delete. New goes to
    * the top of the first menu, and the second menu becomes editMenu with its action items
    * appended.
    */
   public void buildToolbar()
   {
      toolBar = setupComponent.getToolBar();
      menuBar = setupComponent.getMenuBar();

      setupComponent.installControls(toolBar, menuBar);

      toolBar.add(propertiesButton);
      toolBar.addSeparator();
      toolBar.add(newButton);
      toolBar.add(isReadOnly() ? inspectButton : editButton);
      toolBar.add(copyButton);
      toolBar.add(deleteButton);

      setupComponent.addExtraTools(toolBar);

      ((ExtJMenu)menuBar.getComponent(0)).insertActionItem(newAction, 0);
      editMenu = (ExtJMenu)menuBar.getComponent(1);
      editMenu.setEnabled(true);
      editMenu.addActionItem(isReadOnly() ? inspectAction : editAction);
      editMenu.addActionItem(copyAction);
      editMenu.addActionItem(deleteAction);

      globalButton = setupComponent.designAction.getButton();
      globalMenuItem = setupComponent.designAction.getMenuItem();
   }

   /**
    * Base for the action listeners. It supplies the host's focus owner and this panel as
    * container, and by default enables an action only when the panel is not read-only.
    */
   public class ItemListActionListner extends ExtActionListenerAdapter
   {
      @Override
      public Component getFocusComponent()
      {
         return setupComponent.getFocusOwner();
      }

      @Override
      public java.awt.Container getContainer()
      {
         return DefineFieldsPanel.this;
      }

      @Override
      public void applyEnabled(final ExtAction action)
      {
         action.setEnabled(!isReadOnly());
      }
   }

   /**
    * Returns null when the active tab is not a field tab or its grid has no selection.
    */
   public DefaultField getSelectedField()
   {
      Component comp = getActivePanel();
      if (comp instanceof FieldDefinitionTab)
         return ((FieldDefinitionTab)comp).grid.getSelectedField();
      return null;
   }

   /**
    * Runs the active grid's editSelectedField and returns its result, or false when no field tab
    * is active. EditListener calls it for this side effect and ignores the result.
    */
   public boolean isSelectedFieldLocked()
   {
      Component comp = getActivePanel();
      if (comp instanceof FieldDefinitionTab)
         return ((FieldDefinitionTab)comp).grid.editSelectedField();
      return false;
   }

   /**
    * Opens the grid's add menu just right of the New button and two button-heights below its top.
    * Example: a button at x 40, y 0, size 24 by 24 gives the point (64, 48). It is enabled only
    * when not read-only and the grid allows at least one add type.
    */
   class NewListener extends ItemListActionListner
   {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
         Component comp = getActivePanel();
         if (comp instanceof FieldDefinitionTab)
            ((FieldDefinitionTab)comp).grid.showAddMenu(setupComponent, newButton.getX() + newButton.getWidth(), newButton.getY() + 2 * newButton.getHeight());
      }

      @Override
      public void applyEnabled(final ExtAction action)
      {
         boolean enable = false;
         if (!isReadOnly())
         {
            Component comp = getActivePanel();
            if (comp instanceof FieldDefinitionTab)
            {
               FieldDefinitionTab defTab = (FieldDefinitionTab)comp;
               enable = defTab.grid.getAllowedAddTypes() != 0;
            }
         }
         action.setEnabled(enable);
      }
   }

   class CopyListener extends ItemListActionListner
   {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
         Component comp = getActivePanel();
         if (comp instanceof FieldDefinitionTab)
         {
            FieldDefinitionGrid grid = ((FieldDefinitionTab)comp).grid;
            Field field = grid.getSelectedField();
            if (field != null)
            {
               Field copy = null;
               // A field with flag 1 is copied by creating a new formula field that parses the
               // original's name. The listed field types are cloned instead, and any other type
               // gives no copy.
               if (field.hasFlags(1))
               {
                  ExpressionField nf = grid.createFormulaField(field.getName());
                  nf.tryParse(sandbox, getSelectedProvider(), field.getName());
                  copy = nf;
               }
               else if (field instanceof UserField)
                  copy = (UserField)field.clone();
               else if (field instanceof FilterField)
                  copy = (FilterField)field.clone();
               else if (field instanceof ExpressionField)
                  copy = (ExpressionField)field.clone();

               if (copy != null)
               {
                  FieldListProvider provider = getSelectedProvider();

                  // The copy's column definition is cleared so that it does not share a database
                  // column with the original.
                  if (copy instanceof DefaultField)
                     ((DefaultField)copy).setColDef((ColDef)null);
                  // Strips an existing copy suffix before adding one, so copying a copy does not
                  // stack suffixes; getUniqueName then makes the name unique in the provider. A
                  // new field id is assigned and the caption is cleared.
                  String name = Util.stripSuffix(field.getName(), resourceBundle.getString("Copy"));
                  copy.setDefaultText(provider.getUniqueName(sandbox, name + resourceBundle.getString("Copy")));
                  copy.setFieldId(provider.nextFieldId());
                  copy.setCaption((String)null);

                  // If it's really a UserField copy the UserData too.
                  if (copy.getProviderId() == 0 && field instanceof UserField && copy instanceof UserField)
                  {
                     Global glbl = sandbox.getGlobal();
                     UserData data = ((UserField)field).getUserData(glbl);
                     if (data != null)
                        ((UserField)copy).setUserData(glbl, (UserData)(data.clone()));
                  }

                  grid.addField(copy);
               }
            }
         }
      }

      /**
       * A flag-1 field can be copied only if the grid allows add type 2. Any other selected field
       * can be copied whenever the panel is not read-only.
       */
      @Override
      public void applyEnabled(final ExtAction action)
      {
         boolean enable = false;
         if (!isReadOnly())
         {
            final Field field = getSelectedField();
            if (field != null)
            {
               if (field.hasFlags(1))
               {
                  final Component comp = getActivePanel();
                  if (comp instanceof FieldDefinitionTab)
                  {
                     final int allowedAddTypes = ((FieldDefinitionTab)comp).grid.getAllowedAddTypes();
                     if ((allowedAddTypes & 2) != 0)
                        enable = true;
                  }
               }
               else
                  enable = true;
            }
         }
         action.setEnabled(enable);
      }
   }

   /**
    * Enabled only for a selected field that has neither flag 1 nor flag 8. Inspect ignores
    * read-only, while Edit also needs an editable panel.
    */
   class EditListener extends ItemListActionListner
   {
      private boolean inspect;

      public EditListener(boolean isInspect)
      {
         inspect = isInspect;
      }

      @Override
      public void actionPerformed(final ActionEvent e)
      {
         isSelectedFieldLocked();
      }

      @Override
      public void applyEnabled(final ExtAction action)
      {
         final Field field = getSelectedField();
         action.setEnabled(field != null && !field.hasFlags(1) && !field.hasFlags(8) && (inspect || !isReadOnly()));
      }
   }

   /**
    * If any matching field is referenced by a solution, nothing is deleted and a message explains
    * why. Otherwise each field is confirmed on its own; every accepted one is reloaded out of the
    * grid and recorded in deletedFieldMap.
    */
   class DeleteListener extends ItemListActionListner
   {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
         if (!isReadOnly())
         {
            Component comp = getActivePanel();
            if (comp instanceof FieldDefinitionTab)
            {
               FieldDefinitionGrid grid = ((FieldDefinitionTab)comp).grid;
               boolean del = false;
               final ArrayList fields = grid.getFieldsMatching(new DefaultFieldListProvider.FieldTypeCriteria(8206), true);
               boolean solutionRef = false;
               for (int i = 0; i < fields.size(); ++i)
                  if (sandbox.isReferencedBySolution(fields.get(i)))
                  {
                     solutionRef = true;
                     break;
                  }
               if (!solutionRef)
               {
                  for (int i = 0; i < fields.size(); ++i)
                  {
                     final DefaultField field = (DefaultField)fields.get(i);

                     // Make sure the user wants to delete the field
                     if (deleteField(field))
                     {
                        del = true;
                        grid.reloadFields(false);
                        deletedFieldMap.put(field, true);
                     }
                  }
                  // The tag setup rebuild, final reload, selection clear and modified flag happen
                  // once, after all deletions, and only if at least one field was removed.
                  if (del)
                  {
                     sandbox.getTagSetup().rebuild(sandbox);
                     grid.reloadFields(true);
                     grid.setSelection(-1, -1, -1, -1);
                     modified = true;
                  }
               }
               else
                  MessageDialog.showTitledMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
            }
         }
      }

      @Override
      public void applyEnabled(final ExtAction action)
      {
         boolean enable = false;
         if (!isReadOnly())
         {
            Component comp = getActivePanel();
            if (comp instanceof FieldDefinitionTab)
            {
               FieldDefinitionTab defTab = (FieldDefinitionTab)comp;
               // Enabled whenever the active grid yields at least one field for the same criteria
               // the delete uses.
               final ArrayList fields = defTab.grid.getFieldsMatching(new DefaultFieldListProvider.FieldTypeCriteria(8206), true);
               enable = !fields.isEmpty();
            }
         }
         action.setEnabled(enable);
      }
   }

   class PropertiesListener extends ItemListActionListner
   {
      /**
       * Only a true result from editFieldProperties marks the panel modified, reloads the active
       * grid and clears its selection.
       */
      @Override
      public void actionPerformed(final ActionEvent e)
      {
         if (sandbox.editFieldProperties())
         {
            modified = true;
            Component comp = getActivePanel();
            if (comp instanceof FieldDefinitionTab)
            {
               FieldDefinitionGrid grid = ((FieldDefinitionTab)comp).grid;
               grid.reloadFields(true);
               grid.setSelection(-1, -1, -1, -1);
            }
         }
      }

      @Override
      public void applyEnabled(final ExtAction action)
      {
         action.setEnabled(!isReadOnly());
      }
   }

   public class PropertiesAction extends ExtAction
   {
      public PropertiesAction()
      {
         // Each action class binds a label key, a description key and an icon from the shared
         // bundle, with the host as owner. The primary text key set here can be changed later, as
         // onTabChanged does for New.
         super(resourceBundle, "Fields_Properties", "Fields_PropertiesDescription", ImageUtil.loadMenuIcon("fieldconfig.png"), setupComponent);
         setResourceKey("GlobalPropertiesItem");
         setPrimaryText("tbactionEditSharedLists");
      }
   }

   public class NewAction extends ExtAction
   {
      public NewAction()
      {
         super(resourceBundle, "_New_ctrlN", "Create_a_new_item", ImageUtil.loadMenuIcon("insertbefore.png"), setupComponent);
         setResourceKey("NewItem");
         setPrimaryText("tbactionDefineField");
      }
   }

   public class EditAction extends ExtAction
   {
      public EditAction()
      {
         super(resourceBundle, "_Edit_", "Edit_a_currently_existing", ImageUtil.loadMenuIcon("details.png"), setupComponent);
         setResourceKey("EditItem");
         setPrimaryText("tbactionSystemEdit");
      }
   }

   public class InspectAction extends ExtAction
   {
      public InspectAction()
      {
         super(resourceBundle, "_Inspect", "View_a_currently_existing", ImageUtil.loadMenuIcon("inspect.png"), setupComponent);
         setResourceKey("InspectItem");
         setPrimaryText("tbactionSystemInspect");
      }
   }

   public class CopyAction extends ExtAction
   {
      public CopyAction()
      {
         super(resourceBundle, "_Copy", "Copy_an_existing_item", ImageUtil.loadMenuIcon("copy.png"), setupComponent);
         setResourceKey("CopyItem");
         setPrimaryText("tbactionSystemCopy");
      }
   }

   public class DeleteAction extends ExtAction
   {
      public DeleteAction()
      {
         super(resourceBundle, "_Delete", "Delete_a_currently_existing", ImageUtil.loadMenuIcon("delete.png"), setupComponent);
         setResourceKey("DeleteItem");
         setPrimaryText("tbactionSystemDelete");
      }
   }

   /**
    * This method searches the given provider for references to the given field, and appends any found
    * references to the given StringBuffer, prepending 'separator' between items if needed.
    *
    * @param field
    *           the field whose references are desired.
    * @param provider
    *           the provider to search.
    * @param sb
    *           the StringBuffer to which any references are appended.
    * @param separator
    *           a string placed between items is appending more than one reference to the StringBuffer.
    */
   private static void appendProviderReferences(Field field, FieldListProvider provider, StringBuffer sb, String separator)
   {
      Field fld;
      ExtIterator it = provider.fieldIterator();
      // The iterator is reset before use, so a scan always covers the provider's whole field list.
      it.reset();
      while (it.hasNext())
      {
         fld = (Field)it.next();
         if (fld.isAliasOf(field))
         {
            // The separator goes only between entries, so a single reference yields just
            // "provider.field" with nothing before it.
            if (sb.length() > 0)
               sb.append(separator);
            sb.append(provider.toString() + '.' + fld.getName());
         }
      }
   }

   /**
    * This searches for direct references of a field such as formulas or aliases by other fields or field
    * lists.
    *
    * @param sandbox
    *           the current sandbox.
    * @param field
    *           the field whose references we are looking for.
    *
    * @return a StringBuffer containing references to 'field', or null if no references were found.
    */
   public static StringBuffer getFieldReferences(Sandbox sandbox, Field field)
   {
      return getFieldReferencesSeparated(sandbox, field, ", ");
   }

   /**
    * This searches for direct references of a field such as formulas or aliases by other fields or field
    * lists.
    *
    * @param sandbox
    *           the current sandbox.
    * @param field
    *           the field whose references we are looking for.
    * @param separator
    *           the String to place between items in the returned StringBuffer
    *
    * @return a StringBuffer containing references to 'field', or null if no references were found.
    */
   public static StringBuffer getFieldReferencesSeparated(Sandbox sandbox, Field field, String separator)
   {
      StringBuffer sb = new StringBuffer();
      ExtIterator provoiter = sandbox.fieldListProviders();
      provoiter.reset();
      while (provoiter.hasNext())
         appendProviderReferences(field, (FieldListProvider)provoiter.next(), sb, separator);
      // View providers are searched after the regular providers, so their references come last in
      // the buffer.
      for (Iterator uit = sandbox.viewFieldListProviders(); uit.hasNext();)
         appendProviderReferences(field, (ViewFieldListProvider)uit.next(), sb, separator);

      // An empty buffer becomes null, so callers test for null rather than for length.
      return sb.length() > 0 ? sb : null;
   }

   /**
    * Searches all preference lists for references to a field.
    *
    * @param field
    *           the Field to find.
    * @param separator
    *           a String to automatically insert between items in the returned StringBuffer.
    *
    * @return a StringBuffer containing the references, or null if there are none.
    */
   private static StringBuffer getPreferenceReferences(final Field field, final String separator)
   {
      StringBuffer result = null;
      PreferenceItem prefItem;
      ExtIterator pit = Client.getPreferences().getViewPreferences().iterateAllLists();
      pit.reset();
      while (pit.hasNext())
      {
         PreferenceList plist = (PreferenceList)pit.next();
         ExtIterator lit = plist.itemIterator();
         lit.reset();
         while (lit.hasNext())
         {
            prefItem = (PreferenceItem)lit.next();
            if (prefItem instanceof ItemReferencer)
            {
               if (((ItemReferencer)prefItem).referencesItem(field))
               {
                  // The buffer is created lazily at the first match, which lets the separator go
                  // before every later entry but never before the first; entries read "list:item".
                  if (result == null)
                     result = new StringBuffer();
                  else
                     result.append(separator);
                  result.append(plist.getName() + ':' + prefItem.getName());
               } // field is directly referenced
            } // is an ItemReferencer
         } // each preference item
      } // each preference list

      return result;
   }

   /**
    * This method searches all templates for references to 'field'.
    *
    * @param sandbox
    *           the sandbox containing the field.
    * @param field
    *           the field to be searched for.
    * @param separator
    *           a string to automatically place between references
    *
    * @return a StringBuffer containing all the references, or null if there are none.
    */
   private static StringBuffer getTemplateReferences(Sandbox sandbox, Field field, String separator, TemplateSetup.TemplateEditInfoList list)
   {
      return TemplateSetup.findFieldUsage(sandbox, field, separator, list);
   }

   /**
    * This method searches all reports for references to 'field'.
    *
    * @param sandbox
    *           the sandbox containing the field.
    * @param field
    *           the field to be searched for.
    * @param separator
    *           a string to automatically place between references
    *
    * @return a StringBuffer containing all the references, or null if there are none.
    */
   private static StringBuffer getReportReferences(Sandbox sandbox, Field field, String separator)
   {
      StringBuffer result = null;
      // An empty report set is loaded under a wait cursor before scanning. If there are truly no
      // reports, this load is attempted again on every call.
      if (sandbox.getReportSet().getReports().isEmpty())
      {
         try
         {
            CursorMgr.pushWaitCursor();
            sandbox.getReportSet().load(sandbox);
         }
         finally
         {
            CursorMgr.popCursor();
         }
      }
      ExtIterator rit = sandbox.getReportSet().getReports().itemIterator();
      rit.reset();
      while (rit.hasNext())
      {
         final MasterReport master = (MasterReport)rit.next();
         if (master.containsField(sandbox, field))
         {
            if (result == null)
               result = new StringBuffer();
            else
               result.append(separator);
            result.append(master.toString());
         } // field is directly referenced
      }
      return result;
   }

   /**
    * Handed unchanged to TemplateSetup.findFieldUsage; it stays null unless another piece of code
    * assigns it.
    */
   public TemplateSetup.TemplateEditInfoList templateEditInfo = null;

   public String getReferenceSummary(Field field, boolean deep)
   {
      // Indent level 0 with a separator of a newline plus eight spaces, so each reference starts
      // on its own indented line under its heading.
      return buildReferenceReport(sandbox, field, deep, 0, "\n        ", templateEditInfo);
   }

   /**
    * This method builds the report returned by getReferenceSummary.
    *
    * @param sandbox
    *           the sandbox containing the field being searched.
    * @param field
    *           the field to be located.
    * @param deep
    *           whether or not to perform the slow search for non-field references.
    * @param indentLevel
    *           the indent level to be used.
    * @param separator
    *           a string placed between references found for easier legibility, so it can vary according to
    *           the situation.
    *
    * @return a String describing informtion about field usage.
    */
   public static String buildReferenceReport(Sandbox sandbox, Field field, boolean deep, int indentLevel, String separator, TemplateSetup.TemplateEditInfoList templateEditInfoList)
   {
      // Find direct field references
      StringBuffer fieldRefs = getFieldReferencesSeparated(sandbox, field, separator);
      StringBuffer prefRefs = null;
      StringBuffer reportRefs = null;
      StringBuffer templateRefs = null;

      // If the caller wants the full enchillada.
      if (deep)
      {
         // look for references in Preferences
         prefRefs = getPreferenceReferences(field, separator);

         // look for references in Reports
         reportRefs = getReportReferences(sandbox, field, separator);

         // Look for references in Input Forms
         templateRefs = getTemplateReferences(sandbox, field, separator, templateEditInfoList);
      }

      FieldListProvider provider = sandbox.getProvider(field.getProviderId());

      // If anything was found, list it
      if (fieldRefs != null || prefRefs != null || reportRefs != null || templateRefs != null)
      {
         // Only report details for the first two levels.
         if (indentLevel < 2)
         {
            StringBuffer buffer = new StringBuffer("");
            String sInc = "";
            String sIndent = "\n";
            // When the separator begins with a newline, it also follows each heading, so the first
            // reference is indented like the others. Example: the heading, then newline and eight
            // spaces, then the first item. Otherwise headings run straight into the items. Each
            // section ends with a newline.
            if (separator.startsWith("\n"))
            {
               sInc = separator;
               sIndent = "\n";
            }

            if (fieldRefs != null)
            {
               buffer.append(resourceBundle.getString("FIELDS_") + sInc);
               buffer.append(fieldRefs);
               buffer.append(sIndent);
            }
            if (prefRefs != null)
            {
               buffer.append(resourceBundle.getString("PREFS_") + sInc);
               buffer.append(prefRefs);
               buffer.append(sIndent);
            }
            if (reportRefs != null)
            {
               buffer.append(resourceBundle.getString("REPORTS_") + sInc);
               buffer.append(reportRefs);
               buffer.append(sIndent);
            }
            if (templateRefs != null)
            {
               buffer.append(resourceBundle.getString("FORMS_") + sInc);
               buffer.append(templateRefs);
               buffer.append(sIndent);
            }
            // References at indent level 2 or deeper return an empty string. With nothing found,
            // level 0 returns an empty string and deeper levels return a not-referenced message;
            // confirmDelete reads an empty result as unreferenced.
            return buffer.toString();
         }
      } // if something was found
      else if (indentLevel > 0)
      {
         return MessageFormat.format(resourceBundle.getString("FIELD_0_1_NOT_REFERENCED_n"), new Object[] { provider, field });
      }

      return "";
   }

   /**
    * After confirmation, the field leaves the shared list and the alias maps. Its column is queued
    * for dropping only when it has a ColDef and a provider id above -1. The result tells the
    * caller whether the field was deleted.
    */
   public boolean deleteField(DefaultField df)
   {
      boolean ok = false;
      if (df != null && confirmDelete((Field)df))
      {
         ok = true;
         fieldList.removeField(df);
         sandbox.getAliasMaps().removeField(df);

         if (df.getColDef() != null && df.getProviderId() > -1)
         {
            ColDef cdef = df.getColDef();
            getDroppedColumns().add(cdef);
         }
      }
      return ok;
   }

   /**
    * Uses the deep search. A referenced field shows a scrollable warning, accepted only on result
    * 0. An unreferenced field with flag 8 that is not in unsavedFields asks a data-loss question.
    * Anything else is confirmed without a prompt.
    */
   public boolean confirmDelete(Field df)
   {
      String message;
      boolean verified = true;
      String refs = getReferenceSummary(df, true);
      if (refs.length() > 0)
      {
         Object[] args = { df.getName(), refs, getSelectedProvider() };
         message = MessageFormat.format(resourceBundle.getString("DelFieldUsedByMsg"), args);
         verified = ScrollableMsgDlg.showMessage(this, message, resourceBundle.getString("DelFieldUsedByTitle"), 0, 3, null, null, null, false, "", false) == 0;
      }
      else if (df.hasFlags(8) && !unsavedFields.contains(df))
      {
         message = MessageFormat.format(resourceBundle.getString("AllDataLostMsg"), df);
         verified = MessageDialog.showConfirm(this, message) == 0;
      }
      return verified;
   }

   /**
    * Unlike confirmDelete, it checks only direct field references, not preferences, reports or
    * forms, before the same two kinds of prompt.
    */
   public boolean confirmTypeChange(Field df)
   {
      String message;
      boolean verified = true;
      StringBuffer refs = getFieldReferences(sandbox, df);
      if (refs != null)
      {
         Object[] args = { df.getName(), refs };
         message = MessageFormat.format(resourceBundle.getString("TypeFieldUsedByMsg"), args);
         verified = ScrollableMsgDlg.showMessage(this, message, resourceBundle.getString("TypeFieldUsedByTitle"), 0, 3, null, null, null, false, "", false) == 0;
      }
      else if (df.hasFlags(8) && !unsavedFields.contains(df))
      {
         message = MessageFormat.format(resourceBundle.getString("TypeAllDataLostMsg"), df);
         verified = MessageDialog.showConfirm(this, message) == 0;
      }
      return verified;
   }

   /**
    * Only a UserField that is not in unsavedFields triggers the data-loss prompt; every other
    * field is accepted at once.
    */
   public boolean confirmKindChange(Field df)
   {
      String message;
      boolean verified = true;
      if (df instanceof UserField && !unsavedFields.contains(df))
      {
         message = MessageFormat.format(resourceBundle.getString("KindAllDataLostMsg"), df);
         verified = MessageDialog.showConfirm(this, message) == 0;
      }
      return verified;
   }

   public static String formatField(Field field)
   {
      return formatFieldData(field.getData(), field.getFormat());
   }

   /**
    * One shared formatter; formatFieldData overwrites its digit and grouping settings on every
    * call before formatting.
    */
   private static final NumberFormat numberFormat = new DecimalFormat();

   /**
    * Positive decimals with a precision below 12 format the sample value with exactly that many
    * fraction digits. A precision of 12 or more gives the auto label, negative decimals give a
    * time-mode label, and zero decimals or a null format give "". Example: precision 2 with
    * grouping formats 1234.5 as 1,234.50 in an English locale.
    */
   public static String formatFieldData(FieldData data, FieldFormat format)
   {
      String value = "";
      if (format != null)
      {

         int decimals = data.getDecimalPlaces(format);
         int precision = format.getPrecision();

         if (decimals > 0)
         {
            if (precision < 12)
            {
               numberFormat.setMaximumFractionDigits(precision);
               numberFormat.setMinimumFractionDigits(precision);
               numberFormat.setGroupingUsed(format.isGroupingUsed());
               value = numberFormat.format(format.getSampleValue());
            }
            else
            {
               // "auto"
               value = resourceBundle.getString("AutoPrecision");
            }
         }
         else if (decimals < 0)
            value = FieldData.getTimeModeLabel(precision);
      }
      return value;
   }

   /**
    * Returns a formatted representation, as an Object, of the data within this field or equivilent data
    * object.
    *
    * @return the formatted field, either a String, a TimeScaleObject or a TimeScale.Rate.
    */
   public static Object getFieldValueObject(Field field)
   {
      return toFormatObject(field.getData(), field.getFormat());
   }

   /**
    * Scale kind 1 gives a scale object, 2 gives "/" followed by the scale's name, and 3 gives a
    * rate. Any other kind, or a null format, gives "".
    */
   public static Object toFormatObject(FieldData data, FieldFormat format)
   {
      if (format != null)
         switch (data.getScaleKind(format))
         {
            case 1:
               return new FieldData.TimeScaleObject(format.getScale());
            case 2:
               return "/" + TimeScale.forOrdinal(format.getScale()).toString();
            case 3:
               return new TimeScale.Rate(format.getScale());
         }
      return "";
   }

   /**
    * Each getter returns the live list itself; deleteField adds to the dropped columns this way
    * and applyChanges and onFinish clear the lists through the getters.
    */
   public List getNewIndexes()
   {
      return newIndexes;
   }

   public List getDroppedIndexes()
   {
      return droppedIndexes;
   }

   public List getNewColumns()
   {
      return newColumns;
   }

   public List getDroppedColumns()
   {
      return droppedColumns;
   }

}
