package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.selsaza.psnext.light.shared.LightException;

/**
 * Static helpers for turning exceptions into dialog text and for deciding whether the page must
 * reload.
 */
public class ErrorProcUtils {
	/**
	 * This is the root exception handler object. It will pop up a dialog for
	 * any uncaught exception.
	 */
	public static class ClientExceptionHandler implements
			GWT.UncaughtExceptionHandler {
		public void onUncaughtException(Throwable e) {
			// Unwrapping first makes the dialog describe the single real cause and not the
			// umbrella wrapper.
			e = ErrorProcUtils.unwrapException(e);

			ErrorDialog errorDialog = new ErrorDialog("Unhandled exception: \n"
					+ ErrorProcUtils.describeException(e));
			errorDialog.show();
		}
	}

	/**
	 * Returns the leaf throwable that caused this one.
	 * 
	 * @param exception
	 */
	public static Throwable unwrapException(Throwable exception) {
		if (exception instanceof UmbrellaException) {
			UmbrellaException ue = (UmbrellaException) exception;
			// Only an umbrella with exactly one cause is unwrapped, recursively. With zero or
			// several causes the umbrella itself is returned.
			if (ue.getCauses().size() == 1)
				return unwrapException(ue.getCauses().iterator().next());
		}

		return exception;
	}

	/**
	 * Generates a formatted exception string.
	 * 
	 * @param exception
	 */
	public static String describeException(Throwable exception) {
		// A null exception yields a fixed message instead of a NullPointerException.
		if (exception != null) {
			String exceptionString = new String();

			if (exception instanceof LightException) {
				// For LightException the server-supplied message and stack string are used in
				// place of the client stack trace. Both are escaped because the result is rendered
				// as HTML.
				exceptionString = escapeText(((LightException) exception).getMessage());
				if (((LightException) exception).getStackString() != null)
					exceptionString += "\n"
							+ escapeText(((LightException) exception).getStackString());
			} else {
				// A null message from escapeText is added as the text "null" by string
				// concatenation.
				exceptionString = escapeText(exception.toString());

				if (exception.getStackTrace() != null)
					exceptionString += "\n"
							+ formatStackTrace(exception.getStackTrace());
			}
			return exceptionString;
		} else
			return "Null exception passed to LoginScreen.stringForStackTrace().";
	}

	/**
	 * Each element is escaped and ends with "<br/>", so three frames give three lines in HTML.
	 */
	public static String formatStackTrace(Object[] stackTrace) {
		String result = "";
		for (Object thisElement : stackTrace)
			result += escapeText(String.valueOf(thisElement)) + "<br/>";
		return result;
	}

	private static String escapeText(String text) {
		// A null input passes through as null instead of failing inside the escape call.
		return text == null ? null : SafeHtmlUtils.htmlEscape(text);
	}

	/**
	 * Returns true if this exception requires a full reload of the application,
	 * i.e. it is a LightException with id 8.
	 * 
	 * @param exception
	 */
	public static boolean requiresReload(Throwable exception) {
		// Null or non-LightException input always returns false.
		if (exception != null) {
			if (exception instanceof LightException)
				if (((LightException) exception).getId() == 8)
					return true;
		}
		return false;
	}
}
