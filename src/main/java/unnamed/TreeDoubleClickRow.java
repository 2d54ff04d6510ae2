/*
 * Records a double-clicked tree row by its row number and writes a doubleClickRow call. The stream
 * holds an int 0 and then the row, and they are read back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Double-clicks a tree row.
 */
public class TreeDoubleClickRow implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private int row;

    /**
     * Externalizable needs this public no-arg constructor; row stays 0 until readExternal sets it.
     */
    public TreeDoubleClickRow() {
    }

    public TreeDoubleClickRow(int row) {
        this.row = row;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeInt(row);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        row = in.readInt();
    }

    @Override
    public String toScript() {
        // The row goes in as a bare number, so row 4 gives doubleClickRow(4).
        return "doubleClickRow(" + row + ")";
    }
}
