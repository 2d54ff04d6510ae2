package com.selsaza.psnext.framework;

import netscape.javascript.JSObject;

/**
 * This class allows the Java code to call the JavaScript method
 * 'openWindow()' of the page hosting the applet.
 */
public class JSObjectBridge
{
	/**
	 * JSObject.getWindow(Applet), which the JDKs since 11 no longer hold, looked up where the Java
	 * plug-in provides it; elsewhere this throws.
	 */
	public static JSObject getWindow(java.applet.Applet applet) throws Exception
	{
		return (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, applet);
	}

	public static void openWindow(String url) throws Exception
	{
		// Needs a current container holding an applet; the page must define openWindow.
		JSObject win = getWindow(StaticContainer.getCurrentContainer().applet);
		win.call("openWindow", url);
	}
}
