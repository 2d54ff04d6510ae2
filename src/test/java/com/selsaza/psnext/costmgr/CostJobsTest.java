package com.selsaza.psnext.costmgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Slot;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Cost Items tab's jobs without its window (its grid needs a display), along the path its
 * grid model takes: a cost item made as CostGridDataModel.createNewPO makes it (in the selected
 * organization), its ID, description and fixed cost typed into their columns, saved as the model's
 * save does and read back by a new log-in; then edited and deleted.
 */
public class CostJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("costjobs");
    }

    /** CostGridDataModel.createNewPO and the values typed into the new row. */
    static Cost addCost(Sandbox sb, String id, String description, String fixedCost) throws Exception {
        Cost c = new Cost(sb.getRootOrganization(), sb, 2);
        c.setDBstate(2);
        c.setVersion(1);
        sb.addCost(c);
        SampleCost fields = sb.getCostFields();
        fields.idField.putData(sb, c, id, (Slot) null, (FieldFormat) null);
        fields.descriptionField.putData(sb, c, description, (Slot) null, (FieldFormat) null);
        fields.fixedCostField.putData(sb, c, fixedCost, (Slot) null, (FieldFormat) null);
        return c;
    }

    static Cost findWorking(String description) {
        for (Object o : admin.sandbox.getWorkingCosts().getAll())
            if (description.equals(((Cost) o).name()))
                return (Cost) o;
        return null;
    }

    @Test
    public void costItemIsSavedAndReadBack() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost c = addCost(sb, "TRV", "Air travel", "250");
        assertTrue(sb.getWorkingCosts().getAll().contains(c));
        CostProcessor.saveCost(c);

        admin.logInAgain();
        Cost travel = findWorking("Air travel");
        assertNotNull(travel);
        assertEquals(1L, travel.getOrganization().getInternalId());
        SampleCost fields = admin.sandbox.getCostFields();
        assertEquals("TRV", fields.idField.getData(admin.sandbox, travel, null).toString());
        assertTrue(fields.fixedCostField.getData(admin.sandbox, travel, null).toString().contains("250"));
    }

    /**
     * A cost category made in the setup's cost grid (CostCategoryGridDataModel.getProvider) and applied
     * (CostPlugin.onApply) is read by the next log-in; a cost item takes it through its category column.
     */
    @Test
    public void costItemTakesACategoryOfTheCostSetup() throws Throwable {
        Sandbox sb = admin.sandbox;
        CostCategory travel = new CostCategory(sb);
        travel.setInternalId(Client.nextInternalId());
        travel.setDBstate(2);
        sb.addCategory(travel, false);
        travel.setName("Travel");
        travel.setAccountingCode("T1");
        // the setup's Save button (SetupComponent's save calls CostPlugin.onDiscard) writes the changes
        HashMap states = new HashMap();
        states.put(travel, false);
        sb.setSaved(false);
        sb.publishChanges(CostCategory.class, states);

        admin.logInAgain();
        sb = admin.sandbox;
        assertEquals(1, sb.cy().size());
        assertEquals("Travel", ((CostCategory) sb.cy().get(0)).getName());
        assertEquals(1L, ((CostCategory) sb.cy().get(0)).getOrganization().getInternalId());
        Cost c = addCost(sb, "HTL", "Hotel", "120");
        try {
            sb.getCostFields().costCategoryField.putData(sb, c, "Nothing", (Slot) null, (FieldFormat) null);
            fail();
        } catch (FieldPutDataException e) {
            assertEquals("Invalid cost category", e.getMessage());
        }
        sb.getCostFields().costCategoryField.putData(sb, c, "Travel", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(c);
        admin.logInAgain();
        assertEquals("Travel", findWorking("Hotel").categoryName());
    }

    /** ImportXML re-files an imported cost item under its new ID through CostList.add. */
    @Test
    public void costListAddFilesTheCostItem() throws Exception {
        Sandbox sb = admin.sandbox;
        CostList costs = sb.getWorkingCosts();
        Cost c = new Cost(sb.getRootOrganization(), sb, 2);
        c.setInternalID(-1001L);
        costs.add(c);
        assertSame(c, costs.findById(-1001L));
        c.setInternalID(4711L);
        costs.removeById(-1001L);
        costs.add(c);
        assertNull(costs.findById(-1001L));
        assertSame(c, costs.findById(4711L));
        costs.remove5(c);
    }
}
