/*
 * Evaluates fields over time by intersecting their slot iterators. Within each intersection slot
 * the fields' values are folded left to right with modulo, and the per-slot results are folded
 * with multiply. When no field supplies an iterator, the fields are evaluated once over the
 * requested slot. When that yields null, validate builds a value from the fields' cloned data
 * instead.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;

import java.util.ArrayList;

public class DistrMultiplyOperator extends FieldDataOperator
{

	public DistrMultiplyOperator(int operatorCode)
	{
		super(operatorCode);
		initResource(FieldDataOperator.resources, "DistrMult");
	}

	@Override
	public String getTitle() {
		return "DistrMult";
	}

	@Override
	public int getOperatorCode() {
		// This value is fixed at 2, whatever code the constructor received.
		return 2;
	}

	@Override
	public boolean matchesCode(int operator) {
		// Every code from 2 upward is claimed by this operator, not only 2.
		return operator >= 2;
	}

	@Override
	public boolean isConstant() {
		return true;
	}


	@Override
	public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator origin) throws Exception {
		// Fields are folded in list order, so for fields A, B, C the value is (A modulo B) modulo
		// C; that value is then multiplied by a clone of itself.
		FieldData fdResult = null;
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			FieldData fd = f.cloneData(sandbox, origin);
			if (fdResult == null)
				fdResult = fd; // leave it alone
			else
				fdResult = fdResult.modulo(sandbox, fd);
		}
		FieldData ret = fdResult.multiply(sandbox, (FieldData)fdResult.clone());
		return ret;
	}


	private void collectIterators(FieldSandbox sandbox, ArrayList fields, FieldDataProvider fdp, ArrayList iterators)
	{
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			ExtIterator iterator = f.getIterator(sandbox, fdp);
			// Fields without an iterator add nothing, so they do not constrain the intersection.
			if (iterator!=null) iterators.add(iterator);
		}
	}


	private FieldData getDataForSlot(FieldSandbox sandbox, ArrayList fields, FieldDataProvider fdp2, Slot slot, ExtIterator iter2, boolean skipNulls) throws FieldGetDataException
	{
		FieldData fdResult = null;
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			// Each field is evaluated on the same slot. For fields A and B on slot s the result is
			// A(s) modulo B(s); a single field is returned as evaluated.
			FieldData fd = evaluateField(sandbox, f, fdp2, slot, iter2, null, skipNulls);
			if (fdResult == null)
				fdResult = fd; // leave it alone
			else
				fdResult = fdResult.modulo(sandbox, fd);
		}
		return fdResult;
	}

	/**
	 * Collects the iterators of the fields for the provider(s), intersects their
	 * slots with the given slot and combines the results of each intersection.
	 */
	@Override
	public FieldData getData(FieldSandbox sandbox, ArrayList fields, FieldDataProvider fdp, Slot slot, ExtIterator iter, FieldDataOperator origin, boolean skipNulls) throws FieldGetDataException
	{
		ArrayList iterators = new ArrayList(fields.size());
		if (iter == null) {
			collectIterators(sandbox, fields, fdp, iterators);
		} else {
			// The provider iterator is rewound so every provider is visited, even if the caller
			// had already advanced it.
			iter.reset();
			while (iter.hasNext()) {
				FieldDataProvider fdp2 = (FieldDataProvider) iter.next();
				collectIterators(sandbox, fields, fdp2, iterators);
			}
		}

		FieldData fdResult = null;
		if (iterators.size() > 0) {
			// add the slot in because it is possible that partial fields exist
			// within the list
			if (slot != null) iterators.add(new OneObjectExtIterator(slot));

			ExtIterator[] listIters = (ExtIterator[]) iterators.toArray(new ExtIterator[iterators.size()]);

			SlotIntersectionIterator iterator = new SlotIntersectionIterator(listIters);

			iterator.reset();

			while (iterator.hasNext()) {
				Slot slot2 = (Slot) iterator.next();
				// now, get the items corresponding to the time slot.

				FieldData fdResult2 = getDataForSlot(sandbox, fields, fdp, slot2, iter, skipNulls);

				// For intersection slots s1 and s2, the result is r(s1) multiply r(s2), where r is
				// the per-slot modulo fold.
				if (fdResult == null)
					fdResult = fdResult2; // leave it alone
				else
					fdResult = fdResult.multiply(sandbox, fdResult2);
			}

		} else { // no iterators
			// get now
			fdResult = getDataForSlot(sandbox, fields, fdp, slot, iter, skipNulls);
		}

		if (fdResult == null) {
			try {
				// Any exception from validate, including one raised while cloning a field's data,
				// is turned into FieldOperateException.
				fdResult = validate(sandbox, fields, origin);
			} catch(Exception e) {
				throw new FieldOperateException();
			}
			if (fdResult != null) {
				fdResult = (FieldData) fdResult.clone();
				fdResult.resetState();
			}
		}

		return fdResult;
	}


}
