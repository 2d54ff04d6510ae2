/*
 * Setup plugin that edits the tree of portfolio folders. It shows a copy of the sandbox's folder
 * catalog in a grid, lets the user change the copy and set permissions on each folder, and writes
 * the result back through the sandbox. Applying validates names, then pushes the edited tree and
 * the working node list to the sandbox. It then merges both into the cached catalog and rebuilds
 * the displayed tree from that cache. The permissions action is built in createActions, taken out
 * of the action list in onCreate, and registered while the panel is on screen by addNotify and
 * removeNotify.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.SamplePortfolioFolder;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class DefineFolderPortfoliosPanel extends CategoryTreeDefinitionPlugin
{
    /**
     * Supplies the texts of the nested action and of getTitle.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("setup.DefineFolderPortfoliosPanel");
    private final static long serialVersionUID = 1;

    /**
     * Supplies both the help topic and the display name that toString returns.
     */
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Portfolio_Folders");
    /**
     * Created in createActions, so it is null until that runs; onCreate, addNotify and
     * removeNotify all add or remove this one instance.
     */
    private ExtAction permissionsAction;

    public DefineFolderPortfoliosPanel(Sandbox sb, SetupComponent sc, String id)
    {
        super(sb, sc, id);
    }

    @Override
    public HelpEditInfo getHelpInfo()
    {
        return helpInfo; 
    }

    @Override
    public String toString()
    {
        return helpInfo.displayName;
    }

    @Override
    public SetupGridColumnModel createColumnModel()
    {
        // The column model is stored in the user options, so it is built on the first call only
        // and reused, along with any column changes kept there, on every later call.
        SetupGridColumnModel cm = Client.getInstance().getUserOptions().getPortfolioFolderColumnModel();
        if (cm == null)
        {
            // On first use the columns come from the sandbox's portfolio folder field list, with
            // the field ids of SamplePortfolioFolder.
            cm = new SetupGridColumnModel(getSandbox().getPortfolioFolderFieldList(), SamplePortfolioFolder.fieldIds);
            Client.getInstance().getUserOptions().setPortfolioFolderColumnModel(cm);
        }
        return cm;
    }

    @Override
    public DefaultFieldListProvider createFieldListProvider()
    {
        return getSandbox().getPortfolioFolderFieldList();
    }

    @Override
    public BasicHierarchicalCategory createRootCategory()
    {
        return getSandbox().getPortfolioFolderCatalog();
    }

    @Override
    public void applyChanges() throws Throwable
    {
        // if the root cat is null, display message and return
        if(getExplicitCategory() == null)
        {
            // Verify.check with false reports the problem, and the return keeps the save from
            // running against a null root.
            Verify.check(false, "Trying to save portfolio folders while working root is null");
            return;
        }
        
        // mark the root and its descendants as modified
        getExplicitCategory().setDBStateRecursive(3, true);

        // get working list and the hierarchy
        LinkedNodeList<PortfolioFolder> list = new LinkedNodeList<>();
        // Copied before the sandbox call, so it holds the working node list as it stood when
        // applying started.
        LinkedNodeList<PortfolioFolder> newList = new LinkedNodeList<>(getNodeList());
        // Gathers the root and, with true, its descendants into list.
        BasicHierarchicalCategory.collectNodes(getExplicitCategory(), list, true);

        // delegate to sandbox so it can execute DB and cache updates
        getSandbox().updatePortfolioFolders(list, getNodeList());
        
        // set all deleted nodes parentids to unknown            
        for (PortfolioFolder portf : newList)
        {
        	// Every copied node gets the same parent id -99999 before the merge, so the merge sees
        	// all of them under one shared parent id.
        	portf.setParentId(-99999);
        }
  
        //merge and update the rest of the catalog cache
        newList.addAll(list);
        // newList now holds the copied nodes followed by the edited tree, and mergeIntoList folds
        // the combined list into the sandbox catalog cache.
        BasicHierarchicalCategory.mergeIntoList(newList, getSandbox().getPortfolioFolderCatalog(), false, null, -1, false);        
        // Rebuilds the display from the cache that was just merged.
        refreshFolderTree();
    }

    @Override
    public String getTitle()
    {
        return resourceBundle.getString("PortfolioFolder");
    }
    
    @Override
    public String getTitleFor(PersistentObject o)
    {
        return getTitle();
    }

    @Override
    public boolean canEdit()
    {
        // Editing depends only on the client's license right 8.
        return Client.getRights().hasLicenseRight(8);
    }
    
    @Override
    public void onRemove() throws Throwable
    {
        // After the reload, refreshFolderTree rebuilds the display from the reloaded catalog.
        Client.reloadData(8589934592L, 8589934592L, 0, false);

        // rebuild tree model, new ids etc
        refreshFolderTree();
    }

    /**
     * replace display category with a root branched from the catalog cached in sandbox
     */
    private void refreshFolderTree()
    {
        // Copies the whole cached catalog with no parent, so grid edits touch the copy and not the
        // cache until applyChanges merges them.
        PortfolioFolder root = (PortfolioFolder)getSandbox().getPortfolioFolderCatalog().copyTree((BasicHierarchicalCategory) null, false);
        setExplicitCategory(root);
        // The copy is reset to a clean state: root parent id -1, no modified flags, and DB state 1
        // on every node, which applyChanges later raises to 3 across the tree.
        getExplicitCategory().setParentId(-1);
        getExplicitCategory().setModifiedRecursive(false);
        getExplicitCategory().setDBStateRecursive(1, true);
        // The grid's data model must point at the new root or it would keep showing the previous
        // copy.
        getGridView().getDataModel().setRootCategory(getExplicitCategory());
    }

    @Override
    public void onApply() throws Throwable
    {
        // Only valid names lead to saving; the refresh below runs either way.
        if (validateNames())
        {
            applyChanges();
            // Released after saving, and the working list is cleared so the next session starts
            // with no pending nodes.
            getSandbox().releasePortfolioFolderCatalog();
            getNodeList().clear();
        }
        getSandbox().refreshPortfolioFolders(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinish() throws Throwable
    {
        // cancel current edits, unlock the catalog cache in sandbox
        getSandbox().releasePortfolioFolderCatalog();
        // clear working list, reset the root node
        getNodeList().clear();
        // With the explicit root cleared, the grid is then given the root that getCategory returns
        // after refreshCategory.
        setExplicitCategory((BasicHierarchicalCategory) null);

        // get a refreshed branch cloned from cached catalog and install it in the grid display
        refreshCategory();
        getGridView().getDataModel().setRootCategory(getCategory());
    }

    @Override
    public boolean canDeactivate()
    {
        // Whether the panel may be left is whatever updateActions returns.
        return updateActions();
    }

    @Override
    public void buildMenus()
    {
        super.buildMenus();
        // The separator and the permissions button go at toolbar positions 16 and 17, after the
        // items the superclass adds.
        toolBar.add(new ExtJToolBar.Separator(), null, 16);
        
        toolBar.addActionAt(permissionsAction, null, 17);
        // The permissions item goes at index 2 of the first menu, with a separator after it at
        // index 3.
        ExtJMenu editMenu = (ExtJMenu)menuBar.getComponent(0);
        editMenu.insertActionItem(permissionsAction, 2);
        editMenu.insertSeparator(3);
    }
    
    @Override
    public void createGrid()
    {
        super.createGrid();
        // One icon is used for root, expanded, collapsed and leaf nodes, so every folder looks
        // alike.
        grid.setRootIcon(ImageUtil.loadIcon("portfolio.png"));
        grid.setExpandedIcon(ImageUtil.loadIcon("portfolio.png"));        
        grid.setCollapsedIcon(ImageUtil.loadIcon("portfolio.png"));    
        grid.setLeafIcon(ImageUtil.loadIcon("portfolio.png"));    
        grid.setGridName("gridSystemFolderPortfolio");            
    }    

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Drops the action that createActions built from the list; the action itself is kept, and
        // addNotify registers it again, so this must not happen after the panel is shown.
        getActionList().removeAction(permissionsAction);
    }

    @Override
    public void createActions()
    {
        super.createActions();
        permissionsAction = new SetPermissionsAction();
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Paired with removeNotify, so the action is registered only while the panel is shown.
        getActionList().addAction(permissionsAction);
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        getActionList().removeAction(permissionsAction);
    }

    class SetPermissionsAction extends ExtAction
    {
        private final static long serialVersionUID = 1;

        public SetPermissionsAction()
        {
            super(	resourceBundle, 
            		"Set_Permissions", 
            		"permDesc", 
            		ImageUtil.loadIcon("orgpermissions.png"), 
            		getSetupComponent());

            setResourceKey("PortfolioFolderPermissions");
            setPrimaryText("tbactionSystemSetPortfolioFolderPermissions");
        }

        @Override
        public void actionPerformed(ActionEvent evn)
        {
        	// Works on the provider under the current cell; when there is none, the action does
        	// nothing.
        	FieldDataProvider prov = getGridView().getDataModel().getProviderAt(getGridView().getCurrentRow(),
                            getGridView().getCurrentColumn(), false);
            if (prov != null)
            {
            	PortfolioFolder r = (PortfolioFolder)prov;
            	AccessControlManager manager = AccessControlManager.portfolioFolderManager();
            	manager.setHelpId("dlgPermissions");
            	if (isReadOnly())
            	{
            	    // In read-only mode the dialog opens with its third argument true, and its
            	    // result is ignored, so nothing is marked changed.
            	    manager.editFull(r.getAccessList(), r.getName(),
                            true, false, 1,
                            false, true,  r,  r.getFieldDataProviderId());
            	}
            	else if (manager.editFull(r.getAccessList(), r.getName(),
                        false, false, 1,
                        false, true,  r,  r.getFieldDataProviderId()) == 1)
                {
                    // Only a dialog result of 1 counts as a change: the panel is flagged as
                    // edited, and the folder is marked with changed permissions and DB state 3,
                    // the same state applyChanges sets.
                    onEdited(true);
                    r.markPermissionsChanged();
                    r.setDBstate(3);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction sender)
        {
            int[] rows = getGridView().getSelectedRowIndices(false);
            // Enabled only for exactly one selected row whose column 0 holds a provider; no
            // selection or several rows disable it.
            sender.setEnabled((rows != null) && (rows.length == 1) && (getGridView().getDataModel().getProviderAt(
                            rows[0], 0, false) != null));
        }

    }
}
