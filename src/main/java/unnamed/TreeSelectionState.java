/*
 * Records a tree's selection as row indices or as path names and writes a requireSelection check.
 * Each constructor sets only one of the two arrays. writeExternal always writes an int 0, then
 * indices, then names, and readExternal reads them back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks the rows or paths selected in a tree. Written with the names when they are set, otherwise with the indices.
 */
public class TreeSelectionState implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private int[] indices;
    private String[] names;

    /**
     * Externalizable needs this public no-arg constructor; both arrays stay null until
     * readExternal fills them.
     */
    public TreeSelectionState() {
    }

    public TreeSelectionState(int[] indices) {
        this.indices = indices;
    }

    public TreeSelectionState(String[] names) {
        this.names = names;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(indices);
        out.writeObject(names);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        indices = (int[]) in.readObject();
        names = (String[]) in.readObject();
    }

    @Override
    public String toScript() {
        // Names take precedence over indices, and only the names form sets separator("|") so that
        // each '|'-joined path splits into node texts. {"Root|A"} gives
        // separator("|").requireSelection(new String[]{"Root|A"}). With indices, the check is
        // written as requireSelection(new int[]{...}).
        if (names != null) {
            return "separator(\"|\").requireSelection(new String[]{" + ArrayJoiner.join(names, new StringLiteralFormatter()) + "})";
        } else {
            return "requireSelection(new int[]{" + ArrayJoiner.join(indices) + "})";
        }
    }
}
