/*
 * Shows a prompt string in a given style until the user clicks or types, then clears it. The box
 * registers itself as its own key-press, focus and click handler. Whether the prompt is showing is
 * decided by comparing the current text with the prompt text, which is why getEnteredText returns
 * an empty string while the prompt is visible.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * TextBox that prompts a user for the required input
 */

public class PromptedTextBox extends TextBox implements KeyPressHandler, FocusHandler, ClickHandler {
	private String	promptText;
	private String	promptStyleName;

	/**
	 * Creates a TextBox with prompt text
	 */
	public PromptedTextBox(String promptText, String promptStyleName) {
		super();
		this.promptText = promptText;
		this.promptStyleName = promptStyleName;
		addKeyPressHandler(this);
		addFocusHandler(this);
		addClickHandler(this);
		showPrompt();
	}

	/**
	 * Shows the prompt text. Called in the
	 * constructor.
	 */
	public void showPrompt() {
		addStyleName(promptStyleName);
		setText(promptText);
	}

	/**
	 * Clears the prompt text
	 */
	public void clearPrompt() {
		setText(null);
		removeStyleName(promptStyleName);
	}

	public void onClick(ClickEvent event) {
		// The box is cleared only while it still holds the prompt, so text the user typed survives
		// later clicks.
		if (promptText.equals(getText())) {
			clearPrompt();
		}
	}

	public void onFocus(FocusEvent event) {
		setCursorPos(0);
	}

	public void onKeyPress(KeyPressEvent event) {
		if (promptText.equals(getText())) {
			// A Tab key press leaves the prompt in place, so tabbing through the field does not
			// erase it.
			if (event.getNativeEvent().getKeyCode() != KeyCodes.KEY_TAB) {
				clearPrompt();
			}

		}
	}

	public void setPromptedValue(String value) {
		removeStyleName(promptStyleName);
		super.setValue(value);
	}

	public String getEnteredText() {
		// Text that exactly equals the prompt text also counts as nothing entered.
		if (promptText.equals(getText())) {
			return "";
		} else {
			return super.getValue();
		}
	}

}
