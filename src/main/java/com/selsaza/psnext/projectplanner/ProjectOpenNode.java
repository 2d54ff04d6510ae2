/*
 * Defines the contract for nodes in the project open/save outline: a name, version, internal id,
 * ID, lock owner, type code and wrapped object. Also supplies an icon provider for those nodes.
 * The provider loads its icons once in its constructor and picks each node's expanded icon from
 * its type code. For type codes it does not list, it falls back on the node's expanded state.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.util.MutableOutlineNode;

import javax.swing.Icon;

public interface ProjectOpenNode extends MutableOutlineNode, FieldDataProviderProvider
{
   public String getDisplayName();

   public int getVersion3();

   public long getInternalId8();

   public String getId2();

   public String getLockOwner();

   public int getType();

   public Object getObject();

   @Override
   public FieldDataProvider getFieldDataProvider();

   public static class IconProvider implements OutlineNodeIconProvider
   {
      private Icon wpIcon = null;
      private Icon portfolioIcon = null;
      private Icon unlockedProjectIcon = null;
      private Icon lockedProjectIcon = null;
      private Icon portfolioFolderIcon = null;
      private Icon projectFolderIcon = null;
      private Icon expandIcon, collapseIcon;

      public IconProvider()
      {
         wpIcon = ImageUtil.loadIcon("wpicon1.png"); //$NON-NLS-1$
         portfolioFolderIcon = ImageUtil.loadIcon("portfoliofolder.png"); //$NON-NLS-1$
         projectFolderIcon = ImageUtil.loadIcon("projectfolder.png"); //$NON-NLS-1$
         portfolioIcon = ImageUtil.loadIcon("portfolio.png"); //$NON-NLS-1$
         expandIcon = ImageUtil.loadIcon("plussignwhite.gif"); //$NON-NLS-1$
         collapseIcon = ImageUtil.loadIcon("minussignwhite.gif"); //$NON-NLS-1$
      }

      @Override
      public boolean hasIcons()
      {
         return true;
      }

      /**
       * Returns the same plus-sign icon for every object; only getExpandedIcon varies from node to
       * node.
       */
      @Override
      public Icon getIcon4(Object obj)
      {
    	  return expandIcon;
      }
      @Override
      public Icon getCollapsedIcon(Object obj)
      {
    	  return collapseIcon;
      }
      /**
       * Yields null for anything that is not a ProjectOpenNode, so callers must handle a missing
       * icon.
       */
      @Override
      public Icon getExpandedIcon(Object obj)
      {
         Icon ret = null;
         if (obj instanceof ProjectOpenNode)
         {
            ProjectOpenNode openNode = (ProjectOpenNode) obj;
            // node types: 3 work package, 0/1 portfolio, 2 project,
            // 100-102 portfolio folders, 103/104 project folders
            if (openNode.getType() == 3)
               ret = wpIcon;
            else if (openNode.getType() == 0 || openNode.getType() == 1)
               ret = portfolioIcon;
            else if (openNode.getType() == 2)
            {
               // A project node gets the plain version icon unless its object is a BasicProject
               // whose active flag is false. For example, an inactive BasicProject at version 2
               // gets Project.getVersionBadgeIcon(2).
               if (!(openNode.getObject() instanceof BasicProject) || ((BasicProject) openNode.getObject()).active)
                  ret = Project.getVersionIcon(openNode.getVersion3());
               else
                  ret = Project.getVersionBadgeIcon(openNode.getVersion3());
            }
            else if (openNode.getType() == 100 || openNode.getType() == 101 || openNode.getType() == 102)
               ret = portfolioFolderIcon;
            else if (openNode.getType() == 103 || openNode.getType() == 104)
               ret = projectFolderIcon;
            else
            {
               // Type codes not listed above choose between the locked and unlocked project icons
               // according to the node's expanded state.
               if (openNode.isExpanded())
                  ret = lockedProjectIcon;
               else
                  ret = unlockedProjectIcon;
            }
         }
         return ret;
      }
   }
}
