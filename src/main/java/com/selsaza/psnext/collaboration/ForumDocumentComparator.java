/*
 * Orders forum tree nodes using the preference's sort list. Field values come from each node's
 * file, and that file's id is returned as the node's sort value.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

public class ForumDocumentComparator extends ForumFieldSortComparator {
   public ForumDocumentPreference preference = null;

   public ForumDocumentComparator(ForumDocumentPreference preference) {
      super(preference.getSortList(), 22);
      this.preference = preference;
   }

   @Override
   public FieldDataProvider getProvider(Object object) {
      return ((ForumTreeNode)object).file;
   }

   @Override
   public long getSortValue(Object object) {
      return ((ForumTreeNode)object).file.getFileId();
   }
}
