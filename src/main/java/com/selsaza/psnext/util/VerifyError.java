package com.selsaza.psnext.util;

/**
 * Error raised when an assertion checked 
 * by {@link Verify} fails.
 */
public class VerifyError extends Error {
	/**
	 * Constructs a new verify error.
	 */
	public VerifyError() {cause = null;}

	/**
	 * Constructs a new verify error with the specified detail message.
	 */
	private VerifyError(String verifyMessage) {
		super(verifyMessage);
		cause = null;
	}

	/**
	 * Constructs a new verify error with the specified detail message.  The string
	 * is computed from the argument using the <tt>toString</tt> method.
	 * 
	 * @param verifyMessage The detail for this error.
	 */
	public VerifyError(Object verifyMessage) {
		// A null message becomes the text "null". Callers outside this class reach this
		// constructor even when passing a String, since the String constructor is private.
		this("" + verifyMessage);
		cause = null;
	}
	
	//========================================================================
	// Fields

	private boolean fatal = false;
	/**
	 * Kept apart from Throwable's own cause, so getCause() still returns null for this error.
	 */
	private Throwable cause = null;

    public static final long serialVersionUID = -5056567447701628512L;
	
	//========================================================================
	// Properties
	
	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return fatal;
	}
	
	/**
	 * If the verificator was called with a Throwable as a parameter, that Throwable becomes the cause for the verify error
	 * @param cause The cause.
	 */
	public void setCause(Throwable cause) {
		this.cause = cause;
	}
	
	/**
	 * If the verificator was called with a Throwable as a parameter, that Throwable becomes the cause for the verify error
	 * @return The cause.
	 */
	public Throwable getVerifyCause() {
		return cause;
	}

	/** The Throwable the check was made with (see getVerifyCause). */
	public Throwable getEmbedded() {
		return getVerifyCause();
	}

	/** Whether the error is shown to the user outside debug mode: a fatal one is. */
	public boolean isReportable() {
		return isFatal();
	}
}
