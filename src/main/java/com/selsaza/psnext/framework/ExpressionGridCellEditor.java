package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.SerialIterator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A cell editor used for providing an editable list and dialog launched by ... button
 * for Expression Fields.
 * 
 *
 */
public class ExpressionGridCellEditor extends GridCellWithButtonEditor 
	implements ActionListener {
	public Sandbox sandbox;
	public FieldListProvider listProvider;  
	public MutableExpressionProvider expressionProvider; 
	public Criteria criteria;
	public FieldData fieldData;
	public boolean allowBlank;
	public boolean readOnly;
	public boolean allowNull;
	
	/** Creates an instance without list or expression provider. */
	public ExpressionGridCellEditor(Sandbox sandbox) {
		this(sandbox, null, null, null, null, true);
	}

	public ExpressionGridCellEditor(Sandbox sandbox, FieldListProvider provider, 
			MutableExpressionProvider expProvider, Criteria criteria, 
			FieldData fieldData, boolean allowBlank) {
		this(sandbox, provider, expProvider,
				criteria, fieldData, allowBlank, false);
	}
	
	/** Creates an instance using the given list and field provider and wiring the listeners. */
	public ExpressionGridCellEditor(Sandbox sandbox, FieldListProvider provider, 
			MutableExpressionProvider expProvider, Criteria criteria, 
			FieldData fieldData, boolean allowBlank, boolean allowNull) {
		// The editor and providers are not ready when the superclass is built, so both are wired
		// below, after the fields are assigned.
		super(null); // do later when provider established
		this.sandbox = sandbox;
		this.allowBlank = allowBlank;
		this.criteria = criteria;
		this.fieldData = fieldData;
		this.allowNull = allowNull;
		setEditor(new GridCellComboBoxEditor());
		setProviders(provider, expProvider);
		getButton().addActionListener(this);
	}
	
	/** changes the list and expression providers and rebuilds the list */
	public void setProvidersWithFlag(FieldListProvider provider, 
		MutableExpressionProvider expProvider, boolean readOnly) {
		listProvider = provider;
		expressionProvider = expProvider;
		// without field data, a FieldExpressionProvider determines the criteria
		if (fieldData == null && expProvider instanceof FieldDefinitionGrid.FieldExpressionProvider) {
			FieldDefinitionGrid.FieldExpressionProvider fep = (FieldDefinitionGrid.FieldExpressionProvider)expProvider;
			criteria = new DefaultFieldListProvider.FieldDataTypeCriteriaSupportLists(
					fep.getField(), fep.getFieldData());
		}
		rebuildList();
		// readOnly is set after the list is rebuilt, so rebuildList does not depend on it.
		this.readOnly = readOnly;
	}
	
	/** changes the list and expression providers and rebuilds the list */
	public void setProviders(FieldListProvider provider, 
			MutableExpressionProvider expProvider) {
		setProvidersWithFlag(provider, expProvider, false);
	}
	
	/**
	 * creates a blank expression field.
	 * @return a new expression field.
	 */
	public ExpressionField createBlankExpression() {
		return new ExpressionField(sandbox, listProvider.getFieldDataProviderId(), -1, 
        		2, FieldDataOperator.getDefault());
	}
	
	/** Opens the expression editing dialog with a possibly modified version of the current expression.
	 *  If user accepts, update context accordingly and fire editing cancelled. 
	 */
    public void openExpressionDialog(final ExpressionField field) {
    	FieldData fieldDataType = fieldData;
    	if (fieldDataType == null && expressionProvider instanceof FieldDefinitionGrid.FieldExpressionProvider) {
    		fieldDataType = ((FieldDefinitionGrid.FieldExpressionProvider)expressionProvider).getFieldData();
    	}
    	ExpressionEditDialog dlg = new ExpressionEditDialog(
    			sandbox, 
				listProvider,
    			field, 
    			allowNull,
    			false,
    			fieldDataType); 
    	dlg.setValidateName(false);
    	// Passes readOnly directly as the editable flag.
    	dlg.setEditable(readOnly);
    	dlg.show();
    	// Cancelling the grid edit after a successful apply stops the cell editor from committing
    	// its own stale text on top of the dialog's result.
    	if (dlg.isConfirmed() && expressionProvider.applyExpression(field)) {	
    		onExpressionChanged(field);
    		fireEditingCancelled();
    	}
    	// Editing-started fires whether or not the dialog was accepted.
    	fireEditingStarted();
    }
    
    public void onExpressionChanged(ExpressionField field) {
    	// do nothing on the default implementation
    }
    
    /** Rebuilds the contents of the list. */
    private void rebuildList() {
    	
    	ExtIterator fields = (listProvider != null) ? new CriteriaExtIterator(
    			        listProvider.getAllFields(), criteria)
    	    	        : new ExtIteratorAdapter(); 
    	Field current = null; 
    	if (expressionProvider instanceof MutableExpressionProvider.FilterExpressionProvider) {
    		current = ((MutableExpressionProvider.FilterExpressionProvider)expressionProvider).getFilterField();
    	} else if (expressionProvider != null) {
    		current = expressionProvider.getExpression();
    	}
    	// An unshared current expression is not among the provider's fields, so it is put at the
    	// top of the list so it can still be shown and selected.
    	if (current != null && current.getFieldId() < 0)
    		fields = new SerialIterator(new ExtIterator[] {
    				new OneObjectExtIterator(current),
					fields});
    	((GridCellComboBoxEditor)getEditor()).setModel(new IteratorListModel(
	    			fields, allowBlank)); 
    }

    /** Launches the dialog using a copy of the provider's current expression or a blank one. */
	public void actionPerformed(final ActionEvent ev) {
		ExpressionField expr = null;
		if (expressionProvider.getExpression() != null) {
			expr = (ExpressionField)expressionProvider.getExpression().clone();
			// A copy of a shared field keeps its id but has its default text and hint cleared
			// before editing.
			if (expressionProvider.getExpression().getFieldId() >= 0) {
				expr.setDefaultText("");
				expr.setHint("");
			}
		} else
			expr = createBlankExpression();
		openExpressionDialog(expr);
	}
	
	/**
	 * Applys or tries to apply the given text as a new expression
	 * to accept through the expression provider.
	 * @param input
	 * @return boolean true if the text equals the current expression or the
	 * 						expression provider accepted the new expression; false otherwise.
	 */
	public boolean applyText(Object input) {
		boolean result = false;
		// Blank input counts as null only when blanks are allowed; otherwise it goes on to be
		// matched and parsed as an expression.
		if (allowBlank && input.toString().trim().length() == 0) {
			result = expressionProvider.applyExpression(null);
		} else {
			// short circuit particularly important for calendar expressions
			// nicer for selecting the list expression from the drop down.
			if (expressionProvider.getExpression() != null && input.toString().equals(
					expressionProvider.getExpression().toString()))
				return true;
			Field matchExpression = FieldSandboxUtilities.findField(
					new CriteriaExtIterator(listProvider.getAllFields(), criteria), input.toString()); 
			// A field found by name is applied only if it is an expression; any other kind of
			// field falls through to a parse of the text.
			if (matchExpression != null && matchExpression instanceof ExpressionField) {
				result = expressionProvider.applyExpression((ExpressionField)matchExpression);
			} else {
				ExpressionField newExpression = createBlankExpression();
				if (newExpression.tryParse(sandbox, listProvider, input
						.toString())) {
					result = expressionProvider.applyExpression((ExpressionField)newExpression);
				}
			}
		}
		return result;
	}
}
