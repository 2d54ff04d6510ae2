/*
 * Specialises the expression grid cell editor for filter expressions. New blank cells get a
 * `FilterField` with field id -1 and type code 4, the same code used by the default list criteria.
 * `openExpressionDialog` shows a `FilterEditDialog` on the given filter. It pushes the result to
 * the expression provider and notifies listeners only if the dialog and the provider both report a
 * change. In every case it closes the editor afterwards.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.util.Criteria;

public class FilterGridCellEditor extends ExpressionGridCellEditor
{
	// filter cell editor constructors
	public FilterGridCellEditor(Sandbox sandbox, FieldListProvider listProvider,
		MutableExpressionProvider expressionProvider, boolean editable)
	{
		// Without explicit criteria, the field list is limited by `FieldTypeCriteria(4)`, the same
		// type code `createBlankExpression` gives new filters.
		this(sandbox, listProvider, expressionProvider, new DefaultFieldListProvider.FieldTypeCriteria(4), editable);
	}

	public FilterGridCellEditor(Sandbox sandbox, FieldListProvider listProvider,
		MutableExpressionProvider expressionProvider, Criteria criteria, boolean editable)
	{
		super(sandbox, listProvider, expressionProvider, criteria, null, editable);
	}

	@Override
	public ExpressionField createBlankExpression()
	{
		// A field id of -1 marks a filter not yet backed by a stored field; `FilterListDialog`
		// allows editing and deleting only of filters whose id is negative.
		return new FilterField(
			sandbox,
			listProvider.getFieldDataProviderId(),
			-1,
			4,
			FieldDataOperator.getDefault());
	}

	@Override
	public void openExpressionDialog(ExpressionField filter)
	{
		FilterEditDialog dlg = new FilterEditDialog(sandbox, listProvider,
			(FilterField)filter);
		dlg.show();

		// `&&` short-circuits, so `updateExpression` runs only when the dialog reported data; the
		// change callbacks fire only when both return true.
		if (dlg.getFieldData() && expressionProvider.updateExpression(filter))
		{
			onExpressionChanged(filter);
			notifyValueChanged();
		}

		// Runs whether the edit was accepted or not, so the cell never stays in edit mode after
		// the dialog.
		closeEditor();
	}

}
