/*
 * Path step that selects a toggle button; ComponentSelector writes it as toggleButton(...) from
 * the name, a matcher, or no argument.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class ToggleButtonSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public ToggleButtonSelector()
	{
	}


	public ToggleButtonSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public ToggleButtonSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "toggleButton";
	}
}
