package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.SortByFieldsControl;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options page for one issue view preference, with Spreadsheet, Sorting and Filtering, and fonts
 * tabs. Edits happen on a working copy and only reach the live preference in reset().
 */
public class ForumIssueOptionsDialogPlugin extends JPanel implements UserOptionsDialogPlugin, ActionListener {
    // localized text
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumIssueOptionsDialogPlugin");
    private JPanel sortingFilterPanel = new JPanel();

    // UI controls
    public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    public int selectedTabIndex = 0;
    public ExtJToolBar toolBar = new ExtJToolBar();

    private FieldGridColumnModelEditPanel spreadsheetPanel;

    // the preferences being edited
    private ForumIssuePreference preference;
    /**
     * Copy of the preference that the controls edit, so that nothing touches the live preference
     * until reset() applies the changes.
     */
    private ForumIssuePreference workingPreference;
    /**
     * Separate copy of the grid preference edited by the spreadsheet tab. It is copied back into
     * the working preference in reset().
     */
    private ForumGridPreference gridPreference;

    // the layout managers
    private ExtGridBagLayout panelLayout = new ExtGridBagLayout();
    private ExtGridBagLayout filterLayout = new ExtGridBagLayout();

    // controls in the sorting and filtering page
    private ExtJCheckBox maintainOutlineCheckBox = new ExtJCheckBox();
    private ExtJCheckBox treeFilterCheckBox = new ExtJCheckBox();

    private FilterControl filterControl;

    // labels in the sorting and filtering page
    private ExtJLabel sortLabel = new ExtJLabel();

    // controls in the sorting and filtering page
    public IssueSortControl sortControl;

    public ExtActionList actionList;
    private UserOptionsMasterDialog masterDialog;
    private ExtJLabel spacerLabel = new ExtJLabel();
    private ExtJLabel filterLabel = new ExtJLabel();
    private Border border;
    private EditPanel fontsPanel;

    /**
     * Constructor.
     *
     * @param pref ForumIssuePreference to edit.
     */
    public ForumIssueOptionsDialogPlugin(ForumIssuePreference pref) {
        // The live preference is kept so that reset() can copy the edits into this same instance.
        preference = pref;
        // edit a copy of the preference
        workingPreference = new ForumIssuePreference(preference);
        // A failure while building the controls is reported, not thrown, so the object may exist
        // with some fields unset. Later calls such as reset() will then dereference those null
        // fields.
        try {
            initComponents();
        } catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization of ForumIssueOptionsDialogPlugin failed");
        }
    } // constructor ForumIssueOptionsDialogPlugin()

    /**
     * Initialize the controls in the dialog.
     *
     * @throws Exception if anything goes wrong in the initialization.
     */
    private void initComponents() throws Exception {
        // Six pixel empty margin used around the whole panel.
        border = BorderFactory.createEmptyBorder(6, 6, 6, 6);

        this.setLayout(panelLayout);
        // The filter control starts from the working preference's filter and lists the user's
        // issue filters.
        filterControl = new FilterControl(Util.getSandbox().getIssueFieldListProvider(), workingPreference.getFilterList(),
                Client.getClient().getIssueModule().getFilters(), "");
        // These component names are fixed identifiers and are separate from the localized text.
        this.tabbedPane.setName("tbpMyWorkTaskOptionsDialogPlugin");
        this.maintainOutlineCheckBox.setName("chkMaintainOutlineOrder");
        this.treeFilterCheckBox.setName("chkTreeFiltering");
        this.sortLabel.setName("labelSort");
        this.spacerLabel.setName("labelLabel1");
        this.filterLabel.setName("labelFilter");
        this.filterControl.setName("controlFilter");
        sortingFilterPanel.setLayout(filterLayout);

        // initialize the UI controls
        filterLabel.setBundleText(resourceBundle, "Issue_filter_Issues_view");
        maintainOutlineCheckBox.setTextFromBundle(resourceBundle, "Maintain_outline_order_in");
        treeFilterCheckBox.setTextFromBundle(resourceBundle, "Filter_contents_based_on_");

        setBorder(border);
        // Blank text with an unbounded maximum size, so this label can only act as a stretchable
        // gap.
        spacerLabel.setText("    ");
        spacerLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        sortLabel.setBundleText(resourceBundle, "Issue_sorting_");

        // The sort control edits the working copy directly, and it calls back through
        // updateState() so the outline checkbox stays consistent.
        sortControl = new IssueSortControl(Util.getSandbox(), workingPreference);

        actionList = new ExtActionList();
        ExtJTitledPanel sortGroup = new ExtJTitledPanel();
        sortGroup.setLayout(new GridBagLayout());
        sortGroup.setTitleFromBundle(resourceBundle, "Issue_sorting");

        sortingFilterPanel.add(treeFilterCheckBox,
                new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        sortingFilterPanel.add(filterLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(12, 12, 6, 0), 0, 0));
        sortingFilterPanel.add(filterControl,
                new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(12, 6, 6, 3), 0, 0));
        // Grid row 4 with a width of three columns and full weight, so the sort group takes up all
        // the remaining space under the filter rows.
        sortingFilterPanel.add(sortGroup, new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 12, 6,
                12), 0, 0));
        sortGroup.add(sortControl, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
        sortGroup.add(maintainOutlineCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

        // issue grid spreadsheet panel
        int options[] = {1048576};
        FieldListProvider providers[] = {Util.getSandbox().getIssueFieldListProvider()};
        // Wraps a copy of the grid preference, so column edits made in the panel do not change the
        // stored preference before reset().
        gridPreference = new ForumGridPreference(preference.getGridPreference(Util.getSandbox()));
        spreadsheetPanel = new FieldGridColumnModelEditPanel(Util.getSandbox(),
                gridPreference.columnModel, providers, options, null,
                256);
        spreadsheetPanel.setGridName("gridIssueOptionsFieldGridColModel");

        // The fonts tab panel comes from the working copy. Its changes are committed by
        // fontsPanel.apply() in reset().
        fontsPanel = workingPreference.getEditPanel();

        // add the pages to the tabbed pane
        tabbedPane.addBundleTab(resourceBundle, "Spreadsheet", spreadsheetPanel);
        tabbedPane.addBundleTab(resourceBundle, "Sorting_and_Filtering", sortingFilterPanel);
        // This tab's title and bundle come from the fonts panel itself, not from this class's
        // resource bundle.
        tabbedPane.addBundleTab(fontsPanel.getResourceBundle(), fontsPanel.getTitle(), (Component) fontsPanel);

        // add the tabbed pane to the panel
        this.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // Keeps selectedTabIndex and the master dialog title in step with the selected tab.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // This local variable hides the field of the same name and only carries the new
                // index.
                int selectedTabIndex = tabbedPane.getSelectedIndex();
                setSelectedTabIndex(selectedTabIndex);
                updateDialogTitle();
            }
        });

        // Sets the outline checkbox state once, from the initial sort fields, before the dialog is
        // attached.
        updateMaintainOutlineState();
    } // initComponents()

    /**
     * Set the selected tab.
     *
     * @param i The index of the selected tab.
     */
    public void setSelectedTabIndex(int i) {
        // The branch is empty, so whatever the condition evaluates to, only the assignment below
        // has an effect.
        if (selectedTabIndex == 0 && i != 0 || selectedTabIndex != 1 || i != 1) {
        }
        selectedTabIndex = i;
    } // setSelectedTabIndex()

    /**
     * Handle action event for any of the controls on the panel.
     *
     * @param e Action event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    } // actionPerformed()

    /**
     * Called when the dialog is attached.
     *
     * @param dlg The dialog to be attached.
     */
    @Override
    public void attachDialog(UserOptionsMasterDialog dlg) {
        // remember the dialog to which we are being attached
        masterDialog = dlg;

        // Run at attach time, not in the constructor, so the grid preference is bound to whichever
        // sandbox is current when the dialog is shown.
        gridPreference.setSandbox(Util.getSandbox());

        // The "maintain outline order" box is backed by the showHidden flag, and the tree
        // filtering box by grouped.
        maintainOutlineCheckBox.setSelected(workingPreference.getShowHidden());
        treeFilterCheckBox.setSelected(workingPreference.getGrouped());

        // Called here because masterDialog was null until now, so earlier title updates did
        // nothing.
        updateDialogTitle();
    } // attachDialog(dlg)

    /**
     * Called when the contents or selection status of the component is changed.
     *
     * @param e the option item that changed.
     */
    @Override
    public void onOptionChanged(UserOptionItem e) {
        updateDialogTitle();
    } // onOptionChanged()

    /**
     * Get the availability status of the dialog plugin.
     *
     * @return boolean - always true for the Issue preferences dialog
     */
    @Override
    public boolean isAvailable() {
        // Issue options are always offered.
        return true;
    } // isAvailable()

    /**
     * Copies the edited settings to the preference and notifies the views.
     */
    @Override
    public void reset() {
        // copy the user selection to the preference object
        if (spreadsheetPanel.applyChanges()) {
            // Nothing is committed unless the spreadsheet panel accepts its changes. The view
            // notification below still runs in either case.
            fontsPanel.apply();
            // Keeps the live preference's localizable string, so this dialog never changes that
            // string.
            workingPreference.setLocalizableString(preference.getLocalizableString());

            workingPreference.getGridPreference(Util.getSandbox()).copyFrom(gridPreference);
            workingPreference.setShowHidden(maintainOutlineCheckBox.isSelected());
            workingPreference.setGrouped(treeFilterCheckBox.isSelected());
            // The sandbox is marked modified only when the preference is tracked and its
            // serialized form actually differs. Applying with no edits therefore does not mark it
            // dirty.
            if (Util.getSandbox().isTracked((Object) preference) &&
                    !SerializableMatcher.isSerializedEqual(preference, workingPreference)) {
                Util.getSandbox().markModified(preference);
            }
            // Copies into the existing instance rather than replacing it, so other holders of the
            // reference see the new settings. The sandbox is reattached after the copy.
            preference.copyFrom(workingPreference);
            preference.isValid(Util.getSandbox());
        } // if

        // Views are notified with change code 0x9c, the same code the preference list sends.
        Util.getSandbox().getViewNotifier().notifyChange(this, 0x9c);
    } // reset()

    @Override
    public Component asComponent() {
        return this;
    } // asComponent()

    /**
     * Return the help key corresponding to the selected tab.
     *
     * @return The help key corresponding to the selected tab.
     */
    @Override
    public String getHelpKey(UserOptionsTreeNode node) {
        // The help key is the key of the selected tab and ignores the tree node that is passed in.
        return getTabTitleKey();
    } // getHelpKey()

    /**
     * Update the title of the dialog from the selected tab page.
     */
    public void updateDialogTitle() {
        if (masterDialog != null) {
            masterDialog.setHelpKey(getTabTitleKey());
        }
    } // updateDialogTitle()

    /**
     * Get the key used to determine the localized title of the selected tab page.
     *
     * @return key used to determine the title of the tab page.
     */
    public String getTabTitleKey() {
        // Tabs are identified by the component they hold, so this returns null if some other
        // component is selected.
        if (tabbedPane.getSelectedComponent() == sortingFilterPanel) {
            return "dlgOptions.cmpCollaboration.modIssues.tabSortingAndFiltering";
        } else if (tabbedPane.getSelectedComponent() == spreadsheetPanel) {
            return "dlgOptions.cmpCollaboration.modIssues.tabSpreadsheet";
        } else if (tabbedPane.getSelectedComponent() == fontsPanel) {
            return "dlgOptions.cmpCollaboration.modIssues.tabSpreadsheetFonts";

        }
        return null;
    } // getTabTitleKey()

    /**
     * Updates the state of the Maintain Outline Order box based on whether any sorting is selected.
     */
    private void updateMaintainOutlineState() {
        // With no sort fields the outline order is forced on and locked. Once sort fields exist,
        // the box is only re-enabled while the filter control is enabled. It is never unchecked
        // here.
        if (workingPreference.getSortList().size() == 0) {
            maintainOutlineCheckBox.setSelected(true);
            maintainOutlineCheckBox.setEnabled(false);
        } else {
            if (filterControl.isEnabled())
                maintainOutlineCheckBox.setEnabled(true);
        }
    } // updateMaintainOutlineState()

    /**
     * Refresh the dialog after changes in the controls.
     *
     * @param panel The dialog plugin being refreshed.
     */
    public static void refresh(ForumIssueOptionsDialogPlugin panel) {
        panel.updateMaintainOutlineState();
    } // refresh()

    /**
     * Sort control bound to the working preference. The third constructor argument is always true
     * here.
     */
    class IssueSortControl extends SortByFieldsControl {
        public IssueSortControl(Sandbox session, FieldSortListProvider preference) {
            super(session, preference, true);
        } // constructor()

        @Override
        public String getTitle() {
            return "gridIssueSort";
        } // getTitle()

        @Override
        public void updateState() {
            // Any change in the sort control re-evaluates the outline checkbox.
            ForumIssueOptionsDialogPlugin.refresh(ForumIssueOptionsDialogPlugin.this);
        } // updateState()
    } // class IssueSortControl

} // class ForumIssueOptionsDialogPlugin
