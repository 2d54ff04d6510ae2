package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBLockException;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ServletError A class that is a wrapper for throwables that occur on the
 * server side as well as messages where it is not desirable to pass the
 * throwables to the client.
 * This object must be serializable since it is transported across ServletsConnections.
 */
public class ServletError implements Serializable
{
	public static final long serialVersionUID = -8535212224047016775L;

	/** The name of the exception class that occurred */
	public String exceptionName;

	/** The exception message. */
	private String message;

	/** The stack trace captured when the exception or error was thrown. */
	private String stackTraceString;

	/** The context information gathered along the way. */
    private List context;

	/** extra info about the problem (e.g. recursive SQL exceptions) */
	private String extraInfo = "";

	/**
	 * Constructor. Only the host name string is stored - not the InetAddress
	 * itself.
	 * @param e The exception that occurred
	 */
    public ServletError(ExtException e)
	{
        if (e.getWrapped() == null)
        {
            exceptionName = e.getClass().getName();
            message = e.getMessage();
            stackTraceString = ExtException.getStackTraceString(e);
        }
        else
        {
            exceptionName = e.getWrapped().getClass().getName();
            message = e.getWrapped().getMessage();
            // store the wrapped exception stack trace, the wrapper goes into the context
            stackTraceString = ExtException.getStackTraceString(e.getWrapped());
            e.addContext(e.toString());
            
			if (e.getWrapped() instanceof SQLException)
			{
				SQLException se = (SQLException) e.getWrapped();
				extraInfo = "  SQL state: " + se.getSQLState() + 
							",  SQL error code: " + se.getErrorCode();
				
				SQLException ch = se.getNextException();
				if (ch != null)
				{
					extraInfo += "\n  Chained SQL exception(s):";
				}
				
				while (ch != null)
				{
					extraInfo += "\n    " + ch.getMessage() + 
					"\n      SQL state: " + ch.getSQLState() +
					", SQL error code: " + ch.getErrorCode();
					
					ch = ch.getNextException();
				}
			}
        }

        // copy the context from the exception
        context = e.getContext();
        addHostAddress();
	}

    private void addHostAddress()
    {
        String hostName = null;

        // Stamp the error with the the host name or address where
        // the exception is occurring...
        // Just in case the code that tries to determine address fails,
        // don't let it cause a stack trace to be lost!
        try
        {
            InetAddress localHostAddr = InetAddress.getLocalHost();
            hostName = localHostAddr.getHostName();
            if (hostName == null || hostName.isEmpty()){
            	hostName = localHostAddr.getHostAddress();
            }
            hostName = "Application server: " + hostName;
        }
        catch (Throwable t)
        {
            hostName = "Unknown server context.";
        }

        context.add(hostName);
    }
	/**
	 * Returns the exception name
	 * @return the exception name
	 */
	public String getExceptionName()
	{
		return exceptionName;
	}

	/**
	 * Returns the exception message
	 * @return the exception message
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * @return the exception name and message
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		if (exceptionName != null)
		{
			if (message != null)
				return MessageFormat.format("{0}:{1}", new String[] { exceptionName, message });
			return exceptionName;
		}
		else if (message != null)
			return message;
		else
			return super.toString();
	}

	public String formatMessage()
	{
		String result = "";
		if (extraInfo.length() > 0)
			result += "Additional information:\n" + extraInfo + '\n';
		
		Iterator lines = ((ArrayList) context).iterator();
		if (lines.hasNext())
			result += "Context:\n";
		
		while (lines.hasNext())
		{
			result += "   " + lines.next() + '\n';
		}		
		result += "\n\n"; // blank line(s) helps to separate the exception stack trace

		return result + stackTraceString;
	}

	public String getStackTraceString()
	{
		return stackTraceString;
	}

	/**
	 * Convert the server errors received into one message string.
	 * @param serverErrors The errors to process (may not be null)
	 * @param includeLockErrors True to include locking errors or false to omit
	 * them
	 * @param displayWarnings True to include warnings
	 * @return The error message (null if all errors suppressed)
	 */
	public static String errListToString(List serverErrors, boolean includeLockErrors, boolean displayWarnings)
	{
		String errMsgStr = null;
		
		for (int i = 0; i < serverErrors.size(); i++)
		{
			ServletError err = (ServletError) serverErrors.get(i);

			// Only write server errors, enabled warnings and enabled lock errors
			if ((err instanceof DBError) == false ||
					(((DBError) err).isWarning() == false || displayWarnings)
					&& (includeLockErrors ||
						((((DBError) err).getExceptionName().equals(DBConcurrencyException.class.getName())
								|| ((DBError) err).getExceptionName().equals(DBLockException.class.getName())) == false)))
			{
				if (errMsgStr == null)
					errMsgStr = err.formatMessage();
				else
					errMsgStr += "\n" + err.formatMessage();
			}
		}
		
		return errMsgStr;
	}

}
