/*
 * Modal dialog for viewing and editing the time-distributed values of one user field in a two-row
 * grid. On open it stores a clone of the field's current data and loads the field's view Options
 * (date window, time scale, label pattern, cost format name) from the sandbox preferences. If no
 * Options are stored it builds defaults. The grid edits the live data through the same provider,
 * and the slide and options sub-dialogs change that data or the shared Options before the grid
 * model is refreshed. OK writes the edited data and stores the Options; any other close puts the
 * cloned snapshot back into the field.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldFormatProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserDistrCostData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewBasedDistrField;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.DateLabelPattern;
import com.selsaza.psnext.framework.DatePatternProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeIntervalFormat;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Dialog for viewing and editing the distributed values of a user field.
 */
public class UserDistrDataEditDialog extends ExtJDialog
    implements ExtActionListener, FocusOwnerProvider
{
    /**
     * Shared by the outer dialog and every nested dialog for button texts, titles, tooltips and
     * messages.
     */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.UserDistrDataEditDialog");

    public Sandbox sandbox;

    private FieldDataProvider dataProvider;
    private UserField userField;
    /**
     * Snapshot of the field's data taken when the dialog opens, cloned so grid edits to the live
     * data leave it untouched; the window listener writes it back when the dialog closes
     * unconfirmed, and the OK path swaps it in briefly before storing.
     */
    private UserData userData;
    /**
     * Decides whether cost formats are resolved for the grid and whether the options dialog shows
     * its cost panel.
     */
    private boolean costData = false;

    private DistrGrid distrGrid;
    /**
     * The one Options instance read by the grid model, mutated by the zoom buttons and the options
     * dialog, and stored for the field on OK.
     */
    public Options options = null;

    /**
     * Set only on a successful OK; windowClosed reads it to decide whether the snapshot is
     * restored.
     */
    private boolean confirmed;

    private boolean editable;

    private ExtJToolBar toolBar = new ExtJToolBar();
    private ExtJButton zoomInButton = new ExtJButton();
    private ExtJButton zoomOutButton = new ExtJButton();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton optionsButton = new ExtJButton();
    private ExtJButton slideButton = new ExtJButton();

    public UserDistrDataEditDialog(Sandbox sandbox, FieldDataProvider provider, UserField field,
            boolean editable)
    {
        // Modal child of the client main frame; bundle key "DistrFldDlg" supplies its resources.
        super(Client.getMainFrame(), bundle, "DistrFldDlg", true);
        this.sandbox = sandbox;
        dataProvider = provider;
        userField = field;
        this.editable = editable;
        confirmed = false;
        // With a null provider there is no data to clone, so userData stays null and the cost
        // check below falls back to the field type.
        UserData editingData = provider == null ? null : field.getUserData(provider);
        userData = editingData == null ? null : (UserData)editingData.clone();
        // When data exists its class decides cost mode; without data a field type of 8 is treated
        // as cost data.
        costData = (userData != null) ? (userData instanceof UserDistrCostData)
            : (field.getFieldType() == 8);
        // Marks the live view-based data as being edited; the OK path clears this flag again on
        // the edited value before storing it.
        if(editingData instanceof ViewBasedDistrField.ViewDistrFieldDataSlotList)
            ((ViewBasedDistrField.ViewDistrFieldDataSlotList)editingData).setEditing(true);
        // Options are looked up per field in the preferences' option map; the same object is put
        // back under the field on OK.
        options = sandbox.getPreferences().getDistrOptionMap().getOptions(field);
        if(options == null)
        {
            long start = sandbox.getCurrentTime();
            TimeScale scale = TimeScale.day;
            // 30 days in milliseconds: 30 * 24 * 3600 = 2,592,000 as an int, and the 1000L factor
            // makes the product long, giving 2,592,000,000, which would overflow an int.
            long end = start + 30 * 24 * 3600 * 1000L;
            if(field instanceof ViewBasedDistrField)
            {
                ViewBasedDistrField vf = (ViewBasedDistrField)field;
                if(vf.getTimeScale() != null)
                {
                    scale = vf.getTimeScale();
                    // A day scale keeps the default 30-day window; any other scale from a
                    // view-based field gets a window aligned to its own intervals.
                    if(scale.getKind() != TimeScale.day.getKind())
                    {
                        // start at the interval containing today and span 12 intervals of the field's scale
                        PlainDate date = new PlainDate(sandbox.getCalendar(), start);
                        scale.floor(date);
                        start = date.getMillis();    // floor to beginning of the current interval
                        for(int step = 0; step < 12; step++)
                            scale.ceil(date);    // advance one interval
                        end = date.getMillis();
                    }
                }
            }
            // Defaults are not put into the option map here; they are stored only when the user
            // confirms with OK.
            options = new Options(start, end, scale);
        }

        // Built after options is set, because the model's constructor calls refresh, which reads
        // options for its slot, scale and labels.
        distrGrid = new DistrGrid(sandbox, provider, field);
        try
        {
            // Layout failures are reported rather than thrown, so the dialog is still constructed
            // and listeners are still attached.
            buildLayout();
            pack();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportWithContext(e, "Initialization error in UserDistrDataEditDialog");
        }

        // Runs after buildLayout, which enabled the slide button from editable alone; this narrows
        // that to data that actually has slots.
        getFieldData();

        okButton.addActionListener(this);
        closeButton.addActionListener(this);
        helpButton.addActionListener(this);
        zoomInButton.addActionListener(this);
        zoomOutButton.addActionListener(this);
        optionsButton.addActionListener(this);
        slideButton.addActionListener(this);

        // Restoring on windowClosed covers both the Cancel/Close button and closing the window
        // frame, since both end in dispose.
        addWindowListener(new MyWindowListener());
    }

    /**
     * Re-reads the field's live data and enables sliding only when the dialog is editable and the
     * slot list has a first slot, so SlideDialog always gets a list with a start; the grid calls
     * it again after every data change.
     */
    public void getFieldData()
    {
        SlotLinkedList slots = (SlotLinkedList)userField.getUserData(dataProvider);
        slideButton.setEnabled(editable && slots != null && slots.first() != null);
    }

    /**
     * Lays out toolbar, grid and button row top to bottom; in read-only mode there is no OK
     * button, the cancel button reads Close, and slide, options and the grid are disabled.
     */
    private void buildLayout() throws Exception
    {
        getContentPane().setLayout(new ExtGridBagLayout());
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        if(editable)
            closeButton.setBundleText(bundle, "CancelBtn");
        else closeButton.setBundleText(bundle, "CloseBtn");
        helpButton.setBundleText(bundle, "HelpBtn");
        okButton.setBundleText(bundle, "OKBtn");
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        // Options and slide actions keep focus so the grid's focus is kept when they are clicked.
        ExtAction action = new ExtAction(bundle, "OptionsBtn", "OptionsBtn_Tip", null);
        action.setKeepFocus(true);
        action.setPrimaryText("tbactionDistributedOptions");
        optionsButton.installAction(action);
        action = new ExtAction(bundle, "SlideBtn", "SlideBtn_Tip", null);
        action.setKeepFocus(true);
        action.setPrimaryText("tbactionDistributedSlide");
        slideButton.installAction(action);
        // Zoom actions have empty text and show only an icon with a tooltip.
        action = new ExtAction(bundle, "", "ZoomIn_Tip", ImageUtil.loadMenuIcon("zoomin.png"));
        action.setPrimaryText("tbactionDistributedZoomIn");
        zoomInButton.installAction(action);
        action = new ExtAction(bundle, "", "ZoomOut_Tip", ImageUtil.loadMenuIcon("zoomout.png"));
        action.setPrimaryText("tbactionDistributedZoomOut");
        zoomOutButton.installAction(action);
        if(editable)
            buttonPanel.add(okButton, null);
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
        toolBar.add(zoomInButton);
        toolBar.add(zoomOutButton);
        toolBar.addSeparator();
        toolBar.add(slideButton);
        toolBar.add(optionsButton);
        slideButton.setEnabled(editable);
        optionsButton.setEnabled(editable);
        getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        getContentPane().add(distrGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 6, 6), 0, 0));
        distrGrid.setEnabled(editable);
    }

    /**
     * Focus is requested before super.show because a modal show blocks until the dialog closes.
     */
    @Override
    public void show()
    {
        distrGrid.requestFocus();
        super.show();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Every button routes here and is told apart by event source; sub-dialogs are modal, so
        // code after their show runs once they close.
        if(e.getSource() == okButton)
        {
            // If the grid cannot commit its current cell edit, the dialog stays open and nothing
            // is stored.
            if(distrGrid.commitEditing())
            {
                confirmed = true;
                // For undoable providers and view-based fields the edited value is written again
                // through storeUserData with the original in place, so that store replaces the
                // pre-edit value rather than data that already holds the edits.
                if(dataProvider.isUndoable() || userField instanceof ViewBasedDistrField)
                {
                    // put the original value back, then store the edited one again
                    UserData oldValue = userField.getUserData(dataProvider);
                    userField.setUserData(dataProvider, userData);
                    // The guard is lowered only for the storeUserData call and raised straight
                    // after, keeping the decrement and increment paired.
                    ExtUndoManager.decrementGuard();
                    if(oldValue instanceof ViewBasedDistrField.ViewDistrFieldDataSlotList)
                        ((ViewBasedDistrField.ViewDistrFieldDataSlotList)oldValue).setEditing(false);
                    userField.storeUserData(dataProvider, oldValue);
                    ExtUndoManager.incrementGuard();
                }
                // Options are stored only on OK; because windowClosed sees confirmed as true, the
                // snapshot is not restored after this dispose.
                sandbox.getPreferences().getDistrOptionMap().putOptions(userField, options);
                dispose();
            }
        }
        else if(e.getSource() == closeButton)
            dispose();
        else if(e.getSource() == helpButton)
            openHelp("dlgDistributedUserDataEdit");
        else if(e.getSource() == zoomInButton)
        {
            ((DistrDataModel)distrGrid.getDataModel()).zoomIn();
            // After zooming, the label pattern is reset to the default for whatever scale options
            // now holds, since a pattern chosen for another scale may not fit it.
            options.labelPattern = DateLabelPattern.getDefaultPattern(options.timeScale);
            distrGrid.repaint();
        }
        else if(e.getSource() == zoomOutButton)
        {
            ((DistrDataModel)distrGrid.getDataModel()).zoomOut();
            options.labelPattern = DateLabelPattern.getDefaultPattern(options.timeScale);
            distrGrid.repaint();
        }
        else if(e.getSource() == slideButton)
        {
            // The slide dialog shifts the live slot list in place; the model is refreshed
            // afterwards so the grid shows the moved values, and a later cancel still restores the
            // snapshot.
            new SlideDialog(sandbox, (SlotLinkedList)userField.getUserData(dataProvider)).show();
            ((DistrDataModel)distrGrid.getDataModel()).refresh();
            distrGrid.repaint();
        }
        else if(e.getSource() == optionsButton)
        {
            // The options dialog edits the shared Options object directly; refresh reapplies its
            // window, scale, pattern and cost format to the grid.
            new OptionsDialog(sandbox, options).show();
            ((DistrDataModel)distrGrid.getDataModel()).refresh();
            distrGrid.repaint();
        }
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    /**
     * Puts the snapshot back into the field whenever the dialog closes without a confirmed OK,
     * undoing grid edits and slides on the live data.
     */
    class MyWindowListener extends WindowAdapter
    {
        public MyWindowListener()
        {
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            if(!isDialogConfirmed(UserDistrDataEditDialog.this))
                getUserField(UserDistrDataEditDialog.this).setUserData(
                    getDataProvider(UserDistrDataEditDialog.this), getUserData(UserDistrDataEditDialog.this));
        }
    }

    /**
     * Focus and container hooks for the action framework: the dialog itself is returned as focus
     * owner and focus component, there is no container, and enabling actions is a no-op.
     */
    @Override
    public Component getFocusOwner()
    {
        return this;
    }

    @Override
    public Component getFocusComponent()
    {
        return this;
    }

    @Override
    public Container getContainer()
    {
        return null;
    }

    @Override
    public void applyEnabled(ExtAction action)
    {
    }

    /**
     * Static accessors for the dialog's private state, used by the nested classes and the window
     * listener with the outer instance passed in.
     */
    public static boolean isDialogConfirmed(UserDistrDataEditDialog dialog)
    {
        return dialog.confirmed;
    }

    public static FieldDataProvider getDataProvider(UserDistrDataEditDialog dialog)
    {
        return dialog.dataProvider;
    }

    public static UserData getUserData(UserDistrDataEditDialog dialog)
    {
        return dialog.userData;
    }

    public static UserField getUserField(UserDistrDataEditDialog dialog)
    {
        return dialog.userField;
    }

    public static boolean isCostData(UserDistrDataEditDialog dialog)
    {
        return dialog.costData;
    }

    /**
     * Grid model with two rows over one provider and one user field: row 0 holds the editable
     * per-interval values and row 1 is read-only with each slot widened back to time 0. Column
     * slots come from options through configure, and for cost data a resolved cost format
     * overrides the field's default.
     */
    class DistrDataModel extends FieldGridDistrDataModel implements DateRangeProvider, FieldFormatProvider, FieldContext
    {
        private FieldDataProvider provider;
        private UserField userField;

        /**
         * Null unless updateFormat resolved a cost format; while null, getContext and formatFor
         * fall back to the normal context and the field's default format.
         */
        private FieldFormat format;

        public DistrDataModel(Sandbox sandbox, FieldDataProvider provider, UserField userField)
        {
            super(sandbox);
            this.provider = provider;
            this.userField = userField;
            // refresh is called at the end of construction, so the outer options must already be
            // set when this model is built.
            setDisplayMode(0);
            refresh();
        }

        @Override
        public FieldContext getContext()
        {
            // When a specific cost format has been resolved, this model acts as its own field
            // context so that formatFor below supplies that format for every cell.
            if(format != null)
                return this;
            return super.getContext();
        }

        /**
         * Cells of any field get the resolved cost format when one exists, otherwise the field's
         * own default format.
         */
        @Override
        public FieldFormat formatFor(FieldSandbox sandbox, Field field, FieldDataProvider prov)
        {
            if(format != null)
                return format;
            return field.getDefaultFormat();
        }

        /**
         * Each refresh reloads the base model, recomputes the cost format against the current data
         * and options, then reconfigures with this model as range source and options as scale
         * owner and pattern provider.
         */
        @Override
        public void refresh()
        {
            super.refresh();

            updateFormat();

            configure(this, options, options, null);
        }

        /**
         * For cost data whose effective currency code is "I", every cell write builds a candidate
         * format from the stored data's currency and reruns updateFormat when that differs from
         * the cached one, so the display format follows the data.
         */
        @Override
        public void onCellPut(int rowNum, int rowType, FieldDataProvider prov, Field field, boolean reset)
        {
            if(isCostData(UserDistrDataEditDialog.this))
            {
                String currCode = null;
                // A cost format name chosen in the options takes priority over the currency code
                // of the field's default format.
                if(options.costFormatName != null && !options.costFormatName.isEmpty())
                    currCode = options.costFormatName;
                else if(userField != null && userField.getDefaultFormat() instanceof FieldCostData.costFormat)
                    currCode = ((FieldCostData.costFormat)userField.getDefaultFormat()).currencyCode;
                if("I".equals(currCode))
                {
                    UserDistrCostData userData = (UserDistrCostData)(prov == null ? null :
                        getUserField(UserDistrDataEditDialog.this).getUserData(prov));
                    // The cast and the getCurrency call expect a non-null provider and cost data
                    // in the field.
                    String oldCode = userData.getCurrency();
                    FieldFormat baseFormat;
                    if(oldCode == null || oldCode.isEmpty())
                        baseFormat = sandbox.getBaseCostFormat();
                    else baseFormat = sandbox.findCostFormat(currCode, null);

                    if(baseFormat != format)
                        updateFormat();
                }
            }
        }

        /**
         * Recomputes the cached cost format. The code is taken from the field's default cost
         * format, overridden by options.costFormatName when that is set. For "I" the format comes
         * from the data: with no data the field's storage code selects it, with data the data's
         * currency does. Any other code set in options is looked up by name. With neither, format
         * stays null and the field default applies.
         */
        private void updateFormat()
        {
            if(isCostData(UserDistrDataEditDialog.this))
            {
                // Cleared first so a code that no longer resolves leaves no stale format behind.
                format = null;
                String userCode = null;
                String userCurrCode = null;
                FieldCostData.costFormat userCostFormat = null;
                if(userField != null && userField.getDefaultFormat() instanceof FieldCostData.costFormat)
                {
                    userCostFormat = (FieldCostData.costFormat)userField.getDefaultFormat();
                    userCode = userCostFormat.currencyCode;
                    userCurrCode = userCostFormat.storageCode;
                }
                boolean userSpecified = false;
                if(options.costFormatName != null && !options.costFormatName.isEmpty())
                {
                    userCode = options.costFormatName;
                    userSpecified = true;
                }
                if("I".equals(userCode))
                {
                    UserData data = provider == null ? null : getUserField(UserDistrDataEditDialog.this).getUserData(provider);
                    // Empty data: a null storage code gives the sandbox base format, "K" gives the
                    // field's own format (or the sandbox default if there is none), and any other
                    // storage code is looked up, falling back to the base format.
                    if(data == null || data.isEmpty())
                    {
                        if(userCurrCode == null)
                            format = sandbox.getBaseCostFormat();
                        else if("K".equals(userCurrCode))
                        {
                            format = userCostFormat;
                            if(format == null)
                                format = sandbox.getDefaultCostFormat();
                        }
                        else
                        {
                            format = sandbox.findCostFormat(userCurrCode, null);
                            if(format == null)
                                format = sandbox.getBaseCostFormat();
                        }
                    }
                    else
                    {
                        // Data already present: its own currency code picks the format, and an
                        // empty code gives the base format.
                        String currCode = ((UserDistrCostData)data).getCurrency();
                        if(currCode == null || currCode.isEmpty())
                            format = sandbox.getBaseCostFormat();
                        else format = sandbox.findCostFormat(currCode, null);
                    }
                }
                else if(userSpecified)
                    format = sandbox.findCostFormat(userCode, null);

                // enforce storage and input codes
                if(format instanceof FieldCostData.costFormat)
                    if(((FieldCostData.costFormat)format).storageCode != userCurrCode)
                    {
                        // The resolved format is cloned before its codes are set, so the format
                        // object held by the sandbox is not modified; input codes come from the
                        // field's format, or are null when it has none.
                        FieldCostData.costFormat codes = (FieldCostData.costFormat)format.clone();
                        codes.storageCode = userCurrCode;
                        codes.inputCodes = userCostFormat != null ? userCostFormat.inputCodes : null;
                        format = codes;
                    }
            }
        }

        @Override
        public FieldFormat getCellFormat(int row, int type, Field field, FieldDataProvider prov)
        {
            // Cell formats use the same rule as formatFor.
            return formatFor(sandbox, field, prov);
        }

        @Override
        public Slot getSlot()
        {
            // Cloned so flooring the start does not change options.slot; the start moves back to
            // the beginning of the time-scale interval containing it, so the first column covers a
            // whole interval.
            Slot slot = (Slot)options.getSlot().clone();
            slot.setStart(options.getTimeScale().floorTime(sandbox.getCalendar(), slot.getStart()));
            return slot;
        }

        @Override
        public Object getColumnHeaderValue(int col)
        {
            // Headers use row 0's slot through super.getSlot, so they show each column's own
            // interval, formatted with the options' scale and label pattern.
            Slot slot = super.getSlot(0, col);
            return options.timeScale.formatLabel(sandbox.getCalendar(), slot.getStart(), slot.getEnd(),
                options.labelPattern);
        }

        @Override
        public Field getField(int row, int type, FieldDataProvider prov)
        {
            // Negative rows get no field; both data rows show the same user field.
            return row < 0 ? null : userField;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Only row 0 is editable; row 1 and negative columns are read-only.
            return row == 0 && col >= 0;
        }

        @Override
        public int getNumRows()
        {
            return 2;
        }

        /**
         * Every cell uses the dialog's provider; setProvider is a deliberate no-op because cells
         * cannot change provider.
         */
        @Override
        public FieldDataProvider getProvider(int row, int col, boolean create)
        {
            return provider;
        }

        @Override
        public void setProvider(int row, int col, FieldDataProvider newValue)
        {
            // ignore
        }

        @Override
        public Slot getSlot(int row, int col)
        {
            // Row 1 cells span from time 0 to the column's end, unlike row 0, which covers only
            // the column's interval.
            Slot slot = super.getSlot(row, col);
            if(slot != null && row == 1)
                slot.setStart(0);
            return slot;
        }
    }

    /**
     * Grid showing the model with three rows and eight columns visible; it listens to its own data
     * events to repaint and update the slide button.
     */
    class DistrGrid extends Grid implements GridDataListener
    {
        public DistrGrid(Sandbox sandbox, FieldDataProvider provider, UserField field)
        {
            super(new DistrDataModel(sandbox, provider, field), null,
                new FieldGridDistrColumnModel(true), true, false);
            setVisibleRowCount(3);
            setVisibleColumnCount(8);
            addGridDataListener((GridDataListener)this);
        }

        /**
         * Callback method for the GridDataListener interface.
         */
        @Override
        public void onDataChanged(GridDataEvent event)
        {
            repaint();
            getFieldData();
        }
    }

    /**
     * Persistent map from field to its distributed-view Options, kept in the sandbox preferences
     * and written through Externalizable.
     */
    public static class OptionMap implements Externalizable
    {
        public static final long serialVersionUID = 2223656599998766566L;

        /**
         * Keys are Field objects; the map is raw, so getOptions casts its result.
         */
        private HashMap optionsByField = new HashMap();

        public OptionMap()
        {
        }

        public void putOptions(Field field, Options options)
        {
            // A second put for the same field replaces its earlier Options.
            optionsByField.put(field, options);
        }

        public Options getOptions(Field field)
        {
            // Null when no Options were stored for the field, which makes the dialog build
            // defaults.
            return (Options)optionsByField.get(field);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // A version int is written before the map; readExternal reads and ignores it.
            out.writeInt(0);    // version
            out.writeObject(optionsByField);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            in.readInt();   // version
            optionsByField = (HashMap)in.readObject();
        }

        /**
         * Rebinds stored entries to the given sandbox. Keys are copied to an array first so
         * entries can be removed or re-keyed during the loop. A key that no longer resolves to a
         * user field is dropped. One that resolves to a different object is re-keyed under it if
         * it validates. One that resolves to itself stays only if it validates and its options
         * bind. The method returns true in every case.
         */
        public boolean pruneInvalid(Sandbox sandbox)
        {
            Object[] keys = optionsByField.keySet().toArray();
            for(int i = 0; i < keys.length; i++)
            {
                Field field = (Field)keys[i];
                Field resolved = (Field)field.resolveSelf(sandbox);
                if(resolved instanceof UserField)
                {
                    Options options = (Options)optionsByField.get(field);
                    if(resolved != field)
                    {
                        optionsByField.remove(field);
                        // The entry is re-added under the resolved field only when that field
                        // validates and the options bind; the new key is not in the copied array,
                        // so it is not visited again.
                        if(resolved.validateWith((FieldSandbox)sandbox, (HashSet)null) && options.bindToSandbox(sandbox))
                            optionsByField.put(resolved, options);
                    }
                    else
                    {
                        if(!field.validateWith((FieldSandbox)sandbox, (HashSet)null))
                            optionsByField.remove(field); // no longer valid
                        else if(!options.bindToSandbox(sandbox))
                            optionsByField.remove(field); // not valid for this sandbox
                    }
                }
                else optionsByField.remove(field);
            }
            return true;
        }
    }

    /**
     * Per-field view settings: date window, time scale, column label pattern and optional cost
     * format name. Fields are public and changed in place by the zoom handlers and the options
     * dialog.
     */
    public static class Options implements TimeScaleOwner, DatePatternProvider, Externalizable
    {
        public static final long serialVersionUID = 7787876756655555685L;

        public Slot slot;
        public TimeScale timeScale;
        public DateLabelPattern labelPattern;
        public String costFormatName;

        /** Constructs an empty instance; required for externalization. */
        public Options()
        {
            // Day scale with an empty slot at 0; readExternal overwrites every field it reads.
            this(0, 0, TimeScale.day);
        }

        public Options(long start, long end, TimeScale scale)
        {
            // The slot starts unfloored; the model floors it to the time scale each time it is
            // read.
            slot = new Slot(start, end);
            timeScale = scale;
            labelPattern = DateLabelPattern.getDefaultPattern(scale);
        }

        public Slot getSlot()
        {
            return slot;
        }

        @Override
        public void setTimeScale(TimeScale scale)
        {
            timeScale = scale;
        }

        @Override
        public TimeScale getTimeScale()
        {
            return timeScale;
        }

        @Override
        public DateLabelPattern getDatePattern()
        {
            return labelPattern;
        }

        /**
         * Version 2 layout: slot, a detached form of the time scale from toDummy, label pattern,
         * then cost format name, which may be null.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeInt(2);    // version
            out.writeObject(slot);
            out.writeObject(timeScale.toDummy());
            out.writeObject(labelPattern);
            out.writeObject(costFormatName);
        }

        /**
         * Reads all three layouts: version 0 stored the pattern as a string, version 1 stored a
         * pattern object with no cost name, and version 2 adds the cost name. The time scale read
         * here is the detached form until bindToSandbox resolves it.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            int ver = in.readInt();   // version
            slot = (Slot)in.readObject();
            timeScale = (TimeScale)in.readObject();
            if(ver < 1)
            {
                // version 0 stored the pattern as a string
                String fmt = (String)in.readObject();
                labelPattern = DateLabelPattern.findPattern(timeScale, fmt, true);
            }
            else
            {
                labelPattern = (DateLabelPattern)in.readObject();
                // cost format name present from version 2
                if(ver > 1)
                    costFormatName = (String)in.readObject();
            }
        }

        /**
         * Binds the time scale to the given sandbox.
         */
        public boolean bindToSandbox(Sandbox s)
        {
            // Replaces the stored scale with the one resolved in the sandbox; in the code shown
            // binding never fails, so this always returns true.
            timeScale = timeScale.resolve(s);
            return true;
        }
    }

    /**
     * Modal dialog editing the shared Options in place: start and finish dates, time scale and
     * label pattern, and for cost data a cost format choice. Nothing in options changes until OK
     * passes date validation.
     */
    public class OptionsDialog extends ExtJDialog implements ActionListener
    {
        private Sandbox sandbox;

        private Options options;
        private JPanel mainPanel = new JPanel();
        private ExtJButton spanButton = new ExtJButton();
        private ExtJTitledPanel dateRangeBox = new ExtJTitledPanel();
        private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
        private ExtJTitledPanel timeScaleBox = new ExtJTitledPanel();
        private ExtJTitledPanel costBox = new ExtJTitledPanel();
        private ExtJLabel finishLabel = new ExtJLabel();
        private ExtGridBagLayout dateRangeLayout = new ExtGridBagLayout();
        private ExtJLabel startLabel = new ExtJLabel();
        private ExtGridBagLayout timeScaleLayout = new ExtGridBagLayout();
        private ExtJTextField startField = new ExtJTextField();
        private ExtJTextField finishField = new ExtJTextField();
        private ExtJButton startDotsButton = new ExtJButton();
        private ExtJButton finishDotsButton = new ExtJButton();
        private JPanel buttonPanel = new JPanel();
        private GridLayout buttonLayout = new GridLayout();
        private ExtJButton okButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();
        private TimeIntervalFormat intervalFormat;
        private ExtJLabel intervalLabel = new ExtJLabel();
        private ExtJLabel formatLabel = new ExtJLabel();
        private ExtJLabel costFormatLabel = new ExtJLabel();
        public ExtJComboBox costFormatCombo = new ExtJComboBox() ;

        public OptionsDialog(Sandbox s, Options opts)
        {
            super(Client.getMainFrame(), bundle, "OptionsDlg", true);
            this.sandbox = s;
            this.options = opts;

            // Created before the layout because buildOptionsLayout places its scale and pattern
            // combos.
            intervalFormat = new TimeIntervalFormat(s, opts.timeScale, opts.labelPattern, false);

            try
            {
                buildOptionsLayout();
            }
            catch (Exception e)
            {
                ErrorProcessing.reportWithContext(e, "Initialization error in UserDistrDataEditDialog$OptionsDialog");
            }

            // Date fields are filled after the layout so they show the current window in the
            // sandbox calendar format.
            startField.setText(FieldDateData.formatDate(s.getCalendar(), opts.slot.getStart()));
            finishField.setText(FieldDateData.formatDate(s.getCalendar(), opts.slot.getEnd()));

            // Preselects the entry whose currency code matches the stored name. The scan starts at
            // index 1 to skip the wrapper entry at the head; if nothing matches, the selection
            // DefaultComboBoxModel made when the first element was added stays.
            if(costBox.isVisible() && opts.costFormatName != null && !opts.costFormatName.isEmpty())
            {
                DefaultComboBoxModel model = (DefaultComboBoxModel)costFormatCombo.getModel();
                for(int i = 1; i < model.getSize(); i++)
                {
                    Object obj = model.getElementAt(i);
                    if(obj instanceof FieldCostData.costFormat &&
                            opts.costFormatName.equals(((FieldCostData.costFormat)obj).currencyCode))
                    {
                        model.setSelectedItem(obj);
                        break;
                    }
                }
            }

            pack();

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
            startDotsButton.addActionListener(this);
            finishDotsButton.addActionListener(this);
            spanButton.addActionListener(this);
        }

        private void buildOptionsLayout() throws Exception
        {
            startField.setName("tfRangeStart");
            finishField.setName("tfRangeFinish");
            costFormatCombo.setName("cbCostFormat");
            startDotsButton.setNameFromBundle(bundle, "bRangeStartDots");
            finishDotsButton.setNameFromBundle(bundle, "bRangeFinishDots");
            mainPanel.setLayout(mainLayout);
            spanButton.setBundleText(bundle, "SpanBtn");
            finishLabel.setBundleText(bundle, "FinishLbl");
            finishLabel.setLabelFor(finishField);
            dateRangeBox.setLayout(dateRangeLayout);
            startLabel.setBundleText(bundle, "StartLbl");
            startLabel.setLabelFor(startField);
            timeScaleBox.setLayout(timeScaleLayout);
            startDotsButton.setMargin(new Insets(0, 0, 0, 0));
            startDotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            finishDotsButton.setMargin(new Insets(0, 0, 0, 0));
            finishDotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            dateRangeBox.setCompoundTitle(bundle, "DateRangeBox");
            timeScaleBox.setCompoundTitle(bundle, "TimeScaleBox");
            buttonPanel.setLayout(buttonLayout);
            buttonLayout.setColumns(2);
            buttonLayout.setHgap(12);
            okButton.setBundleText(bundle, "OKBtn");
            cancelButton.setBundleText(bundle, "CancelBtn");
            helpButton.setBundleText(bundle, "HelpBtn");
            intervalLabel.setBundleText(bundle, "IntervalLbl");
            intervalLabel.setLabelFor(intervalFormat.scaleCombo);
            formatLabel.setBundleText(bundle, "FormatLbl");
            formatLabel.setLabelFor(intervalFormat.patternCombo);
            getContentPane().add(mainPanel);
            mainPanel.add(dateRangeBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
            dateRangeBox.add(startLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            dateRangeBox.add(finishLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            dateRangeBox.add(startField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 0), 0, 0));
            dateRangeBox.add(finishField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 0), 0, 0));
            dateRangeBox.add(startDotsButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 0, 6, 6), 0, 0));
            dateRangeBox.add(finishDotsButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 0, 6, 6), 0, 0));
            dateRangeBox.add(spanButton, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 0, 6, 6), 0, 0));
            mainPanel.add(timeScaleBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
            timeScaleBox.add(formatLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            timeScaleBox.add(intervalFormat.patternCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 6), 0, 0));
            timeScaleBox.add(intervalLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            timeScaleBox.add(intervalFormat.scaleCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 6), 0, 0));

            // The cost panel is added only for cost data; otherwise it is hidden, and both the
            // constructor and OK check its visibility before touching the combo.
            if(isCostData(UserDistrDataEditDialog.this))
            {
                mainPanel.add(costBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 6), 0, 0));
                costBox.setLayout(new ExtGridBagLayout());
                costBox.setCompoundTitle(bundle, "costBoxTitle");
                costFormatLabel.setBundleText(bundle, "costFormatLbl");
                costFormatLabel.setLabelFor(costFormatCombo);

                FieldFormat userFormat = getUserField(UserDistrDataEditDialog.this).getDefaultFormat();
                FieldCostData.costFormat userCostFormat = (FieldCostData.costFormat)userFormat;
                LinkedNodeList list;
                FieldCostData.costFormat format;
                // With input codes the choices are limited to them: the field's own format stands
                // for its currency code, and codes the sandbox cannot resolve are skipped. For
                // input codes {A, B} and currency A the list becomes [field format, format of B].
                if(userFormat instanceof FieldCostData.costFormat && ((FieldCostData.costFormat)userFormat).inputCodes != null)
                {
                    boolean found = false;
                    list = new LinkedNodeList();

                    for(int i = 0; i < userCostFormat.inputCodes.length; i++)
                    {
                        if(userCostFormat.inputCodes[i].equals(userCostFormat.currencyCode))
                        {
                            found = true;
                            list.add(userCostFormat);
                        }
                        else
                        {
                            format = sandbox.findCostFormat(userCostFormat.inputCodes[i], null);
                            if(format != null)
                                list.add(format);
                        }
                    }

                    // If the field's currency was not among its input codes and is not "I", its
                    // format is still offered, placed first.
                    if(!found && !"I".equals(userCostFormat.currencyCode))
                        list.insertFirst(userCostFormat);
                }
                else list = (LinkedNodeList)sandbox.getCostFormats().clone();
                // A null result from resolveCostFormat falls back to the first listed format, so
                // the wrapper always has a format to show.
                format = resolveCostFormat(userCostFormat, list);
                if(format == null)
                    format = (FieldCostData.costFormat)list.get(0);
                list.insertFirst(new FieldDefinitionGrid.CostFormatWrapper(format));   // first entry wraps the default format
                DefaultComboBoxModel model = (DefaultComboBoxModel)costFormatCombo.getModel();
                model.removeAllElements();
                for(Object item : list)
                    model.addElement(item);
                costFormatCombo.setRenderer(FieldDefinitionGrid.costFormatListRenderer());
                costBox.add(costFormatLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 6, 6), 0, 0));
                costBox.add(costFormatCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 6, 6), 0, 0));
            }
            else
            {
                costBox.setVisible(false);
            }

            mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 6, 6), 0, 0));
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
        }

        /**
         * The cost variant, which has the extra cost panel, gets a key separate from the plain
         * variant.
         */
        @Override
        public Object getDialogKey()
        {
            if(isCostData(UserDistrDataEditDialog.this))
                return getClass() + "$$Cost";
            return getClass();
        }

        /**
         * Picks the format the default entry stands for. A missing currency code gives the sandbox
         * default and a non-"I" code gives the field's format. For "I" with no data, the storage
         * code (not empty or "K") is looked up; failing that, the sandbox default is used if its
         * code is among the input codes. If the format is still the field's own, null is returned.
         * For "I" with data, the data's currency is looked up and a failed lookup gives the base
         * format.
         */
        private FieldCostData.costFormat resolveCostFormat(FieldCostData.costFormat userCostFormat, LinkedNodeList list)
        {
            FieldCostData.costFormat format = userCostFormat;
            if(userCostFormat == null || userCostFormat.currencyCode == null || userCostFormat.currencyCode.isEmpty())
                return sandbox.getDefaultCostFormat();
            if("I".equals(userCostFormat.currencyCode))
            {
                if(!(getUserData(UserDistrDataEditDialog.this) instanceof UserDistrCostData) ||
                        ((UserDistrCostData)getUserData(UserDistrDataEditDialog.this)).isEmpty())
                {
                    if(userCostFormat.storageCode != null && !userCostFormat.storageCode.isEmpty()
                         && !"K".equals(userCostFormat.storageCode))
                        format = sandbox.findCostFormat(userCostFormat.storageCode, null);

                    if(format == null)
                    {
                        FieldCostData.costFormat defaultFormat = sandbox.getDefaultCostFormat();
                        if(userCostFormat.inputCodes != null)
                            for(int i = 0; i < userCostFormat.inputCodes.length; i++)
                                if(userCostFormat.inputCodes[i].equals(defaultFormat.currencyCode))
                                    return defaultFormat;
                    }
                    return format != userCostFormat ? format : null;
                }
                String currCode = ((UserDistrCostData)getUserData(UserDistrDataEditDialog.this)).getCurrency();
                if(currCode != null && !currCode.isEmpty())
                    format = sandbox.findCostFormat(currCode, null);
                if(format == null)
                    return sandbox.getBaseCostFormat();
            }
            return format;
        }

        /**
         * OK validates both dates before changing anything; a bad date shows a notice, puts back
         * the current value and leaves the dialog open.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource() == okButton)
            {
                FieldDateData parser = new FieldDateData(sandbox);
                if(!parser.parsesFully(startField.getText(), null))
                {
                    String[] paramValues = new String []{startField.getText()};
                    MessageDialog.showNotice(bundle, "BadDateMsg", paramValues);
                    startField.setText(FieldDateData.formatDate(sandbox.getCalendar(), options.slot.getStart()));
                    return;
                }
                // The start is captured before the parser is reused for the finish text, which
                // would otherwise overwrite it.
                long start = parser.getLongValue();
                if(!parser.parsesFully(finishField.getText(), null))
                {
                    String[] paramValues = new String []{finishField.getText()};
                    MessageDialog.showNotice(bundle, "BadDateMsg", paramValues);
                    finishField.setText(FieldDateData.formatDate(sandbox.getCalendar(), options.slot.getEnd()));
                    return;
                }

                options.slot.setStart(start);
                // The finish becomes the end of the parsed day, with no work schedule, so the
                // window includes the whole last day.
                options.slot.setEnd(parser.getEndOfDay((WorkSchedule)null));
                options.timeScale = intervalFormat.getScale();
                options.labelPattern = intervalFormat.getPattern();
                // A selected item that is not a FieldCostData.costFormat clears costFormatName, so
                // updateFormat falls back to the code of the field's default format.
                if(costBox.isVisible())
                {
                    Object obj = costFormatCombo.getSelectedItem();
                    if(obj instanceof FieldCostData.costFormat)
                        options.costFormatName = ((FieldCostData.costFormat)obj).currencyCode;
                    else options.costFormatName = null;
                }
                dispose();
            }
            else if(e.getSource() == cancelButton)
                dispose();
            else if(e.getSource() == helpButton)
                openHelp("dlgDistributedUserDataEdit_dlgOptions");
            else if(e.getSource() == spanButton)
            {
                // Fills both fields with the span of the field's current data; if the field
                // reports no slot, the fields keep their text.
                Slot slot = getUserField(UserDistrDataEditDialog.this).getSlot((FieldSandbox)sandbox, getDataProvider(UserDistrDataEditDialog.this));
                if(slot != null)
                {
                    startField.setText(FieldDateData.formatDate(sandbox.getCalendar(), slot.getStart()));
                    finishField.setText(FieldDateData.formatDate(sandbox.getCalendar(), slot.getEnd()));
                }
            }
            else if(e.getSource() == startDotsButton)
            {
                // The picker starts from the field's current text, and the field is replaced only
                // when a date was chosen.
                CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultSchedule(), startField.getText());
                dialog.show();
                if(dialog.getFormattedDate() != null)
                    startField.setText(dialog.getFormattedDate());
            }
            else if(e.getSource() == finishDotsButton)
            {
                CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultSchedule(), finishField.getText());
                dialog.show();
                if(dialog.getFormattedDate() != null)
                    finishField.setText(dialog.getFormattedDate());
            }
        }
    }

    /**
     * Modal dialog that moves the whole distributed value to a new start date by shifting the live
     * slot list; the grid model is refreshed by the caller once it closes.
     */
    public class SlideDialog extends ExtJDialog implements ActionListener
    {
        private Sandbox sandbox;
        private SlotLinkedList slotList;

        private JPanel mainPanel = new JPanel();
        private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
        private ExtJLabel newStartLabel = new ExtJLabel();
        private ExtJLabel currentStartLabel = new ExtJLabel();
        private ExtJTextField currentStartField = new ExtJTextField();
        private ExtJTextField newStartField = new ExtJTextField();
        private ExtJButton newStartDotsButton = new ExtJButton();
        private JPanel buttonPanel = new JPanel();
        private GridLayout buttonLayout = new GridLayout();
        private ExtJButton okButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();

        public SlideDialog(Sandbox sandbox, SlotLinkedList slots)
        {
            super(Client.getMainFrame(), bundle, "SlideDlg", true);
            this.sandbox = sandbox;
            this.slotList = slots;

            try
            {
                buildSlideLayout();
            }
            catch (Exception e)
            {
                ErrorProcessing.reportWithContext(e, "Initialization error in UserDistrDataEditDialog$SlideDialog");
            }

            // Both fields start at the list's current start; the caller enables sliding only when
            // the list has a first slot, so slots is not expected to be null here.
            currentStartField.setText(FieldDateData.formatDate(sandbox.getCalendar(), slots.getStart()));
            newStartField.setText(FieldDateData.formatDate(sandbox.getCalendar(), slots.getStart()));

            pack();

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
            newStartDotsButton.addActionListener(this);
        }

        private void buildSlideLayout() throws Exception
        {
            currentStartField.setName("tfCurrentStart");
            newStartField.setName("tfNewStart");
            newStartDotsButton.setNameFromBundle(bundle, "bNewStartDots");
            mainPanel.setLayout(mainLayout);
            newStartLabel.setBundleText(bundle, "NewStartLbl");
            newStartLabel.setLabelFor(newStartField);
            currentStartLabel.setBundleText(bundle, "CurrentStartLbl");
            currentStartLabel.setLabelFor(currentStartField);
            // The current start is for display only; only the new start is parsed.
            currentStartField.setEditable(false);
            newStartDotsButton.setMargin(new Insets(0, 0, 0, 0));
            newStartDotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            buttonPanel.setLayout(buttonLayout);
            buttonLayout.setColumns(2);
            buttonLayout.setHgap(12);
            okButton.setBundleText(bundle, "OKBtn");
            cancelButton.setBundleText(bundle, "CancelBtn");
            helpButton.setBundleText(bundle, "HelpBtn");
            getContentPane().add(mainPanel);
            mainPanel.add(currentStartLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            mainPanel.add(newStartLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            mainPanel.add(currentStartField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 0), 0, 0));
            mainPanel.add(newStartField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 6, 0), 0, 0));
            mainPanel.add(newStartDotsButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(6, 0, 6, 6), 0, 0));
            mainPanel.add(buttonPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0,
                    GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 6), 0, 0));
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource() == okButton)
            {
                FieldDateData parser = new FieldDateData(sandbox);
                if(!parser.parsesFully(newStartField.getText(), null))
                {
                    String[] paramValues = new String []{newStartField.getText()};
                    MessageDialog.showNotice(bundle, "BadDateMsg", paramValues);
                    newStartField.setText(FieldDateData.formatDate(sandbox.getCalendar(), slotList.getStart()));
                    return;
                }
                long newStart = parser.getLongValue();

                // The whole list moves by the difference between the new and current start: moving
                // the start two days later shifts every slot by 2 × 86,400,000 = 172,800,000 ms,
                // and an earlier date gives a negative shift.
                slotList.shiftBy(newStart - slotList.getStart());
                dispose();
            }
            else if(e.getSource() == cancelButton)
                dispose();
            else if(e.getSource() == helpButton)
                openHelp("dlgSlideData");
            else if(e.getSource() == newStartDotsButton)
            {
                // Same picker behaviour as in the options dialog: the typed text seeds the
                // calendar, and only a chosen date replaces it.
                CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultSchedule(), newStartField.getText());
                dialog.show();
                if(dialog.getFormattedDate() != null)
                    newStartField.setText(dialog.getFormattedDate());
            }
        }
    }
}
