/*
 * Runs a custom client command's listener on the calling thread. fire checks that the command is
 * enabled, turns undo off and stops editing in the active editor. It then sets the training and
 * synchronous flags on the InvokeAPIEvent and lets DoRequestPerformed call the listener and record
 * timing. Any failure inside comes back as a ClientCommandException naming the command, and undo,
 * refresh and repaint are switched on again however the call ends.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.api.PSClientBaseEvent;
import com.selsaza.psnext.api.clientevent.InvokeAPIEvent;
import com.selsaza.psnext.api.clientevent.InvokeAPIEventListener;
import com.selsaza.psnext.client.TrainingClientSession;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.EventListener;
import java.util.EventObject;
import java.util.ResourceBundle;

public class APIClientEvent extends EventObject {
    private static Log log = Log.getLog(APIClientEvent.class);
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.customize.APIEvent");
    private static final long serialVersionUID = 1L;

    public APIClientEvent(Object source) {
        super(source);
    }

    /**
     * A null ccinfo makes this a no-op; the disabled check sits outside the try, so
     * DisabledClientCommandException reaches the caller unwrapped.
     */
    public static void fire(Sandbox sandbox, InvokeAPIEvent evt, CustomCommandEventInfo ccinfo) throws ExtException {
        if (null != ccinfo) {
            if (ccinfo.isDisabled()) {
                throw new APIClientEvent.DisabledClientCommandException(CustomCommandPanel.resources.getString("disabledDuringFire"));
            }

            try {
                ExtUndoManager.setUndoEnabled(false);
                sandbox.getActiveEditor().stopEditing();
                log.info("Fire command '" + evt.getSource() + "'");
                // Only the session's class decides training: a TrainingClientSession sets the flag
                // and any other session clears it.
                boolean changeDomain = Util.getClient().getCurrentSession() instanceof TrainingClientSession;
                evt.setTrainingDomain(changeDomain);
                // ccinfo must also be a CustomEventInfo, otherwise this cast throws and the
                // failure is wrapped below like any other.
                CustomEventInfo cinfo = (CustomEventInfo) ccinfo;
                evt.setSynchronous(cinfo.synchronous);
                EventListener listener = ccinfo.createListener();
                // With a null listener nothing is called, but the finally block still runs.
                if (listener != null) {
                    APIClientEvent.DoRequestPerformed doRequestPerformed = new APIClientEvent.DoRequestPerformed(listener, evt, ccinfo.isReadOnly());

                    try {
                        doRequestPerformed.perform();
                    } catch (ClassCastException castException) {
                        String msg = MessageFormat.format(messages.getString("It_appears_the_event_listener"), new Integer(evt.getEventID()));
                        throw new ExtException(castException, msg);
                    }
                }
            } catch (Throwable failure) {
                throw new ClientCommand.ClientCommandException(ccinfo.getName(), failure);
            } finally {
                // Runs after success or failure, so refresh and repaint are switched on even if
                // the listener switched them off or threw.
                ExtUndoManager.setUndoEnabled(true);
                Util.setRefreshEnabled(true);
                Util.setRepaintEnabled(true);
            }
        }

    }

    public static Log getLog() {
        return log;
    }

    public static class DisabledClientCommandException extends ExtException {
        private static final long serialVersionUID = 1L;

        public DisabledClientCommandException(String msg) {
            super(msg);
        }
    }

    static class DoRequestPerformed {
        private EventListener listener;
        private PSClientBaseEvent event;
        private boolean synchronous;

        /**
         * The readOnly argument is stored in the field named synchronous, and that field decides
         * whether memory is measured.
         */
        public DoRequestPerformed(EventListener listener, PSClientBaseEvent event, boolean readOnly) {
            this.listener = listener;
            this.event = event;
            this.synchronous = readOnly;
        }

        public void perform() {
            // Only event ID 0 is handled; for any other ID perform calls nothing and records
            // nothing.
            switch (this.event.getEventID()) {
                case 0:
                    APIClientEvent.getLog().info("Calling InvokeAPIEventListener requestPerformed for command '" + this.event.getSource() + "'");

                    long memoryBefore = 0L;
                    long timeBefore = 0L;
                    String s = "Invoke API: " + this.event.getSource();

                    // memory usage is only audited when the flag is set
                    if (synchronous) {
                        memoryBefore = PerformanceAuditor.MemoryUsage.measure(s);
                    }
                    // The time is taken after the memory measurement, so the recorded duration
                    // does not include that measurement.
                    timeBefore = PerformanceAuditor.now();

                    ((InvokeAPIEventListener) this.listener).requestPerformed((InvokeAPIEvent) this.event);

                    PerformanceAuditor.Generic.record(s, timeBefore);
                    if (synchronous) {
                        PerformanceAuditor.MemoryUsage.record(s, memoryBefore);
                    }
            }

        }
    }
}
