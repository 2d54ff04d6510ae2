/*
 * Edits the sandbox's currency (cost) formats in a grid, lets the user pick the default format
 * from a combo box, and chooses whether directly entered conversion rates add a new dated entry or
 * change the active one. The constructor builds the widgets. buildMenus then lazily creates the
 * CurrencyTableModel, installs the toolbar and menu actions, and starts the action list. Because
 * setChanged, isReadOnly and hasChanges dereference tableModel, buildMenus must run before them.
 * Pending edits are tracked by formatsChanged together with the model's own modified flag. Apply,
 * discard and finish wrap the sandbox format list in a CurrencyList record and save it, with or
 * without clearing its lock.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.FieldCostData.costFormat;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PopupMenuLabel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class CurrencySetup extends JPanel implements SetupPlugin
{
	

	/**
	 * Loaded once at class initialisation; helpInfo and title are derived from it, so the bundle
	 * must exist before either is read.
	 */
	public static ResourceBundle       resourceBundle = ExtResourceBundle.getBundle("setup.CurrencySetup");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Currency_Format");
    public  static final String       title = helpInfo.title;

    /**
     * Stays null unless the two-argument constructor is used; getKey returns it unchanged.
     */
    private String                     setupName = null;
    
    public Sandbox            sandbox;

    private JMenuBar                   menuBar;
    private ExtJToolBar                  toolBar;

    private ExtJLabel formatsLabel = new ExtJLabel (resourceBundle, "Currency_formats_");
    private PopupMenuLabel defaultLabel = new PopupMenuLabel (resourceBundle, "Default_");
    public ExtJComboBox defaultCombo;
    public ExtJRadioButton addNewRadio = new ExtJRadioButton (resourceBundle, "Add_a_new_dated_entry_using");
    public ExtJRadioButton changeActiveRadio = new ExtJRadioButton (resourceBundle, "Change_the_active_dated_entry");
    private ExtJButton insertButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    
    private PopupMenuGrid formatGrid;

    /**
     * Pending flag for the setup framework, separate from formatsChanged: set through setPending
     * and cleared only by updateActions.
     */
    private boolean          dirtyState     = false;
    private CurrencyTableModel tableModel = null;

    public ExtGridBagLayout            layout         = new ExtGridBagLayout();

    private ExtActionList actionList;
    private ExtAction newAction;
    private ExtAction deleteAction;
    /**
     * Panel-level change marker, set by adding or deleting a format or by choosing a new default;
     * hasChanges ORs it with the table model's modified flag.
     */
    private boolean  formatsChanged = false;

    private ExtActionListener newCommand;
    private ExtActionListener deleteCommand;
    private ActionListener formatListener;

    @Override
	public String getKey() {
        return setupName;
    }
    
    @Override
	public HelpEditInfo getHelpInfo() { return helpInfo; }

    /**
     * Stops the action list and detaches the command listeners from both menu actions; the
     * listeners are attached only in buildLayout.
     */
    @Override
	public void onCreate ()
    {
        actionList.stopListening();
        actionList.clearActions();
    	newAction.clearListeners();
    	deleteAction.clearListeners();
    }
    
    /**
     * Builds the full panel first, then records the key reported by getKey.
     */
    public CurrencySetup (SetupComponent setupComponent, String name)
    {
        this (setupComponent);
        this.setupName = name;    	
    }
    public CurrencySetup (SetupComponent setupComponent)
    {
        this.setName("panelCurrencySetup");
        this.setupComponent = setupComponent;
       	// This line is outside the try block, so a failure here propagates to the caller instead
       	// of being reported through ErrorProcessing like failures in buildLayout.
       	this.sandbox = setupComponent.sandbox;

        try
        {
            buildLayout ();
        }
        catch (Exception ex)
        {
            ErrorProcessing.reportWithContext (ex, "Problems creating the Currency Setup display");
        }
    }

    public CurrencySetup ()
    {
        this ((SetupComponent) null);
    }

    @Override
    public String toString()
    {
        return helpInfo.title;
    }

    /**
     * Its initializer runs before any constructor body, so the assignment in the constructor is
     * not overwritten even though this declaration appears later in the source.
     */
    private SetupComponent setupComponent = null;

    
    private void buildLayout() throws Exception
    {
    	// Each cell first asks the grid model, cast to CurrencyTableModel, for its own editor or
    	// renderer and falls back to the grid default only when the model returns null. The cast
    	// assumes the model installed by buildMenus.
    	formatGrid = new PopupMenuGrid (null, null, null) { 
    		@Override
            public GridCellEditor getCellEditor(int row, int col, Object value)
            {
	        	GridCellEditor ret = ((CurrencyTableModel)getGridModel()).getCellEditor(row, col, value);
	        	if (ret == null)
	        		ret = super.getCellEditor(row, col, value);
            	return ret;
            }

    		@Override
            public GridCellRenderer getCellRenderer(int row, int col, Object value)
            {
	        	GridCellRenderer ret = ((CurrencyTableModel)getGridModel()).getCellRenderer(row, col, value);
	        	if (ret == null)
	        		ret = super.getCellRenderer(row, col, value);
            	return ret;
            }
    	};
    	formatGrid.setGridName("gridCurrencySetup");
    	// Multiple interval selection lets deleteSelected remove several non-adjacent rows in one
    	// call.
    	formatGrid.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        toolBar = setupComponent.getToolBar();
        menuBar = setupComponent.getMenuBar();
    	
    	// Created before the menu actions exist; they are attached to newAction and deleteAction
    	// at the end of this method.
    	newCommand = new NewCommand();
    	deleteCommand = new DeleteCommand();

        // The toolbar button and NewCommand both route to addNewFormat, so the button and the menu
        // item behave the same way.
        ExtAction insertAction = new ExtAction (resourceBundle, "Insert", "Add_Current_Format", ImageUtil.loadMenuIcon("insertafter.png")) { 
        	@Override
            public void actionPerformed(ActionEvent e) {addNewFormat(e);}
        };
        insertAction.setPrimaryText("tbactionSystemNewCurrencyFormat");
        insertButton.installAction(insertAction);

    	ExtAction deleteCurrencyAction = new ExtAction (resourceBundle, "Delete", "Delete_Currency_Format", ImageUtil.loadMenuIcon("delete.png")) { 
        	@Override
            public void actionPerformed(ActionEvent e) {deleteSelected(e);}
        };
        deleteCurrencyAction.setPrimaryText("tbactionSystemDelete");
        deleteButton.installAction(deleteCurrencyAction);
    	
    	setLayout (layout);

    	// The group keeps the two radios mutually exclusive. Adding a new dated entry is the
    	// initial mode.
    	ButtonGroup dateGroup = new ButtonGroup();
    	dateGroup.add (addNewRadio);
    	dateGroup.add (changeActiveRadio);
        addNewRadio.setSelected(true);
        
        // Copies the radio state into the model's usePrimaryDate flag and repaints the grid so the
        // cells pick up the new mode. getTableModel returns null until buildMenus has run.
        ActionListener radioListener = new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
        		getTableModel(CurrencySetup.this).usePrimaryDate = addNewRadio.isSelected();
        		getGrid(CurrencySetup.this).repaintCells(-1, -1, -1, -1);
        		CurrencySetup.this.repaint();
        	}
        };

        addNewRadio.addActionListener(radioListener);
        changeActiveRadio.addActionListener(radioListener);

        final ExtJTextField dateField = new ExtJTextField ();
        dateField.bindResource(resourceBundle, "tfEffectiveDate");
        // Starts at the current time, formatted with the sandbox's date format.
        dateField.setText(FieldDateData.formatDate (sandbox.getDateFormat(), System.currentTimeMillis(), null));
        dateField.setColumns(8);

    	final ExtJButton calendarButton = new ExtJButton();
        calendarButton.setNameFromBundle(resourceBundle,"cbEffectiveDate");
        calendarButton.setIcon(ImageUtil.loadIcon("calendar.png"));
    	calendarButton.setMargin(new Insets(0,0,0,0));
    	calendarButton.addActionListener( new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
				// The calendar opens at the model's current primaryDate. Nothing changes unless a
				// date is chosen.
				CalendarDialog dialog  = CalendarDialog.createForDate(null, sandbox, sandbox.getDefaultCalendar(), getTableModel(CurrencySetup.this).primaryDate);
				dialog.show();
				if(dialog.getSelectedDate() != null) {
				    String dateN = dialog.getFormattedDate();
				    // The field text is kept when the dialog gives no formatted string, even
				    // though the model date below is still updated.
				    if (dateN != null) dateField.setText(dateN);
	        		getTableModel(CurrencySetup.this).primaryDate = dialog.getSelectedDate();
	        		// Set directly because selecting the radio programmatically on the next line
	        		// does not fire its action listener, so radioListener would not update the
	        		// model.
	        		getTableModel(CurrencySetup.this).usePrimaryDate = true;
	        		addNewRadio.setSelected(true);
	        		getGrid(CurrencySetup.this).repaintCells(-1, 1, -1, 1);
	        		CurrencySetup.this.repaint();
				}
        	}
    	});
		        
        ExtJLabel conversionLabel = new ExtJLabel (resourceBundle, "When_directly_entering_Conversion");

        // Label across three columns on row 0; the first radio, date field and calendar button on
        // row 1; the second radio across row 2. The empty label placed last carries all the weight
        // and pushes the other cells to the top left.
        JPanel datePanel = new ExtJPanel (new ExtGridBagLayout());
        datePanel.add(conversionLabel, new GridBagConstraints(0,0,3,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,0,0,0),0,0));
        datePanel.add(addNewRadio, new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,3,0,0),0,0));
        datePanel.add(dateField, new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),0,0));
        datePanel.add(calendarButton, new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,0,0,0),0,0));
        datePanel.add(changeActiveRadio, new GridBagConstraints(0,2,3,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,3,0,0),0,0));
        datePanel.add(new JLabel(), new GridBagConstraints(4,3,3,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,0,0,0),0,0));
        

        defaultCombo = new ExtJComboBox ();
        defaultCombo.setName("cbDefaultFormat");
        // Filled before the combo is laid out; this also attaches the listener that changes the
        // default format.
        populateFormats (defaultCombo);

        defaultLabel.setLabelFor(defaultCombo);
        
        add(formatsLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
        // The weightx of 1 on this label absorbs the spare width, so it and the combo sit at the
        // right of row 0. The grid below spans four columns and takes all the extra space in both
        // directions.
        add(defaultLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
        add(defaultCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,12), 0, 0));
        add (formatGrid,  new GridBagConstraints (0, 1, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
        add (datePanel,  new GridBagConstraints (0, 2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 6), 0, 0));

        actionList = new ExtActionList();
        // The actions are inner classes that read setupComponent, which the constructor has
        // already set by this point.
        newAction = actionList.addAction(new NewAction());
        deleteAction = actionList.addAction(new DeleteAction());
        
        newAction.addListener(newCommand);
        deleteAction.addListener(deleteCommand);

        defaultLabel.setToolTipKey("fldCurrencyFormat.Default");
    }
    
    public void addNewFormat (ActionEvent e)
    {
    	// Marks the panel changed so hasChanges reports true even if the model does not flag the
    	// addition itself.
    	tableModel.addCustomCurrency();
    	formatsChanged = true;
    }
    
    public ExtJComboBox populateFormats (final ExtJComboBox combo)
    {
    	// The old listener is removed first because clearing and refilling the combo changes its
    	// selection, which would otherwise fire the listener and reset the default format.
    	if (formatListener != null) combo.removeActionListener(formatListener);
    	combo.removeAllItems();
        costFormat cost = sandbox.getDefaultCostFormat();
         for (costFormat format: (LinkedNodeList<costFormat>) sandbox.getCostFormats()) {
          	combo.addItem(format);
         	// Formats are matched to the current default by name, not by equals, when choosing the
         	// initial selection.
         	if (format.name.equals(cost.name)) combo.setSelectedItem(format);
        }
    	combo.setRenderer(FieldDefinitionGrid.costFormatListRenderer());
    	
    	combo.addActionListener(formatListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            costFormat format = (costFormat)combo.getSelectedItem();	

            costFormat defaultCost = sandbox.getActiveCostFormat();
            // Choosing the format that is already preset and active is ignored, so re-selecting it
            // does not mark the panel dirty.
            if (format.preset && format.equals(defaultCost))
                return;
        	
            // index counts only the formats that were not selected
            int index = 0;
            // Every format except the chosen one has preset cleared. Example: for formats A, B, C
            // with C chosen, A and B each raise index, so C is stored as default index 2, its
            // position in the list.
            for (costFormat cf: (LinkedNodeList<costFormat>) sandbox.getCostFormats()) {
            	if (cf.equals(format)) {
            		cf.preset = true;
            		sandbox.setDefaultCostFormatIndex(index);
            		setDirtyFlag (CurrencySetup.this, true);
               	}	
            	else {
            		cf.preset = false;
            		++index;
            	}
			}
        } });

    	return combo;
    }
    
    public void deleteSelected (@SuppressWarnings("unused") ActionEvent e)
    {
        // Rows are removed from the last selected back to the first, so each removal leaves the
        // indices still to be removed unchanged. For a selection of 1 and 3, row 3 goes first;
        // removing row 1 first would shift the old row 3 to 2.
        int [] sel = formatGrid.getSelectedRows(true);
        for (int i = sel.length - 1; i >= 0; --i)
        	tableModel.removeRow(sel[i]);
        // Resynchronises the grid and the default combo after rows disappear.
        refresh();
    	formatsChanged = true;
    }

    @Override
    public void buildMenus ()
    {
    	// The model is created only on the first call; later calls reuse it with its edits intact.
    	if (this.tableModel == null)
    	{
    		this.tableModel = new CurrencyTableModel(formatGrid);
	    	formatGrid.setGridModel(tableModel);
    	}

        // Menu 0 receives the New action at its top and menu 1 is enabled before Delete is
        // appended to it.
        setupComponent.installControls(toolBar, menuBar);
        toolBar.addSeparator ();
        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        
        setupComponent.addExtraTools(toolBar);

        ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(newAction, 0);
        ((ExtJMenu) menuBar.getComponent(1)).setEnabled(true);
        ((ExtJMenu) menuBar.getComponent(1)).addActionItem(deleteAction);

        setupComponent.showBars(toolBar, menuBar);
        // Clears formatsChanged, makes the model read-only and disables the controls before
        // listening starts, so the actions take their enabled state from the read-only setup.
        onEdited(false);
        setChanged(true);
        exitEditMode();
        repaint ();
        actionList.startListening();
    }
    
    @Override
    public Component getPanel ()
    {
    	return this;
    }
    
    /**
     * Despite the method name, the argument is stored directly as the model's read-only flag.
     */
    @Override
    public void setChanged (boolean readOnly)
    {
    	tableModel.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly ()
    {
        return tableModel.readOnly;
    }

    @Override
    public boolean hasChanges ()
    {
        return formatsChanged || tableModel.modified;
    }

    @Override
    public void onEdited (boolean edited)
    {
    	this.formatsChanged = edited;
    }

    /**
     * Whether editing is allowed depends solely on the client's license rights; exitEditMode
     * forwards the result to setupComponent.
     */
    public boolean canEdit() {
    	return Client.getRights().hasLicenseRight(13);
    }
    
    @Override
    public void enterEditMode ()
    {
    	setControlsEnabled(true);
    }

    @Override
    public void exitEditMode ()
    {
    	setControlsEnabled(false);
    	setupComponent.setAllowEdit(canEdit());
    }

    /**
     * Only the two buttons and the default combo are toggled here; the grid's editability comes
     * from the model's readOnly flag. NewCommand and DeleteCommand copy the button state into the
     * menu actions.
     */
    public void setControlsEnabled(boolean f) {
        insertButton.setEnabled(f);
        deleteButton.setEnabled(f);
        defaultCombo.setEnabled (f);
    	if (!f)
        	SetupComponent.showReadOnlyMessage(this.toString());
    	else
    		SetupComponent.showEditModeMessage(this.toString());
    }
    
    @Override
    public void addNotify() {
		super.addNotify();
    }

    @Override
    public void removeNotify() {
	super.removeNotify();
    }
    
    @Override
    public void refresh () {
        // If the combo lacks the default format, setSelectedItem leaves the previous selection in
        // place, which is what the check below detects.
        formatGrid.repaintCells(-1, -1, -1, -1);
        costFormat defaultCost = sandbox.getDefaultCostFormat();
        defaultCombo.setSelectedItem(defaultCost);
        /*
         * If the combo box doesn't contain the default cost format,
         * rebuild its list of formats.
         */
        if (!defaultCost.equals(defaultCombo.getSelectedItem()))
        	populateFormats (defaultCombo);

    }

    @Override
    public void onRemove() throws Throwable
    {
        // Reloads the stored currency list with a lock request.
        setLocked(true);
    }
    public static void setLocked(boolean locked) throws Throwable
    {
        // Works on the sandbox's shared CurrencyList and fetches all versions; the found or not
        // found result is discarded.
        Util.getSandbox().getCurrencyList().remoteGet(locked, true);
    }

    @Override
    public void onApply () throws Throwable
    {
    	// Wraps the sandbox's live format list, sets internal version -99 and saves with the lock
    	// cleared, then resets both change flags.
    	CurrencyList list = new CurrencyList(sandbox.getCostFormats());
        list.setInternalVersion(-99);
		list.save(true);
		formatsChanged = false;
        tableModel.modified = false;
    }

    @Override
    public void onDiscard ()
    {
    	// Same save as onApply except the internal lock is left unchanged.
    	CurrencyList list = new CurrencyList(sandbox.getCostFormats());
        list.setInternalVersion(-99);
		list.save(false);
		formatsChanged = false;
        tableModel.modified = false;
    }

    @Override
    public void onFinish () throws Throwable
    {
        // Refetches without a lock, then saves through onApply, then resyncs the display, in that
        // order.
        setLocked(false);

        onApply();

        refresh();
    }

    @Override
    public boolean isPending () { return dirtyState; }
    @Override
    public void setPending (boolean dirty) { this.dirtyState = dirty; }

    @Override
    public boolean updateActions ()
    {
        // When in edit mode and the save prompt is declined, listening continues and false is
        // returned; otherwise listening stops and the pending flag is cleared.
        if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) return false;

    	actionList.stopListening();
        dirtyState = false;
        return true;
    }

    @Override
    public boolean canDeactivate()
    {
        return updateActions();
    }

    @Override
    public String getTitleFor(PersistentObject po) {
        return getTitle();
    }
    
    @Override
    public String getTitle ()
    {
        return resourceBundle.getString("Currency_Setup_data");
    }

    /**
     * Static accessors used by the anonymous listeners above to reach private state of a given
     * panel.
     */
    public static CurrencyTableModel getTableModel(CurrencySetup setup)
    {
        return setup.tableModel;
    }

    public static PopupMenuGrid getGrid(CurrencySetup setup)
    {
        return setup.formatGrid;
    }

    /**
     * Returns its argument so it can be used inside an expression.
     */
    public static boolean setDirtyFlag(CurrencySetup setup, boolean changed)
    {
        setup.formatsChanged = changed;
        return changed;
    }

    public static SetupComponent getSetupComponent(CurrencySetup setup)
    {
        return setup.setupComponent;
    }

    public static ExtJButton getInsertButton(CurrencySetup setup)
    {
        return setup.insertButton;
    }

    public static ExtJButton getDeleteButton(CurrencySetup setup)
    {
        return setup.deleteButton;
    }
    
	/**
	 * Persistent record holding the format list as a blob in the setup table, identified by its
	 * type column.
	 */
	public static class CurrencyList extends PersistentObject
    {
        public static final long serialVersionUID = 5674396896473287413L;

        private long internalLock = 0;

        public static final String SETUP_TYPE_NAME = "CurrencyList";
        /**
         * Static, so it is shared by every instance. Only the first save in the process uses the
         * initial value; save and remoteGet then set it to 3.
         */
        public static int state = 2;
        
		public LinkedNodeList currencyList;

		public CurrencyList () { }
        
		public CurrencyList (LinkedNodeList list) 
		{
			currencyList = list;
		}
        
        @Override
        public void processColumns(ProcessColControl colControl) throws DBInterfaceException
        {
	        // Writes the type name and blob, and round-trips the internal lock through its column
	        // so a loaded record keeps its lock value.
	        processColumn(colControl, SetUpTableDef.typeColumn, SETUP_TYPE_NAME, true);
	        processBlobColumn(colControl, SetUpTableDef.setupObjColumn, false);
            setInternalLock(processColumn(colControl, 
                SetUpTableDef.internalLockColumn, getInternalLock(), false));
        }

        @Override
        public long getInternalLock() { return internalLock; }
        @Override
        public void setInternalLock(long newLock) { internalLock = newLock; }

        public void save (boolean doUnlock)
        {
            setDBstate(state);

            // Zeroing the lock before saving stores the record unlocked; with false the current
            // lock is written back.
            if (doUnlock)
            {
            	setInternalLock(0);
            }
            POSaver saver = new POSaver(this);
            saver.save();

            state = 3;
        }

        public boolean remoteGet(boolean lock, boolean allVersions) throws Throwable
        {
        	boolean ok = true;
        	try
        	{
		        String where;
		        DBMetaData metaData = (Client.getDatabase().getMetaData()); 
		        where = "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) +
		                    " = " + jdbcQuote(SETUP_TYPE_NAME);
                // Only when neither locking nor fetching all versions is a record newer than this
                // object's internal version requested.
                if (!lock && !allVersions)
                {
                    where += " AND " + 
                        TableDef.internalVersionColumn.getFullName(metaData, SetUpTableDef.tableName()) +
                            " > " + Long.toString(getInternalVersion());
                }
		        ServletConnection conn = null;

                conn = beginRemoteBlobSelect(Client.getSessionData(), Client.getDBReqHeader(),
		                SetUpTableDef.setupObjColumn, where, lock);
				
		        // Only the first matching record is read.
		        CurrencyList list = (CurrencyList) getNextRemoteBlobRecord(conn);
		        if (list != null)
		        {
		            // A record locked by someone else closes the select and raises LockException
		            // instead of taking over its data.
		            if (lock && !list.isLockedByCurrentUser())
		            {
		                endRemoteBlobSelect(conn);
		                throw new LockException(list);
		            }
		            setInternalLock(list.getInternalLock());
		            setInternalVersion(list.getInternalVersion());
		        	state = 3;
		        	currencyList = list.currencyList;
	            	ok = true;
		        }
		        else
		        	ok = false;// no CurrencyList was found
		        
		        // Select warnings are reported but are not treated as failure.
		        ArrayList errList = endRemoteBlobSelect(conn);
		        if (!errList.isEmpty())
		        {
		            ErrorProcessing.reportMessage("Got Currency Select Warnings:\n" +
		            		ServletError.errListToString(errList, true, true));
		        }
        	}
        	catch (Throwable t)
        	{
        		// Any failure clears the list and moves state to 3 before rethrowing, so a failed
        		// fetch never leaves a stale list.
        		currencyList = null;
	        	state = 3;
	        	throw t;
        	}
        	// An empty list is normalised to null, so callers only need to test for null.
        	if (currencyList != null && currencyList.size() == 0)
        		currencyList = null;
			return ok;
        }

        public void remoteGet(boolean lock) throws Throwable
        {
            remoteGet(lock, true);
        }

        /**
         * Local-database counterpart of remoteGet: no locking or version filter, a missing record
         * yields null, and warnings are reported through PersistentObject.
         */
        public void load (Database db) throws ExtException
        {
			String selectWhere = "WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) +
            " = " + jdbcQuote(SETUP_TYPE_NAME);

	        // load the stored currency list
	        POSelect select = PersistentObject.beginBlobSelect(db, 
	        		SetUpTableDef.setupObjColumn, selectWhere, false);
	        CurrencyList obj = (CurrencyList) select.nextRecord();
	        if (obj != null)
	        	currencyList = obj.currencyList;
	        else
	        	currencyList = null;
	        PersistentObject.reportWarningsIfNecessary(select.endSelect(),
	                "SELECT warning(s) reported in load Currency:");
        	if (currencyList != null && currencyList.size() == 0)
        		currencyList = null;
        }
    }

	/**
	 * Menu command for New. It copies the toolbar insert button's enabled state and runs the same
	 * addNewFormat path.
	 */
	class NewCommand extends ExtActionListenerAdapter {
				
		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(insertButton.isEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			addNewFormat(e);
		}

		@Override
		public Component getFocusComponent() {
			return CurrencySetup.this;
		}
		
		@Override
		public Container getContainer() {
			return CurrencySetup.this;
		}
		
	}

	class NewAction extends ExtAction {

		public NewAction() {
			// Uses the outer panel's setupComponent, so it must be constructed after the
			// constructor has assigned it.
			super(resourceBundle, "_New", "Create_a_new_currency_format", null, setupComponent);
		}
	}

	/**
	 * Menu command for Delete. It follows the delete button's enabled state and runs
	 * deleteSelected on the current grid selection.
	 */
	class DeleteCommand extends ExtActionListenerAdapter {
		
		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(deleteButton.isEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			deleteSelected(e);
		}

		@Override
		public Component getFocusComponent() {
			return CurrencySetup.this;
		}
		
		@Override
		public Container getContainer() {
			return CurrencySetup.this;
		}
		
	}

	class DeleteAction extends ExtAction {

		public DeleteAction() {
			super(resourceBundle, "_Delete", "Delete_an_existing_currency", null, setupComponent);
		}
	}

}
