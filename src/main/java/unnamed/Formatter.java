/*
 * Converts one array element to its text when ArrayJoiner joins values for a script.
 */
package unnamed;

public interface Formatter {
	public String format(Object obj);
}
