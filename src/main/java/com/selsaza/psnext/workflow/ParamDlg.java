/*
 * Edits the parameters of a workflow action command in a modal two-column grid, and defines the
 * command items whose parameters it edits. A CommandInfoProvider's getParams yields CommandParam
 * rows. buildColumns picks one value column by the provider's class, and that column picks a
 * renderer and an editor for each row from the row's type id. On OK the edited rows go back to the
 * provider through setParams. The item classes also store their settings through
 * writeExternal/readExternal, each writing a format int after its superclass's fields; they
 * re-resolve their fields against a sandbox in resolveAndValidate and turn the parent object into
 * a value in evaluate. The dialog's sandbox and index are handed to the grid and every column, and
 * the non-static columns reach the grid through ParamDlg.this.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.dbinterface.GenerateViewDlg;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailNamedItemList;
import com.selsaza.psnext.framework.ExpressionGridCellEditor;
import com.selsaza.psnext.framework.FieldUpdaterDlg;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.GetProjectLockIdReqProcessor;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.CannedReportDlg;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReport.ExtReportFavorite;
import com.selsaza.psnext.reports.MasterReport.ReportFavorite;
import com.selsaza.psnext.reports.ReportDisplayPanel;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectGrid.ColumnObject;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider;
import com.selsaza.psnext.workflow.WFActionCmdInfo.CommandParam;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;

import unnamed.WorkflowActionEvent;

/**
 * Dialog for editing the parameters of a workflow action command in a grid.
 * Each parameter is a CommandParam with a type id and a value; the value
 * column chooses a cell renderer and editor by the parameter type.
 * When the user clicks OK, the edited parameters are passed back to the
 * command info provider.
 */
public class ParamDlg extends ExtJDialog implements ActionListener {
    /** Resource bundle for labels */
    public static ResourceBundle messages = ExtResourceBundle.getBundle("workflow.ParamDlg");

    private Component owner;

    // Sandbox used by the parameter columns.
    private Sandbox sandbox;

    /**
     * The item being edited. It receives the edited rows on OK, and the static ParamGrid reads it
     * back through getProvider when a workspace change forces the rows to be rebuilt.
     */
    private WFActionCmdInfo.CommandInfoProvider provider;

    // Index passed to the parameter grid and its columns.
    private int paramIndex = -1;

    // Set to true if user clicks OK.
    private boolean confirmed = false;

    private JPanel gridPanel = new JPanel();
    /**
     * Created in the constructor only after owner, sandbox, paramIndex and provider are set,
     * because the column constructors read those fields.
     */
    private ParamGrid paramGrid;
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();

    /**
     * Constructor.
     * @param owner
     * @param sandbox The Sandbox
     * @param paramIndex
     * @param provider
     * @param readOnly If true, the OK button is hidden and Cancel becomes Close.
     */
    public ParamDlg(Component owner, Sandbox sandbox, int paramIndex, WFActionCmdInfo.CommandInfoProvider provider, boolean readOnly) {
        // Modal and parented to the client's main frame rather than to owner; owner is kept for
        // the columns, which pass it on, for example as the parent of the calendar dialog.
        super(Client.getMainFrame(), messages, "Parameters", true);
        setName("dlgParameters");

        // Any failure while building is reported through ErrorProcessing and the dialog stays as
        // far as it got, so a caller can still show a partly built dialog.
        try {
            this.sandbox = sandbox;
            this.paramIndex = paramIndex;
            this.owner = owner;
            this.provider = provider;
            // buildColumns runs as an argument here, so besides building the Name column and the
            // value column it also chooses the help page before the layout is done.
            paramGrid = new ParamGrid(this, sandbox, this.paramIndex, toParamList(provider), buildColumns(provider));
            paramGrid.setGridName("gridParameters");
            this.layoutComponents();
            // pack lays out the components first; the fixed size then replaces the packed size, so
            // the dialog opens at 600 by 400 whatever the grid prefers.
            this.pack();
            this.setSize(600, 400);
            // In read-only mode the hidden OK button stops being the default button, and Cancel,
            // relabelled Close, takes its place so that Enter still closes the dialog.
            if (readOnly) {
                okButton.setVisible(false);
                cancelButton.setBundleText(messages, "Close");
                getRootPane().setDefaultButton(cancelButton);
            }
            // Listeners are attached last, so if anything above throws, the buttons do nothing
            // when clicked.
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
        } catch (Throwable e) {
            ErrorProcessing.handleError(e, "Initialization error in ParamDlg");
        }
    }

    /**
     * Arrange components in this container.
     */
    private void layoutComponents() {
        // The grid and the button row share gridPanel under an ExtGridBagLayout, and the three
        // buttons sit together in buttonPanel.
        gridPanel.setLayout(new ExtGridBagLayout());
        getContentPane().add(gridPanel);
        buttonPanel.setLayout(buttonLayout);

        okButton.setBundleText(messages, "OK");
        cancelButton.setBundleText(messages, "Cancel");
        helpButton.setBundleText(messages, "Help");
        // The no-argument GridLayout has one row, and GridLayout ignores the column count while
        // the row count is non-zero, so the three buttons end up side by side in a single row with
        // a 5-pixel gap.
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(5);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // OK is the default button, so Enter takes the OK path; this runs before the constructor's
        // read-only check, which can hand the default over to Cancel.
        getRootPane().setDefaultButton(okButton);
        // The grid takes all extra space in both directions through weights of 1.0 and fill BOTH;
        // the button row below has vertical weight 0 and no fill, so it keeps its preferred size
        // and stays right-aligned.
        gridPanel.add(paramGrid, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        gridPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * Handles button actions.
     * @param e Describes the button action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by the identity of the event source; the help button opens
        // whichever page buildColumns chose.
        if (e.getSource() == okButton) {
            paramGrid.stopEditing();
            if (provider != null) {
                // Editing is stopped before the params are handed to the provider, so a value
                // still being typed in a cell is included.
                provider.setParams(paramGrid.getRows());
            }
            // confirmed is set even when provider is null, so getFieldData reports OK whether or
            // not any item received the rows.
            confirmed = true;
            this.dispose();
        } else if (e.getSource() == cancelButton) {
            // Cancel drops the open cell edit and never calls setParams, so the provider keeps its
            // settings, except for values a column writes straight into the item, as the workspace
            // row of SetComponentColumn does.
            paramGrid.cancelEditing();
            this.dispose();
        } else if (e.getSource() == helpButton) {
            showHelp();
        }
    }

    /**
     * Get whether the user confirmed the dialog.
     * @return true if the user clicked OK
     */
    public boolean getFieldData()
    {
        // The edit methods read this after show() returns; the dialog is modal, so show blocks
        // until it closes, and any way out except OK leaves this false.
        return confirmed;
    }

    /**
     * Copy the parameters of a provider into a list to use as input for the ParamGrid.
     * @param provider
     * @return A List of CommandParam
     */
    public static List toParamList(WFActionCmdInfo.CommandInfoProvider provider) {
        // A null provider, or one whose getParams returns null such as NoParamItem, yields an
        // empty list, and the grid then shows no rows.
        List list = new ArrayList();

        if (provider != null) {
            if (provider.getParams() != null) {
                list.addAll(provider.getParams());
            }
        }
        // The result is a new list, so setRows and row changes in the grid do not touch the
        // provider's list; it holds the same CommandParam objects, however, and cell edits change
        // those objects in place.
        List paramList = new ArrayList(list.size());
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            paramList.add(iter.next());
        }
        return paramList;
    }

    /**
     * Builds the columns of the grid for the given provider and sets the help page.
     * @param provider The command info provider being edited
     * @return A List of ColumnObject
     */
    public List buildColumns(WFActionCmdInfo.CommandInfoProvider provider){
        // The generic help page is set first and replaced only when a known provider class
        // matches, so an unmatched provider keeps it and gets just the Name column.
        ArrayList list = new ArrayList(2);
        setHelpPage("dlgCommandListParameter");
        // The Name column always comes first; ParamGrid.isCellEditable relies on the value column
        // being column 1.
        list.add(new NameColumn(null));
        // The instanceof chain decides the value column, and subclasses land with their parents:
        // MyViewDefItem gets DataViewColumn, MyEmailNamedItem gets EmailColumn and
        // RemoveBaselineItem gets BaselineColumn.
        if (provider instanceof GenerateView.ViewDefItem) {
            list.add(new DataViewColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_ViewDef");
        } else if (provider instanceof EmailNamedItem) {
            list.add(new EmailColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_Email");
        } else if (provider instanceof SaveBaselineItem) {
            list.add(new BaselineColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_SaveBaseline");
        } else if (provider instanceof LogCapItem) {
            list.add(new LogColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_LogCap");
        } else if (provider instanceof SaveAsItem) {
            list.add(new SaveAsColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_SaveAs");
        } else if (provider instanceof SetComponentItem) {
            // Only SetComponentColumn receives the provider itself, because its workspace row
            // writes the chosen workspace straight into that item.
            list.add(new SetComponentColumn(owner, sandbox, paramIndex, null, (SetComponentItem)provider));
            setHelpPage("dlgCommandListParameter_SetComponent");
        } else if (provider instanceof InsertTemplateItem) {
            list.add(new InsertTemplateColumn(owner, sandbox, paramIndex, null));
            setHelpPage("dlgCommandListParameter_InsertTemplate");
        }

        return list;
    }

    /**
     * Map a ClientCommand to a BaseCommandItem with the given internal id
     * @param sandbox The Sandbox
     * @param isESC
     * @param command
     * @param index
     * @return the BaseCommandItem or null
     */
    public static BaseCommandItem createCommandItem(Sandbox sandbox, boolean isESC, ClientCommand command, int index) {
        // Returns null for any command id not listed and for listed ids whose condition fails, for
        // example CLOSE when isESC is false, so callers must handle a null item.
        BaseCommandItem item = null;

        // An index of 0 lets SAVE and SAVE_PUBLISH through even when isESC is false; for any other
        // index those two need isESC.
        boolean nonMPPTask = (index == 0);

        // SAVE_BASELINE and REMOVE_BASELINE build the same kind of expression and differ only in
        // the item class; each expression is new and built with FieldDataOperator's parent
        // operator.
        if (command.getCommandId() == ClientCommands.SAVE_BASELINE) {
            ExpressionField expField = new ExpressionField(sandbox, 2, -1, 2,
                                                          FieldDataOperator.getParentOperator());
            item = new SaveBaselineItem(command.getCommandId().longValue(), expField, command);
        } else if (command.getCommandId() == ClientCommands.REMOVE_BASELINE) {
            ExpressionField expField = new ExpressionField(sandbox, 2, -1, 2,
                                                          FieldDataOperator.getParentOperator());
            // RemoveBaselineItem only subclasses SaveBaselineItem, so it shares the expression,
            // the filter, the evaluation and the stored form of a save-baseline item.
            item = new RemoveBaselineItem(command.getCommandId().longValue(), expField, command);
        } else if (command.getCommandId() == ClientCommands.SAVE_AS && isESC) { // SAVE_AS only for ESC
            item = new SaveAsItem(command.getCommandId().longValue(), command);
        } else if (command.getCommandId() == ClientCommands.LOG_CAPTURE) {
            ExpressionField expField = new ExpressionField(sandbox, 1, -1, 2,
                                                          FieldDataOperator.getParentOperator());
            item = new LogCapItem(command.getCommandId().longValue(), expField, command);
        } else if (command.getCommandId() == ClientCommands.CLOSE && isESC) { // CLOSE only for ESC
            item = new NoParamItem(command.getCommandId().longValue(), command);
        } else if (command.getCommandId() == ClientCommands.DEACTIVATE_PROJECT && isESC) { // DEACTIVATE_PROJECT only for ESC
            item = new NoParamItem(command.getCommandId().longValue(), command);
        } else if ((command.getCommandId() == ClientCommands.SAVE && (isESC || nonMPPTask))
                 || command.getCommandId() == ClientCommands.PUBLISH
                 || (command.getCommandId() == ClientCommands.SAVE_PUBLISH && (isESC || nonMPPTask))
                 || command.getCommandId() == ClientCommands.PUBLISH_RESOURCE) {
            // Reached for PUBLISH and PUBLISH_RESOURCE whatever isESC and index are, and for SAVE
            // and SAVE_PUBLISH only when isESC is true or index is 0.
            item = new NoParamItem(command.getCommandId().longValue(), command);
        } else if (command.getCommandId() == ClientCommands.INSERT_TEMPLATE) {
            ExpressionField expField = new ExpressionField(sandbox, 1, -1, 2,
                                                          FieldDataOperator.getParentOperator());
            item = new InsertTemplateItem(command.getCommandId().longValue(), expField, command);
        }

        return item;
    }

    /**
     * Resolve a non-null field to the sandbox.
     * @param sandbox
     * @param fld
     * @return the resolved field or null
     * @throws RuntimeException if the field cannot be resolved
     */
    public static Field resolveField(Sandbox sandbox, Field fld) {
        // A null field passes straight through as null, so optional fields such as filters need no
        // check at the call site.
        if (fld != null) {
            // For a negative field id the field is prepared in place and the same object is
            // returned; for any other id resolveSelf supplies the instance to use, which may be a
            // different object from the argument.
            if (fld.getFieldId() < 0) {
                if (!fld.prepare(sandbox)) {
                    // Failure is a bare RuntimeException with no message; each caller in this file
                    // catches Exception and turns it into a false result from resolveAndValidate.
                    throw new RuntimeException();
                }
            } else {
                fld = (Field)fld.resolveSelf(sandbox);
                if (fld == null) {
                    throw new RuntimeException();
                }
            }
        }
        return fld;
    }

    /**
     * Used by ParamGrid, which is static and holds the dialog only as its owner Component, and by
     * the column classes, which need the grid's selected row.
     */
    public static WFActionCmdInfo.CommandInfoProvider getProvider(ParamDlg dlg) {
        return dlg.provider;
    }

    public static ParamGrid getParamGrid(ParamDlg dlg) {
        return dlg.paramGrid;
    }

    /**
     * Read-only label column whose header comes from the "Name" bundle key.
     */
    public static class NameColumn extends ColumnObject {
        public NameColumn(String name) {
            super(messages, "Name", name);
        }

        @Override
        public Object getValue(Object rowObject) {
            CommandParam param = (CommandParam)rowObject;
            // A null row shows as an empty string instead of throwing.
            if (param != null) {
                return param.getName();
            }
            return "";
        }
    }

    /**
     * Command info provider which performs no validation, etc.
     */
    public static abstract class BaseCommandItem implements CommandInfoProvider {
        /**
         * Base for command items that keep only a command id; the ClientCommand is transient and
         * is looked up again from the id after reading and during resolving.
         */
        public static final long serialVersionUID = -1L;

        /**
         * The corresponding command.
         */
        public transient ClientCommand command;

        /**
         * Written by writeExternal and used to re-fetch command; an id of 0 or below is never
         * looked up, so command stays null.
         */
        public long commandId;

        public BaseCommandItem() {
        }

        public BaseCommandItem(long id, ClientCommand command) {
            commandId = id;
            this.command = command;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Format version 0, then the id; each subclass calls this first and then appends its
            // own version int and fields, and readExternal reads them back in the same order.
            out.writeInt(0);
            out.writeLong(commandId);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt(); // format version
            commandId = in.readLong();
            // The command is fetched only in the client; elsewhere it stays null, and toString
            // then returns an empty string.
            if (commandId > 0 && Util.isClient()) {
                command = ClientCommands.getCommand(new Long(commandId));
            }
        }

        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            // Resolving only refreshes the command, and this base never fails, so subclasses call
            // it first and add their own checks.
            if (commandId > 0 && Util.isClient()) {
                command = ClientCommands.getCommand(new Long(commandId));
            }
            return true;
        }

        @Override
        public String toString() {
            // The display name is the command's name; the empty string covers items read outside
            // the client.
            return command != null ? command.getCommandName() : "";
        }

        @Override
        public String getName() {
            return toString();
        }

        public ClientCommand getCommand() {
            return command;
        }

        /**
         * Each subclass decides the shape of the result, from the parent object itself to a list
         * of several values built from it.
         */
        public abstract Object evaluate(Sandbox sandbox, FieldDataProvider parent);

        @Override
        public boolean hasCustomParams() {
            // Items of this family report no custom parameters; SetComponentItem is the only class
            // in this file that reports true.
            return false;
        }
    }

    /**
     * BaseCommandItem which hosts a ClientCommand
     */
    public static class NoParamItem extends BaseCommandItem implements WFActionCmdInfo.NoParamList {

        /**
         * Command item for commands that take no arguments: it shows no rows in the dialog and
         * passes the parent object through unchanged.
         */
        public static final long serialVersionUID = -1L;

        public NoParamItem() {
        }

        public NoParamItem(long id, ClientCommand command) {
            super(id, command);
        }

        @Override
        public CommandInfoProvider copy() {
            // The copy shares the same ClientCommand object.
            return new NoParamItem(commandId, command);
        }

        @Override
        public List<CommandParam> getParams() {
            // Null rather than an empty list; toParamList turns it into no rows.
            return null;
        }

        /**
         * Whatever rows are given are ignored, since this item has none.
         */
        @Override
        public void setParams(List<CommandParam> params) {
        }

        @Override
        public Object evaluate(Sandbox sandbox, FieldDataProvider parent) {
            return parent;
        }

        @Override
        public boolean isUserCommand() {
            // CLOSE, DEACTIVATE_PROJECT, SAVE and SAVE_PUBLISH count as non-user commands, and
            // every other command, such as PUBLISH, counts as a user command. The command must be
            // set, so an item read outside the client throws NullPointerException here.
            return (command.getCommandId() != ClientCommands.CLOSE &&
                command.getCommandId() != ClientCommands.DEACTIVATE_PROJECT &&
                command.getCommandId() != ClientCommands.SAVE &&
                command.getCommandId() != ClientCommands.SAVE_PUBLISH);
        }

        @Override
        public boolean referencesItem(Object item) {
            return false;
        }

    }

    /**
     * BaseCommandItem which hosts a log preference and a date expression.
     */
    public static class LogCapItem extends BaseCommandItem {
        /**
         * Command item holding a log preference and a date expression; only the preference's name
         * is stored, and the preference object is found again by that name in resolveAndValidate.
         */
        public static final long serialVersionUID = -1L;

        /** Name of the log preference */
        private String logName;
        /**
         * Transient and not written by writeExternal, so after reading it stays null until
         * resolveAndValidate looks it up by logName.
         */
        private transient LogPreference logPreference;

        /** The field to apply */
        private ExpressionField expression;

        public LogCapItem() {
        }

        public LogCapItem(long id, ExpressionField expression, ClientCommand command) {
            super(id, command);
            this.expression = expression;
        }

        @Override
        public CommandInfoProvider copy() {
            // The copy shares the expression and preference objects with this item rather than
            // cloning them.
            LogCapItem item = new LogCapItem(commandId, expression, command);
            item.logName = logName;
            item.logPreference = logPreference;
            return item;
        }

        /**
         * Returns the preference and an expression.
         */
        @Override
        public List<CommandParam> getParams() {
            // Row type 10 holds the preference itself; row type 11 wraps the expression in a
            // MyExpressionFieldProvider, so the grid's expression editor can swap the expression
            // inside the wrapper, and setParams unwraps it again.
            List<CommandParam> list = new ArrayList<CommandParam>();
            list.add(new CommandParam(10, logPreference));
            list.add(new CommandParam(11, new MyExpressionFieldProvider(expression)));
            return list;
        }

        /**
         * @return List containing the LogPreference and the date
         */
        @Override
        public Object evaluate(Sandbox sandbox, FieldDataProvider parent) {
            // The result has two entries: a one-element Object array holding the preference, then
            // the date in milliseconds as a Long.
            List<Object> list = new ArrayList<Object>(2);
            Object[] value = new Object[1];
            value[0] = logPreference;
            list.add(value);
            FieldDateData date = (FieldDateData)expression.fetchData((FieldSandbox)sandbox, parent, (Slot)null);
            // When the expression yields null the current time is used instead.
            if (date == null) {
                list.add(new Long(new Date().getTime()));
            } else {
                list.add(new Long(date.getLongValue()));
            }
            return list;
        }

        @Override
        public void setParams(List<CommandParam> params) {
            // Rows are matched by type, not position, and unknown types are skipped. A type-10 row
            // with a null preference clears logPreference but keeps the previous logName, which
            // resolveAndValidate then looks up.
            Iterator itr = params.iterator();
            while (itr.hasNext()) {
                CommandParam param = (CommandParam)itr.next();
                switch (param.getType()) {
                    case 10:
                        logPreference = (LogPreference)param.getValue();
                        if (logPreference != null) {
                            logName = logPreference.getName();
                        }
                        break;
                    case 11:
                        // The row value must be the MyExpressionFieldProvider built by getParams;
                        // anything else throws ClassCastException.
                        expression = ((MyExpressionFieldProvider)param.getValue()).getExpression();
                        break;
                }
            }
        }

        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            // Calling super first restores the command from its id; the preference is then found
            // by name among sandbox.getParsers(1), and a null or empty name leaves the current
            // preference in place.
            super.resolveAndValidate(sandbox, objectType, properties);
            if (logName != null && logName.length() > 0) {
                logPreference = (LogPreference)sandbox.getParsers(1).getByName(logName);
            }
            // An expression that cannot be resolved makes the item invalid, and the preference
            // lookup above has already been applied by then.
            try {
                expression = (ExpressionField)resolveField(sandbox, expression);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // After the base fields come version 0, the log name and then the expression;
            // readExternal must read them in this order.
            super.writeExternal(out);
            out.writeInt(0);
            out.writeObject(logName);
            out.writeObject(expression);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            in.readInt(); // format version
            logName = (String)in.readObject();
            expression = (ExpressionField)in.readObject();
        }

        @Override
        public boolean isUserCommand() {
            return true;
        }

        @Override
        public boolean referencesItem(Object item) {
            // Field.refersTo checks the expression; the preference is compared by identity only.
            if (Field.refersTo(expression, item)) {
                return true;
            }
            if (logPreference != null && logPreference == item) {
                return true;
            }
            return false;
        }
    }

    /**
     * Accepts only ExpressionFields whose data type is 4; the log column gives it to its
     * expression editor.
     */
    static class DateCriteria implements Criteria
    {
        public DateCriteria() {
        }

        @Override
        public boolean accepts(Object rowObject) {
            if (rowObject instanceof ExpressionField) {
                if (((ExpressionField)rowObject).getDataType() == 4) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            // Holds no state, so a fresh instance is a full copy.
            return new DateCriteria();
        }
    }

    /**
     * Value column for LogCapItem: a combo of log preferences for row type 10, and an expression
     * editor with a button for row type 11.
     */
    static class LogColumn extends ParamColumn
    {
        public GenerateViewDlg.ComboCell comboCell;
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
        private ExpressionGridCellEditor editor = null;    // ExpressionField editor
        private FieldListProvider fieldList; /* stores all the fields */

        /**
         * Constructor.
         * @param owner
         * @param sandbox
         * @param index
         * @param columnName
         */
        public LogColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
            comboCell = new GenerateViewDlg.ComboCell();
            // The expression editor works from the list of getFieldListProvider2(1), with
            // DateCriteria as its criteria and an empty FieldDateData as its starting data.
            fieldList = sandbox.getFieldListProvider2(1);
            editor = new ExpressionGridCellEditor(sandbox, fieldList, null, 
                            new DateCriteria(), new FieldDateData(sandbox),
                            false);
        }

        @Override
        public Object getValue(Object item) {
            // An expression row shows the unwrapped expression, any other non-null value is shown
            // as it is, and a null row or value shows as an empty string.
            if (item != null && ((CommandParam)item).getValue() != null ) {
                if (((CommandParam)item).getValue() instanceof MyExpressionFieldProvider) {
                    return ((MyExpressionFieldProvider)((CommandParam)item).getValue()).getExpression();
                }
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            // Type 10 accepts any value; type 11 accepts only an ExpressionField and puts it into
            // the row's wrapper. Anything else returns false and leaves the row unchanged.
            switch (((CommandParam)item).getType()) {
                case 10:
                    ((CommandParam)item).setValue(newValue);
                    return true;

                case 11:
                    if (newValue instanceof ExpressionField) {
                        ((MyExpressionFieldProvider)((CommandParam)item).getValue()).setExpression((ExpressionField)newValue);
                        return true;
                    }
                    break;
            }
            return false;
        }

        /* Return the appropriate cell renderer for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate renderer.
        * @param row The current row
        * @param col The current column
        * @param rowObject The current object
        */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the renderer
            CommandParam param = (CommandParam)item;
            // Rows of other types, and a null row, get no renderer from this column.
            if (param != null) {
                switch(param.getType()) {
                    case 10:
                        return comboCell.getRenderer();
                        
                    case 11:
                        return buttonRenderer;
                }
            }
            return null;
        }

        /**
        * Return the appropriate cell editor for this cell.
        * @param index Row index
        * @param column Column index
        * @param rowObject The current object
        * @return Appropriate GridCellEditor to edit the value of this object
        */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item)
        {
            // Dynamically return the editor
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 10:
                        // One combo serves every type-10 cell, so its model is emptied and
                        // refilled from sandbox.getLogPreferences(1) each time an editor is
                        // requested, which keeps the choices current.
                        DefaultComboBoxModel model = (DefaultComboBoxModel)comboCell.getEditor().getComboBox().getModel();
                        model.removeAllElements();
                        for (Object obj : sandbox.getLogPreferences(1)) {
                            model.addElement(obj);
                        }
                        return comboCell.getEditor();
                        
                    case 11:
                        // The single expression editor is pointed at this row's wrapper before
                        // use, so its edit lands in the row being edited.
                        if (param.getValue() instanceof MyExpressionFieldProvider) {
                            editor.setProvidersWithFlag(fieldList, (MyExpressionFieldProvider)param.getValue(), true);
                        }
                        return editor;
                }
            }
            return null;
        }
    }

    /**
     * BaseCommandItem which inserts a template project, optionally at a task chosen by a filter.
     */
    public static class InsertTemplateItem extends BaseCommandItem {
        /**
         * Command item that inserts a template project into the parent project, optionally at the
         * first task a filter accepts.
         */
        public static final long serialVersionUID = -1L;

        /** The expression giving the template name */
        private ExpressionField expression;

        /** The filter selecting the task */
        private FilterField filter;

        public InsertTemplateItem() {
        }

        public InsertTemplateItem(long id, ExpressionField expression, ClientCommand command) {
            super(id, command);
            this.expression = expression;
        }

        @Override
        public CommandInfoProvider copy() {
            // The copy shares the expression and filter objects.
            InsertTemplateItem item = new InsertTemplateItem(commandId, expression, command);
            item.filter = filter;
            return item;
        }

        /**
         * Returns an expression and a filter.
         */
        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> list = new ArrayList<CommandParam>();
            // Type 19 wraps the template-name expression as the other expression rows do; type 20
            // holds the filter itself, which may be null.
            list.add(new CommandParam(19, new MyExpressionFieldProvider(expression)));
            list.add(new CommandParam(20, filter));
            return list;
        }

        @Override
        public void setParams(List<CommandParam> params) {
            Iterator itr = params.iterator();
            while (itr.hasNext()) {
                CommandParam param = (CommandParam)itr.next();
                switch (param.getType()) {
                    case 19:
                        expression = ((MyExpressionFieldProvider)param.getValue()).getExpression();
                        break;
                    case 20:
                        filter = (FilterField)param.getValue();
                        break;
                }
            }
        }

        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            super.resolveAndValidate(sandbox, objectType, properties);
            try {
                // Both fields go through resolveField; a null filter stays null, and a failure to
                // resolve either one makes the item invalid.
                this.expression = (ExpressionField)resolveField(sandbox, expression);
                filter = (FilterField)resolveField(sandbox, filter);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        
        @Override
        public boolean referencesItem(Object item) {
            // True when either field refers to the item; Field.refersTo is given the filter even
            // when it is null.
            return (Field.refersTo(this.expression, item) || Field.refersTo(this.filter, item));
        }

        @Override
        public String toString() {
            // A fixed label from the bundle, not the command's name as in BaseCommandItem.
            return messages.getString("Insert_Template_Project");
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            in.readInt(); // format version
            this.expression = (ExpressionField)in.readObject();
            filter = (FilterField)in.readObject();
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeInt(0);
            out.writeObject(expression);
            out.writeObject(filter);
        }

        @Override
        public Object evaluate(Sandbox sandbox, FieldDataProvider parent) {
            FieldStringData data = (FieldStringData)expression.fetchData((FieldSandbox)sandbox, parent, (Slot)null);
            // The template is opened by the name the expression gives. A null data value throws
            // NullPointerException. Load failures are printed and no template is returned.
            Project template = Project.openClientProjectByQuery(Util.getSession(), sandbox, data.getStringValue(), 15, false); 
            if (template != null) {
                try {
                    template.loadSelf(sandbox, false, 2);
                } catch (Throwable e) {
                    e.printStackTrace();
                    template = null;
                }
            }
            // The parent must be a Project. The filter picks the first task it accepts in the
            // project's task order; with no match, or with no filter, the task entry is null.
            final Project msp = (Project)parent;
            final Task filterTask;
            if (filter != null) {
                Task testTask = null;
                ExtListIterator itr = msp.getTaskListIterator();
                itr.reset();
                while (itr.hasNext()) {
                    Task aTask = (Task)itr.next();
                    if (filter.evaluate(sandbox, aTask)) {
                        testTask = aTask;
                        break;
                    }
                }
                filterTask = testTask;
            } else {
                filterTask = null;
            }
                        
            // The result is the template, the parent project and the task, in that order; the
            // template and the task may be null.
            List list = new ArrayList(3);
            list.add(template);
            list.add(msp);
            list.add(filterTask);
                        
            return list;
        }
        
        @Override
        public boolean isUserCommand() {
            return true;
        }
    }

    /**
     * Column for the template expression and task filter.
     */
    class InsertTemplateColumn extends ParamColumn
        implements ActionListener {
        /**
         * Renderer for the type-19 expression row. The class is inner rather than static, so
         * actionPerformed can reach the dialog's grid through ParamDlg.this.
         */
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
        private ExpressionGridCellEditor editor = null;    // ExpressionField editor
        private FieldListProvider fieldList; /* stores all the fields */
        private GridCellRenderer textRenderer = new FieldGridTextRenderer();
        /**
         * The text renderer wrapped with a button becomes the filter cell's renderer.
         */
        private GridCellWithButtonRenderer buttonTextRenderer = new GridCellWithButtonRenderer(textRenderer);
        private GenerateViewDlg.FilterCell filterCell;

        /**
         * Constructor.
         * @param owner
         * @param sandbox
         * @param index
         * @param columnName
         */
        public InsertTemplateColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
            // The expression editor works from the list of getFieldListProvider2(1), with
            // StringCriteria and an empty FieldStringData.
            fieldList = sandbox.getFieldListProvider2(1);
            editor = new ExpressionGridCellEditor(sandbox, fieldList, null, 
                            new StringCriteria(), new FieldStringData(sandbox),
                            false);
            // The filter cell's button reports to this column's actionPerformed, which opens the
            // filter dialog.
            filterCell = new GenerateViewDlg.FilterCell(sandbox, buttonTextRenderer);
            filterCell.addListener(this);
        }

        @Override
        public Object getValue(Object item) {
            if (item != null && ((CommandParam)item).getValue() != null ) {
                if (((CommandParam)item).getValue() instanceof MyExpressionFieldProvider) {
                    return ((MyExpressionFieldProvider)((CommandParam)item).getValue()).getExpression();
                }
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            // Type 19 works like the other expression rows. For type 20 a FilterField is stored,
            // any other non-empty value such as typed text opens the filter dialog instead of
            // being stored, and an empty value clears the filter; type 20 returns true in every
            // case.
            switch (((CommandParam)item).getType()) {
                case 19:
                    if (newValue instanceof ExpressionField) {
                        ((MyExpressionFieldProvider)((CommandParam)item).getValue()).setExpression((ExpressionField)newValue);
                        return true;
                    }
                    break;
                case 20:
                    if (newValue instanceof FilterField) {
                        ((CommandParam)item).setValue(newValue);
                    } else if (newValue.toString().length() > 0) {
                        actionPerformed(null);      // Model changed, but bring up dialog
                    } else {
                        ((CommandParam)item).setValue(null);
                    }
                    return true;
            }
            return false;
        }

        /* Return the appropriate cell renderer for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate renderer.
        * @param row The current row
        * @param col The current column
        * @param rowObject The current object
        */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the renderer
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 19:
                        return buttonRenderer;
                        
                    case 20:
                        return filterCell.getRenderer();
                }
            }
            return null;
        }

        /**
         * Return the appropriate cell editor for this cell.
         * @param index Row index
         * @param column Column index
         * @param rowObject The current object
         * @return Appropriate GridCellEditor to edit the value of this object
         */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the editor
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 19:
                        if (param.getValue() instanceof MyExpressionFieldProvider) {
                            editor.setProvidersWithFlag(fieldList, (MyExpressionFieldProvider)param.getValue(), true);
                        }
                        return editor;
                        
                    case 20:
                        // The filter editor is built with index 2 here, unlike DataViewColumn,
                        // which passes the grid's index.
                        if (param.getValue() instanceof FilterField) {
                            return filterCell.buildEditor((FilterField) param.getValue(), 
                                                            2, null);
                        } else {
                            return filterCell.buildEditor(null, 2, null);
                        }
                }
            }
            return null;
        }

        /**
         * This is called when the user clicks on the button to edit the filter.
         * @param e Describes the button action
         */
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // The row comes from the grid's current selection, so this must only run while a row
            // is selected, and rows other than type 20 are ignored. A new filter is started when
            // the row has none yet.
            CommandParam param = (CommandParam)getParamGrid(ParamDlg.this).getRowObject(getParamGrid(ParamDlg.this).getSelectedRow());
            if (param.getType() == 20) {
                FilterField oldFilter = (FilterField)param.getValue();
                if (oldFilter == null) {
                    oldFilter = new FilterField(sandbox, 2, -1, 
                                                4, FieldDataOperator.getParentOperator());
                }
                // editFilter returns null when the user cancels, and the open cell edit is then
                // cancelled; otherwise the new filter is stored and editing is ended so the cell
                // shows it.
                FilterField newFilter = filterCell.editFilter(oldFilter, 2);
                if (newFilter != null) {
                    param.setValue(newFilter);
                    getParamGrid(ParamDlg.this).stopEditing();
                } else {
                    getParamGrid(ParamDlg.this).cancelEditing();
                }
            }
        }
    }

    /**
     * Combo editor and renderer for the canned-report row, type 23, of SetComponentColumn. The
     * cell value is the SetComponentItem copy, and the overrides below turn it into its
     * CannedReportObject so the combo shows and selects that entry.
     */
    public static class ReportContextGridCellCombo {
        public DefaultComboBoxModel model = new DefaultComboBoxModel();
        public GridCellComboBoxEditor editor;
        public GridCellWithButtonRenderer renderer;
        public GridCellWithButtonEditor buttonEditor;
        public Sandbox sandbox;
        public CannedReportObject reportObject;
        public RowObjectGrid grid;
        public SetComponentItem item;
        
        public ReportContextGridCellCombo() {
            // setValue3 receives the whole item; handing on getCannedReport makes the combo select
            // the entry for the item's favoriteId.
            editor = new GridCellComboBoxEditor(model) {
                    @Override
                    public void setValue3(Object value) {
                        super.setValue3(((SetComponentItem)value).getCannedReport());
                    }
                };
            GridCellComboBoxRenderer cbox = new GridCellComboBoxRenderer() {
                    @Override
                    public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {
                        return super.prepareRenderer(rendererInfo, ((SetComponentItem)value).getCannedReport());
                    }
                };
            renderer = new GridCellWithButtonRenderer(cbox);
            buttonEditor = new GridCellWithButtonEditor(editor);
            // The button edits a report favorite. A saved favorite, with an internal id above 0,
            // starts the dialog from its own favorite; the fixed entries start from reportObject,
            // which getEditor always sets to the -3 entry.
            buttonEditor.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CannedReportObject selected = (CannedReportObject)model.getSelectedItem();
                    ExtReportFavorite favInit;
                    if (selected.getInternalId() > 0) {
                        favInit = selected.favorite;
                    } else {
                        favInit = reportObject.favorite;
                    }
                    CannedReportDlg dlg = new CannedReportDlg(sandbox, favInit);
                    dlg.show();
                    
                    // On confirm the edited favorite goes into reportObject, which is selected and
                    // written into the item, so setCannedReport sets favoriteId to -3; ending the
                    // edit then commits the cell.
                    if (dlg.getFieldData()) {
                        reportObject.favorite = dlg.reportObject.favorite;
                        model.setSelectedItem(reportObject);
                        item.setCannedReport(reportObject);
                        grid.stopEditing();
                    }
                }
            });
            // The sandbox comes from Util.getSandbox when the combo is built, not from the column.
            sandbox = (Util.getSandbox());
        }

        /**
         * Must run before the button is used, because it sets the item, the grid and reportObject
         * that the button handler reads.
         */
        public GridCellWithButtonEditor getEditor(RowObjectGrid grid, Object value) {
            item = (SetComponentItem)value;
            CannedReportObject selected = item.getCannedReport();

            this.grid = grid;
            int index = 0;
            if (grid instanceof ParamGrid) {
                index = ((ParamGrid)grid).getIndex();
                if (index == -1) {
                    index = 0;
                }
            }
            // The model is rebuilt in a fixed order: the entries for -2, -1, 0 and -3, then all
            // saved configurations sorted. For each fixed id the item's own entry is reused and
            // selected when it matches, otherwise a fresh entry is added. Example: with favoriteId
            // -1 the list is a new -2 entry, the item's -1 entry (selected), new 0 and -3 entries,
            // then the saved reports.
            model.removeAllElements();
            if (selected.getInternalId() == -2) {
                model.addElement(selected);
                model.setSelectedItem(selected);
            } else {
                model.addElement(SetComponentItem.createCannedReport(-2L, null));
            }
            if (selected.getInternalId() == -1) {
                model.addElement(selected);
                model.setSelectedItem(selected);
            } else {
                model.addElement(SetComponentItem.createCannedReport(-1L, null));
            }
            if (selected.getInternalId() == 0) {
                model.addElement(selected);
                model.setSelectedItem(selected);
            } else {
                model.addElement(SetComponentItem.createCannedReport(0L, null));
            }
            // reportObject always ends up as the -3 entry present in the model, so the button has
            // an object in which to store an edited favorite.
            if (selected.getInternalId() == -3) {
                reportObject = selected;
                model.addElement(selected);
                model.setSelectedItem(selected);
            } else {
                reportObject = SetComponentItem.createCannedReport(-3L, null);
                model.addElement(reportObject);
            }
            ArrayList reports = CannedReportObject.loadAllConfigs(sandbox);
            Collections.sort(reports);
            for (CannedReportObject obj : (ArrayList<CannedReportObject>)reports) {
                model.addElement(obj);
                // A saved report is selected when its internal id equals the current one; with a
                // favoriteId above 0 the four fixed entries above are all fresh.
                if (selected.getInternalId() == obj.getInternalId()) {
                    model.setSelectedItem(obj);
                }
            }

            return buttonEditor;
        }
        
        public GridCellWithButtonRenderer getRenderer() {
            return renderer;
        }
    }
    
    /**
     * Combo editor and renderer for the report row, type 22: the choices are one formula
     * expression, the none report and every report of the report manager, and the cell shows the
     * item's report source.
     */
    public static class ReportGridCellCombo {
        public DefaultComboBoxModel model = new DefaultComboBoxModel();
        public GridCellComboBoxEditor editor;
        public GridCellWithButtonRenderer renderer;
        public GridCellWithButtonEditor buttonEditor;
        public Sandbox sandbox;
        public ExpressionField expression;
        public RowObjectGrid grid;
        
        public ReportGridCellCombo() {
            editor = new GridCellComboBoxEditor(model) {
                    @Override
                    public void setValue3(Object value) {
                        super.setValue3(((SetComponentItem)value).getReportSource());
                    }
                };
            GridCellComboBoxRenderer cbox = new GridCellComboBoxRenderer() {
                @Override
                public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {
                    return super.prepareRenderer(rendererInfo, ((SetComponentItem)value).getReportSource());
                }
            };
            renderer = new GridCellWithButtonRenderer(cbox);
            buttonEditor = new GridCellWithButtonEditor(editor);
            // The button edits the held expression in an ExpressionEditDialog; on confirm the
            // expression entry is selected and editing ends, which hands the expression to
            // SetComponentColumn.setValue and from there to setReportTarget.
            buttonEditor.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, 
                                                          sandbox.getMetaData(expression.getProviderId()), 
                                                          expression, false, true, null);
                    dlg.show();
                    if (dlg.isConfirmed()) {
                        model.setSelectedItem(expression);
                        grid.stopEditing();
                    }
                }
            });
            sandbox = (Util.getSandbox());
        }

        /**
         * The current source decides which expression the model offers: an existing formula is
         * reused; otherwise one expression is created, labelled by the "_By_Formula_" text, parsed
         * from the none report's name in double quotes, and kept for later calls.
         */
        public GridCellWithButtonEditor getEditor(RowObjectGrid grid, Object value) {
            Object selected = ((SetComponentItem)value).getReportSource();

            this.grid = grid;
            int index = 0;
            // A grid index of -1 is treated as 0 when the new expression is created.
            if (grid instanceof ParamGrid) {
                index = ((ParamGrid)grid).index;
                if (index == -1) {
                    index = 0;
                }
            }

            model.removeAllElements();
            List templates = sandbox.getReportManager().getReports();
            // With no report list the model stays empty.
            if (templates != null) {
                if (selected instanceof ExpressionField) {
                    expression = (ExpressionField)selected;
                } else if (expression == null) {
                    expression = new ExpressionField(sandbox, index, -1, 2,
                                      FieldDataOperator.getParentOperator());
                    expression.setDefaultText(messages.getString("_By_Formula_"));
                    expression.tryParse(sandbox, sandbox.getFormulaContext(), 
                                        "\"" + MasterReport.getNoneReport().getName() + "\"");
                }
                model.addElement(expression);
                model.addElement(MasterReport.getNoneReport());
                for (Iterator itr = templates.iterator(); itr.hasNext(); ) {
                    model.addElement(itr.next());
                }
            }
            return buttonEditor;
        }
        
        public GridCellWithButtonRenderer getRenderer() {
            return renderer;
        }
    }
    
    /**
     * Value column for SetComponentItem. Rows 17 and 18 pick a workspace and a tab from combos;
     * rows 22 and 23 use the report and canned-report combos, whose cell value is the item copy
     * from getParams.
     */
    static class SetComponentColumn extends ParamColumn {
        public GenerateViewDlg.ComboCell workspaceCombo;
        public GenerateViewDlg.ComboCell layoutCombo;
        public ReportGridCellCombo reportCombo;
        public ReportContextGridCellCombo contextCombo;
        public GridCellCheckBoxRenderer checkBoxRenderer;
        public GridCellCheckBoxEditor checkBoxEditor;
        public SetComponentItem item;
                
        public SetComponentColumn(Component owner, Sandbox sandbox, int index, String columnName, SetComponentItem item) {
            super(owner, sandbox, index, columnName);
            workspaceCombo = new GenerateViewDlg.ComboCell();
            layoutCombo = new GenerateViewDlg.ComboCell();
            this.item = item;

            // The workspace combo is filled once here from the sandbox, so workspaces added while
            // the dialog is open are not offered.
            DefaultComboBoxModel model = (DefaultComboBoxModel)workspaceCombo.getEditor().getComboBox().getModel();
            for (Workspace workspace : (Iterable<Workspace>)sandbox.getWorkspaces()) {
                model.addElement(workspace);
            }
            // When the sandbox's current workspace id is not 128, the report manager is refreshed
            // before the report combos are built.
            if (sandbox.currentWorkspaceId != 128L) {
                sandbox.getReportManager().refresh(sandbox);
            }

            reportCombo = new ReportGridCellCombo();
            contextCombo = new ReportContextGridCellCombo();
            checkBoxRenderer = new GridCellCheckBoxRenderer();
            checkBoxEditor = new GridCellCheckBoxEditor();
        }

        @Override
        public Object getValue(Object item) {
            if ((item != null) && (((CommandParam)item).getValue() != null)) {
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            // Type 17 stores the workspace in the row and also writes its internal id, name and
            // workspace id straight into the edited item; ParamGrid.setCellValue relies on that
            // when it rebuilds the rows from the provider. Types 22 and 23 change the item copy
            // held in the row, and setParams later copies its report fields back.
            switch (((CommandParam)item).getType()) {
                case 17:
                        ((CommandParam)item).setValue(newValue);
                        SetComponentItem.setItemInternalId(this.item, ((Workspace)newValue).getInternalId());
                        SetComponentItem.setItemName(this.item, ((Workspace)newValue).getName());
                        SetComponentItem.setItemWorkspaceId(this.item, ((Workspace)newValue).getWorkspaceId());
                    return true;
                case 18:
                    ((CommandParam)item).setValue(newValue);
                    return true;
                case 22:
                    ((SetComponentItem)((CommandParam)item).getValue()).setReportTarget(newValue);
                    return true;
                case 23:
                    ((SetComponentItem)((CommandParam)item).getValue()).setCannedReport(newValue);
                    return true;
            }
            return false;
        }

        @Override
        public boolean isEditable(Object item) {
            // The report row is locked while a saved favorite, favoriteId above 0, is chosen;
            // choosing another canned-report entry unlocks it.
            if (((CommandParam)item).getType() == 22
                        && ((SetComponentItem)((CommandParam)item).getValue()).favoriteId > 0) {
                return false;
            }
            return super.isEditable(item);
        }

        /* Return the appropriate cell renderer for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate renderer.
        * @param row The current row
        * @param col The current column
        * @param rowObject The current object
        */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the renderer
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 17:
                        return workspaceCombo.getRenderer();
                    case 18:
                        return layoutCombo.getRenderer();
                    case 22:
                        return reportCombo.getRenderer();
                    case 23:
                        return contextCombo.getRenderer();
                }
            }
            return null;
        }

        /* Return the appropriate cell editor for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate editor.
        * @param index Row index
        * @param column Column index
        * @param rowObject The current object
        * @return Appropriate GridCellEditor to edit the value of this object
        */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the editor for a grid cell
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 17:
                        return workspaceCombo.getEditor();
                    case 18:
                        // The tab combo is rebuilt for each edit from the workspace in row 0,
                        // where getParams always puts it.
                        DefaultComboBoxModel model = (DefaultComboBoxModel)layoutCombo.getEditor().getComboBox().getModel();
                        model.removeAllElements();
                        // Get the workspace id from the workspace cell.
                        Workspace workspace = (Workspace)((CommandParam)((ParamGrid)grid).getRowObject(0)).getValue();
                        LayoutPreferenceList tabs = (LayoutPreferenceList)Client.getUserOptions().getViewPreferences().getPreferenceList(
                                14, workspace.getWorkspaceId());
                        // A blank LayoutItem comes first as the no-tab choice, and setParams
                        // treats its empty name as no tab. A workspace without tabs leaves the
                        // combo empty, and ParamGrid then makes that cell non-editable.
                        if (tabs != null && tabs.size() > 0) {
                            model.addElement(new LayoutItem());
                            for (Iterator itr = tabs.iterator(); itr.hasNext(); ) {
                                Object obj = itr.next();
                                model.addElement(obj);
                            }
                        }
                        return layoutCombo.getEditor();
                    case 22:
                        return reportCombo.getEditor(grid, param.getValue());
                    case 23:
                        return contextCombo.getEditor(grid, param.getValue());
                }
            }
            return null;
        }
    }
    
    /**
     * Value column for the single row of an email item: a combo of the sandbox's email items, with
     * a button that opens the chooser.
     */
    static class EmailColumn extends ParamColumn {
        public GridCellWithButtonRenderer buttonRenderer;
        public GridCellWithButtonEditor buttonEditor;

        /**
         * Constructor.
         * @param owner
         * @param sandbox
         * @param index
         * @param columnName
         */
        public EmailColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
        }

        @Override
        public Object getValue(Object item) {
            if (item != null && ((CommandParam)item).getValue() != null) {
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            ((CommandParam)item).setValue(newValue);
            return true;
        }

        /**
         * Opens the chooser for this column's index; a null result means the user cancelled, and
         * the row keeps its value.
         */
        public boolean selectItem(CommandParam item) {
            MutableNamedItem newNamedItem = WorkFlowDialog.chooseEmailItem(sandbox, index, item.getValue());
            if (newNamedItem != null) {
                item.setValue(newNamedItem);
                return true;
            }
            return false;
        }
        
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            // Renderer and editor are created on first use and then reused for every row.
            if (buttonRenderer == null) {
                buttonRenderer =
                    new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
            }
            return buttonRenderer;
        }
        
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object rowObject) {
            // The button listener is added once, when the editor is first created, and calls
            // selectItem with the row object of that first call; MyEmailNamedItem supplies a
            // single row.
            final Object item = rowObject;
            if (item != null) {
                if (buttonEditor == null) {
                    GridCellComboBoxEditor combo = new GridCellComboBoxEditor();
                    buttonEditor = new GridCellWithButtonEditor(combo);
                    buttonEditor.getButton().addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (selectItem((CommandParam)item)) {
                                // refreshValue reloads the combo from the row's new value before
                                // the edit ends, so the committed value is the chosen item.
                                buttonEditor.refreshValue();  // set value of combo
                                buttonEditor.stopEditing();
                            }
                        }
                    });
                }
                ((GridCellComboBoxEditor)buttonEditor.getEditor()).setModel(buildModel(item));
            }
            return buttonEditor;
        }

        /**
         * The combo lists the sandbox's email items for this column's index, and the model is new
         * for each edit.
         */
        public DefaultComboBoxModel buildModel(Object value) {
            DefaultComboBoxModel combo = new DefaultComboBoxModel();
            for (Iterator itr = sandbox.getEmailItemList(index).iterator(); itr.hasNext(); ) {
                combo.addElement(itr.next());
            }
            
            // Create new name if needed
            Object item = value;
            if (item instanceof CommandParam) {
                item = ((CommandParam)item).getValue();
            }
            if (item instanceof EmailNamedItem) {
                // An item whose internal id is -99 is placed first. If the list already holds an
                // item of the same name, the -99 item itself is renamed in angle brackets, so an
                // item named Weekly becomes <Weekly> and the two entries show different names.
                if (((EmailNamedItem)item).getInternalId() == -99) {
                    if (sandbox.getEmailItemList(index).getByName(item.toString()) != null) {
                        ((EmailNamedItem)item).setName("<" + item.toString() + ">");
                    }
                    combo.insertElementAt(item, 0);
                }
            }
            return combo;
        }
    } // class EmailColumn

    /**
     * Value column for SaveAsItem: rows 12 and 13 are string expressions, row 14 is a version
     * combo and row 15 a checkbox.
     */
    static class SaveAsColumn extends ParamColumn {
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());

        private ExpressionGridCellEditor editor = null;    // ExpressionField editor
        private FieldListProvider fieldList; /* stores all the fields */
        public GenerateViewDlg.ComboCell versionCombo;
        private GridCellCheckBoxRenderer checkBoxRenderer;
        private GridCellCheckBoxEditor checkBoxEditor;
        /**
         * Constructor.
         * @param owner The component settings will return to when done
         * @param sandbox
         * @param index The settings index
         * @param columnName The name of the column
         */
        public SaveAsColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
            
            // The name expressions work from the list of getFieldListProvider2(1), with
            // StringCriteria and an empty FieldStringData, as in the template column.
            fieldList = sandbox.getFieldListProvider2(1);
            editor = new ExpressionGridCellEditor(sandbox, fieldList, null, 
                            new StringCriteria(), new FieldStringData(sandbox),
                            false);
            versionCombo = new GenerateViewDlg.ComboCell();

            // initialize version combo box
            DefaultComboBoxModel model = (DefaultComboBoxModel)versionCombo.getEditor().getComboBox().getModel();
            // Versions 1 to 5 are offered, each built with both arguments equal to its number.
            model.addElement(new Project.ProjectVersion(1, 1));
            model.addElement(new Project.ProjectVersion(2, 2));
            model.addElement(new Project.ProjectVersion(3, 3));
            model.addElement(new Project.ProjectVersion(4, 4));
            model.addElement(new Project.ProjectVersion(5, 5));
            
            checkBoxRenderer = new GridCellCheckBoxRenderer();
            checkBoxEditor = new GridCellCheckBoxEditor();
        }
        @Override
        public Object getValue(Object item) {
            if ((item != null) && (((CommandParam)item).getValue() != null)) {
                if (((CommandParam)item).getValue() instanceof MyExpressionFieldProvider) {
                    return ((MyExpressionFieldProvider)((CommandParam)item).getValue()).getExpression();
                } else if (((CommandParam)item).getValue() instanceof Integer) {
                    // The stored Integer is shown as a ProjectVersion built the same way as the
                    // combo entries.
                    int version = ((Integer)(((CommandParam)item).getValue()));
                    return new Project.ProjectVersion(version, version);
                } 
                return ((CommandParam)item).getValue();
            }
            return "";
        }
        @Override
        public boolean setValue(Object item, Object newValue) {
            switch (((CommandParam)item).getType()) {
                case 12:
                case 13:
                    if (newValue instanceof ExpressionField) {
                        ((MyExpressionFieldProvider)((CommandParam)item).getValue()).setExpression((ExpressionField)newValue);
                        return true;
                    }
                    break;
                case 14:
                    ((CommandParam)item).setValue(new Integer(((Project.ProjectVersion)newValue).getBit()));
                    return true;
                // The checkbox value is stored unchanged; setParams expects a Boolean.
                case 15:
                    ((CommandParam)item).setValue(newValue);
                    return true;
            }
            return false;
        }
        /* Return the appropriate cell renderer for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate renderer.
        * @param row The current row
        * @param col The current column
        * @param rowObject The current object
        */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 12:
                    case 13:
                        return buttonRenderer;
                    case 14:
                        return versionCombo.getRenderer();
                    case 15:
                        return checkBoxRenderer;
                }
            }
            return null;
        }

        /**
        * Return the appropriate cell editor for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate editor.
        * @param row Row index
        * @param col Column index
        * @param rowObject The current object
        * @return Appropriate GridCellEditor to edit the value of this object
        */

        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the editor for a grid cell
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 12:
                    case 13:
                        // The single expression editor is pointed at this row's wrapper, so either
                        // name expression row is edited in place.
                        if (param.getValue() instanceof MyExpressionFieldProvider) {
                            editor.setProvidersWithFlag(fieldList, (MyExpressionFieldProvider)param.getValue(), true);
                        }
                        return editor;
                    case 14:
                        return versionCombo.getEditor();
                    case 15:
                        return checkBoxEditor;
                }
            }
            return null;
        }
    } 

    /**
     * Column for the parameters of a data view generation.
     */
    class DataViewColumn extends ParamColumn
        implements ActionListener {
        /**
         * Renderer shared by the date rows and, through filterCell, by the filter row.
         */
        private GridCellRenderer textRenderer = new FieldGridTextRenderer();
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
        /**
         * Field initializers run after the ParamColumn constructor, so sandbox here is already the
         * value passed to this column.
         */
        private FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);
        /**
         * Editor for the date rows: a text editor with a button that opens the calendar through
         * actionPerformed.
         */
        private GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor);
        private FieldDateData dateData;
        private FieldDateData.StyleDateFormat dateFormat = 
                    new FieldDateData.StyleDateFormat(3, 3, true);
        private GenerateViewDlg.ViewCell viewCell;
        private GenerateViewDlg.ActionCell actionCell;
        private GenerateViewDlg.FilterCell filterCell;
        private GenerateViewDlg.IntervalCell intervalCell;
        private GenerateViewDlg.PreambleCell preambleCell;

        /**
         * Constructor.
         * @param owner
         * @param sandbox
         * @param index
         * @param columnName
         */
        public DataViewColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
            // dateData parses and formats the date rows in dateFormat.
            dateData = new FieldDateData(sandbox);
            dateData.setFormat(dateFormat);
            // The date button, the filter cell and the preamble cell all report to this column's
            // actionPerformed, which branches on the type of the selected row.
            buttonEditor.getButton().addActionListener(this);
            viewCell = new GenerateViewDlg.ViewCell();
            actionCell = new GenerateViewDlg.ActionCell();
            filterCell = new GenerateViewDlg.FilterCell(sandbox, buttonRenderer);
            filterCell.addListener(this);
            intervalCell = new GenerateViewDlg.IntervalCell(sandbox);
            preambleCell = new GenerateViewDlg.PreambleCell(sandbox);
            preambleCell.addListener(this);
        }

        @Override
        public Object getValue(Object item) {
            if (item != null && ((CommandParam)item).getValue() != null ) {
                // Dates show as text in dateFormat, the mode Integer shows as the action cell's
                // display value, and the updater Vector shows as a Boolean that is true when it
                // holds at least one updater; other types show unchanged.
                switch(((CommandParam)item).getType()) {
                    case 2:
                    case 3:
                        Date date = (Date)(((CommandParam)item).getValue());
                        dateData.setDateMillis(date.getTime());
                        return dateData.format2(dateFormat);
                    case 5:
                        actionCell.setIndex(((Integer)((CommandParam)item).getValue()).intValue());
                        return actionCell.getValue();
                    case 7:
                        Vector vec = (Vector)(((CommandParam)item).getValue());
                        return new Boolean(vec != null && !vec.isEmpty());
                }
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            switch (((CommandParam)item).getType()) {
                case 1:
                case 4:
                    ((CommandParam)item).setValue(newValue);
                    return true;
                // Empty text clears the date but returns false. Text that parse2 accepts, with a
                // result above 0, replaces the date; otherwise the row is left unchanged and false
                // is returned.
                case 2:
                case 3:
                    if (newValue.toString().length() == 0) {
                        ((CommandParam)item).setValue(null);
                        break;
                    }
                    if (dateData.parse2(newValue.toString(), null) > 0) {
                        long millis = dateData.getLongValue();
                        Date date = (Date)((CommandParam)item).getValue();
                        if (date == null) {
                            date = new Date();
                            ((CommandParam)item).setValue(date);
                        }
                        // A new Date object is stored, so other holders of the old Date keep
                        // their time.
                        ((CommandParam)item).setValue(new Date(millis));
                        return true;
                    }
                    break;
                case 5:
                    // The action cell maps the chosen display value back to an index, which is
                    // stored as an Integer for setParams.
                    actionCell.setValue(newValue);
                    ((CommandParam)item).setValue(new Integer(actionCell.getIndex()));
                    return true;
                // The same rule as the other filter rows: a FilterField is stored, other non-empty
                // text opens the filter dialog, and empty text clears the filter.
                case 6:
                    if (newValue instanceof FilterField) {
                        ((CommandParam)item).setValue(newValue);
                    } else if (newValue.toString().length() > 0) {
                        actionPerformed(null);      // Model changed, but bring up dialog
                    } else {
                        ((CommandParam)item).setValue(null);
                    }
                    return true;
                case 7:
                    // Value set in button panel.
                    return true;
            }
            return false;
        }

        /* Return the appropriate cell renderer for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate renderer.
        * @param row The current row
        * @param col The current column
        * @param rowObject The current object
        */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the renderer
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 1:
                        return viewCell.getRenderer();
                    case 2:
                    case 3:
                        if (buttonRenderer == null) {
                            buttonRenderer = new GridCellWithButtonRenderer(new FieldGridTextRenderer());
                        }
                        return buttonRenderer;
                    case 4:
                        return intervalCell.getRenderer();
                    case 5:
                        return actionCell.getRenderer();
                    case 6:
                        return filterCell.getRenderer();
                    case 7:
                        return preambleCell.getRenderer();
                }
            }
            return null;
        }

        /**
        * Return the appropriate cell editor for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate editor.
        * @param index Row index
        * @param column Column index
        * @param rowObject The current object
        * @return Appropriate GridCellEditor to edit the value of this object
        */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the editor for a grid cell
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 1:
                        // The view editor and the filter editor are built with the grid's index,
                        // unlike the baseline and template columns, which pass 2.
                        return viewCell.buildViewEditor((ViewDefinition)param.getValue(), ((ParamGrid)grid).getIndex());
                    case 2:
                    case 3:
                        // Both date rows share one button editor; its button reaches
                        // actionPerformed, which opens the calendar for whichever date row is
                        // selected.
                        return buttonEditor;
                    case 4:
                        return intervalCell.getEditor();
                    case 5:
                        return actionCell.getEditor();
                    case 6:
                        if (param.getValue() instanceof FilterField) {
                            return filterCell.buildEditor((FilterField) param.getValue(), 
                                                ((ParamGrid)grid).getIndex(), null);
                        } else {
                            return filterCell.buildEditor(null, ((ParamGrid)grid).getIndex(), null);
                        }
                    case 7:
                        return preambleCell.getEditor();
                }
            }
            return null;
        }

        /**
        * This is called when the user clicks on the button of a cell
        * to edit the filter, the field updaters or a date.
        * @param evt A button click
        */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Branches on the type of the selected row, since the date, filter and updater cells
            // all report here.
            CommandParam param = (CommandParam)getParamGrid(ParamDlg.this).getRowObject(getParamGrid(ParamDlg.this).getSelectedRow());
            if (param.getType() == 6) {
                FilterField oldFilter = (FilterField)param.getValue();
                if (oldFilter == null) {
                    oldFilter = new FilterField(sandbox, getParamGrid(ParamDlg.this).index, -1, 
                                                4, FieldDataOperator.getParentOperator());
                }
                // editFilter returns null on cancel; the open edit is then cancelled and the row
                // keeps its filter.
                FilterField newFilter = filterCell.editFilter(oldFilter, getParamGrid(ParamDlg.this).index);
                if (newFilter != null) {
                    param.setValue(newFilter);
                    getParamGrid(ParamDlg.this).stopEditing();
                } else {
                    getParamGrid(ParamDlg.this).cancelEditing();
                }
            } else if (param.getType() == 7) {
                // The updater dialog gets the field list for the grid's index and the row's
                // current Vector, or an empty one; on confirm the dialog's updaters replace the
                // row value.
                DefaultFieldListProvider list = sandbox.getFieldListProvider(getParamGrid(ParamDlg.this).getIndex());
                Vector oldUpdaters = (Vector)param.getValue();
                if(oldUpdaters == null) {
                     oldUpdaters = new Vector();
                }
                FieldUpdaterDlg dlg = new FieldUpdaterDlg(sandbox, oldUpdaters, list);
                dlg.show();
                if (dlg.isConfirmed()) {
                    param.setValue(dlg.updaters);
                    getParamGrid(ParamDlg.this).stopEditing();
                } else {
                    getParamGrid(ParamDlg.this).cancelEditing();
                }
            } else if ((param.getType() == 2) || (param.getType() == 3)) {
                Date date = (Date)param.getValue();
                PlainDate plain = null;
                // The calendar starts at the row's date, or, for an empty row, at a PlainDate
                // built from the sandbox's time zone alone.
                if (date != null) {
                    plain = new PlainDate(sandbox.getTimeZone(), date.getTime());
                } else {
                    plain = new PlainDate(sandbox.getTimeZone());
                }
                CalendarDialog dialog = CalendarDialog.createForDate(owner, sandbox, 
                                                sandbox.getDefaultWorkSchedule(), plain);
                dialog.show();
                // A null formatted date is taken as no choice and cancels the edit; otherwise the
                // result of getTime() on the selected date is stored and the edit ends.
                if (dialog.formatSelectedDate(dateFormat) != null) {
                    param.setValue(dialog.getSelectedDate().getTime());
                    getParamGrid(ParamDlg.this).stopEditing();
                } else {
                    getParamGrid(ParamDlg.this).cancelEditing();
                }
            }
        }
    } // class DataViewColumn

    /**
     * Command info provider which generates a data view.
     */
    public static class MyViewDefItem extends GenerateView.ViewDefItem implements BaseActionCommand {
        /**
         * Command item that generates a data view; it adds optional start and end dates to the
         * view settings of its superclass.
         */
        public static final long serialVersionUID = -1L;
        private Date startDate, endDate;

        public MyViewDefItem() {
        }

        public MyViewDefItem(int id, String name) {
            super(id, name);
        }

        public MyViewDefItem(MyViewDefItem copy) {
            super(copy);
            if (copy.startDate != null) {
                // The dates are cloned so a copy and its source do not share mutable Date objects.
                startDate = (Date)copy.startDate.clone();
            }
            if (copy.endDate != null) {
                endDate = (Date)copy.endDate.clone();
            }
        }

        @Override
        public String toString() {
            return messages.getString("Generate_Data_View");
        }

        @Override
        public String getName() {
            return getDefinition().getName();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The base fields come first, then version 0 and the two dates, either of which may be
            // null.
            super.writeExternal(out);
            out.writeInt(0);
            out.writeObject(startDate);
            out.writeObject(endDate);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            in.readInt(); // format version
            startDate = (Date)in.readObject();
            endDate = (Date)in.readObject();
        }

        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> list = new ArrayList<CommandParam>();
            // With no definition yet, the sandbox's first view definition is offered, so at least
            // one must exist.
            ViewDefinition def = getDefinition();
            if (def == null) {
                def = (ViewDefinition)Util.getSandbox().getViewDefinitions().get(0);
            }
            // Rows appear as view, start, end, mode, filter, time scale, updaters; setParams
            // matches by type, so this order only affects what the user sees.
            list.add(new CommandParam(1, def));
            list.add(new CommandParam(2, startDate));
            list.add(new CommandParam(3, endDate));
            list.add(new CommandParam(5, new Integer(mode)));
            list.add(new CommandParam(6, filter));
            list.add(new CommandParam(4, timeScale));
            list.add(new CommandParam(7, updaters));
            return list;
        }

        @Override
        public void setParams(List<CommandParam> params) {
            // The filter is reset first, so a list without a type-6 row leaves the item with no
            // filter. The type-5 value must be an Integer, since it is unboxed.
            filter = null;
            Iterator itr = params.iterator();
            while (itr.hasNext()) {
                CommandParam param = (CommandParam)itr.next();
                switch (param.getType()) {
                    case 1:
                        definition = (ViewDefinition)param.getValue();
                        break;
                    case 2:
                        startDate = (Date)param.getValue();
                        break;
                    case 3:
                        endDate = (Date)param.getValue();
                        break;
                    case 4:
                        timeScale = (TimeScale)param.getValue();
                        break;
                    case 5:
                        mode = ((Integer)param.getValue()).intValue();
                        break;
                    case 6:
                        filter = (FilterField)param.getValue();
                        break;
                    case 7:
                        updaters = (Vector)param.getValue();
                        break;
                }
            }
        }

        @Override
        public CommandInfoProvider copy() {
            return new MyViewDefItem(this);
        }

        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            // Validation is the superclass's resolve; the object type and properties are not used.
            return resolve(sandbox);
        }

        /**
         * @return the startDate
         */
        public Date getStartDate() {
            return startDate;
        }

        /**
         * @return the endDate
         */
        public Date getEndDate() {
            return endDate;
        }

        @Override
        public boolean validate(Sandbox sandbox, WorkflowActionEvent evt) throws ExtException {
            // Runs the generation at once: the optional dates become constant date fields, this
            // item is the only view item, and one valid job of kind 2 goes to
            // GenerateView.runJobs. The method returns true unless an exception propagates.
            GenerateView.Params params = new GenerateView.Params();
            // Start date
            Date start = getStartDate();
            if (start != null) {
                params.startDate = new ConstantField(new FieldDateData(sandbox, start.getTime()));
            }
            // End date
            Date end = getEndDate();
            if (end != null) {
                params.endDate = new ConstantField(new FieldDateData(sandbox, end.getTime()));
            }
            // Item
            params.items = new Vector();
            resolve(sandbox);
            params.items.add(this);
            
            ServletJobDefinition job = new ServletJobDefinition(
                2, params, true);
            job.isValid = true;
            ArrayList jobs = new ArrayList(1);
            jobs.add(job);
            GenerateView.runJobs(evt.getOwner(), sandbox, 
                                evt.getProvider(), jobs);
            return true;
        }
        
        @Override
        public boolean edit(Sandbox sandbox, int slot) {
            // Opens the parameter dialog with no owner for the given slot; the dialog is modal, so
            // its result is known when show returns, and only OK gives true.
            ParamDlg dlg = new ParamDlg(null, sandbox, slot, this, false);
            dlg.show();
            if (dlg.getFieldData()) {
                return true;
            }
            return false;
        }

        @Override
        public String getSummary() {
            return getName();
        }

        @Override
        public boolean isUserCommand() {
            return true;
        }

        @Override
        public boolean hasCustomParams() {
            return false;
        }
    }

    /**
     * Command info provider which defines an email command
     */
    public static class MyEmailNamedItem extends EmailNamedItem implements BaseActionCommand {
        /**
         * Command item that sends an email built from its own named-item settings.
         */
        public static final long serialVersionUID = -1L;
        
        public MyEmailNamedItem() {
            super();
        }
        
        public MyEmailNamedItem(String name, int id) {
            super(name, id);
        }
        
        public MyEmailNamedItem(MyEmailNamedItem original) {
            super(original);
        }
        
        public MyEmailNamedItem(EmailNamedItem original) {
            super(original);
        }
        
        @Override
        public String toString() {
            return messages.getString("Send_EMail");
        }
        
        @Override
        public List getParams() {
            List list = new ArrayList();
            // The single row holds a clone, so edits in the grid do not touch this item until
            // setParams copies the named fields back.
            list.add(new CommandParam(0, clone()));
            return list;
        }
        
        @Override
        public void setParams(List<CommandParam> params) {
            // Only the first row is read, and its value must be an EmailNamedItem.
            copyNamedFrom((EmailNamedItem)params.get(0).getValue());
        }
                
        @Override
        public CommandInfoProvider copy() {
            return new MyEmailNamedItem(this);
        }
        
        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            // Any item whose internal id is not -99 is matched against the stored email items of
            // the given object type, and a match's named fields are copied in before resolveAll
            // runs.
            if (getInternalId() != -99) {
                // Try to resolve the template's ID
                EmailNamedItem matchItem = EmailNamedItemList.findItem(sandbox, objectType, this);
                if (matchItem != null) {
                    copyNamedFrom(matchItem);
                }
            }
            return super.resolveAll(sandbox);
        }
        
        @Override
        public boolean validate(Sandbox sandbox, WorkflowActionEvent evt) throws ExtException {
            String errMsg = "";
            try {
                // An error text returned by the mail call and the message of anything it throws
                // are handled alike; either is shown in a notice, and the method still returns
                // true.
                errMsg = MailClientProcessor.sendHtmlEmailWithoutFlag(null, this, evt.getProvider());
            } catch (Throwable ex) {
                errMsg = ex.getMessage();
            }
            if (errMsg != null && errMsg.length() > 0) {
                MessageDialog.showNotice(messages, "Failed_to_send_email_", new Object[] { errMsg });
            }
            return true;
        }
        
        @Override
        public boolean edit(Sandbox sandbox, int slot) {
            ParamDlg dlg = new ParamDlg(null, sandbox, slot, this, false);
            dlg.show();
            if (dlg.getFieldData()) {
                return true;
            }
            return false;
        }
    
        @Override
        public String getSummary() {
            return getName();
        }
    
        @Override
        public boolean isUserCommand() {
            return true;
        }
    
        @Override
        public boolean hasCustomParams() {
            return false;
        }
    }

    /**
     * Accepts ExpressionFields of data type 12 whose list elements are FieldIntegerData, the form
     * that SaveBaselineItem.evaluate reads.
     */
    class BaselinesCriteria implements Criteria
    {
        public BaselinesCriteria() {
        }

        @Override
        public boolean accepts(Object rowObject) {
            if (rowObject instanceof ExpressionField) {
                ExpressionField field = (ExpressionField)rowObject;
                if (field.getDataType() == 12 &&
                    ((FieldListData)field.getFieldData()).getElementData() instanceof FieldIntegerData) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            return new BaselinesCriteria();
        }
    }

    /**
     * Value column for the baseline items: row 8 is the baseline-list expression and row 9 the
     * task filter.
     */
    class BaselineColumn extends ParamColumn
        implements ActionListener {
        private GridCellRenderer textRenderer = new FieldGridTextRenderer();
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
        private GenerateViewDlg.FilterCell filterCell;
        private GridCellWithButtonRenderer comboRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
        private ExpressionGridCellEditor baselineEditor = null;    // baseline editor
        private FieldListProvider fieldList; /* stores all the fields */

        /**
         * Constructor.
         * @param owner The component settings will return to when done
         * @param sandbox
         * @param index The settings index
         * @param columnName The name of the column
         */
        public BaselineColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(owner, sandbox, index, columnName);
            filterCell = new GenerateViewDlg.FilterCell(sandbox, buttonRenderer);
            filterCell.addListener(this);
            // The baseline editor works from the list of getFieldListProvider2(2), with
            // BaselinesCriteria and a list of integers as its starting data.
            fieldList = sandbox.getFieldListProvider2(2);
            baselineEditor = new ExpressionGridCellEditor(sandbox, fieldList, null, 
                            new BaselinesCriteria(),
                            new FieldListData(sandbox, new FieldIntegerData()),
                            false);
        }
        @Override
        public Object getValue(Object item) {
            if ((item != null) && (((CommandParam)item).getValue() != null)) {
                if (((CommandParam)item).getValue() instanceof MyExpressionFieldProvider) {
                    return ((MyExpressionFieldProvider)((CommandParam)item).getValue()).getExpression();
                }
                return ((CommandParam)item).getValue();
            }
            return "";
        }

        @Override
        public boolean setValue(Object item, Object newValue) {
            // Type 8 accepts only an ExpressionField; type 9 follows the filter rule of the other
            // columns and returns true in every case.
            switch (((CommandParam)item).getType()) {
                case 8:
                    if (newValue instanceof ExpressionField) {
                        ((MyExpressionFieldProvider)((CommandParam)item).getValue()).setExpression((ExpressionField)newValue);
                        return true;
                    }
                    break;
                case 9:
                    if (newValue instanceof FilterField) {
                        ((CommandParam)item).setValue(newValue);
                    } else if (newValue.toString().length() > 0) {
                        actionPerformed(null);      // Model changed, but bring up dialog
                    } else {
                        ((CommandParam)item).setValue(null);
                    }
                    return true;
            }
            return false;
        }

        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int index, int column, Object item) {
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 8:
                        return comboRenderer;
                    case 9:
                        return filterCell.getRenderer();
                }
            }
            return null;
        }

        /**
        * Return the appropriate cell editor for this cell.
        * If this column is to display different objects,
        * then get the object's type and chose the appropriate editor.
        * @param index Row index
        * @param column Column index
        */

        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int index, int column, Object item) {
            // Dynamically return the editor for a grid cell
            CommandParam param = (CommandParam)item;
            if (param != null) {
                switch(param.getType()) {
                    case 8:
                        if (param.getValue() instanceof MyExpressionFieldProvider) {
                            baselineEditor.setProvidersWithFlag(fieldList, (MyExpressionFieldProvider)param.getValue(), true);
                        }
                        return baselineEditor;
                    case 9:
                        // The filter editor is built with index 2, as in the template column.
                        if (param.getValue() instanceof FilterField) {
                            return filterCell.buildEditor((FilterField) param.getValue(), 
                                                            2, null);
                        } else {
                            return filterCell.buildEditor(null, 2, null);
                        }
                }
            }
            return null;
        }

        /**
        * This is called when the user clicks on the button to edit the filter.
        */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only a selected type-9 row opens the filter dialog, and a null filter is replaced by
            // a new one before editing.
            CommandParam param = (CommandParam)getParamGrid(ParamDlg.this).getRowObject(getParamGrid(ParamDlg.this).getSelectedRow());
            if (param.getType() == 9) {
                FilterField oldFilter = (FilterField)param.getValue();
                if (oldFilter == null) {
                    oldFilter = new FilterField(sandbox, 2, -1, 
                                                4, FieldDataOperator.getParentOperator());
                }
                FilterField newFilter = filterCell.editFilter(oldFilter, 2);
                if (newFilter != null) {
                    param.setValue(newFilter);
                    getParamGrid(ParamDlg.this).stopEditing();
                } else {
                    getParamGrid(ParamDlg.this).cancelEditing();
                }
            }
        }
    } // class BaselineColumn

    /**
     * Accepts ExpressionFields of data type 2; the template and save-as columns use it for their
     * name expressions.
     */
    static class StringCriteria implements Criteria
    {
        public StringCriteria() {
        }

        @Override
        public boolean accepts(Object rowObject) {
            if (rowObject instanceof ExpressionField) {
                if (((ExpressionField)rowObject).getDataType() == 2) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            return new StringCriteria();
        }
    }

    /**
     * Same parameters, stored form and evaluation as SaveBaselineItem; only the class differs, and
     * createCommandItem uses it for REMOVE_BASELINE.
     */
    public static class RemoveBaselineItem extends SaveBaselineItem {

        public static final long serialVersionUID = -1L;

        public RemoveBaselineItem() {
            super();
        }

        public RemoveBaselineItem(long id, ExpressionField expression, ClientCommand command) {
            super(id, expression, command);
        }
    }
    
    /**
     * BaseCommandItem which hosts a ClientCommand and a filter
     */
    public static class SaveBaselineItem extends BaseCommandItem {

        /**
         * Command item holding an expression that lists baseline numbers and a filter that selects
         * tasks.
         */
        public static final long serialVersionUID = -1L;

        /** The expression listing the baselines */
        public ExpressionField expression;

        /** The filter selecting the tasks */
        public FilterField filter;

        /**
         * Constructor.
         */
        public SaveBaselineItem(long id, ExpressionField expression, ClientCommand command) {
            super(id, command);
            this.expression = expression;
        }

        /**
         * Constructor.
         */
        public SaveBaselineItem() {
        }

        @Override
        public CommandInfoProvider copy() {
            // The copy shares the expression and the filter.
            SaveBaselineItem item = new SaveBaselineItem(commandId, expression, command);
            item.filter = filter;
            return item;
        }
        
        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> l = new ArrayList<CommandParam>();
            // Row 8 wraps the expression for the grid's editor; row 9 holds the filter, which may
            // be null.
            l.add(new CommandParam(8, new MyExpressionFieldProvider(expression)));
            l.add(new CommandParam(9, filter));
            return l;
        }

        @Override
        public Object evaluate(Sandbox sandbox, FieldDataProvider parent) {
            // Output tasks selected by the filter
            final Project msp = (Project)parent;
            // The result is the task list, the flag array and the process value, and process is
            // the constant 1.
            final List list = new ArrayList(3);
            final List output = new ArrayList();
            final int process = 1;

            // With no filter every task is included; otherwise only the tasks the filter accepts,
            // in the project's task order.
            ExtListIterator itr = msp.getTaskListIterator();
            itr.reset();
            while (itr.hasNext()) {
                Task aTask = (Task)itr.next();
                if (filter == null) {
                    output.add(aTask);
                } else if (filter.evaluate(sandbox, aTask)) {
                    output.add(aTask);
                }
            }
            list.add(output);

            // Output baseline flags
            Boolean[] flags = new Boolean[14];
            // All 14 flags start false.
            for (int i = 0; i < 14; i++) {
                flags[i] = new Boolean(false);
            }
            // Each integer n that the expression yields sets flags[n - 1]; for example the values
            // 1 and 3 set flags[0] and flags[2]. A value outside 1 to 14 throws
            // ArrayIndexOutOfBoundsException, and a null result leaves every flag false.
            FieldListData data = (FieldListData)
                expression.fetchData((FieldSandbox)sandbox, parent, (Slot)null);
            if (data != null) {
                ExtIterator iter = data.elements();
                iter.reset();
                while (iter.hasNext()) {
                    FieldIntegerData bData = (FieldIntegerData)iter.next();
                    flags[bData.getIntValue() - 1] = Boolean.TRUE;
                }
            }
            list.add(flags);
            list.add(new Integer(process));
            return list;
        }
        
        @Override
        public void setParams(List<CommandParam> params) {
            Iterator itr = params.iterator();
            while (itr.hasNext()) {
                CommandParam param = (CommandParam)itr.next();
                switch (param.getType()) {
                    case 8:
                        expression = ((MyExpressionFieldProvider)param.getValue()).getExpression();
                        break;
                    case 9:
                        filter = (FilterField)param.getValue();
                        break;
                }
            }
        }
        
        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            super.resolveAndValidate(sandbox, objectType, properties);
            try {
                // Both fields go through resolveField; a null filter is kept, and a failure to
                // resolve returns false.
                this.expression = (ExpressionField)resolveField(sandbox, expression);
                filter = (FilterField)resolveField(sandbox, filter);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The base fields, then version 0, the expression and the filter; readExternal reads
            // them in the same order.
            super.writeExternal(out);
            out.writeInt(0);
            out.writeObject(expression);
            out.writeObject(filter);
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            in.readInt(); // format version
            this.expression = (ExpressionField)in.readObject();
            filter = (FilterField)in.readObject();
        }
        
        @Override
        public boolean isUserCommand() {
            return true;
        }

        @Override
        public boolean referencesItem(Object item) {
            return (Field.refersTo(this.expression, item) || Field.refersTo(this.filter, item));
        }
    }

    /**
     * Command info provider which saves the project under a new name or version.
     */
    public static class SaveAsItem extends BaseCommandItem {

        /**
         * Command item that saves the parent project under a name from an expression and a chosen
         * version.
         */
        public static final long serialVersionUID = -1L;

        /** The expression giving the new name */
        private ExpressionField nameExpression;
        
        private ExpressionField secondExpression;

        /**
         * The version starts at 1.
         */
        private int version = 1;
        
        private boolean copyFlag = false;

        /**
         * Constructor.
         */
        public SaveAsItem(long id, ClientCommand command) {
            super(id, command);
        }

        /**
         * Constructor.
         */
        public SaveAsItem() {
        }

        @Override
        public CommandInfoProvider copy() {
            SaveAsItem item = new SaveAsItem(commandId, command);
            item.nameExpression = nameExpression;
            item.secondExpression = secondExpression;
            item.version = version;
            item.copyFlag = copyFlag;
            return item;
        }

        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> l = new ArrayList<CommandParam>();
            l.add(new CommandParam(12, new MyExpressionFieldProvider(nameExpression)));
            l.add(new CommandParam(13, new MyExpressionFieldProvider(secondExpression)));
            // Version and copy flag go in as an Integer and a Boolean; the save-as column converts
            // the version to and from a ProjectVersion.
            l.add(new CommandParam(14, new Integer(version)));
            l.add(new CommandParam(15, new Boolean(copyFlag)));
            return l;
        }

        /**
         * @return List of the project, the process flags and the version,
         *         or Boolean false if the project must not be saved.
         */
        @Override
        public Object evaluate(Sandbox sandbox, FieldDataProvider parent) {
            final Project msp = (Project)parent;
            // The project's current name is the default.
            String name = msp.getName();

            // Try to evaluate the name
            if (nameExpression != null && !nameExpression.hasNoRoot()) {
                // formatData gives the expression's text, and an empty result keeps the current
                // name.
                String eval = nameExpression.formatData((FieldSandbox)sandbox, parent, (Slot)null, (ExtIterator)null, (FieldFormat)null);
                if (eval.length() > 0) {
                    name = eval;
                }
            }
            final List list = new ArrayList(3);
            list.add(msp);          // [0]
            // There is nothing to do when the project is ready and both the name, compared
            // case-sensitively, and the version are unchanged.
            if (msp.isReady() && name.equals(msp.getName()) &&
                this.version == msp.getVersion()) {
                return new Boolean(false);
            }
            boolean nameChanged = false;
            // The name counts as changed when it differs ignoring case, or when a stored project,
            // with an internal id of 0 or more, is dirty. A change in case alone therefore passes
            // the check above but does not count here.
            if (!name.equalsIgnoreCase(msp.getName())) {
                nameChanged = true;
            } else if (msp.getInternalId() >= 0 && msp.getDirtyFlag()) {
                nameChanged = true;
            }
            // The evaluated name is applied to the project before the version checks, so it stays
            // set even when one of them returns false.
            msp.setName6(name);
            // A version change without a name change is checked: a cached copy of that version, a
            // failed access check, or a move to version 1 that is not compatible, which also fires
            // message 102, each return false. A negative lock id skips the access and
            // compatibility checks.
            if (!nameChanged && this.version != msp.getVersion()) {
                if ((msp.getSandbox().getProjectCache().find(msp.getInternalId(), this.version)) != null) {
                    return new Boolean(false);
                }
                long lockId = GetProjectLockIdReqProcessor.requestLockIdValue(
                    Util.getClientSession(), msp.getInternalId(), this.version);
                if (lockId >= 0) {
                    if (!Project.hasProjectAccess(msp.getSandbox(), msp.getInternalId(), this.version)) {
                        return new Boolean(false);
                    } else if (this.version == 1 && !msp.isVersionCompatible()) {
                        msp.getSandbox().getMessageHandler().fireMessage((Object)null, 102);
                        return new Boolean(false);
                    }
                }
            }
            // Process flags: 1 for a name change, 8 when calculation is enabled, 0x20 for a
            // read-only project. Example: a new name with calculation on and a writable project
            // gives 9.
            int process = 0;
            if (nameChanged) {
                process |= 1;
            }
            if (Client.getClientSession().getOptions().isCalculationEnabled()) {
                process |= 8;
            }
            if (msp.isReadOnlyState()) {
                process |= 0x20;
            }
            list.add(new Integer(process));     // [1]
            list.add(new Integer(this.version));    // [2]

            return list;
        }
        
        @Override
        public void setParams(List<CommandParam> params) {
            Iterator itr = params.iterator();
            while (itr.hasNext()) {
                CommandParam param = (CommandParam)itr.next();
                switch (param.getType()) {
                    case 12:
                        // Each row's value must have the type getParams put in it, or the cast
                        // throws.
                        this.nameExpression = ((MyExpressionFieldProvider)param.getValue()).getExpression();
                        break;
                    case 13:
                        this.secondExpression = ((MyExpressionFieldProvider)param.getValue()).getExpression();
                        break;
                    case 14:
                        this.version = ((Integer)param.getValue()).intValue();
                        break;
                    case 15:
                        this.copyFlag = ((Boolean)param.getValue()).booleanValue();
                        break;
                }
            }
        }
        
        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            super.resolveAndValidate(sandbox, objectType, properties);
            try {
                // Null expressions pass through, and any failure to resolve returns false.
                this.nameExpression = (ExpressionField)resolveField(sandbox, nameExpression);
                this.secondExpression = (ExpressionField)resolveField(sandbox, secondExpression);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The base fields, then version 0, both expressions, the version int and the copy
            // flag, in the order readExternal uses.
            super.writeExternal(out);
            out.writeInt(0);
            out.writeObject(nameExpression);
            out.writeObject(secondExpression);
            out.writeInt(version);
            out.writeBoolean(copyFlag);
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            in.readInt(); // format version
            nameExpression = (ExpressionField)in.readObject();
            secondExpression = (ExpressionField)in.readObject();
            version = in.readInt();
            copyFlag = in.readBoolean();
        }

        @Override
        public boolean isUserCommand() {
            // Save-as counts as a non-user command, as do the four NoParamItem commands listed
            // there.
            return false;
        }

        @Override
        public boolean referencesItem(Object item) {
            return (Field.refersTo(nameExpression, item) ||
                Field.refersTo(secondExpression, item));
        }
    }
    
    /**
     * BaseCommandItem which opens the given workspace.
     */
    public static class SetComponentItem implements BaseActionCommand, CommandInfoProvider.PossiblyDefaultCommandInfoProvider {
        /**
         * Command item that opens a workspace, a tab or, when workspaceId is 128, a report with
         * optional saved favorite settings. Ids and names are stored, while the resolved
         * workspace, report and layout item are transient and are found again by
         * resolveAndValidate or on demand.
         */
        public static final long serialVersionUID = -1L;
        private long workspaceId;
        private String workspaceName;
        /**
         * -1 means no internal id; referencesItem compares internal ids only when they are above
         * 0.
         */
        private long workspaceInternalId = -1;
        private String tabName;
        /**
         * Holds the tab id, or the report id when workspaceId is 128; setReportTarget sets -99 for
         * a formula source.
         */
        private long tabId;
        private String reportName;
        private Field formulaField;
        private transient Workspace workspace;
        private transient MasterReport report;
        private transient LayoutActionItem layoutItem;
        /**
         * -2 is the default and maps to the Update_from_click entry; 0, -1 and -3 are the other
         * fixed entries, and values above 0 are saved favorites.
         */
        public long favoriteId = -2;
        public ExtReportFavorite favorite;
        public boolean useDefault = false;

        /** True when the command sets a given workspace (its name and id), not just the current component. */
        public boolean isWorkspaceTarget() {
            return useDefault;
        }

        /**
         * Constructor.
         */
        public SetComponentItem() {
        }

        public SetComponentItem(long id, String workspaceTabName, long workspaceInternalId, boolean useDefault) {
            // The name goes into workspaceName, and no tab is set.
            this.workspaceId = id;
            this.workspaceName = workspaceTabName;
            this.workspaceInternalId = workspaceInternalId;
            this.useDefault = useDefault;
        }
        
        public SetComponentItem(long id, String workspaceName, long workspaceInternalId, String tabName) {
            // Delegates for the id and the tab, then sets the workspace name and internal id.
            this(id, tabName);
            this.workspaceName = workspaceName;
            this.workspaceInternalId = workspaceInternalId;
        }
        
        /**
         * Constructor.
         */
        public SetComponentItem(long id, String tabName) {
            this.workspaceId = id;
            this.tabName = tabName;
        }

        @Override
        public CommandInfoProvider copy() {
            // For workspace id 0 with an empty tab name, this item's own id is first set to 128 or
            // to 1, depending on the sandbox's current workspace id, so copy changes the source
            // too. tabName must not be null here.
            if (workspaceId == 0 && tabName.isEmpty()) {
                // Set default workspace id from current report, if available
                if (Util.getSandbox() != null && Util.getSandbox().currentWorkspaceId == 128L) {
                    workspaceId = 128L;
                } else {
                    workspaceId = 1L;
                }
            }
            SetComponentItem item = new SetComponentItem(workspaceId, workspaceName, workspaceInternalId, tabName);
            item.useDefault = useDefault;
            item.tabId = tabId;
            item.reportName = reportName;
            item.favoriteId = favoriteId;
            item.favorite = favorite;
            // A field with a negative id is cloned for the copy; a field with any other id is
            // shared.
            if (formulaField != null && formulaField.getFieldId() < 0) {
                item.formulaField = (Field)formulaField.clone();
            } else {
                item.formulaField = formulaField;
            }
            return item;
        }

        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> l = new ArrayList<CommandParam>();
            // Row 0 is always the workspace found by name and id. For workspace 128, rows 1 and 2
            // share one copy of this item, so edits in either row land on the object setParams
            // reads; otherwise row 1 is the tab's layout item.
            l.add(new CommandParam(17, Util.getSandbox().getWorkspaces().findByNameAndTab(workspaceName, 
                    workspaceId)));
            if (workspaceId == 128L) {
                CommandInfoProvider temp = copy();  // resolve report field in copy
                l.add(new CommandParam(22, temp));
                l.add(new CommandParam(23, temp));  // navigation context
            } else {
                l.add(new CommandParam(18, 
                    findLayoutItemIn(Util.getSandbox(), tabName, tabId)));
            }
            return l;
        }
        
        @Override
        public void setParams(List<CommandParam> params) {
            // Reads by position, matching getParams: row 0 is the workspace, row 1 the report copy
            // or the tab. A value that is not a Workspace is taken as a name String.
            CommandParam param = params.get(0);
            if ((param.getValue() instanceof Workspace)) {
                this.workspaceId = ((Workspace)param.getValue()).getWorkspaceId();
                this.workspaceName = ((Workspace)param.getValue()).getName();
                this.workspaceInternalId = ((Workspace)param.getValue()).getInternalId();
            } else {
                this.workspaceId = Client.getWorkspaceId((String)param.getValue());
            }

            // For workspace 128 the report fields come from the copy; if row 1 holds no copy they
            // are reset, with favoriteId back to -2.
            if (this.workspaceId == 128L) {
                param = params.get(1);
                if (param.getValue() instanceof SetComponentItem) {
                    SetComponentItem temp = (SetComponentItem)param.getValue();
                    this.report = temp.report;
                    this.tabId = temp.tabId;
                    this.reportName = temp.reportName;
                    this.formulaField = temp.formulaField;
                    this.favoriteId = temp.favoriteId;
                    this.favorite = temp.favorite;
                    this.workspaceName = temp.workspaceName;
                } else {
                    this.report = null;
                    this.tabId = 0;
                    this.reportName = null;
                    this.formulaField = null;
                    this.favoriteId = -2;
                    this.favorite = null;
                }
            } else {
                param = params.get(1);
                // A null layout item or one with a blank name means no tab, which also sets tabId
                // to 0.
                if (param.getValue() != null && !((LayoutActionItem)param.getValue()).getName().isEmpty()) {
                    this.tabName = ((LayoutActionItem)param.getValue()).getName();
                    this.tabId = ((LayoutActionItem)param.getValue()).getInternalId();
                } else {
                    this.tabName = null;
                    this.tabId = 0;
                }
            }
        }
        
        @Override
        public boolean resolveAndValidate(Sandbox sandbox, int objectType, HashSet properties) {
            // Workspace ids 32768 and 2 are rewritten to 4, and any tab name gets the old
            // workspace's name as a prefix, such as "Name: Tab"; oldId keeps the old id for the
            // name lookup below.
            final long oldId = this.workspaceId;  // used to remember integer id if tabname specified
            if (this.workspaceId == 32768L ||
                this.workspaceId == 2L) {
                if (tabName != null) {
                    // Prefix the tab name with the workspace name.
                    tabName = Client.getWorkspaceName(this.workspaceId) + ": " + tabName;
                }
                this.workspaceId = 4L;
            }

            // With a stored name, BY_ID mode tries the internal id first when it is above 0, then
            // findWorkspace searches by internal id, name and id; a found workspace refreshes the
            // stored name and internal id.
            if (this.workspaceName != null && !this.workspaceName.isEmpty()) {
                if (this.workspaceInternalId > 0 &&
                    sandbox.getResolveMode() == ResolveMode.BY_ID) {
                    // Resolve by internal ID only
                    this.workspace = sandbox.getWorkspace(this.workspaceInternalId);
                }
                if (this.workspace == null) {
                    this.workspace = sandbox.findWorkspace(this.workspaceInternalId, this.workspaceName, workspaceId);
                }
                if (this.workspace != null) {
                    this.workspaceName = this.workspace.getName();
                    this.workspaceInternalId = this.workspace.getInternalId();
                }
            } else {
                // Without a name, a remapped workspace with no tab takes the old workspace's name,
                // and the sandbox's workspace list is then searched without checking the user's
                // menu.
                if (oldId != this.workspaceId && tabName == null) {
                    this.workspaceName = Client.getWorkspaceName(oldId);
                }
                final LayoutActionItem candidate = findLayoutItemMatch(sandbox,
                    this.workspaceId, this.workspaceName, this.workspaceInternalId,
                    this.tabName, this.tabId, false);
                if (candidate != null) {
                    if (candidate instanceof Workspace) {
                        this.workspace = (Workspace)candidate;
                    }
                    this.workspaceName = candidate.getName();
                    this.workspaceInternalId = candidate.getInternalId();
                }
            }
            
            // For workspace 128 a formula is resolved and a failure returns false; otherwise a
            // stored report is looked up by id in BY_ID mode and then by id and name. A missing
            // report makes the item invalid only when the report manager has reports at all.
            if (this.workspaceId == 128L) {
                // Find the appropriate report for context
                if (formulaField != null) {
                    try {
                        formulaField = (ExpressionField)resolveField(sandbox, formulaField);
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    if (this.tabId != 0 || this.reportName != null) {
                        if (sandbox.getResolveMode() == ResolveMode.BY_ID) {
                            // Resolve by ID
                            this.report = sandbox.getReportManager().findReportById(this.tabId);
                        }
                        if (this.report == null) {
                            this.report = sandbox.getReportManager().findReport(this.tabId, this.reportName);
                        }
                        if (this.report != null) {
                            this.tabId = this.report.getInternalId();
                            this.reportName = this.report.getName();
                        } else {      // no template
                            if (!sandbox.getReportManager().getReports().isEmpty()) {
                                return false;
                            }
                        }
                    }
                }
            } else {
                // Find the tab by name
                if ((sandbox.getResolveMode() == ResolveMode.BY_NAME) ||
                    (this.tabId < 1 && this.tabName != null && !tabName.isEmpty())) {
                    // Resolve by name
                    final LayoutPreferenceList list = (LayoutPreferenceList)sandbox.getUserOptions().getViewPreferences().getPreferenceList(
                       14, this.workspaceId);
                    // The tab is looked up by name in BY_NAME mode, or when there is a name but no
                    // positive tab id; a found layout item supplies the tab id.
                    if (list != null) {
                        this.layoutItem = (LayoutActionItem)list.getByName(this.tabName);
                        if (this.layoutItem != null) {
                            this.tabId = this.layoutItem.getInternalId();
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Return true if these items match by internal ID and
         * the provider supports internal IDs.
         */
        public static boolean matchesInternalId(Object item, long id) {
            // Items that do not provide internal ids never match.
            if (item instanceof InternalIdProvider) {
                return (id == ((InternalIdProvider)item).getInternalId());
            }
            return false;
        }

        @Override
        public boolean referencesItem(Object item) {
            // Checks run in order: the formula, the workspace object, the workspace internal id,
            // then the report. A resolved report decides the result on its own; without one, a
            // report name means a tab-id match, then a resolved layout item is compared by
            // identity, then a tab name falls back to a tab-id match.
            if (Field.refersTo(formulaField, item)) {
                return true;
            }
            if (workspace == item) {
                return true;
            }
            if (workspaceInternalId > 0 && matchesInternalId(item, workspaceInternalId)) { // -1 or 0: no id (a new workspace's)
                return true;
            }
            if (report != null) {
                return (report ==  item);
            }
            if (reportName != null && !reportName.isEmpty()) {
                return matchesInternalId(item, tabId);
            } else if (layoutItem != null) {
                return (layoutItem ==  item);
            }
            if (tabName != null && !tabName.isEmpty()) {
                return matchesInternalId(item, tabId);
            }
            return false;
        }

        @Override
        public String getName()
        {
            // Only default items with a workspace id other than -1 name their workspace. The
            // workspace is resolved once and cached, and when it cannot be found Verify.check
            // reports it and the stored name is used. Example: a workspace named Plans gives the
            // "Set_Component" text with Plans as its argument.
            if (useDefault && workspaceId != -1) {
                String name = workspaceName;
                if (workspace == null) {
                    final Sandbox sb = Util.getSandbox();
                    workspace = sb.getWorkspaceList().resolveByMode(
                              sb, workspaceName, workspaceInternalId, workspaceId);
                    if (workspace != null) {
                        name = workspace.getName();
                    } else {
                        Verify.check(false, "Cannot find default workspace/name=" + workspaceName +
                                        "/ID=" + workspaceInternalId + "/TabID=" + workspaceId);
                    }
                }

                if (name != null && !name.isEmpty()) {
                    return MessageFormat.format(messages.getString("Set_Component"), new Object[] {name});
                }
            }
            // Used when the item is not a default item, or when no usable name was found.
            return messages.getString("Set_Current_Component");
        }
        
        @Override
        public String toString() {
            return getName();
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Format versions build on each other: below 2 a boolean stands in for favoriteId
            // (true gives -2, false gives -1) and no favorite is stored; from 1 the formula
            // follows; from 3 useDefault; from 4 the workspace name and internal id.
            int version = in.readInt();
            this.workspaceId = in.readLong();
            this.tabName = (String)in.readObject();
            this.tabId = in.readLong();
            this.reportName = (String)in.readObject();
            if (version < 2) {
                if (in.readBoolean()) {
                    this.favoriteId = -2;
                } else {
                    this.favoriteId = -1;
                }
                this.favorite = null;
            } else {
                this.favoriteId = in.readLong();
                this.favorite = (ExtReportFavorite)in.readObject();
            }
            if (version > 0) {
                this.formulaField = (Field)in.readObject();
                if (version > 2) {
                    this.useDefault = in.readBoolean();
                }
            }
            if (version > 3) {
                this.workspaceName = (String)in.readObject();
                this.workspaceInternalId = in.readLong();
            } else if (useDefault) {
                this.workspaceName = this.tabName;
                this.workspaceInternalId = this.tabId;
                this.tabName = null;
                this.tabId = -1;
            }
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Before writing, tabId is refreshed from the resolved report (workspace 128 with no
            // formula) or from the layout item, so the stored id follows the current object.
            if (this.workspaceId == 128L) {
                if (formulaField == null && report != null) {
                    this.tabId = report.getInternalId();
                }
            } else if (this.layoutItem != null) {
                this.tabId = this.layoutItem.getInternalId();
            }
            // Always writes format 4, and the field order must match the version-4 path of
            // readExternal.
            out.writeInt(4);
            out.writeLong(this.workspaceId);
            out.writeObject(this.tabName);
            out.writeLong(this.tabId);
            out.writeObject(this.reportName);
            out.writeLong(this.favoriteId);
            out.writeObject(this.favorite);
            out.writeObject(this.formulaField);
            out.writeBoolean(useDefault);
            out.writeObject(this.workspaceName);
            out.writeLong(workspaceInternalId);
        }

        public long getWorkspaceId() {
            return this.workspaceId;
        }
        
        public String getWorkspaceName() {
            return this.workspaceName;
        }
        
        /**
         * Takes the resolved object together with its name and internal id.
         */
        public void setWorkspace(Workspace ws) {
            this.workspace = ws;
            this.workspaceName = ws.getName();
            this.workspaceInternalId = ws.getInternalId();
        }
        
        public void setLayoutItem(LayoutActionItem item) {
            this.layoutItem = item;
        }
        
        public void setTabId(long id) {
            this.tabId = id;
        }
        
        public void setReportName(String name) {
            this.reportName = name;
        }
        
        /**
         * The same mapping as the old format's boolean: true gives -2, false gives -1.
         */
        public void setUpdateOnClick(boolean newVal) {
            if (newVal) {
                favoriteId = -2;
            } else {
                favoriteId = -1;
            }
        }

        /**
         * Tries to find the workspace by workspace id, name, internal id and tab,
         * looking in the menu items of the current user role.
         * @param sandbox The Sandbox
         * @param workspaceId
         * @param workspaceName
         * @param workspaceInternalId
         * @param tabName
         * @param tabId
         * @return the match or null
         */
        public static LayoutActionItem findLayoutItem(Sandbox sandbox, long workspaceId, String workspaceName, long workspaceInternalId, String tabName, long tabId) {
            // The public lookup checks the current user's resolved menu items instead of the
            // sandbox's workspace list.
            return findLayoutItemMatch(sandbox, workspaceId, workspaceName, workspaceInternalId, tabName, tabId, true);
        }

        public static LayoutActionItem findLayoutItemMatch(Sandbox sandbox, long workspaceId, String workspaceName, long workspaceInternalId, String tabName, long tabId, boolean checkMenu) {
            LayoutActionItem candidate1 = null;
            // With a tab name, candidate1 is the tab found by id and name in the workspace's
            // preference list 14; it stays null without a tab name or without a list.
            if (tabName != null) {
                // Find the tab by name
                final LayoutPreferenceList list = (LayoutPreferenceList)sandbox.getUserOptions().getViewPreferences().getPreferenceList(
                   14, workspaceId);
                if (list != null) {
                    candidate1 = list.findItem(tabId, tabName);
                }
            }
            // Loop to find the workspace
            Iterator itr = null;
            // With checkMenu set and no user role there is nothing to iterate, and null is
            // returned.
            if (checkMenu) {
                UserRoleObject role = Client.getUser().getUserRole();
                if (role != null) {
                    itr = role.getResolvedMenuItems().iterator();
                }
            } else {
                itr = sandbox.getWorkspaceList().getItemList().iterator();
            }
            Workspace candidate = null;
            if (itr != null) {
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    if (!(obj instanceof LayoutActionItem)) {
                        continue;
                    }
                    LayoutActionItem menu = (LayoutActionItem)obj;
                    // Only Workspace items whose tab id equals the requested workspace id are
                    // considered.
                    if (menu.getTabId() != workspaceId) {
                        continue;
                    }
                    if (menu instanceof Workspace) {
                        Workspace ws = (Workspace) menu;
                        // A workspace matches by name ignoring case or, failing that, by an equal
                        // internal id.
                        boolean nameIdMatch = false;
                        if (workspaceName != null && workspaceName.equalsIgnoreCase(ws.getName())) {
                            nameIdMatch = true;
                        } else if (workspaceInternalId == ws.getInternalId()) {
                            nameIdMatch = true;
                        }
                        CargoLayoutItem layout = ws.getCargoItem();
                        // When a tab was found, a workspace whose cargo layout equals that tab by
                        // name or id is returned at once if it also matches by name or id;
                        // otherwise it becomes the fallback, replacing any earlier one. A
                        // workspace for which the tab is not a corporate item of the user, or
                        // which isAllowed accepts for it, becomes the fallback only if none is set
                        // yet.
                        if (candidate1 != null) {
                            if (layout != null &&
                                (candidate1.getName().equalsIgnoreCase(layout.getName()) ||
                                 candidate1.getInternalId() == layout.getInternalId())) {
                                if (nameIdMatch) {
                                    // This is the one.
                                    return ws;
                                } else {
                                    // This matches the layout only.
                                    candidate = ws;
                                }
                            } else if ((Client.getUser() != null &&
                                 !Client.getUser().getCorporatePreferenceItemIdSet().referencesItem(candidate1)) ||
                                 ws.isAllowed(0, Workspace.toKey(candidate1))) {
                                if (candidate == null) {
                                    candidate = ws;
                                }
                            }
                        } else {    // no layout to match
                            // Without a tab, a name or id match is returned at once, and the first
                            // workspace with no cargo layout is kept as the fallback.
                            if (nameIdMatch) {
                                // This is the one.
                                return ws;
                            }
                            if (layout == null) {
                                if (candidate == null) {
                                    candidate = ws;
                                }
                            }
                        }
                    }
                }
            }

            // Null when no workspace qualified.
            return candidate;
        }
        
        /**
         * Tries to find a layout item by tab ID, then by name.
         * @return the matching layout item, or null.
         */
        public LayoutActionItem findLayoutItemIn(Sandbox sandbox, String tabName, long tabId) {
            // Looks in the list for this item's own workspace id; in BY_ID mode the id is tried
            // first, and the name lookup is the fallback in every mode.
            LayoutPreferenceList list = (LayoutPreferenceList)sandbox.getUserOptions().getViewPreferences().getPreferenceList(
                    14, this.workspaceId);
            
            if (list != null) {
                if (sandbox.getResolveMode() == ResolveMode.BY_ID) {
                    // Look by ID.
                    PreferenceItem item3 = list.findItemById(tabId);
                    if (item3 != null) {
                        return (LayoutActionItem)item3;
                    }
                }
                // Not resolve by ID, or not found.  Try one more, by name.
                return (LayoutActionItem)list.getByName(tabName);
            }
            
            return null;
        }
        
        /**
         * Tries to find a report by ID.
         * @return the matching MasterReport, or null.
         */
        public MasterReport getReport() {
            // Found lazily and cached; a tabId below the none report's id, such as the -99 of a
            // formula source, is not looked up.
            if (report == null && tabId >= MasterReport.getNoneReport().getId()) {
                report = Util.getSandbox().getReportManager().findReport(tabId, reportName);
            }
            return report;
        }
        
        /**
         * Tries to find a canned report by ID.
         * @return the matching CannedReportObject, or null.
         */
        public CannedReportObject getCannedReport() {
            return createCannedReport(favoriteId, favorite);
        }
        
        public static CannedReportObject createCannedReport(long favoriteId, ExtReportFavorite favorite1)
        {
            // Maps a favorite id to a combo entry: 0 gives Clear, -1 No_Change, -3 a Specific
            // entry wrapping the favorite, and a value above 0 the saved favorite loaded by id
            // with only its name; any other value, including -2, gives the Update_from_click
            // entry.
            if (favoriteId == 0) {
                return new CannedReportObject(messages.getString("Clear"), 0L);
            } else if (favoriteId == -1) {
                return new CannedReportObject(messages.getString("No_Change"), -1L);
            } else if (favoriteId == -3) {
                CannedReportObject obj = new CannedReportObject(favorite1);
                obj.setInternalId(-3L);
                obj.setName(messages.getString("Specific"));
                return obj;
            } else if (favoriteId > 0) {
                return CannedReportObject.loadById(Util.getSandbox(), favoriteId, 
                                    "com.selsaza.psnext.reports.CannedReportObject$JustName");
            }

            return new CannedReportObject(messages.getString("Update_from_click"), -2L);
        }
        
        /**
         * Opens the desired workspace, selecting the tab if one is set.
         * @return true if a matching workspace was found.
         */
        public boolean applyLayout(Sandbox sandbox) {
            LayoutActionItem menu = findLayoutItem(sandbox, workspaceId, workspaceName, workspaceInternalId, tabName, tabId);
            if (menu != null) {
                // With no tab, the matched item is cached as layoutItem and its component is
                // opened; with a tab, the component is opened and the tab found by id and name is
                // applied to it.
                if (tabName == null) {
                    setLayoutItem(menu);
                    LayoutActionItem.Helper.getComponent(menu);
                } else {
                    Component comp = LayoutActionItem.Helper.getComponent(menu);
                    LayoutPreferenceList list =
                        (LayoutPreferenceList)Client.getUserOptions().getViewPreferences().getPreferenceList(
                            14, workspaceId);
                    if (list != null) {
                        list.applyItem(comp, list.findItem(tabId, tabName), true);
                    }
                }
                return true;
            }
            return false;
        }
        
        public MasterReport resolveReport(WorkflowActionEvent evt) {
            // A formula is evaluated for the event's provider and slot and matched against report
            // names ignoring case; no match, or no formula, falls back to the stored report.
            if (formulaField != null) {
                Sandbox sandbox = Util.getSandbox();
                String name = formulaField.fetchData(sandbox, evt.getProvider(), evt.getSlot()).toString();
                for (MasterReport rep : sandbox.getReportManager().getReports()) {
                    if (rep.getName().equalsIgnoreCase(name)) {
                        return rep;
                    }
                }
            }
            return getReport();
        }
        
        public Object getReportSource() {
            // The formula takes priority, so an item holding both shows the formula in the report
            // row.
            if (formulaField != null) {
                return formulaField;
            } else {
                return getReport();
            }
        }
        
        public void setReportTarget(Object newVal) {
            // A MasterReport clears any formula, and a Field clears the report and sets tabId to
            // -99; other values leave the source unchanged. A saved favorite id is turned into -3,
            // which keeps the favorite object.
            if (newVal instanceof MasterReport) {
                report = (MasterReport)newVal;
                tabId = report.getId();
                reportName = report.toString();
                formulaField = null;
            } else if (newVal instanceof Field) {
                report = null;
                reportName = null;
                tabId = -99;
                formulaField = (Field)newVal;
            }
            if (favoriteId > 0) {
                favoriteId = -3;    // make into specific report only
            }
        }
        
        public void setCannedReport(Object newVal) {
            // Values that are not CannedReportObjects are ignored. A saved favorite is copied into
            // a new ExtReportFavorite titled with the entry's display name, and its report, or the
            // report found by the favorite's report id, becomes the target. -3 shares the entry's
            // favorite, and every other id clears it.
            if (newVal instanceof CannedReportObject) {
                CannedReportObject obj = (CannedReportObject)newVal;
                favoriteId = obj.getInternalId();
                if (favoriteId > 0) {
                    favorite = new ExtReportFavorite();
                    favorite.copyFrom(obj.favorite);
                    favorite.setTitle(obj.toString());
                    report = ((ReportFavorite)obj.favorite).report;
                    if (report == null) {
                        report = Util.getSandbox().getReportManager().findReport(((ReportFavorite)obj.favorite).reportId, "");
                    }
                    if (report != null) {
                        tabId = report.getId();
                        reportName = report.getName();
                    }
                } else if (favoriteId == -3) {
                    favorite = obj.favorite;
                } else {
                    favorite = null;
                }
            }
        }
        
        public String getReportName(WorkflowActionEvent evt) {
            // The same source rule as getReportSource: the formula's text for the event, or else
            // the stored name.
            if (formulaField != null) {
                Sandbox sandbox = Util.getSandbox();
                return formulaField.fetchData(sandbox, evt.getProvider(), evt.getSlot()).toString();
            } else {
                return reportName;
            }
        }
        
        /**
         * The report must not be null.
         */
        public void setMasterReport(MasterReport masterRpt) {
            this.report = masterRpt;
            this.reportName = report.toString();
            this.tabId = (report.getId());
        }
        
        @Override
        public boolean validate(Sandbox sandbox, WorkflowActionEvent evt) throws ExtException {
            // A Workspace event source is simply opened. Workspace 128 takes the report path, and
            // every other id goes to applyLayout, whose result is returned.
            if (evt.getSource() instanceof Workspace) {
                LayoutActionItem.Helper.getComponent((Workspace)evt.getSource());
                return true;
            }
            if (getWorkspaceId() == 128L) {
                // Report
                Component comp = null;
                if (layoutItem != null) {
                    comp = Client.findComponent(layoutItem.getName());
                } else if (workspaceName != null) {
                    comp = Client.findComponent(workspaceName);
                } else {
                    comp = Client.findWorkspaceComponent(128L);
                    if (comp != null) {
                        InstanceManager manager = Util.getApplication().getInstanceManager();
                        comp = manager.setSelectedComponent(comp);
                    }
                }
                MasterReport reportObject = null;
                // With none open, the layout item is resolved if needed, and a new component of
                // workspace 128 is created and added as a selected tab, named and iconed from the
                // item or from the workspace defaults; a workspace whose layout item is a
                // MasterReport supplies the report.
                if (comp == null) {
                    if (this.layoutItem == null) {
                        if (this.workspaceName != null) {
                            this.layoutItem = sandbox.getWorkspaceList().resolveByMode(
                                sandbox, this.workspaceName, this.workspaceInternalId, this.workspaceId);
                        } else if (this.tabName != null) {
                            this.layoutItem = findLayoutItemIn(sandbox,
                                this.tabName, this.tabId);
                        }
                    }
                    String itemName;
                    Icon itemIcon;
                    if (this.layoutItem != null) {
                        itemName = this.layoutItem.getName();
                        itemIcon = this.layoutItem.getIcon();
                    } else {
                        if (workspaceName != null && !workspaceName.isEmpty()) {
                            itemName = workspaceName;
                        } else {
                            itemName = Client.getWorkspaceTitle(128L);
                        }
                        itemIcon = Client.getWorkspaceIcon(128L);
                    }
                    InstanceManager manager = Util.getApplication().getInstanceManager();
                    comp = Util.getApplication().createComponent(128L, true);
                    manager.addTab(comp, itemName, itemIcon, 128L);
                    manager.setSelectedComponent(comp);
                    if (this.layoutItem instanceof Workspace) {
                        LayoutActionItem item = ((Workspace)this.layoutItem).getLayoutItem();
                        if (item instanceof MasterReport) {
                            reportObject = (MasterReport)item;
                        }
                    }
                }
                if (comp != null) {
                    // A stored report id or formula overrides that report; when nothing resolves
                    // and a report id is set, a message naming the report is shown.
                    if (tabId > 0 || formulaField != null) {
                        MasterReport toShow = resolveReport(evt);
                        if (toShow != null) {
                            reportObject = toShow;
                        } else if (tabId > 0) {
                            MessageDialog.showMessage(MessageFormat.format(ParamDlg.messages.getString("Attempted_to_link_to_report"),
                                new Object[]{getReportName(evt)}));
                        }
                    }
                    // The component must be a ReportDisplayPanel; the report is shown with the
                    // event's slot, provider and command nodes and with this item's favorite
                    // settings.
                    if (reportObject != null) {
                        ((ReportDisplayPanel)comp).reportPanel.showReport(
                                            reportObject, evt.getSlot(), 
                                            evt.getProvider().getFieldDataProviderId(), 
                                            evt.getProvider(),
                                            evt.getCommandNodes(),
                                            favoriteId, favorite);
                    }
                }
            } else {    // Workspace item
                return applyLayout(sandbox);
            }
            // Reached on the report path whether or not a report was shown.
            return true;
        }
        
        @Override
        public boolean edit(Sandbox sandbox, int slot) {
            ParamDlg dlg = new ParamDlg(null, sandbox, slot, this, false);
            dlg.show();
            if (dlg.getFieldData()) {
                return true;
            }
            return false;
        }

        @Override
        public String getSummary() {
            // May be null for items that never resolved a workspace name.
            return workspaceName;
        }

        @Override
        public boolean isUserCommand() {
            return true;
        }

        @Override
        public boolean hasCustomParams() {
            // The only item in this file that reports custom parameters.
            return true;
        }

        @Override
        public boolean isDefault() {
            return this.useDefault;
        }
        public void clearUseDefault() {
            useDefault = false;
        }

        @Override
        public boolean isStateChange() {
            return false;
        }

        @Override
        public boolean isObjectSave() {
            return false;
        }

        /**
         * Static setters that SetComponentColumn uses to write into the edited item; each returns
         * the value it set.
         */
        public static long setItemInternalId(SetComponentItem item, long workspaceInternalId) {
            item.workspaceInternalId = workspaceInternalId;
            return workspaceInternalId;
        }

        public static String setItemName(SetComponentItem item, String workspaceName) {
            item.workspaceName = workspaceName;
            return workspaceName;
        }

        public static long setItemWorkspaceId(SetComponentItem item, long workspaceId) {
            item.workspaceId = workspaceId;
            return workspaceId;
        }
    }

    /**
     * The model for the grid of parameter values.
     */
    static class ParamGrid extends DefaultRowObjectListGrid {
        /**
         * A static class, so the dialog is reached through owner, which ParamDlg passes as itself
         * and setCellValue casts back.
         */
        public Sandbox sandbox = null;
        public int index = -1;
        public Component owner = null;

        /**
         * Constructor.
         * @param owner
         * @param sandbox
         * @param index
         * @param content
         * @param cols
         */
        public ParamGrid(Component owner, Sandbox sandbox, int index, List content, List cols) {
            super(content, cols);
            this.sandbox = sandbox;
            this.index = index;
            this.owner = owner;
            GridColumnModel model = getColumnModel();
            model.moveColumn(0, 150);
            model.moveColumn(1, 250);
            // The grid is fixed at the two columns from buildColumns.
            setColumnCount(2);
        }

        /* Return the number of rows in the grid */
        @Override
        public int getNumRows() {
            // The rows are the list from toParamList or from setRows.
            return rows.size();
        }

        /** Create a row object.
        * We are not going to create a new one.
        */
        @Override
        public Object createRowObject() {
            // Returning null means the grid produces no new parameter rows; the rows come only
            // from the provider.
            return null;
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            Object item = this.getRowObject(rowIndex);
            // The tab cell (column 1, type 18) is locked when the workspace in row 0 has no tabs
            // in preference list 14.
            if (columnIndex == 1 && ((CommandParam)item).getType() == 18) {
                Workspace ws = (Workspace)((CommandParam)getRowObject(0)).getValue();
                LayoutPreferenceList tabs = (LayoutPreferenceList)Client.getUserOptions().getViewPreferences().getPreferenceList(
                        14, ws.getWorkspaceId());
                if (tabs == null || tabs.size() == 0) {
                    return false;
                }
            }
            return super.isCellEditable(rowIndex, columnIndex);
        }

        /**
         * Extends the default value setting in order to do special handling if
         * the workspace parameter is set.
         * @param value The new value that the user chose for the cell
         * @param rowIndex The current row
         * @param columnIndex The current column
         * @return true if the value was set successfully
         */
        @Override
        public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
            ColumnObject col = getColumnObject(columnIndex);
            Object item = getRowObject(rowIndex);

            // A workspace row edited in SetComponentColumn needs extra work, so its old workspace
            // id is noted before the column stores the new one.
            boolean wsFlag = ((col instanceof SetComponentColumn) && (((CommandParam)item).getType() == 17));
            long oldId = 0;
            if (wsFlag) {
                if (((CommandParam)item).getValue() instanceof Workspace) {
                    oldId = ((Workspace)((CommandParam)item).getValue()).getWorkspaceId();
                }
            }
            boolean result = col.setValue(item, value);
            
            // Moving to or from workspace 128 changes which rows exist, so they are rebuilt from
            // the provider, which setValue has just updated; going from 128 to another workspace
            // turns rows 17, 22, 23 into 17, 18. Any other workspace change clears the tab in row
            // 1.
            if (wsFlag) {
                if (((Workspace)value).getWorkspaceId() == 128L ||
                    oldId == 128L) {
                    // Special handling for current report: rebuild the rows
                    setRows(toParamList(getProvider((ParamDlg)owner)));
                } else if (((Workspace)value).getWorkspaceId() != oldId) {
                    // Clear tab if no longer valid
                    ((CommandParam)getRowObject(1)).setValue(null);
                }
            }
            // Every cell is repainted, since other rows may have changed.
            repaintCells(-1, -1, -1, -1);
            return result;
        }

        public int getIndex() { 
            return index;
        }
    }
    
    /**
     * Base column for parameter values.
     */
    static class ParamColumn extends ColumnObject {
        /**
         * Shared state for the value columns; the header comes from the "Value" bundle key.
         */
        public Sandbox sandbox;
        public int index = -1;
        public Component owner;

        /**
         * Constructor.
         * @param owner The component settings will return to when done
         * @param sandbox
         * @param index The settings index
         * @param columnName The name of the column
         */
        public ParamColumn(Component owner, Sandbox sandbox, int index, String columnName) {
            super(messages, "Value", columnName);
            this.index = index;
            this.owner = owner;
            this.sandbox = sandbox;
        }
    }
    
    /**
     * Mutable holder through which a grid expression editor replaces an item's expression: the
     * editor writes into the holder, and setParams reads the expression back out.
     */
    public static class MyExpressionFieldProvider implements MutableExpressionProvider
    {
        public ExpressionField expression;

        public MyExpressionFieldProvider(ExpressionField exp) {
            this.expression = exp;
        }
        
        @Override
        public ExpressionField getExpression() {
            return expression;
        }
        
        @Override
        public boolean setExpression(ExpressionField newField) {
            // Any expression is taken, including null, and the result is always true.
            expression = newField;
            return true;
        }

        @Override
        public String toString() {
            // The cell text is the expression's name, or empty when there is none.
            if (expression != null) {
                return expression.getName();
            } else {
                return "";
            }
        }
    }
}
