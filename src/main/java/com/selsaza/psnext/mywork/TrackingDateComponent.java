package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.DefaultTrackingDate;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.TrackingDate;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BoxLayout;

public class TrackingDateComponent extends ExtJToolBar
{
    public static final long serialVersionUID = 8923708783402174907L;
    
    static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("mywork.TrackingDateComponent");
    private static Log log = Log.getLog(TrackingDateComponent.class);

    private ExtJLabel label = new ExtJLabel();
    private PopupMenuTextField dateField = new PopupMenuTextField();
    private DateForwardAction forwardAction = new DateForwardAction();
    private DateBackAction backAction = new DateBackAction();
    private CalAction calAction = new CalAction();
    private ExtJButton forwardButton = null;
    private ExtJButton backButton = null;
    private ExtJButton calButton = null;
    private SimpleDateFormat dateFormat;
    private TrackingDate trackingDate;
    private TimeBasedPlugin timeBasedPlugin;
    private DateAction dateAction;
    private PlainDate endDate = null;
    private boolean showFullRange = false;
    private boolean showFiscalPeriod = false;
    
    private final int fullRangeFlag = 96;
    private final int fiscalLabelFlag = 48;
    private int rangeType = 0;
    private int fieldWidth = -1;
    
    public TrackingDateComponent(ResourceBundle resourceBundle,
            String key, TimeBasedPlugin timeBasedPlugin,
            boolean showFullRange, boolean showFiscalPeriod, int rangeType)
    {
        super();
    
        this.timeBasedPlugin = timeBasedPlugin;
        this.showFullRange = showFullRange;
        this.showFiscalPeriod = showFiscalPeriod;
        this.rangeType = rangeType;
        label.setLabelFor(dateField);
        label.setTextFromBundle(resourceBundle, key);
        dateFormat = new SimpleDateFormat(
        		Util.getApp().getTimeTrackingObject().getTimeSheetDateFormat());
        dateFormat.setCalendar(new PlainDate(Util.getApp().getServerTimeZone()));
        
        setTrackingDate(new DefaultTrackingDate(
       	     Util.getApp().getTimeTrackingObject().getTimesheetRangeTimeScale(this.rangeType), 
        	 false));

        initFocusPainting();

        dateField.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                onDateFieldAction(e);
            }
        });
        
        dateField.addFocusListener(new java.awt.event.FocusAdapter()
        {
            @Override
            public void focusLost(java.awt.event.FocusEvent ev)
            {
                onFocusLost(ev);
            }
        });
        
        dateAction = new DateAction();
        
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        add(label);
        backButton = addAction(backAction);
        add(dateField);
        forwardButton = addAction(forwardAction);
        calButton = addAction(calAction);
        calButton.setPreferredSize(new Dimension(24, 24));
        calButton.setMinimumSize(new Dimension(24, 24));
        calButton.setMaximumSize(new Dimension(24, 24));
    }

    /**
     * Only a DefaultTrackingDate gets the new time scale; the text is not redrawn here.
     */
    public void setRange(int range)
    {
        rangeType = range;
        if (trackingDate instanceof DefaultTrackingDate)
        {
        	((DefaultTrackingDate)trackingDate).setTimeScale(
        	    Util.getApp().getTimeTrackingObject().getTimesheetRangeTimeScale(rangeType));
        }
    }
    
    public void initFocusPainting()
    {
        TimeTrackingObject sh = Util.getApp().getTimeTrackingObject();

        int rangeWidth = 0;
        if (sh.getShowFullTimesheetDateRangeInDateControls() &&
            showFullRange)
        {
            rangeWidth += fullRangeFlag;
        }
        if (sh.getShowFiscalPeriodLabelInDateControls() &&
            showFiscalPeriod)
        {
            rangeWidth += fiscalLabelFlag;
        }

        // When a full range or fiscal label is shown, the text cannot be parsed back as a single
        // date, so the field is made read-only.
        dateField.setEditable(rangeWidth == 0);

        Graphics g = this.getGraphics();
        int height = dateField.getPreferredSize().height;
        if (g != null)
        {
            FontMetrics fm = g.getFontMetrics();
            int width = fm.stringWidth(dateField.getText());
            
            // The field grows when the text no longer fits and shrinks only when the text is more
            // than 40 pixels narrower than the field; this hysteresis keeps the width from
            // changing on every small edit. For example, text 100 wide gives a width of 120, and
            // the field stays at 120 until the text is narrower than 80.
            if (width > fieldWidth)
            {
                fieldWidth = width + 20;
            }

            if (width < fieldWidth - 40)
            {
                fieldWidth = width + 20;
            }
            
            dateField.setMinimumSize(new Dimension(fieldWidth, height));
            dateField.setPreferredSize(new Dimension(fieldWidth, height));
            dateField.setMaximumSize(new Dimension(fieldWidth, height));
        }
        else
        {
            dateField.setMinimumSize(
                new Dimension(94 + rangeWidth, height));
            dateField.setPreferredSize(
                new Dimension(94 + rangeWidth, height));
            dateField.setMaximumSize(
                new Dimension(94 + rangeWidth, height));
            fieldWidth = 94 + rangeWidth;
        }
    }

    public void applyNameSuffix(String suffix)
    {
        this.setName("tdc" + suffix);
        dateField.setName("tf" + suffix);
        forwardButton.setName("bForw" + suffix);
        backButton.setName("bBack" + suffix);
        calButton.setName("bCal" + suffix);
    }

    public void setBundleKey(String key)
    {
        dateField.setResourceKey(key);
        forwardAction.setPrimaryText(key);
        backAction.setPrimaryText(key);
        calAction.setPrimaryText(key);
    }
    
    /**
     * @return true if this tracking date is currently set to a valid date.
     */
    public boolean hasDate()
    {
        return getDate() != null;
    }

    public void addDateListener(ExtActionListener listener)
    {
        dateAction.addListener(listener);
    }

    public void removeDateListener(ExtActionListener listener)
    {
        dateAction.removeListener(listener);
    }

    public ExtAction getDateAction()
    {
        return dateAction;
    }

    /**
     * @param trackingDate The trackingDate to set.
     */
    public void setTrackingDate(TrackingDate trackingDate)
    {
        this.trackingDate = trackingDate;
    }

    /**
     * @return Returns the trackingDate.
     */
    public TrackingDate getTrackingDate()
    {
        return trackingDate;
    }

    /**
     * Shortcut for
     * <code>c.getTrackingDate().getDate()</code>.
     * @return The "current date" of the tracking date.
     */
    public PlainDate getDate()
    {
        return trackingDate.getDate();
    }
    
    public void refreshTimeScale()
    {
        TimeTrackingObject sh = Util.getApp().getTimeTrackingObject();
    
        // The date may be null here, so only the time scale is updated in that case.
        if (trackingDate.getDate() != null)
        {
            trackingDate.getDate().setFirstDayOfWeek(
                sh.getTimeSheetStartDay());
        }
        
        if (trackingDate instanceof TimeScaleOwner)
        {
            ((TimeScaleOwner)trackingDate).setTimeScale(
                sh.getTimesheetRangeTimeScale(rangeType));
        }
    }

    public void setToday()
    {
        setDate(new PlainDate(Util.getApp().getServerTimeZone()));
    }

    /**
     * Programmatically set the date. The actual date that will be set
     * may be different from the one provided, depending on the date
     * tracking unit and whether the tracking date is active.
     * <p>
     * Does <i>not</i> set a range; any previously set end date is cleared.
     * 
     * @param date
     *        the date to set; based on the time scale in the Setup object,
     *        the date may be rolled-back as appropriate.
     */
    public void setDate(PlainDate date)
    {
        setDateRange(date, null);
    }
    
    /**
     * Programmatically set a date range. The start date is applied like
     * any other date; the end date is kept and used for the displayed range.
     * 
     * @param date1
     *        the start date of the range.
     * 
     * @param date2
     *        the end date of the range; if <code>null</code>, single-date
     *        functionality will be restored.
     */
    public void setDateRange(PlainDate date1, PlainDate date2)
    {
        // The end date is stored before applyDate, so the text drawn and the events fired inside
        // applyDate use it.
        this.endDate = date2;
        applyDate(date1, true);
    }

    /**
     * Programmatically set the date and notify any listeners. The actual date
     * that will be set may be different from the one provided,
     * depending on the date tracking unit and whether the tracking date
     * is active.
     * 
     * @param date
     *        the date to set; based on the time scale in the Setup object,
     *        the date may be rolled-back as appropriate.
     */
    public void setDateAndNotify(PlainDate date)
    {
        applyDate(date, true);
    }

    /**
     * The date must not be null and may be changed in place. Listeners are notified only when
     * fireEvent is true.
     */
    public void applyDate(PlainDate date, boolean fireEvent)
    {
        logDateInfo(date, "setDate 1"); //$NON-NLS-1$

        String recordZone = date.getTimeZone().getID();
        String serverZone = Util.getApp().getServerTimeZone().getID();
            
        // A date in another zone is moved to the server zone so that day arithmetic and formatting
        // match the server calendar; Verify.check(false, ...) reports this case.
        if (recordZone.compareTo(serverZone) != 0)
        {
        	Verify.check(false, 
	            "A date has been adjusted to match your server time zone (" + //$NON-NLS-1$
	            serverZone + ") from its original time zone (" + recordZone + ")."); //$NON-NLS-1$ //$NON-NLS-2$

            // This changes the caller's PlainDate object in place.
            date.setTimeZone(Util.getApp().getServerTimeZone());
        }

        // The first day of week must be set before trackingDate.setDate and reset, since the
        // tracking date may align the date to the week.
        date.setFirstDayOfWeek(Util.getApp().getTimeTrackingObject().getTimeSheetStartDay());
        logDateInfo(date, "setDate 2"); //$NON-NLS-1$
        trackingDate.setDate(date);
        logDateInfo(trackingDate.getDate(), "setDate 3"); //$NON-NLS-1$
        // Reset may move the stored date to a unit boundary, so the text is updated only after it.
        trackingDate.reset();
        logDateInfo(trackingDate.getDate(), "setDate 4"); //$NON-NLS-1$
        updateTextFromDate();
        logDateInfo(trackingDate.getDate(), "setDate 5"); //$NON-NLS-1$


        if (fireEvent)
        {
            fireDateChanged();
        }
    }

    public void updateTextFromDate()
    {
        PlainDate date = trackingDate.getDate();

        logDateInfo(date, "setTextFromDate 1"); //$NON-NLS-1$

        String text = null;

        TimeTrackingObject sh = Util.getApp().getTimeTrackingObject();
        TimeScale ts = sh.getTimesheetRangeTimeScale(rangeType);
        if (trackingDate.isActive())
        {
            // When the tracking date is active its stored date is one day past the shown day, so
            // the text shows the day before; parseTypedText and showCalendar add the day back.
            PlainDate start = new PlainDate(date);
            start.subtractDays(1);
            text = dateFormat.format(start.getTime());
        }
        else
        {
            text = dateFormat.format(date.getTime());
        }

        logDateInfo(date, "setTextFromDate 2"); //$NON-NLS-1$

        PlainDate end = null;

        if (sh.getShowFullTimesheetDateRangeInDateControls() &&
            showFullRange)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(text).append(" - "); //$NON-NLS-1$
            if (endDate != null)
            {
                // The end date is cloned because subtractDays below changes it in place, and
                // endDate must keep its stored value for later redraws.
                end = (PlainDate)endDate.clone();
            }
            else
            {
                end = new PlainDate(date);
                // With no explicit end date, the end comes from ceiling a copy of the current date
                // on the range time scale; the last shown day is that boundary minus one day.
                ts.ceil(end);
            }
            // The end bound is exclusive, so one day is taken off before it is shown, e.g. a
            // ceiling of the 8th is shown as the 7th.
            end.subtractDays(1);
            sb.append(dateFormat.format(end.getTime()));

            text = sb.toString();            
        }

        if (sh.getShowFiscalPeriodLabelInDateControls() &&
            showFiscalPeriod &&
            ts instanceof FiscalTimeScale)
        {
            // The end is computed only if the full-range branch above did not already compute it,
            // so both labels use the same end day.
            if (end == null)
            {
                if (endDate != null)
                {
                    end = (PlainDate)endDate.clone();
                }
                else
                {
                    end = new PlainDate(date);
                    ts.ceil(end);
                }
                end.subtractDays(1);
            }
            
            String label = ((FiscalTimeScale)ts).formatLabel(
                Util.getApp().getServerTimeZone(),
                date.getMillis(),
                end.getMillis(),
                dateFormat);
            
            // A null or empty fiscal label leaves the text unchanged instead of adding empty
            // parentheses.
            if (label != null && label.length() > 0)
            {
                text = text + " (" + label + ")";  //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        dateField.setText(text);

        // Resizing runs after setText because the width measurement in initFocusPainting uses the
        // new text.
        initFocusPainting();
        validate();
    }

    /**
     * The plugin is notified before the action listeners.
     */
    public void fireDateChanged()
    {
        if (timeBasedPlugin != null)
        {
            timeBasedPlugin.applyDate(this);
        }
        fireDateAction();
    }

    public void fireDateAction()
    {
        dateAction.actionPerformed(new ActionEvent(this, 0, "")); //$NON-NLS-1$
    }

    public void parseTypedText(boolean fireEvent)
    {
        String text = dateField.getText();

        try
        {
            Date date = dateFormat.parse(text);
            // Dates before the epoch (1970-01-01) are rejected. Throwing the ParseException reuses
            // the catch block, which puts back the text of the current date.
            if (date.before(new Date(0L)))
            {
            	MessageDialog.showMessage(
                        resourceBundle, "before1970Message");  //$NON-NLS-1$
                throw new ParseException("", 0); //$NON-NLS-1$
            }

            PlainDate finalDate = new PlainDate(Util.getApp().getServerTimeZone(), date.getTime());

            // This adds back the day that updateTextFromDate takes off for an active tracking
            // date, so the round trip gives the same stored date.
            if (trackingDate.isActive())
            {
                finalDate.addDays(1);
            }
            logDateInfo(finalDate, "parseNewDate 1"); //$NON-NLS-1$

            // Typing a date drops any explicit range, so the end is derived from the time scale
            // again.
            endDate = null;
            setDateAndNotify(finalDate);
            onDateCommitted();

            logDateInfo(finalDate, "parseNewDate 2"); //$NON-NLS-1$
        }
        catch (ParseException e)
        {
            // restore the text of the current date
            updateTextFromDate();
        }
    }

    public void showCalendar(ActionEvent ev)
    {
        PlainDate date = (PlainDate) trackingDate.getDate().clone();
        if (trackingDate.isActive())
        {
            date.subtractDays(1);
        }
        WorkSchedule schedule = null;
        if (timeBasedPlugin == null)
        {
        	schedule = Util.getApp().getDefaultWorkSchedule();
        }
        else
        {
        	// For a plugin the calendar uses the logged-in resource's work schedule, falling back
        	// to the default schedule when either is null.
        	Resource res = Client.getInstance().getResource(Util.getApp());
			if (res != null)
			{
				schedule = res.getWorkSchedule();
			}
            if (res == null || schedule == null)
            {
                // This shouldn't happen; fall back to the default schedule.
                log.debug("Expected non-null calendar for logged in resource."); //$NON-NLS-1$
                schedule = Util.getApp().getDefaultWorkSchedule();
            }
        }
        CalendarDialog dialog = 
            new CalendarDialog(Util.getApp(), schedule, date);
        Point p = calButton.getLocationOnScreen();
        Dimension s = calButton.getSize();
        // The dialog is placed just right of the calendar button.
        p.x = (int) (p.getX() + s.getWidth());
        dialog.setLocation(p);
        dialog.showCentered(dialog.getBounds());
        long millis = dialog.getFieldData();
        // -1 means no date was chosen, so nothing changes.
        if (millis != -1)
        {
            PlainDate finalDate = 
                new PlainDate(Util.getApp().getServerTimeZone(), millis);
            if (trackingDate.isActive())
            {
                finalDate.addDays(1);
            }

            endDate = null;
            applyDate(finalDate, true);
            onDateCommitted();
        }
    }

    /**
     * Hook run after a date typed into the field or picked from the calendar has been applied;
     * subclasses that keep a related date in step override it.
     */
    public void onDateCommitted()
    {
    }

    /**
     * Shift the tracking date forward. This will change the date by the
     * appropriate amount for the date tracking unit defined in the
     * system options.
     * 
     * @param ev
     *        the action event source associated with this activity, if any;
     *        may be <code>null</code> if the invoking process is not
     *        a direct result of an event.
     */
    public void stepForward(ActionEvent ev)
    {
    	// start moves the tracking date forward by one unit of its time scale; stop in
    	// stepBackward moves it back.
    	trackingDate.start();
        endDate = null;
        updateTextFromDate();
        fireDateChanged();
    }

    /**
     * Shift the tracking date backward. This will change the date by the
     * appropriate amount for the date tracking unit defined in the
     * system options.
     * 
     * @param ev
     *        the action event source associated with this activity, if any;
     *        may be <code>null</code> if the invoking process is not
     *        a direct result of an event.
     */
    public void stepBackward(ActionEvent ev)
    {
    	trackingDate.stop();
        endDate = null;
        updateTextFromDate();
        fireDateChanged();
    }

    /**
     * Leaving an editable field parses the typed text and notifies listeners, the same as pressing
     * Enter.
     */
    public void onFocusLost(FocusEvent ev)
    {
        if (dateField.isEditable())
        {
            parseTypedText(true);
        }
    }

    public void onDateFieldAction(ActionEvent ev)
    {
        if (dateField.isEditable())
        {
            parseTypedText(true);
        }
    }
    
    /**
     * The maximum size is kept equal to the preferred size so the toolbar does not stretch in a
     * BoxLayout.
     */
    @Override
    public Dimension getMaximumSize()
    {
        return this.getPreferredSize();
    }

    private void logDateInfo(PlainDate date, String id)
    {
        if (log.isDebugEnabled())
        {
            log.debug("!========== TrackingDateComponent date information [" + id + "]:"); //$NON-NLS-1$ //$NON-NLS-2$

            // When debug logging is on, the date must not be null.
            TimeZone tz = date.getTimeZone();
            if (tz != null)
            {
                log.debug("Time zone: " + tz.toString()); //$NON-NLS-1$
            }
            else
            {
                log.debug("Time zone is null."); //$NON-NLS-1$
            }

            log.debug("Milliseconds: " + date.getMillis()); //$NON-NLS-1$
            log.debug("Query string: " +  date.formatTimestampNoMillis()); //$NON-NLS-1$
        }
    }

    class CalAction extends ExtAction
    {
        public CalAction()
        {
            super(
            	resourceBundle, 
                "", "PopCal_Tip", //$NON-NLS-1$ //$NON-NLS-2$
                ImageUtil.loadMenuIcon("calendar.png"), //$NON-NLS-1$
                null);
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            showCalendar(ev);
        }

    }

    class DateAction extends ExtAction
    {
        public ActionListener listener = null;

        public DateAction()
        {
            super(
            	resourceBundle, 
                "Date_Tracker", "Date_Tracker1", null, null); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Enabling or disabling the action switches the field and all three buttons together,
         * without calling the superclass.
         */
        @Override
        public void setEnabled(boolean e)
        {
            getDateField(TrackingDateComponent.this).setEnabled(e);
            getForwardButton(TrackingDateComponent.this).setEnabled(e);
            getBackButton(TrackingDateComponent.this).setEnabled(e);
            getCalButton(TrackingDateComponent.this).setEnabled(e);
        }
    }

    class DateBackAction extends ExtAction
    {
        public DateBackAction()
        {
            super(
                resourceBundle, 
                "", "DateBack_Tip", //$NON-NLS-1$ //$NON-NLS-2$
                ImageUtil.loadMenuIcon("back.png"), //$NON-NLS-1$
                null);
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            stepBackward(ev);
        }

    }

    class DateForwardAction extends ExtAction
    {
        public DateForwardAction()
        {
            super(
            	resourceBundle, 
                "", "DateForward_Tip", //$NON-NLS-1$ //$NON-NLS-2$
                ImageUtil.loadMenuIcon("forward.png"), //$NON-NLS-1$
                null);
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            stepForward(ev);
        }

    }

    public static PopupMenuTextField getDateField(
        TrackingDateComponent trackingDateComponent)
    {
        return trackingDateComponent.dateField;
    }

    public static ExtJButton getForwardButton(
        TrackingDateComponent trackingDateComponent)
    {
        return trackingDateComponent.forwardButton;
    }

    public static ExtJButton getBackButton(
        TrackingDateComponent trackingDateComponent)
    {
        return trackingDateComponent.backButton;
    }

    public static ExtJButton getCalButton(
        TrackingDateComponent trackingDateComponent)
    {
        return trackingDateComponent.calButton;
    }
}
