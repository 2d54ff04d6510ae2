package unnamed;

/**
 * this class turns one- and two-dimensional arrays into comma-separated string expressions
 * that are compatible with Java Array Literal expressions
 */
public class ArrayJoiner {

	/**
	 * <code>values = {4,3,5,234,59}</code> => \"4,3,5,234,59\"
	 * @param values
	 * @return String expression that is valid in Java Array Literal 
	 */
	public static String join(int[] values) {
		// Gives an empty string for an empty array and throws on a null array.
		StringBuffer buff = new StringBuffer(10);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buff.append(",");
			}
			buff.append(Integer.toString(values[i]));
		}
		return buff.toString();
	}

	/**
	 * Joins the values with commas, each one written by the formatter,
	 * or by its toString() when the formatter is null.
	 * <code>values = {"a","b","c"}</code>, no formatter => \"a,b,c\"
	 * @param values
	 * @return String expression that is valid in Java Array Literal 
	 */
	public static String join(Object[] values, Formatter formatter) {
		StringBuffer buff = new StringBuffer(10);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buff.append(",");
			}
			// A null element throws when no formatter is given.
			buff.append(formatter != null ? formatter.format(values[i]) : values[i].toString());
		}
		return buff.toString();
	}

	/**
	 * Joins each row in braces, rows separated by commas.
	 * <code>values = {{"a","b"},{"c"}}</code>, no formatter => \"{a,b},{c}\"
	 * @param values
	 * @return String expression that is valid in Java Array Literal
	 */
	public static String join(Object[][] values, Formatter formatter) {
		StringBuffer buff = new StringBuffer(10);
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				buff.append(",");
			// Every row is wrapped in braces even when it is empty, e.g. {{},{x}} gives "{},{x}".
			buff.append("{");
			for (int j = 0; j < values[i].length; j++) {
				if (j > 0)
					buff.append(",");
				buff.append(formatter != null ? formatter.format(values[i][j]) : values[i][j].toString());
			}
			buff.append("}");
		}
		return buff.toString();
	}
}
