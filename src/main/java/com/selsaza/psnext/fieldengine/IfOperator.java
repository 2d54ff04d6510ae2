/*
 * Implements a three-operand conditional in which the first operand is the condition and the other
 * two are the branches. validate checks the condition's type, makes the two branch types agree by
 * coercion and returns the branch type, which callers pass back to executeShortCircuit as
 * outputData. executeShortCircuit evaluates the condition first, then evaluates only the chosen
 * branch and coerces it to that output type. computeValue reaches the same path by validating on
 * the spot. anyMatch makes the same choice but only asks whether the chosen branch can be read.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Operator for if conditions
 */
public class IfOperator extends FieldDataOperator implements CanShortCircuit {

	public IfOperator(
			final int propertyOrCustomFieldCode) {
		super(propertyOrCustomFieldCode);
		initResource(FieldDataOperator.messages, "if");
	}

	@Override
	public int getOperatorCode() {
		return 3;
	}

	/**
	 * @param sandbox
	 * @param operands - 3 Fields to validate for data type and required
	 *            relationship
	 * @throws Exception
	 */
	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataOperator parentOp) throws Exception {
		// First parameter must be boolean
		FieldData first = ((Field) operands.get(0)).cloneData(sandbox, parentOp);
		checkDataType(first,0,3);
		// Second and third must be coercible
		FieldData second = ((Field) operands.get(1)).cloneData(sandbox, parentOp);
		FieldData third = ((Field) operands.get(2)).cloneData(sandbox, parentOp);
		FieldData result = null;
		// Coercion is tried third-to-second first, and only when that fails is second coerced to
		// third, with the result replacing second. For example, if third cannot take second's type
		// but second can take third's, the returned type becomes third's.
		if (second!=null && third!=null && second.getTypeCode() != third.getTypeCode()){
			result = third.coerceTo(sandbox,second,false);
			if (result==null) {
				result = second.coerceTo(sandbox,third,false);
				if (result == null)
					throw new Exception(MessageFormat.format(messages.getString("data_types_mismatch"),
						getDisplayName(), second != null ? second.getText() : "NULL", third != null ? third.getText() : "NULL"));
				second = result;
			}
		}
		// cloneData can yield null for a branch, so this check also covers branches whose types
		// were never compared above.
		if (second == null || third == null) {
			throw new Exception(MessageFormat.format(messages.getString("data_types_mismatch"),
					getDisplayName(), second != null ? second.getText() : "NULL", third != null ? third.getText() : "NULL"));
		}
		return second;
	}

	@Override
	public FieldData computeValue(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot, final ExtIterator iterator,
			final FieldDataOperator ignored, final boolean internalOperation) throws FieldGetDataException {
			Verify.check(false,"Should never call a short-circuit op with this signature");
			// Any validation exception is swallowed here, so outputType stays null and is handed
			// on unchanged.
			FieldData outputType = null;
			try {
				outputType = validate(sandbox, operands, ignored);
			} catch (Exception ie) {
			}
			return this.executeShortCircuit(sandbox,operands,provider,slot,iterator,ignored,internalOperation,outputType);
	}

    @Override
	public FieldData executeShortCircuit(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot, final ExtIterator iterator,
			final FieldDataOperator ignored, final boolean internalOperation, final FieldData outputData) throws FieldGetDataException {

		Field condField = (Field) operands.get(0);
		// The condition is evaluated before either branch, so the branch that is not chosen is
		// never evaluated.
		FieldData boolResult = evaluateField(sandbox, condField, provider, slot, iterator, null, internalOperation);

		/* conditional expression will always return true or false */
		if (boolResult instanceof FieldBooleanData) {
			FieldData ret;
			if (((FieldBooleanData) boolResult).getValue()) {
				/* If condition is true, return the first argument */
				ret = evaluateField(sandbox, (Field) operands.get(1), provider, slot, iterator, null, internalOperation);
			} else {				/* if condition is false, return the second argument */
				ret = evaluateField(sandbox, (Field) operands.get(2), provider, slot, iterator, null, internalOperation);
			}
			// A branch that evaluates to null is reported as an operate failure rather than
			// returned.
			if (ret == null) {
				throw new FieldOperateException();
			} else {
				ret = ret.coerceTo(sandbox, outputData, false);
				return ret;
			}
		} else {
			/* error, should never happen, data type has being checked
			during validation phase */
			Verify.check(false);
		}
		return null;
	}

	@Override
	public boolean anyMatch(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot) {
		// Exam the condition and return the branch among
		// the other 2 arguments
		FieldData result;
		try {
			 result= evaluateField(sandbox, (Field) operands.get(0), provider, slot, null, null, true);
		} catch (FieldGetDataException fe) {
			return false;
		}
		if (result instanceof FieldBooleanData) {
			FieldBooleanData condData = (FieldBooleanData) result;
			// Only the chosen branch is checked for readability, and a condition that is not
			// boolean or cannot be evaluated gives false.
			return condData.getValue()
					? ((Field)operands.get(1)).canRead(sandbox,provider,slot)
					: ((Field)operands.get(2)).canRead(sandbox,provider,slot);
		}
		else return false;
	}

	@Override
	public boolean isConstant() {
		return true;
	}


	@Override
	public String getTitle() {
		return "If";
	}

	@Override
	public boolean isDated() {
		return true;
	}
}
