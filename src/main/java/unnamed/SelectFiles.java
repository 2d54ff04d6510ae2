/*
 * Scriptable action holding an array of File objects, written whole after a leading 0 int and
 * rendered as a selectFiles call with a File array literal.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectFiles implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private File[] files;

    public SelectFiles() {
    }

    public SelectFiles(File[] files) {
        this.files = files;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(files);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        files = (File[]) in.readObject();
    }

    @Override
    public String toScript() {
        // A comma precedes every element but the first, and each path goes through
        // StringLiteralFormatter. With two files the result is selectFiles(new File[]{new
        // File(...),new File(...)}), and an empty array gives selectFiles(new File[]{}).
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (i > 0) {
                sb.append(",");
            }
            sb.append("new File(" + StringLiteralFormatter.format(file.getPath()) + ")");
        }
        return "selectFiles(new File[]{" + sb + "})";
    }
}
