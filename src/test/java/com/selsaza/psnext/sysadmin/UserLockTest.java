package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.Session;
import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.util.Util;

import org.junit.Test;

/**
 * The administrator's first steps on a new domain, through the requests the users workspace sends
 * to UserProcessor and UserLicenseProcessor: the default administrator opens (locks) his own user,
 * the server reports his lock, he releases it, and the domain counts him under the super user role.
 */
public class UserLockTest {

    @Test
    public void administratorLocksAndUnlocksHisUser() throws Exception {
        Session session = new Session(SessionLoginTest.startServerWithTables("sysadminlock"));
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            User admin = Client.getUser();
            assertEquals("psnextadmin", admin.getLoginID());
            long personId = admin.getPersonID();
            assertFalse(UserProcessor.hasLocks(Util.getDBReqHeader(), Util.getSessionData(), personId));

            User locked = UserProcessor.lockUser(Util.getDBReqHeader(), Util.getSessionData(), admin);
            assertNotNull(locked);
            assertEquals(personId, locked.getPersonID());
            assertTrue(UserProcessor.hasLocks(Util.getDBReqHeader(), Util.getSessionData(), personId));
            assertEquals(1, UserProcessor.getLockedItems(Util.getDBReqHeader(), Util.getSessionData(), personId).size());

            UserProcessor.unlockUser(Util.getDBReqHeader(), Util.getSessionData(), personId);
            assertFalse(UserProcessor.hasLocks(Util.getDBReqHeader(), Util.getSessionData(), personId));

            assertEquals(1, UserLicenseProcessor.getNumUsersWithRole(Util.getSessionData(), Util.getDBReqHeader(), -1L));
        } finally {
            session.logout();
        }
    }
}
