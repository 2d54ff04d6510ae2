package com.selsaza.psnext.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class is used to hook into the MacOS/Aqua application framework
 * for handling the menu items "Quit" and "About".
 */
public class OSXAdapter implements InvocationHandler {

	public Object target;
	public Method targetMethod;
	public String methodName;
	/**
	 * Created on the first registration and reused by every later one.
	 */
	public static Object application; // the MacOS application under which we run

	// override this method to perform any operations on the event that came with the mac call
	// return true if the application can proceed, false otherwise
	public boolean invokeTargetMethod(Object event) throws InvocationTargetException, IllegalAccessException { 
		// The handler is called with no arguments. A null result counts as handled; otherwise the
		// result's text is parsed, so only "true", in any case, counts as handled.
		Object result = targetMethod.invoke(target, (Object[]) null);
		if (result == null) { return true; }
		else return Boolean.valueOf(result.toString()); 
	}

	public OSXAdapter(String proxyMethod, Object handlerTarget, Method handlerMethod) {
		this.methodName = proxyMethod;
		this.target = handlerTarget;
		this.targetMethod = handlerMethod;
	}

	/* If the event comes from a method we should handle, do it, and 
	 * integrate with the interface of the Mac application
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only a call whose method name equals methodName, with exactly one argument (the event),
		// reaches the handler; the proxy always returns null.
		if (matchesHandler(method, args)) {
			boolean handled = invokeTargetMethod(args[0]);
			setHandled(args[0], handled);
		}
		return null;
	}

	// was this a handler method that we recognize?
	public boolean matchesHandler(Method method, Object[] args) {
		return (targetMethod != null && methodName.equals(method.getName()) && args.length == 1);
	}

	// marks the event as handled via reflection
	public void setHandled(Object event, boolean handled) {
		if (event != null) {
			try {
				// getDeclaredMethod searches only the event's own class, not its superclasses.
				Method setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class[] { boolean.class });
				setHandledMethod.invoke(event, Boolean.valueOf(handled));
			} catch (Exception ex) {
				ErrorProcessing.report(ExtException.wrap(ex, "OSXAdapter was unable to handle an ApplicationEvent."));
			}
		}
	}

	// used for all registrations
	public static void registerApplicationListener(OSXAdapter adapter) {
		try {
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			if (application == null) {
				// The Application is created by reflection, so this class loads without the Apple
				// classes on the classpath.
				application = applicationClass.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
			}			
			Class<?> applicationListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
			Method addListenerMethod = applicationClass.getDeclaredMethod("addApplicationListener", new Class[] { applicationListenerClass });
			// Create a proxy object around this handler as an instance of the ApplicationListener
			Object osxAdapterProxy = Proxy.newProxyInstance(OSXAdapter.class.getClassLoader(), new Class[] { applicationListenerClass }, adapter);
			// Each registration adds a separate proxy listener, and each adapter answers only its
			// own method name.
			addListenerMethod.invoke(application, osxAdapterProxy);
		} 
		catch (ClassNotFoundException ex) {
			// Where EAWT is absent, the failure is reported rather than thrown.
			ErrorProcessing.report(ExtException.wrap(ex, "This OS does not support the Apple EAWT. Cannot handle events properly."));
		} 
		catch (Exception ex) {
			ErrorProcessing.report(ExtException.wrap(ex, "OS X Adapter could not talk to EAWT."));
		}
	}

	// public utility methods

	public static void setQuitHandler(Object target, Method quitHandler) {
		registerApplicationListener(new OSXAdapter("handleQuit", target, quitHandler));
	}
	public static void setAboutHandler(Object target, Method aboutHandler) {
		registerApplicationListener(new OSXAdapter("handleAbout", target, aboutHandler));
	}
}
