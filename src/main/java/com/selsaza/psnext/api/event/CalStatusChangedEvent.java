package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;

import java.util.List;

/**
 * Defines an event that is fired on the server when status on a PSNext calendar changes.
 * 
 */
public class CalStatusChangedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A single changed status.
	 */
	public static class CalStatusChangeItem {
		private String resID;
		private int weekNum;
		private int newStatus;
	
		/**
		 * Constructor.
		 * 
		 * @param resID The resource ID of the person whose calendar status changed.
		 * @param weekNum The number of weeks whose status changed.
		 * @param newStatus The new status value.
		 */
		public CalStatusChangeItem(String resID, int weekNum, int newStatus) {
			this.newStatus = newStatus;
			this.resID = resID;
			this.weekNum = weekNum;
		}
		
		/**
		 * Gets the week number whose status changed.
		 * 
		 * @return The week number.
		 */
		public int getWeekNum() {
			return weekNum;
		}
		
		/**
		 * Gets the resource ID of the person whose calendar status changed.
		 * 
		 * @return The requested resource ID.
		 */
		public String getResID() {
			return resID;
		}
		
		/**
		 * Gets the new status.
		 * 
		 * @return The new status value
		 */
		public int getNewStatus() {
			return newStatus;
		}
	}
	
	/**
	 * Stays null until setStatusChangedList is called.
	 */
	private List data;
	
	/**
	 * Constructor. Creates an event with one parameter.
	 * 
	 * @param rule The event rule for this event.
	 */
	public CalStatusChangedEvent(String rule) {
		super(rule);
		// Each server event class sets its own ID; this one uses 4.
		eventID = 4;
	}
	
	/**
	 * Gets the list of CalStatusChangeItem struct objects representing the calendar status changes for all affected resources.
	 * 
	 * @return A list of CalStatusChangeItem objects representing the calendar status changes for all affected resources.
	 */
	public List getStatusChangedList() {
		return data;
	}
	
	/**
	 * Sets the list of CalStatusChangeItem struct objects representing the calendar status changes for all affected resources.
	 * 
	 * @param data A list of CalStatusChangeItem objects representing the calendar status changes for all affected resources.
	 */
	public void setStatusChangedList(List data) {
		this.data = data;
	}

}
