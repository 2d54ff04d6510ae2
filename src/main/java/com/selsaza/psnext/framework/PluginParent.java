package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;

/**
 * A plugin that can have children should implement this interface.
 *
 */
public interface PluginParent
        extends ExtActionDelegator
{

        /**
         * Get this parents name.
         */
        public String getName3();

        /**
         * Lets the given plugin action serve this parent's action of that id.
         */
        public default void registerAction(Integer id, ExtAction action) {
                attachAction(id, action);
        }

        /**
         * Ends the service registered by registerAction for that id.
         */
        public default void unregisterAction(Integer id, ExtAction action) {
                detachAction(id, action);
        }

        /** The parent's own hook for registerAction (a docked component serves it). */
        public void attachAction(Integer id, ExtAction action);

        /** The parent's own hook for unregisterAction. */
        public void detachAction(Integer id, ExtAction action);


   }
