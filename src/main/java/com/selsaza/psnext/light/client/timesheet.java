/*
 * Starts the GWT client. On module load it installs a global handler for uncaught exceptions and
 * then defers building the page. The build sets the window title, tags the root layout panel,
 * attaches the screen and print stylesheets, and centers the login widget. The class also holds
 * static state shared across the client: the RPC service proxy, date and number formats, layout
 * flags and counters. Its helpers format and parse numbers; formatting goes through currentFormat,
 * which setCurrentFormat must fill before formatDouble or formatNumber is called.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.selsaza.psnext_en.light.client.InterfaceConstants;

import java.util.Date;
import java.util.HashMap;

public class timesheet implements EntryPoint {

   public static InterfaceConstants constants = GWT.create(InterfaceConstants.class);
   public static Images             images    = GWT.create(Images.class);

   public static String               defaultMode = "1";


    @Override
    public void onModuleLoad(){
        // Logs the viewport size to the development log only; nothing below reads these values.
        GWT.log("Size=" + Window.getClientWidth() + " x " + Window.getClientHeight());

        // The handler is installed before the deferred build is scheduled, so exceptions thrown
        // while building the UI reach it too.
        GWT.setUncaughtExceptionHandler(new ErrorProcUtils.ClientExceptionHandler());

        // Build the UI in a deferred command
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            public void execute () {
                // Runs after the browser event that loaded the module has finished, so the host
                // page is in place before widgets are attached.
                initializeUi(timesheet.this);
             }
        });
    }

    private void buildUi(){

        Window.setTitle(
                constants.applicationTitle());

        rootPanel = RootLayoutPanel.get();
        DOM.setElementAttribute(rootPanel.getElement(), "id", "timesheet2");
        // smallLayout is read only here, so it must be set before the deferred build runs;
        // changing it later does not restyle the root panel.
        rootPanel.setStyleName(smallLayout ? "small" : "large" , true);


        loadStylesheet("timesheet.css",false);
        loadStylesheet("timesheet_print.css",true);
        // The login widget sits in a single-cell FlexTable that fills the whole panel, and that
        // cell's horizontal alignment is what centers it.
        Widget w = new LoginScreen().getWidget();
        FlexTable ft = new FlexTable();
        ft.setSize("100%", "100%");
        ft.setWidget(0, 0, w);
        ft.getFlexCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
        rootPanel.add(ft);
    }

    /**
     * Adds a stylesheet link to the first head element. The href is taken as given, so it resolves
     * relative to the host page. With print set to true the sheet applies only when printing.
     */
    public static void loadStylesheet(String css,boolean print){
        LinkElement e = Document.get().createLinkElement();
        e.setRel("stylesheet");
        e.setType("text/css");
        if(print){
            e.setMedia("print");
        }
        e.setHref(css);
        ((Element) Document.get().getElementsByTagName("head").getItem(0)).appendChild(e);
    }


    /////// Constants and static vars


    public static HashMap<Date,Double> dateValues = new HashMap<Date,Double>();

    /**
     * Static fields initialize in the order they are written, so this depends on constants, which
     * is declared earlier in the class.
     */
    public static NumberFormat numberFormat = NumberFormat.getFormat(constants.numberPattern());

    public static TimesheetServiceAsync service = GWT.create(com.selsaza.psnext.light.client.TimesheetService.class);
    public static DateTimeFormat dateFormat = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM);
    /**
     * Abbreviated weekday followed by the day of the month without padding, for example "Mon 5".
     */
    public static DateTimeFormat dayFormat = DateTimeFormat.getFormat("EEE d");
    /**
     * Zero-padded month and day and a four-digit year, separated by spaces.
     */
    public static DateTimeFormat dateKeyFormat = DateTimeFormat.getFormat("MM dd yyyy");

    public static boolean smallLayout = false;

    public static boolean loaded = false;

    /// fields to be set at runtime
    public static String labelOne;
    public static String labelTwo;
    public static String labelThree;
    public static String labelFour;
    public static String labelFive;

    public static RootLayoutPanel rootPanel;
    public static TimesheetScreen screen;


    public static long startTime;

    public static int pendingCount;

    public static int retryCount = 0;

    public static boolean enabled = true;

    public static String currentValue;

    ///////Static Methods

    // Formats the value with the current number format; null counts as zero
    public static String formatNumber(Double value) {
        if (value == null)
            value = new Double(0);
        return formatDouble(value.doubleValue());
    }

    /**
     * Returns null instead of throwing when the text does not parse, for example "abc". Parsing
     * uses the locale's default decimal format, not currentFormat.
     */
    public static Double parseNumber(String value) {
        try {
            return new Double(parseDecimal(value));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Starts as null; formatDouble depends on setCurrentFormat having been called first.
     */
    private static NumberFormat currentFormat;

    public static String formatDouble(double value) {
        return currentFormat.format(value);
    }

    public static double parseDecimal(String value) throws NumberFormatException {
        double number = NumberFormat.getDecimalFormat().parse(value);
        return number;
    }

    public static void setCurrentFormat(NumberFormat format) {
        currentFormat = format;
    }

    /**
     * Static entry used by the deferred command so the build can be started from outside an
     * instance method.
     */
    public static void initializeUi(final timesheet app) {
        app.buildUi();
    }

}
