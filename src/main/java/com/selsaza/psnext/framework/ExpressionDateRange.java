package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * Computable Date Range using expression fields to create the range.
 * 
 */
public class ExpressionDateRange implements Externalizable, DateRangeProvider, ItemReferencer {
		public static final long serialVersionUID = -648808569032972909L;
		private Sandbox sandbox;
		private ExpressionField startExpression;
		private ExpressionField endExpression;
		
		/**
		 * Default externalizable constructor.
		 */
		public ExpressionDateRange() {
		}
		
		/**
		 * Constructor using sandbox.
		 * Initializes the sandbox and a startExpression and endExpression that compute to today.
		 * @param sandbox
		 */
		public ExpressionDateRange(Sandbox sandbox) {
			this.sandbox = sandbox;
			startExpression = createDefaultExpression();
			endExpression = createDefaultExpression();
		}
		
		/**
		 * Copy constructor duplicates the expressions and sandbox.
		 * @param source
		 */
		public ExpressionDateRange(ExpressionDateRange source) {
			sandbox = source.sandbox;
			// Clones the expressions but shares the same sandbox.
			startExpression = (ExpressionField)source.startExpression.clone();
			endExpression = (ExpressionField)source.endExpression.clone();
		}
		
		/**
		 * @return a duplicate of this object.
		 */
		public Object clone() {
			return new ExpressionDateRange(this);
		}
		
		/*(non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			// Writes a leading int that readExternal reads and discards. Both methods must keep
			// the same field order.
			out.writeInt(0);
			out.writeObject(startExpression);
			out.writeObject(endExpression);
		}

		/*(non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			startExpression = (ExpressionField)in.readObject();
			endExpression = (ExpressionField)in.readObject();
		}
		 
		/** Returns true if this field is used by one of the expression fields. */
		public boolean usesField(final Field field) {
			if (startExpression.isEquivalent(field)) 
				return true;
			if (endExpression.isEquivalent(field))
				return true;
			return false;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
		 */
		public boolean referencesItem(Object item) {
			if (item instanceof Field)
				return usesField((Field)item);
			return false;
		}
		
		/**
		 * Sets the sandbox for this Date Range.
		 * Resets the formulas back to Today if the current expressions don't work.
		 * 
		 * @param newSandbox - the new sandbox to set.
		 * 
		 * @return true.  
		 */
		public boolean setSandbox(Sandbox newSandbox) {
			sandbox = newSandbox;
			// Each expression that no longer validates against the new sandbox is independently
			// reset to the current date, so a range can end up with only one side reset.
			if (!startExpression.validateWith(
					(FieldSandbox)sandbox, (HashSet)null))
				startExpression = createDefaultExpression();
			if (!endExpression.validateWith(
					(FieldSandbox)sandbox, (HashSet)null))
				endExpression = createDefaultExpression();
			return true;
		}
		
		
		/**
		 * creates a new expression field that creates the current date.
		 * 
		 * @return default expression.
		 */
		private ExpressionField createDefaultExpression() {
			// Builds an unshared (-1) constant expression holding the sandbox's current date when
			// it is created. It does not follow later changes to the current date.
			ExpressionFieldBuilder efb = new ExpressionFieldBuilder(sandbox, 
					sandbox.getFieldProvider());
			LinkedNodeList constants = new LinkedNodeList();
			constants.add(new ConstantField(new FieldDateData(
					sandbox, sandbox.getCurrentDate()))); 
			return efb.build(null, "",
					-1,
					2,
					constants, FieldDataOperator.getDefault());
		}

		/**
		 * Parses the expression and tries to convert it into a date ExpressionField using the sandbox.
		 * 
		 * @param exp the expression to parse.
		 * 
		 * @return the resulting field or null if parsing failed.
		 */
		private ExpressionField parseExpression(String exp) {
			ExpressionField result = new ExpressionField(sandbox, 0, 
					-1,
					2,
					FieldDataOperator.getDefault()); 
			if (result.tryParse(sandbox, 
					sandbox.getFieldProvider(), exp) &&
					result.getDataType() == 4) 
						return result;
			return null;
		}

		/**
		 * Sets the start formula for the expression.
		 * 
		 * @param expression to set.
		 */
		public boolean setStartFormula(String expression) {
			ExpressionField ef = parseExpression(expression);
			if (ef != null) {
				startExpression = ef;
				return true;
			}
			return false;
		}

		/**
		 * Gets the start formula for this Date Range.
		 * 
		 * @return the start formula.
		 */
		public String getStartFormula() {
			return startExpression.getExpressionText(
					(FieldSandbox)sandbox);
		}

		/**
		 * Sets the end formula for the expression.
		 * 
		 * @param expression to set.
		 */
		public boolean setEndFormula(String expression) {
			ExpressionField ef = parseExpression(expression);
			if (ef != null) {
				endExpression = ef;
				return true;
			}
			return false;
		}

		/**
		 * Gets the end formula for this Date Range.
		 * 
		 * @return the end formula.
		 */
		public String getEndFormula() {
			return endExpression.getExpressionText(
					(FieldSandbox)sandbox);
		}
		
		/**
		 * Gets the slot for the calculated date range.
		 *  
		 * @return the calculated slot.
		 */
		@Override
		public Slot getSlot() {
			FieldDateData startData = (FieldDateData)startExpression.fetchData(
					(FieldSandbox)sandbox, (FieldDataProvider)sandbox.getFieldProvider(), (Slot)null);
			FieldDateData endData = (FieldDateData)endExpression.fetchData(
					(FieldSandbox)sandbox, (FieldDataProvider)sandbox.getFieldProvider(), (Slot)null);
			// Assumes both expressions produce date data; no check is made that the end falls
			// after the start.
			return new Slot(startData.getLongValue(), 
					endData.getLongValue());
		}
		
		/**
		 * Returns the Expression Field used for the Start Date.
		 * 
		 * @return the Start Expression field.
		 */
		public ExpressionField getStartExpression() { 
			return startExpression;
		}
		
		/**
		 * Returns the Expression Field used for the End Date.
		 * 
		 * @return the End Expression field.
		 */
		public ExpressionField getEndExpression() { 
			return endExpression;
		}
}
