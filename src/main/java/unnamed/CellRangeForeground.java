/*
 * Records the expected foreground colors of a grid range as rows of java.awt.Color and writes them
 * as a requireForegroundColors script call. It is externalized as an int 0 followed by the whole
 * array as one object.
 */
package unnamed;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks the foreground colors of a range of grid cells, one array per row.
 */
public class CellRangeForeground implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private Color[][] foregroundColors;

    public CellRangeForeground() {
    }

    public CellRangeForeground(Color[][] foregroundColors) {
        this.foregroundColors = foregroundColors;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading int is written here and skipped on read, so both methods must keep it first.
        out.writeInt(0);
        out.writeObject(foregroundColors);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        // The cast throws ClassCastException if the stream holds anything other than a Color[][];
        // a null array that was written reads back as null.
        foregroundColors = (Color[][]) in.readObject();
    }

    @Override
    public String toScript() {
        return "requireForegroundColors(new Color[][]{" + ArrayJoiner.join(foregroundColors, new ColorFormatter()) + "})";
    }
}
