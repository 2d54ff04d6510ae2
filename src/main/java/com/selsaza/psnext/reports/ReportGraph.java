/*
 * Holds a chart report's definition (an undo-enabled list of series parameters, shared chart
 * parameters and a page layout constraint) and turns it into a chart inside a Swing panel.
 * Externalization writes a version int followed by those three objects, and reads them back in the
 * same order. The field, id, context and localization methods first consult chartParams and then
 * walk the series in list order. Drawing runs drawChart, then renderChart, which fixes a working
 * number format and calls renderTimeline for chart type 103 or renderData otherwise; both feed
 * values into a ChartProvider and then attach it to or detach it from the panel. The transient
 * iteratorProvider, sandbox, panel and color cursor are set during rendering and read by
 * plotSeries, the processors and later redraws.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lt.monarch.chart.ChartDataModel2D;

/**
 * This class holds all the information required to generate a chart.
 *
 */
public class ReportGraph
        implements Externalizable, MasterReport.ReportGenerator, FormsHolder
{
    /**
     * Localized strings for chart reports.
     */
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportGraph");

    public static final long serialVersionUID = 8834880046785432125L;
    /**
     * Ten-entry fallback palette: setColorPalette installs it for a null or empty argument, and
     * renderTimeline compares the active palette to it by identity to tell default from
     * series-specific colors.
     */
    public static final Color[] defaultColors = {
        Color.red, Color.green, Color.blue, Color.gray, Color.orange, Color.cyan,
        Color.magenta, Color.yellow, Color.pink, Color.black
    };

    /**
     * Shared chart backend, created once when the class initializes. It is null when charting is
     * unavailable or the implementation can't be created, and then drawChart and buildPanel put a
     * localized text label in the panel instead of a chart.
     */
    public static final ChartProvider chartProvider = createChartProvider();

    /**
     * Creates the implementation by class name via reflection, so the charting library is needed
     * only at run time. Each of the three caught failures is logged and leads to the null return
     * below.
     */
    private static ChartProvider createChartProvider()
    {
        if (Util.isChartingAvailable())
        {
            try
            {
                // Class.newInstance needs an accessible no-argument constructor on the named
                // class.
                return (ChartProvider)Class.forName("com.selsaza.psnext.reports.MChartProvider").newInstance();
            }
            catch (InstantiationException ex)
            {
                MasterReport.log.error("InstantiationException: could not create");
            }
            catch (IllegalAccessException ex)
            {
                MasterReport.log.error("IllegalAccessException: security problem");
            }
            catch (ClassNotFoundException ex)
            {
                MasterReport.log.error("ClassNotFoundException: class not found"); // the chart will then show a text label
            }
        }
        // Reached when charting is unavailable or one of the caught reflection failures occurred.
        return null;
    }

    //////////////////////////////////////////////////
    // externalizable fields

    public LinkedNodeList seriesList = new LinkedNodeList();
    /**
     * Chart-wide settings shared by every series. renderChart also writes the working
     * secondaryFieldFormat into it, and plotSeries and OneFieldProcessor read that format for
     * every value.
     */
    public ChartProvider.ChartParams chartParams;
    /**
     * Position and size on the report page; getScale derives an ordering number from its x and y,
     * and applyPageSetup hands it to the printed component.
     */
    public ReportLayout.ReportLayoutConstraint layoutConstraint;

    //////////////////////////////////////////////////
    // transient fields

    transient private int index = -1;
    /**
     * Set by collectFields, loadContext, the copy and Sandbox constructors and renderChart; used
     * for field slot lookups and for the time zone in timeline rendering.
     */
    public transient Sandbox sandbox;

    /**
     * Remembered by renderChart so that plotSeries, the render methods and updateField can reach
     * the same provider without it being passed in again.
     */
    public transient FieldIteratorProvider iteratorProvider;
    // panel that report graphics draws on
    public transient JPanel panel;

    //////////////////////////////////////////////////
    // Constructors

    public ReportGraph()
    {
        // Turns on undo recording for the series list; readExternal and the other constructors do
        // the same because each of them either replaces the list or starts from a new one.
        seriesList.setUndoEnabled(true);
    }

    //////////////////////////////////////////////////
    // Externalizable interface methods

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException
    {
        // Format version written ahead of the fields; readExternal reads and discards it, and the
        // three objects after it must stay in this order.
        out.writeInt(0); // version number
        out.writeObject(seriesList);
        out.writeObject(layoutConstraint);
        out.writeObject(chartParams);
    }

    /**
     * Reads the objects in the exact order writeExternal wrote them: series list, layout, chart
     * parameters.
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // version number
        in.readInt();

        Object obj;

        seriesList = (LinkedNodeList)in.readObject();
        // The list from the stream replaces the one made at construction, so undo recording has to
        // be switched on again.
        seriesList.setUndoEnabled(true);

        // The layout slot may hold a bare Rectangle rather than a constraint; a Rectangle is
        // wrapped in a constraint with both flags false, and any other type fails the cast.
        obj = in.readObject();
        if (!(obj instanceof ReportLayout.ReportLayoutConstraint))
            layoutConstraint = new ReportLayout.ReportLayoutConstraint((Rectangle)obj, false, false);
        else
            layoutConstraint = (ReportLayout.ReportLayoutConstraint)obj;
        chartParams = (ChartProvider.ChartParams)in.readObject();
    }

    //////////////////////////////////////////////////
    // set this report from another report object

    public ReportGraph(ReportGraph graph)
    {
        // The new list starts empty; series are copied in below, in source order.
        seriesList.setUndoEnabled(true);

        // The sandbox is shared with the source by reference, while params, layout and series are
        // duplicated.
        sandbox = graph.sandbox;
        chartParams = new ChartProvider.ChartParams(graph.chartParams);

        // The copy gets its own layout constraint, so moving or resizing it leaves the source
        // where it was.
        layoutConstraint = ((ReportLayout.ReportLayoutConstraint)graph.layoutConstraint.clone());

        ExtIterator listIterator = graph.seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            // Each series goes through the SeriesParams copy constructor, so editing a series on
            // the copy does not go through the source's list.
            ChartProvider.SeriesParams s = new ChartProvider.SeriesParams((ChartProvider.SeriesParams)listIterator.next());
            seriesList.add(s);
        }
    }

    /**
     * Creates a chart with no series from a title and provider id, sized by a default 100 by 100
     * constraint.
     */
    public ReportGraph(Sandbox s, int providerId, String title)
    {
        seriesList.setUndoEnabled(true);
        sandbox = s;
        chartParams = new ChartProvider.ChartParams(title, providerId);
        layoutConstraint = new ReportLayout.ReportLayoutConstraint(100, 100);
    }

    /**
     * Leaves all state unchanged; the value getPosition reports comes only from setPosition.
     */
    @Override
    public void setIndex(int index)
    {
    }

    /**
     * Returns -1 until setPosition has been called, since index starts at -1.
     */
    @Override
    public int getPosition()
    {
        return index;
    }

    @Override
    public void setPosition(int counter)
    {
        index = counter;
    }

    /**
     * Appends translatable texts to v, chart parameters first (skipped when null) and then each
     * series in list order.
     */
    @Override
    public void getLocalizableItems(final Object owner, final long itemId, final String attrId, final List<LocalizableItem> v)
    {
        if (chartParams != null)
            chartParams.getLocalizableItems(owner, itemId, attrId, v);

        ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams p = (ChartProvider.SeriesParams)listIterator.next();
            p.getLocalizableItems(owner, itemId, attrId, v);
        }
    }

    //////////////////////////////////////////////////
    // MasterReport.ReportGenerator interface methods

    @Override
    public boolean usesField(final Field f)
    {
        // True when the chart parameters or any series refer to the field; checking stops at the
        // first match, and a null chartParams is simply passed over.
        if (chartParams != null && chartParams.usesField(f))
            return true;

        final ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams sp = (ChartProvider.SeriesParams)listIterator.next();
            if (sp.usesField(f))
                return true;
        }
        return false;
    }

    /**
     * Stores the sandbox for later rendering, then adds the fields of the chart parameters and of
     * each series for the given provider id to set; chartParams must be non-null here.
     */
    @Override
    public void collectFields(final Sandbox s, final int providerId, final Set set)
    {
        sandbox = s;
        chartParams.collectFields(sandbox, providerId, set);

        final ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams sp = (ChartProvider.SeriesParams)listIterator.next();
            sp.collectFieldsAt(sandbox, providerId, set);
        }
    }

    @Override
    public void collectIds(final Set set)
    {
        // Adds the chart parameters' ids, then each series' fields through the collectFields
        // overload that takes only the set.
        chartParams.collectIds(set);

        final ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams sp = (ChartProvider.SeriesParams)listIterator.next();
            sp.collectFields(set);
        }
    }

    @Override
    public void collectProjects(final FieldIteratorProvider fip, final Collection projects)
    {
        // Only the chart parameters contribute projects; series are not consulted.
        chartParams.collectProjects(fip, projects);
    }

    @Override
    public void applyIterator(final FieldIteratorProvider fip)
    {
        chartParams.applyIterator(fip);
    }

    /**
     * Stores the sandbox, loads context into the chart parameters, then resolves each series'
     * field references; buildPanel calls this before it reads the first series' dataField.
     */
    @Override
    public void loadContext(final Sandbox s, final MasterReport.ContextProvider cp)
    {
        sandbox = s;
        chartParams.loadContext(sandbox, cp);

        final ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams sp = (ChartProvider.SeriesParams)listIterator.next();
            sp.resolveFields(sandbox, cp);
        }
    }

    @Override
    public boolean referencesItem(Object id)
    {
        // Series are checked before the chart parameters; the first match returns true, and a null
        // chartParams counts as no match.
        for (Object item : seriesList)
        {
            final ChartProvider.SeriesParams sp = (ChartProvider.SeriesParams)item;
            if (sp.referencesItem(id))
                return true;
        }
        return chartParams != null && chartParams.referencesItem(id);
    }

    @Override
    public ReportLayout.ReportLayoutConstraint getLayoutConstraint()
    {
        return layoutConstraint;
    }

    @Override
    public String getTitleText()
    {
        // The chart type's display name is looked up by chartParams.index, which must be a valid
        // position in chartTypeNames.
        return ChartProvider.chartTypeNames[chartParams.index];
    }

    @Override
    public Color getBackground2()
    {
        // Fixed colors that do not depend on the chart's own settings.
        return Color.CYAN;
    }

    @Override
    public Color getForeground()
    {
        return Color.BLACK;
    }

    @Override
    public MasterReport.ReportGenerator copy()
    {
        // Delegates to the copy constructor: parameters, layout and every series are duplicated,
        // and the sandbox is shared.
        return new ReportGraph(this);
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public void setOwner(final MasterReport mr)
    {
        // do nothing
    }

    /**
     * Each call replaces the panel field with a new BorderLayout panel, draws into it and returns
     * it; getPanel and applyPageSetup later use this same panel.
     */
    @Override
    public JPanel createPanel(final FieldIteratorProvider fip)
    {
        panel = new JPanel(new BorderLayout());
        drawChart(fip);
        return panel;
    }

    @Override
    public void layoutPanel()
    {

    }

    /**
     * A null fip falls back to the provider remembered from the last render, and if both are null
     * nothing is drawn. The sandbox's activeProvider points at fip while drawing, and the finally
     * block clears it even when rendering throws.
     */
    public void drawChart(FieldIteratorProvider fip)
    {
        if (fip == null)
            fip = iteratorProvider;

        if (fip != null)
        {
            try
            {
                fip.getSandbox().activeProvider = fip;

                // A chart needs a backend and at least one series; an empty series list also gets
                // the localized label, which is added to the current panel.
                if (chartProvider != null && !seriesList.isEmpty())
                {
                    renderChart(chartProvider, fip);
                }
                else
                    panel.add(new JLabel(bundle.getString("Chart_library_not_found_Charts")));
            }
            finally
            {
                fip.getSandbox().activeProvider = null;
            }
        }
    }

    public void renderChart(final ChartProvider provider,
            final FieldIteratorProvider fip)
    {
        // Commits the provider's schedule before anything is read, then remembers fip for
        // plotSeries, the render methods and later redraws.
        fip.commitSchedule();
        iteratorProvider = fip;

        if (!seriesList.isEmpty())
        {
            sandbox = iteratorProvider.getSandbox();
            // With no explicit format, the first series' field default format is used for every
            // series, so that series must have a non-null dataField.
            if (chartParams.fieldFormat == null)
            {
                final Field f = ((ChartProvider.SeriesParams)seriesList.getFirst()).dataField;
                chartParams.secondaryFieldFormat = f.getFieldData().getDefaultFormat();
            }
            else
                chartParams.secondaryFieldFormat = chartParams.fieldFormat;

            // The working format is cloned before reset, so the reset acts on the clone rather
            // than on the format it was taken from.
            if (chartParams.secondaryFieldFormat != null)
            {
                chartParams.secondaryFieldFormat = (FieldFormat)chartParams.secondaryFieldFormat.clone();
                chartParams.secondaryFieldFormat.reset();
            }

            // 103 is the time line chart type
            if (chartParams.chartType == 103)
                renderTimeline(provider, panel);
            else
                renderData(provider, panel);
        }
    }

    @Override
    public void collectReports(final FieldIteratorProvider fip, final List reports)
    {
        // Renders into a fresh DataCaptureChart instead of the shared backend and appends it to
        // reports; buildPanel later takes entries from the front, so reports must be consumed in
        // the order they were collected.
        final DataCaptureChart dc = new DataCaptureChart();
        renderChart(dc, fip);
        reports.add(dc);
    }

    @Override
    public JPanel buildPanel(final FieldIteratorProvider fip, final List reports)
    {
        panel = new JPanel(new BorderLayout());

        // The head entry is removed before the backend check, so the list stays aligned for the
        // next generator even when only a label is shown.
        final DataCaptureChart dc = (DataCaptureChart)reports.remove(0);
        if (chartProvider == null)
        {
            panel.add(new JLabel(bundle.getString("Chart_library_not_found_Charts")));
            return panel;
        }
        // The captured data is bound to this sandbox's time scale, then copied into the shared
        // backend, which then draws what collectReports recorded.
        dc.bindTimeScale(fip.getSandbox());
        chartProvider.copyFrom(dc);

        // we need to call the load context stuff so chartparams
        // can index the appropriate fields
        loadContext(fip.getSandbox(), new MasterReport.ContextProvider());

        // Same format rule as in renderChart, but the format chosen here is used as is, without
        // the clone-and-reset step.
        if (chartParams.fieldFormat == null)
        {
            // no overriden format was set earlier.. so get the default
            // from the first field in the series list

            final Field f = ((ChartProvider.SeriesParams)seriesList.getFirst()).dataField;
            chartParams.secondaryFieldFormat = f.getFieldData().getDefaultFormat();
        }
        else
            chartParams.secondaryFieldFormat = chartParams.fieldFormat;

        // attach the chart object to the panel
        if (dc.hasTimeScale())
            chartProvider.attachTo(panel);
        else
            chartProvider.detachFrom(panel);

        // The panel is also kept in the panel field for getPanel and applyPageSetup.
        return panel;
    }

    @Override
    public FormatInfo getFormat()
    {
        // Cell formatting comes from the chart parameters.
        return chartParams.cellFormatInfo;
    }

    @Override
    public double getScale()
    {
        // Packs the layout position into one number, (5 * 100000 + y) * 100000 + x. For x = 20 and
        // y = 30 that is 500030 * 100000 + 20 = 50003000020. While x stays between 0 and 99999, a
        // larger y always gives a larger value, and x only breaks ties.
        return (5.0 * 100000.0 + layoutConstraint.y) * 100000.0 + layoutConstraint.x;
    }

    @Override
    public void applyPageSetup(final Collection panels,
            final PageSetupPreference pageSetupPref)
    {
        // Uses the panel's first child, so panel must exist and hold at least one component. That
        // child gets the layout constraint when it accepts one, and is then added to panels.
        final Component c = panel.getComponent(0);
        if (c instanceof PrintPageIterator.SettableConstraintsProvider)
            ((PrintPageIterator.SettableConstraintsProvider)c).setConstraints(layoutConstraint);
        panels.add(c);
    }

    @Override
    public void propagate(final Sandbox s, final MasterReport mr)
    {
        // Applies the chart parameters' command list to the master report.
        MasterReport.CommandInfoListHelper.applyReport(chartParams.getCommandList(), mr);
    }

    @Override
    public void collectItems(final Sandbox s, final Collection reportOps)
    {
        // Collects the chart parameters' command items into reportOps.
        MasterReport.CommandInfoListHelper.collectReportItems(chartParams.getCommandList(), s, reportOps);
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public void refresh4()
    {
        // Drops the panel so that the next createPanel or buildPanel makes a new one; when the
        // shared backend is a capture chart, its captured data is cleared as well.
        panel = null;
        if (chartProvider instanceof DataCaptureChart)
        {
            final DataCaptureChart dc = (DataCaptureChart)chartProvider;
            dc.reset();
        }
    }

    @Override
    public void updateField(final FieldSandbox fieldSandbox,
            final FieldDataProvider fdp, final EditableFieldModel model)
    {
        // Any field change redraws the whole chart with the remembered provider into the current
        // panel; before the first render has set iteratorProvider, nothing happens.
        if (iteratorProvider != null)
            drawChart(iteratorProvider);
    }

    @Override
    public void setEditable4(final boolean editable)
    {
        // do nothing
    }

    @Override
    public boolean isCompatible(Sandbox sandbox, final ReportComponent reportComponent)
    {
        // The dialog is built while the undo guard is raised, and the guard is lowered before
        // show, so only the construction step runs guarded. The dialog works on the live
        // chartParams and seriesList, and its confirmed flag is returned.
        ExtUndoManager.incrementGuard();
        ReportEditGraphDlg re = new ReportEditGraphDlg(sandbox, chartParams, seriesList, reportComponent);
        re.setModal(true);
        ExtUndoManager.decrementGuard();
        re.show();
        return re.confirmed;
    }

    public void setTimeScale(final TimeScale ts)
    {
        ((BasicBlock)chartParams).timeScale = ts;
        chartParams.chartType = 103;
    }

    public void setScale(final int val)
    {
        // One value sets both the horizontal and the vertical scale.
        chartParams.setHorizontalScale(val);
        chartParams.setVerticalScale(val);
    }

    public void setFormat(final FieldFormat ff)
    {
        // An explicit format overrides the default taken from the first series in renderChart and
        // buildPanel; null restores that default.
        chartParams.fieldFormat = ff;
    }

    public void addSeries(final ChartProvider.SeriesParams seriesParams)
    {
        // Appended at the end of the undo-recorded list, so it is plotted and colored after the
        // existing series.
        seriesList.add(seriesParams);
    }

    /**
     * Adds the time points of one series to provider. With a slotIterator, a point is emitted at
     * each data-slot start, so the line changes only where the data changes. Without one, the view
     * is walked in time-scale buckets from leadingDate and trailingDate, and each bucket yields
     * one point at its midpoint.
     */
    public void plotSeries(final ChartProvider provider,
            final ChartProvider.SeriesParams seriesParams,
            final FieldDataProvider item,
            final Slot viewSlot,
            final WorkSchedule workSchedule,
            final PlainDate leadingDate, final PlainDate trailingDate,
            ExtIterator slotIterator,
            boolean leadingProps,
            final ExtIterator annotationIterator,
            final BasicBlock block)
    {
        double value = 0;
        if (slotIterator != null)
        {
            // prevv holds the last value read and vv the current one. laterSlots marks a slot
            // before the view whose value must be carried to the view start, and lastSlotStart
            // stays at Long.MAX_VALUE until a slot inside the view has been plotted.
            double prevv = 0;
            double vv = 0;
            boolean laterSlots = false;
            long lastSlotStart = Long.MAX_VALUE;

            // during this part, we only need to deal with leading props and value
            // trailing props are handled after the loop
            // we also need put in an extra date to capture the
            // value at the end of the view time range

            if (seriesParams.extended)
                leadingProps = false;

            while (slotIterator.hasNext())
            {
                Slot slot = (Slot)slotIterator.next();

                // Values are read even for slots before the view, so prevv holds the value in
                // force when the view begins; when data is null, vv keeps the previous slot's
                // value.
                FieldData data = iteratorProvider.getFieldData(item, seriesParams.dataField, slot,
                        seriesParams.getDataOperator(), block, annotationIterator);
                if (data != null)
                {
                    // The massager sees every data item before its numeric value is taken.
                    if (chartParams.secondaryFieldFormat.getMassager() != null)
                        chartParams.secondaryFieldFormat.getMassager().collect(item, data);
                    vv = data.getNumericValue(chartParams.secondaryFieldFormat);
                }
                // Stops at the first slot starting after the view's end; its value was read into
                // vv but never reaches prevv, because the break comes first.
                if (slot.getStart() > viewSlot.getEnd())
                    break;
                // Slots before the view only set laterSlots, and with leadingProps off (always so
                // for extended series) a slot starting at 0 does not set it. On entering the view,
                // the carried value is first placed at the view start. Example: slots start on day
                // 1 with value 5 and on day 10 with value 8, and the view starts on day 4; this
                // yields (day 4, 5) and then (day 10, 8).
                if (slot.getStart() >= viewSlot.getStart())
                {
                    if (laterSlots)
                    {
                        provider.addTimeValue(seriesParams, workSchedule.dayStartBefore(viewSlot.getStart()),
                                prevv);
                        laterSlots = false;
                    }

                    // Points sit on the day start before the slot start, and lastSlotStart records
                    // the last one plotted, for the closing check below.
                    lastSlotStart = workSchedule.dayStartBefore(slot.getStart());
                    provider.addTimeValue(seriesParams, lastSlotStart, vv);
                }
                else
                    laterSlots = leadingProps || slot.getStart() > 0;
                prevv = vv;
            }
            // If every slot lay before the view, the carried value still gets a point at the view
            // start.
            if (laterSlots)
                provider.addTimeValue(seriesParams, workSchedule.dayStartBefore(viewSlot.getStart()), prevv);
            // With leadingProps, a final point at the view's end extends the last value to the
            // right edge; it is skipped when nothing was plotted or carried, because lastSlotStart
            // is then still Long.MAX_VALUE.
            if (leadingProps && (laterSlots || lastSlotStart < viewSlot.getEnd()))
                provider.addTimeValue(seriesParams, workSchedule.dayStartBefore(viewSlot.getEnd()), prevv);
        }
        else
        {
            // find the exact min. and max for this item if it is extended
            long viewStart = Long.MIN_VALUE;
            // Unbounded by default, so non-extended series are plotted across the whole view.
            long viewEnd = Long.MAX_VALUE;
            // For extended series, the range narrows to the union of the item's data slots that
            // end before the view's end.
            if (seriesParams.extended)
            {
                // gather all data slots and ranges and determine the smallest start and largest end
                ExtIterator s = iteratorProvider.resolveIterator(seriesParams.dataField.getProviderId(),
                        seriesParams.dataField, item, block, annotationIterator);
                // Example: slots [3, 7] and [5, 12] with a view ending at 20 give viewStart 3 and
                // viewEnd 12; a slot ending at 25 would not count.
                if (s != null)
                {
                    s.reset();
                    while (s.hasNext())
                    {
                        final FieldDataProvider fdp = (FieldDataProvider)s.next();
                        final Slot slot = FieldDataOperator.getSlot(sandbox, seriesParams.dataField, fdp);
                        if (slot != null && slot.getEnd() < viewSlot.getEnd())
                        {
                            if (viewEnd == Long.MAX_VALUE || slot.getEnd() > viewEnd)
                                viewEnd = slot.getEnd();
                            if (viewStart == Long.MIN_VALUE || slot.getStart() < viewStart)
                                viewStart = slot.getStart();
                        }
                    }
                }
                else
                {
                    // Without a resolved iterator, the item's own slot bounds the range.
                    final Slot slot = FieldDataOperator.getSlot(sandbox, seriesParams.dataField, item);
                    if (slot != null && slot.getEnd() < viewSlot.getEnd())
                    {
                        viewStart = slot.getStart();
                        viewEnd = slot.getEnd();
                    }
                }
                // When no slot narrowed the range and the series is not visible, a DefaultField is
                // asked whether the item covers the view slot, and the series gets no points if it
                // does not; s may be null here.
                if (viewStart == Long.MIN_VALUE && !seriesParams.isVisible())
                {
                    // no data slot was found: skip the item unless it falls within the view slot
                    if (seriesParams.dataField instanceof DefaultField)
                        if (!((DefaultField)seriesParams.dataField).coversSlot(sandbox, item, viewSlot, s,
                                seriesParams.getDataOperator()))
                            return;
                }
            }
            // Range kind 1 moves the end back by one, so a bucket starting exactly at the item's
            // end collects no data.
            if (seriesParams.dataField.getRangeKind() == 1)
                viewEnd--;
            // Ends only once a bucket ends after the view's end, so each computeSlot call must
            // yield a later bucket; that overrunning bucket still gets its point before the loop
            // breaks.
            for (;;)
            {
                // compute the next slot in the series
                final Slot slot = Report.computeSlot(leadingDate, trailingDate, ((BasicBlock)chartParams).timeScale,
                        workSchedule);
                // see if we need to skip this bucket
                if (seriesParams.isVisible() || (slot.getEnd() >= viewStart && slot.getStart() <= viewEnd))
                {
                    // only collect data if the slot starts before the end of the item's extent
                    if (slot.getStart() <= viewEnd)
                    {
                        // Data is read only for buckets starting at or before viewEnd, so a
                        // visible series gets points with no new data past the item's range. The
                        // formula field filters which values count.
                        final FieldData data = iteratorProvider.getFilteredFieldData(item, seriesParams.dataField, slot,
                                seriesParams.getDataOperator(), block, annotationIterator, seriesParams.formulaField);
                        if (data != null)
                        {
                            if (chartParams.secondaryFieldFormat.getMassager() != null)
                                chartParams.secondaryFieldFormat.getMassager().collect(item, data);

                            // Adds to value, which may still hold the previous bucket's total when
                            // accumulation is on.
                            value += data.getNumericValue(chartParams.secondaryFieldFormat);
                        }
                    }
                    // the x value is the middle between the start and the end of the slot
                    long xvalue = ((workSchedule.dayStartBefore(slot.getStart())
                            + workSchedule.endOfDay(slot.getEnd())) / 2);
                    // The x value is the midpoint of the day bounds: 1000 and 5000 give 3000.
                    // Afterwards, value returns to 0 unless antialiasing is on, the field has a
                    // default operator and the bucket ends within the range. In that case buckets
                    // reading 2, 3 and 4 plot 2, 5 and 9.
                    provider.addTimeValue(seriesParams, xvalue, value);
                }
                // keep a running total only for antialiased operator series inside the item's range
                if (!chartParams.antialiased || seriesParams.dataField.getDefaultOperator() == null
                        || slot.getEnd() > viewEnd)
                    value = 0;

                // bail out if we passed the viewslot enddate
                if (slot.getEnd() > viewSlot.getEnd())
                    break;
            }
        }
    }

    /**
     * Cursor into colors; nextColor wraps it to 0, and renderTimeline saves and restores it when a
     * series brings its own palette.
     */
    public int colorIndex = 0;
    /**
     * Active palette; null until setColorPalette runs, which must happen before nextColor.
     */
    public Color[] colors;

    /**
     * Resets the cursor to 0 and installs the given palette, or the shared defaultColors array for
     * null or empty input.
     */
    public void setColorPalette(final Color[] colors)
    {
        colorIndex = 0;
        if (colors == null || colors.length <= 0)
            this.colors = defaultColors;
        else
            this.colors = colors;
    }

    public Color nextColor()
    {
        // Wraps past the end: with the ten default colors, the eleventh call returns red again.
        if (colorIndex >= colors.length)
            colorIndex = 0;
        return colors[colorIndex++];
    }

    private int assignSeriesColor(final Object colorKey,
            final ChartProvider.SeriesParams c,
            final ChartProvider.SeriesParams saveParams,
            final HashMap colorMap)
    {
        // With more than one configured series, colors are shared by key through colorMap and the
        // name adds the series display name. With one series, each call simply takes the next
        // color. Example: keys A and B in one series and A in another give A red, B green, and the
        // second A red again.
        if (seriesList.size() > 1)
        {
            final Color color = (Color)colorMap.get(colorKey);
            if (color == null)
            {
                c.fillPaint = nextColor();
                colorMap.put(colorKey, c.fillPaint);
            }
            else
                c.fillPaint = color;

            // transient name/Label
            c.seriesName = new LocalizableString(colorKey.toString() + " (" + saveParams.getDisplayName() + ")");
        }
        else
        {
            // transient name/Label
            c.seriesName = new LocalizableString(colorKey.toString());
            c.fillPaint = nextColor();
        }
        return colorIndex;
    }

    private ExtIterator createSlotIterator(final ChartProvider.SeriesParams t,
            final ExtIterator annotations,
            final Slot viewSlot)
    {
        // Returns null, so plotSeries walks time-scale buckets, unless the series is hidden, its
        // field has range kind 2 and the stroke style test passes. Only in that case is a
        // data-slot iterator built.
        ExtIterator slotIterator = null;
        if (t.isHidden() && t.dataField.getRangeKind() == 2
                && (t.strokeStyle == 0
                || (t.strokeStyle != 1 && t.dataField.isBitTwo() == false)))
        {
            // combine the data slots of all items; several iterators are merged by SlotChangeIterator
            final ArrayList iterators = new ArrayList();
            // annotations must be non-null when the test passes; here it is reset and fully
            // consumed.
            annotations.reset();
            while (annotations.hasNext())
            {
                final FieldDataProvider fdp = (FieldDataProvider)annotations.next();
                ExtIterator iterator = t.dataField.getIterator(sandbox, fdp);
                if (iterator != null)
                    iterators.add(iterator);
            }
            // Several per-item iterators are merged by SlotChangeIterator, a single one is used
            // directly, and with none the view slot alone, when given, stands in; otherwise the
            // result stays null.
            if (iterators.size() > 1)
            {
                ExtIterator[] iterators2 = (ExtIterator[])iterators.toArray(new ExtIterator[iterators.size()]);
                slotIterator = new SlotChangeIterator(iterators2);
            }
            else if (iterators.size() > 0)
            {
                slotIterator = (ExtIterator)iterators.get(0);
            }
            else if (viewSlot != null)
            {
                // in this case there are no data slots available so we just take the view slot
                final SlotLinkedList slots = new SlotLinkedList();
                slots.addSlot(viewSlot);
                slotIterator = slots.slotIterator();
            }
            // Reset so that plotSeries starts from the first slot.
            if (slotIterator != null)
                slotIterator.reset();
        }
        return slotIterator;
    }

    private void renderTimeline(final ChartProvider provider, final JPanel panel)
    {
        // The state push is matched by the popState in the final finally block, which covers only
        // the attach step.
        iteratorProvider.pushState();
        chartParams.bindIterator(iteratorProvider);
        // view slot is the time range we wish to display
        final Slot viewSlot = iteratorProvider.getSlot();
        WorkSchedule workSchedule = null;

        // When overrideTime is set, the chart's own range is initialized, and its schedule, when
        // non-null, replaces the computed one.
        if (((BasicBlock)chartParams).overrideTime)
        {
            chartParams.initRange(sandbox, viewSlot, true);
            if (chartParams.schedule != null)
                workSchedule = chartParams.schedule;
        }

        // Leading values are dropped only when both exploded and enabled2 are set; the group-by
        // path below passes true regardless.
        final boolean leadingProps = !(chartParams.exploded && chartParams.enabled2);
        if (workSchedule == null)
            workSchedule = iteratorProvider.computeSchedule();
        iteratorProvider.setSchedule(workSchedule);

        // setup the chart object with the time range
        final TimeZone tz = sandbox.getTimeZone();
        // leadingDate is aligned to the time-scale start before trailingDate copies it, so both
        // begin at the same aligned instant.
        final PlainDate leadingDate = new PlainDate(tz, viewSlot.getStart());
        chartParams.getTimeScale().alignToStart(leadingDate);
        final PlainDate trailingDate = new PlainDate(leadingDate);

        // Each series resets both dates to this instant before plotting, so every series starts
        // from the same bucket.
        final long origDate = leadingDate.getTimeInMillis();
        provider.setTimeRange(chartParams, viewSlot.getStart(), viewSlot.getEnd(),
                chartParams.getTimeScale(), tz);

        // Receives the data models of visible series in plotting order, for
        // provider.setSeriesList.
        final ArrayList seriesObjectList = new ArrayList();
        // each series either uses its own color profile or continues with the default colors
        colorIndex = 0;
        // i saves the default-palette cursor while a series-specific palette is active. Example:
        // after red, green and blue the cursor is 3; a series with its own colors starts at its
        // index 0, and the next default series resumes at 3, gray.
        int i = 0;
        setColorPalette(null);
        final HashMap colorMap = new HashMap();

        for (Object item : seriesList)
        {
            final ChartProvider.SeriesParams saveParams = (ChartProvider.SeriesParams)item;
            // Series without a field, or whose field data the working format does not accept, are
            // left out of the chart.
            if (saveParams.dataField == null || !chartParams.secondaryFieldFormat.accepts(saveParams.dataField.getFieldData()))
                continue;

            if (saveParams.colors != null)
            {
                // save the default colors limit
                if (colors == defaultColors)
                    i = colorIndex;
                setColorPalette(saveParams.colors);
                colorIndex = 0;
            }
            else if (colors != defaultColors)
            {
                // some other palette is set.. revert to default
                setColorPalette(null);
                colorIndex = i;
            }

            // interpret a non-null filter field as grouping by value
            if (saveParams.filterField != null)
            {
                // A non-null filterField turns the saved series into one series per group: the
                // block groups the series' provider by filterField and filters with formulaField.
                final BasicBlock block = new BasicBlock();
                ((PrimitiveBlock)block).filterField = saveParams.formulaField;
                block.groupField = saveParams.filterField;
                ((PrimitiveBlock)block).viewDefinitionId = saveParams.dataField.getProviderId();
                Object lastKey = null;

                final GroupBySortIterator gpi = (GroupBySortIterator)iteratorProvider.blockIterator(block);
                while (gpi.hasNext())
                {
                    final ExtListIterator gpiterator = gpi.groupIterator();

                    final Object val = gpi.next();
                    final FieldDataProvider fdp;
                    final Slot slot;
                    // Range-limited values narrow the slot to their overlap with the view; other
                    // values use the whole view.
                    if (val instanceof Field.RangeLimitedFDP)
                    {
                        fdp = ((Field.RangeLimitedFDP)val).getProvider();
                        slot = ((Field.RangeLimitedFDP)val).intersect(viewSlot);
                    }
                    else
                    {
                        fdp = (FieldDataProvider)val;
                        slot = viewSlot;
                    }

                    // Sets groupBy so that group-field lookups walk this group's members; it is
                    // cleared, and the schedule committed, in finally even when a group fails.
                    iteratorProvider.groupBy = new OneFieldProcessor.GraphGroupByProvider(block.groupField.getProviderId(),
                            gpiterator);

                    try
                    {
                        // The group field's value names the new series and keys its color, so data
                        // must be non-null here.
                        final FieldData data = iteratorProvider.getFieldData(fdp, block.groupField, slot, null, block,
                                gpiterator);

                        // A fresh SeriesParams per group copies the saved settings; the saved
                        // entry itself is not added to the provider.
                        final ChartProvider.SeriesParams sp = new ChartProvider.SeriesParams(saveParams.dataField);
                        sp.copySettingsFrom(saveParams);
                        assignSeriesColor(data.toString(), sp, saveParams, colorMap);

                        provider.addSeries(sp);
                        // slot iterator accounts for extended operators
                        final ExtIterator slotIterator = createSlotIterator(saveParams, gpiterator, viewSlot);

                        // Both dates restart at the aligned view start for every group.
                        leadingDate.setTimeInMillis(origDate);
                        trailingDate.setTimeInMillis(origDate);
                        plotSeries(provider, sp, fdp, viewSlot,
                                workSchedule,
                                leadingDate, trailingDate,
                                slotIterator,
                                true, // do leading values for non-extended operators
                                gpiterator, block);
                        if (saveParams.isVisible())
                            seriesObjectList.add(sp.userData);
                    }
                    finally
                    {
                        iteratorProvider.groupBy = null;
                        iteratorProvider.commitSchedule();
                    }
                }
            }
            // special section for the date operators to compile a list of all distinct profiles
            else if (saveParams.isDateOperator())
            {
                // Collects distinct providers ordered by their text, nulls first; providers that
                // print the same text collapse into one entry, and so into one series.
                final Set set = new TreeSet(new Comparator()
                {
                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        if (o1 == null)
                            if (o2 == null)
                                return 0;
                            else
                                return -1;
                        else if (o2 == null)
                            return 1;
                        else
                            return o1.toString().compareTo(o2.toString());
                    }
                });
                // A formula field wraps the iterator in a criteria filter before the providers are
                // gathered.
                ExtIterator iter = iteratorProvider.buildIterator(null, saveParams.dataField.getProviderId(),
                        chartParams);
                if (iter != null && saveParams.formulaField != null)
                {
                    FieldIteratorProvider.SimpleFilterFieldCriteria criteria = new FieldIteratorProvider.SimpleFilterFieldCriteria(sandbox, saveParams.formulaField);
                    iter = new CriteriaExtIterator(iter, criteria);
                }
                if (iter != null)
                {
                    iter.reset();
                    while (iter.hasNext())
                        set.add(iter.next());
                }

                for (Iterator iterator = set.iterator(); iterator.hasNext();)
                {
                    final FieldDataProvider fdp = (FieldDataProvider)iterator.next();
                    // Every provider is registered by its id before the formula check below.
                    iteratorProvider.putProvider(fdp.getFieldDataProviderId(), fdp);

                    if (saveParams.formulaField != null && fdp != null)
                    {
                        // skip providers that don't match the filter's formula
                        boolean use = false;
                        // A provider is used only when the formula field belongs to its provider
                        // id and evaluates to a Boolean true for it; a data read error counts as
                        // false.
                        if (saveParams.formulaField.getProviderId() == fdp.getFieldDataProviderId())
                        {
                            try
                            {
                                FieldData data = saveParams.formulaField.getDataChecked(sandbox, fdp, null);
                                if (data instanceof FieldBooleanData && ((FieldBooleanData)data).getValue())
                                    use = true;
                            }
                            catch (FieldGetDataException e)
                            {
                                // continue
                            }
                        }
                        if (!use)
                            continue;
                    }

                    // One series per provider, with the formula copied over and the field's
                    // default operator as its operator.
                    final ChartProvider.SeriesParams p1 = new ChartProvider.SeriesParams(saveParams.dataField);
                    p1.copySettingsFrom(saveParams);
                    p1.formulaField = saveParams.formulaField;
                    p1.setDataOperator(saveParams.dataField.getDefaultOperator());

                    // Colors are keyed by the provider object, so across series the same provider
                    // keeps one color.
                    assignSeriesColor(fdp, p1, saveParams, colorMap);

                    // add series
                    provider.addSeries(p1);

                    // The slot iterator is built from this one provider only.
                    final ExtIterator slotIterator = createSlotIterator(saveParams, new OneObjectExtIterator(fdp),
                            viewSlot);
                    leadingDate.setTimeInMillis(origDate);
                    trailingDate.setTimeInMillis(origDate);
                    plotSeries(provider, p1, fdp, viewSlot,
                            workSchedule,
                            leadingDate, trailingDate,
                            slotIterator,
                            leadingProps, // do leading values for non-extended operators
                            null, chartParams);
                    if (saveParams.isVisible())
                        seriesObjectList.add(p1.userData);
                }
                // The schedule is committed once, after all providers of this series.
                iteratorProvider.commitSchedule();
            }
            else
            {
                // simple object-based time-series
                final ExtIterator slotIterator = createSlotIterator(saveParams, iteratorProvider.buildIterator(null,
                        saveParams.dataField.getProviderId(), chartParams), null);

                leadingDate.setTimeInMillis(origDate);
                trailingDate.setTimeInMillis(origDate);
                // Assign a new ChartDataModel2D object
                saveParams.userData = provider.createDataModel(chartParams, saveParams);
                plotSeries(provider, saveParams, null, viewSlot,
                        workSchedule,
                        leadingDate, trailingDate,
                        slotIterator,
                        leadingProps, null, chartParams);

                // with a filter, skip series that got no values
                if (saveParams.formulaField != null &&
                        ((ChartDataModel2D)saveParams.userData).getValueCount() == 0)
                    continue;

                // keep the data model across adding the series
                final Object temp_userData = saveParams.userData;
                provider.addSeries(saveParams);
                // Restores the model that plotSeries filled, in case addSeries replaced userData,
                // so that model is the one listed below.
                saveParams.userData = temp_userData;
                if (saveParams.isVisible())
                    seriesObjectList.add(saveParams.userData);
            }
        }
        // Only visible series are handed over, even though hidden ones were added as series.
        provider.setSeriesList(seriesObjectList);

        final WorkSchedule loadedWorkSchedule = chartParams.schedule;
        // The backend sees the schedule that was used for plotting while it attaches; the loaded
        // schedule is put back afterwards, even if attaching throws.
        chartParams.schedule = workSchedule;
        try
        {
            provider.attachTo(panel);
        }
        finally
        {
            chartParams.schedule = loadedWorkSchedule; // restore loaded params
            iteratorProvider.popState();
        }
    }

    /**
     * One category value: a label, a number and optional FieldData used only for ordering.
     */
    static class DataEntry
        implements Comparable<DataEntry>
    {
        public Object label;
        public double value;
        public FieldData data;

        public DataEntry(final Object label, final double value)
        {
            this(label, value, null);
        }

        public DataEntry(final Object label, final double value, final FieldData data)
        {
            this.label = label;
            this.value = value;
            this.data = data;
        }

        @Override
        public int compareTo(DataEntry entry)
        {
            // Compares by the data values only when both entries carry data; an entry without data
            // compares as equal to any other.
            if (this.data != null && entry.data != null)
                return data.compareValues(data.getSandbox(), entry.data);
            return 0;
        }
    }

    private void renderData(final ChartProvider provider, final JPanel panel)
    {
        // Applies the chart parameters to the backend before any series data is added; the final
        // popState balances this push.
        iteratorProvider.pushState();
        chartParams.bindIterator(iteratorProvider);
        provider.applyParams(chartParams);
        final ExtIterator listIterator = seriesList.extIterator();
        listIterator.reset();

        final ArrayList seriesObjectList = new ArrayList();
        while (listIterator.hasNext())
        {
            final ChartProvider.SeriesParams p = (ChartProvider.SeriesParams)listIterator.next();
            // remove previous series data
            provider.removeSeries(p);
            // The nested push and pop isolates each series' block processing and runs even when
            // collecting fails.
            iteratorProvider.pushState();
            try
            {
                final LinkedList entries = collectEntries(p);
                for (Iterator it = entries.iterator(); it.hasNext();)
                {
                    final DataEntry de = (DataEntry)it.next();
                    provider.addCategoryValue(p,
                            de.label,
                            de.value);
                }
            }
            finally
            {
                iteratorProvider.popState();
            }

            // Only visible series' models are handed to setSeriesList.
            if (p.isVisible())
                seriesObjectList.add(p.userData);
        }
        provider.setSeriesList(seriesObjectList);
        // Category charts end with detachFrom, while timeline charts end with attachTo.
        provider.detachFrom(panel);
        iteratorProvider.popState();
    }

    public LinkedList collectEntries(final ChartProvider.SeriesParams t)
    {
        final OneFieldProcessor oneFieldProcessor = new OneFieldProcessor(chartParams, t);
        // Returns an empty list when processBlock reports false, so any entries already collected
        // are dropped.
        if (iteratorProvider.processBlock(chartParams, oneFieldProcessor))
            return oneFieldProcessor.entries;
        return new LinkedList();
    }

    //////////////////////////////////////////////////

    static class OneFieldProcessor
        implements FieldIteratorProvider.DataLoopProcessor
    {
        /**
         * Scratch value for one item or group, reset to 0 after each.
         */
        public double sum;
        /**
         * Used by done as the base for the small-slice threshold.
         */
        public double positiveTotal; // total of values > 0
        public boolean includeZero;
        public Field field;
        public FieldDataOperator operator;
        public LinkedList<DataEntry> entries;
        public ChartProvider.ChartParams chartParams;
        private Field filter;

        public OneFieldProcessor(final ChartProvider.ChartParams c,
                final ChartProvider.SeriesParams t)
        {
            chartParams = c;
            // For chart index 4 or 5, entries whose value is zero or negative are dropped and
            // never reach positiveTotal.
            includeZero = (chartParams.index != 4
                    && chartParams.index != 5);
            field = t.dataField;
            operator = t.getDataOperator();
            entries = new LinkedList();
            filter = t.formulaField;
        }

        @Override
        public void onBlockItem(final FieldIteratorProvider fip, final FieldDataProvider fdp, final Slot slot, final BasicBlock block)
        {
            // The operator is applied only when the item comes from a provider other than the
            // field's own; the field's own items are read directly.
            FieldData data = fip.getFilteredFieldData(fdp, field, slot,
                    fdp.getFieldDataProviderId() != field.getProviderId() ? operator
                            : null, block, null, filter);
            if (data != null)
            {
                if (chartParams.secondaryFieldFormat.getMassager() != null)
                    chartParams.secondaryFieldFormat.getMassager().collect(fdp, data);
                // Because sum starts at 0, the entry holds just this item's value. Example: a
                // value of -3 with includeZero false produces no entry.
                sum += data.getNumericValue(chartParams.secondaryFieldFormat);
                if (sum > 0 || includeZero)
                {
                    // The label is the provider object itself.
                    entries.addLast(new DataEntry(fdp, sum));
                    if (sum > 0)
                        positiveTotal += Math.abs(sum);
                }
            }
            sum = 0;
        }

        @Override
        public void onGroupItem(final FieldIteratorProvider fip, final FieldDataProvider fdp, final Slot slot, final BasicBlock block, final ExtIterator iterator)
        {
            // Points group-field lookups at this group's members; the finally block clears it.
            fip.groupBy = new GraphGroupByProvider(block.groupField.getProviderId(), iterator);
            try
            {
                FieldData data = fip.getFieldData(fdp, block.groupField, slot, null, block, iterator);
                FieldData data1 = fip.getFilteredFieldData(fdp, field, slot,
                        operator, block, iterator, filter);
                // The sort-field value is kept with the entry so that compareTo can order groups
                // by it.
                FieldData data2 = fip.getFilteredFieldData(fdp, block.sortField, slot,
                        operator, block, iterator, filter);
                if (data1 != null)
                {
                    if (chartParams.secondaryFieldFormat.getMassager() != null)
                        chartParams.secondaryFieldFormat.getMassager().collect(fdp, data1);
                    sum = data1.getNumericValue(chartParams.secondaryFieldFormat);
                    if (sum > 0 || includeZero)
                    {
                        // The group field's text labels the entry, so the group data must be
                        // non-null whenever data1 is.
                        entries.addLast(new DataEntry(data.toString(), sum, data2));
                        if (sum > 0)
                            positiveTotal += sum;
                    }
                    sum = 0;
                }
            }
            finally
            {
                fip.groupBy = null;
            }
        }

        /**
         * Answers only for the configured field id, returning a reset clone so each caller
         * iterates from the start without moving the shared iterator; any other id gets null.
         */
        static public class GraphGroupByProvider
            implements FieldIteratorProvider.GroupByIteratorProvider
        {
            public int fieldId;
            public ExtIterator iterator;

            public GraphGroupByProvider(int fieldId, ExtIterator iterator)
            {
                this.fieldId = fieldId;
                this.iterator = iterator;
            }

            @Override
            public ExtIterator iterateGroup(final int id)
            {
                if (id == fieldId)
                {
                    final ExtIterator i = (ExtIterator)iterator.clone();
                    i.reset();
                    return i;
                }
                return null;
            }
        }

        @Override
        public void done()
        {
            // Sorts with DataEntry.compareTo, ascending or reversed; entries without data compare
            // as equal.
            if (((BasicBlock)chartParams).ascending)
            {
                // sort in ascending order
                Collections.sort(entries);
            }
            else
            {
                // sort in descending order
                Collections.sort(entries, Collections.reverseOrder());
            }

            // In stacked charts, every entry below gapWidth percent of positiveTotal, zero and
            // negative ones included, is merged into one trailing entry labelled accumLabel.
            // Example: 50, 30, 15, 3 and 2 with gapWidth 5 give a threshold of 5, and 3 and 2
            // become one entry of 5.
            if (chartParams.stacked && positiveTotal > 0)
            {
                final double small = positiveTotal * chartParams.gapWidth / 100.0;
                // collect all small entries
                double accumValue = 0;
                boolean modified = false;
                for (final ListIterator li = entries.listIterator(); li.hasNext();)
                {
                    final DataEntry e = (DataEntry)li.next();
                    if (e.value < small)
                    {
                        li.remove();
                        accumValue += e.value;
                        modified = true;
                    }
                }
                if (modified)
                    entries.addLast(new DataEntry(chartParams.accumLabel, accumValue));
            }

            // apply the format's value adjustment
            final FieldFormat.Massager m = chartParams.secondaryFieldFormat.getMassager();
            // An active massager adjusts every final value, the merged entry included, and then
            // finish is called once.
            if (m != null && m.isActive())
            {
                for (final ListIterator li = entries.listIterator(); li.hasNext();)
                {
                    final DataEntry e = (DataEntry)li.next();
                    e.value = m.massage(e.value);
                }
                m.finish();
            }
        }
    }

    @Override
    public void remapForms(Sandbox sandbox, Map idMap)
    {
        // Form remapping is delegated to the chart parameters only.
        chartParams.remapForms(sandbox, idMap);
    }

}
