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

public class MyWorkTaskFieldColumn extends MultiFieldColumn implements Externalizable {

	public static final long serialVersionUID = 1L;

	public MyWorkTaskFieldColumn() {
	}

	/**
	 * @param field
	 */
	public MyWorkTaskFieldColumn(Field field) {
		super(field);
	}

	/**
	 * @param other
	 */
	public MyWorkTaskFieldColumn(MyWorkTaskFieldColumn other) {
		super(other);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.SpreadsheetColumn#clone()
	 */
	@Override
	public Object clone() {
		return new MyWorkTaskFieldColumn(this);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.MultiFieldColumn#getProviders(FieldSandbox)
	 */
	@Override
	public FieldListProvider[] getProviders(FieldSandbox fieldSandbox) {
		// Six providers are returned in a fixed order: task, project, assignment, resource, My
		// Work task fields and My Work assignment fields (the assignment rows' fields).
		FieldListProvider flps[];
		Sandbox sb = (Sandbox) fieldSandbox;
		flps = new FieldListProvider[6];
		flps[0] = sb.getTaskFields();
		flps[1] = sb.getProjectFields();
		flps[2] = sb.getAssignmentFields();
		flps[3] = sb.getResourceFields();
		flps[4] = sb.getMyWorkTaskFields();
		flps[5] = sb.getMyAssignmentFields();
		return flps;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// format version
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// format version, not used
		in.readInt();
		super.readExternal(in);
	}

}
