/*
 * Sends custom emails for sandbox events whose type is an async trigger. On the client it passes
 * the sandbox's triggers for that type to CustomEmail, together with either the provider list or
 * the single provider. On the server it fires the domain's configured email triggers and treats
 * any non-empty returned text as an error. That error is an InvalidRecipientException when the
 * text reports no valid recipient addresses, and an ExtException otherwise. Every Throwable raised
 * inside handle is wrapped with a listener failure message before it leaves.
 */
package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.util.Collection;
import java.util.List;

/**
 * Send email (custom email)
 *
 */
public class EmailListener implements CoreEventListener {

    /**
     * A separate type for the no-valid-recipient case, so the catch block below can tell it apart
     * from other failures.
     */
    public static class InvalidRecipientException extends ExtException {
        private static final long serialVersionUID = 1L;

        public InvalidRecipientException(String s) {
            super(s);
        }
    }

    @Override
    public void handle(SandboxEvent event) throws ExtException {
        int type = event.getEventId();
        Sandbox sb = event.getSandbox();

        // Event types that are not async triggers are ignored before any other work is done.
        if (!event.isAsyncTrigger(type)) {
            return;
        }

        try {
            if (Util.isClientSide()) {
                Collection triggers = sb.getTriggers(type);

                if (event instanceof ProviderListEvent) {
                    ProviderListEvent providerEvent = (ProviderListEvent) event;
                    List providers = providerEvent.getProviders();
                    // On the client, an event that is neither a provider list nor a
                    // single-provider event sends nothing.
                    CustomEmail.sendToAll(type, sb, triggers, new LinkedNodeList(providers));
                } else if (event instanceof DataProviderEvent) {
                    DataProviderEvent devent = (DataProviderEvent) event;
                    CustomEmail.sendToProvider(type, sb, devent.getFieldDataProvider(), triggers);
                }

            } else {
                //  Server Email
                String node = sb.getContext().getConnParam().getDomainPath();
                DomainConfig cfg = PSServlet.getConfigData(node);
                String triggers = "";

                // Returns quietly when there is no config, or when the domain has no email trigger
                // for this event id.
                if (cfg == null || !cfg.hasEmailTrigger(event.getEventId())) {
                    return;
                }
                if (event instanceof ProviderListEvent) {
                    ProviderListEvent providerEvent = (ProviderListEvent) event;
                    List providers = providerEvent.getProviders();
                    triggers = cfg.fireEmailTriggers(type, sb, sb.getContext(), sb.getSessionData(),
                            new LinkedNodeList(providers), null);

                } else if (event instanceof DataProviderEvent) {
                    DataProviderEvent devent = (DataProviderEvent) event;
                    FieldDataProvider prov = devent.getFieldDataProvider();

                    // no single-provider email is fired for these event types
                    if (type == 3
                            || type == 9) {
                        return;
                    }

                    triggers = cfg.fireEmailTriggers(type, sb, sb.getContext(), sb.getSessionData(), prov);
                }
                // The fire call reports problems as text, and null or empty text means success.
                // For example, text containing "no valid recipient addresses" becomes an
                // InvalidRecipientException.
                if (triggers != null && triggers.length() > 0) {
                    if (triggers.contains("no valid recipient addresses"))
                        throw new InvalidRecipientException(triggers);
                    else
                        throw new ExtException(triggers);
                }
            }
        } catch (Throwable ex) {
            // The throws above sit inside the try block, so they are also wrapped here. The
            // recipient case is wrapped through InvalidRecipientException.wrap and everything else
            // through ExtException.wrap.
            if (ex instanceof InvalidRecipientException)
                throw InvalidRecipientException.wrap(ex, "Failure in EmailListener");
            else
                throw ExtException.wrap(ex, "Failure in EmailListener");
        }
    }
}
