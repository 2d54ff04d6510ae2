/*
 * Function "break" with no operand count of its own. It always fails its own type check, evaluates
 * to null, is never dated and cannot be overloaded.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * An operator to break a list creation loop.
 */
public class BreakOperator extends FieldDataOperator
{
  public BreakOperator (final int id)
  {
    super (id);
    initResource(messages, "break");
  }


  @Override
  public boolean isDated()
  {
    return false;
  }


  @Override
  public int getOperatorCode()
  {
    return 0;
  }


  public String getFunctionName()
  {
    return "break";
  }


  @Override
  public boolean isFunction()
  {
    return true;
  }

  /** Read as a function: its name, then its operands in parentheses (ExpressionField.parseLevel). */
  public boolean isConstant()
  {
     return isFunction();
  }


  public boolean isOverloadable()
  {
    return false;       // cannot be overloaded
  }


  public FieldData checkTypes (final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator)
          throws Exception
  {
    // The exception is thrown unconditionally. Its message fills {0} with this operator and {1}
    // with the operator that getOperator(123) returns.
    throw new Exception( MessageFormat.format("\"{0}\" can only be used in the parameter list of the \"{1}\" function", this, getOperator(123)) );
  }

  public FieldData getData(final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                       final Slot timeRange, final ExtIterator cellConstraint, final FieldDataOperator operator,
                       final boolean debug)
          throws FieldGetDataException
  {
    // Yields null, the same blank result that BlankOperator returns.
    return null;
  }
}
