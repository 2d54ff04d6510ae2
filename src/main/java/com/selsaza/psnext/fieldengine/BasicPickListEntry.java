package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.HierarchicalNameProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.OutlineNode;

import javax.swing.tree.TreeNode;

/**
 * A pick list entry is a named tree node that can give its path, its display value and a hierarchy
 * string.
 */
public interface BasicPickListEntry extends HierarchicalNameProvider, OutlineNode, TreeNode, MutableNamedItem, InternalIdProvider
{
   String getPath();

   /** The number of child entries; each entry counts them as the tree node it is. */
   @Override
   int getChildCount();

   String getDisplayValue();
   FieldHierarchyStringData toHierarchyString( FieldSandbox sandbox );

   /** The entry's code (status icons match it); an entry without a code of its own answers its shown value. */
   default String getCode() { return getDisplayValue(); }

   /** The entry's label as lists show it; by default its shown value (an entry with a code shows "[code] name"). */
   default String getLabel() { return getDisplayValue(); }
}
