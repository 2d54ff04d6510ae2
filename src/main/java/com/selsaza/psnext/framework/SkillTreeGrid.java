/*
 * Shows skills as a tree grid that is fed by the sandbox's skill field list provider and keyed on
 * its name field. The grid acts as its own root provider and returns the sandbox's skill root.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;

/**
 * A TreeGrid containing skill information.
 */
public class SkillTreeGrid extends HierarchicalCategoryTreeGrid implements HierarchicalCategoryTreeGrid.RootProvider
{
   public SkillTreeGrid(Sandbox sb, DefaultFieldGridColumnModel fmodel, long listId)
   {
      super(sb, sb.getSkillFieldListProvider(), fmodel, listId);
      setGridId("gridSkillTree");

      // Registering the grid as its own root provider makes getRootCategory supply the tree's
      // root.
      setRootProvider((HierarchicalCategoryTreeGrid.RootProvider) this);
      setField(sb.getSkillFieldListProvider().nameField);
   }

   @Override
   public HierarchicalCategory getRootCategory()
   {
      return getSandbox().getSkillRoot();
   }
}
