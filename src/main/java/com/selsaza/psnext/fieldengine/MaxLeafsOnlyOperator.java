/*
 * Variant of Max that filters the first parameter's list to leaf outline nodes and folds the
 * remaining elements with append.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class MaxLeafsOnlyOperator extends MaxOperator {

	public MaxLeafsOnlyOperator(int code) {
		super(code);
		initResource(messages, "MaxExcludeParents");
	}

	@Override
	public String getTitle() {
		return "MaxExcludeParents";
	}

	@Override
	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,
			ExtIterator iter, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {
		FieldListData list = evaluateList(sandbox, (Field) parms.get(0), provider, slot, iter, null, accessCheck,
				new LeafsOnlyFilterCriteria());
		FieldData data = null;
		if (list != null) {
			ExtIterator iterator = list.elements();
			iterator.reset();
			if (iterator.hasNext()) {
				// The fold starts from a clone of the first element rather than the list's element
				// itself, then appends each later element in order.
				data = ((FieldData) ((FieldData) iterator.next()).clone());
				while (iterator.hasNext()) {
					data = data.append(sandbox, (FieldData) iterator.next());
				}
			}
		}
		// if no data returned initialize
		if (data == null) {
			// A null or empty list yields a reset copy of the first parameter's data instead of
			// null.
			data = ((Field) parms.get(0)).getDataCopy();
			data.resetState();
		}
		return data;
	}

	// acceptsTarget
	@Override
	public boolean acceptsTarget(FieldSandbox sandbox, Object target) {
		// Outline nodes with children are rejected; any other target is accepted.
		if (target instanceof OutlineNode) {
			return !((OutlineNode) target).hasChildren();
		} else {
			// certainly not an outlinenode, assume all is fine
			return true;
		}
	}

}
