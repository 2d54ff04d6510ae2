/*
 * Menu action whose text comes from two keys in its own bundle, shown with a menu icon. It starts
 * disabled and is tied to an optional focus owner provider.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;

import java.util.ResourceBundle;

public class ScrollIntoViewAction extends ExtAction {
   public ScrollIntoViewAction(FocusOwnerProvider ownerProvider)  {
      super(resourceBundle,
            "Scroll_into_View",
            "Scroll_view_such",
            ImageUtil.loadMenuIcon("scrollintoview.png"),
            null);
      setDefaultEnabled(false);
      setFocusOwnerProvider(ownerProvider);
   }
   
   public ScrollIntoViewAction() {
      this(null);
   }

   /**
    * Static, so it exists before either constructor passes it to super, even though it is declared
    * below them.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.ScrollIntoViewAction");
}
