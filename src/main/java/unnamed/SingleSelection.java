/*
 * Records one selected item, by name or by index, and writes a selectItem call. The stream holds
 * an int 0, then the index, then the name, and readExternal reads them back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Selects one item of a list or combo box. Written with the name when one is set, otherwise with the index.
 */
public class SingleSelection implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private int index;
    private String name;

    /**
     * Externalizable needs this public no-arg constructor. Until readExternal runs, index is 0 and
     * name is null.
     */
    public SingleSelection() {
    }

    public SingleSelection(int index) {
        this.index = index;
    }

    public SingleSelection(String name) {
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
        // A non-null name decides the form. new SingleSelection("Open") gives selectItem("Open"),
        // and new SingleSelection(2) gives selectItem(2). The name constructor leaves index at 0,
        // but that value is never used while name is set.
        if (name != null) {
            return "selectItem(" + StringLiteralFormatter.format(name) + ")";
        } else {
            return "selectItem(" + index + ")";
        }
    }
}
