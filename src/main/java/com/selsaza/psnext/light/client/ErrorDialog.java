/*
 * Builds a modal error popup: a fixed-size scrollable area that holds the message as HTML, and a
 * right-aligned OK button. A Throwable is turned into escaped text plus a stack trace by
 * ErrorProcUtils.describeException. OK hides the popup, then reloads the page when
 * ErrorProcUtils.requiresReload accepts the stored exception.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class ErrorDialog extends ExtendedDialogBox {
	/**
	 * Stays null when the dialog is built from a plain message, so requiresReload returns false
	 * and OK only closes the popup.
	 */
	public Throwable exception;

	public ErrorDialog(Throwable exception) {
		this.exception = exception;
		this.buildDialog(ErrorProcUtils.describeException(exception));
	}

	public ErrorDialog(String errorMessage) {
		this.buildDialog(errorMessage);
	}

	public void buildDialog(String errorMessage) {
		this.setGlassEnabled(true);
		this.setHTML(timesheet.constants.errorTitle());

		VerticalPanel dialogContents = new VerticalPanel();
		this.setWidget(dialogContents);
		dialogContents.setSpacing(4);

		ScrollPanel htmlScroller = new ScrollPanel();
		dialogContents.add(htmlScroller);
		htmlScroller.setSize("330px", "175px");
		// Parsed as HTML with word wrap, so the "<br/>" separators from formatStackTrace become
		// line breaks.
		HTML html = new HTML(errorMessage, true);
		html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		htmlScroller.setWidget(html);
		html.setSize("100%", "100%");

		HorizontalPanel buttons = new HorizontalPanel();
		buttons.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
		dialogContents.add(buttons);
		dialogContents.setCellHorizontalAlignment(buttons,
				HasHorizontalAlignment.ALIGN_RIGHT);

		Button closeButton = new Button("OK");
		closeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
				if (ErrorProcUtils.requiresReload(exception))
					Window.Location.reload();
			}
		});
		buttons.add(closeButton);

		// Positions the popup in the middle of the window and shows it.
		this.center();
	}
}
