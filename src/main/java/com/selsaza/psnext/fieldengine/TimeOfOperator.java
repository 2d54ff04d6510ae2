/*
 * Turns the value of a date input into a time value. validate runs the parent checks and declares
 * a FieldTimeData result. evaluate reads the input's millisecond count and passes it on together
 * with its calendar flag.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.Date;

/**
 * The TimeOf operator returns the time of day portion of a DateTime.
 */
public class TimeOfOperator extends DateDataOperator {

  public TimeOfOperator(int operatorCode) {
    super(operatorCode, "TimeOf", "TimeOf");
  }

  @Override
  public FieldData validate(FieldSandbox sandbox, ArrayList inputs, FieldDataOperator target) throws Exception {
    // The parent's validation result is discarded; only its checks matter, and the declared type
    // becomes time.
    super.validate(sandbox, inputs, target);
    return new FieldTimeData(sandbox);
  }

  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList inputs, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {
    // The cast requires the first input to evaluate to FieldDateData.
    FieldDateData value = (FieldDateData) evaluateField(sandbox, (Field) inputs.get(0), provider, slot, iterator, null, exception);
    // new Date(x).getTime() returns x again, so FieldTimeData receives the full instant, for
    // example 90000000 stays 90000000.
    Date date = new Date(value.getLongValue());
    return new FieldTimeData(sandbox, date.getTime(), value.usesLocalCalendar());
  }

}
