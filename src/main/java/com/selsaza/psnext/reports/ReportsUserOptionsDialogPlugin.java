/*
 * Builds a Swing options page for report settings and moves values between its widgets and a
 * ReportsUserOptions object. The constructor copies the favorites into a list model and into a
 * home page combo that has an extra no-home-page entry first, so favorite i always sits at combo
 * index i + 1. attachDialog then selects the combos from the option fields. The list buttons
 * reorder, delete and rename favorites while keeping the list and the combo in step. reset writes
 * every control back into the options and marks them changed, and the dirty flag records favorite
 * edits so that reset rebuilds the stored favorites only when something changed.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * User options page for report favorites, the home page and the data tree filter defaults.
 */
public class ReportsUserOptionsDialogPlugin extends JPanel implements UserOptionsDialogPlugin, ListSelectionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Bundle that supplies the label, combo and button texts keyed in this class, including the
     * default entries inserted at index 0 of several combos.
     */
    static final public ResourceBundle resources = ExtResourceBundle.forBaseName("reports.ReportsUserOptionsDialogPlugin");

    //------ options to be set
    private ReportsUserOptions options;
    /**
     * Set by any reorder, delete, rename or flag change of a favorite; reset copies the favorites
     * list into options only when this is true.
     */
    private boolean dirty = false;

    //------- widgets
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public ExtJLabel titleLabel = new ExtJLabel();

    public ExtJLabel homePageLabel = new ExtJLabel(resources, "Favorite_for_home_page_");
    /**
     * Entry 0 is the no-home-page string and entries 1 to n mirror the favorites in order;
     * moveFavoriteUp, moveFavoriteDown and deleteFavorite all rely on this offset of one.
     */
    private ExtJComboBox homePageCombo = new ExtJComboBox();

    public ExtJButton moveUpButton = new ExtJButton();
    public ExtJButton moveDownButton = new ExtJButton();
    public ExtJButton deleteButton = new ExtJButton();
    public ExtJButton renameButton = new ExtJButton();

    public JScrollPane favoritesScroll = new JScrollPane();
    public JList favoritesList = new ExtJList();

    /**
     * Each filter has a pair of combos: the override combo holds an initial value, and the
     * location combo lists ReportsUserOptions.panelNames with no extra entry, so its index is
     * stored as is.
     */
    private ExtJComboBox projectVersionOverrideCombo = new ExtJComboBox();
    private ExtJComboBox projectVersionLocationCombo = new ExtJComboBox(ReportsUserOptions.panelNames);
    private ExtJComboBox projectStatusOverrideCombo = new ExtJComboBox();
    private ExtJComboBox projectStatusLocationCombo = new ExtJComboBox(ReportsUserOptions.panelNames);
    private ExtJComboBox projectFilterOverrideCombo = new ExtJComboBox();
    private ExtJComboBox projectFilterLocationCombo = new ExtJComboBox(ReportsUserOptions.panelNames);
    private ExtJComboBox resourceStatusOverrideCombo = new ExtJComboBox();
    private ExtJComboBox resourceStatusLocationCombo = new ExtJComboBox(ReportsUserOptions.panelNames);
    private ExtJComboBox resourceFilterOverrideCombo = new ExtJComboBox();
    private ExtJComboBox resourceFilterLocationCombo = new ExtJComboBox(ReportsUserOptions.panelNames);
    /**
     * Filled in initComponents with a default entry followed by three views, so its selected index
     * is the stored value plus one.
     */
    private ExtJComboBox initialViewCombo  = new ExtJComboBox();
    public ExtJLabel initialViewLabel = new ExtJLabel(resources, "Initial_view_choice_");

    public Border panelBorder;


    //------ Interface data
    public DefaultListModel favorites = new DefaultListModel();

    /**
    * Create the dialog. It contains a multi-line option page
    *
    * @param reportsOptions options edited by this page
    */
    public ReportsUserOptionsDialogPlugin(ReportsUserOptions reportsOptions) {
        super();

        options = reportsOptions;

        // Seed the favorites list and the home page choices
        //
        Iterator iter = options.favoritesIterator();
        // Index 0 is the no-home-page entry, added before the loop so each favorite lands one slot
        // after its list position.
        homePageCombo.addItem(resources.getString("_No_home_page_"));
        while (iter.hasNext()) {
            Object item = iter.next();
            favorites.addElement(item);
            homePageCombo.addItem(item);
        }
        // If the stored home page is not among the items, the selection may stay at -1, and the
        // check falls back to the no-home-page entry.
        homePageCombo.setSelectedItem(options.getHomePage());
        if(homePageCombo.getSelectedIndex()<0){
            homePageCombo.setSelectedIndex(0);
        }

        // initialize the dialog drawing contents
        //
        try {
            // A failure while building widgets is reported and swallowed, so the constructor still
            // returns a panel, possibly without the list model or listener set below.
            initComponents();

            favoritesList.setModel(favorites);
            // Single selection lets every button handler work from one getSelectedIndex value.
            favoritesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            favoritesList.addListSelectionListener(this);
            favoritesList.setBorder(new EmptyBorder(5, 5, 5, 5));

        } catch (Exception ex) {
            ErrorProcessing.reportError(ex, "Failed to initialize Reports User Options");
        }

    }

    /**
    * List selection listener
    *
    * @param e event
    */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still changing; the buttons are updated
        // once it settles.
        if (e.getValueIsAdjusting()) return;

        JList list = (JList) e.getSource();
        // An empty selection, for example after the last favorite is deleted, leaves nothing for
        // the buttons to act on.
        if (list.isSelectionEmpty()) {
            // Disable all buttons
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            deleteButton.setEnabled(false);
            renameButton.setEnabled(false);
        }
        else {
            // Enable buttons appropriately, depending on index
            deleteButton.setEnabled(true);
            renameButton.setEnabled(true);

            // With three favorites and index 2, up is enabled and down is disabled because 2 >= 3
            // - 1; a single favorite disables both. These states are what keep moveFavoriteUp off
            // index 0 and moveFavoriteDown off the last item.
            int index = list.getSelectedIndex();
            if (index == 0) {
                moveUpButton.setEnabled(false);
            }
            else {
                moveUpButton.setEnabled(true);
            }
            if (index >= list.getModel().getSize() - 1) {
                moveDownButton.setEnabled(false);
            }
            else {
                moveDownButton.setEnabled(true);
            }
        }
    }

    /**
    * Initialize components - widgets and dialog panel layout
    *
    * @throws Exception error
    */
    private void initComponents() throws Exception {
        homePageCombo.setBundle(resources,"cbHomePage");
        projectVersionOverrideCombo.setBundle(resources,"cbPrjVersionOvr");
        projectVersionLocationCombo.setBundle(resources,"cbPrjVersionLoc");
        projectStatusOverrideCombo.setBundle(resources,"cbPrjStatusOvr");
        projectStatusLocationCombo.setBundle(resources,"cbPrjStatusLoc");
        projectFilterOverrideCombo.setBundle(resources,"cbPrjFilterOvr");
        projectFilterLocationCombo.setBundle(resources,"cbPrjFilterLoc");
        resourceStatusOverrideCombo.setBundle(resources,"cbResStatusOvr");
        resourceStatusLocationCombo.setBundle(resources,"cbResStatusLoc");
        resourceFilterOverrideCombo.setBundle(resources,"cbResFilterOvr");
        resourceFilterLocationCombo.setBundle(resources,"cbResFilterLoc");
        initialViewCombo.setBundle(resources, "cbInitialView");



        moveUpButton.setNameFromBundle(resources,"bFavUp");
        moveDownButton.setNameFromBundle(resources,"bFavDown");
        deleteButton.setNameFromBundle(resources,"bFavDelete");
        renameButton.setNameFromBundle(resources,"bFavRename");

        panelBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
        titleLabel.setBundleText(resources, "Reports_Favorites");
        this.setLayout(layout);
        favoritesScroll.setBorder(BorderFactory.createLoweredBevelBorder());

        moveUpButton.setIcon(ImageUtil.loadMenuIcon("arrowup.png"));
        moveUpButton.setMargin(new Insets(2, 2, 2, 2));
        // Each button starts disabled and is enabled only by valueChanged once a favorite is
        // selected.
        moveUpButton.setEnabled(false);
        moveUpButton.setFocusPainted(false);
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                moveFavoriteUp(ae);
            }
        });

        moveDownButton.setIcon(ImageUtil.loadMenuIcon("arrowdown.png"));
        moveDownButton.setMargin(new Insets(2, 2, 2, 2));
        moveDownButton.setEnabled(false);
        moveDownButton.setFocusPainted(false);
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                moveFavoriteDown(ae);
            }
        });

        deleteButton.setIcon(ImageUtil.loadMenuIcon("delete.png"));
        deleteButton.setMargin(new Insets(2, 2, 2, 2));
        deleteButton.setEnabled(false);
        deleteButton.setFocusPainted(false);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deleteFavorite(ae);
            }
        });

        renameButton.setIcon(ImageUtil.loadMenuIcon("favoriteproperties.png"));
        renameButton.setMargin(new Insets(2, 2, 2, 2));
        renameButton.setEnabled(false);
        renameButton.setFocusPainted(false);
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                renameFavorite(ae);
            }
        });


        // Version choices come from ReportDisplayPanel with a default string pushed to index 0;
        // reset treats any item that is not a ProjectVersion, such as that string, as mask 0.
        DefaultComboBoxModel projectVersionModel = ReportDisplayPanel.createVersionModel();
        projectVersionModel.insertElementAt(resources.getString("_Default_"), 0);
        projectVersionOverrideCombo.setModel(projectVersionModel);

        // The status combos get the same default-first shape, so a stored value v is shown at
        // index v + 1 and the default entry maps back to -1.
        DefaultComboBoxModel projectStatusModel = new DefaultComboBoxModel(ReportsUserOptions.projectStatusNames);
        projectStatusModel.insertElementAt(resources.getString("_Default_1"), 0);
        projectStatusOverrideCombo.setModel(projectStatusModel);

        DefaultComboBoxModel resourceStatusModel = new DefaultComboBoxModel(ReportsUserOptions.resourceStatusNames);
        resourceStatusModel.insertElementAt(resources.getString("_Default_1"), 0);
        resourceStatusOverrideCombo.setModel(resourceStatusModel);

        initialViewLabel.setLabelFor(initialViewCombo);

        // Entry 0 is the default, and Projects, Resources and Static_Reports follow at indexes 1
        // to 3, matching stored values 0 to 2.
        DefaultComboBoxModel initialViewModel = new DefaultComboBoxModel(new String[] {
            resources.getString("_Default_2"), resources.getString("Projects"), resources.getString("Resources"),
            resources.getString("Static_Reports"),
        });
        initialViewCombo.setModel(initialViewModel);

        favoritesScroll.getViewport().add(favoritesList, null);
        homePageLabel.setLabelFor(homePageCombo);
        setBorder(panelBorder);

        int row = 0;
        // Title on row 0 across two columns; the list below spans rows 1 to 4 and takes the spare
        // space through its weights, while the four buttons stack in column 2 beside it.
        add(titleLabel,   new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        add(favoritesScroll,  new GridBagConstraints(0, row + 1, 2, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 0), 0, 0));
        add(renameButton,new GridBagConstraints(2, row + 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        add(deleteButton,new GridBagConstraints(2, row + 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        add(moveUpButton,new GridBagConstraints(2, row + 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        add(moveDownButton,new GridBagConstraints(2, row + 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        // After row += 5 the pre-increment puts the home page row at 6; the empty row 5 takes no
        // height in a grid bag layout.
        row += 5;
        add(homePageLabel,new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        add(homePageCombo,new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        add(initialViewLabel,new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        add(initialViewCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

        ExtJTitledPanel panel = new ExtJTitledPanel(new ExtGridBagLayout());
        // The filter panel spans all three columns below the initial view row.
        add(panel, new GridBagConstraints(0, ++row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
        panel.setTitleFromBundle(resources,"Data_Tree_Filter_Controls");

        // Row numbers restart because the filter panel has its own grid: a header row with
        // Initial_Value and Location, then one row per filter holding a label, the override combo
        // and the location combo.
        row = 0;
        panel.add(new ExtJLabel(resources, "Initial_Value"), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        panel.add(new ExtJLabel(resources, "Location"), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 0, 6), 0, 0));
        ++row;
        panel.add(new ExtJLabel(resources, "Project_Version_"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectVersionOverrideCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectVersionLocationCombo, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        ++row;
        panel.add(new ExtJLabel(resources, "Project_Status_"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectStatusOverrideCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectStatusLocationCombo, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        ++row;
        panel.add(new ExtJLabel(resources, "Project_Filter_"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectFilterOverrideCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(projectFilterLocationCombo, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        ++row;
        panel.add(new ExtJLabel(resources, "Resource_Status_"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(resourceStatusOverrideCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(resourceStatusLocationCombo, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        ++row;
        panel.add(new ExtJLabel(resources, "Resource_Filter"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(resourceFilterOverrideCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        panel.add(resourceFilterLocationCombo, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

    }

    /**
     * Loads the saved option values into the combos when the page joins the master dialog, and
     * adds the double-click rename listener to the list.
     */
    @Override
    public void attachDialog(UserOptionsMasterDialog dlg)
    {
        //on double-click, we do a rename
        favoritesList.addMouseListener(new internalListDoubleClickListener());

        // The initial view and status combos have a default entry at index 0, so stored values are
        // shifted by one; for example homePageIndex -1 selects the default and 0 selects Projects.
        initialViewCombo.setSelectedIndex(options.homePageIndex+1);   //default
        // Mask 0 selects the default entry; any other mask is matched against the version list by
        // ReportDisplayPanel.
        if(options.resourceTypeMask == 0)
        {
            projectVersionOverrideCombo.setSelectedIndex(0);
        }
        else
        {
            ReportDisplayPanel.selectVersionInCombo(projectVersionOverrideCombo, options.resourceTypeMask,1);
        }
        projectStatusOverrideCombo.setSelectedIndex(options.resourcePanelPlacement+1);   //default
        resourceStatusOverrideCombo.setSelectedIndex(options.projectStatus+1);   //default
        // The location combos have no default entry, so their indexes equal the stored values, and
        // reset reads them back the same way.
        projectVersionLocationCombo.setSelectedIndex(options.resourceStatus);
        projectStatusLocationCombo.setSelectedIndex(options.resourceFlagA);
        resourceStatusLocationCombo.setSelectedIndex(options.projectFlagA);
        projectFilterLocationCombo.setSelectedIndex(options.resourceFlagB);
        resourceFilterLocationCombo.setSelectedIndex(options.projectFlagB);
    }
    //----------------------------- implementation of UserOptionsDialogPlugin interface
    private class internalListDoubleClickListener implements MouseListener
    {
        /**
         * Only a double or longer click starts a rename; the other mouse events do nothing.
         */
        public void mouseClicked(MouseEvent evt) {
            if(evt.getClickCount()>1)
                 renameFavorite(null);
        }
        public void mouseEntered(MouseEvent evt) {
        }
        public void mouseExited(MouseEvent evt) {
        }
        public void mousePressed(MouseEvent evt) {
        }
        public void mouseReleased(MouseEvent evt) {
        }

    }
    /**
     * Changes to other options are ignored by this page.
     */
    @Override
    public void onOptionChanged(UserOptionItem option) {
    }

    @Override
    public boolean isAvailable()
    {
       return true;
    }

    /**
     * Writes every control back into options and then calls markChanged, whether or not any value
     * changed.
     */
    @Override
    public void reset() {
        // The stored favorites are replaced only after an edit set dirty, and the list model's
        // order becomes the stored order.
        if (dirty) {
            options.clearFavorites();

            Enumeration iter = favorites.elements();

            while (iter.hasMoreElements()) {
                options.addFavorite((MasterReport.ExtReportFavorite)iter.nextElement());
            }
        }

        // copy values from control back to options
        Object item = homePageCombo.getSelectedItem();
        // The no-home-page string is not a favorite, so choosing it stores null.
        if (item instanceof MasterReport.ExtReportFavorite) {
            options.homePage = (MasterReport.ExtReportFavorite) item;
        }
        else {
            options.homePage = null;
        }
        // Choosing the default string stores mask 0, which attachDialog maps back to the default
        // entry.
        Object projectVersionItem = projectVersionOverrideCombo.getSelectedItem();
        if(projectVersionItem instanceof Project.ProjectVersion)
        {
            options.resourceTypeMask = ((Project.ProjectVersion)projectVersionItem).getMask();
        }
        else
        {
            options.resourceTypeMask = 0;
        }

        // Subtracting one undoes the default-entry offset, so the default stores -1; each field
        // pairs with the same combo it was loaded into in attachDialog.
        options.projectStatus = resourceStatusOverrideCombo.getSelectedIndex()-1;
        options.resourcePanelPlacement = projectStatusOverrideCombo.getSelectedIndex()-1;
        options.homePageIndex = initialViewCombo.getSelectedIndex()-1;
        options.resourceStatus = projectVersionLocationCombo.getSelectedIndex();
        options.resourceFlagA = projectStatusLocationCombo.getSelectedIndex();
        options.projectFlagA = resourceStatusLocationCombo.getSelectedIndex();
        options.resourceFlagB = projectFilterLocationCombo.getSelectedIndex();
        options.projectFlagB = resourceFilterLocationCombo.getSelectedIndex();



        options.markChanged();
    }

    @Override
    public Component asComponent() {
        return this;
    }

    /**
     * Returns the same help key for every node.
     */
    @Override
    public String getHelpKey(UserOptionsTreeNode node) {
        return "dlgOptions.cmpReports.modFavorites";
    }

    /**
    * Move the selected report favorite <i>up</i> in the list
    *
    * @param ae event
    */
    public void moveFavoriteUp(ActionEvent ae) {
        // Needs a selected index above 0, which the up button's enabled state guarantees.
        dirty = true;

        int index = favoritesList.getSelectedIndex();

        // The home page choice is saved because removing its combo entry could move the combo's
        // selection.
        Object homePageSetting = homePageCombo.getSelectedItem();

        // the home page combo has the "no home page" entry at index 0
        Object item = favorites.getElementAt(index);
        // Favorite i sits at combo index i + 1; with combo [none, A, B, C] and B at list index 1,
        // removing combo index 2 and inserting at 1 gives [none, B, A, C].
        homePageCombo.removeItemAt(index + 1);
        homePageCombo.insertItemAt(item, index);
        // Restores the saved home page choice after the removal and insert.
        homePageCombo.setSelectedItem(homePageSetting);

        favorites.removeElementAt(index);
        favorites.insertElementAt(item, index - 1);

        // Reselecting the moved item fires valueChanged, which resets the button states for its
        // new position.
        favoritesList.setSelectedIndex(index - 1);
        moveUpButton.requestFocus();
    }

    /**
    * Move the selected report favorite <i>down</i> in the list
    *
    * @param ae event
    */
    public void moveFavoriteDown(ActionEvent ae) {
        dirty = true;

        // Needs a selected index below the last one, which the down button's enabled state
        // guarantees.
        int index = favoritesList.getSelectedIndex();

        Object homePageSetting = homePageCombo.getSelectedItem();

        Object item = favorites.getElementAt(index);
        // With combo [none, A, B, C] and A at list index 0, removing combo index 1 gives [none, B,
        // C] and inserting at 2 gives [none, B, A, C]; the insert index is i + 2 because the item
        // moves one below its old slot i + 1.
        homePageCombo.removeItemAt(index + 1);
        homePageCombo.insertItemAt(item, index + 2);
        homePageCombo.setSelectedItem(homePageSetting);

        favorites.removeElementAt(index);
        favorites.insertElementAt(item, index + 1);

        favoritesList.setSelectedIndex(index + 1);
        moveUpButton.requestFocus();
    }
    public void deleteFavorite(ActionEvent ae)
    {
        dirty = true;

        // Needs a selected favorite, which the delete button's enabled state guarantees.
        int index = favoritesList.getSelectedIndex();

        favorites.removeElementAt(index);

        // If the deleted favorite is the home page, the combo moves to the no-home-page entry
        // first; otherwise removing the selected item would leave the combo's model to pick a
        // neighbouring favorite.
        if (homePageCombo.getSelectedIndex() == index+1) {
            homePageCombo.setSelectedIndex(0);
        }

        homePageCombo.removeItemAt(index+1);

        // Keeps a selection at the same position, or on the new last item: deleting C from [A, B,
        // C] at index 2 leaves size 2, so index drops to 1 and B is selected. With an empty list
        // nothing is selected.
        if(favorites.size()>0)
        {
                    if(index>=favorites.size()) index--;
                    favoritesList.setSelectedIndex(index);
        }
        deleteButton.requestFocus();
    }

    //-------------------------- dialog listeners =========================================
    public void renameFavorite(ActionEvent ae)
    {
        // Works on the selected favorite and returns if none is selected, which lets the
        // double-click listener call it without an event.
        MasterReport.ExtReportFavorite favItem = (MasterReport.ExtReportFavorite)favoritesList.getSelectedValue();
        if (favItem == null) return;
        favItem.getTitleText();

        // The properties dialog is shown again after a blank or duplicate name, until a usable
        // name is given or the dialog is left without accepted data.
        while (true) {
            CannedReportDlg favPropDlg = new CannedReportDlg(Util.getSandbox(), favItem, null);
            favPropDlg.show();
            String newName = favPropDlg.displayName;
            // A false result from getFieldData ends the loop with nothing changed.
            if (favPropDlg.getFieldData()) {
                // Flag changes are applied before the name checks, so they stay applied even when
                // the name is rejected and the dialog reopens.
                if(favItem.setFlags(favPropDlg.projectVersionSelected,favPropDlg.resStatusSelected,favPropDlg.projectStatusSelected))
                dirty = true;

                if (newName == null || newName.trim().length() == 0)
                    {
                    MessageDialog.showNotice(resources,"Blank_names_are_not_allowed");
                    continue;
                    }

                // The name is compared before it is trimmed; an identical name needs no duplicate
                // check.
                if (newName.equals(favItem.getTitleText())) {
                    /* Unchanged */
                    break;
                }

                /* Rename */
                boolean duplicateName = false;
                newName = newName.trim();
                // Duplicates are searched among the favorites held by options, skipping favItem
                // itself by reference; Util.namesMatch decides what counts as the same name.
                Iterator iter = options.favoritesIterator();
                while (iter.hasNext()) {
                    MasterReport.ReportFavorite item = (MasterReport.ReportFavorite) iter.next();
                    if (favItem != item) {
                        if (Util.namesMatch(newName, item.getTitleText())) {
                            duplicateName = true;
                            MessageDialog.showNotice(resources,"Duplicate_names_are_not_allowed");
                            break;
                        }
                    }
                }

                if (duplicateName)
                    continue;
                // favItem is the same object held in the list and combo models, so setting its
                // title and repainting is enough to show the new name.
                dirty = true;
                favItem.setTitle(newName);
                /* Update the combo box and list */
                favoritesList.repaint();
                homePageCombo.repaint();

                break;
            }
            else break;
        }
        renameButton.requestFocus();
    }

}
