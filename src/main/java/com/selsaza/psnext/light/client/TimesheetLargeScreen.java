/*
 * Shows a timesheet as three table pages on a sliding panel: the week before, the current period
 * in the middle and the week after, each paired with its own TimesheetDTO. loadPage fetches a page
 * through timesheet.service and lets only one request run at a time, so scheduled commands retry
 * until their load starts. A date change from the date widget or a swipe slides the panels one
 * page, then rotates the table, scroll panel and DTO references so the middle slot is again
 * centerTable with timesheetDto. The navigation bar saves, submits, adds tasks and logs out, and
 * nested dock panels cap the page width.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.RepeatingCommand;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchEvent;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.layout.client.Layout.AnimationCallback;
import com.google.gwt.layout.client.Layout.Layer;
import com.google.gwt.touch.client.Point;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.Window.Location;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DateBox.DefaultFormat;
import com.selsaza.psnext.light.shared.AddTaskDialogData;
import com.selsaza.psnext.light.shared.AddTaskFilterSet;
import com.selsaza.psnext.light.shared.TimesheetAssignmentDTO;
import com.selsaza.psnext.light.shared.TimesheetDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Acts as the screen and as its own touch handler; buildNavBar registers this object for touch
 * events on the outer panel, and those events drive the swipe between pages.
 */
public class TimesheetLargeScreen implements TimesheetScreen, TouchStartHandler, TouchMoveHandler, TouchEndHandler, TouchCancelHandler {

    /**
     * Backs centerTable, the page in the middle; the slide methods swap it with the other two DTOs
     * so it stays paired with whichever table is in the middle, and loadPage compares its
     * identity.
     */
    private TimesheetDTO timesheetDto = new TimesheetDTO();
    /**
     * Backs leftTable, which is loaded for currentDate minus 7 days; it rotates together with that
     * table.
     */
    private TimesheetDTO pendingDto = new TimesheetDTO();
    /**
     * Backs rightTable, which is loaded for currentDate plus 7 days; it rotates together with that
     * table.
     */
    private TimesheetDTO previousDto = new TimesheetDTO();

    /**
     * Start of the middle page's period; the date widget handler changes it in place with setTime,
     * and each scheduled load reads it when the load runs, not when it was queued.
     */
    private Date currentDate;
    /**
     * Number of day columns in headers, rows and totals; refreshDay sets 7, or the length of the
     * month when timesheet.retryCount is not zero.
     */
    private int numDays = 7;

    /**
     * innerPanel holds the navigation bar and the sliding tables; outerPanel wraps it with the
     * title and margins and keeps a reference to it for resizing.
     */
    private InnerDockLayoutPanel innerPanel = new InnerDockLayoutPanel(Unit.EM);
    private OuterDockLayoutPanel outerPanel = new OuterDockLayoutPanel(Unit.EM, innerPanel);

    private HorizontalPanel navBar = new HorizontalPanel();

    /**
     * True while a readTimesheet request is pending; loadPage refuses to start another until one
     * of its callbacks clears it.
     */
    private boolean loading;

    /**
     * The three scroll panels sit at left offsets of -100%, 0 and 100% of slidePanel, so at rest
     * only the middle one is visible.
     */
    private ScrollPanel leftScroll = new ScrollPanel();
    private ScrollPanel middleScroll = new ScrollPanel();
    private ScrollPanel rightScroll = new ScrollPanel();

    private ExtFlexTable leftTable = new ExtFlexTable();
    private ExtFlexTable centerTable = new ExtFlexTable();
    private ExtFlexTable rightTable = new ExtFlexTable();

    private LayoutPanel slidePanel = new LayoutPanel();

    private TimesheetDateWidget dateWidget;

    /**
     * Set from the start of a slide animation until the panel rotation finishes; queued loads and
     * showError wait while it is true.
     */
    private boolean sliding = false;

    /**
     * Where a one-finger drag started and the last point recorded during it; both are null when no
     * drag is in progress.
     */
    private Point touchStart = null;
    private Point touchLast = null;
    private int scrollLeft = 0;
    /**
     * Sampled at each touch start from isNativeScrolling(); when true the pages do not follow the
     * finger and a touch end does nothing.
     */
    private boolean nativeScrolling = false;
    private Image image = null;
    private int index = 0;

    /**
     * Shared by both date widget classes, whose build methods add it in front of the date box.
     */
    public static Label dateLabel = new Label(timesheet.constants.dateLabel());

    /**
     * Rebuilds the whole screen around the week of modifiedDate: queues the three page loads,
     * builds the navigation bar and header, then nests innerPanel in outerPanel and places the
     * three scroll panels side by side.
     */
    @Override
    public void refreshDay(final Date modifiedDate) {
        // The start is snapped to a week start here even when numDays below becomes a month
        // length.
        currentDate = DateUtils.getWeekStart(modifiedDate);

        // These commands run after this method returns, so they see numDays as set below. Each
        // reruns while loadPage returns false, that is while another load is pending, so the
        // middle, right and left pages are fetched one after another.
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(centerTable, timesheetDto, TimesheetLargeScreen.this.currentDate);
            }
        });
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(rightTable, previousDto, DateUtils.addDays(TimesheetLargeScreen.this.currentDate, 7));
            }
        });
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(leftTable, pendingDto, DateUtils.addDays(TimesheetLargeScreen.this.currentDate, -7));
            }
        });
        // With timesheet.retryCount at zero the grid has 7 days; otherwise it has as many days as
        // the day number of DateUtils.getMonthEnd(modifiedDate), for example 30 when that date is
        // the 30th.
        if (timesheet.retryCount == 0) {
            numDays = 7;
        } else {
            numDays = DateUtils.getMonthEnd(modifiedDate).getDate();
        }
        buildNavBar();
        buildHeader(centerTable, currentDate);

        innerPanel.setStyleName("mainTableWrapper");
        SimplePanel westPanel = new SimplePanel();
        SimplePanel eastPanel = new SimplePanel();
        SimplePanel southPanel = new SimplePanel();
        eastPanel.setStyleName("mainTableWrapper");
        // Thin 1 em borders on three sides of the sliding area; the navigation bar takes the north
        // side in buildNavBar.
        innerPanel.addWest(westPanel, 1);
        westPanel.setStyleName("mainTableWrapper");
        innerPanel.addEast(eastPanel, 1);
        southPanel.setStyleName("mainTableWrapper");
        innerPanel.addSouth(southPanel, 1);

        innerPanel.add(slidePanel);
        // 5 em margins; OuterDockLayoutPanel.addWest records this west child, which onResize later
        // widens on large windows.
        outerPanel.addWest(new SimplePanel(), 5);
        outerPanel.addEast(new SimplePanel(), 5);
        outerPanel.addSouth(new SimplePanel(), 5);
        outerPanel.add(innerPanel);

        slidePanel.setStyleName("mainTableWrapper");
        slidePanel.add(leftScroll);
        leftScroll.add(leftTable);
        // The left page starts one full width to the left and the right page one full width to the
        // right of the visible middle page.
        slidePanel.setWidgetLeftWidth(leftScroll, -100, Unit.PCT, 100, Unit.PCT);
        slidePanel.add(middleScroll);
        middleScroll.add(centerTable);
        slidePanel.setWidgetLeftWidth(middleScroll, 0, Unit.PCT, 100, Unit.PCT);
        slidePanel.add(rightScroll);
        rightScroll.add(rightTable);
        slidePanel.setWidgetLeftWidth(rightScroll, 100, Unit.PCT, 100, Unit.PCT);
        // forceLayout applies the positions at once without animation, so the side pages start off
        // screen.
        slidePanel.forceLayout();
    }

    public TimesheetLargeScreen() {
        loading = false;
    }

    /**
     * Rebuilds only the header of the middle table; because buildHeader removes all rows first,
     * the data rows are cleared too.
     */
    @Override
    public void refresh() {
        buildHeader(centerTable, currentDate);
    }

    /**
     * Column layout of header row 1: 0 name, 1 id, 2 notes, 3 a blank type column, then numDays
     * day columns from 4, then total, status, remaining effort and last update. With numDays 7 the
     * days are columns 4 to 10 and the last four are 11 to 14.
     */
    public void buildHeader(ExtFlexTable table, Date datePeriod) {
        GWT.log("buildPage " + datePeriod + " - " + numDays);

        // Removing all rows lets the same table be rebuilt for another period; rows written by
        // buildRows are lost as well.
        table.removeAllRows();
        table.addStyleName("mainTable");
        table.setBorderWidth(1);
        table.setCellSpacing(0);
        table.setCellPadding(1);
        // Row 0 gets the mainHeader style but no cells here; the column headings go into row 1.
        table.getRowFormatter().addStyleName(0, "mainHeader");
        table.setText(1, 0, timesheet.constants.headerName());
        table.getCellFormatter().setStyleName(1, 0, "headerName");

        table.setText(1, 1, timesheet.constants.headerId());
        table.getCellFormatter().setStyleName(1, 1, "headerId");
        table.setText(1, 2, timesheet.constants.headerNotes());
        table.getCellFormatter().setStyleName(1, 2, "headerNotes");
        table.setText(1, 3, "");
        table.getCellFormatter().setStyleName(1, 3, "headerType");

        Date day = (Date) datePeriod.clone();
        DateTimeFormat dayFormat = DateTimeFormat.getFormat("E");
        DateTimeFormat numberFormat = DateTimeFormat.getFormat("-d");

        // Each day label is the first letter of the day name in lower case followed by "-" and the
        // day of the month, so a Monday the 3rd in English gives "m-3"; day i goes into column 3 +
        // i.
        for (int i = 1; i <= numDays; i++) {
            table.setWidget(1, 3 + i,
                    new Label(dayFormat.format(day).substring(0, 1).toLowerCase() + numberFormat.format(day)));
            table.getCellFormatter().setStyleName(1, 3 + i, "headerEffort");
            day = DateUtils.addDays(day, 1);
        }
        // The trailing columns follow the last day column, so their positions move with numDays.
        table.setText(1, numDays + 4, timesheet.constants.headerTotal());
        table.setText(1, numDays + 5, timesheet.constants.headerStatus());
        table.getCellFormatter().setStyleName(1, numDays + 5, "headerStatus");
        table.setText(1, numDays + 6, timesheet.constants.headerRemainingEffort());
        table.getCellFormatter().addStyleName(1, numDays + 6, "headerRemainingEffort");
        table.setText(1, numDays + 7, timesheet.constants.headerLastUpdate());
        table.getCellFormatter().addStyleName(1, numDays + 7, "headerLastUpdate");
        table.getRowFormatter().addStyleName(1, "subHeader");
    }

    /**
     * Appends rows built from the in-memory timesheetDto to the middle table; no request is sent
     * here.
     */
    public void save() {
        buildRows(centerTable, timesheetDto, currentDate);
    }

    /**
     * Appends a heading row whenever the project or work package changes, one row per assignment
     * and then a total row, under a header that buildHeader has already written.
     * table.getLastActivity() is the period start that loadPage stored from the server result; the
     * daily totals are keyed by it.
     */
    public void buildRows(ExtFlexTable table, TimesheetDTO dto, Date datePeriod) {
        // Initialisation des lignes Total
        for (int i = 0; i < numDays; i++) {
            // Resets the shared static totals for each of the numDays days from the table's period
            // start to a formatted zero, so totals from an earlier build do not carry over.
            TimesheetScreen.effortByDate.put(DateUtils.addDays(table.getLastActivity(), i), timesheet.formatDouble(0.0));
        }

        // prj and wp hold the project and work package of the previous assignment; headings are
        // added only on a change, so they group correctly only when assignments arrive ordered by
        // project and package.
        String prj = "";
        String wp = "";

        for (TimesheetAssignmentDTO ratwr : dto.getTimesheetAssignments()) {
            if (!ratwr.getProjectId().equals(prj)) {
                prj = ratwr.getProjectId();
                // Clearing wp on a new project makes that project's first package get its heading
                // even when its id equals the previous project's last package.
                wp = "";
                ProjectLine projectLine = new ProjectLine(ratwr);
                projectLine.addRow(table, numDays);
            }

            if (!ratwr.getWorkPackageId().equals("")) {
                if (!ratwr.getWorkPackageId().equals(wp)) {
                    PackageLine packLine = new PackageLine(ratwr);
                    packLine.addRow(table, datePeriod, numDays);
                }
            }
            // Updated for every assignment, including those without a package, so an empty id
            // counts as a change: after package "A", then an assignment with no package, the next
            // "A" assignment gets its heading again.
            wp = ratwr.getWorkPackageId();

            GWT.log("taskLine: " + ratwr.getProjectName() + "/" + ratwr.getTaskName());
            TaskLineLarge taskLine = new TaskLineLarge(this, ratwr, dto.isReadOnly());
            taskLine.fillRow(table, datePeriod, table.getLastActivity(), numDays);
        }
        // getRowCount is one past the last row, so the total row is appended and its index kept as
        // the selected row, which refreshDayRow later writes to.
        table.setSelectedRow(table.getRowCount());
        // Cell 0 spans the four label columns, so cell i + 1 of this row sits under header column
        // i + 4; with numDays 7 the day totals are cells 1 to 7 and cell 8 spans the four trailing
        // columns.
        table.getFlexCellFormatter().setColSpan(table.getSelectedRow(), 0, 4);
        table.setText(table.getSelectedRow(), 0, timesheet.constants.totalLabel());
        for (int i = 0; i < numDays; i++) {
            table.setText(table.getSelectedRow(), i + 1,
                    TimesheetScreen.effortByDate.get(DateUtils.addDays(table.getLastActivity(), i)));
            table.getFlexCellFormatter().setStyleName(table.getSelectedRow(), i + 1, "totalEffort");
        }
        table.getFlexCellFormatter().setColSpan(table.getSelectedRow(), numDays + 1, 4);
        table.getRowFormatter().setStyleName(table.getSelectedRow(), "totalRow");

        // Adding rows changes the table size, so the outer width rules are applied again.
        outerPanel.onResize();
    }

    /**
     * Reloads all three pages around currentDate, middle first, and snaps the pages back to rest;
     * used for jumps too far to slide and after a submit.
     */
    private void scheduleWeekLoads() {
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(centerTable, timesheetDto, currentDate);
            }
        });
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(rightTable, previousDto, DateUtils.addDays(currentDate, 7));
            }
        });
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            public boolean execute() {
                return !loadPage(leftTable, pendingDto, DateUtils.addDays(currentDate, -7));
            }
        });
        resetSlide();
    }

    /**
     * Queues loads of only the two side pages around currentDate; like the other loads, each
     * retries until no other load is pending.
     */
    public void registerWeekCommands() {
        Scheduler.get().scheduleEntry(new RepeatingCommand() {

            @Override
            public boolean execute() {
                return !loadPage(rightTable, previousDto, DateUtils.addDays(currentDate, 7));
            }
        });
        Scheduler.get().scheduleEntry(new RepeatingCommand() {
            @Override
            public boolean execute() {
                return !loadPage(leftTable, pendingDto, DateUtils.addDays(currentDate, -7));
            }
        });
    }

    /**
     * Chooses between sliding and reloading from the distance between the old and new period
     * starts in milliseconds. Under one week nothing is loaded; from one week up to under two, the
     * pages slide one step and the page in the emptied side slot is reloaded; two weeks or more
     * reloads all three pages.
     */
    private void navigateWeeks(long fromTime, long toTime, final boolean adjacentLoads) {
        // 604,800,000 ms, small enough that the int product does not overflow before it is widened
        // to long.
        long weekTime = 60 * 60 * 1000 * 24 * 7;
        if (fromTime > toTime) { // Navigate backwards
            final long distance = fromTime - toTime;

            if (distance >= weekTime) {
                if (distance < 2 * weekTime) {

                    // Moving to an earlier date brings the left page, the week before, into the
                    // middle; after the rotation in slideToNext, leftTable names the cleared panel
                    // that the command below refills.
                    slideToNext();
                    // Queued now, but the sliding check keeps it waiting until the rotation is
                    // done, so it reads the rotated leftTable and pendingDto.
                    Scheduler.get().scheduleEntry(new RepeatingCommand() {
                        public boolean execute() {
                            // Take no action if sliding
                            if (sliding) {
                                return true;
                            }
                            // Load the new previous page into the left panel
                            return !loadPage(leftTable, pendingDto, DateUtils.addDays(currentDate, -7));
                        }
                    });

                    // Reloads the right page, which after the rotation holds the former middle
                    // table, only when adjacentLoads is set.
                    if (adjacentLoads) {
                        Scheduler.get().scheduleEntry(new RepeatingCommand() {
                            public boolean execute() {
                                // Take no action if sliding
                                if (sliding) {
                                    return true;
                                }
                                // Load the new next page into the right panel
                                return !loadPage(rightTable, previousDto, DateUtils.addDays(currentDate, 7));
                            }
                        });
                    }
                } else {
                    // Two weeks or more away none of the loaded pages fits, so all three are
                    // fetched for the new currentDate.
                    scheduleWeekLoads();
                }
            }
        }
        if (fromTime < toTime) { // Navigate forwards
            final long distance = toTime - fromTime;
            if (distance >= weekTime) {
                if (distance < 2 * weekTime) {
                    // Moving to a later date brings the right page into the middle; after the
                    // rotation in slideToPrevious, rightTable names the cleared panel that the
                    // command below refills.
                    slideToPrevious();
                    Scheduler.get().scheduleEntry(new RepeatingCommand() {
                        public boolean execute() {
                            // Take no action if sliding
                            if (sliding) {
                                return true;
                            }
                            // Load the new next page into the right panel
                            return !loadPage(rightTable, previousDto, DateUtils.addDays(currentDate, 7));
                        }
                    });

                    if (adjacentLoads) {
                        Scheduler.get().scheduleEntry(new RepeatingCommand() {
                            public boolean execute() {
                                // Take no action if sliding
                                if (sliding) {
                                    return true;
                                }
                                // Load the new previous page into the left
                                // panel
                                return !loadPage(leftTable, pendingDto, DateUtils.addDays(currentDate, -7));
                            }
                        });
                    }
                } else {
                    scheduleWeekLoads();
                }
            }
        }
    }

    /**
     * Adds the title strip to outerPanel and the button bar to innerPanel, wires the four buttons,
     * the date widget and a history handler, and registers this screen for touch events. Heights
     * are plain numbers in em because both dock panels use Unit.EM.
     */
    private void buildNavBar() {
        final int brandHeight = 6;
        final int navBarHeight = 4;
        final int navBtnHeight = 4;
        final String buttonStyle = "spacing";

        HorizontalPanel navTitle = new HorizontalPanel();
        navTitle.setHeight(brandHeight + "em");
        SimplePanel spacer = new SimplePanel();
        spacer.setWidth("5em");
        // The spacer is handed to outerPanel, whose onResize widens it to match the west margin so
        // the title lines up with the table.
        outerPanel.setSpacer(spacer);
        navTitle.add(spacer);

        navTitle.setVerticalAlignment(HasAlignment.ALIGN_BOTTOM);
        navTitle.add(new HTML("<h1>" + timesheet.constants.title() + "</h1>"));
        outerPanel.addNorth(navTitle, brandHeight);

        navBar.setHeight(navBarHeight + "em");
        // Clearing lets the same navBar be filled again when the screen is rebuilt.
        navBar.clear();
        navBar.setVerticalAlignment(HasAlignment.ALIGN_MIDDLE);

        HorizontalPanel navLeft = new HorizontalPanel();
        navLeft.setHeight(navBtnHeight + "em");
        navLeft.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

        HorizontalPanel navRight = new HorizontalPanel();
        navRight.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        navRight.setHeight(navBtnHeight + "em");

        saveButton.setText(timesheet.constants.save());
        saveButton.addImage(timesheet.images.getSaveImage());
        saveButton.addStyleName(buttonStyle);
        saveButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Saves the middle page and reloads it; false keeps the session open after the
                // save.
                saveAndLoad(centerTable, timesheetDto, false);
            }
        });
        navLeft.add(saveButton);
        submitButton.addStyleName(buttonStyle);
        submitButton.setText(timesheet.constants.submit());
        submitButton.addImage(timesheet.images.getSubmitTimesheetImage());
        submitButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // false is passed to submitTimesheet as check, so a success that returns rules
                // opens TimeRuleDialog.
                submit(false);
            }
        });
        navLeft.add(submitButton);
        cancelButton.addStyleName(buttonStyle);
        cancelButton.setText(timesheet.constants.addTask());
        cancelButton.addImage(timesheet.images.getPlusSignImage());
        // Opens the add-task dialog; GWT.runAsync lets the AddTaskDialog code be fetched on first
        // use, and a failed fetch shows ErrorDialog.
        cancelButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                GWT.runAsync(AddTaskDialog.class, new RunAsyncCallback() {

                    public void onSuccess() {
                        openAddTaskDialog();
                    }

                    public void onFailure(Throwable reason) {
                        ErrorDialog popup = new ErrorDialog(reason);
                        popup.show();
                    }
                });
            }
        });
        navLeft.add(cancelButton);

        // GWT.create lets deferred-binding rules in the module substitute another
        // TimesheetDateWidget implementation for TimesheetDateWidgetImpl.
        dateWidget = GWT.create(TimesheetDateWidgetImpl.class);
        // Receives the new period start from the widget, compares it with currentDate to choose
        // between slide and reload, and first offers to save when timesheet.loaded is set.
        dateWidget.addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<java.util.Date> event) {
                long fromTime = currentDate.getTime();

                long toTime = event.getValue().getTime();
                int newOffset = event.getValue().getTimezoneOffset();
                int currentOffset = currentDate.getTimezoneOffset();

                /*
                 * Correct for a timezone offset change between the two dates
                 */
                if (newOffset != currentOffset) {
                    // Offsets are in minutes; shifting fromTime by their difference makes the
                    // distance between two local midnights a whole number of days. Example: from
                    // an offset of -120 to -60, fromTime grows by 3,600,000 ms, so a span of seven
                    // days and one hour counts as exactly one week.
                    fromTime = fromTime - currentOffset * 60 * 1000 + (newOffset * 60 * 1000);
                }

                // currentDate is changed in place before navigating, so every command queued below
                // reads the new start.
                currentDate.setTime(toTime);

                toTime = currentDate.getTime();

                if (timesheet.loaded) {
                    boolean adjacentLoads = true;
                    if (Window.confirm(timesheet.constants.saveChangesConfirm())) {
                        saveAndLoad(centerTable, timesheetDto, false);
                        /*
                         * The saveAndLoad function called above reloads the
                         * page, so the extra adjacent load is skipped here.
                         */
                        adjacentLoads = false;
                    } else {
                        timesheet.loaded = false;
                    }
                    navigateWeeks(fromTime, toTime, adjacentLoads);

                } else {
                    navigateWeeks(fromTime, toTime, false);
                }
                // The date widget disabled itself when its value changed; when nothing is pending
                // and the move is under a week, navigateWeeks loads nothing, so the controls are
                // re-enabled here instead of by a load callback.
                if (!timesheet.loaded && Math.abs(toTime - fromTime) < 60L * 60 * 1000 * 24 * 7) {
                    enableControls();
                }
            }
        });
        dateWidget.build();

        navLeft.add(dateWidget);
        // setDate does not fire a change, so this does not start a navigation.
        dateWidget.setDate(currentDate);

        navLeft.addStyleName("navLeft");
        resetButton.addStyleName(buttonStyle);
        resetButton.setText(timesheet.constants.logout());
        resetButton.addImage(timesheet.images.getExitImage());
        resetButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                logout();
            }
        });
        navRight.add(resetButton);

        navRight.addStyleName("navRight");
        navBar.add(navLeft);
        navBar.add(navRight);
        navBar.setStyleName("navBar");
        innerPanel.addNorth(navBar, navBarHeight);

        History.addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                // Compared with equals; any history change to another token logs out.
                if (!event.getValue().equals(timesheet.defaultMode)) {
                    logout();
                }

            }
        });
        // Each createWidget call returns outerPanel's widget, so the four touch event types reach
        // this screen from anywhere inside the outer panel.
        createWidget().addDomHandler(this, TouchStartEvent.getType());
        createWidget().addDomHandler(this, TouchMoveEvent.getType());
        createWidget().addDomHandler(this, TouchEndEvent.getType());
        createWidget().addDomHandler(this, TouchCancelEvent.getType());
    }

    /**
     * Save needs an editable middle page and timesheet.loaded set; submit and add task need only
     * an editable page; logout and the date widget are enabled in every case. A null timesheetDto
     * counts as editable.
     */
    public void enableControls() {
        boolean editable = (timesheetDto == null) ? true : !timesheetDto.isReadOnly();
        saveButton.setEnabled(editable && timesheet.loaded);
        submitButton.setEnabled(editable);
        cancelButton.setEnabled(editable);
        resetButton.setEnabled(true);
        dateWidget.setEnabled(true);
    }

    /**
     * Disables every control, including logout and the date widget, while save, submit or logout
     * requests are pending.
     */
    public void disableControls() {
        saveButton.setEnabled(false);
        submitButton.setEnabled(false);
        cancelButton.setEnabled(false);
        resetButton.setEnabled(false);
        dateWidget.setEnabled(false);
    }

    /**
     * Starts one readTimesheet request and returns true, or returns false at once while another
     * load is pending; queued commands return !loadPage(...) so they run again until their load
     * starts. The header is drawn now and the rows only when the result arrives.
     */
    public boolean loadPage(final ExtFlexTable table, final TimesheetDTO dtoToLoad, final Date date) {
        GWT.log("alreadyLoading = " + loading);
        if (!loading) {
            // Only one page is loaded from the server at a time
            loading = true;
            GWT.log("loadPage "
                    + DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_FULL).format(date) + " value = "
                    + date.getTime() + " - Number of days = " + numDays);
            buildHeader(table, date);
            String startDate = timesheet.dateKeyFormat.format(date);
            // The end key is 7 days and one hour after date: 604,800,000 plus 3,600,000 ms; the
            // int product 604,800,000 fits without overflow.
            Date endAsDate = new Date(date.getTime() + 3600000 + (7 * 24 * 3600 * 1000));
            String endDate = timesheet.dateKeyFormat.format(endAsDate);

            AsyncCallback<TimesheetDTO> callback = new AsyncCallback<TimesheetDTO>() {
                @Override
                public void onSuccess(final TimesheetDTO result) {
                    // The preview handler from the earlier content is removed first; it is
                    // registered again below only for read-only data.
                    table.unregisterPreviewHandler();
                    loading = false;

                    // Identity check: only a load into the middle DTO clears timesheet.loaded;
                    // side page loads leave it as it was.
                    if (dtoToLoad == timesheetDto) {
                        timesheet.loaded = false;
                    }

                    Date reportedDate = result.getPeriodStart();
                    // dtoToLoad stays the same object, so the field that pairs it with table still
                    // refers to the loaded data.
                    dtoToLoad.shallowCopyFrom(result);
                    // The server's period start is stored on the table; buildRows keys the daily
                    // totals from it, while the row layout uses the requested date.
                    table.setLastActivity(reportedDate);
                    enableControls();
                    if (dtoToLoad.isReadOnly()) {
                        table.registerPreviewHandler();
                    }
                    table.setLastError(null);
                    buildRows(table, dtoToLoad, date);
                }

                @Override
                public void onFailure(final Throwable reason) {
                    // Clearing loading lets queued loads proceed; the error stays on the table and
                    // is shown by showError only when it is the middle table, or by a slide that
                    // later brings this table to the middle.
                    loading = false;

                    enableControls();
                    table.setLastError(reason);
                    showError();
                }

            };
            timesheet.service.readTimesheet(startDate, endDate, timesheet.labelFour, timesheet.labelFive,
                    TaskLineLarge.getFavoriteTaskIds(), callback);
            return true;
        }
        return false;
    }

    /**
     * Waits while sliding, because the slide completion shows the new middle table's error itself;
     * the error is cleared once shown so each one appears once.
     */
    private void showError() {
        if (sliding) {
            return;
        }

        if (centerTable.getLastError() != null) {
            outerPanel.onResize();
            new ErrorDialog(centerTable.getLastError()).show();
            centerTable.setLastError(null);
        }
    }

    /**
     * Sends dto to saveTimesheet with a wait cursor and controls disabled. On success it clears
     * timesheet.loaded, then logs out or queues a reload of the same table and DTO for
     * currentDate; on failure it re-enables controls, queues a reload and shows the error.
     */
    private void saveAndLoad(final ExtFlexTable table, final TimesheetDTO dto, final boolean logoutAfter) {
        disableControls();
        RootPanel.get().addStyleName("waitCursor");
        AsyncCallback<Void> callback = new AsyncCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                timesheet.loaded = false;
                if (logoutAfter) {
                    // logout now sees timesheet.loaded false, so it goes straight to the logout
                    // request instead of asking to save again.
                    logout();
                } else {
                    Scheduler.get().scheduleEntry(new RepeatingCommand() {
                        @Override
                        public boolean execute() {
                            return !loadPage(table, dto, currentDate);
                        }
                    });
                }
                RootPanel.get().removeStyleName("waitCursor");
            }

            @Override
            public void onFailure(Throwable caught) {
                RootPanel.get().removeStyleName("waitCursor");
                enableControls();
                Scheduler.get().scheduleEntry(new RepeatingCommand() {
                    @Override
                    public boolean execute() {
                        // Reloads the DTO's own period start rather than currentDate.
                        return !loadPage(table, dto, dto.getPeriodStart());
                    }
                });
                ErrorDialog popup = new ErrorDialog(caught);
                popup.show();
            }
        };

        timesheet.service.saveTimesheet(dto, timesheet.labelFour, callback);
    }

    /**
     * Submits the middle page's DTO together with check and timesheet.loaded. With check true or a
     * null rule list all three pages are reloaded and their callbacks re-enable the controls;
     * otherwise TimeRuleDialog opens with this screen and the controls are re-enabled at once, so
     * with check false even an empty list opens the dialog.
     */
    public void submit(final boolean check) {
        disableControls();
        RootPanel.get().addStyleName("waitCursor");
        AsyncCallback<ArrayList<String>> callback = new AsyncCallback<ArrayList<String>>() {

            @Override
            public void onSuccess(ArrayList<String> nonCompliantRules) {
                RootPanel.get().removeStyleName("waitCursor");
                if (check || nonCompliantRules == null) {
                    scheduleWeekLoads();
                } else {
                    TimeRuleDialog timeRuleDialog = new TimeRuleDialog(nonCompliantRules, TimesheetLargeScreen.this);
                    timeRuleDialog.show();
                    enableControls();
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                RootPanel.get().removeStyleName("waitCursor");
                enableControls();
                ErrorDialog popup = new ErrorDialog(caught);
                popup.show();
            }
        };
        timesheet.service.submitTimesheet(timesheetDto, timesheet.labelFour, check, timesheet.loaded,
                callback);
    }

    /**
     * Sets only the project filter id, to -50, leaving the rest of the filter set as constructed.
     */
    private AddTaskFilterSet createAddTaskFilter() {
        AddTaskFilterSet filterSet = new AddTaskFilterSet();
        filterSet.setProjFiltID(-50);
        return filterSet;
    }

    /**
     * Fetches the add-task data for the middle page's resource and period, then opens
     * AddTaskDialog with the current assignments, that period and the fetched data.
     */
    private void openAddTaskDialog() {
        RootPanel.get().addStyleName("waitCursor");

        AddTaskFilterSet filterSet = createAddTaskFilter();

        AsyncCallback<AddTaskDialogData> callback = new AsyncCallback<AddTaskDialogData>() {

            @Override
            public void onSuccess(AddTaskDialogData result) {
                RootPanel.get().removeStyleName("waitCursor");

                AddTaskDialog theDialog = new AddTaskDialog(timesheetDto.getTimesheetAssignments(),
                        timesheetDto.getPeriodStart(), timesheetDto.getPeriodEnd(), timesheetDto.getResourceIid(),
                        result);
                theDialog.show();
            }

            @Override
            public void onFailure(Throwable caught) {
                RootPanel.get().removeStyleName("waitCursor");
                ErrorDialog popup = new ErrorDialog(caught);
                popup.show();
            }
        };
        timesheet.service.getAddTaskProjects(timesheet.labelFour, timesheetDto.getResourceIid(),
                timesheetDto.getPeriodStart(), timesheetDto.getPeriodEnd(), filterSet, callback);
    }

    /**
     * If timesheet.loaded is set and the user confirms, saves and lets the save callback log out;
     * otherwise calls the service logout and, on success, replaces the page location with
     * timesheet.currentValue.
     */
    private void logout() {
        disableControls();
        if (timesheet.loaded && Window.confirm(timesheet.constants.saveChangesConfirm())) {
            saveAndLoad(centerTable, timesheetDto, true);
        } else {
            RootPanel.get().addStyleName("waitCursor");
            AsyncCallback<Void> callback = new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    RootPanel.get().removeStyleName("waitCursor");
                    Location.replace(timesheet.currentValue);
                }

                @Override
                public void onFailure(Throwable caught) {
                    RootPanel.get().removeStyleName("waitCursor");
                    ErrorDialog popup = new ErrorDialog(caught);
                    popup.show();
                }
            };
            timesheet.service.logout(timesheet.labelFour, callback);
        }
    }

    /**
     * Recomputes the middle page's total for one day by summing every assignment's actual effort
     * for currentDay whose text parses as a number; missing or unparsable values are skipped. The
     * sum goes into cell i + 1 of the total row, which the colspan of 4 on cell 0 places under day
     * column i + 4; i = 2 writes cell 3, under the third day.
     */
    @Override
    public void refreshDayRow(Date currentDay, int i) {
        // Recalcul des totaux
        TimesheetScreen.effortByDate.put(currentDay, timesheet.formatDouble(0.0));
        for (TimesheetAssignmentDTO ratwr : timesheetDto.getTimesheetAssignments()) {
            String valeurEffort = ratwr.getActualEffort().get(currentDay);
            if (valeurEffort != null) {
                if (timesheet.parseNumber(valeurEffort) != null) {
                    double total = timesheet.parseNumber(TimesheetScreen.effortByDate.get(currentDay))
                            + timesheet.parseNumber(valeurEffort);
                    TimesheetScreen.effortByDate.put(currentDay, timesheet.formatDouble(total));
                }
            }
        }
        centerTable.setText(centerTable.getSelectedRow(), i + 4 - 3, TimesheetScreen.effortByDate.get(currentDay));

    }

    /**
     * Returns the outer dock panel, the root of this screen's widget tree.
     */
    @Override
    public Widget createWidget() {
        return this.outerPanel.asWidget();
    }

    /**
     * Returns the only touch when exactly one finger is down and null otherwise; callers treat
     * null as the end of a drag.
     */
    public Touch currentTouch(TouchEvent<?> e) {
        JsArray<Touch> touches = e.getTouches();
        return (touches.length() == 1 ? touches.get(0) : null);
    }

    @Override
    public void onTouchMove(TouchMoveEvent event) {
        if (event.getTouches().length() > 1) { // > 1 touch - scaling
            touchStart = null;
            touchLast = null;
            if (!nativeScrolling) {
                // With more than one finger the drag is dropped and, unless scrolling is native,
                // the pages animate back to rest.
                slidePanel.setWidgetLeftWidth(leftScroll, -100, Unit.PCT, 100, Unit.PCT);
                slidePanel.setWidgetLeftWidth(middleScroll, 0, Unit.PCT, 100, Unit.PCT);
                slidePanel.setWidgetLeftWidth(rightScroll, 100, Unit.PCT, 100, Unit.PCT);
                slidePanel.animate(500);
            }
            return;
        }
        if (!nativeScrolling) {
            // Preventing the default stops the browser from scrolling while the pages follow the
            // finger.
            event.preventDefault();
            event.stopPropagation();
        }

        Touch lastTouch = currentTouch(event);
        if (lastTouch == null || touchStart == null) {
            touchLast = null;
            touchStart = null;
            return;
        }
        // Moves of 10 pixels or less across since the last recorded point are ignored, which
        // limits how often the layout is animated.
        if (touchLast != null && !(Math.abs(lastTouch.getClientX() - touchLast.getX()) > 10)) {
            return;
        }
        touchLast = new Point(lastTouch.getClientX(), lastTouch.getClientY());
        // Offset in percent of window width: starting at x = 100 and now at x = 400 in a 1000 px
        // window gives 30, moving the pages to -70%, 30% and 130%, each 98% wide.
        double delta = (lastTouch.getClientX() - touchStart.getX()) / (Window.getClientWidth()) * 100;
        if (!nativeScrolling) {
            slidePanel.setWidgetLeftWidth(leftScroll, -100 + delta, Unit.PCT, 98, Unit.PCT);
            slidePanel.setWidgetLeftWidth(middleScroll, delta, Unit.PCT, 98, Unit.PCT);
            slidePanel.setWidgetLeftWidth(rightScroll, 100 + delta, Unit.PCT, 98, Unit.PCT);
            slidePanel.animate(10);
        }

    }

    /**
     * Drops any drag and, unless scrolling is native, animates the pages back to rest.
     */
    @Override
    public void onTouchCancel(TouchCancelEvent event) {
        touchStart = null;
        touchLast = null;
        if (!nativeScrolling) {
            slidePanel.setWidgetLeftWidth(leftScroll, -100, Unit.PCT, 100, Unit.PCT);
            slidePanel.setWidgetLeftWidth(middleScroll, 0, Unit.PCT, 100, Unit.PCT);
            slidePanel.setWidgetLeftWidth(rightScroll, 100, Unit.PCT, 100, Unit.PCT);
            slidePanel.animate(500);
        }

    }

    /**
     * Measures from the last point recorded by onTouchMove. The drag must exceed a quarter of the
     * window width: in a 1000 px window the limit is 250, so a 300 px drag left calls setNext and
     * a 300 px drag right calls setPrevious, after which the date widget fires its change and the
     * page slides. Shorter drags snap back.
     */
    @Override
    public void onTouchEnd(TouchEndEvent event) {
        if (touchStart == null || touchLast == null) {
            return;
        }
        if (nativeScrolling) {
            return;
        }
        event.preventDefault();
        event.stopPropagation();
        double delta = touchLast.getX() - touchStart.getX();
        int limit = Window.getClientWidth() / 4;
        if (delta < -limit) {
            touchStart = null;
            touchLast = null;
            dateWidget.setNext();
        } else if (delta > limit) {
            touchStart = null;
            touchLast = null;
            dateWidget.setPrevious();
        } else {
            resetSlide();
        }
    }

    /**
     * Animates the three pages back to -100%, 0 and 100% at full width, undoing a drag offset and
     * the 98% widths.
     */
    private void resetSlide() {
        slidePanel.setWidgetLeftWidth(leftScroll, -100, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(middleScroll, 0, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(rightScroll, 100, Unit.PCT, 100, Unit.PCT);
        slidePanel.animate(500);
    }

    /**
     * Animates the right page into the middle. When the animation ends, the fields rotate: left
     * becomes the old middle, middle the old right, and right the old left, whose table is cleared
     * for the next load. Pages showing weeks 1, 2 and 3 end up showing 2, 3 and an empty page
     * awaiting week 4.
     */
    private void slideToPrevious() {
        slidePanel.setWidgetLeftWidth(leftScroll, -200, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(middleScroll, -100, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(rightScroll, 0, Unit.PCT, 100, Unit.PCT);
        sliding = true;
        slidePanel.animate(500, new AnimationCallback() {
            @Override
            public void onAnimationComplete() {
                // The old left panel jumps from -200% to 100% only after the animation, without
                // animating, so the jump across the screen is not seen.
                slidePanel.setWidgetLeftWidth(leftScroll, 100, Unit.PCT, 100, Unit.PCT);
                slidePanel.forceLayout();

                ExtFlexTable newRightTable = leftTable;
                ScrollPanel newRightScroll = leftScroll;
                TimesheetDTO newPrevious = pendingDto;

                /*
                 * Rotate the panels: the old left one becomes the new right
                 * one.
                 */

                leftTable = centerTable;
                leftScroll = middleScroll;
                pendingDto = timesheetDto;

                centerTable = rightTable;
                middleScroll = rightScroll;
                timesheetDto = previousDto;

                rightTable = newRightTable;
                rightScroll = newRightScroll;
                previousDto = newPrevious;
                rightTable.clear();
                // Clearing sliding lets the waiting load commands run against the rotated fields;
                // an error stored on the new middle table while it was a side page is shown now.
                sliding = false;
                if (centerTable.getLastError() != null) {
                    new ErrorDialog(centerTable.getLastError()).show();
                    centerTable.setLastError(null);
                }

            }

            @Override
            public void onLayout(Layer layer, double progress) {
                // Nothing to do.
            }
        });
    }

    /**
     * Animates the left page into the middle, then rotates the other way: right becomes the old
     * middle, middle the old left, and left the old right, whose table is cleared for the next
     * load.
     */
    private void slideToNext() {
        slidePanel.setWidgetLeftWidth(rightScroll, 200, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(middleScroll, 100, Unit.PCT, 100, Unit.PCT);
        slidePanel.setWidgetLeftWidth(leftScroll, 0, Unit.PCT, 100, Unit.PCT);
        sliding = true;
        slidePanel.animate(500, new AnimationCallback() {
            @Override
            public void onAnimationComplete() {
                // The old right panel jumps from 200% to -100% only after the animation, so the
                // jump is not seen.
                slidePanel.setWidgetLeftWidth(rightScroll, -100, Unit.PCT, 100, Unit.PCT);
                slidePanel.forceLayout();

                ExtFlexTable newLeftTable = rightTable;
                ScrollPanel newLeftScroll = rightScroll;
                TimesheetDTO newPending = previousDto;
                rightTable = centerTable;
                rightScroll = middleScroll;
                previousDto = timesheetDto;
                centerTable = leftTable;
                middleScroll = leftScroll;
                timesheetDto = pendingDto;
                leftTable = newLeftTable;
                leftScroll = newLeftScroll;
                pendingDto = newPending;
                leftTable.clear();
                sliding = false;
                if (centerTable.getLastError() != null) {
                    new ErrorDialog(centerTable.getLastError()).show();
                    centerTable.setLastError(null);
                }
            }

            @Override
            public void onLayout(Layer layer, double progress) {
                // Nothing to do.
            }
        });
    }

    public native boolean isNativeScrolling() /*-{
		return $wnd.spScroll != undefined && $wnd.spScroll;
    }-*/;

    /**
     * Begins a drag only with exactly one finger, recording its position and sampling the native
     * scrolling flag.
     */
    @Override
    public void onTouchStart(TouchStartEvent event) {
        Touch lastTouch = currentTouch(event);
        // Only a single touch starts a drag; with several touches currentTouch returns null.
        if (lastTouch == null) {
            touchStart = null;
            touchLast = null;
            return;
        }
        touchStart = new Point(lastTouch.getClientX(), lastTouch.getClientY());
        touchLast = null;
        scrollLeft = Window.getScrollLeft();
        // isNativeScrolling() reads a page-level flag. When it is set, panning is left to the
        // browser and the panels do not follow the finger.
        nativeScrolling = isNativeScrolling();

        /*
         * Stop scrolling by touch on the table only if read-only
         */

        if (!nativeScrolling && timesheetDto.isReadOnly()) {
            // DOM.isOrHasChild limits this to touches that start inside the middle table.
            NativeEvent ev = event.getNativeEvent();
            Element elt = (Element) ev.getEventTarget().cast();
            if (DOM.isOrHasChild(centerTable.getElement(), elt)) {
                event.preventDefault();
                event.stopPropagation();
            }
        }
    }

    /**
     * After the normal resize, caps the centre area at 980 px: if it is wider, the whole panel
     * shrinks by the excess. A 1200 px panel with a 1100 px centre is set to 1080 px.
     */
    public static class InnerDockLayoutPanel extends DockLayoutPanel {
        public InnerDockLayoutPanel(Unit unit) {
            super(unit);
        }

        @Override
        public void onResize() {
            super.onResize();
            int delta = getCenter().getElement().getClientWidth() - 980;
            if (delta > 0) {
                setWidth((getElement().getClientWidth() - delta) + "px");
            }
        }
    }

    /**
     * Tracks its west child and the title spacer so that, on a wide window, it can widen the west
     * margin and keep the title aligned with innerPanel.
     */
    public static class OuterDockLayoutPanel extends DockLayoutPanel {
        public InnerDockLayoutPanel innerPanel;
        public Widget westWidget;
        public Widget spacerWidget;

        public OuterDockLayoutPanel(Unit unit, InnerDockLayoutPanel innerPanel) {
            super(unit);
            this.innerPanel = innerPanel;
        }

        public void setSpacer(Widget widget) {
            this.spacerWidget = widget;
        }

        @Override
        public void onResize() {
            super.onResize();
            Window.getClientWidth();
            // Below 1167 px the inner panel fills the width; above it the west margin grows to
            // half the spare width; at exactly 1167 nothing changes.
            int delta = getOffsetWidth() - 1167;

            if (delta < 0) {
                innerPanel.setWidth("100%");
            }
            if (delta > 0) {
                // Set the width of the west panel and set the spacer
                // accordingly, with 5 being the original size of the west panel
                int westWidth = (getOffsetWidth() - innerPanel.getOffsetWidth()) / 2;
                double mult = (double) westWidth / (double) westWidget.getOffsetWidth();
                // LayoutData is DockLayoutPanel's per-child layout record; size is the child's
                // size in the panel's unit, em here.
                double ldSize = ((LayoutData) westWidget.getLayoutData()).size;

                this.setWidgetSize(westWidget, mult * ldSize);
                spacerWidget.setWidth(westWidth + "px");
            }
        }

        /**
         * Records the latest west child for onResize, so addWest must have been called before the
         * window grows past 1167 px.
         */
        @Override
        public void addWest(Widget child, double size) {
            super.addWest(child, size);
            westWidget = child;
        }
    }

    /**
     * Passes onResize on to every child that implements RequiresResize, which a plain
     * VerticalPanel does not do.
     */
    public static class MyVerticalPanel extends VerticalPanel implements RequiresResize, ProvidesResize {
        @Override
        public void onResize() {
            Iterator<Widget> children = this.iterator();
            while (children.hasNext()) {
                Widget nextChild = children.next();
                if (nextChild instanceof RequiresResize) {
                    ((RequiresResize) nextChild).onResize();
                }
            }
        }
    }

    /**
     * Contract the screen uses for date selection: build runs before the other methods, value
     * change events carry the new period start, and setPrevious and setNext are what a swipe
     * calls.
     */
    public static interface TimesheetDateWidget extends HasValueChangeHandlers<Date>, IsWidget {
        public void build();

        public void setDate(Date date);

        public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler);

        public void setEnabled(boolean enabled);

        public void setPrevious();

        public void setNext();
    }

    /**
     * A text box of type "date", whose value browsers keep in yyyy-MM-dd form, matching isoFormat;
     * entering a date or leaving the box calls onDateEntered.
     */
    public static class TimesheetDateWidgetHTML5 extends Composite implements TimesheetDateWidget {
        public TextBox dateBox;
        private static final DateTimeFormat isoFormat = DateTimeFormat.getFormat("yyyy-MM-dd");

        public void build() {
            HorizontalPanel h = new HorizontalPanel();

            h.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            h.addStyleName("iOStsDateWidget");
            dateLabel.addStyleName("tsDateWidgetLabel");
            dateLabel.addStyleName("spacing");
            h.add(dateLabel);

            dateBox = new TextBox();
            // Setting the type attribute turns the plain text box into the browser's native date
            // input.
            dateBox.getElement().setAttribute("type", "date");
            dateBox.addStyleName("iOStsDateBox");
            h.add(dateBox);

            dateBox.addValueChangeHandler(new ValueChangeHandler<String>() {

                @Override
                public void onValueChange(ValueChangeEvent<String> event) {
                    onDateEntered(event.getValue());
                }
            });
            dateBox.addBlurHandler(new BlurHandler() {

                @Override
                public void onBlur(BlurEvent event) {
                    onDateEntered(dateBox.getValue());

                }
            });
            initWidget(h);
        }

        /**
         * Writes without firing, so the screen's handler is not called.
         */
        public void setDate(Date date) {
            dateBox.setValue(isoFormat.format(date), false);
        }

        @Override
        public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
            return addHandler(handler, ValueChangeEvent.getType());
        }

        public void fireDateChange(Date gotoDate) {
            ValueChangeEvent.fire(this, gotoDate);
        }

        /**
         * Snaps the entered date to the start of its week, or of its month when
         * timesheet.retryCount is not zero, checks its range, shows the snapped date without
         * firing and then fires it to the screen.
         */
        public void onDateEntered(String date) {
            Date gotoDate = isoFormat.parse(date);
            if (timesheet.retryCount == 0) {
                gotoDate = DateUtils.getWeekStart(gotoDate);
            } else {
                gotoDate = DateUtils.getMonthStart(gotoDate);
            }

            // Dates before the epoch or after the bound 4102387200000 ms are rejected; the box
            // falls back to the start of the current week without firing, so no navigation takes
            // place.
            if (gotoDate.before(new Date(0)) || gotoDate.after(new Date(4102387200000L))) {
                Window.alert(timesheet.constants.invalidDate());
                dateBox.setValue(isoFormat.format(DateUtils.getWeekStart(new Date())), false);
            } else {
                dateBox.setValue(isoFormat.format(gotoDate), false);
                fireDateChange(gotoDate);
            }
        }

        /**
         * Steps back 7 days, or one month when retryCount is not zero, and fires the box's change,
         * which reaches onDateEntered and then the screen.
         */
        @Override
        public void setPrevious() {
            Date current = null;
            try {
                // An unparseable value leaves current null, and then no navigation takes place.
                current = isoFormat.parse(dateBox.getValue());
            } catch (IllegalArgumentException e) {
                // Ignore
            }
            if (current == null) {
                return;
            }
            if (timesheet.retryCount == 0) {
                dateBox.setValue(isoFormat.format(DateUtils.addDays(current, -7)), true);
            } else {
                dateBox.setValue(isoFormat.format(DateUtils.addMonths(current, -1)), true);
            }
        }

        /**
         * Steps forward 7 days, or one month when retryCount is not zero, and fires the change
         * through onDateEntered to the screen.
         */
        @Override
        public void setNext() {
            Date current = null;
            try {
                current = isoFormat.parse(dateBox.getValue());
            } catch (IllegalArgumentException e) {
                // Ignore
            }
            if (current == null) {
                return;
            }
            if (timesheet.retryCount == 0) {
                dateBox.setValue(isoFormat.format(DateUtils.addDays(current, 7)), true);
            } else {
                dateBox.setValue(isoFormat.format(DateUtils.addMonths(current, 1)), true);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            dateBox.setEnabled(enabled);
        }
    }

    /**
     * A DateBox between previous and next arrow images. Images have no enabled state, so disabling
     * removes their click handlers and enabling adds them back, with handlersAttached keeping each
     * registered at most once.
     */
    public static class TimesheetDateWidgetImpl extends Composite implements TimesheetDateWidget {
        private DateBox dateBox;
        private HandlerRegistration prevRegister;
        private HandlerRegistration nextRegister;
        private ClickHandler prevHandler;
        private ClickHandler nextHandler;
        private Image prevImage;
        private Image nextImage;
        private boolean handlersAttached;

        public void build() {
            HorizontalPanel h = new HorizontalPanel();

            h.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            h.addStyleName("tsDateWidget");
            dateLabel.addStyleName("tsDateWidgetLabel");
            dateLabel.addStyleName("spacing");
            h.add(dateLabel);

            dateBox = new DateBox();

            prevImage = new Image(timesheet.images.getStepPrevImage());
            // Disables the widget first so clicks cannot pile up before the screen re-enables it,
            // then steps back 7 days or one month and fires the box's change.
            prevHandler = new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    setEnabled(false);
                    if (timesheet.retryCount == 0) {
                        dateBox.setValue(DateUtils.addDays(dateBox.getValue(), -7), true);
                    } else {
                        dateBox.setValue(DateUtils.addMonths(dateBox.getValue(), -1), true);
                    }
                }
            };
            prevRegister = prevImage.addClickHandler(prevHandler);
            h.add(prevImage);

            dateBox.setFormat(new DefaultFormat(timesheet.dateFormat));
            dateBox.addStyleName("startBox");
            h.add(dateBox);

            // Every value change, typed or stepped, disables the widget, snaps the date to its
            // week or month start and checks the range before passing it on.
            dateBox.addValueChangeHandler(new ValueChangeHandler<Date>() {

                @Override
                public void onValueChange(ValueChangeEvent<Date> event) {
                    GWT.log("New date=" + event.getValue());
                    setEnabled(false);
                    Date gotoDate;
                    if (timesheet.retryCount == 0) {
                        gotoDate = DateUtils.getWeekStart(event.getValue());
                    } else {
                        gotoDate = DateUtils.getMonthStart(event.getValue());
                    }

                    if (gotoDate.before(new Date(0)) || gotoDate.after(new Date(4102387200000L))) {
                        Window.alert(timesheet.constants.invalidDate());
                        dateBox.setValue(DateUtils.getWeekStart(new Date()), false);
                        // No navigation follows a rejected date, so the widget re-enables itself
                        // here.
                        setEnabled(true);
                    } else {
                        // Writing the snapped date without firing keeps this handler from running
                        // again for it.
                        dateBox.setValue(gotoDate, false);
                        fireDateChange(gotoDate);
                    }
                }
            });
            nextImage = new Image(timesheet.images.getStepNextImage());
            nextHandler = new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    setEnabled(false);
                    if (timesheet.retryCount == 0) {
                        dateBox.setValue(DateUtils.addDays(dateBox.getValue(), 7), true);
                    } else {
                        dateBox.setValue(DateUtils.addMonths(dateBox.getValue(), 1), true);
                    }
                }
            };
            nextRegister = nextImage.addClickHandler(nextHandler);
            h.add(nextImage);
            // Marks the handlers registered above as attached so the first setEnabled(false)
            // removes them.
            handlersAttached = true;
            initWidget(h);
        }

        /**
         * Writes without firing, so no navigation starts.
         */
        public void setDate(Date date) {
            dateBox.setValue(date, false);
        }

        @Override
        public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
            return addHandler(handler, ValueChangeEvent.getType());
        }

        public void fireDateChange(Date gotoDate) {
            ValueChangeEvent.fire(this, gotoDate);
        }

        /**
         * Repeated calls with the same value change nothing, because handlersAttached records
         * whether the click handlers are registered.
         */
        @Override
        public void setEnabled(boolean enabled) {
            dateBox.setEnabled(enabled);
            if (enabled) {
                if (!handlersAttached) {
                    prevRegister = prevImage.addClickHandler(prevHandler);
                    nextRegister = nextImage.addClickHandler(nextHandler);
                    handlersAttached = true;
                }
            } else {
                if (handlersAttached) {
                    prevRegister.removeHandler();
                    nextRegister.removeHandler();
                    handlersAttached = false;
                }
            }

        }

        @Override
        public void setPrevious() {
            Window.alert("TimesheetDateImpl setPrevious");
        }

        @Override
        public void setNext() {
            Window.alert("TimesheetDateImpl setNext");
        }
    }

}
