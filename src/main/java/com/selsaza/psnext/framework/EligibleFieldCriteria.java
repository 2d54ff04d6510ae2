package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.WhiteSpaceField;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accepts a field when every step of its expression is eligible; a field from a provider outside
 * allowedIds is accepted at once. A criteria keeps per-instance cache and child-thread state, so
 * clone builds a fresh one rather than sharing them.
 */
public class EligibleFieldCriteria implements Criteria {

	/**
	 * Field provider IDs whose fields are subject to the eligibility checks.
	 * Fields of any other provider are always eligible.
	 */
	public int [] allowedIds;

	/**
	 * HashMap for quickly determining if an expression field is eligible or not.
	 */
	public HashMap eligibilityCache;

	/**
	 * Creates a criteria for the given field provider IDs.
	 */
	public EligibleFieldCriteria(int [] allowedIds) {
		this.allowedIds = allowedIds;
		eligibilityCache = new HashMap();
	}

	/**
	 * Checks if the specified expression statement is eligible for retrieval strategy.
	 * @param expression the expression statement to check.
	 * @return true if the expression statement is eligible, false otherwise.
	 */
	public boolean isEligible(ExpressionField expression) {
		// A cached result short-circuits the walk, so an expression is traversed at most once per
		// criteria instance unless it has a read-once value.
		Boolean eligible;
		synchronized (eligibilityCache) {
			eligible = (Boolean) eligibilityCache.get(expression);
		}
		if (eligible != null)
			return eligible.booleanValue();

		// A read-once value returns true before anything is cached, so this answer never enters
		// eligibilityCache.
		if(expression.getReadOnceValue() != null) {
			// return eligible immediately if in read-once strategy
			return true;
		}

		eligible = new Boolean(true);

		Field previousField = null;
		ExtIterator iterator = expression.fieldIterator();
		iterator.reset();
		while (iterator.hasNext()) {

			// Thread.interrupted clears the flag, so an interrupted walk ends as ineligible. That
			// false result is still cached below and is returned on later lookups for the same
			// expression.
			if (Thread.interrupted()) {
				eligible = new Boolean(false);
				break;
			}

			Field field = (Field) iterator.next();

			// Each step sees the field before it, because an operator with code 14 is only
			// eligible right after a global reference.
			if (!isEligibleStep(previousField, field)) {
				eligible = new Boolean(false);
				break;
			}

			previousField = field;
		}

		synchronized (eligibilityCache) {
			eligibilityCache.put(expression, eligible);
		}

		return eligible.booleanValue();
	}

	/**
	 * Checks the identifier of the data provider that this field belongs to.
	 * @param field the <code>Field</code> object to inspect.
	 * @return true if the field provider ID matches IDs in the allowed list, false otherwise.
	 */
	private boolean matchesAllowedId(Field field) {
		int fieldProviderId = field.getDataProviderId();
		for (int i=0; i<allowedIds.length; i++) {
			if (allowedIds[i] == fieldProviderId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the specified field in the context of an expression statement is
	 * eligible for read-once retrieval strategy.
	 * @param previousField the previous field in the expression statement.
	 * @param field the <code>Field</code> object to inspect.
	 * @return true if the field is eligible, false otherwise.
	 */
	public boolean isEligibleStep(Field previousField, Field field) {

		// Provider membership is checked first, so none of the type rules below apply to fields
		// from other providers.
		if (!this.matchesAllowedId(field))
			// Fields that do not belong to filtered data providers are always eligible.
			return true;

		if ((field instanceof DefaultField) && ((DefaultField) field).getReadOnceValue() != null) {
			// return eligible immediately if in read-once strategy
			return true;
		}

		// Only the outermost embedded expression runs in a child thread. Deeper ones run inline
		// inside that thread, because activeCheck is already set there.
		if (field instanceof ExpressionField) {

			// Attempt to recursively evaluate if the embedded
			// expression field is eligible or not.

			if (activeCheck == null) {

				boolean eligible = true;

				// The check is delegated to a child thread.
				// If the current one times out, we interrupt the child thread.

				activeCheck = new ExpressionFieldIsEligible((ExpressionField)field);
				activeCheck.start();

				try	{
					// Safeguard: grant 1/10th second to perform this operation.
					activeCheck.join(100);

					// activeCheck may have been reset to null by another call while this one
					// waited, so it is checked again before use.
					if (activeCheck != null) {
						// Terminate the thread if still active
						if (activeCheck.isAlive()) {
							// Interrupting makes the child's isEligible loop stop as ineligible,
							// and the timed-out expression is reported ineligible here.
							activeCheck.interrupt();
							eligible = false;
						} else {
							eligible = activeCheck.eligible;
						}
					}
				} catch (InterruptedException e) {
					eligible = false;
				}

				// Clearing the field lets the next embedded expression start its own timed check.
				activeCheck = null;

				return eligible;

			} else {
				return isEligible((ExpressionField)field);
			}
		}

		if (field instanceof ReferenceField) {
			// Of all reference fields, only global references are eligible.
			return (field instanceof Global.GlobalReferenceField);
		}

		if (field instanceof OperatorField) {
			if (((OperatorField)field).getOperator().getCode() == 14) {
				return (previousField instanceof Global.GlobalReferenceField);
			} else {
				return true;
			}
		}

		if ((field instanceof WhiteSpaceField) ||
				(field instanceof ConstantField)) {
			return true;
		}

		// Provider ID 0 is accepted even though allowedIds may contain it.
		if (field.getDataProviderId() == 0) {
			return true;
		}

		if (field.isRestricted()) {
			// restricted fields are not eligible
			return false;
		}

		return true;
	}

	public boolean accepts(Object o) {
		if (o instanceof Field) {
			// No previous field is given, so an operator with code 14 is rejected when checked on
			// its own.
			return isEligibleStep(null, (Field)o);
		}
		return false;
	}

	/**
	 * Clones this object.
	 * @return a new criteria sharing the same allowed IDs.
	 */
	public Object clone() {
		return new EligibleFieldCriteria(allowedIds);
	}

	/**
	 * The child thread currently evaluating an embedded expression, if any.
	 */
	public ExpressionFieldIsEligible activeCheck;

	/**
	 * Evaluates an expression in a separate thread, so that the caller can
	 * wait for it with a timeout and interrupt it if it takes too long.
	 */
	class ExpressionFieldIsEligible extends Thread {
		public ExpressionField expressionField;
		public boolean eligible;

		public ExpressionFieldIsEligible(ExpressionField expressionField) {
			this.expressionField = expressionField;
			this.eligible = true;
		}

		public void run() {
			// Only the return value is of interest.
			boolean eligible = isEligible(expressionField);
			// The result is kept on this thread, where the waiting caller reads it after join.
			this.eligible = eligible;
			return;
		}
	}

	/**
	 * Obtains an iterator over a list of eligible fields.
	 * @param provider a <code>FieldListProvider</code> that contains a list of fields.
	 * @return an <code>ExtIterator</code> object.
	 */
	public static ExtIterator getEligibleFields(FieldListProvider provider) {

		ArrayList fields = new ArrayList();
		// A single criteria is used per call, so its cache lasts only for this scan.
		EligibleFieldCriteria eligibleCheck = new EligibleFieldCriteria(
				new int [] { provider.getFieldDataProviderId() });

		ExtIterator i = provider.getFields();
		i.reset();
		while (i.hasNext()) {
			Object field = i.next();
			if (eligibleCheck.accepts(field)) {
				fields.add(field);
			}
		}

		return new CollectionExtIterator(fields);
	}
}
