/*
 * Holds a two-dimensional array of expected background colors, externalizes the array as one
 * object, and writes it as a requireBackgroundColors script call.
 */
package unnamed;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RequireBackgroundColorsAction implements DialogTarget {

	public static final long serialVersionUID = 1;

	private Color[][] backgroundColors;

	public RequireBackgroundColorsAction() {
		super();
	}
	public RequireBackgroundColorsAction(Color[][] backgroundColors) {
		super();
		this.backgroundColors = backgroundColors;
	}

	public void writeExternal(ObjectOutput s) throws IOException {
		int ver = 0;
		s.writeInt(ver);
		// The whole array goes out after a format number of 0 and is read back with a cast to
		// Color[][].
		s.writeObject(backgroundColors);
	}

	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		int ver;
		ver = s.readInt();
		backgroundColors = (Color[][]) s.readObject();
	}

	@Override
	public String toScript() {
		// ArrayJoiner puts each row in braces and ColorFormatter writes each color. For example,
		// two rows with one color each give new Color[][]{{a},{b}}, where a and b are the written
		// colors.
		return "requireBackgroundColors(new Color[][]{" + ArrayJoiner.join(backgroundColors, new ColorFormatter()) + "})";
	}
}
