/*
 * Records a double-clicked tree path as one string of node texts and writes a doubleClickPath
 * call. The stream holds an int 0 and then that string, and they are read back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Double-clicks a tree path, its node texts joined with '|'.
 */
public class TreeDoubleClickPath implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private String value;

    /**
     * Externalizable needs this public no-arg constructor; value stays null until readExternal
     * sets it.
     */
    public TreeDoubleClickPath() {
    }

    public TreeDoubleClickPath(String value) {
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

    @Override
    public String toScript() {
        // separator("|") is set first so that FEST splits the string at '|' into node texts. For
        // example, "Root|Child" gives separator("|").doubleClickPath("Root|Child").
        return "separator(\"|\").doubleClickPath(" + StringLiteralFormatter.format(value) + ")";
    }
}
