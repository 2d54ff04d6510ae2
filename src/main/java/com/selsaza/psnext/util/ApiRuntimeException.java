package com.selsaza.psnext.util;

/**
 * An unchecked exception of the Java API, wrapping the exception it stands for (or none).
 */
public class ApiRuntimeException extends RuntimeException
{
    public static final long serialVersionUID = 1L;

    public ApiRuntimeException(Throwable wrapped, String message)
    {
        super(message != null ? message : wrapped == null ? null : wrapped.getMessage(), wrapped);
    }

    public ApiRuntimeException(String message)
    {
        super(message);
    }

    public ApiRuntimeException(Throwable wrapped)
    {
        this(wrapped, null);
    }

    public Throwable getWrappedException()
    {
        return getCause();
    }
}
