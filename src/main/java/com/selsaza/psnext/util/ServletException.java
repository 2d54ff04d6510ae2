package com.selsaza.psnext.util;

public class ServletException extends ExtException
{
	public static final long serialVersionUID = 7481335295546887284L;

	private ServletError servletError;
	
	/**
	 * @param error the error reported by the server
	 * @param message the exception message
	 */
	public ServletException(ServletError error, String message)
	{
		super(null, message);
		servletError = error;
	}

	public ServletException(ServletError error)
	{
		this(error, null);
	}

	public ServletError getServletError()
	{
		return servletError;
	}
	
}
