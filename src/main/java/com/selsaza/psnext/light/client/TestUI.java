/*
 * Composite whose widget tree comes from the UiBinder template bound in its constructor. Its text
 * property reads and writes the label of the bound textButton, so setText and getText work only
 * after construction.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;

public class TestUI extends Composite implements HasText {

	private static TestUIUiBinder uiBinder = GWT
			.create(TestUIUiBinder.class);
	@UiField public Button textButton; 
	interface TestUIUiBinder extends UiBinder<Widget, TestUI> {
	}

	public TestUI() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setText(String text) {
		textButton.setText(text );
	}

	public String getText() {
		return textButton.getText();
	}

}
