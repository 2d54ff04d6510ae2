package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JList;

import org.fest.swing.driver.BasicJListCellReader;

/**
 * Selects several items of a list. Written with the names when they are set, otherwise with the indices.
 */
public class MultiSelection implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private int[] indices;
    private String[] names;

    public MultiSelection() {
    }

    public MultiSelection(int[] indices) {
        this.indices = indices;
    }

    public MultiSelection(String[] names) {
        this.names = names;
    }

    /**
     * The text the list shows for the item at index, as FEST reads it on replay; null for -1.
     */
    public static String itemNameAt(JList list, int index) {
        if (index < 0) return null;
        return new BasicJListCellReader().valueAt(list, index);
    }

    public static String[] selectedItemNames(JList list) {
        int[] idxs = list.getSelectedIndices();
        String[] names = new String[idxs.length];
        for (int i = 0; i < idxs.length; i++) {
            names[i] = itemNameAt(list, idxs[i]);
        }
        return names;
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
        if (names != null) {
            return "selectItems(new String[]{" + ArrayJoiner.join(names, new StringLiteralFormatter()) + "})";
        } else {
            return "selectItems(new int[]{" + ArrayJoiner.join(indices) + "})";
        }
    }
}
