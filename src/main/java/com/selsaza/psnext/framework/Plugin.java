package com.selsaza.psnext.framework;

/**
 * Implemented by all plug-ins.
 *
 */
public interface Plugin
{

        /**
         * Convenience init method to be called first thing after loading.
         */
        public void init();


        /**
         * Will the plugin really run if loaded??
         */
        public boolean isEnabled3();


        /**
         * Starts the plugin.
         */
        void start();

        /**
         * Indicates whether the plugin is active or not.
         */
        public boolean isActive();


        /**
         * Stops the plugin.
         */
        public void stop();


        /**
         * Unloads the plugin.  This method is called prior to the plugin actually
         * being unloaded and can be used to perform cleanup/finalize work before
         * unloading.
         */
        public void unload();

    }
