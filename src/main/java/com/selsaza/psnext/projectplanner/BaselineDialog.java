/*
 * Shows a modal dialog that saves or removes any of 14 project baselines, which the user picks by
 * ticking rows in a check-box grid. The inner grid is its own data model: it writes each tick into
 * baselineSelected and then calls refreshOkButton, so OK is enabled only while some row is ticked
 * and, in a critical-chain dialog, only while the project allows saving. On OK the dialog opens an
 * undo item and gathers the target tasks the user may change. A critical-chain save then writes
 * temporary buffer durations, saves the ticked baselines directly and swaps the schedule back;
 * every other case hands the project, the tasks and 1-based baseline numbers to the command
 * obtained from the ClientCommandProvider. Afterwards it closes the undo item, fires an event,
 * warns if tasks were skipped and disposes itself, while the static savedMode bits carry the
 * option choices to the next dialog.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.BufferCalculationPanel;
import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Swapper;
import com.selsaza.psnext.util.Verify;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/*****************************************************************************
 **
 ** public class BaselineDialog extends ExtJDialog
 **
 ** Save/remove baseline dialog.
 **
 *****************************************************************************/

public class BaselineDialog extends ExtJDialog implements ActionListener
{

    /*************************************************************************
     **
     ** inner class BaselineGrid
     **
     ** The main grid in the layout.
     **
     *************************************************************************/
    public class BaselineGrid extends PopupMenuGrid implements GridDataModel
    {
        ///////////////////////////////////////////////////////////////////////
        //
        // constructor
        //

        public BaselineGrid()
        {
            super (null, null, null, false, true);

            setGridName ("gridBaseline");
            // The grid supplies its own data: every value, editor and header query is answered by
            // the GridDataModel methods of this inner class, which read the enclosing dialog's
            // baselineSelected, project and saveMode.
            setDataModel ((GridDataModel) this);

            setColumnDragPolicy (2);

            //  Create renderer and editor

            cellRenderer = new GridCellCheckBoxRenderer ();
            // One renderer and one editor are shared by every row of column 0; they are created
            // once here and handed out by getCellRenderer and getCellEditor rather than built per
            // cell.
            cellEditor = new GridCellCheckBoxEditor ();
        }

        ///////////////////////////////////////////////////////////////////////
        //
        // module data
        //

        private GridCellCheckBoxRenderer cellRenderer;
        private GridCellCheckBoxEditor cellEditor;

        ///////////////////////////////////////////////////////////////////////
        //
        // GridDataModel
        //

        @Override
        public GridCellRenderer getCellRenderer (int row, int column, Object value)
        {
            // Column 0 always gets the shared check-box renderer; the name and date columns fall
            // back to the grid's default renderer for their text.
            GridCellRenderer renderer = null;

            switch (column)
            {
                case 0:
                {
                    renderer = cellRenderer;
                    break;
                }

                default:
                {
                    renderer = super.getCellRenderer (row, column, value);
                    break;
                }
            }

            return renderer;
        }

        @Override
        public boolean isCellEditable (int row, int column)
        {
            // Only the check-box column can be edited; names and dates are read-only, so
            // setCellValue only ever has to handle column 0.
            boolean editable = false;

            switch (column)
            {
                case 0:
                {
                    editable = true;
                    break;
                }
            }

            return editable;
        }

        @Override
        public GridCellEditor getCellEditor (int row, int column, Object value)
        {
            // Mirrors getCellRenderer: column 0 uses the shared check-box editor, whose Boolean
            // result reaches setCellValue and is stored in baselineSelected.
            GridCellEditor editor = null;

            switch (column)
            {
                case 0:
                {
                    editor = cellEditor;
                    break;
                }

                default:
                {
                    editor = super.getCellEditor (row, column, value);
                    break;
                }
            }

            return editor;
        }

        @Override
        public Object getCellValue (int row, int column)
        {
            Object value;

            switch (column)
            {
                case 0:
                {
                    // Row r maps directly to baseline index r in baselineSelected, the same
                    // 0-based index used by the critical-chain save loop and by
                    // project.getBaselineDate in column 2.
                    value = baselineSelected[row];
                    break;
                }

                case 1:
                {
                    // Rows are numbered from 1 for display: row 0 shows the BaseName text followed
                    // by 1, and row 13 shows it followed by 14.
                    value = messages.getString ("BaseName") + Integer.toString (row + 1);
                    break;
                }

                case 2:
                {
                    // Shows the date the project records for that baseline, formatted in the
                    // machine's default time zone.
                    value = FieldDateData.formatDate (TimeZone.getDefault (), project.getBaselineDate (row));
                    break;
                }

                default:
                {
                    value = null;
                    break;
                }
            }

            return value;
        }

        @Override
        public boolean setCellValue (Object value, int row, int column)
        {
            // Always reports a change, even when the value is ignored because it is not a Boolean
            // or not in column 0.
            boolean valueChanged = true;

            if (column == 0 && value instanceof Boolean)
            {
                // The tick must be stored before the refresh, because updateOkButton scans
                // baselineSelected to decide whether OK may be enabled.
                baselineSelected[row] = (Boolean) value;
                BaselineDialog.refreshOkButton (BaselineDialog.this);
            }

            return valueChanged;
        }

        @Override
        public boolean clear (int row, int column)
        {
            // Clearing a cell is refused, so a tick can only change through the check-box editor.
            return false;
        }

        @Override
        public int getNumRows ()
        {
            // Fixed at 14 rows, matching the length of baselineSelected and the 0 to 13 loops
            // elsewhere in the dialog; a larger count here would index past the array.
            return 14;
        }

        @Override
        public Object getRowHeaderValue (int row)
        {
            return "";
        }

        @Override
        public int getNumColumns ()
        {
            // headerInfo has four entries but the grid shows three columns; the fourth entry,
            // RemoveCol, only replaces the first column's header in remove mode.
            return headerInfo.length - 1;
        }

        @Override
        public Object getColumnHeaderValue (int column)
        {
            Object value;

            switch (column)
            {
                case 0:
                {
                    // In save mode column 0 is headed by SaveCol at index 0; in remove mode it is
                    // headed by RemoveCol at index 3, which is headerInfo.length - 1.
                    int index = (saveMode) ? 0 : headerInfo.length - 1;
                    value = getFieldData ()[index].text;
                    break;
                }

                case 1:
                case 2:
                {
                    // Columns 1 and 2 take the headerInfo entries at the same index, NameCol and
                    // DateCol.
                    value = getFieldData ()[column].text;
                    break;
                }

                default:
                {
                    value = null;
                    break;
                }
            }

            return value;
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo (int column)
        {
            HelpInfo info;

            switch (column)
            {
                case 0:
                {
                    // Picks the same header entry as getColumnHeaderValue, so the help for column
                    // 0 matches the Save or Remove label actually shown.
                    int index = (saveMode) ? 0 : headerInfo.length -1;
                    info = new HelpInfo (getFieldData ()[index]);
                    break;
                }

                case 1:
                case 2:
                {
                    info = new HelpInfo (getFieldData ()[column]);
                    break;
                }

                default:
                {
                    info = null;
                    break;
                }
            }

            return info;
        }
    }

    /**
     * Describes the save-baseline client command: its id, its localized name and three reference
     * fields at positions 0, 1 and 2 for the project, the tasks and the baselines. The OK
     * handler's non-critical-chain path builds its argument list in that same order.
     */
    public static class SaveBaselineCommand extends ClientCommand
    {
        @Override
        public Long getCommandId ()
        {
            return ClientCommands.SAVE_BASELINE;
        }

        @Override
        public String getCommandName ()
        {
            return messages.getString ("Save_baseline");
        }

        @Override
        public void initialize (Sandbox sandbox)
        {
            ClientCommand.CommandReferenceField command = null;

            command = new ClientCommand.CommandReferenceField (sandbox, 0, messages, "ProjectRefFieldName");
            addField (command);

            command = new ClientCommand.CommandReferenceField (sandbox, 1, messages, "TaskRefFieldName");
            addField (command);

            command = new ClientCommand.CommandReferenceField (sandbox, 2, messages, "BaselinesFieldName");
            addField (command);
        }

        @Override
        public int getFieldDataProviderId ()
        {
            return 1;
        }
    }

    /**
     * Declares the same three reference fields as SaveBaselineCommand and differs only in command
     * id and display name, so the single argument list built by the OK handler fits either
     * command.
     */
    public static class RemoveBaselineCommand extends ClientCommand
    {
        @Override
        public Long getCommandId ()
        {
            return ClientCommands.REMOVE_BASELINE;
        }

        @Override
        public String getCommandName ()
        {
            return messages.getString ("rem_baseline");
        }

        @Override
        public void initialize (Sandbox sandbox)
        {
            ClientCommand.CommandReferenceField command = null;

            command = new ClientCommand.CommandReferenceField (sandbox, 0, messages, "ProjectRefFieldName");
            addField (command);

            command = new ClientCommand.CommandReferenceField (sandbox, 1, messages, "TaskRefFieldName");
            addField (command);

            command = new ClientCommand.CommandReferenceField (sandbox, 2, messages, "BaselinesFieldName");
            addField (command);
        }

        @Override
        public int getFieldDataProviderId ()
        {
            return 1;
        }
    }

    /*************************************************************************
     **
     ** static data
     **
     *************************************************************************/

    public static ResourceBundle messages = ExtResourceBundle.forBaseName ("projectplanner.BaselineDialog");

    /**
     * Bit set shared by every dialog instance: 1 is full span, 2 is shift, 4 is saveRemCheckBox
     * and 8 is saveFullIfNoExistCheckBox, the last two only stored together with shift. For
     * example, shift with both boxes ticked stores 2 | 4 | 8 = 14. The constructor reads these
     * bits to preset the controls, and the OK handler rewrites them.
     */
    public static int savedMode = 1;               // Mode remembered for the next dialog

    /**
     * Four column headers, loaded from the bundle once per class; the grid shows only three
     * columns and uses entry 0 or entry 3 for the first one.
     */
    private static final GridColHeaderInfo[] headerInfo = new GridColHeaderInfo[4];

    static
    {
        headerInfo[0] = new GridColHeaderInfo (messages, "SaveCol");
        headerInfo[1] = new GridColHeaderInfo (messages, "NameCol");
        headerInfo[2] = new GridColHeaderInfo (messages, "DateCol");
        headerInfo[3] = new GridColHeaderInfo (messages, "RemoveCol");
    }

    /**
     * Returns the shared static array itself, so anything written into it changes the headers of
     * every dialog.
     */
    public static GridColHeaderInfo[] getFieldData ()
    {
        return headerInfo;
    }

    /***************************************************************************
     **
     ** module data
     **
     ***************************************************************************/

    public Boolean baselineSelected[];      // manipulated by spreadsheet

    /**
     * Supplies the undo manager, event dispatcher, task buffer field and current time used when OK
     * is pressed.
     */
    public Sandbox sandbox;

    /**
     * Source of the task list for the all-in-project scope, of the baseline dates shown in the
     * grid and of canSaveBaseline for the critical-chain OK rule.
     */
    public Project project;
    /**
     * May be null; the constructor then disables the selected-tasks option, and getTargetIterator
     * returns an empty iterator if that option is selected anyway.
     */
    private TaskGridProvider taskProvider;

    /**
     * True to save and false to remove; it chooses the column-0 header, the visible controls, the
     * title, the undo item name and whether the overwrite check runs.
     */
    public boolean saveMode;
    /**
     * Together with saveMode it routes OK through the buffer calculation path instead of the
     * client command, and on its own it ties OK enabling to project.canSaveBaseline.
     */
    public boolean criticalChain;

    /*******  Critical chain  *******/

    class CCBudgetOptions implements BufferCalculationPanel.Options
    {
        // local storage while the dialog is active

        public int
        bufferMethod = 1;

        /**
         * Factors applied to computeDurationMetric: projectBufferFactor for buffer method 1,
         * exposed to the panel as percent of safety, and feedingBufferFactor for method 2, exposed
         * as percent of duration. Both start at zero.
         */
        public double
        projectBufferFactor = 0.00,
        feedingBufferFactor = 0.00;

        /**
         * Backs the panel's additive constant; the additive label and field are hidden in the
         * constructor, so the user cannot edit it in this dialog.
         */
        public long
        fixedBuffer = 0;

        /**
         * Round-up unit for buffers; its tick length is the step the OK handler rounds each buffer
         * to, and it is also the scale of the stored duration value.
         */
        public TimeScale
        timeScale = TimeScale.day;

        public CCBudgetOptions ()
        {
        }

        /**
         * The setters and getters are the panel's view of these fields; after
         * bufferPanel.applyInput the OK handler reads getBufferType, the two factors and
         * timeScale.
         */
        @Override
        public void setBufferType (int method)
        {
            bufferMethod = method;
        }

        @Override
        public int getBufferType ()
        {
            return bufferMethod;
        }

        @Override
        public void setPctOfSafety (double factor)
        {
            projectBufferFactor = factor;
        }

        @Override
        public double getPctOfSafety ()
        {
            return projectBufferFactor;
        }

        @Override
        public void setPctOfDuration (double factor)
        {
            feedingBufferFactor = factor;
        }

        @Override
        public double getPctOfDuration ()
        {
            return feedingBufferFactor;
        }

        @Override
        public void setAdditiveConst (long value)
        {
            fixedBuffer = value;
        }

        @Override
        public long getAdditiveConst ()
        {
            return fixedBuffer;
        }

        @Override
        public void setRoundUpUnit (TimeScale value)
        {
            timeScale = value;
        }

        @Override
        public TimeScale getRoundUpUnit ()
        {
            return timeScale;
        }
    } ;

    // class CCBudgetUndo

    class CCBudgetUndo extends ExtUndo
    {
        /**
         * One RemSlotsSwapper for each assignment whose slots were swapped out in the constructor,
         * kept in creation order so each can be swapped again.
         */
        public ArrayList
        swappers = new ArrayList ();

        /** each task's start and finish before the budget is written (its duration field moves them) */
        public HashMap
        dates = new HashMap ();

        /**
         * Constructing this object already changes the tasks: for every task it records start and
         * finish, then swaps out the slots of each assignment, meaning all of them when the task
         * has several and only the default assignment otherwise.
         */
        public CCBudgetUndo (Iterator taskIterator)
        {
            // create an undo for each task that gets modified
            // either slots on all assignment (if multiple), or default assignment
            // create Swapper for undo
            // remove all slots

            while (taskIterator.hasNext ())
            {
                Task
                task = (Task) taskIterator.next ();

                // Recorded before any slot is removed, so restoreDates can write back the schedule
                // as it stood before the budget.
                dates.put (task, new long[] {task.getStart (), task.getFinish ()});

                Swapper
                swapper;

                // multiple assignments - clear all slots, and create Swapper for each

                if (task.hasMultipleAssignments ())
                {
                    ExtIterator
                    assignIterator = task.getAssignmentIterator ();

                    // The iterator is reset before it is walked, as the other ExtIterator loops in
                    // this class also do.
                    assignIterator.reset ();

                    while (assignIterator.hasNext ())
                    {
                        Assignment
                        assignment = (Assignment) assignIterator.next ();

                        swapper = new Assignment.RemSlotsSwapper (assignment);

                        swapper.swap ();                                    // Remove old assignment slots

                        swappers.add (swapper);
                    }
                }

                // only 1 assignment - switch out slots for undo

                else
                {
                    // A task without multiple assignments is handled through its default
                    // assignment alone, giving one swapper for that task.
                    swapper = new Assignment.RemSlotsSwapper (task.getDefaultAssignment ());

                    swapper.swap ();                                    // Remove old assignment slots

                    swappers.add (swapper);
                }
            }
        }

        /**
         * Calls swap on every stored swapper in creation order. The constructor has already made
         * one swap each, so the first call here is each swapper's second swap.
         */
        private void reapplySwappers ()
        {
            for (Iterator i = swappers.iterator (); i.hasNext (); )
                ( (Swapper) i.next ()).swap ();
        }

        /**
         * Writes back the start and finish recorded in the constructor for each task; element 0 of
         * the pair is the start and element 1 the finish.
         */
        private void restoreDates ()
        {
            for (Iterator i = dates.keySet ().iterator (); i.hasNext (); )
            {
                Task
                task = (Task) i.next ();

                long[]
                startFinish = (long[]) dates.get (task);

                task.setStart (startFinish[0]);
                task.setFinish (startFinish[1]);
            }
        }

        @Override
        public void undo ()
        {
            // Runs the base undo first, then the second swap of every swapper, then the date
            // restore, so the recorded start and finish are written last.
            super.undo ();
            reapplySwappers ();
            restoreDates ();
        }

        @Override
        public void redo ()
        {
            // Redo repeats the base redo and swaps again but leaves dates alone; dates are only
            // restored on undo.
            super.redo ();
            reapplySwappers ();
        }
    } ;

    /**
     * Edits the options held in budgetOptions and is visible only in critical-chain dialogs.
     */
    private BufferCalculationPanel bufferPanel;
    private CCBudgetOptions budgetOptions;

    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
    private ExtJButton cancelButton = new ExtJButton(messages, "CancelBtn");
    private ExtJButton okButton = new ExtJButton(messages, "OKBtn");
    private ExtJButton helpButton = new ExtJButton(messages, "HelpBtn");
    private JPanel mainPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private BaselineGrid grid;
    private JPanel buttonPanel = new JPanel();
    private ExtJTitledPanel tasksPanel = new ExtJTitledPanel ();
    /**
     * Makes full span and shift mutually exclusive; the two check boxes below are enabled only
     * while shift is selected.
     */
    private ButtonGroup modeGroup = new ButtonGroup ();
    private ExtJRadioButton saveFullSpanButton = new ExtJRadioButton ();
    private ExtJRadioButton shiftButton = new ExtJRadioButton ();
    private ExtJCheckBox saveRemCheckBox = new ExtJCheckBox ();
    private ExtJCheckBox saveFullIfNoExistCheckBox = new ExtJCheckBox ();

    /**
     * Chooses between every task in the project and the rows selected in the task grid;
     * getTargetIterator reads it.
     */
    private ButtonGroup taskScopeGroup = new ButtonGroup ();
    private ExtJRadioButton allInProjectButton = new ExtJRadioButton ();
    private ExtJRadioButton selectedTasksButton = new ExtJRadioButton ();
    private GridLayout tasksLayout = new GridLayout ();

    /**
     * Only the non-critical-chain OK path uses it, to fetch and run the command; the constructor
     * assigns it last.
     */
    private ClientCommandProvider commandProvider = null;

    /*************************************************************************
     **
     ** constructor (modal)
     **
     *************************************************************************/

    public BaselineDialog (Sandbox sandbox,
                           Project project,
                           TaskGridProvider taskProvider,
                           boolean saveMode,
                           ClientCommandProvider commandProvider)
    {
        // Delegates with criticalChain set to false, giving the plain save or remove dialog.
        this (sandbox, project, taskProvider, saveMode, commandProvider, false);
    }

    public BaselineDialog (Sandbox sandbox,
                           Project project,
                           TaskGridProvider taskProvider,
                           boolean saveMode,
                           ClientCommandProvider commandProvider, boolean criticalChain)
    {
        // Opens modal over the client main frame.
        super(Client.getMainFrame(), true);

        this.sandbox = sandbox;
        this.project = project;
        this.taskProvider = taskProvider;
        this.saveMode = saveMode;
        this.criticalChain = criticalChain;

        // establish default button selection

        baselineSelected = new Boolean[14];

        // All 14 baselines start unticked; together with OK being disabled in initComponents,
        // nothing can be confirmed until the user ticks a row.
        for (int i = 0; i < 14; ++i)
            baselineSelected[i] = new Boolean (false);

        // create panels

        grid = new BaselineGrid ();
        grid.setScrollBarPolicy (3);
        grid.setHeaderDisplay (10);

        // budgetOptions must exist before the panel is built, because the panel is constructed
        // with it as its options holder.
        budgetOptions = new CCBudgetOptions ();

        bufferPanel = new BufferCalculationPanel (sandbox, messages, "BuffCalcTitle", budgetOptions);

        // don't support square root of sums of squares method

        bufferPanel.getSumOfSquaresButton ().setVisible (false);

        // don't support additive method

        bufferPanel.getAdditiveLabel ().setVisible (false);
        bufferPanel.getAdditiveField ().setVisible (false);

        // instantiate controls, and add all components

        initComponents ();

        // set controls according to last choice

        saveFullSpanButton.setSelected ((savedMode & 1) != 0);
        // Presets the controls from savedMode; a stored 14 selects shift and ticks both check
        // boxes, while the default 1 selects full span and leaves both boxes unticked.
        shiftButton.setSelected ((savedMode & 2) != 0);

        saveRemCheckBox.setSelected ((savedMode & 4) != 0);
        saveFullIfNoExistCheckBox.setSelected ((savedMode & 8) != 0);

        // Without a task grid there are no selected rows to act on, so that option is disabled and
        // the all-in-project choice stays selected.
        selectedTasksButton.setEnabled (taskProvider != null);
        
        // Must run after the presets so the two check boxes are enabled only when shift was
        // restored as selected.
        updateOptionsEnabled ();
        // if save mode, change default button, dialog captions

        if (saveMode)
        {
            // In save mode the critical-chain variant trades the task scope panel and save options
            // for the buffer panel; the plain variant shows the scope and options and hides the
            // buffer panel.
            tasksPanel.setVisible (!criticalChain);
            bufferPanel.setVisible (criticalChain);
            saveFullSpanButton.setVisible (!criticalChain);
            shiftButton.setVisible (!criticalChain);
            saveRemCheckBox.setVisible (!criticalChain);
            saveFullIfNoExistCheckBox.setVisible (!criticalChain);

            if (criticalChain)
            {
                setTitleFromBundle (messages, "SaveCCBaseDlg");
                setHelpPage ("dlgSaveCriticalChainBaseline");
            }
            else
            {
                setTitleFromBundle (messages, "SaveBaseDlg");
                setHelpPage ("dlgSaveBaseline");
            }
        }

        else
        {
            // In remove mode the buffer panel shows only for a critical chain dialog; a plain
            // Remove Baseline has no buffer to calculate.
            bufferPanel.setVisible (criticalChain);
            // Remove mode never uses the save options, so all four are hidden; the task scope
            // panel stays visible, so removal can still target selected tasks.
            saveFullSpanButton.setVisible (false);
            shiftButton.setVisible (false);
            saveRemCheckBox.setVisible (false);
            saveFullIfNoExistCheckBox.setVisible (false);

            setTitleFromBundle (messages, "RemoveBaseDlg");
            setHelpPage ("dlgRemoveBaseline");
        }

        setName("dlgBaseline");

        // pack, and register listeners

        pack ();
        // Listeners are added after the layout is packed; the two mode radio buttons are
        // registered so that switching mode re-runs updateOptionsEnabled.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        saveFullSpanButton.addActionListener(this);
        shiftButton.addActionListener(this);

        // save the command provider

        this.commandProvider = commandProvider;
    }

    /*************************************************************************
     **
     ** initComponents()
     **
     *************************************************************************/

    private void initComponents ()
    {
        // tasks panel

        tasksPanel.setTitleFromBundle (messages, "TasksBox");
        tasksPanel.setLayout (tasksLayout);

        allInProjectButton.bindBundle (messages, "AllInCurrProj");
        selectedTasksButton.bindBundle (messages, "AllSelected");

        taskScopeGroup.add (allInProjectButton);
        taskScopeGroup.add (selectedTasksButton);

        // All tasks in the project is the default scope for every new dialog; unlike the save
        // options, it is not stored in savedMode.
        allInProjectButton.setSelected (true);

        tasksLayout.setColumns (1);
        // One column of two rows stacks the two scope buttons vertically.
        tasksLayout.setRows (2);

        // main layout

        getContentPane().add(mainPanel);
        mainPanel.setLayout(gridBagLayout);

        // button panel

        buttonPanel.setLayout(buttonLayout);

        buttonLayout.setColumns (2);
        buttonLayout.setHgap (12);

        // create controls

        this.getRootPane().setDefaultButton(okButton);

        // disable OK button initially

        okButton.setEnabled (false);

        // add to UI hierarchy

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        modeGroup.add (saveFullSpanButton);
        modeGroup.add (shiftButton);

        saveFullSpanButton.bindBundle (messages, "SaveFullSpanBtn");
        shiftButton.bindBundle (messages, "ShiftBtn");

        saveRemCheckBox.setTextFromBundle (messages, "SaveRemBtn");

        saveFullIfNoExistCheckBox.setTextFromBundle (messages, "SaveFullIfNoExistBtn");

        // tasks panel

        tasksPanel.add (allInProjectButton, null);
        tasksPanel.add (selectedTasksButton, null);

        mainPanel.add (tasksPanel,
                       new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (6, 6, 6, 6), 0, 0));
        mainPanel.add (bufferPanel,
                       new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (6, 6, 6, 6), 0, 0));

        // The grid is the only component with vertical weight, so extra height goes to it; rows 3
        // to 6 have horizontal weight only.
        mainPanel.add (grid,
                       new GridBagConstraints (0, 2, 1, 1, 1.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (6, 6, 6, 6), 0, 0));

        mainPanel.add (saveFullSpanButton,
                       new GridBagConstraints (0, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (6, 6, 0, 6), 0, 0));
        mainPanel.add (shiftButton,
                       new GridBagConstraints (0, 4, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (0, 6, 0, 6), 0, 0));
        // The two check boxes use a left inset of 18 instead of 6, indenting them under the shift
        // button they depend on.
        mainPanel.add (saveRemCheckBox,
                       new GridBagConstraints (0, 5, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (0, 18, 0, 6), 0, 0));
        mainPanel.add (saveFullIfNoExistCheckBox,
                       new GridBagConstraints (0, 6, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets (0, 18, 6, 6), 0, 0));
        // Buttons sit right-aligned in the last row without stretching.
        mainPanel.add (buttonPanel,
                       new GridBagConstraints (0, 7, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.EAST,
                                               GridBagConstraints.NONE,
                                               new Insets (6, 6, 6, 6), 0, 0));
    }

    /*************************************************************************
     **
     ** updateOkButton()
     **
     ** called whenever the state of baselineSelected potentially changes
     **
     ** enabled/disable now depends as well on if user can save baselines in a
     ** critical chain environment
     **
     *************************************************************************/

    private void updateOkButton ()
    {
        // enforce both selection rules, and critical chain rules

        if (criticalChain && !project.canSaveBaseline ())
        {
            // In a critical-chain dialog whose project cannot save baselines, OK stays disabled
            // whatever rows are ticked.
            okButton.setEnabled (false);
            return;
        }

        // Otherwise one ticked row is enough; the scan stops at the first true entry and leaves OK
        // enabled.
        for (int index = 0; index < 14; ++index)
        {
            if (baselineSelected[index] == true)
            {
                okButton.setEnabled (true);
                return;
            }
        }

        // No row is ticked, so OK is disabled.
        okButton.setEnabled (false);
    }

    /*************************************************************************
     **
     ** getTargetIterator()
     **
     **
     *************************************************************************/
    private ExtIterator getTargetIterator ()
    {
        // The selected-tasks scope reads the selected rows of the task grid through its field data
        // model; callers keep only the Task objects it yields.
        if (selectedTasksButton.isSelected ())
        {
            if (taskProvider != null)
            {
                Grid grid = taskProvider.getGrid ();
                FieldGridDataModel model = (FieldGridDataModel) grid.getDataModel ();

                return model.getRowIterator (grid.getSelectedRows (true), false);
            }

            // problem, but just return nothing

            else
                return new ExtIteratorAdapter ();
        }

        else
            return project.getTaskListIterator ();
    }

    /*************************************************************************
     **
     ** hasExistingBaseline()
     **
     ** Check each task to see if it has an existing baseline.
     **
     ** @return True if any of the baselines is set already
     **
     *************************************************************************/
    private boolean hasExistingBaseline ()
    {
        // Walks the same target set that the OK handler will change.
        ExtIterator iter = getTargetIterator ();
        iter.reset ();

        while (iter.hasNext ())
        {
            Object obj = iter.next ();
            if (obj instanceof Task)
            {
                Task task = (Task) obj;

                // Tasks without permission 4 are ignored here just as they are left out of the
                // change list, so the overwrite prompt concerns only tasks that would actually be
                // saved.
                if (task.hasPermission (4))
                {
                    for (int b = 0; b < 14; ++b)
                    {
                        // A baseline date of 0 or more counts as an existing baseline; a ticked
                        // row whose date is negative on every task never triggers the prompt.
                        if (baselineSelected[b] && (task.getBaselineDate (b) >= 0))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /*************************************************************************
     **
     ** actionPerformed()
     **
     ** respond to button pressed.
     **
     *************************************************************************/

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // execute dialog

        if (e.getSource() == okButton)
        {
            // Only save mode asks before overwriting; remove mode goes straight to its own undo
            // item.
            if (saveMode)
            {
                if (hasExistingBaseline ())
                {
                    int result;
                    result = MessageDialog.confirm (this, messages, "OverwriteMsg", "OverwriteTitle");

                    // A confirm result of 1 returns before any undo item is opened, leaving the
                    // dialog open with nothing changed.
                    if (result == 1)
                        return;
                }

                // Every change from here to endUndoItem belongs to this one undo item, except
                // where the critical-chain path suspends recording around its buffer work.
                sandbox.getUndoManager ().beginUndoItem ("Save_Baseline",
                                                     101);
            }

            else
                sandbox.getUndoManager ().beginUndoItem ("Remove_Baseline",
                                                     101);

            // remember selected options for next dialog

            if (saveFullSpanButton.isSelected ())
                savedMode = 1;

            else if (shiftButton.isSelected ())
            {
                // Shift stores 2 and ORs in 4 and 8 for the ticked check boxes, so shift with only
                // saveFullIfNoExistCheckBox ticked gives 2 | 8 = 10. Full span stores plain 1 and
                // drops both check-box bits, and if neither button is selected savedMode keeps its
                // old value.
                savedMode = 2;

                if (saveRemCheckBox.isSelected ())
                    savedMode |= 4;

                if (saveFullIfNoExistCheckBox.isSelected ())
                    savedMode |= 8;
            }

            // Set when a target task lacks permission 4 and is left out; it drives the warning
            // shown after the undo item closes.
            boolean changesFiltered = false;

            // wrap in try block so we don't risk losing undo item and event

            try
            {
                /*
                 * Produce list of tasks to be affected.
                 */
                List tasks = new ArrayList ();
                // Builds the list once, so the budget, the baseline loop and the command all see
                // the same permitted tasks; objects that are not Task are dropped without setting
                // the flag.
                ExtIterator iter = getTargetIterator ();
                iter.reset ();

                while (iter.hasNext ())
                {
                    Object obj = iter.next ();
                    if (obj instanceof Task)
                    {
                        Task task = (Task) obj;
                        if (task.hasPermission (4))
                            tasks.add (task);
                        else
                            changesFiltered = true;
                    }
                }

                // create budget slots undo

                if (criticalChain && saveMode)
                {
                    // When bufferPanel.applyInput returns false no task is changed, yet the code
                    // after the try still closes the undo item, fires the event and disposes the
                    // dialog.
                    if (bufferPanel.applyInput ())
                    {
                        // create CCBudgetUndo

                        CCBudgetUndo
                        ccBudgetUndo = new CCBudgetUndo (tasks.iterator ());

                        // The constructor call above has already swapped out the slots; recording
                        // is suspended while buffers are written and the project is recalculated.
                        ExtUndoManager.suspendRecording ();

                        // change project buffer values of changed value

                        Field
                        bufferField = sandbox.getTaskFields ().buffer;

                        // Buffers are written to every eligible task before any baseline is saved,
                        // so the recalculation and the baselines see all buffers at once.
                        for (Iterator i = tasks.iterator (); i.hasNext (); )
                        {
                            Task
                            task = (Task) i.next ();

                            // Summary tasks and tasks whose buffer field is not writable keep
                            // their current buffer.
                            if (!task.isSummary ()
                                && bufferField.isWritable ((FieldSandbox) sandbox, task, null, null))
                            {
                                long
                                bufferSize;

                                // Method 1 scales the metric by projectBufferFactor and method 2
                                // by feedingBufferFactor; any other value reaches the assertion
                                // branch.
                                if (budgetOptions.getBufferType () == 1)
                                {
                                    // time
                                    //    = (remaining work)
                                    //    + (buffer base)*(project buffer factor)
                                    //    + (one timescale unit - 1)

                                    long
                                    time = task.getRemainingWork ();

                                    long
                                    unit = budgetOptions.timeScale.getTickLength ();

                                    // Example: remaining work 10, metric times factor 3.7
                                    // truncated to 3, and a unit of 8 give 10 + 3 + 7 = 20; 20 % 8
                                    // = 4, so the buffer becomes 16, the smallest multiple of 8
                                    // that is not below 13.
                                    bufferSize
                                    = time + (long) (CritChain.computeDurationMetric (task, 1, 1.0) * budgetOptions.projectBufferFactor) + unit - 1;

                                    // round down to a whole timescale unit

                                    bufferSize -= bufferSize % unit;

                                    // write calculation to field

                                    bufferField.storeData (
                                        sandbox,
                                        task,
                                        new FieldDurationData (sandbox, bufferSize, budgetOptions.timeScale),
                                        null,
                                        null);
                                }

                                else if (budgetOptions.getBufferType () == 2)
                                {
                                    // time
                                    //    = (remaining work)
                                    //    + (buffer base)*(feeding buffer factor)
                                    //    + (one timescale unit - 1)

                                    long
                                    time = task.getRemainingWork ();

                                    long
                                    unit = budgetOptions.timeScale.getTickLength ();

                                    // This matches the method-1 branch except that it passes
                                    // method 2 to computeDurationMetric and scales by the feeding buffer
                                    // factor. The unit - 1 term followed by the subtraction rounds
                                    // the total up to a whole timescale unit.
                                    bufferSize
                                    = time + (long) (CritChain.computeDurationMetric (task, 2, 1.0) * budgetOptions.feedingBufferFactor) + unit - 1;

                                    // round down to a whole timescale unit

                                    bufferSize -= bufferSize % unit;

                                    // write calculation to field

                                    bufferField.storeData (
                                        sandbox,
                                        task,
                                        new FieldDurationData (sandbox, bufferSize, budgetOptions.timeScale),
                                        null,
                                        null);
                                }

                                else
                                {
                                    Verify.assertTrue (false, "Bad buffer calculation method");
                                    return;
                                }
                            }
                        }

                        // Recalculates with the new buffers in place, so the baselines saved next
                        // capture the resulting schedule.
                        project.recalculate ();

                        // Recording resumes before the baselines are saved, so the baseline
                        // changes are recorded in the open undo item.
                        ExtUndoManager.resumeRecording ();
                        
                        /*
                         * Following tasks require save permission.  If any targeted tasks are excluded by permissions
                         * a message is presented on return.
                         */
                        // now do baseline

                        long
                        now = sandbox.getCurrentTime ();

                        // Each permitted task gets every ticked baseline; the owner project's
                        // date, dirty mark and task refresh repeat per task and baseline, always
                        // with the same timestamp.
                        for (Iterator i = tasks.iterator (); i.hasNext (); )
                        {
                            Task
                            task = (Task) i.next ();

                            // do all baselines on task

                            for (int index = 0; index < 14; ++index)
                            {
                                if (baselineSelected[index])
                                {
                                    // Unlike the command path, baselines here are addressed by the
                                    // 0-based row index, and the current savedMode bits are passed
                                    // through unchanged.
                                    task.saveBaseline (index, savedMode);
                                    task.getOwnerProject ().setBaselineDate (index, now);
                                    task.getOwnerProject ().markDirty ();
                                    task.refresh ();
                                }
                            }
                        }

                        // undo project buffers

                        ExtUndoManager.suspendRecording ();

                        // With recording suspended again, undoing ccBudgetUndo runs the second
                        // swap of every slot swapper and restores the recorded start and finish,
                        // and the recalculation follows; the baselines just saved are not touched
                        // by that undo.
                        ccBudgetUndo.undo ();

                        project.recalculate ();

                        ExtUndoManager.resumeRecording ();
                    }
                }

                // non critical chain

                else
                {
                    /*
                     * Collect command arguments.
                     */


                    List args = new ArrayList (3);

                    // The argument order of project, task list and baseline numbers is the order
                    // of the command classes' reference fields at positions 0, 1 and 2.
                    args.add (project);

                    args.add (tasks);

                    ArrayList baselineIndices = new ArrayList ();

                    // Baseline numbers passed to the command are 1-based: ticking rows 0 and 2
                    // yields the list [1, 3].
                    for (int i = 0; i < 14; i++)
                        if (baselineSelected[i])
                            baselineIndices.add (new Integer (i+1));

                    args.add (baselineIndices);

                    /*
                     * Collect command data
                     */

                    List data = new ArrayList (3);

                    // data carries the raw selection: the same task list, the 0-based Boolean
                    // array itself rather than a copy, and the savedMode bits.
                    data.add (tasks);
                    data.add (baselineSelected);
                    data.add (new Integer (savedMode));

                    /*
                     * Execute command
                     */

                    ClientCommand command = commandProvider.getCommand ();
                    // The provider decides which command runs; the dialog only supplies the
                    // sandbox, the provider, the data and the arguments.
                    command.execute (sandbox, commandProvider, data, args);
                }
            }

            catch (Throwable ex)
            {
                // Any failure, errors included, is reported instead of thrown, so the undo item is
                // still ended and the event still fired.
                ErrorProcessing.report (ex);
            }

            // Closes the undo item opened before the try, both on success and after a caught
            // failure.
            sandbox.getUndoManager ().endUndoItem ();
            sandbox.getEventDispatcher ().fireEvent (this, 101);

            // let users know some items were not changed

            if (changesFiltered)
                MessageDialog.warning (this, messages, "SomeNotModified");

            // clean up

            dispose();
        }

        // don't execute dialog

        else if (e.getSource() == cancelButton)
            dispose();

        // show help

        else if (e.getSource() == helpButton)
            showHelp();

        // these controls affect the states of others if changed

        else if (e.getSource() == saveFullSpanButton || e.getSource() == shiftButton || e.getSource() == saveRemCheckBox)
            updateOptionsEnabled ();
    }

    /*************************************************************************
     **
     ** updateOptionsEnabled()
     **
     ** update enabled/disabled states of controls based on selections
     **
     *************************************************************************/

    private void updateOptionsEnabled ()
    {
        // The two check boxes apply only to shift mode, so they are enabled exactly when shift is
        // selected; their ticks remain while disabled but are not stored into savedMode.
        boolean
        enable = shiftButton.isSelected ();

        saveRemCheckBox.setEnabled (enable);
        saveFullIfNoExistCheckBox.setEnabled (enable);
    }

    /*************************************************************************
     **
     ** refreshOkButton()
     **
     ** call to refresh status of OK button
     **
     *************************************************************************/

    static public void refreshOkButton (BaselineDialog baselineDialog)
    {
        // Static entry the inner grid's setCellValue uses to re-check OK on the owning dialog
        // after each tick.
        baselineDialog.updateOkButton ();
    }

}
