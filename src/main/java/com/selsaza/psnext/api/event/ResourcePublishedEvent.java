package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;

import java.util.List;

/**
 * Defines an event that is fired on the server when resources are published.
 * 
 */
public class ResourcePublishedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Provides the name and ID for the published resource.
	 * 
	 * <ul class="ul">
	 * <li>Name. The name of the resource.</li>
	 * <li>ID. The resource ID.</li>
	 * </ul>
	 */
	public static class ResourcePublishedItem {
		private String name;
		private String ID;
	
		/**
		 * Constructor.
		 * 
		 * @param id The resource ID.
		 * @param name The name of the resource.
		 */
		public ResourcePublishedItem(String id, String name) {
			this.name = name;
			this.ID = id;
		}
		
		/**
		 * Gets the resource ID.
		 * 
		 * @return The requested resource ID.
		 */
		public String getID() {
			return ID;
		}
		
		/**
		 * Gets the resource name.
		 * 
		 * @return The requested resource name.
		 */
		public String getName() {
			return name;
		}
	}
	
	private List data;
	
	/**
	 * Constructor. Creates an event with one parameter.
	 * 
	 * @param rule The event rule for this event.
	 */
	public ResourcePublishedEvent(String rule) {
		super(rule);
		// Resource published events use event ID 2.
		eventID = 2;
	}
	
	/**
	 * Gets the list of published resources.
	 * 
	 * @return A list of objects representing the published resources.
	 */
	public List getPublishedList() {
		// Null until setPublishedList has been called; the list is returned without copying.
		return data;
	}

	/**
	 * Sets the list of published resources.
	 * 
	 * @param data A list of objects representing the published resources.
	 */
	public void setPublishedList(List data) {
		this.data = data;
	}
}
