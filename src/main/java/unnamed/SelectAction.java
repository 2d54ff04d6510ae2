/*
 * Scriptable selection action whose single flag chooses between replacing and extending the
 * selection; in serialized form the flag follows a leading 0 int.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectAction implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    public boolean addToSelection;

    public SelectAction() {
    }

    public SelectAction(boolean addToSelection) {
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

    @Override
    public boolean equals(Object o) {
        // equals compares addToSelection, so a select and an add-to-selection of this class differ.
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Because getClass is compared, a subclass instance never equals a SelectAction, even when
        // the flag matches.
        if (getClass() != o.getClass()) {
            return false;
        }
        return addToSelection == ((SelectAction) o).addToSelection;
    }

    /**
     * Hashes the same flag that equals compares, so equal objects share a hash of 1 or 0.
     */
    @Override
    public int hashCode() {
        return addToSelection ? 1 : 0;
    }

    /**
     * Renders addToSelection() when the flag is set and select() otherwise.
     */
    @Override
    public String toScript() {
        if (addToSelection) {
            return "addToSelection()";
        }
        return "select()";
    }
}
