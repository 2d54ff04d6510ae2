/*
 * Translates core sandbox events into API server events and fires them, but only when the code
 * runs on the server. handle looks up the DomainConfig for the sandbox connection and then chooses
 * a builder by the numeric event id. The builders cover a list of published projects, the id, name
 * and version of a saved or unlocked project, calendar status changes taken from CalendarInputs
 * providers, and the code and name of labor resources at version 0. An id with no case builds no
 * event, so nothing is fired. An ExtException from firing is printed and not rethrown.
 */
package unnamed;

import com.selsaza.psnext.api.PSServletBaseEvent;
import com.selsaza.psnext.api.event.CalStatusChangedEvent;
import com.selsaza.psnext.api.event.ProjectPublishedEvent;
import com.selsaza.psnext.api.event.ProjectSavedEvent;
import com.selsaza.psnext.api.event.ProjectUnlockedEvent;
import com.selsaza.psnext.api.event.ResourcePublishedEvent;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fire Event Api
 *
 */
public class ApiEventListener implements CoreEventListener {

    @Override
    public void handle(SandboxEvent event) {

        // On the client side the whole method does nothing.
        if (!Util.isClientSide()) {
            PSServletBaseEvent apiEvent = null;
            Sandbox sb = event.getSandbox();
            // The connection's domain path selects the DomainConfig, and that config's own domain
            // path is passed to every event constructed below.
            String node = sb.getContext().getConnParam().getDomainPath();
            DomainConfig cfg = PSServlet.getConfigData(node);
            String domain = cfg.getDomainPath();
            switch (event.getEventId()) {

                case 0: {
                    // For id 0 the published projects arrive as the raw event source. A source
                    // that is not a List leaves apiEvent null, so nothing fires.
                    if (event.getSource() instanceof List) {
                        apiEvent = new ProjectPublishedEvent(domain);
                        ((ProjectPublishedEvent) apiEvent).setPublishedProjectList((List) event.getSource());
                    }
                    break;
                }
                case 1: {
                    // Ids 1 and 10 both expect a DataProviderEvent whose provider is a Project.
                    // They copy the same id, name and version and differ only in the event class
                    // they build.
                    Project project = (Project) ((DataProviderEvent) event).getFieldDataProvider();
                    ProjectSavedEvent projectEvent = new ProjectSavedEvent(domain);
                    projectEvent.setID(project.getId());
                    projectEvent.setName(project.getName());
                    projectEvent.setVersion(project.getVersion());
                    apiEvent = projectEvent;
                    break;
                }
                case 10: {
                    Project project = (Project) ((DataProviderEvent) event).getFieldDataProvider();
                    ProjectUnlockedEvent projectEvent = new ProjectUnlockedEvent(domain);
                    projectEvent.setID(project.getId());
                    projectEvent.setName(project.getName());
                    projectEvent.setVersion(project.getVersion());
                    apiEvent = projectEvent;
                    break;
                }

                case 4: {
                    // Only a ProviderListEvent with a non-null provider list builds an event. An
                    // empty list still fires a CalStatusChangedEvent, with an empty status list.
                    if (event instanceof ProviderListEvent) {
                        ProviderListEvent evt = (ProviderListEvent) event;
                        if (evt.getProviders() != null) {
                            Iterator iter = evt.getProviders().iterator();

                            apiEvent = new CalStatusChangedEvent(domain);
                            ((CalStatusChangedEvent) apiEvent).setStatusChangedList(new ArrayList());

                            while (iter.hasNext()) {
                                // Each provider is cast to CalendarInputs, and each one adds an
                                // item holding its owner id, previous status and current status.
                                CalendarInputs oassignment = (CalendarInputs) iter.next();
                                CalStatusChangedEvent.CalStatusChangeItem item = new CalStatusChangedEvent.CalStatusChangeItem(oassignment.getOwnerId(), oassignment.getPreviousStatus(), oassignment.getStatus());
                                ((CalStatusChangedEvent) apiEvent).getStatusChangedList().add(item);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (event instanceof ProviderListEvent) {
                        ProviderListEvent evt = (ProviderListEvent) event;
                        if (evt.getProviders() != null) {
                            Iterator iter = evt.getProviders().iterator();

                            // The event is created before the loop, so an empty list, or a list
                            // with no resource at version 0, still fires with an empty published
                            // list.
                            apiEvent = new ResourcePublishedEvent(domain);
                            ((ResourcePublishedEvent) apiEvent).setPublishedList(new ArrayList());

                            while (iter.hasNext()) {
                                LaborResource res = (LaborResource) iter.next();
                                // Only resources at version 0 are reported. For example, resources
                                // at versions 0, 2 and 0 give two items.
                                if (res.getVersion() == 0) {
                                    ResourcePublishedEvent.ResourcePublishedItem item = new ResourcePublishedEvent.ResourcePublishedItem(res.getCode(), res.getName());
                                    ((ResourcePublishedEvent) apiEvent).getPublishedList().add(item);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
            }

            // The event fires only when one of the cases above built it.
            if ((cfg != null) && (event != null) && (apiEvent != null)) {
                // Fire Event Api
                try {
                    APIServerEvent.fire(apiEvent);
                } catch (ExtException e) {
                    // The failure is printed and handle returns normally, so the caller never sees
                    // it.
                    e.printStackTrace();
                }
            }
        }
    }
}
