package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

/**
 *
 * Represents a command being processed in a sandbox.
 */
public class SandboxCommand extends WorkflowActionEvent {

    /**
     * The command nodes list may stay null until getCommandNodes creates it lazily.
     */
    private Slot slot;
    private LinkedNodeList<FieldDataProvider> fieldProviders;

    /**
     * Creates a new instance of SandboxCommand
     */
    public SandboxCommand(
            int trigger, Sandbox sb,
            FieldDataProvider applyTo,
            WFActionCmdInfo.CommandListProvider cmd,
            long version,
            Slot slotId) {
        super(trigger, sb, applyTo, cmd, version);
        this.slot = slotId;
    }

    /**
     * Creates a new instance of SandboxCommand
     */
    public SandboxCommand(
            int trigger, Sandbox sb,
            FieldDataProvider applyTo,
            WFActionCmdInfo.CommandListProvider cmd,
            long version,
            Slot slotId,
            LinkedNodeList<FieldDataProvider> providers) {
        // Chains to the six-argument constructor first so the slot is set before the provider list
        // is stored.
        this(trigger, sb, applyTo, cmd, version, slotId);
        this.fieldProviders = providers;
    }

    /**
     * get slot
     */
    @Override
    public Slot getSlot() {
        return slot;
    }

    /**
     * get the command nodes, creating an empty list on first use
     */
    @Override
    public LinkedNodeList<FieldDataProvider> getCommandNodes() {
        // Callers always get a list back; the created list is kept, so later additions persist.
        if (fieldProviders == null) {
            fieldProviders = new LinkedNodeList<FieldDataProvider>();
        }
        return fieldProviders;
    }
}
