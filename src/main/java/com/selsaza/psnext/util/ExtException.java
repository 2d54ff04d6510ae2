package com.selsaza.psnext.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's checked exception. It may wrap an original exception, and gathers the context
 * messages added while it travels up (see {@link #wrap(Throwable, String)}).
 */
public class ExtException extends Exception
{
    public static final long serialVersionUID = 1L;

    /** The original exception, or null. */
    protected Throwable wrapped;

    /** Context messages, innermost first. */
    protected final List<String> context = new ArrayList<String>();

    public ExtException()
    {
        super();
    }

    public ExtException(String message)
    {
        super(message);
    }

    public ExtException(Throwable wrapped)
    {
        super(wrapped == null ? null : wrapped.getMessage(), wrapped);
        this.wrapped = wrapped;
    }

    /**
     * @param wrapped the original exception, or null
     * @param context where it happened: the first context message
     */
    public ExtException(Throwable wrapped, String context)
    {
        super(context, wrapped);
        this.wrapped = wrapped;
        addContext(context);
    }

    /**
     * Wraps an exception with a context message: an ExtException gets the message added to its
     * context and is returned itself; any other is wrapped in a new ExtException.
     */
    public static ExtException wrap(Throwable t, String context)
    {
        if (t instanceof ExtException) {
            ExtException e = (ExtException) t;
            e.addContext(context);
            return e;
        }
        return new ExtException(t, context);
    }

    public void addContext(String message)
    {
        if (message != null)
            context.add(message);
    }

    /** Adds a context message in front of the others (the outermost context first). */
    public void prependContext(String message)
    {
        if (message != null)
            context.add(0, message);
    }

    /** The context messages gathered along the way (the list itself). */
    public List<String> getContext()
    {
        return context;
    }

    public Throwable getWrapped()
    {
        return wrapped;
    }

    /** The innermost exception: the wrapped one of the wrapped one ..., else this. */
    public Throwable getRootCause()
    {
        Throwable t = this;
        while (true) {
            Throwable next = t instanceof ExtException ? ((ExtException) t).wrapped : t.getCause();
            if (next == null || next == t)
                return t;
            t = next;
        }
    }

    public String getWrappedMessage()
    {
        return wrapped == null ? null : wrapped.getMessage();
    }

    /**
     * The context messages, one a line, each indented by the given number of spaces; empty when there
     * is none.
     */
    public String formatContext(int indent)
    {
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < indent; i++)
            pad.append(' ');
        StringBuilder sb = new StringBuilder();
        for (String c : context) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(pad).append(c);
        }
        return sb.toString();
    }

    /** The message with the wrapped exception's message. */
    public String getFullMessage()
    {
        String msg = getMessage();
        String inner = getWrappedMessage();
        if (wrapped == null)
            return msg;
        if (inner == null)
            inner = wrapped.toString();
        if (msg == null || msg.equals(inner))
            return inner;
        return msg + ": " + inner;
    }

    /** A full report: message, context, this exception's trace and the wrapped one's. */
    public String buildReport()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName());
        if (getMessage() != null)
            sb.append(": ").append(getMessage());
        sb.append('\n');
        if (!context.isEmpty())
            sb.append("Context:\n").append(formatContext(2)).append('\n');
        if (wrapped != null) {
            sb.append("Original exception:\n").append(getStackTraceString(wrapped));
        } else {
            sb.append(getStackTraceString(this));
        }
        return sb.toString();
    }

    public static String getStackTraceString(Throwable t)
    {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static String getTrace(Throwable t)
    {
        return getStackTraceString(t);
    }
}
