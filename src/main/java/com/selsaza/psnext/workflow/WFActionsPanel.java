package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;

/** <H1> Workflow actions panel </H1>
 * <P>
 * A panel that lists the actions assigned to a particular state.
 */
public class WFActionsPanel extends WFPanel implements ActionListener
{
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("workflow.WFActionsPanel");

	private static final GridColHeaderInfo [] columnHeaders = {
		new GridColHeaderInfo (resources, "To_State"),
		new GridColHeaderInfo (resources, "Action"),
		new GridColHeaderInfo (resources, "Rule")
	};

	public static final String actionsTitle = resources.getString ("Actions");

 	private Component owner;
	private Sandbox sandbox;
	public WorkFlowItem workFlowItem;
	public WorkFlowNode workFlowNode;
	public WFStateTreePanel stateTreePanel;
	public LinkedNodeList actions;
	private boolean readOnly;
	private int mode;

	private ExtGridBagLayout layout = new ExtGridBagLayout();
	public ActionsGrid actionsGrid;

	// GUI elements
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton insertButton = new ExtJButton();
	private ExtJButton deleteButton = new ExtJButton();
	private ExtJButton moveUpButton = new ExtJButton();
	private ExtJButton moveDownButton = new ExtJButton();

	private WorkFlowNetworkView networkView;


	/** constructs a panel with the actions grid and a toolbar to edit it
	 *  @param owner the window that owns this window
	 *  @param workFlowItem the definition being edited
	 *  @param readOnly true if we're purely reading the definition */
	public WFActionsPanel (Component owner, Sandbox sandbox, WorkFlowItem workFlowItem, WFStateTreePanel stateTreePanel,
			boolean readOnly, int mode)
	{
		this.sandbox = sandbox;
		this.workFlowItem = workFlowItem;
		this.owner = owner;
		this.stateTreePanel = stateTreePanel;
		this.readOnly = readOnly;
		this.mode = mode;

		// workFlowNode is still null here. The grid gets its node later through onNodeChanged and
		// refreshState.
		actionsGrid = new ActionsGrid (sandbox, workFlowItem, workFlowNode);
		actionsGrid.setEnabled (!readOnly);

		layoutComponents();

		// initial enablement and listeners
		insertButton.setEnabled (!readOnly);
		deleteButton.setEnabled (!readOnly);
		moveUpButton.setEnabled (!readOnly);
		moveDownButton.setEnabled (!readOnly);
		insertButton.addActionListener (this);
		deleteButton.addActionListener (this);
		moveUpButton.addActionListener (this);
		moveDownButton.addActionListener (this);


		// add actions so we can use icons and tip text
		ExtAction action;
		action = new ExtAction (resources, "", null, ImageUtil.loadMenuIcon("insertbefore.png"));
		action.setResourceKey ("InsertBefore");
		action.setPrimaryText ("tbactionInsertRowBeforeDialog");
		insertButton.installAction (action);

		// Delete
		action = new ExtAction (resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		action.setResourceKey ("Delete");
		action.setPrimaryText ("tbactionDeleteRowDialog");
		deleteButton.installAction (action);

		// Move Up
		action = new ExtAction (resources, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
		action.setResourceKey ("MoveUp");
		action.setPrimaryText ("tbactionMoveRowUpDialog");
		moveUpButton.installAction (action);

		// move down
		action = new ExtAction (resources, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
		action.setResourceKey ("MoveDown");
		action.setPrimaryText ("tbactionMoveRowDownDialog");
		moveDownButton.installAction (action);

		// update button enablement
		refreshState();

		validate();
		repaint();
	}



	/** layout the main panel and the toolbar/menu to access actions */
	private void layoutComponents()
	{	setLayout (layout);

		// layout the toolbar
		toolBar.setRequestFocusEnabled (false);
		toolBar.setBorderPainted (false);
		toolBar.setFloatable (false);
		// No insert button is added to the toolbar, and refreshState always disables it.
		toolBar.add (deleteButton);
		toolBar.add (moveUpButton);
		toolBar.add (moveDownButton);
		toolBar.setLayout (new BoxLayout (toolBar, BoxLayout.Y_AXIS));

		// add grid
		add (actionsGrid,
			new GridBagConstraints (0, 1, 7, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// add toolbar
		add (toolBar,
			new GridBagConstraints (7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets (0, 6, 0, 6), 0, 0));
	}



	public void setNetworkView (WorkFlowNetworkView networkView)
	{
		this.networkView = networkView;
		actionsGrid.setNetworkView (networkView);
	}



	@Override
	public void onNodeChanged (WorkFlowNode workFlowNode)
	{	this.workFlowNode = workFlowNode;
		refreshState();
	}


	public void clearGrid (boolean refresh)
	{	actionsGrid.setNode ((WorkFlowNode) null);
		repaint();
	}


	/** update the enablement of the buttons */
	public void refreshState()
	{	boolean actionsEditable = false;
		boolean singleRowSelected = false;
		Object action = null;
		int currentRow = -1;

		// Reloads the action list from the current node. With no node, the grid is cleared, but
		// the actions field keeps its last list.
		if (workFlowNode != null)
		{	this.actions = workFlowNode.getActions();
			actionsGrid.setNode (workFlowNode);
		}
		else
			clearGrid (false);

		// Editing needs write access and an action list. Without them the grid and all buttons end
		// up disabled.
		if (!readOnly && this.actions != null)
			actionsEditable = true;

		// is a single row selected?
		if (actionsEditable)
		{	int[] rows = actionsGrid.getSelectedRows (true);
			// Only rows[0] is checked and used as the current row. A selection that starts on the
			// trailing blank row, at index actions.size(), counts as no row at all.
			if (rows.length > 0  &&  rows[0] < actions.size())
			{	singleRowSelected = true;
				currentRow = rows[0];
				action = actions.get (currentRow);
			}
			if (!singleRowSelected  ||  !actionsEditable)
				singleRowSelected = false;
		}

		// enable the actions grid
		this.setEnabled (actionsEditable);
		actionsGrid.setEnabled (actionsEditable);

		// inserting is not available
		insertButton.setEnabled (false);

		// enable the other buttons only if a single row is selected
		if (action != null)
			deleteButton.setEnabled (singleRowSelected);
		else
			deleteButton.setEnabled (false);

		moveUpButton.setEnabled (singleRowSelected  &&  currentRow > 0);
		// The currentRow > -1 test keeps the actions.size() call from running when no row was
		// picked. That call would fail if actions is still null.
		moveDownButton.setEnabled (singleRowSelected  &&  currentRow > -1 &&  currentRow < actions.size()-1);
		repaint();
	}



	/** handle toolbar actions */
	public void actionPerformed (ActionEvent e)
	{
		// Any open cell edit is committed first, so a toolbar action works on the latest values.
		actionsGrid.stopEditing();

		if (e.getSource() == insertButton)
		{
		}

		else if (e.getSource() == deleteButton)
		{	int[] selection = actionsGrid.getSelectedRows (false);
			// Rows are removed from the last selected to the first, so earlier indexes still point
			// to the same actions after each removal. The check against the current action count
			// skips the trailing blank row that is used for adding.
			for (int i = selection.length - 1; i >= 0; --i)
				if (selection[i] < workFlowNode.getActions().size())
				{	workFlowNode.removeLink ((Node) ((WorkFlowAction) actions.get (selection[i])).getNode());
					// The state tree's action nodes are rebuilt after each removed link and once
					// more after the loop.
					stateTreePanel.rebuildActionNodes ((WorkFlowAction) null);
				}
			stateTreePanel.rebuildActionNodes ((WorkFlowAction) null);
			repaint();
			networkView.refresh();
		}

		else if (e.getSource() == moveUpButton)
		{
			int[] selection = actionsGrid.getSelectedRows (true);
			for (int i = 0; i < selection.length; ++i)
			{
				// Pushes selected rows up, starting from the top one. A row only moves while it is
				// below its packed position i, so a block already at the top stays put. Example:
				// rows {0,2} leave row 0 in place and move row 2 to 1, so the rows never pass each
				// other.
				if (selection[i] > i)
				{
					Object action = actions.get (selection[i]);
					actions.set (selection[i], actions.get (selection[i] - 1));
					actions.set (selection[i] - 1, action);
					selection[i]--;
				}
			}
			actionsGrid.setSelectedRows (selection);
			refreshState();
			stateTreePanel.rebuildActionNodes ((WorkFlowAction) null);
		}

		else if (e.getSource() == moveDownButton)
		{
			int[] selection = actionsGrid.getSelectedRows (true);
			for (int i = selection.length - 1; i >= 0; --i)
			{
				// Pushes selected rows down, starting from the bottom one. A row only moves while
				// it is above its packed final position, size - selection.length + i. Example: 5
				// actions with rows {3,4} selected gives limits 3 and 4, so neither row moves.
				// With rows {2,4}, row 4 stays and row 2 moves to 3.
				if (selection[i] < actions.size() - selection.length + i)
				{
					Object action = actions.get (selection[i]);
					actions.set (selection[i], actions.get (selection[i] + 1));
					actions.set (selection[i] + 1, action);
					selection[i]++;
				}
			}
			actionsGrid.setSelectedRows (selection);
			refreshState();
			stateTreePanel.rebuildActionNodes ((WorkFlowAction) null);
		}
	}


	/** force an update of the grid */
	@Override
	public boolean save()
	{
		// The return value says whether committing the pending edit changed the grid.
		boolean gridChanged = actionsGrid.stopEditing();
		// may need to update nodename changes:
		actionsGrid.repaint();
		return gridChanged;
	}


	/** return the grid headers */
	public static GridColHeaderInfo[] getColumnHeaders()
	{
		return columnHeaders;
	}

	public static int getMode (WFActionsPanel panel)
	{	return panel.mode;
	}



	class ActionsGrid extends PopupMenuGrid implements GridDataModel, GridSelectionListener
	{
		private int currentRow;
		private Sandbox sandbox;
		private WorkFlowNode node;
		private WorkFlowNetworkView networkView;
		private LinkedNodeList actions = null;
		private LinkedNodeList stateNodes = null;

		// Cell renderer and editor
		private GridCellComboBoxRenderer comboRenderer;

		private DefaultComboBoxModel nodeModel;
		private GridCellComboBoxEditor nodeEditor;

		private DefaultComboBoxModel ruleModel;
		private GridCellComboBoxEditor ruleEditor;



		/** construct an action grid
		 * @param workFlowNode the state whose actions are shown */
		public ActionsGrid (Sandbox sandbox, WorkFlowItem workFlowItem, WorkFlowNode workFlowNode)
		{
			super (null, null, null, false, true);
			setGridName ("gridStateDef");
			this.sandbox = sandbox;
			this.node = workFlowNode;

			if (workFlowItem != null)
				stateNodes = workFlowItem.getNodes();

			if (node != null)
				actions = workFlowNode.getActions();

			// register the selection listener
			addGridSelectionListener ((GridSelectionListener) this);

			// These editors are always null at this point, so both combo models are created here.
			// The rule model lists WorkFlowAction.assigneeChoices.
			if (nodeEditor == null)
			{	nodeModel = new DefaultComboBoxModel();
				nodeEditor = new GridCellComboBoxEditor (nodeModel);
			}

			if (ruleEditor == null)
			{	ruleModel = new DefaultComboBoxModel (WorkFlowAction.assigneeChoices);
				ruleEditor = new GridCellComboBoxEditor (ruleModel);
			}

			// set the data model for this grid
			setDataModel ((GridDataModel) this);

			// column layout
			GridColumnModel columnModel = getGridColumnModel();
			// Sets the widths of the state, action and rule columns.
			columnModel.moveColumn (0, 88);
			columnModel.moveColumn (1, 128);
			columnModel.moveColumn (2, 88);

			// create cell renderers
			comboRenderer = new GridCellComboBoxRenderer();

			// set the sizes of the table
			setVisibleColumnCount (2);
			setVisibleRowCount (5);
		}




		public void setNetworkView (WorkFlowNetworkView networkView)
		{
			this.networkView = networkView;
		}



		public void setNode (WorkFlowNode node)
		{	this.node = node;
			if (this.node != null)
				setActions (node.getActions());
			else
				setActions ((LinkedNodeList) null);
		}


		/** set a new action list to be displayed */
		public void setActions (LinkedNodeList actions)
		{
			this.actions = actions;

			// fill in model values:
			// names:
			// Each call rebuilds the target-state choices from stateNodes. A leading empty entry
			// lets the user clear the target. The choices go into a new model, so that a target
			// state editor opened by the click that selected the cell keeps its value and stays open.
			Object editedState = nodeEditor.getValue3();
			nodeModel = new DefaultComboBoxModel();
			Vector nodeVector = new Vector (stateNodes);
			nodeModel.addElement ("");
			for (int i = 0; i < stateNodes.size(); ++i)
				nodeModel.addElement (stateNodes.get (i));
			nodeEditor.setModel (nodeModel);
			nodeEditor.setValue3 (editedState);

			repaint();
		}


		/** return grid size */
		public int getNumColumns()
		{
			return columnHeaders.length;
		}

		public int getNumRows()
		{
			// The extra row is an empty line at the end. Typing a target state in its first column
			// adds a new action.
			if (actions != null)
				return actions.size() + 1;
			return 1;
		}


		/** return header of a given column */
		public Object getColumnHeaderValue (int column)
		{
			if (0 <= column	&&  column < getNumColumns())
				return columnHeaders[column].text;
			else
				return null;
		}


		public Object getRowHeaderValue (int row)
		{
			return "";
		}


		/** return help info for a given column */
		public HelpInfo getColumnHeaderHelpInfo (int col)
		{
			if (0 <= col &&	col < getNumColumns())
				return new HelpInfo (columnHeaders[col]);
			else
				return null;
		}


		/** return a suitable renderer based on the arguments */
		public GridCellRenderer getCellRenderer (int row, int col, Object obj)
		{
			// combo renderer for the state and rule columns
			switch (col)
			{
			case 0:
			case 2:
				return comboRenderer;

			default:
				return super.getCellRenderer (row, col, obj);
			}
		}


		public boolean isCellEditable (int row, int col)
		{
			// empty grid, or rule column while the mode is below -1: no editing
			if (actions == null  ||  (col == 2 && WFActionsPanel.getMode (WFActionsPanel.this)
				< -1))
				return false;

			// special case for names, since it's a default row for adding new
			// actions
			if (row <= actions.size()  &&  col == 0)
				return true;

			// in all other cases, only edit what's actually in the list
			return row < actions.size();
		}


		public GridCellEditor getCellEditor (int row, int col, Object obj)
		{
			currentRow = row;
			// combo editors for the state and rule columns
			switch (col)
			{
			case 0:
				return nodeEditor;

			case 2:
				return ruleEditor;

			default:
				return super.getCellEditor (row, col, obj);
			}
		}



		/** return the value of a given cell */
		public Object getCellValue (int row, int col)
		{
			if (actions != null  &&  row < actions.size() &&  row > -1)
			{
				WorkFlowAction n = (WorkFlowAction) actions.get (row);
				switch (col)
				{
				case 0:
					return n.getNode();

				case 1:
					return n.getName();

				case 2:
					// Assignee types 0 and 1 show as names. Types 2 and above show as their
					// number, which is why the rule editor also accepts a number.
					if (n.getAssigneeType()>=2)
						return Integer.toString (n.getAssigneeType());
					else
						return WorkFlowAction.assigneeTypeNames[n.getAssigneeType()];
				default:
					return "";
				}
			}
			return "";
		}



		/** set the value of a given action
		 * @param obj the new value
		 * @param row row of the edited cell
		 * @param col column of the edited cell */
		public boolean setCellValue (Object obj, int row, int col)
		{
			// Out-of-range rows are ignored but still reported as accepted, by returning true.
			if (actions == null  ||  row > actions.size() ||  row <= -1)
				return true;

			WorkFlowAction action = null;
			if (actions.size() > 0  &&  row < actions.size())
				action = (WorkFlowAction) actions.get (row);

			switch (col)
			{
			// STATE name
			case 0:
				WorkFlowNode newNode = null;
				if (obj instanceof WorkFlowNode)
					newNode = (WorkFlowNode) obj;
				else
				{	String str = obj.toString();
					if (str.length() > 0)
					{	Iterator it = stateNodes.iterator();
						WorkFlowNode node;
						while (it.hasNext())
						{	node = (WorkFlowNode) it.next();
							// State names match without regard to case. An unknown name rejects
							// the edit.
							if (str.equalsIgnoreCase (node.getName()))
							{	newNode = node;
								break;
							}
						}
						if (newNode == null)
							return false;
					}
				}

				// Choosing the node that owns this grid is rejected.
				if (newNode == node)
					return false;

				// Changing the target state replaces the old link with a new one. On the blank row
				// there is no action, so a link is only added. A blank string only removes the old
				// link.
				if (action != null)
					node.removeLink ((Node) action.getNode());
				if (newNode != null)
					node.addLink ((Node) newNode);

				networkView.refresh();
				repaint();
				break;

			// ACTION name
			case 1:
				if (obj instanceof String)
				{	String name = (String) obj;
					// Blank action names are refused with an error dialog, and the old name is
					// kept.
					if (name == null  ||  name.length() == 0)
					{	MessageDialog.showError (resources, "Blank_name_msg");
						return false;
					}
					else
					{	action.setName (name);
						stateTreePanel.refreshActionNode (action);
					}
				}
				break;

			// rule (assignee type)
			case 2:
				if (obj instanceof String)
				{
					// a rule name first, otherwise a number
					boolean assigned = false;
					// A string is first matched against the rule names. Only if no name matches is
					// it parsed as a number. A parse failure is reported and the type is left
					// unchanged.
					for (int i = 0; i < WorkFlowAction.assigneeTypeNames.length; ++i)
						if (WorkFlowAction.assigneeTypeNames[i].equals (obj))
						{	assigned = true;
							action.setAssigneeType (i);
							break;
						}
					if (!assigned)
					{
						try
						{	action.setAssigneeType (Integer.parseInt ((String) obj));
						}
						catch (Throwable t)
						{	ErrorProcessing.report (t);
						}
					}
				}
				break;

			}
			return true;
		}




		/** gracefully handle selection changes */
		@Override
		public void onSelectionChanged (GridSelectionEvent e)
		{
			WFActionsPanel.this.refreshState();
		}


		/** clearing a cell is not supported */
		public boolean clear (int row, int col)
		{	return false;
		}



	}


}
