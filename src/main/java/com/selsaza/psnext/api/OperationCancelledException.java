package com.selsaza.psnext.api;

/**
 * Exception returned when an operation has been cancelled.
 */
public class OperationCancelledException extends PSException
{
    /**
     * Passes the message and cause straight on to PSException.
     */
    public OperationCancelledException( PSObject object, String message, Throwable cause )
    {
        super(object, message, cause);
    }
}
