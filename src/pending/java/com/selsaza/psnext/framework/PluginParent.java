package com.selsaza.psnext.framework;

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


   }
