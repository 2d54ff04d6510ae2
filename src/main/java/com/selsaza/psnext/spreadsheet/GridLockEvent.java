/*
 * Carries the event source and the x and y coordinates of a grid lock change.
 */
package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

public class GridLockEvent extends EventObject {
	public int x, y; 
	public GridLockEvent(Object source, int x, int y) {
		super(source);
		this.x = x;
		this.y = y;
	}
}
