/*
 * Holds row indexes to select, externalizes them as one int array, and writes a selectRows script
 * call.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectRowsAction implements ScriptableAction {

	public static final long serialVersionUID = 1;

	private int[] rows;

	public SelectRowsAction() {
		super();
	}
	public SelectRowsAction(int[] rows) {
		super();
		this.rows = rows;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		s.writeInt(ver);
		// The array is written as a single object after a format number of 0 and read back with a
		// cast to int[].
		s.writeObject(rows);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		rows = (int[]) s.readObject();
	}

	@Override
	public String toScript() {
		// For example, rows {1,4} give selectRows(new int[]{1,4}).
		return "selectRows(new int[]{" + ArrayJoiner.join(rows) + "})";
	}
}
