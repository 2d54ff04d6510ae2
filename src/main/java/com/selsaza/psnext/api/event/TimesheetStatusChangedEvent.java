package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;
import com.selsaza.psnext.framework.StatusChangePerson;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Defines an event that is fired on the server when a user's timesheet status changes.
 * 
 */
public class TimesheetStatusChangedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Provides detailed information about a timesheet whose status changed.
	 */
	public static class TimesheetStatusChangeItem {
		/**
		 * All getters except getNewStatus read through to this person record and fail if it is
		 * null.
		 */
		private StatusChangePerson sc;
		private int newStatus;
		
		/**
		 * @param sc
		 * @param newStatus
		 */
		public TimesheetStatusChangeItem(StatusChangePerson sc, int newStatus) {
			this.newStatus = newStatus;
			this.sc = sc;
		}
		
		/**
		 * Gets the resource ID.
		 * 
		 * @return The requested resource ID.
		 */
		public String getResID() {
			return sc.getResID();
		}
		
		/**
		 * Gets the new status.
		 * 
		 * @return The new status value.
		 */
		public int getNewStatus() {
			return newStatus;
		}
		
		/**
		 * Gets the status codes for each of the project tasks affected by any status change.
		 * 
		 * @return List indicating the status for each project task.
		 */
		public List getProjectTaskStatus() {
			// Returns the project task IDs of the person record, not status codes, despite the
			// method name.
			return sc.getProjTaskIds();
		}
		
		/**
		 * Gets the beginning of the date range for which a status change occurred.
		 * 
		 * @return The start date.
		 */
		public Date getStart() {
			// Converts the stored calendar-like value with getTime(), so a new Date is returned on
			// each call.
			return sc.getStart().getTime();
		}
		
		/**
		 * Gets the end of the date range for which a status change occurred.
		 * 
		 * @return The stop date.
		 */
		public Date getStop() {
			return sc.getStop().getTime();
		}
	}

	/**
	 * Indicates a project and task for which a timesheet status change occurred.
	 */
	public static class ProjectTaskStatus implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private StatusChangePerson.ProjTaskStatus pts;
		
		/**
		 * The constructor for this class takes these parameters:
		 * 
		 * @param pts
		 */
		public ProjectTaskStatus(StatusChangePerson.ProjTaskStatus pts) {
			this.pts = pts;
		}
		
		/**
		 * Gets the original status code.
		 * 
		 * @return The original status code.
		 */
		public int getOrigStatus() {
			// Returns the percent complete of the task status record.
			return pts.getPercentComplete();
		}
		
		/**
		 * Gets the ID of the project that was updated.
		 * 
		 * @return The project ID.
		 */
		public String getProjectID() {
			return pts.getProjectId();
		}
		
		/**
		 * Gets the ID of the task that was updated.
		 * 
		 * @return The task ID
		 */
		public String getTaskID() {
			// The task ID here is the task code of the record.
			return pts.getTaskCode();
		}
	}
	
	private List data;
	
	/**
	 * Constructor. Creates an event with one parameter.
	 * 
	 * @param rule The event rule for this event.
	 */
	public TimesheetStatusChangedEvent(String rule) {
		super(rule);
		// Timesheet status events use event ID 3.
		eventID = 3;
	}
	
	/**
	 * Gets the list of status changes to timesheets.
	 * 
	 * @return List containing TimesheetStatusChangeItem structs indicating the status changes that occurred.
	 */
	public List getStatusChangedList() {
		// Null until setStatusChangedList has been called.
		return data;
	}
	
	/**
	 * Sets the list of status changes to timesheets.
	 * 
	 * @param data List of TimesheetStatusChangeItem structures indicating the status changes.
	 */
	public void setStatusChangedList(List data) {
		this.data = data;
	}
}
