package com.selsaza.psnext.api;

import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBLockException;
import com.selsaza.psnext.fieldengine.FieldContextException;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldLoadDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.UnitGroupParser;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Verify;

/**
 * Exception class for all exceptions thrown by the API
 * 
 */
public class PSException extends Exception {
	/**
	 * Convert arbitrary runtime exceptions to PSException.
	 * 
	 * @param obj
	 *            the implicated API object
	 * @param e
	 *            the runtime exception
	 * @return the corresponding PSException object
	 */
	public static PSException wrap(PSObject obj, Throwable e) {
		// An empty message means the converted exception text starts with a bare newline.
		return wrap(obj, e, "");
	}

	/** The object (if any) most central to this exception. */
	private PSObject obj = null;

	/**
	 * Create an instance with no message.
	 */
	public PSException() {
		// No object is recorded; getPSObject returns null until setPSObject is called.
		super();
	}

	/**
	 * Create an instance with a message.
	 * 
	 * @param msg
	 *            the message associated with the exception.
	 */
	public PSException(String msg) {
		super(msg);
	}

	/**
	 * Create an instance with a throwable causing the error.
	 * 
	 * @param cause
	 *            the underlying throwable.
	 */
	public PSException(Throwable cause) {
		super(cause);
	}

	/**
	 * Create an instance with a message and throwable.
	 * 
	 * @param msg
	 *            the message associated with the exception.
	 * @param cause
	 *            the underlying throwable.
	 */
	public PSException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Create an instance with a particular object.
	 * 
	 * @param obj
	 *            the object most closely associated with the exception.
	 */
	public PSException(PSObject obj) {
		super();
		this.obj = obj;
	}

	/**
	 * Create an instance with message and object.
	 * 
	 * @param obj
	 *            the object most closely associated with the exception.
	 * @param msg
	 *            the message associated with the exception.
	 */
	public PSException(PSObject obj, String msg) {
		super(msg);
		this.obj = obj;
	}

	/**
	 * Create an instance with object, message, and throwable.
	 * 
	 * @param obj
	 *            the object most closely associated with the exception.
	 * @param msg
	 *            the message associated with the exception.
	 * @param cause
	 *            the underlying throwable.
	 */
	public PSException(PSObject obj, String msg, Throwable cause) {
		super(msg, cause);
		this.obj = obj;
	}

	/**
	 * Create an instance for an API runtime exception; neither message nor
	 * cause is kept.
	 * 
	 * @param e
	 *            the runtime exception
	 */
	public PSException(ApiRuntimeException e) {
	}

	/**
	 * Convert arbitrary runtime exceptions to PSException.
	 * 
	 * @param obj
	 *            the implicated API object
	 * @param e
	 *            the runtime exception
	 * @param msg
	 *            an attached message
	 * @return the corresponding PSException object
	 */
	public static PSException wrap(PSObject obj, Throwable e, String msg) {
		// unwrap nested API runtime exceptions; if the innermost one is a
		// PSException (or a subclass) it is returned as is, otherwise it is
		// converted below
		if (e instanceof ApiRuntimeException) {
			// Stops at the first link whose nested exception is null, so a chain of wrappers ends
			// on the innermost one, which may itself still be an ApiRuntimeException.
			while (e instanceof ApiRuntimeException
					&& ((ApiRuntimeException) e).getWrappedException() != null) {
				e = ((ApiRuntimeException) e).getWrappedException();
			}
		}
		// Already an API exception: returned unchanged, so obj and msg are not applied to it.
		if (e instanceof PSException) {
			return (PSException) e;
		}
		String callerName = "";
		try {
			// Throwing here only captures the current stack; element 1 is the method that called
			// this wrap, or the two-argument wrap when that delegated here.
			throw new Exception();
		} catch (Exception ex) {
			StackTraceElement[] elements = ex.getStackTrace();
			// Checks length > 0 but reads index 1, so a one-element stack would throw
			// ArrayIndexOutOfBoundsException.
			if (elements.length > 0) {
				callerName = elements[1].getClassName() + "."
						+ elements[1].getMethodName();
			}
			// Every message below has the form msg, newline, description, then the caller in
			// brackets, e.g. "\nLock timeout [Foo.bar]".
			String aug = msg + "\n";
			// Branch order matters where types are subclasses: a subtype tested after its
			// supertype would never be reached, so keep specific types above general ones.
			if (e instanceof com.selsaza.psnext.util.VerifyError) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new InternalFailure(obj, aug, null);
			} else if (e instanceof DBConnParam.ConnectionParameterException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new ExternalFailure(obj, aug, null);
			} else if (e instanceof DBConcurrencyException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new ConcurrencyException(obj, aug, null);
			} else if (e instanceof StartupDataProcessor.StartupException) {
				aug += e.getMessage() + "\n";
				aug += " [" + callerName + "]";
				return new ExternalFailure(obj, aug, null);
			} else if (e instanceof DBLockException) {
				// The lock case drops msg and caller name; only the locking user is carried over.
				final LockException ret = new LockException(obj, null);
				ret.setLockingUser(((DBLockException) e).getLockingUserName());
				return ret;
			} else if (e instanceof DBInterfaceException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new ExternalFailure(obj, aug, null);
			} else if (e instanceof HttpIOException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new ExternalFailure(obj, aug, null);
			} else if (e instanceof LoadInterruptedException) {
				aug += e.getMessage();
				aug += " [" + callerName + "]";
				return new OperationCancelledException(obj, aug, null);
			} else if (e instanceof com.selsaza.psnext.util.ServletException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";

				// Servlet errors carry only the server-side exception class name, so it is mapped
				// to the same categories as the local exceptions above; unknown names fall back to
				// InternalFailure.
				if (((com.selsaza.psnext.util.ServletException) e)
						.getServletError().getExceptionName().equals(
								DBConcurrencyException.class.getName())) {
					return new ConcurrencyException(obj, aug, null);
				}
				if (((com.selsaza.psnext.util.ServletException) e)
						.getServletError().getExceptionName().equals(
								DBConnParam.ConnectionParameterException.class.getName())
						|| ((com.selsaza.psnext.util.ServletException) e)
								.getServletError().getExceptionName().equals(
										PSNextVersions.VersionException.class.getName())) {
					return new ExternalFailure(obj, aug, null);

				}
				return new InternalFailure(obj, aug, null);

			} else if (e instanceof ExtException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new InternalFailure(obj, aug, null);
			} else if (e instanceof FieldContextException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new GetDataException(obj, aug, null);
			} else if (e instanceof FieldLoadDataException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new GetDataException(obj, aug, null);
			} else if (e instanceof FieldSecurityException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new AccessException(obj, aug, null);
			} else if (e instanceof FieldGetDataException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new GetDataException(obj, aug, null);
			} else if (e instanceof FieldPutDataException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				// Only this branch and the final one keep the original throwable as cause; the
				// others pass null.
				return new InvalidDataException(obj, aug, e);
			} else if (e instanceof com.selsaza.psnext.framework.LockException) {
				final com.selsaza.psnext.dbinterface.PersistentObject p = ((com.selsaza.psnext.framework.LockException) e)
						.getLockedObject();
				// If the locked object is null this reports it, then still builds a LockException
				// with an empty user name.
				Verify.assertTrue((p != null),
						"Persistent Object in LockException should not be null");
				return new LockException(obj, p == null ? "" : p
						.getLockHoldingUserName());
			} else if (e instanceof PSNextVersions.VersionException) {
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new ExternalFailure(obj, aug, null);
			} else if (e instanceof UnitGroupParser.UnitGroupParseException) {
				aug += e.getMessage();
				aug += " [" + callerName + "]";
				return new DataFormatException(obj, aug, null);
			} else if (e instanceof RuntimeException) {
				// Unmapped runtime exceptions are rethrown as is rather than converted, so callers
				// of wrap still see them.
				throw (RuntimeException) e;
			} else {
				// Checked exceptions that reach this point are reported before being turned into
				// InternalFailure.
				Verify.reportException(e,
						"non-runtime Java exception processed in PSException.wrap()");
				aug += ErrorProcessing.describeError(e);
				aug += " [" + callerName + "]";
				return new InternalFailure(obj, aug, e);
			}
		}
	}

	/**
	 * Record the object associated with the exception.
	 * 
	 * @param obj
	 *            the object most closely associated with the exception.
	 */
	public void setPSObject(PSObject obj) {
		this.obj = obj;
	}

	/**
	 * Test the object most closely associated with the exception. This is often
	 * <code>null</code>.
	 * 
	 * @return the object most closely related to the error or null if not set.
	 */
	public PSObject getPSObject() {
		return obj;
	}

} // end of class PSException
