/*
 * Holds an expected string value for a dialog target, externalizes it, and writes it as a
 * requireValue script call.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RequireValueAction implements DialogTarget {

	public static final long serialVersionUID = 1;

	private String value;

	public RequireValueAction() {
		super();
	}
	public RequireValueAction(String value) {
		super();
		this.value = value;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		// A format number of 0 precedes the value, and readExternal reads both back in the same
		// order.
		s.writeInt(ver);
		s.writeObject(value);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		value = (String) s.readObject();
	}

	@Override
	public String toScript() {
		// The value is passed through StringLiteralFormatter.quote before it goes into the call.
		return "requireValue(" + StringLiteralFormatter.quote(value) + ")";
	}
}
