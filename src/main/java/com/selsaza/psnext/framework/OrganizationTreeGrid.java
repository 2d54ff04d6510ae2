/*
 * Shows organizations in a tree grid that acts as its own root provider; the useDaRoot flag picks
 * both the name field shown and the root, which is either the sandbox's reorganization root or its
 * organization root.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;

/**
 * A tree grid used to display an tree of organizations.
 * 
 */
public class OrganizationTreeGrid extends HierarchicalCategoryTreeGrid implements HierarchicalCategoryTreeGrid.RootProvider {

    /**
     * Passes false for useDaRoot, so the grid shows the regular organization tree.
     */
    public OrganizationTreeGrid(Sandbox parent, DefaultFieldGridColumnModel colModel, long fid) {
        this(parent, colModel, fid, false);
    }
    
    public OrganizationTreeGrid(Sandbox parent, DefaultFieldGridColumnModel colModel, long fid, boolean useDaRoot) {
        super(parent, parent.getOrganizationManager(), colModel, fid);
        setGridName("gridOrgTree");
        this.useDaRoot = useDaRoot;
        setRootProvider((RootProvider) this);
        if (useDaRoot)
            setField(parent.getReOrganizationProvider().nameField);
        else 
            setField(parent.getOrganizationManager().nameField);

    }
    
    /**
     * getRootCategory reads this flag on each call, so changing it after construction switches the
     * root but keeps the name field chosen in the constructor.
     */
    public boolean useDaRoot;

    /**
     * @see com.selsaza.psnext.framework.HierarchicalCategoryTreeGrid.RootProvider#getRootCategory()
     */
    @Override
    public HierarchicalCategory getRootCategory() {
        return useDaRoot ? getSandbox().getRootReOrganization()
                : getSandbox().getOrgRoot();
    }
}
