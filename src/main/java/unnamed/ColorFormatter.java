/*
 * Writes a Color as a Java "new Color(0x…)" expression for a generated script, using Util's hex
 * form.
 */
package unnamed;

import com.selsaza.psnext.util.Util;

import java.awt.Color;

public class ColorFormatter implements Formatter {

	@Override
	public String format(Object obj) {
		return "new Color(0x" + Util.toHexString((Color) obj) + ")";
	}
}
