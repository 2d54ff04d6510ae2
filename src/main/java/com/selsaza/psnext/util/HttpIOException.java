package com.selsaza.psnext.util;

/**
 * A failure of the HTTP connection to the server (the wrapped IOException) while a request was
 * sent or its answer read.
 */
public class HttpIOException extends ExtException
{
    public static final long serialVersionUID = 1L;

    public HttpIOException(Throwable wrapped, String context)
    {
        super(wrapped, context);
    }
}
