package com.selsaza.psnext.costmgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.actions.RedoAction;
import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.framework.CalendarPanel;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UnitGrid;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleEditDialog;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.spreadsheet.FieldCostPerUnitSlotEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldUnitRateSlotEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.LockerGridCellEditor;
import com.selsaza.psnext.spreadsheet.SlotGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Assume;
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
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;
    /** the Cost Items tab's Save As XML / Open XML mask */
    static final long COST_ITEMS = 16614L;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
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

    /** Publish (CostGridDataModel's publish) of a saved working cost item: its published copy and it, saved under one publish number. */
    static void publish(Sandbox sb, Cost working) throws Throwable {
        // the publish runs in the client (its published save's server event is the server's)
        Util.setClientMode(true);
        long number = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), 4000, true);
        Cost published = new Cost(working, true);
        published.setDBstate(2);
        sb.registerCost(published);
        CostProcessor.saveCost(published, number);
        working.setDBstate(3);
        CostProcessor.saveCost(working, number);
        GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), number, true);
        Util.setClientMode(false);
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
        // a read-back item has a round unit, which an XML file of its project writes (Round To)
        assertEquals("ea", admin.sandbox.getXMLCostFields().getFieldByName("RoundTo").getValueString(admin.sandbox, travel));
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
        assertEquals(1, sb.getCostItemCategories().size());
        assertEquals("Travel", ((CostCategory) sb.getCostItemCategories().get(0)).getName());
        assertEquals(1L, ((CostCategory) sb.getCostItemCategories().get(0)).getOrganization().getInternalId());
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

    /** A unit group made with the setup's New (CostPlugin adds it to the sandbox, not to its change map) is written by Save and read by the next log-in */
    @Test
    public void aNewUnitGroupOfTheCostSetupIsKept() throws Throwable {
        Sandbox sb = admin.sandbox;
        DefaultUnitGroup weight = new DefaultUnitGroup(Client.generateId(1), "Weight");
        sb.addUnitGroup(weight, false);
        weight.setDBstate(2);
        sb.setSaved(false);
        sb.publishChanges(DefaultUnitGroup.class, new HashMap());

        admin.logInAgain();
        boolean found = false;
        for (Object g : admin.sandbox.getUnitGroups())
            found |= "Weight".equals(((UnitGroup) g).getName());
        assertTrue(found);
    }

    /** A factor typed in the empty last row of the unit group's grid (Cost setup) adds a unit with that factor */
    @Test
    public void aFactorTypedInTheUnitGridsEmptyRowAddsAUnit() throws Throwable {
        DefaultUnitGroup length = new DefaultUnitGroup(Client.generateId(1), "Length");
        UnitGrid grid = new UnitGrid(length);
        int units = length.getUnitCount();
        assertTrue(grid.setCellValue("1000", grid.getNumRows() - 1, 3));
        assertEquals(units + 1, length.getUnitCount());
        assertEquals(1000.0, length.getUnitAt(units).getBaseValue(), 0.0);
    }

    /**
     * The Cost Items tab's Category Code column shows the category's code with its organization
     * (Cost.CostCategoryCodeField's renderer), the form an XML import also matches as the
     * category's alias, not the category's stored tagged name.
     */
    @Test
    public void theCategoryCodeColumnShowsTheCodeWithItsOrganization() throws Throwable {
        final Sandbox sb = admin.sandbox;
        CostCategory meals = new CostCategory(sb);
        meals.setInternalId(Client.nextInternalId());
        sb.addCategory(meals, false);
        meals.setName("Meals");
        meals.setAccountingCode("M1");
        final Cost lunch = addCost(sb, "LUN", "Lunch", "12");
        sb.getCostFields().costCategoryField.putData(sb, lunch, "Meals", (Slot) null, (FieldFormat) null);
        Object cell = sb.getCostFields().costCategoryCodeField.getRenderer(new FieldCellRendererContainer() {
            public Sandbox getSandbox() { return sb; }
            public FieldDataProvider getFieldDataProvider() { return lunch; }
            public Field getField() { return sb.getCostFields().costCategoryCodeField; }
            public Slot getSlot() { return null; }
            public Object getValue() { return null; }
        });
        java.lang.reflect.Field delegate = GridCellComboBoxRenderer.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        assertEquals("M1[Entire Organization]", ((FieldGridSpecialTextRenderer) delegate.get(cell)).getStaticText());

        Cost dinner = addCost(sb, "DIN", "Dinner", "20");
        new Cost.XMLCostCategoryCodeField(sb).putData(sb, dinner, "M1[Entire Organization]", (Slot) null, (FieldFormat) null);
        assertSame(meals, dinner.category());
        sb.getWorkingCosts().remove5(lunch);
        sb.getWorkingCosts().remove5(dinner);
    }

    /**
     * Publish (CostGridDataModel's publish): the published copy is made from the working one and
     * both are saved under one publish number; a new log-in reads both, linked, and the working
     * copy shows no unpublished differences (its Unpublished column compares the two, their work
     * schedules among them).
     */
    @Test
    public void costItemIsPublished() throws Throwable {
        Sandbox sb = admin.sandbox;
        CostProcessor.saveCost(addCost(sb, "CAR", "Car rental", "80"));
        admin.logInAgain();
        sb = admin.sandbox;
        Cost car = findWorking("Car rental");
        assertTrue(car.hasUnpublishedDiffs());
        publish(sb, car);

        admin.logInAgain();
        car = findWorking("Car rental");
        assertNotNull(car.getOtherMe());
        assertTrue(((Cost) car.getOtherMe()).isPublished());
        assertSame(car.getOtherMe(), admin.sandbox.getPublishedCosts().findById(car.getInternalId()));
        assertFalse(car.hasUnpublishedDiffs());
    }

    /**
     * Publish's new published copy (Sandbox.registerCost) is bound to the sandbox and listed at once
     * among the published cost items (the planner's Assign dialog lists them), so the working row's
     * Unpublished column reads its twin without a new log-in.
     */
    @Test
    public void publishedCopyIsListedAtOnce() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost bus = addCost(sb, "BUS", "Bus", "15");
        Cost published = new Cost(bus, true);
        sb.registerCost(published);
        assertSame(sb, published.getSandbox());
        assertSame(published, sb.getPublishedCosts().findById(bus.getInternalId()));
        assertFalse(bus.hasUnpublishedDiffs());
    }

    /**
     * Cost Items > File > Open XML (ImportXML with the tab's mask) of a file Save As XML wrote of a
     * published cost item puts the file's values into the working item the tab shows and edits, as
     * the next log-in reads it; the published copy keeps its own.
     */
    @Test
    public void openXmlUpdatesTheWorkingCostItem() throws Throwable {
        CostProcessor.saveCost(addCost(admin.sandbox, "K-713A", "Kayak hire", "40"));
        admin.logInAgain();
        publish(admin.sandbox, findWorking("Kayak hire"));
        admin.logInAgain();
        File file = File.createTempFile("costs", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), COST_ITEMS).export(null, file.getPath(), COST_ITEMS);
        // the description typed again in the grid (its edit begins as OrganizedPOGridDataModel.beginEdit does) and saved
        Cost kayak = findWorking("Kayak hire");
        kayak.setDBstate(3);
        admin.sandbox.getCostFields().descriptionField.putData(admin.sandbox, kayak, "Canoe hire", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(kayak);

        admin.logInAgain();
        assertNotNull(findWorking("Canoe hire"));
        // the import locks the calendars as a running client does
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, COST_ITEMS);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), COST_ITEMS, null,
                admin.sandbox.getRootOrganization().getName(), false, null, false, false));
        Util.setClientMode(false);
        admin.logInAgain();
        kayak = findWorking("Kayak hire");
        assertNotNull(kayak);
        assertTrue(kayak.isDraft());
        assertNull(findWorking("Canoe hire"));
        assertEquals("Kayak hire", admin.sandbox.getPublishedCosts().findByCode("K-713A").name());
    }

    /**
     * Open XML of a file that names a cost item the tab does not hold adds it among the working
     * items under an ID of its own (the import's temporary one replaced), as the next log-in reads it.
     */
    @Test
    public void openXmlAddsANewCostItemUnderItsOwnId() throws Throwable {
        CostProcessor.saveCost(addCost(admin.sandbox, "K-713F", "Tarp sheet", "15"));
        admin.logInAgain();
        publish(admin.sandbox, findWorking("Tarp sheet"));
        admin.logInAgain();
        File file = File.createTempFile("costs", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), COST_ITEMS).export(null, file.getPath(), COST_ITEMS);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        Files.write(file.toPath(), xml.replace("K-713F", "K-713G").replace("Tarp sheet", "Tent pegs").getBytes("UTF-8"));

        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, COST_ITEMS);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), COST_ITEMS, null,
                admin.sandbox.getRootOrganization().getName(), false, null, false, false));
        Util.setClientMode(false);
        admin.logInAgain();
        Cost pegs = findWorking("Tent pegs");
        assertNotNull(pegs);
        assertTrue(pegs.getInternalId() > 0);
        assertEquals("K-713G", pegs.getCode());
    }

    /** Undoing the step that made a new row of the Cost Items grid (CostGridDataModel.addCost) takes the row away. */
    @Test
    public void undoingTheStepThatMadeARowTakesItAway() throws Throwable {
        final Sandbox sb = admin.sandbox;
        // the Cost Items view's model (its grid needs a display and is left out)
        final CostGridDataModel model = (CostGridDataModel) new CostDefinitionView(new CostMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        final Cost[] made = { new Cost(sb.getRootOrganization(), sb, 2) };
        EventQueue.invokeAndWait(() -> {
            sb.getUndoManager().beginOperation("Edit_Field", 101);
            model.addCost(made[0]);
            sb.getUndoManager().endOperation();
            sb.getUndoManager().undo();
        });
        assertFalse(sb.getWorkingCosts().getAll().contains(made[0]));
        assertFalse(model.getAllPOs().contains(made[0]));
    }

    /**
     * Undoing the step that made a row already saved takes the saved item away too (as the grid's
     * Delete does); Redo brings the row back under edit, and the Save button's save keeps it.
     */
    @Test
    public void undoingTheStepThatMadeASavedRowDeletesTheSavedItem() throws Throwable {
        final Sandbox sb = admin.sandbox;
        final CostGridDataModel model = (CostGridDataModel) new CostDefinitionView(new CostMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        final Cost made = new Cost(sb.getRootOrganization(), sb, 2);
        made.setDBstate(2);
        made.setVersion(1);
        EventQueue.invokeAndWait(() -> {
            sb.getUndoManager().beginOperation("Edit_Field", 101);
            model.addCost(made);
            sb.getUndoManager().endOperation();
        });
        sb.getCostFields().idField.putData(sb, made, "SCF", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(made);
        assertFalse(Cost.isUniqueId("SCF", made.getInternalId() + 1));
        EventQueue.invokeAndWait(() -> sb.getUndoManager().undo());
        assertFalse(model.getAllPOs().contains(made));
        assertTrue(Cost.isUniqueId("SCF", made.getInternalId() + 1));
        EventQueue.invokeAndWait(() -> sb.getUndoManager().redo());
        assertTrue(model.getAllPOs().contains(made));
        assertSame(made, model.getCurrentPO());
        model.save(model.getCurrentPO());
        admin.logInAgain();
        assertNotNull(admin.sandbox.getWorkingCosts().findById(made.getInternalId()));
    }

    /**
     * A rate typed into a saved row of the Cost Items grid, in its own undo step (as
     * FieldGridDataModel.setCellValue opens it), and saved when the selection moves on, is undone by
     * Edit > Undo: the row is the one under edit again and the Save button's save keeps its old rate.
     */
    @Test
    public void anUndoneRateOfASavedRowIsSaved() throws Throwable {
        final Sandbox sb = admin.sandbox;
        final CostGridDataModel model = (CostGridDataModel) new CostDefinitionView(new CostMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        Cost valve = addCost(sb, "VL-7", "Valve", "0");
        sb.getCostFields().rateCostField.putData(sb, valve, "3.85", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(valve);
        sb.getUndoManager().startUndoWithValue("Edit_Field", 101);
        sb.getCostFields().rateCostField.putData(sb, valve, "6.00", (Slot) null, (FieldFormat) null);
        model.onCellPut(0, 0, valve, sb.getCostFields().rateCostField, false);
        sb.getUndoManager().endUndo();
        // the typed row is marked changed (onDataChanged) and saved as the selection moves on
        valve.setDBstate(3);
        CostProcessor.saveCost(valve);
        new UndoAction(sb).actionPerformed(null);
        assertEquals(3.85, valve.rateAt(sb.getEditDate()), 1e-9);
        assertSame(valve, model.getCurrentPO());
        model.save(model.getCurrentPO());
        admin.logInAgain();
        assertEquals(3.85, findWorking("Valve").rateAt(admin.sandbox.getEditDate()), 1e-9);
    }

    /**
     * A cost item read back by a new log-in, its rate saved in an earlier session: a dated rate
     * added in the Rate Cost cell's "..." dialog (FieldCostPerUnitSlotEditDialog) and confirmed is
     * undone by Edit > Undo to the rate it had. Needs a display (Xvfb).
     */
    @Test
    public void undoingADatedRateOfAReadBackItemPutsBackItsRate() throws Throwable {
        Assume.assumeFalse(headless);
        Cost saved = addCost(admin.sandbox, "BR-2", "Brushes", "0");
        admin.sandbox.getCostFields().rateCostField.putData(admin.sandbox, saved, "5.10", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(saved);
        admin.logInAgain();
        final Sandbox sb = admin.sandbox;
        final Cost brushes = findWorking("Brushes");
        EventQueue.invokeAndWait(() -> {
            // what the cell's "..." button does: the dialog in one undo step, a new row dated from the
            // program's own date at 7.50, OK
            sb.getEditHistory().beginEdit("Edit_Named_Field", sb.getCostFields().rateCostField.getName(), 17);
            FieldCostPerUnitSlotEditDialog dlg = new FieldCostPerUnitSlotEditDialog(sb, brushes.rateIterator(),
                    brushes.getUnitGroup(), brushes.getUnit(), sb.getCostFields().rateCostField.getFormat());
            SlotGrid slotGrid = findSlotGrid(dlg.getContentPane());
            assertTrue(slotGrid.setCellValue(new FieldDateData(sb, sb.getEditDate()).toString(), 1, 0));
            assertTrue(slotGrid.setCellValue("7.50", 1, 1));
            dlg.getRootPane().getDefaultButton().doClick();
            assertTrue(dlg.getFieldData());
            ExtUndoManager.getInstance().endUndo();
        });
        assertEquals(7.50, brushes.rateAt(sb.getEditDate()), 1e-9);
        EventQueue.invokeAndWait(() -> new UndoAction(sb).actionPerformed(null));
        assertEquals(5.10, brushes.rateAt(sb.getEditDate()), 1e-9);
    }

    /**
     * A saved cost item read back by a new log-in: a dated availability added in the Availability
     * cell's "..." dialog (FieldUnitRateSlotEditDialog) and confirmed is undone by Edit > Undo to the
     * availability it had, the added slot with it. Needs a display (Xvfb).
     */
    @Test
    public void undoingADatedAvailabilityOfAReadBackItemPutsBackItsAvailability() throws Throwable {
        Assume.assumeFalse(headless);
        CostProcessor.saveCost(addCost(admin.sandbox, "FL-6", "Filters", "0"));
        admin.logInAgain();
        final Sandbox sb = admin.sandbox;
        final Cost filters = findWorking("Filters");
        final double before = filters.availAt(sb.getEditDate());
        final Cost.AvailRateField avail = sb.getCostFields().availRateField;
        EventQueue.invokeAndWait(() -> {
            sb.getEditHistory().beginEdit("Edit_Named_Field", avail.getName(), 17);
            FieldUnitRateSlotEditDialog dlg = new FieldUnitRateSlotEditDialog(sb, filters.getAssignmentIterator(),
                    filters.getUnitGroup(), filters.getUnit(), filters.timeScale(), avail.getFormat());
            SlotGrid slotGrid = findSlotGrid(dlg.getContentPane());
            assertTrue(slotGrid.setCellValue(new FieldDateData(sb, sb.getEditDate()).toString(), 1, 0));
            assertTrue(slotGrid.setCellValue("3", 1, 1));
            findButton(dlg.getContentPane(), FieldUnitRateSlotEditDialog.bundle.getString("OKBtn")).doClick();
            assertTrue(dlg.getFieldData());
            ExtUndoManager.getInstance().endUndo();
        });
        assertNotEquals(before, filters.availAt(sb.getEditDate()), 1e-9);
        EventQueue.invokeAndWait(() -> new UndoAction(sb).actionPerformed(null));
        assertEquals(before, filters.availAt(sb.getEditDate()), 1e-9);
    }

    private static SlotGrid findSlotGrid(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof SlotGrid)
                return (SlotGrid) child;
            if (child instanceof Container && findSlotGrid((Container) child) != null)
                return findSlotGrid((Container) child);
        }
        return null;
    }

    /** The cost item status panel names the cost item selected in the grid (the sandbox's current one). */
    @Test
    public void statusPanelShowsTheSelectedCostItem() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost c = addCost(sb, "TAX", "Taxi", "30");
        CostItemStatusPanel panel = new CostItemStatusPanel(sb);
        sb.setCurrentObject(c.getFieldDataProviderId(), c);
        panel.onMessage(this, 108);
        assertEquals(c.getDisplayName(), panel.getValue());
        assertTrue(panel.getValue().contains("Taxi"));
        sb.setCurrentObject(c.getFieldDataProviderId(), null);
        panel.onMessage(this, 108);
        assertEquals(" ", panel.getValue());
        sb.getWorkingCosts().remove5(c);
    }

    /** The grid's Save (no publish number) stores the item under a generation number of its own, which the next log-in reads. */
    @Test
    public void anItemSavedWithoutAPublishNumberHasAGenerationNumber() throws Throwable {
        CostProcessor.saveCost(addCost(admin.sandbox, "TP-7", "Tape", "4"));
        admin.logInAgain();
        assertTrue(findWorking("Tape").groupId() > 0);
    }

    /**
     * Publish (CostGridDataModel's publish) first locks the selected items: an item deleted meanwhile
     * (by another user) comes back missing from the answer, which the publish names, instead of
     * failing the whole lock request.
     */
    @Test
    public void lockingAnItemDeletedMeanwhileAnswersWithoutIt() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost gloves = addCost(sb, "GL-6", "Gloves", "15");
        Cost masks = addCost(sb, "MK-2", "Masks", "9");
        CostProcessor.saveCost(gloves);
        CostProcessor.saveCost(masks);
        LinkedNodeList<Long> deleted = new LinkedNodeList<Long>();
        deleted.add(masks.getInternalId());
        CostProcessor.purgeCosts(Client.getConnection(), Client.getSessionData(), deleted);
        LinkedNodeList<Cost> selected = new LinkedNodeList<Cost>();
        selected.add(gloves);
        selected.add(masks);
        Util.setClientMode(true);
        HashMap result;
        try {
            result = CostProcessor.lockCosts(Client.getConnection(), Client.getSessionData(), selected, sb);
        } finally {
            Util.setClientMode(false);
        }
        assertTrue(result.containsKey(gloves.getInternalId()));
        assertFalse(result.containsKey(masks.getInternalId()));
        sb.getWorkingCosts().remove5(gloves);
        sb.getWorkingCosts().remove5(masks);
    }

    /** The Rate Cost column sorts the items by their rate of today; a rate dated far ahead (from the year 3000) does not count. */
    @Test
    public void theRateColumnSortsByTodaysRate() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost pads = addCost(sb, "PD-3", "Pads", "0");
        Cost rags = addCost(sb, "RG-4", "Rags", "0");
        Cost.RateCostField rate = sb.getCostFields().rateCostField;
        rate.putData(sb, pads, "10", (Slot) null, (FieldFormat) null);
        rate.putData(sb, rags, "30", (Slot) null, (FieldFormat) null);
        // a dated rate, as the Rate Cost "..." dialog adds one
        long y3000 = new GregorianCalendar(3000, Calendar.JANUARY, 1).getTimeInMillis();
        rate.putData(sb, pads, "50", new DatedDoubleSlot(y3000, Long.MAX_VALUE, 50.0), (FieldFormat) null);
        assertEquals(50.0, pads.rateAt(y3000), 1e-9);
        assertTrue(rate.compare(pads, true, rags) < 0);
        sb.getWorkingCosts().remove5(pads);
        sb.getWorkingCosts().remove5(rags);
    }

    /**
     * The Cost Items tab's Next Cost Item (CostItemStatusPanel.NextAction) steps from the selected
     * row, a draft, to the next draft by description.
     */
    @Test
    public void nextCostItemStepsToTheNextRowOfTheCostItemsTab() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost first = addCost(sb, "AAA", "Aaa item", "10");
        Cost second = addCost(sb, "AAB", "Aab item", "20");
        DockableComponent tab = new DockableComponent(2L, false) {
            public String getName3() { return "Cost Items"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        sb.setCurrentObject(first.getFieldDataProviderId(), first);
        assertTrue(CostItemStatusPanel.selectAdjacentCost(sb, tab, new CostItemStatusPanel.DescriptionComparator(true), 0L));
        assertSame(second, sb.getCurrentCost());
        sb.getWorkingCosts().remove5(first);
        sb.getWorkingCosts().remove5(second);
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

    /**
     * A typed ID is checked against the stored cost items (Cost.isUniqueId reads them over a remote
     * BLOB select, as the project and folder loads do): the ID of a saved item is taken by it only,
     * and the records are read with no failed internal check.
     */
    @Test
    public void costItemIdIsCheckedAgainstTheStoredItems() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost crane = addCost(sb, "CRN", "Crane", "1500");
        CostProcessor.saveCost(crane);
        final StringBuilder checks = new StringBuilder();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                checks.append(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(ErrorProcessing.class);
        logger.addAppender(appender);
        try {
            assertFalse(Cost.isUniqueId("CRN", crane.getInternalId() + 1));
            assertTrue(Cost.isUniqueId("CRN", crane.getInternalId()));
        } finally {
            logger.removeAppender(appender);
        }
        assertFalse(checks.toString(), checks.toString().contains("appendLargeContent"));
    }

    /**
     * The currency chosen in Tools > Options (Global Options, Default Currency Format) is the one the
     * Fixed Cost column shows and takes: 80 typed with the column's format (as FieldGridDataModel's
     * setValueAt passes it) is 80 euros, kept in the base currency.
     */
    @Test
    public void amountIsTypedInTheCurrencyOfTheUsersOptions() throws Throwable {
        Sandbox sb = admin.sandbox;
        GlobalUserOptions options = sb.getUserOptions().getGlobalUserOptions();
        options.setCostFormat(sb.findCostFormat("FR", null));
        Cost c = addCost(sb, "FRY", "Ferry", "1");
        try {
            Cost.FixedCostField fixed = sb.getCostFields().fixedCostField;
            assertEquals("FR", ((FieldCostData.costFormat) fixed.getDefaultFormat()).currencyCode);
            fixed.putData(sb, c, "80", (Slot) null, fixed.getDefaultFormat());
            assertEquals(80.0, c.fixedCost().valueIn("FR"), 1e-6);
            assertEquals("", c.fixedCost().getCurrencyCode());
        } finally {
            options.setCostFormat(null);
            sb.getWorkingCosts().remove5(c);
        }
    }

    /**
     * A rate typed fast into a cost item's Rate Cost cell (as xdotool types: the first key starts the
     * cell's editor, the one with the "..." button, and the next keys wait for its text to take the
     * focus) is kept whole. Starting the edit locks the row, which lays the grid out again: that
     * layout must leave the open editor's panel in the grid, or the waiting keys are dropped.
     * Needs a display (Xvfb).
     */
    @Test
    public void aRateTypedFastIntoTheRateCostCellIsKeptWhole() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        Cost grease = addCost(sb, "GR-5", "Grease", "0");
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        OrganizedPOGrid grid = view.getGrid();
        view.registerListeners();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int row = view.getDataModel().getVisiblePOs().indexOf(grease);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != sb.getCostFields().rateCostField)
            col++;
        JFrame frame = new JFrame();
        try {
            final int r = row, c = col;
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(1200, 400);
                frame.setVisible(true);
                grid.selectCell(r, c);
                grid.getCellPane().requestFocus();
            });
            for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != grid.getCellPane(); i++)
                Thread.sleep(100);
            // the keys of "2.40" and Return, stamped 12 ms apart, all queued before the first one starts the editor
            long when = System.currentTimeMillis();
            for (char ch : "2.40\n".toCharArray()) {
                int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, when, 0, code, ch));
                if (ch != '\n')
                    post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_RELEASED, when += 12, 0, code, ch));
            }
            // Return ends the edit once the keys reach the editor's text
            for (int i = 0; i < 30 && (i < 3 || grid.getCurrentEditor() != null); i++) {
                Thread.sleep(100);
                EventQueue.invokeAndWait(() -> { });
            }
            assertEquals(2.40, grease.rateAt(sb.getEditDate()), 1e-9);
        } finally {
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
            sb.getWorkingCosts().remove5(grease);
        }
    }

    /**
     * The "..." of one cost item's Rate Cost cell, its "Time phased Costs Edit" dialog cancelled: the
     * edit of that cell is finished, so a rate then typed on the grid (after a click that does not
     * close an editor, e.g. on the empty area below the rows) lands in the row whose cell is selected,
     * not in the first item's editor left open. Needs a display (Xvfb).
     */
    @Test
    public void aRateTypedAfterTheRateDialogIsCancelledLandsInItsOwnRow() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        Cost lube = addCost(sb, "LB-2", "Lube", "0");
        Cost washers = addCost(sb, "WS-8", "Washers", "0");
        Cost.RateCostField rate = sb.getCostFields().rateCostField;
        rate.putData(sb, lube, "2.40", (Slot) null, (FieldFormat) null);
        rate.putData(sb, washers, "1.15", (Slot) null, (FieldFormat) null);
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        OrganizedPOGrid grid = view.getGrid();
        view.registerListeners();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int lubeRow = view.getDataModel().getVisiblePOs().indexOf(lube);
        int washersRow = view.getDataModel().getVisiblePOs().indexOf(washers);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != rate)
            col++;
        JFrame frame = new JFrame();
        try {
            final int c = col;
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(1200, 400);
                frame.setVisible(true);
                grid.selectCell(lubeRow, c);
                grid.editCellAt(lubeRow, c);
            });
            // the "..." button of LB-2's open editor; its dialog is cancelled once it shows
            AbstractButton dots = ((GridCellWithButtonEditor) ((LockerGridCellEditor) grid.getCurrentEditor()).getDelegate()).getButton();
            EventQueue.invokeLater(dots::doClick);
            String cancel = FieldCostPerUnitSlotEditDialog.resourceBundle.getString("CancelBtn");
            AbstractButton cancelButton = null;
            for (int i = 0; i < 50 && cancelButton == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof FieldCostPerUnitSlotEditDialog && w.isShowing())
                        cancelButton = findButton((Container) w, cancel);
            }
            assertNotNull(cancelButton);
            EventQueue.invokeAndWait(cancelButton::doClick);
            EventQueue.invokeAndWait(() -> { });
            assertNull("LB-2's editor is left open", grid.getCurrentEditor());
            EventQueue.invokeAndWait(() -> {
                grid.selectCell(washersRow, c);
                grid.getCellPane().requestFocus();
            });
            for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != grid.getCellPane(); i++)
                Thread.sleep(100);
            long when = System.currentTimeMillis();
            for (char ch : "3.85\n".toCharArray()) {
                int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, when, 0, code, ch));
                if (ch != '\n')
                    post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_RELEASED, when += 12, 0, code, ch));
            }
            for (int i = 0; i < 30 && (i < 3 || grid.getCurrentEditor() != null); i++) {
                Thread.sleep(100);
                EventQueue.invokeAndWait(() -> { });
            }
            assertEquals(3.85, washers.rateAt(sb.getEditDate()), 1e-9);
            assertEquals(2.40, lube.rateAt(sb.getEditDate()), 1e-9);
        } finally {
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
            sb.getWorkingCosts().remove5(lube);
            sb.getWorkingCosts().remove5(washers);
        }
    }

    /**
     * A saved cost item whose edit began (its row under edit, as the click on its Rate Cost "..." makes
     * it) and was given up: No on "Save changes to cost" when another tab is chosen
     * (OrganizedPOGridDataModel.confirmExit) reads it back from the server (reloadCurrentPO), and the
     * item stays in the Cost Items list, in its organization, with its rate.
     */
    @Test
    public void anItemReadBackByNoOnLeavingTheTabStaysListed() throws Throwable {
        final Sandbox sb = admin.sandbox;
        final CostGridDataModel model = (CostGridDataModel) new CostDefinitionView(new CostMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        Cost couplers = addCost(sb, "CP-5", "Couplers", "0");
        sb.getCostFields().rateCostField.putData(sb, couplers, "1.40", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(couplers);
        model.beginEdit(couplers);
        model.reloadCurrentPO();
        model.refresh(false);
        assertTrue(model.getAllPOs().contains(couplers));
        assertSame(sb.getRootOrganization(), couplers.getOrganization());
        assertEquals(1.40, couplers.rateAt(sb.getEditDate()), 1e-9);
    }

    /**
     * Two saved cost items: the "..." of one's Rate Cost cell, a dated rate added in its dialog and
     * OK, then a cell of the other row selected (the first is saved and released), then Edit > Undo:
     * the undone rate is what the Save button's save stores. Needs a display (Xvfb).
     */
    @Test
    public void anUndoneRateDialogOfARowLeftIsSaved() throws Throwable {
        Assume.assumeFalse(headless);
        Cost.RateCostField rate = admin.sandbox.getCostFields().rateCostField;
        for (String[] item : new String[][] { { "HS-5", "Hose", "2.75" }, { "CL-9", "Clamps", "0.90" } }) {
            Cost c = addCost(admin.sandbox, item[0], item[1], "0");
            rate.putData(admin.sandbox, c, item[2], (Slot) null, (FieldFormat) null);
            CostProcessor.saveCost(c);
        }
        admin.logInAgain();
        Sandbox sb = admin.sandbox;
        rate = sb.getCostFields().rateCostField;
        Cost hose = findWorking("Hose");
        Cost clamps = findWorking("Clamps");
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        OrganizedPOGrid grid = view.getGrid();
        view.registerListeners();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int hoseRow = view.getDataModel().getVisiblePOs().indexOf(hose);
        int clampsRow = view.getDataModel().getVisiblePOs().indexOf(clamps);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != rate)
            col++;
        JFrame frame = new JFrame();
        // the lock the edit takes is the client's (a stored item locked by this client's user)
        Util.setClientMode(true);
        try {
            final int c = col;
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(1200, 400);
                frame.setVisible(true);
                grid.selectCell(hoseRow, c);
                grid.editCellAt(hoseRow, c);
            });
            AbstractButton dots = ((GridCellWithButtonEditor) ((LockerGridCellEditor) grid.getCurrentEditor()).getDelegate()).getButton();
            EventQueue.invokeLater(dots::doClick);
            FieldCostPerUnitSlotEditDialog dialog = null;
            for (int i = 0; i < 50 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof FieldCostPerUnitSlotEditDialog && w.isShowing())
                        dialog = (FieldCostPerUnitSlotEditDialog) w;
            }
            assertNotNull(dialog);
            final FieldCostPerUnitSlotEditDialog dlg = dialog;
            EventQueue.invokeAndWait(() -> {
                SlotGrid slotGrid = findSlotGrid(dlg.getContentPane());
                assertTrue(slotGrid.setCellValue(new FieldDateData(sb, sb.getEditDate()).toString(), 1, 0));
                assertTrue(slotGrid.setCellValue("5.50", 1, 1));
                dlg.getRootPane().getDefaultButton().doClick();
            });
            EventQueue.invokeAndWait(() -> { });
            assertEquals(5.50, hose.rateAt(sb.getEditDate()), 1e-9);
            EventQueue.invokeAndWait(() -> grid.selectCell(clampsRow, c));
            EventQueue.invokeAndWait(() -> new UndoAction(sb).actionPerformed(null));
            assertEquals(2.75, hose.rateAt(sb.getEditDate()), 1e-9);
            // the Save button, enabled while a row is under edit
            EventQueue.invokeAndWait(() -> {
                if (view.getDataModel().hasCurrentPO())
                    view.getDataModel().endEdit();
            });
        } finally {
            Util.setClientMode(false);
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
        }
        admin.logInAgain();
        assertEquals(2.75, findWorking("Hose").rateAt(admin.sandbox.getEditDate()), 1e-9);
    }

    /**
     * A rate typed over a selection of all rows (Ctrl+A on the grid, as a user does to select a cell's
     * text before typing over it) goes to the cost item whose cell was current, not to the first row:
     * selecting all keeps the current cell. Needs a display (Xvfb).
     */
    @Test
    public void aRateTypedAfterSelectAllLandsInTheCurrentRow() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        Cost oil = addCost(sb, "OL-4", "Oil", "0");
        Cost nuts = addCost(sb, "NT-6", "Nuts", "0");
        Cost.RateCostField rate = sb.getCostFields().rateCostField;
        rate.putData(sb, oil, "2.40", (Slot) null, (FieldFormat) null);
        rate.putData(sb, nuts, "1.15", (Slot) null, (FieldFormat) null);
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        OrganizedPOGrid grid = view.getGrid();
        view.registerListeners();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int oilRow = view.getDataModel().getVisiblePOs().indexOf(oil);
        int nutsRow = view.getDataModel().getVisiblePOs().indexOf(nuts);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != rate)
            col++;
        JFrame frame = new JFrame();
        try {
            final int c = col;
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(1200, 400);
                frame.setVisible(true);
                grid.selectCell(Math.max(oilRow, nutsRow), c);
                grid.getCellPane().requestFocus();
            });
            for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != grid.getCellPane(); i++)
                Thread.sleep(100);
            long when = System.currentTimeMillis();
            post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, when, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a'));
            post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_RELEASED, when += 12, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a'));
            for (char ch : "3.85\n".toCharArray()) {
                int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, when, 0, code, ch));
                if (ch != '\n')
                    post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
                post(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_RELEASED, when += 12, 0, code, ch));
            }
            for (int i = 0; i < 30 && (i < 3 || grid.getCurrentEditor() != null); i++) {
                Thread.sleep(100);
                EventQueue.invokeAndWait(() -> { });
            }
            Cost last = oilRow > nutsRow ? oil : nuts, first = last == oil ? nuts : oil;
            assertEquals(3.85, last.rateAt(sb.getEditDate()), 1e-9);
            assertEquals(first == oil ? 2.40 : 1.15, first.rateAt(sb.getEditDate()), 1e-9);
        } finally {
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
            sb.getWorkingCosts().remove5(oil);
            sb.getWorkingCosts().remove5(nuts);
        }
    }

    /**
     * A saved cost item: the "..." of its Work Schedule cell opens the "Edit Calendar" dialog, and a
     * non-working day set there and confirmed is in the item and in what Save stores. Needs a
     * display (Xvfb).
     */
    @Test
    public void aWorkScheduleDialogConfirmedIsSaved() throws Throwable {
        Assume.assumeFalse(headless);
        CostProcessor.saveCost(addCost(admin.sandbox, "SF-3", "Scaffold", "0"));
        admin.logInAgain();
        Cost scaffold = findWorking("Scaffold");
        WorkSchedule before = (WorkSchedule) scaffold.getMergeWorkSchedule().getMergedSchedule().clone();
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        JFrame frame = new JFrame();
        Util.setClientMode(true);
        try {
            confirmANonWorkingDay(view, frame, scaffold);
            assertFalse(before.hasSameRanges(scaffold.getMergeWorkSchedule().getMergedSchedule()));
            EventQueue.invokeAndWait(() -> view.getDataModel().endEdit());
        } finally {
            Util.setClientMode(false);
            EventQueue.invokeAndWait(() -> {
                view.getGrid().cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
        }
        admin.logInAgain();
        assertFalse(before.hasSameRanges(findWorking("Scaffold").getMergeWorkSchedule().getMergedSchedule()));
    }

    /**
     * Two saved cost items: a non-working day set in one's Work Schedule "..." dialog and confirmed,
     * then a cell of the other row selected (the first is saved and released), then Edit > Undo: the
     * undone schedule is what Save stores. Needs a display (Xvfb).
     */
    @Test
    public void anUndoneWorkScheduleDialogOfARowLeftIsSaved() throws Throwable {
        Assume.assumeFalse(headless);
        CostProcessor.saveCost(addCost(admin.sandbox, "TR-2", "Trestle", "0"));
        CostProcessor.saveCost(addCost(admin.sandbox, "LD-7", "Ladder", "0"));
        admin.logInAgain();
        Sandbox sb = admin.sandbox;
        Cost trestle = findWorking("Trestle");
        WorkSchedule before = (WorkSchedule) trestle.getMergeWorkSchedule().getMergedSchedule().clone();
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        OrganizedPOGrid grid = view.getGrid();
        JFrame frame = new JFrame();
        Util.setClientMode(true);
        try {
            int col = confirmANonWorkingDay(view, frame, trestle);
            int ladderRow = view.getDataModel().getVisiblePOs().indexOf(findWorking("Ladder"));
            EventQueue.invokeAndWait(() -> grid.selectCell(ladderRow, col));
            EventQueue.invokeAndWait(() -> new UndoAction(sb).actionPerformed(null));
            assertTrue(before.hasSameRanges(trestle.getMergeWorkSchedule().getMergedSchedule()));
            EventQueue.invokeAndWait(() -> {
                if (view.getDataModel().hasCurrentPO())
                    view.getDataModel().endEdit();
            });
        } finally {
            Util.setClientMode(false);
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
        }
        admin.logInAgain();
        assertTrue("the undone schedule is not what Save stored",
                before.hasSameRanges(findWorking("Trestle").getMergeWorkSchedule().getMergedSchedule()));
    }

    /**
     * A saved cost item: a non-working day set in its Work Schedule "..." dialog and confirmed (the
     * focus in the cell's editor, then in the dialog), then the tool bar's Save pressed at once: Save
     * stores the day. Needs a display (Xvfb).
     */
    @Test
    public void theToolbarSaveAfterAWorkScheduleDialogStoresTheDay() throws Throwable {
        Assume.assumeFalse(headless);
        CostProcessor.saveCost(addCost(admin.sandbox, "SV-3", "Sieve", "0"));
        admin.logInAgain();
        Cost sieve = findWorking("Sieve");
        WorkSchedule before = (WorkSchedule) sieve.getMergeWorkSchedule().getMergedSchedule().clone();
        CostMgr mgr = new CostMgr();
        CostDefinitionView view = new CostDefinitionView(mgr);
        OrganizedPOGrid grid = view.getGrid();
        JFrame frame = new JFrame();
        Util.setClientMode(true);
        try {
            // the time tracking setup (its non-project items fill the dialog's lists), read as the client reads it at its start
            admin.sandbox.loadCategories(0x100L, 0L, 0, false);
            view.registerListeners();
            view.getDataModel().refresh(false);
            view.getDataModel().rebuildVisiblePOs();
            int row = view.getDataModel().getVisiblePOs().indexOf(sieve);
            int col = 0;
            while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != admin.sandbox.getCostFields().workScheduleField)
                col++;
            final int c = col;
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(1200, 400);
                frame.setVisible(true);
                grid.selectCell(row, c);
            });
            focus(grid.getTable());
            EventQueue.invokeAndWait(() -> grid.editCellAt(row, c));
            GridCellWithButtonEditor editor = (GridCellWithButtonEditor) ((LockerGridCellEditor) grid.getCurrentEditor()).getDelegate();
            EventQueue.invokeLater(editor.getButton()::doClick);
            WorkScheduleEditDialog dialog = null;
            for (int i = 0; i < 50 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof WorkScheduleEditDialog && w.isShowing())
                        dialog = (WorkScheduleEditDialog) w;
            }
            final WorkScheduleEditDialog dlg = dialog;
            focus(firstFocusable(dlg.editPanel));
            EventQueue.invokeAndWait(() -> {
                selectAWednesday(dlg);
                dlg.editPanel.applySlotsToSelection(new SlotLinkedList());
                dlg.okButton.doClick();
            });
            EventQueue.invokeAndWait(() -> { });
            ExtAction save = (ExtAction) mgr.itemMap.get(ExtActionIDs.SAVE);
            EventQueue.invokeAndWait(() -> {
                grid.stopCellEditing();
                save.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Save"));
            });
            assertFalse("the tool bar's Save saved nothing", view.getDataModel().hasCurrentPO());
        } finally {
            Util.setClientMode(false);
            EventQueue.invokeAndWait(() -> {
                grid.cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
        }
        admin.logInAgain();
        assertFalse(before.hasSameRanges(findWorking("Sieve").getMergeWorkSchedule().getMergedSchedule()));
    }

    /** Gives the component the focus, as a click in it does, and waits until it has it. */
    private static void focus(Component c) throws Throwable {
        EventQueue.invokeAndWait(c::requestFocus);
        for (int i = 0; i < 30 && !c.isFocusOwner(); i++)
            Thread.sleep(100);
        assertTrue("no focus in " + c, c.isFocusOwner());
    }

    /** The first focusable component in a container, depth first. */
    private static Component firstFocusable(Container c) {
        for (Component child : c.getComponents()) {
            if (child.isFocusable() && child.isShowing() && !(child instanceof Container && ((Container) child).getComponentCount() > 0))
                return child;
            if (child instanceof Container) {
                Component found = firstFocusable((Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * A saved cost item with a non-working day of its own (its Work Schedule "..." dialog): another
     * calendar picked in its Work combo clears the day, Edit > Undo brings back the calendar it had
     * with the day, Redo takes it away again. Needs a display (Xvfb).
     */
    @Test
    public void undoingAWorkCalendarPickBringsBackTheItemsOwnDays() throws Throwable {
        Assume.assumeFalse(headless);
        Util.setClientMode(true);
        try {
            admin.sandbox.getWorkScheduleList().insertSorted(new WorkSchedule(admin.sandbox.getTimeZone(), "Shift-B"));
            admin.sandbox.endWorkScheduleEdit(true);
        } finally {
            Util.setClientMode(false);
        }
        CostProcessor.saveCost(addCost(admin.sandbox, "PM-7", "Pump", "0"));
        admin.logInAgain();
        Sandbox sb = admin.sandbox;
        Cost pump = findWorking("Pump");
        CostDefinitionView view = new CostDefinitionView(new CostMgr());
        JFrame frame = new JFrame();
        Util.setClientMode(true);
        try {
            confirmANonWorkingDay(view, frame, pump);
            WorkSchedule ownDays = (WorkSchedule) pump.getMergeWorkSchedule().getMergedSchedule().clone();
            // the combo's pick in its own undo step, as FieldGridDataModel.setCellValue opens it
            sb.getUndoManager().startUndoWithValue("Edit_Field", 101);
            sb.getCostFields().workScheduleField.putData(sb, pump, "Shift-B", (Slot) null, (FieldFormat) null);
            sb.getUndoManager().endUndo();
            assertTrue(pump.getMergeWorkSchedule().getOverrideSchedule().isEmpty());
            EventQueue.invokeAndWait(() -> new UndoAction(sb).actionPerformed(null));
            assertEquals("default", pump.getWorkSchedule().getName());
            assertTrue("Undo lost the item's own days", ownDays.hasSameRanges(pump.getMergeWorkSchedule().getMergedSchedule()));
            EventQueue.invokeAndWait(() -> new RedoAction(sb).actionPerformed(null));
            assertEquals("Shift-B", pump.getMergeWorkSchedule().getBaseSchedule().getName());
            assertTrue(pump.getMergeWorkSchedule().getOverrideSchedule().isEmpty());
        } finally {
            Util.setClientMode(false);
            EventQueue.invokeAndWait(() -> {
                view.getGrid().cancelEditing();
                view.unregisterListeners();
                frame.dispose();
            });
        }
    }

    /**
     * Shows the view in the frame, clicks the "..." of the item's Work Schedule cell, makes the day
     * the dialog has selected a non-working one (its Work Day "Non Work") and confirms; answers the
     * column.
     */
    private static int confirmANonWorkingDay(CostDefinitionView view, JFrame frame, Cost item) throws Throwable {
        // the time tracking setup (its non-project items fill the dialog's lists), read as the client reads it at its start
        admin.sandbox.loadCategories(0x100L, 0L, 0, false);
        OrganizedPOGrid grid = view.getGrid();
        view.registerListeners();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int row = view.getDataModel().getVisiblePOs().indexOf(item);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != admin.sandbox.getCostFields().workScheduleField)
            col++;
        final int c = col;
        EventQueue.invokeAndWait(() -> {
            frame.getContentPane().add(view);
            frame.setSize(1200, 400);
            frame.setVisible(true);
            grid.selectCell(row, c);
            grid.editCellAt(row, c);
        });
        AbstractButton dots = ((GridCellWithButtonEditor) ((LockerGridCellEditor) grid.getCurrentEditor()).getDelegate()).getButton();
        EventQueue.invokeLater(dots::doClick);
        WorkScheduleEditDialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof WorkScheduleEditDialog && w.isShowing())
                    dialog = (WorkScheduleEditDialog) w;
        }
        assertNotNull("the Work Schedule \"...\" opened no dialog", dialog);
        final WorkScheduleEditDialog dlg = dialog;
        EventQueue.invokeAndWait(() -> {
            selectAWednesday(dlg);
            dlg.editPanel.applySlotsToSelection(new SlotLinkedList());
            dlg.okButton.doClick();
        });
        EventQueue.invokeAndWait(() -> { });
        return col;
    }

    /** A Wednesday of the dialog's month picked in its calendar, a working day whatever day today is. */
    private static void selectAWednesday(WorkScheduleEditDialog dlg) {
        CalendarPanel calendar = dlg.editPanel.calendarPanel;
        int col = 0;
        while (calendar.getWeekdayColumn(col) != 3)
            col++;
        calendar.getGrid().selectCell(calendar.getDayForCell(0, col) > 0 ? 0 : 1, col);
    }

    /** The first button in a container with the given text. */
    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = findButton((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private static void post(KeyEvent e) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }
}
