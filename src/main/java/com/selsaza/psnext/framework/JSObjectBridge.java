package com.selsaza.psnext.framework;

import netscape.javascript.JSObject;
import java.applet.Applet;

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
	public static JSObject getWindow(Applet applet) throws Exception
	{
		return (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
	}

	public static void openWindow(String url) throws Exception
	{
		// Needs a current container holding an applet; the page must define openWindow.
		JSObject win = getWindow(StaticContainer.getCurrentContainer().applet);
		win.call("openWindow", url);
	}
}
