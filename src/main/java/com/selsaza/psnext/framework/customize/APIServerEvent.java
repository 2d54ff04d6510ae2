/*
 * Delivers server-side API events to listeners configured per domain. fire finds the DomainConfig
 * for the event's domain and copies the training flag, servlet URL and login values onto the
 * event. It then runs the listener on a new DoRequestPerformed thread. For synchronous
 * configurations it waits for that thread and then removes the thread's StaticContainer entry. The
 * thread chooses which listener call to make from the event ID, while getListener and
 * lookupEventInfo do the same configuration lookup without firing.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.api.PSBaseEvent;
import com.selsaza.psnext.api.PSServletBaseEvent;
import com.selsaza.psnext.api.PSServletEvent;
import com.selsaza.psnext.api.PSServletListener;
import com.selsaza.psnext.api.event.CalStatusChangedEvent;
import com.selsaza.psnext.api.event.CalStatusChangedListener;
import com.selsaza.psnext.api.event.ProjectPublishedEvent;
import com.selsaza.psnext.api.event.ProjectPublishedListener;
import com.selsaza.psnext.api.event.ProjectSavedEvent;
import com.selsaza.psnext.api.event.ProjectSavedListener;
import com.selsaza.psnext.api.event.ProjectUnlockedEvent;
import com.selsaza.psnext.api.event.ProjectUnlockedListener;
import com.selsaza.psnext.api.event.ResourcePublishedEvent;
import com.selsaza.psnext.api.event.ResourcePublishedListener;
import com.selsaza.psnext.api.event.TimesheetStatusChangedEvent;
import com.selsaza.psnext.api.event.TimesheetStatusChangedListener;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.text.MessageFormat;
import java.util.EventListener;
import java.util.EventObject;
import java.util.ResourceBundle;

public class APIServerEvent extends EventObject {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.customize.APIServerEvent");
    private static final long serialVersionUID = 1L;

    public APIServerEvent(Object source) {
        super(source);
    }

    /**
     * Thread that casts the listener and event to the pair matching the event ID and calls
     * requestPerformed once.
     */
    static class DoRequestPerformed extends Thread {
        private EventListener listener;
        private PSBaseEvent event;

        public DoRequestPerformed(EventListener listener, PSBaseEvent event) {
            super("DoRequestPerformed");
            this.listener = listener;
            this.event = event;
        }

        @Override
        public void run() {
            try {
                // The handled IDs are 0 to 4 and 10; any other ID ends the thread without calling
                // the listener.
                switch (this.event.getEventID()) {
                    case 0:
                        // For ID 0 a PSServletListener receives a PSServletEvent wrapping the
                        // event, and any other listener must be a ProjectPublishedListener; either
                        // way the event must be a ProjectPublishedEvent.
                        if (listener instanceof PSServletListener) {
                            ((PSServletListener) this.listener).requestPerformed(new PSServletEvent((ProjectPublishedEvent) this.event));
                        } else {
                            ((ProjectPublishedListener) this.listener).requestPerformed((ProjectPublishedEvent) this.event);
                        }
                        break;
                    case 1:
                        ((ProjectSavedListener) this.listener).requestPerformed((ProjectSavedEvent) this.event);
                        break;
                    case 2:
                        ((ResourcePublishedListener) this.listener).requestPerformed((ResourcePublishedEvent) this.event);
                        break;
                    case 3:
                        ((TimesheetStatusChangedListener) this.listener).requestPerformed((TimesheetStatusChangedEvent) this.event);
                        break;
                    case 4:
                        ((CalStatusChangedListener) this.listener).requestPerformed((CalStatusChangedEvent) this.event);
                        break;
                    case 10:
                        ((ProjectUnlockedListener) this.listener).requestPerformed((ProjectUnlockedEvent) this.event);
                }
            } catch (ClassCastException castException) {
                // This exception is thrown on the worker thread, so it goes to that thread's
                // uncaught-exception handling and never reaches the caller of fire, even after
                // join.
                String msg = MessageFormat.format(APIServerEvent.messages.getString("It_appears_the_event_listener"), new Integer(this.event.getEventID()));
                throw new ApiRuntimeException(castException, msg);
            }
        }
    }

    public static void fire(PSServletBaseEvent evt) throws ExtException {
        // A missing DomainConfig is an error, while a missing listener entry below just means
        // nobody is notified.
        DomainConfig dc = PSServlet.getConfigData(evt.getDomainPath());
        if (dc == null) {
            throw new ExtException("The DomainConfig object for domain " + evt.getDomainPath() + " does not exist.  The PSServletListener for the event with ID " + evt.getEventID() + " will not be notified.");
        } else {
            CustomServletEventInfo cinfo = dc.getCustomListenerInfo(evt.getEventID());
            if (cinfo != null) {
                // The event takes its training flag from the domain and its servlet URL and login
                // values from the listener entry before any listener sees it.
                evt.setTrainingDomain(dc.isTrainingDomain());
                evt.setServletURL(cinfo.getServletUrl());
                evt.setLoginID(cinfo.getLoginId());
                evt.setPwd(cinfo.getPassword());
                EventListener elistener = dc.getCustomListener(evt.getEventID());
                if (null != elistener) {
                    APIServerEvent.DoRequestPerformed drp = new APIServerEvent.DoRequestPerformed(elistener, evt);

                    // The thread starts in both modes; only a synchronous entry makes fire wait.
                    drp.start();
                    if (cinfo.getSynchronous()) {
                        try {
                            // join returns once run ends, whether normally or by an exception, so
                            // a listener failure does not surface here.
                            drp.join();
                        } catch (InterruptedException interrupted) {
                            // Only the waiting thread was interrupted; the listener thread keeps
                            // running.
                            throw new ExtException(interrupted, "InterruptedException");
                        } finally {
                            // Removal runs whether join finished or was interrupted; asynchronous
                            // calls skip this block entirely.
                            StaticContainer.removeThreadContainer(drp);
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns what the domain's entry for eventId creates, or null when there is no entry; a
     * missing domain throws from lookupEventInfo.
     */
    public static EventListener getListener(String domain, int eventId) throws ExtException {
        EventListener listener = null;
        CustomEventInfo cinfo = lookupEventInfo(domain, eventId);
        if (cinfo != null) {
            listener = cinfo.createListener();
        }

        return listener;
    }

    /**
     * Takes the domain as a plain string; a missing DomainConfig throws, while a missing entry for
     * eventId returns null.
     */
    public static CustomEventInfo lookupEventInfo(String domain, int eventId) throws ExtException {
        CustomEventInfo cinfo = null;
        DomainConfig dc = PSServlet.getConfigData(domain);
        if (dc == null) {
            throw new ExtException("The DomainConfig object for domain " + domain + " does not exist.  The PSServletListener for the event with ID " + eventId + " will not be notified.");
        }
        cinfo = dc.getCustomListenerInfo(eventId);
        return cinfo;
    }
}
