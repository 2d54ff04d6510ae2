/*
 * Scriptable action holding one File, serialized as a leading 0 int followed by the File object,
 * and rendered as selectFile(new File(...)) with the path formatted as a literal.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectFile implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private File file;

    public SelectFile() {
    }

    public SelectFile(File file) {
        this.file = file;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(file);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        file = (File) in.readObject();
    }

    /**
     * Needs a non-null file; the no-argument constructor leaves it null until readExternal sets
     * it.
     */
    @Override
    public String toScript() {
        return "selectFile(new File(" + StringLiteralFormatter.format(file.getPath()) + "))";
    }
}
