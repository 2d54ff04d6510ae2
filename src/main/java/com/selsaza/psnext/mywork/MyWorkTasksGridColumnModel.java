/*
 * Column model for the My Work tasks grid that builds its columns as MyWorkTaskFieldColumn.
 * Serialization puts a version int, 0, in front of the superclass data, and reading skips it
 * without checking.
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

public class MyWorkTasksGridColumnModel extends DefaultFieldGridColumnModel implements Externalizable {

	public static final long serialVersionUID = 1L;

	public MyWorkTasksGridColumnModel() {
		super();
	}

	public MyWorkTasksGridColumnModel(DefaultFieldListProvider provider, int[] fields) {
		super(provider, fields);
	}

	public MyWorkTasksGridColumnModel(MyWorkTasksGridColumnModel source) {
		super(source);
	}

	@Override
	public Object clone() {
		// Cloning goes through the copy constructor, so the clone is again this subclass.
		return new MyWorkTasksGridColumnModel(this);
	}

	@Override
	public FieldColumn createColumn(Field field) {
		// Each column this model creates for a field is a MyWorkTaskFieldColumn.
		return new MyWorkTaskFieldColumn(field);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
	}

}
