/*
 * Looks up a value in a named two-dimensional table by row and column. validate runs first on the
 * formula's parameters: it checks the table name, rebinds the name's field to new data, checks the
 * row and column types against the table, and returns the table's template as the result type.
 * fetchData then finds the table again by name at each evaluation and asks it for the value at the
 * evaluated row and column.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * TableLookup operator
 */
public class MatrixLookupOperator extends FieldDataOperator {

	/**
	 * Creates a new operator
	 *
	 * @param code internal use
	 */
	public MatrixLookupOperator(int code) {
		super(code);
		initResource(messages, "MatrixLookup");
	}

	@Override
	public String getTitle() {
		return "TableLookup";
	}

	@Override
	public int getOperatorCode() {
		return 3;
	}

	@Override
	public boolean matchesCode(int code) {
		return (code == getOperatorCode());
	}

	@Override
	public FieldData validate(FieldSandbox sandbox, ArrayList parms, FieldDataOperator operator) throws Exception {
		Field idField = (Field) parms.get(0);
		FieldData idData = idField.cloneData(sandbox, operator);

		// first argument must be a constant naming the table
		if (idData.getTypeCode() != 2 || !(idField instanceof ConstantField))
			throw new Exception(messages.getString("First_TableLookup_argument"));

		// An unknown name fails with the message followed by the defined names joined by commas,
		// e.g. items A and B give the message then "A, B"; with no named items a separate message
		// is thrown.
		MatrixLookup matrix = sandbox.getMatrixLookup(idData.toString());
		if (matrix == null) {
			Iterator iterator = sandbox.getNamedItemList().iterator();
			if (iterator.hasNext()) {
				StringBuffer buff = new StringBuffer(MessageFormat.format(messages.getString("Cannot_find_the_specified"), idData.toString()) + iterator.next());
				while (iterator.hasNext()) {
					buff.append(", ");
					buff.append(iterator.next());
				}
				throw new Exception(buff.toString());
			}
			throw new Exception(messages.getString("No_tables_have_been_defined_nPlease"));
		}
		// replace the data of the first param by one that resolves to the matrix
		FieldStringData matrixDesc = new FieldStringData.WithEnumValue(sandbox, idData.toString(), new MatrixLookup.MatrixResolver());
		// The constant field itself is changed here, so after validation it holds string data
		// carrying a MatrixResolver rather than its plain value.
		idField.setFieldData(matrixDesc);

		// Row and column are each checked in both directions: the argument must accept the
		// template and the template must accept the argument.
		FieldData row = (((Field) parms.get(1))).cloneData(sandbox, operator);
		// must match row template
		if (!row.acceptsOperand(matrix.getRowTemplate()) || !matrix.getRowTemplate().acceptsOperand(row))
			throw new Exception(MessageFormat.format(messages.getString("The_second_TableLookup_argument"), idData.toString(), matrix.getRowTemplate().getText(), row.getText()));

		FieldData column = (((Field) parms.get(2))).cloneData(sandbox, operator);
		// must match column template
		if (!column.acceptsOperand(matrix.getColumnTemplate())
				|| !matrix.getColumnTemplate().acceptsOperand(column))
			throw new Exception(MessageFormat.format(messages.getString("The_third_TableLookup_argument"),
					idData.toString(),
					matrix.getColumnTemplate().getText(),
					column.getText()));

		// return the matrix template
		return matrix.getTemplate();
	}

	@Override
	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,
			ExtIterator iterator, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {

		// get the id
		FieldData idData = (evaluateField(sandbox, (Field) parms.get(0), provider, slot, iterator, null, accessCheck));

		// get the matrix used do the lookup
		MatrixLookup matrix = sandbox.getMatrixLookup(idData.toString());
		// A name with no table at fetch time fails the fetch rather than yielding a default value.
		if (matrix == null)
			throw new FieldGetDataException();

		// evaluate the row data
		FieldData rowData = evaluateField(sandbox, (Field) parms.get(1), provider, slot, iterator, null, accessCheck);

		// evaluate the column data
		FieldData columnData = evaluateField(sandbox, (Field) parms.get(2), provider, slot, iterator, null, accessCheck);

		FieldData result = matrix.lookup(rowData, columnData);
		// A null lookup result also fails the fetch.
		if (result == null)
			throw new FieldGetDataException();

		return result;

	}

	@Override
	public boolean isConstant() {
		return true;
	}

}
