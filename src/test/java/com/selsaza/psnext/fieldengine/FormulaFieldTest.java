package com.selsaza.psnext.fieldengine;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Formula fields of tasks, as setup's field definitions make them: a new formula field
 * (FieldDefinitionGrid.createFormulaField), its text parsed against the task fields
 * (ExpressionEditPanel.validateFormula) and evaluated on a task; the formats a value is shown in
 * and read back from.
 */
public class FormulaFieldTest
{
    static final long DAY = 86400000L;
    Sandbox sandbox;
    SampleTask tasks;
    Task task;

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
        task = new Task(sandbox, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName("A");
        task.setDuration(2 * DAY);
        tasks = sandbox.getSampleTask();
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    /** FieldDefinitionGrid.createFormulaField, then the formula text parsed into it */
    ExpressionField formula(String text) throws Exception
    {
        ExpressionField field = new ExpressionField(sandbox, tasks.getFieldDataProviderId(), tasks.nextFieldId(),
                FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault());
        field.setDefaultText("Formula");
        field.parse(sandbox, tasks, text);
        return field;
    }

    FieldData value(String text) throws Exception
    {
        return formula(text).getData(sandbox, task, null);
    }

    @Test
    public void formulasOfTaskFieldsEvaluate() throws Exception
    {
        assertEquals(7, ((FieldIntegerData) value("1 + 2 * 3")).getIntegerValue());
        assertEquals(4, ((FieldIntegerData) value("7 - 2 - 1")).getIntegerValue());
        assertEquals(2.5, ((FieldDoubleData) value("10 / 4")).getDoubleValue(), 1e-9);
        assertEquals("Ax", value("Name + \"x\"").toString());
        assertEquals(4 * DAY, ((FieldDurationData) value("Duration * 2")).getDuration());
        assertEquals(4 * DAY, ((FieldDurationData) value("Duration + Duration")).getDuration());
        assertTrue(((FieldBooleanData) value("Duration > 1Day")).getValue());
        assertTrue(((FieldBooleanData) value("Name = \"A\" and 1 < 2")).getValue());
        assertFalse(((FieldBooleanData) value("Name = \"B\" or 2 < 1")).getValue());
        assertEquals("y", value("if(1 < 2, \"y\", \"n\")").toString());
        assertEquals(4, ((FieldIntegerData) value("abs(2 - 5) + 1")).getIntegerValue());
        assertEquals(2 * DAY, ((FieldDurationData) value("sum(Duration)")).getDuration());
        // the text of the formula reads back as it was written
        assertEquals("Duration * 2", formula("Duration * 2").getExpressionText(sandbox));
    }

    /** Every operator field of a formula checks its operands; a failed check throws in API mode. */
    @Test
    public void formulasValidateWithTheirOperands() throws Exception
    {
        Util.setApiMode(true);
        Util.setDebugMode(true);
        try
        {
            for (String text : new String[] { "Duration + Duration", "abs(2 - 5) + 1", "avg(2)",
                    "Name = \"A\" and 1 < 2" })
                assertTrue(text, formula(text).validate(sandbox));
        }
        finally
        {
            Util.setApiMode(false);
            Util.setDebugMode(false);
        }
        assertEquals(3, ((FieldIntegerData) value("+3")).getIntegerValue());
    }

    /** A duration compared with a plain number (a filter row's value "2") is refused, naming the operator and both types. */
    @Test
    public void aComparisonOfUnlikeTypesNamesBoth() throws Exception
    {
        Util.setApiMode(true);
        try
        {
            formula("Duration > 2").validate(sandbox);
            fail("validated");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().endsWith("do not match: Duration and Integer"));
        }
        finally
        {
            Util.setApiMode(false);
        }
    }

    @Test
    public void invalidFormulasGiveTheParseError() throws Exception
    {
        String[][] cases = {
            { "1 +", "A value is missing" },
            { "Name + \"x\" 3", "Unknown text: 3" },
            { "(1 + 2 * 3", "A value is missing" },
        };
        for (String[] c : cases)
        {
            try
            {
                formula(c[0]);
                fail("parsed: " + c[0]);
            }
            catch (Exception e)
            {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
        // a failed parse keeps the formula it had
        ExpressionField field = formula("1 + 1");
        try
        {
            field.parse(sandbox, tasks, "1 +");
        }
        catch (Exception expected)
        {
        }
        assertEquals(2, ((FieldIntegerData) field.getData(sandbox, task, null)).getIntegerValue());
    }

    @Test
    public void valuesShowAndReadBackInTheirFormats() throws Exception
    {
        FieldData[] values = {
            new FieldIntegerData(sandbox, 42),
            new FieldDoubleData(sandbox, 3.25),
            tasks.durationField.getData(sandbox, task, null),
            new FieldCostData(sandbox, 12.5),
            new FieldBooleanData(sandbox, true),
        };
        for (FieldData data : values)
        {
            String text = data.formatWithDefault();
            FieldData back = (FieldData) data.clone();
            back.resetState();
            assertTrue(text, back.parsesFully(text, back.getEffectiveFormat()));
            assertTrue(text, back.isEqualTo(sandbox, data));
        }
        // 2 days of 24 hours are 6 working days of 8 hours
        assertEquals("6.00Day", tasks.durationField.getData(sandbox, task, null).formatWithDefault());
        // a time rule's limit as the rules display shows it in the timesheet's effort format: amount in that unit, per period
        FieldWorkLimitData limit = new FieldWorkLimitData(new FieldWorkLimitSandbox(), 8, TimeScale.hour, TimeScale.day, 1);
        assertEquals("8.0Hour/Day", limit.format(new FieldEffortData.effortFormat(TimeScale.hour, 1, true)));
    }

    /** Text, list and distribution functions take the arguments they read, optional ones included. */
    @Test
    public void functionsTakeTheArgumentsTheyRead() throws Exception
    {
        String[][] cases = { { "TextToUpper(Name)", "A" }, { "TextToLower(Name)", "a" }, { "TextLength(Name)", "1" },
                { "TextReverse(Name)", "A" }, { "TextReplacePattern(Name, \"A\", \"x\")", "x" },
                { "TextMid(Name, 0, 1)", "A" }, { "TextRFind(Name, \"A\", 0)", "0" }, { "SubList(Name, 0, 1)", "A" },
                { "Distr(Duration)", value("Duration").toString() }, { "DistrMax(Duration)", value("Duration").toString() } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], value(c[0]).toString());
        try
        {
            value("TextMid(Name)");
            fail("TextMid with one argument");
        }
        catch (Exception e)
        {
            assertEquals("Bad Num Arguments", e.getMessage());
        }
    }

    /** Aliases merged into a map (AliasMapList.insertItem) skip copy names other fields of the provider hold. */
    @Test
    public void aTakenAliasGetsTheNextFreeCopyName()
    {
        AliasMapList.AliasMap map = new AliasMapList.AliasMap("Mine");
        map.setText(new AliasMapList.FieldKey(5, 1), "Cost");
        String first = AliasMapList.uniqueAliasName(map, new AliasMapList.FieldKey(5, 2), "Cost");
        map.setText(new AliasMapList.FieldKey(5, 2), first);
        assertEquals(first.replace('1', '2'), AliasMapList.uniqueAliasName(map, new AliasMapList.FieldKey(5, 3), "Cost"));
    }

    /** The updater grid's type check (FieldUpdaterGrid) asks both ways and must leave the data as it was. */
    @Test
    public void askingWhetherDataIsAssignableKeepsItsValue()
    {
        FieldDoubleData target = new FieldDoubleData(sandbox, 5.0);
        assertTrue(target.isAssignableFrom(new FieldDoubleData(sandbox, 3.0)));
        assertEquals(5.0, target.getDoubleValue(), 0);
    }

    /** A parsed day ends at its end of day; a value set afterwards is taken as it is. */
    @Test
    public void aDateSetAfterAParseIsNotMovedToTheEndOfTheDay()
    {
        FieldDateData date = new FieldDateData(sandbox);
        date.parseDate("2026-03-02", new FieldDateData.PatternDateFormat("yyyy-MM-dd", "", false), true);
        assertTrue(date.getEndOfDay(null) > date.getLongValue());
        date.setDoubleValue(3 * DAY);
        assertEquals(3 * DAY, date.getEndOfDay(null));
    }

    /** A time typed with its seconds into a date and time field whose format shows none is read whole (3:30 PM matches 3:30:00 PM). */
    @Test
    public void aTimeTypedWithSecondsIsReadWhole()
    {
        FieldDateData.PatternDateFormat format = new FieldDateData.PatternDateFormat("yyyy-MM-dd", " h:mm a", 1);
        FieldDateData minutes = new FieldDateData(sandbox);
        assertEquals(18, minutes.parseDate("2026-03-02 3:30 PM", format, true));
        FieldDateData seconds = new FieldDateData(sandbox);
        assertEquals(21, seconds.parseDate("2026-03-02 3:30:45 PM", format, true));
        assertEquals(45000L, seconds.getLongValue() - minutes.getLongValue());
    }

    /** A duration of two and a half days written in the XML export's form reads back whole, fraction and scale code included. */
    @Test
    public void aDurationInTheXmlFormReadsBackWhole() throws Exception
    {
        FieldDurationData.XMLUnitlessEnFormat xml = new FieldDurationData.XMLUnitlessEnFormat(TimeScale.day);
        FieldDurationData duration = new FieldDurationData(sandbox, TimeScale.day.getTickLength() * 5 / 2, TimeScale.day);
        String text = duration.format2(xml);
        assertEquals("2.50d", text);
        FieldDurationData back = new FieldDurationData(sandbox);
        assertTrue(text, back.parsesFully(text, xml));
        assertEquals(duration.getDuration(), back.getDuration());
    }

    /** A rate of a week's effort written with the XML export's rate format reads back as the same rate. */
    @Test
    public void aRateInTheXmlFormReadsBackAsTheSameRate() throws Exception
    {
        FieldRateData.XMLUnitlessFormat xml = new FieldRateData.XMLUnitlessFormat(TimeScale.week);
        FieldRateData rate = new FieldRateData(sandbox, 0.5, TimeScale.day, TimeScale.week);
        FieldRateData back = new FieldRateData(sandbox, 0, TimeScale.day, TimeScale.week);
        back.parse2(rate.format2(xml), xml);
        assertEquals(rate.getRate(), back.getRate(), 1e-9);
    }

    /** A limit typed with a period count keeps it, and one typed without it over it is per one period again. */
    @Test
    public void aLimitTypedWithAPeriodCountKeepsIt()
    {
        FieldWorkLimitData limit = new FieldWorkLimitData(new FieldWorkLimitSandbox());
        assertEquals(6, limit.parse2("20h/2w", null));
        assertEquals(2, limit.getPeriodCount());
        assertEquals(4, limit.parse2("8h/d", null));
        assertEquals(1, limit.getPeriodCount());
    }

    /** A time with no value (Long.MIN_VALUE) sorts before a time of day. */
    @Test
    public void anEmptyTimeSortsFirst()
    {
        FieldTimeData empty = new FieldTimeData(sandbox, Long.MIN_VALUE);
        assertTrue(empty.compareValues(sandbox, new FieldTimeData(sandbox, 9 * 3600000L)) < 0);
    }

    /** TextMid with a length running past the end of the text gives the rest of the text. */
    @Test
    public void textMidWithTheLargestLengthGivesTheRest() throws Exception
    {
        assertEquals("bcd", value("TextMid(\"abcd\", 1, 2147483647)").toString());
    }

    /** A pick list made from more than 50 names (as the API and an import make one) finds each entry by its key. */
    @Test
    public void aLargePickListFindsItsEntriesByKey() throws Exception
    {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < 60; i++)
            names.add("Item" + i);
        NamedPickList list = new NamedPickList(names);
        assertEquals("Item42", ((EditablePickListEntry) list.getByKey("Item42")).getName());
    }
}
