/*
 * Swing panel that shows a start-date tracking component on the west side and, only in multi-day
 * mode, an end-date component on the east side. Both components are built from the class's
 * resource bundle and named after the parent plugin. In multi-day mode each component gets a
 * seven-day MultiDayTrackingDate. Each later call acts on the start component, and on the end
 * component only when one exists, because endComponent stays null in single-day mode.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.MultiDayTrackingDate;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class TimesheetDateControl extends JPanel {
  public static ResourceBundle resources = ExtResourceBundle.loadBundle("mywork.TimesheetDateControl");

  private TrackingDateComponent startComponent = null;
  private TrackingDateComponent endComponent = null;

  private boolean multiDay = false;

  public TimesheetDateControl(TimeBasedPlugin parent, boolean multiDay) {
    setLayout(new BorderLayout());

    this.multiDay = multiDay;

    // This is passed as the time-scale flag of the end component, so the end component never shows
    // a time scale; the start component follows the parent.
    boolean showOnlyHourAfterOvertime = false;

    int timeScaleOrientationAsWE = 0;
    // The fourth argument is true only in single-day mode.
    startComponent =
        new TrackingDateComponent(
            resources,
            "Start_",
            parent,
            !multiDay,
            parent.isTimeScaleVisible(),
            timeScaleOrientationAsWE);
    startComponent.applyNameSuffix(parent.getPluginName() + "StartDate");
    startComponent.setBundleKey("tbactionTimesheetStartDate");
    add(startComponent, BorderLayout.WEST);

    if (this.multiDay) {
      endComponent =
          new TrackingDateComponent(
              resources,
              "End_",
              parent,
              !multiDay,
              showOnlyHourAfterOvertime,
              timeScaleOrientationAsWE);
      endComponent.applyNameSuffix(parent.getPluginName() + "EndDate");
      endComponent.setBundleKey("tbactionTimesheetEndDate");
      startComponent.setTrackingDate(new MultiDayTrackingDate(7));
      endComponent.setTrackingDate(new MultiDayTrackingDate(7));
      add(endComponent, BorderLayout.EAST);
    }
  }

  /**
   * Both components get the same offset.
   */
  public void setOffset(int startOffset) {
    startComponent.setRange(startOffset);
    if (endComponent != null) {
      endComponent.setRange(startOffset);
    }
  }

  /**
   * Keeping the maximum size equal to the preferred size stops layouts from stretching the panel.
   */
  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  public TrackingDateComponent getStartComponent() {
    return startComponent;
  }

  /**
   * Returns null when the control was built for a single day.
   */
  public TrackingDateComponent getEndComponent() {
    return endComponent;
  }

  /**
   * Moves the start component to today. In multi-day mode the end date is set to seven days after
   * the start, so a start on a Monday gives an end on the following Monday. The shift is applied
   * to a new PlainDate built from the start date, not to the start date itself.
   */
  public void updateEndDate() {
    startComponent.setToday();
    if (endComponent != null) {
      PlainDate startDate = startComponent.getDate();
      PlainDate date = new PlainDate(startDate);
      date.addDays(7);
      endComponent.setDate(date);
    }
  }

  public void refreshDates() {
    startComponent.refreshTimeScale();
    if (endComponent != null) {
      endComponent.refreshTimeScale();
    }
  }

  public PlainDate getStartDate() {
    return startComponent.getDate();
  }
}
