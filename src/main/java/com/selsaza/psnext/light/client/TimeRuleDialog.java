/*
 * Modal dialog that shows time-rule HTML and, on confirmation, asks the screen to submit. The
 * constructor reads a two-entry list, an acceptance flag at index 0 and HTML at index 1;
 * buildContents then lays out the scrollable content and buttons and shows the dialog at once.
 * When HTML is present and not yet accepted, the buttons read accept and decline instead of OK and
 * cancel. OK submits only while the rule is not accepted, and both buttons hide the dialog.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;

public class TimeRuleDialog extends ExtendedDialogBox {

	public ArrayList<String> values;
	public static int FLAG_INDEX = 0;
	public static int HTML_INDEX = 1;
	public boolean hasHtml = false;
	public boolean accepted = false;
	public TimesheetLargeScreen screen = null;
	
	public TimeRuleDialog(ArrayList<String> values, TimesheetLargeScreen screen)  {
		this.values = values;
		// values must hold at least two entries; an empty HTML string leaves hasHtml false and
		// keeps the OK and cancel labels.
		if(values.get(HTML_INDEX).length() > 0)hasHtml = true;
		// Only the exact text "true" marks the rule as already accepted, which makes OK just close
		// the dialog without submitting.
		if(values.get(FLAG_INDEX).equals(Boolean.TRUE.toString()))accepted = true;
		this.screen = screen;
		this.buildContents();
	}
	
	public void buildContents() {
		setHTML(timesheet.constants.timeRuleTitle());
		VerticalPanel p = new VerticalPanel();
		setWidget(p);
		p.setStyleName("rule-DialogBox");
		p.setSize("100%", "100%");
		
		ScrollPanel sc = new com.google.gwt.user.client.ui.ScrollPanel();
		p.add(sc);
		HTML h = new HTML("",true);
		h.setHTML(values.get(HTML_INDEX));
		sc.setWidget(h);
		h.setStyleName("rule-htmlPanel");
		
		HorizontalPanel hp = new HorizontalPanel();
		p.add(hp);
		String OKButtonLabel;
		String CANCELLButtonLabel;
		OKButtonLabel = timesheet.constants.okLabel();
		CANCELLButtonLabel =timesheet.constants.cancelLabel();
		
		if(hasHtml && this.accepted == false) {
			OKButtonLabel = timesheet.constants.acceptLabel();
			CANCELLButtonLabel = timesheet.constants.declineLabel();
		}
		Button  btnOK = new Button(OKButtonLabel, new ClickHandler() {
			public void onClick(ClickEvent event) {
		
				if(accepted == false) {
					TimeRuleDialog.this.screen.submit(true);
				}
				TimeRuleDialog.this.hide();
			}
		});
		Button  btnCANCELL = new Button(CANCELLButtonLabel, new ClickHandler() {
			public void onClick(ClickEvent event) {
				TimeRuleDialog.this.hide();
			}
		});
		hp.add(btnOK);
		hp.add(btnCANCELL);
		p.setCellHorizontalAlignment(hp,
				HasHorizontalAlignment.ALIGN_RIGHT);
		
		this.setGlassEnabled(true);
		// Shows the dialog from within the constructor, centered horizontally and 25 px from the
		// top.
		this.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				int left = (Window.getClientWidth() / 2) - (offsetWidth / 2);
				TimeRuleDialog.this.setPopupPosition(left, 25);
			}
		});
		
		
		
	}
}
