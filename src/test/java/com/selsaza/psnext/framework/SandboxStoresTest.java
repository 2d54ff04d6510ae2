package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.util.HashMap;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lists and finders of a logged-in client's sandbox answer from where the sandbox holds its
 * objects: the cost setup (currencies, unit groups, cost categories) as the server keeps it, the
 * persons, the view preferences and the setup records, the current object by kind and id.
 */
public class SandboxStoresTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("sandboxstores");
    }

    @AfterClass
    public static void clear() {
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void costSetupIsKeptOnTheServerAndReadAgain() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        // the currencies: the preset formats, by code for the cost-per-unit values
        FieldCostData.costFormat dollars = (FieldCostData.costFormat) sandbox.getCostFormats().get(0);
        assertTrue(sandbox.getCurrencies().size() > 1);
        assertFalse(sandbox.formatsForCode(dollars.getStyle()).isEmpty());
        // the unit groups the domain's tables hold
        assertFalse(sandbox.getUnitGroups().isEmpty());
        UnitGroup group = (UnitGroup) sandbox.getUnitGroups().get(0);
        assertSame(group, sandbox.getUnitGroup(group.getInternalId()));

        // a new row of the cost categories grid
        CostCategory travel = new CostCategory(sandbox);
        travel.setInternalId(Client.nextInternalId());
        travel.setDBstate(2);
        travel.setName("Travel");
        sandbox.addCategory(travel, false);
        assertSame(travel, sandbox.getCostCategoryByName("Travel"));
        // the cost setup page's Apply
        HashMap<Object, Boolean> states = new HashMap<Object, Boolean>();
        states.put(travel, Boolean.FALSE);
        sandbox.setSaved(true);
        sandbox.flushCache();
        sandbox.publishChanges(CostCategory.class, states);

        admin.logInAgain();
        CostCategory read = admin.sandbox.getCostCategoryByName("Travel");
        assertNotNull(read);
        assertTrue(admin.sandbox.getCostItemCategories().contains(read));
        assertFalse(admin.sandbox.getUnitGroups().isEmpty());
    }

    @Test
    public void personsPreferencesAndCurrentObjects() throws Exception {
        Sandbox sandbox = admin.sandbox;
        long personId = admin.getUser().getPersonID();
        Person person = sandbox.findPerson(personId);
        assertNotNull(person);
        boolean listed = false;
        for (Iterator it = sandbox.personIterator(); it.hasNext();)
            listed |= it.next() == person;
        assertTrue(listed);

        assertTrue(sandbox.setCurrentById(10, personId, -1));
        assertSame(person, sandbox.getCurrentObject(10, 0L));
        assertFalse(sandbox.setCurrentById(1, 987654L, -1));

        // a preference of the view preferences' lists is the sandbox's own; another is not
        PreferenceItem held = null;
        for (Object list : sandbox.getViewPreferences().getAllLists())
            if (held == null && list instanceof PreferenceList && ((PreferenceList) list).iterator().hasNext())
                held = (PreferenceItem) ((PreferenceList) list).iterator().next();
        assertNotNull(held);
        assertTrue(sandbox.isRegistered((Object) held));
        assertFalse(sandbox.isRegistered((Object) held.getClass().newInstance()));
    }

    @Test
    public void fieldListsAndSetupRecords() {
        Sandbox sandbox = admin.sandbox;
        assertSame(sandbox.getSampleTask(), sandbox.getFieldListProvider2(2));
        assertSame(sandbox.getProviderFieldList(22), sandbox.getFieldListProvider(22));
        assertNotNull(sandbox.findField("Name"));
        assertSame(sandbox.getCustomCommands().getCommands(), sandbox.getUICommands());
        assertSame(sandbox.getParticipantSetup().getItemList(), sandbox.getSolutionBundles());
    }
}
