package com.selsaza.psnext.util;

/**
 * Exception thrown when an undo operation cannot be carried out.
 */
public class UndoOperationException extends Exception {
	/**
	 * getMessage() returns null for an exception built this way.
	 */
	public UndoOperationException() {
		super();
	}
	public UndoOperationException(String msg) {
		super(msg);
	}
}
