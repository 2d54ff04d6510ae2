/*
 * Edits the settings of a generated view in a dialog: an object type, a master filter, an optional
 * start and finish date formula, sync trigger flags and an ordered list of view rows. The dialog
 * works on a copy of the caller's GenerateView.Params. The inner FieldTableViewPanel builds the
 * controls and a grid whose rows are the copy's own item list, so every row edit lands in that
 * copy at once. Each grid column hands its value, editor and renderer to a cell helper class. On
 * OK, checkAndApply validates the input and writes the remaining fields into params; afterwards
 * the caller reads params and confirmed.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.AdHocFilterComboBox;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.FieldUpdaterDlg;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.TriggerRegistry;

/**
 * Generalized Field Data View Definition Dialog.
 */
public class GenerateViewDlg extends ExtJDialog
{
    /**
     * Used by the whole file: column headers, labels, buttons and message keys all come from this
     * bundle. The static block below reads it, and static fields initialize in text order, so
     * bundle is ready before columnHeaders is filled.
     */
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName ("dbinterface.FieldDataProviderViewDlg");
    private static final GridColHeaderInfo[] columnHeaders;

    static
    {
        // The header order fixes the column numbers used throughout ViewDefItemGrid: 0 view, 1
        // action, 2 filter, 3 interval, 4 preamble. The grid's getNumColumns returns 5 to match
        // this array.
        columnHeaders = new GridColHeaderInfo[5];
        columnHeaders[0] = new GridColHeaderInfo(bundle, "View");
        columnHeaders[1] = new GridColHeaderInfo(bundle, "Action");
        columnHeaders[2] = new GridColHeaderInfo(bundle, "Filter");
        columnHeaders[3] = new GridColHeaderInfo(bundle, "Interval");
        columnHeaders[4] = new GridColHeaderInfo(bundle, "Preamble");
    }

    // Components.
    private ExtJToolBar toolBar = new ExtJToolBar();

    // State of dialog.
    public GenerateView.Params params;
    public boolean readOnly; // if true, the definition cannot be edited
    public boolean confirmed; // set when the user confirms the dialog

    /**
     * Standard constructor. Works on a copy of the passed-in parameters, or on default timesheet parameters if none
     * are given.
     */
    public GenerateViewDlg (Sandbox sandbox, GenerateView.Params params, int type, boolean readOnly)
    {
        super (Client.getBaseFrame(), bundle, "Generate_View_definition", true);
        setName("dlgFieldDataProviderView");

        // In the rest of the constructor the parameter readOnly hides the field. Later tests of
        // readOnly read the caller's value, while the panel's isReadOnly reads the field, which
        // buildControls may switch to true.
        this.readOnly = readOnly;

        // params must be set before the panel is built, because FieldTableViewPanel and its grid
        // take params.items as their row list and read params.typeId while building their
        // controls.
        if (params != null)
            this.params = new GenerateView.Params(params);
        else
            this.params = new GenerateView.Params(14, getViewName(14));

        // Stays false unless OK passes validation or the early return below fires.
        confirmed = false;

        try
        {
            // Layout
            getContentPane().setLayout(new BorderLayout());
            // The toolbar carries only the row actions added by addActions; it cannot float and
            // does not request focus.
            toolBar.addSeparator();
            toolBar.setRequestFocusEnabled(false);
            toolBar.setBorderPainted(false);
            toolBar.setFloatable(false);

            // Content panel.
            final FieldTableViewPanel fieldPanel = new FieldTableViewPanel(sandbox);

            // Only the toolbar is passed, with every menu null, so the row actions appear only
            // there. This call must follow the panel constructor, since updateActionStates inside
            // addActions does nothing until the controls are built.
            fieldPanel.addActions(null, toolBar, null, null, null);
            // The panel reports read-only while the caller asked for an editable dialog only when
            // buildControls found no usable view definitions and set the field readOnly. In that
            // case the dialog is marked confirmed and the constructor returns before any buttons,
            // toolbar or panel are added to the content pane.
            if (fieldPanel.isReadOnly() && !readOnly)
            {
                confirmed = true;
                return;
            }

            // OK and Cancel buttons
            ExtJButton cancelButton = new ExtJButton();
            final ExtJButton okButton = new ExtJButton();
            ExtJButton helpButton = new ExtJButton();
            JPanel buttonPanel = new JPanel();

            // In read-only mode the OK button is hidden, and Cancel is relabelled Close and made
            // the default button, so Enter just closes without applying anything.
            if (readOnly)
            {
                okButton.setVisible(false);
                cancelButton.setBundleText(bundle, "Close");
                getRootPane().setDefaultButton(cancelButton);
            }
            else
            {
                cancelButton.setBundleText(bundle, "Cancel");
                okButton.setBundleText(bundle, "OK");
                getRootPane().setDefaultButton(okButton);
            }

            helpButton.setBundleText(bundle, "Help");

            // Button actions
            cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // Cancel disposes without touching confirmed, which stays false. Grid edits
                    // already sit in the copied params, so confirmed is the only sign of whether
                    // they were accepted.
                    dispose();
                }
            });

            // When a check fails, checkAndApply shows its own message and the dialog stays open
            // for correction.
            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // confirmed is set only when validation succeeds and the dialog closes.
                    confirmed = fieldPanel.checkAndApply();
                    if (confirmed)
                        dispose();
                }
            });

            helpButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    openHelp("dlgGenerateViewDefinition");
                }
            });

            buttonPanel.setLayout(new ExtGridBagLayout());
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            // The empty label in column 0 takes all the horizontal weight, which pushes OK, Cancel
            // and Help to the right edge in that order.
            buttonPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            // Toolbar on top and the panel in the centre, so the panel receives the extra space
            // when the dialog is resized.
            getContentPane().add(toolBar, BorderLayout.NORTH);
            getContentPane().add(fieldPanel, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            setSize(600, 450);
        }
        catch (Exception e)
        {
            // A failure during setup is reported, and the dialog is left as far as it was built,
            // with confirmed still false.
            ErrorProcessing.reportWithContext(e, "Initialization error in FieldDataProviderViewDlg");
        }
    }

    /**
     * Returns the display name of a view for the given list index.
     */
    public String getViewName (int listIndex)
    {
        // Five types have their own localized view names. Example: 14 gives the TimesheetView
        // bundle string, which is also the name the constructor gives to the default params.
        switch (listIndex)
        {
        case 1: return bundle.getString ("ProjectView");
        case 2: return bundle.getString ("TaskView");
        case 5: return bundle.getString ("LaborAsgnView");
        case 12: return bundle.getString ("CostItemAsgnView");
        case 14: return bundle.getString ("TimesheetView");
        }

        // Any other index builds the name from the type name plus the View bundle text, so
        // listIndex must lie within FieldListProvider.typeNames or an
        // ArrayIndexOutOfBoundsException is thrown.
        return FieldListProvider.typeNames[listIndex] + bundle.getString ("View");
    }

    /**
     * Views are compatible in a tree like hierarchy. If type extends typeId, this function returns true.
     */
    public static boolean isCompatible (int typeId, int type)
    {
        // Every type is compatible with itself, and beyond that only two parent types accept other
        // types. Example: isCompatible(1, 5) and isCompatible(6, 14) are true, while
        // isCompatible(5, 1) and isCompatible(14, 6) are false, since the relation only runs from
        // parent to child.
        if (type == typeId)
            return true;

        switch (typeId)
        {
        case 1:
            switch (type)
            {
                case 2: case 4: case 5: case 12: case 14:
                    return true;
            }
            return false;

        case 6:
            return type == 14;
        }

        return false;
    }

    /**
     * Returns the shared static header array itself, not a copy; the grid indexes it by column
     * number.
     */
    static public GridColHeaderInfo[] getFieldData() { return columnHeaders; }


    /**
     * Pairs a sync trigger checkbox with its trigger.
     */
    static class CheckBoxListEntry
    {
        /**
         * The check box shown in the panel. Whether it is ticked and visible decides the trigger's
         * flag in checkAndApply.
         */
        public ExtJCheckBox checkBox;
        public TriggerRegistry.TriggerInfo trigger;

        public CheckBoxListEntry(ExtJCheckBox box, TriggerRegistry.TriggerInfo info) { checkBox = box; trigger = info; }
    }

    /**
     * Base for the combo-style grid cells. The editor wraps this one model, so filling or
     * selecting items in model changes what the editor offers.
     */
    static public class ComboCell
    {
        public DefaultComboBoxModel model;
        public GridCellComboBoxEditor editor;
        public GridCellComboBoxRenderer renderer;

        public ComboCell()
        {
            model = new DefaultComboBoxModel();
            editor = new GridCellComboBoxEditor(model);
        }

        public ComboCell(GridCellComboBoxRenderer renderer)
        {
            this();
            this.renderer = renderer;
        }

        public GridCellComboBoxEditor getEditor() { return editor; }

        /**
         * Created on first use when none was passed in. ViewDefItemGrid passes one shared combo
         * renderer to the view, action and interval cells.
         */
        public GridCellComboBoxRenderer getRenderer()
        {
            if (renderer == null)
                renderer = new GridCellComboBoxRenderer();
            return renderer;
        }
    }



    /******************************************************************************************************************
     * ViewCell.
     */

    static public class ViewCell extends ComboCell
    {
        public ViewCell() { }

        public ViewCell(GridCellComboBoxRenderer renderer) { super (renderer); }

        /**
         * The cell shows the item's ViewDefinition object itself, and the combo renders it as
         * text.
         */
        public Object getValue (GenerateView.ViewDefItem item)
        {
            return item.definition;
        }

        public boolean setValue (GenerateView.ViewDefItem item, Object value)
        {
            // Values that are not view definitions, such as null or text, are rejected and leave
            // the item unchanged.
            if (value instanceof ViewDefinition)
            {
                int oldIndex = item.getListIndex();
                item.definition = (ViewDefinition)value;
                // A filter and preamble updaters belong to one list index, so choosing a view of
                // another type drops both, while choosing another view of the same type keeps
                // them.
                if (oldIndex != item.getListIndex())
                {
                    item.filter = null;
                    item.updaters = null;
                }
                return true;
            }
            return false;
        }

        public GridCellComboBoxEditor buildViewEditor (ViewDefinition view, int type)
        {
            // Rebuilt each time editing starts, so the list reflects the current sandbox's views
            // and the type passed in.
            model.removeAllElements();

            // Only views whose type is compatible with the given type are offered. Example: with
            // type 1 the list holds views of types 1, 2, 4, 5, 12 and 14.
            for (ViewDefinition next : (Iterable<ViewDefinition>) Util.getCurrentSandbox().getViewDefinitions())
            {
                if (isCompatible (type, next.getType()))
                    model.addElement(next);
            }

            // Preselects the row's current view.
            model.setSelectedItem(view);
            return editor;
        }
    }

    /******************************************************************************************************************
     * ActionCell.
     */
    static public class ActionCell extends ComboCell
    {
        /**
         * One-based position of the chosen entry in the two-entry model. It mirrors the item's
         * mode, with 1 for the Clear_table entry and 2 for the append entry.
         */
        public int index;

        public ActionCell()
        {
            super();
            // The model order defines the mode numbers: entry 0 maps to mode 1 and entry 1 to mode
            // 2.
            model.addElement(bundle.getString("Clear_table"));
            model.addElement(bundle.getString("Do_nothing_append_"));
            model.setSelectedItem(bundle.getString("Clear_table"));
        }

        public ActionCell(GridCellComboBoxRenderer renderer) { this(); this.renderer = renderer; }

        public Object getValue()
        {
            // The stored index is 1-based.
            int index = this.index - 1;
            // Example: mode 2 gives model index 1, the append text. The grid sets index from
            // item.mode just before calling this.
            return model.getElementAt(index);
        }

        public boolean setValue (Object value)
        {
            // The argument is only tested for being non-empty. The new index comes from the
            // model's selected item, which the editor has already changed. Example: selecting the
            // second entry gives getIndexOf 1, which is stored as 2.
            if (value.toString().length() > 0)
            {
                index = model.getIndexOf(model.getSelectedItem()) + 1;
                return true;
            }
            return false;
        }

        public int getIndex() { return index; }

        public void setIndex (int value) { index = value; }
    }


    /******************************************************************************************************************
     * FilterCell.
     */
    static public class FilterCell
    {
        private DefaultComboBoxModel model;
        private GridCellWithButtonEditor editor;
        private GridCellWithButtonRenderer renderer;
        private Sandbox sandbox;
        /**
         * Custom filters (negative id) that a row held before switching to another entry, keyed by
         * the row's item. Choosing the custom entry again can then bring the filter back.
         */
        private Map filters = new HashMap();

        public FilterCell(Sandbox sandbox, GridCellWithButtonRenderer renderer)
        {
            model = new DefaultComboBoxModel();
            // The combo editor is wrapped together with a button; the grid adds the button's
            // listener through addListener.
            editor = new GridCellWithButtonEditor(new GridCellComboBoxEditor(model));
            this.renderer = renderer;
            this.sandbox = sandbox;
        }

        public void addListener(ActionListener listener) { editor.getButton().addActionListener(listener); }

        /**
         * Opens the filter editor for a row and stores the result in item.filter. Returns false
         * and leaves the item unchanged when the editor is cancelled.
         */
        public boolean editItem(GenerateView.ViewDefItem item)
        {
            FilterField match = (FilterField) item.filter;

            if (match == null)
            {
                // If match is null, the item may be associated with a custom filter.
                // A remembered filter for another list index is replaced by a new one.
                match = (FilterField) filters.get(item);
                if ((match == null) || (match.getProviderId() != item.getListIndex()))
                    match = new FilterField(sandbox, item.getListIndex(), -1, 4,
                            FieldDataOperator.getParentOperator());
            }
            else if (item.filter.getId() > 0)
            {
                // A named filter (positive id) is edited as a clone, so edits for this row do not
                // change the listed filter.
                match = (FilterField) item.filter.clone();
            }

            // A null result from editFilter means the dialog was cancelled.
            match = editFilter (match, item.getListIndex());

            if (match != null)
            {
                item.filter = match;
                return true;
            }

            return false;
        }

        /**
         * Shows FilterEditDialog for the filter's own provider, taken from match.getProviderId().
         * Returns the edited filter, or null on cancel. A named filter is cloned first, so editing
         * it yields a separate object.
         */
        public FilterField editFilter (FilterField match, int listIndex)
        {
            if (match.getId() > 0) match = (FilterField) match.clone();

            FilterEditDialog dialog = new FilterEditDialog(sandbox, sandbox.getProvider(match.getProviderId()), match);
            dialog.show();
            if (dialog.getFieldData()) return match;
            else return null;
        }

        /**
         * The empty string stands for no filter and matches the first entry of the editor model.
         */
        public Object getValue (GenerateView.ViewDefItem item)
        {
            if (item.getFilter() != null) return item.getFilter();
            else return "";
        }

        public boolean setValue (GenerateView.ViewDefItem item, Object value)
        {
            // Before the filter is replaced, a custom one is remembered for this item. Picking
            // another entry and then the custom slot can then restore it.
            if ((item.filter != null) && (item.filter.getId() < 0))
                filters.put(item, item.filter);

            // There are three cases. A FilterField, named or a remembered custom one, is stored
            // directly; the empty entry clears the filter; any other value, such as the _Custom_
            // text, opens the editor, and a cancelled edit returns false.
            if (value instanceof FilterField)
                item.filter = (FilterField)value;
            else if (value.equals(""))
                item.filter = null;
            else if (!editItem(item))
                return false;

            return true;
        }

        /**
         * Rebuilds the model for one row: the empty entry, one custom slot at position 1, then the
         * named filters for the row's type.
         */
        public GridCellWithButtonEditor buildEditor (FilterField value, int type, GenerateView.ViewDefItem item)
        {
            if (model != null)
            {
                model.removeAllElements();
                // Entry 0 is the no-filter choice. The null at position 1 only reserves the custom
                // slot and is replaced below.
                model.addElement("");
                model.addElement(null);

                // Add the available filters
                ExtIterator filters = sandbox.getFieldListProvider(type).getFieldsOfType(4);
                // The named filters are the provider's fields of type 4 for the given type; the
                // iterator is reset before it is read.
                filters.reset();
                while (filters.hasNext())
                    model.addElement(filters.next());
            }

            // Drops the null placeholder. The size is at least 2 here because two entries were
            // just added.
            if (model.getSize() > 1)
                model.removeElementAt(1);

            // A custom filter on the row fills the custom slot itself. Otherwise the slot offers a
            // remembered custom filter of the same type, or else the _Custom_ text, which makes
            // setValue open the editor.
            if ((value != null) && (value.getId() < 0))
            {
                model.insertElementAt(value, 1);
            }
            else
            {
                // See if there is a previous filter associated with this item
                FilterField filter = null;
                if (item != null)
                    filter = (FilterField)filters.get(item);

                if ((filter != null) && (filter.getProviderId() == type))
                    model.insertElementAt(filter, 1);
                else
                    model.insertElementAt(bundle.getString("_Custom_"), 1);
            }

            // Selects the row's current filter object.
            model.setSelectedItem(value);

            return editor;
        }

        public GridCellWithButtonRenderer getRenderer()
        {
            // Falls back to a text renderer with a button when none was passed; the grid passes
            // its shared button renderer.
            if (renderer == null) renderer = new GridCellWithButtonRenderer(new GridCellTextRenderer());
            return renderer;
        }
    }

    /******************************************************************************************************************
     * IntervalCell.
     */
    static public class IntervalCell extends ComboCell
    {
        /**
         * Model order: TimeScale.none first, then the scales for ordinals 0 to 8, then the
         * sandbox's custom scales. None is selected at the start.
         */
        public IntervalCell(Sandbox sandbox)
        {
            super();

            model.addElement(TimeScale.none);

            for (int ordinal = 0; ordinal < 9; ordinal++)
                model.addElement(TimeScale.forOrdinalOrNone(ordinal));

            // Add custom time scales.
            final ExtIterator customScales = sandbox.getCustomTimeScales().extIterator();
            // The custom-scale iterator is reset, then each element is read with current() before
            // next() moves on.
            customScales.reset();
            while (customScales.hasNext())
            {
                model.addElement(customScales.current());
                customScales.next();
            }

            model.setSelectedItem(TimeScale.none);
        }

        public IntervalCell(Sandbox sandbox, GridCellComboBoxRenderer renderer)
        {
            this(sandbox);
            this.renderer = renderer;
        }

        /**
         * The shown value is the item's TimeScale object.
         */
        public Object getValue (GenerateView.ViewDefItem item)
        {
            return item.timeScale;
        }

        public boolean setValue (GenerateView.ViewDefItem item, Object value)
        {
            // As in ActionCell, the argument only needs non-empty text. The stored scale is the
            // model's selected item cast to TimeScale, so every entry in the model, custom ones
            // included, must be a TimeScale.
            if (value.toString().length() > 0)
            {
                item.timeScale = (TimeScale) model.getSelectedItem();
                return true;
            }
            return false;
        }
    }

    /******************************************************************************************************************
     * PreambleCell.
     */
    static public class PreambleCell
    {
        private DefaultComboBoxModel model = new DefaultComboBoxModel();
        /**
         * A check box editor with a button: the check box reflects whether preamble updaters
         * exist, and the button, wired by the grid, opens the updater dialog.
         */
        private GridCellWithButtonEditor editor = new GridCellWithButtonEditor(new GridCellCheckBoxEditor(), true, 2);
        private GridCellWithButtonRenderer renderer = new GridCellWithButtonRenderer(new GridCellCheckBoxRenderer(), 2);
        private Sandbox sandbox;

        public PreambleCell(Sandbox sandbox) { this.sandbox = sandbox; }

        public void addListener(ActionListener listener) { editor.getButton().addActionListener(listener); }

        public Object getValue(GenerateView.ViewDefItem item)
        {
            // The tick is derived from item.hasUpdaters(). The grid never writes column 4, so the
            // tick changes only when the updater dialog stores new updaters.
            return new Boolean(item.hasUpdaters());
        }

        public GridCellWithButtonEditor getEditor()
        {
            return editor;
        }

        public GridCellWithButtonRenderer getRenderer() { return renderer; }
    }


    /******************************************************************************************************************
     * Field Table Dialog
     */
    public class FieldTableViewPanel extends JPanel
    {
        // Actions and buttons.

        private ExtAction insertAction;
        private ExtAction deleteAction;
        private ExtAction moveDownAction;
        private ExtAction moveUpAction;
        public ViewDefItemGrid grid;

        private ExtJLabel typeLabel = new ExtJLabel();
        private ExtJComboBox typeCombo = new ExtJComboBox();
        private ExtJLabel startLabel = new ExtJLabel();
        private ExtJTextField startField = new ExtJTextField();
        private ExtJButton startCalButton = new ExtJButton();
        private ExtJButton startFormulaButton = new ExtJButton();
        private ExtJLabel finishLabel = new ExtJLabel();
        private ExtJTextField finishField = new ExtJTextField();
        private ExtJButton finishCalButton = new ExtJButton();
        private ExtJButton finishFormulaButton = new ExtJButton();
        private ExtJLabel filterLabel = new ExtJLabel();
        private AdHocFilterComboBox masterFilterCombo = new AdHocFilterComboBox();
        private ExtJButton projFilterButton = new ExtJButton();
        /**
         * One CheckBoxListEntry for each sync trigger, built in buildControls and read by
         * onTypeChanged and checkAndApply.
         */
        private LinkedNodeList checkBoxes = new LinkedNodeList();
        /**
         * Formula objects behind the start and finish text fields. They stay null until a formula
         * is loaded from params, edited, or parsed on OK.
         */
        public ExpressionField startFormula = null;
        public ExpressionField finishFormula = null;
        public Sandbox sandbox;
        /**
         * Makes buildControls lay out the controls only once, and keeps updateActionStates idle
         * until they exist.
         */
        private boolean built = false;
        public java.util.List items;                         // list of GenerateView.ViewDefItem objects.

        /**
         * Standard constructor.
         */
        public FieldTableViewPanel(Sandbox sandbox)
        {
            // items and the grid's own items are the same list as params.items. Inserting,
            // deleting, moving or editing rows therefore changes params directly, before OK is
            // pressed.
            items = params.items;
            // The grid is created before initialize, because buildControls adds it as the panel's
            // last row.
            grid = new ViewDefItemGrid();

            initialize(sandbox);
        }

        /**
         * Check if there is a compatible view in the sandbox.
         */
        public boolean hasCompatibleView(int type)
        {
        	// Looks in the sandbox returned by Util.getCurrentSandbox(), not in the panel's
        	// sandbox field. Returns true as soon as one view of a compatible type is found.
        	for (ViewDefinition testViewDef : (Iterable<ViewDefinition>) Util.getCurrentSandbox().getViewDefinitions())
            {
                if (isCompatible(type, testViewDef.getType()))
                    return true;
            }
            return false;
        }

        /**
         * Initialize panel.
         */
        public void initialize (Sandbox sandbox)
        {
            this.sandbox = sandbox;

            try
            {
                // The controls are built first so the filter combo and fields exist. populateCombo
                // then fills the master filter list for params.typeId, with params' current filter
                // preselected.
                buildControls();
                masterFilterCombo.populateCombo(sandbox, params.getFilter(), sandbox.getFieldListProvider(params.typeId), true);

                startLabel.setEnabled (!isReadOnly());
                startField.setEnabled (!isReadOnly());
                if (params.getStartDate() != null)
                {
                    // Only a date with a negative id is loaded into the text field and kept as the
                    // editable formula; any other date leaves the field empty.
                    if (params.getStartDate().getId() < 0)
                    {
                        startFormula = params.getStartDate ();
                        startField.setText(startFormula.getExpressionText((FieldSandbox)sandbox));
                    }
                }
                startCalButton.setEnabled (!isReadOnly());
                // The button with the dots icon opens the expression editor for the start date,
                // while the calendar button beside it picks a plain date.
                startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
                startFormulaButton.setMargin(new Insets(1, 2, 1, 2));
                startFormulaButton.addActionListener (new ActionListener()
                    {
                        public void actionPerformed (ActionEvent ae) { editStartFormula (ae); }
                    });


                finishLabel.setEnabled (!isReadOnly());
                finishField.setEnabled (!isReadOnly());
                if (params.getEndDate() != null)
                {
                    if (params.getEndDate().getId() < 0)
                    {
                        finishFormula = params.getEndDate ();
                        finishField.setText(finishFormula.getExpressionText((FieldSandbox)sandbox));
                    }
                }
                finishCalButton.setEnabled (!isReadOnly());
                finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
                finishFormulaButton.setMargin(new Insets(1, 2, 1, 2));
                finishFormulaButton.addActionListener (new ActionListener()
                    {
                        public void actionPerformed (ActionEvent ae) { editFinishFormula (ae); }
                    });

                filterLabel.setEnabled (!isReadOnly());
                masterFilterCombo.setEnabled (!isReadOnly());
                projFilterButton.setEnabled (!isReadOnly());
                finishFormulaButton.setEnabled (!isReadOnly());
                startFormulaButton.setEnabled (!isReadOnly());
            }
            catch (Exception e)
            {
                // A failure is reported and also printed, and the panel stays as far as it was
                // built.
                ErrorProcessing.reportWithContext(e, "Cannot initialize Generate View Dialog");
                e.printStackTrace();
            }
        }

        /**
         * Marks this panel as changed; currently does nothing.
         */
        public void setChanged (boolean changed)
        {
        }

        /**
         * Validates that this dialog and its field data is valid. If not, message boxes are popped up and false is returned.
         * Otherwise the params object of the dialog is set with the information entered by the user, and true is returned.
         */
        public boolean checkAndApply ()
        {
            // The master filter is written to params before the rows are checked, so a later
            // failed check still leaves this filter in params.
            Object filter = masterFilterCombo.getSelectedItem();
            if (filter instanceof FilterField)
            {
                // Only a custom filter (negative id) is validated here; named filters are taken as
                // they are.
                if (((FilterField)filter).getId() < 0)
                {
                    FilterField formField = (FilterField)filter;
                    if (!formField.isValid(sandbox))
                    {
                        MessageDialog.showMessage (this, bundle, "Master_Formula_is_not_valid");
                        return false;
                    }
                }

                params.setFilter((FilterField)filter);
            }
            else
            {
                // Clear the filter.
                params.setFilter((Field)null);
            }
            // With no rows at all, nothing else is checked and the There_are_no_views_included
            // message is shown.
            if (!items.isEmpty())
            {
                Iterator iter = items.iterator();
                while (iter.hasNext())
                {
                    GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) iter.next();
                    // The first row whose validateMessage returns text stops the check, and the
                    // message names that row's view and the reason.
                    String message = item.validateMessage(sandbox);
                    if (message != null)
                    {
                        MessageDialog.showFormattedMessage (this, bundle, "View_Row_for_0_is_not", new Object [] {item.definition, message});
                        return false;
                    }
                }

                // An empty start field clears the start date. Otherwise the text is parsed into
                // startFormula, which is created on first use, and params receives a new
                // ExpressionField constructed from it.
                if ((startField.getText() == null) || (startField.getText().length() == 0))
                {
                    params.startDate = null;
                }
                else
                {
                    if (startFormula == null)
                        startFormula = new ExpressionField();

                    if (!startFormula.tryParse(sandbox, sandbox.getExpressionContext(), startField.getText()))
                    {
                        MessageDialog.showMessage (this, bundle, "Invalid_Start");
                        return false;
                    }
                    else
                    {
                        params.startDate = new ExpressionField(startFormula);
                    }
                }

                if ((finishField.getText() == null) || (finishField.getText().length() == 0))
                {
                    params.endDate = null;
                }
                else
                {
                    if (finishFormula == null)
                        finishFormula = new ExpressionField();
                    // Same rule as for the start field, with the Invalid_Finish message.
                    if (!finishFormula.tryParse(sandbox, sandbox.getExpressionContext(), finishField.getText()))
                    {
                        MessageDialog.showMessage (this, bundle, "Invalid_Finish");
                        return false;
                    }
                    else
                    {
                        params.endDate = new ExpressionField(finishFormula);
                    }
                }

                // A date range needs both ends. If only one is set, a message is shown and focus
                // goes to the empty field; if both are set, the order check follows; if neither is
                // set, the dialog accepts it.
                if (params.endDate == null || params.startDate == null)
                {
                    if ((params.startDate != null) || (params.endDate != null))
                    {
                        MessageDialog.showMessage (this, bundle, "When_specifying_a_date_range_1");
                        if (params.startDate == null)
                            startField.requestFocus();
                        else
                            finishField.requestFocus();
                        return false;
                    }
                }
                else
                {
                    // Each end is evaluated against the sandbox's global object. A result that is
                    // not FieldDateData leaves the value at Long.MIN_VALUE.
                    long startInt = Long.MIN_VALUE;
                    try
                    {
                        FieldData data = params.startDate.getData(sandbox, sandbox.getGlobal(), null);
                        if (data instanceof FieldDateData)
                            startInt  = ((FieldDateData) data).getLongValue();
                    }
                    catch (FieldGetDataException e)
                    {
                        MessageDialog.showMessage (this, bundle, "Invalid_Start");
                        return false;
                    }

                    long endInt = Long.MIN_VALUE;

                    try
                    {
                        FieldData data = params.endDate.getData(sandbox, sandbox.getGlobal(), null);
                        if (data instanceof FieldDateData)
                            endInt = ((FieldDateData) data).getLongValue();
                    }
                    catch (FieldGetDataException e)
                    {
                        MessageDialog.showMessage (this, bundle, "Invalid_Finish");
                        return false;
                    }

                    // Start must come strictly before finish. Example: start 1000 with finish 1000
                    // is rejected, while finish 1001 passes. If both results are not dates, both
                    // stay at Long.MIN_VALUE and are rejected as equal.
                    if (startInt >= endInt)
                    {
                        MessageDialog.showMessage (this, bundle, "When_specifying_a_date_range_");
                        return false;
                    }
                }

                // If no date range is specified, we want to clear all the intervals.
                if (params.startDate == null)
                {
                    // bSkipAll means the user has not been asked yet, and one confirmation covers
                    // all rows. Return code 2 from showConfirm cancels OK and focuses the start
                    // field. Any other answer resets the interval of every row to none, the first
                    // row included.
                    boolean bSkipAll = true;
                    int count = 0;
                    iter = items.iterator();
                    while (iter.hasNext())
                    {
                        GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) iter.next();
                        if (item.timeScale != TimeScale.none)
                        {
                            if (bSkipAll)
                            {
                                if (MessageDialog.showConfirm (this, bundle, "Interval_with_no_date") == 2)
                                {
                                    startField.requestFocus();
                                    return false;
                                }
                                bSkipAll = false;
                            }

                            item.timeScale = TimeScale.none;
                        }
                    }
                }

                // Set sync triggers
                iter = checkBoxes.iterator();
                // A trigger is switched on only when its box is both ticked and visible. Boxes
                // hidden because they belong to another type write false, whether ticked or not.
                while (iter.hasNext())
                {
                    CheckBoxListEntry entry = (CheckBoxListEntry) iter.next();
                    params.triggers.set (entry.trigger.triggerId, entry.checkBox.isSelected() && entry.checkBox.isVisible());
                }
            }
            else
            {
                MessageDialog.showMessage (this, bundle, "There_are_no_views_included");
                return false;
            }

            // Reaching this point means every check passed; the OK handler then sets confirmed and
            // closes the dialog.
            return true;
        }

        /**
         * Returns the read-only status.
         */
        public boolean isReadOnly()
        {
            // Reads the dialog's field, which buildControls sets to true when no usable view
            // definitions exist.
            return readOnly;
        }

        /**
         * Build view controls.
         */
        private void buildControls () throws Exception
        {
            // The body runs once; later calls return at once.
            if (!built)
            {
                typeCombo.setName("cbType");
                startField.setName ("tfName");
                finishField.setName ("tfFinish");
                startCalButton.setName("bStartCal");
                masterFilterCombo.setBundle (bundle, "cbMasterFilter");
                startCalButton.setNameFromBundle(bundle, "bStartCal");
                finishCalButton.setNameFromBundle(bundle, "bFinishCal");
                projFilterButton.setNameFromBundle(bundle, "bProjFilter");
                startFormulaButton.setNameFromBundle(bundle, "bStartCalFormaula");
                finishFormulaButton.setNameFromBundle(bundle, "bFinishCalFormula");

                ImageIcon icon = ImageUtil.loadIcon("calendar.png");

                setLayout(new ExtGridBagLayout());
                setBorder(BorderFactory.createEtchedBorder());

                typeLabel.setBundleText(bundle, "Type");
                typeLabel.setLabelFor(typeCombo);
                // Read-only mode shows only the current type and disables the combo.
                if (isReadOnly())
                {
                    typeCombo.addItem(FieldListProvider.typeNames [params.typeId]);
                    typeCombo.setSelectedIndex(0);
                    typeCombo.setEnabled(false);
                }
                else
                {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) typeCombo.getModel();
                    // Offers, in this fixed order, each of the types 1, 14, 6, 10, 11, 19, 17 and
                    // 22 for which the sandbox holds at least one compatible view.
                    if (hasCompatibleView(1))
                        model.addElement(FieldListProvider.typeNames [1]);
                    if (hasCompatibleView(14))
                        model.addElement(FieldListProvider.typeNames [14]);
                    if (hasCompatibleView(6))
                        model.addElement(FieldListProvider.typeNames [6]);
                    if (hasCompatibleView(10))
                        model.addElement(FieldListProvider.typeNames [10]);
                    if (hasCompatibleView(11))
                        model.addElement(FieldListProvider.typeNames [11]);
                    if (hasCompatibleView(19))
                        model.addElement(FieldListProvider.typeNames [19]);
                    if (hasCompatibleView(17))
                        model.addElement(FieldListProvider.typeNames [17]);
                    if (hasCompatibleView(22))
                        model.addElement(FieldListProvider.typeNames [22]);

                    // With no usable type the dialog turns read-only. The constructor then sees
                    // this and returns early, and InsertAction refuses to add rows because the
                    // type combo is disabled.
                    if (model.getSize() == 0)
                    {
                        MessageDialog.showMessage (this, bundle, "There_are_no_view_definitions");
                        readOnly = true;
                        typeCombo.setEnabled(false);
                    }
                    else
                    {
                        // The current type is kept when it has a compatible view. Otherwise the
                        // first offered type is selected and applied through onTypeChanged, which
                        // resets params and drops incompatible rows, after a warning if rows
                        // existed.
                        typeCombo.setEnabled(true);

                        // Select the correct item
                        if (hasCompatibleView(params.typeId))
                        {
                            typeCombo.setSelectedItem(FieldListProvider.typeNames [params.typeId]);
                        }
                        else
                        {
                            // If other types of views are currently selected, warn the user. Otherwise, just reset itself.
                            if ((items != null) && (items.size() != 0))
                                MessageDialog.showFormattedMessage (this, bundle, "There_are_no_compatible", new Object [] {FieldListProvider.typeNames [params.typeId]});

                            typeCombo.setSelectedIndex (0);
                            onTypeChanged(null);
                        }

                        // The listener is added only after the initial selection, so selecting a
                        // type above does not trigger it. JComboBox sends a deselect and a select
                        // event for each change; the second call returns early in onTypeChanged
                        // because the type already matches.
                        typeCombo.addItemListener(new ItemListener()
                            {
                                public void itemStateChanged(ItemEvent ie)
                                {
                                    onTypeChanged(ie);
                                }
                            });
                    }
                }

                typeLabel.setEnabled (!isReadOnly ());

                startLabel.setBundleText(bundle, "Start");
                startLabel.setLabelFor(startField);
                startCalButton.setIcon(icon);
                startCalButton.setMargin(new Insets(0, 0, 0, 0));
                startCalButton.addActionListener(new ActionListener()
                	{
                		public void actionPerformed(ActionEvent ae)
                		{
                			openCalendar(ae, 0);
                		}
                	});

                finishLabel.setBundleText(bundle, "Finish");
                finishLabel.setLabelFor(finishField);
                finishCalButton.setIcon(icon);
                finishCalButton.setMargin(new Insets(0, 0, 0, 0));
                finishCalButton.addActionListener(new ActionListener()
                	{
                		public void actionPerformed(ActionEvent ae)
                		{
                			openCalendar(ae, 1);
                		}
                	});

                // The filter label names the current type, and onTypeChanged rewrites it when the
                // type changes.
                filterLabel.setFormattedText(bundle, "_0_Filter", new String [] {FieldListProvider.typeNames [params.typeId]});
                projFilterButton.setMargin(new Insets(2, 2, 2, 2));
                projFilterButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
                projFilterButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            refreshFilters (ae);
                        }
                    });


                // Grid rows, top to bottom: type, master filter, start, finish, a spacer, one row
                // per sync trigger, then the row grid. Only the grid has weight, so it takes all
                // the extra space.
                int row = 0;
                add (typeLabel,        new GridBagConstraints (0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
                add (typeCombo,        new GridBagConstraints (1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

                row++;
                add (filterLabel,        new GridBagConstraints (0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
                add (masterFilterCombo, new GridBagConstraints (1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
                add (projFilterButton,        new GridBagConstraints (2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

                row++;
                add (startLabel,        new GridBagConstraints (0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
                add (startField,        new GridBagConstraints (1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
                add (startCalButton,    new GridBagConstraints (2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
                add (startFormulaButton,    new GridBagConstraints (3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 2, 0, 0), 0, 0));

                row++;
                add (finishLabel,        new GridBagConstraints (0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
                add (finishField,        new GridBagConstraints (1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
                add (finishCalButton,    new GridBagConstraints (2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
                add (finishFormulaButton,    new GridBagConstraints (3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 2, 0, 0), 0, 0));

                row++;
                add (new JLabel (" "),
                    new GridBagConstraints (0, row, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0, 0));

                row++;
                Iterator triggers = TriggerRegistry.triggerIterator();
                while (triggers.hasNext())
                {
                    TriggerRegistry.TriggerInfo info = (TriggerRegistry.TriggerInfo) triggers.next();
                    // Only sync triggers with a key get a check box. The key becomes the box's
                    // text, and the box is visible only for triggers of the current type.
                    if (info.key != null && info.isSyncTrigger())
                    {
                        ExtJCheckBox box = new ExtJCheckBox();
                        String name = "chkTriggerID" + Integer.toString(info.triggerId); // Defines name pattern for checkboxes
                        box.setNameFromBundle(bundle, name) ;
                        box.setEnabled(!isReadOnly());
                        box.setVisible (info.fieldIndex == params.typeId);
                        // The starting tick comes from params.triggers, indexed by trigger id.
                        box.setSelected(params.triggers.get(info.triggerId));
                        box.setText(info.key);
                        box.setIconTextGap(6);
                        add (box,
                            new GridBagConstraints (0, row, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
                        checkBoxes.add (new CheckBoxListEntry(box, info));
                        row++;
                    }
                }

                add (grid, new GridBagConstraints (0, row, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (8, 6, 6, 6), 0, 0));
                built = true;
            }
        }


        // ---- Call methods on actions ------------------------------------------------------------------------------

        /**
         * Opens calendar dialog.
         */
        public void openCalendar (ActionEvent ae, int date)
        {
            CalendarDialog calendar = null;
            WorkSchedule calendarinfo = sandbox.getWorkSchedule();
            String initialDate = "";
            // date 0 means the start field, and any other value means the finish field. The
            // calendar opens on that field's current text.
            if (date == 0) initialDate = startField.getText();
            else initialDate = finishField.getText();

            calendar = CalendarDialog.showFromText(this, sandbox, calendarinfo, initialDate);
            calendar.show();
            String newDate = calendar.getFormattedDate();
            // A null formatted date means no date was chosen, so the field keeps its text; a
            // chosen date replaces whatever the field held, formula text included.
            if (newDate != null)
            {
                if (date == 0) startField.setText(newDate);
                else finishField.setText(newDate);
            }
        }

        /**
         * Updates the filters in this dialog.
         */
        public void refreshFilters (ActionEvent ae)
        {
            // Opens the master filter combo's own editor for the current type's provider,
            // read-only when the dialog is.
            masterFilterCombo.editFilter(sandbox, sandbox.getFieldListProvider(params.typeId), isReadOnly());
        }

        /**
         * Updates the combo box to correspond to item selected in type combo.
         */
        public void onTypeChanged(ItemEvent ie)
        {
            // Maps the selected name back to its index in FieldListProvider.typeNames by linear
            // search; the combo only holds names taken from that array.
            String string = (String) typeCombo.getSelectedItem();
            int type = 0;
            while ((type < FieldListProvider.typeNames.length) && (!string.equals(FieldListProvider.typeNames [type])))
            	type++;

            // This also absorbs the second item event of one change, since typeId is already
            // updated by then.
            if (type == params.typeId)
                return;

            // The master filter is cleared because it belonged to the old type's provider. typeId
            // must be set before removeIncompatibleItems runs, because isCompatibleType reads
            // params.typeId.
            params.filter = null;
            params.typeId = type;
            params.reset ();

            // Change the view name and update the filter combo box.
            filterLabel.setFormattedText(bundle, "_0_Filter", new String [] {string });

            // Repopulates the combo with no filter preselected.
            masterFilterCombo.populateCombo(sandbox, null, sandbox.getFieldListProvider(type), true);

            // Update the grid.
            grid.removeIncompatibleItems();

            // Update the sync triggers.
            Iterator checks = checkBoxes.iterator();
            // Only triggers of the new type stay visible, and checkAndApply writes false for the
            // hidden ones.
            while (checks.hasNext())
            {
                CheckBoxListEntry entry = (CheckBoxListEntry) checks.next();
                entry.checkBox.setVisible(entry.trigger.fieldIndex == params.typeId);
            }
        }

        // ---- Actions and toolbars ---------------------------------------------------------------------------------
        /**
         * Adds actions to the dialog's toolbar and menubar.
         */
        public void addActions (FocusOwnerProvider focus, ExtJToolBar toolBar, ExtJMenu fileMenu, ExtJMenu editMenu, ExtJMenu viewMenu)
        {
            // The actions are created once, on the first call; later calls add the same action
            // objects to other bars and menus.
            if (insertAction == null)
            {
                insertAction = new InsertAction(focus);
                deleteAction = new FieldUpdaterDeleteAction(focus);
                moveDownAction = new FieldUpdaterMoveDownAction();
                moveUpAction = new FieldUpdaterMoveUpAction();
            }

            // The constructor passes only the toolbar, with all menus null, so only the toolbar
            // receives the actions.
            if (toolBar != null)
            {
                toolBar.addAction(insertAction);
                toolBar.addAction(deleteAction);
                toolBar.addSeparator();
                toolBar.addAction(moveUpAction);
                toolBar.addAction(moveDownAction);
            }

            if (fileMenu != null)
            {
                fileMenu.insertActionItem(insertAction, 0);
            }

            if (fileMenu != null)
            {
                editMenu.setEnabled(true);
                editMenu.addActionItem(deleteAction);
            }

            if (fileMenu != null)
            {
                viewMenu.insertActionItem (moveUpAction, 0);
                viewMenu.insertActionItem (moveDownAction, 1);
                viewMenu.insertSeparator(2);
            }

            // Sets the starting enabled state; nothing happens if the controls are not built yet.
            updateActionStates();
        }


        /**
         * Updates action states depending on selection.
         */
        public void updateActionStates()
        {
            // Needs both the built controls and the actions; calls made before then are ignored.
            if (built && insertAction != null)
            {
                grid.repaint();
                // Editing is possible only in an editable dialog that has a row list. In that case
                // the first selected row decides which row actions are enabled.
                boolean enabled = (!isReadOnly() && (items != null));
                boolean enableGridActions = false;
                boolean hasSelection = false;
                Object item = null;
                int index = -1;

                int [] rows = null;
                if (enabled)
                {
                    rows = grid.getSelectedRows(true);

                    if (rows.length > 0)
                    {
                        hasSelection = true;
                        index = rows [0];
                        item = items.get(index);
                    }

                    enableGridActions = (hasSelection && enabled);
                }

                setEnabled(enabled);
                grid.setEnabled(enabled);
                insertAction.setEnabled(enabled);

                if (item != null)
                {
                    deleteAction.setEnabled(enableGridActions);
                }
                else
                {
                    deleteAction.setEnabled(false);
                }
                insertAction.setEnabled (enabled);
                // Example: with three rows and row 2 selected, move up is enabled (2 > 0) and move
                // down is disabled (2 < 2 is false). With nothing selected, index stays -1 and
                // both are off.
                moveUpAction.setEnabled(enableGridActions && (index > 0));
                moveDownAction.setEnabled(enableGridActions && (index > -1 && index < items.size() - 1));
            }
        }


        // ---- Insert values into list ------------------------------------------------------------------------------
        /**
         * Inserts a new item into the field data dialog.
         */
        public void insertItem()
        {
            // Editing is stopped before the row list changes.
            grid.stopEditing();
            int [] rows = grid.getSelectedRows(true);
            int row = -1;

            // Only the first selected row counts. With no selection the last row is copied and the
            // new row is appended.
            if (rows.length > 1)
                rows = new int [] {rows [0] };
            if (rows.length > 0)
                row = rows [0];
            else if (items.size() > 0)
                row = items.size() - 1;

            GenerateView.ViewDefItem incoming = null;
            // The new row copies the chosen row through the copy constructor. An empty list
            // instead gets a row for the first compatible view, or null if none exists.
            if (row != -1)
            {
                GenerateView.ViewDefItem current = (GenerateView.ViewDefItem) items.get(row);
                incoming = new GenerateView.ViewDefItem(current);
            }
            else
            {
                incoming = grid.buildItem();
            }

            // Example: a selection of {1, 3} becomes {1}, a copy of row 1 is inserted at 2, and
            // row 2 is selected. With no selection and three rows, a copy of row 2 is appended at
            // index 3.
            if (rows.length > 0)
            {
                rows [0]++;
                items.add(rows [0], incoming);
            }
            else
            {
                rows = new int [] {items.size() };
                items.add(incoming);
            }
            grid.setSelectedRows(rows);
            grid.setCurrentCell(rows [0], 0);
        }

        /**
         * Deletes selected rows in the items
         */
        public void deleteItems ()
        {
            // Rows are removed from the last selected index back to the first, so when the
            // selection is in ascending order each removal leaves the smaller indices still
            // waiting in the array valid.
            int [] rows = grid.getSelectedRows(true);

            for (int counter = rows.length - 1; counter >= 0; counter--)
            {
                items.remove(rows [counter]);
            }
            grid.repaint();
        }


        // ---- Move various items around the list -------------------------------------------------------------------
        /**
         * Moves selected items up the list
         */
        public void moveItemsUp()
        {
            grid.stopEditing();
            int [] rows = grid.getSelectedRows(true);

            // A selected row moves up only when the rows above it are not all selected too.
            // Example: with {0, 1, 3} selected, rows 0 and 1 stay at the top and row 3 swaps with
            // row 2, giving {0, 1, 2}.
            for (int row = 0; row < rows.length; row++)
            {
                if (rows [row] > row)
                {
                    int pos = rows [row];
                    Object swap = items.get(pos);
                    items.set(pos, items.get(pos - 1));
                    items.set(pos - 1, swap);
                    // These are for outside the loop
                    rows [row] = pos - 1;
                }
            }
            // The selection follows the moved rows.
            grid.setSelectedRows(rows);
            updateActionStates();
        }

        public void moveItemsDown()
        {
            grid.stopEditing();
            int [] rows = grid.getSelectedRows(true);

            // Walks from the last selected row backwards, and a row moves down only when the rows
            // below it are not all selected. Example: five rows with {1, 3, 4} selected: rows 4
            // and 3 stay, since 4 < 4 and 3 < 3 fail, and row 1 swaps with row 2, giving {2, 3,
            // 4}.
            for (int row = rows.length - 1; row >= 0; row--)
            {
                if (rows [row] < items.size() - rows.length + row)
                {
                    int pos = rows [row];
                    Object swap = items.get(pos);
                    items.set(pos, items.get(pos + 1));
                    items.set(pos + 1, swap);
                    // These are for outside the loop
                    rows [row] = pos + 1;
                }
            }
            grid.setSelectedRows(rows);
            updateActionStates();
        }


        // ---- Start or finish formula ------------------------------------------------------------------------------
        /**
         * Bring up a formula editor dialog box and allow user to edit the start or the finish formula.
         */
        public void editStartFormula (ActionEvent ae)
        {
            boolean create = false;
            // A missing formula is built with a default body and marked as created, so a cancelled
            // edit can drop it again.
            if (startFormula == null)
            {
                startFormula = buildFormula(bundle.getString("startDateFormulaName"));
                create = true;
            }

            // The typed text is parsed into the formula first so the editor opens on what the
            // field shows. A failed parse is not reported here.
            if (startField.getText().length() != 0)
                startFormula.tryParse(sandbox, sandbox.getExpressionContext(), startField.getText());

            ExpressionEditDialog dialog = new ExpressionEditDialog (sandbox, sandbox.getExpressionContext(), startFormula, false, true, new FieldDateData());
            dialog.show();

            // On confirm the field shows the edited formula's text. On cancel, a formula created
            // by this call is discarded, while an existing one keeps whatever tryParse put into
            // it.
            if (dialog.isConfirmed())
                startField.setText(startFormula.getExpressionText((FieldSandbox)sandbox));
            else if (create)
                startFormula = null;
        }

        /**
         * Same steps as editStartFormula, applied to the finish field and finishFormula, with the
         * endDateFormulaName bundle string as the default name.
         */
        public void editFinishFormula(ActionEvent ae)
        {
            boolean create = false;
            if (finishFormula == null)
            {
                finishFormula = buildFormula(bundle.getString("endDateFormulaName"));
                create = true;
            }

            if (finishField.getText().length() != 0)
                finishFormula.tryParse(sandbox, sandbox.getExpressionContext(), finishField.getText());

            ExpressionEditDialog dialog = new ExpressionEditDialog (sandbox, sandbox.getExpressionContext(), finishFormula, false, true, new FieldDateData());
            dialog.show();

            if (dialog.isConfirmed())
                finishField.setText(finishFormula.getExpressionText((FieldSandbox)sandbox));
            else if (create)
                finishFormula = null;
        }

        /**
         * Creates a new formula with the passed-in name.
         */
        private ExpressionField buildFormula(String name)
        {
            // The formula is built from a fixed list of three tokens in the sandbox's expression
            // context, under the given name and with the parent operator.
            ExpressionFieldBuilder builder = new ExpressionFieldBuilder(sandbox, sandbox.getExpressionContext());
            LinkedNodeList nodes = new LinkedNodeList();
            nodes.add(builder.createToken(108));
            nodes.add(builder.createToken(26));
            nodes.add(builder.createToken(27));
            return builder.build(null, name, -1, 0, nodes,
                FieldDataOperator.getParentOperator());
        }


        // Action implementations for table rows ------------------------------------------------------------------------
        /**
         * Action for inserting a new row into the table.
         */
        class InsertAction extends ExtAction
        {
            public InsertAction(FocusOwnerProvider focusProvider)
            {
                super(bundle, "_New_ctrlN", "Insert_new_item_after_selected", ImageUtil.loadIcon("insertafter.png"), focusProvider);
                this.setResourceKey("Insert");
            }

            public void actionPerformed(ActionEvent e)
            {
                // A disabled type combo means read-only mode or no usable view definitions; in
                // that case no row is inserted and a message is shown.
                if (typeCombo.isEnabled ())
                {
                    insertItem();
                    setChanged(true);
                }
                else
                {
                    MessageDialog.showMessage (GenerateViewDlg.this, bundle, "There_are_no_view_definitions");
                }
            }
        }

        /**
         * Action for deleting the selected rows from the view.
         */
        class FieldUpdaterDeleteAction extends ExtAction
        {
            public FieldUpdaterDeleteAction(FocusOwnerProvider focusProvider)
            {
                super(bundle, "_Delete_DEL", "Delete_the_selected_entry", ImageUtil.loadIcon("delete.png"), focusProvider);
                this.setResourceKey("Delete");
                this.setPrimaryText("tbactionDeleteRowDialog");
            }

            public void actionPerformed(ActionEvent e)
            {
                deleteItems();
                setChanged(true);
            }
        }

        /**
         * Action for moving the selected rows up the view.
         */
        class FieldUpdaterMoveUpAction extends ExtAction
        {
            public FieldUpdaterMoveUpAction()
            {
                // The move actions get no focus provider, unlike insert and delete.
                super(bundle, "Move_Up", "Move_selected_item_up_in_list", ImageUtil.loadIcon("arrowup.png"), null);
                this.setResourceKey("MoveUp");
                this.setPrimaryText("tbactionMoveRowUpDialog");
            }

            public void actionPerformed(ActionEvent e)
            {
                moveItemsUp();
                setChanged(true);
            }
        }

        /**
         * Action for moving the selected rows down in the view.
         */
        class FieldUpdaterMoveDownAction extends ExtAction
        {
            public FieldUpdaterMoveDownAction()
            {
                super(bundle, "Move_Down", "Move_selected_item_down_in", ImageUtil.loadIcon("arrowdown.png"), null);
                this.setResourceKey("MoveDown");
                this.setPrimaryText("tbactionMoveRowDownDialog");
            }

            public void actionPerformed(ActionEvent e)
            {
                moveItemsDown();
                setChanged(true);
            }
        }

        /**
         * Generalized Field updater dialog grid.
         */
        class ViewDefItemGrid extends PopupMenuGrid implements GridSelectionListener, ActionListener, GridDataModel
        {
            /**
             * Set in the constructor from Util.getCurrentSandbox(), not taken from the panel.
             */
            public Sandbox sandbox;
            /**
             * The row of the most recent getCellEditor call.
             */
            public int row;
            public final java.util.List items;                 // list of GenerateView.ViewDefItem objects.
            private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new GridCellTextRenderer());
            private GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer();
            private ViewCell viewCell;
            private ActionCell actionCell;
            private PreambleCell preambleCell;
            private FilterCell filterCell;
            private IntervalCell intervalCell;

            public String defaultFormula = ExpressionField.bracketFormulaName();

            private FieldDateData dateData;
            private FieldDateData.StyleDateFormat dateFormat = new FieldDateData.StyleDateFormat(3, 3, true);

            /**
             * Removes any object whose listIndex corresponds to an invalid type.
             */
            public void removeIncompatibleItems()
            {
                // Walks the rows with the iterator so rows can be removed during the loop. Each
                // row whose list index is not compatible with params.typeId is dropped.
                Iterator iter = items.iterator();
                while (iter.hasNext())
                {
                    GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) iter.next();
                    if (!isCompatibleType (item.getListIndex()))
                        iter.remove();
                }

                updateCells (-1, -1, -1, -1);
            }

            /**
             * Returns true if the passed-in objectType is compatible with the object type for this provider object.
             */
            public boolean isCompatibleType (int objectType)
            {
                return isCompatible (params.typeId, objectType);
            }

            // Constructor
            public ViewDefItemGrid()
            {
                // The grid is its own data model and selection listener, and it reads its rows
                // from params.items.
                super (null, null, null);
                setGridName("gridViewDefItem");

                // Initialize view items
                items = params.items;

                // Set table data model and selection listener
                setDataModel(this);
                addSelectionListener(this);
                dateData = new FieldDateData(sandbox);
                dateData.setFormat(dateFormat);

                setColumnHeaderVisible (false);
                setColumnHeaderHelpMode(2);

                sandbox = Util.getCurrentSandbox ();

                // Sets up various editors and renderers.
                viewCell = new ViewCell(comboRenderer);
                // One cell helper per column. The view, action and interval columns share
                // comboRenderer, and the grid hears the filter and preamble buttons through
                // actionPerformed.
                actionCell = new ActionCell(comboRenderer);
                filterCell = new FilterCell(sandbox, buttonRenderer);
                filterCell.addListener(this);
                intervalCell = new IntervalCell(sandbox, comboRenderer);
                preambleCell = new PreambleCell(sandbox);
                preambleCell.addListener(this);
            }


            /**
             * Action for selection change.
             */
            @Override
            public void onSelectionChanged (GridSelectionEvent ev)
            {
                // Each selection change re-evaluates which row actions are enabled.
                updateActionStates();
            }


            // ----- Action Implementations ----------------------------------------------------------------------
            /**
             * Check that user hit Ellipsis (...) buttons on rows with filter or updaters.
             */
            public void actionPerformed(ActionEvent ae)
            {
                // Both cell buttons report here, and the event source is compared with each button
                // to tell them apart. Fetching the filter button calls buildEditor, which also
                // rebuilds the filter list for the current row.
                GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) items.get(getCurrentRow());
                if (ae.getSource() == filterCell.buildEditor(item.getFilter(), item.getListIndex(), item).getButton())
                {
                    filterCell.editItem(item);
                }

                if (ae.getSource() == preambleCell.getEditor().getButton())
                {
                    // The updater dialog works on the provider for the row's view type; only a
                    // confirmed dialog stores its updaters on the row.
                    DefaultFieldListProvider provider = sandbox.getFieldListProvider(item.definition.getType());
                    FieldUpdaterDlg dlg = new FieldUpdaterDlg(sandbox, item.getUpdaters(), provider);
                    dlg.show();
                    if (dlg.isConfirmed())
                    {
                        item.setUpdaters(dlg.updaters);
                    }
                }

                // The grid is refreshed after either button, including after a cancelled dialog.
                refresh();
            }

            // ------------------- Grid model implementation -----------------------------------------------
            /**
             * Returns header value for specified column.
             */
            public Object getColumnHeaderValue (int column)
            {
                // A column outside 0 to 4 gets an empty header instead of an array index error.
                if ((column < 0) || (column >= getNumColumns()))
                    return "";
                return getFieldData() [column].text;
            }

            /**
             * Get help information for the selected column header.
             */
            public HelpInfo getColumnHeaderHelpInfo(int column)
            {
                if ((column < 0) || (column >= getNumColumns()))
                    return null;
                return new HelpInfo(getFieldData() [column]);
            }

            /**
             * Returns number of columns.
             */
            public int getNumColumns()
            {
                // Must match the length of columnHeaders.
                return 5;
            }
            /**
             * Returns the number of rows in the model.
             *
             * @return The number of rows in the model.
             */
            public int getNumRows()
            {
                return (items == null ? 0 : items.size());
            }

            /**
             * Returns the value for the specified row header.
             *
             * @param  row  Row to return value for.
             *
             * @return The value for the specified row header, may be null.
             */
            public Object getRowHeaderValue(int row)
            {
                return null;
            }

            /**
             * Returns whether the specified cell can be edited.
             *
             * @param  row  Row of the cell.
             * @param  col  Col of the cell.
             *
             * @return True if the cell is editable.
             */
            public boolean isCellEditable(int row, int col)
            {
                // Every column of an existing row is editable unless the dialog is read-only; row
                // indices outside the list are not.
                if (!isReadOnly() && row < items.size() && row > -1) switch (col)
                {
                    case 0: case 1: case 2: case 3: case 4: return true;
                }
                return false;
            }

            /**
             * Returns value for the specified cell.
             *
             * @param  row  Row to return value for.
             * @param  col  Col to return value for.
             *
             * @return The value for the specified cell, may be null.
             */
            public Object getCellValue(int row, int col)
            {
                if (row < items.size() && row > -1)
                {
                    GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) items.get(row);
                    switch (col)
                    {
                        case 0: return viewCell.getValue(item);
                        // The shared actionCell is set to this row's mode before its value is
                        // read, so the text returned is always the one for this row.
                        case 1: actionCell.setIndex(item.mode); return actionCell.getValue();
                        case 2: return filterCell.getValue(item);
                        case 3: return intervalCell.getValue(item);
                        case 4: return preambleCell.getValue(item);
                    }
                }

                return null;
            }

            /**
             * Builds a new ViewDefItem object and returns it.
             */
            public GenerateView.ViewDefItem buildItem()
            {
                // Returns a row for the first compatible view in the current sandbox, or null when
                // no view is compatible with params.typeId.
                for (ViewDefinition viewDef : (Iterable<ViewDefinition>) Util.getCurrentSandbox().getViewDefinitions())
                {
                    if (isCompatibleType(viewDef.getType()))
                        return new GenerateView.ViewDefItem(viewDef);
                }
                return null;
            }

            /**
             * Sets value for specified cell.
             */
            public boolean setCellValue(Object value, int row, int col)
            {
                if (row < items.size() && row > -1)
                {
                    GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) items.get(row);

                    // Columns 0 and 1 update the item and then reach the final return false.
                    // Columns 2 and 3 return their cell's result. Column 4 is not set here,
                    // because its value follows the updater dialog.
                    switch (col)
                    {
                        case 0: viewCell.setValue(item, value); break;
                        // The action column stores the cell's one-based index as the item's mode.
                        case 1: actionCell.setValue(value); item.mode = actionCell.getIndex(); break;
                        case 2: return filterCell.setValue(item, value);
                        case 3: return intervalCell.setValue(item, value);
                    }
                }
                return false;
            }

            /**
             * The cells hold choices (view, action, filter, interval), so there is nothing to
             * clear: the cell keeps its value.
             */
            public boolean clear(int row, int col)
            {
                return false;
            }

            /**
             * Returns the cell editor for the specified cell.
             *
             * @param  row     Row of the cell.
             * @param  col     Col of the cell.
             * @param  value   Value of the cell.
             *
             * @return The cell editor.
             */
            public GridCellEditor getCellEditor(int row, int col, Object value)
            {
                // Remembers the row, then returns a freshly filled editor for the columns that
                // depend on the row: the view list for the dialog's type and the filter list for
                // the row's list index.
                this.row = row;
                if (row < items.size() && row > -1)
                {
                    GenerateView.ViewDefItem item = (GenerateView.ViewDefItem) items.get(row);
                    switch (col)
                    {
                        case 0: return viewCell.buildViewEditor(item.definition, params.typeId);
                        case 1: return actionCell.getEditor();
                        case 2: return filterCell.buildEditor(item.getFilter(), item.getListIndex(), item);
                        case 3: return intervalCell.getEditor();
                        case 4: return preambleCell.getEditor();
                    }
                }
                return super.getCellEditor(row, col, value);
            }

            /**
             * Returns cell renderer for given cell.
             *
             * @param  row        Row to return value for.
             * @param  col        Col to return value for.
             * @param  component  Component needing rendering.
             *
             * @return The cell renderer.
             */
            public GridCellRenderer getCellRenderer(int row, int col, Object component)
            {
                // Renderers do not depend on the row; each column uses its own cell's renderer.
                switch (col)
                {
                    case 0: return viewCell.getRenderer();
                    case 1: return actionCell.getRenderer();
                    case 2: return filterCell.getRenderer();
                    case 3: return intervalCell.getRenderer();
                    case 4: return preambleCell.getRenderer();
                }
                return super.getCellRenderer(row, col, component);
            }
        }
    }
}
