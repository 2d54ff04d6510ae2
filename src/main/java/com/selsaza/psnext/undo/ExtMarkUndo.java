/*
 * Numbered history mark that is marked as soon as it is built, so undoToMark stops at it.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Verify;

public class ExtMarkUndo extends ExtUndo {
	private int markNumber = 0;

	public ExtMarkUndo(int mark) {
		super("Mark " + mark);
		Verify.check(mark>=0, "Negative undo mark numbers not allowed.");
		// A negative number fails the check and is stored as 0.
		markNumber = mark>=0 ? mark : 0;
		mark();
	}
	
	@Override
	public boolean isMark() { return true; }
	
	@Override
	public int getMarkNumber() { return markNumber; }

}
