/*
 * Flex table that, while its preview handler is registered, cancels every non-touch native event
 * aimed at itself or at anything inside it. It also holds a selected row, a last activity time and
 * a last error, which callers set and read; the table's own code never reads them.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import java.util.Date;

public class ExtFlexTable
extends FlexTable {
	
	// registration of the native preview handler, null when not registered
	public HandlerRegistration previewRegistration;
	
	/**
	 * Starts at 0; the setter accepts any value without checking it against the row count.
	 */
	private int selectedRow = 0;
	
	private Date lastActivity;
	
	// can be null
	private Throwable lastError = null;
	
	public void registerPreviewHandler() {
		// cancels all non-touch events that target this table
		previewRegistration = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
			public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
				NativeEvent nativeEvent = event.getNativeEvent();
				Event evt = Event.as(nativeEvent);
				int type = evt.getTypeInt(); // Event type
				switch (type) {
					case Event.ONTOUCHSTART:
					case Event.ONTOUCHMOVE:
					case Event.ONTOUCHEND:
					case Event.ONTOUCHCANCEL:
						// Returning here skips the target check, so this handler never cancels
						// touch events.
						return; // touch events pass through
				}
				Element eventTarget = nativeEvent.getEventTarget().cast();
				// isOrHasChild matches the table element and its descendants, so events on cell
				// contents are cancelled as well.
				if (DOM.isOrHasChild(getElement(), eventTarget)) {
					// the event targets this table
					event.cancel();
				}
			}
		});
	}
	
	public void unregisterPreviewHandler() {
		// The null check makes a second call, or a call before registering, do nothing.
		if(previewRegistration != null) {
			previewRegistration.removeHandler();
			previewRegistration = null;
		}
	}
	
	public void setSelectedRow(int selectedRow) {
		this.selectedRow = selectedRow;
	}
	
	public int getSelectedRow() {
		return(this.selectedRow);
	}
	
	public void setLastActivity(Date lastActivity) {
		this.lastActivity = lastActivity;
	}
	
	public Date getLastActivity() {
		return(this.lastActivity);
	}
	
	public void setLastError(Throwable lastError) {
		this.lastError = lastError;
	}
	
	public Throwable getLastError() {
		return(this.lastError);
	}
}
