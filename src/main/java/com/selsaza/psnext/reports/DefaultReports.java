/*
 * Builds the default report layouts and charts from a Sandbox's field sets, as static factories.
 * createReport maps a numeric format code to one of the layout builders, and createGraph sets up a
 * ReportGraph in two steps: first by report type, then by series type. Each layout builder nests
 * Lines and Blocks in the same way. A title line comes first, then a header line with a kind code,
 * then a Block with that same code holding the data line. Each deeper level repeats this shape one
 * column further right. The builders keep no state between calls, and each call builds a new tree.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.Vector;

public class DefaultReports
{

    /**
     * Every builder reads its title and none-report text from this bundle. The keys are looked up
     * at build time, so a missing key fails only when that report is built.
     */
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName ("reports.DefaultReports" /* NOI18N */);
    
    /**
     * The sandbox is ignored. Each call returns a new empty list, so callers can fill it without
     * affecting each other.
     */
    public static <T> LinkedNodeList<T> emptyList(Sandbox psnextSandbox) {
        return new LinkedNodeList<T>();
    }


    /**
     * Maps a format code to a builder: 10 and 12 give one nested level, 100 to 102 give two, 200
     * and 201 go deeper, and 0 gives a title only. Any other code, for example 11, falls out of
     * the switch and returns null, so callers must handle a null Block.
     */
    public static Block createReport (Sandbox psnextSandbox, int format)
    {
        switch(format) {
            case 10 :
                return taskFieldReport (psnextSandbox);
                
            case 12 :
                return projectFieldReport (psnextSandbox);
                
                // dual nesting reports
            case 100 :
                return taskDualFieldReport (psnextSandbox);
            case 101 :
                return projectDualFieldReport (psnextSandbox);
            case 102 :
                return projectTaskReport (psnextSandbox);

                // n layer reports
            case 200 :
                return threeLevelReport (psnextSandbox);
            case 201 :
                return combinedReport(psnextSandbox);
            case 0 :
            	// Code 0 uses the same one-cell shape as noneReport, but with the title text.
            	return textReport (psnextSandbox, bundle.getString ("_Title_"));
        }
        
        return null;
    }
    
    public static Block noneReport(Sandbox psnextSandbox) {
    	return textReport(psnextSandbox, bundle.getString ("NoneReportText"));
    }
    
    /**
     * Builds the smallest report: one Line of one Cell inside a Block with code 0. This is the
     * only root built here with a code other than 99. The title is passed to Cell as given.
     */
    public static Block textReport(Sandbox psnextSandbox, String title) {
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> ();
        cells.add(new Cell (title));
        l1.add(new Line (cells,0));

        return new Block (l1,0);
    }
    
    /**
     * Two independent switches run here. reportType sets the chart parameters, and type sets the
     * series, format and scale. A value that matches no case leaves that part as the ReportGraph
     * constructor made it, so createGraph(sb, 9, 99) returns a titled graph that gets no series
     * here.
     */
    public static ReportGraph createGraph(Sandbox psnextSandbox, int reportType, int type) {
        ReportGraph g = new ReportGraph(psnextSandbox, reportType, bundle.getString("_Title_"));
        
        switch(reportType) {
            case 0:
            case 1:
            case 2:
            case 3:
                g.chartParams.chartType = 1;
                g.chartParams.timeUnit = 3;
                g.chartParams.effortUnit = 3;
                g.chartParams.stacked = false;
                break;
                
            case 4:
            case 5:
                // Only types 4 and 5 turn the marker on and give it a value. All other types leave
                // showMarker and markerValue untouched.
                g.chartParams.chartType = 0;
                
                g.chartParams.timeUnit = 1;
                g.chartParams.effortUnit = 3;
                g.chartParams.stacked = true;
                g.chartParams.showMarker = true;
                g.chartParams.markerValue = 5;
                break;

            case 6:
                g.chartParams.chartType = 1;
                g.chartParams.timeUnit = 1;
                g.chartParams.effortUnit = 2;
                g.chartParams.stacked = true;
                break;
        }
        
        switch(type) {
            case 0 :
                // Type 0 plots summed total effort together with summed available effort. It is
                // the only type that sets a time scale (monthly), and it sets no object scale.
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getEffortFields().totalEffortField, false, Color.BLUE, null, FieldDataOperator.getSumOperator()));
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getEffortFields().availEffortField, true, Color.RED, null, FieldDataOperator.getSumOperator()));
                g.setTimeScale(TimeScale.month);
                // Effort types 0 to 3 share this day-based format. The cost types 11 to 13 set no
                // format at all.
                g.setFormat(new FieldEffortData.effortFormat(TimeScale.day, 2, true));
                break;

            case 1 : 
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getEffortFields().totalEffortField, false, Color.BLUE, null, FieldDataOperator.getSumOperator()));
                g.setFormat(new FieldEffortData.effortFormat(TimeScale.day, 2, true));
                // The setScale value is the kind of objects charted, the same code the report
                // lines below loop over: 2 tasks, 1 projects, 6 resources.
                g.setScale(2);
                break; 
                
            case 2 : 
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getTaskFields().effortField, false, Color.BLUE, null, FieldDataOperator.getSumOperator()));
                g.setFormat(new FieldEffortData.effortFormat(TimeScale.day, 2, true));
                g.setScale(1);
                break; 
                
            case 3 :
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getProjectFields().totalLaborEffortField, false, Color.BLUE, null, FieldDataOperator.getSumOperator()));
                g.setFormat(new FieldEffortData.effortFormat(TimeScale.day, 2, true));
                g.setScale(6);
                break; 

            case 11 :
                // Cost types 11 to 13 add one red series each. Types 12 and 13 use the shorter
                // SeriesParams constructor, which passes no explicit sum operator.
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getEffortFields().totalCostField, true, Color.RED, null, FieldDataOperator.getSumOperator()));
                g.setScale(2);
                break;

            case 12 :
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getTaskFields().costField, true, Color.RED));
                g.setScale(1);
                break;

            case 13 :
                g.addSeries(new ChartProvider.SeriesParams(psnextSandbox.getProjectFields().totalCostField, true, Color.RED));
                g.setScale(6);
                break;
           
        }
        
        return g;
    }
    
    /**
     * Single-level project report (code 1). The header line l is passed to the data line as its
     * parent, which ties the project rows to that header.
     */
    public static Block taskFieldReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        // l0 becomes the root list. The title line is built with the two-argument Line
        // constructor, which takes no parent line.
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : field name
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        // Wrapping the field in FieldNameField with a null pattern makes this cell show the
        // field's name, which comes from FieldNameField.fetchData, rather than a field value.
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        // The header line carries code 1, the project code, and this matches the Block(l1,1) that
        // holds the project rows.
        Line l = new Line (cells,1,null);
        l0.addLast2 (l);
        
        // left 2 : task Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        // The data cell takes the same name field directly, so its content comes from the field
        // itself and not from the field's name as in the header.
        cells2.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        l1.addLast2(new Line(cells2,0,l));

        l0.addLast2(new Block (l1,1));

        // Root code 99 is shared by every builder in this class except textReport.
        return new Block (l0,99);
    }

    /**
     * Same shape as taskFieldReport, but with resource fields and code 6 on both the header line
     * and the inner block.
     */
    public static Block projectFieldReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : field name
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getResourceFields().nameField,null)));
        Line l = new Line (cells,6,null);
        l0.addLast2 (l);
        
        // left 2 : project Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getResourceFields().nameField, false));
        l1.addLast2(new Line(cells2,0,l));

        l0.addLast2(new Block (l1,6));

        return new Block (l0,99);
    }

    /**
     * Two-level report with projects as the outer level and tasks nested under each project line.
     */
    public static Block taskDualFieldReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : task field
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        Line l = new Line(cells,1,null);
        l0.addLast2(l);
        
        // left 2 : task Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        // In the two-level builders the outer data line gets a null parent. The header l is not
        // passed anywhere; it is only added to l0.
        Line taskLine = new Line(cells2,0,null);
        l1.addLast2(taskLine);
        
        // left 1 internal
        // left 1 : field name
        cells2 = new Vector<Cell> (2);
        // The empty first cell moves the inner header one column to the right. Each deeper level
        // adds one more empty cell, which is why the third level starts with two.
        cells2.addElement(new Cell (""));
        cells2.addElement(new Cell (new FieldNameField(psnextSandbox.getTaskFields().nameField,null)));
        // The inner header has code 2 and takes taskLine, the outer data line, as its parent,
        // which nests it under that line.
        Line l3 = new Line(cells2,2,taskLine);
        l1.addLast2(l3);
        
        // left 2 : assignment Name
        LinkedNodeList<Object> lines1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getTaskFields().nameField, false));
        // The inner data line takes the inner header l3 as its parent, and the Block below uses
        // l3's code 2.
        lines1.addLast2(new Line(cells3,0,l3));
        // After this call l1 holds three entries in order: taskLine, the header l3, and this
        // nested Block.
        l1.addLast2(new Block (lines1,2));

        l0.addLast2(new Block(l1,1));

        return new Block (l0,99);
    }

    /**
     * Same as taskDualFieldReport, but the inner level shows resources with code 6.
     */
    public static Block projectDualFieldReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : task field
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        Line l = new Line(cells,1,null);
        l0.addLast2(l);
        
        // left 2 : task Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        Line taskLine = new Line(cells2,0,null);
        l1.addLast2(taskLine);
        
        // left 1 internal
        // left 1 : field name
        cells2 = new Vector<Cell> (2);
        cells2.addElement(new Cell (""));
        cells2.addElement(new Cell (new FieldNameField(psnextSandbox.getResourceFields().nameField,null)));
        // The only differences from taskDualFieldReport are resource fields and code 6 on the
        // inner header and its Block.
        Line l3 = new Line(cells2,6,taskLine);
        l1.addLast2(l3);
        
        // left 2 : project Name
        LinkedNodeList<Object> lines1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getResourceFields().nameField, false));
        lines1.addLast2(new Line(cells3,0,l3));
        l1.addLast2(new Block (lines1,6));

        l0.addLast2(new Block(l1,1));

        return new Block (l0,99);
    }


    /**
     * Resources outside, projects inside; the resource data line is tied to the project block it owns.
     */
    public static Block projectTaskReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : project field
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getResourceFields().nameField,null)));
        Line l = new Line(cells,6,null);
        l0.addLast2(l);
        
        // left 2 : project Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getResourceFields().nameField, false));
        Line projectLine = new Line(cells2,0,null);
        l1.addLast2(projectLine);
        
        // left 1 internal
        // left 1 : field name
        cells2 = new Vector<Cell> (2);
        cells2.addElement(new Cell (""));
        cells2.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        Line l3 = new Line(cells2,1,projectLine);
        l1.addLast2(l3);
        
        // left 2 : task Name
        LinkedNodeList<Object> lines1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        lines1.addLast2(new Line(cells3,0,l3));
        Block l4 = new Block (lines1,1);
        // attachToBlock is called only in projectTaskReport, threeLevelReport and combinedReport.
        // The two dual builders above leave their outer data lines unattached.
        projectLine.attachToBlock (l4);
        l1.addLast2(l4);

        l0.addLast2(new Block(l1,6));

        return new Block (l0,99);
    }

    /**
     * Three levels: project, then task, then two sibling blocks under each task, one for labor
     * assignments with code 5 and one for cost item assignments with code 12.
     */
    public static Block threeLevelReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : task field
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        Line l = new Line(cells,1,null);
        l0.addLast2(l);
        
        // left 2 : task Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        Line taskLine = new Line(cells2,0,null);
        l1.addLast2(taskLine);
        
        // left 1 internal
        // left 1 : field name
        cells2 = new Vector<Cell> (2);
        cells2.addElement(new Cell (""));
        cells2.addElement(new Cell (new FieldNameField(psnextSandbox.getTaskFields().nameField,null)));
        Line l3 = new Line(cells2,2,taskLine);
        l1.addLast2(l3);
        
        // left 2 : assignment Name
        LinkedNodeList<Object> lines1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getTaskFields().nameField, false));
        // assignmentLine is built without a parent argument, unlike the inner data lines of the
        // dual builders. Both sibling headers and data lines below take it as their parent.
        Line assignmentLine = new Line(cells3,0);
        lines1.addLast2(assignmentLine);
        
        // left 3 inner
        // left 1 : field name
        LinkedNodeList<Object> l5 = new LinkedNodeList<Object> ();
        // l6 and l7 start null and are reassigned further down. l6 is reused later for the
        // task-level block, so by the end it no longer refers to the code 5 block.
        Block l6 = null;
        Block l7 = null;
        cells = new Vector<Cell> (3);
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (""));
        // The effort header and the effort data cell use the same getField(3). Changing the index
        // in one place means changing it in the other as well.
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getEffortFields().getField (3),null)));
        Line lineA = new Line(cells,5,assignmentLine);
        lines1.addLast2(lineA);
        
        // left 2 : effort field
        cells = new Vector<Cell>(3) ;
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(psnextSandbox.getEffortFields().getField (3), false));
        // Here the data line takes assignmentLine as its parent, the same parent as its header
        // lineA. In the dual builders the data line's parent is the header itself.
        l5.addLast2(new Line(cells, 0, assignmentLine));
        l6 = new Block (l5, 5);
        // assignmentLine is attached twice: to l6 here and to l7 below. Both blocks and their
        // headers follow it in lines1.
        assignmentLine.attachToBlock (l6);
        lines1.addLast2(l6);  

        cells = new Vector<Cell> (3);
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getRateFields().getField (0),null)));
        Line lineB = new Line(cells,12,assignmentLine);
        lines1.addLast2(lineB);
        
        // left 2 : rate name
        l5 = new LinkedNodeList<Object>();
        cells = new Vector<Cell>(3) ;
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(psnextSandbox.getRateFields().getField (0), false));
        l5.addLast2(new Line(cells,0,assignmentLine));
        l7 = new Block (l5,12);
        assignmentLine.attachToBlock (l7);
        lines1.addLast2(l7);  
        
        // attach to parent
        l6 = new Block (lines1,2);
        taskLine.attachToBlock (l6);
        l6.formatInfo.grouped = true;
        l1.addLast2(l6);  

        l0.addLast2(new Block(l1,1));

        return new Block (l0,99);
    }

    /**
     * Two separate sections under one title: resource, project, assignment in the first, and
     * grouping, project, assignment in the second, added in that order.
     */
    public static Block combinedReport(Sandbox psnextSandbox) {
        // left 0 : report name
        LinkedNodeList<Object> l0 = new LinkedNodeList<Object> ();
        Vector<Cell> cells = new Vector<Cell> (1);
        cells.addElement(new Cell (bundle.getString ("_Title_")));
        l0.addLast2(new Line (cells,0));

        // left 1 : project field
        LinkedNodeList<Object> l1 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getResourceFields().nameField,null)));
        // The first section's header has code 6, matching the Block(l1,6) added to l0 further
        // down.
        Line l = new Line(cells,6,null);
        l0.addLast2(l);
        
        // left 2 : project Name
        Vector<Cell> cells2 = new Vector<Cell>(1) ;
        cells2.addElement(new Cell(psnextSandbox.getResourceFields().nameField, false));
        Line projectLine = new Line(cells2,0,null);
        l1.addLast2(projectLine);
        
        // left 1 internal
        // left 1 : task field
        cells2 = new Vector<Cell> (2);
        cells2.addElement(new Cell (""));
        cells2.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        Line l3 = new Line(cells2,1,projectLine);
        l1.addLast2(l3);
        
        // left 2 : task Name
        LinkedNodeList<Object> lines1 = new LinkedNodeList<Object> ();
        Vector<Cell> cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        // taskLine is built without a parent argument. The assignment header and data line below
        // both take it as their parent.
        Line taskLine = new Line(cells3,0);
        lines1.addLast2(taskLine);
        
        // left 1 internal
        // left 1 : field name
        LinkedNodeList<Object> l5 = new LinkedNodeList<Object> ();
        Block l6 = null;
        Block l7 = null;
        cells = new Vector<Cell> (3);
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getAssignmentFields().nameField,null)));
        Line lineA = new Line(cells,5,taskLine);
        lines1.addLast2(lineA);
        
        // left 2 : assignment name
        cells = new Vector<Cell>(3) ;
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(psnextSandbox.getAssignmentFields().nameField, false));
        l5.addLast2(new Line(cells,0,taskLine));
        l6 = new Block (l5,5);
        // Two attachments are made: taskLine to the code 5 block here, and projectLine to the code
        // 1 block just below.
        taskLine.attachToBlock (l6);
        lines1.addLast2(l6);  
        
        // attach to parent
        l7 = new Block (lines1,1);
        projectLine.attachToBlock (l7);
        l1.addLast2(l7);  

        // At this point l0 holds the title, the header l and the code 6 block. The second section
        // is appended after them.
        l0.addLast2(new Block(l1,6));

        // left 1 : grouping field
        LinkedNodeList<Object> l2 = new LinkedNodeList<Object> ();
        // l2, l10 and l11 play the same roles for the second section as l1, lines1 and l5 did for
        // the first. Using new lists keeps the two sections' lines apart.
        LinkedNodeList<Object> l10  = new LinkedNodeList<Object> ();
        LinkedNodeList<Object> l11 = new LinkedNodeList<Object> ();
        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getGroupingFields().nameField,null)));
        // The grouping header has code 11, matching the final Block(l2,11). It goes into l0
        // directly after the first section's block.
        Line m = new Line(cells,11,null);
        l0.addLast2(m);

        cells = new Vector<Cell> (1);
        cells.addElement(new Cell (psnextSandbox.getGroupingFields().nameField, false));
        Line l8 = new Line(cells,0,null);
        l2.addLast2(l8);
        
        // left 2 : task field
        cells = new Vector<Cell> (2);
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getProjectFields().nameField,null)));
        // This project header has code 1 and is added to l2 itself, in the same position l3 held
        // in the first section.
        l2.addLast2(new Line(cells,1,l8));
                
        // left 3 : task Name
        Block l12 = null;
        Block l13 = null;

        cells3 = new Vector<Cell>(2) ;
        cells3.addElement(new Cell(""));
        cells3.addElement(new Cell(psnextSandbox.getProjectFields().nameField, false));
        Line l9 = new Line(cells3,0);
        l10.addLast2(l9);
        
        // left 1 internal
        // left 1 : field name
        cells = new Vector<Cell> (3);
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (""));
        cells.addElement(new Cell (new FieldNameField(psnextSandbox.getAssignmentFields().nameField,null)));
        // lineA is reused here for the second section's code 12 header. The first section's lineA
        // is already in lines1, so reassigning the variable does not remove it.
        lineA = new Line(cells,12,l9);
        l10.addLast2(lineA);
        
        // left 2 : assignment name
        cells = new Vector<Cell>(3) ;
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(""));
        cells.addElement(new Cell(psnextSandbox.getAssignmentFields().nameField, false));
        l11.addLast2(new Line(cells,0,l9));
        // The code 12 block holds only the assignment data line, and l9 is attached to it.
        l12 = new Block (l11,12);
        l9.attachToBlock (l12);
        l10.addLast2(l12);  
        
        // attach to parent
        l13 = new Block (l10,1);
        l8.attachToBlock (l13);
        l2.addLast2(l13);  

        // l0 ends with five entries: the title, header l, the code 6 block, header m, and this
        // code 11 block.
        l0.addLast2(new Block(l2,11));

        return new Block (l0,99);
    }

}
