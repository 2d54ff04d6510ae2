package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.ExpressionField. */
public class ExpressionField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "A_formula_cannot_evaluate", "A formula cannot evaluate" },
			{ "BracketFormulaName", "Bracket Formula Name" },
			{ "CannotRefSelf", "Cannot Ref Self" },
			{ "DefaultFormulaName", "Default Formula Name" },
			{ "Formula_0_currently", "Formula {0} currently" },
			{ "FuncRequiresArgs", "Func Requires Args" },
			{ "InternalError", "Internal Error" },
			{ "MissingRightParen", "Missing Right Paren" },
			{ "MissingValue", "Missing Value" },
			{ "UnexpectedOp", "Unexpected Op" },
			{ "UnknownText", "Unknown Text" },
			{ "UnknownValue", "Unknown Value" },
		};
	}
}
