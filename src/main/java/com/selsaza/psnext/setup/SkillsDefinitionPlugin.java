/*
 * Edits the sandbox's skill tree as a category-tree setup plugin, working on a detached copy of
 * the root skill instead of the live tree. initGrid copies the tree, clears the copy's modified
 * flags, sets its DB state and shows it in the grid. applyChanges writes the copy's nodes together
 * with the pending-deletion node list, then merges everything back into the sandbox root and
 * rebuilds the copy. onFinish releases the skills, clears the deletion list, copies flags back to
 * the live root and shows the live category. The column model lives in user options and is created
 * with default fields on first use.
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
import com.selsaza.psnext.resourcemgr.SampleSkill;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SkillsDefinitionPlugin extends CategoryTreeDefinitionPlugin {


	// --- data members ---
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("setup.SkillsDefinitionPlugin");
	private static final HelpEditInfo helpInfo = new HelpEditInfo(resources, "Skills");



	// --- constructors ---
	public SkillsDefinitionPlugin(Sandbox sandbox, SetupComponent component, String key) {
		super(sandbox, component, key);

		// A column model already stored in user options is resolved against this sandbox;
		// createColumnModel creates one when it is absent.
		initColumns();
	}

	private void initColumns() {
		SetupGridColumnModel grid = Client.getUserOptions().getSkillsColumnModel();
		if(grid != null){
			grid.resolve( getSandbox() );
		}
	}


    @Override
    public HelpEditInfo getHelpInfo() {
	    return helpInfo;
	}



    @Override
    public String toString() {
		return helpInfo.displayName;
	}



	// --- The methods for model interaction ---
    @Override
    public boolean canEdit() {
		return Client.getRights().hasLicenseRight(12);
	}



    @Override
    public BasicHierarchicalCategory createRootCategory() {
		return getSandbox().getRootSkill();
	}



    @Override
    public void onRemove() throws Throwable {
		// Refreshes client data, then builds a fresh working copy and refreshes the category.
		Client.refreshData(128L, 128L, 0L, false);
		initGrid();
		refreshCategory();
	}



	private void initGrid() {
		// A copy of the live root's tree becomes the explicit category that edits and applyChanges
		// operate on.
		setExplicitCategory((Skill) getSandbox().getRootSkill().copyTree((BasicHierarchicalCategory) null, false));
		getExplicitCategory().setParentId(- 1);
		// The fresh copy starts with no modified flags, so it reports no pending changes until the
		// user edits it.
		getExplicitCategory().setModifiedRecursive(false);
		getExplicitCategory().setDBStateRecursive( 1,true);
		
		getGridView().getDataModel().setRootCategory(getExplicitCategory());
	}



    @Override
    public void onFinish() throws Throwable {
		getSandbox().releaseSkills();
		getNodeList().clear();
		// Flags are copied back while the working copy still exists, because the next line drops
		// it.
		BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getRootSkill());

		setExplicitCategory((BasicHierarchicalCategory) null);
		refreshCategory();
		// The grid then shows the live category instead of the dropped copy.
		getGridView().getDataModel().setRootCategory(getCategory());
	}



	// --- Template methods from CategoryTreeDefinitionPlugin ---
    @Override
    public SetupGridColumnModel createColumnModel() {
		SetupGridColumnModel grid = Client.getUserOptions().getSkillsColumnModel();
		// On first use the model is created with the default skill fields and stored in user
		// options, so later calls and initColumns reuse the same model.
		if(grid == null){
			grid = new SetupGridColumnModel(getSandbox().getSkillFieldListProvider(), SampleSkill.defaultFieldIds);
			Client.getUserOptions().setSkillsColumnModel(grid);
		}
		return grid;
	}



    @Override
    public DefaultFieldListProvider createFieldListProvider() {
		return getSandbox().getSkillFieldListProvider();
	}



    @Override
    public void applyChanges() throws Throwable {
		BasicHierarchicalCategory workingList = getExplicitCategory();
		// With no working root, Verify.check reports the problem and the method returns without
		// saving anything.
		if (workingList == null) {
			Verify.check(false,
				"Trying to save skills while working root is null");
			return;
		}
		// Deletions can leave cached entries pointing at removed skills, so the id map is
		// dropped only when something was deleted.
		if (!getNodeList().isEmpty()) {
			getSandbox().getSkillIdMap().clear();
		}

		workingList.setDBStateRecursive( 3, true);

		LinkedNodeList srcList = new LinkedNodeList<>();
		// The deletion list is copied before writeSkillTree receives the node list itself.
		LinkedNodeList markedForDeletion =  new LinkedNodeList<>(getNodeList());

		BasicHierarchicalCategory.collectNodes(workingList, srcList, true);

		Skill.writeSkillTree(srcList, getNodeList());

		//Mark deletes
		for (Skill node: (LinkedNodeList<Skill>) markedForDeletion) {
			// Each node pending deletion gets parent id -99999 before the merge.
			node.setParentId(-99999L);
		}

		// The merge list holds the deleted nodes first, followed by every node collected from the
		// working copy.
		markedForDeletion.addAll(srcList);

		BasicHierarchicalCategory.mergeIntoList(markedForDeletion, getSandbox().getRootSkill(),
			false, null, -1, false);
		getSandbox().fireSkillsChanged();

		BasicHierarchicalCategory.copyFlagsRecursive(getExplicitCategory(), getSandbox().getRootSkill());
		// After the merge and the change event, the working copy is rebuilt from the updated live
		// root, so later edits start clean.
		initGrid();
	}



    @Override
    public void createGrid() {
		// The superclass creates the grid first, so the icons and name below are set on that grid.
		super.createGrid();

		grid.setRootIcon( ImageUtil.loadIcon( "aclcorp.png"));
		grid.setExpandedIcon( ImageUtil.loadIcon( "skillparent.png"));
		grid.setCollapsedIcon( ImageUtil.loadIcon( "skillparent.png"));
		grid.setLeafIcon( ImageUtil.loadIcon( "skill.png"));
		grid.setGridName( "gridSystemSkills");
	}



    @Override
    public boolean canDeactivate() {
        return updateActions();
    }



    @Override
    public String getTitleFor(PersistentObject obj)
    {
        HierarchicalCategory category = (HierarchicalCategory)obj;
        if(category != null){
            // A non-null category fills the Skill_0_ pattern with its name, so a category named
            // Java gives that pattern with Java in place of {0}; a null category falls back to
            // getTitle.
            return MessageFormat.format(resources.getString("Skill_0_"),category.getName());
        }
        return getTitle();
    }



    @Override
    public String getTitle()
    {
        return resources.getString("Skill");
    }
}
