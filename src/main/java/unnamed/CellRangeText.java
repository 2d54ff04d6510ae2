/*
 * Records the expected text of a grid range as rows of strings and writes them as a requireValues
 * script call, with each value formatted by StringLiteralFormatter. The stream holds an int 0,
 * then the array.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks the values shown in a range of grid cells, one array per row.
 */
public class CellRangeText implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private String[][] values;

    public CellRangeText() {
    }

    public CellRangeText(String[][] values) {
        this.values = values;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        // Writing the array as one object keeps each row's length, so rows of different lengths
        // survive the round trip.
        out.writeObject(values);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        // The cast fails with ClassCastException unless the stream holds a String[][].
        values = (String[][]) in.readObject();
    }

    @Override
    public String toScript() {
        return "requireValues(new String[][]{" + ArrayJoiner.join(values, new StringLiteralFormatter()) + "})";
    }
}
