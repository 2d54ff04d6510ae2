/*
 * Runs job triggers for sandbox events whose type is a sync trigger. On the client, a
 * DataProviderEvent that has a collection is passed to GenerateView.triggerUpdate. On the server,
 * job triggers fire only when the domain config has one for this event id in the current session
 * state. They fire once for each provider of a provider list, or once for a single provider. For
 * ids 6 and 7 the project is first reopened through prepareProject. Any Throwable is wrapped in an
 * ExtException.
 */
package unnamed;

import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Iterator;

/**
 *
 * Fire Server Side Job Trigger
 */
public class JobTriggerListener implements CoreEventListener {

    @Override
    public void handle(SandboxEvent event) throws ExtException {
        int type = event.getEventId();
        Sandbox sb = event.getSandbox();

        // Event types that are not sync triggers return at once.
        if (!event.isSyncTrigger(type))
            return;

        try {
            if (Util.isClientSide()) {
                if (event instanceof DataProviderEvent) {
                    DataProviderEvent devent = (DataProviderEvent) event;
                    // Without a collection, nothing is updated on the client.
                    if (devent.getCollection() != null)
                        GenerateView.triggerUpdate(type, sb, devent.getFieldDataProvider(), devent.getCollection());
                }

            } else {
                //  Server Job Trigger
                String node = sb.getContext().getConnParam().getDomainPath();
                DomainConfig cfg = PSServlet.getConfigData(node);

                if (cfg != null && cfg.hasJobTrigger(event.getEventId(), sb.getSessionState())) {
                    if (event instanceof ProviderListEvent) {
                        // Triggers fire separately for each provider, so a list of three providers
                        // fires them three times.
                        Iterator it = ((ProviderListEvent) event).getProviders().iterator();
                        while (it.hasNext()) {
                            Object prov = it.next();
                            cfg.fireJobTriggers(type, sb, sb.getContext(), sb.getSessionData(), prov);

                        }
                    }
                    else if (event instanceof DataProviderEvent) {

                        DataProviderEvent devent = (DataProviderEvent) event;
                        FieldDataProvider prov = devent.getFieldDataProvider();
                        // these event types reload the project before firing
                        if (type == 6) {
                            // For id 6 the provider is a Project, and its version chooses what to
                            // open. For id 7 it is a PurgeProject, and its status is passed in the
                            // version parameter.
                            Project pj = (Project) devent.getFieldDataProvider();
                            prov = prepareProject(devent, pj.getInternalId(), pj.getVersion());
                        }
                        else if (type == 7) {
                            PurgeProject pj = (PurgeProject) devent.getFieldDataProvider();
                            prov = prepareProject(devent, pj.getInternalId(), pj.getStatus());
                        }

                        cfg.fireJobTriggers(type, sb, sb.getContext(), sb.getSessionData(), prov);

                    }
                }
            }
        } catch (Throwable ex) {
            throw ExtException.wrap(ex, "Failure in DataViewListener");
        }
    }

    /**
     * Opens the project by internal id and version into the event's sandbox, then readies it. The
     * validator requirements are added and the validator is registered before the project is
     * prepared for the sandbox. The tasks are then prepared, renumbered and finished, in that
     * order.
     */
    public Project prepareProject(DataProviderEvent evt, long projectId, int version) throws ExtException {
        Sandbox dest = evt.getSandbox();

        Project newProject = Project.openServerProject(dest,
                                        evt.getDatabase(),
                                        projectId,
                                        version, false);
        // A null result from opening the project fails here through Verify, before any of the
        // preparation steps run.
        Verify.isTrue(newProject != null, "Project should not be null");
        newProject.addValidateRequirements(dest, evt.getValidator());
        dest.registerValidator(evt.getDatabase(), evt.getValidator(), true);
        newProject.prepareForSandbox(dest);
        newProject.prepareTasks();
        newProject.renumberTasks2();
        newProject.finishTasks();

        return newProject;
    }
}
