/*
 * Holds tree paths to select, externalizes them as one String array, and writes a script that sets
 * the separator to | and then calls selectPaths.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectPathsAction implements ScriptableAction {

	public static final long serialVersionUID = 1;

	private String[] paths;

	public SelectPathsAction() {
		super();
	}
	public SelectPathsAction(String[] paths) {
		super();
		this.paths = paths;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		s.writeInt(ver);
		// The array is written as a single object after a format number of 0 and read back with a
		// cast to String[].
		s.writeObject(paths);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		paths = (String[]) s.readObject();
	}

	@Override
	public String toScript() {
		// The | separator matches the one TreeSelections.pathToString puts between nodes. Each
		// path is written by StringLiteralFormatter.
		return "separator(\"|\").selectPaths(new String[]{" + ArrayJoiner.join(paths, new StringLiteralFormatter()) + "})";
	}
}
