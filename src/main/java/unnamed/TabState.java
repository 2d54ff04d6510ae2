/*
 * Records the selected tab's title and index and writes a requireSelectedTab check that tests
 * both. The stream holds an int 0, then the title, then the index, and they are read back in that
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks which tab of a tabbed pane is selected: its title and its index.
 */
public class TabState implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private String title;
    private int index;

    /**
     * Externalizable needs a public no-arg constructor to create the object before readExternal
     * fills it.
     */
    public TabState() {
    }

    public TabState(String title, int index) {
        this.title = title;
        this.index = index;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(title);
        out.writeInt(index);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        title = (String) in.readObject();
        index = in.readInt();
    }

    @Override
    public String toScript() {
        // Both values always appear. Title "General" at index 1 gives
        // requireSelectedTab("General", Index.atIndex(1)), and a null title is written as null.
        return "requireSelectedTab(" + StringLiteralFormatter.format(title) + ", Index.atIndex(" + index + "))";
    }
}
