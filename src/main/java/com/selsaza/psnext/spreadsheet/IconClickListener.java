/*
 * Listener told through iconClicked when an icon is clicked.
 */
package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;
import java.util.EventObject;

public interface IconClickListener extends EventListener {
	public void iconClicked(EventObject event);
}
