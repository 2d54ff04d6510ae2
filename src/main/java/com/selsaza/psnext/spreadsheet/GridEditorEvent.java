/*
 * Change event carrying committed and cancelled flags; the source-only constructor marks it
 * committed and not cancelled.
 */
package com.selsaza.psnext.spreadsheet;

import javax.swing.event.ChangeEvent;

public class GridEditorEvent extends ChangeEvent
{
	public boolean committed;
	public boolean cancelled;

	public GridEditorEvent(Object source, boolean committed, boolean canceled)
	{
		super(source);
		this.committed = committed;
		this.cancelled = canceled;
	}

	public GridEditorEvent(Object source)
	{
		this(source, true, false);
	}
}
