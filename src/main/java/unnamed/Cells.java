/*
 * Path step naming a rectangular cell range by start and end row and column, serialized after a
 * leading 0 int and rendered as a cells script call.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Cells implements PathStep {
    public static final long serialVersionUID = 1L;
    private int startRow;
    private int endRow;
    private int startColumn;
    private int endColumn;

    public Cells() {
    }

    /**
     * Arguments come in start row, start column, end row, end column order, the same order
     * writeExternal, readExternal and toScript use, though the fields are declared differently.
     */
    public Cells(int startRow, int startColumn, int endRow, int endColumn) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeInt(startRow);
        out.writeInt(startColumn);
        out.writeInt(endRow);
        out.writeInt(endColumn);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        startRow = in.readInt();
        startColumn = in.readInt();
        endRow = in.readInt();
        endColumn = in.readInt();
    }

    @Override
    public String toScript() {
        // For example, Cells(1, 2, 3, 4) renders as cells(1,2,3,4).
        return "cells(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")";
    }
}
