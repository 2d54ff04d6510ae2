/*
 * Holds one row index to select, externalizes it, and writes it as a selectRow script call.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SelectRowAction implements ScriptableAction {

	public static final long serialVersionUID = 1;

	private int row;

	public SelectRowAction() {
		super();
	}
	public SelectRowAction(int row) {
		super();
		this.row = row;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		s.writeInt(ver);
		// The row is written as a primitive int after the format number and is read back the same
		// way.
		s.writeInt(row);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		row = s.readInt();
	}

	@Override
	public String toScript() {
		// For example, row 3 gives selectRow(3).
		return "selectRow(" + row + ")";
	}
}
