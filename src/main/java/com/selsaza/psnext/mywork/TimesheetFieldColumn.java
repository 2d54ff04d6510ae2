/*
 * Spreadsheet column whose field can come from any of four field-list providers taken from the
 * sandbox: project, resource, task and timesheet. clone goes through the copy constructor. The
 * external form is an int 0 followed by the superclass's own form.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimesheetFieldColumn extends MultiFieldColumn implements Externalizable {
  public static final long serialVersionUID = 1;

  public TimesheetFieldColumn() {
  }

  public TimesheetFieldColumn(Field f) {
    super(f);
  }

  public TimesheetFieldColumn(TimesheetFieldColumn opt) {
    super(opt);
  }

  public Object clone() {
    return new TimesheetFieldColumn(this);
  }

  @Override
  public FieldListProvider[] getProviders(FieldSandbox fieldSandbox) {
    // The field sandbox must be a Sandbox, or this cast throws ClassCastException.
    Sandbox sandbox = (Sandbox) fieldSandbox;

    return new FieldListProvider[] {
      sandbox.getProjectFieldListProvider(),
      sandbox.getResourceFieldListProvider(),
      sandbox.getTaskFieldListProvider(),
      sandbox.getTimesheetFieldListProvider()
    };
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // The leading int is skipped by readExternal; it must come before the superclass data.
    out.writeInt(0);
    super.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
  }
}
