/*
 * Field-grid column model that makes a TimesheetFieldColumn for each field, so its columns can
 * draw from the project, resource, task and timesheet providers. clone goes through the copy
 * constructor. The external form is an int 0 followed by the superclass's own form.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimesheetGridDetachedColumnModel extends DefaultFieldGridColumnModel implements Externalizable {
  public static final long serialVersionUID = 1;

  public TimesheetGridDetachedColumnModel() {}

  /**
   * Passes the provider and the field ids to the superclass, which builds the columns from them.
   */
  public TimesheetGridDetachedColumnModel(DefaultFieldListProvider props, int ids[]) {
    super(props, ids);
  }

  public TimesheetGridDetachedColumnModel(TimesheetGridDetachedColumnModel opt) {
    super(opt);
  }

  public Object clone() {
    return new TimesheetGridDetachedColumnModel(this);
  }

  @Override
  public FieldColumn createColumn(Field f) {
    return new TimesheetFieldColumn(f);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // readExternal skips this leading int before reading the superclass data.
    out.writeInt(0);
    super.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
  }
}
