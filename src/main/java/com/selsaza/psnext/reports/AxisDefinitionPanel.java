/*
 * Swing form for one chart axis's label formatting: font face, size, style and colour with a live
 * sample, an optional maximum label size, rotated or multi-row layout, declutter strategy, axis
 * position and initial scale. The constructor clones the given AxisFormatInfo, builds the widgets
 * and then copies the clone's fields into them. storeFormValues validates the widgets and writes
 * them back into the clone, and applyChanges copies the clone over the original only when that
 * succeeds. The row-layout controls are used only when the format is an
 * AxisFormatInfo.WithRowOptions and are hidden otherwise. Public fields remember values while a
 * control is switched off so that switching it on restores them, and setTimeAxisMode swaps plain
 * multiple rows for a custom time axis whose scales are edited in a TimeAxisDialog.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lt.monarch.chart.Stylesheet;

public class AxisDefinitionPanel extends JPanel {
    /**
     * Shared by all instances; it supplies every caption, the combo items and the units factor
     * that buildUi reads.
     */
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.AxisDefinitionPanel");

    /**
     * Lets the panel read and replace the time scale of the series the axis belongs to; only the
     * time-axis button uses it, and when it is null that button does nothing.
     */
    interface TimeSeriesInterface {
        TimeScale getTimeScale();
        void setTimeScale(TimeScale ts);
    }

    public TimeSeriesInterface timeSeries;

    private ExtGridBagLayout layout = new ExtGridBagLayout();

    private ExtJLabel                 initialScaleLabel   = new ExtJLabel();
    /**
     * Index 0 stands for edited.visible false and index 1 for true; storeFormValues and the
     * best-rotation visibility test rely on this order.
     */
    private JComboBox                 initialScaleCombo   = new ExtJComboBox(new String[] {
        resourceBundle.getString("Fit_to_display"),
        resourceBundle.getString("Fit_largest_label")
             });
    private ExtJCheckBox              bestRotationCheck = new ExtJCheckBox();
    /**
     * Spacer that shares the grid cell of bestRotationCheck, so the row keeps its width while the
     * check box is hidden.
     */
    private JLabel                    emptyLabel = new JLabel("");
    private ExtJCheckBox              maxLabelSizeCheck = new ExtJCheckBox();
    private ExtJTextField             columnWidthField = new ExtJTextField();
    private ExtJLabel                 unitsLabel = new ExtJLabel();

    private ExtJLabel                 labelLayoutLabel = new ExtJLabel();

    private ButtonGroup               rotationGroup = new ButtonGroup();
    private ExtJRadioButton           rotateRadio = new ExtJRadioButton();
    private ExtJComboBox              rotationCombo = new ExtJComboBox();

    private ExtJCheckBox              ladderCheck = new ExtJCheckBox();

    private ExtJRadioButton           multiRowRadio = new ExtJRadioButton();
    private ExtJLabel                 minRowsLabel = new ExtJLabel();
    private ExtJTextField             maxRowsField = new ExtJTextField();
    private ExtJLabel                 maxRowsLabel = new ExtJLabel();
    private ExtJTextField             minRowsField = new ExtJTextField();
    private JPanel                    rotationPanel = new JPanel();

    private ExtJButton                timeAxisButton = new ExtJButton();

    private ExtJLabel                 declutterLabel = new ExtJLabel();
    /**
     * Index order matches the format flags: 0 sets showGrid, 1 sets rotated, 2 clears both. Index
     * 1 is also the one forced while a custom time axis is selected.
     */
    private ExtJComboBox              declutterCombo = new ExtJComboBox(new String[] {
        resourceBundle.getString("Remove_overlapping_labels"),
        resourceBundle.getString("Truncate_labels"),
        resourceBundle.getString("Do_nothing")
             });

    private ExtJLabel                 labelFontLabel = new ExtJLabel();
    private ExtJComboBox              fontFaceCombo = new ExtJComboBox();
    private ExtJComboBox              fontSizeCombo = new ExtJComboBox();
    private ExtJToggleButton          boldButton = new ExtJToggleButton();
    private ExtJToggleButton          italicButton = new ExtJToggleButton();
    private ExtJButton                colorButton = new ExtJButton();
    private JPanel                    fontPanel = new JPanel();
    private ExtJLabel                 sampleLabel = new ExtJLabel(resourceBundle, "Sample");
    private ExtJCheckBox              truncationDotsCheck = new ExtJCheckBox();

    private ExtJLabel                 axisPositionLabel = new ExtJLabel(resourceBundle, "Axis_Position_");
    /**
     * Created in buildUi with Bottom/Top items when there are row options and Left/Right
     * otherwise. It is null until then, which is one reason buildUi must run before
     * loadFormValues. Index 1 stands for edited.hideLabels true.
     */
    private JComboBox                 axisPositionCombo;

    /**
     * original is the caller's object; edited is its clone and takes every form write, so the
     * original changes only through applyChanges.
     */
    private AxisFormatInfo original, edited;
    /**
     * Same object as edited when the format has row options, else null; that null is the test used
     * throughout to hide or skip the row-layout controls.
     */
    private AxisFormatInfo.WithRowOptions rowOptions;

    /**
     * Last column width in displayed units, already multiplied by unitFactor. It is kept while the
     * maximum-size check box is off so ticking it again refills the field.
     */
    public double fixedColumnSize;
    /**
     * rotationAngle, minRowsValue and maxRowsValue likewise remember the angle and row counts
     * while their radio button is deselected.
     */
    public int rotationAngle;
    public int minRowsValue;
    public int maxRowsValue;
    /**
     * Colour shown on the sample. The Color.BLACK constant stands for no explicit colour, which
     * storeFormValues writes back as null.
     */
    public Color fontColor;

    /**
     * Multiplier from the stored column width to the displayed one. buildUi reads the bundle key
     * unitsPerHundredInchesFactor and divides it by 100, or uses 1.0 when that fails.
     */
    private double unitFactor;

    /**
     * Used by every panel to show and parse the column width. With up to ten fraction digits a
     * stored width of 1/3 shows as 0.3333333333.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat();
    static
    {
        decimalFormat.setMaximumFractionDigits(10);
    }

    /**
     * savedAxisPosition is the combo index restored after setAxisPositionEnabled has forced a
     * position. savedDeclutter and savedMaxLabelSize hold the declutter index and the max-size
     * flag that were in force before a custom time axis locked them.
     */
    public int savedAxisPosition = 0;
    /**
     * True while the custom time-axis variant of the multi-row option is shown; the toggle
     * handlers and storeFormValues branch on it.
     */
    public boolean timeAxisShown = false;
    public int savedDeclutter = 0;
    public boolean savedMaxLabelSize = false;

    public AxisDefinitionPanel(AxisFormatInfo original, TimeSeriesInterface ts)
    {

        this.original = original;
        this.timeSeries = ts;
        this.edited = (AxisFormatInfo) original.clone();

        // rowOptions is taken from edited, not original, so row edits land in the clone; the cast
        // requires the clone to keep the subclass of the original.
        if (original instanceof AxisFormatInfo.WithRowOptions) {
            rowOptions = (AxisFormatInfo.WithRowOptions)edited;
        } else {
            rowOptions = null;
        }

        try {
            // Order matters: buildUi creates axisPositionCombo and sets unitFactor, and
            // loadFormValues reads both.
            buildUi();
            loadFormValues();
        } catch (Exception e) {
            // A failure while building or loading is printed and swallowed, so the panel can
            // appear partly built or partly filled.
            e.printStackTrace();
        }
    }

    public boolean applyChanges() {
        // On a failed check the original is left untouched, though the clone may already hold the
        // fields that were written before that check.
        if (storeFormValues()) {
            original.copyFrom(edited);
            return true;
        }
        return false;
    }
    
    public AxisFormatInfo getEditedFormat() {
        // The clone is returned even when validation fails; in that case it holds only the fields
        // written before the failed check.
        storeFormValues();
        return edited;
    }

    /**
     * Takes over the chart's grid-lines setting: with level 1 the lines of a time axis are drawn at
     * its major scale (the edited row options' majorGrid); a value axis (level 0) keeps no flag of
     * its own, the chart draws its lines.
     */
    public void setGridLines(boolean show, int level) {
        if (level == 1 && edited instanceof AxisFormatInfo.WithRowOptions) {
            ((AxisFormatInfo.WithRowOptions) edited).majorGrid = show;
        }
    }

    public void loadFormValues() {
        // A non-zero edited.angle means a maximum label size is in force. The field shows it
        // scaled by unitFactor: 1.5 with a factor of 2.0 shows as 3.
        if (edited.angle != 0.0) {
            // setSelected fires onFixedSizeToggled, which fills the field from the old
            // fixedColumnSize, so the text is written after it.
            maxLabelSizeCheck.setSelected(true);
            columnWidthField.setText(decimalFormat.format(edited.angle*unitFactor));
            fixedColumnSize = edited.angle*unitFactor;
        } else {
            maxLabelSizeCheck.setSelected(false);
            columnWidthField.setEnabled(false);
            unitsLabel.setEnabled(false);
            columnWidthField.setText("");
            // With no size in force, the remembered width defaults to one stored unit, so ticking
            // the box later shows the value of unitFactor.
            fixedColumnSize = unitFactor;
        }

        initialScaleCombo.setSelectedIndex(edited.visible ? 1 : 0);
        bestRotationCheck.setSelected(edited.inverted);

        if (rowOptions != null) {
            ladderCheck.setVisible(false);
            rowOptions.overlap = false;

            ladderCheck.setSelected(rowOptions.overlap);
            if (rowOptions.wrap) {
            // Selecting this radio fires onMultiRowToggled, which writes the still-old remembered
            // counts into the fields, so the stored counts are written right after it. stepSize
            // fills the Min field and maxLines fills the Max field.
            multiRowRadio.setSelected(true);
            maxRowsField.setText(Integer.toString(rowOptions.maxLines));
            minRowsField.setText(Integer.toString(rowOptions.stepSize));
            rotationAngle = 0;
            minRowsValue = rowOptions.stepSize;
            maxRowsValue = rowOptions.maxLines;

            rotateRadio.setSelected(false);
            rotationCombo.setEnabled(false);
            ladderCheck.setEnabled(false);
            } else {
            // In the constructor rotateRadio is already selected by buildUi, so this fires no
            // toggle event; the multi-row controls are therefore disabled directly here instead of
            // by onMultiRowToggled.
            rotateRadio.setSelected(true);
            // List items carry a leading space, so the angle is formatted the same way to match an
            // entry. An angle that is not in the list is still shown because the combo is
            // editable.
            rotationCombo.setSelectedItem(" " + Integer.toString(rowOptions.rotationDegrees));
            ladderCheck.setSelected(rowOptions.overlap);
            rotationAngle = rowOptions.rotationDegrees;
            // These counts are offered the first time the user switches to multiple rows.
            minRowsValue = 1;
            maxRowsValue = 3;

            multiRowRadio.setSelected(false);
            maxRowsField.setEnabled(false);
            minRowsField.setEnabled(false);
            minRowsLabel.setEnabled(false);
            maxRowsLabel.setEnabled(false);

            }

        } else {
            // Without row options the rotation panel, its caption, and the declutter and
            // initial-scale controls are hidden. The font, maximum-size, truncation and
            // axis-position controls remain.
            rotateRadio.setVisible(false);
            rotationCombo.setVisible(false);
            ladderCheck.setVisible(false);
            multiRowRadio.setVisible(false);
            maxRowsField.setVisible(false);
            minRowsField.setVisible(false);
            minRowsLabel.setVisible(false);
            maxRowsLabel.setVisible(false);
            rotationPanel.setVisible(false);

            labelLayoutLabel.setVisible(false);
            declutterLabel.setVisible(false);
            declutterCombo.setVisible(false);
            initialScaleLabel.setVisible(false);
            initialScaleCombo.setVisible(false);
            bestRotationCheck.setVisible(false);
            emptyLabel.setVisible(false);
        }

        // showGrid takes precedence over rotated; when neither is set, index 2 is chosen.
        declutterCombo.setSelectedIndex(
            edited.showGrid ? 0 : edited.rotated ? 1 : 2);

        // A format without a font override is shown with the stylesheet's axis.label family and
        // size, plain. storeFormValues clears the flag again if the user leaves exactly those
        // settings.
        if (!edited.fontOverride) {
            // set default font settings
            edited.fontOverride = true;
            edited.bold = false;
            edited.italic = false;
            Font f = Stylesheet.defaultStylesheet.getFont("axis.label");
            edited.fontName = f.getFamily();
            edited.fontSize = f.getSize();
        }

        String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // When several families satisfy Util.matches, the last one stays selected.
        for(int i = 0; i < fontNames.length; i++) {
            fontFaceCombo.addItem(fontNames[i]);
            if (Util.matches(fontNames[i], edited.fontName)) {
                fontFaceCombo.setSelectedIndex(i);
            }
        }

        boldButton.setSelected(edited.bold);
        italicButton.setSelected(edited.italic);

        // The size is set as a String while the list holds Integers. The editable combo accepts it
        // as its current value, and updatePreview and storeFormValues parse its text in either
        // case.
        fontSizeCombo.setSelectedItem(Integer.toString(edited.fontSize));

        fontFaceCombo.setEnabled(edited.fontOverride);
        fontSizeCombo.setEnabled(edited.fontOverride);
        boldButton.setEnabled(edited.fontOverride);
        italicButton.setEnabled(edited.fontOverride);

        // A null colour is shown as black; see fontColor.
        if (edited.color == null) {
            fontColor = Color.BLACK;
        } else {
            fontColor = edited.color;
        }

        truncationDotsCheck.setSelected(edited.showTicks);

        savedAxisPosition = edited.hideLabels ? 1 : 0;
        axisPositionCombo.setSelectedIndex(savedAxisPosition);

        updatePreview();
    }

    public void updatePreview()
    {
        sampleLabel.setBackground(Color.WHITE);
        sampleLabel.setForeground(fontColor);

        // Size text that is not an integer falls back to edited.fontSize, so typing "1x" shows the
        // last stored size in the sample.
        int size = edited.fontSize;
        try {
            size = Integer.parseInt(fontSizeCombo.getSelectedItem().toString());
        } catch (NumberFormatException nfe) {}

        sampleLabel.setFont(new Font(
        fontFaceCombo.getSelectedItem().toString(),
                    (boldButton.isSelected()   ? Font.BOLD   : 0) |
                    (italicButton.isSelected() ? Font.ITALIC : 0), size));
    }

    /**
     * The flag is true to lock the combo: the current index is remembered and fixedPosition is
     * shown. False restores the remembered index. Two locking calls in a row replace the
     * remembered index with the forced one, so restoring afterwards gives the forced position.
     */
    public void setAxisPositionEnabled(boolean disabled, int fixedPosition) {
        if (disabled) {
            savedAxisPosition = axisPositionCombo.getSelectedIndex();
            axisPositionCombo.setSelectedIndex(fixedPosition);
        } else {
            axisPositionCombo.setSelectedIndex(savedAxisPosition);
        }
        axisPositionCombo.setEnabled(!disabled);
    }

    public void setTimeAxisMode(boolean showTimeAxis) {
        // Only axes with row options have the multi-row option, and the call is ignored when the
        // requested mode is already in effect.
        if (rowOptions == null) return;
        if (showTimeAxis == timeAxisShown) return;
        // timeAxisShown stays false while the radio buttons change below. Their toggle handlers
        // therefore skip the save-and-lock of the declutter and max-size controls, and this method
        // does that work itself around the flag change.
        timeAxisShown = false;

        timeAxisButton.setVisible(showTimeAxis);
        if (showTimeAxis) {
            rotateRadio.bindBundle(resourceBundle, "Rotated_simple_date_");
            multiRowRadio.bindBundle(resourceBundle, "Multi_row_custom_time_axis_");
            // In time-axis mode the multi-row radio follows rowOptions.showLabels rather than
            // wrap, and the scale editor button is enabled only when that radio is on.
            rotateRadio.setSelected(!rowOptions.showLabels);
            multiRowRadio.setSelected(rowOptions.showLabels);
            timeAxisShown = true;
            timeAxisButton.setEnabled(rowOptions.showLabels);
            if (rowOptions.showLabels) {
                savedMaxLabelSize = maxLabelSizeCheck.isSelected();
                maxLabelSizeCheck.setSelected(false);
                savedDeclutter = declutterCombo.getSelectedIndex();
                declutterCombo.setSelectedIndex(1);
                declutterCombo.setEnabled(false);
                maxLabelSizeCheck.setEnabled(false);
            }
        } else {
            rotateRadio.bindBundle(resourceBundle, "Rotate_");
            multiRowRadio.bindBundle(resourceBundle, "Multiple_Rows_");
            // The locked values are restored only if the custom time axis was selected, because
            // the lock was applied only in that state.
            if (multiRowRadio.isSelected()) {
                declutterCombo.setSelectedIndex(savedDeclutter);
                maxLabelSizeCheck.setSelected(savedMaxLabelSize);
            }
            declutterCombo.setEnabled(true);
            maxLabelSizeCheck.setEnabled(true);

            rotateRadio.setSelected(!rowOptions.wrap);
            multiRowRadio.setSelected(rowOptions.wrap);
        }
        // These row-count controls are hidden whenever the time-axis button, which shares the Min
        // Rows cell, is shown.
        maxRowsLabel.setVisible(!showTimeAxis);
        minRowsField.setVisible(!showTimeAxis);
        minRowsLabel.setVisible(!showTimeAxis);
        maxRowsField.setVisible(!showTimeAxis);
        
        // Same rule as updateBestRotationVisible, evaluated once timeAxisShown has its final
        // value.
        bestRotationCheck.setVisible(rowOptions != null && 
                initialScaleCombo.getSelectedIndex() == 0 &&
                rotateRadio.isSelected() &&
                !timeAxisShown);
        // The spacer keeps the best-rotation cell sized whenever the initial-scale row is visible.
        emptyLabel.setVisible(initialScaleCombo.isVisible());
    }
    
    public boolean storeFormValues()
    {
        // Controls are written into edited in a fixed order. At the first failed check a notice is
        // shown and false is returned, and fields written before that check keep their new values.
        if (maxLabelSizeCheck.isSelected()) {
            // -1 marks a parse failure. DecimalFormat.parse reads only a leading number, so
            // "2.5cm" gives 2.5, while an empty field throws and is rejected. The displayed value
            // is divided by unitFactor: 3 with a factor of 2.0 stores 1.5. A value of 0 passes and
            // is stored as 0.0, which loadFormValues shows as no maximum size.
            double fixedSize = -1.0;
            try {
                fixedSize = decimalFormat.parse(columnWidthField.getText()).doubleValue()/unitFactor;
            } catch (Throwable nfe) {}
            if (fixedSize < 0.0) {
                MessageDialog.showNotice(resourceBundle, "Fixed_column_size_must_be");
                return false;
            }

            edited.angle = fixedSize;
        } else {
            edited.angle = 0.0;
        }

        edited.visible = initialScaleCombo.getSelectedIndex() == 1;

        if (rowOptions != null) {
            rowOptions.overlap = ladderCheck.isSelected();
            if (multiRowRadio.isSelected()) {
                // Plain multiple rows store the counts and set wrap. The custom time-axis variant
                // sets only showLabels and leaves wrap and the counts unchanged.
                if (!timeAxisShown) {
                    // Fields that cannot be parsed become 0, which the checks below reject. Min 2
                    // with Max 1 fails the first check, and both fields blank (0 and 0) fail the
                    // second.
                    int maxLines = 0;
                    try {
                        maxLines = Integer.parseInt(maxRowsField.getText());
                    } catch (NumberFormatException nfe) {}
                    int stepSize = 0;
                    try {
                        stepSize = Integer.parseInt(minRowsField.getText());
                    } catch (NumberFormatException nfe) {}
                    
                    if (stepSize > maxLines) {
                        MessageDialog.showNotice(resourceBundle, "Maximum_rows_cannot_be_less");
                        return false;
                    }
                    if (stepSize < 1) {
                        MessageDialog.showNotice(resourceBundle, "There_must_be_at_least_one");
                        return false;
                    }

                    rowOptions.stepSize = stepSize;
                    rowOptions.maxLines = maxLines;
                    rowOptions.wrap = true;
                } else {
                    rowOptions.showLabels = true;
                }
                rowOptions.rotationDegrees = 0;
            } else {
                // -99 lies outside the accepted range, so text that is not an integer is rejected;
                // trim drops the leading space of the list items.
                int rotation = -99;
                try {
                    rotation = Integer.parseInt(rotationCombo.getSelectedItem().toString().trim());
                } catch (NumberFormatException nfe) {}

                if (rotation < -90 || rotation > 90) {
                MessageDialog.showNotice(resourceBundle, "Rotation_angle_must_be_between");
                return false;
                }
                rowOptions.rotationDegrees = rotation;
                // Rotation switches off whichever multi-row variant is active: showLabels in
                // time-axis mode, wrap otherwise.
                if (timeAxisShown) {
                    rowOptions.showLabels = false;
                } else {
                    rowOptions.wrap = false;
                }
            }
            // Best rotation is kept only with initial-scale index 0 and no wrapping; in time-axis
            // mode wrap still holds its earlier value at this point.
            edited.inverted = bestRotationCheck.isSelected() && !edited.visible && !rowOptions.wrap;
        }

        int declutterIndex = declutterCombo.getSelectedIndex();
        edited.showGrid = declutterIndex == 0;
        edited.rotated = declutterIndex == 1;

        edited.fontOverride = true; // always set the font override flag

        edited.fontName = fontFaceCombo.getSelectedItem().toString();
        // 0 marks a parse failure and lies outside 4..100, so non-integer text and out-of-range
        // sizes are both rejected.
        int fontSize = 0;
        try {
            fontSize = Integer.parseInt(fontSizeCombo.getSelectedItem().toString());
        } catch (NumberFormatException nfe) {}
        if (fontSize < 4 || fontSize > 100) {
        MessageDialog.showNotice(resourceBundle, "Font_size_must_be_greater");
        return false;
        }
        edited.fontSize = fontSize;

        edited.bold = boldButton.isSelected();
        edited.italic = italicButton.isSelected();

        // When the form matches the stylesheet default (same family and size, neither bold nor
        // italic), the override is dropped again so the format follows the stylesheet.
        if (!edited.bold && !edited.italic) {
            // Check if we should be using the default font settings
            Font f = Stylesheet.defaultStylesheet.getFont("axis.label");
            if(edited.fontName.equals(f.getFamily()) && edited.fontSize == f.getSize()) {
                edited.fontOverride = false;
            }
        }

        // Identity test against the constant that loadFormValues uses for a null colour; in that
        // case null is written back.
        if (fontColor == Color.BLACK) {
            edited.color = null;
        } else {
            edited.color = fontColor;
        }

        edited.showTicks = truncationDotsCheck.isSelected();

        edited.hideLabels = axisPositionCombo.getSelectedIndex() == 1;

        return true;
    }
        
    private void buildUi() throws Exception
    {
        minRowsField.setName("tfMinRows");
        maxRowsField.setName("tfMaxRows");
        declutterCombo.setName("cbDeclutter");
        initialScaleCombo.setName("cbInitialScale");
        fontFaceCombo.setBundle(resourceBundle, "cbFontFace");
        fontSizeCombo.setBundle(resourceBundle, "cbFontSize");
        rotationCombo.setBundle(resourceBundle, "cbRotation");
        columnWidthField.bindResource(resourceBundle, "tfColWidth");

        setLayout(layout);

        // The position captions depend on whether the axis has row options; the combo's component
        // name changes with them.
        if (rowOptions != null) {
        axisPositionCombo = new ExtJComboBox(new String[] {
            resourceBundle.getString("Bottom"),
            resourceBundle.getString("Top")
            });
        axisPositionCombo.setName("cbXAxisPosition");
        } else {
        axisPositionCombo = new ExtJComboBox(new String[] {
            resourceBundle.getString("Left"),
            resourceBundle.getString("Right")
            });
        axisPositionCombo.setName("cbYAxisPosition");
        }
        axisPositionLabel.setLabelFor(axisPositionCombo);
        
        // initial scale combo-box:
        initialScaleLabel.setBundleText(resourceBundle, "Initial_Scale_");
        initialScaleLabel.setLabelFor(initialScaleCombo);

        bestRotationCheck.setTextFromBundle(resourceBundle, "Choose_best_rotation_for_fit_");
        
        maxLabelSizeCheck.setTextFromBundle(resourceBundle, "Enforce_Maximum_Label_Size_");
        maxLabelSizeCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                onFixedSizeToggled(e);
            }
        });

        try {
            // A missing key or a value that is not an integer falls back to "(in)" with a factor
            // of 1.0. For example, a value of 254 gives a factor of 2.54.
            unitFactor = Integer.parseInt(resourceBundle.getString("unitsPerHundredInchesFactor"))/100.0;
            unitsLabel.setBundleText(resourceBundle, "unitsLabel_Text");
        } catch (Throwable t) {
            unitsLabel.setText("(in)");
            unitFactor = 1.0;
        }
        
        columnWidthField.setColumns(5);

        labelLayoutLabel.setBundleText(resourceBundle, "Label_Layout_");

        rotateRadio.bindBundle(resourceBundle, "Rotate_");
        rotateRadio.setSelected(true);
        rotateRadio.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent evt)
        {
            onRotationToggled(evt);
        }});

        // Angles are stored with a leading space. loadFormValues and onRotationToggled build the
        // same form to select them, and index 4 is the 0 entry that onRotationToggled resets to.
        DefaultComboBoxModel rotationModel = (DefaultComboBoxModel) rotationCombo.getModel();
        rotationCombo.setEditable(true);
        int[] angles = new int[] {-90, -60, -45, -20, 0, 20, 45, 60, 90};
        for (int i = 0; i < angles.length; i++) {
            rotationModel.addElement(" " + Integer.toString(angles[i]));
        }
        rotationCombo.setMaximumSize(new Dimension(50, 21));
        rotationCombo.setMinimumSize(new Dimension(50, 21));
        rotationCombo.setPreferredSize(new Dimension(50, 21));
        rotationCombo.setMaximumRowCount(angles.length);

        ladderCheck.setToolTipText(
        resourceBundle.getString("_The_text_string_is_rotated_"));
        ladderCheck.setTextFromBundle(resourceBundle, "Use_ladder_display");

        multiRowRadio.bindBundle(resourceBundle, "Multiple_Rows_");
        multiRowRadio.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent evt)
        {
            onMultiRowToggled(evt);
        }});

        minRowsLabel.setBundleText(resourceBundle, "Min_Rows_");
        minRowsLabel.setLabelFor(minRowsField);
        maxRowsField.setText("1");
        maxRowsField.setColumns(2);
        maxRowsField.setText("1");
        minRowsField.setColumns(2);
        minRowsField.setText("1");
        maxRowsLabel.setBundleText(resourceBundle, "Max_Rows_");
        maxRowsLabel.setLabelFor(maxRowsField);

        declutterLabel.setBundleText(resourceBundle, "Declutter_Strategy_");
        declutterLabel.setLabelFor(declutterCombo);

        truncationDotsCheck.setTextFromBundle(resourceBundle, "Use_dots_to_show_truncation");
        truncationDotsCheck.setSelected(true);

        labelFontLabel.setBundleText(resourceBundle, "Label_Font_");

        fontSizeCombo.setEditable(true);

        // Sizes go into the model as Integer objects; every reader of the size parses the selected
        // item's toString text.
        int[] sizes = new int[] { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72 };
        DefaultComboBoxModel comboModel = (DefaultComboBoxModel) fontSizeCombo.getModel();
        for (int i = 0; i < sizes.length; i++) {
            comboModel.addElement(new Integer(sizes[i]));
        }
        fontFaceCombo.setMaximumSize(new Dimension(125, 21));
        fontFaceCombo.setMinimumSize(new Dimension(125, 21));
        fontSizeCombo.setMaximumSize(new Dimension(50, 21));
        fontSizeCombo.setMinimumSize(new Dimension(50, 21));
        fontSizeCombo.setPreferredSize(new Dimension(50, 21));
        // One listener refreshes the sample for face, size, bold and italic changes; colour
        // changes go through chooseFontColor instead.
        ActionListener l2 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFontChanged(e);
            }
        };

        fontFaceCombo.addActionListener(l2);
        fontSizeCombo.addActionListener(l2);
        italicButton.addActionListener(l2);
        boldButton.addActionListener(l2);
        
        initialScaleCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateBestRotationVisible(e);
            }
        });
        
        timeAxisButton.setMargin(new Insets(2, 2, 2, 2));
        timeAxisButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        timeAxisButton.setVisible(false);
        timeAxisButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Without a time series there is no current scale to seed or update, so the click is
            // ignored. The button becomes visible only through setTimeAxisMode, which returns
            // early when there are no row options.
            if (timeSeries == null) return;
            LinkedNodeList lns = new LinkedNodeList();

            // Stored scales are reused only if the series' current scale is their first entry;
            // otherwise a new list of up to three consecutive scales starts at the current one.
            if (rowOptions == null || rowOptions.timeScales == null || rowOptions.timeScales.isEmpty() ||
                timeSeries.getTimeScale() != rowOptions.timeScales.getFirst()
                ) {
            TimeScale ts = timeSeries.getTimeScale();
            // The loop stops after adding ordinal 8. Starting at 3 gives 3, 4, 5; starting at 7
            // gives 7 and 8; starting at 8 gives 8 alone.
            for(int i = 0; i < 3; i++) {
                lns.add(ts);
                int order = ts.getOrdinal();
                if (order == 8) { // maximum time scale
                    break;
                    }
                ts = TimeScale.forOrdinalOrNone(order + 1);
                }
            } else {
                // Entries that are not TimeScale objects are skipped.
                for (Object node : rowOptions.timeScales) {
                    if (node instanceof TimeScale)
                        lns.add((TimeScale) node);
                }
            }
            
            TimeAxisDialog tad = new TimeAxisDialog(lns);
            tad.show();
            // The dialog edits lns in place. On confirmation, an empty list clears the stored
            // scales. A non-empty list replaces them and makes its first scale the series' current
            // one, which keeps the reuse test above true on the next click.
            if (tad.getFieldData()) {
                if (lns.isEmpty()) {
                    rowOptions.timeScales = null;
                } else {
                    rowOptions.timeScales = lns;
                    timeSeries.setTimeScale((TimeScale) lns.getFirst());
                }
            }
        }
        });

        Insets zeroInsets = new Insets(0, 0, 0, 0);
        boldButton.setMargin(zeroInsets);
        ExtAction action =
            new ExtAction(resourceBundle, "", "Bold_Tip", ImageUtil.loadMenuIcon("i18bold.png"));
        action.setPrimaryText("tbactionFontBold");
        boldButton.bindAction(action);

        italicButton.setMargin(zeroInsets);
        action = new ExtAction(resourceBundle, "", "Italic_Tip", ImageUtil.loadMenuIcon("i18italic.png"));
        action.setPrimaryText("tbactionFontItalic");
        italicButton.bindAction(action);

        Insets narrowInsets = new Insets(0, 0, 0, 0);
        colorButton.setMargin(narrowInsets);
        action =
            new ExtAction(resourceBundle, "", "FontColor_Tip", ImageUtil.loadMenuIcon("font_color.png"));
        action.setPrimaryText("tbactionFontColor");
        colorButton.installAction(action);

        sampleLabel.setBackground(Color.WHITE);
        sampleLabel.setOpaque(true);
        sampleLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        colorButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            chooseFontColor(e);
        }
        });

        rotationPanel.setLayout(new ExtGridBagLayout());
        rotationPanel.setBorder(BorderFactory.createEtchedBorder());
            
        rotationPanel.add(rotateRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        rotationPanel.add(rotationCombo, new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 3, 0, 0), 0, 0));
        rotationPanel.add(ladderCheck, new GridBagConstraints(
                2, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        rotationPanel.add(multiRowRadio, new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 6, 0), 0, 0));
        // The time-axis button and minRowsLabel share cell (1,1); setTimeAxisMode makes only one
        // of them visible at a time.
        rotationPanel.add(timeAxisButton, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 6, 0), 0, 0));
        rotationPanel.add(minRowsLabel, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 6, 0), 0, 0));
        rotationPanel.add(minRowsField, new GridBagConstraints(
                2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 2, 6, 0), 0, 0));
        rotationPanel.add(maxRowsLabel, new GridBagConstraints(
                3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 3, 6, 0), 0, 0));
        rotationPanel.add(maxRowsField, new GridBagConstraints(
                4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 2, 6, 5), 0, 0));
        // This weighted empty label in the last cell takes the spare space, so the rotation
        // controls stay at the top left.
        rotationPanel.add(new JLabel(), new GridBagConstraints(5, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0),
                0, 0));
                
        fontPanel.setLayout(new ExtGridBagLayout());
        fontPanel.setBorder(BorderFactory.createEtchedBorder());

        fontPanel.add(fontFaceCombo, new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 5, 0, 0), 0, 0));
        fontPanel.add(fontSizeCombo, new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(5, 5, 1, 0), 0, 0));
        fontPanel.add(boldButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(3, 2, 0,
                        0), 0, 0));
        fontPanel.add(italicButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(3, 2, 0,
                        0), 0, 0));
        fontPanel.add(colorButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(3, 2, 0, 5), 0, 0));
        // sample label takes the height of the color button
        Dimension size = sampleLabel.getPreferredSize();
        // The sample's height is set before the label is added, so the grid row uses the color
        // button's height.
        size.height = colorButton.getPreferredSize().height;
        sampleLabel.setSize(size);
        sampleLabel.setPreferredSize(size);

        fontPanel.add(sampleLabel, new GridBagConstraints(0, 1, 5, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 7, 5), 0, 0));

        int iLabelPad   = 15;
        int iWidePad    = 10;

        add(labelFontLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad + 7, iLabelPad, 0, 3), 0, 0));
        add(fontPanel, new GridBagConstraints(1, 0, 4, 2, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad, 5, 0, 5), 0, 0));

        add(labelLayoutLabel,new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(iWidePad+4, iLabelPad, 0, 3), 0, 0));
            
        add(rotationPanel, new GridBagConstraints(1, 4, 4, 2, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(iWidePad - 3, 5, 0, 5), 0, 0));

        add(axisPositionLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, iLabelPad, 0, 3), 0, 0));
        add(axisPositionCombo, new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad -3, 5, 0, 5), 0, 0));

        add(declutterLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, iLabelPad, 0, 3), 0, 0));
        add(declutterCombo, new GridBagConstraints(1, 7, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad -3, 5, 0, 5), 0, 0));
            
        add(initialScaleLabel, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, iLabelPad, 0, 3), 0, 0));
            
        add(initialScaleCombo, new GridBagConstraints(1, 10, 3, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad -3, 5, 0, 5), 0, 0));
            
        add(bestRotationCheck, new GridBagConstraints(4, 10, 7, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad -3, 5, 0, 5), 0, 0));
        // The spacer takes the check box's preferred size and the same cell, so hiding the check
        // box leaves the layout unchanged.
        Dimension bestRotationSize = bestRotationCheck.getPreferredSize();
        emptyLabel.setSize(bestRotationSize);
        emptyLabel.setMinimumSize(bestRotationSize);
        emptyLabel.setPreferredSize(bestRotationSize);
        add(emptyLabel, new GridBagConstraints(4, 10, 7, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(iWidePad -3, 5, 0, 5), 0, 0));
            
        add(maxLabelSizeCheck, new GridBagConstraints(0, 13, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, iLabelPad -3, 0, 5), 0, 0));
        
        add(columnWidthField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, 0, 0, 0), 0, 0));
        add(unitsLabel, new GridBagConstraints(3, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(iWidePad -3, 2, 0, 2), 0, 0));
        
        add(truncationDotsCheck, new GridBagConstraints(0, 14, 4, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(iWidePad -5, iLabelPad -3, 0, 5), 0, 0));

        // Occupy all unused space
        add(new JLabel(), new GridBagConstraints(5, 15, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(iWidePad -5, iLabelPad -3, 0, 5), 0, 0));

        // Grouping makes the two layout radios exclusive, so selecting one also fires the deselect
        // handler of the other.
        rotationGroup.add(rotateRadio);
        rotationGroup.add(multiRowRadio);
    }

    public void chooseFontColor(ActionEvent e)
    {
        // A cancelled chooser returns null and the colour is kept. Only the sample's foreground is
        // refreshed, because face and size are unchanged.
        Color c = JColorChooser.showDialog(this, resourceBundle.getString("Choose_label_foreground_color"),
                fontColor);
            if (c != null) {
                fontColor = c;
                sampleLabel.setForeground(fontColor);
            }
    }

    public void onFixedSizeToggled(ItemEvent e)
    {
            // On uncheck, the typed width is remembered in displayed units and the field is
            // cleared. Unparsable text leaves the previous remembered value, and a value of zero
            // or less falls back to unitFactor. On check, the remembered width is written back
            // through decimalFormat.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                columnWidthField.setEnabled(false);
                unitsLabel.setEnabled(false);
                try {
                    fixedColumnSize = Util.parseDouble(columnWidthField.getText());
                } catch (NumberFormatException nfe) {}
                if (fixedColumnSize <= 0.0) {
                    fixedColumnSize = unitFactor;
                }
                columnWidthField.setText("");
            } else {
                columnWidthField.setEnabled(true);
                unitsLabel.setEnabled(true);
                columnWidthField.setText(decimalFormat.format(fixedColumnSize));
            }
    }
    
    public void onRotationToggled(ItemEvent e)
    {
        // On reselect, the remembered angle is shown again and the ladder option is re-enabled.
        if (rotateRadio.isSelected()) {
            rotationCombo.setEnabled(true);
            ladderCheck.setEnabled(true);
            rotationCombo.setSelectedItem(" " + Integer.toString(rotationAngle));
        } else {
            rotationCombo.setEnabled(false);
            ladderCheck.setEnabled(false);
            // On deselect, the typed angle is remembered, an angle outside -90..90 becomes 0,
            // unparsable text keeps the earlier value, and the combo is reset to its 0 entry.
            try {
            rotationAngle = Integer.parseInt(
                rotationCombo.getSelectedItem().toString().trim());
            } catch (NumberFormatException nfe) {}
            if (rotationAngle < -90 || rotationAngle > 90) {
                rotationAngle = 0;
            }
            rotationCombo.setSelectedIndex(4); // "0"
        }

        updateBestRotationVisible((ActionEvent)null);
    }
    
    public void onMultiRowToggled(ItemEvent e)
    {
        // While selected, the fields show the remembered counts; while deselected, they show "1".
        if (multiRowRadio.isSelected()) {
            maxRowsField.setEnabled(true);
            minRowsField.setEnabled(true);
            minRowsLabel.setEnabled(true);
            maxRowsLabel.setEnabled(true);
            timeAxisButton.setEnabled(true);

            maxRowsField.setText(Integer.toString(maxRowsValue));
            minRowsField.setText(Integer.toString(minRowsValue));

            // With a custom time axis, multiple rows lock declutter to index 1 and clear the
            // max-size check, saving both for restore on deselect.
            if (timeAxisShown) {
                savedMaxLabelSize = maxLabelSizeCheck.isSelected();
                maxLabelSizeCheck.setSelected(false);
                savedDeclutter = declutterCombo.getSelectedIndex();
                declutterCombo.setSelectedIndex(1);
                maxLabelSizeCheck.setEnabled(false);
                declutterCombo.setEnabled(false);
            }
        } else {
            maxRowsField.setEnabled(false);
            minRowsField.setEnabled(false);
            minRowsLabel.setEnabled(false);
            maxRowsLabel.setEnabled(false);
            timeAxisButton.setEnabled(false);
            // Typed counts are remembered with Min raised to at least 1 and Max raised to Min; Min
            // 3 with Max 2 are kept as 3 and 3. Unparsable text keeps the earlier value.
            try {
                maxRowsValue = Integer.parseInt(maxRowsField.getText());
            } catch (NumberFormatException nfe) {}
            try {
                minRowsValue = Integer.parseInt(minRowsField.getText());
            } catch (NumberFormatException nfe) {}

            if (minRowsValue < 1) {
                minRowsValue = 1;
            }
            if (minRowsValue > maxRowsValue) {
                maxRowsValue = minRowsValue;
            }

            maxRowsField.setText("1");
            minRowsField.setText("1");

            if (timeAxisShown) {
                declutterCombo.setSelectedIndex(savedDeclutter);
                maxLabelSizeCheck.setSelected(savedMaxLabelSize);
                declutterCombo.setEnabled(true);
                maxLabelSizeCheck.setEnabled(true);
            }
        }
        
        updateBestRotationVisible((ActionEvent)null);
    }

    public void onFontChanged(ActionEvent evt)
    {
        updatePreview();
    }

    public void updateBestRotationVisible(ActionEvent evt) {
        // Best rotation is offered only for rotated labels on an axis with row options, with
        // initial-scale index 0 and no custom time axis. Callers from the toggle handlers pass
        // null as the event.
        bestRotationCheck.setVisible(rowOptions != null && 
                initialScaleCombo.getSelectedIndex() == 0 &&
                rotateRadio.isSelected() &&
                !timeAxisShown);
    }
}
