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
	

	// ---- the same checks under the other names they are called by ----

	public static void check(boolean condition) { verify(condition); }
	public static void check(boolean condition, String msg) { verify(condition, msg); }
	public static void isTrue(boolean condition) { verify(condition); }
	public static void isTrue(boolean condition, String msg) { verify(condition, msg); }
	public static void assertTrue(boolean condition) { verify(condition); }
	public static void assertTrue(boolean condition, String msg) { verify(condition, msg); }
	public static void require(boolean condition) { verify(condition); }
	public static void require(boolean condition, String msg) { verify(condition, msg); }
	public static void expect(boolean condition) { verify(condition); }
	public static void expect(boolean condition, String msg) { verify(condition, msg); }
	public static void warn(boolean condition) { verify(condition); }
	public static void warn(boolean condition, String msg) { verify(condition, msg); }
	public static void checkWithMessage(boolean condition) { verify(condition); }
	public static void checkWithMessage(boolean condition, String msg) { verify(condition, msg); }
	public static void checkTrue(boolean condition) { verify(condition); }
	public static void checkTrue(boolean condition, String msg) { verify(condition, msg); }
	public static void checkSoft(boolean condition) { verify(condition); }
	public static void checkSoft(boolean condition, String msg) { verify(condition, msg); }
	public static void warnUnless(boolean condition) { verify(condition); }
	public static void warnUnless(boolean condition, String msg) { verify(condition, msg); }
	public static void that(boolean condition) { verify(condition); }
	public static void that(boolean condition, String msg) { verify(condition, msg); }
	public static void ensure(boolean condition) { verify(condition); }
	public static void ensure(boolean condition, String msg) { verify(condition, msg); }
	public static void checkStrict(boolean condition) { verify(condition); }
	public static void checkStrict(boolean condition, String msg) { verify(condition, msg); }
	public static void checkState(boolean condition) { verify(condition); }
	public static void checkState(boolean condition, String msg) { verify(condition, msg); }
	public static void softAssert(boolean condition) { verify(condition); }
	public static void softAssert(boolean condition, String msg) { verify(condition, msg); }
	public static void expectTrue(boolean condition) { verify(condition); }
	public static void expectTrue(boolean condition, String msg) { verify(condition, msg); }

	public static void reportException(Throwable ex) { verifyNoError(ex); }
	public static void reportException(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void report(Throwable ex) { verifyNoError(ex); }
	public static void report(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void warn(Throwable ex) { verifyNoError(ex); }
	public static void warn(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportError(Throwable ex) { verifyNoError(ex); }
	public static void reportError(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void fail(Throwable ex) { verifyNoError(ex); }
	public static void fail(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportThrowable(Throwable ex) { verifyNoError(ex); }
	public static void reportThrowable(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void logException(Throwable ex) { verifyNoError(ex); }
	public static void logException(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void unexpected(Throwable ex) { verifyNoError(ex); }
	public static void unexpected(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void logFailure(Throwable ex) { verifyNoError(ex); }
	public static void logFailure(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void logError(Throwable ex) { verifyNoError(ex); }
	public static void logError(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void warning(Throwable ex) { verifyNoError(ex); }
	public static void warning(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportSevere(Throwable ex) { verifyNoError(ex); }
	public static void reportSevere(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportProblem(Throwable ex) { verifyNoError(ex); }
	public static void reportProblem(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportHandled(Throwable ex) { verifyNoError(ex); }
	public static void reportHandled(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void reportFailure(Throwable ex) { verifyNoError(ex); }
	public static void reportFailure(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void logWarning(Throwable ex) { verifyNoError(ex); }
	public static void logWarning(Throwable ex, String msg) { verifyNoError(ex, msg); }
	public static void error(Throwable ex) { verifyNoError(ex); }
	public static void error(Throwable ex, String msg) { verifyNoError(ex, msg); }
}
