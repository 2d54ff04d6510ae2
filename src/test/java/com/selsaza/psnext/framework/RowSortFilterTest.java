/*
 * Tests that task rows sort, group and filter through sort lists, filter formulas, the grid's sort
 * menu, the filter list dialog and the filter-on-value action. setUp gives each test a fresh
 * exclusive container with access control off, and one project holding four tasks named B, C, A
 * and D that last 2, 1, 2 and 3 days. tearDown clears the container and turns access control back
 * on. The helpers kept and names join task names in the order of rows, so each assertion compares
 * a short string of letters.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.*;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.MenuBarPreferenceList;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.RacContractView;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Task rows sorted, grouped and filtered by their fields, as a view's sort dialog (a
 * FieldSortObjectList of the chosen fields) and filter dialog (a FilterField parsed from the
 * filter text, in the view's FilterList) do it.
 */
public class RowSortFilterTest
{
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000); durations are set as a count of days times
     * this.
     */
    static final long DAY = 86400000L;
    Sandbox sandbox;
    SampleTask fields;
    List<Task> rows = new ArrayList<Task>();

    @Before
    public void setUp() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        StaticContainer.getInstance().sandbox = sandbox = new Sandbox();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        // Names and days pair by index: B=2, C=1, A=2, D=3. B and A tie on duration, so a second
        // sort key decides their order.
        String[] names = { "B", "C", "A", "D" };
        long[] days = { 2, 1, 2, 3 };
        for (int i = 0; i < names.length; i++)
        {
            Task t = new Task(sandbox, project);
            // Each insertion must succeed before the task is initialized and named; rows keeps the
            // tasks in loop order, which is what the sorts reorder.
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
            t.initInserted();
            t.setName(names[i]);
            t.setDuration(days[i] * DAY);
            rows.add(t);
        }
        fields = sandbox.getSampleTask();
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    /**
     * Joins the names of the rows the filter accepts, in row order; for example, a filter Name =
     * "B" over B, C, A, D gives "B".
     */
    String kept(FilterField filter)
    {
        StringBuilder kept = new StringBuilder();
        for (Task t : rows)
            if (filter.evaluate(sandbox, t))
                kept.append(t.getName());
        return kept.toString();
    }

    /**
     * Depth-first search that checks a child's type before descending into it and returns the
     * first match, or null when the tree holds none.
     */
    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    String names()
    {
        StringBuilder s = new StringBuilder();
        for (Task t : rows)
            s.append(t.getName());
        return s.toString();
    }

    @Test
    public void rowsSortAndGroupByFields()
    {
        FieldSortObjectList sorts = new FieldSortObjectList(2);
        sorts.addSort(fields.durationField, false, false, sandbox);
        sorts.addSort(fields.nameField, true, false, sandbox);
        // Duration with false sorts it high to low: D (3 days), then A and B (2 days), then C (1
        // day). Name with true breaks the A/B tie low to high, which gives DABC.
        Collections.sort(rows, sorts);
        assertEquals("DABC", names());

        // grouped by duration (ascending), then by name descending within a group
        sorts.setSort(fields.nameField, false, false, sandbox);
        sorts.addSort(fields.durationField, true, true, sandbox);
        Collections.sort(rows, sorts);
        // C (1 day) comes first, then B and A (2 days) in descending name order, then D (3 days).
        assertEquals("CBAD", names());

        // sorted by no field: there is no primary sort field
        sorts.setSort(null, true, false, sandbox);
        assertNull(sorts.getField());
    }

    @Test
    public void rowsFilterByAFilterFormula()
    {
        FilterField filter = new FilterField(sandbox, fields.getFieldDataProviderId(), fields.nextFieldId(), 4,
                FieldDataOperator.getDefault());
        // a duration of 2 days of 24 hours is 6 working days
        assertTrue(filter.parseFilterText(sandbox, fields, "Duration >= 6Day and Name != \"A\""));
        FilterList filters = new FilterList();
        filters.add(filter);
        StringBuilder kept = new StringBuilder();
        for (Task t : rows)
            if (filters.evaluateAll(sandbox, t))
                kept.append(t.getName());
        // A 1-day task is 3 working days, so C fails the duration test, and A fails the name test,
        // leaving B and D in row order.
        assertEquals("BD", kept.toString());

        // a text that is no yes/no condition is refused, and the filter keeps what it had
        assertFalse(filter.parseFilterText(sandbox, fields, "Duration * 2"));
        assertFalse(filter.parseFilterText(sandbox, fields, "Name !="));
        // The refused texts leave the earlier condition in place, so rows.get(0) (B, 6 working
        // days, not "A") still passes.
        assertTrue(filter.evaluate(sandbox, rows.get(0)));
    }

    @Test
    public void aColumnSortedDescendingOffersToChangeItsDirection()
    {
        FieldSortObjectList sorts = new FieldSortObjectList(2);
        sorts.addSort(fields.durationField, false, false, sandbox);
        HashMap<Integer, FieldSortObjectList> lists = new HashMap<Integer, FieldSortObjectList>();
        lists.put(fields.durationField.getProviderId(), sorts);
        // clearSort is overridden to do nothing; the model finds the descending duration sort
        // through the map keyed by the field's provider id.
        GroupingFieldGridSortModel model = new GroupingFieldGridSortModel(sandbox, lists)
        {
            @Override
            public void clearSort()
            {
            }
        };
        GridPopupMenu menu = new GridPopupMenu(null, null, 0, 0);
        FieldSortMenuAugmentor.addSortMenuItems(null, model, fields.durationField, menu);
        List<String> items = new ArrayList<String>();
        for (Component c : menu.getComponents())
            if (c instanceof JMenuItem)
                items.add(((JMenuItem) c).getText());
        // The expected text is read from the augmentor's own bundle, so the check matches whatever
        // resource the bundle loads.
        assertTrue(items.toString(), items.contains(FieldSortMenuAugmentor.bundle.getString("Change_sort_direction")));
    }

    @Test
    public void aUserFilterEditedInTheFilterListKeepsItsNewConditions() throws Exception
    {
        FilterField filter = new FilterField(sandbox, fields.getFieldDataProviderId(), -1, 4, FieldDataOperator.getDefault());
        assertTrue(filter.parseFilterText(sandbox, fields, "Name = \"A\""));
        ArrayList users = new ArrayList(Collections.singletonList(filter));
        final FilterListDialog list = new FilterListDialog(users, new ArrayList(), fields, false, true, "Tasks", false);
        list.getList().setSelectedValue(filter, false);
        // editSelected is queued on the event thread, and the loop polls up to 150 times, 100 ms
        // apart, for a showing FilterEditDialog. If none appears, edit stays null and the next
        // step fails.
        SwingUtilities.invokeLater(() -> FilterListDialog.editSelected(list));
        FilterEditDialog edit = null;
        for (int i = 0; i < 150 && edit == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof FilterEditDialog && w.isShowing())
                    edit = (FilterEditDialog) w;
        final FilterEditDialog shown = edit;
        // invokeAndWait runs the tab switch, the new formula and the default button's click on the
        // event thread, and returns only after the click's handling has finished.
        SwingUtilities.invokeAndWait(() -> {
            // the user rewrites the conditions on the freehand tab and accepts
            FilterEditDialog.TabbedPanel tabs = find(shown.getContentPane(), FilterEditDialog.TabbedPanel.class);
            tabs.setSelectedComponent(tabs.expressionPanel);
            tabs.expressionPanel.setFormulaText("Name = \"B\"");
            shown.getRootPane().getDefaultButton().doClick();
        });
        list.dispose();
        // The list must still hold the very same FilterField object, now rewritten so that it
        // keeps only B.
        assertSame(filter, users.get(0));
        assertEquals("B", kept(filter));
    }

    @Test
    public void filteringOnACellValueWithQuotesMatchesThatValue()
    {
        // Filter on Value of a name cell holding quotes keeps the rows with that very name
        rows.get(2).setName("A \"x\"");
        // A one-cell grid whose only field is the task name field; it returns no providers, so the
        // listener works from the action's value alone.
        FieldGridDataModel model = new FieldGridDataModel(sandbox)
        {
            public FieldDataProvider getProvider(int row, int column, boolean create) { return null; }
            public void setProvider(int row, int column, FieldDataProvider provider) { }
            public Field getField(int row, int column, FieldDataProvider provider) { return fields.nameField; }
            public int getNumColumns() { return 1; }
            public int getNumRows() { return 1; }
            public Object getColumnHeaderValue(int col) { return "Name"; }
            public Object getRowHeaderValue(int row) { return "1"; }
            public HelpInfo getColumnHeaderHelpInfo(int col) { return null; }
        };
        OrganizedPOViewPreferenceItem view = new RacContractView.ViewPreference();
        // The action command carries the cell's value, and the listener adds one filter to the
        // view's filter list for it.
        new FilterOnValueListener(model, view, new MenuBarPreferenceList(), 0)
            .actionPerformed(new ActionEvent(this, 0, "A \"x\""));
        assertEquals(1, view.getFilters().size());
        // Of the four rows, only the renamed one matches, since the others are still B, C and D.
        assertEquals("A \"x\"", kept((FilterField) view.getFilters().get(0)));
    }
}
