package com.selsaza.psnext.api;

/**
 * This exception is thrown when a fatal error occurs when xml import/export
 * is performed.
 *
 */

public class XMLFatalException extends PSException
{

	/**
	 * Instanciate an XMLFatalException initialized to null.
	 */
	public XMLFatalException()
	{
		// No message and no cause.
		super();
	}

	/**
	 * Instanciate an XMLFatalException initialized with the given message.
	 * @param message An explicative message.
	 */
	public XMLFatalException( String message)
	{
		// Message only, with no wrapped cause.
		super( message);
	}

	/**
	 * Instanciate a XMLFatalException wrapping an existing exception.
	 * @param ex The exception to be wrapped.
	 */
	public XMLFatalException( Throwable ex)
	{
		// Wraps ex as the cause.
		super( ex);
	}

	/**
	 * Instanciate a XMLFatalException with the given message
	 * wrapping an existing exception.
	 * @param message The specifc  message (it will be concatenated with the exception message).
	 * @param ex The exception to be wrapped.
	 */
	public XMLFatalException( String message, Throwable ex)
	{
		// Passes both the message and the cause to PSException.
		super( message, ex);
	}
}
