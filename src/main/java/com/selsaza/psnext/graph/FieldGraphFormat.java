/*
 * Format that wraps a drawer list so renderers can reach that list, its number format and its
 * precision from a cell's data; it accepts any data.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;

public class FieldGraphFormat extends FieldFormat {
	private FormatFieldDrawerList drawerList;
	
	public FieldGraphFormat() {
	}
	
	public FieldGraphFormat(FormatFieldDrawerList list) {
		this.drawerList = list;
	}
	
	@Override
	public FieldFormat derive(int type, int option) {
		// Type and option are ignored; the new format shares the same drawer list.
		return new FieldGraphFormat(drawerList);
	}
	
	@Override
	public boolean canFormat(FieldData data) {
		return true;
	}

	public FieldDrawerList getDrawerList() {
		return drawerList;
	}
	
	public FieldFormat getFormat() {
		return drawerList.getFormat();
	}
	public int getPrecision() {
		return drawerList.getPrecision();
	}
}
