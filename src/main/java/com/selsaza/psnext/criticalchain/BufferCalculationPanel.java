/*
 * Swing panel that edits the buffer-calculation settings held by an Options object. The settings
 * are the buffer type, where 0 is sum of squares, 1 is percent of safety and 2 is percent of
 * duration, plus two percentages, an additive constant duration and a round-up time unit. The
 * constructor lays the controls out on a five-row, two-column grid and fills them from Options.
 * applyInput writes the values back in a fixed order. It stops at the first field that does not
 * parse, shows a notice and returns false.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

/**
 * Panel for editing the buffer calculation options.
 *
 */
public class BufferCalculationPanel extends ExtJTitledPanel
{
    /**
     * Used to parse and format the percentage and duration text.
     */
    private FieldSandbox sandbox;
    /**
     * Supplies the initial values and receives everything applyInput writes; the panel keeps no
     * other copy of the settings.
     */
    private Options options;
    private ExtJRadioButton sumOfSquaresButton;
    private ExtJRadioButton pctOfSafetyButton;
    private ExtJTextField pctOfSafetyField;
    private ExtJRadioButton pctOfDurationButton;
    private ExtJTextField pctOfDurationField;
    private ExtJLabel additiveLabel;
    private ExtJTextField additiveField;
    private ExtJComboBox roundUpCombo;

    /**
     * Create the panel.
     *
     */
    public BufferCalculationPanel( FieldSandbox sandbox, ResourceBundle resources, String keyPrefix, Options options )
    {
        super ( new GridBagLayout() );

        // The resources and keyPrefix arguments set only the title; every control's text comes
        // from SynchronizeProjectsDialog.resourceBundle.
        setTitleFromBundle( resources, keyPrefix );

        this.sandbox = sandbox;
        this.options = options;

        sumOfSquaresButton = new ExtJRadioButton( SynchronizeProjectsDialog.resourceBundle, "Sum_of_squares" );

        pctOfSafetyButton = new ExtJRadioButton( SynchronizeProjectsDialog.resourceBundle, "Percent_of_safety" );
        pctOfSafetyField = new ExtJTextField();
        pctOfSafetyField.bindResource( SynchronizeProjectsDialog.resourceBundle, "tfPctOfSaftety" );
        pctOfSafetyField.setColumns( 8 );

        pctOfDurationButton = new ExtJRadioButton( SynchronizeProjectsDialog.resourceBundle, "Percent_of_duration" );
        pctOfDurationField = new ExtJTextField();
        pctOfDurationField.bindResource( SynchronizeProjectsDialog.resourceBundle, "tfPctOfDuration" );
        pctOfDurationField.setColumns( 8 );

        // Behavior
        ButtonGroup algOptionsGroup = new ButtonGroup();
        // Grouping the three radio buttons makes them mutually exclusive, so at most one buffer
        // type is selected at a time.
        algOptionsGroup.add( sumOfSquaresButton );
        algOptionsGroup.add( pctOfSafetyButton );
        algOptionsGroup.add( pctOfDurationButton );

        additiveLabel = new ExtJLabel( SynchronizeProjectsDialog.resourceBundle, "Additive_constant" );
        additiveField = new ExtJTextField();
        additiveField.setName( "tfAdditiveConst" );
        additiveLabel.setLabelFor( additiveField );
        additiveField.setColumns( 9 );
        ExtJLabel roundUpLabel = new ExtJLabel( SynchronizeProjectsDialog.resourceBundle, "Round_up_to_nearest" );
        roundUpCombo = new ExtJComboBox();
        roundUpCombo.setName( "cbRoundUp" );
        roundUpLabel.setLabelFor( roundUpCombo );

        // Column 0 holds the buttons and labels and column 1 holds the inputs. Sum of squares
        // takes no value, so row 0 has no input.
        add( sumOfSquaresButton,
            new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 6, 6, 0, 6 ), 0, 0 ) );

        add( pctOfSafetyButton,
            new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 0, 6 ), 0, 0 ) );

        // This is the only component with a nonzero weightx, so column 1 takes any extra width.
        add( pctOfSafetyField,
            new GridBagConstraints( 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 0, 6 ), 0, 0 ) );

        add( pctOfDurationButton,
            new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 6, 6 ), 0, 0 ) );

        add( pctOfDurationField,
            new GridBagConstraints( 1, 2, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 6, 6 ), 0, 0 ) );


        add( additiveLabel,
            new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 6, 6, 0, 6 ), 0, 0 ) );

        add( additiveField,
            new GridBagConstraints( 1, 3, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 6, 6, 0, 6 ), 0, 0 ) );

        add( roundUpLabel,
            new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 6, 6 ), 0, 0 ) );

        add( roundUpCombo,
            new GridBagConstraints( 1, 4, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 6, 6, 6 ), 0, 0 ) );

        // initialize data fields
        sumOfSquaresButton.setSelected(options.getBufferType() == 0);
        // Each button is selected only when the stored type equals its code; any other value
        // leaves all three unselected.
        pctOfSafetyButton.setSelected(options.getBufferType() == 1);
        // Both percentages are formatted with the same percent format that applyInput uses to
        // parse them.
        pctOfSafetyField.setText(FieldDoubleData.formatValue(options.getPctOfSafety(), FieldDoubleData.createPercentFormat()));
        pctOfDurationButton.setSelected(options.getBufferType() == 2);
        pctOfDurationField.setText(FieldDoubleData.formatValue(options.getPctOfDuration(), FieldDoubleData.createPercentFormat()));
        // The additive constant is shown as a duration expressed in the current round-up unit.
        additiveField.setText(new FieldDurationData(sandbox, options.getAdditiveConst(), options.getRoundUpUnit()).toString());
        // The model is set before the selection, because replacing the model would discard a
        // selection made earlier.
        roundUpCombo.setModel(new IteratorListModel(TimeScale.iterator(false)));
        roundUpCombo.setSelectedItem(options.getRoundUpUnit());
    }

    /**
     * Apply input; return false if error encountered.
     *
     */
    public boolean applyInput()
    {
        // If no button is selected, the stored buffer type is left unchanged.
        if (sumOfSquaresButton.isSelected())
            options.setBufferType(0);
        else if (pctOfSafetyButton.isSelected())
            options.setBufferType(1);
        else if (pctOfDurationButton.isSelected())
            options.setBufferType(2);
        // percent of safety
        FieldDoubleData fieldData = new FieldDoubleData(sandbox);
        // One FieldDoubleData instance parses both percentages, so its value is read right after
        // each successful parse.
        if (fieldData.parsesFully(pctOfSafetyField.getText(), FieldDoubleData.createPercentFormat())) {
            options.setPctOfSafety(fieldData.getDoubleValue());
        }
        else {
            MessageDialog.showNotice(this, SynchronizeProjectsDialog.resourceBundle, "Invalid_0_value",
                new Object[] { pctOfSafetyButton.getText() });
            // The buffer type has already been stored at this point, while the remaining fields
            // are left at their old values.
            return false;
        }
        // percent of duration
        if (fieldData.parsesFully(pctOfDurationField.getText(), FieldDoubleData.createPercentFormat())) {
            options.setPctOfDuration(fieldData.getDoubleValue());
        }
        else {
            MessageDialog.showNotice(this, SynchronizeProjectsDialog.resourceBundle, "Invalid_0_value",
                new Object[] { pctOfDurationButton.getText() });
            return false;
        }
        // The round-up unit is stored before the additive constant is parsed, so the constant is
        // read in the newly chosen unit. The unit stays stored even if that parse then fails.
        options.setRoundUpUnit((TimeScale) roundUpCombo.getSelectedItem());
        FieldDurationData fieldDur = new FieldDurationData(sandbox, 0, options.getRoundUpUnit());
        // No format is passed, unlike the percentage fields.
        if (fieldDur.parsesFully(additiveField.getText(), null)) {
            options.setAdditiveConst(fieldDur.getDuration());
        }
        else {
            // The notice names the field by the additive label's text, while the other two notices
            // use their radio buttons' text.
            MessageDialog.showNotice(this, SynchronizeProjectsDialog.resourceBundle, "Invalid_0_value",
                new Object[] { additiveLabel.getText() });
            return false;
        }
        // all the fields parsed ok
        return true;
    }

    /**
     * Return the sum of squares radio button.
     */
    public ExtJRadioButton getSumOfSquaresButton() {
        return sumOfSquaresButton;
    }

    /**
     * Return the percent of safety radio button.
     */
    public ExtJRadioButton getPctOfSafetyButton() {
        return pctOfSafetyButton;
    }

    /**
     * Return the additive constant label.
     */
    public JComponent getAdditiveLabel() {
        return additiveLabel;
    }

    /**
     * Return the additive constant text field.
     */
    public JComponent getAdditiveField() {
        return additiveField;
    }

    /**
     * Interface to get/set options.
     */
    public interface Options
    {
        /**
         * The panel passes only the codes 0, 1 and 2 here.
         */
        void setBufferType(int bufferType);
        int getBufferType();
        void setPctOfSafety(double pct);
        double getPctOfSafety();
        void setPctOfDuration(double pct);
        double getPctOfDuration();
        void setAdditiveConst(long duration);
        long getAdditiveConst();
        /**
         * applyInput sets the unit before setAdditiveConst, so the constant is always written
         * after its unit.
         */
        void setRoundUpUnit(TimeScale roundUpUnit);
        TimeScale getRoundUpUnit();
    }
}
