/*
 * An operator whose first parameter is a field. For a project that is not summary-only, it returns
 * the field's value cached in the active user data block for the range. Otherwise it evaluates the
 * field directly. anyMatch repeats that cache lookup before deferring to the base class, and
 * validate accepts only fields that Project reports as storable.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class UseCacheOperator extends FieldDataOperator {
  public UseCacheOperator(int operatorCode) {
    super(operatorCode);
    initResource(messages, "UseCache");
  }

  public String getTitle() {
    return "UseCache";
  }

  public int getOperatorCode() {
    return 1;
  }

  public boolean isConstant() {
    return true;
  }

  public boolean anyMatch(FieldSandbox fs, ArrayList params, FieldDataProvider data, Slot range) {
    Field field = (Field) params.get(0);
    if (data instanceof Project && !((Project) data).isSummaryOnly()) {
      UserDataBlock block = ((Project) data).getActiveUserDataBlock();
      // A cached value counts as a match; without one, the base-class test decides.
      if (block != null && block.getFieldData(fs, field, range) != null)
        return true;
    }
    return super.anyMatch(fs, params, data, range);
  }

  public FieldData validate(FieldSandbox fs, ArrayList parameters, FieldDataOperator source)
    throws Exception {
    Field field = (Field) parameters.get(0);
    if (Project.isStorableExpression(field)) {
      return field.cloneData(fs, source);
    }
    // A field that is not storable is rejected with a localized message naming this operator.
    throw new Exception(MessageFormat.format(
      messages.getString("The_first_parameter_for_the"),
      getDisplayName()));
  }

  public FieldData evaluate(FieldSandbox fs, ArrayList params, FieldDataProvider data, Slot range,
                               ExtIterator sourceEnum, FieldDataOperator source, boolean effectivePlan)
    throws FieldGetDataException {

    Field field = (Field) params.get(0);
    FieldData d = null;
    if (data instanceof Project && !((Project) data).isSummaryOnly()) {
      UserDataBlock block = ((Project) data).getActiveUserDataBlock();
      if (block != null) {
        d = block.getFieldData(fs, field, range);
      }
    }
    if (d == null) {
      // Nothing is cached, so the field is computed directly, with null passed as the source
      // operator.
      return evaluateField(fs, field, data, range, sourceEnum, null, effectivePlan);
    } else {
      return d;
    }
  }
}
