package com.selsaza.psnext.framework;

import static org.junit.Assert.*;

import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JMenuItem;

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
    static final long DAY = 86400000L;
    Sandbox sandbox;
    SampleTask fields;
    List<Task> rows = new ArrayList<Task>();

    @Before
    public void setUp() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        String[] names = { "B", "C", "A", "D" };
        long[] days = { 2, 1, 2, 3 };
        for (int i = 0; i < names.length; i++)
        {
            Task t = new Task(sandbox, project);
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
        Collections.sort(rows, sorts);
        assertEquals("DABC", names());

        // grouped by duration (ascending), then by name descending within a group
        sorts.setSort(fields.nameField, false, false, sandbox);
        sorts.addSort(fields.durationField, true, true, sandbox);
        Collections.sort(rows, sorts);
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
        assertEquals("BD", kept.toString());

        // a text that is no yes/no condition is refused, and the filter keeps what it had
        assertFalse(filter.parseFilterText(sandbox, fields, "Duration * 2"));
        assertFalse(filter.parseFilterText(sandbox, fields, "Name !="));
        assertTrue(filter.evaluate(sandbox, rows.get(0)));
    }

    @Test
    public void aColumnSortedDescendingOffersToChangeItsDirection()
    {
        FieldSortObjectList sorts = new FieldSortObjectList(2);
        sorts.addSort(fields.durationField, false, false, sandbox);
        HashMap<Integer, FieldSortObjectList> lists = new HashMap<Integer, FieldSortObjectList>();
        lists.put(fields.durationField.getProviderId(), sorts);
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
        assertTrue(items.toString(), items.contains(FieldSortMenuAugmentor.bundle.getString("Change_sort_direction")));
    }
}
