/*
 * Constant field holding FieldYAxisData with the drawer names; it keeps its own format, which
 * FormatFieldDrawerList sets, and returns that as its default format.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;

public class YAxisField extends ConstantField {
   private FieldFormat format;
	
	public YAxisField() {
	}

	public YAxisField(FieldSandbox sandbox, String s) {
		super(new FieldYAxisData(sandbox, s));
	}
	
	@Override
	public FieldFormat getDefaultFormat() {
		return format;
	}
	
	@Override
	public void setFormat(FieldFormat format) {
		this.format = format;
	}
}
