/*
 * Builds list values for field formulas: operate joins two operands into one list, validate gives
 * the list type a formula yields, and fetchData evaluates the first parameter and turns it into a
 * list, optionally tagged with a format string taken from a second parameter.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.Iterator;

public class ListOperator extends FieldDataOperator {

	public ListOperator(int code) {
		super(code);
		initResource(messages, "list");
	}

	@Override
	public int getOperatorCode() {
		return 1;
	}

	@Override
	public boolean matchesCode(int code) {
		// Answers to codes 1 and 2, while getOperatorCode reports only 1.
		return (code == 1 || code == 2);
	}

	// addItem
	public void addItem(FieldListData list, FieldData data) {
		list.addData(data);
	}

	@Override
	public FieldData operate(FieldSandbox sandbox, FieldData op1, FieldData op2, LoopControl loopControl)
			throws FieldOperateException {

		FieldListData list;

		// An incoming list in op1 is extended in place and returned, so the caller's list object
		// grows; e.g. op1 [1, 2] with op2 [3] yields that same object holding [1, 2, 3].
		if (op1 instanceof FieldListData) {
			list = (FieldListData) op1;
		} else {
			// Otherwise a new list is made, with op2 (or op2's element template when op2 is a
			// list) as its element template; op1 = 3 and op2 = 5 yield [3, 5], and op1 = null
			// yields [5].
			if (op2 instanceof FieldListData) { // If the second data is a FieldListData
				list = new FieldListData(sandbox, ((FieldListData) op2).elementTemplate);
			} else {
				list = new FieldListData(sandbox, op2);
			}

			if (op1 != null) {
				// add first item
				addItem(list, op1);
			}
		}

		if (op2 instanceof FieldListData) {
			Iterator iter = ((FieldListData) op2).elements();
			while (iter.hasNext()) {
				FieldData next = (FieldData) iter.next();
				addItem(list, next);
			}
		} else if (list != null) {
			addItem(list, op2);
		}

		return list;
	}

	@Override
	public FieldData validate(FieldSandbox sandbox, ArrayList parms, FieldDataOperator operator) throws Exception {

		// clone the first data, so we know its signature
		FieldData srcData = ((Field) parms.get(0)).cloneData(sandbox, this);

		// A list parameter already describes the result; any other value becomes the element
		// template of a list.
		if (srcData instanceof FieldListData)
			return srcData;

		return new FieldListData(sandbox, srcData);
	}

	@Override
	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,
			ExtIterator iter, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {
		Field firstField = (Field) parms.get(0);
		// we are getting the first parm, checking to see if we have a provider, or list with field
		// as its parent, then we want the iterator of the list to be null.
		if (refersToProvider(firstField, provider))
			iter = null;
		FieldData firstData = evaluateField(sandbox, firstField, provider, slot, iter, this, accessCheck);
		if (parms.size() > 1) {
			FieldData format = evaluateField(sandbox, (Field) parms.get(1), provider, slot, null, null, accessCheck);
			if (format != null) {
				FieldListData list;

				if (firstData instanceof FieldListData) {
					// Copying the elements into a new list keeps the format off the list the first
					// parameter returned.
					list = new FieldListData(sandbox, ((FieldListData) firstData).copyTemplate());
					ExtIterator iterator = ((FieldListData) firstData).elements();
					iterator.reset();
					while (iterator.hasNext()) {
						list.addData((FieldData) iterator.current());
						iterator.next();
					}
				} else {
					list = toFieldList(sandbox, firstData);
				}

				String str = format.toString();
				if (str != null)
					list.setFormat(new FieldListData.FieldListFormat(str));
				return list;
			}
		}

		if (firstData instanceof FieldListData) {
			return firstData;

			// otherwise return the field data in a list
		} else if (firstData instanceof FieldReferenceData && ((FieldReferenceData) firstData).getIterator() != null) {

			// Each provider from the reference's iterator becomes its own reference element in the
			// new list.
			FieldListData list = new FieldListData(sandbox, new FieldReferenceData());
			ExtIterator iter2 = ((FieldReferenceData) firstData).iterate();
			iter2.reset();
			while (iter2.hasNext()) {
				FieldReferenceData thisRef = new FieldReferenceData(sandbox, (FieldDataProvider) iter2.next(), null);
				list.addData(thisRef);
			}
			return list;

		} else {
			return toFieldList(sandbox, firstData);
		}
	}

	@Override
	public String getTitle() {
		return "List";
	}

	@Override
	public boolean isConstant() {
		return true;
	}

}
