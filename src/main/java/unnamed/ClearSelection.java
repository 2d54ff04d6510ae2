package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Clears the selection of a list. Has no state; only the leading int is serialized.
 */
public class ClearSelection implements ScriptableAction {
    public static final long serialVersionUID = 1L;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
    }

    @Override
    public String toScript() {
        return "clearSelection()";
    }
}
