/*
 * Builds a one-week timesheet view for narrow screens inside a LayoutPanel. refreshDay records the
 * reference date, adds a date-box header and a scrollable stack of days, and sizes the scroll area
 * to the window minus header and footer. The date box's change handler drives control. A day
 * within seven days after weekStart only records the stack position and the new selected date. Any
 * other day moves weekStart and, if a timesheet is loaded, offers to save; either answer ends with
 * save and submit disabled.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;
import java.util.HashMap;

public class TimesheetSmallScreen implements TimesheetScreen {

  public static Label titleLabel = new Label(timesheet.constants.smallScreenTitle());
  
  private Date weekStart;
  private Date selectedDate;
  
  private LayoutPanel rootPanel = new LayoutPanel();
  private StackLayoutPanel dayStack = new StackLayoutPanel(Style.Unit.EM);
  
  private ScrollPanel scrollPanel = new ScrollPanel();
  
  private HorizontalPanel footerPanel = new HorizontalPanel();
  private HorizontalPanel headerPanel = new HorizontalPanel(); 
  
  /**
   * Keyed by the date being left, this stores which stack child was open when the user moved to
   * another day of the same week.
   */
  private HashMap<Date, Integer> visibleIndexByDate = new HashMap<Date, Integer>();

  /**
   * Set on the first call to disableButtons so that its body runs only once.
   */
  private boolean buttonsDisabled;
  
  
  @Override
  public void refreshDayRow(Date day, int row) {
    
  }

  @Override
  public void refreshDay(Date day) {
    weekStart = day;
    
    clearBody();
    buildHeader();
    
    // Header and footer heights are read after buildHeader has added the header. For example, a
    // 640 px window with a 32 px header and a 48 px footer gives 560px.
    scrollPanel.setHeight((Window.getClientHeight() - headerPanel.getOffsetHeight() - footerPanel.getOffsetHeight()) + "px" );
    scrollPanel.add(dayStack);
    
    dayStack.addStyleName("timesheet_bodyPanel");
    scrollPanel.addStyleName("timesheet_body");
    
    rootPanel.add(scrollPanel);
    rootPanel.setHeight(Window.getClientHeight() + "px");
  }
  
  private void refresh2() {    

    
  }
  
  private void clearBody() {

  }

  private void buildHeader() {
    FlowPanel header2 = new FlowPanel();
    
    HorizontalPanel dateBrowserPanel = new HorizontalPanel();
    dateBrowserPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

    final DateBox dateBox = new DateBox();
    dateBrowserPanel.add(new Label(""));
    DateTimeFormat dateFormatter = DateTimeFormat.getFormat(timesheet.constants.dateFormat());

    dateBox.setFormat(new DateBox.DefaultFormat(dateFormatter));
    dateBox.getDatePicker().addStyleName("small");
    dateBox.addStyleName("startBox");
    dateBrowserPanel.add(dateBox);
   
    dateBox.getElement().setAttribute("type", "week");
   
    dateBox.addValueChangeHandler(new ValueChangeHandler<Date>() {
      @Override
      public void onValueChange(ValueChangeEvent<Date> event) {
        GWT.log("New date=" + event.getValue());
     
        // 999 forces the else branch while no date has been selected yet. This covers the event
        // fired by setValue(weekStart, true) at the end of this method, so the first change always
        // recomputes weekStart.
        int offset = 999;
        if (selectedDate != null) {
          offset = CalendarUtil.getDaysBetween(weekStart,dateBox.getValue());
        }
        
        GWT.log("offset=" + offset);
        
        // For example, a day three days after weekStart gives offset 3 and stays in the shown
        // week. The same weekday a week later gives 7 and falls to the else branch.
        if (offset >= 0 && offset < 7) {
          // The old selectedDate is the key, so the open stack index must be saved before
          // selectedDate is overwritten.
          visibleIndexByDate.put(selectedDate, dayStack.getVisibleIndex());
          selectedDate = dateBox.getValue();
          refresh2();
        } else {
          
          // DateUtils normalizes the chosen day to the start of its week, which becomes the new
          // reference for later offsets.
          weekStart = DateUtils.getWeekStart(event.getValue());
          selectedDate = event.getValue();
          
          // Both answers end with the buttons disabled, because onSave also calls disableButtons.
          if (timesheet.loaded) {
            if (Window.confirm(timesheet.constants.confirmSaveChanges())) {
              onSave();
            } else {
              disableButtons();
            }
          } else {
            disableButtons();
          }
        }
      }
    });

    // Passing true fires the handler above. With selectedDate still null, it takes the else
    // branch.
    dateBox.setValue(weekStart, true);
    
    dateBrowserPanel.setStyleName("dateBrowser");
    header2.add(dateBrowserPanel);

    headerPanel.add(header2);
    headerPanel.setStyleName("timesheet_header");
    rootPanel.add(headerPanel);

    // Pins the header to the top 2em of the root layout.
    rootPanel.setWidgetTopHeight(headerPanel, 0, Style.Unit.EM, 2, Style.Unit.EM);
  }
  
  private void disableButtons() {
    if (!buttonsDisabled) {
      buttonsDisabled = true;
      saveButton.setEnabled(false);
      submitButton.setEnabled(false);      
    }
  }

  private void onSave() {
    // The buttons are disabled here directly and again through disableButtons, which also sets
    // buttonsDisabled.
    saveButton.setEnabled(false);
    submitButton.setEnabled(false);    
    Window.alert("Save not implemented");
    disableButtons();
  }

  @Override
  public Widget createWidget() {
    return rootPanel.asWidget();
  }

  @Override
  public void save() {
    
  }

  @Override
  public void refresh() {
    
  }

}
