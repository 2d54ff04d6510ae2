/*
 * Path step that refers to an item by name or by index, serialized as a leading 0 int, then the
 * index, then the name object.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ItemRef implements PathStep {
    public static final long serialVersionUID = 1L;
    private int index;
    private String name;

    public ItemRef() {
    }

    public ItemRef(int index) {
        this.index = index;
    }

    public ItemRef(String name) {
        this.name = name;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeInt(index);
        out.writeObject(name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        index = in.readInt();
        name = (String) in.readObject();
    }

    /**
     * A non-null name takes priority, so an object built with the index constructor has a null
     * name and renders as item(index). The name goes through StringLiteralFormatter.
     */
    @Override
    public String toScript() {
        if (name != null) {
            return "item(" + StringLiteralFormatter.format(name) + ")";
        } else {
            return "item(" + index + ")";
        }
    }
}
