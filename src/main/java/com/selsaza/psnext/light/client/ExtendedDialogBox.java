/*
 * Dialog box that hides itself on an Escape key press or on a touch that starts outside it, and
 * then runs its usual preview handling.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.DialogBox;

public class ExtendedDialogBox
extends DialogBox {
	@Override
	public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		Event e = Event.as(event.getNativeEvent());
		// Escape closes the dialog.
		if (!event.isCanceled() && event.getTypeInt() == Event.ONKEYDOWN
				&& event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
			hide();
		}
		// A touch outside the dialog closes it.
		if (!event.isCanceled() && !eventTargetsPopup(e)) {
			switch (e.getTypeInt()) {
			case Event.ONTOUCHSTART:
				// close
				hide();
				break;
			}
		}

		super.onPreviewNativeEvent(event);
	}

	// True if the event target lies within this dialog.
	private boolean eventTargetsPopup(NativeEvent event) {
		EventTarget target = event.getEventTarget();
		// A target that is not a DOM node counts as outside, so a touch start on it closes the
		// dialog.
		if (Node.is(target)) {
			return getElement().isOrHasChild(Node.as(target));
		}
		return false;
	}
}
