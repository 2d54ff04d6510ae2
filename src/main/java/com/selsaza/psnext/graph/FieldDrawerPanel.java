package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.SeriesDataFormatPanel;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Represents the field drawing page.
 */
public abstract class FieldDrawerPanel extends JPanel implements
        ActionListener, SeriesDataFormatPanel.Accessor, GridDataListener {

    /**
     * Resources Bundle.
     */
    public static ResourceBundle resources = ExtResourceBundle
            .loadBundle("graph.FieldDrawerPanel");

    /**
     * Field drawing preferences.
     */
    public Pref pref;

    /**
     * The current FieldData.
     */
    private FieldData currentData;

    /**
     * ExtGridBagLayout.
     */
    private ExtGridBagLayout layout = new ExtGridBagLayout();

    /**
     * The FieldDrawerGrid Object.
     */
    public FieldDrawerGrid grid;

    /**
     * The tool bar.
     */
    private ExtJToolBar toolBar = new ExtJToolBar();

    /**
     * insert button.
     */
    private ExtJButton insertButton = new ExtJButton(new ExtAction(resources,
            "", "insertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png")));

    /**
     * delete button.
     */
    private ExtJButton deleteButton = new ExtJButton(new ExtAction(resources,
            "", "delete_Tip", ImageUtil.loadMenuIcon("delete.png")));

    /**
     * move up Button.
     */
    private ExtJButton moveUpButton = new ExtJButton(new ExtAction(resources,
            "", "arrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png")));

    /**
     * move down button.
     */
    private ExtJButton moveDownButton = new ExtJButton(new ExtAction(resources,
            "", "arrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png")));

    /**
     * The format panel.
     */
    private SeriesDataFormatPanel formatPanel;

    /**
     * Cum check box.
     */
    public ExtJCheckBox cumCheckBox = new ExtJCheckBox(resources,
            "CumCheckBox");

    /**
     * scale check box.
     */
    public ExtJCheckBox scaleCheckBox = new ExtJCheckBox(resources,
            "ScaleCheckBox");

    /**
     * The optional controls below the format panel: the cumulative and scale check boxes. A panel
     * whose drawers have no use for them hides it.
     */
    public JPanel extraControl = new JPanel(new GridBagLayout());

    /**
     * Creates a new FieldDrawerPanel instance.
     *
     * @param pref preferences
     * @param grid grid of field drawers
     */
    public FieldDrawerPanel(Pref pref, FieldDrawerGrid grid) {
        this.pref = pref;
        this.grid = grid;

        grid.addGridDataListener(this);
        // Data is fetched before the format panel is built, since the panel reads it through
        // getFieldData.
        currentData = fetchData();

        formatPanel = new SeriesDataFormatPanel(this, resources,
                "_Data_format_");
        formatPanel.refreshModels();

        layoutControls();

        cumCheckBox.setSelected(pref.isCumulative());
        scaleCheckBox.setSelected(pref.isScaled());

        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
    }

    /**
     * Creates a FieldDrawer.
     *
     * @return the FieldDrawerObject
     */
    public abstract FieldDrawer createDrawer();

    /**
     * Re-builds the layout of all the controls.
     */
    private void layoutControls() {
        ((ExtAction) insertButton.getAction()).setPrimaryText("tbactionInsertRowBeforeDialog");
        ((ExtAction) deleteButton.getAction()).setPrimaryText("tbactionDeleteRowDialog");

        setLayout(layout);

        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));

        add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0, 0));

        add(formatPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));

        extraControl.add(cumCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));

        extraControl.add(scaleCheckBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));

        add(extraControl, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Returns the FieldData.
     *
     * @return FieldData
     * @see com.selsaza.psnext.framework.SeriesDataFormatPanel.Accessor
     *      #getFieldData()
     */
    @Override
    public FieldData getFieldData() {
        return currentData;
    }

    /**
     * Returns a format for the field.
     *
     * @return FieldFormat.
     * @see com.selsaza.psnext.framework.SeriesDataFormatPanel.Accessor
     *      #getFieldFormat()
     */
    @Override
    public FieldFormat getFieldFormat() {
        return pref.getFormat();
    }

    /**
     * Sets a format for the field.
     *
     * @param format FieldFormat
     * @see com.selsaza.psnext.framework.SeriesDataFormatPanel.Accessor
     *      #setFieldFormat(com.selsaza.psnext.fieldengine.FieldFormat)
     */
    @Override
    public void setFieldFormat(FieldFormat format) {
        pref.setFormat(format);
    }

    /**
     * Handles the tool bar buttons.
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == insertButton) {
            int selectedRow = grid.getSelectedRow();
            // With no selection (-1) the new drawer is inserted at the top.
            pref.getDrawers().add(Math.max(selectedRow, 0), createDrawer());

            refreshData();
            repaint();
        }

        else if (ae.getSource() == deleteButton) {
            int[] selectedRows = grid.getSelectedRows(false);
            // Removes from the highest index down so earlier removals do not shift later indices;
            // indices past the list end are skipped.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                if (selectedRows[i] < pref.getDrawers().size())
                    pref.getDrawers().remove(selectedRows[i]);
            }

            refreshData();
            repaint();
        }

        else if (ae.getSource() == moveUpButton) {
            grid.moveSelectionUp();
        }

        else if (ae.getSource() == moveDownButton) {
            grid.moveSelectionDown();
        }
    }

    /**
     * Saves the field drawing.
     *
     * @return boolean true if succeeded
     */
    public boolean apply() {
        pref.setCumulative(cumCheckBox.isSelected());
        pref.setScaled(scaleCheckBox.isSelected());
        // Saves the checkboxes first; validate2 then drops rows without a field.
        return grid.validate2();
    }

    /**
     * refresh field data.
     */
    private void refreshData() {
        FieldData fetchData = fetchData();
        boolean refreshModels = false;

        // The format is reset only when data is missing or the first field's type changes, so a
        // user-chosen format survives edits that keep the type.
        if (currentData == null || fetchData == null || pref.getFormat() == null)
            refreshModels = true;
        else if (currentData.getTypeCode() != fetchData.getTypeCode())
            refreshModels = true;

        if (refreshModels) {
            currentData = fetchData;
            // With no data the format becomes null, which forces a reset on the next refresh.
            FieldFormat format = currentData != null ? currentData.getDefaultFormat() : null;
            pref.setFormat(format);
            formatPanel.refreshModels();
        }
    }

    /**
     * @see com.selsaza.psnext.spreadsheet.GridDataListener#onDataChanged(com.selsaza.psnext.spreadsheet.GridDataEvent)
     */
    @Override
    public void onDataChanged(GridDataEvent gde) {
        refreshData();
    }

    /**
     * Returns the preferences.
     *
     * @return Pref
     */
    public Pref getPref() {
        return pref;
    }

    /**
     * Returns the field data of the first drawer's field.
     *
     * @return fieldData
     */
    private FieldData fetchData() {
        // Only the first drawer's field determines the data type and format.
        ExtIterator iterator = pref.getDrawers().extIterator();
        iterator.reset();
        if (iterator.hasNext()) {
            FieldDrawer fieldDrawer = (FieldDrawer) iterator.next();
            Field field = fieldDrawer.getField();
            if (field != null)
                return field.createData();
        }
        return null;
    }

    /**
     * Field drawing preferences.
     */
    public interface Pref {

        /**
         * Return the FieldFormat.
         *
         * @return FieldFormat
         */
        FieldFormat getFormat();

        /**
         * Sets the format.
         *
         * @param format FieldFormat
         */
        void setFormat(FieldFormat format);

        /**
         * Returns a FieldDrawerList Object.
         *
         * @return drawer
         */
        FieldDrawerList getDrawers();

        /**
         * Returns the "Cumulative" checkbox value.
         *
         * @return true if cumulative
         */
        boolean isCumulative();

        /**
         * Returns the "Scale" checkbox value.
         *
         * @return boolean
         */
        boolean isScaled();

        /**
         * Sets the "Cumulative" checkbox value.
         *
         * @param cumulative the value of the checkbox.
         */
        void setCumulative(boolean cumulative);

        /**
         * Sets the "Scale" checkbox value.
         *
         * @param scaled the value of the checkbox.
         */
        void setScaled(boolean scaled);
    }
}
