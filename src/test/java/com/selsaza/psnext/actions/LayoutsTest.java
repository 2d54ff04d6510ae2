package com.selsaza.psnext.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.sysadmin.SysAdmin;

import org.junit.Test;

/**
 * The layouts of a workspace (LayoutsAction): a layout captured from the Users tab as "Capture"
 * builds it, kept in the user's options and there again after a new log-in; chosen ("Apply"), it is
 * the tab's current layout; deleted ("Manage"), it is gone after the next log-in.
 */
public class LayoutsTest {

    static LayoutPreferenceList layouts(LoggedInClient admin) {
        return (LayoutPreferenceList) admin.sandbox.getViewPreferences().getPreferenceList(14, 512L);
    }

    @Test
    public void layoutIsSavedChosenAndDeleted() throws Exception {
        LoggedInClient admin = LoggedInClient.start("layouts");
        SysAdmin users = new SysAdmin();
        layouts(admin).addItem(users.buildLayoutItem("Wide", false));
        layouts(admin).addItem(users.buildLayoutItem("Narrow", false));
        admin.exit();
        admin.logInAgain();

        LayoutItem wide = (LayoutItem) layouts(admin).getByName("Wide");
        assertNotNull(wide);
        assertNotNull(layouts(admin).getByName("Narrow"));
        users = new SysAdmin();
        layouts(admin).applyItem(users, wide, false);
        assertSame(wide, layouts(admin).getCurrentLayout());
        assertSame(wide, admin.sandbox.getLayoutSelection().getCurrentLayout(512L));

        layouts(admin).removeItem(wide);
        admin.exit();
        admin.logInAgain();
        assertNull(layouts(admin).getByName("Wide"));
        assertEquals("Narrow", layouts(admin).getByName("Narrow").getName());
    }
}
