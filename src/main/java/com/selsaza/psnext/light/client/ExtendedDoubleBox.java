package com.selsaza.psnext.light.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.text.client.DoubleParser;
import com.google.gwt.user.client.ui.ValueBox;

/**
 * Double input box that rejects any key that is not a digit or '.'.
 */
public class ExtendedDoubleBox
extends ValueBox<Double> {
	public ExtendedDoubleBox() {
		super(Document.get().createTextInputElement(), NumberRenderer.getInstance(), DoubleParser.instance());
		addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				String keyCode = String.valueOf(event.getCharCode());
				if(! keyCode.matches("[0-9\\.]"))
					cancelKey();
				else {
					if(keyCode.equals(".")) {
						// A '.' is only accepted when the rendered value ends in ".0". getValue()
						// returns null for empty or unparsable text; an empty box takes the '.'
						// and unparsable text rejects it.
						Double value = getValue();
						if(value == null ? ! getText().isEmpty() : ! value.toString().endsWith(".0"))
							cancelKey();
					}
				}
			}
		});
	}
}
