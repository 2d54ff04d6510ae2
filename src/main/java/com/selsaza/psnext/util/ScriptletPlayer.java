/*
 * Runs a script string through the engine registered under the name javascript and is meant to be
 * invoked on the Swing event thread; script errors are reported rather than thrown.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.api.Global;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.SwingUtilities;

/**
 * This runnable wraps a Javascript player so it
 * can always run under the Swing event dispatcher.
 */
public class ScriptletPlayer implements Runnable {

    public ScriptEngineManager engineManager;
    public ScriptEngine engine;
    public String script;

    public ScriptletPlayer(String script) {
        ClassLoader global = Global.class.getClassLoader();
        // The no-argument ScriptEngineManager finds engines through the thread's context class
        // loader, so that loader is first set to the one that loaded Global; it is not restored
        // afterwards.
        Thread.currentThread().setContextClassLoader(global);
        engineManager = new ScriptEngineManager();
        engine = engineManager.getEngineByName("javascript");
        this.script = script;
    }

    @Override
    public void run() {
        assert SwingUtilities.isEventDispatchThread() : "Not in the EDT";
        try {
            // with nashorn, load mozilla_compat.js for compatibility
            if (engine.getClass().getName().toLowerCase().contains("nashorn")) {
                engine.eval("load('nashorn:mozilla_compat.js');");
            }

            engine.eval(script);
        } catch (ScriptException se) {
            ErrorProcessing.reportWithContext(se, "Errors encountered during scriptlet playback");
        }
    }

}
