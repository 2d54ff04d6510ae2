/*
 * Path step that selects a button; ComponentSelector turns it into script text button(...) from a
 * name, a matcher or neither.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class ButtonSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public ButtonSelector()
	{
	}


	public ButtonSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public ButtonSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "button";
	}
}
