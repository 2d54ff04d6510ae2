/*
 * Records whether a component was enabled and writes the matching FEST check into script. The
 * stream holds an int 0 and then the boolean, and readExternal reads them back in that same order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks whether a component is enabled.
 */
public class EnabledState implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private boolean state;

    /**
     * Externalizable needs a public no-arg constructor to create the object before readExternal
     * sets state.
     */
    public EnabledState() {
    }

    public EnabledState(boolean state) {
        this.state = state;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeBoolean(state);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        state = in.readBoolean();
    }

    @Override
    public String toScript() {
        // true gives requireEnabled() and false gives requireDisabled().
        return state ? "requireEnabled()" : "requireDisabled()";
    }
}
