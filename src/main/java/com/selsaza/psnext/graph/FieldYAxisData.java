/*
 * String data that marks a cell as a y-axis cell, so the renderer draws tic labels there; clone
 * goes through the copy constructor and keeps the exact subtype.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;

public class FieldYAxisData extends FieldStringData {
	public FieldYAxisData() {
	}
	
	public FieldYAxisData(FieldSandbox sandbox, String value) {
		super(sandbox, value);
	}
	
	public FieldYAxisData(FieldYAxisData sd) {
		super(sd);
	}
	
	@Override
	public Object clone() {
		return new FieldYAxisData(this);
	}
}
