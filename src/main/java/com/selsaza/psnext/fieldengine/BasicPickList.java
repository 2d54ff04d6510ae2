/*
 * Contract for a cloneable pick list whose entries are found by id, name or key, walked by
 * iterator, shown as a Swing tree and copied into another sandbox.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtIterator;

import javax.swing.tree.TreeNode;

public interface BasicPickList extends EditableNamedItem.PossiblyBuiltIn, Cloneable
{
   BasicPickListEntry getEntryById( long id );
   Object getByName( String name );
   Object getByKey( String name );
   ExtIterator iterator2();
   TreeNode asTree();
   boolean isEmpty();
   BasicPickList copyFor( FieldSandbox sandbox );
   String describe();
   @Override
   boolean isBuiltIn();
}
