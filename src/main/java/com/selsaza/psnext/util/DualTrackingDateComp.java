package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.ComponentPlugin;
import com.selsaza.psnext.framework.DefaultTrackingDate;
import com.selsaza.psnext.framework.EOFTrackingDate;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TrackingDate;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.TrackingDateComponent;
import com.selsaza.psnext.setup.TimeTrackingObject;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/*
 * A start/end {@link TrackingDateComponent} pair with a lock toggle between them,
 *  held in one panel so that it can be handled as a single tool bar item.
 */
public class DualTrackingDateComp extends JPanel implements ToolBarItem, ExtActionProvider  {

	/**
	 * Texts for tooltips, display name and tracker labels all come from this one bundle, shared by
	 * every instance.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.DualTrackingDateComp");
	public StartDateTracker startTracker;
	public EndDateTracker endTracker;

	private LockAction lockAction = new LockAction();
	public ExtJToggleButton lockButton;
	
	static public ImageIcon lockIcon = ImageUtil.loadMenuIcon("lock.png");
	static public ImageIcon unlockIcon = ImageUtil.loadMenuIcon("unlock.png");

	/**
	 * Kept so trackers built later in the constructor can read it; change it through
	 * setTimesheetRange so both trackers follow.
	 */
	public int timesheetRange = 0; //timesheet range passed to the trackers
	private ComponentPlugin plugin = null;
	private ExtAction trackingAction; 

	public DualTrackingDateComp(ComponentPlugin plugin, FocusOwnerProvider pltFrame, int timesheetRange) {
		setOpaque(false); // unbordered container panel
		this.plugin = plugin;
		// The name depends on the plugin, so the plugin field must be set before this call.
		this.setName("ddc" + getTrackerPrefix());
		
		// Must be assigned before the trackers are built: their constructors read it and call
		// createTrackingDate, which uses it.
		this.timesheetRange = timesheetRange; //used by the start/end trackers when computing initial dates
		
		lockButton = new ExtJToggleButton(lockIcon);
		lockButton.setPressedIcon(unlockIcon);
		lockButton.setRolloverIcon(lockIcon);
		lockButton.setSelectedIcon(lockIcon);
		// Keep the toggle button compact: no margin around the icon
		lockButton.setMargin(new Insets(0, 0, 0, 0));
		lockButton.setPreferredSize(new Dimension(26,26));
		lockButton.setMinimumSize(new Dimension(26,26));
		lockButton.setMaximumSize(new Dimension(26,26));
		lockButton.setFocusPainted(false);
		// Locked is the initial state, so the trackers below are built with timesheet-range
		// tracking dates rather than single days.
		lockButton.setSelected(true); //default to 'locked'
		lockButton.bindAction(lockAction); //respond to changed states
		
		// Built after the lock button because createTrackingDate reads its selected state;
		// building them earlier would dereference a null button.
		startTracker = new StartDateTracker(pltFrame);
		endTracker = new EndDateTracker(pltFrame);
		
		//Give the controls unique names based on the plugin prefix
		this.startTracker.applyNameSuffix(this.getTrackerPrefix() + "Start");
		this.endTracker.applyNameSuffix(this.getTrackerPrefix() + "End");
		this.lockButton.setName("btn" + this.getTrackerPrefix() + "Lock");
			

		// Order of adding fixes the visual order: start, lock, end.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS)); 
		add(startTracker);
		add(lockButton);
		add(endTracker);
		
		startTracker.setBorder(BorderFactory.createEmptyBorder()); 
		endTracker.setBorder(BorderFactory.createEmptyBorder()); //let the enclosing container manage the border

		// Built last because its setEnabled reaches into both trackers and the lock button.
		this.trackingAction = new DualTrackingAction(); 

	}

	/*
	 * Constructor without a parent plugin
	 */
	public DualTrackingDateComp(FocusOwnerProvider pltFrame, int timesheetRange) {
		this(null, pltFrame, timesheetRange);
	}
	
	//Returns the prefix used for the names of the internal components
	public String getTrackerPrefix() {
		String tPrefix = "NoParentPlugin";

		if (this.plugin != null) {
			tPrefix = plugin.getComponentName();
		}
		
		return tPrefix + "DualDate";	
	}
	
	public void setTimesheetRange(int timesheetRange) {
		this.timesheetRange = timesheetRange;
		this.startTracker.setRange(timesheetRange);
		this.endTracker.setRange(timesheetRange);
	}

	/**
	 * Locked gives dates aligned to the configured timesheet range; unlocked gives plain day
	 * steps. isEndDate picks which edge of a period the date represents.
	 */
	public TrackingDate createTrackingDate(boolean isEndDate) {
		if (isLocked()) {
			TimeTrackingObject ttObj = Util.getSession().getTimeTrackingObject(); 

			//Time scale of the configured timesheet range
			TimeScale spanScale = ttObj.getTimesheetRangeTimeScale(this.timesheetRange); 

			if (ttObj.getAllowEndOfMonth()) {
				// End of month allowed: snap to the end-of-month calendar
				TimeScale snapScale = null;

				long logTimeCalendarOid = ttObj.getEndOfMonthCalendar();
				// An oid of zero or below means no end-of-month calendar is configured, and the
				// cache is not queried.
				if (logTimeCalendarOid > 0) 
					snapScale = (TimeScale) Util.getSession().findFiscalTimeScaleById(logTimeCalendarOid);

				if (snapScale == null) {
					snapScale = TimeScale.month; //default to the standard month, if nothing defined
				} 
				return new EOFTrackingDate(spanScale, snapScale, isEndDate);
			}		
			else {
				return new DefaultTrackingDate (spanScale, isEndDate);
			}			
		} else {
			// Unlocked: track single days
			return new DefaultTrackingDate (TimeScale.day, isEndDate);
		}
	}


	/*
	 * Resets both tracking dates and keeps the end date from falling before the start date
	 */
	public void normalizeDates(boolean applyNormalizedEndToSpinner){
		// Anything thrown here, checked or not, is passed on unchanged without being wrapped or
		// declared.
		try {
			// The start is reset and its text refreshed before the end is checked, so the
			// comparison uses the reset start.
			this.startTracker.getTrackingDate().reset();
			this.startTracker.updateTextFromDate();
			this.endTracker.getTrackingDate().reset();
			
			//If the end date falls before the start, sync it to the start
			TrackingDate sTrackingDateClone = (TrackingDate) this.startTracker.getTrackingDate().clone();
			sTrackingDateClone.start();
			// Only an end strictly before the start is moved; an equal end is left as is.
			if (this.endTracker.getDate().before(sTrackingDateClone.getDate())){
				this.endTracker.applyDate(sTrackingDateClone.getDate(), false); //apply the start date to the end point
			}
			this.endTracker.updateTextFromDate();
			
			//notify listeners of the changed dates
			if (applyNormalizedEndToSpinner) {
				startTracker.fireDateChanged();
				endTracker.fireDateChanged();
			}	
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	//Applies the timescale-dependent tracking dates to the tracker controls
	public void applyTrackingDates() {
		// The tracking dates are rebuilt so a lock change switches between range and day stepping
		// while keeping the shown dates.
		TrackingDate sDate = createTrackingDate(false);
		sDate.setDate(startTracker.getDate()); //keep the current start date
		this.startTracker.setTrackingDate(sDate);
		
		//Use the timesheet's first day of week
		if (sDate.getDate() != null)
			sDate.getDate().setFirstDayOfWeek(Util.getSession().getTimeTrackingObject().getTimeSheetStartDay()); 
		
		TrackingDate eDate = createTrackingDate(true);
		eDate.setDate(endTracker.getDate()); //keep the current end date
		this.endTracker.setTrackingDate(eDate);
		
		//Use the timesheet's first day of week
		if (eDate.getDate() != null)
			eDate.getDate().setFirstDayOfWeek(Util.getSession().getTimeTrackingObject().getTimeSheetStartDay());
	}	
	
	public void onLockAction(java.awt.event.ActionEvent e) {
		
		// Order matters: tracking dates must follow the new lock state before normalizing, and the
		// button is updated last.
		applyTrackingDates();
		normalizeDates(true);
		updateLockButton();
	}
	
	/*
	 * Updates tooltip and icons, based on new state of the button
	 */
	public void updateLockButton () {
		if (isLocked()) {
			// The tooltip names the action a click will perform, so a locked button offers to
			// unlock.
			lockButton.bindResource(resourceBundle, "unlock_tooltip");
			lockButton.setIcon(lockIcon);
			lockButton.setRolloverIcon(lockIcon);
			lockButton.setPressedIcon(unlockIcon);
		} else {
			lockButton.bindResource(resourceBundle, "lock_tooltip");
			lockButton.setIcon(unlockIcon);
			lockButton.setRolloverIcon(unlockIcon);
			lockButton.setPressedIcon(lockIcon);
		}
	}
	
	public boolean isLocked() {
		// The toggle button's selected state is the only storage for the lock state.
		return lockButton.isSelected();
	}
	
	public PlainDate getStartDate(){
		return this.startTracker.getDate();
	}
	
	public PlainDate getEndDate(){
		return this.endTracker.getDate();
	}
	
	public void resetToToday(){
		startTracker.applyDate(new PlainDate(Util.getSession().getToday()), false);
		endTracker.applyDate(new PlainDate(Util.getSession().getToday()), false);
		// Normalizing may move the end to the start of the locked range and notifies listeners.
		normalizeDates(true);
	}
	
	//sets a 'specific' start and end date
	public void setDates(PlainDate startDate, PlainDate endDate, boolean locked){
		
		// The lock state is applied first because applyTrackingDates picks its tracking dates from
		// it.
		lockButton.setSelected(locked);
		updateLockButton();

		//Rebuild the tracking dates for the new lock state
		applyTrackingDates();
		
		// The dates are applied without normalizing or notifying listeners, so an end before the
		// start is kept as given.
		startTracker.applyDate(startDate, false);
		endTracker.applyDate(endDate, false);		
	}
	
	/*
	 * Sets the trackers to a given date range
	 *  -does not change the lock state
	 */
	public void setDateRange(PlainDate startDate, PlainDate endDate){
		
		startTracker.applyDate(startDate, false);
		endTracker.applyDate(endDate, false);
		
		normalizeDates(true);
	}	
	
	/*
	 * Adds listener to component tracking dates
	 */
	public void addListener(ExtActionListener listener) {
		// The same listener is attached to both trackers and to the tool bar action.
		this.startTracker.addDateListener(listener);
		this.endTracker.addDateListener(listener);
		this.trackingAction.addListener(listener);
	}

	/*
	 * Removes listener from component tracking dates
	 */
	public void removeListener(ExtActionListener listener){
		this.startTracker.removeDateListener(listener);
		this.endTracker.removeDateListener(listener);
		this.trackingAction.removeListener(listener);
	}

	public ExtAction getAction() {
		return trackingAction;
	}

	@Override
	public ExtAction getExtAction() {
		return getAction();
	}
	
	public void setStartName(String startName) {
		startTracker.setBundleKey(startName);
	}
	
	public void setEndName(String endName) {
		endTracker.setBundleKey(endName);
	}
	
	/*
	 * Sets the label for the "Lock" button
	 */
	public void setLockLabel(String lockLabel) {
		lockAction.setPrimaryText(lockLabel);
	}
	
	private class StartDateTracker extends TrackingDateComponent {
	
		public StartDateTracker(FocusOwnerProvider pltFrame) {
			super(resourceBundle, "Start_", null, false, false, DualTrackingDateComp.this.timesheetRange); 
			
			setTrackingDate(createTrackingDate(false));

			this.getDateAction().setFocusOwnerProvider(pltFrame);
		}
		
		@Override
		public void onDateCommitted(){
			//Keep the end date after the start date
				if ( endTracker != null && endTracker.getDate() != null 
						&& !endTracker.getDate().after(getDate()) )	{
					endTracker.getTrackingDate().setDate(getDate());
					endTracker.getTrackingDate().start();
					endTracker.updateTextFromDate();

				}
			super.onDateCommitted();
		}	
		
	}	
	
	private class EndDateTracker extends TrackingDateComponent {

		public EndDateTracker(FocusOwnerProvider pltFrame) {
			super(resourceBundle, "End_", null, false, false, DualTrackingDateComp.this.timesheetRange); 
			
			setTrackingDate(createTrackingDate(true));
			
			this.getDateAction().setFocusOwnerProvider(pltFrame);
		}
		
		@Override
		public void onDateCommitted(){
			//Keep the start date before the end date
			if ( startTracker != null && startTracker.getDate() != null
				&& !startTracker.getDate().before(getDate()) )
			{
				startTracker.getTrackingDate().setDate(getDate());
				startTracker.getTrackingDate().stop();
				startTracker.updateTextFromDate();
			}
			
			super.onDateCommitted();
		}	

	}
		
	// Handle the 'locked' button toggle
	private class LockAction extends ExtAction{
		 
		   public LockAction() {
		      // The initial tooltip matches the default locked state.
		      super(resourceBundle, null, "unlock_tooltip", lockIcon, null);
		   }
		
           @Override
		   public void actionPerformed(ActionEvent e) {
			   onLockAction(e);
		   }
		}
	

	@Override
	public String getLabel() {
	      return resourceBundle.getString("Date_control");
	}	
	
	@Override
	public Icon getIcon() {
		return ImageUtil.loadMenuIcon("calendar.png");
	}
	
	/** No command key (like a separator's). */
	@Override
	public String getCommand() {
		return null;
	}


	@Override
	public Dimension getMaximumSize() {
		// Caps the size at the preferred one so a box layout or tool bar never stretches the
		// panel.
		return getPreferredSize();
}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	class DualTrackingAction extends ExtAction {
	   public DualTrackingAction() {
	      super(resourceBundle, "", null);
	   }

	   @Override
	   public void setEnabled(boolean b) {
		   DualTrackingDateComp.this.startTracker.getDateAction().setEnabled(b);
		   DualTrackingDateComp.this.endTracker.getDateAction().setEnabled(b);
		   DualTrackingDateComp.this.lockButton.setEnabled(b);
	   }	  
	}

	
}
