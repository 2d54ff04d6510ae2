/*
 * Backs the setup tree's job classification entry by editing a detached copy of the sandbox's job
 * classification root in a grid, then writing that copy back. loadWorkingRoot builds the editable
 * copy (the explicit category) and points the grid's data model at it. applyChanges sends the
 * copy's nodes and the pending deleted nodes to the server, merges both into the sandbox root,
 * then reloads a fresh copy. onRemove invalidates client objects before reloading the copy, and
 * onFinish reverts the sandbox and points the grid back at the shared root. The column model is
 * stored in the current user's options, so every instance of this plugin shares one.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.SampleJobClassification;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Plugin for the Job Classification entry in the setup tree
 */
@SuppressWarnings("unchecked")
public class JobClassificationDefinitionPlugin extends CategoryTreeDefinitionPlugin {
    public static ResourceBundle resourceBundle = ExtResourceBundle.load("setup.JobClassificationDefinitionPlugin");
    /**
     * Built once per class from the bundle; its text also serves as the plugin's label in
     * toString.
     */
    private static final HelpEditInfo helpEditInfo = new HelpEditInfo(resourceBundle, "Job_Classifications");

    public JobClassificationDefinitionPlugin(Sandbox sandbox,SetupComponent setupComponent,String id) {
        super(sandbox,setupComponent,id);
        initColumnModel();
    }

    private void initColumnModel() {
        // Only a column model already stored in the user options is resolved against this sandbox;
        // when none exists yet, nothing happens here and createColumnModel builds one when asked.
        SetupGridColumnModel columnModel = Client.getCurrentUser().getUserOptions().getJobClassificationColumnModel();
        if (columnModel != null)
            columnModel.resolve(getSandbox());
    }

    @Override
    public HelpEditInfo getHelpInfo() {
        return helpEditInfo;
    }

    @Override
    public String toString() {
        return helpEditInfo.text;
    }


    @Override
    public boolean canEdit()
    {
        // Editing is allowed only when the client's rights report the license right with this
        // number.
        return Client.getRights().hasLicenseRight(11);
    }


    @Override
    public BasicHierarchicalCategory createRootCategory() {
        // The root is the sandbox's shared tree, not the working copy that the grid edits.
        return getSandbox().getJobClassificationRoot();
    }

    @Override
    public void onRemove() throws Throwable {
        // Invalidation comes first so that the working copy rebuilt below and the refresh both
        // follow it.
        Client.invalidateObjects(8L, 8L, 0L, false);

        loadWorkingRoot();

        refreshCategory();
    }

    /**
     * Load a local copy of the working root to edit
     */
    private void loadWorkingRoot() {
        // Edits go to this copy of the sandbox root, built with no parent, so the shared tree is
        // untouched until applyChanges merges them back.
        setExplicitCategory((JobClassification)getSandbox().getJobClassificationRoot().copyTree((BasicHierarchicalCategory) null, false));
        // Parent id -1 marks the copy's root as top level; applyChanges passes the same -1 to
        // mergeIntoList.
        getExplicitCategory().setParentId(-1L);
        // A fresh copy starts with no modified flags, so only later edits count as changes.
        getExplicitCategory().setModifiedRecursive(false);
        getExplicitCategory().setDBStateRecursive(1, true);
        // From here on, the grid reads and writes the working copy instead of the sandbox root.
        getGridView().getDataModel().setRootCategory(getExplicitCategory());
    }

    @Override
    public void onFinish() throws Throwable {
        // Clean up temporary changes to the working root
        getSandbox().revertJobClassifications();
        // Pending deleted nodes are dropped so they cannot carry over into the next editing
        // session.
        getNodeList().clear();
        // Flags are synchronized between the working copy and the sandbox root while both still
        // exist, which is why this runs before the copy is set to null.
        BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getJobClassificationRoot());
        setExplicitCategory(null);
        refreshCategory();
        // The grid goes back to the shared root, since the working copy no longer exists.
        getGridView().getDataModel().setRootCategory(getCategory());
    }

    @Override
    public SetupGridColumnModel createColumnModel() {
        SetupGridColumnModel columnModel = Client.getCurrentUser().getUserOptions().getJobClassificationColumnModel();
        // Created lazily and stored in the user options, so later plugin instances find it in
        // initColumnModel and reuse it.
        if (columnModel == null) {
            columnModel = new SetupGridColumnModel(getSandbox().getJobClassificationFieldProvider(), SampleJobClassification.levelIndexes);
            Client.getCurrentUser().getUserOptions().setJobClassificationColumnModel(columnModel);
        }
        return columnModel;
    }

    @Override
    public DefaultFieldListProvider createFieldListProvider() {
        return getSandbox().getJobClassificationFieldProvider();
    }

    @Override
    public void applyChanges() throws Throwable {
        if(getExplicitCategory() == null) {
            // With no working copy there is nothing to save, so the failure is reported through
            // Verify and the method returns before any server call.
            Verify.check(false, "Trying to save job classifications while working root is null");
            return;
        }

        // The sandbox's job class lookup table is cleared only when at least one node is pending
        // deletion.
        if (!getNodeList().isEmpty()) {
            getSandbox().getJobClassHashtable().clear();
        }
        getExplicitCategory().setDBStateRecursive(3, true);
        LinkedNodeList<JobClassification> working = new LinkedNodeList<>();
        // The deleted nodes are copied before the node list is handed to writeListToServer, so
        // this merge still sees exactly the nodes that were deleted.
        LinkedNodeList tmp = new LinkedNodeList<>(getNodeList());

        // The edited tree is flattened into a list here, because writeListToServer and
        // mergeIntoList both take flat lists.
        BasicHierarchicalCategory.collectNodes(getExplicitCategory(), (LinkedNodeList) working, true);

        // write job classifications on server
        JobClassification.writeListToServer(working, getNodeList());

        // merge deleted elements into working list
        for (JobClassification jc : (LinkedNodeList<JobClassification>) tmp)
            jc.setParentId(-99999L);

        // Deleted nodes, with the marker parent id set just above, are appended after the edited
        // nodes, so one merge applies both edits and removals to the sandbox root.
        tmp.addAll(working);

        // apply modifications, new id's, etc. to local database copies
        BasicHierarchicalCategory.mergeIntoList(
            tmp,
            getSandbox().getJobClassificationRoot(),
            false,
            null,
            -1L,
            false);
        // Listeners are notified only after the merge, so they see the updated sandbox root.
        getSandbox().fireJobClassificationsChanged();

        // copy flag values into the working copy
        BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getJobClassificationRoot());

        //
        // reload working root from database, forget temporary stuff
        //
        loadWorkingRoot();
    }

    @Override
    public void createGrid()
    {
        // The superclass creates the grid, so it must run before the icons and the name are set on
        // it.
        super.createGrid();

        // Set icons for categories
        grid.setRootIcon(ImageUtil.loadIcon("aclcorp.png"));
        // Expanded and collapsed parent rows share one icon; only leaf rows and the root differ.
        grid.setExpandedIcon(ImageUtil.loadIcon("jobclassparent.png"));
        grid.setCollapsedIcon(ImageUtil.loadIcon("jobclassparent.png"));
        grid.setLeafIcon(ImageUtil.loadIcon("jobclass.png"));
        grid.setGridName("gridSystemJCs");
    }

    /**
     * The plugin can be deactivated exactly when its actions can be released.
     */
    @Override
    public boolean canDeactivate() {
        return updateActions();
    }

    @Override
    public String getTitleFor(PersistentObject object) {
        HierarchicalCategory jobClassification = (HierarchicalCategory)object;
        // A null object falls back to the generic title; any other object must be a
        // HierarchicalCategory, or the cast throws ClassCastException.
        if (jobClassification != null) {
            return MessageFormat.format(resourceBundle.getString("Job_Classification_0_"),
                                        jobClassification.getName());
        }
        return getTitle();
    }

    @Override
    public String getTitle() {
        return resourceBundle.getString("Job_Classification");
    }
}
