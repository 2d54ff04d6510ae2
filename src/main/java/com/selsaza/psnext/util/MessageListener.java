package com.selsaza.psnext.util;

/**
 * Implemented by objects that wish to be notified by fired messages. This interface
 * has to be implemented by listeners added through a <code>MessageNotifier</code> 
 * instance.
 * 
 */
public interface MessageListener {

	/**
	 * This interface marks objects that would like to be notified before 
	 * all the other registered objects are notified.
	 *
	 */
	public interface NotifyMeFirst {}
	
	/**
	 * The method that will be called when a message is fired.
	 * @param source The object that fired the message - can be null.
	 * @param type A message identifier - most likely defined in the 
	 * implementor of this interface.
	 */
	void onMessage(Object source, int type);
}
