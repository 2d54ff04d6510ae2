package com.selsaza.psnext.client;

import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

/**
 * Pump AWT Event Dispatch Thread by using reflection.
 * This class provides reflection access to the private method
 * java.awt.EventDispatchThread.pumpEventsForHierarchy, so that events can be pumped
 * until a dispatcher is told to stop.
 */
public class AWTReflectDispatcherFactory {
    /**
     * These fields are null when the reflection lookup fails, and available is then false. Callers
     * must check available before pumping.
     */
    private static final Class conditionalClass;
    private static final Class componentClass;
    public static final boolean available;
    private static final Method pumpMethod;
    static {
        Method tmpPumpMethod = null;
        Class tmpConditionalClass = null;
        Class tmpComponentClass = null;
        try {
            tmpConditionalClass = Class.forName("java.awt.Conditional"); 
            tmpComponentClass = Class.forName("java.awt.Component");
            Class eventDispatchThreadClass = Class.forName("java.awt.EventDispatchThread");
            // The pump method takes a Conditional and a Component, and it must be called on the
            // thread that is the EventDispatchThread.
            tmpPumpMethod = eventDispatchThreadClass.getDeclaredMethod("pumpEventsForHierarchy", new Class[]{tmpConditionalClass, tmpComponentClass});
            tmpPumpMethod.setAccessible(true);
        } catch (Exception e) {
            Verify.report(e, "Could not do reflection for EventDispatch for embedded thread progress/cancel");
        }
        conditionalClass = tmpConditionalClass;
        componentClass = tmpComponentClass;
        pumpMethod = tmpPumpMethod;
        // This is true only when the method was found and setAccessible succeeded.
        available = pumpMethod != null && pumpMethod.isAccessible();
    }

    public AWTReflectDispatcherFactory(){
    }

    public AWTReflectDispatcher newDispatcher() {
        return new AWTReflectDispatcher();
    }
    /** Pumps events until run() has been called from the EDT;
     * the pump method keeps asking invoke whether to go on. **/
    public class AWTReflectDispatcher implements InvocationHandler, Runnable{
        private boolean finished = false;
        public void pumpEvents(Component c)
        throws Throwable {
            try {
                // The proxy stands in for the Conditional. Each time it is asked whether to go on,
                // invoke answers from finished.
                Object conditional = Proxy.newProxyInstance(getConditionalClass().getClassLoader(), new Class[] {getConditionalClass()}, this);
                // The pump is invoked on the current thread with a null component, so this must
                // run on the event dispatch thread.
                getPumpMethod().invoke(Thread.currentThread(), new Object[]{conditional, null});
            } catch(InvocationTargetException u) {
                // rethrow what the pumped method threw
                throw u.getTargetException();
            }
        }

        //from invokeLater
        public void runLater(){
            // Because this is queued as an event, the pump dispatches it and then stops after the
            // events already queued ahead of it.
            SwingUtilities.invokeLater(this);
        }
        // from Runnable: marks the dispatcher finished, so invoke returns false and
        // the event pump stops
        public void run(){
            finished = true;
        }
        // from InvocationHandler
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every method called on the proxy gets this answer, whatever its name.
            if (finished) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        }
    }
    public static Class getConditionalClass() {
        return conditionalClass;
    }
    public static Method getPumpMethod() {
        return pumpMethod;
    }
}
