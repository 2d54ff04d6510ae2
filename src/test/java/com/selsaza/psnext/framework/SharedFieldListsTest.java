package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldListProviderList;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The shared field lists (field sets, pick lists, alias maps, icon maps, ACLs) the sandbox answers
 * after the administrator's log-in are those of its field list providers: the lists Setup > Define
 * Fields > Properties edits (editFieldProperties) and the page's Save gives ids and writes.
 */
public class SharedFieldListsTest {

    @Test
    public void sharedFieldListsAreThoseOfTheFieldListProvidersAndKeptWithTheFields() throws Throwable {
        LoggedInClient admin = LoggedInClient.start("sharedfieldlists");
        Sandbox sandbox = admin.sandbox;

        FieldListProviderList lists = sandbox.getSharedFieldLists();
        // the Properties dialog's tabs are titled by the lists, on a new domain's lists too
        assertEquals("Pick Lists", lists.getPickLists().toString());
        assertEquals("Alias Maps", lists.getAliasMaps().toString());
        assertSame(lists, sandbox.getTagSetup().providerList);
        assertSame(lists.getPickLists(), sandbox.getPickLists());
        assertSame(lists.getAliasMaps(), sandbox.getAliasMaps());
        assertSame(lists.getFieldACLs(), sandbox.getFieldACLs());
        assertSame(lists.getFieldSets(), sandbox.getFieldSets());
        assertSame(lists.getStatusIconMaps(), sandbox.getStatusIconMaps());
        assertSame(lists.getStatusIconMaps(), sandbox.getColorings());
        assertSame(lists.getStatusIconMaps(), sandbox.getStatusIconMapList());

        // in edit mode (the fields' lock) a new pick list (the dialog's New) asks the alias maps for
        // the global one; the page's Save writes the lists with the field definitions and a new
        // log-in reads them back
        Util.setClientMode(true);
        sandbox.acquireLock(262144L);
        assertNotNull(sandbox.getAliasMaps().getGlobalAlias());
        NamedPickList priority = new NamedPickList("Priority");
        sandbox.getPickLists().add(priority);
        assertTrue(lists.getPickLists().contains(priority));
        sandbox.getPickLists().add(new NamedPickList("Size"));
        sandbox.save(true);
        Util.setClientMode(false);
        admin.logInAgain();
        assertEquals("[Priority, Size]", new ArrayList<Object>(admin.sandbox.getPickLists()).toString());
        assertSame(admin.sandbox.getSharedFieldLists().getPickLists(), admin.sandbox.getPickLists());
    }
}
