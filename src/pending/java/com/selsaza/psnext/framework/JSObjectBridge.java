package com.selsaza.psnext.framework;

import netscape.javascript.JSObject;

/**
 * This class allows the Java code to call the JavaScript method
 * 'openWindow()' of the page hosting the applet.
 */
public class JSObjectBridge
{
	public static void openWindow(String url)
	{
		// Needs a current container holding an applet; the page must define openWindow.
		JSObject win = JSObject.getWindow(StaticContainer.getCurrentContainer().applet);
		win.call("openWindow", url);
	}
}
