/*
 * Scriptable action carrying one string value, serialized as a leading 0 int followed by the
 * string object, and rendered as setValue(...) with the value passed through
 * StringLiteralFormatter.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SetValue implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private String value;

    public SetValue() {
    }

    public SetValue(String value) {
        this.value = value;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        value = (String) in.readObject();
    }

    /**
     * A null value round-trips as null through serialization and is handed to the formatter as is.
     */
    @Override
    public String toScript() {
        return "setValue(" + StringLiteralFormatter.format(value) + ")";
    }
}
