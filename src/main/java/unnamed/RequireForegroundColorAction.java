/*
 * Holds an expected foreground color for a dialog target, externalizes it, and writes it as a
 * requireForegroundColor script call with the color in hex.
 */
package unnamed;

import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RequireForegroundColorAction implements DialogTarget {

	public static final long serialVersionUID = 1;

	private Color foregroundColor;

	public RequireForegroundColorAction() {
		super();
	}
	public RequireForegroundColorAction(Color foregroundColor) {
		super();
		this.foregroundColor = foregroundColor;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		// A format number of 0 is written before the color, and both are read back in this order.
		s.writeInt(ver);
		s.writeObject(foregroundColor);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		foregroundColor = (Color) s.readObject();
	}

	@Override
	public String toScript() {
		// The color is written as 0x followed by Util.toHexString, the same form ColorFormatter
		// produces.
		return "requireForegroundColor(new Color(0x" + Util.toHexString(foregroundColor) + "))";
	}
}
