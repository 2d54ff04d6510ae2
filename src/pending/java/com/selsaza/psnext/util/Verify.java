package com.selsaza.psnext.util;

/**
 * Methods for verifying that some assertions are true.
 * This methods are less intrusive than <tt>assert</tt>,
 * because they don't close down the application.
 * The method <tt>ErrorProcessing.report</tt> is invoked
 * instead when an assertion fails.
 */
public class Verify {

	/**
	 * Verifies that the parameter argument is <tt>true</tt> and, if not, 
	 * raises a non-fatal error.
	 */
	public static void verify(boolean condition) {
		// The error is caught right here, so the caller never sees an exception and carries on
		// after the call. Only ErrorProcessing.report receives it.
		if (!condition)
			try{
				// Inside this package, VerifyError means com.selsaza.psnext.util.VerifyError, not
				// java.lang.VerifyError.
				throw new VerifyError();
			}
			catch(VerifyError ve)
			{
				ErrorProcessing.report(ve);
				
			}
	}
	
	/**
	 * Verifies that the parameter argument is <tt>true</tt> and, if not, 
	 * raises a non-fatal error.
	 */
	public static void verify(boolean condition, String msg) {
		if (!condition)
			try{
				// The String constructor is private, so this call resolves to VerifyError(Object).
				throw new VerifyError(msg);
			}
			catch(VerifyError ve)
			{
				ErrorProcessing.report(ve);
				
			}
	}

	/**
	 * Verifies that the parameter argument is null and, if not, 
	 * raises a non-fatal error.
	 */
	public static void verifyNoError(Throwable ex) {
		if (!(ex == null))
			try{
				throw new VerifyError();
			}
			catch(VerifyError ve)
			{
				// Stored with setCause, so it is read back through getVerifyCause, not getCause.
				ve.setCause(ex);
				ErrorProcessing.report(ve);
				
			}
	}

	/**
	 * Verifies that the parameter argument is null and, if not, 
	 * raises a non-fatal error.
	 */
	public static void verifyNoError(Throwable ex, String msg) {
		if (!(ex == null))
			try{
				throw new VerifyError(msg);
			}
			catch(VerifyError ve)
			{
				ve.setCause(ex);
				ErrorProcessing.report(ve);
				
			}
	}
	
	/**
	 * Verifies that the parameter argument is <tt>true</tt> and, if not, 
	 * raises a fatal error.
	 */
	public static void verifyFatal(boolean condition) {
		if (!condition)
			try{
				throw new VerifyError();
			}
			catch(VerifyError ve)
			{
				// The flag is set before reporting, so report can see it.
				ve.setFatal(true);
				ErrorProcessing.report(ve);
				
			}
	}
	
	/**
	 * Verifies that the parameter argument is <tt>true</tt> and, if not, 
	 * raises a fatal error.
	 */
	public static void verifyFatal(boolean condition, String msg) {
		if (!condition)
			try{
				throw new VerifyError(msg);
			}
			catch(VerifyError ve)
			{
				ve.setFatal(true);
				ErrorProcessing.report(ve);
				
			}
	}

	/**
	 * Verifies that the parameter argument is null and, if not, 
	 * raises a fatal error.
	 */
	public static void verifyNoErrorFatal(Throwable ex) {
		if (!(ex == null))
			try{
				throw new VerifyError();
			}
			catch(VerifyError ve)
			{
				ve.setCause(ex);
				ve.setFatal(true);
				ErrorProcessing.report(ve);
				
			}
	}

	/**
	 * Verifies that the parameter argument is null and, if not, 
	 * raises a fatal error.
	 */
	public static void verifyNoErrorFatal(Throwable ex, String msg) {
		if (!(ex == null)) 
			try{
				throw new VerifyError(msg);
			}
			catch(VerifyError ve)
			{
				ve.setCause(ex);
				ve.setFatal(true);
				ErrorProcessing.report(ve);
				
			}
	}
	
}
