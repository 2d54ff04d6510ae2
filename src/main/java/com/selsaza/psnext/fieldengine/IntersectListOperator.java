/*
 * Intersects two lists in place. validate requires the first operand, cloned through the list
 * operator, to be list data that accepts the second operand, and it returns that list type.
 * computeValue keeps each element of the first list only if an equal element is still left in the
 * second. Matches are removed from the second list, so each one is used only once.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class IntersectListOperator extends FieldDataOperator {

	public IntersectListOperator(
			final int propertyOrCustomFieldCode) {
		super(propertyOrCustomFieldCode);
		initResource(FieldDataOperator.messages, "Intersect");
	}

	@Override
	public String getTitle() {
		return "Intersect";
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public int getOperatorCode() {
		return 2;
	}

	/**
	 * if the first operand is not a list, throws exception
	 * if the list does not accept the second operand, throws exception
	 * otherwise, return first operand
	 */
	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList f,
			final FieldDataOperator op) throws Exception {
		FieldData fd;
		fd = ((Field)f.get(0)).cloneData(sandbox, getListOperator());
		if (fd instanceof FieldListData) {
			FieldData fdNested = ((Field)f.get(1)).cloneData(sandbox, op);
			if (fd.acceptsOperand(fdNested))
				return fd;
			else
				throw new Exception(MessageFormat.format(
						messages.getString("SecondParameterSameData"),
						getDisplayName()));
		}
		else
			throw new Exception(MessageFormat.format(
						messages.getString("FirstParamList"),
						this.getDisplayName()));
	}

	@Override
	public FieldData computeValue(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot,
			final ExtIterator iter, final FieldDataOperator parentOp,
			final boolean useLocalTime) throws FieldGetDataException
	{
		FieldListData fd1 = evaluateList(sandbox, (Field)operands.get(0), provider,
				slot,iter, null,useLocalTime,null);

		// A null first list gives null; a null second list returns the first list untouched.
		if (fd1 != null) {
			FieldListData fd2 = evaluateList(sandbox, (Field)operands.get(1),
					provider, slot, iter,null,useLocalTime, null);
			if (fd2 != null) {
				// loop through the list
				// and check if element is in the second list
				ExtIterator it1 = fd1.getIterator();
				ExtIterator it2 = fd2.getIterator();
				it1.reset();
				while (it1.hasNext()) {
					FieldData obj = (FieldData)it1.next();
					boolean found = false;
					it2.reset();
					while (it2.hasNext()){
						if (obj.isEqualTo(sandbox,(FieldData)it2.next()))
						{
							// Removing the matched entry makes duplicates count once each. For [a,
							// a, b] against [a, c], the first a is kept, no a is left for the
							// second a, and b is dropped, giving [a].
							it2.remove();
							found = true;
							break;
						}
					}
					if (!found) {
						it1.remove();
					}
				}
			}
			// The removals go through fd1's own iterator, and fd1 itself is returned as the
			// result.
			return fd1;
		}
		return null;
	}

}
