/*
 * Records a chosen tab, by title or by index, and writes a selectTab call. The stream holds an int
 * 0, then the index, then the name, and readExternal reads them back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Selects a tab of a tabbed pane. Written with the name when one is set, otherwise with the index.
 */
public class TabSelector implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private int index;
    private String name;

    /**
     * Externalizable needs this public no-arg constructor. Until readExternal runs, index is 0 and
     * name is null.
     */
    public TabSelector() {
    }

    public TabSelector(int index) {
        this.index = index;
    }

    public TabSelector(String name) {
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

    @Override
    public String toScript() {
        // A non-null name wins. new TabSelector("General") gives selectTab("General"), and new
        // TabSelector(1) gives selectTab(1). The name constructor leaves index at 0, but that
        // value is unused while name is set.
        if (name != null) {
            return "selectTab(" + StringLiteralFormatter.format(name) + ")";
        } else {
            return "selectTab(" + index + ")";
        }
    }
}
