/*
 * Holds one resource-bundle string with its key, text, optional note and layout hints, where -1 in
 * order and the size fields means unset. A hidden entry, which isStringRef also reports, gets
 * priority 99 at construction. Instances sort by order alone, so entries with the same order
 * compare equal even when their keys differ. nextIndex hands out successive counter values
 * starting at 0.
 */
package com.selsaza.psnext.help;

public class ResBundleStringInfo implements Comparable {

	public String key;
	public String text;
	public String note;

	public int order = -1;
	public int minWidth = -1;
	public int minHeight = -1;
	public int maxWidth = -1;
	public int priority = 0;
	public int counter = 0;
	public boolean hidden = false;
	public boolean flagged = false;
	
	public ResBundleStringInfo(String key, String text) {
		this(key, text, -1, false);
	}
	
	public ResBundleStringInfo(String key, String text,int order,boolean hidden) {
		this.key = key;
		this.text = text;
		this.order = order;
		this.hidden = hidden;
		if (this.hidden) {
			priority = 99;
		}
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	public void setNote(String msg) {
		this.note = msg;
	}
	
	/** The flag read from (and written back as) a "// REF" comment: the entry is a string reference. */
	public boolean isStringRef() {
		return hidden;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	
	public int getCounter() {
		return counter;
	}
	
	public int nextIndex() {
		// Post-increment returns the current value, so the first call gives 0 and getCounter then
		// reports 1.
		return counter++;
	}

	public void setFlagged(boolean flag) {
		this.flagged = flag;
	}
	
	
	@Override
	public int compareTo(Object o) {
		if (order == ((ResBundleStringInfo)o).order) {
			return 0;
		} else if (order > ((ResBundleStringInfo)o).order) {
			return 1;
		} else {
			return -1;
		}
	}

}
