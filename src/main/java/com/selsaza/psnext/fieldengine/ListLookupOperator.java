package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 ListLookupOperator returns the value of a result list at the position where a search value is found in a target list.

 <p>

 ListLookup( <i>search_value, target_list, result_list</i> )

 Wherein

 <ul>

 <li><i>search_value</i> provides the value that will be located in <i>target_list</i>. It must be

 of the same data type as <i>target_list</i>.


 <li><i>target_list</i> provides the list that will be searched. It must be a <b>list</b>

 field.


 <li><i>result_list</i> provides a value as the result; the result is the value at the

 same relative position in <i>result_list</i> as <i>search_value</i> is in <i>target_list</i>.

 It must be a <b>list</b> field.

 </ul>

 */

public class ListLookupOperator extends FieldDataOperator {



	public ListLookupOperator(int code) {

		super(code);

		initResource(messages, "ListLookup");

	}



	// title

	@Override

	public String getTitle() {

		return "ListLookup";

	}



	// isConstant

	@Override

	public boolean isConstant() {

		return true;

	}



	// isDated

	@Override

	public boolean isDated() {

		return true;

	}



	// operator

	@Override

	public int getOperatorCode() {

		return 3;

	}



	@Override

	public FieldData operate(FieldSandbox sandbox, FieldData op1, FieldData op2, LoopControl loopControl)

			throws FieldOperateException {

		// Only the parameter-list form through fetchData is supported; the two-operand path always
		// fails.
		throw new FieldOperateException();

	}



	// validate

	@Override

	public FieldData validate(FieldSandbox sandbox, ArrayList parms, FieldDataOperator operator) throws Exception {

		// second arg must be list

		Field field1 = (Field) parms.get(1);

		// The template is cloned without the operator so the list shape is tested first, and the
		// operator is then applied to the whole list as a second operand.
		FieldData data = field1.cloneData(sandbox, (FieldDataOperator) null);

		if (operator != null)

			data = operator.operate(sandbox, null, data, null);

		FieldListData data1 = null;

		if (data instanceof FieldListData) {

			data1 = (FieldListData) data;

		} else {

			throw new Exception(MessageFormat.format(messages.getString("SecondParamList"), getDisplayName()));

		}



		// first arg same type as second

		Field field2 = (Field) parms.get(0);

		FieldData data2 = field2.cloneData(sandbox, operator);

		// The search value must be accepted by the element template of the target list, not by the
		// list itself.
		if (!data1.elementTemplate.acceptsOperand(data2)) {

			throw new Exception(MessageFormat.format(messages.getString("FirstParameterSameData"), getDisplayName()));

		}



		// third param list

		Field field3 = (Field) parms.get(2);

		FieldData data3 = field3.cloneData(sandbox, (FieldDataOperator) null);

		if (operator != null)

			data3 = operator.operate(sandbox, null, data3, null);

		if (data3 instanceof FieldListData) {

			// The result type is the element template of the third list, because the lookup
			// returns one element.
			return ((FieldListData) data3).elementTemplate;

		} else {

			throw new Exception(MessageFormat.format(messages.getString("ThirdParamList"), getDisplayName()));

		}

	}





	@Override

	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,

			ExtIterator iterator, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {



		// evaluate search key

		FieldData data1 = evaluateField(sandbox, (Field) parms.get(0),

				provider, slot, iterator, null, accessCheck);

		FieldData theList = null;

		// Stays -1 when the search value is not found, so no position in the result list matches.
		int pos = -1;

		FieldDataProvider dataProvider = provider;

		ExtIterator theIterator = iterator;



		// get search list (second operand)

		Field f2 = (Field) parms.get(1);

		// A reference operand yields providers, one per element, so the match position is counted
		// over the providers instead of over a list value.
		if (f2 instanceof OperatorField && ((OperatorField) f2).getReferenceField() != null) {

			Object next2 = ((OperatorField) f2).iterate(sandbox, provider, iterator, slot);

			Field f3 = ((OperatorField) f2).getReferenceField();

			if (next2 instanceof ExtIterator) {

				theIterator = (ExtIterator) next2;

				theIterator.reset();

				int loop = 0;

				while (theIterator.hasNext()) {

					dataProvider = (FieldDataProvider) theIterator.next();

					FieldData data2 = evaluateField(sandbox, f3, dataProvider, slot, null, null, accessCheck);

					// Only the first match counts, so a duplicate later in the list is ignored.
					if (data2.isEqualTo(sandbox, data1)) {

						pos = loop;

						break;

					}

					loop++;

				}

			} else if (next2 instanceof FieldDataProvider) {

				theList = evaluateField(sandbox, f3, (FieldDataProvider) next2, slot, null, null, accessCheck);

			}

		} else {

			theList = evaluateField(sandbox, f2, provider, slot, iterator, null, accessCheck);

		}



		if (theList instanceof FieldListData) {

			ExtIterator listIterator = ((FieldListData) theList).elements();

			listIterator.reset();

			int loop = 0;

			while (listIterator.hasNext()) {

				FieldData node = (FieldData) listIterator.next();

				if (node.isEqualTo(sandbox, data1)) {

					pos = loop;

					break;

				}

				loop++;

			}

		}



		// get result (operand 3), which is list in which we fetch the value that corresponds to the position of data1 in its list

		Field f3 = (Field) parms.get(2);

		FieldData theList2 = null;

		if (f3 instanceof OperatorField && ((OperatorField) f3).getReferenceField() != null) {

			// The third operand is iterated with the provider and iterator the search left behind,
			// so both lists walk the same collection.
			Object next2 = ((OperatorField) f3).iterate(sandbox, dataProvider, theIterator, slot);

			Field f4 = ((OperatorField) f3).getReferenceField();

			if (next2 instanceof ExtIterator) {

				ExtIterator listIterator = (ExtIterator) next2;

				listIterator.reset();

				int loop = 0;

				while (listIterator.hasNext()) {

					FieldDataProvider origProvider = (FieldDataProvider) listIterator.next();

					// With pos at -1 this never matches, and the loop runs through to the default
					// value below.
					if (loop == pos) {

						FieldData data2 = evaluateField(sandbox, f4, origProvider, slot, null, null, accessCheck);

						return data2;

					}

					loop++;

				}

			} else if (next2 instanceof FieldDataProvider) {

				theList2 = evaluateField(sandbox, f4, (FieldDataProvider) next2, slot, null, null,

						accessCheck);

			}

			// grab the default value of the reference field

			if (theList2 == null) {

				// Reached when the reference gave no element at pos, or gave neither an iterator
				// nor a provider.
				return getFieldData(f4);

			}

		} else {

			theList2 = evaluateField(sandbox, f3, dataProvider, slot, theIterator, null, accessCheck);

		}



		if (theList2 instanceof FieldListData) {

			// A position past the end of the shorter result list counts as not found.
			if (pos >= 0 && ((FieldListData) theList2).getDataCount() > pos) {

				return ((FieldListData) theList2).getData(pos);

			}

			// this is not the default value of the list(because we do not want to change the list here.)

			theList2 = ((FieldListData) theList2).copyTemplate();

			// The template copy is reset and returned, so the stored list is left unchanged.
			theList2.resetState();

		} else if (pos != 0 && theList2 != null) {

			// not a list: reset the value unless the key was found at the first position

			theList2.resetState();

		}

		// May be null when the third operand evaluates to nothing.
		return theList2;

	}

}
