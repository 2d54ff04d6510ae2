/*
 * Provides English messages for formula parsing and evaluation errors, along with default formula
 * names and one field label.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.ExpressionField. */
public class ExpressionField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Entries with {0} take the offending name or token, so MissingRightParen with SUM gives
		// "Missing right parenthesis after SUM". The key %AllocatedFld begins with a percent sign,
		// and lookups must include it.
		return new Object[][] {
			{ "A_formula_cannot_evaluate", "A formula cannot evaluate to a reference" },
			{ "BracketFormulaName", "Bracket Formula Name" },
			{ "CannotRefSelf", "A formula cannot refer to itself" },
			{ "DefaultFormulaName", "Default Formula Name" },
			{ "Formula_0_currently", "Formula {0} currently holds text and cannot be used in another formula" },
			{ "FuncRequiresArgs", "The function {0} requires arguments" },
			{ "InternalError", "An internal error occurred while evaluating the formula." },
			{ "MissingRightParen", "Missing right parenthesis after {0}" },
			{ "MissingValue", "A value is missing" },
			{ "UnexpectedOp", "Unexpected operator {0}" },
			{ "UnknownText", "Unknown text: {0}" },
			{ "UnknownValue", "Unknown value: {0}" },
			{ "%AllocatedFld", "% Allocated" },
		};
	}
}
