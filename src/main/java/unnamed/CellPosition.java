package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One cell of a grid, by row and column, in that order.
 */
public class CellPosition implements PathStep {
    public static final long serialVersionUID = 1L;
    private int row;
    private int column;

    public CellPosition() {
    }

    public CellPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeInt(row);
        out.writeInt(column);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        row = in.readInt();
        column = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // The script window drops a repeated selection of the same cell by comparing paths.
        return o instanceof CellPosition && row == ((CellPosition) o).row && column == ((CellPosition) o).column;
    }

    @Override
    public int hashCode() {
        return 31 * row + column;
    }

    @Override
    public String toScript() {
        return "cell(" + row + "," + column + ")";
    }
}
