/*
 * Lays out a week as a horizontal strip of day-width columns inside a LayoutPanel, under a
 * date-box header. One day is shown at a time by sliding the strip left. refreshDay sets
 * currentDate, builds the header and places weekPanel between header and footer. dayWidth comes
 * from setDayWidth, which TimesheetSmallScreen2ResizeHandler calls with the window width. Date
 * changes come from the date box or from SwipeDay drags, which step the date box by one day and
 * fire the same handler. Inside the week that handler calls showDate, which animates the strip to
 * the new day. Static accessors expose private panels and state to the resize handler.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;

public class TimesheetSmallScreen2 implements TimesheetScreen {

  public static Label titleLabel = new Label(timesheet.constants.smallScreenTitle());
  
  /**
   * These are the top and bottom insets of weekPanel, and the header is sized to headerHeightEm.
   * The inline style written during drags hardcodes the same 2em and 3em, so the two must change
   * together.
   */
  public static final Double headerHeightEm = 2.0;
  public static final Double footerHeightEm = 3.0;

  private Date currentDate;
  private Date previousDate;
  /**
   * Days between currentDate and the shown day, set by showDate. SwipeDay compares the strip
   * position with dayOffset * dayWidth to pick the swipe direction.
   */
  private int dayOffset;
  /**
   * Pixel width of one day column. The strip and bodyPanel are 7 * dayWidth wide.
   */
  private int dayWidth;
  
  private LayoutPanel rootPanel = new LayoutPanel();
  
  private FlowPanel weekPanel = new FlowPanel();
  
  private TouchScrollPanel[] dayPanels;
    
  private HorizontalPanel bodyPanel = new HorizontalPanel();
  /**
   * The resize handler subtracts this panel's offset height from the body height.
   */
  private HorizontalPanel swipePanel;
  private HorizontalPanel headerPanel = new HorizontalPanel();

  private boolean buttonsDisabled;
  private FlowPanel noticePanel = new FlowPanel();
  
  private DateBox dateBox;
  
  @Override
  public void refreshDayRow(Date day, int row) {
  }

  @Override
  public void refreshDay(Date day) {
    currentDate = day;

    refresh3();
    buildHeader();

    rootPanel.add(weekPanel);
    rootPanel.setWidgetTopBottom(weekPanel, headerHeightEm, Style.Unit.EM, footerHeightEm, Style.Unit.EM);
    
    // With dayWidth 360, the strip spans 2520 px from the left edge, so the first column is
    // visible.
    rootPanel.setWidgetLeftWidth(weekPanel, 0, Style.Unit.PX, 7 * dayWidth, Style.Unit.PX);
    
    bodyPanel.setWidth(7 * dayWidth + "px");
    bodyPanel.addStyleName("timesheet_body");
    
    rootPanel.setHeight(Window.getClientHeight() + "px");
  }

  private void showDate(Date date) {
    GWT.log("showdate " + date);
    dayOffset = CalendarUtil.getDaysBetween(currentDate, date);
    // Shifts the strip left one column per day of offset. With dayWidth 360 and dayOffset 2, left
    // is -720 px and width is 1080 px, so the third column lands at x = 0. animate(500) moves
    // there from the previous layout over 500 ms.
    rootPanel.setWidgetLeftWidth(weekPanel, -dayWidth * dayOffset, Style.Unit.PX, dayWidth*(dayOffset+1), Style.Unit.PX);
    rootPanel.animate(500);
  }
  
  private void refresh3() {
    
  }
  
  private void buildHeader() {
    FlowPanel header2 = new FlowPanel();
    
    HorizontalPanel dateBrowserPanel = new HorizontalPanel();
    dateBrowserPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

    dateBox = new DateBox();
    dateBrowserPanel.add(new Label(""));
    DateTimeFormat dateFormatter = DateTimeFormat.getFormat(timesheet.constants.dateFormat());

    dateBox.setFormat(new DateBox.DefaultFormat(dateFormatter));
    dateBox.getDatePicker().addStyleName("small");
    dateBox.addStyleName("startBox");
    dateBrowserPanel.add(dateBox);
   
    dateBox.addValueChangeHandler(new ValueChangeHandler<Date>() {
      @Override
      public void onValueChange(ValueChangeEvent<Date> event) {
        GWT.log("New date=" + event.getValue());
     
        // 999 forces the week-change branch while previousDate is null, as for the event fired by
        // setValue(currentDate, true) below.
        int offset = 999;
        if (previousDate != null) {
          offset = CalendarUtil.getDaysBetween(currentDate, dateBox.getValue());
        }
        
        GWT.log("offset=" + offset);
        
        // An offset from 0 to 6 stays in the current week and only slides the strip to the new
        // day.
        if (offset >= 0 && offset < 7) {
          previousDate = dateBox.getValue();
          showDate(previousDate);
        } else {
          
          // Outside the week, the reference becomes the start of the chosen day's week. The strip
          // is not moved in this branch.
          currentDate = DateUtils.getWeekStart(event.getValue());
          previousDate = event.getValue();
          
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

    dateBox.setValue(currentDate, true);

    
    dateBrowserPanel.setStyleName("dateBrowser");
    header2.add(dateBrowserPanel);

    headerPanel.add(header2);
    rootPanel.add(headerPanel);

    headerPanel.setStyleName("timesheet_header");
    headerPanel.setHeight(headerHeightEm + "em");
    
    rootPanel.setWidgetTopHeight(headerPanel, 0, Style.Unit.EM, headerHeightEm, Style.Unit.EM);
  }
  
  private void disableButtons() {
    if (!buttonsDisabled) {
      buttonsDisabled = true;
      saveButton.setEnabled(false);
      submitButton.setEnabled(false);  
      // Adding noticePanel sits inside the buttonsDisabled guard, so the panel is added to the
      // root only once.
      rootPanel.add(noticePanel);
      
    }
  }

  private void onSave() {
    saveButton.setEnabled(false);
    submitButton.setEnabled(false);    
    Window.alert("Save not implemented");
    disableButtons();
  }
  
  /**
   * Tracks a horizontal drag on weekPanel by mouse or touch. The start event records x. Moves
   * beyond 10 px mark a swipe and drag the strip's parent element by inline style. Release
   * compares the strip's left edge with the current column's position and steps the date box one
   * day forward or back with events fired.
   */
  private class SwipeDay implements MouseDownHandler, MouseUpHandler, MouseMoveHandler, TouchStartHandler, TouchEndHandler, TouchMoveHandler {

    private boolean dragging;
    private boolean moved;
    private int startX;
    
    @Override
    public void onMouseDown(MouseDownEvent event) {
      dragging = true;
      moved = false;
      // x is taken relative to weekPanel so that later deltas are measured in the same frame.
      startX = event.getRelativeX(weekPanel.getElement());
    }

    @Override
    public void onMouseUp(MouseUpEvent event) {
      dragging = false;
     
      if (moved) {
        // offsetx is the drag distance plus the strip's current page left.
        int offsetx = event.getRelativeX(weekPanel.getElement()) - startX + weekPanel.getAbsoluteLeft();
        // For example, with dayOffset 2 and dayWidth 360, a strip left of -800 gives 800 > 720, so
        // the next day is chosen. A left of -600 gives 600 < 720, so the previous day is chosen.
        // setValue with true routes the new date through the date-box handler.
        if (-weekPanel.getAbsoluteLeft() > (dayOffset * dayWidth) && dayOffset < 7) {
          rootPanel.setWidgetLeftWidth(weekPanel, offsetx, Style.Unit.PX, dayWidth - offsetx, Style.Unit.PX);
          dateBox.setValue(DateUtils.addDays(dateBox.getValue(), +1), true);
        } else if (-weekPanel.getAbsoluteLeft() < (dayOffset * dayWidth) && dayOffset > 0) {
          rootPanel.setWidgetLeftWidth(weekPanel, offsetx, Style.Unit.PX, dayWidth - offsetx, Style.Unit.PX);
          dateBox.setValue(DateUtils.addDays(dateBox.getValue(), -1), true);
        } 
        // Releases the capture taken in onMouseMove, so later mouse events reach their normal
        // targets.
        DOM.releaseCapture(weekPanel.getElement());
        moved = false;
      }
    }

    @Override
    public void onMouseMove(MouseMoveEvent event) {
      if (dragging) {
        int curX = event.getRelativeX(weekPanel.getElement());
        int deltax = curX - startX + weekPanel.getAbsoluteLeft();
        if (!moved) {
          // The 10 px threshold in either direction separates a swipe from a click. Below it,
          // moved stays false and release does nothing.
          if ((curX - startX) > 10 || (curX - startX) < -10) {
            moved = true;
          }
        }
        if (moved) {
          DOM.setCapture(weekPanel.getElement());
          // Only left positions from 0 down to just above -6 * dayWidth are applied, which keeps
          // the strip within seven columns. With dayWidth 360, deltax may range from 0 to -2159.
          if (deltax <= 0 && deltax > -(6 * dayWidth)) {
            // This replaces the parent element's whole style, bypassing the LayoutPanel so that
            // the strip follows the pointer during the drag.
            weekPanel.getElement().getParentElement().setAttribute("style", "position:absolute; overflow:hidden; top:2em; bottom:3em; left:" + deltax + "px; width:" + (dayWidth - deltax) + "px");
          }
        }
        event.stopPropagation();
      }
    }

    @Override
    public void onTouchStart(TouchStartEvent event) {
      dragging = true;
      moved = false;
      // Uses the first entry of the current touch list as the drag point.
      startX = ((Touch)event.getTouches().get(0)).getRelativeX(weekPanel.getElement());
    }

    @Override
    public void onTouchEnd(TouchEndEvent event) {
      dragging = false;
      if (moved) {
        // The lifted finger is no longer in the touch list, only in the changed touches
        int offsetx = ((Touch)event.getChangedTouches().get(0)).getRelativeX(weekPanel.getElement()) - startX + weekPanel.getAbsoluteLeft();
        // Applies the same direction test as onMouseUp, using the lifted touch's position.
        if (-weekPanel.getAbsoluteLeft() > (dayOffset * dayWidth) && dayOffset < 7) {
          rootPanel.setWidgetLeftWidth(weekPanel, offsetx, Style.Unit.PX, dayWidth - offsetx, Style.Unit.PX);
          dateBox.setValue(DateUtils.addDays(dateBox.getValue(), +1), true);
        } else if (-weekPanel.getAbsoluteLeft() < (dayOffset * dayWidth) && dayOffset > 0) {
          rootPanel.setWidgetLeftWidth(weekPanel, offsetx, Style.Unit.PX, dayWidth - offsetx, Style.Unit.PX);
          dateBox.setValue(DateUtils.addDays(dateBox.getValue(), -1), true);
        }
        DOM.releaseCapture(weekPanel.getElement());
        moved = false;
      }    }

    @Override
    public void onTouchMove(TouchMoveEvent event) {
      if (dragging) {
        int curX = ((Touch)event.getTouches().get(0)).getRelativeX(weekPanel.getElement());
        int deltax = curX - startX + weekPanel.getAbsoluteLeft();
        if (!moved) {
          if ((curX - startX) > 10 || (curX - startX) < -10) {
            moved = true;
          }
        }
        if (moved) {
          DOM.setCapture(weekPanel.getElement());
          if (deltax <= 0 && deltax > -(6 * dayWidth)) {
            weekPanel.getElement().getParentElement().setAttribute("style", "position:absolute; overflow:hidden; top:2em; bottom:3em; left:" + deltax + "px; width:" + (dayWidth - deltax) + "px");
          }
          // Unlike the mouse handler, propagation stops only after the threshold is passed, so
          // small touch moves still reach other handlers.
          event.stopPropagation();
        }
      }
      
    }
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

  /**
   * These static accessors give TimesheetSmallScreen2ResizeHandler, which holds the screen in a
   * public field, access to the private panels and state.
   */
  public static LayoutPanel getRootPanel(TimesheetSmallScreen2 screen) {
    return screen.rootPanel;
  }

  /**
   * Returns the value it was given, so the caller can use the assignment inline.
   */
  public static int setDayWidth(TimesheetSmallScreen2 screen, int dayWidth) {
    screen.dayWidth = dayWidth;
    return dayWidth;
  }

  public static int getDayWidth(TimesheetSmallScreen2 screen) {
    return screen.dayWidth;
  }

  public static HorizontalPanel getBodyPanel(TimesheetSmallScreen2 screen) {
    return screen.bodyPanel;
  }

  public static HorizontalPanel getHeaderPanel(TimesheetSmallScreen2 screen) {
    return screen.headerPanel;
  }

  public static HorizontalPanel getSwipePanel(TimesheetSmallScreen2 screen) {
    return screen.swipePanel;
  }

  public static TouchScrollPanel[] getDayPanels(TimesheetSmallScreen2 screen) {
    return screen.dayPanels;
  }

  public static Date getPreviousDate(TimesheetSmallScreen2 screen) {
    return screen.previousDate;
  }

  public static void navigateTo(TimesheetSmallScreen2 screen, Date date) {
    screen.showDate(date);
  }

}
