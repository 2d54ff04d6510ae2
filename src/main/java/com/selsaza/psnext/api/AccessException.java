package com.selsaza.psnext.api;

/**
 * Carries the PSObject that caused the failure along with the message and cause, as its
 * PSException parent does.
 */
public class AccessException extends PSException {

	/**
	 * Constructs an Exception with the specified detail message.
	 * 
	 * @param psObject
	 *          the PSObject which is in Exception.
	 * @param message
	 *          the detail message.
	 * @param exception
	 *          the cause.
	 */
	public AccessException(PSObject psObject, String message, Throwable exception) {
		super(psObject, message, exception);
	}

}
