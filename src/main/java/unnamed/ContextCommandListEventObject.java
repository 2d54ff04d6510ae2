package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

/**
 * A workflow action event run in a context: the context type is kept as the event flags and the
 * commands run against the given slot.
 */
public class ContextCommandListEventObject extends WorkflowActionEvent {
    private Slot slot;

    public ContextCommandListEventObject(int eventId, Sandbox sandbox, FieldDataProvider cdp,
            WFActionCmdInfo.CommandListProvider clp, long contextType, Slot slot) {
        super(eventId, sandbox, cdp, clp, contextType);
        this.slot = slot;
    }

    @Override
    public Slot getSlot() {
        return slot;
    }
}
