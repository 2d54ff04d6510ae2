/*
 * Edits one workflow action: its name, whether its conditions are used, and a grid of
 * WFActionCondition rows with a filter column and a help-message column. setAction stores the
 * action and loadAction copies it into the name field, the checkbox and the grid, while edits to
 * the name field or checkbox are written straight back to the action. The inner grid panel assigns
 * the outer action field as well, so both classes share that one reference, and setting the grid
 * to null also clears this panel's action. WFActionPanel.save calls validateInput, which saves the
 * grid rows into the action and then checks the name.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WFActionPropsPanel 
  extends JPanel 
  implements ActionListener
{
  /** The resource bundle for this class */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.WFActionPropsPanel");

  /**
   * Current action being edited; null until setAction, and reset to null by resetConditions
   * through the grid panel.
   */
  public WorkFlowAction action;
	private ExtJLabel nameLabel = new ExtJLabel();
	private PopupMenuTextField nameField = new PopupMenuTextField();
  /**
   * Kept in a field so loadAction can detach it while it fills the name field.
   */
  private DocumentListener   documentListener;
 	private ExtJCheckBox conditionsCheckBox = new ExtJCheckBox();
 	private WFActionConditionGridPanel conditionGridPanel;	
  
  private boolean readOnly;
  /**
   * Index handed to the sandbox to pick the field list providers, which decide whether the grid
   * has any columns.
   */
  private int conditionIndex;
  
  /**
   * Its action node is refreshed on every name edit, so it must be set whenever an action is
   * loaded and editable.
   */
  public WFStateTreePanel stateTreePanel;
  
  /**
   * Builds the panel editing the name and the conditions of a workflow action.
   */
	public WFActionPropsPanel(Component root, Sandbox sandbox, int conditionIndex, WFStateTreePanel stateTreePanel, boolean readOnly)
	{
    super();
    this.readOnly = readOnly;
    this.conditionIndex = conditionIndex;
		
		nameLabel.setEnabled(!readOnly);
		nameField.setEnabled(!readOnly);
		conditionsCheckBox.setEnabled(!readOnly);
		conditionsCheckBox.addActionListener(this);
		
		this.stateTreePanel = stateTreePanel;
		// The grid panel and grid start with empty row lists; real rows arrive through setAction.
		this.conditionGridPanel = new WFActionConditionGridPanel(sandbox, new ArrayList(), conditionIndex,
      		new WFActionConditionGrid(root, sandbox, new ArrayList(), conditionIndex));
		
    buildLayout();
		
    // No action is set yet, so this goes through resetConditions and leaves the condition panel
    // disabled until setAction is called.
    loadAction();
    
		validate();
    repaint();
	}

  /**
   * Creates and lays out the components.
   */
  private void buildLayout()
  {
    this.setLayout(new ExtGridBagLayout());
    this.setName("panelWFActionProps");
    
		nameLabel.setName("labelActionName");
		nameField.setName("tfActionName");
		conditionsCheckBox.setName("chkEnableConditions");
		
		nameLabel.setBundleText(resourceBundle, "Action_name_");
		nameLabel.setLabelFor(nameField);
		nameField.setResourceKey((String)null);
		nameField.setColumns(20);
		
		// Each change of non-zero length is saved at once, including deletions, so the action and
		// tree node follow the field as the user types.
		documentListener = new DocumentListener(){
		    public void changedUpdate(DocumentEvent e) {if (e.getLength() > 0) saveAction();}
		    public void insertUpdate(DocumentEvent e) {if (e.getLength() > 0) saveAction();}
		    public void removeUpdate(DocumentEvent e) {if (e.getLength() > 0) saveAction();}
		  };
		  nameField.getDocument().addDocumentListener(documentListener);

      conditionsCheckBox.setTextFromBundle(resourceBundle, "Use_conditions");
 		
      this.add(nameLabel, 
        new GridBagConstraints(0, 0, 1, 1, 0.0f, 0.0f, 
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6),
          0, 0));
      this.add(nameField, 
        new GridBagConstraints(1, 0, 6, 1, 0.0f, 0.0f, 
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6),
          0, 0));
      
      this.add(conditionsCheckBox, 
        new GridBagConstraints(0, 1, 7, 1, 0.0f, 0.0f, 
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6),
          0, 0));
      this.add(conditionGridPanel, 
        new GridBagConstraints(0, 2, 7, 1, 1.0f, 1.0f, 
          GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6),
          0, 0));
  }
  
	public void saveAction()
	{
    if (action != null) 
    {
    	String newName = nameField.getText();
      // An empty field is stored as a single space, e.g. deleting every character names the action
      // " "; validateInput later rejects the blank field itself.
      if(  (newName == null) || (newName.length() == 0) ) 
        newName = " ";
			action.setName(newName);
			action.setConditionsEnabled(conditionsCheckBox.isSelected());
			stateTreePanel.refreshActionNode(action);
    }
  }
  
  /**
   * Clears the grid rows; as a side effect of the grid panel's setAction, this panel's action also
   * becomes null.
   */
  public void resetConditions(boolean isNew) {
  	conditionGridPanel.onNodeChanged(null);
  	conditionGridPanel.setAction(null);
  	this.repaint();
  }
  
   /**
   * Loads the contents of the current action in the screen.
   */
	public void loadAction()
	{
    if( action != null ) 
    {
      // Detaching the listener keeps setText from firing saveAction, which would write the name
      // back and refresh the tree node during a load.
      nameField.getDocument().removeDocumentListener(documentListener);
      nameField.setText(action.getName());
      nameField.getDocument().addDocumentListener(documentListener);
      
      conditionsCheckBox.setSelected(action.isConditionsEnabled());
			conditionGridPanel.setAction(action);
    } else {
    	resetConditions(false);
    }
    this.repaint();
	}
	
  /**
   * Validate the info then save the action. 
   */
  public boolean validateInput()
  {
  	// The grid save commits any open edit, drops conditions without a filter and stores the rows
  	// in the action; it returns true, so the result is decided by the name check below.
  	boolean isNameOk = conditionGridPanel.save();
		String nameString = nameField.getText();
		// Expects a current action; the field text is stored even when blank, and the check below
		// only decides the result and shows the error.
		action.setName(nameField.getText());
    if( (nameString != null) && (nameString.length() != 0) ) {
      action.setName(nameField.getText());
      conditionGridPanel.repaint();
    }
    else{
      MessageDialog.showError(resourceBundle, "Blank_name_msg");
      nameField.requestFocus();
      isNameOk = false;
		}
    
		action.setConditionsEnabled(conditionsCheckBox.isSelected());
  	return isNameOk;
  }
  
  public void setAction(WorkFlowAction action){
  	this.action = action;
  	loadAction();
  }
  public void actionPerformed(ActionEvent e)
  {
		if (action != null)
			action.setConditionsEnabled(conditionsCheckBox.isSelected());
  }

  /**
   * Static access used by the inner grid panel to decide whether it may be enabled.
   */
  public static boolean isReadOnly(WFActionPropsPanel panel)
  {
    return panel.readOnly;
  }
  
  /**
   * Special column to edit workflow action conditions expectations.
   */
  public static class FilterColumn extends RowObjectGrid.ColumnObject
  {
  	/**
  	 * Created on first request and then returned for every cell of the column.
  	 */
  	public GridCellWithButtonRenderer renderer;
    public Component parentComponent;
    /**
     * Used by createCellEditor to fetch the master field list for the filter editor.
     */
    public int columnIndex = -1;
  	public MutableExpressionProvider provider;
    public Sandbox sandbox;
    /**
     * Passed to the filter cell editor; the condition grid builds its filter column with false.
     */
    public boolean allowDefault = false;
    
    public FilterColumn(Component root, Sandbox sandbox, int column, boolean allowResetDefaultRule, String key)
    {
      // Uses this panel's bundle and the "Filter" key for the column header.
      this(root, sandbox, column, resourceBundle, "Filter", allowResetDefaultRule, key);
    }
    
    public FilterColumn(Component root, Sandbox sandbox, int column, ResourceBundle resources, String key, boolean allowResetDefaultRule, String tooltipKey)
    {
      super(resources, key, tooltipKey);
      parentComponent = root;
      columnIndex = column;
  		this.sandbox = sandbox;
  		allowDefault = allowResetDefaultRule;
    }
    
  	@Override
		public boolean isEditable(Object o) {
  		return true;
  	}
  	
  	@Override
		public boolean setValue(Object row, Object value) {
  		// The row must implement MutableExpressionProvider; any value that is not an
  		// ExpressionField clears the row's expression.
  		MutableExpressionProvider fp = (MutableExpressionProvider)row;
  		if (value instanceof ExpressionField)
  		  fp.trySetExpression((ExpressionField)value);
  		else
  		  fp.trySetExpression(null);
  		return true;
  	}
  	  	
  	@Override
		public Object getValue(Object row) {
  		// A null row shows as an empty string instead of an expression.
  		if (row != null)
  		  return ((MutableExpressionProvider)row).getExpression();
  		else
  		  return "";
  	}
  	
  	@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int r, int col, Object value) {
  		if (renderer == null)
  			renderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
  		return renderer;
  	}

  	@Override
		public GridCellEditor createCellEditor(RowObjectGrid grid, final int r, int col, Object value) {
  		// A null cell value marks a row that does not yet exist; provider is then a fresh row
  		// object from the grid, such as WFActionCondition(null, "") for the condition grid.
  		final boolean isNew = (value == null);
  		final FieldListProvider masterTable = sandbox.getFieldListProvider(columnIndex);
  		if (value != null && value instanceof MutableExpressionProvider)
  			provider = (MutableExpressionProvider) value;
  		else
  			provider = (MutableExpressionProvider) grid.createRowObject();
  		final RowObjectGrid finalGrid = grid;
			// provider is a field on the column, read through FilterColumn.this when the dialog
			// opens, so the row inserted is whichever provider the latest createCellEditor call
			// stored.
			return new FilterGridCellEditor(sandbox, masterTable, provider, allowDefault) {
				@Override
        public void openExpressionDialog(ExpressionField expressionField)
        {
					// A new row object is only put into the grid once an expression was edited
					if (isNew) {
						finalGrid.setRowObject(r, FilterColumn.this.provider);
						finalGrid.repaint();
					}
				}
			};
  	}
  }
  
  /**
   * Special column to edit help messages describing how a given action should be executed.
   */
  public static class HelpColumn extends RowObjectGrid.ColumnObject
  {
    public HelpColumn(String key)
    {
      super(resourceBundle, "Help_message", key);
    }

  	@Override
		public boolean setValue(Object row, Object value) {
  		((WFActionCondition) row).setHelpMsg(value.toString());
  		return true;
  	}

    @Override
		public Object getValue(Object row) {
    	return row != null ? ((WFActionCondition) row).getHelpMsg() : "";
    }
  
  }

  /**
   * Special grid for holding the conditions in a given action.
   */
  public static class WFActionConditionGrid extends WFRowObjListGrid 
  	implements GridDataListener {
  	/**
  	 * Either empty or exactly a FilterColumn followed by a HelpColumn.
  	 */
  	public ArrayList columns;
    public Sandbox sandbox = null;
    public int conditionIndex = -1;
    
    /**
     * Constructor 
     *
     * @param root
     * @param sandbox
     */
    public WFActionConditionGrid(Component root, Sandbox sandbox, List actions, int conditionIndex) {
    	this(root, sandbox, actions, conditionIndex, 1);
    }

    public WFActionConditionGrid(Component root, Sandbox sandbox, List actions, int conditionIndex, int keyNumStart) {

      super(actions);
  		this.sandbox = sandbox;
  		this.conditionIndex = conditionIndex;
  		
      // When the sandbox has no field list provider for conditionIndex the grid gets no columns at
      // all.
      FieldListProvider tableArray[] = (FieldListProvider[]) sandbox.getFieldListProviders(conditionIndex).toArray(new FieldListProvider[0]);

      // Init the grid.
  		this.columns = new ArrayList();

      if( tableArray.length >= 1) {
        // Columns only exist when there are field list providers for this index
  			columns.add(new FilterColumn(root, sandbox, conditionIndex, false, "Filter_" + keyNumStart + "_Tip"));
  			// With the default keyNumStart of 1 the tooltip keys are "Filter_1_Tip" and
  			// "Help_message_1_Tip".
  			columns.add(new HelpColumn("Help_message_" + (keyNumStart++) + "_Tip"));
      }

      this.setSelectionMode(4);

      GridColumnModel gcm = this.getGridColumnModel() ;
      gcm.setColumnWidth(0,150) ;
      gcm.setColumnWidth(1,250) ;
      this.setHorizontalScrollBarPolicy(2);
      this.setVerticalScrollBarPolicy(2);
      this.setRowResizeMode(2);
      this.setColumnResizeMode(2);
      this.setAutoResizeMode(4);
      this.setSelectionMode(2);
    }
    
  	@Override
	public ColumnObject getColumnObject(int index) {
        // Indexes past the column list return null rather than throwing.
        if (index < columns.size())
            return (ColumnObject) columns.get(index);
        else
            return null;
    }

  	@Override
  	public int getNumColumns() {
        return columns.size();
    }

    /**
     * Data changes need no handling here.
     */
    public void onDataChanged(GridDataEvent gde) {
    }
  	
  	

    @Override
	public Object createRowObject() {
      // New rows start without a filter and with an empty help message.
      return new WFActionCondition(null, "");
    }

    @Override
	public boolean saveRows() {

    	// Committing first makes a value still open in a cell editor reach its row before rows are
    	// checked.
    	super.commitEdit();

    	// Removes conditions without an expression and checks that all expressions have the same type
    	int modelType = -1;
    	boolean sameType = true;
    	// Example: rows whose expressions have provider ids 3, none, 3, 5 leave 3, 3, 5; the row
    	// without an expression is removed through the iterator and sameType becomes false at 5.
    	for (Iterator i = super.rows.iterator(); i.hasNext();) {
    		WFActionCondition condition = (WFActionCondition) i.next();
    		if (condition.getExpression() == null)
    			i.remove();
    		else
    		{
    			if (modelType == -1 )
    			  modelType = condition.getExpression().getProviderId();
    			else if (modelType != condition.getExpression().getProviderId())
    				sameType = false;
    		}
    	}

    	// Mixed types only trigger a message; the rows are kept and the save still reports
    	// success.
    	if (!sameType) {
    		MessageDialog.showMessage(this, resourceBundle, "DiffTypesMsg");
    	}
    	return true;
    }
}

  /**
   * Panel enclosing the condition grid.
   */
  public class WFActionConditionGridPanel extends WFGridPanel {
    
  	/**
     * @param sandbox
     * @param actionList
     * @param conditionIndex
     * @param workflowGrid
     */
    public WFActionConditionGridPanel(Sandbox sandbox, List actionList, int conditionIndex, WFActionConditionGrid workflowGrid) {
      super(sandbox, actionList, conditionIndex, workflowGrid );
    }

    @Override
    public void onNodeChanged(WorkFlowNode newNode)
    {
    }
    /**
     * 
     * @param action
     */
    public void setAction(WorkFlowAction action){
    	// Writes the outer panel's action field, keeping both panels on the same action.
    	WFActionPropsPanel.this.action = action;
			if (WFActionPropsPanel.this.action != null && WFActionPropsPanel.this.action.getConditions() != null)
				setRows(WFActionPropsPanel.this.action.getConditions());
			else
				setRows(new ArrayList());
			// Re-evaluated after each action change so the panel is enabled only when an action is
			// loaded and editing is allowed.
			this.initLayout();
			getGrid().repaint();
    } 
    /**
     * Enables the panel only when there is an action and the panel is not read only.
     */
	public void initLayout(){
    	if (WFActionPropsPanel.this.action != null && !isReadOnly(WFActionPropsPanel.this))
    		this.setEnabled(true);
    	else
    		this.setEnabled(false);
    }
    /**
     * 
     */
    @Override
	public boolean save(){
    	// The saveRows result is ignored; the filtered rows then replace the action's conditions
    	// when an action is set.
    	grid.saveRows();
			if (WFActionPropsPanel.this.action != null)
				WFActionPropsPanel.this.action.setConditions(getRows());
    	return true;
    }
  }
}
