/*
 * Opens the issue permissions dialog for the session's root organization while a second thread
 * watches for it and presses its Cancel button, then logs in again and checks what acquireLocks
 * answers for the freshly read root organization. The test thread calls onPermissionsClicked and
 * then joins the canceller, so the new log-in only happens after the cancel has been pressed or
 * the watch has run out.
 */
package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessDialogListener;
import com.selsaza.psnext.framework.OrgACLDialog;
import com.selsaza.psnext.framework.OrgACLInfoProvider;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Organization Permissions: the Entire Organization locked for the access dialog is free again
 * once the dialog is cancelled, so the next log-in opens it without a lock message.
 */
public class OrgPermissionsLockTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        // Skips the whole class when there is no display, because the dialog has to show for its
        // Cancel button to be found.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        admin = LoggedInClient.start("orgpermslock");
    }

    @AfterClass
    public static void clientModeOff() {
        // Resets client mode and clears the exclusive container once all tests of the class have
        // run.
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void cancelledPermissionsLeaveTheOrganizationFreeForTheNextLogIn() throws Throwable {
        Organization root = Util.getSession().getRootOrganization();
        LinkedNodeList selection = new LinkedNodeList();
        selection.add(root);
        OrgACLDialog dialog = new OrgACLDialog(root, CollaborationDataCache.resourceBundle, "Issue Permissions",
                new OrgACLInfoProvider() {
                    public AccessControlList getAccessControlList(Organization object) {
                        return object.getIssueAcl();
                    }

                    public AccessControlManager getAccessControlManager() {
                        return AccessControlManager.getOrganizationIssueManager();
                    }

                    public int getPermissionLevel() {
                        return 2;
                    }

                    public AccessDialogListener getAccessDialogListener(Organization object) {
                        return null;
                    }
                }, selection, true);
        // Polls up to 300 times, 100 ms apart (about 30 seconds), for a showing Dialog that holds
        // a button labelled Cancel. It presses the first one found once and stops; if none appears
        // it simply ends.
        Thread canceller = new Thread() {
            public void run() {
                for (int i = 0; i < 300; i++) {
                    for (Window window : Window.getWindows()) {
                        final AbstractButton cancel = findButton(window, "Cancel");
                        // Hidden windows and windows that are not dialogs are skipped, even when
                        // one of them holds a Cancel button.
                        if (window instanceof Dialog && window.isShowing() && cancel != null) {
                            // The click is queued on the event dispatch thread rather than made
                            // from this thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    cancel.doClick();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        canceller.start();
        dialog.onPermissionsClicked(null);
        // Waits for the canceller to finish before the new log-in.
        canceller.join();

        admin.logInAgain();
        assertEquals(0L, Util.getSession().getRootOrganization().acquireLocks());
    }

    /**
     * Searches the component tree depth first and returns the first AbstractButton whose text
     * equals the given text exactly, or null if there is none.
     */
    static AbstractButton findButton(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
            return (AbstractButton) component;
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton found = findButton(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
