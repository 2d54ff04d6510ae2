/*
 * Scriptable action holding one flag that renders as addToSelection() when true and select()
 * otherwise, serialized as a leading 0 int followed by the flag.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectCell implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    public boolean addToSelection;

    public SelectCell() {
    }

    public SelectCell(boolean addToSelection) {
        this.addToSelection = addToSelection;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeBoolean(addToSelection);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        addToSelection = in.readBoolean();
    }

    /**
     * Unlike SelectAction, it defines no equals or hashCode, so two instances with the same flag
     * are compared by identity.
     */
    @Override
    public String toScript() {
        if (addToSelection) {
            return "addToSelection()";
        } else {
            return "select()";
        }
    }
}
