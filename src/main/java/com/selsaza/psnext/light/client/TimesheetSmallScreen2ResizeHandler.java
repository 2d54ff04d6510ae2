/*
 * Adapts a TimesheetSmallScreen2 to a window resize through its static accessors. The root takes
 * the window height, one day column takes the full window width, and the body becomes seven
 * columns wide. For example, a 400 px window gives a 2800 px body. Heights that depend on rendered
 * panels are set in a deferred command, after the browser has applied the new widths. The screen
 * field must be set before the first resize event.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Window;

public class TimesheetSmallScreen2ResizeHandler implements ResizeHandler {
  
  public TimesheetSmallScreen2 screen;
    
  @Override
  public void onResize(ResizeEvent event) {
    TimesheetSmallScreen2.getRootPanel(screen).setHeight(Window.getClientHeight() + "px");
    
    TimesheetSmallScreen2.setDayWidth(screen, Window.getClientWidth());
    TimesheetSmallScreen2.getBodyPanel(screen).setWidth(7 * TimesheetSmallScreen2.getDayWidth(screen) + "px");    
    
    // Defer execution 
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
    
      @Override
      public void execute() {
        TimesheetSmallScreen2.getBodyPanel(screen).setHeight((Window.getClientHeight() - TimesheetSmallScreen2.getHeaderPanel(screen).getOffsetHeight() - TimesheetSmallScreen2.getSwipePanel(screen).getOffsetHeight()) + "px");   
        // All seven day panels are resized to the new day width.
        for (int i = 0; i < 7; ++i)
          TimesheetSmallScreen2.getDayPanels(screen)[i].setWidth(TimesheetSmallScreen2.getDayWidth(screen) + "px");
      }
      
    });
    
    // This runs before the deferred command, re-sliding the strip to previousDate using the new
    // dayWidth.
    TimesheetSmallScreen2.navigateTo(screen, TimesheetSmallScreen2.getPreviousDate(screen));
  }
}
