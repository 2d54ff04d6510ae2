/*
 * Path step that selects a text box; its script text textBox(...) is built by ComponentSelector
 * from a name or matcher.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class TextBoxSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public TextBoxSelector()
	{
	}


	public TextBoxSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public TextBoxSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "textBox";
	}
}
