/*
 * Pairwise addition for the aggregate machinery: operate adds two values with increment and treats
 * a null side as absent. The code, title and constant flag are fixed.
 */
package com.selsaza.psnext.fieldengine;

/**
 * Implementation of Sum.
 */
public class SumOperator extends AggregateOperator {

  /**
   * @param operatorCode
   *          operator code
   */
  public SumOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "sum");
  }

  @Override
  public int getOperatorCode() {
    // Always returns 1, whatever code was passed to the constructor.
    return 1;
  }

  @Override
  public FieldData operate(FieldSandbox sandbox, FieldData v1, FieldData v2, LoopControl controller)
      throws FieldOperateException {
    // A null left side yields the right side unchanged, so a fold that starts from null takes its
    // first value as is. Two nulls yield null.
    if (v1 == null) {
      return v2;
    }
    if (v2 == null) {
      return v1;
    }
    return v1.increment(sandbox, v2);
  }

  @Override
  public String getTitle() {
    return "Sum";
  }

  @Override
  public boolean isConstant() {
    return true;
  }

}
