package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ProgressDialog;

import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Brings a client sandbox back in line with its database after the offline database was
 * synchronized with the online server (see OfflineClientSession.synchronizeWithOnline):
 * prepare() starts a synchronization, bind() names the sandbox it works on, and
 * reloadStartupData() reloads the sandbox's startup data (the data of every tab) once the
 * synchronized data is written.
 */
public class SandboxSynchronizer {
    private static final ResourceBundle bundle = ExtResourceBundle.forBaseName("client.Client");

    private Sandbox sandbox;

    /** Starts a synchronization: forgets the sandbox of an earlier one. */
    public void prepare() {
        sandbox = null;
    }

    /** Binds the sandbox this synchronization reloads. */
    public void bind(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Reloads the startup data of the bound sandbox: the data of every tab. Runs in the
     * synchronization's worker while the event thread waits for it, so the message is queued.
     */
    public void reloadStartupData(final ProgressDialog progressDialog) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressDialog.setMessage(bundle.getString("Reloading_startup_data"));
            }
        });
        sandbox.refresh(Sandbox.allTabFlags(), 0L, -1L, false, true, true);
    }
}
