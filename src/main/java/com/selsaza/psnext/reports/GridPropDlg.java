/*
 * Builds a dialog that edits the grid, background and line colors of a chart's
 * ChartProvider.ChartParams, with a live preview drawn by the shared ReportGraph.chartProvider.
 * The full constructor copies the caller's params into workingParams, fills in missing values and
 * feeds sample data to the provider, chosen by the chart index and the mask bits. It then calls
 * initComponents, which builds a different set of controls for each of four chart kinds, and loads
 * the current values into those controls. Every listener writes into workingParams and calls
 * getFieldData. OK copies a fixed set of fields back into originalParams and sets confirmed;
 * Cancel drops all edits.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The kind flags (isPieChart, isFloorType, hasGridLines, isBackLineStyle) must be set before
 * initComponents runs, because they decide which controls are created. Many controls stay null for
 * the kinds that do not use them.
 */
public class GridPropDlg extends ExtJDialog {
    /**
     * The no-argument form only builds the components. It sets no chart kind flags and loads no
     * sample data, so every flag keeps its default of false. initComponents still reads
     * workingParams, which is null here, so any failure is passed to ErrorProcessing instead of
     * being thrown.
     */
    public GridPropDlg() {
        try {
            initComponents();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e,
                    "Initialization of GridPropDlg failed");
        }
    }

    /**
     * Passes null for both the field iterator provider and the series params and forwards the mask
     * unchanged.
     */
    public GridPropDlg(ChartProvider.ChartParams p,
                       Dialog parent,
                       int mask) {
        this(p, parent, null, null, mask);
    }

    /**
     * mask selects the sample data. 0 gives category values. Any nonzero value gives time-based
     * values, with bit 2 showing the major time scale, bit 4 the minor scale and bit 8 date-range
     * values plus the checkbox named mtaCheck. The fip and sp arguments are not read in this
     * constructor.
     */
    public GridPropDlg(ChartProvider.ChartParams originalParams,
                       Dialog parent,
                       FieldIteratorProvider fip,
                       ChartProvider.SeriesParams sp,
                       int mask) {
        super(parent, true);
        try {
            // The four flags below are set from originalParams.index, and exactly one of them ends
            // up true. Index 4 or 5 gives a pie chart and index 1 gives the floor kind. Index 3 or
            // 6 gives the back-line style, and any other index, such as 0 or 2, gives
            // hasGridLines.
            isPieChart = originalParams.index == 4 ||
                originalParams.index == 5;
            isFloorType = originalParams.index == 1;
            // hasGridLines excludes the floor kind, the pie kinds and indexes 3 and 6. So later
            // tests of the form "!isFloorType && hasGridLines" reduce to hasGridLines alone.
            hasGridLines = !isFloorType &&
                originalParams.index != 6 &&
                originalParams.index != 3 &&
                !isPieChart;
            // Back-line style is what is left over: not floor, not grid lines and not pie. For
            // example, index 3 gives false, false, false for the other three, so this flag is
            // true.
            isBackLineStyle = !isFloorType && !hasGridLines && !isPieChart;
            // The sample series gets a localized name from the bundle so that the preview shows a
            // readable legend entry.
            seriesParams.seriesName =
                new LocalizableString(resourceBundle.getString("Sample"));
            this.originalParams = originalParams;
            // All edits go to workingParams, so originalParams is changed only when OK is pressed.
            if (originalParams != null)
                workingParams = new ChartProvider.ChartParams(true, originalParams);
            else
                workingParams = new ChartProvider.ChartParams();
            // workingParams.renderMode is reset to 0 before the preview is set up. The pie sample
            // branch below overrides it with 2.
            workingParams.renderMode = 0;
            // Missing colors get defaults here, so that the color swatch panels and color choosers
            // further down never start from null. These are white for the chart background and
            // black for the foreground and bar colors.
            if (workingParams.getBackgroundColor() == null)
                workingParams.setBackgroundColor(Color.WHITE);
            if (workingParams.foregroundColor == null)
                workingParams.foregroundColor = Color.BLACK;
            if (workingParams.barColor == null)
                workingParams.barColor = Color.BLACK;
            // colorIndex is stored as the combo index minus one. With six entries in
            // line45StyleCombo, the valid range is -1 to 4. The combos are field initializers and
            // already exist at this point. Any value outside the range, such as 7 or -2, is
            // replaced by 4, which selects the last entry.
            if (workingParams.colorIndex < -1 ||
                workingParams.colorIndex >= line45StyleCombo.getItemCount() - 1) {
                workingParams.colorIndex = 4;
            }
            // sliceIndex follows the same index-minus-one rule against lineStyleCombo's six
            // entries. An out-of-range value falls back to -1, which selects the first entry.
            if (workingParams.sliceIndex < -1 ||
                workingParams.sliceIndex >= lineStyleCombo.getItemCount() - 1) {
                workingParams.sliceIndex = -1;
            }
            // Without a chart provider, no sample data is loaded, but the controls are still built
            // and sized below.
            if (ReportGraph.chartProvider != null) {
                // With mask 0, the sample is a single category series whose data field is a
                // constant double field. The params are applied to the provider before the series
                // is added.
                if (mask == 0) {
                    seriesParams.dataField =
                            new ConstantField(new FieldDoubleData((FieldSandbox) null));
                    ReportGraph.chartProvider.applyParams(workingParams);
                    ReportGraph.chartProvider.addSeries(seriesParams);
                    // Pie charts get three slices, 10, 5 and 15, and renderMode 2 and
                    // labelPlacement 1 are set on workingParams afterwards.
                    if (isPieChart) {
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "Slice 1", 10.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "Slice 2", 5.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "Slice 3", 15.0);
                        workingParams.renderMode = 2;
                        workingParams.labelPlacement = 1;
                    } else if (workingParams.index != -1) {
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "A", 5.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "B", 15.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "C", 10.0);
                    } else {
                        // An index of -1 is changed to 0 and given categories "1.0", "2.0" and
                        // "3.0", all with the value 0.0.
                        workingParams.index = 0;
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "1.0", 0.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "2.0", 0.0);
                        ReportGraph.chartProvider.addCategoryValue(seriesParams,
                                "3.0", 0.0);
                    }
                } else {
                    // With a nonzero mask, the sample is a three-month window that starts at the
                    // current session time in the session's time zone.
                    TimeZone tz = Util.getSession().getTimeZone();
                    PlainDate s = new PlainDate(tz,
                            Util.getSession().getCurrentTime());
                    TimeScale scale = TimeScale.month;
                    workingParams.getTimeRange().setStart(s);
                    // e is a clone, so the three month increments move only the end date. For
                    // example, a start in January gives an end in April.
                    PlainDate e = (PlainDate) s.clone();
                    scale.increment(e);
                    scale.increment(e);
                    scale.increment(e);
                    seriesParams.fillIndex = 0;
                    // Only mask bits 2 and 4 are tested here. For example, mask 6 shows both
                    // scales and mask 8 shows neither.
                    workingParams.timeAxis.showMajorScale = (mask & 2) != 0;
                    workingParams.timeAxis.showMinorScale = (mask & 4) != 0;
                    // The time range is handed to the provider before the series is added and
                    // before any time values are added.
                    ReportGraph.chartProvider.setTimeRange(workingParams, s.getTimeInMillis(),
                            e.getTimeInMillis(), scale, tz);
                    ReportGraph.chartProvider.addSeries(seriesParams);
                    // workingParams.index is forced to 0 for every time-based preview, whatever
                    // the caller passed.
                    workingParams.index = 0;
                    // xs is the same object as s, not a copy. The increments below move s as well,
                    // and s is not read again in this constructor.
                    PlainDate xs = s;
                    // With bit 8 set, each sample value is a start and end date pair from a
                    // constant date field.
                    if ((mask & 8) != 0) {
                        seriesParams.dataField =
                                new ConstantField(new FieldDateData((FieldSandbox) null));
                        // xe starts from e, three months after s, and is moved back one month. So
                        // the first two pairs are (s, s+2 months) and (s+1 month, s+2 months).
                        PlainDate xe = new PlainDate(e);
                        scale.decrement(xe);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), xe.getTimeInMillis());
                        scale.increment(xs);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), xe.getTimeInMillis());
                        scale.increment(xs);
                        // The third pair starts at s+2 months and ends three weeks past s+2
                        // months.
                        TimeScale.week.increment(xe);
                        TimeScale.week.increment(xe);
                        TimeScale.week.increment(xe);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), xe.getTimeInMillis());
                        scale.increment(xs);
                        // The fourth pair starts at s+3 months. Its end is moved one more month,
                        // to s+3 months+3 weeks, and then passed through
                        // TimeScale.month.alignToStart.
                        TimeScale.month.increment(xe);
                        TimeScale.month.alignToStart(xe);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), xe.getTimeInMillis());
                    } else {
                        // Without bit 8, the sample is a time-based double series with values 5,
                        // 15, 10 and 20 at s, s+1, s+2 and s+3 months.
                        seriesParams.dataField =
                                new ConstantField(new FieldDoubleData((FieldSandbox) null));
                        seriesParams.setTimeBased(true);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), 5.0);
                        scale.increment(xs);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), 15.0);
                        scale.increment(xs);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), 10.0);
                        scale.increment(xs);
                        ReportGraph.chartProvider.addTimeValue(seriesParams,
                                xs.getTimeInMillis(), 20.0);
                    }
                }
            }
            // initComponents needs the kind flags and a non-null workingParams, so it can run only
            // after the steps above.
            initComponents();
            // The label and checkbox named mta are shown only when mask bit 8 is set, the same bit
            // that selects date-range sample values.
            if ((mask & 8) == 0) {
                mtaCheck.setVisible(false);
                mtaLabel.setVisible(false);
            }
            if (isFloorType) {
            }
            // The line color swatch and the pattern combo are loaded for every kind.
            // lineStyleCombo shows sliceIndex+1, so -1 selects entry 0.
            lineColorPanel.setBackground(workingParams.foregroundColor);
            lineStyleCombo.setSelectedIndex(workingParams.sliceIndex + 1);
            // backBackgroundPanel exists only for the back-line and floor kinds, so the setter is
            // guarded by a flag that matches how it was created.
            if (isBackLineStyle)
                backBackgroundPanel.setBackground(workingParams.getPlotBackgroundColor());
            // For the kinds that are not floor, the 45-degree controls reflect
            // workingParams.exploded. setSelected on a checkbox sends no action event, so the
            // enabled state of the dependent controls is set here by hand, not through
            // line45Check_actionPerformed.
            if (!isFloorType) {
                if (workingParams.exploded)
                    line45ColorPanel.setBackground(workingParams.barColor);
                else {
                    // When exploded is off, every 45-degree control is disabled, the checkbox
                    // named mtaCheck is also cleared, and the swatch takes the dialog background
                    // so that it looks empty.
                    line45ColorButton.setEnabled(false);
                    line45StyleCombo.setEnabled(false);
                    line45PatternLabel.setEnabled(false);
                    line45ColorLabel.setEnabled(false);
                    line45ColorPanel.setBackground(getBackground());
                    mtaCheck.setEnabled(false);
                    mtaCheck.setSelected(false);
                    mtaLabel.setEnabled(false);
                }
                // Even when the combos are disabled, they show the stored values. Any listener
                // call this triggers writes back the same index minus one, and it does not redraw
                // the preview, because initialized is still false.
                line45StyleCombo.setSelectedIndex(workingParams.colorIndex + 1);
                line45Check.setSelected(workingParams.exploded);
                mtaCheck.setSelected(workingParams.enabled2);
            } else {
                // In the floor kind, a null side or floor color means "follow another color". The
                // side and floor line colors follow the foreground color, and the side and floor
                // background colors follow the plot background color.
                if (workingParams.borderColor != null)
                    sideLinePanel.setBackground(workingParams.borderColor);
                else
                    sideLinePanel.setBackground(workingParams.foregroundColor);
                if (workingParams.titleColor != null)
                    sideBackgroundPanel.setBackground(workingParams.titleColor);
                else
                    sideBackgroundPanel.setBackground(workingParams.getPlotBackgroundColor());
                if (workingParams.labelColor != null)
                    floorLinePanel.setBackground(workingParams.labelColor);
                else
                    floorLinePanel.setBackground(workingParams.foregroundColor);
                if (workingParams.axisColor != null)
                    floorBackgroundPanel.setBackground(workingParams.axisColor);
                else
                    floorBackgroundPanel.setBackground(workingParams.getPlotBackgroundColor());
                backBackgroundPanel.setBackground(workingParams.getPlotBackgroundColor());
            }
            // The preview is 400 pixels wide and at least as tall as the options column. For
            // example, an options height of 520 gives 400x520, and 300 gives 400x400.
            Dimension optionsPanelSize = optionsPanel.getPreferredSize();
            Dimension previewPanelSize = new Dimension(400,
                    Math.max(400, (int)optionsPanelSize.getHeight()));
            previewPanel.setMinimumSize(previewPanelSize);
            previewPanel.setPreferredSize(previewPanelSize);
            // pack runs after the preview's minimum and preferred sizes are set, so the dialog's
            // first size includes them.
            pack();
            // initialized becomes true only now, so every getFieldData call made while the
            // controls were built and loaded did nothing. The call that follows is the first to
            // act.
            initialized = true;
            getFieldData();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e,
                    "Initialization of GridPropDlg failed");
        }
    }

    /**
     * Builds the key from the class's string form followed by the original index. For example,
     * index 2 gives "class com.selsaza.psnext.reports.GridPropDlg2", so each index gets its own
     * key.
     */
    @Override
    public Object getDialogKey(){
        return getClass() + Integer.toString(originalParams.index);
    }

    /**
     * Called after every edit. Until initialized is set, it does nothing. After that, it detaches
     * the chart provider from previewPanel, if there is a provider, and revalidates the panel.
     */
    public void getFieldData() {
        if (initialized) {
            if (ReportGraph.chartProvider != null)
                ReportGraph.chartProvider.detachFrom(previewPanel);
            previewPanel.validate();
        }
    }

    /**
     * Creates the components for the current chart kind and places them. It reads the kind flags
     * and workingParams, so both must be set first. Controls that a kind does not use are either
     * never created, as with the back, side and floor fields, or never added to a panel.
     */
    private void initComponents() throws Exception {
        lineStyleCombo.setName("cbLineStyle");
        line45ColorButton.setNameFromBundle(resourceBundle,
                "bLine45Color");
        line45StyleCombo.setName("cbLine45Style");
        line45ColorPanel.setName("panelLine45Color");
        mtaCheck.setName("chkMTA");
        outerPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        outerPanel.setLayout(new ExtGridBagLayout());
        setTitleFromBundle(resourceBundle, "DlgTitle");
        getContentPane().setLayout(new ExtGridBagLayout());
        optionsPanel.setLayout(new ExtGridBagLayout());
        optionsPanel.setBorder(BorderFactory.createEtchedBorder());
        previewPanel.setLayout(borderLayout);
        // row counts the vertical slots in optionsPanel. Each titled section takes the next row,
        // and a filler label at the end is placed at the last value.
        int row = 0;
        // The chart background section edits a copy of the background color info through
        // BackgroundColorPropPanel. Its callback writes the result into workingParams with
        // applyTo. The null check covers a callback that comes in before the assignment to
        // chartBackgroundPanel is done.
        chartBackgroundPanel = new BackgroundColorPropPanel(
                workingParams.getBackgroundColorInfo(),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (chartBackgroundPanel != null) {
                            chartBackgroundPanel.applyTo(workingParams);
                            getFieldData();
                        }
                    }
                });
        chartBackgroundPanel.setTitleFromBundle(resourceBundle, "Chart_Background");
        optionsPanel.add(chartBackgroundPanel,
                new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        ExtJTitledPanel panel = null;
        // Pie kinds get only angle controls. The line and pattern section below is skipped,
        // because panel is non-null.
        if (isPieChart) {
            panel = new ExtJTitledPanel(new ExtGridBagLayout());
            startAngleLabel = new ExtJLabel(resourceBundle, "Start_Angle_");
            startAngleCombo = new ExtJComboBox();
            startAngleCombo.setName("cbStartAngle");
            startAngleLabel.setLabelFor(startAngleCombo);
            startAngleCombo.setMaximumSize(new Dimension(50,21));
            startAngleCombo.setMinimumSize(new Dimension(50,21));
            startAngleCombo.setPreferredSize(new Dimension(50,21));
            startAngleCombo.setEditable(true);
            // The listed angles are only suggestions. The combo is editable, so any integer can be
            // typed in.
            int[] angles = new int[] {0, 15, 45, 60, 90, 180, 270, 345};
            DefaultComboBoxModel m = (DefaultComboBoxModel) startAngleCombo.getModel();
            for (int i = 0; i < angles.length; i++)
                m.addElement(new Integer(angles[i]));
            // The start angle is stored in workingParams.sortOrder. Text that is not an integer
            // falls back to 0. For example, "abc" gives 0 and "30" gives 30.
            startAngleCombo.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        int angle;
                        try {
                            angle = Integer.parseInt(startAngleCombo.getSelectedItem().toString());
                        } catch (NumberFormatException nfe) {
                            angle = 0;
                        }
                        workingParams.sortOrder = angle;
                        getFieldData();
                    }
                });
            // Selects the stored angle. A value that is not in the list, such as 20, still shows,
            // because the combo is editable.
            startAngleCombo.setSelectedItem(new Integer(workingParams.sortOrder));
            panel.add(startAngleLabel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 0), 0, 0));
            panel.add(startAngleCombo,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));
            // The tilt controls are added only for index 5, the second of the two pie indexes.
            // Index 4 shows only the start angle.
            if (originalParams.index == 5) {
                tiltAngleLabel = new ExtJLabel(resourceBundle, "Tilt_Angle_");
                tiltAngleCombo = new ExtJComboBox();
                tiltAngleCombo.setName("cbTiltAngle");
                tiltAngleLabel.setLabelFor(tiltAngleCombo);
                tiltAngleCombo.setMaximumSize(new Dimension(50,21));
                tiltAngleCombo.setMinimumSize(new Dimension(50,21));
                tiltAngleCombo.setPreferredSize(new Dimension(50,21));
                tiltAngleCombo.setEditable(true);
                // Tilt suggestions run from 30 to 60 in steps of 5. The chosen value is stored in
                // workingParams.viewAngle, and text that is not an integer also falls back to 0.
                angles = new int[] {30, 35, 40, 45, 50, 55, 60};
                m = (DefaultComboBoxModel) tiltAngleCombo.getModel();
                for (int i = 0; i < angles.length; i++)
                    m.addElement(new Integer(angles[i]));
                tiltAngleCombo.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            int angle;
                            try {
                                angle = Integer.parseInt(tiltAngleCombo.getSelectedItem().toString());
                            } catch (NumberFormatException nfe) {
                                angle = 0;
                            }
                            workingParams.viewAngle = angle;
                            getFieldData();
                        }
                    });
                tiltAngleCombo.setSelectedItem(new Integer(workingParams.viewAngle));
                panel.add(tiltAngleLabel,
                        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 0), 0, 0));
                panel.add(tiltAngleCombo,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0));
            }
        } else if (isBackLineStyle) {
            // The back-line style creates only the back background controls. They are placed in
            // row 2 of the line section further down.
            lineColorLabel.setBundleText(resourceBundle, "lineLabel_Text");
            lineColorPanel.setName("panelLineColor");
            lineColorLabel.setLabelFor(lineColorPanel);
            lineColorButton.setNameFromBundle(resourceBundle,
                    "bLineColor");
            // These back controls exist only for the back-line and floor kinds. They stay null for
            // the pie kind and for the grid-lines kind.
            backBackgroundLabel = new ExtJLabel();
            backBackgroundPanel = new ExtJTipProviderPanel();
            backBackgroundPanel.setName("panelBackBGColor");
            backBackgroundButton = new ExtJButton();
            backBackgroundButton.setNameFromBundle(resourceBundle,
                    "bBackBGColor");
            backBackgroundLabel.setBundleText(resourceBundle,
                    "backgroundLabel_Text");
            backBackgroundLabel.setLabelFor(backBackgroundPanel);
            backBackgroundButton.setMargin(new Insets(0, 2, 0, 2));
            backBackgroundButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
            backBackgroundButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        backBackgroundButton_actionPerformed(e);
                    }
                });
//            end isBackLineStyle
        } else {
            // At this point, the chart is not pie and not back-line style. So this branch is the
            // grid-lines kind, and the else branch below is the floor kind.
            if (!isFloorType) {
                lineColorLabel.setBundleText(resourceBundle,
                                        "simpleLineLabel_Text");
                lineColorPanel.setName("panelSimpleLineColor");
                lineColorLabel.setLabelFor(lineColorPanel);
                lineColorButton.setNameFromBundle(resourceBundle,
                        "bSimpleLineColor");
                // The 45-degree section edits workingParams.exploded, barColor, colorIndex and
                // enabled2.
                line45PatternLabel.setBundleText(resourceBundle,
                                        "Pattern_");
                line45PatternLabel.setLabelFor(line45StyleCombo);
                line45Check.setTextFromBundle(resourceBundle,
                                        "Show_45_degree_line");
                // The listeners added here only change workingParams and enabled states. They do
                // not read the floor-only fields, which are null for this kind.
                line45Check.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            line45Check_actionPerformed(e);
                        }
                    });
                line45StyleCombo.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            line45StyleCombo_actionPerformed(e);
                        }
                    });
                // The checkbox has no text of its own. Its caption comes from mtaLabel, which is
                // linked through setLabelFor.
                mtaCheck.setText("");
                mtaLabel.setBundleText(resourceBundle, "MTA_");
                mtaLabel.setLabelFor(mtaCheck);
                mtaCheck.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            mtaCheck_actionPerformed(e);
                        }
                    });
                line45ColorLabel.setBundleText(resourceBundle, "Color_");
                line45ColorLabel.setLabelFor(line45ColorPanel);
                line45ColorButton.setMargin(new Insets(0, 2, 0, 2));
                line45ColorButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                line45ColorButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            line45ColorButton_actionPerformed(e);
                        }
                    });
//                end if !isFloorType
            } else {
//                isFloorType
                lineColorLabel.setBundleText(resourceBundle,
                                        "backLineLabel_Text");
                // The floor kind creates five color rows: back background, side line, side
                // background, floor line and floor background. The side and floor rows can be null
                // in workingParams, which means "follow the default color".
                lineColorPanel.setName("panelBackLineColor");
                lineColorLabel.setLabelFor(lineColorPanel);
                lineColorButton.setNameFromBundle(resourceBundle,
                        "bBackLineColor");
                // Each swatch gets a component name, and its label is linked to it, so that the
                // swatch can be found by name.
                sideBackgroundLabel = new ExtJLabel();
                sideBackgroundPanel = new ExtJTipProviderPanel();
                sideBackgroundPanel.setName("panelSideBGColor");
                sideBackgroundLabel.setBundleText(resourceBundle,
                                     "sideBackgroundLabel_Text");
                sideBackgroundLabel.setLabelFor(sideBackgroundPanel);
                sideBackgroundButton = new ExtJButton();
                sideBackgroundButton.setNameFromBundle(resourceBundle,
                        "bSideBGColor");
                sideBackgroundButton.setMargin(new Insets(0, 2, 0, 2));
                sideBackgroundButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                sideBackgroundButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            sideBackgroundButton_actionPerformed(e);
                        }
                    });
                sideLineLabel = new ExtJLabel();
                sideLinePanel = new ExtJTipProviderPanel();
                sideLinePanel.setName("panelSideLineColor");
                sideLineLabel.setBundleText(resourceBundle,
                                     "sideLineLabel_Text");
                sideLineLabel.setLabelFor(sideLinePanel);
                sideLineButton = new ExtJButton();
                sideLineButton.setNameFromBundle(resourceBundle,
                        "bSideLineColor");
                sideLineButton.setMargin(new Insets(0, 2, 0, 2));
                sideLineButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                sideLineButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            sideLineButton_actionPerformed(e);
                        }
                    });
                // floorBackgroundPanel is declared as a plain JPanel, but it is created as an
                // ExtJTipProviderPanel like the other swatches.
                floorBackgroundPanel = new ExtJTipProviderPanel();
                floorBackgroundPanel.setName("panelFloorBGColor");
                floorBackgroundLabel = new ExtJLabel();
                floorBackgroundLabel.setBundleText(resourceBundle,
                                        "floorBackgroundLabel_Text");
                floorBackgroundLabel.setLabelFor(floorBackgroundPanel);
                floorBackgroundButton = new ExtJButton();
                floorBackgroundButton.setNameFromBundle(resourceBundle,
                        "bFloorBGColor");
                floorBackgroundButton.setMargin(new Insets(0, 2, 0, 2));
                floorBackgroundButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                floorBackgroundButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            floorBackgroundButton_actionPerformed(e);
                        }
                    });
                floorLinePanel = new ExtJTipProviderPanel();
                floorLinePanel.setName("panelFloorLineColor");
                floorLineButton = new ExtJButton();
                floorLineButton.setNameFromBundle(resourceBundle,
                        "bFloorLineColor");
                floorLineButton.setMargin(new Insets(0, 2, 0, 2));
                floorLineButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                floorLineButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            floorLineButton_actionPerformed(e);
                        }
                    });
                floorLineLabel = new ExtJLabel();
                floorLineLabel.setBundleText(resourceBundle,
                                     "floorLineLabel_Text");
                floorLineLabel.setLabelFor(floorLinePanel);
                // This is the only place in the floor kind where backBackgroundPanel is created.
                // The constructor sets its color in the floor branch.
                backBackgroundLabel = new ExtJLabel();
                backBackgroundLabel.setBundleText(resourceBundle,
                                        "backBackgroundLabel_Text");
                backBackgroundPanel = new ExtJTipProviderPanel();
                backBackgroundPanel.setName("panelBackBGColor");
                backBackgroundLabel.setLabelFor(backBackgroundPanel);
                backBackgroundButton = new ExtJButton();
                backBackgroundButton.setNameFromBundle(resourceBundle,
                        "bBackBGColor");
                backBackgroundButton.setMargin(new Insets(0, 2, 0, 2));
                backBackgroundButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
                backBackgroundButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            backBackgroundButton_actionPerformed(e);
                        }
                    });
//                end else isFloorType
            }
//            end else isPieChart
        }
        // A non-null panel means the pie kind. All other kinds get the shared line section named
        // plp instead.
        if (panel != null) {
            panel.setTitleFromBundle(resourceBundle, "Pie_Attributes");
            optionsPanel.add(panel,
                new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        } else {
            // plp always holds the line color row at row 0. The rows after it depend on the kind.
            ExtJTitledPanel plp = new ExtJTitledPanel(new ExtGridBagLayout());
            lineColorButton.setMargin(new Insets(0, 2, 0, 2));
            lineColorButton.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
            lineColorButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        lineColorButton_actionPerformed(e);
                    }
                });
            patternLabel.setBundleText(resourceBundle, "Pattern_");
            patternLabel.setLabelFor(lineStyleCombo);
            lineStyleCombo.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        lineStyleCombo_actionPerformed(e);
                    }
                });
            // Only the grid-lines kind gets a separate grid background section. It is placed above
            // the line section and edits the plot background color info.
            if (!isFloorType &&
                    hasGridLines) {
                gridBackgroundPanel = new BackgroundColorPropPanel(
                        workingParams.getPlotBackgroundColorInfo(),
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                if (gridBackgroundPanel != null) {
                                    // The callback stores the panel's backgroundColor field in
                                    // workingParams, where the chart background callback uses
                                    // applyTo. The null check covers a callback that comes in
                                    // before the assignment is done.
                                    workingParams.setPlotBackgroundColorInfo(
                                            gridBackgroundPanel.backgroundColor);
                                    getFieldData();
                                }
                            }
                        });
                gridBackgroundPanel.setTitleFromBundle(resourceBundle, "Grid_Background");
                optionsPanel.add(gridBackgroundPanel,
                                 new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0,
                                     GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0),
                                         0, 0));
                plp.setTitleFromBundle(resourceBundle, "Grid_Lines");
            } else {
                plp.setTitleFromBundle(resourceBundle, "Grid_Colors");
            }
            plp.add(lineColorLabel,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            plp.add(lineColorPanel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                         GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
            plp.add(lineColorButton,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

            // The pattern row is left out for the floor kind and when workingParams.index is 3.
            // The constructor may already have changed that index to 0.
            if (!isFloorType && workingParams.index != 3) {
                plp.add(patternLabel,
                        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                             GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                plp.add(lineStyleCombo,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            }
            optionsPanel.add(plp,
                             new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0,
                                 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
            // The back-line style puts its background row at row 2, under the pattern row.
            if (isBackLineStyle) {
                int r = 2;
                plp.add(backBackgroundLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                plp.add(backBackgroundPanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 50, 0));
                plp.add(backBackgroundButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
//                end if isBackLineStyle
            } else if (!isFloorType) {
                // The grid-lines kind gets a separate titled section for the 45-degree line. It
                // takes the option rows just below the line section.
                ExtJTitledPanel lp = new ExtJTitledPanel(new ExtGridBagLayout());
                lp.setTitleFromBundle(resourceBundle, "45_Degree_Line");
                lp.add(line45Check,
                       new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(line45ColorLabel,
                       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(line45ColorPanel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                           GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(line45ColorButton,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(line45PatternLabel,
                       new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                           GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(line45StyleCombo,
                       new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(mtaLabel,
                       new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                           GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                lp.add(mtaCheck,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                // The filler label has weight 1.0 in both directions and sits outside the used
                // cells, so it takes up the extra space and keeps the controls packed at the top
                // left.
                lp.add(new JLabel(),
                       new GridBagConstraints(4, 4, 1, 1, 1.0, 1.0,
                           GridBagConstraints.CENTER, GridBagConstraints.NONE,
                           new Insets(0, 0, 0, 0), 0, 0));
                // row is stepped once before and once after this section. That leaves an empty
                // grid row on each side of it, which GridBagLayout gives no height.
                row++;
                optionsPanel.add(lp,
                       new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0,
                           GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
                row++;
            } else {
                // The floor kind has no pattern row, so its color rows start at row 1. The side
                // and floor line rows get a top inset of 10 to separate the groups.
                int r = 1;
                plp.add(backBackgroundLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                plp.add(backBackgroundPanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 50, 0));
                plp.add(backBackgroundButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                r++;
                plp.add(sideLineLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));
                plp.add(sideLinePanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 0), 0, 0));
                plp.add(sideLineButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));
                r++;
                plp.add(sideBackgroundLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                plp.add(sideBackgroundPanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 50, 0));
                plp.add(sideBackgroundButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                r++;
                plp.add(floorLineLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));
                plp.add(floorLinePanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 0), 50, 0));
                plp.add(floorLineButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));
                r++;
                plp.add(floorBackgroundLabel,
                        new GridBagConstraints(0, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                plp.add(floorBackgroundPanel,
                        new GridBagConstraints(1, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 50, 0));
                plp.add(floorBackgroundButton,
                        new GridBagConstraints(2, r, 1, 1, 0.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                r++;
//                end else isFloorType
            }
            // This filler in column 3 takes the extra width and height of plp, for the same reason
            // as the filler in the 45-degree section.
            plp.add(new JLabel(),
                       new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
                           GridBagConstraints.CENTER, GridBagConstraints.NONE,
                           new Insets(0, 0, 0, 0), 0, 0));
//            end else not pie chart
        }
        // The last filler is placed at the final value of row and column 3 of optionsPanel, below
        // and to the right of every section.
        optionsPanel.add(new JLabel(),
                       new GridBagConstraints(3, row, 1, 1, 1.0, 1.0,
                           GridBagConstraints.CENTER, GridBagConstraints.NONE,
                           new Insets(0, 0, 0, 0), 0, 0));
        cancelButton.setBundleText(resourceBundle, "cancelButton_Text");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed(e);
            }
        });
        okButton.setBundleText(resourceBundle, "okButton_Text");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed(e);
            }
        });
        // Enter presses OK, so it applies the edits in the same way as clicking OK.
        getRootPane().setDefaultButton(okButton);
        helpButton.setBundleText(resourceBundle, "_Help");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpButton_actionPerformed(e);
            }
        });
        // The buttons sit in one row of equal-width cells with a 12-pixel gap between them.
        buttonPanel.setLayout(new GridLayout(1, 0, 12, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // The preview takes all the extra space, with weight 1.0. The options column keeps its
        // preferred width on the right.
        outerPanel.add(previewPanel,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                           new Insets(0, 0, 0, 0), 0, 0));
        outerPanel.add(optionsPanel,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.BOTH,
                                           new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(outerPanel,
                             new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6), 0,
                                                    0));
    }
//  end initComponents

    public void lineColorButton_actionPerformed(ActionEvent e) {
        // Opens a color chooser set to the current foreground color. Closing the chooser without
        // picking a color returns null and changes nothing.
        Color c = ExtJColorChooser.chooseColor(this,
                     resourceBundle.getString("Choose_Line_ColorPrompt"),
                     workingParams.foregroundColor);
        if (c != null) {
            workingParams.foregroundColor = c;
            lineColorPanel.setBackground(workingParams.foregroundColor);
            // In the floor kind, the side and floor line swatches whose stored color is null
            // follow the new foreground color. Swatches with their own color keep it.
            if (isFloorType) {
                if (workingParams.borderColor == null)
                    sideLinePanel.setBackground(workingParams.foregroundColor);
                if (workingParams.labelColor == null)
                    floorLinePanel.setBackground(workingParams.foregroundColor);
            }
            getFieldData();
        }
    }

    /**
     * Edits workingParams.barColor, the color of the 45-degree line. The swatch is updated at
     * once, so it matches the stored value.
     */
    public void line45ColorButton_actionPerformed(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this,
                             resourceBundle.getString("Choose_Line_ColorPrompt"),
                             workingParams.barColor);
        if (c != null) {
            workingParams.barColor = c;
            line45ColorPanel.setBackground(workingParams.barColor);
            getFieldData();
        }
    }

    /**
     * Turns the 45-degree line on or off. When it is off, all related controls are disabled, and
     * the swatch takes the dialog background so that it looks empty. When it is turned back on,
     * the swatch shows barColor again.
     */
    public void line45Check_actionPerformed(ActionEvent e) {
        boolean selected = line45Check.isSelected();
        if (selected) {
            line45ColorPanel.setBackground(workingParams.barColor);
        } else {
            line45ColorPanel.setBackground(getBackground());
        }
        line45ColorButton.setEnabled(selected);
        line45StyleCombo.setEnabled(selected);
        line45PatternLabel.setEnabled(selected);
        line45ColorLabel.setEnabled(selected);
        mtaCheck.setEnabled(selected);
        mtaLabel.setEnabled(selected);
        // exploded is the field that holds whether the 45-degree line is on. OK copies it back,
        // and on reopening the constructor restores the same enabled state.
        workingParams.exploded = selected;
        getFieldData();
    }

    /**
     * Stores the checkbox state in workingParams.enabled2. This has an effect only while the
     * 45-degree line is on, because the checkbox is disabled otherwise.
     */
    public void mtaCheck_actionPerformed(ActionEvent e) {
        workingParams.enabled2 = mtaCheck.isSelected();
        getFieldData();
    }

    /**
     * Converts the combo position to the stored value by subtracting one. Entry 0 gives -1 and
     * entry 5 gives 4, which is the same range the constructor checks.
     */
    public void line45StyleCombo_actionPerformed(ActionEvent e) {
        int index = line45StyleCombo.getSelectedIndex();
        workingParams.colorIndex = index - 1;
        getFieldData();
    }

    /**
     * lineStyleCombo maps to sliceIndex with the same minus-one rule, so entry 0 stores -1.
     */
    public void lineStyleCombo_actionPerformed(ActionEvent e) {
        int index = lineStyleCombo.getSelectedIndex();
        workingParams.sliceIndex = index - 1;
        getFieldData();
    }

    /**
     * The chooser starts from the foreground color. The chosen color is stored as borderColor and
     * the preview is updated.
     */
    public void sideLineButton_actionPerformed(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this,
                  resourceBundle.getString( "Choose_Line_ColorPrompt" ),
                  workingParams.foregroundColor);
        if (c != null) {
            workingParams.borderColor = c;
            sideLinePanel.setBackground(workingParams.borderColor);
            getFieldData();
            // If the chosen color equals the foreground color, the field is reset to null after
            // the preview update. The side line then keeps following later foreground changes, and
            // the swatch still shows the same color.
            if (workingParams.borderColor.equals(workingParams.foregroundColor))
                workingParams.borderColor = null;
        }
    }

    /**
     * The floor line color is stored in labelColor. It follows the same rule: a color equal to the
     * foreground color is stored as null, so the floor line keeps following the foreground color.
     */
    public void floorLineButton_actionPerformed(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this,
                  resourceBundle.getString( "Choose_Line_ColorPrompt" ),
                  workingParams.foregroundColor);
        if (c != null) {
            workingParams.labelColor = c;
            floorLinePanel.setBackground(workingParams.labelColor);
            getFieldData();
            if (workingParams.labelColor.equals(workingParams.foregroundColor))
                workingParams.labelColor = null;
        }
    }

    /**
     * The side background is stored in titleColor. When titleColor is null, the chooser starts
     * from the plot background color, which is the color the swatch shows in that case.
     */
    public void sideBackgroundButton_actionPerformed(ActionEvent e) {
        Color c1 = workingParams.titleColor;
        c1 = c1 == null ? workingParams.getPlotBackgroundColor() : c1;
        Color c = ExtJColorChooser.chooseColor(this,
                  resourceBundle.getString( "Choose_Grid_FillPrompt" ),
                  c1);
        if (c != null) {
            workingParams.titleColor = c;
            sideBackgroundPanel.setBackground(workingParams.titleColor);
            getFieldData();
            // A color equal to the plot background color is reset to null after the preview
            // update, so the side background keeps following later back background changes.
            if (workingParams.titleColor.
                    equals(workingParams.getPlotBackgroundColor()))
                workingParams.titleColor = null;
        }
    }

    /**
     * The floor background is stored in axisColor and uses the same null fallback and the same
     * reset-to-null rule against the plot background color.
     */
    public void floorBackgroundButton_actionPerformed(ActionEvent e) {
        Color c1 = workingParams.axisColor;
        c1 = c1 == null ? workingParams.getPlotBackgroundColor() : c1;
        Color c = ExtJColorChooser.chooseColor(this,
                  resourceBundle.getString( "Choose_Grid_FillPrompt" ),
                  c1);
        if (c != null) {
            workingParams.axisColor = c;
            floorBackgroundPanel.setBackground(workingParams.axisColor);
            getFieldData();
            if (workingParams.axisColor.
                    equals(workingParams.getPlotBackgroundColor()))
                workingParams.axisColor = null;
        }
    }

    /**
     * Sets the plot background color used by the back-line and floor kinds. Only those two kinds
     * create this button.
     */
    public void backBackgroundButton_actionPerformed(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this,
                  resourceBundle.getString( "Choose_Grid_FillPrompt" ),
                  workingParams.getPlotBackgroundColor());
        if (c != null) {
            workingParams.setPlotBackgroundColor(c);
            backBackgroundPanel.setBackground(c);
            // Uses the same follow rule as the line color: a side or floor background swatch with
            // a null color shows the new back color at once.
            if (isFloorType) {
                // panels without an own color follow the back background
                if (workingParams.axisColor == null)
                    floorBackgroundPanel.setBackground(c);
                if (workingParams.titleColor == null)
                    sideBackgroundPanel.setBackground(c);
            }
            getFieldData();
        }
    }

    /**
     * Copies only the listed fields back. Anything else changed on workingParams, such as
     * renderMode, index or the sample time range, is not copied, so the caller's params keep their
     * own values.
     */
    public void okButton_actionPerformed(ActionEvent e) {
        confirmed = true;
        // The background color info is passed as the value that workingParams holds. The
        // background panels also edit that value.
        originalParams.setBackgroundColorInfo(workingParams.getBackgroundColorInfo());
        originalParams.setPlotBackgroundColorInfo(workingParams.getPlotBackgroundColorInfo());
        originalParams.foregroundColor = workingParams.foregroundColor;
        originalParams.titleColor = workingParams.titleColor;
        originalParams.borderColor = workingParams.borderColor;
        originalParams.axisColor = workingParams.axisColor;
        originalParams.labelColor = workingParams.labelColor;
        originalParams.exploded = workingParams.exploded;
        originalParams.barColor = workingParams.barColor;
        originalParams.colorIndex = workingParams.colorIndex;
        originalParams.sliceIndex = workingParams.sliceIndex;
        originalParams.enabled2 = workingParams.enabled2;
        originalParams.sortOrder = workingParams.sortOrder;
        originalParams.viewAngle = workingParams.viewAngle;
        // confirmed is set before dispose, so a caller that checks it after the dialog closes can
        // tell OK apart from Cancel or closing the window.
        dispose();
    }

    /**
     * Cancel only closes the dialog. workingParams holds a separate ChartParams object, so
     * originalParams is not touched.
     */
    public void cancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Opens the help topic named dlgGridParameters.
     */
    public void helpButton_actionPerformed(ActionEvent e) {
        openHelp("dlgGridParameters");
    }

    /**
     * This is true only after OK was pressed. Callers read it after the dialog closes.
     */
    public boolean confirmed = false;
    /**
     * Stays false until the full constructor has loaded all controls. getFieldData does nothing
     * while this is false.
     */
    public boolean initialized = false;
    /**
     * The copy that every control edits. It is built from originalParams, with defaults filled in
     * for null colors and out-of-range indexes.
     */
    public ChartProvider.ChartParams workingParams = null;
    /**
     * The caller's params. Only okButton_actionPerformed writes to them, and getDialogKey reads
     * their index.
     */
    public ChartProvider.ChartParams originalParams = null;
    /**
     * The single sample series that feeds the preview. The constructor gives it a name, a constant
     * data field and its values.
     */
    public ChartProvider.SeriesParams seriesParams = new ChartProvider.SeriesParams(
            (Field)null );
    /**
     * The four kind flags below are set once in the full constructor and never change. Exactly one
     * of them is true, and together they decide which controls exist.
     */
    private boolean isFloorType = false;
    private boolean hasGridLines = false;
    private boolean isBackLineStyle = false;
    private boolean isPieChart = false;
    /**
     * All labels, titles, prompts and combo entries come from this shared bundle. It is also used
     * in the field initializers, so it has to be loaded before any instance is created.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle
            .forBaseName( "reports.GridPropDlg" );
    /**
     * outerPanel holds the preview on the left and the options on the right. The OK, Cancel and
     * Help buttons sit below it, outside the border.
     */
    private JPanel outerPanel = new JPanel();
    private JPanel previewPanel = new JPanel();
    private JPanel optionsPanel = new JPanel();
    private BackgroundColorPropPanel chartBackgroundPanel;
    private ExtJLabel lineColorLabel = new ExtJLabel();
    private ExtJTipProviderPanel lineColorPanel = new ExtJTipProviderPanel();
    private ExtJButton lineColorButton = new ExtJButton();
    private ExtJLabel patternLabel = new ExtJLabel();
    /**
     * Entry positions 0 to 5 map to stored values -1 to 4 through the minus-one rule in
     * lineStyleCombo_actionPerformed.
     */
    private ExtJComboBox lineStyleCombo =
        new ExtJComboBox(new String[] {
                         resourceBundle.getString( "Solid" ),
                         resourceBundle.getString( "Dotted" ),
                         resourceBundle.getString( "Dashed" ),
                         resourceBundle.getString( "SOS" ),
                         resourceBundle.getString( "Thick" ),
                         resourceBundle.getString( "Very_Thick" )
                         });
    private BackgroundColorPropPanel gridBackgroundPanel;
    /**
     * These fields are left null and are created only by initComponents for the back-line or floor
     * kind. Any new code that reads them has to check the same flags.
     */
    private ExtJLabel backBackgroundLabel = null;
    private ExtJTipProviderPanel backBackgroundPanel = null;
    private ExtJButton backBackgroundButton = null;
    private ExtJLabel sideLineLabel = null;
    private ExtJTipProviderPanel sideLinePanel = null;
    private ExtJButton sideLineButton = null;
    private ExtJLabel sideBackgroundLabel = null;
    private ExtJTipProviderPanel sideBackgroundPanel = null;
    private ExtJButton sideBackgroundButton = null;
    private ExtJLabel floorLineLabel = null;
    private ExtJTipProviderPanel floorLinePanel = null;
    private ExtJButton floorLineButton = null;
    private ExtJLabel floorBackgroundLabel = null;
    private JPanel floorBackgroundPanel = null;
    private ExtJButton floorBackgroundButton = null;
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private BorderLayout borderLayout = new BorderLayout();
    private ExtJCheckBox line45Check = new ExtJCheckBox();
    private ExtJLabel line45PatternLabel = new ExtJLabel();
    /**
     * It has the same six entries as lineStyleCombo but maps to colorIndex. The constructor uses
     * its item count to check the range of colorIndex.
     */
    private ExtJComboBox line45StyleCombo =
        new ExtJComboBox(new String[] {
                         resourceBundle.getString("Solid"),
                         resourceBundle.getString("Dotted"),
                         resourceBundle.getString("Dashed"),
                         resourceBundle.getString("SOS"),
                         resourceBundle.getString("Thick"),
                         resourceBundle.getString("Very_Thick")
                         });
    private ExtJLabel line45ColorLabel = new ExtJLabel();
    private ExtJTipProviderPanel line45ColorPanel = new ExtJTipProviderPanel();
    private ExtJButton line45ColorButton = new ExtJButton();
    private ExtJLabel mtaLabel = new ExtJLabel();
    private ExtJCheckBox mtaCheck = new ExtJCheckBox();
    /**
     * The angle controls exist only for pie kinds, and the tilt controls only for index 5.
     */
    private ExtJLabel startAngleLabel;
    private ExtJComboBox startAngleCombo;
    private ExtJLabel tiltAngleLabel;
    private ExtJComboBox tiltAngleCombo;
}
