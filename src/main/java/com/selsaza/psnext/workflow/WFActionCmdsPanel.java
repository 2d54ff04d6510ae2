/*
 * Shows and edits a workflow action's ordered list of commands as grid rows, one WFActionCmdInfo
 * per row, taken from a CommandListProvider. WFActionCmdListGrid asks one column object per cell
 * for its value, renderer and editor. The chosen type (view command, UI command or system command)
 * decides which list the command column offers, and the parameters column opens an editor for the
 * chosen command. Default command rows are drawn bold, can't be edited or deleted, and are
 * protected from certain moves by the button handler. save() pushes the edited rows back to the
 * provider.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WFActionCmdsPanel extends WFGridPanel {
	/**
	 * Shared by the panel and all column classes for column headers and for the messages shown
	 * when a delete or move is refused.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.WFActionCmdsPanel");

	private boolean readOnly;
	private WFActionCmdInfo.CommandListProvider commandListProvider;

	/**
	 * The grid has to be built inside the super call, before the fields are set, so the provider
	 * must not be null here. initLayout runs only after readOnly and the provider are stored,
	 * because it reads both.
	 */
	public WFActionCmdsPanel(Component p, Sandbox sandbox, WFActionCmdInfo.CommandListProvider commandListProvider, boolean readOnly, boolean enableWsCommands) {
		super(sandbox, commandListProvider.getCommandList(), commandListProvider.getMode(), new WFActionCmdListGrid(p, sandbox, commandListProvider, enableWsCommands));
		setName("panelWFActionCmds");

		this.readOnly = readOnly;
		this.commandListProvider = commandListProvider;
		initLayout();

		validate();
		repaint();
	}

	/**
	 * Same as the main constructor, but without the two workspace flag columns.
	 */
	public WFActionCmdsPanel(Component p, Sandbox sandbox, WFActionCmdInfo.CommandListProvider commandListProvider, boolean readOnly) {
		this(p, sandbox, commandListProvider, readOnly, false);
	}

	@Override
	public void setEnabled(boolean b) {
		// Passes the state down to every child component, so the buttons and the grid follow the
		// panel.
		Util.setEnabledRecursively(b, this);
	}

	/**
	 * Runs initLayout again so the enabled state matches the new flag at once.
	 */
	public void setReadOnly(boolean b) {
		readOnly = b;
		initLayout();
	}

	@Override
	public void onNodeChanged(WorkFlowNode node) {
	}

	/**
	 * A null provider is accepted. The old rows are then kept on screen, and initLayout disables
	 * the panel. Rows are replaced only when both the provider and its list are non-null.
	 */
	public void setCommandListProvider(WFActionCmdInfo.CommandListProvider cmdList) {
		commandListProvider = cmdList;
		if (commandListProvider != null && commandListProvider.getCommandList() != null) {
			setRows(commandListProvider.getCommandList());
		}
		initLayout();
		getGrid().repaint();
	}

	/**
	 * The panel and grid are enabled only when a provider is present and the panel is not
	 * read-only.
	 */
	public void initLayout() {
		boolean enabled = false;
		if (commandListProvider != null && !readOnly) {
			enabled = true;
		}
		setEnabled(enabled);
		getGrid().setEnabled(enabled);
	}

	@Override
	public boolean save() {
		// saveRows is called on the grid before the row list is handed back, so the provider gets
		// the list as it stands after that call. The cast expects the rows to be the provider's
		// CommandInfoList. The method always returns true.
		grid.saveRows();
		if (commandListProvider != null) {
			commandListProvider.setCommandList((WFActionCmdInfo.CommandInfoList) getRows());
		}

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == insertButton) {
			// Inserting needs no extra rules, so it goes to the base class.
			super.actionPerformed(event);
		} else if (event.getSource() == deleteButton) {
			// Selected rows are removed from the last to the first, so that removing one index
			// doesn't shift the ones still waiting. For example, with rows 1 and 3 selected, 3 is
			// removed before 1. Indices at or past the list size are skipped.
			int[] rows = grid.getSelectedRows(false);
			for (int i = rows.length - 1; i >= 0; i--) {
				if (rows[i] < getRows().size()) {
					WFActionCmdInfo cmd = (WFActionCmdInfo) grid.getRowObject(rows[i]);

					if (cmd != null && cmd.isDefault()) {
						// Default commands stay in the list, and the message is shown once for
						// each selected default row.
						MessageDialog.showMessage(resourceBundle.getString("DefaultNoDelete"));
					} else {
						getRows().remove(rows[i]);
					}
				}
			}
			// Called once, after all removals.
			onRowsChanged();
			repaint();
		} else if (event.getSource() == arrowUpButton) {
			// Moving up is refused in two cases: two default rows would swap places, or a command
			// that is not a user command would move above the default object-save row. In every
			// other case, including row 0 or an empty row, the move goes to the grid.
			int row = grid.getSelectedRow();
			WFActionCmdInfo cmd = (WFActionCmdInfo) grid.getRowObject(row);
			if (cmd != null && row > 0) {
				WFActionCmdInfo cmd2 = (WFActionCmdInfo) grid.getRowObject(row - 1);
				if (cmd.isDefault() && cmd2 != null && cmd2.isDefault()) {
					MessageDialog.showMessage(resourceBundle.getString("DefaultNoMove"));
					return;
				} else if (cmd.getCommandProvider() != null && !cmd.getCommandProvider().isUserCommand() && cmd2 != null && cmd2.isDefault()) {
					// The cast relies on default rows carrying a
					// PossiblyDefaultCommandInfoProvider.
					if (((WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider) cmd2.getCommandProvider()).isObjectSave()) {
						MessageDialog.showMessage(resourceBundle.getString("ItemNoMove"));
						return;
					}
				}
			}
			grid.moveSelectedRowUp();
		} else if (event.getSource() == arrowDownButton) {
			// This mirrors the up rules, but only when the selected row is a default. It can't
			// pass another default, and the object-save default can't drop below a command that is
			// not a user command. Either move would leave that command above object-save, just as
			// the up rule forbids.
			int row = grid.getSelectedRow();
			WFActionCmdInfo cmd = (WFActionCmdInfo) grid.getRowObject(row);
			if (cmd != null && cmd.isDefault()) {
				WFActionCmdInfo cmd2 = (WFActionCmdInfo) grid.getRowObject(row + 1);
				if (cmd2 != null && cmd2.getCommandProvider() != null) {
					if (cmd2.isDefault()) {
						MessageDialog.showMessage(resourceBundle.getString("DefaultNoMove"));
						return;
					} else if (!cmd2.getCommandProvider().isUserCommand()) {
						if (((WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider) cmd.getCommandProvider()).isObjectSave()) {
							MessageDialog.showMessage(resourceBundle.getString("DefaultNoMove"));
							return;
						}
					}
				}
			}
			grid.moveSelectedRowDown();
		}
	}

	/**
	 * Custom renderer for default commands
	 *
	 */
	static class CustomRenderer extends GridCellLabelRenderer {
		public CustomRenderer() {
		}

		/**
		 * Draws a default row's cell as a bold, centred label in the grid's normal cell colours
		 * for the current highlight state. One instance per grid is shared by every column for
		 * default rows.
		 */
		@Override
		public Component prepareRenderer(GridCellRendererInfo gridCellRendererInfo, Object aValue) {
			JLabel lbl = (JLabel) super.prepareRenderer(gridCellRendererInfo, aValue);
			Grid grid = gridCellRendererInfo.getGrid();
			if (grid != null) {
				lbl.setBackground(grid.getCellBackground(gridCellRendererInfo.isHighlighted()));
				lbl.setForeground(grid.getCellForeground(gridCellRendererInfo.isHighlighted()));
			}
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			Font f = lbl.getFont();
			lbl.setFont(f.deriveFont(Font.BOLD));

			return lbl;
		}
	}

	static class WFActionCmdListGrid extends WFRowObjListGrid {
		/**
		 * Both values are set as a side effect of painting in prepareBorderInfo. Until the first
		 * paint they stay 0 and 1.
		 */
		private int firstDefaultRow = 0;
		private int lastDefaultRow = 1;
		public WFActionCmdInfo.CommandListProvider provider;

		private CustomRenderer renderer = new CustomRenderer();
		public ArrayList<RowObjectGrid.ColumnObject> columns;
		private Sandbox sandbox;

		/**
		 * Columns are added in a fixed order: 0 type, 1 command name, 2 parameters, 3 condition,
		 * and 4 and 5 for the workspace flags when enabled. The widths below are set by these
		 * indices. The type and condition columns get provider.getMode() as their id and filter
		 * flags.
		 */
		public WFActionCmdListGrid(Component p, Sandbox sandbox, WFActionCmdInfo.CommandListProvider provider, boolean enableWsCommands) {
			super(provider.getCommandList());
			this.provider = provider;
			this.sandbox = sandbox;
			setGridName("gridWFActionCmds");

			columns = new ArrayList<RowObjectGrid.ColumnObject>();
			columns.add(new TypeColumn(p, provider.getMode(), null));
			columns.add(new CommandColumn(p, sandbox, provider, null));
			columns.add(new ParamsColumn(p, sandbox, provider.getMode(), null));
			columns.add(new ConditionColumn(p, sandbox, provider.getMode(), null));

			if (enableWsCommands) {
				columns.add(new WorkspaceInitializeColumn(null));
				columns.add(new WorkspaceActivateColumn(null));
			}

			GridColumnModel cm = getColumnModel();
			cm.setColumnWidth(3, 150);
			cm.setColumnWidth(0, 150);
			cm.setColumnWidth(1, 150);
			cm.setColumnWidth(2, 150);

			if (enableWsCommands) {
				cm.setColumnWidth(4, 80);
				cm.setColumnWidth(5, 80);
			}

			setCellPaddingX(2);
			setCellPaddingY(2);
			setRowMargin(4);
			setColumnMargin(4);
		}

		@Override
		public RowObjectGrid.ColumnObject getColumnObject(int columnIndex) {
			if (columnIndex < columns.size()) {
				return columns.get(columnIndex);
			}
			return null;
		}

		@Override
		public int getNumColumns() {
			return columns.size();
		}

		@Override
		public Object createRowObject() {
			// A new row starts as type 0 when getMode() is positive, otherwise as type 2. These
			// match the type codes in TypeColumn.setValue2.
			if (provider.getMode() > 0) {
				return new WFActionCmdInfo(0, null, null);
			} else {
				return new WFActionCmdInfo(2, null, null);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			WFActionCmdInfo cmd = (WFActionCmdInfo) this.getRowObject(row);
			if (cmd != null && cmd.isDefault()) {
				return false;
			}
			return super.isCellEditable(row, column);
		}

		@Override
		public void prepareBorderInfo(int row, int column, GridCellBorderInfo border) {
			super.prepareBorderInfo(row, column, border);

			if (row > -1 && column > -1) {
				WFActionCmdInfo cmd = (WFActionCmdInfo) this.getRowObject(row);
				if (cmd != null && cmd.isDefault()) {
					border.borderLeft = false;
					border.borderRight = false;

					if (column >= columns.size() - 1) {
						border.borderRight = true;
					}
					WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider provider = (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider) cmd.getCommandProvider();
					if (provider.isStateChange()) {
						firstDefaultRow = row;
					} else if (provider.isObjectSave()) {
						lastDefaultRow = row;
					}
				}
			}
		}

		/**
		 * Returns the object-save default row found during the most recent paint. CommandColumn
		 * uses it to decide whether a row lies below the defaults.
		 */
		public int getLastDefaultRow() {
			return lastDefaultRow;
		}

		/**
		 * Gives column classes the grid's shared bold renderer for default rows.
		 */
		public static CustomRenderer getRenderer(WFActionCmdListGrid grid) {
			return grid.renderer;
		}
	}

	public static class TypeColumn extends RowObjectGrid.ColumnObject {
		private DefaultComboBoxModel typeModel;
		public GridCellRenderer renderer;
		public int commandId;
		public Component component;

		/**
		 * The combo offers at most three labels. The view command label appears only when
		 * commandId isn't -1, the server type isn't 128 and ClientCommands has commands for that
		 * id. The UI label appears only when hasAvailableCommands finds an item. The system label
		 * is always present.
		 */
		public TypeColumn(Component p, int commandId, String columnHelpText) {
			super(resourceBundle, "Type", columnHelpText);

			component = p;
			this.commandId = commandId;

			typeModel = new DefaultComboBoxModel();

			if (commandId != -1 && Util.getSandbox().serverType != 128L && ClientCommands.hasCommandsForProvider(commandId)) {
				typeModel.addElement(MessageFormat.format(WFActionCmdInfo.commandLabel, Global.getViewName(Util.getSandbox(), commandId)));
			}
			if (hasAvailableCommands(Util.getSandbox())) {
				typeModel.addElement(WFActionCmdInfo.uiCommandLabel);
			}
			typeModel.addElement(WFActionCmdInfo.systemCommandLabel);
		}

		/**
		 * Uses the same filter as case 1 of CommandColumn.createModel: a custom command event with
		 * scope 0, or any external command. So the UI type is offered only when that list would
		 * not be empty.
		 */
		public boolean hasAvailableCommands(Sandbox sandbox) {
			Iterator i = sandbox.getCustomization().itemIterator();
			while (i.hasNext()) {
				UICommandInfo commandInfo = (UICommandInfo) i.next();
				if (commandInfo instanceof CustomCommandEventInfo) {
					if (((CustomCommandEventInfo) commandInfo).getScopeId() == 0) {
						return true;
					}
				} else if (commandInfo instanceof ExternalCommandInfo) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean isEditable(Object obj) {
			return true;
		}

		@Override
		public boolean setValue(Object obj, Object aValue) {
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			int newType;
			if (aValue.equals(WFActionCmdInfo.uiCommandLabel)) {
				newType = 1;
			} else if (aValue.equals(WFActionCmdInfo.systemCommandLabel)) {
				newType = 2;
			} else {
				newType = 0;
			}
			cmd.setType(newType);
			cmd.setCommandProvider((WFActionCmdInfo.CommandInfoProvider) null);
			cmd.setParams((Object)null);
			cmd.setExpression((ExpressionField) null);
			return true;
		}

		@Override
		public Object getValue(Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo) {
				WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
				if (cmd.isDefault()) {
					return ((WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider) cmd.getCommandProvider()).getName();
				} else {
					if (cmd.getType() == 0) {
						return MessageFormat.format(WFActionCmdInfo.commandLabel, Global.getViewName(Util.getSandbox(), commandId));
					} else if (cmd.getType() == 1) {
						return WFActionCmdInfo.uiCommandLabel;
					} else if (cmd.getType() == 2) {
						return WFActionCmdInfo.systemCommandLabel;
					}
				}
			}
			return "";
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (renderer == null) {
				renderer = new GridCellComboBoxRenderer();
			}

			if (obj != null && obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			}

			return renderer;
		}

		@Override
		public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object obj) {
			return new GridCellComboBoxEditor(getModel());
		}

		public DefaultComboBoxModel getModel() {
			return typeModel;
		}
	}

	public static class CommandColumn extends RowObjectGrid.ColumnObject {
		private GridCellRenderer renderer;
		private Component component;
		private int commandListType = -1;
		private Sandbox sandbox;
		private int mode;

		public CommandColumn(Component p, Sandbox sandbox, WFActionCmdInfo.CommandListProvider provider, String columnHelpText) {
			super(resourceBundle, "Name", columnHelpText);
			component = p;
			this.sandbox = sandbox;
			// commandListType holds the provider's mode and selects the ClientCommands list. mode
			// holds the provider's count and controls how system commands are filtered.
			commandListType = provider.getMode();
			mode = provider.getCount();
		}

		@Override
		public boolean isEditable(Object obj) {
			return true;
		}

		@Override
		public boolean setValue(Object obj, Object value) {
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			if (cmd.getType() != 1) {
				cmd.setCommandProvider(((WFActionCmdInfo.CommandInfoProvider) value).copy());
			}
			else {
				cmd.setCommandProvider((WFActionCmdInfo.CommandInfoProvider) value);
			}
			return true;
		}

		@Override
		public Object getValue(Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo) {
				WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
				if (cmd.getCommandProvider() != null && !cmd.isDefault()) {
					return cmd.getCommandProvider();
				} else {
					return "";
				}
			}
			return "";
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (renderer == null) {
				renderer = new GridCellComboBoxRenderer();
			}

			if (obj != null && obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			}

			return renderer;
		}

		@Override
		public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object obj) {
			boolean post = row > (((WFActionCmdListGrid) grid).getLastDefaultRow());
			if (obj instanceof WFActionCmdInfo) {
				WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
				if (cmd.isDefault()) {
					return null;
				} else {
					return new GridCellComboBoxEditor(createModel(cmd.getType(), post));
				}
			}

			return new GridCellComboBoxEditor(createModel(0, post));
		}

		/**
		 * A new model is built each time an editor is created. Case 0 lists the provider's client
		 * commands, leaving out those for which ParamDlg.createCommandItem returns null. Case 1
		 * lists scope-0 custom events and external commands. Case 2 lists the default commands.
		 * Any other type gives an empty model.
		 */
		private DefaultComboBoxModel createModel(int type, boolean useWsCommands) {
			DefaultComboBoxModel model = new DefaultComboBoxModel();

			switch (type) {
			case 0: {
				for (ClientCommand command : ClientCommands.getCommandsByProvider(commandListType)) {
					ParamDlg.BaseCommandItem item;
					if ((item = ParamDlg.createCommandItem(sandbox, useWsCommands, command, mode)) != null) {
						model.addElement(item);
					}
				}
				break;
			}
			case 1: {
				Iterator i = sandbox.getCustomization().itemIterator();
				while (i.hasNext()) {
					UICommandInfo commandInfo = (UICommandInfo) i.next();
					if (commandInfo instanceof CustomCommandEventInfo) {
						CustomCommandEventInfo commandEventInfo = (CustomCommandEventInfo) commandInfo;
						if (commandEventInfo.getScopeId() == 0) {
							model.addElement(commandInfo);
						}
					} else if (commandInfo instanceof ExternalCommandInfo) {
						model.addElement(commandInfo);
					}
				}
				break;
			}
			case 2: {
				for (int k = 0; k < WFActionCmdInfo.defaultCommands.length; k++) {
					// Every system command is offered when mode is 0 or the row is below the
					// defaults. Otherwise only user commands are offered. For example, with a mode
					// of 3 on row 0, non-user commands are left out.
					if (mode == 0 || WFActionCmdInfo.defaultCommands[k].isUserCommand() || useWsCommands) {
						model.addElement(WFActionCmdInfo.defaultCommands[k]);
					}
				}
				break;
			}
			}

			return model;
		}
	}

	public static class ParamsColumn extends RowObjectGrid.ColumnObject {
		private GridCellWithButtonEditor editor;
		private GridCellWithButtonRenderer renderer;
		public Component component;
		public int listType = -1;
		public Sandbox sandbox;

		public ParamsColumn(Component p, Sandbox sandbox, int listType, String columnHelpText) {
			super(resourceBundle, "Parameters", columnHelpText);

			component = p;
			this.listType = listType;
			this.sandbox = sandbox;
		}

		/**
		 * A BaseActionCommand edits itself. Any other provider is edited in a ParamDlg, and the
		 * result is read from getFieldData after show() returns. The method returns true only when
		 * one of them reports a change.
		 */
		public boolean editParams(WFActionCmdInfo.CommandInfoProvider commandInfoProvider) {

			if (commandInfoProvider instanceof BaseActionCommand) {
				BaseActionCommand baseActionCommand = (BaseActionCommand) commandInfoProvider;
				return baseActionCommand.edit(sandbox, listType);
			} else {
				ParamDlg dlg = new ParamDlg(component, sandbox, listType, commandInfoProvider, false);
				dlg.show();
				if (dlg.getFieldData()) {
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean isEditable(Object obj) {
			return true;
		}

		@Override
		public boolean setValue(Object obj, Object value) {
			WFActionCmdInfo oa = (WFActionCmdInfo) obj;
			oa.setParams(value);
			return true;
		}

		@Override
		public Object getValue(Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo) {
				WFActionCmdInfo oa = (WFActionCmdInfo) obj;
				if (!oa.isDefault()) {
					return oa.getDisplayName();
				}
			}
			return "";
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (!hasParams(obj)) {
				return new GridCellLabelRenderer();
			}

			if (renderer == null) {
				renderer = new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
			}

			if (obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			}

			return renderer;
		}

		/**
		 * A row has no parameters when it has no command or its command is a NoParamList. An
		 * object that is not a row counts as having parameters whenever it is non-null.
		 */
		private boolean hasParams(Object obj) {
			if (obj instanceof WFActionCmdInfo) {
				WFActionCmdInfo oa = (WFActionCmdInfo) obj;
				if (oa == null || oa.getCommandProvider() == null || oa.getCommandProvider() instanceof WFActionCmdInfo.NoParamList) {
					return false;
				}
				return true;
			} else {
				return obj != null;
			}
		}

		@Override
		public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object obj) {
			final WFActionCmdInfo info = obj != null && obj instanceof WFActionCmdInfo ? (WFActionCmdInfo) obj : null;
			if (!hasParams(obj)) {
				return new GridCellTextEditor() {
					@Override
					public boolean canEditCell(GridCellEditorInfo gridCellEditorInfo, int row, int col) {
						return false;
					}
				};
			}

			if (obj != null) {
				editor = new GridCellWithButtonEditor(new GridCellTextEditor());
				editor.getButton().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The button does nothing for a NoParamItem command or when the cell's
						// object is not a row.
						if (info != null && !(info.getCommandProvider() instanceof ParamDlg.NoParamItem)) {
							if (editParams(info.getCommandProvider())) {
								editor.notifyValueChanged();
							}
							editor.finishEditing();
						}
					}
				});
			}

			// The text field accepts typing only for default rows. On all other rows the
			// parameters change only through the button.
			if (editor != null) {
				((GridCellTextEditor) editor.getEditor()).getTextField().setEditable(obj != null &&
						obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault());
			}
			return editor;
		}

		/**
		 * Returns the editor most recently created for this column, or null if none has been made
		 * yet.
		 */
		public static GridCellWithButtonEditor getEditor(ParamsColumn column) {
			return column.editor;
		}
	}

	/**
	 * Shows and sets bit 1 of the row's flags as a Boolean. Default rows show an empty cell.
	 */
	public static class WorkspaceInitializeColumn extends RowObjectGrid.ColumnObject {
		public WorkspaceInitializeColumn(String columnHelpText) {
			super(resourceBundle, "WorkspaceInitialize", columnHelpText);
		}

		@Override
		public boolean isEditable(Object obj) {
			return obj != null;
		}

		@Override
		public Object getValue(Object obj) {
			System.out.println();
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			if (cmd != null && !cmd.isDefault()) {
				return cmd.hasFlag(1);
			} else {
				return "";
			}
		}

		@Override
		public boolean setValue(Object obj, Object value) {
			// A null value clears the bit. For example, flags 6 set to true become 7, and flags 7
			// set to false become 6.
			boolean b = value != null ? ((Boolean) value).booleanValue() : false;
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			if (cmd != null) {
				int flags = cmd.getFlags();
				flags = b ? flags | 1 : flags & ~1;
				cmd.setFlags(flags);
				return true;
			}
			return false;
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			} else {
				return super.createCellRenderer(grid, row, column, obj);
			}
		}
	}

	/**
	 * Same as the initialize column, but for bit 2 of the row's flags.
	 */
	public static class WorkspaceActivateColumn extends RowObjectGrid.ColumnObject {
		public WorkspaceActivateColumn(String columnHelpText) {
			super(resourceBundle, "WorkspaceActivate", columnHelpText);
		}

		@Override
		public boolean isEditable(Object obj) {
			return obj != null;
		}

		@Override
		public Object getValue(Object obj) {
			System.out.println();
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			if (cmd != null && !cmd.isDefault()) {
				return cmd.hasFlag(2);
			} else {
				return "";
			}
		}

		@Override
		public boolean setValue(Object obj, Object value) {
			// A null value clears the bit. For example, flags 1 set to true become 3, and flags 3
			// set to false become 1.
			boolean b = value != null ? ((Boolean) value).booleanValue() : false;
			WFActionCmdInfo cmd = (WFActionCmdInfo) obj;
			if (cmd != null) {
				int flags = cmd.getFlags();
				flags = b ? flags | 2 : flags & ~2;
				cmd.setFlags(flags);
				return true;
			}
			return false;
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			} else {
				return super.createCellRenderer(grid, row, column, obj);
			}
		}
	}

	/**
	 * The condition editing comes from FilterColumn, with the provider's mode passed in as
	 * filterFlags. This class only makes the column always editable and swaps in the bold renderer
	 * for default rows.
	 */
	public static class ConditionColumn extends WFActionPropsPanel.FilterColumn {
		public ConditionColumn(Component p, Sandbox sandbox, int filterFlags, String columnHelpText) {
			super(p, sandbox, filterFlags, resourceBundle, "Condition", true, columnHelpText);
		}

		@Override
		public boolean isEditable(Object obj) {
			return true;
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object obj) {
			if (obj != null && obj instanceof WFActionCmdInfo && ((WFActionCmdInfo) obj).isDefault()) {
				return WFActionCmdListGrid.getRenderer((WFActionCmdListGrid) grid);
			} else {
				return super.createCellRenderer(grid, row, column, obj);
			}
		}
	}
}
