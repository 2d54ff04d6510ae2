package com.selsaza.psnext.api;

/**
 * Exception thrown to indicate an ACL error.
 */
public class PermissionException extends PSException {

	/**
	 * Create an instance with a particular message.
	 * 
	 * @param msg text associated with the exception
	 */
	public PermissionException(String msg) {
		super(msg);
	}

	/**
	 * Create an instance with a particular message related to an object.
	 * 
	 * @param c the object implicated in the exception
	 * @param msg text associated with the exception
	 */
	public PermissionException(PSObject c, String msg) {
		super(msg);
		// Stored after the message, so getPSObject returns c; c may be null.
		setPSObject(c);
	}

}
