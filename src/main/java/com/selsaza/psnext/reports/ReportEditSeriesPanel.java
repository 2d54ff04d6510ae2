/*
 * Edits how one chart series is drawn: a bar/line choice, gradient and outline colours, area,
 * curve style, line pattern, marker, point plotting, extend and stack options. The constructor
 * stores its arguments, builds a grid-bag layout whose optional rows depend on the variant, loads
 * every control from the series parameters through updateFromParams, and only then attaches
 * listeners. Each listener writes its control's value straight into the edited SeriesParams,
 * copies most values to the mirror parameters too, and calls notifyChange so an outside
 * ChangeListener can react. Seven-entry flag tables indexed by the chart type decide which
 * controls apply, and updateEnabledState re-derives enablement whenever the bar/line choice
 * changes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Panel allowing users to customize how a series is displayed in a chart.
 */
public class ReportEditSeriesPanel extends ExtJPanel {

    /**
     * Supplies the combo item texts, control labels and colour chooser titles; the order of the
     * texts in each combo defines the index stored in the parameters.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportEditSeriesDlg");
    /**
     * Each flag table has one entry per chart type index, so typeIndex must lie in 0 to 6; this
     * one gates the bar button, the outline colour controls and the image controls.
     */
    private static final boolean barFlags[] = {
            true, true, true, true, false, false, false
    };
    /**
     * Gates the gradient check box, gradient button and gradient swatch; it is only consulted
     * while the bar button is selected.
     */
    private static final boolean gradientFlags[] = {
            true, false, true, false, false, false, false
    };
    /**
     * Gates the line button; when both this and barFlags are true the user can switch between bar
     * and line.
     */
    private static final boolean lineFlags[] = {
            true, true, true, false, false, false, true
    };
    /**
     * Gates the area check box, which is only enabled while the bar button is not selected.
     */
    private static final boolean areaFlags[] = {
            true, true, true, false, false, false, true
    };
    /**
     * Gates the curve style combo and its label.
     */
    private static final boolean curveFlags[] = {
            true, true, true, false, false, false, false
    };
    /**
     * Gates the pattern combo and its label.
     */
    private static final boolean patternFlags[] = {
            true, false, true, false, false, false, true
    };
    /**
     * Gates the marker combo and its label.
     */
    private static final boolean markerFlags[] = {
            true, false, true, false, false, false, true
    };
    /**
     * Gates the stack check box; when stacking applies and is on, the extend check box is locked.
     */
    private static final boolean stackFlags[] = {
            true, true, true, true, false, false, false
    };
    public boolean modified = false;
    /**
     * Edited in place: every handler writes its value here, so the caller reads the result from
     * this same object.
     */
    public ChartProvider.SeriesParams seriesParams;
    /**
     * Receives the bar/line, area, curve, pattern, marker and stack changes, but not point
     * plotting, extend or any colour; it must be non-null because those handlers dereference it.
     */
    public ChartProvider.SeriesParams mirrorParams;
    private ExtJRadioButton barButton = new ExtJRadioButton();
    private ExtJCheckBox gradientCheck = new ExtJCheckBox();
    private ExtJButton gradientButton = new ExtJButton();
    private ExtJTipProviderPanel gradientPanel = new ExtJTipProviderPanel();
    private ExtJLabel outlineLabel = new ExtJLabel();
    private ExtJButton outlineButton = new ExtJButton();
    private ExtJTipProviderPanel outlinePanel = new ExtJTipProviderPanel();
    private ExtJRadioButton lineButton = new ExtJRadioButton();
    private ExtJCheckBox areaCheck = new ExtJCheckBox();
    private ExtJLabel steppedLabel = new ExtJLabel();
    /**
     * The selected position is the chart kind: entry n is passed as n to setChartKind, and
     * getChartKind is used directly as the selected position.
     */
    private ExtJComboBox curveCombo = new ExtJComboBox(new String[] {resourceBundle.getString("Straight"), resourceBundle.getString("Stepped"), resourceBundle.getString("Curved"),});
    private ExtJLabel patternLabel = new ExtJLabel();
    /**
     * The stored outlineIndex is the selected position minus one, so the first entry maps to -1
     * and the sixth to 4.
     */
    private ExtJComboBox patternCombo = new ExtJComboBox(new String[] {resourceBundle.getString("Solid"), resourceBundle.getString("Dotted"), resourceBundle.getString("Dashed"), resourceBundle.getString("SOS"), resourceBundle.getString("Thick"), resourceBundle.getString("Very_Thick"),});
    private ExtJLabel markerLabel = new ExtJLabel();
    /**
     * Stored as fillIndex after subtracting one, so the first entry maps to -1; for example the
     * third entry (position 2) stores fillIndex 1.
     */
    private ExtJComboBox markerCombo = new ExtJComboBox(new String[] {resourceBundle.getString("None"), resourceBundle.getString("Diamond"), resourceBundle.getString("Dot"), resourceBundle.getString("Square"),});
    private ExtJLabel pointPlotLabel = new ExtJLabel();
    /**
     * Its selected position is stored unchanged in strokeStyle; the combo is only placed on the
     * panel when variant is above 1.
     */
    private ExtJComboBox pointPlotCombo = new ExtJComboBox(new String[] {resourceBundle.getString("AllPoints"), resourceBundle.getString("IntervalPoints"),});
    private ExtJCheckBox extendCheck = new ExtJCheckBox();
    private ExtJCheckBox stackCheck = new ExtJCheckBox();
    private ExtJLabel imageLabel = new ExtJLabel();
    private ExtJButton imageButton = new ExtJButton();
    /**
     * Makes the bar and line radio buttons mutually exclusive, so at most one of them is selected.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * May be null; when set it is called with a null event, so it must not rely on the event
     * source.
     */
    public ChangeListener changeListener;
    /**
     * Index into every flag table; fixed for the life of the panel.
     */
    private int typeIndex;
    /**
     * Above 0 adds the extend check box, above 1 also adds the point plot row; layout, loading and
     * enablement all use these same thresholds.
     */
    private int variant = 0;

    /**
     * Create a new panel, using the passed series parameters for initialization
     * and storing back the results in them. The mirror parameters receive most
     * of the same updates.
     *
     * @param tIndex index of the corresponding chart type
     * @param par the parameters of the series being edited
     * @param mir a second set of series parameters to mirror the changes
     * @param va flavor of the chart panel
     * @param listener if provided, will receive a callback when a change
     *            occurs
     */
    public ReportEditSeriesPanel(int tIndex, ChartProvider.SeriesParams par, ChartProvider.SeriesParams mir, int va, ChangeListener listener) {
        // Fields are assigned before initComponents because the layout reads variant, and
        // updateFromParams reads typeIndex and seriesParams.
        try {
            seriesParams = par;
            mirrorParams = mir;
            changeListener = listener;
            typeIndex = tIndex;
            variant = va;
            initComponents();
            updateFromParams(par);
            // Listeners are attached last so the setSelected and setSelectedIndex calls made while
            // loading cannot reach the handlers, write values back or fire notifyChange.
            addListeners();
        } catch (Exception e) {
            // Any failure, including a typeIndex outside the flag tables, is reported here and the
            // constructor returns with the panel only partly set up.
            ErrorProcessing.reportWithContext(e, "Initialization of ReportEditSeriesPanel failed");
        }
    }

    /**
     * Every listener only forwards to a public handler, so the handlers can also be invoked
     * directly.
     */
    private void addListeners() {
        outlineButton.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                         onOutlinePicked(e);
                                         }
                                     });
        gradientButton.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                          onGradientPicked(e);
                                          }
                                      });
        // Bar and line share one handler because the button group makes a change of either one a
        // change of the other.
        barButton.addActionListener(new ActionListener() {

                                        @Override
                                         public void actionPerformed(ActionEvent e) {
                                             onBarOrLineToggled(e);
                                         }
                                     });
        areaCheck.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                         onAreaToggled(e);
                                         }
                                     });
        gradientCheck.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                             onGradientToggled(e);
                                             }
                                         });
        lineButton.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                          onBarOrLineToggled(e);
                                          }
                                      });
        imageButton.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                             onOutlineButton(e);
                                             }
                                         });
        curveCombo.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                           onStyleChanged(e);
                                           }
                                       });
        patternCombo.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                            onPatternChanged(e);
                                            }
                                        });
        markerCombo.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                           onMarkerChanged(e);
                                           }
                                       });
        pointPlotCombo.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                                onPointsChanged(e);
                                                }
                                            });
        extendCheck.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                           onExtendChanged(e);
                                           }
                                       });
        stackCheck.addActionListener(new ActionListener() { @Override
            public void actionPerformed(ActionEvent e) {
                                          onStackToggled(e);
                                          }
                                      });
    }

    /**
     * Assigns fixed component names, applies bundle texts and label targets, then places each
     * control in a five-column grid.
     */
    private void initComponents() throws Exception {
        setName("dlgReportSeriesPanel"); //NON-NLS
        curveCombo.setName("cbStepped"); //NON-NLS
        markerCombo.setName("cbMarker"); //NON-NLS
        patternCombo.setName("cbPattern"); //NON-NLS
        pointPlotCombo.setName("cbDatedPoints"); //NON-NLS
        extendCheck.setName("cbNoExtend"); //NON-NLS
        gradientPanel.bindResource(resourceBundle, "panelGradient");
        gradientButton.setNameFromBundle(resourceBundle, "bGradientColor");
        outlinePanel.bindResource(resourceBundle, "panelOutline");
        outlineButton.setNameFromBundle(resourceBundle, "bOutlineColor");
        // One Insets instance gives the three small buttons the same narrow margin around their
        // icon.
        Insets buttonInsets = new Insets(2, 1, 2, 1);
        outlineButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        outlineButton.setMargin(buttonInsets);
        gradientButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        gradientButton.setMargin(buttonInsets);
        // The image label and button get a grid cell in row 5 but start hidden; updateEnabledState
        // still toggles their enablement.
        imageButton.setVisible(false);
        imageButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        imageButton.setMargin(buttonInsets);
        imageLabel.setVisible(false);
        imageLabel.setBundleText(resourceBundle, "imageLabel_Text");
        // Components are added to the panel itself.
        JPanel mainPanel = this;
        mainPanel.setLayout(new ExtGridBagLayout());
        barButton.bindBundle(resourceBundle, "barRadioButton_Text");
        lineButton.bindBundle(resourceBundle, "lineRadioButton_Text");
        areaCheck.setTextFromBundle(resourceBundle, "areaCheckBox_Text");
        gradientCheck.setTextFromBundle(resourceBundle, "gradientCheckBox_Text");
        stackCheck.setTextFromBundle(resourceBundle, "Stack");
        outlineLabel.setBundleText(resourceBundle, "outlineLabel_Text");
        outlineLabel.setLabelFor(outlineButton);
        steppedLabel.setBundleText(resourceBundle, "steppedLabel_Text");
        steppedLabel.setLabelFor(curveCombo);
        markerLabel.setBundleText(resourceBundle, "markerLabel_Text");
        markerLabel.setLabelFor(markerCombo);
        patternLabel.setBundleText(resourceBundle, "patternLabel_Text");
        patternLabel.setLabelFor(patternCombo);
        pointPlotLabel.setBundleText(resourceBundle, "pointPlotLabel");
        pointPlotLabel.setLabelFor(pointPlotCombo);
        extendCheck.setTextFromBundle(resourceBundle, "ExtendPlot_Text");
        Component baseComponent;

        // The radio buttons span columns 0 to 2 with a left inset of 7, while their sub-options
        // use a left inset of 32 so they sit indented beneath them.
        mainPanel.add(barButton, new GridBagConstraints(0, 2, 3, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 7, 0, 5), 20, 2));
        baseComponent = gradientCheck;
        GridBagConstraints tmpConstraint = new GridBagConstraints(0, 3, 3, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        // The swatch panels fill their whole cell so their background shows the chosen colour as a
        // visible block.
        baseComponent = gradientPanel;
        tmpConstraint = new GridBagConstraints(3, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 5, 2, 5), 0, 0);
         mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = gradientButton;
        tmpConstraint = new GridBagConstraints(4, 3, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = outlineLabel;
        tmpConstraint = new GridBagConstraints(2, 4, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = outlinePanel;
        tmpConstraint = new GridBagConstraints(3, 4, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = outlineButton;
        tmpConstraint = new GridBagConstraints(4, 4, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = imageLabel;
        tmpConstraint = new GridBagConstraints(2, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);

        baseComponent = imageButton;
        tmpConstraint = new GridBagConstraints(4, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);

        baseComponent = lineButton;
        tmpConstraint = new GridBagConstraints(0, 6, 3, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(7, 7, 0, 5), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);

        baseComponent = areaCheck;
        tmpConstraint = new GridBagConstraints(2, 7, 3, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = steppedLabel;
        tmpConstraint = new GridBagConstraints(2, 8, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = curveCombo;
        tmpConstraint = new GridBagConstraints(3, 8, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = patternLabel;
        tmpConstraint = new GridBagConstraints(2, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = patternCombo;
        tmpConstraint = new GridBagConstraints(3, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = markerLabel;
        tmpConstraint = new GridBagConstraints(2, 10, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 32, 0, 0), 0, 0);
                mainPanel.add(baseComponent, tmpConstraint);


        baseComponent = markerCombo;
        tmpConstraint = new GridBagConstraints(3, 10, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);

        // Row 11 is added only when variant is above 1; otherwise it stays empty and the point
        // plot combo never appears.
        if (variant > 1) {
            baseComponent = pointPlotLabel;
            tmpConstraint = new GridBagConstraints(2, 11, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 32, 0, 0), 0, 0);
            mainPanel.add(baseComponent, tmpConstraint);

            baseComponent = pointPlotCombo;
            tmpConstraint = new GridBagConstraints(3, 11, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0);
                    mainPanel.add(baseComponent, tmpConstraint);
        }

        // An empty label with weights 1 and 1 absorbs all spare space, keeping the real rows at
        // their natural size in the top-left corner.
        baseComponent = new JLabel();
        tmpConstraint = new GridBagConstraints(3, 12, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(baseComponent, tmpConstraint);

        // The extend check box spans all five columns and exists only when variant is above 0.
        if (variant > 0) {
            baseComponent = extendCheck;
            tmpConstraint = new GridBagConstraints(0, 13, 5, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 7, 3, 5), 0, 0);
            mainPanel.add(baseComponent, tmpConstraint);
        }


        // The stack check box is always added, whatever the variant.
        baseComponent = stackCheck;
        tmpConstraint = new GridBagConstraints(0, 14, 5, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 7, 3, 5), 0, 0);

        mainPanel.add(baseComponent, tmpConstraint);

        // Grouping is done after layout; the group only affects selection, not placement.
        buttonGroup.add(barButton);
        buttonGroup.add(lineButton);
    }

    /**
     * Initializes all edited fields from the series parameters held by this
     * panel.
     */
    public void updateFromParams(ChartProvider.SeriesParams seriesParams) {
        // Reads the panel's own seriesParams; the bar button is selected when the series is not
        // hidden.
        if (barFlags[typeIndex]) {
            barButton.setSelected(!this.seriesParams.isHidden());
            // The paints are cast to Color, so shadowPaint and outlinePaint must be Color
            // instances or null.
            outlinePanel.setBackground((Color) this.seriesParams.shadowPaint);
            if (gradientFlags[typeIndex]) {
                // The gradient check box is checked exactly when a gradient colour is stored in
                // outlinePaint.
                gradientCheck.setSelected(this.seriesParams.outlinePaint != null);
                gradientPanel.setBackground((Color) this.seriesParams.outlinePaint);
            } else {
                gradientCheck.setSelected(false);
                gradientCheck.setEnabled(false);
                gradientButton.setEnabled(false);
            }
        } else {
            // When bars do not apply, the line button is both enabled and selected exactly when
            // lines apply for this type.
            barButton.setSelected(false);
            barButton.setEnabled(false);
            lineButton.setEnabled(lineFlags[typeIndex]);
            lineButton.setSelected(lineFlags[typeIndex]);
            gradientCheck.setSelected(false);
            gradientCheck.setEnabled(false);
            gradientButton.setEnabled(false);
            outlineLabel.setEnabled(false);
            outlineButton.setEnabled(false);
        }
        if (lineFlags[typeIndex]) {
            if (barFlags[typeIndex]) {
                // When both bar and line apply, the line button is selected exactly when the
                // series is hidden, the opposite of the bar button.
                lineButton.setSelected(this.seriesParams.isHidden());
            }
        } else {
            // Tracing type 3: barFlags true and lineFlags false leave the bar button selected and
            // enabled and the line button off; for type 4 both flags are false and neither button
            // ends up selected.
            lineButton.setSelected(false);
            barButton.setSelected(barFlags[typeIndex]);
            barButton.setEnabled(barFlags[typeIndex]);
            lineButton.setEnabled(false);
        }
        if (areaFlags[typeIndex]) {
            // The area check box mirrors showSymbols.
            areaCheck.setSelected(this.seriesParams.showSymbols);
        } else {
            areaCheck.setSelected(false);
            areaCheck.setEnabled(false);
        }
        if (curveFlags[typeIndex]) {
            // getChartKind must lie in 0 to 2, because JComboBox rejects a selected index past its
            // last entry.
            curveCombo.setSelectedIndex(this.seriesParams.getChartKind());
        } else {
            curveCombo.setSelectedIndex(0);
            curveCombo.setEnabled(false);
            steppedLabel.setEnabled(false);
        }
        if (markerFlags[typeIndex]) {
            // Adds one to undo the minus-one mapping, so fillIndex -1 selects the first entry.
            markerCombo.setSelectedIndex(this.seriesParams.fillIndex + 1);
        } else {
            markerCombo.setSelectedIndex(0);
            markerCombo.setEnabled(false);
            markerLabel.setEnabled(false);
        }
        // Only loaded when the point plot combo was placed on the panel.
        if (variant > 1) {
            pointPlotCombo.setSelectedIndex(this.seriesParams.strokeStyle);
        }
        if (variant > 0) {
            // The extend check box is inverted: it is checked when extended is false.
            extendCheck.setSelected(!this.seriesParams.extended);
        }
        if (patternFlags[typeIndex]) {
            patternCombo.setSelectedIndex(this.seriesParams.outlineIndex + 1);
        } else {
            patternCombo.setSelectedIndex(0);
            patternCombo.setEnabled(false);
            patternLabel.setEnabled(false);
        }
        if (stackFlags[typeIndex]) {
            stackCheck.setSelected(this.seriesParams.isVisible());
            if (this.seriesParams.isVisible()) {
                // A stacked series forces the extend check box on and locks it, the same rule
                // onStackToggled applies.
                extendCheck.setSelected(true);
                extendCheck.setEnabled(false);
            }
        } else {
            stackCheck.setSelected(false);
            stackCheck.setEnabled(false);
        }
        // Runs last and overrides the enablement set above for every control it covers; the stack
        // and extend check boxes keep the state set here.
        updateEnabledState();
    }

    // Notifies the change listener, if any
    public void notifyChange() {
        if (changeListener != null) {
            // A null event is passed, so listeners learn only that something changed, not what.
            changeListener.stateChanged(null);
        }
    }

    /**
     * Splits the controls into two groups: those enabled only while the bar button is selected and
     * those enabled only while it is not, each further gated by its flag table.
     */
    public void updateEnabledState() {
        // Despite its name, this local holds whether the bar button is selected.
        boolean areaChecked = barButton.isSelected();
        gradientCheck.setEnabled(areaChecked && gradientFlags[typeIndex]);
        gradientButton.setEnabled(areaChecked && gradientFlags[typeIndex]);
        gradientPanel.setEnabled(areaChecked && gradientFlags[typeIndex]);
        outlineLabel.setEnabled(areaChecked && barFlags[typeIndex]);
        outlineButton.setEnabled(areaChecked && barFlags[typeIndex]);
        outlinePanel.setEnabled(areaChecked && barFlags[typeIndex]);
        imageLabel.setEnabled(areaChecked && barFlags[typeIndex]);
        imageButton.setEnabled(areaChecked && barFlags[typeIndex]);
        // For example with type 0 and the line button selected, areaChecked is false and
        // areaFlags[0] is true, so the area check box is enabled.
        areaCheck.setEnabled(!areaChecked && areaFlags[typeIndex]);
        steppedLabel.setEnabled(!areaChecked && curveFlags[typeIndex]);
        curveCombo.setEnabled(!areaChecked && curveFlags[typeIndex]);
        patternLabel.setEnabled(!areaChecked && patternFlags[typeIndex]);
        patternCombo.setEnabled(!areaChecked && patternFlags[typeIndex]);
        // The point plot controls ignore the type flags and follow only the bar/line choice, and
        // only when they were placed on the panel.
        if (variant > 1) {
            pointPlotCombo.setEnabled(!areaChecked);
            pointPlotLabel.setEnabled(!areaChecked);
        }
        markerLabel.setEnabled(!areaChecked && markerFlags[typeIndex]);
        markerCombo.setEnabled(!areaChecked && markerFlags[typeIndex]);
    }

    /**
     * The hidden flag equals the line selection, so choosing bar clears it in both parameter sets;
     * enablement is refreshed before listeners are told.
     */
    public void onBarOrLineToggled(ActionEvent e) {
        seriesParams.setHiddenFlag(lineButton.isSelected());
        mirrorParams.setHiddenFlag(lineButton.isSelected());
        updateEnabledState();
        notifyChange();
    }

    /**
     * Copies the area check box into showSymbols on both parameter sets.
     */
    public void onAreaToggled(ActionEvent e) {
        seriesParams.showSymbols = areaCheck.isSelected();
        mirrorParams.showSymbols = areaCheck.isSelected();
        notifyChange();
    }

    /**
     * The combo position is passed unchanged as the chart kind to both parameter sets.
     */
    public void onStyleChanged(ActionEvent e) {
        seriesParams.setChartKind(curveCombo.getSelectedIndex());
        mirrorParams.setChartKind(curveCombo.getSelectedIndex());
        notifyChange();
    }

    public void onPatternChanged(ActionEvent e) {
        // Subtracting one makes the first entry mean -1; for example the third entry stores
        // outlineIndex 1.
        seriesParams.outlineIndex = -1 + patternCombo.getSelectedIndex();
        mirrorParams.outlineIndex = -1 + patternCombo.getSelectedIndex();
        notifyChange();
    }

    public void onMarkerChanged(ActionEvent e) {
        seriesParams.fillIndex = -1 + markerCombo.getSelectedIndex();
        // Copies the value already computed instead of reading the combo again, so both sets
        // always agree.
        mirrorParams.fillIndex = seriesParams.fillIndex;
        notifyChange();
    }

    /**
     * Updates only the edited parameters; the mirror keeps its own strokeStyle.
     */
    public void onPointsChanged(ActionEvent e) {
        seriesParams.strokeStyle = pointPlotCombo.getSelectedIndex();
        notifyChange();
    }

    public void onExtendChanged(ActionEvent e) {
        // Stored inverted, matching updateFromParams, and only in the edited parameters.
        seriesParams.extended = !extendCheck.isSelected();
        notifyChange();
    }

    /**
     * Checking the box opens a colour chooser seeded with the fill paint; a cancelled chooser
     * returns null and leaves outlinePaint and the swatch as they were, and notifyChange runs
     * either way.
     */
    public void onGradientToggled(ActionEvent e) {
        if (gradientCheck.isSelected()) {
            Color c = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_Gradient_Color"), (Color) seriesParams.fillPaint);
            if (c != null) {
                seriesParams.outlinePaint = c;
                gradientPanel.setBackground((Color) seriesParams.outlinePaint);
            }
        } else {
            // Unchecking removes the gradient colour and resets the swatch to the panel's own
            // background.
            seriesParams.outlinePaint = null;
            gradientPanel.setBackground(getBackground());
        }
        notifyChange();
    }

    /**
     * A cancelled chooser changes nothing and sends no notification.
     */
    public void onGradientPicked(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_Gradient_Color"), (Color) seriesParams.fillPaint);
        if (c != null) {
            seriesParams.outlinePaint = c;
            gradientPanel.setBackground((Color) seriesParams.outlinePaint);
            // Checks the box so it stays consistent with a non-null outlinePaint, as
            // updateFromParams expects.
            gradientCheck.setSelected(true);
            notifyChange();
        }
    }

    /**
     * The chosen outline colour is stored in shadowPaint and shown in the outline swatch; the
     * chooser starts from the fill paint and a cancel changes nothing.
     */
    public void onOutlinePicked(ActionEvent e) {
        Color c = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_Outline_Color"), (Color) seriesParams.fillPaint);
        if (c != null) {
            seriesParams.shadowPaint = c;
            outlinePanel.setBackground((Color) seriesParams.shadowPaint);
            notifyChange();
        }
    }

    public void onOutlineButton(ActionEvent e) {
    }

    /**
     * Stacking is mirrored to both parameter sets through setVisible.
     */
    public void onStackToggled(ActionEvent e) {
        boolean isStacked = stackCheck.isSelected();
        seriesParams.setVisible(isStacked);
        mirrorParams.setVisible(isStacked);
        // While stacked the extend check box is locked on; unstacking unlocks it but leaves its
        // checkmark as it is.
        extendCheck.setEnabled(!isStacked);
        if (isStacked)
            extendCheck.setSelected(true);
        notifyChange();
    }
}
